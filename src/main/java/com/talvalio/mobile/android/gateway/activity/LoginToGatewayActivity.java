package com.talvalio.mobile.android.gateway.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talvalio.mobile.android.R;
import com.talvalio.mobile.android.common.CommonActivity;
import com.talvalio.mobile.android.data.Constants;
import com.talvalio.mobile.android.data.TalvaLioGateway;
import com.talvalio.mobile.android.gateway.data.AccountInformation;
import com.talvalio.mobile.android.util.LogUtility;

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

/**
 * Signs in to a gateway found on the LAN. The gateway comes as the "Gateway" extra (a
 * TalvaLioGateway with ipAddress, ipHostname and ipMacAddress).
 *
 * Request: a form POST (application/x-www-form-urlencoded, chunked) to gateway.getBaseUrl(),
 * i.e. http://&lt;gateway ip&gt;/c, with
 * <pre>
 *   PRO      = app.Login
 *   Account  = &lt;account&gt;
 *   Password = &lt;password&gt;
 * </pre>
 * Answer (any status below 400), a JSON object:
 * <pre>
 *   {"Result":"OK","Account":"...","Name":"...","SessionId":"..."}
 * </pre>
 * Any Result other than "OK" is the message shown to the user.
 *
 * On success an AccountInformation with the gateway and the answer's account, name and session id
 * goes to Constants and to GatewayDeviceListActivity (extra "AccountInformation"). It is not
 * stored under serializedUserInfo, which only ever holds a cloud UserInformation.
 */
public class LoginToGatewayActivity extends CommonActivity {

    private TalvaLioGateway gateway;
    private EditText editAccount;
    private EditText editPassword;
    private TextView textMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_to_gateway);
        setTitle(R.string.action_sign_in_to_gw);

        gateway = (TalvaLioGateway) getIntent().getSerializableExtra("Gateway");

        editAccount = (EditText) findViewById(R.id.login_gw_account);
        editPassword = (EditText) findViewById(R.id.login_gw_password);
        textMessage = (TextView) findViewById(R.id.login_gw_message);
        TextView textGateway = (TextView) findViewById(R.id.login_gw_name);
        if (gateway != null) {
            textGateway.setText(gateway.getIpHostname() + " " + gateway.getIpMacAddress() + "\n" + gateway.getIpAddress());
        }

        findViewById(R.id.login_gw_sign_in).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        attemptLogin();
                    }
                }
        );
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

        new GatewayLoginAsyncTask(this).execute(account, password);
    }

    /**
     * Hands the signed-in account to the gateway's device list.
     */
    private void loginSucceeded(JSONObject answer) throws Exception {
        AccountInformation accountInformation = new AccountInformation();
        accountInformation.setGateway(gateway);
        accountInformation.setAccount(answer.getString("Account"));
        accountInformation.setName(answer.getString("Name"));
        accountInformation.setSessionId(answer.getString("SessionId"));
        accountInformation.setLoginResultValue(answer.getString("Result"));

        // AppSettingsActivity and the drawer header read the account from here.
        Constants.getInstance().setUserInformation(accountInformation);
        LogUtility.getInstance().d("LoginToGatewayActivity", "loginSucceeded() " + accountInformation);

        Intent intent = new Intent(this, GatewayDeviceListActivity.class);
        intent.putExtra("AccountInformation", accountInformation);
        startActivity(intent);
        finish();
    }

    /**
     * Posts the sign-in form to the gateway; the result is the answer's JSON object, or null when
     * there was no usable answer.
     */
    private static class GatewayLoginAsyncTask extends AsyncTask<String, Integer, JSONObject> {
        /**
         * A weak reference, so a pending request does not keep the activity alive.
         */
        private WeakReference<LoginToGatewayActivity> activityWeakRef;
        private TalvaLioGateway gateway;
        private ProgressDialog dialog;

        private GatewayLoginAsyncTask(LoginToGatewayActivity activity) {
            this.activityWeakRef = new WeakReference<>(activity);
            this.gateway = activity.gateway;
        }

        @Override
        protected void onPreExecute() {
            LoginToGatewayActivity activity = activityWeakRef.get();
            dialog = ProgressDialog.show(activity, null, activity.getResources().getString(R.string.login_msg_signing_in), true, false);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            InputStream is = null;
            try {
                URL url = new URL(this.gateway.getBaseUrl());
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
                        .appendQueryParameter("Account", params[0])
                        .appendQueryParameter("Password", params[1]);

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
                    LogUtility.getInstance().e("doInBackground", "Failed to sign in to " + gateway.getIpAddress());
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
            LoginToGatewayActivity activity = activityWeakRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (answer == null) {
                activity.textMessage.setText(R.string.login_msg_no_answer);
                return;
            }

            String result = answer.optString("Result");
            if (!"OK".equals(result)) {
                // The gateway's own words say why the sign-in was refused.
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
