/*
 * Shows the devices and sensors of one gateway, taken from the account passed in the intent, and
 * keeps them refreshed. onCreate starts a first load and then a refresh chain, in which the
 * handler re-posts a runnable that starts an update task. Each GatewayDeviceListAsyncTask POSTs a
 * device-list request to the gateway, parses the XML reply into device objects on a background
 * thread, and then works on the main thread. There it either builds the view tree once or rewrites
 * the views that tree already holds. The built group layout is stored on the activity in llGroup
 * and shared by every later task, and the update and filter code depend on the exact child order
 * the build code creates. Switch rows send control commands through GatewaySensorControlAsyncTask,
 * and logout sets the two flags that end the refresh chain.
 */
package com.talvalio.mobile.android.gateway.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvalio.mobile.android.AppSettingsActivity;
import com.talvalio.mobile.android.DataViewActivity;
import com.talvalio.mobile.android.DeviceSettingsActivity;
import com.talvalio.mobile.android.R;
import com.talvalio.mobile.android.WebViewActivity;
import com.talvalio.mobile.android.common.CommonActivity;
import com.talvalio.mobile.android.data.AppSettings;
import com.talvalio.mobile.android.data.TalvaLioDevice;
import com.talvalio.mobile.android.data.TalvaLioGateway;
import com.talvalio.mobile.android.data.Constants;
import com.talvalio.mobile.android.data.Sensor;
import com.talvalio.mobile.android.data.SensorControlValue;
import com.talvalio.mobile.android.data.SensorDevice;
import com.talvalio.mobile.android.gateway.data.AccountInformation;
import com.talvalio.mobile.android.util.LogUtility;
import com.talvalio.mobile.android.widget.ImageViewSensorIcon;
import com.talvalio.mobile.android.widget.SensorSwitch;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GatewayDeviceListActivity extends CommonActivity {

	/**
	 * Scroll container from the layout. Each task captures it in its constructor, and the task
	 * that builds the list clears it and puts the group layout into it.
	 */
	private ScrollView mListView;
	/**
	 * Null until the first task with a non-empty result builds the list. From then on every task
	 * updates the pages under it instead of rebuilding, and nothing in this class sets it back to
	 * null.
	 */
	private LinearLayout llGroup=null;
	/**
	 * Set in onCreateOptionsMenu. Tasks read it to show or hide the alarm item and must check it
	 * for null, because a task can finish before the menu is created.
	 */
	private Menu actionBarMenu;
	

	/**
	 * Read from the intent extras. When it is absent the screen stays empty: no task runs and no
	 * refresh is scheduled.
	 */
	AccountInformation loggedInAccount;
	TalvaLioGateway gateway;
	/**
	 * Most recently started device-list task. Each start overwrites it, and earlier tasks keep
	 * running to completion.
	 */
	GatewayDeviceListAsyncTask gdlat;
	
	/**
	 * Created when the activity is constructed on the main thread, so posted runnables run on the
	 * main thread. refreshGatewayDeviceList sets it to null once quit is set.
	 */
	Handler handler=new Handler();
	/**
	 * Calls refreshGatewayDeviceList, which posts this same runnable again, so one object forms
	 * the whole refresh chain.
	 */
	Runnable runnable;
	/**
	 * When true, a refresh run skips the reload but may still re-post itself; quit is what ends
	 * the chain.
	 */
	private boolean stopRunnable = false;
	/**
	 * Set only on logout. The next refresh run drops the handler and runnable and stops
	 * re-posting.
	 */
	private boolean quit = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gateway_device_list);
        
        mListView = (ScrollView)findViewById(R.id.device_list);
        
        // Extras are null when the activity is started without any, which leaves loggedInAccount
        // null.
        Bundle bundle = getIntent().getExtras();
        
        if (bundle != null) {
        	this.loggedInAccount = (AccountInformation) bundle.getSerializable("AccountInformation");
        }
        
        if (this.loggedInAccount != null) {
        	// The account must carry a gateway, because its host name is used right away and every
        	// task reads its base URL.
        	gateway = loggedInAccount.getGateway();
        	getActionBar().setIcon(R.drawable.talvalio_gw );
        	// The host name passes through Html.fromHtml, so any markup in it is rendered rather
        	// than shown as literal text.
        	getActionBar().setTitle(Html.fromHtml(gateway.getIpHostname()));
        	
            // First load: isUpdate is false, so this task shows a non-cancelable progress dialog
            // until its result is handled.
            this.startGatewayDeviceListAsyncTask();
            
            runnable=new Runnable(){
    			public void run() {
    				refreshGatewayDeviceList();
    			}
    		};
    		// Runs the refresh once at once rather than posting it. That starts an update task
    		// directly after the first-load task and schedules the next run. The update task is
    		// constructed before any list exists, so it captures a null llGroup.
    		runnable.run();
        }
        else {
        	// Nothing else happens on this path, so the screen shows only its static layout.
        	LogUtility.getInstance().e("GatewayDeviceListActivity", " onCreate() No logged in account information!" );
        }
    }
    
    @Override
    protected void onDestroy() {
    	// Leaving without logout, e.g. with back, ends the repost chain too, so the destroyed
    	// activity is no longer polled for nor kept by the handler.
    	if (this.handler != null) {
    		// The handler is null once a refresh run has seen quit, hence the check.
    		this.handler.removeCallbacks(this.runnable);
    	}
    	super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	
    	// Back asks for the exit dialog and ends there, so the screen stays until the user answers.
    	if(keyCode == KeyEvent.KEYCODE_BACK){
    		this.exitAppDialog();
    		return true;
    	}

    	return super.onKeyDown(keyCode, event);
    }    

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
    	super.onCreateOptionsMenu(menu);
    	
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_gateway_device_list, menu);
        // Kept so tasks can toggle the alarm item. Until this runs, their null checks skip that
        // step.
        actionBarMenu = menu;
                
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_group_setting:
				// The selection is consumed with true in every case, guest or not.
				if (Constants.getInstance().getUserInformation() != null && !Constants.getInstance().getUserInformation().getAccount().equals("guest")) {
					// No action for group settings
				}
				return true;
			case R.id.action_logout:
				// Storing null for a key removes it from the preferences. commit() writes
				// synchronously before the activity finishes.
				SharedPreferences settings = getSharedPreferences(Constants.getInstance().getPreferencesName(), MODE_PRIVATE);
		        SharedPreferences.Editor editor = settings.edit();
		        editor.putString("serializedUserInfo", null);
		        editor.commit();
		        
		        // Both flags are needed: stopRunnable stops further reloads, and quit stops
		        // re-posting.
		        this.stopRunnable = true;
		        this.quit = true;
		        
		        // A run that is already posted still fires once. It sees both flags, skips the
		        // reload, and ends the chain without posting again.
		        this.runnable = null;
		        
		        finish();
		        return true;
			case R.id.action_refresh:
				// A manual refresh starts an update task without a dialog. It does not touch the
				// timed chain.
				this.reloadGatewayDeviceList();
				return true;
			case R.id.app_settings:
				startActivity(new Intent(GatewayDeviceListActivity.this, AppSettingsActivity.class));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	private void startGatewayDeviceListAsyncTask() {
		gdlat = new GatewayDeviceListAsyncTask(this, false);
		gdlat.execute(gateway);
	}
	
	/**
	 * Each run shows a toast and reloads unless stopped, then either tears the chain down or
	 * schedules itself again. For example, with an interval of 30000 the next run comes 30 seconds
	 * later. With an interval of zero or less the chain ends after this run, and a later change to
	 * the setting does not restart it.
	 */
	private void refreshGatewayDeviceList() {
		if (!this.stopRunnable ) {
			Toast toast = Toast.makeText(this.getBaseContext(), R.string.updating, Toast.LENGTH_SHORT);
	    	// The toast is placed at the bottom, centered, 150 pixels above the edge.
	    	toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 150);
	    	toast.show();
			
			reloadGatewayDeviceList();
		}
		
		if ( this.quit ) {
			this.stopRunnable = true;
			// Dropping the handler ends the chain. onDestroy checks for this null.
			this.handler = null;
			this.runnable = null;
		}
		else
		{
			// The interval is in milliseconds, the unit postDelayed expects, and it is read again
			// on every run.
			if ( AppSettings.getInstance().getRefreshInterval() > 0 )
				handler.postDelayed(runnable, AppSettings.getInstance().getRefreshInterval());
		}
	}

        
	private void reloadGatewayDeviceList()
	{
		// isUpdate true means no progress dialog; the list is updated in place if one already
		// exists.
		gdlat = new GatewayDeviceListAsyncTask(this, true);
		gdlat.execute(gateway);
	}
	
    /**
     * Fetches and parses the device list off the main thread, then builds or updates the views on
     * the main thread. The filter bar state (llSensorFilter and mapUniqueSensor) belongs to the
     * task that built the list. The click listeners on the filter icons are inner classes of that
     * task, so filtering always runs on that task's map and group.
     */
    private static class GatewayDeviceListAsyncTask extends AsyncTask<TalvaLioGateway, Integer, List<TalvaLioDevice>> {
        /**
         * Created only for first-load tasks; stays null for updates.
         */
        private ProgressDialog dialog;
        /**
         * Used to look up sensor icon drawables by name.
         */
        private Context context;
    	private WeakReference<GatewayDeviceListActivity> activityWeakRef;
    	private boolean isUpdate = false;
    	/**
    	 * Captured at construction, before any result arrives.
    	 */
    	ScrollView sv = null;
    	/**
    	 * The shared group layout when the task was constructed after the list existed, otherwise
    	 * null until onPostExecute fills it.
    	 */
    	LinearLayout llGroup = null;
    	/**
    	 * Horizontal strip of filter icons, created only when the layout has the sensor_filter
    	 * scroll view.
    	 */
    	LinearLayout llSensorFilter;
    	/**
    	 * Set in doInBackground. parseSensor and sendControlAction both read it, so they depend on
    	 * doInBackground having run.
    	 */
    	private TalvaLioGateway gateway = null;
        
        /**
         * Text color for fresh values, values for stale data in grey, and the purple header used
         * when a sensor reports an error.
         */
        private int normalDataColor = Color.rgb(51,51,51);
    	private int abnormalDataColor = Color.rgb(170,170,170);
    	private int alarmColor = Color.rgb(153,51,255);

    	/**
    	 * Formats sensor millisecond times in the device's default locale and time zone. It is
    	 * used only on the main thread.
    	 */
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    	/**
    	 * Screen width in pixels minus 24, set in onPostExecute. Used as the width of each
    	 * timestamp cell.
    	 */
    	int cellWidth = 0;

    	/**
    	 * One filter icon per canonical sensor type, keyed by the type as a decimal string, for
    	 * example "3".
    	 */
    	HashMap <String, ImageViewSensorIcon> mapUniqueSensor = new HashMap<String, ImageViewSensorIcon>();
    	
    	private GatewayDeviceListAsyncTask(GatewayDeviceListActivity activity, boolean isUpdate) {
            this.context = activity;
            this.activityWeakRef = new WeakReference<GatewayDeviceListActivity>(activity);
            this.isUpdate = isUpdate;
            
            // The activity must still be alive here because the weak reference is dereferenced
            // without a check. A non-null llGroup makes onPostExecute update views in place. A
            // null one makes it build them from scratch, unless another task has built them by
            // the time this one finishes.
            this.sv = activityWeakRef.get().mListView;
            if (activityWeakRef.get().llGroup != null) {
            	this.llGroup = activityWeakRef.get().llGroup;
            }
        }
        
        @Override
        protected void onPreExecute() {
        	// Resources are fetched even for updates, although the message is used only when a
        	// dialog is shown.
        	Resources res = activityWeakRef.get().getResources();
        	String msg = res.getString(R.string.msg_getting_device_list);
        	if (this.isUpdate == false)	{ 
        		// Indeterminate and not cancelable, so the user cannot dismiss it; onPostExecute
        		// closes it.
        		this.dialog = ProgressDialog.show(activityWeakRef.get(), null, msg, true, false);
        	}
        }
    	
        @Override
        protected List<TalvaLioDevice> doInBackground(TalvaLioGateway... params) {
        	
        	List<TalvaLioDevice> result = null;
        	
        	try {
	    		
	    		// With no argument the gateway stays null, the URL line throws, and the outer
	    		// catch leaves the result null.
	    		if (params.length > 0) {
	    			this.gateway = params[0];
	    		}
	    		
	    	    URL url = new URL(this.gateway.getBaseUrl());
	    	    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		        // Both the connect and read waits are capped at 15 seconds; a timeout ends in the
		        // outer catch with a null result.
		        conn.setReadTimeout(15000 /* milliseconds */);
		        conn.setConnectTimeout(15000 /* milliseconds */);
		        conn.setRequestMethod("POST");
		        conn.setDoInput(true);
		        // A chunk length of 0 selects the default chunk size, so the body length need not
		        // be known in advance.
		        conn.setChunkedStreamingMode(0);
		        
		        conn.setDoOutput(true);
		        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		        
		        // Uri.Builder is used only to form-encode the body, which comes out as
		        // "PRO=app.DeviceList".
		        Uri.Builder builder = new Uri.Builder().appendQueryParameter("PRO", "app.DeviceList");
		        
		        OutputStream os = new BufferedOutputStream(conn.getOutputStream());
			    BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			    wr.write(builder.build().getEncodedQuery());
			    wr.flush();
			    wr.close();
			    os.close();
			    
			    conn.connect();
		        int response = conn.getResponseCode();
		        LogUtility.getInstance().d("doInBackground", "http response status = " + response);
		        
		        // Any status below 400, including redirects, is read and parsed as XML.
		        if (response < HttpURLConnection.HTTP_BAD_REQUEST) {
			        InputStream responseStream = null;
		
			        try {
			        	responseStream = conn.getInputStream();
			            XmlPullParser parser = Xml.newPullParser();
			            // No namespace processing and no DOCTYPE processing; tags are matched by
			            // plain local name.
			            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			            parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
			            // A null encoding lets the parser detect the encoding from the stream.
			            parser.setInput(responseStream, null);
			            // Moves to the root start tag, which parseResponse requires to be
			            // DeviceList.
			            parser.nextTag();
			            result = parseResponse(parser);
			        } catch (XmlPullParserException ex) {
			            ex.printStackTrace();
			        } catch (IOException ex) {
			        	ex.printStackTrace();
			        } catch (Exception e) {
			        	e.printStackTrace();
			        } finally {
			            // An IOException thrown while closing goes to the outer catch. The result
			            // is still returned if parsing had finished.
			            if (responseStream != null) {
			            	responseStream.close();
			            }
			        }
		        }
		        else {
		        	LogUtility.getInstance().e("doInBackground", "Failed to load data, device list");
		        }
		    } catch (Exception e) {
	            // Covers bad URLs, refused connections and timeouts. All of them yield null.
	            e.printStackTrace();
	        }
            return result;
        }
     
        @Override
        protected void onPostExecute(List<TalvaLioDevice> result) {
        	
        	final DisplayMetrics metrics = new DisplayMetrics();
        	final long now = System.currentTimeMillis();
        	
        	// If the activity is gone, all view work is skipped, but the dialog is still dismissed
        	// below.
        	if ( activityWeakRef.get() != null ) {
		    	activityWeakRef.get().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		    	
		        // For example, a screen 1080 pixels wide gives timestamp cells 1056 pixels wide.
		        cellWidth = metrics.widthPixels - 24;
		        
        		// A null result changes nothing on screen. An empty list shows the no-device
        		// message and leaves any existing pages untouched. If the message view is missing,
        		// an empty list goes on to be built or updated.
        		if (result !=  null && !this.displayNoDeviceFoundMessage(result.size())){
        		
            		// A task started before the list was built, such as the update onCreate starts
            		// with the first load, updates the list an earlier task built meanwhile.
            		if (this.llGroup == null) {
            			this.llGroup = activityWeakRef.get().llGroup;
            		}
            		if (this.llGroup == null){
        	            // Clears whatever the scroll view held before the first build.
        	            this.sv.removeAllViews();
        	        	this.llGroup = new LinearLayout(this.sv.getContext());
        	        	// Publishing the group makes every later task update it in place instead
        	        	// of building a second list.
        	        	activityWeakRef.get().llGroup = this.llGroup;
        	        	 	
    		        	createNewDeviceListUI(now, result);
            		}
            		else {
            			updateExistDeviceListUI(now, result);
            		}      		
        		
        		}
        	}
        	else {
        		LogUtility.getInstance().e("onPostExecute()", " Can't get GatewayDeviceListActivity");
        	}
        	
        	// Only first-load tasks have a dialog to close.
        	if (this.dialog != null) {
	            if (this.dialog.isShowing()) {
	            	this.dialog.dismiss();
	            }
        	}
        }
        
        @Override
        protected void onCancelled() {
        	// Clears the activity's task reference and closes the progress dialog.
        	activityWeakRef.get().gdlat = null;
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }
        
        /**
         * Pages are matched by view id, which parseResponse sets to the 1-based position of each
         * Device element. Page n is therefore refreshed from the nth device of the new reply.
         * Devices beyond the number of built pages are not added, and pages with no matching
         * device keep their old values. Every loop relies on the child order that
         * createNewDeviceListUI builds.
         */
        private void updateExistDeviceListUI(long now, List<TalvaLioDevice> deviceList){
        	int device_count = this.llGroup.getChildCount();
        	boolean alarm_found = false;
        	
        	for(int i = 0; i < deviceList.size(); i++ ) {
        		TalvaLioDevice updatedDevice = deviceList.get(i);
        		
        		for(int d=0; d < device_count; d++) {
        			LinearLayout page = (LinearLayout)llGroup.getChildAt(d);
                	if (page.getId() == updatedDevice.getId()) {
                		
                		// Child 0 of a page is the header grid. In that grid, child 0 is the name
                		// and child 1 is the row with the signal and battery icons.
                		GridLayout headerGrid = (GridLayout) page.getChildAt(0);
                		if (headerGrid != null) {
                    		///////////////////////////////////////////////////////////////
                        	// update cell #0 of gridlayout
                        	///////////////////////////////////////////////////////////////
	                    	  
                    		TextView tvHeader = (TextView)headerGrid.getChildAt(0);
	                    	if (tvHeader != null)
	                    		tvHeader.setText( Html.fromHtml (updatedDevice.getDecodedName("utf-8")) );

	                    	// Update device connectivity and battery status
	                    	LinearLayout grLL = (LinearLayout)headerGrid.getChildAt(1);
	                    	if (grLL != null){
		                    	ImageView ivSignal = (ImageView)grLL.getChildAt(0);
		                    	// A connect status of 0 shows the empty signal icon and turns the
		                    	// header grey. Any other value picks an icon from the RSSI.
		                    	if ( updatedDevice.getConnectStatus() == 0 ) {
		                    		ivSignal.setImageResource(R.drawable.signal_00);
		                    		headerGrid.setBackgroundColor(this.abnormalDataColor);
		                    	} else {
		                    		// The normal blue of a new header, so a reconnect or a
		                    		// cleared alarm shows; an alarm below turns it purple again.
		                    		headerGrid.setBackgroundColor(Color.rgb(51,181,229));
			                    	// The RSSI bands are 5 dB wide. For example, -75 fails the -70
			                    	// test but passes -77, so it shows signal_04; anything below
			                    	// -91 shows signal_01.
			                    	if ( updatedDevice.getRSSI() >= -70 ) {
			                    		ivSignal.setImageResource(R.drawable.signal_05);
			                    	}
			                    	else if ( updatedDevice.getRSSI() >= -77 ) {
			                    		ivSignal.setImageResource(R.drawable.signal_04);
			                    	}
			                    	else if ( updatedDevice.getRSSI() >= -84 ) {
			                    		ivSignal.setImageResource(R.drawable.signal_03);
			                    	}
			                    	else if ( updatedDevice.getRSSI() >= -91 ) {
			                    		ivSignal.setImageResource(R.drawable.signal_02);
			                    	}
			                    	else {
			                    		ivSignal.setImageResource(R.drawable.signal_01);
			                    	}
		                    	}
	
		                    	ImageView ivBattery = (ImageView)grLL.getChildAt(1);
		                    	// The battery value is truncated to an int and then divided by 25.
		                    	// For example, 60.7 gives 60/25 = 2, which is battery_03, and 100
		                    	// gives 4, which is battery_05. A value of 125 or more matches no
		                    	// case, and the icon keeps its current image.
		                    	switch ( (int) updatedDevice.getBattery() / 25 )
		                    	{
		                    	case 0:
		                    		if (  (int) updatedDevice.getBattery() == 0 )
		                    			ivBattery.setImageResource(R.drawable.battery_01);
		                    		else
		                    			ivBattery.setImageResource(R.drawable.battery_01);
		                    		break;
		                    	case 1:
		                    		ivBattery.setImageResource(R.drawable.battery_02);
		                    		break;
		                    	case 2:
		                    		ivBattery.setImageResource(R.drawable.battery_03);
		                    		break;
		                    	case 3:
		                    		ivBattery.setImageResource(R.drawable.battery_04);
		                    		break;
		                    	case 4:
		                    		ivBattery.setImageResource(R.drawable.battery_05);
		                    		break;
		                    	}
	                    	}
                	    }
                    	
                    	///////////////////////////////////////////////////////////////
                    	// update sensor list (child #1 of page)
                    	///////////////////////////////////////////////////////////////
                		LinearLayout  sensorList = (LinearLayout)page.getChildAt(1);
                		if (sensorList != null) {
	                    	Map<Integer, Sensor> sensors = updatedDevice.getSensors();
	                    	
	                    	if (sensors != null) {		                
			                    // Walks the sensors in the map's key order while scIndex steps
			                    // through the rows. For example, two sensors are checked against
			                    // the rows at 0 and 2.
			                    Iterator<Integer> it = sensors.keySet().iterator();
		
			                    int scIndex = 0;
			                    // Extra sensors beyond the built rows are ignored, and rows
			                    // without a sensor keep their values.
			                    while (it.hasNext() && scIndex < sensorList.getChildCount()) {
			                    	Integer currentSensorKey = it.next();
			                    	Sensor updatedSensor = sensors.get(currentSensorKey);
			                    	int sensorTypeId = Constants.getInstance().getCanonicalSensorType(updatedSensor.getType());
			                    	GridLayout _gr = (GridLayout) sensorList.getChildAt(scIndex);
	                    			// A row is rewritten only when its id equals the slot id of
	                    			// the sensor at the same position; otherwise this sensor is
	                    			// skipped.
	                    			if ( _gr != null && _gr.getId() == updatedSensor.getSlotId() ) {
		
		                    			///////////////////////////////////////////////////////////////
		                    	        // update alarm icon (child #1 of GridLayout)
		                    			///////////////////////////////////////////////////////////////
                    			        ImageView alarm = (ImageView) _gr.getChildAt(1);
                    			        // Any positive error id counts as an alarm. It shows the
                    			        // row's alarm icon, shows the menu item, and turns the
                    			        // page header purple, overriding the connectivity color
                    			        // set above.
                    			        if ( updatedSensor.getErrorId() > 0 ) { 
                    			        	alarm.setVisibility(ImageView.VISIBLE);
                    			        	alarm_found = true;
                    			        	if (this.activityWeakRef.get().actionBarMenu != null)
                    			        		this.activityWeakRef.get().actionBarMenu.findItem(R.id.alarm_in_group).setVisible(true);
                    			        	headerGrid.setBackgroundColor(this.alarmColor);
                    			        }
                    			        else {
                    			        	alarm.setVisibility(ImageView.INVISIBLE);
                    			        	alarm_found |= false;
                    			        }
		                    			TextView sensorname = (TextView) _gr.getChildAt(2);
		                    	        if (sensorname != null) sensorname.setText( Html.fromHtml (updatedSensor.getDecodedName("utf-8")) );
		
		                    			// Data older than 60 seconds, measured from the single
		                    			// time taken at the start of onPostExecute, is drawn in
		                    			// grey.
		                    			boolean dataOverTime = isDataOverTime(now, updatedSensor.getMsTime()); 
		                    			
		                    			LinearLayout unitValue = (LinearLayout)_gr.getChildAt(3);
		                    			if (unitValue != null) {
		                    				
		                    				if ( sensorTypeId == Constants.C_SENSOR_SWITCH 
		                    					|| sensorTypeId == Constants.C_SENSOR_ALARM_SIREN 
		                    					|| sensorTypeId == Constants.C_SENSOR_ALARM_LIGHT ) {
		                    					
		                    					// The switch is child 0 of the value box. It is
		                    					// updated only if the slot id it stores, as a
		                    					// string, matches this sensor.
		                    					SensorSwitch sw = (SensorSwitch)unitValue.getChildAt(0);
		                    					if ( sw.getSensodId().equals(""+updatedSensor.getSlotId()) ) {
		                    						String s = updatedSensor.getValue(); 
		                    						if (s != null) {
		                    							// Only "on", in any letter case, checks the switch;
		                    							// any other value unchecks it.
		                    							sw.setChecked(s.toLowerCase().equals("on"));
		                    						} else {
		                    							System.err.print("updateExistDeviceListUI() controllable sensor does not have value!");
		                    							sw.setChecked(false);
		                    						}
		                    					}
		                    				}
		                    				else {
	                    						// For other types, the value box holds the value at
	                    						// child 0 and the unit at child 1, in the order the
	                    						// build code adds them.
	                    						TextView tvVal = (TextView)unitValue.getChildAt(0);
	                    						if (tvVal != null) {
	                    							tvVal.setText(updatedSensor.getValue("#,###.###") );
		                    						if (dataOverTime) {
		                    							tvVal.setTextColor(this.abnormalDataColor);
		                    						} else {
		                    							tvVal.setTextColor(this.normalDataColor);
		                    						}
	                    						}
	                    						TextView tvU = (TextView)unitValue.getChildAt(1);
	                    						if (tvU != null) {
		                    						tvU.setText( Html.fromHtml(updatedSensor.getUnit()) );
		                    						if (dataOverTime) {
		                    							tvU.setTextColor(this.abnormalDataColor);
		                    						} else {
		                    							tvU.setTextColor(this.normalDataColor);
		                    						}
	                    						}
	    	                    				else {
	    	                    					LogUtility.getInstance().e("update", " No unit object " + updatedSensor );
	    	                    				}

		                    				}
		                    			}
		                    			
		                    			///////////////////////////////////////////////////////////////
		                                // update timestamp (child #4 of GridLayout)
		                    			///////////////////////////////////////////////////////////////
		                    			TextView timecell = (TextView)_gr.getChildAt(4);
		                    			// Child 4 of the row is the timestamp cell.
		                    			if (timecell != null) {
		                    				timecell.setText(sdf.format(updatedSensor.getMsTime()) );
		                    				if (dataOverTime) {
		                    					timecell.setTextColor(this.abnormalDataColor);
		                    				} else {
		                    					timecell.setTextColor(this.normalDataColor);
		                    				}
		                    			}
	                    	    	}
	                    			// Advances past the row and its divider even when the row did
	                    			// not match, so the rows stay paired with map positions.
	                    			scIndex += 2;
		                    	}
	                    	}
                		}
                	}
                }
        	}
        	
        	// The alarm item is hidden only when no matched sensor on any page reports an error, and
        	// only once the menu exists: the update onCreate starts can finish before it.
        	if ( !alarm_found && this.activityWeakRef.get().actionBarMenu != null) {
        		this.activityWeakRef.get().actionBarMenu.findItem(R.id.alarm_in_group).setVisible(false);
        	}
        }
        
        /**
         * Toggles the filter for one sensor type. Tapping the icon that is already selected clears
         * the filter: all icons go back to full opacity and every row and page is shown. Tapping
         * any other icon selects that type: the other icons are dimmed to half opacity, rows of
         * other types are hidden, and pages left with no visible row are hidden. The type must be
         * a key of mapUniqueSensor, which holds for types that come from the icons' own listeners.
         */
        private void filteringSensor(int sensorType) {
        	
        	if (mapUniqueSensor.get(String.valueOf(sensorType)).isSelected()) {
        		// Turn off filtering
        		
        		Set<String> keys = mapUniqueSensor.keySet();
        		Iterator<String> it = keys.iterator();
        		while (it.hasNext()) {
        	       ImageViewSensorIcon sensorIcon = mapUniqueSensor.get(it.next());
        	       sensorIcon.setSelected(false);
        	       sensorIcon.setAlpha(1.0f);
        	    }        		

                // The filter works on the group this task built, which is the one shown on screen.
                int device_count = this.llGroup.getChildCount();
                
                for(int d=0; d < device_count; d++) {
	            	// Get a device child
	            	LinearLayout deviceLL = (LinearLayout)llGroup.getChildAt(d);
	            	
	            		
	            	// First child is Header
	            	// 2nd child Sensors information
	            	LinearLayout  sensorList = (LinearLayout)deviceLL.getChildAt(1);
	            	if (sensorList != null) {
		            	int sensor_count = sensorList.getChildCount();
		            	
		            	for(int s=0; s < sensor_count; s+=2) {  // Increase 2 because there is a line between the next neighbor
		            		GridLayout gridLayout = (GridLayout) sensorList.getChildAt(s);
		            		View gridSeperator = sensorList.getChildAt(s+1);
	
		            		// Rows and dividers return to VISIBLE, undoing the GONE set when
		            		// filtering was turned on.
		            		gridLayout.setVisibility(GridLayout.VISIBLE);
		            		gridSeperator.setVisibility(View.VISIBLE);
		            	}
		            	
		            	// The page is restored only when its sensor list exists; pages without one
		            	// were never hidden by the filter either.
		            	deviceLL.setVisibility(LinearLayout.VISIBLE);
	            	}
            	}
        		
        	}
        	else {
        		// Turn on filtering
        		
        		Set<String> keys = mapUniqueSensor.keySet();
        		Iterator<String> it = keys.iterator();
        		while (it.hasNext()) {
        	       ImageViewSensorIcon sensorIcon = mapUniqueSensor.get(it.next());
        	       // Exactly one icon, the one for the chosen type, is marked selected, so the
        	       // next tap on it takes the branch that clears the filter.
        	       if (sensorIcon.getCanonicalSensorType() != sensorType) {
        	       	sensorIcon.setSelected(false);
        	       	sensorIcon.setAlpha((float) 0.5);
        	       }
        	       else {
        	       	sensorIcon.setSelected(true);
        	       	sensorIcon.setAlpha(1.0f);
        	       }
        	    }
                
                int device_count = this.llGroup.getChildCount();
                
                for(int d=0; d < device_count; d++) {
                	// Counts the visible rows on this page to decide whether the whole page stays
                	// visible.
                	int selected_sensor_count = 0;
	            	// Get a device child
	            	LinearLayout deviceLL = (LinearLayout)llGroup.getChildAt(d);
	            	
	            		
	            	// First child is Header
	            	// 2nd child Sensors information
	            	LinearLayout  sensorList = (LinearLayout)deviceLL.getChildAt(1);
	            	
	            	if (sensorList != null) {
		            	int sensor_count = sensorList.getChildCount();
		            	
		            	for(int s=0; s < sensor_count; s+=2) {
		            		GridLayout gridLayout = (GridLayout) sensorList.getChildAt(s);
		            		View gridSeperator = sensorList.getChildAt(s+1);
		            		
		            		// Child 0 of each row is the sensor icon, which stores the canonical
		            		// type it was built with.
		            		ImageViewSensorIcon view = (ImageViewSensorIcon) gridLayout.getChildAt(0);
		            		int cellSensorType = view.getCanonicalSensorType();
		            		
		            		if ( cellSensorType != sensorType )
		            		{
		            			// GONE rather than INVISIBLE, so hidden rows take no space.
		            			gridLayout.setVisibility(GridLayout.GONE);
		            			gridSeperator.setVisibility(View.GONE);
		            		}
		            		else {
		            			gridLayout.setVisibility(GridLayout.VISIBLE);
		            			gridSeperator.setVisibility(View.VISIBLE);
		            			selected_sensor_count++;
		            		}

		            	}
		            	// For example, a page with only humidity rows disappears when the
		            	// temperature filter is on.
		            	if (selected_sensor_count == 0) 
		            		deviceLL.setVisibility(LinearLayout.GONE);
		            	else 
		            		deviceLL.setVisibility(LinearLayout.VISIBLE);
	            	}
	            }
        	}
        	
        }
        
        /**
         * Returns the canonical type of the sensor, and adds one filter icon per new type when the
         * filter strip exists. If the layout has no strip, nothing is added but the type is still
         * returned for the row icon.
         */
        private int addToSensorFilter(Sensor sensor) {
        	int sensorTypeId = 0; 
        	sensorTypeId = Constants.getInstance().getCanonicalSensorType(sensor.getType());
        	
        	if ( llSensorFilter != null ) {
        		// An icon already registered for this type is reused, so repeated types add
        		// nothing.
        		ImageViewSensorIcon existSensor = mapUniqueSensor.get(String.valueOf(sensorTypeId));
        		if (existSensor == null) {
        			ImageViewSensorIcon newSensorIcon = new ImageViewSensorIcon(llSensorFilter.getContext());
        			newSensorIcon.setPadding(1, 0, 1, 0);
        			newSensorIcon.setBackgroundColor(Color.BLACK);
        			newSensorIcon.setSensor(sensor);
        			newSensorIcon.setCanonicalSensorType(sensorTypeId);
        			
        			// Unknown types get an icon without an image.
        			if ( sensorTypeId != Constants.C_SENSOR_UNKNOWN ) {
    	        		// The drawable name is "sensor_" plus the type padded to two digits; for
    	        		// example, type 7 looks up sensor_07. getIdentifier returns 0 when no
    	        		// drawable has that name.
    	        		String str_resid = "sensor_" + String.format("%02d", sensorTypeId);
    	        		int resId = context.getResources().getIdentifier(str_resid, "drawable", context.getPackageName());
    	        		newSensorIcon.setImageResource(resId);
        			}
        			
        			// The listener is an inner class of this task, so taps filter this task's rows
        			// and icon map.
        			newSensorIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        	if ( v instanceof ImageViewSensorIcon ) {
                        		filteringSensor(((ImageViewSensorIcon) v).getCanonicalSensorType());
                        	}
                        }
                    });
        			
        			llSensorFilter.addView(newSensorIcon);
        			mapUniqueSensor.put(String.valueOf(sensorTypeId), newSensorIcon);
        		}
        	}
        	return sensorTypeId;
        }

        /**
         * Builds the filter strip and, for each device, a page whose child order the update and
         * filter code rely on. The page holds the header grid (name, then the status row with
         * signal and battery), followed by the sensor list. The sensor list alternates row grids
         * with dividers, and each row grid holds the icon, alarm, name, value box and timestamp,
         * in that order.
         */
        private void createNewDeviceListUI(long now, List<TalvaLioDevice> deviceList) {
    		HorizontalScrollView hs_sensor = (HorizontalScrollView)activityWeakRef.get().findViewById(R.id.sensor_filter);
            if ( hs_sensor != null ) {
        		// Drops any old filter icons. This task's icon map starts empty, so the strip and
        		// the map stay in step.
        		hs_sensor.removeAllViews();
            	LogUtility.getInstance().d("createNewDeviceListUI()", " Found HorizontalScrollView...");
            	hs_sensor.setBackgroundColor(Color.BLACK);
            	
            	llSensorFilter = new LinearLayout(hs_sensor.getContext());
            	llSensorFilter.setOrientation(LinearLayout.HORIZONTAL);
            	llSensorFilter.setBackgroundColor(Color.BLACK);
            	hs_sensor.addView(llSensorFilter);
            }

            
	    	llGroup.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	    	llGroup.setOrientation(LinearLayout.VERTICAL);
	    	
	    	boolean alarm_found = false;
            
	        for (int i = 0; i < deviceList.size(); ++i) {
	            TalvaLioDevice newDevice = deviceList.get(i);
	
	            LinearLayout page = new LinearLayout(llGroup.getContext());
	            // The page id is the device's 1-based position set in parseResponse, which the
	            // update code matches against.
	            page.setId(newDevice.getId());
	            LinearLayout.LayoutParams pageParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	            pageParams.setMargins(6, 3, 6, 3);
            	
	            page.setOrientation(LinearLayout.VERTICAL);
	            page.setLayoutParams(pageParams);
	            page.setBackgroundColor(Color.WHITE);
	            llGroup.addView(page);
	            
	            
	            ///////////////////////////////////////////////////////////////
            	// add header (child #0) to page
            	///////////////////////////////////////////////////////////////
            	GridLayout headerGrid = new GridLayout(page.getContext());
            	headerGrid.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            	headerGrid.setBackgroundColor(Color.rgb(51,181,229));
            	
            	TextView tvHeader = new TextView(headerGrid.getContext());
            	// The header text carries the same position-based id, which its click listener
            	// passes on as the device id.
            	tvHeader.setId(newDevice.getId());
            	tvHeader.setTextColor(Color.WHITE);
            	tvHeader.setTextSize(22);
            	tvHeader.setText( Html.fromHtml(newDevice.getDecodedName("utf-8")) );
            	tvHeader.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                
                tvHeader.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	// Without user information, or for the guest account, a tap on the name
                    	// does nothing.
                    	if (Constants.getInstance().getUserInformation() != null && !Constants.getInstance().getUserInformation().getAccount().equals("guest")) {
	                        Intent intent = new Intent(v.getContext(), DeviceSettingsActivity.class);
	                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                        // Only the device id is sent to the settings screen.
	                        SensorDevice sd = new SensorDevice();
	                        sd.setDeviceId(v.getId());
	                        intent.putExtra("DeviceInformation", sd);
	                        v.getContext().startActivity(intent);
                    	}
                    }
                });
                
            	GridLayout.LayoutParams gpLayout0 = new GridLayout.LayoutParams();
            	gpLayout0.setMargins(8, 1, 5, 1);
            	// The name takes row 0, column 0 at the left, and the status icons take row 0,
            	// column 1 at the right.
            	gpLayout0.rowSpec =GridLayout.spec(0, 1, GridLayout.TOP);
            	gpLayout0.columnSpec = GridLayout.spec(0, 1, GridLayout.LEFT);
            	
            	headerGrid.addView(tvHeader, gpLayout0);
            	
            	LinearLayout grLL = new LinearLayout(headerGrid.getContext());
            	grLL.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            	grLL.setOrientation(LinearLayout.HORIZONTAL);
            	
            	ImageView ivSignal = new ImageView(grLL.getContext());
            	LinearLayout.LayoutParams ivsLayout0 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            	ivsLayout0.setMargins(5, 5, 3, 5);
            	ivSignal.setLayoutParams(ivsLayout0);
            	// Same connect-status rule and RSSI bands as the update path, so a first build and
            	// a later update show the same icon.
            	if ( newDevice.getConnectStatus() == 0 ) {
            		ivSignal.setImageResource(R.drawable.signal_00);
            		headerGrid.setBackgroundColor(this.abnormalDataColor);
            	} else {
	            	if ( newDevice.getRSSI() >= -70 ) {
	            		ivSignal.setImageResource(R.drawable.signal_05);
	            	}
	            	else if ( newDevice.getRSSI() >= -77 ) {
	            		ivSignal.setImageResource(R.drawable.signal_04);
	            	}
	            	else if ( newDevice.getRSSI() >= -84 ) {
	            		ivSignal.setImageResource(R.drawable.signal_03);
	            	}
	            	else if ( newDevice.getRSSI() >= -91 ) {
	            		ivSignal.setImageResource(R.drawable.signal_02);
	            	}
	            	else {
	            		ivSignal.setImageResource(R.drawable.signal_01);
	            	}
            	}
               
            	grLL.addView(ivSignal);
            	
            	ImageView ivBattery = new ImageView(headerGrid.getContext());
            	LinearLayout.LayoutParams ivbLayout0 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            	ivbLayout0.setMargins(2, 5, 5, 1);
            	ivBattery.setLayoutParams(ivbLayout0);
            	// Same battery mapping as the update path: the truncated value divided by 25 picks
            	// one of five icons.
            	switch ( (int) newDevice.getBattery() / 25 )
            	{
            	case 0:
            		if (  (int) newDevice.getBattery() == 0 )
            			ivBattery.setImageResource(R.drawable.battery_01);
            		else
            			ivBattery.setImageResource(R.drawable.battery_01);
            		break;
            	case 1:
            		ivBattery.setImageResource(R.drawable.battery_02);
            		break;
            	case 2:
            		ivBattery.setImageResource(R.drawable.battery_03);
            		break;
            	case 3:
            		ivBattery.setImageResource(R.drawable.battery_04);
            		break;
            	case 4:
            		ivBattery.setImageResource(R.drawable.battery_05);
            		break;
            	}
            	
            	grLL.addView(ivBattery);
            	
            	GridLayout.LayoutParams gpLayout1 = new GridLayout.LayoutParams();
            	gpLayout1.setMargins(2, 2, 2, 2);
            	gpLayout1.rowSpec =GridLayout.spec(0, 1, GridLayout.BOTTOM);
            	gpLayout1.columnSpec = GridLayout.spec(1, 1, GridLayout.RIGHT);
            	headerGrid.addView(grLL, gpLayout1);
            	
            	page.addView(headerGrid);
	            
            	///////////////////////////////////////////////////////////////
            	// add cell #1 to page
            	//   this cell will hold device sensors.
            	///////////////////////////////////////////////////////////////
            	LinearLayout sensorLinearLayout = new LinearLayout(page.getContext());
            	sensorLinearLayout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            	sensorLinearLayout.setOrientation(LinearLayout.VERTICAL);
            	sensorLinearLayout.setBackgroundColor(Color.WHITE);
            	
            	Map<Integer, Sensor> sensors = newDevice.getSensors();
            	if (sensors != null) {
            		// Rows are added in the map's key order, the same order in which the update
            		// code walks the sensors.
            		for (Integer currentSensorKey : sensors.keySet() ) {
            			Sensor sensor = sensors.get(currentSensorKey);
            		
		            	GridLayout newGridLayout = new GridLayout(sensorLinearLayout.getContext());
		            	// The row id is the slot id, which the update code checks before it
		            	// rewrites a row.
		            	newGridLayout.setId(sensor.getSlotId());
		            	newGridLayout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		            	
		            	
		            	// The filter icon is registered first so that the row icon reuses the same
		            	// canonical type.
		            	int sensorTypeId = addToSensorFilter(sensor);
		            	
                    	/* Sensor Icon in Sensor List.*/
		            	ImageViewSensorIcon btnSensorIcon = null;

                    	btnSensorIcon = new ImageViewSensorIcon(newGridLayout.getContext());
                    	btnSensorIcon.setSensor(sensor);
		            	btnSensorIcon.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		            	btnSensorIcon.setCanonicalSensorType(sensorTypeId);
		            	// IP camera sensors open a web view; every other type opens the data view
		            	// for that sensor.
		            	if ( sensorTypeId != Constants.C_SENSOR_IP_CAMERA ) {
	                        btnSensorIcon.setOnClickListener(new View.OnClickListener() {
		                        @Override
		                        public void onClick(View v) {
		                        	if ( v instanceof ImageViewSensorIcon ) {
		                        		Sensor sensor = ((ImageViewSensorIcon) v).getSensor();
		                            	Intent intent = new Intent(v.getContext(), DataViewActivity.class);
		                            	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                            	intent.putExtra("Sensor", sensor);
		                            	v.getContext().startActivity(intent);
		                        	}
		                        }
		                    });
		            	}
		            	else {
		            		btnSensorIcon.setOnClickListener(new View.OnClickListener() {
		                        @Override
		                        public void onClick(View v) {
	                            	Intent intent = new Intent(v.getContext(), WebViewActivity.class);
	                            	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                            	intent.putExtra("Sensor", ((ImageViewSensorIcon)v).getSensor());
	                            	v.getContext().startActivity(intent);
		                        }
		                    });
		            	}
		            	
                    	if ( sensorTypeId != Constants.C_SENSOR_UNKNOWN ) {
	                		String str_resid = "sensor_" + String.format("%02d", sensorTypeId);
	                		int resId = context.getResources().getIdentifier(str_resid, "drawable", context.getPackageName());
	                		btnSensorIcon.setImageResource(resId);
                    	}
		            	
		            	GridLayout.LayoutParams gpLayout2 = new GridLayout.LayoutParams();
		            	gpLayout2.setMargins(5, 5, 5, 5);
		            	gpLayout2.setGravity(Gravity.CENTER);
		            	// The icon spans rows 0 and 1 of column 0.
		            	gpLayout2.rowSpec =GridLayout.spec(0, 2, GridLayout.TOP);
                    	gpLayout2.columnSpec = GridLayout.spec(0, 1);
	            		newGridLayout.addView(btnSensorIcon, gpLayout2);
		            	
	            		// Alarm icon
                    	ImageView alarm = new ImageView(newGridLayout.getContext());
        	        	alarm.setImageResource(R.drawable.alarm);
        	        	if ( sensor.getErrorId() > 0 ) { 
	        	        	alarm.setVisibility(ImageView.VISIBLE);
	        	        	alarm_found = true;
	        	        	// Before the menu exists there is nothing to set: the menu shows the
	        	        	// alarm item when it is created.
	        	        	if (activityWeakRef.get().actionBarMenu != null)
	        	        		activityWeakRef.get().actionBarMenu.findItem(R.id.alarm_in_group).setVisible(true);
	        	        	headerGrid.setBackgroundColor(this.alarmColor);
        	        	}
        	        	else {
        	        		alarm.setVisibility(ImageView.INVISIBLE);
        	        	}
		            	GridLayout.LayoutParams gpLayout3 = new GridLayout.LayoutParams();
		            	gpLayout3.setMargins(2, 2, 2, 2);
		            	gpLayout3.setGravity(Gravity.CENTER);
                    	gpLayout3.rowSpec =GridLayout.spec(0, 1, GridLayout.TOP);
                    	gpLayout3.columnSpec = GridLayout.spec(1, 1, GridLayout.RIGHT);
		            	newGridLayout.addView(alarm, gpLayout3);
                    	
	                	///////////////////////////////////////////////////////////////
	                	// add Sensor Name to cell #2 of gridlayout
	                	///////////////////////////////////////////////////////////////
                    	TextView tvSensorName = new TextView(newGridLayout.getContext());
		            	tvSensorName.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	                	tvSensorName.setTextSize(20);
	                	tvSensorName.setTextColor( Color.rgb(102,102,102));
	                	tvSensorName.setText( Html.fromHtml(sensor.getDecodedName("utf-8")) );
                    	
	                	GridLayout.LayoutParams gpLayout4 = new GridLayout.LayoutParams();
		            	gpLayout4.setMargins(3, 5, 2, 2);
		            	gpLayout4.setGravity(Gravity.LEFT);
                    	gpLayout4.rowSpec =GridLayout.spec(0);
                    	gpLayout4.columnSpec = GridLayout.spec(2, 1, GridLayout.LEFT);
		            	newGridLayout.addView(tvSensorName, gpLayout4);

		            	
        	        	// The same 60-second staleness rule as the update path, against the same
        	        	// time taken at the start of onPostExecute.
        	        	boolean dataOverTime = isDataOverTime(now, sensor.getMsTime());
                    	
		            	LinearLayout llsensorValues = new LinearLayout(newGridLayout.getContext());
		            	llsensorValues.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		            	llsensorValues.setOrientation(LinearLayout.HORIZONTAL );
                    	
		            	if (sensorTypeId == Constants.C_SENSOR_SWITCH || sensorTypeId == Constants.C_SENSOR_ALARM_SIREN || sensorTypeId == Constants.C_SENSOR_ALARM_LIGHT) {
		            		//create Switch
		            		SensorSwitch sensorSwitch = new SensorSwitch(llsensorValues.getContext());
		            		sensorSwitch.setDevice(newDevice);
		            		// The slot id is stored as a string; the update code compares it as a
		            		// string too.
		            		sensorSwitch.setSensodId(""+sensor.getSlotId());
		            		sensorSwitch.setTextSize(30);
		            		
		            		String s = sensor.getValue(); 
		            		if (s != null) {
		            			sensorSwitch.setChecked(s.toLowerCase().equals("on"));
		            		} else {
		            			// Only plain switches log a missing value. Sirens and lights are
		            			// quietly left unchecked.
		            			if (sensorTypeId == Constants.C_SENSOR_SWITCH) {
		            				System.err.print("onPostExecute() controllable sensor does not have value!");
		            			}
		            			sensorSwitch.setChecked(false);
		            		}
		            		
		            		llsensorValues.addView(sensorSwitch);
		            		
		            		// Attached only after the initial setChecked above, so building the
		            		// row sends no command.
		            		sensorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		                        @Override
		                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		                        	SensorSwitch sw = (SensorSwitch)buttonView;
		                        	// Checked sends "1" and unchecked sends "2" for this device
		                        	// and slot.
		                        	sendControlAction(buttonView, sw.getDevice(), ((SensorSwitch) buttonView).getSensodId(), isChecked?"1":"2" );
		                        }
		                    });
		            		
		            	}
		            	else {
				            TextView tvUnit = new TextView(llsensorValues.getContext());
				            tvUnit.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				            
				        	TextView tvValue = new TextView(llsensorValues.getContext());
	                    	tvValue.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	                    	tvValue.setTextSize(36);
				        	tvValue.setTextColor(Color.rgb(51,51,51));
				        	tvValue.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				        	tvValue.setText(sensor.getValue("#,###.###") );
				        	// The value is added before the unit, giving the child 0 and child 1
				        	// order the update code reads.
				        	llsensorValues.addView(tvValue);
				        	
	                    	tvUnit.setTextSize(24);
				        	tvUnit.setTextColor(Color.rgb(51,51,51));
				        	tvUnit.setGravity(Gravity.LEFT | Gravity.BOTTOM);
				        	tvUnit.setText( Html.fromHtml(sensor.getUnit()) );
				        	
				        	if (dataOverTime) {
				        		tvValue.setTextColor(this.abnormalDataColor);
				        		tvUnit.setTextColor(this.abnormalDataColor);
		        			} else {
		        				tvValue.setTextColor(this.normalDataColor);
		        				tvUnit.setTextColor(this.normalDataColor);
		        			}
	
				        	llsensorValues.addView(tvUnit);
		            	}

		            	GridLayout.LayoutParams gpLayout5 = new GridLayout.LayoutParams();
			            gpLayout5.setMargins(2, 0, 1, 5);
		            	
		            	gpLayout5.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    	// The value box sits on row 1 and spans columns 1 and 2, aligned right.
                    	gpLayout5.rowSpec =GridLayout.spec(1, 1, GridLayout.BOTTOM);
                    	gpLayout5.columnSpec = GridLayout.spec(1, 2, GridLayout.RIGHT);
		            	newGridLayout.addView(llsensorValues, gpLayout5);

		            	
		            	///////////////////////////////////////////////////////////////
	                	// add sensor timestamp to cell #4 of gridlayout
	                	///////////////////////////////////////////////////////////////
		            	TextView timecell = new TextView(newGridLayout.getContext());
		            	timecell.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		            	timecell.setTextSize(20);
		            	
		            	if (dataOverTime) {
		            		timecell.setTextColor(this.abnormalDataColor);
		    			} else {
		    				timecell.setTextColor(this.normalDataColor);
		    			}

		            	timecell.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		            	timecell.setText(sdf.format(sensor.getMsTime()));

		            	
		            	GridLayout.LayoutParams gpLayout6 = new GridLayout.LayoutParams();
		            	// The timestamp spans all three columns on row 2, at the computed cell
		            	// width.
		            	gpLayout6.width = this.cellWidth;
		            	gpLayout6.setMargins(1, 0, 5, 5);
		            	gpLayout6.setGravity(Gravity.RIGHT);
                    	gpLayout6.rowSpec =GridLayout.spec(2, 1, GridLayout.BOTTOM);
                    	gpLayout6.columnSpec = GridLayout.spec(0, 3, GridLayout.RIGHT);
		            	newGridLayout.addView(timecell, gpLayout6);
	
		            	GridLayout.LayoutParams gpParams = new GridLayout.LayoutParams();
		            	gpParams.setMargins(10, 10, 10, 10);
		            	sensorLinearLayout.addView(newGridLayout, gpParams);

		            	// A 1-pixel divider follows every row, which is why the filter reads the
		            	// divider at s+1 and steps by 2.
		            	View divider = new View(sensorLinearLayout.getContext());
		            	divider.setBackgroundColor( Color.rgb(102,102,102));
	            		sensorLinearLayout.addView(divider,
	            			new LayoutParams(LayoutParams.MATCH_PARENT, 1));
            		}
            	}
	            	
            	page.addView(sensorLinearLayout);
	        }
	        
	        // Hiding the alarm item needs the menu. If the menu does not exist yet, the
	        // NullPointerException is caught and printed.
	        if (!alarm_found) {
	        	try {
	        		this.activityWeakRef.get().actionBarMenu.findItem(R.id.alarm_in_group).setVisible(false);
	        	}
	        	catch (NullPointerException e) {
	        		e.printStackTrace();
	        	}
	        }
	        
	          // The group is attached to the scroll view only after all pages are built.
	          sv.addView(llGroup);
        }
        
        /**
         * Returns true only when the message view exists and the count is zero. In every other
         * case it returns false, so the caller goes on to show the list.
         */
        private boolean displayNoDeviceFoundMessage(int devices) {
        	TextView tv = (TextView)activityWeakRef.get().findViewById(R.id.device_list_result);
        	
        	if (tv != null) {
        		if (devices > 0) {
    	        	tv.setVisibility(TextView.GONE);
    	        	return false;
    	        }
    	        else {
    	        	tv.setVisibility(TextView.VISIBLE);
    	        	return true;
    	        }
        	}
        	
        	return false;
        }
        
        /**
         * The root must be DeviceList; otherwise require throws, which the parse catch in
         * doInBackground turns into a null result. Devices get ids 1, 2, 3 and so on in reply
         * order, which overwrites any ID element parsed inside them.
         */
        private List<TalvaLioDevice> parseResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        	List<TalvaLioDevice> record = new ArrayList<TalvaLioDevice>();
        	
        	parser.require(XmlPullParser.START_TAG, null, "DeviceList");
        	int id = 1;
        	
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                
            	
                // Starts by looking for the entry tag
                if (name.equals("Device")) {
                	TalvaLioDevice device = parseDeviceInformation(parser);
                	device.setId(id);
                	record.add(device);
                	
                	++id; // Entry device id begin with 1
                }
            }
            
            return record;
        }
        
        /**
         * Reads the known child elements of one Device element. A number that fails to parse
         * throws NumberFormatException, which the catch in doInBackground turns into a null list.
         */
        private TalvaLioDevice parseDeviceInformation(XmlPullParser parser) throws XmlPullParserException, IOException {
        	TalvaLioDevice device = new TalvaLioDevice();
        	
        	parser.require(XmlPullParser.START_TAG, null, "Device");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("ID")) {
                	// The value set here is replaced by the position-based id in parseResponse.
                	device.setId(Integer.parseInt(readText(parser)));
                }
                else if (name.equals("Name")) {
                	// The name arrives URL-encoded as UTF-8. For example, "Room%201" becomes "Room
                	// 1", and a "+" also becomes a space.
                	device.setName( java.net.URLDecoder.decode(readText(parser), "utf-8") );
                }
                else if (name.equals("MACAddress")) {
                	device.setMACAddress(readText(parser));
                }
                else if (name.equals("ShortAddress")) {
                	device.setShortAddress(readText(parser));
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
                else if (name.equals("ConnectStatus")) {
                	// A connect status of 0 is read later as disconnected.
                	device.setConnectStatus(Integer.valueOf(readText(parser)));
                }
                else if (name.equals("SensorList")) {
                	device.setSensors(parseSensorList(parser));
                }
            }
        	
        	return device;
        }
        
        /**
         * Sensors are keyed by slot id, so a later sensor with a duplicate slot id replaces the
         * earlier one.
         */
        private HashMap<Integer, Sensor> parseSensorList(XmlPullParser parser) throws IOException, XmlPullParserException {
        	HashMap<Integer, Sensor> sensors = new HashMap<Integer, Sensor>();

        	parser.require(XmlPullParser.START_TAG, null, "SensorList");
        	
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                
                if (parser.getName().equals("Sensor")) {
                    Sensor sensor = parseSensor(parser);
                    sensors.put(sensor.getSlotId(), sensor);
                }

            }
            
            return sensors;
        }
        
        /**
         * The sensor object is created at its first child element and is given the gateway's base
         * URL. Id is checked in its own if, apart from the else-if chain that follows.
         */
        private Sensor parseSensor(XmlPullParser parser) throws IOException, XmlPullParserException {
        	Sensor sensor = null;
        	
        	parser.require(XmlPullParser.START_TAG, null, "Sensor");
        	while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                
                if ( sensor == null )
                {
                	sensor = new Sensor();
                	sensor.setUrl(gateway.getBaseUrl());
                }
                
                String name = parser.getName();
                if (name.equals("Id")) {
                	sensor.setId(readText(parser));
                }
                
                if (name.equals("SlotId")) {
                	sensor.setSlotId(Integer.parseInt(readText(parser)));
                }
                else if (name.equals("Name")) {
                	sensor.setName(URLDecoder.decode(readText(parser), "utf-8"));
                }
                else if (name.equals("ErrorId")) {
                	sensor.setErrorId(Integer.parseInt(readText(parser)));
                }
                else if (name.equals("Value")) {
                	sensor.setValue(readText(parser));
                }
                else if (name.equals("Unit")) {
                	sensor.setUnit(readText(parser));
                }
                else if (name.equals("DateTimeString")) {
                	// The text form of the time is kept as it is; the DateTime field drives the
                	// display and the staleness check.
                	sensor.setSTime(readText(parser));
                }
                else if (name.equals("DateTime")) {
                	// Milliseconds since the epoch, formatted by sdf and compared with the current
                	// time for staleness.
                	sensor.setMsTime(Long.parseLong(readText(parser)));
                }
                else if (name.equals("Type")) {
                	sensor.setType(Integer.parseInt(readText(parser)));
                }
        	}
        	
        	return sensor;
        }
        
        /**
         * Returns the trimmed text of the current element and leaves the parser on its end tag, so
         * the caller's next() moves on to the next sibling. For example, "<Battery> 80 </Battery>"
         * gives "80". An empty element gives "", which makes the numeric fields throw when they
         * parse it.
         */
        private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
            String result = "";
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.getText().trim();
                parser.nextTag();
            }
            return result;
        }
        
        /**
         * Stale means strictly more than 60000 ms old. Exactly 60000 ms is still fresh, 61000 ms
         * is stale, and a future timestamp gives a negative age and counts as fresh.
         */
        private boolean isDataOverTime(long now, long dataReceivedTime) {
        	if (now - dataReceivedTime > 60000L ) {
        		return true;
        	}
        	return false;
        }
        
        /**
         * Builds a control value from the gateway base URL, the device's short address, the slot
         * id string and "1" or "2", and sends it on a new task for each toggle.
         */
        private void sendControlAction(CompoundButton buttonView, TalvaLioDevice device, String slotId, String value){
        	GatewaySensorControlAsyncTask gsa = new GatewaySensorControlAsyncTask(buttonView);
        	WeakReference<GatewaySensorControlAsyncTask> weakRef = new WeakReference<GatewaySensorControlAsyncTask>(gsa);
        	SensorControlValue scv = new SensorControlValue();
        	scv.setBaseUrl(gateway.getBaseUrl());
        	scv.setShortAddress(device.getShortAddress());
        	scv.setSensorId(slotId);
        	scv.setValue(value);
        	gsa.execute(scv);
        }
    }
    
	/**
	 * Sends one control command per toggle. A failure is only logged, and the switch keeps the
	 * state the user set.
	 */
	private static class GatewaySensorControlAsyncTask extends AsyncTask<SensorControlValue, Integer, String> {
		private WeakReference<CompoundButton> buttonWeakRef;
		private SensorControlValue scv = null;
		
		private GatewaySensorControlAsyncTask(CompoundButton buttonView) {
			this.buttonWeakRef = new WeakReference<CompoundButton>(buttonView);
		}
		
		@Override
		protected String doInBackground(SensorControlValue... params) {
			
			// Without a control value, nothing is sent.
			if (params.length > 0) {
				scv = params[0];
			}
			else {
				LogUtility.getInstance().e("GatewayDeviceListActivity", " GatewaySensorControlAsyncTask::doInBackground() no sensor control value!");
				return null;
			}
			
			try {
	    		
	    	    URL url = new URL(scv.getBaseUrl());
	    	    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		        // The same 15-second connect and read limits as the device-list request.
		        conn.setReadTimeout(15000 /* milliseconds */);
		        conn.setConnectTimeout(15000 /* milliseconds */);
		        conn.setRequestMethod("POST");
		        conn.setDoInput(true);
		        conn.setChunkedStreamingMode(0);
		        
		        conn.setDoOutput(true);
		        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		        
		        // The body is "PRO=ControlDevice" followed by a v parameter holding the
		        // form-encoded result of generateControlValue.
		        Uri.Builder builder = new Uri.Builder().appendQueryParameter("PRO", "ControlDevice").appendQueryParameter("v", scv.generateControlValue());
		        
		        OutputStream os = new BufferedOutputStream(conn.getOutputStream());
			    BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			    wr.write(builder.build().getEncodedQuery());
			    wr.flush();
			    wr.close();
			    os.close();
			    
			    conn.connect();
		        int response = conn.getResponseCode();
		        LogUtility.getInstance().d("doInBackground", "http response status = " + response);
		        
		        // A status of 400 or more is only logged; the reply body is never read.
		        if (response >= HttpURLConnection.HTTP_BAD_REQUEST) {
		        	LogUtility.getInstance().e("doInBackground", "Failed to send control command");
		        }
		        // The connection is released in both the success and the error-status case, but
		        // not when an exception is thrown.
		        conn.disconnect();
		    } catch (Exception e) {
	            e.printStackTrace();
	        }
			
			return null;
		}
		
        @Override
        protected void onPostExecute(String result) {
        	
        }
	}
}
