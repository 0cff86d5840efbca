package com.talvalio.mobile.android.widget;

import android.content.Context;
import android.widget.ImageView;

import com.talvalio.mobile.android.data.Sensor;

/**
 * A sensor icon that remembers which sensor, canonical type and device it shows, so a tap can open
 * that sensor.
 */
public class ImageViewSensorIcon extends ImageView {

    private Sensor sensor;
    /**
     * A Constants.C_SENSOR_* value, not the raw type id.
     */
    private int canonicalSensorType;
    private String deviceName;

    public ImageViewSensorIcon(Context context) {
        super(context);
    }

    public Sensor getSensor() {
        return sensor;
    }

    public void setSensor(Sensor sensor) {
        this.sensor = sensor;
    }

    public int getCanonicalSensorType() {
        return canonicalSensorType;
    }

    public void setCanonicalSensorType(int canonicalSensorType) {
        this.canonicalSensorType = canonicalSensorType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
