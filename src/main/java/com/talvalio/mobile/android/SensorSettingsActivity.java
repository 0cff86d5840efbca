/*
 * Shows an editable settings form for one sensor passed in the launching intent and posts the
 * entered values to the cloud URL from Constants. onCreate reads the Sensor extra, and initview
 * binds the views, shows or hides the chart limit fields and the default unit picker by sensor
 * type, and fills the picker with that type's unit list. Each button click starts a background
 * task that reads the form back through a weak reference to the activity. The task sends the form
 * as a form-encoded POST with the LK and CK keys and toasts the HTTP status on the UI thread.
 */
package com.talvalio.mobile.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talvalio.mobile.android.data.Constants;
import com.talvalio.mobile.android.data.Sensor;
import com.talvalio.mobile.android.util.LogUtility;
import com.talvalio.mobile.android.util.SecurityUtility;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The activity is its own click listener, and only the settings button is registered, so onClick
 * needs no check of which view was clicked.
 */
@SuppressWarnings("deprecation")
public class SensorSettingsActivity extends Activity implements View.OnClickListener {
	private Button button_sensorsetting;
	private TextView tv_sensorid;	
	private TextView tv_defaultunit_title;	
	private EditText edit_sensorname;
	private EditText edit_correction;
	private EditText edit_chartmax;
	private EditText edit_chartmin;
	private CheckBox checkBox_chartmax;
	private CheckBox checkBox_chartmin;	
	private Spinner spinner_defaultunit;
	private EditText edit_zhname;
	private EditText edit_enname;
	private EditText edit_janame;
	private EditText edit_customlaguagecode1;
	private EditText edit_customname1;
	private EditText edit_customlaguagecode2;
	private EditText edit_customname2;	
	/**
	 * Set once in onCreate from the intent extras. It is read by initview for its type and by the
	 * post task for its id.
	 */
	private Sensor sensor;
	
