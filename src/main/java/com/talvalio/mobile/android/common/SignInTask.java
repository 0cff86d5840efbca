package com.talvalio.mobile.android.common;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.TextView;

import com.talvalio.mobile.android.R;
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
 * Posts the sign-in form of LoginToCloudActivity or LoginToGatewayActivity (a form-encoded body,
 * chunked) and reads the answer, a JSON object. A Result other than "OK" is shown in the screen's
 * message view; "OK" hands the answer to the screen.
 */
public class SignInTask extends AsyncTask<String, Integer, JSONObject> {

    /**
     * A sign-in screen: stores what the other screens read after a sign-in and moves on.
     */
    public interface Screen {
        void loginSucceeded(JSONObject answer) throws Exception;
    }

    /**
     * A weak reference, so a pending request does not keep the activity alive.
     */
    private WeakReference<CommonActivity> activityWeakRef;
    private String url;
    private int messageId;
    private ProgressDialog dialog;

    public <A extends CommonActivity & Screen> SignInTask(A activity, String url, int messageId) {
        this.activityWeakRef = new WeakReference<CommonActivity>(activity);
        this.url = url;
        this.messageId = messageId;
    }

    @Override
    protected void onPreExecute() {
        CommonActivity activity = activityWeakRef.get();
        dialog = ProgressDialog.show(activity, null, activity.getResources().getString(R.string.login_msg_signing_in), true, false);
    }

    /**
     * @param form the encoded form, e.g. "PRO=app.Login&..."
     * @return the answer's JSON object, or null when there was no usable answer
     */
    @Override
    protected JSONObject doInBackground(String... form) {
        InputStream is = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setReadTimeout(15000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setChunkedStreamingMode(0);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            OutputStream os = new BufferedOutputStream(conn.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(form[0]);
            writer.flush();
            writer.close();
            os.close();
            conn.connect();

            int responseCode = conn.getResponseCode();
            LogUtility.getInstance().d("doInBackground", "http response status = " + responseCode);
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                LogUtility.getInstance().e("doInBackground", "Failed to sign in at " + url);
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
        CommonActivity activity = activityWeakRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        TextView textMessage = (TextView) activity.findViewById(messageId);
        String result = (answer != null) ? answer.optString("Result") : "";
        if (!"OK".equals(result)) {
            // The server's own words say why the sign-in was refused.
            if (result.length() > 0) {
                textMessage.setText(result);
            } else {
                textMessage.setText(R.string.login_msg_no_answer);
            }
            return;
        }

        try {
            ((Screen) activity).loginSucceeded(answer);
        } catch (Exception ex) {
            LogUtility.getInstance().e("onPostExecute", "Exception ", ex);
            textMessage.setText(R.string.login_msg_no_answer);
        }
    }
}
