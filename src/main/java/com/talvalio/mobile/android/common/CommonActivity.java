package com.talvalio.mobile.android.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.talvalio.mobile.android.R;

/**
 * Base of the app's activities. It sets no layout or menu of its own.
 */
public class CommonActivity extends Activity {

    /**
     * Asks whether to leave the app. Yes finishes this activity, no only closes the dialog.
     */
    protected void exitAppDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setTitle(getResources().getString(R.string.title_exit_dialog));
        dialog.setMessage(getResources().getString(R.string.msg_exit_quietsion));
        dialog.setPositiveButton(getResources().getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        dialog.setNegativeButton(getResources().getString(R.string.msg_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialog.show();
    }
}
