package com.talvalio.mobile.android.util;

import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Utility for Object serical.
 */
public class SerializationUtility {

    /**
     * Static utility
     */
    private static SerializationUtility me = new SerializationUtility();

    /**
     * Private constructor
     */
    private SerializationUtility() {
    }

    /**
     * get object
     *
     * @return
     */
    public static SerializationUtility getInstance() {
        return me != null ? me : null;
    }

    /**
     * Method for get String from Object that mark Serializable.
     *
     * @param serializable object that implements Serializable
     * @return String after Base64
     */
    public String objectToString(Serializable serializable) {

        ByteArrayOutputStream btos = new ByteArrayOutputStream();
        try {

            // object to byte data
            ObjectOutputStream otos = new ObjectOutputStream(btos);
            otos.writeObject(serializable);
            byte[] wb = btos.toByteArray();
            btos.close();

            ByteArrayOutputStream serializableObject = new ByteArrayOutputStream();
            Base64OutputStream encodedOut = new Base64OutputStream(serializableObject, Base64.DEFAULT);
            encodedOut.write(wb);
            encodedOut.close();
            serializableObject.close();
            return new String(serializableObject.toByteArray());

        } catch (IOException e) {

            e.printStackTrace();
            return null;

        }
    }

    /**
     * Method for get Object from String that mark Serializable.
     *
     * @param string String by Base64
     * @return Object
     */
    public Object stringToObject(String string) {

        try {
            Base64InputStream decodeIn = new Base64InputStream(new ByteArrayInputStream(string.getBytes()), Base64.DEFAULT);
            ObjectInputStream otis = new ObjectInputStream(decodeIn);

            return otis.readObject();
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        }
    }

}
