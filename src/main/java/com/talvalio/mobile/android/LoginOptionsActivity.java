/*
 * Offers cloud sign-in and starts network service discovery of gateways as soon as the screen is
 * created. A background task sets up the discovery utility and starts discovery. On the UI thread
 * it then asks the utility to add gateway buttons, stops discovery, shuts it down and clears the
 * activity's task reference. The cloud button restores saved app settings and user information
 * from shared preferences. It opens the group list when a saved user deserializes, and the cloud
 * login screen otherwise, and this screen finishes either way. Back opens the exit dialog instead
 * of leaving.
 */
package com.talvalio.mobile.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.talvalio.mobile.android.common.CommonActivity;
import com.talvalio.mobile.android.data.AppSettings;
import com.talvalio.mobile.android.data.Constants;
import com.talvalio.mobile.android.data.UserInformation;
import com.talvalio.mobile.android.util.LogUtility;
import com.talvalio.mobile.android.util.NetworkServiceDiscoveryUtility;
import com.talvalio.mobile.android.util.SerializationUtility;

import java.lang.ref.WeakReference;

/**
 * An activity representing the login options. Points to the cloud login.
 */
public class LoginOptionsActivity extends CommonActivity {
    /**
     * Loaded in onCreate and read when the cloud button is pressed.
     */
    SharedPreferences settings;
    protected String deviceMac;
    protected int groupID;
    /**
     * Set in onCreate and cleared in onPostExecute, so null means the discovery task has
     * completed.
     */
    protected NSDAsyncTask asyncTask;

    /**
     * An async task used to obtain network service discovery results (addresses)
     * for the local service.
     */
    public static class NSDAsyncTask extends AsyncTask<NetworkServiceDiscoveryUtility, Integer, StringBuffer> {
        private WeakReference<LoginOptionsActivity> activityWeakRef;
        NetworkServiceDiscoveryUtility nsdUtility;

        private NSDAsyncTask(LoginOptionsActivity context) {
            this.activityWeakRef = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected StringBuffer doInBackground(NetworkServiceDiscoveryUtility... params) {
            LogUtility.getInstance().d("doInBackground()", "waiting discovery and resolved results...");
            StringBuffer addresses = null;
            if (params.length > 0) {
                nsdUtility = params[0];
                LogUtility.getInstance().d("doInBackground()", "initialize nsd manager!");
                // setup receives the activity before discoverServices is called, and discovery
                // needs it in that order. onPostExecute follows as soon as discoverServices
                // returns.
                nsdUtility.setup(activityWeakRef.get());
                nsdUtility.discoverServices();
            }

            return addresses;
        }

        @Override
        protected void onPostExecute(final StringBuffer msg) {
            LogUtility.getInstance().d("onPostExecute()", "onPostExecute() start");
            // A collected activity has no screen for the buttons; discovery is still stopped.
            LoginOptionsActivity activity = activityWeakRef.get();
            if (activity != null) {
                // Gateway buttons are added on the UI thread before discovery is stopped, so they
                // show what the utility holds at this point.
                nsdUtility.addGatewayButtons();
            }
            try {
                if (nsdUtility != null) {
                    LogUtility.getInstance().d("LoginOptionsActivity", "onPostExecute() stop discovery and the nsd manager");
                    // Discovery is stopped before the manager is shut down. A failure in either
                    // step is logged and does not skip the reference clearing below.
                    nsdUtility.stopDiscovery();
                    nsdUtility.shutdown();
                }
            }catch (Exception ex){
                LogUtility.getInstance().e("LoginOptionsActivity", "Exception ", ex);
            }

            if (activity != null) {
                activity.asyncTask = null;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_options);
        // This must be loaded before the cloud button can be pressed, since loadCloudLoginUI reads
        // it.
        settings = getSharedPreferences(Constants.getInstance().getPreferencesName(), Context.MODE_PRIVATE);

        findViewById(R.id.sign_in_cloud).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loadCloudLoginUI();
                    }
                }
        );

        // Each creation gets its own task and utility, and the task keeps the activity only
        // weakly.
        asyncTask = new NSDAsyncTask(this);
        NetworkServiceDiscoveryUtility nsdUtility = new NetworkServiceDiscoveryUtility();
        asyncTask.execute(nsdUtility);

    }

    /**
     * loads the cloud login.
     */
    public void loadCloudLoginUI(){
        //first check to see if user stored
        String strSerializedAppSettings = settings.getString("serializedAppSettings", null);
        // Absent or blank settings are skipped, and the current AppSettings are kept.
        if(strSerializedAppSettings != null && strSerializedAppSettings.trim().length() > 0) {
            AppSettings appSettings = (AppSettings) SerializationUtility.getInstance().stringToObject(strSerializedAppSettings);
            AppSettings.setApptSettings(appSettings);
        }

        Intent intent;
        String strSerializedUser = settings.getString("serializedUserInfo", null);
        // A saved user skips the login screen only if the stored string deserializes to a non-null
        // UserInformation.
        if(strSerializedUser != null && strSerializedUser.trim().length() > 0){
            UserInformation userInfo = (UserInformation) SerializationUtility.getInstance().stringToObject(strSerializedUser);
            if(userInfo != null){
                Constants.getInstance().setUserInformation(userInfo);
                // The session id comes from the saved user, so the group list continues the
                // earlier session.
                Constants.getInstance().setSessionId(userInfo.getSessionId());
                intent = new Intent(getApplicationContext(), GroupListActivity.class);
                // CLEAR_TOP removes activities above an existing group list instance in the task.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("UserInformation", userInfo);
            }
            else{
                intent = new Intent(getApplicationContext(), LoginToCloudActivity.class);
            }
        }
        else {
            intent = new Intent(getApplicationContext(), LoginToCloudActivity.class);
        }
        startActivity(intent);
        // Finishing here keeps Back on the next screen from returning to these options.
        finish();

    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back asks for the exit dialog and ends there, so the screen stays until the user answers.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            exitAppDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
