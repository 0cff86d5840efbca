package com.talvalio.mobile.android.widget;

import android.content.Context;
import android.widget.Button;

import com.talvalio.mobile.android.data.TalvaLioGateway;

/**
 * A button for one gateway found on the LAN; the gateway goes along when it is tapped.
 */
public class ButtonGateway extends Button {

    private TalvaLioGateway gateway;

    public ButtonGateway(Context context) {
        super(context);
    }

    public TalvaLioGateway getGateway() {
        return gateway;
    }

    public void setGateway(TalvaLioGateway gateway) {
        this.gateway = gateway;
    }
}
