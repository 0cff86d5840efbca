package com.talvalio.mobile.android.util;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtility {

    private static SecurityUtility me = new SecurityUtility();

    private SecurityUtility() {
    }

    public static SecurityUtility getInstance() {
        return me;
    }

    public Key generateKey(byte[] rawKey) throws NoSuchAlgorithmException {

        return new SecretKeySpec(rawKey, "AES");
    }


    /**
     * Encrypt function
     *
     * @param message JSON string
     * @param key 32 bytes length key,
     * @param iv 16 bytes iv param
     * @return BASE64 string
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws UnsupportedEncodingException
     * @throws InvalidAlgorithmParameterException
     */
    public String encrypt(String message, byte[] key, byte[] iv) throws IllegalBlockSizeException,
            BadPaddingException,
            NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidKeyException,
            UnsupportedEncodingException,
            InvalidAlgorithmParameterException {

        Key keySpec = generateKey(key);
        IvParameterSpec ivParamSpec = new IvParameterSpec(iv);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParamSpec);
        byte[] encrypted = cipher.doFinal(message.getBytes());
        return Base64.encodeToString(encrypted,
                Base64.NO_WRAP);
    }

    /**
     * Encrypt function
     *
     * @param message JSON string
     * @param key 32 bytes length key, in Base64
     * @param iv 16 bytes iv param, in Base64
     * @return BASE64 string
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws UnsupportedEncodingException
     * @throws InvalidAlgorithmParameterException
     */
    public String encrypt(final String message, final String key, final String iv) throws IllegalBlockSizeException,
            BadPaddingException,
            NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidKeyException,
            UnsupportedEncodingException,
            InvalidAlgorithmParameterException {

        return encrypt(message, Base64.decode(key, Base64.DEFAULT), Base64.decode(iv, Base64.DEFAULT));
    }

    /**
     * Decrypt function
     *
     * @param encrypted BASE64 string
     * @param key 32 bytes length key,
     * @param iv 16 bytes iv param
     * @return Decrypted string
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws IOException
     * @throws InvalidAlgorithmParameterException
     */
    public String decrypt(final String encrypted, byte[] key, byte[] iv) throws InvalidKeyException,
            NoSuchAlgorithmException,
            NoSuchPaddingException,
            IllegalBlockSizeException,
            BadPaddingException,
            IOException,
            InvalidAlgorithmParameterException {
        Key keySpec = generateKey(key);
        IvParameterSpec ivParamSpec = new IvParameterSpec(iv);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParamSpec);
        byte[] decrypted = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));
        return new String(decrypted, "UTF-8");
    }

    /**
     * Decrypt function
     *
     * @param encrypted BASE64 string
     * @param key 32 bytes length key, in Base64
     * @param iv 16 bytes iv param, in Base64
     * @return Decrypted string
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws IOException
     * @throws InvalidAlgorithmParameterException
     */
    public String decrypt(final String encrypted, final String key, final String iv) throws InvalidKeyException,
            NoSuchAlgorithmException,
            NoSuchPaddingException,
            IllegalBlockSizeException,
            BadPaddingException,
            IOException,
            InvalidAlgorithmParameterException {
        return decrypt(encrypted, Base64.decode(key, Base64.DEFAULT), Base64.decode(iv, Base64.DEFAULT));
    }

    /**
     * HMACSHA512 加密
     *
     * @param message 加密原始內容
     * @param key
     * @return 加密後 string data
     * @throws java.security.InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     */
    public String encodeHmacSHA512(String message, String key)
            throws InvalidKeyException, NoSuchAlgorithmException,
            UnsupportedEncodingException {

        final String HMACSHA512 = "HmacSHA512";

        SecretKey keySpec;
        byte[] keyBytes = key.getBytes("UTF8");
        keySpec = new SecretKeySpec(keyBytes, HMACSHA512);
        Mac mac = Mac.getInstance(keySpec.getAlgorithm());
        mac.init(keySpec);

        byte[] result = mac.doFinal(message.getBytes("UTF8"));

        return printHexBinary(result);
    }

    //Mimic javax.xml.DatatypeConverter
    private static final char[] hexCode = "0123456789ABCDEF".toCharArray();

    private String printHexBinary(byte[] data) {
        StringBuilder r = new StringBuilder(data.length * 2);
        for (byte b : data) {
            r.append(hexCode[(b >> 4) & 0xF]);
            r.append(hexCode[(b & 0xF)]);
        }
        return r.toString();
    }


    /**
     * Generate a random interferer string.
     *
     * @param sgetLength set String Length
     * @return Interferer
     * @throws NoSuchAlgorithmException
     */
    public String generateInterferer(int sgetLength) throws NoSuchAlgorithmException {

        SecureRandom random = new SecureRandom();
        byte bytes[] = new byte[sgetLength];
        random.nextBytes(bytes);
        String result= Base64.encodeToString(bytes, Base64.DEFAULT);
        // check
        return result.substring(0, (result.length()<=sgetLength)?result.length()-2:sgetLength);
    }

    /***
     *
     * Apt Encrypt for Json String.
     *
     * @param message content
     * @return encrypted string
     */
    public String aptEncrypt(String message)
            throws NoSuchPaddingException,
            NoSuchAlgorithmException,
            InvalidKeyException,
            UnsupportedEncodingException,
            BadPaddingException,
            IllegalBlockSizeException,
            InvalidAlgorithmParameterException {

        return encrypt(message, APT_KEY, APT_IV);

    }

    /**
     * Apt Decrypt for Json String.
     *
     * @param encryptedString encrypted Content by Encrypt in Base64
     * @return message content
     */
    public String aptDecrypt(String encryptedString)
            throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidKeyException,
            UnsupportedEncodingException,
            BadPaddingException,
            IllegalBlockSizeException,
            InvalidAlgorithmParameterException,
            IOException {

        return decrypt(encryptedString, APT_KEY, APT_IV);

    }

    private byte APT_KEY[] = "REPLACE_WITH_32_BYTE_AES_KEY_123".getBytes();
    private byte APT_IV[] = "REPLACE_16B_IV__".getBytes();

    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH", Locale.TAIWAN);

    /**
     *
     * Login check key derived from the current hour.
     *
     * @return login key
     */
    public String getLoginCheckKey() {

        StringBuilder resultString = new StringBuilder();

        try {
            String data = sdf.format(new Date());
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(data.getBytes());
            byte[] digest = md.digest();
            for (byte b:digest) {
                String ss = Integer.toHexString(b).toUpperCase();
                resultString.append(
                        (ss.length() > 2)?ss.substring(ss.length()-2):ss
                );
            }
        }catch (Exception e) {
            LogUtility.getInstance().e("getLoginCheckKey", " error", e);
        }
        LogUtility.getInstance().d("getLoginCheckKey",
                " Login Check Key generated");
        return resultString.toString();
    }
}
