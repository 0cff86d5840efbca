/*
 * Shows the settings screen: it fills text views with the refresh interval text, the package
 * version and last update time, the last notification change text and the device token, and it
 * offers a debug checkbox and a notification checkbox. The debug checkbox is shown only when the
 * account is "Administrator", and it writes 1 or 0 under "DEBUGMODE" in the app's private
 * preferences. Toggling the notification checkbox starts a background task that posts a
 * form-encoded register (T=1) or unregister (T=0) request. At the same time, the UI thread saves
 * the new flag in the AppSettings singleton and in its serialized copy. onCreate sets the layout
 * before initView and initNotifiCheckbox look up views, and a successful post writes timestamped
 * text back to tv_disnotifi_time through runOnUiThread.
 */
package com.talvalio.mobile.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import androidx.core.app.NavUtils;

import com.talvalio.mobile.android.data.AppSettings;
import com.talvalio.mobile.android.data.Constants;
import com.talvalio.mobile.android.util.LogUtility;
import com.talvalio.mobile.android.util.SecurityUtility;
import com.talvalio.mobile.android.util.SerializationUtility;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 
 * APP的設定頁面Activity
 *
 */
public class AppSettingsActivity extends Activity {

	private static final String TAG = "AppSessingsActivity::";
	
	/**
	 * Holds the latest register/unregister task. onPostExecute clears it and onDestroy cancels it
	 * if it is still set. Each checkbox change overwrites it with a new task.
	 */
	AsyncTask<Boolean, Void, Void> mRegisterTask;

	/**
	 * Set in initView and read later by post() on the background thread to build the notification
	 * text.
	 */
	Resources resources = null;
	/**
	 * The application context, set in onCreate; the listeners and the task use it to open
	 * preferences.
	 */
	Context context = null;

	/**
	 * Kept as a field so a successful post() can update it after the request completes.
	 */
	TextView tv_disnotifi_time;

