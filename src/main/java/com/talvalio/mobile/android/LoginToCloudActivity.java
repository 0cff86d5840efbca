package com.talvalio.mobile.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.talvalio.mobile.android.common.CommonActivity;
import com.talvalio.mobile.android.data.Constants;
import com.talvalio.mobile.android.data.TalvaLioGateway;
import com.talvalio.mobile.android.data.UserInformation;
import com.talvalio.mobile.android.util.LogUtility;
import com.talvalio.mobile.android.util.SecurityUtility;
import com.talvalio.mobile.android.util.SerializationUtility;

import org.json.JSONObject;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The cloud sign-in screen.
 *
 * Request: a form POST (application/x-www-form-urlencoded, chunked) to
 * Constants.getTalvaLioCloudUrl(), i.e. https://www.sensorhub.example/c, or
 * https://demo.sensorhub.example/c when "demo server" is checked, with
 * <pre>
 *   PRO = app.Login
 *   D   = SecurityUtility.aptEncrypt({"Account":"&lt;account&gt;","Password":"&lt;password&gt;"})
 *         (AES/CBC/PKCS5Padding with the APT key and IV, Base64 without line breaks)
 *   CK  = SecurityUtility.getLoginCheckKey()
 * </pre>
 * Answer (any status below 400), a JSON object:
 * <pre>
 *   {"Result":"OK","Account":"...","Name":"...","SessionId":"...","LoginKey":"..."}
 * </pre>
 * Any Result other than "OK" is the message shown to the user; the other fields are then not
 * read.
 *
 * On success the user information (account, name, login key as encryptedKey, session id, an
 * empty group list) goes to Constants, the preferences get LK (the login key), demoMode (1/0)
 * and, when "keep me signed in" is checked, serializedUserInfo; then the group list opens.
 */
public class LoginToCloudActivity extends CommonActivity {

