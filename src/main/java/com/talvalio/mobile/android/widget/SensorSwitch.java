package com.talvalio.mobile.android.widget;

import android.content.Context;
import android.widget.Switch;

import com.talvalio.mobile.android.data.TalvaLioDevice;

/**
 * A switch that remembers the sensor it controls and the device that sensor belongs to.
 */
public class SensorSwitch extends Switch {

    /**
     * The sensor's id (cloud list) or slot id (gateway list), as text.
     */
    private String sensodId;
    private TalvaLioDevice device;

    public SensorSwitch(Context context) {
        super(context);
    }

    public String getSensodId() {
        return sensodId;
    }

    public void setSensodId(String sensodId) {
        this.sensodId = sensodId;
    }

    public TalvaLioDevice getDevice() {
        return device;
    }

    public void setDevice(TalvaLioDevice device) {
        this.device = device;
    }
}
