/*
 * Displays an image stream for one sensor inside a WebView. onCreate computes a 4:3 view size from
 * the screen metrics and hands it to a task. The task shows a progress dialog, waits one second
 * off the UI thread, then builds the stream URL with the sensor id, session id and size, sets a
 * JSESSIONID cookie for it and loads it. Links in the page stay in the WebView only when their
 * scheme and host match the stream URL; others go to an external viewer. The options menu reloads
 * the page, logs out or opens app settings.
 */
package com.talvalio.mobile.android;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talvalio.mobile.android.common.CommonActivity;
import com.talvalio.mobile.android.data.Constants;
import com.talvalio.mobile.android.data.Sensor;
import com.talvalio.mobile.android.util.LogUtility;
import com.talvalio.mobile.android.websocket.WebSocketFactory;

public class WebViewActivity extends CommonActivity {

	/**
	 * Filled from the intent extras in onCreate. sensor must be present, since its name and id are
	 * used without a null check.
	 */
	String deviceName = "";
	Sensor sensor = null;
	WebView webView = null;
	String url = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			deviceName = (String) bundle.getSerializable("DeviceName");
			sensor = (Sensor) bundle.getSerializable("Sensor");
		}
		setContentView(R.layout.activity_webview);
		DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
	        
	    LogUtility.getInstance().d(WebViewActivity.class.getSimpleName(), "width px = "+dm.widthPixels+", height px = "+dm.heightPixels);
	    LogUtility.getInstance().d(WebViewActivity.class.getSimpleName(), "densityDpi = "+dm.densityDpi);
	    // get the device display size	        
	    Point point = new Point();
	    getWindowManager().getDefaultDisplay().getSize(point);
	    
	    // The stream is kept at a 4:3 shape, so the ratio is about 1.333.
	    double ratio = 640.0 / 480;	    
       LogUtility.getInstance().d("WebViewActivity", "ratio = "+ratio);
                
       // set video size to view
       int width;
       int height;
       // In portrait, the width comes from the screen width in density-independent units minus 18.
       // For example, 1080 px at 480 dpi gives 1080*160/480 = 360, minus 18 is 342, and the height
       // is (int)(342/1.333) = 256.
       if(dm.heightPixels >= dm.widthPixels){
       	width = dm.widthPixels * DisplayMetrics.DENSITY_DEFAULT / dm.densityDpi - 18;
       	height = (int)(width / ratio);
       }
       else{
       	// In landscape the height is the limit. For example, 1080 px at 480 dpi gives a height of
       	// 342 and a width of (int)(342*1.333) = 456.
       	height = dm.heightPixels * DisplayMetrics.DENSITY_DEFAULT / dm.densityDpi - 18;
       	width = (int)(height * ratio);
       }
       
       LogUtility.getInstance().d("WebViewAcitvity", "density dpi = "+dm.densityDpi+", width pixels = "+dm.widthPixels+", width ="+width+", height = "+height);
       
       getActionBar().setIcon(R.drawable.sensor_13);
       getActionBar().setTitle(Html.fromHtml(sensor.getDecodedName("utf-8")));
							
		webView = (WebView) findViewById(R.id.webview);
		// setDisplaySize must come before execute, because onPostExecute reads the stored size
		// when it builds the URL.
		WebViewAsyncTask task = new WebViewAsyncTask();
		task.setDisplaySize(width,  height);
		task.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_webview, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// close this page on back
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		switch (id) {
		case R.id.action_refresh:
			if (webView != null)
				webView.reload();
			return true;

		case R.id.action_logout:
			// delete user preference
			SharedPreferences settings = getSharedPreferences(Constants.getInstance().getPreferencesName(), Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			// Clearing the stored user info means SplashActivity finds no serialized user on the
			// next start and routes to the cloud login instead of the group list.
			prefEditor.putString("serializedUserInfo", null);
			prefEditor.commit();
			finish();
			return true;
			
		case R.id.app_settings:
			Intent intent = new Intent(this, AppSettingsActivity.class);
			startActivity(intent);
			return true;			
			
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Returning true in every case means the WebView never navigates by itself. Each link is
	 * either loaded explicitly here or handed to another app.
	 */
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (isStreamOrigin(url)) {
				view.loadUrl(url);
				return true;
			}
			try {
				// Links to other hosts or schemes open in whatever app handles ACTION_VIEW. If no
				// app can, the link is logged and dropped.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (ActivityNotFoundException e) {
				LogUtility.getInstance().d(WebViewActivity.class.getSimpleName(), "no activity to open link");
			}
			return true;
		}

		/**
		 * Matches on host and scheme only, both ignoring case. A null base host, base scheme or
		 * link host makes the result false, so such links are handed outside.
		 */
		private boolean isStreamOrigin(String target) {
			Uri base = Uri.parse(Constants.getInstance().getTalvaLioImageStreamUrl());
			Uri link = Uri.parse(target);
			return base.getHost() != null && base.getHost().equalsIgnoreCase(link.getHost())
					&& base.getScheme() != null && base.getScheme().equalsIgnoreCase(link.getScheme());
		}
	}

	private class WebViewAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog dialog;
		CookieManager cookieManager;
		int displayWidth;
		int displayHeight;
		String sessionId;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background step. Session cookies are removed so
			// that only the cookie set in onPostExecute is sent with the stream request.
			CookieSyncManager.createInstance(WebViewActivity.this);
			cookieManager = CookieManager.getInstance();
			cookieManager.removeSessionCookie();
			// The dialog cannot be cancelled by the user. It stays until onPostExecute dismisses
			// it.
			dialog = ProgressDialog.show(WebViewActivity.this, null, getResources()
					.getString(R.string.msg_loading_data), false, false);
			super.onPreExecute();
		}
		
		public void setDisplaySize(int width, int height){
			this.displayWidth = width;
			this.displayHeight = height;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The background step only waits one second, and its false result is not read by
			// onPostExecute.
			SystemClock.sleep(1000);
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// The URL and cookie are set only when a session id exists. Otherwise url keeps its
			// earlier value, which is null on first load.
			sessionId = Constants.getInstance().getSessionId();
			if (sessionId != null) {// only build the url and set the session cookie when a session id is available
				url = Constants.getInstance().getTalvaLioImageStreamUrl() + "?PRO=nio.ViewIPCam&id="
						+  sensor.getId() + "&s=" + sessionId + "&w="+displayWidth+"&h="+displayHeight;
				System.out.println("onClick() url set for id = [" + sensor.getId() + "]");
				LogUtility.getInstance().d(WebViewAsyncTask.class.getSimpleName(), "onPostExecute() url set for id = [" + sensor.getId() + "]");
				// The cookie is scoped to the host address from Constants and registered for this
				// exact URL. The sync call then writes it out before loadUrl below.
				String cookieString = "JSESSIONID="+sessionId + "; domain=" + Constants.getInstance().getHostAddress();
				cookieManager.setCookie(url, cookieString);
				CookieSyncManager.getInstance().sync();
			}

			WebSettings webSetting = webView.getSettings();
			webSetting.setJavaScriptEnabled(true);		
			webSetting.setLoadsImagesAutomatically(true);

			webView.setWebViewClient(new MyWebViewClient());
			// Clearing the cache, including files on disk, makes each load fetch the stream from
			// the server.
			webView.clearCache(true); // do not use cache
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int progress) {

				}
			});
			
			webView.loadUrl(url);
			// The WebSocketFactory object becomes reachable from page scripts under the name
			// WebSocketFactory.
			webView.addJavascriptInterface(new WebSocketFactory(webView),"WebSocketFactory");
			
			// The check matters because the dialog may already have been closed by the time the
			// task finishes.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}
}
