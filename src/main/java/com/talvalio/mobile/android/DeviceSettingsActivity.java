/*
 * Loads one sensor device's settings from the cloud endpoint into this screen and posts the user's
 * edits back. onCreate takes the device from the intent, binds the form views, then starts
 * DeviceSettingsAsyncTask, which posts a form request, parses the XML reply into a new
 * SensorDevice and fills the labels and interval spinner on the UI thread. Tapping the set button
 * starts DevciePostSettingsAsyncTask, which reads the name, description, checkboxes and spinner
 * from the activity and posts them. Both tasks reach the activity through a weak reference and
 * take the session cookie and login keys from the Constants singleton.
 */
package com.talvalio.mobile.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvalio.mobile.android.data.Constants;
import com.talvalio.mobile.android.data.SensorDevice;
import com.talvalio.mobile.android.util.LogUtility;
import com.talvalio.mobile.android.util.SecurityUtility;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Acts as its own click listener; only button_setdevice is registered, so onClick does not look at
 * which view was clicked.
 */
public class DeviceSettingsActivity extends Activity implements View.OnClickListener{

    /**
     * Device handed in by the caller; both requests use only its id, and the loaded device is
     * stored in orginSensorDevice rather than here.
     */
    SensorDevice sd = null;

    private
    CheckBox checkBox_disconnectnotifi, checkBox_reconnectnotifi;

