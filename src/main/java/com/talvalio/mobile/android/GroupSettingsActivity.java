/*
 * Shows one gateway group and posts two kinds of its settings to the cloud service. onCreate takes
 * the TalvaLioGateway from the intent and binds the views, and onResume fills in the MAC and the
 * name. Each of the two buttons starts a fresh AsyncTask. The task reaches back into the activity
 * through a weak reference to read the stored login key and the current field values. It sends
 * them with the group id as a form-encoded POST and toasts the HTTP status on the UI thread. One
 * task sends the group name, tag, cast URL and data-reception flag; the other sends the alert
 * timing and count fields.
 */
package com.talvalio.mobile.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvalio.mobile.android.data.TalvaLioGateway;
import com.talvalio.mobile.android.data.Constants;
import com.talvalio.mobile.android.util.LogUtility;
import com.talvalio.mobile.android.util.SecurityUtility;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * An activity representing the activity item is group information and settings.
 */
public class GroupSettingsActivity extends Activity implements View.OnClickListener{
    /** set alert button */
    private Button button_alert;
    /** set device button */
    private Button button_settings;
    /** check alert delay time */
    private EditText edit_delaytime;
    /** check next alert delay time */
    private EditText edit_nextdelaytime;
    /** alerted times view*/
    private TextView tv_alertedtimes;
    /** check alert time */
    private EditText edit_timedreturninterval;
    /** cast url */
    private EditText edit_casturl;
    /** check alert times */
    private EditText edit_notificount;
    /** check app notification */
    private CheckBox checkBox_appnotification;
    /** check data reception notification */
    private CheckBox checkBox_datareception;
    /** next check time */
    private TextView tv_nextchecktime;
    /**
     * Group name field, filled from the gateway on every resume and sent as GN by the group
     * settings task.
     */
    private EditText edit_groupname;
    /**
     * Group tag field, never filled from the gateway here, so it starts blank; it is sent as GT.
     */
    private EditText edit_grouptag;
    /** group gatway mac view*/
    private TextView tv_groupmac;
    /** gateway/group information */
    private TalvaLioGateway gi = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_setting_new);
        // The starting intent must carry a TalvaLioGateway under "GroupInformation", because
        // loadGroupSettings and both tasks dereference gi.
        gi = (TalvaLioGateway) getIntent().getSerializableExtra("GroupInformation");
        // The views are bound here, before onResume, which writes into them.
        initview();
    }

    @Override
    protected void onResume() {
        // This runs on every resume, so a name the user edited is reset to the group's stored name
        // when the screen comes back to the front.
        loadGroupSettings();
        super.onResume();
    }

    /**
     * Binds every field the tasks read. Click listeners go only on the two buttons, so onClick
     * sees just those ids.
     */
    private void initview(){
        button_alert = (Button)findViewById(R.id.button_setalert);
        button_settings = (Button)findViewById(R.id.button_setdevice);
        tv_nextchecktime = (TextView) findViewById(R.id.tv_nextchecktime);
        tv_alertedtimes = (TextView) findViewById(R.id.tv_alertedtimes);
        tv_groupmac = (TextView) findViewById(R.id.tv_groupmac);
        edit_timedreturninterval = (EditText) findViewById(R.id.edit_timedreturninterval);
        edit_delaytime = (EditText) findViewById(R.id.edit_delaytime);
        edit_notificount = (EditText) findViewById(R.id.edit_notificount);
        edit_nextdelaytime = (EditText) findViewById(R.id.edit_nextdelaytime);
        edit_groupname = (EditText) findViewById(R.id.edit_groupname);
        edit_grouptag = (EditText) findViewById(R.id.edit_grouptag);
        edit_casturl = (EditText) findViewById((R.id.edit_casturl));
        checkBox_appnotification = (CheckBox)findViewById(R.id.checkBox_appnotification);
        checkBox_datareception = (CheckBox)findViewById(R.id.checkBox_datareception);
        button_alert.setOnClickListener(this);
        button_settings.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button_setalert :{
                // A new task is built on each click because an AsyncTask instance can be executed
                // only once.
                final AlertSettingsAsyncTask settingsAsyncTask = new AlertSettingsAsyncTask(GroupSettingsActivity.this);
                WeakReference<AlertSettingsAsyncTask> asyncTaskWeakRef =  new WeakReference<>(settingsAsyncTask);
                // gi becomes params[0] in doInBackground, where its group id is added to the
                // request.
                settingsAsyncTask.execute(gi);
            }
            break;
            case R.id.button_setdevice :{
                final GroupSettingsAsyncTask groupSettingsAsyncTask = new GroupSettingsAsyncTask(GroupSettingsActivity.this);
                WeakReference<GroupSettingsAsyncTask> asyncTaskWeakRef =  new WeakReference<>(groupSettingsAsyncTask);
                groupSettingsAsyncTask.execute(gi);
            }
            break;
            default:break;
        }
    }

    /**
     * Shows the handed group's gateway MAC and its name, decoded as the group list shows it. The
     * other fields have no source here and stay for the user to type.
     */
    private void loadGroupSettings() {
        tv_groupmac.setText(gi.getIpMacAddress());
        // Html.fromHtml renders the decoded name, so entities or markup in it appear as text in
        // the field.
        edit_groupname.setText(Html.fromHtml(gi.getDecodedName("utf-8")));
    }

    /**
     * Posts the group name, tag, cast URL and data-reception flag for the group passed to execute.
     * It holds the activity weakly so it can read those fields when the request is built.
     */
    private static class GroupSettingsAsyncTask extends AsyncTask<TalvaLioGateway, Integer, TalvaLioGateway> {
        private WeakReference<GroupSettingsActivity> activityWeakRef;
        private TalvaLioGateway gi = null;
        private Context context;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        private ProgressDialog dialog_getSettinsInfo;
        int cellWidth = 0;

        private GroupSettingsAsyncTask(GroupSettingsActivity context) {
            this.activityWeakRef = new WeakReference<>(context);
            this.context = context;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // This runs only when publishProgress is called. It shows an indeterminate progress
            // dialog that the user cannot cancel.
            dialog_getSettinsInfo = ProgressDialog.show(context, null, "取得群組設定中...", true, false);
            super.onProgressUpdate(values);
        }

        /**
         * Builds and sends a form-encoded POST to the cloud URL, then reports the status code, and
         * always returns null.
         */
        protected TalvaLioGateway doInBackground(TalvaLioGateway... params) {

            HttpURLConnection conn = null;
            try{
                URL url = new URL(Constants.getInstance().getTalvaLioCloudUrl());
                conn = (HttpURLConnection)url.openConnection();
                // The read and connect timeouts are 15 * 1000 ms, or 15 seconds each. A slow
                // server ends in the catch block.
                conn.setReadTimeout(15 * 1000);
                conn.setConnectTimeout(15 * 1000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                // A chunk length of 0 asks for the default chunk size, so the body streams without
                // a Content-Length.
                conn.setChunkedStreamingMode(0);

                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                SharedPreferences settings =activityWeakRef.get().getSharedPreferences(Constants.getInstance().getPreferencesName() ,
                        Context.MODE_PRIVATE);
                // If no login key has been stored, an empty LK is sent.
                String loginkey  = settings.getString("LK", "");
                Log.d("doInBackground", "GroupSetting LK loaded");
                OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // PRO names the server action, and id is the group's id taken from the gateway
                // handed to execute.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("PRO", "SysDeviceGroupInfoAction")
                        .appendQueryParameter("id", String.valueOf(params[0].getGroupId()));
                builder.appendQueryParameter("LK", loginkey);
                // CK is added only when a keep-login key exists, so requests without one carry
                // only LK.
                if(Constants.getInstance().getKeepLoginKey() != null){
                    builder.appendQueryParameter("CK", SecurityUtility.getInstance().getLoginCheckKey());
                    Log.d("doInBackground", "GroupSetting CK added");
                }
                // The field values are read at send time, so the request carries whatever is on
                // screen at that moment.
                GroupSettingsActivity a = activityWeakRef.get();
                builder
                        //GN, GT, GEU,GSP,
                        .appendQueryParameter("GN", a.edit_groupname.getText().toString())
                        .appendQueryParameter("GT", a.edit_grouptag.getText().toString())
                        .appendQueryParameter("GEU", a.edit_casturl.getText().toString())
                        .appendQueryParameter("GSP", a.checkBox_datareception.isChecked() ? "1" : "0");

                LogUtility.getInstance().d("doInBackground", "Control request prepared");
                // getEncodedQuery gives the percent-encoded pairs without a leading "?", for
                // example "PRO=SysDeviceGroupInfoAction&id=7&LK=...". That string is the whole
                // form body.
                String query = builder.build().getEncodedQuery();
                writer.write(query);
                writer.flush();
                // Closing the writer and the stream finishes the chunked body. connect has no
                // effect because getOutputStream has already connected.
                writer.close();
                os.close();
                conn.connect();

                // http connection status code(querying status code)
                int responseCode = conn.getResponseCode();
                LogUtility.getInstance().d("doInBackground", "http response status = " + responseCode);
                // A toast must be made on the UI thread, not on this background thread.
                final GroupSettingsActivity activity = activityWeakRef.get();
                // responseCode is final in effect, so the Runnable can capture it for the toast.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "http response status = " + responseCode, Toast.LENGTH_SHORT).show();
                    }
                });
                // Codes of 400 and above are only logged. Lower codes are shown in the toast and
                // nothing more.
                if(responseCode >= HttpURLConnection.HTTP_BAD_REQUEST){
                    LogUtility.getInstance().e("doInBackground", "Failed to retrieve data");
                }
            }catch(Exception ex){
                // Every exception is printed and dropped, including the one raised when the weak
                // reference has been cleared, and no toast is shown.
                ex.printStackTrace();
            }finally{
                // The connection is released on both the normal path and the exception path.
                if(conn != null)
                    conn.disconnect();
            }
            return null;
        }
    }


    /** async task for set alerts */
    private static class AlertSettingsAsyncTask extends AsyncTask<TalvaLioGateway, Integer, TalvaLioGateway> {
        /**
         * The activity is held weakly so the task can read its alert fields and preferences.
         */
        private WeakReference<GroupSettingsActivity> activityWeakRef;
        private TalvaLioGateway gi = null;
        private Context context;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        private ProgressDialog dialog_getSettinsInfo;
        int cellWidth = 0;

        /**
         * The activity is stored both weakly and as the dialog's Context.
         */
        private AlertSettingsAsyncTask(GroupSettingsActivity context) {
            this.activityWeakRef = new WeakReference<>(context);
            this.context = context;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // This runs only when publishProgress is called, and it shows the same non-cancelable
            // dialog as the group task.
            dialog_getSettinsInfo = ProgressDialog.show(context, null, "取得群組設定中...", true, false);
            super.onProgressUpdate(values);
        }

        /**
         * Sends the same kind of request as the group task, with the same PRO action, group id and
         * keys, but carries the alert fields instead of the group fields.
         */
        protected TalvaLioGateway doInBackground(TalvaLioGateway... params) {

            HttpURLConnection conn = null;
            try{
                URL url = new URL(Constants.getInstance().getTalvaLioCloudUrl());
                conn = (HttpURLConnection)url.openConnection();
                conn.setReadTimeout(15 * 1000);
                conn.setConnectTimeout(15 * 1000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setChunkedStreamingMode(0);

                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                SharedPreferences settings =activityWeakRef.get().getSharedPreferences(Constants.getInstance().getPreferencesName() ,
                        Context.MODE_PRIVATE);
                // If no login key has been stored, an empty LK is sent.
                String loginkey  = settings.getString("LK", "");
                Log.d("doInBackground", "GroupSetting LK loaded");
                OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("PRO", "SysDeviceGroupInfoAction")
                        .appendQueryParameter("id", String.valueOf(params[0].getGroupId()));
                builder.appendQueryParameter("LK", loginkey);
                // CK is added only when a keep-login key exists.
                if(Constants.getInstance().getKeepLoginKey() != null){
                    builder.appendQueryParameter("CK", SecurityUtility.getInstance().getLoginCheckKey());
                    Log.d("doInBackground", "GroupSetting CK added");
                }
                GroupSettingsActivity a = activityWeakRef.get();
                // Each value is sent as raw field text with no numeric check, so an empty field
                // goes out as an empty value, for example "ATS=".
                builder
                        //ASI, AAPP,AET,ATS,AI
                        .appendQueryParameter("ASI", a.edit_timedreturninterval.getText().toString())
                        .appendQueryParameter("AAPP", a.checkBox_appnotification.isChecked() ? "1" : "0")
                        .appendQueryParameter("AET", a.edit_delaytime.getText().toString())
                        .appendQueryParameter("ATS", a.edit_notificount.getText().toString())
                        .appendQueryParameter("AI", a.edit_nextdelaytime.getText().toString());

                LogUtility.getInstance().d("doInBackground", "Control request prepared");
                String query = builder.build().getEncodedQuery();
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();

                // http connection status code(querying status code)
                int responseCode = conn.getResponseCode();
                LogUtility.getInstance().d("doInBackground", "http response status = " + responseCode);
                // A toast must be made on the UI thread, not on this background thread.
                final GroupSettingsActivity activity = activityWeakRef.get();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "http response status = " + responseCode, Toast.LENGTH_SHORT).show();
                    }
                });
                // Codes of 400 and above are logged as a failure. Otherwise only the toast reports
                // the result.
                if(responseCode >= HttpURLConnection.HTTP_BAD_REQUEST){
                    LogUtility.getInstance().e("doInBackground", "Failed to retrieve data");
                }
            }catch(Exception ex){
                // Every exception is printed and dropped without telling the user.
                ex.printStackTrace();
            }finally{
                if(conn != null)
                    conn.disconnect();
            }
            return null;
        }
    }


}
