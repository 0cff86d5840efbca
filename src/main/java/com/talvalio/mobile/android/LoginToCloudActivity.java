package com.talvalio.mobile.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.talvalio.mobile.android.common.CommonActivity;
import com.talvalio.mobile.android.common.SignInTask;
import com.talvalio.mobile.android.data.Constants;
import com.talvalio.mobile.android.data.TalvaLioGateway;
import com.talvalio.mobile.android.data.UserInformation;
import com.talvalio.mobile.android.util.LogUtility;
import com.talvalio.mobile.android.util.SecurityUtility;
import com.talvalio.mobile.android.util.SerializationUtility;

import org.json.JSONObject;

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
public class LoginToCloudActivity extends CommonActivity implements SignInTask.Screen {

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

        String form;
        try {
            JSONObject credentials = new JSONObject();
            credentials.put("Account", account);
            credentials.put("Password", password);
            form = new Uri.Builder()
                    .appendQueryParameter("PRO", "app.Login")
                    .appendQueryParameter("D", SecurityUtility.getInstance().aptEncrypt(credentials.toString()))
                    .appendQueryParameter("CK", SecurityUtility.getInstance().getLoginCheckKey())
                    .build().getEncodedQuery();
        } catch (Exception ex) {
            LogUtility.getInstance().e("attemptLogin", "Exception ", ex);
            textMessage.setText(R.string.login_msg_no_answer);
            return;
        }
        new SignInTask(this, Constants.getInstance().getTalvaLioCloudUrl(), R.id.login_message).execute(form);
    }

    /**
     * Stores what the other screens read after a sign-in and opens the group list.
     */
    @Override
    public void loginSucceeded(JSONObject answer) throws Exception {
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
}
