package com.talvalio.mobile.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.talvalio.mobile.android.common.CommonActivity;
import com.talvalio.mobile.android.data.AppSettings;
import com.talvalio.mobile.android.data.Constants;
import com.talvalio.mobile.android.data.UserInformation;
import com.talvalio.mobile.android.util.NetworkConnectivity;
import com.talvalio.mobile.android.util.SerializationUtility;

import jp.line.android.sdk.LineSdkContextManager;

/**
 * Entry screen. After SPLASH_TIMEOUT it routes by connection type and stored login, or exits when
 * offline.
 */
public class SplashActivity extends CommonActivity {

	private final static int SPLASH_TIMEOUT = 500;
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		final SharedPreferences settings = getSharedPreferences(Constants.getInstance().getPreferencesName(), Context.MODE_PRIVATE);

		String gId = getIntent().getStringExtra("GroupId");
		String dMAC = getIntent().getStringExtra("DeviceMAC");
		
		Log.d("SSSSS", "splash g=>"+gId);	
		Log.d("SSSSS", "splash d=>"+dMAC);	
		
		if(gId != null){
			 // A non-numeric GroupId leads to no group (0). DeviceMAC is stored only when
			 // GroupId is present, and may be null.
			 try {
				 Constants.getInstance().setNotifiGroupID(Integer.valueOf(gId));
			 } catch (NumberFormatException e) {
				 Constants.getInstance().setNotifiGroupID(0);
			 }
			 Constants.getInstance().setNotifiDeviceMAC(dMAC);
		}
		
		if (NetworkConnectivity.getInstance().isConnected(getApplicationContext())) {
			// on wi-fi or ethernet, show the login options

			int connectionType = NetworkConnectivity.getInstance().getConnectionType(getApplicationContext());
			// Wi-Fi or Ethernet goes to the login options. Any other connection type restores the
			// stored login instead.
			if (connectionType == ConnectivityManager.TYPE_WIFI || connectionType == ConnectivityManager.TYPE_ETHERNET) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent mainIntent = new Intent(SplashActivity.this, LoginOptionsActivity.class);
						mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mainIntent);
						finish();
					}
				}, SPLASH_TIMEOUT);
			} else {
				// Move to the Mobile connectivity Activity (From here, going to the other
				// pages)
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intent = gotoMobileConnectivityAction();
						startActivity(intent);
						finish();
					}

					/**
					 * Goto Mobile Connectivity Action
					 * 
					 * if userinformation is empty -> to Login Activity
					 * 
					 * user information not empty -> to Group List Activity
					 */
					private Intent gotoMobileConnectivityAction() {

						/**
						 * App Setting ( even must login , we need load app setting first)
						 */
						String serializedAppSettings = settings.getString("serializedAppSettings", null);
						
						// App settings are restored before user information, even when the login
						// screen follows.
						if (serializedAppSettings != null && serializedAppSettings.trim().length() > 0) {
							// to bean
							AppSettings appSettings = (AppSettings) SerializationUtility.getInstance()
									.stringToObject(serializedAppSettings);
							AppSettings.setApptSettings(appSettings);
						}

						/**
						 * User Information
						 */
						String serializedUserInformation = settings.getString("serializedUserInfo", null);
						Intent intent = null;
						if (serializedUserInformation != null && serializedUserInformation.trim().length() > 0) {
							UserInformation ui = (UserInformation) SerializationUtility.getInstance()
									.stringToObject(serializedUserInformation);
							// A stored user that fails to deserialize is treated like no stored
							// user and goes to login.
							if (ui != null) {
								Constants.getInstance().setUserInformation(ui);
							
								Constants.getInstance().setSessionId(ui.getSessionId());
								Constants.getInstance().setKeepLoggedIn(1);
								intent = new Intent(SplashActivity.this, GroupListActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							} else {
								intent = new Intent(SplashActivity.this, LoginToCloudActivity.class);
							}
						} else {
							intent = new Intent(SplashActivity.this, LoginToCloudActivity.class);
						}
						return intent;
					}
				}, SPLASH_TIMEOUT);
			}


			// The result is ignored; checkPlayServices() always returns true.
			checkPlayServices();
			
			LineSdkContextManager.initialize(this);

		} else {
			// Show message to user the app can't access without network
	        Toast.makeText(this, getResources().getString(R.string.msg_no_connectivity), Toast.LENGTH_SHORT).show();
	        // Offline, nothing is scheduled and the activity ends after the toast.
	        finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//離開應用程序
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The key event ends here, so the screen stays until the user answers.
			exitAppDialog();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Play Services check is disabled; always succeeds.
	 */
	private boolean checkPlayServices() {
		return true;
	}

}