	/**
	 * At most one of these arrays is filled per instance, chosen by the canonical sensor type in
	 * initview. It backs the unit spinner.
	 */
	private String[] unit_temp;
	private String[] unit_windsspeed;
	private String[] unit_volatiair;
	private String[] unit_qrcode;
	private String[] unit_scale;
	private String[] unit_waterlv;
	
	
	
	
	/**
	 * The caller must put a Sensor under the key "Sensor". initview dereferences it at once, so it
	 * must run after the extras are read.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sensor_settings);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			sensor = (Sensor) bundle.getSerializable("Sensor");		
		} 
		
		initview();
	}
	
	/**
	 * All findViewById calls need setContentView to have run first, which onCreate guarantees by
	 * calling this last.
	 */
	private void initview() {		
		button_sensorsetting = (Button) findViewById(R.id.button_sensorsettings);
		tv_sensorid = (TextView) findViewById(R.id.tv_sensorid);
		tv_defaultunit_title = (TextView) findViewById(R.id.tv_defaultunit_title);
		edit_sensorname = (EditText) findViewById(R.id.edit_sensorname);
		edit_correction = (EditText) findViewById(R.id.edit_correction);		
		edit_chartmax = (EditText) findViewById(R.id.edit_chartmax);
		edit_chartmin = (EditText) findViewById(R.id.edit_chartmin);
		checkBox_chartmax = (CheckBox) findViewById(R.id.checkBox_chartmax);
		checkBox_chartmin = (CheckBox) findViewById(R.id.checkBox_chartmin);
		spinner_defaultunit = (Spinner) findViewById(R.id.spinner_defaultunit);
		edit_zhname = (EditText) findViewById(R.id.edit_zhname);
		edit_enname = (EditText) findViewById(R.id.edit_enname);
		edit_janame = (EditText) findViewById(R.id.edit_janame);
		edit_customlaguagecode1 = (EditText) findViewById(R.id.edit_customlaguagecode1);
		edit_customname1 = (EditText) findViewById(R.id.edit_customname1);
		edit_customlaguagecode2 = (EditText) findViewById(R.id.edit_customlaguagecode2);
		edit_customname2 = (EditText) findViewById(R.id.edit_customname2);
		
		button_sensorsetting.setOnClickListener(this);
		
		
		// The same Constants check on the raw type drives all four chart limit views, so the max
		// and min checkboxes and fields are always shown or hidden together.
		checkBox_chartmax.setVisibility(Constants.getInstance().getEnableType(sensor.getType()) ? View.VISIBLE : View.GONE);
		checkBox_chartmin.setVisibility(Constants.getInstance().getEnableType(sensor.getType()) ? View.VISIBLE : View.GONE);
		edit_chartmax.setVisibility(Constants.getInstance().getEnableType(sensor.getType()) ? View.VISIBLE : View.GONE);
		edit_chartmin.setVisibility(Constants.getInstance().getEnableType(sensor.getType()) ? View.VISIBLE : View.GONE);
		
		// The switch works on the canonical type rather than the raw one, so several raw types can
		// share one unit list.
		int intSensorType = Constants.getInstance().getCanonicalSensorType(sensor.getType());
		ArrayAdapter<String> spinnerArrayAdapter = null;
		// canonical sensor types that offer a default unit
		switch (intSensorType) {
		case Constants.C_SENSOR_WATER_LEVEL:
			unit_waterlv = new String[] { "mm", "cm", "m", "km" };
			spinnerArrayAdapter = new ArrayAdapter<String>(this,	android.R.layout.simple_spinner_dropdown_item, unit_waterlv);
			break;
		case Constants.C_SENSOR_TEMPERATURE:
			unit_temp = new String[] { "°C", "°F" };
			spinnerArrayAdapter = new ArrayAdapter<String>(this,	android.R.layout.simple_spinner_dropdown_item, unit_temp);
			break;
		case Constants.C_SENSOR_WIND_SPEED:
			unit_windsspeed = new String[] { "m/s", "mi/h", "km/h" };

			spinnerArrayAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_dropdown_item, unit_windsspeed);
			break;
		case Constants.C_SENSOR_VOLATILITY_AIR:
			unit_volatiair = new String[] { "ppm", "mg/m3" };
			spinnerArrayAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_dropdown_item, unit_volatiair);
			break;
		case Constants.C_SENSOR_QRCODE:
			unit_qrcode = new String[] { "ASCII", "HEX" };
			spinnerArrayAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_dropdown_item, unit_qrcode);
			break;

		case Constants.C_SENSOR_SCALE:
			unit_scale = new String[] { "tl", "g", "kg", "lb" };
			spinnerArrayAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_dropdown_item, unit_scale);
			break;	
		// For any other type no adapter is built, so spinnerArrayAdapter stays null and the title
		// and spinner are hidden.
		default:
			tv_defaultunit_title.setVisibility(View.GONE);
			spinner_defaultunit.setVisibility(View.GONE);
			break;
		}
		// This runs for every type, and passes null in the default case. The spinner then has no
		// selected item, and the task sends String.valueOf(null), which is the text "null", as IU.
		spinner_defaultunit.setAdapter(spinnerArrayAdapter);		
	}


	@Override
	public void onClick(View v) {		
		// A new task is made and started on every click with the current sensor, so repeated
		// clicks send repeated posts.
		SensorPostSettingsAsyncTask task = new SensorPostSettingsAsyncTask(this);
		WeakReference<SensorPostSettingsAsyncTask> taskref = new WeakReference<SensorPostSettingsAsyncTask>(task);
		task.execute(sensor);
	}
	
	/**
	 * Being static, the task holds no implicit reference to the activity. Its weak reference lets
	 * the activity be collected while the request runs.
	 */
	private static class SensorPostSettingsAsyncTask extends AsyncTask<Sensor, Integer, String> {
		private WeakReference<SensorSettingsActivity> activityWeakRef;

		private SensorPostSettingsAsyncTask(SensorSettingsActivity activity) {
			this.activityWeakRef = new WeakReference<SensorSettingsActivity>(activity);
		}

		/**
		 * Runs on a worker thread. It builds the form body from the activity's views, posts it,
		 * reports the status by toast, and returns null whatever the outcome.
		 */
		@Override
		protected String doInBackground(Sensor... params) {
			Sensor sensor = params[0];
			HttpURLConnection urlConnection = null;
			try {
				URL url = new URL(Constants.getInstance().getTalvaLioCloudUrl());
				urlConnection = (HttpURLConnection) url.openConnection();
				// Both timeouts are 15 seconds. A slower server ends up in the catch block below.
				urlConnection.setReadTimeout(15000 /* milliseconds */);
				urlConnection.setConnectTimeout(15000 /* milliseconds */);
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoInput(true);
				// An argument of 0 selects the default chunk length, so the body is streamed
				// without a known Content-Length.
				urlConnection.setChunkedStreamingMode(0);
				urlConnection.setDoOutput(true); // 設置是否向http Connection 輸出
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); // POST
				// method must use it.

				SharedPreferences settings = activityWeakRef.get().getSharedPreferences(Constants.getInstance().getPreferencesName(), Context.MODE_PRIVATE);
				// An empty string is used when no LK value is stored, so the LK parameter is
				// always present in the body.
				String lkValue = settings.getString("LK", "");
				Log.d("doInBackground", "SensorSetting LK loaded");
				OutputStream outputStream = new BufferedOutputStream(urlConnection.getOutputStream());
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
				

				// Uri.Builder is used only to percent-encode the fields. Parameters are appended
				// in call order, starting with PRO and id.
				Uri.Builder builder = new Uri.Builder()
					.appendQueryParameter("PRO", "DeviceLimitAction")
					.appendQueryParameter("id", sensor.getId());
				
				builder.appendQueryParameter("LK", lkValue);
				// CK is appended only when a keep-login key is set, so it is absent for sessions
				// without one.
				if (Constants.getInstance().getKeepLoginKey() != null)
					builder.appendQueryParameter("CK", SecurityUtility.getInstance().getLoginCheckKey());
				SensorSettingsActivity a = activityWeakRef.get();
				// The checkboxes become "1" when checked and "0" otherwise. The edit fields are
				// sent as typed, with no numeric validation, so an empty field is sent as an empty
				// value.
				builder.appendQueryParameter("IN", a.edit_sensorname.getText().toString())
					   .appendQueryParameter("IO", a.edit_correction.getText().toString())
					   .appendQueryParameter("IFYMA", a.checkBox_chartmax.isChecked() ? "1" : "0")
					   .appendQueryParameter("IMAV", a.edit_chartmax.getText().toString())
					   .appendQueryParameter("IFYMI", a.checkBox_chartmin.isChecked() ? "1" : "0")
					   .appendQueryParameter("IMIV", a.edit_chartmin.getText().toString())
					   .appendQueryParameter("IU", String.valueOf(a.spinner_defaultunit.getSelectedItem()));
				LogUtility.getInstance().d("doInBackground", "Control builder for id = " + sensor.getId());
				// The result is the body, for example PRO=DeviceLimitAction&id=..., with each
				// value already percent-encoded.
				String query = builder.build().getEncodedQuery();

				// The writer encodes the body as UTF-8, which matches the percent-encoding.
				// Closing the writer flushes the buffered stream so the full body is sent before
				// the response is read.
				writer.write(query);
				writer.flush();
				writer.close();
				outputStream.close();

				// getOutputStream has already opened the connection, so this call has no further
				// effect. getResponseCode then waits for the reply.
				urlConnection.connect();
				// 取得 HTTP response status，200 OK 表示連線 OK
				int status = urlConnection.getResponseCode();

				LogUtility.getInstance().d("doInBackground", "http response status = " + status);
				// A toast must be made on the UI thread, not on this background thread.
				final SensorSettingsActivity activity = activityWeakRef.get();
				// The status is captured by the runnable. The toast appears for every status,
				// success or error.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, "http response status = " + status, Toast.LENGTH_SHORT).show();
					}
				});

				// status >= 400 means the request failed
				if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
					LogUtility.getInstance().e("doInBackground", "Failed to retrieve data");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The connection is closed on both the success and the exception path.
				if (urlConnection != null)
					urlConnection.disconnect();
			}
			return null;
		}

	}
}