    private EditText editAccount;
    private EditText editPassword;
    private CheckBox checkBoxKeep;
    private CheckBox checkBoxDemo;
    private TextView textMessage;
    /**
     * Assigned in onCreate, so the sign-in task can always read it.
     */
    SharedPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_to_cloud);
        setTitle(R.string.action_sign_in_to_cloud);
        settings = getSharedPreferences(Constants.getInstance().getPreferencesName(), Context.MODE_PRIVATE);

        editAccount = (EditText) findViewById(R.id.login_account);
        editPassword = (EditText) findViewById(R.id.login_password);
        checkBoxKeep = (CheckBox) findViewById(R.id.login_keep);
        checkBoxDemo = (CheckBox) findViewById(R.id.login_demo);
        textMessage = (TextView) findViewById(R.id.login_message);

        // The demo choice of the last sign-in is offered again; signing out resets it to 0.
        checkBoxDemo.setChecked(settings.getInt("demoMode", 0) == 1);

        findViewById(R.id.login_sign_in).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        attemptLogin();
                    }
                }
        );
    }

    /**
     * Back asks whether to leave the app instead of closing this screen.
     */
    @Override
    public void onBackPressed() {
        exitAppDialog();
    }

    /**
     * Refuses an empty account or password before anything is sent.
     */
    private void attemptLogin() {
        String account = editAccount.getText().toString().trim();
        String password = editPassword.getText().toString();

        if (account.length() == 0) {
            textMessage.setText(R.string.login_msg_empty_account);
            editAccount.requestFocus();
            return;
        }
        if (password.length() == 0) {
            textMessage.setText(R.string.login_msg_empty_password);
            editPassword.requestFocus();
            return;
        }
        textMessage.setText("");

        // The same hosts GroupListActivity picks from demoMode, so the login key belongs to the
        // server the group list will ask.
        if (checkBoxDemo.isChecked()) {
            Constants.getInstance().setHostAddress("demo.sensorhub.example");
            Constants.getInstance().setWS_HOST_ADDRESS("wss://demo.sensorhub.example/wsc?gw=");
        } else {
            Constants.getInstance().setHostAddress("www.sensorhub.example");
            Constants.getInstance().setWS_HOST_ADDRESS("wss://www.sensorhub.example/wsc?gw=");
        }

        new LoginAsyncTask(this).execute(account, password);
    }

    /**
     * Stores what the other screens read after a sign-in and opens the group list.
     */
    private void loginSucceeded(JSONObject answer) throws Exception {
        String loginKey = answer.getString("LoginKey");
        String sessionId = answer.getString("SessionId");
        boolean keepLogin = checkBoxKeep.isChecked();

        UserInformation userInformation = new UserInformation();
        userInformation.setAccount(answer.getString("Account"));
        userInformation.setName(answer.getString("Name"));
        userInformation.setEncryptedKey(loginKey);
        userInformation.setSessionId(sessionId);
        userInformation.setLoginResultValue(answer.getString("Result"));
        // GroupListActivity fills the list; it only needs one to exist.
        userInformation.setGroupList(new ArrayList<TalvaLioGateway>());

        Constants.getInstance().setUserInformation(userInformation);
        Constants.getInstance().setSessionId(sessionId);
        Constants.getInstance().setKeepLoggedIn(keepLogin ? 1 : 0);

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("LK", loginKey);
        editor.putInt("demoMode", checkBoxDemo.isChecked() ? 1 : 0);
        // Without "keep me signed in" no user is stored, so the next start asks again.
        editor.putString("serializedUserInfo", keepLogin ? SerializationUtility.getInstance().objectToString(userInformation) : null);
        editor.commit();
        LogUtility.getInstance().d("LoginToCloudActivity", "loginSucceeded() " + userInformation);

        Intent intent = new Intent(getApplicationContext(), GroupListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Posts the sign-in form; the result is the answer's JSON object, or null when there was no
     * usable answer.
     */
    private static class LoginAsyncTask extends AsyncTask<String, Integer, JSONObject> {
        /**
         * A weak reference, so a pending request does not keep the activity alive.
         */
        private WeakReference<LoginToCloudActivity> activityWeakRef;
        private ProgressDialog dialog;

        private LoginAsyncTask(LoginToCloudActivity activity) {
            this.activityWeakRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            LoginToCloudActivity activity = activityWeakRef.get();
            dialog = ProgressDialog.show(activity, null, activity.getResources().getString(R.string.login_msg_signing_in), true, false);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            InputStream is = null;
            try {
                JSONObject credentials = new JSONObject();
                credentials.put("Account", params[0]);
                credentials.put("Password", params[1]);

                URL url = new URL(Constants.getInstance().getTalvaLioCloudUrl());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(15000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setChunkedStreamingMode(0);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("PRO", "app.Login")
                        .appendQueryParameter("D", SecurityUtility.getInstance().aptEncrypt(credentials.toString()))
                        .appendQueryParameter("CK", SecurityUtility.getInstance().getLoginCheckKey());

                OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(builder.build().getEncodedQuery());
                writer.flush();
                writer.close();
                os.close();
                conn.connect();

                int responseCode = conn.getResponseCode();
                LogUtility.getInstance().d("doInBackground", "http response status = " + responseCode);
                if (responseCode >= 400) {
                    LogUtility.getInstance().e("doInBackground", "Failed to sign in");
                    return null;
                }

                is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                return new JSONObject(sb.toString());
            } catch (Exception ex) {
                LogUtility.getInstance().e("doInBackground", "Exception ", ex);
                return null;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(JSONObject answer) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            LoginToCloudActivity activity = activityWeakRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (answer == null) {
                activity.textMessage.setText(R.string.login_msg_no_answer);
                return;
            }

            String result = answer.optString("Result");
            if (!"OK".equals(result)) {
                // The server's own words say why the sign-in was refused.
                if (result.length() > 0) {
                    activity.textMessage.setText(result);
                } else {
                    activity.textMessage.setText(R.string.login_msg_no_answer);
                }
                return;
            }

            try {
                activity.loginSucceeded(answer);
            } catch (Exception ex) {
                LogUtility.getInstance().e("onPostExecute", "Exception ", ex);
                activity.textMessage.setText(R.string.login_msg_no_answer);
            }
        }
    }
}