	/**
	 * Expects each received intent to carry extras with a "Message" string, which it only logs.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String newMessage = intent.getExtras().getString("Message");
			LogUtility.getInstance().d(TAG+"BoradcastReceiver", newMessage);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before initView and initNotifiCheckbox, whose findViewById calls look up views
		// in this layout.
		this.setContentView(R.layout.activity_app_settings_new);
		this.getActionBar().setIcon(R.drawable.settings);

		context = this.getApplicationContext();

		initView();
		initNotifiCheckbox();
	}

	@Override
	protected void onDestroy() {
		// cancel(true) may interrupt the background thread while a request is in progress.
		if (mRegisterTask != null) {
			mRegisterTask.cancel(true);
		}

		// The catch lets super.onDestroy run even if unregistering the receiver throws.
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_settings, menu);

		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home navigates up to the parent activity, logout clears the stored user info and closes
		// this screen, and app_settings opens another instance of this activity.
		switch (item.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				return true;
			case R.id.action_logout:
				SharedPreferences preferences = getSharedPreferences(Constants.getInstance().getPreferencesName(), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();

				// Putting null for a key is equivalent to removing it; apply writes
				// asynchronously.
				editor.putString("serializedUserInfo", null);
				editor.apply();
				this.finish();
				return true;
			case R.id.app_settings:
				Intent intent = new Intent(this, AppSettingsActivity.class);

				startActivity(intent);
				return true;
			default:
				break;
		}

		// Unhandled ids go to the framework default.
		return super.onOptionsItemSelected(item);
	}

	private void initView() {
		resources = this.getResources();

		TextView tv_refresh_interval = (TextView) this.findViewById(R.id.tv_refresh_interval);
		TextView tv_notifications    = (TextView) this.findViewById(R.id.tv_notifications);
		TextView tv_version          = (TextView) this.findViewById(R.id.tv_version);
		TextView tv_lastUpdate       = (TextView) this.findViewById(R.id.tv_lastUpdate);

		TextView  tv_token          = (TextView) this.findViewById(R.id.tv_token);
		this.tv_disnotifi_time = (TextView) this.findViewById(R.id.tv_disnotifi_time);
		final CheckBox checkBox_debug = (CheckBox) findViewById(R.id.checkBox_debug);

		// The summary, a line break, a label and the array_refresh_30 string make up the text, so
		// the shown interval comes from that string and not from stored settings.
		tv_refresh_interval.setText(resources.getString(R.string.summary_refresh_interval)+"\r\n"+resources.getString(R.string.current_refresh_interval)+resources.getString(R.string.array_refresh_30));
		tv_notifications.setText(resources.getString(R.string.summary_notify_me));

		// Any failure here is logged, and the version and last-update views keep their layout
		// text.
		try {
			PackageManager packageManager = this.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			LogUtility.getInstance().d(TAG+"initPreferences", "{" + packageInfo.packageName + ", " + packageInfo.versionName + "," + packageInfo.versionCode + "," + new java.util.Date(packageInfo.lastUpdateTime));

			tv_version.setText(Html.fromHtml(packageInfo.versionName));
			// lastUpdateTime is in milliseconds since the epoch and is formatted with the pattern
			// yyyy-MM-dd HH:mm:ss in the default locale and time zone.
			tv_lastUpdate.setText(Html.fromHtml(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new java.util.Date(packageInfo.lastUpdateTime))));
		} catch (Exception ex) {
			LogUtility.getInstance().e(TAG+"initPreferences", " Can't get package information:", ex);
		}

		// Shows the last stored notification text; post() replaces it after a successful request.
		tv_disnotifi_time.setText(AppSettings.getInstance().getNotifi_str());
		// The token stays null until the dashboard's token request succeeds.
		if (Constants.getInstance().getToken() != null)
			tv_token.setText(Constants.getInstance().getToken().trim());

		SharedPreferences preferences = getSharedPreferences(Constants.getInstance().getPreferencesName(), Context.MODE_PRIVATE);

		// The default is -1 when the key is absent, so only a stored 1 checks the box, while 0 or
		// a missing key leaves it unchecked.
		Boolean DEBUGMODE = (preferences.getInt("DEBUGMODE", -1) == 1) ? true:false ;
		checkBox_debug.setChecked(DEBUGMODE);

		// To disable debug mode for all persons except Administrator
		if(Constants.getInstance().getUserInformation().getAccount().equals("Administrator"))
			checkBox_debug.setVisibility(View.VISIBLE);
		else
			checkBox_debug.setVisibility(View.GONE);

		// The listener is attached after setChecked, so restoring the stored state does not write
		// preferences.
		checkBox_debug.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			    // commit writes synchronously on the UI thread.
			    SharedPreferences preferences = context.getSharedPreferences(Constants.getInstance().getPreferencesName(), Context.MODE_PRIVATE);
			    SharedPreferences.Editor editor = preferences.edit();
			    editor.putInt("DEBUGMODE", (isChecked == true)?1:0);
			    editor.commit();
				
			}
		});
	}

	/**
	 * 設定通知訊息的部分。
	 */
	private void initNotifiCheckbox() 
	{
		final CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox);
		// Set before the listener is attached, so restoring the state does not send a
		// register/unregister request.
		checkBox.setChecked(AppSettings.getInstance().isNotifyMeOn());
		checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// A new task is created on every toggle; an earlier task still running is not
					// cancelled here.
					mRegisterTask = new AsyncTask<Boolean, Void, Void>() {
						final SharedPreferences settings = context.getSharedPreferences(Constants.getInstance().getPreferencesName(), Context.MODE_PRIVATE);
						// Read when the task object is constructed on the UI thread; an empty
						// string is used when the key is absent.
						String LK = settings.getString("LK", "");
						@Override
						protected Void doInBackground(Boolean... bools) {
							// execute passes three values (isChecked, null, null), and only the
							// first is used.
							if (bools.length > 0) {
								final boolean isEnabled = bools[0];
								try {
									String regid = Constants.getInstance().getToken();
								  	LogUtility.getInstance().d(TAG+"NotificationChange", " 裝置 regId = "+regid);
								    LogUtility.getInstance().d("NotificationChange", "向 TalvaLio Cloud 註冊/取消...");

									// Register and unregister build the same query except for T.
									if(isEnabled) {
										LogUtility.getInstance().d(TAG+"NotificationChange"," 要接收通知");
										register(regid);
									}
								    else {
								    	LogUtility.getInstance().d(TAG+"NotificationChange"," -- 不接收通知 --");
								    	unregister(regid);
								    }
								} 
								catch (Exception ex) 
								{
									LogUtility.getInstance().e(TAG+"onPreferenceChange()", "Failed to complete token refresh", ex);
								}
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							mRegisterTask = null;
						}

						/**
						 * 註冊 Server 端  接收 Notification 的 Service
						 *
						 * @param regId
						 */
						private void register(final String regId)
						{

							// getEncodedQuery turns these pairs into percent-encoded text such as
							// PRO=msg.RegisterAppDevice&T=1&DI=... with LK and CK appended last.
							final Uri.Builder builder = new Uri.Builder().appendQueryParameter("PRO", "msg.RegisterAppDevice")
									.appendQueryParameter("T", "1")
									.appendQueryParameter("DI", regId)
									.appendQueryParameter("DN", "Test")
									.appendQueryParameter("DIF", "");
							builder.appendQueryParameter("LK", LK);
							builder.appendQueryParameter("CK", SecurityUtility.getInstance().getLoginCheckKey());
							
							LogUtility.getInstance().d(TAG+"NotificationChange", "--REGISTER--------------------------------------------------");

							try
							{
								post(builder.build().getEncodedQuery());
							} catch (IOException ex)
							{
								LogUtility.getInstance().e(TAG+"register()", "Failed to register" + ex);
							}
						}

						/**
						 * 註銷 Server 端  接收 Notification 的 Service
						 *
						 * @param regId
						 */
						private void unregister(final String regId)
						{
							LogUtility.getInstance().i(TAG+"unregister", " unregistering device (regId = " + regId + ")");

							// Same parameters as register except T=0.
							final Uri.Builder builder = new Uri.Builder().appendQueryParameter("PRO", "msg.RegisterAppDevice")
									.appendQueryParameter("T", "0")
									.appendQueryParameter("DI", regId)
									.appendQueryParameter("DN", "Test")
									.appendQueryParameter("DIF", "");
							builder.appendQueryParameter("LK", LK);
							builder.appendQueryParameter("CK", SecurityUtility.getInstance().getLoginCheckKey());
							
							LogUtility.getInstance().d(TAG+"NotificationChange", "--UN-REGISTER--------------------------------------------------");


							try
							{
								post(builder.build().getEncodedQuery());
							} catch (IOException ex)
							{
								LogUtility.getInstance().e(TAG+"unregister", "Exception!!!", ex);

							}
						}

						/**
						 * Issue a POST with the given parameters.
						 *
						 */
						private void post(String query) throws IOException {
							URL url;
							HttpURLConnection conn = null;
							OutputStream os        = null;

							try
							{
								try 
								{
									// If the URL cannot be parsed, the method returns without
									// sending anything and without updating the notification text.
									url = new URL(Constants.getInstance().getTalvaLioCloudUrl());
								} 
								catch (Exception ex) 
								{
									ex.printStackTrace();
									return;
								}

								// Open the connection
								conn = (HttpURLConnection) url.openConnection();
								// Connect and read each time out after 8000 ms.
								conn.setReadTimeout(8000);
								conn.setConnectTimeout(8000);
								conn.setRequestMethod("POST");
								conn.setDoInput(true);
								// A chunk length of 0 selects the default chunk size, so the body
								// is streamed without a Content-Length.
								conn.setChunkedStreamingMode(0);
								conn.setDoOutput(true);
								conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");


								// Pass the SESSIONID with the request
							    conn.setRequestProperty("Cookie", "JSESSIONID="+Constants.getInstance().getSessionId() );
								// Headers must be set before connecting; the output stream is
								// requested only after this.
								conn.connect();

								// Write parameters
								os = new BufferedOutputStream(conn.getOutputStream());
								// The query is written as UTF-8. Closing the writer also closes
								// os, so the later os.close repeats it.
								BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
								writer.write(query);
								writer.flush();
								writer.close();
								os.close();
								
								// A status of 400 or above is logged as a failure; only a success goes on to
								// update the notification time
								int responseCode = conn.getResponseCode();
								LogUtility.getInstance().d(TAG+"doInBackground", "http response status = "+responseCode);
								// For example, 401 or 500 returns here, while 200 or 302 goes on
								// to update the text.
								if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST)
								{
									LogUtility.getInstance().e(TAG+"doInBackground", "Failed to register/unregister");
									return;
								}

								// isChecked is the listener's parameter captured by this inner
								// class, so it matches bools[0].
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
								final String notifi_str;

			    				// The text is the title string followed by the current time,
			    				// formatted with the pattern yyyy/MM/dd HH:mm:ss.
			    				if(isChecked == false) {
			    					notifi_str = resources.getString(R.string.title_unsubnotifi_time) + sdf.format(System.currentTimeMillis());
			                     }
			                     else
			                     {
			    				    notifi_str = resources.getString(R.string.title_subnotifi_time) + sdf.format(System.currentTimeMillis());
			                     }

								LogUtility.getInstance().d(TAG+"doInBackground", "notifi_str : "+notifi_str);
								// Set from the background thread, while the view below is updated
								// only on the UI thread.
								AppSettings.getInstance().setNotifi_str(notifi_str);

								//note: UI作業請一定要放在前景執行緒執行
								AppSettingsActivity.this.runOnUiThread(new Runnable() {
				                    @Override
				                    public void run() {
				                    	AppSettingsActivity.this.tv_disnotifi_time.setText(notifi_str);
				                    }
				                });

							} 
							catch (Exception ex) 
							{
								// Other failures are printed and skip the view update.
								ex.printStackTrace();
							}
							finally
							{
								// Runs on every path, including the early returns above.
								if (conn != null)
									conn.disconnect();
							}
						}
					};

					mRegisterTask.execute(isChecked, null, null);

					// The flag and its serialized copy are saved right away on the UI thread,
					// before the request's outcome is known.
					AppSettings.getInstance().setNotifyMeOn(isChecked);

					SharedPreferences preferences = context.getSharedPreferences(Constants.getInstance().getPreferencesName(), Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					// If SerializationUtility.getInstance() returns null, null is stored, which
					// removes the key.
					editor.putString("serializedAppSettings", SerializationUtility.getInstance() != null ? SerializationUtility.getInstance().objectToString(AppSettings.getInstance()) : null);

					editor.commit();
				}
		});
	}
}
