/*
 * Shows one sensor's historical readings, which a background task fetches from the sensor's own
 * URL. The readings are drawn either as a line chart with summary statistics or, for the QR-code
 * canonical type, as a table of rows. onCreate reads the device name and sensor from the intent
 * and starts the first query with end time -1. Horizontal swipes and the date and time pickers
 * then start further queries through the same task class. Parsing a response stores
 * l2rQueryEndTime and r2lQueryEndTime on the activity, and the next swipe reads one of them as its
 * end time. Most view state lives in static fields shared by the activity and its static nested
 * task, and each successful query rebuilds the content of mDataView.
 */
package com.talvalio.mobile.android;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.DatePicker;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.talvalio.mobile.android.common.CommonActivity;
import com.talvalio.mobile.android.common.SwipeInterface;
import com.talvalio.mobile.android.data.Constants;
import com.talvalio.mobile.android.data.DataQueryCondition;
import com.talvalio.mobile.android.data.Sensor;
import com.talvalio.mobile.android.data.SensorData;
import com.talvalio.mobile.android.data.SensorHistoricalData;
import com.talvalio.mobile.android.util.ChartValueFromatter;
import com.talvalio.mobile.android.util.LogUtility;
import com.talvalio.mobile.android.util.SecurityUtility;
import com.talvalio.mobile.android.widget.ImageViewSensorIcon;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.XAxis.XAxisPosition;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.components.YAxis.YAxisLabelPosition;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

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
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataViewActivity extends CommonActivity implements SwipeInterface
		,OnChartGestureListener, OnChartValueSelectedListener
{
	/**
	 * End time used by the next left-to-right swipe. jsonParseResponse sets it to the start of the
	 * window now on screen, so the swipe asks for data ending where the current data begins. It
	 * stays -1 until a response has been parsed.
	 */
	public long l2rQueryEndTime = -1;
	/**
	 * End time used by the next right-to-left swipe. jsonParseResponse sets it to one hour past
	 * the end of the shown window, capped at the current time.
	 */
	public long r2lQueryEndTime = -1;
	/**
	 * The nested task class is static, so it reaches the activity's views and sensor through these
	 * static fields rather than through an instance. Its unit is overwritten by
	 * createSensorInformationUI for some sensor types, and onValueSelected appends that unit to
	 * the selected value.
	 */
	private static Sensor sensor;
	private static ScrollView mDataView;
	private static String deviceName = "";
	/**
	 * Set by createSensorInformationUI from the response's sensor type. Read later by
	 * onValueSelected and ChartType_Show to decide whether the unit's last character is drawn as a
	 * superscript.
	 */
	private static int canonicalSensorType = 0;
	/**
	 * Created by ChartType_Show and filled by the chart selection callbacks. They exist only after
	 * a chart has been built at least once.
	 */
	private static TextView _tvValue;
	private static TextView _tvDateTime;
	private static LineChart mChart;
	/**
	 * yVals and xVals are parallel lists. The entry with x index i in yVals has its date-time
	 * label at position i in xVals, and onValueSelected relies on that pairing.
	 */
	private static List<Entry> yVals;
	private static List<String> xVals;
	/**
	 * Attached in ChartType_Show to the statistics panel below the chart, where it turns swipes
	 * into left2right and right2left queries.
	 */
	private static ActivitySwipeDetector activitySwipeDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// retrieve information from intent
		Bundle data = getIntent().getExtras();
		// If the intent has no extras, sensor and deviceName keep whatever static values an
		// earlier instance left behind.
		if (data != null)
		{
			// get data via the key
			deviceName = (String) data.getSerializable("DeviceName");
			// get Sensor data object
			sensor = (Sensor) data.getSerializable("Sensor");
		}
		Log.d("kkkkk", "sensor type>>" + sensor.getType());
		setContentView(R.layout.activity_sensor_dataview);
		activitySwipeDetector = new ActivitySwipeDetector(this);
		mDataView = (ScrollView) findViewById(R.id.sensor_information);
		getActionBar().setTitle(deviceName);
		// The first query passes -1 as its end time. doInBackground formats an endDate only when
		// the end time is positive, so this request carries no concrete end date.
		asyncQueryTask = new SensorInformationAsyncTask(this);
		DataQueryCondition qc = new DataQueryCondition(sensor, -1);
		asyncQueryTask.execute(qc);
	}

	private void setActionBarIcon(int sensorType)
	{
		final ActionBar actionBar = getActionBar();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_dataview, menu);
		// The settings item is found by its position, 5, in menu_dataview, not by its id.
		// Reordering that menu resource therefore changes which item this code shows or hides.
		MenuItem sensorSetting = menu.getItem(5);
		// sensor types whose settings menu item is shown
		List show = new ArrayList();
		show.add(4);
		show.add(16);
		show.add(17);
		show.add(62);
		// The item is visible only when the sensor's type equals one of the four listed values.
		sensorSetting.setVisible(show.contains(sensor.getType()));
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		// The back key finishes the activity and still passes the event on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		// Each case that opens another screen passes the static sensor under the extra key
		// "Sensor".
		switch (item.getItemId())
		{
			case R.id.menu_sensorsettings: // Settings
				intent = new Intent(this, SensorSettingsActivity.class);
				intent.putExtra("Sensor", sensor);
				startActivity(intent);
				return true;
			case R.id.menu_sensoralert: // sensor alert
				intent = new Intent(this, SensorAlertSettingsActivity.class);
				intent.putExtra("Sensor", sensor);
				startActivity(intent);
				return true;
			case R.id.menu_sensorschedule: // sensor schedule
				intent = new Intent(this, SensorAlertSettingsActivity.SensorSchduleActivity.class);
				intent.putExtra("Sensor", sensor);
				startActivity(intent);
				return true;
			case R.id.date_search:
				showDateTimePickDialog();
				return true;
			case R.id.show_setting:
				Toast.makeText(getApplicationContext(), "敬請期待", Toast.LENGTH_SHORT).show();
				showDataShowSettingDialog();
				return true;
			case R.id.app_settings: // Settings
				intent = new Intent(this, AppSettingsActivity.class);
				startActivity(intent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	// -------------------------------------------------------------------------------
	// FUNCTION NAME: showDateTimePickDialog
	// -------------------------------------------------------------------------------
	private void showDateTimePickDialog()
	{
		// call to get current date time
		Calendar calendar = Calendar.getInstance();
		// Both pickers open at the current local date and time.
		final int year = calendar.get(Calendar.YEAR);
		final int month = calendar.get(Calendar.MONTH);
		final int day = calendar.get(Calendar.DATE);
		final int hour = calendar.get(Calendar.HOUR_OF_DAY);
		final int minute = calendar.get(Calendar.MINUTE);
		// One-element arrays let the anonymous listeners share values through final locals. The
		// date listener writes the chosen date into them, and the time listener reads it back.
		final int[] paraYear = new int[1];
		final int[] paraMonth = new int[1];
		final int[] paraDay = new int[1];
		// The time dialog is built first but shown only from the date listener, so the user picks
		// the date and then the time.
		final TimePickerDialog dialogTime = new TimePickerDialog(DataViewActivity.this,
			new OnTimeSetListener()
			{
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute)
				{
					// GregorianCalendar counts months from zero, like DatePicker's monthOfYear, so
					// the values pass straight through. For example, 5 March at 14:30 becomes
					// (year, 2, 5, 14, 30), and its milliseconds in the default time zone become
					// the query's end time.
					GregorianCalendar pd = new GregorianCalendar(paraYear[0], paraMonth[0], paraDay[0], hourOfDay, minute);
					long searchRenderTime = pd.getTimeInMillis();
					// A new task is created because an AsyncTask instance can be executed only
					// once.
					asyncQueryTask = new SensorInformationAsyncTask(DataViewActivity.this);
					DataQueryCondition qc = new DataQueryCondition(sensor, searchRenderTime);
					asyncQueryTask.execute(qc);
				}
			}, hour, minute, true);
		DatePickerDialog dialogDate = new DatePickerDialog(DataViewActivity.this,
			new OnDateSetListener()
			{
				@Override
				public void onDateSet(DatePicker view, int year_in, int monthOfYear, int dayOfMonth)
				{
					paraYear[0] = year_in;
					paraMonth[0] = monthOfYear;
					paraDay[0] = dayOfMonth;
					dialogTime.setTitle("設置時間");
					dialogTime.show();
				}
			}, year, month, day);
		dialogDate.setTitle("設置日期");
		dialogDate.show();
	}

	/**
	 * Holds the most recently started query task. Each query replaces it, and onCancelled sets it
	 * to null.
	 */
	SensorInformationAsyncTask asyncQueryTask;

	@Override
	public void left2right(View v)
	{
		// Queries with the start of the shown window as the end time, which steps back to older
		// data. Before the first response arrives the value is -1, so no end date is sent.
		asyncQueryTask = new SensorInformationAsyncTask(this);
		DataQueryCondition qc = new DataQueryCondition(sensor, l2rQueryEndTime);
		asyncQueryTask.execute(qc);
	}

	@Override
	public void right2left(View v)
	{
		// Queries with r2lQueryEndTime, which steps forward by one hour but never past the current
		// time.
		asyncQueryTask = new SensorInformationAsyncTask(this);
		DataQueryCondition qc = new DataQueryCondition(sensor, r2lQueryEndTime);
		asyncQueryTask.execute(qc);
	}

	@Override
	public void top2bottom(View v)
	{
	}

	@Override
	public void bottom2top(View v)
	{
	}

	public void showDataShowSettingDialog()
	{
	}

	//打印坐标
	@Override
	public void onChartTranslate(MotionEvent me, float dX, float dY)
	{
		Log.i("Translate / Move", "dX: " + dX + ", dY: " + dY);
	}

	@Override
	public void onValueSelected(Entry e, int dataSetIndex, Highlight h)
	{
		// e.getVal() is a float joined to the static sensor's unit. For the listed types, the last
		// character of the string is drawn at half size and raised. This matches the plain units
		// that createSensorInformationUI writes back to sensor for those types. For example, a
		// 9-character string gets its spans over index 8 to 9.
		String valueWithUnit = e.getVal() + sensor.getUnit();
		switch (canonicalSensorType)
		{
			case Constants.C_SENSOR_PM:
			case Constants.C_SENSOR_VOLATILITY_AIR:
			case Constants.C_SENSOR_PM25:
			case Constants.C_SENSOR_PM10:
			case Constants.C_SENSOR_PM1_0:
			case Constants.C_SENSOR_SHAKE:
				SpannableString spannableString = new SpannableString(valueWithUnit);
				spannableString.setSpan(new RelativeSizeSpan(0.5f),
					valueWithUnit.length() - 1, valueWithUnit.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannableString.setSpan(new SuperscriptSpan(),
					valueWithUnit.length() - 1, valueWithUnit.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				_tvValue.setText(spannableString);
				break;
			default:
				_tvValue.setText(valueWithUnit);
				break;
		}
		// An entry's x index is its position in the data series, so it also indexes the matching
		// label in xVals.
		String dateTimeLabel = xVals.get(e.getXIndex());
		_tvDateTime.setText(dateTimeLabel);
	}

	@Override
	public void onNothingSelected()
	{
		// Clears both header cells when the chart's selection is removed.
		_tvValue.setText("");
		_tvDateTime.setText("");
		// Will be called when deselecting all Entrys.
	}

	@Override
	public void onChartLongPressed(MotionEvent me)
	{
	}

	@Override
	public void onChartDoubleTapped(MotionEvent me)
	{
	}

	@Override
	public void onChartSingleTapped(MotionEvent me)
	{
	}

	@Override
	public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY)
	{
	}

	@Override
	public void onChartScale(MotionEvent me, float scaleX, float scaleY)
	{
	}

	@Override
	public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture)
	{
	}

	@Override
	public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture)
	{
	}

	OnTouchListener gestureListener;

	// -------------------------------------------------------------------------------
	// CLASS NAME: ActivitySwipeDetector
	// -------------------------------------------------------------------------------
	public class ActivitySwipeDetector implements View.OnTouchListener
	{
		static final String logTag = "ActivitySwipeDetector";
		private SwipeInterface activity;
		/**
		 * The threshold is compared against differences in the view's touch coordinates, which are
		 * in pixels.
		 */
		static final int MIN_DISTANCE = 100;
		private float downX, downY, upX, upY;

		public ActivitySwipeDetector(SwipeInterface activity)
		{
			this.activity = activity;
		}

		public void onRightToLeftSwipe(View v)
		{
			activity.right2left(v);
		}

		public void onLeftToRightSwipe(View v)
		{
			activity.left2right(v);
		}

		public void onTopToBottomSwipe(View v)
		{
			activity.top2bottom(v);
		}

		public void onBottomToTopSwipe(View v)
		{
			activity.bottom2top(v);
		}

		public boolean onTouch(View v, MotionEvent event)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
				{
					downX = event.getX();
					downY = event.getY();
					// Returning true claims the gesture, so the view goes on to deliver the
					// matching ACTION_UP.
					return true;
				}
				case MotionEvent.ACTION_UP:
				{
					upX = event.getX();
					upY = event.getY();
					// Each delta is measured as down minus up, so a positive deltaX means the
					// finger moved left. For example, down at 300 and up at 120 gives deltaX =
					// 180, which is over 100 and positive, so right-to-left fires.
					float deltaX = downX - upX;
					float deltaY = downY - upY;
					// swipe horizontal?
					if (Math.abs(deltaX) > MIN_DISTANCE)
					{
						if (deltaX < 0)
						{
							onLeftToRightSwipe(v);
							return true;
						}
						if (deltaX > 0)
						{
							onRightToLeftSwipe(v);
							return true;
						}
					}
					// swipe vertical?
					if (Math.abs(deltaY) > MIN_DISTANCE)
					{
						if (deltaY < 0)
						{
							onTopToBottomSwipe(v);
							return true;
						}
						if (deltaY > 0)
						{
							onBottomToTopSwipe(v);
							return true;
						}
					}
					// no swipe: treat as a tap
					v.performClick();
				}
			}
			// Every action other than DOWN and UP, such as MOVE, returns false here.
			return false;
		}
	}

	// -------------------------------------------------------------------------------
	// CLASS NAME: SensorInformationAsyncTask
	// -------------------------------------------------------------------------------
	private static class SensorInformationAsyncTask extends AsyncTask<DataQueryCondition, Integer, Sensor>
	{
		private Context context;
		private ProgressDialog dialog;

		private SensorInformationAsyncTask(DataViewActivity activity)
		{
			this.context = activity;
			activityWeakRef = new WeakReference<DataViewActivity>(activity);
		}

		private WeakReference<DataViewActivity> activityWeakRef;

		DataQueryCondition query;

		@Override
		protected void onPreExecute()
		{
			// Shows an indeterminate progress dialog that cannot be cancelled (last argument
			// false). onPostExecute or onCancelled dismisses it.
			dialog = ProgressDialog.show(activityWeakRef.get(), null, activityWeakRef.get().getResources().getString(R.string.msg_loading_data),
				true, false);
		}

		@Override
		protected Sensor doInBackground(DataQueryCondition... queryArrays)
		{
			HttpURLConnection client = null;
			URL sensorURL = null;
			Sensor sensorInfo = null;
			// if we have queries in the queue, get first query
			if (queryArrays.length > 0)
				query = queryArrays[0]; // get first and only one
			sensorInfo = query.getSensor();
			if (query == null)
			{
				LogUtility.getInstance().e("doInBackground()", " No sensor is specified!");
				return null;
			}
			// base http request URL
			try
			{
				// Sends a POST with a URL-encoded form body to the sensor's own URL, using
				// 15-second connect and read timeouts.
				sensorURL = new URL(sensorInfo.getUrl());
				client = (HttpURLConnection) sensorURL.openConnection();
				client.setReadTimeout(15000);
				client.setConnectTimeout(15000);
				// optional default is GET
				client.setRequestMethod("POST");
				// setup to write request key values into http content body
				client.setDoInput(true);
				// A chunk length of 0 selects the default chunk size, so the body streams out
				// without a Content-Length header.
				client.setChunkedStreamingMode(0);
				client.setDoOutput(true);
				client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// The session id from Constants is sent as the JSESSIONID cookie.
				client.setRequestProperty("Cookie", "JSESSIONID" + "="
					+ Constants.getInstance().getSessionId());
				// set keys and values to http request
				OutputStream os = new BufferedOutputStream(client.getOutputStream());
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				// getEncodedQuery later turns these parameters into URL-encoded key=value pairs
				// joined by &. endDate is formatted with sdf as yyyy/MM/dd HH:mm:ss only when the
				// end time is positive. Otherwise it is appended with a null value.
				Uri.Builder builder = new Uri.Builder()
					.appendQueryParameter("PRO", "app.ShowHChart_T")
					.appendQueryParameter("rt", "j")
					.appendQueryParameter("i", sensorInfo.getId())
					.appendQueryParameter("endDate", (query.getEndTime() > 0 ? sdf.format(query.getEndTime()) : null))
					.appendQueryParameter("m", "T");
				Log.d("doInBackground", "SensorURL => " + sensorURL);
				Log.d("doInBackground", "i => " + sensorInfo.getId());
				Log.d("doInBackground", "endDate => " + query.getEndTime());
				// LK and CK are added only when a keep-login key is stored.
				if (Constants.getInstance().getKeepLoginKey() != null)
				{
					builder.appendQueryParameter("LK", Constants.getInstance().getKeepLoginKey()).appendQueryParameter(
						"CK",
						SecurityUtility.getInstance().getLoginCheckKey());
				}
				// This local String named query hides the DataQueryCondition field of the same
				// name for the rest of the try block.
				String query = builder.build().getEncodedQuery();
				writer.write(query);
				writer.flush();
				writer.close();
				os.close();
				client.connect();
				int httpResponseStatus = client.getResponseCode();
				LogUtility.getInstance().d("doInBackground",
					"http response status = " + httpResponseStatus);
				// Any status below 400 counts as success. Otherwise sensorInfo is still the sensor
				// taken from the query.
				if (httpResponseStatus < HttpURLConnection.HTTP_BAD_REQUEST)
				{
					// read and parse the response
					InputStream is = client.getInputStream();
					// Each line is trimmed and appended without a newline, so the whole JSON body
					// becomes one string.
					BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 4096);
					StringBuilder response = new StringBuilder();
					for (String line = null; (line = reader.readLine()) != null;)
						response.append(line.trim());
					LogUtility.getInstance().d("doInBackground",
						"response = " + response.toString());
					// The result is a new Sensor that carries only the historical data. Parsing
					// also updates the activity's two swipe end times. If parsing throws,
					// sensorInfo stays the sensor taken from the query.
					sensorInfo = jsonParseResponse(response.toString());
					is.close();
					reader.close();
				}
				else
					LogUtility.getInstance().e("doInBackground",
						"Failed to retrieve data, sensor id = " + sensorInfo.getId());
			}
			catch (Exception e)
			{
				// Network, stream and JSON errors all end here. The method then returns whatever
				// sensorInfo held at the moment of failure.
				e.printStackTrace();
			}
			finally
			{
				// Disconnects on every path once a connection object exists.
				if (client != null)
					client.disconnect();
			}
			return sensorInfo;
		}

		@Override
		protected void onPostExecute(Sensor sensorInfo)
		{
			DisplayMetrics metrics = new DisplayMetrics();
			if (activityWeakRef.get() != null)
			{
				activityWeakRef.get().getWindowManager().getDefaultDisplay().getMetrics(metrics);
				// Width of the screen in pixels, minus 24.
				cellWidth = metrics.widthPixels - 24;
				// A failed request or parse returns the query's sensor, which has no history, and
				// leaves the screen as it was.
				if (sensorInfo != null && sensorInfo.getHistoricalData() != null)
				{
					// The old content is removed only when new history exists, so a failed query
					// leaves the previous chart or list on screen.
					mDataView.removeAllViews();
					llSensor = new LinearLayout(mDataView.getContext());
					// Assign a static id for each child
					llSensor.setId(0);
					// create sensor information UI
					createSensorInformationUI(sensorInfo);
				}
			}
			// The dialog is dismissed even when the activity has already been collected.
			if (dialog.isShowing())
				dialog.dismiss();
		}

		@Override
		protected void onCancelled()
		{
			// Clears the activity's reference to this task and closes the progress dialog.
			activityWeakRef.get().asyncQueryTask = null;
			if (dialog.isShowing())
				dialog.dismiss();
		}

		/**
		 * sdf formats the request's endDate and also parses the response's start and end dates.
		 * sdfDateTime formats the times shown on screen. Both use the default time zone and
		 * locale.
		 */
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		DecimalFormat df = new DecimalFormat("#.##");
		int cellWidth = 0;

		// ---------------------------------------------------------------------------------
		// FUNCTION NAME: jsonParseResponse
		// ---------------------------------------------------------------------------------
		private Sensor jsonParseResponse(String response) throws Exception
		{
			// org.json's getJSONObject, getString, getInt and getDouble throw JSONException when a
			// key is missing. So a response without HistoricalData or one of its required fields
			// fails the whole parse, and doInBackground's catch handles it.
			Sensor sensorInfo = new Sensor();
			JSONObject obj = new JSONObject(response);
			JSONObject jsonHistoricalData = obj.getJSONObject("HistoricalData");
			if (jsonHistoricalData != null)
			{
				SensorHistoricalData historicalData = new SensorHistoricalData();
				// Format datetime
				String startDate = jsonHistoricalData.getString("DataStartDate");
				if (startDate != null)
				{
					try
					{
						// DateFormat.parse with a ParsePosition returns null instead of throwing
						// on bad input. The getTime call then throws, the catch below handles it,
						// and the start time and l2rQueryEndTime stay unchanged.
						long startTimeMillis = sdf.parse(startDate, new ParsePosition(0)).getTime();
						// The start of this window becomes the end time of the next left-to-right
						// swipe.
						activityWeakRef.get().l2rQueryEndTime = startTimeMillis;
						historicalData.setStartTime(startTimeMillis);
					}
					catch (Exception e)
					{

						e.printStackTrace();
					}
				}
				String endDate = jsonHistoricalData.getString("DataEndDate");
				if (endDate != null)
				{
					try
					{
						long endTimeMillis = sdf.parse(endDate, new ParsePosition(0)).getTime();
						// Steps one hour past the window's end. For example, an end of 10:00 gives
						// 11:00, but if 11:00 is later than now the current time is used, so
						// forward paging never asks for a future end time.
						long nextEndTimeMillis = endTimeMillis + 3600000L;
						if (nextEndTimeMillis > System.currentTimeMillis())
							activityWeakRef.get().r2lQueryEndTime = (System.currentTimeMillis());
						else
							activityWeakRef.get().r2lQueryEndTime = nextEndTimeMillis;
						historicalData.setEndTime(endTimeMillis);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				historicalData.setName(jsonHistoricalData.getString("SensorName"));
				historicalData.setDataIntervalId(jsonHistoricalData.getInt("DayUnit"));
				historicalData.setSensorType(jsonHistoricalData.getInt("SensorType"));
				historicalData.setDataUnit(new SpannableString(jsonHistoricalData.getString("Unit")));
				historicalData.setValueAverage(jsonHistoricalData.getDouble("AverageValue"));
				historicalData.setValueMax(jsonHistoricalData.getDouble("MaxValue"));
				historicalData.setValueMin(jsonHistoricalData.getDouble("MinValue"));
				historicalData.setDataCount(jsonHistoricalData.getInt("DataCount"));
				JSONArray dataSet = jsonHistoricalData.getJSONArray("DataSet");
				List<SensorData> dataSeries = new ArrayList<SensorData>();
				// Points that lack x, y or yStr are skipped by the catch below. Position still
				// comes from the array index, so a skipped point leaves a gap in the 1-based
				// position numbers.
				for (int i = 0; i < dataSet.length(); i++)
				{
					try
					{
						JSONObject point = dataSet.getJSONObject(i);
						if (point != null)
						{
							SensorData sData = new SensorData();
							sData.setPosition(i + 1);
							// x is one long, used as both start and end time. The display code
							// formats it with SimpleDateFormat, which treats it as epoch
							// milliseconds.
							sData.setStartTime(point.getLong("x"));
							sData.setEndTime(point.getLong("x"));
							sData.setValue(point.getDouble("y"));
							sData.setStr_value(point.getString("yStr"));
							dataSeries.add(sData);
						}
					}
					catch (JSONException e)
					{
						// skip points that cannot be parsed
					}
				}
				historicalData.setDataSeries(dataSeries);
				sensorInfo.setHistoricalData(historicalData);
			}
			return sensorInfo;
		}

		private LinearLayout llSensor = null;

		// ---------------------------------------------------------------------
		// FUNCTION NAME: createSensorInformationUI
		// ---------------------------------------------------------------------
		private void createSensorInformationUI(Sensor sensorInfo)
		{
			llSensor.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			llSensor.setOrientation(LinearLayout.VERTICAL);
			llSensor.setBackgroundColor(Color.WHITE);
			SensorHistoricalData historicalData = sensorInfo.getHistoricalData();
			LinearLayout llSensorContainer = new LinearLayout(llSensor.getContext());
			llSensorContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			llSensorContainer.setOrientation(LinearLayout.VERTICAL);
			llSensorContainer.setBackgroundColor(Color.WHITE);
			GridLayout glSensor = new GridLayout(llSensorContainer.getContext());
			glSensor.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// Maps the raw type from the response to a canonical type and stores it in the shared
			// static field.
			canonicalSensorType = Constants.getInstance().getCanonicalSensorType(historicalData.getSensorType());
			ImageViewSensorIcon imageSensor = new ImageViewSensorIcon(glSensor.getContext());
			imageSensor.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			imageSensor.setCanonicalSensorType(canonicalSensorType);
			if (canonicalSensorType != Constants.C_SENSOR_UNKNOWN)
			{
				// For alarm lights the icon comes from the text inside braces in the name: G, Y
				// and O each pick their own drawable. Any other brace text sets no image, and a
				// name with no braces uses sensor_15.
				if (canonicalSensorType == Constants.C_SENSOR_ALARM_LIGHT)
				{
					String variable = getVariableInName(historicalData.getName());
					if (variable != null)
					{
						if (variable.equals("G"))
							imageSensor.setImageResource(R.drawable.sensor_61);
						else if (variable.equals("Y"))
							imageSensor.setImageResource(R.drawable.sensor_62);
						else if (variable.equals("O"))
							imageSensor.setImageResource(R.drawable.sensor_63);
					}
					else
						imageSensor.setImageResource(R.drawable.sensor_15);
				}
				else
				{
					// Other known types load a drawable named from the type padded to two digits,
					// for example canonical type 7 gives "sensor_07". getIdentifier returns 0 when
					// no drawable has that name.
					String resName = "sensor_" + String.format("%02d", canonicalSensorType);
					imageSensor.setImageResource(context.getResources().getIdentifier(resName, "drawable", context.getPackageName()));
				}
			}
			GridLayout.LayoutParams param11 = new GridLayout.LayoutParams();
			param11.setMargins(5, 5, 5, 5); // (left, top, right, bottom)
			param11.setGravity(Gravity.CENTER);
			// Starts at row 0 and spans two rows, so the icon sits beside both the name and the
			// unit.
			param11.rowSpec = GridLayout.spec(0, 2, GridLayout.TOP);
			param11.columnSpec = GridLayout.spec(0, 1);
			glSensor.addView(imageSensor, param11);
			// create sensor name
			TextView tvSensorName = new TextView(glSensor.getContext());
			tvSensorName.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			tvSensorName.setTextSize(18.0f);
			// Alarm lights show the fixed text "AL". Other names go through Html.fromHtml, so any
			// markup in the name is rendered.
			if (canonicalSensorType == Constants.C_SENSOR_ALARM_LIGHT)
				tvSensorName.setText(Html.fromHtml("AL"));
			else
				tvSensorName.setText(Html.fromHtml(historicalData.getName()));
			GridLayout.LayoutParams param21 = new GridLayout.LayoutParams();
			param21.setMargins(2, 2, 2, 2);
			param21.setGravity(Gravity.LEFT);
			param21.rowSpec = GridLayout.spec(0);
			param21.columnSpec = GridLayout.spec(1, 1, GridLayout.LEFT);
			glSensor.addView(tvSensorName, param21);
			// create sensor data unit
			TextView tvSensorUnit = new TextView(glSensor.getContext());
			tvSensorUnit.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			tvSensorUnit.setTextSize(18.0f);
			// For these types the unit is replaced by a string resource with one character shrunk
			// and raised: index 4 for the air and PM units, index 3 for the trimmed shake unit.
			// The plain unit is also written back to the static sensor for onValueSelected.
			switch (canonicalSensorType)
			{
				case Constants.C_SENSOR_VOLATILITY_AIR:
					SpannableString formula = new SpannableString(context.getString(R.string.volatility_air_unit));
					formula.setSpan(new RelativeSizeSpan(0.5f), 4, 5,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					formula.setSpan(new SuperscriptSpan(), 4, 5,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					historicalData.setDataUnit(formula);
					tvSensorUnit.setText(formula);
					sensor.setUnit(context.getString(R.string.volatility_air_unit));
					break;
				case Constants.C_SENSOR_PM:
				case Constants.C_SENSOR_PM1_0:
					SpannableString pm = new SpannableString(context.getString(R.string.pm_unit));
					pm.setSpan(new RelativeSizeSpan(0.5f), 4, 5,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					pm.setSpan(new SuperscriptSpan(), 4, 5,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					historicalData.setDataUnit(pm);
					tvSensorUnit.setText(pm);
					sensor.setUnit(context.getString(R.string.pm_unit));
					break;
				case Constants.C_SENSOR_SHAKE:
					SpannableString shake = new SpannableString(context.getResources().getString(R.string.shake_unit).trim());
					shake.setSpan(new RelativeSizeSpan(0.5f), 3, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					shake.setSpan(new SuperscriptSpan(), 3, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					historicalData.setDataUnit(shake);
					tvSensorUnit.setText(shake);
					sensor.setUnit(context.getString(R.string.shake_unit));
					break;
				case Constants.C_SENSOR_PM25:
				case Constants.C_SENSOR_PM10:
					SpannableString media = new SpannableString(context.getString(R.string.pm_unit));
					media.setSpan(new RelativeSizeSpan(0.5f), 4, 5,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					media.setSpan(new SuperscriptSpan(), 4, 5,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					historicalData.setDataUnit(media);
					tvSensorUnit.setText(media);
					sensor.setUnit(context.getString(R.string.pm_unit));
					break;
				default:
					// Any other type shows the server's unit, rendered as HTML.
					tvSensorUnit.setText(Html.fromHtml(historicalData.getDataUnit().toString()));
					break;
			}
			GridLayout.LayoutParams param22 = new GridLayout.LayoutParams();
			param22.setMargins(2, 2, 2, 2);
			param22.setGravity(Gravity.LEFT);
			param22.rowSpec = GridLayout.spec(1, 1, GridLayout.BOTTOM);
			param22.columnSpec = GridLayout.spec(1, 1);
			glSensor.addView(tvSensorUnit, param22);
			// Only the QR-code canonical type gets the table view, and every other type gets the
			// chart.
			if (canonicalSensorType != Constants.C_SENSOR_QRCODE)
				ChartType_Show(historicalData, llSensorContainer, glSensor);
			else
				ListType_Show(historicalData, llSensorContainer, glSensor);
		}

		/**
		 * Adds the header grid, then a 320dp-tall vertical block of inflated data_list rows. The
		 * block holds one header row and then one row per data point, showing its 1-based number,
		 * start time and string value.
		 */
		private void ListType_Show(SensorHistoricalData shd, LinearLayout llSensorContainer, GridLayout glSensor)
		{
			llSensorContainer.addView(glSensor);

			LinearLayout llvflive = new LinearLayout(llSensorContainer.getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
			params.setMargins(2, 2, 2, 2);
			// Converts 320dp to pixels. For example, a density of 2.0 gives 640 pixels.
			params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320.0f,
				activityWeakRef.get().getResources().getDisplayMetrics());
			llvflive.setOrientation(LinearLayout.VERTICAL);
			llvflive.setLayoutParams(params);
			List<SensorData> dataSeries = shd.getDataSeries();
			int count = dataSeries.size();

			int i;
			for (i = 0; i < count; i++)
			{
				SensorData sData = dataSeries.get(i);
				Log.d("DDDDD", "sData[" + i + "]=" + sData.getValue() + "(" + sData.getStartTime() + "~" + sData.getEndTime() + ")");
			}
			LayoutInflater layoutInflater = LayoutInflater.from(llvflive.getContext());
			// add list_data_layout; index -1 is the header row
			for (i = -1; i < count; i++)
			{
				View localView = layoutInflater.inflate(R.layout.data_list, null);
				TextView tvid = (TextView) localView.findViewById(R.id.t_id);
				TextView tvtime = (TextView) localView.findViewById(R.id.t_time);
				TextView tvdata = (TextView) localView.findViewById(R.id.t_data);
				if (i != -1)
				{
					SensorData localSensorData = dataSeries.get(i);
					tvid.setText(String.valueOf(i + 1));
					// The start time is epoch milliseconds, shown as yyyy-MM-dd HH:mm:ss.
					tvtime.setText(sdfDateTime.format(localSensorData.getStartTime()));
					String strvalue = localSensorData.getStr_value();
					tvdata.setText(strvalue);
					tvid.setBackgroundColor(Color.WHITE);
					tvtime.setBackgroundColor(Color.WHITE);
					tvdata.setBackgroundColor(Color.WHITE);
					tvdata.setGravity(Gravity.START);
				}
				else
				{
					tvid.setText("#");
					tvtime.setText("時間");
					tvdata.setText("資料");
					tvid.setTextColor(Color.WHITE);
					tvtime.setTextColor(Color.WHITE);
					tvdata.setTextColor(Color.WHITE);
				}
				llvflive.addView(localView);
			}
			llSensorContainer.addView(llvflive);
			llSensor.addView(llSensorContainer);
			TextView tvHistoricalDateInterval = new TextView(llSensor.getContext());
			tvHistoricalDateInterval.setTextColor(Color.BLUE);
			tvHistoricalDateInterval.setTextSize(16.0f);
			tvHistoricalDateInterval.setText(activityWeakRef.get().getResources().getString(R.string.history_data_interval) + ":\r\n  "
				+ sdfDateTime.format(shd.getStartTime()) + " ~ " + sdfDateTime.format(shd.getEndTime()));
			llSensor.addView(tvHistoricalDateInterval);
			// mDataView was emptied in onPostExecute just before this builder ran, so llSensor
			// becomes its only child.
			mDataView.addView(llSensor);
		}

		/**
		 * Adds the selected-value and selected-time cells to column 2 of the header grid, then a
		 * 320dp line chart, then a statistics panel that also detects paging swipes. The static
		 * views it creates are the ones the activity's chart callbacks update.
		 */
		private void ChartType_Show(SensorHistoricalData shd, LinearLayout llSensorContainer, GridLayout glSensor)
		{
			_tvValue = new TextView(glSensor.getContext());
			_tvValue.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			_tvValue.setPadding(0, 0, 5, 0);
			_tvValue.setTextSize(18.0f);
			_tvValue.setTextColor(activityWeakRef.get().getResources().getColor(R.color.chart_line));
			_tvValue.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			_tvValue.setText("");
			GridLayout.LayoutParams param23 = new GridLayout.LayoutParams();
			param23.setMargins(5, 5, 5, 5);
			param23.setGravity(Gravity.RIGHT);
			param23.rowSpec = GridLayout.spec(0);
			param23.columnSpec = GridLayout.spec(2, 1, GridLayout.RIGHT);
			glSensor.addView(_tvValue, param23);
			_tvDateTime = new TextView(glSensor.getContext());
			_tvDateTime.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			_tvDateTime.setPadding(0, 0, 5, 0);
			_tvDateTime.setTextSize(16.0f);
			_tvDateTime.setTextColor(activityWeakRef.get().getResources().getColor(R.color.chart_line));
			_tvDateTime.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			_tvDateTime.setText("");
			GridLayout.LayoutParams param233 = new GridLayout.LayoutParams();
			param233.setMargins(5, 5, 5, 5);
			param233.setGravity(Gravity.RIGHT);
			param233.rowSpec = GridLayout.spec(1, 1, GridLayout.BOTTOM);
			param233.columnSpec = GridLayout.spec(2, 1, GridLayout.RIGHT);
			glSensor.addView(_tvDateTime, param233);
			llSensorContainer.addView(glSensor);
			llSensor.addView(llSensorContainer);
			LinearLayout chartLayout = new LinearLayout(llSensor.getContext());
			chartLayout.setId(0);
			LinearLayout.LayoutParams chartLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			chartLayoutParams.setMargins(2, 2, 2, 2);
			chartLayoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320.0f,
				activityWeakRef.get().getResources().getDisplayMetrics());
			chartLayout.setOrientation(LinearLayout.VERTICAL);
			chartLayout.setLayoutParams(chartLayoutParams);
			// create a chart view
			mChart = new LineChart(chartLayout.getContext());
			mChart.setLayoutParams(chartLayoutParams);
			// process data marker listener
			mChart.setOnChartGestureListener(activityWeakRef.get());
			mChart.setOnChartValueSelectedListener(activityWeakRef.get());
			mChart.setDrawGridBackground(false);
			// enable / disable highlight indicators (the lines that indicate the
			// highlighted Entry)
			mChart.setHighlightPerDragEnabled(true);
			// no description text
			mChart.setDescription("");
			mChart.setNoDataTextDescription("No data for the chart.");
			// enable touch gestures
			mChart.setTouchEnabled(true);
			// enable dragging (moving the chart if it's bigger than the chart view)
			mChart.setDragEnabled(true);
			// enable scaling and dragging
			mChart.setScaleEnabled(true);
			// if disabled, scaling can be done on x- and y-axis separately
			mChart.setPinchZoom(true);
			XAxis xAxis = mChart.getXAxis();
			xAxis.setPosition(XAxisPosition.BOTTOM);
			xAxis.setSpaceBetweenLabels(1);
			YAxis leftAxis = mChart.getAxisLeft();
			leftAxis.removeAllLimitLines(); // reset all limit lines
			// keep the data range slightly inside the axis range
			leftAxis.setAxisMaxValue((float) (shd.getValueMax() + Math.abs(shd.getValueMax()) * 0.001));
			leftAxis.setAxisMinValue((float) (shd.getValueMin() - Math.abs(shd.getValueMin()) * 0.001));
			leftAxis.setStartAtZero(false);
			// Asks for five labels without forcing that exact count.
			leftAxis.setLabelCount(5, false); // set the number of labels to display
			ChartValueFromatter valueFormatter = new ChartValueFromatter();
			// The formatter receives the historical data unit, which may be the span-styled unit
			// set in createSensorInformationUI, as plain text.
			valueFormatter.setUnitString(shd.getDataUnit().toString());
			leftAxis.setValueFormatter(valueFormatter);
			leftAxis.setPosition(YAxisLabelPosition.OUTSIDE_CHART);
			mChart.getAxisRight().setEnabled(false);
			// Assign dataset
			List<SensorData> dataSeries = shd.getDataSeries();
			int count = dataSeries.size();
			// Both lists are rebuilt for each new chart, replacing the ones the previous chart's
			// selection lookups used.
			xVals = new ArrayList<String>(); // the Strings containing Date-Time information
			yVals = new ArrayList<Entry>(); // the Entry objects
			int i;
			for (i = 0; i < count; i++)
			{
				SensorData sData = dataSeries.get(i);
				String strDateTime = sdfDateTime.format(sData.getStartTime());
				// since each X value is Float, we need to maintain a array of Strings representing Date-Time labels
				xVals.add(strDateTime);
				// create a new chart entry
				yVals.add(new Entry((float) sData.getValue(), i));
			}
			// create a dataset and give it a type
			LineDataSet set1 = new LineDataSet(yVals, shd.getName());
			set1.setColor(activityWeakRef.get().getResources().getColor(R.color.chart_line));
			set1.setLineWidth(0.75f);
			set1.setHighlightLineWidth(0.75f);
			set1.setDrawCircles(false);
			set1.setDrawCircleHole(false);
			set1.setDrawValues(false);
			// create a data object with the data sets
			List<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
			dataSets.add(set1);
			// This LineData constructor takes the string x labels together with the data sets.
			LineData data = new LineData(xVals, dataSets);
			data.setHighlightEnabled(true);
			// set data
			mChart.setData(data);
			// Sweeps the line in along the x axis over 500 ms.
			mChart.animateX(500, Easing.EasingOption.EaseInOutQuart);
			// get the legend
			Legend l = mChart.getLegend();
			l.setForm(Legend.LegendForm.LINE);
			// add the chart object to the layout container
			chartLayout.addView(mChart);
			llSensor.addView(chartLayout);
			LinearLayout linearLayout = new LinearLayout(llSensor.getContext());
			linearLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			linearLayout.setBackgroundColor(Color.WHITE);
			// The swipe detector is on this panel rather than the chart, so paging swipes are
			// caught here while the chart handles its own drag and zoom.
			linearLayout.setOnTouchListener(activitySwipeDetector);
			// attach a series information text
			TextView tvDataCount = new TextView(linearLayout.getContext());
			tvDataCount.setTextColor(Color.GRAY);
			tvDataCount.setTextSize(16.0f);
			tvDataCount.setText(Html.fromHtml(activityWeakRef.get().getResources().getString(R.string.history_data_count) + " = "
				+ shd.getDataCount()));
			tvDataCount.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			linearLayout.addView(tvDataCount);
			TextView tvHistoricalDateInterval = new TextView(linearLayout.getContext());
			tvHistoricalDateInterval.setTextColor(Color.BLUE);
			tvHistoricalDateInterval.setTextSize(16.0f);
			tvHistoricalDateInterval.setText(activityWeakRef.get().getResources().getString(R.string.history_data_interval) + ":\r\n  "
				+ sdfDateTime.format(shd.getStartTime()) + " ~ " + sdfDateTime.format(shd.getEndTime()));
			tvHistoricalDateInterval.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			linearLayout.addView(tvHistoricalDateInterval);
			// Each line joins a resource label, the double value and the unit text.
			String max = activityWeakRef.get().getResources().getString(R.string.history_data_max) + " = "
				+ shd.getValueMax() + shd.getDataUnit();
			final String avg = activityWeakRef.get().getResources().getString(R.string.history_data_avg) + " = "
				+ shd.getValueAverage() + shd.getDataUnit();
			final String min = activityWeakRef.get().getResources().getString(R.string.history_data_min) + " = "
				+ shd.getValueMin() + shd.getDataUnit();
			SpannableString spanmax = new SpannableString(max);
			SpannableString spanavg = new SpannableString(avg);
			SpannableString spanmin = new SpannableString(min);
			// Uses the same last-character superscript as onValueSelected. Types not listed get no
			// case and keep plain text.
			switch (canonicalSensorType)
			{
				case Constants.C_SENSOR_PM:
				case Constants.C_SENSOR_VOLATILITY_AIR:
				case Constants.C_SENSOR_PM25:
				case Constants.C_SENSOR_PM10:
				case Constants.C_SENSOR_PM1_0:
				case Constants.C_SENSOR_SHAKE:
					spanmax.setSpan(new RelativeSizeSpan(0.5f), max.length() - 1,
						max.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					spanmax.setSpan(new SuperscriptSpan(),
						max.length() - 1, max.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					spanavg.setSpan(new RelativeSizeSpan(0.5f), avg.length() - 1,
						avg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					spanavg.setSpan(new SuperscriptSpan(),
						avg.length() - 1, avg.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					spanmin.setSpan(new RelativeSizeSpan(0.5f), min.length() - 1,
						min.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					spanmin.setSpan(new SuperscriptSpan(),
						min.length() - 1, min.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					break;

			}
			TextView tvHistoricalDataMax = new TextView(linearLayout.getContext());
			tvHistoricalDataMax.setTextColor(Color.MAGENTA);
			tvHistoricalDataMax.setTextSize(16.0f);
			tvHistoricalDataMax.setText(spanmax);
			tvHistoricalDataMax.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			linearLayout.addView(tvHistoricalDataMax);

			TextView tvHistoricalDataAvg = new TextView(linearLayout.getContext());
			tvHistoricalDataAvg.setTextColor(Color.MAGENTA);
			tvHistoricalDataAvg.setTextSize(16.0f);
			tvHistoricalDataAvg.setText(spanavg);
			tvHistoricalDataAvg.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			linearLayout.addView(tvHistoricalDataAvg);

			TextView tvHistoricalDataMin = new TextView(linearLayout.getContext());
			tvHistoricalDataMin.setTextColor(Color.MAGENTA);
			tvHistoricalDataMin.setTextSize(16.0f);
			tvHistoricalDataMin.setText(spanmin);
			tvHistoricalDataMin.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			linearLayout.addView(tvHistoricalDataMin);
			llSensor.addView(linearLayout);

			// Attaches the finished tree to the scroll view that onPostExecute emptied.
			mDataView.addView(llSensor);
		}

		/**
		 * Returns the text inside the first pair of braces, matched non-greedily. For example,
		 * "Lamp{Y}" gives "Y", "{G}{Y}" gives "G", and a name with no braces gives null.
		 */
		private String getVariableInName(String s)
		{
			String patternString = "\\{(.*?)\\}";
			Pattern pattern = Pattern.compile(patternString);
			Matcher matcher = pattern.matcher(s);
			if (matcher.find())
				return matcher.group(1);
			return null;
		}

	}
}