    /**
     * Each instance of this screen holds its own views, set in onCreate.
     */
    private EditText edit_device_name, edit_device_description;
    /**
     * Static, so it is shared by every instance of this screen; onPostExecute overwrites it with
     * each successfully loaded device.
     */
    private static SensorDevice orginSensorDevice;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_setting_new);
        // The intent must carry extras with a "DeviceInformation" entry holding a SensorDevice, or
        // this line throws before any view is bound.
        sd = (SensorDevice) getIntent().getExtras().get("DeviceInformation");
        getActionBar().setIcon(R.drawable.talvalio);

        // setContentView must come first, because initContentView looks views up in that layout;
        // the post task later reads the fields bound here.
        initContentView();
        loadDeviceInformation();
    }

    private void loadDeviceInformation() {
        // A new task is built on each load, since an AsyncTask instance can be executed only once.
        DeviceSettingsAsyncTask task = new DeviceSettingsAsyncTask(this);
        WeakReference<DeviceSettingsAsyncTask> asyncTaskWeakRef = new WeakReference<DeviceSettingsAsyncTask>(task);

        // Must be set before execute; with no device, doInBackground returns null at once and the
        // screen stays unfilled.
        task.setSensorDevice(sd);
        // doInBackground reads only urls[0], so just this one URL is used.
        task.execute(new String[]{Constants.getInstance().getTalvaLioCloudUrl()});
    }

    private void initContentView()
    {
        findViewById(R.id.button_setdevice).setOnClickListener(this);
        edit_device_name = (EditText) findViewById(R.id.edit_device_name);
        edit_device_description = (EditText) findViewById(R.id.edit_device_description);
        checkBox_disconnectnotifi = (CheckBox) findViewById(R.id.checkBox_disconnectnotifi);
        checkBox_reconnectnotifi = (CheckBox) findViewById(R.id.checkBox_reconnectnotifi);
    }

    @Override
    public void onClick(View v) {
        // Each click starts a separate post task.
        postDeviceSettings();
    }

    private void postDeviceSettings()
    {
        DevciePostSettingsAsyncTask task = new DevciePostSettingsAsyncTask(this);
        WeakReference<DevciePostSettingsAsyncTask> asyncTaskWeakRef = new WeakReference<DevciePostSettingsAsyncTask>(task);

        // The request reads the device id from this field, not from the execute argument below.
        task.setSensorDevice(sd);
        task.execute(sd);
    }
    /**
     * Static nested class, so it holds no implicit reference to the activity; the String parameter
     * is the endpoint URL and the result is the parsed device, or null on any failure.
     */
    private static class DeviceSettingsAsyncTask extends AsyncTask<String, Integer, SensorDevice>
    {
        private WeakReference<DeviceSettingsActivity> activityWeakRef;

        private SensorDevice sd = null;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        int cellWidth = 0;

        private DeviceSettingsAsyncTask(DeviceSettingsActivity activity) {
            this.activityWeakRef = new WeakReference<DeviceSettingsActivity>(activity);
        }

        private void setSensorDevice(SensorDevice sd) {
            this.sd = sd;
        }

        @Override
        protected SensorDevice doInBackground(String ... urls) {
            // A null result makes onPostExecute skip all UI work.
            if (sd == null) {
                return null;
            }

            HttpURLConnection urlConnection = null;
            OutputStream out = null;
            InputStream in = null;

            SensorDevice device = null;
            try {
                urlConnection = (HttpURLConnection) new URL(urls[0]).openConnection();
                // Both limits are 15000 ms, i.e. 15 seconds for connecting and 15 seconds for each
                // read.
                urlConnection.setReadTimeout(15000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);

                // A chunk length of 0 makes HttpURLConnection use its default chunk size, so the
                // body is streamed without a Content-Length header.
                urlConnection.setChunkedStreamingMode(0);

                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("Cookie", "JSESSIONID=" + Constants.getInstance().getSessionId());

                out = new BufferedOutputStream(urlConnection.getOutputStream());
                BufferedWriter writer = new BufferedWriter (new OutputStreamWriter(out, StandardCharsets.UTF_8));

                // The form body is built as a query string; for device id 42 and no keep-login key
                // it encodes to "PRO=app.DeviceInfo&id=42".
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("PRO", "app.DeviceInfo");

                builder.appendQueryParameter("id", (sd != null) ? sd.getDeviceId() + "" : "");

                // LK and CK are added together and only when a keep-login key is present; CK comes
                // from SecurityUtility.
                if (Constants.getInstance().getKeepLoginKey() != null) {
                    builder.appendQueryParameter("LK", Constants.getInstance().getKeepLoginKey())
                            .appendQueryParameter("CK", SecurityUtility.getInstance().getLoginCheckKey());
                }

                // The body has to be fully written and closed before the response code is
                // requested, because getResponseCode sends the request and waits for the reply.
                writer.write(builder.build().getEncodedQuery());
                writer.flush();
                writer.close();

                out.close();

                urlConnection.connect();
                int status = urlConnection.getResponseCode();
                LogUtility.getInstance().d("doInBackground", "http response status = " + status);

                // Every status below 400 counts as success, so 200 and 3xx replies are parsed
                // while 404 or 500 are logged and yield null.
                if (status < HttpURLConnection.HTTP_BAD_REQUEST) {
                    try {
                        in = urlConnection.getInputStream();

                        // read the whole response into a string
                        BufferedReader reader = null;
                        StringBuilder sb = new StringBuilder();

                        // Each line is trimmed and appended without a separator, so "<ID>\n
                        // 42\n</ID>" becomes "<ID>42</ID>" before parsing.
                        reader = new BufferedReader(new InputStreamReader(in, "UTF-8"),4096);
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line.trim());
                        }

                        LogUtility.getInstance().d("doInBackground", "sb = " + sb.toString());

                        XmlPullParser parser = Xml.newPullParser();
                        // turn off the namespace support
                        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                        /* parse the response input stream */
                        String queryResultXml = sb.toString();
                        // Parsing the buffered string rather than the network stream means the
                        // parser sees exactly the text that was logged above.
                        InputStream queryStream = new ByteArrayInputStream(queryResultXml.getBytes(StandardCharsets.UTF_8));
                        parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
                        // With a null encoding the parser works out the encoding from the XML
                        // itself.
                        parser.setInput(queryStream, null);
                        // Moves to the root start tag, which parseResponse requires to be
                        // DeviceSetting.
                        parser.nextTag();
                        device = parseResponse(parser);
                    }
                    catch (IOException iex) {
                        iex.printStackTrace();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    finally {
                        if (in != null) {
                            try {
                                // close response stream
                                in.close();
                            } catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    }
                }
                else {
                    // log the error status and finish this task
                    LogUtility.getInstance().e("doInBackground", "Failed to retrieve data, device id = " + ((sd != null) ? sd.getDeviceId() : ""));
                    // The finally block below still runs, so the connection is disconnected on
                    // this path too.
                    return null;
                }

            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return device;
        }

        /**
         * Runs on the UI thread from onPostExecute, right after the weak reference was checked to
         * be non-null, so each get() here returns the same activity.
         */
        private void createSensorDeviceUI(SensorDevice sd)
        {
            Resources resources = this.activityWeakRef.get().getResources();

            if (resources != null) {
                // The name, MAC address and short address go through Html.fromHtml, and the two
                // addresses are upper-cased first, so the parsed reply must have set both.
                activityWeakRef.get().getActionBar().setTitle(Html.fromHtml(sd.getDecodedName("utf-8")));
                ((TextView) activityWeakRef.get().findViewById(R.id.tv_device_mac_address)).setText(Html.fromHtml(sd.getMACAddress().toUpperCase()));
                ((TextView) activityWeakRef.get().findViewById(R.id.tv_device_short_address)).setText(Html.fromHtml(sd.getShortAddress().toUpperCase()));
                ((TextView) activityWeakRef.get().findViewById(R.id.tv_device_firmware_version)).setText(sd.getFirmwareVersion());
                ((TextView) activityWeakRef.get().findViewById(R.id.tv_device_battery)).setText(sd.getBattery()+"%");
                ((TextView) activityWeakRef.get().findViewById(R.id.tv_device_lqi)).setText(String.valueOf(sd.getLQI()));
                ((TextView) activityWeakRef.get().findViewById(R.id.tv_device_rssi)).setText(String.valueOf(sd.getRSSI()));
                ((TextView) activityWeakRef.get().findViewById(R.id.tv_device_controllable)).setText(resources.getString((sd.isControllable()) ? R.string.pref_device_controllable_yes : R.string.pref_device_controllable_no));

                Spinner spinner = (Spinner) activityWeakRef.get().findViewById(R.id.spinner_device_measiringinterval);
                // The spinner offers exactly two intervals, 60 and 660; the chosen Integer is what
                // the post task later sends as LDI2.
                Integer[] items = new Integer[]{60, 660};
                ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(activityWeakRef.get(), android.R.layout.simple_spinner_dropdown_item, items);
                spinner.setAdapter(adapter);

                // Only an exact 60 selects index 0; any other value, e.g. 300, selects 660.
                if(sd.getMeasurement_interval() == 60)
                {
                    spinner.setSelection(0);
                }
                else {
                    spinner.setSelection(1);
                }
            }
        }

        @Override
        protected void onPostExecute(SensorDevice device) {
            // The task can finish after the activity is collected; the result is then dropped.
            if (activityWeakRef.get() == null) {
                return;
            }
            DisplayMetrics metrics = new DisplayMetrics();
            activityWeakRef.get().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // screen width minus left and right margin
            cellWidth = metrics.widthPixels - (2 * 12);

            // A null device means the request or parse failed, and the layout keeps its defaults.
            if (device != null) {
                int deviceId = device.getDeviceId();
                createSensorDeviceUI(device);
                orginSensorDevice = device;
            }
        }

        /**
         * require throws XmlPullParserException unless the parser sits on a DeviceSetting start
         * tag. Each child is consumed up to its own end tag by readText or skip, so the first
         * END_TAG the loop meets is the root's. Numeric children use parseInt or parseDouble, so
         * an empty or non-numeric value throws and the whole result is lost in doInBackground's
         * catch.
         */
        private SensorDevice parseResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
            SensorDevice device = new SensorDevice();

            parser.require(XmlPullParser.START_TAG, null, "DeviceSetting");
            while (parser.next() != XmlPullParser.END_TAG) {

                // Text and other non-tag events between children are passed over.
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                // parse and interpret <DeviceSetting> child information
                String name = parser.getName();
                Log.d("XMLPARSE", "xml name>>"+name);

                if (name.equals("ID")) {
                    device.setDeviceId(Integer.parseInt(readText(parser)));
                }
                else if (name.equals("Name")) {
                    device.setName(readText(parser));
                }
                else if (name.equals("MACAddress")) {
                    device.setMACAddress(readText(parser));
                }
                else if (name.equals("ShortAddress")) {
                    device.setShortAddress(readText(parser));
                }
                else if (name.equals("CodeVersion")) {
                    device.setFirmwareVersion(readText(parser));
                }
                else if (name.equals("Battery")) {
                    device.setBattery(Double.parseDouble(readText(parser)));
                }
                else if (name.equals("LQI")) {
                    device.setLQI(Double.parseDouble(readText(parser)));
                }
                else if (name.equals("RSSI")) {
                    device.setRSSI(Double.parseDouble(readText(parser)));
                }
                else if (name.equals("Url")) {
                    // Url, ModifiedAt, ModifiedAtString, ConnectStatus and StopNotify are read
                    // only to be logged; the device keeps none of them.
                    Log.d("XMLPARSE", "Url >> "+readText(parser));
                }
                else if (name.equals("DataInterval")) {
                    device.setMeasurement_interval(Integer.parseInt(readText(parser)));
                }
                else if (name.equals("ModifiedAt")) {
                    Log.d("XMLPARSE", "ModifiedAt >> "+readText(parser));
                }
                else if (name.equals("ModifiedAtString")) {
                    Log.d("XMLPARSE", "ModifiedAtString >> "+readText(parser));
                }
                else if (name.equals("ConnectStatus")) {
                    Log.d("XMLPARSE", "ConnectStatus >> "+readText(parser));
                }
                else if (name.equals("StopNotify")) {
                    Log.d("XMLPARSE", "StopNotify >> "+readText(parser));
                }
                else {
                    // Any child with an unlisted name is skipped together with all of its nested
                    // content.
                    skip(parser);
                }
            }

            return device;
        }

        /**
         * Advances one event; on text it trims it and moves on to the closing tag, so
         * "<ID>42</ID>" returns "42" with the parser on </ID>. For an empty element, next() lands
         * on the end tag itself and "" is returned, so in both cases the caller resumes after the
         * element.
         */
        private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
            String text = "";
            if (parser.next() == XmlPullParser.TEXT) {
                text = parser.getText().trim();
                parser.nextTag();
            }
            return text;
        }

        /**
         * Counts depth so nested elements are passed over whole: for <X><Y/></X> the depth goes 1,
         * 2, 1, 0 and stops on X's end tag. Calling it anywhere but on a start tag throws
         * IllegalStateException.
         */
        private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            int depth = 1;
            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                }
            }
        }
    }

    /**
     * Sends the edited settings; the String result is null on every path and the task does not
     * override onPostExecute.
     */
    private static class DevciePostSettingsAsyncTask extends AsyncTask<SensorDevice, Integer, String>
    {
        private WeakReference<DeviceSettingsActivity> activityWeakRef;

        private SensorDevice sd = null;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        int cellWidth = 0;

        private DevciePostSettingsAsyncTask(DeviceSettingsActivity activity) {
            this.activityWeakRef = new WeakReference<DeviceSettingsActivity>(activity);
        }

        private void setSensorDevice(SensorDevice sd) {
            this.sd = sd;
        }

        @Override
        protected String doInBackground(SensorDevice ... sds) {

            HttpURLConnection urlConnection = null;
            OutputStream out = null;
            InputStream in = null;

            try {
                // The URL comes straight from Constants rather than from the execute argument.
                urlConnection = (HttpURLConnection) new URL(Constants.getInstance().getTalvaLioCloudUrl()).openConnection();
                urlConnection.setReadTimeout(15000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);

                urlConnection.setChunkedStreamingMode(0);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("Cookie", "JSESSIONID=" + Constants.getInstance().getSessionId());


                out = new BufferedOutputStream(urlConnection.getOutputStream());
                BufferedWriter writer = new BufferedWriter (new OutputStreamWriter(out, "UTF-8"));

                // LK is read from the app's private preferences, falls back to "", and is sent on
                // every request even when empty.
                String LK = activityWeakRef.get().getSharedPreferences(Constants.getInstance().getPreferencesName(), Context.MODE_PRIVATE).getString("LK", "");

                // Only whether LK is set is logged, never its value.
                Log.d("doInBackground", "PostDevice LK set => " + (LK != null && !LK.isEmpty()));
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("type", "BaseSetup")
                        .appendQueryParameter("PRO", "DeviceInfoAction")
                        .appendQueryParameter("g", "201")
                        .appendQueryParameter("id", (sd != null) ? sd.getDeviceId() + "" : "");
                builder.appendQueryParameter("LK",LK);

                // Here CK depends on the keep-login key, but LK above is sent regardless of it.
                if (Constants.getInstance().getKeepLoginKey() != null) {
                    builder.appendQueryParameter("CK", SecurityUtility.getInstance().getLoginCheckKey());
                }

                // The form values are taken from the activity at the moment the task runs.
                DeviceSettingsActivity a = activityWeakRef.get();
                builder.appendQueryParameter("LN", a.edit_device_name.getText().toString());
                // The selected Integer is sent as text, e.g. 660 becomes "660"; if the load has
                // not set the spinner's adapter, getSelectedItem returns null and String.valueOf
                // sends "null".
                builder.appendQueryParameter("LDI2", String.valueOf(((Spinner) a.findViewById(R.id.spinner_device_measiringinterval)).getSelectedItem()));
                // Each checkbox is sent as "1" when checked and "0" otherwise.
                builder.appendQueryParameter("DNF", a.checkBox_disconnectnotifi.isChecked() ? "1" : "0");
                builder.appendQueryParameter("DAN", a.checkBox_reconnectnotifi.isChecked() ? "1" : "0");
                builder.appendQueryParameter("DNFR", a.edit_device_description.getText().toString());

                LogUtility.getInstance().d("doInBackground", "Control builder prepared");
                writer.write(builder.build().getEncodedQuery());

                writer.flush();
                writer.close();

                out.close();

                urlConnection.connect();
                int status = urlConnection.getResponseCode();
                LogUtility.getInstance().d("doInBackground", "http response status = " + status);

                // The same below-400 success rule as the load task applies here.
                if (status < HttpURLConnection.HTTP_BAD_REQUEST) {
                    try {
                        in = urlConnection.getInputStream();

                        // read the whole response into a string
                        BufferedReader reader = null;
                        StringBuilder sb = new StringBuilder();

                        reader = new BufferedReader(new InputStreamReader(in, "UTF-8"),4096);
                        String line = null;
                        // The reply is only read and logged; nothing from it is parsed or
                        // returned.
                        while ((line = reader.readLine()) != null) {
                            sb.append(line.trim());
                        }

                        LogUtility.getInstance().d("doInBackground", "sb = " + sb.toString());
                    }
                    catch (IOException iex) {
                        iex.printStackTrace();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    finally {
                        if (in != null) {
                            try {
                                // close response stream
                                in.close();
                            } catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    }
                }
                else {
                    // log the error status and finish this task
                    LogUtility.getInstance().e("doInBackground", "Failed to retrieve data, device id = " + ((sd != null) ? sd.getDeviceId() : ""));

                    return null;
                }

            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            // The caller receives null whether the post succeeded or not.
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Only the default preparation runs before the request.
            super.onPreExecute();
        }
    }

}
