package com.talvalio.mobile.android.gateway.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talvalio.mobile.android.R;
import com.talvalio.mobile.android.common.CommonActivity;
import com.talvalio.mobile.android.common.SignInTask;
import com.talvalio.mobile.android.data.Constants;
import com.talvalio.mobile.android.data.TalvaLioGateway;
import com.talvalio.mobile.android.gateway.data.AccountInformation;
import com.talvalio.mobile.android.util.LogUtility;

import org.json.JSONObject;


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
public class LoginToGatewayActivity extends CommonActivity implements SignInTask.Screen {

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

        String form = new Uri.Builder()
                .appendQueryParameter("PRO", "app.Login")
                .appendQueryParameter("Account", account)
                .appendQueryParameter("Password", password)
                .build().getEncodedQuery();
        new SignInTask(this, gateway.getBaseUrl(), R.id.login_gw_message).execute(form);
    }

    /**
     * Hands the signed-in account to the gateway's device list.
     */
    @Override
    public void loginSucceeded(JSONObject answer) throws Exception {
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
}
