/*
 * A schedule row: inflating its layout binds an enable switch, an hour spinner filled with 0 to
 * 23, a second spinner filled with 0 to 55 in steps of 5, a delete button and a label. Its own
 * click handler, registered on the add-date button, opens a multi-choice dialog of week days; on
 * Done the checked days are written into the label as a comma-separated list in day order. The
 * delete button is only handed out for callers to wire up.
 */
package com.talvalio.mobile.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.talvalio.mobile.android.R;

import java.util.ArrayList;

/***
 *
 * ui for setting schedule.
 *
 */
public class ScheduleView extends LinearLayout implements View.OnClickListener {


    private Switch switch_enable;
    private Spinner spinner_h;
    private Spinner spinner_m;
    private Button button_selecWeek;
    private TextView tv_datelist;
    private Activity activity;
    private ImageButton imgbtn_del;

    public ScheduleView(Context context) {
        super(context);

        // Inflating with this as root makes the layout's views children of this row, so the
        // lookups below find them.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_schedule, this);

        switch_enable = (Switch) this.findViewById(R.id.switch_enable);
        spinner_h = (Spinner) this.findViewById(R.id.spinner_hour);
        spinner_m = (Spinner) this.findViewById(R.id.spinner_second);
        button_selecWeek = (Button) this.findViewById(R.id.button_addDate);
        tv_datelist = (TextView) this.findViewById(R.id.tv_datelist);
        imgbtn_del = (ImageButton) this.findViewById(R.id.imgbtn_del);

        // This row is the button's click listener, so onClick below handles only this button.
        button_selecWeek.setOnClickListener(this);

        Integer[] hourArray = new Integer[24];
        // 60/5 gives 12 slots; the loop writes value i at index i/5, so 0 lands at index 0 and 55
        // at index 11.
        Integer[] secondArray = new Integer[60/5];

        for (int i = 0; i < 24; i++) {
            hourArray[i] = i;
        }
        for (int i = 0; i <= 55; i += 5) {
            secondArray[i/5] = i;
        }
        ArrayAdapter<Integer> adapter_h = new ArrayAdapter<Integer>(getContext(),
                android.R.layout.simple_spinner_dropdown_item, hourArray);
        ArrayAdapter<Integer> adapter_s = new ArrayAdapter<Integer>(getContext(),
                android.R.layout.simple_spinner_dropdown_item, secondArray);
        spinner_h.setAdapter(adapter_h);
        spinner_m.setAdapter(adapter_s);

    }

    /**
     * No listener is set here; the caller decides what deleting does.
     */
    public View getDelBtn() {
        return imgbtn_del;
    }

    @Override
    public void onClick(final View v) {
        // Only the add-date button registers this listener, so the clicked view is not checked.
        alertDaysPickDialog();
    }

    private void alertDaysPickDialog() {

        // Holds checked indices as boxed Integers; it is created fresh for each dialog and every
        // box starts unchecked, so an earlier choice is not shown again. The seven false flags
        // pair with the datelist items by index.
        final ArrayList checkedWhich = new ArrayList();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Select Day In Week");
        final String[] datelist = getContext().getResources().getStringArray(R.array.datelist);
        final String[] showitems = getContext().getResources().getStringArray(R.array.dateshow);
        builder.setMultiChoiceItems(datelist,
                new boolean[]{false, false, false, false, false, false,false},
                new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked) {
                    // The contains check keeps each index at most once.
                    if (!checkedWhich.contains(which)) {
                        checkedWhich.add(which);
                    }
                } else {
                    // Integer.valueOf makes remove drop the matching value; remove with a plain
                    // int would drop by position.
                    checkedWhich.remove(Integer.valueOf(which));
                }
            }
        }).setPositiveButton("Done!", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                StringBuilder stringBuilder = new StringBuilder();
                // Walking showitems by index puts days in list order regardless of click order;
                // showitems and datelist share indices.
                for (int i = 0; i < showitems.length; i++) {
                    if (checkedWhich.contains(i)) {
                        stringBuilder.append(showitems[i]).append(", ");
                    }
                }
                if (stringBuilder.length() > 0) {
                    // Cuts the trailing comma and space: checking indices 3 then 1 gives item 1
                    // and item 3 joined by a comma.
                    String msg = stringBuilder.substring(0, stringBuilder.length() - 2);
                    tv_datelist.setText(msg);
                } else {
                    // With no day checked the label is cleared.
                    tv_datelist.setText("");
                }
            }
        })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel leaves the label as it was.
                        dialog.cancel();

                    }
                });
        builder.create().show();
    }


}
