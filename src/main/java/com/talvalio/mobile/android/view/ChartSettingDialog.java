/*
 * An alert dialog whose constructor inflates a chart display settings layout, binds its three
 * spinners to public fields for callers to fill and read, sets a fixed title and installs the
 * layout as the dialog's view.
 */
package com.talvalio.mobile.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Spinner;

import com.talvalio.mobile.android.R;

public class ChartSettingDialog extends AlertDialog {

    /**
     * These stay null only until the constructor's lookups run; callers use them directly
     * afterwards.
     */
    public Spinner spinner_timeUnit = null;
    public Spinner spinner_timeInterval = null;
    public Spinner spinner_dataUnit = null;

    public ChartSettingDialog(Context context) {
        super(context);

        View rootview = LayoutInflater.from(context).inflate(R.layout.dialog_chartshowsetting, null);

        spinner_timeUnit = (Spinner) rootview.findViewById(R.id.spinner_timeUnit);
        spinner_timeInterval = (Spinner) rootview.findViewById(R.id.spinner_timeInterval);
        spinner_dataUnit = (Spinner) rootview.findViewById(R.id.spinner_dataUnit);


        setTitle("顯示設定");

        setView(rootview);
    }
}
