/*
 * Renders one gateway group's devices and their sensors as a scrolling list of rows built in code,
 * and keeps those rows current. onViewCreated clears the shared row container and starts
 * DeviceListAsyncTask. That task POSTs a device-list request and parses the XML reply into devices
 * whose sensors are ordered by slot id. Then, on the UI thread, it either builds new rows or
 * rewrites existing ones matched by view id and child position. Static fields hold the container,
 * the scroll views, lookup maps by MAC, device id and sensor id, the error-sensor rows and the
 * filter and scroll-lock flags, so the fragment, the task and posted runnables all see the same
 * state. The public forwarders at the end route websocket pushes, staleness checks, device-state
 * changes and the error filter to the most recent task, and switch taps send control requests
 * through SensorControlAsyncTask.
 */
package com.talvalio.mobile.android.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

import com.talvalio.mobile.android.DataViewActivity;
import com.talvalio.mobile.android.DeviceSettingsActivity;
import com.talvalio.mobile.android.GroupListActivity;
import com.talvalio.mobile.android.R;
import com.talvalio.mobile.android.WebViewActivity;
import com.talvalio.mobile.android.common.CommonFragment;
import com.talvalio.mobile.android.data.TalvaLioDevice;
import com.talvalio.mobile.android.data.TalvaLioGateway;
import com.talvalio.mobile.android.data.Constants;
import com.talvalio.mobile.android.data.Sensor;
import com.talvalio.mobile.android.data.SensorControlValue;
import com.talvalio.mobile.android.data.SensorDevice;
import com.talvalio.mobile.android.util.DeviceComparator;
import com.talvalio.mobile.android.util.FlashHelper;
import com.talvalio.mobile.android.util.LogUtility;
import com.talvalio.mobile.android.util.SecurityUtility;
import com.talvalio.mobile.android.widget.ImageViewSensorIcon;
import com.talvalio.mobile.android.widget.SensorSwitch;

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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Nearly all view and lookup state is static, so every instance of this fragment and every task
 * reads and replaces the same objects, and the most recent build wins.
 */
public class GroupFragment extends CommonFragment {

	/**
	 * Argument key for the serialized gateway; onViewCreated reads it only while gi is null, so a
	 * retained instance keeps its first group.
	 */
	public static final String SELECTED_ITEM = "group";
	/**
	 * Set only by the constructor that takes the activity; both tasks read preferences, resources
	 * and toasts through it, so the no-argument constructor relies on a value left by an earlier
	 * instance.
	 */
	public static Context context;
	/**
	 * Captured in onCreateOptionsMenu and null before that; the alarm item is looked up in it on
	 * each build, refresh and error-filter toggle.
	 */
	private Menu actionBarMenu;
	private LinearLayout mListView;
	/**
	 * Row container with one vertical LinearLayout per device; null tells the next list task to
	 * build from scratch, and createNewDeviceListUI stores its finished container here.
	 */
	private static LinearLayout llGroup;
	private static ScrollView scrollView;
	private static HorizontalScrollView sensor_filter;
	//宣告一個 Hash Map 的列表來裝 Device (用Mac或ID當作identity)
	private static HashMap<String,TalvaLioDevice> DeviceMap;
	/**
	 * Device id to MAC, so pushes that carry only a device id can reach DeviceMap and
	 * DeviceMacMap, which are keyed by MAC.
	 */
	private static HashMap<Integer,String> DeviceID2MacMap;
	/**
	 * MAC to device row; its size is the total shown in the subtitle, so devices sharing a MAC
	 * count once.
	 */
	private static HashMap<String,View> DeviceMacMap;
	//宣告一個 Hash Map 的列表來裝 Sensor (用Sensor ID當作identity)
	private static HashMap<String,Sensor> SensorMap;
	/**
	 * Sensor id to its GridLayout row; websocket updates and checkOutTime find rows through it,
	 * while SensorMap holds the matching Sensor objects whose time stamps they read.
	 */
	private static HashMap<String,View> SensorMacMap;
	/**
	 * Latest list task; the forwarders call its methods, so they act on that task's filter icons
	 * and container.
	 */
	private DeviceListAsyncTask dlat;
	/**
	 * Sensor rows whose ErrorId is above zero; rebuilt on every build and refresh and consulted by
	 * filteringSensorForError.
	 */
	private static ArrayList<View> errorSensorList;
	/**
	 * True while only error rows are shown; toggled by filterErrorSensor and reset by
	 * filteringSensor before a type filter is applied, so the two filters never stack.
	 */
	private static boolean errorSensorFilter;
	/**
	 * When true, pushed sensor and device updates leave the scroll position alone; set through
	 * chageScrollLock.
	 */
	private static boolean Scroll_locked;

	/**
	 * Group shown by this fragment; filled from the arguments on the first onViewCreated and
	 * checked by most forwarders before they touch the task.
	 */
	private TalvaLioGateway gi = null;

	public TalvaLioGateway getGroupInformation() { return gi; }

	/**
	 * Needed for the framework to recreate the fragment; it leaves the static context as it was.
	 */
	public GroupFragment() {
		super();
	}

	/**
	 * Stores the activity as the shared static context used by both tasks.
	 */
	public GroupFragment(GroupListActivity groupListActivity) {
		super();
		context = groupListActivity;
	}

	/**
	 * With the container null, the next task's onPostExecute takes the first-load branch and
	 * rebuilds every row.
	 */
	public void clearLayout(){
		llGroup =null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Registers for onCreateOptionsMenu so actionBarMenu gets filled; the inflated layout
		// supplies the scroll view, the filter bar and the empty-result label that the task looks
		// up.
		this.setHasOptionsMenu(true);

		View rootView = null;
		rootView = inflater.inflate(R.layout.fragment_devices, container, false);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		View rootView = this.getView();
		// The arguments must carry a gateway under SELECTED_ITEM, since the title below and the
		// list task both dereference gi.
		if (gi == null) {
			gi = (TalvaLioGateway)getArguments().getSerializable(SELECTED_ITEM);
		}

		// The scroll views go into static fields so the task and the static scroll helpers can
		// reach them without the fragment.
		if (rootView != null){
			mListView = (LinearLayout) rootView.findViewById(R.id.device_list_dashboard);
			sensor_filter = (HorizontalScrollView) rootView.findViewById(R.id.sensor_filter);
			scrollView = (ScrollView) rootView.findViewById(R.id.device_list);

		} else {
			Log.d("GroupFragment", "rootview null error");
		}

		if (getActivity().getActionBar() != null) {
			getActivity().getActionBar().setTitle(gi.getDecodedName("utf-8"));
			getActivity().getActionBar().setIcon(R.drawable.talvalio_gw);
		}
		// Retaining the instance keeps gi, dlat and actionBarMenu across a configuration change
		// while the view itself is rebuilt.
		setRetainInstance(true);
		// A new view has an empty list: the container of an earlier view is not updated in place.
		clearLayout();
		// Since llGroup was just cleared, this first-load task receives a null container and shows
		// the progress dialog.
		startDeviceListAsyncTask(gi);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		getActivity().getMenuInflater().inflate(R.menu.menu_group_list, menu);
		// 將actionbar的menu存起來以修改圖示狀態
		actionBarMenu = menu;

		// Items are taken by position, so index 0 getting the alarm icon and index 1 being pinned
		// to the bar depend on the item order in menu_group_list.
		MenuItem alarm = actionBarMenu.getItem(0);
		alarm.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		alarm.setIcon(R.drawable.alarm);

		MenuItem uploadHr = actionBarMenu.getItem(1);
		uploadHr.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	/**
	 * isUpdate false makes onPreExecute show a blocking progress dialog.
	 */
	private void startDeviceListAsyncTask(TalvaLioGateway group) {
		dlat = new DeviceListAsyncTask(this,false,scrollView,llGroup);
		dlat.execute(group);
	}

	/**
	 * isUpdate true skips the dialog; with the same group's container still present, onPostExecute
	 * rewrites existing rows instead of rebuilding. Without a group it only logs.
	 */
	public void updateDeviceListAsyncTask(){
		if(gi!=null){
			dlat = new DeviceListAsyncTask(this,true,scrollView,llGroup);
			dlat.execute(gi);
		} else {
			LogUtility.getInstance().e("updateDeviceListAsyncTask()", "group is null");
		}
	}

	/* 捲動到指定設備並標示其標題列 */
	public static void scrollSpecificView(final int device_ID, final int actionBar_height) {
		// Finds the device row by its id, which createNewDeviceListUI sets to the device id, so
		// llGroup must already be built. The target is the row's screen top minus the scroll view
		// height plus the filter bar, action bar and row heights, floored at 0. Example: top 1500,
		// scroll view 1000, filter 80, action bar 100, row 200 gives 1500 − 1000 + 80 + 100 + 200
		// = 880. The header then stays amber until a refresh repaints it.
		final LinearLayout Device_ROW = (LinearLayout) llGroup.findViewById(device_ID);
		final View glDeviceHead = Device_ROW.getChildAt(0);
		glDeviceHead.getDrawingCacheBackgroundColor();
		// Posting defers the measurement until after the pending layout pass, when measured
		// heights and the screen location are valid.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				int[] location = new int[2];
				Device_ROW.getLocationOnScreen(location);
				int scrollViewH = location[1] - scrollView.getMeasuredHeight() + sensor_filter.getMeasuredHeight()
						+ actionBar_height + Device_ROW.getMeasuredHeight();
				int scrollTarget = scrollViewH < 0 ? 0 : scrollViewH;
				scrollView.smoothScrollTo(0, scrollTarget);
				Toast.makeText(context, "\u51b7\u537bF077", Toast.LENGTH_LONG).show();
				glDeviceHead.setBackgroundColor(Color.rgb(235, 192, 0));
			}
		});
	}

	/**
	 * Static nested so it holds the fragment only through a weak reference. Its own llGroup field
	 * shadows the fragment's static one: the task works on the container it was given or built,
	 * and publishes it back at the end of createNewDeviceListUI. The instance outlives its run,
	 * because the fragment keeps calling it for filters and pushes.
	 */
	private static class DeviceListAsyncTask extends AsyncTask<TalvaLioGateway, Integer, List<TalvaLioDevice>> {

		private WeakReference<GroupFragment> fragmentWeakRef;
		private ProgressDialog dialog;
		private boolean isUpdate =false;
		ScrollView sv = null;
		LinearLayout llSensorFilter,llGroup = null;


		private TalvaLioGateway gi = null;
		
		/**
		 * Text colour for values updated within the last minute; abnormalDataColor greys values
		 * older than that, as decided by isDataOverTime.
		 */
		private int normalDataColor = Color.rgb(102, 102, 102);
		private int abnormalDataColor = Color.rgb(170, 170, 170);
		private int sensorBrokeLineColor = Color.rgb(128, 128, 128); //深灰
		private int deviceBrokeLineColor = Color.rgb(64,64,64); //深黑
		private int deviceNormalColor = Color.rgb(51, 181, 229); //天藍
		private int alarmColor = Color.rgb(153, 51, 255); //紫色

		/**
		 * Formats a sensor's millisecond time stamp for the upload-time label in the device's
		 * default locale.
		 */
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		/**
		 * Screen width minus 24 pixels, set in onPostExecute and used as the width of each
		 * upload-time cell so the label spans the row.
		 */
		int cellWidth = 0;
		/**
		 * Number of devices with ConnectStatus 0 counted during a build; a device-state push
		 * overwrites it with the count it carries.
		 */
		private int amount_disconnected = 0;
			

		/**
		 * One filter icon per canonical sensor type, keyed by the type written as a decimal
		 * string. Only createNewDeviceListUI fills it, so a refresh task starts with an empty map.
		 */
		HashMap<String, ImageViewSensorIcon> mapUniqueSensor = new HashMap<String, ImageViewSensorIcon>();
		/**
		 * llGroup is null for a first load and the current container for a refresh; onPostExecute
		 * picks the build path from it.
		 */
		private DeviceListAsyncTask(GroupFragment fragment,boolean isUpdate, ScrollView sv, LinearLayout llGroup) {
			super();
			fragmentWeakRef = new WeakReference<GroupFragment>(fragment);
			this.isUpdate=isUpdate;
			this.sv=sv;
			this.llGroup=llGroup;
			amount_disconnected = 0;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread right after the fragment starts the task, so the weak
			// reference still resolves here.
			String dialogMessage = fragmentWeakRef.get().getResources().getString(R.string.msg_getting_device_list);
			// Only a first load shows the dialog; it is indeterminate and not cancelable, and
			// onPostExecute dismisses it on every outcome.
			if(!isUpdate){
				dialog = ProgressDialog.show(fragmentWeakRef.get().getActivity(),
						null, dialogMessage, true, false);
			}
		}

		/**
		 * Runs off the UI thread: posts the request, parses the reply and returns the sorted
		 * devices, or null on any failure.
		 */
		@Override
		protected List<TalvaLioDevice> doInBackground(TalvaLioGateway... groups) {
			InputStream is = null;
			List<TalvaLioDevice> deviceList = null;
			// Only the first gateway is used; with none, gi stays null and the group parameter is
			// sent empty.
			if(groups.length > 0) {
				gi = groups[0];
			}

			try {
				// The request is a form-encoded POST with 15-second connect and read timeouts; a
				// chunk length of 0 lets the connection pick its default chunk size.
				URL url = new URL(Constants.getInstance().getTalvaLioCloudUrl());
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setReadTimeout(15000 /* milliseconds */);
				urlConnection.setConnectTimeout(15000 /* milliseconds */);
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoInput(true);
				urlConnection.setChunkedStreamingMode(0);

				// Allow Outputs
				urlConnection.setDoOutput(true);
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				// The stored login key LK is sent as is, or as an empty value when the private
				// preferences have none.
				SharedPreferences prefs = GroupFragment.context.getSharedPreferences(Constants.getInstance().getPreferencesName(), Context.MODE_PRIVATE);
				String old_lk_value = prefs.getString("LK", "");

				// Send the post body
				OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				// For group 12 the encoded body reads PRO=app.DeviceList&g=12&LK= followed by the
				// stored key, and a CK parameter follows only when a keep-login key exists.
				Uri.Builder DeviceListBuilder = new Uri.Builder()
												.appendQueryParameter("PRO", "app.DeviceList")
												.appendQueryParameter("g", gi != null ? gi.getGroupId()+"": "");
				Log.d("doInBackground", "g => " + gi);
				Log.d("doInBackground", "GroupId => " + gi.getGroupId());
				DeviceListBuilder.appendQueryParameter("LK",old_lk_value);
				if (Constants.getInstance().getKeepLoginKey() != null) {
					DeviceListBuilder.appendQueryParameter("CK",SecurityUtility.getInstance().getLoginCheckKey());
				}

				// getEncodedQuery yields the parameters without a leading question mark, which is
				// the body format the form content type expects.
				String query = DeviceListBuilder.build().getEncodedQuery();
				writer.write(query);
				writer.flush();
				// The whole body is written and the streams closed before the status is read;
				// getResponseCode then waits for the reply.
				writer.close();
				os.close();
				Log.d("doInBackground", "Connect URL =>"+urlConnection.getURL().toString());
				urlConnection.connect();

				int responseCode = urlConnection.getResponseCode();
				LogUtility.getInstance().d("doInBackground", "http response status = " + responseCode);
				// Any status below 400 is treated as success and its body parsed; 400 and above
				// only logs the group id.
				if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
					try {
						// Starts the query
						is = urlConnection.getInputStream();
						// Each line is trimmed and joined with no separator, dropping indentation
						// and line breaks between tags: "<ID>", newline, "  5", newline, "</ID>"
						// becomes "<ID>5</ID>". Text that itself spans lines loses its breaks too.
						BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"), 4096);
						String line;
						StringBuilder sb = new StringBuilder();
						while ((line = br.readLine()) != null) {
							sb.append(line.trim());
						}
						LogUtility.getInstance().d("doInBackground", "sb = " + sb.toString());
						String sbs = sb.toString();
						// The joined text is re-encoded as UTF-8 and handed to the pull parser
						// with no declared encoding, leaving detection to the parser.
						InputStream isStream = new ByteArrayInputStream(sbs.getBytes(StandardCharsets.UTF_8));
						XmlPullParser parser = Xml.newPullParser();
						parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
						parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
						parser.setInput(isStream, null);
						// Moves to the root start tag, which parseResponse requires to be
						// DeviceList.
						parser.nextTag();
						deviceList = parseResponse(parser);

						// Reached only when parsing did not throw; the activity then points its
						// websocket at this gateway's address.
						GroupListActivity.changeWebSocket(gi.getIpMacAddress(),context);
					} catch (XmlPullParserException e){
						e.printStackTrace();
						LogUtility.getInstance().d("doInBackground", "Xml\u8f49\u63db\u51fa\u932f => " + e.toString());
					} catch (IOException e) {
						e.printStackTrace();
						LogUtility.getInstance().d("doInBackground", "IOException => " + e.toString());
					} catch (Exception ex) {
						ex.printStackTrace();
						LogUtility.getInstance().d("doInBackground", "Exception => " + ex.toString());
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				} else {
					LogUtility.getInstance().e("doInBackground", "Failed to retrieve group data, group id = " + (gi != null ? gi.getGroupId()+"" : ""));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				LogUtility.getInstance().d("doInBackground", "ERROR => " + ex.toString());
			}
			// Null means failure; onPostExecute then sets the title and a zero total without
			// touching the rows.
			return deviceList;
		}

		@Override
		protected void onPostExecute(List<TalvaLioDevice> deviceList) {
			DisplayMetrics metrics = new DisplayMetrics();
			long now = System.currentTimeMillis();
			// Nothing is drawn once the fragment or its activity is gone; the dialog is still
			// dismissed below.
			if (fragmentWeakRef.get() != null && fragmentWeakRef.get().getActivity() != null ) {
				fragmentWeakRef.get().getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
				cellWidth = metrics.widthPixels - 24;
				
				int groupId = gi.getGroupId();
				// The empty-result label is only toggled for a non-null list. It returns true for
				// an empty list, which leads to the zero-total branch; if the label is not found
				// it returns false, and an empty list goes on to build.
				if (deviceList != null && !displayNoDeviceFoundMessage(deviceList.size())) {
					// The container decides the path: null is a first load, a different id means
					// another group was chosen, and the same id means a refresh of the rows
					// already shown.
					if(llGroup==null){ /*第一次進來頁面的情況*/
						// The previous container is removed first; the new one is attached at the
						// end of createNewDeviceListUI once all rows exist.
						sv.removeAllViews();
						llGroup = new LinearLayout(sv.getContext());
						amount_disconnected = 0;

						// The container id is the group id, which the comparison in the next task
						// relies on.
						llGroup.setId(groupId);
						createNewDeviceListUI(now, deviceList);
						fragmentWeakRef.get().getActivity().setTitle(gi.getDecodedName("utf-8"));
						// The total is the size of DeviceMacMap, and the disconnected figure is
						// the count just made during the build.
						fragmentWeakRef.get().getActivity().getActionBar().setSubtitle(" (總數 "+DeviceMacMap.size()+" : 斷線 "+amount_disconnected+")");
						// A device MAC left by a notification makes the list scroll once to that
						// device, then clears the notification group and MAC. Example: a row
						// bottom of 2400 in a 900-pixel scroll view gives a scroll of 1500.
						String notiDeviceMac = Constants.getInstance().getDeviceMac();
						if(notiDeviceMac!=null){
							scrollView.post(new Runnable(){
								public void run(){
									scrollView.smoothScrollTo(0, 0);
									try{
										int notif_scrollViewH = DeviceMacMap.get(notiDeviceMac).getBottom()-scrollView.getMeasuredHeight();
										scrollView.smoothScrollTo(0, notif_scrollViewH);
									}catch(Exception e){ Log.e("SSSSS", "Scroll Error >> "+e.toString()); }
									Constants.getInstance().setNotifiGroupID(0);
									Constants.getInstance().setNotifiDeviceMAC(null);

								}
							});

						}
					}else if(llGroup.getId() != groupId){ /*如果按到別的群組的情況*/
						// Another group: rebuild the same way, but the title and subtitle are left
						// as they were; amount_disconnected still starts at 0 because each task is
						// new.
						sv.removeAllViews();
						llGroup = new LinearLayout(sv.getContext());

						llGroup.setId(groupId);
						createNewDeviceListUI(now, deviceList);

						String notiDeviceMac = Constants.getInstance().getDeviceMac();
						Log.d("SSSSS","notiDeviceMac =>"+notiDeviceMac);
						if(notiDeviceMac!=null){
							Log.d("SSSSS","捲動至"+notiDeviceMac);
							scrollView.post(new Runnable(){
								public void run(){
									try{
										scrollView.smoothScrollTo(0, 0);
										int notif_scrollViewH = DeviceMacMap.get(notiDeviceMac).getBottom()-scrollView.getMeasuredHeight();
										scrollView.smoothScrollTo(0, notif_scrollViewH);
									}
									catch(Exception e){
										Log.d("SSSSS","捲動失敗=>"+e.toString());
									}
									Constants.getInstance().setNotifiGroupID(0);
									Constants.getInstance().setNotifiDeviceMAC(null);
								}
							});
						}
					} else { /*如果是更新/重新整理的情況*/
						// Same group: rows are rewritten in place, so the row views, the filter
						// bar and any visibility set by a filter stay as they are.
						updateExistDeviceListUI(now, deviceList);
					}
				}
				else{
					// Empty or failed list: title plus a total of zero.
					fragmentWeakRef.get().getActivity().setTitle(gi.getDecodedName("utf-8"));
					fragmentWeakRef.get().getActivity().getActionBar().setSubtitle(" (總數 0 : 斷線 "+amount_disconnected+")");
				}

			} else {
				LogUtility.getInstance().e("onPostExecute()", " response or activity is null");
			}

			// The dialog is null for refresh tasks.
			if(dialog!=null){
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		}
		/**
		 * Returns true only when the label exists and the count is zero; if the label is not found
		 * it always returns false.
		 */
		private boolean displayNoDeviceFoundMessage(int numOfDevice){

			TextView tv = (TextView) fragmentWeakRef.get().getView().findViewById(R.id.device_list_result);
			if(tv!= null) {
				if(numOfDevice>0){
					tv.setVisibility(View.GONE);
					return false;

				} else {
					tv.setVisibility(View.VISIBLE);
					return true;
				}
			}
			return false;
		}

		/**
		 * Matches each device in the new list to the row whose id equals the device id, so rows
		 * are only rewritten, never added or removed: new devices get no row and vanished devices
		 * keep their last values. The device name gets a 1-based position prefix, so the third
		 * device in the sorted list reads "[3] name". Sensors are paired with rows by position,
		 * stepping over the separator lines.
		 */
		private void updateExistDeviceListUI(long now, List<TalvaLioDevice> deviceList){
			// errorSensorList is rebuilt from this response, and alarmFound hides the alarm item
			// at the end when no sensor reports an error.
			errorSensorList.clear();
			int alarmFound = 0;
			int deviceCount = llGroup.getChildCount();
			for (int i = 0; i < deviceList.size(); i++) {
				TalvaLioDevice device = deviceList.get(i);
				for (int j = 0; j < deviceCount; j++) {
					LinearLayout Device_ROW = (LinearLayout)llGroup.getChildAt(j);
					if (Device_ROW.getId() == device.getId()) {
						GridLayout glDevice_INFO = (GridLayout) Device_ROW.getChildAt(0);
						if (glDevice_INFO != null) {
							TextView TV_DeviceName = (TextView) glDevice_INFO.getChildAt(0);
							if(TV_DeviceName != null){
								TV_DeviceName.setText("["+(i+1)+"] " + Html.fromHtml(device.getDecodedName("utf-8")));
							}
							LinearLayout llDevice_INFO = (LinearLayout) glDevice_INFO.getChildAt(1);
							if (llDevice_INFO != null) {
								ImageView ivSignal = (ImageView) llDevice_INFO.getChildAt(0);

								// ConnectStatus 0 shows the empty signal and the dark header.
								// Otherwise RSSI picks the bars: −70 and up five, −77 four, −84
								// three, −91 two, lower one. For example, −80 is below −77 but at
								// least −84, so it shows signal_03.
								if(device.getConnectStatus()==0){
									ivSignal.setImageResource(R.drawable.signal_00);
									glDevice_INFO.setBackgroundColor(deviceBrokeLineColor);
								}
								else{
									glDevice_INFO.setBackgroundColor(deviceNormalColor);
									if (device.getRSSI() >= -70) {
										ivSignal.setImageResource(R.drawable.signal_05);
									} else if (device.getRSSI() >= -77) {
										ivSignal.setImageResource(R.drawable.signal_04);
									} else if (device.getRSSI() >= -84) {
										ivSignal.setImageResource(R.drawable.signal_03);
									} else if (device.getRSSI() >= -91) {
										ivSignal.setImageResource(R.drawable.signal_02);
									} else {
										ivSignal.setImageResource(R.drawable.signal_01);
									}
								}
								ImageView ivBattery = (ImageView) llDevice_INFO.getChildAt(1);

								// The battery percentage is cast to int and divided by 25: 0–24
								// gives battery_01, 25–49 gives 02, 50–74 gives 03, 75–99 gives 04
								// and 100–124 gives 05, so 60 gives 2 and battery_03. Values from
								// 125 up, or −25 and below, match no case and keep the old icon.
								switch ((int) device.getBattery() / 25) {
									case 0:
										if ((int) device.getBattery() == 0) {
											ivBattery.setImageResource(R.drawable.battery_01);
										} else {
											ivBattery.setImageResource(R.drawable.battery_01);
										}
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
						// Set sensors
						LinearLayout llDevice_Sensors = (LinearLayout) Device_ROW.getChildAt(1);
						// Children of this container alternate sensor row and 1-pixel separator,
						// so sensor k sits at index 2k.
						if(llDevice_Sensors != null){
							Map<Integer,Sensor> sensorsList = device.getSensors();

							if(sensorsList!=null){
								// Sensors come from a TreeMap keyed by slot id, so iteration runs
								// in ascending slot order, the same order the rows were built in;
								// the loop stops when either sensors or rows run out.
								Iterator mapIterator = sensorsList.keySet().iterator();
								int snsIter = 0;
								while(mapIterator.hasNext() && snsIter <llDevice_Sensors.getChildCount()){
									Integer key = (Integer) mapIterator.next();
									Sensor sensor = sensorsList.get(key);
									int canonicalSensorType = Constants.getInstance().getCanonicalSensorType(sensor.getType());
									
									GridLayout Sensor_ROW = (GridLayout)llDevice_Sensors.getChildAt(snsIter);
									
									// The background follows the device's connection before the
									// slot check, so even a mismatched row is recoloured.
									if (device.getConnectStatus() == 0) { Sensor_ROW.setBackgroundColor(sensorBrokeLineColor); }
									else{ Sensor_ROW.setBackgroundColor(Color.WHITE); }

									// The row's id is the slot id; when the k-th sensor's slot no
									// longer matches the k-th row, that row's content is left
									// untouched.
									if (Sensor_ROW.getId() == sensor.getSlotId()){
										ImageView ivAlarm = (ImageView) Sensor_ROW.getChildAt(1);
										// An error shows the alarm image, adds the row to the
										// error list, shows the menu item and paints the device
										// header purple, overriding the connection colour set
										// above.
										if (sensor.getErrorId() > 0){
											errorSensorList.add(Sensor_ROW);
											ivAlarm.setVisibility(View.VISIBLE);
											alarmFound |= 1;
											fragmentWeakRef.get().actionBarMenu.findItem(R.id.alarm_in_group).setVisible(true);
											glDevice_INFO.setBackgroundColor(alarmColor);
										}
										else{
											ivAlarm.setVisibility(View.INVISIBLE);
											alarmFound |= 0;
										}
										//設備圖標、上传时间、sensor number
										TextView TV_SnsNumber = (TextView) Sensor_ROW.getChildAt(3);
										// Child 3 is the visible name label; child 2 is the hidden
										// placeholder and child 1 the alarm image, in the order
										// createNewDeviceListUI added them.
										if (TV_SnsNumber != null){
											TV_SnsNumber.setText(Html.fromHtml(sensor.getDecodedName("utf-8")));
										}
										// Data over one minute old greys the value, unit and time
										// below.
										boolean isOverTime = isDataOverTime(now, sensor.getMsTime());
										LinearLayout llSns_Value = (LinearLayout) Sensor_ROW.getChildAt(4);
										if (llSns_Value != null) { // AB / AL
											// For sirens and lights the name just written is
											// replaced by AL unless it is exactly AB, so these
											// rows only ever show AB or AL.
											switch (canonicalSensorType) {
												case Constants.C_SENSOR_ALARM_SIREN:
												case Constants.C_SENSOR_ALARM_LIGHT:
													if(TV_SnsNumber != null){
														if (!TV_SnsNumber.getText().toString().equals("AB")){
															TV_SnsNumber.setText(Html.fromHtml("AL"));
														}
													}
													// The switch is checked when the value equals on in
													// any letter case, and unchecked for any other value
													// or null; it is updated only if it belongs to this
													// sensor id.
													SensorSwitch sensorSwitch = (SensorSwitch) llSns_Value.getChildAt(0);
													if (sensorSwitch.getSensodId().equals(sensor.getId()) ) {
														String v = sensor.getValue();
														if(v != null){
															sensorSwitch.setChecked(v.toLowerCase().equals("on") ? true : false);
														} else {
															System.err.print("updateExistDeviceListUI() controllable sensor does not have value!");
															sensorSwitch.setChecked(false);
														}
													}
													break;
												case Constants.C_SENSOR_BRIDGE: //全功能
												case Constants.C_SENSOR_SWITCH: //AC
													SensorSwitch acR3 = (SensorSwitch)llSns_Value.getChildAt(0);
													if(acR3.getSensodId().equals(sensor.getId())){
														String v = sensor.getValue();
														if(v != null){
															acR3.setChecked(v.toLowerCase().equals("on") ? true : false);
														} else {
															System.err.print("updateExistDeviceListUI() controllable sensor does not have value!");
															acR3.setChecked(false);
														}
													}
													break;
												default:
													//Value
													TextView TV_Value = (TextView) llSns_Value.getChildAt(0);
													// Values longer than 8 characters show the first 4,
													// an ellipsis and the last 2, so "1234567890"
													// becomes "1234...90". Shorter values go through the
													// sensor's getValue with the #,###.### pattern.
													if (TV_Value != null ) {
														if (sensor.getValue().length()>8)
															TV_Value.setText(sensor.getValue().substring(0,4)+"..."+sensor.getValue().substring(sensor.getValue().length()-2));
														else
															TV_Value.setText(sensor.getValue("#,###.###"));
													}
													// sensor's unit
													TextView TV_Unit = (TextView) llSns_Value.getChildAt(1);
													if (TV_Unit != null) {

														switch(canonicalSensorType){
															case Constants.C_SENSOR_PM:
															case Constants.C_SENSOR_PM1_0:
															case Constants.C_SENSOR_PM25:
															case Constants.C_SENSOR_PM10:
																// For particulate types the character at index 4 of
																// the unit string is halved in size and raised as a
																// superscript; for shake the character at index 3
																// gets the same treatment. The unit strings must be
																// at least that long.
																SpannableString ss = new SpannableString(GroupFragment.context.getResources().getString(R.string.pm_unit).trim());
																ss.setSpan(new RelativeSizeSpan(0.5f), 4 , 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
																ss.setSpan(new SuperscriptSpan(), 4 , 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
																TV_Unit.setText(ss);
																break;
															case Constants.C_SENSOR_SHAKE://震動感測器上標的修
																SpannableString shake_ss = new SpannableString(GroupFragment.context.getResources().getString(R.string.shake_unit).trim());
																shake_ss.setSpan(new RelativeSizeSpan(0.5f), 3, 4 , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
																shake_ss.setSpan(new SuperscriptSpan(), 3 , 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
																TV_Unit.setText(shake_ss);
																break;
															default:
																TV_Unit.setText(Html.fromHtml(sensor.getUnit()));
														}
														// Value and unit share one colour chosen by age.
														if(isOverTime){
															TV_Value.setTextColor(abnormalDataColor);
															TV_Unit.setTextColor(abnormalDataColor);
														}else{
															TV_Value.setTextColor(normalDataColor);
															TV_Unit.setTextColor(normalDataColor);
														}

													}
											}
										}
										// 上傳時間
										TextView TV_upLoadTime = (TextView) Sensor_ROW.getChildAt(5);
										if(TV_upLoadTime != null){
											// A blank value clears the time; otherwise the stored
											// millisecond time is formatted.
											if(sensor.getValue().trim().equals("")){
												TV_upLoadTime.setText("");
											}
											else{
												TV_upLoadTime.setText(sdf.format(sensor.getMsTime()));
											}

											if (isOverTime) {
												TV_upLoadTime.setTextColor(abnormalDataColor);
											}
											else {
												TV_upLoadTime.setTextColor(normalDataColor);
											}
										}

									}
									// Steps over the separator line that follows each sensor row.
									snsIter+=2;
								} //while
							}
						}
					}

				}
			} //For Device List
			// No sensor in any device has an error, so the alarm item is hidden.
			if (alarmFound == 0) {
				fragmentWeakRef.get().actionBarMenu.findItem(R.id.alarm_in_group).setVisible(false);
			}
		}

		/**
		 * Click handler of the filter icons. Any active error filter is first cancelled, which
		 * shows all rows. Tapping the selected type again clears the filter and shows everything.
		 * Tapping another type selects it, dims the other icons to half opacity and shows only
		 * that type's sensor rows with their separators, hiding a device with none. Example: a
		 * device with types 5, 5 and 9 filtered on 5 keeps two rows and stays visible; filtered on
		 * 3 it is hidden.
		 */
		private void filteringSensor(int canonicalSensorType){
			/*如果執行系統過濾模式錯誤，在此要移除執行*/
			if(errorSensorFilter){
				Log.d("filteringSensorForError","llGroup>>"+llGroup);
				errorSensorFilter = false;
				filteringSensorForError();
			}
			// The tapped type is always in the map, because each icon was put there under its own
			// type by this same task.
			if (mapUniqueSensor.get(String.valueOf(canonicalSensorType)).isSelected()) {
				for (String keys : mapUniqueSensor.keySet()) {
					ImageViewSensorIcon isi = mapUniqueSensor.get(keys);
					isi.setSelected(false);
					isi.setAlpha(1.0f);
				}
				int deviceCount = llGroup.getChildCount();
				for (int i = 0; i < deviceCount; i++) {
					LinearLayout Device_ROW = (LinearLayout)llGroup.getChildAt(i);
					// Set sensors
					LinearLayout llDevice_Sensors = (LinearLayout) Device_ROW.getChildAt(1);
					if (llDevice_Sensors != null) {
						int sensorCnt = llDevice_Sensors.getChildCount();
						for (int cnt = 0; cnt < sensorCnt; cnt += 2) {
							GridLayout glChild= (GridLayout) llDevice_Sensors.getChildAt(cnt);
							View llChild= llDevice_Sensors.getChildAt(cnt+1);
							glChild.setVisibility(View.VISIBLE);
							llChild.setVisibility(View.VISIBLE);
						}
						Device_ROW.setVisibility(View.VISIBLE);
					}

				}

			} else {
				for (String keys : mapUniqueSensor.keySet()) {
					ImageViewSensorIcon isi = mapUniqueSensor.get(keys);
					if (isi.getCanonicalSensorType() != canonicalSensorType) {
						isi.setSelected(false);
						isi.setAlpha(0.5f);
					} else {
						isi.setSelected(true);
						isi.setAlpha(1.0f);
					}
				}
				int deviceCount = llGroup.getChildCount();
				for (int i = 0; i < deviceCount; i++) {
					LinearLayout Device_ROW = (LinearLayout)llGroup.getChildAt(i);
					// Set sensors
					LinearLayout llDevice_Sensors = (LinearLayout) Device_ROW.getChildAt(1);
					if (llDevice_Sensors != null) {
						int sensorCnt = llDevice_Sensors.getChildCount();
						int cellSensorType=0;
						int display_row = 0;
						// Even indices are sensor rows and the odd index after each is its
						// separator; child 0 of a row is the icon holding the canonical type.
						for (int cell = 0; cell < sensorCnt; cell += 2) {
							GridLayout glChild= (GridLayout) llDevice_Sensors.getChildAt(cell);
							View llChild= llDevice_Sensors.getChildAt(cell+1);
							cellSensorType = ((ImageViewSensorIcon) glChild.getChildAt(0)).getCanonicalSensorType();

							if (cellSensorType != canonicalSensorType) {
								glChild.setVisibility(View.GONE);
								llChild.setVisibility(View.GONE);
							} else {
								glChild.setVisibility(View.VISIBLE);
								llChild.setVisibility(View.VISIBLE);
								display_row++;
							}
						}
						// display_row counts the matching sensors kept visible; with none, the
						// whole device row is hidden.
						if(display_row==0){
							Device_ROW.setVisibility(View.GONE);
						}else{
							Device_ROW.setVisibility(View.VISIBLE);
						}
					}

				}
			}
		}

		/**
		 * Applies errorSensorFilter: resets all type icons, then either shows only rows present in
		 * errorSensorList, hiding devices that have none, or shows every row again. The list holds
		 * the row objects themselves, so only rows from the latest build or refresh match.
		 */
		private void filteringSensorForError(){
			Log.d("filteringSensorForError","errorSensorFilter =>"+errorSensorFilter);
			for (String keys : mapUniqueSensor.keySet()) {
				ImageViewSensorIcon isi = mapUniqueSensor.get(keys);
				isi.setSelected(false);
				isi.setAlpha(1.0f);
			}
			if (errorSensorFilter) {
				Log.d("filteringSensorForError","執行過濾 ");
				Log.d("filteringSensorForError","llGroup >>"+llGroup);
				int deviceCount = llGroup.getChildCount();
				Log.d("filteringSensorForError","deviceCount >>"+deviceCount);
				for (int i = 0; i < deviceCount; i++) {
					LinearLayout Device_ROW = (LinearLayout)llGroup.getChildAt(i);
					// Set sensors
					LinearLayout llDevice_Sensors = (LinearLayout) Device_ROW.getChildAt(1);
					if (llDevice_Sensors != null) {
						int sensorCnt = llDevice_Sensors.getChildCount();
						boolean displayDevice=false;
						for (int cnt = 0; cnt < sensorCnt; cnt += 2) {
							GridLayout glChild= (GridLayout) llDevice_Sensors.getChildAt(cnt);
							View llChild= llDevice_Sensors.getChildAt(cnt+1);
							// Each separator follows the visibility of its sensor row.
							if(errorSensorList.contains(glChild)){
								glChild.setVisibility(View.VISIBLE);
								llChild.setVisibility(View.VISIBLE);
								displayDevice=true;
							}
							else{
								glChild.setVisibility(View.GONE);
								llChild.setVisibility(View.GONE);
							}
						}
						if(displayDevice)
							Device_ROW.setVisibility(View.VISIBLE);
						else
							Device_ROW.setVisibility(View.GONE);
					}

				}
			} else {
				Log.d("filteringSensorForError","取消過濾 ");
				int deviceCount = llGroup.getChildCount();
				for (int i = 0; i < deviceCount; i++) {
					LinearLayout Device_ROW = (LinearLayout)llGroup.getChildAt(i);
					// Set sensors
					LinearLayout llDevice_Sensors = (LinearLayout) Device_ROW.getChildAt(1);
					if (llDevice_Sensors != null) {
						int sensorCnt = llDevice_Sensors.getChildCount();
						for (int cnt = 0; cnt < sensorCnt; cnt += 2) {
							GridLayout glChild= (GridLayout) llDevice_Sensors.getChildAt(cnt);
							View llChild= llDevice_Sensors.getChildAt(cnt+1);
							glChild.setVisibility(View.VISIBLE);
							llChild.setVisibility(View.VISIBLE);
						}
						Device_ROW.setVisibility(View.VISIBLE);
					}

				}
			}
		}

		/**
		 * Returns the canonical type for the sensor and, the first time a type is seen while a
		 * filter bar exists, adds a black, padded icon for it. The drawable name is sensor_ plus
		 * the type padded to two digits, so type 7 looks up sensor_07; unknown types get no image.
		 */
		private int addToSensorFilter(final Sensor sensor) {
			final int canonicalSensorType = Constants.getInstance().getCanonicalSensorType(sensor.getType());
			if (llSensorFilter != null) {
				if (mapUniqueSensor.get(String.valueOf(canonicalSensorType)) == null) {
					ImageViewSensorIcon img = new ImageViewSensorIcon(llSensorFilter.getContext());

					img.setPadding(5,5,5,5);
					img.setBackgroundColor(Color.BLACK);
					img.setSensor(sensor);
					img.setCanonicalSensorType(canonicalSensorType);
					img.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					if (canonicalSensorType != Constants.C_SENSOR_UNKNOWN) {
						String sensorImageName = "sensor_" + String.format("%02d", canonicalSensorType);
						int resource = context.getResources().getIdentifier(sensorImageName, "drawable", context.getPackageName());
						img.setImageResource(resource);
					}
					// The listener captures this task, so its filtering works on this task's icon
					// map and container.
					img.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (v instanceof ImageViewSensorIcon) {
								filteringSensor(((ImageViewSensorIcon) v).getCanonicalSensorType());
							}
						}
					});
					llSensorFilter.addView(img);
					mapUniqueSensor.put(String.valueOf(canonicalSensorType), img);
				}
			}
			return canonicalSensorType;
		}

		/**
		 * Starts a complete build, and all static lookup maps and the error list are replaced,
		 * dropping entries from any earlier build. Each device gets a row holding a header grid
		 * (name at column 0; signal and battery at column 1) and a sensor column of grid rows,
		 * each followed by a separator line. The container is attached to the scroll view and
		 * published to the static field only at the end.
		 */
		private void createNewDeviceListUI(long now, List<TalvaLioDevice> deviceList){

			DeviceMacMap = new HashMap<String,View>();
			SensorMacMap = new HashMap<String,View>();
			SensorMap = new HashMap<String,Sensor>();
			DeviceMap = new HashMap<String,TalvaLioDevice>();
			DeviceID2MacMap = new HashMap<Integer,String>();

			errorSensorList = new ArrayList<View>();
			Log.d("WebUpdate", "Map初始化");
			// The filter bar is emptied and given a fresh horizontal strip; if the bar is not
			// found, llSensorFilter stays null and no filter icons are made.
			HorizontalScrollView sensorScroll = (HorizontalScrollView) fragmentWeakRef.get().getView().findViewById(R.id.sensor_filter);
			if(sensorScroll != null){
				sensorScroll.removeAllViews();
				LogUtility.getInstance().d("createNewDeviceListUI()"," Found HorizontalScrollView...");
				sensorScroll.setBackgroundColor(Color.BLACK);
				llSensorFilter = new LinearLayout(sensorScroll.getContext());
				llSensorFilter.setOrientation(LinearLayout.HORIZONTAL);
				llSensorFilter.setBackgroundColor(Color.BLACK);
				sensorScroll.addView(llSensorFilter);
			}
			// llGroup is the container created just before this call in onPostExecute.
			llGroup.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));


			llGroup.setOrientation(LinearLayout.VERTICAL);
			int alarmFound = 0;

			for (int i = 0; i < deviceList.size(); i++) {
				TalvaLioDevice rw = deviceList.get(i);
				// Both device maps are keyed by MAC, so a later device with the same MAC replaces
				// the earlier entry.
				DeviceMap.put(rw.getMACAddress(), rw);
				DeviceID2MacMap.put(rw.getId(), rw.getMACAddress());
				final LinearLayout Device_ROW = new LinearLayout(llGroup.getContext());
				// The device id becomes the row id, which refresh, state pushes and
				// scrollSpecificView use to find this row.
				Device_ROW.setId(rw.getId());


				Log.d("TalvaLioDevice", "name("+rw.getName()+")" + "Device_id => [ " + rw.getId() + " ]");
				Log.d("TalvaLioDevice", "MacAdress => " + rw.getMACAddress());
				Log.d("TalvaLioDevice", "ShortAddress => " + rw.getShortAddress());

				Log.d("WebUpdate", "放入DeviceMap MAC => " + rw.getMACAddress() + "/ sensor => " + rw);

				Log.d("BrokenLine_device","DeviceInfo:"+rw.getId()+"/ Mac:"+rw.getMACAddress());
				Log.d("BrokenLine_device","Device"+rw);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
				params.setMargins(6, 3, 6, 3);
				Device_ROW.setOrientation(LinearLayout.VERTICAL);
				Device_ROW.setLayoutParams(params);
				Device_ROW.setBackgroundColor(Color.WHITE);
				/* Add a sensor row to the linear layout of a device; */
				llGroup.addView(Device_ROW);
				/* Get device list into a grid layout */

				GridLayout glDevice_INFO = new GridLayout(Device_ROW.getContext());
				// The header grid and name text also carry the device id; the name's click handler
				// reads it back from the view.
				glDevice_INFO.setId(rw.getId());
				glDevice_INFO.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));

				glDevice_INFO.setBackgroundColor(deviceNormalColor);
				TextView TV_DeviceName = new TextView(glDevice_INFO.getContext());
				TV_DeviceName.setId(rw.getId());
				TV_DeviceName.setTextColor(Color.WHITE);
				TV_DeviceName.setTextSize(22f);
				TV_DeviceName.setText(Html.fromHtml(rw.getDecodedName("utf-8")));
				TV_DeviceName.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
				// Opens the device settings screen with only the device id filled in, unless there
				// is no user information or the account is guest.
				TV_DeviceName.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(Constants.getInstance().getUserInformation()!=null && !Constants.getInstance().getUserInformation().getAccount().equals("guest")){
							Intent intent = new Intent(v.getContext(), DeviceSettingsActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							SensorDevice di = new SensorDevice();

							di.setDeviceId(v.getId());

							intent.putExtra("DeviceInformation", di);
							v.getContext().startActivity(intent);
						}
					}
				});

				//設備 glDevice_INFO.PositionSpec(Row_Index, Row_Span)/(Col_Index, Col_Span)
				GridLayout.LayoutParams DeviceName_params = new GridLayout.LayoutParams();
				// Name in row 0, column 0; the signal and battery strip goes to row 0, column 1 on
				// the right.
				DeviceName_params.setMargins(8, 1, 5, 1);
				DeviceName_params.rowSpec = GridLayout.spec(0, 1,GridLayout.TOP);
				DeviceName_params.columnSpec = GridLayout.spec(0, 1, GridLayout.LEFT);
				glDevice_INFO.addView(TV_DeviceName,DeviceName_params);


				LinearLayout llDevice_INFO = new LinearLayout(glDevice_INFO.getContext());
				llDevice_INFO.setLayoutParams(new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

				llDevice_INFO.setOrientation(LinearLayout.HORIZONTAL);


				ImageView ivSignal = new ImageView(llDevice_INFO.getContext());
				LinearLayout.LayoutParams signal_params=  new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				signal_params.setMargins(5, 5, 3, 5);

				ivSignal.setLayoutParams(signal_params);
				// Disconnected devices add to amount_disconnected; the RSSI bars use the same
				// thresholds as updateExistDeviceListUI.
				if(rw.getConnectStatus()==0){
					ivSignal.setImageResource(R.drawable.signal_00);
					amount_disconnected++;  //斷線數量
					glDevice_INFO.setBackgroundColor(deviceBrokeLineColor);

				}else{
					glDevice_INFO.setBackgroundColor(deviceNormalColor);
					if (rw.getRSSI() >= -70) {
						ivSignal.setImageResource(R.drawable.signal_05);
					} else if (rw.getRSSI() >= -77) {
						ivSignal.setImageResource(R.drawable.signal_04);
					} else if (rw.getRSSI() >= -84) {
						ivSignal.setImageResource(R.drawable.signal_03);
					} else if (rw.getRSSI() >= -91) {
						ivSignal.setImageResource(R.drawable.signal_02);
					} else {
						ivSignal.setImageResource(R.drawable.signal_01);
					}
				}


				llDevice_INFO.addView(ivSignal);

				ImageView ivBattery = new ImageView(glDevice_INFO.getContext());
				LinearLayout.LayoutParams battery_params=  new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				battery_params.setMargins(2, 5, 5, 1);

				ivBattery.setLayoutParams(battery_params);

				//設定battery圖示
				switch((int)rw.getBattery()/25){
					// Same percentage-over-25 mapping as updateExistDeviceListUI.
					case 0:
						if((int)rw.getBattery()==0){
							ivBattery.setImageResource(R.drawable.battery_01);
						}
						else{
							ivBattery.setImageResource(R.drawable.battery_01);
						}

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

				llDevice_INFO.addView(ivBattery);

				GridLayout.LayoutParams Device_INFO_param = new GridLayout.LayoutParams();
				Device_INFO_param.setMargins(2, 2, 2, 2);

				Device_INFO_param.rowSpec = GridLayout.spec(0, 1, GridLayout.BOTTOM);
				Device_INFO_param.columnSpec = GridLayout.spec(1, 1, GridLayout.RIGHT);

				glDevice_INFO.addView(llDevice_INFO,Device_INFO_param);

				Device_ROW.addView(glDevice_INFO);
				// 設備 1 ends
				// 2.display sensor list
				LinearLayout llDevice_Sensors = new LinearLayout(Device_ROW.getContext());
				llDevice_Sensors.setLayoutParams(new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				llDevice_Sensors.setOrientation(LinearLayout.VERTICAL);
				llDevice_Sensors.setBackgroundColor(Color.WHITE);

				// A TreeMap keyed by slot id, so rows are created in ascending slot order, which
				// refresh depends on.
				Map<Integer,Sensor> deviceSensors = rw.getSensors();
				if (deviceSensors != null) {
					for(Integer key: deviceSensors.keySet()) {
						Sensor sensor = deviceSensors.get(key);
						// SensorMap is keyed by sensor id across all devices; a repeated id keeps
						// the last sensor.
						SensorMap.put(sensor.getId(), sensor);
						Log.d("WebUpdate", "放入SensorMap ID => " + sensor.getId() + "/ sensor => " + sensor);
						final GridLayout Sensor_ROW = new GridLayout(llDevice_Sensors.getContext());
						// The slot id becomes the row id that updateExistDeviceListUI compares.
						Sensor_ROW.setId(sensor.getSlotId());
						Log.d("TalvaLioDevice", "Sensor ID => " + sensor.getId());
						Log.d("TalvaLioDevice", "MacAdress => " + rw.getMACAddress()+"o_o"+sensor.getSlotId());
						Sensor_ROW.setLayoutParams(new LayoutParams(
								LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
						if (rw.getConnectStatus() == 0) {
							Sensor_ROW.setBackgroundColor(sensorBrokeLineColor); //設定感測器斷線顏色
						} else{
							Sensor_ROW.setBackgroundColor(Color.WHITE); //設定感測器顏色
						}

						// Registers the filter icon for this type and returns the canonical type,
						// which is reused for the row icon and the value layout.
						final int canonicalSensorType = addToSensorFilter(sensor);
						Log.d("TalvaLioDevice", "canonicalSensorType => " + canonicalSensorType);
						ImageViewSensorIcon imgSensorIcon = new ImageViewSensorIcon(Sensor_ROW.getContext());
						imgSensorIcon.setDeviceName(rw.getDecodedName("utf-8"));
						imgSensorIcon.setSensor(sensor);
						imgSensorIcon.setLayoutParams(new LayoutParams(
								LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
						imgSensorIcon.setCanonicalSensorType(canonicalSensorType);
						// Non-camera sensors open the data view with the device name and the
						// sensor; cameras open the web view with the same extras.
						if (canonicalSensorType != Constants.C_SENSOR_IP_CAMERA) {
							imgSensorIcon.setOnClickListener(new android.view.View.OnClickListener() {
								@Override
								public void onClick(android.view.View V) {
									if (V instanceof ImageViewSensorIcon) {
										ImageViewSensorIcon img = (ImageViewSensorIcon) V;
										String deviceName = img.getDeviceName();
										Sensor s = img.getSensor();
										Intent intent = new Intent(V.getContext(), DataViewActivity.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										intent.putExtra("DeviceName", deviceName);
										intent.putExtra("Sensor", s);
										V.getContext().startActivity(intent);
									}
								}
							});
						} else {

							imgSensorIcon.setOnClickListener(new android.view.View.OnClickListener() {
								@Override
								public void onClick(android.view.View V) {
									Intent intent = new Intent(V.getContext(), WebViewActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									ImageViewSensorIcon img = (ImageViewSensorIcon) V;
									intent.putExtra("DeviceName", img.getDeviceName());
									intent.putExtra("Sensor", img.getSensor());
									V.getContext().startActivity(intent);
								}
							});
						}

						// The icon drawable is chosen as in addToSensorFilter.
						if (canonicalSensorType != Constants.C_SENSOR_UNKNOWN) {
							String sensorImageName = "sensor_" + String.format("%02d", canonicalSensorType);
							int resource = context.getResources().getIdentifier(sensorImageName, "drawable", context.getPackageName());
							imgSensorIcon.setImageResource(resource);
						}
						GridLayout.LayoutParams sensorIcon_param = new GridLayout.LayoutParams();
						sensorIcon_param.setMargins(10, 10, 0, 0);
						sensorIcon_param.setGravity(Gravity.CENTER | Gravity.FILL);
						// The icon fills rows 0–2 and columns 0–2 of the sensor grid; the alarm
						// image sits in row 0, column 3.
						sensorIcon_param.rowSpec = GridLayout.spec(0, 3, GridLayout.FILL);
						sensorIcon_param.columnSpec = GridLayout.spec(0, 3, GridLayout.FILL);

						Sensor_ROW.addView(imgSensorIcon, sensorIcon_param);


						final ImageView ivAlarm = new ImageView(Sensor_ROW.getContext());
						ivAlarm.setImageResource(R.drawable.alarm);

						if (sensor.getErrorId() > 0) {
							errorSensorList.add(Sensor_ROW);
							ivAlarm.setVisibility(View.VISIBLE);
							// The drawable alpha of 128 shows the alarm half-dimmed until
							// filterErrorSensor switches it to 255. Before the menu exists there is
							// nothing to set: the menu shows the alarm item when it is created.
							if (fragmentWeakRef.get().actionBarMenu != null) {
								fragmentWeakRef.get().actionBarMenu.findItem(R.id.alarm_in_group).setIcon(R.drawable.alarm);
								fragmentWeakRef.get().actionBarMenu.findItem(R.id.alarm_in_group).getIcon().setAlpha(128);
								fragmentWeakRef.get().actionBarMenu.findItem(R.id.alarm_in_group).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
								fragmentWeakRef.get().actionBarMenu.findItem(R.id.alarm_in_group).setVisible(true);
							}
							// The alarm colour replaces the connection colour set on the header
							// earlier, so an erroring sensor shows even on a disconnected device.
							glDevice_INFO.setBackgroundColor(alarmColor);
							alarmFound |= 1;
						} else {
							ivAlarm.setVisibility(View.INVISIBLE);
							alarmFound |= 0;
						}

						GridLayout.LayoutParams alarmIcon_param = new GridLayout.LayoutParams();
						alarmIcon_param.setMargins(2, 2, 2, 2);
						alarmIcon_param.setGravity(Gravity.CENTER);
						alarmIcon_param.rowSpec = GridLayout.spec(0, 1, GridLayout.BOTTOM);
						alarmIcon_param.columnSpec = GridLayout.spec(3, 1, GridLayout.LEFT);
						Sensor_ROW.addView(ivAlarm, alarmIcon_param);


						// This placeholder stays INVISIBLE, so it takes its cell but is never
						// seen; as child 2 it keeps the name label at index 3, where updates look
						// for it.
						final TextView TV_SnsNumber = new TextView(Sensor_ROW.getContext());
						TV_SnsNumber.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
						TV_SnsNumber.setTextSize(18f);
						TV_SnsNumber.setText("XXXXXXXXX");
						TV_SnsNumber.setVisibility(View.INVISIBLE);

						GridLayout.LayoutParams SnsNumber_param = new GridLayout.LayoutParams();
						SnsNumber_param.setMargins(3, 5, 2, 2);
						SnsNumber_param.setGravity(Gravity.LEFT);
						SnsNumber_param.rowSpec = GridLayout.spec(3, 1);
						SnsNumber_param.columnSpec = GridLayout.spec(0, 3, GridLayout.LEFT);
						Sensor_ROW.addView(TV_SnsNumber, SnsNumber_param);


						TextView TV_SnsName = new TextView(Sensor_ROW.getContext());
						TV_SnsName.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
						TV_SnsName.setTextSize(15f);
						TV_SnsName.setTextColor(Color.rgb(102, 102, 102));
						TV_SnsName.setText(Html.fromHtml(sensor.getDecodedName("utf-8")));

						GridLayout.LayoutParams SnsName_param = new GridLayout.LayoutParams();
						SnsName_param.setMargins(3, 5, 2, 2);
						SnsName_param.setGravity(Gravity.LEFT);
						SnsName_param.rowSpec = GridLayout.spec(3, 1);
						SnsName_param.columnSpec = GridLayout.spec(3, 1, GridLayout.LEFT);
						Sensor_ROW.addView(TV_SnsName, SnsName_param);
						boolean isOverTime = isDataOverTime(now, sensor.getMsTime());
						LinearLayout llSns_Value = new LinearLayout(Sensor_ROW.getContext());
						llSns_Value.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
						llSns_Value.setOrientation(LinearLayout.HORIZONTAL);


						// The value area depends on the type: a switch for sirens, lights, bridges
						// and switches, and a text value plus unit otherwise.
						switch (canonicalSensorType) {
							case Constants.C_SENSOR_ALARM_SIREN:
							case Constants.C_SENSOR_ALARM_LIGHT:{
								// The text inside the first braces of the name picks the icon:
								// "Lamp{Y}" yields Y and sensor_62, G gives sensor_61 and O gives
								// sensor_63; other text keeps the type icon.
								String ablNum = TV_SnsName.getText().toString();
								String res =getVariableInName(ablNum);
								if (res != null){
									if(res.equals("G"))
										imgSensorIcon.setImageResource(R.drawable.sensor_61);
									else if(res.equals("Y"))
										imgSensorIcon.setImageResource(R.drawable.sensor_62);
									else if(res.equals("O"))
										imgSensorIcon.setImageResource(R.drawable.sensor_63);
								}
								/*還不知道的就放入AL*/
								if(!ablNum.equals("AB")){ TV_SnsName.setText(Html.fromHtml("AL")); }
								// Checked when the value is on in any case, unchecked otherwise or
								// when null.
								final SensorSwitch alarmSwitch = new SensorSwitch(llSns_Value.getContext());
								alarmSwitch.setSensodId(sensor.getId());
								alarmSwitch.setTextSize(30f);
								String v = sensor.getValue();
								if(v != null){
									alarmSwitch.setChecked(v.toLowerCase().equals("on") ? true : false);
								} else {
									System.err.print("onPostExecute() controllable sensor does not have value!");
									alarmSwitch.setChecked(false);
								}
								llSns_Value.addView(alarmSwitch);
								// The switch cannot take touches, so taps reach the container's
								// listener; the switch itself is not toggled there and changes
								// only when an update reports the new value.
								alarmSwitch.setEnabled(false);
								alarmSwitch.setClickable(false);

								llSns_Value.setOnClickListener(new View.OnClickListener() {

									public void onClick(View v) {
										// Sends 2 when the switch currently shows on and 1 when it
										// shows off, then shows a short toast.
										sendControlAction(alarmSwitch, alarmSwitch.getSensodId(), (alarmSwitch.isChecked())?"2":"1");
										if(alarmSwitch.isChecked()){
											Toast.makeText(GroupFragment.context, "嘗試關閉", Toast.LENGTH_SHORT).show();
										}
										else{
											Toast.makeText(GroupFragment.context, "嘗試開啟", Toast.LENGTH_SHORT).show();
										}
									}
								});
								break;
							}
							case Constants.C_SENSOR_BRIDGE:
							case Constants.C_SENSOR_SWITCH:{ //AC

									final SensorSwitch acSwitch = new SensorSwitch(llSns_Value.getContext());
									acSwitch.setSensodId(sensor.getId());
									acSwitch.setTextSize(30f);
									String v = sensor.getValue();
									if(v != null){
										acSwitch.setChecked(v.toLowerCase().equals("on") ? true : false);
									} else {
										System.err.print("onPostExecute() controllable sensor does not have value!");
										acSwitch.setChecked(false);
									}
									llSns_Value.addView(acSwitch);
									acSwitch.setEnabled(false);
									acSwitch.setClickable(false);

									llSns_Value.setOnClickListener(new View.OnClickListener() {

										public void onClick(View v) {
											sendControlAction(acSwitch, acSwitch.getSensodId(), (acSwitch.isChecked())?"2":"1");
											if(acSwitch.isChecked()){
												Toast.makeText(GroupFragment.context, "嘗試關閉", Toast.LENGTH_SHORT).show();
											}
											else{
												Toast.makeText(GroupFragment.context, "嘗試開啟", Toast.LENGTH_SHORT).show();
											}

										}
									});

								break;
							}
							default:{

								// TV_Value becomes child 0 and TV_Unit child 1 of the value area,
								// the indices the update paths read back.
								final TextView TV_Value = new TextView(llSns_Value.getContext());
								TV_Value.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
								TV_Value.setTextSize(40f);
								TV_Value.setTextColor(Color.rgb(51, 51, 51));
								TV_Value.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
								// Values longer than 8 characters are shortened to 4 + ellipsis +
								// 2, as in updateExistDeviceListUI.
								if (sensor.getValue().length()>8)
									TV_Value.setText(sensor.getValue().substring(0,4)+"..."+sensor.getValue().substring(sensor.getValue().length()-2));
								else
									TV_Value.setText(sensor.getValue("#,###.###"));
								llSns_Value.addView(TV_Value);

								final TextView TV_Unit = new TextView(llSns_Value.getContext());
								TV_Unit.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
								TV_Unit.setPadding(0,0,10,0);
								TV_Unit.setTextSize(28f);
								TV_Unit.setTextColor(Color.rgb(51, 51, 51));
								TV_Unit.setGravity(Gravity.BOTTOM | Gravity.LEFT);
								TV_Unit.setTextColor(normalDataColor);


								switch(canonicalSensorType){
									case Constants.C_SENSOR_PM:
									case Constants.C_SENSOR_PM1_0:
									case Constants.C_SENSOR_PM25:
									case Constants.C_SENSOR_PM10:
										SpannableString ss = new SpannableString(GroupFragment.context.getResources().getString(R.string.pm_unit).trim());
										ss.setSpan(new RelativeSizeSpan(0.5f), 4 , 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
										ss.setSpan(new SuperscriptSpan(), 4 , 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
										TV_Unit.setText(ss);
										break;
									case Constants.C_SENSOR_SHAKE://震動感測器上標的修
										SpannableString shake_ss = new SpannableString(GroupFragment.context.getResources().getString(R.string.shake_unit).trim());
										shake_ss.setSpan(new RelativeSizeSpan(0.5f), 3, 4 , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
										shake_ss.setSpan(new SuperscriptSpan(), 3 , 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
										TV_Unit.setText(shake_ss);
										break;
									default:
										TV_Unit.setText(Html.fromHtml(sensor.getUnit()));
								}
								llSns_Value.addView(TV_Unit);

								if (isOverTime) {
									TV_Value.setTextColor(abnormalDataColor);
									TV_Unit.setTextColor(abnormalDataColor);
								} else {
									TV_Value.setTextColor(normalDataColor);
									TV_Unit.setTextColor(normalDataColor);
								}
								break;
							}

						}

						GridLayout.LayoutParams SnsValue_param = new GridLayout.LayoutParams();
						SnsValue_param.setMargins(2, 0, 1, 5);
						SnsValue_param.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
						// The value area spans rows 1–2 and columns 0–3, right-aligned.
						SnsValue_param.rowSpec = GridLayout.spec(1, 2, GridLayout.FILL);
						SnsValue_param.columnSpec = GridLayout.spec(0, 4, GridLayout.RIGHT);

						Sensor_ROW.addView(llSns_Value, SnsValue_param);


						final TextView TV_upLoadTime = new TextView(Sensor_ROW.getContext());
						TV_upLoadTime.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
						TV_upLoadTime.setPadding(0,0,10, 0);
						TV_upLoadTime.setTextSize(15f);
						if (isOverTime) {
							TV_upLoadTime.setTextColor(abnormalDataColor);
						} else {
							TV_upLoadTime.setTextColor(normalDataColor);
						}

						TV_upLoadTime.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);

						if(sensor.getValue().trim().equals("")){
							TV_upLoadTime.setText("");
						}else{
							TV_upLoadTime.setText(""+sdf.format(sensor.getMsTime()));
						}
						GridLayout.LayoutParams upLoadTime_param = new GridLayout.LayoutParams();
						// A fixed width of the screen width minus 24 keeps the time right-aligned
						// across the whole row.
						upLoadTime_param.width = cellWidth;
						upLoadTime_param.setMargins(1, 0, 1, 1);
						upLoadTime_param.setGravity(Gravity.RIGHT);

						upLoadTime_param.rowSpec = GridLayout.spec(3, 1, GridLayout.BOTTOM);
						upLoadTime_param.columnSpec = GridLayout.spec(0, 4, GridLayout.RIGHT);

						Sensor_ROW.addView(TV_upLoadTime, upLoadTime_param);

						GridLayout.LayoutParams Sensor_Row_param = new GridLayout.LayoutParams();
						Sensor_Row_param.setMargins(10, 10, 10, 10);

						// Registered by sensor id so pushes and checkOutTime can reach this row.
						SensorMacMap.put(sensor.getId(), Sensor_ROW);
						Log.d("WebUpdate", "放入SensorMacMap ID => " + sensor.getId() + "/ glSensor => " + sensor);
						llDevice_Sensors.addView(Sensor_ROW,Sensor_Row_param);

						// 畫每個感測器的分隔線
						View separation_line = new View(llDevice_Sensors.getContext());
						// Each sensor row is followed by this separator, which is why every loop
						// over the sensor column steps by 2.
						separation_line.setBackgroundColor(Color.rgb(102, 102, 102));
						llDevice_Sensors.addView(separation_line, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
					}
				} //2. created sensor view
				// DeviceMacMap gets the row only after its sensors are added.
				Device_ROW.addView(llDevice_Sensors);
				DeviceMacMap.put(rw.getMACAddress(), Device_ROW);

			}

			// actionBarMenu may still be null on a first build, which the catch absorbs.
			if (alarmFound == 0) {
				try{
					fragmentWeakRef.get().actionBarMenu.findItem(R.id.alarm_in_group).setVisible(false);
				}catch (NullPointerException e){
					e.printStackTrace();
				}
			}
			//button filter將沒有感測器的data位置隱藏
			if (mapUniqueSensor.size() <= 1) {
				// The bar is hidden when there is one sensor type or none.
				if(sensorScroll != null){
					sensorScroll.setVisibility(View.GONE);
				}
			} else if (sensorScroll != null) {
				// A rebuild with several types shows the bar an earlier build hid.
				sensorScroll.setVisibility(View.VISIBLE);
			}
			// Only now is the finished container shown and handed to the fragment's static field.
			sv.addView(llGroup);
			GroupFragment.llGroup = llGroup;
		}

		/**
		 * Non-greedy, so it returns the text inside the first brace pair: "AB{O}x{G}" gives "O",
		 * "{}" gives an empty string, and no braces gives null.
		 */
		private String getVariableInName(String str){
			Pattern pattern = Pattern.compile("\\{(.*?)\\}");
			Matcher matcher = pattern.matcher(str);
			if (matcher.find()){
				return matcher.group(1);
			}
			return null;
		}
		
		private List<TalvaLioDevice> parseResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
			List<TalvaLioDevice> devices = new ArrayList<TalvaLioDevice>();
			// The root must be DeviceList, and its first attribute is stored trimmed as the
			// session id, so the root needs at least one attribute.
			parser.require(XmlPullParser.START_TAG, null, "DeviceList");
			String new_sessionid = parser.getAttributeValue(0);
			Constants.getInstance().setSessionId(new_sessionid.trim());

			// Loops until the root's end tag; Device elements are parsed and any other element is
			// skipped with its whole subtree.
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equals("Device")) {
					devices.add(parseDeviceInformation(parser));
				} else {
					skip(parser);
				}
			}
			// The order set by DeviceComparator is the order rows are built and numbered in.
			Collections.sort(devices, new DeviceComparator());
			return devices;
		}

		private TalvaLioDevice parseDeviceInformation(XmlPullParser parser)
				throws XmlPullParserException, IOException {
			TalvaLioDevice device = new TalvaLioDevice();
			parser.require(XmlPullParser.START_TAG, null, "Device");
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String infoItem = parser.getName();
				// Numbers use parseInt and parseDouble, so an empty or malformed value throws and
				// the whole list fails.
				if (infoItem.equals("ID")) {
					device.setId(Integer.parseInt(readText(parser)));
				} else if (infoItem.equals("Name")) {
					// Names are URL-decoded as UTF-8, so "A%20B" and "A+B" both become "A B".
					device.setName(URLDecoder.decode(readText(parser), "utf-8"));
				} else if (infoItem.equals("MACAddress")) {
					device.setMACAddress(readText(parser));
				/* set device mac */
				} else if (infoItem.equals("ShortAddress")) {
					device.setShortAddress(readText(parser));
				/* set device short address */
				} else if (infoItem.equals("Battery")) {
					device.setBattery(Double.parseDouble(readText(parser)));
				/* set battery value */
				} else if (infoItem.equals("LQI")) {
					device.setLQI(Double.parseDouble(readText(parser)));
				/* set LQI value */
				} else if (infoItem.equals("RSSI")) {
					device.setRSSI(Double.parseDouble(readText(parser)));
				/* set RSSI value */
				} else if (infoItem.equals("ConnectStatus")) {
					device.setConnectStatus(Integer.valueOf(readText(parser)));
					/* set device status value */
				} else if (infoItem.equals("SensorList")) {
					device.setSensors(parseSensorList(parser));
				}
			}
			return device;
		}

		private Map<Integer,Sensor> parseSensorList(XmlPullParser parser)
				throws IOException, XmlPullParserException {
			Map<Integer,Sensor> sensorList = new HashMap<Integer,Sensor>();
			parser.require(XmlPullParser.START_TAG, null, "SensorList");
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equals("Sensor")) {
					Sensor s = parseSensor(parser);
					// Sensors are keyed by slot id, so a repeated slot keeps only the last sensor.
					sensorList.put(s.getSlotId(), s);
				}
			}
			// The TreeMap copy orders sensors by ascending slot id, which the build and the
			// positional matching in updates rely on.
			return new TreeMap<Integer,Sensor>(sensorList);
		}

		private Sensor parseSensor(XmlPullParser parser) throws IOException, XmlPullParserException {
			Sensor sensor = null;
			parser.require(XmlPullParser.START_TAG, null, "Sensor");
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}

				// The sensor is created at the first child element and given the cloud URL; an
				// element with no children returns null.
				if (sensor == null) {
					sensor = new Sensor();
					sensor.setUrl(Constants.getInstance().getTalvaLioCloudUrl());
				}
				String name = parser.getName();
				if(name.equals("Id")){
					sensor.setId(readText(parser));
				}

				if (name.equals("SlotId")) {
					sensor.setSlotId(Integer.parseInt(readText(parser)));
				} else if (name.equals("Name")) {
					sensor.setName(URLDecoder.decode(readText(parser), "utf-8"));
				} else if (name.equals("ErrorId")) {
					sensor.setErrorId(Integer.parseInt(readText(parser)));
				} else if (name.equals("Value")) {
					sensor.setValue(readText(parser));
				} else if (name.equals("Unit")) {
					sensor.setUnit(readText(parser));
				} else if (name.equals("DateTimeString")) {
					sensor.setSTime(readText(parser));
				} else if (name.equals("DateTime")) {
					// DateTime is taken as a millisecond count; isDataOverTime compares it with
					// the current time.
					sensor.setMsTime(Long.parseLong(readText(parser)));
				} else if (name.equals("Type")) {
					sensor.setType(Integer.parseInt(readText(parser)));
				}
			}
			return sensor;
		}

		private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
			String result = "";
			// Returns the trimmed text and leaves the parser on the element's end tag, so "<Value>
			// 21.5 </Value>" gives "21.5". For an empty element the first next() already lands on
			// the end tag and "" is returned.
			if (parser.next() == XmlPullParser.TEXT) {
				result = parser.getText().trim();
				parser.nextTag();
			}
			return result;
		}

		private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				throw new IllegalStateException();
			}

			// Depth counting finds the matching end tag: for <A><B/></A>, depth goes 1, 2, 1, 0
			// and stops on the end tag of A.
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

		/* SensorSwitch對應 sensorID 去做發送更新 */
		private void sendControlAction(CompoundButton checkBox, String sensorId, String v){
			// Wraps the sensor id and the value (1 or 2 from the switch taps) with the cloud URL
			// and runs one control request; the button reaches the task only as a weak reference.
			Log.d("PPPPP","觸發sendControlAction>>"+sensorId+"...."+v);
			SensorControlAsyncTask btScAsyncTask = new SensorControlAsyncTask(checkBox);
			new WeakReference<SensorControlAsyncTask>(btScAsyncTask);
			/* call asyncTask to control sensor(s) */
			SensorControlValue scv = new SensorControlValue();
			scv.setBaseUrl(Constants.getInstance().getTalvaLioCloudUrl());
			scv.setSensorId(sensorId);
			scv.setValue(v);
			btScAsyncTask.execute(scv);
		}

		/**
		 * Applies one websocket push to the rows built by createNewDeviceListUI and does nothing
		 * before those maps exist. The device header is repainted normal and renamed, and the
		 * signal uses the usual RSSI thresholds. Battery here is a level, not a percentage: 1–4
		 * map to battery_02–05, 0 to battery_01, and other values keep the icon, so 3.0 shows
		 * battery_04. The sensor's value and time are stored, its row flashes and its text is
		 * rewritten.
		 */
		public void updateExistDeviceListByWeb(final String sensorID,String Value, double battery, double RSSI,String time, final String DeviceMac,String DeviceName,String SensorName){
			SimpleDateFormat ftv = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
			if(DeviceMacMap != null && SensorMap!=null &&SensorMacMap!=null){
				LinearLayout gl= (LinearLayout) DeviceMacMap.get(DeviceMac);
				GridLayout DeviceInfo=null;

				if(gl!=null){
					DeviceInfo = (GridLayout) gl.getChildAt(0);
				}
				if(DeviceInfo!=null) {
					DeviceInfo.setBackgroundColor(deviceNormalColor); //重連更新設備背景
					TextView DeviceName_View = (TextView) DeviceInfo.getChildAt(0);
					if(DeviceName_View!=null){
						DeviceName_View.setText(DeviceName);
					}

					LinearLayout DeviceStatus = (LinearLayout) DeviceInfo.getChildAt(1);
					if(DeviceStatus!=null){
						ImageView signal_ui = (ImageView) DeviceStatus.getChildAt(0);
						if (RSSI >= -70) {
							signal_ui.setImageResource(R.drawable.signal_05);
						} else if (RSSI >= -77) {
							signal_ui.setImageResource(R.drawable.signal_04);
						} else if (RSSI >= -84) {
							signal_ui.setImageResource(R.drawable.signal_03);
						} else if (RSSI >= -91) {
							signal_ui.setImageResource(R.drawable.signal_02);
						} else {
							signal_ui.setImageResource(R.drawable.signal_01);
						}
						ImageView battery_ui = (ImageView) DeviceStatus.getChildAt(1);
						// The cast truncates, so 3.9 counts as level 3.
						int battery_icon=(int)battery;
						Log.d("WebReceiver","batteryLevel(int) = ["+battery_icon+"]");
						if(battery_icon!=0){
							switch(battery_icon){
								case 1:
									battery_ui.setImageResource(R.drawable.battery_02);
									break;
								case 2:
									battery_ui.setImageResource(R.drawable.battery_03);
									break;
								case 3:
									battery_ui.setImageResource(R.drawable.battery_04);
									break;
								case 4:
									battery_ui.setImageResource(R.drawable.battery_05);
									break;
								default:
										break;

							}
						}else{
							if(battery==0.0){
								battery_ui.setImageResource(R.drawable.battery_01);
							}
							else{
								battery_ui.setImageResource(R.drawable.battery_01);
							}
						}

					}
				}


				// Pushes for sensor ids not seen in the last build change only the device header.
				if(SensorMap.containsKey(sensorID)) {
					Sensor sensor = SensorMap.get(sensorID);
					if (Value != null) {
						if (sensor != null) {
							sensor.setValue(Value);
						}
					} else {
						if (sensor != null) {
							sensor.setValue(null);
						}
					}
					try {
						// The pushed time must match yyyy/MM/dd HH:mm:ss; if it does not, the old
						// millisecond time stays and checkOutTime keeps judging by it.
						Date date = ftv.parse(time);
						if (sensor != null) {
							sensor.setMsTime(date.getTime());
						}
					} catch (Exception ee) {
						ee.printStackTrace();
					}
					SensorMap.put(sensorID, sensor);
					final GridLayout SensorView = (GridLayout) SensorMacMap.get(sensorID); //找出ui
					int sensorSlotID = 0;
					if (sensor != null) {
						sensorSlotID = sensor.getSlotId();
					}
					// Only a push for the sensor in slot 1 scrolls to the bottom of its device
					// row, and Scroll_locked suppresses it.
					if (sensorSlotID == 1) {
						if (!Scroll_locked) {
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.smoothScrollTo(0, 0);
									int scrollViewH = DeviceMacMap.get(DeviceMac).getBottom() - scrollView.getMeasuredHeight();
									scrollView.smoothScrollTo(0, scrollViewH);
									Log.d("WebUpdateUI","DeviceName->"+DeviceMap.get(DeviceMac).getName());
									Log.d("WebUpdateUI","移動距離->"+scrollViewH);
									Log.d("WebUpdateUI","ScrollView高度->"+scrollView.getMeasuredHeight());
								}
							});
						}
					}
					FlashHelper.getInstance().startFlick(SensorView);

					if (SensorView != null) {
						// The row turns white regardless of the device's connection state.
						SensorView.setBackgroundColor(Color.WHITE); //設定感測器顏色
						int canonicalSensorType = ((ImageViewSensorIcon) SensorView.getChildAt(0)).getCanonicalSensorType();
						TextView TV_SnsNumber = (TextView) SensorView.getChildAt(3);
						// Child 3 takes the pushed sensor name; sirens and lights then fall back
						// to AL unless it is AB.
						TV_SnsNumber.setText(SensorName);
						LinearLayout llSns_Value = (LinearLayout) SensorView.getChildAt(4);
						if (llSns_Value != null) {
							switch (canonicalSensorType) {
								case Constants.C_SENSOR_ALARM_SIREN:
								case Constants.C_SENSOR_ALARM_LIGHT:
									if (TV_SnsNumber != null) {
										if (!TV_SnsNumber.getText().toString().equals("AB")) {
											TV_SnsNumber.setText(Html.fromHtml("AL"));
										}
									}
									SensorSwitch sensorSwitch = (SensorSwitch) llSns_Value.getChildAt(0);
									if (sensorSwitch.getSensodId().equals(sensorID)) {
										String v2 = Value;
										if (v2 != null) {
											sensorSwitch.setChecked(v2.toLowerCase().equals("on") ? true : false);
										} else {
											System.err.print("updateExistDeviceListUI() controllable sensor does not have value!");
											sensorSwitch.setChecked(false);
										}
									}
									break;
								case Constants.C_SENSOR_BRIDGE:
								case Constants.C_SENSOR_SWITCH:
									SensorSwitch acR3 = (SensorSwitch) llSns_Value.getChildAt(0);
									if (acR3.getSensodId().equals(sensorID)) {
										String v = Value;
										if (v != null) {
											acR3.setChecked(v.toLowerCase().equals("on") ? true : false);
										} else {
											System.err.print("updateExistDeviceListUI() controllable sensor does not have value!");
											acR3.setChecked(false);
										}
									}
									break;
								default:
									//Value
									TextView TV_Value = (TextView) llSns_Value.getChildAt(0);
									TV_Value.setTextColor(normalDataColor); //設定value的顏色
									if (TV_Value != null) {
										// A null value leaves the old text; long values are
										// shortened to 4 + ellipsis + 2 characters, and shorter
										// ones are shown through Html.fromHtml without number
										// formatting.
										if (Value != null) {
											if (Value.length() > 8)
												TV_Value.setText(Value.substring(0, 4) + "..." + Value.substring(Value.length() - 2));
											else
												TV_Value.setText(Html.fromHtml(Value));
										}
									}
									// sensor's unit
									TextView TV_Unit = (TextView) llSns_Value.getChildAt(1);
									TV_Unit.setTextColor(normalDataColor); //設定value的顏色
									if (TV_Unit != null) {
										if (canonicalSensorType == Constants.C_SENSOR_PM || canonicalSensorType == Constants.C_SENSOR_PM1_0 || canonicalSensorType == Constants.C_SENSOR_PM25 || canonicalSensorType == Constants.C_SENSOR_PM10) {
											SpannableString ss = new SpannableString(GroupFragment.context.getResources().getString(R.string.pm_unit).trim());
											ss.setSpan(new RelativeSizeSpan(0.5f), 4 , 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
											ss.setSpan(new SuperscriptSpan(), 4 , 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
											TV_Unit.setText(ss);
										}else if(canonicalSensorType  == Constants.C_SENSOR_SHAKE)//震動感測器上標的修
										{
											SpannableString shake_ss = new SpannableString(GroupFragment.context.getResources().getString(R.string.shake_unit).trim());
											shake_ss.setSpan(new RelativeSizeSpan(0.5f), 3, 4 , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
											shake_ss.setSpan(new SuperscriptSpan(), 3 , 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
											TV_Unit.setText(shake_ss);
										}
										else {
											TV_Unit.setText(Html.fromHtml(sensor.getUnit()));
										}
									}
							}
						}
						TextView TV_LastUpdateTime = (TextView) SensorView.getChildAt(5);
						TV_LastUpdateTime.setTextColor(normalDataColor); //設定value的顏色
						if (TV_LastUpdateTime != null) {
							// The pushed time string is shown as received rather than reformatted.
							if (Value != null) {
								if (Value.trim().equals("")) {
									TV_LastUpdateTime.setText("");
								} else {
									TV_LastUpdateTime.setText(time);
								}
							}
						}

					}

				}
			}else{
				Log.d("WebUpdateUI", "Map 為空" );
			}

		} //updateExistDeviceListByWeb

		public void checkOutTime(){
			long now = System.currentTimeMillis();

			// Recolours every registered sensor row by the age of its stored time stamp, with one
			// minute as the limit. Example: a time stamp 90 seconds old gives 90000 > 60000, so
			// the value, unit and time turn grey.
			if(SensorMap != null && SensorMacMap != null) {
				Log.d("CheckOutTime", "檢查更新時間" );
				//更新此感測器
				for (Map.Entry<String, View> mt : SensorMacMap.entrySet()) {
							Sensor sensor = SensorMap.get(mt.getKey());

							final GridLayout SensorView = (GridLayout) SensorMacMap.get(mt.getKey());
							if (SensorView != null) {
								int canonicalSensorType = ((ImageViewSensorIcon) SensorView.getChildAt(0)).getCanonicalSensorType();

								boolean isOverTime = isDataOverTime(now, sensor.getMsTime());

								LinearLayout llSns_Value = (LinearLayout) SensorView.getChildAt(4);
								if (llSns_Value != null) {
									// Siren, light and switch rows have no text value to recolour;
									// their time label is still coloured below.
									switch (canonicalSensorType) {
										case Constants.C_SENSOR_ALARM_SIREN:
										case Constants.C_SENSOR_ALARM_LIGHT:
										case Constants.C_SENSOR_SWITCH:
											break;
										default:
											TextView TV_Value = (TextView) llSns_Value.getChildAt(0);
											TextView TV_Unit = (TextView) llSns_Value.getChildAt(1);
											if (TV_Unit != null) {
												if (isOverTime) {
													TV_Value.setTextColor(abnormalDataColor); //超過一分鐘顏色
													TV_Unit.setTextColor(abnormalDataColor); //超過一分鐘顏色
												} else {
													TV_Value.setTextColor(normalDataColor); //設定value的顏色
													TV_Unit.setTextColor(normalDataColor);
												}
											}
									}
								}
								TextView TV_LastUpdateTime = (TextView) SensorView.getChildAt(5);
								if (TV_LastUpdateTime != null) {
									if (isOverTime) {
										TV_LastUpdateTime.setTextColor(abnormalDataColor); //超過一分鐘顏色
									} else {
										TV_LastUpdateTime.setTextColor(normalDataColor); //設定value的顏色
									}
								}
							}
					}
				}else{
					Log.d("CheckOutTime", "Map 為空" );
				}

			} //checkOutTime

		public void updateExistDeviceStateByWeb(final String deviceID,boolean v_J ,int counterAmount){
				// The disconnected count comes from the push, not from the rows.
				amount_disconnected=counterAmount;
				fragmentWeakRef.get().getActivity().getActionBar().setSubtitle(" (總數 "+DeviceMacMap.size()+" : 斷線 "+amount_disconnected+")");

					Log.d("WebReceiver","F_J DeviceStateMAC >> "+DeviceID2MacMap.get(Integer.valueOf(deviceID)));
			// Checks the first DeviceMacMap.size() rows of the container for the one whose id
			// equals deviceID parsed as an integer, so deviceID must be numeric.
			for (int i = 0; i < DeviceMacMap.size(); i++) {
				LinearLayout Device_ROW = (LinearLayout)llGroup.getChildAt(i);
				if (Device_ROW.getId() == Integer.valueOf(deviceID))
				{
					//設備狀態圖標
					GridLayout glDevice_INFO = (GridLayout) Device_ROW.getChildAt(0);
					if (glDevice_INFO != null) {
						LinearLayout llDevice_INFO = (LinearLayout) glDevice_INFO.getChildAt(1);
						if (llDevice_INFO != null) {
							ImageView ivSignal = (ImageView) llDevice_INFO.getChildAt(0);
							// A disconnect shows the empty signal and the dark header; a reconnect
							// leaves the header to the next sensor push or refresh.
							if (!v_J) {
								ivSignal.setImageResource(R.drawable.signal_00);
								glDevice_INFO.setBackgroundColor(deviceBrokeLineColor);
							}
						}
					}
					//感測器狀態圖標
					LinearLayout llDevice_Sensors = (LinearLayout) Device_ROW.getChildAt(1);
					if (llDevice_Sensors != null) {
						Map<Integer, Sensor> sensors = DeviceMap.get(DeviceID2MacMap.get(Integer.valueOf(deviceID))).getSensors();
						if (sensors != null) {
							Iterator sensorMapIterator = sensors.keySet().iterator();
							int snsIter = 0;
							// One sensor row per entry in this device's sensor map, stepping over
							// separators; rows go grey when disconnected and white when connected.
							while (sensorMapIterator.hasNext() && snsIter < llDevice_Sensors.getChildCount()) {
								GridLayout Sensor_ROW = (GridLayout) llDevice_Sensors.getChildAt(snsIter);
								if (!v_J) {
									Sensor_ROW.setBackgroundColor(sensorBrokeLineColor);
								} else {
									Sensor_ROW.setBackgroundColor(Color.WHITE);
								}
								snsIter += 2;
							}
						}
					}

					// Scrolls to the bottom of the device row unless scrolling is locked.
					if (!Scroll_locked) {
						scrollView.post(new Runnable() {
							public void run() {
								scrollView.smoothScrollTo(0, 0);
								int scrollViewH = DeviceMacMap.get(DeviceID2MacMap.get(Integer.valueOf(deviceID))).getBottom() - scrollView.getMeasuredHeight();
								scrollView.smoothScrollTo(0, scrollViewH);
								Log.d("WebUpdateUI","DeviceName->"+DeviceMap.get(DeviceID2MacMap.get(Integer.valueOf(deviceID))).getName());
								Log.d("WebUpdateUI","移動距離->"+scrollViewH);
								Log.d("WebUpdateUI","ScrollView高度->"+scrollView.getMeasuredHeight());
							}
						});
					}

				}
			}
		}//updateExistDeviceStateByWeb


		/*
		 *	確認資料是否超過一分鐘未更新
		 */
		private boolean isDataOverTime(long now, long time_stamp) {
			// Strictly over 60000 ms: a time stamp exactly one minute old is still fresh, while
			// one 60001 ms old is stale.
			return (now - time_stamp) > 1 * 60 * 1000 ;
		}


	}

	/**
	 * Sends one sensor control command and reports nothing back to the UI.
	 */
	private static class SensorControlAsyncTask extends AsyncTask<SensorControlValue, Integer, String> {

		private SensorControlValue scv = null;
		private WeakReference<CompoundButton> buttonWeakRef;
		private SensorControlAsyncTask(CompoundButton button) {
			super();
			buttonWeakRef = new WeakReference<CompoundButton>(button);
		}

		@Override
		protected String doInBackground(SensorControlValue... v) {
			// Only the first control value is used; a call without one just logs.
			if(v.length > 0) {
				scv = v[0];
				try {
					URL url = new URL(scv.getBaseUrl()); /*sensor control*/
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setReadTimeout(15000 /* milliseconds */);
					urlConnection.setConnectTimeout(15000 /* milliseconds */);
					urlConnection.setRequestMethod("POST");
					urlConnection.setDoInput(true);
					urlConnection.setChunkedStreamingMode(0);

					// Allow Outputs
					urlConnection.setDoOutput(true);
					urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					// Send the post body
					OutputStream ous = new BufferedOutputStream(urlConnection.getOutputStream());
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(ous, "UTF-8"));
					// The body carries PRO=ControlSensor, v with the value, i with the sensor id,
					// then LK from preferences and CK; unlike the list request, CK is always
					// added.
					Uri.Builder ControlSensorListBuilder = new Uri.Builder()
					.appendQueryParameter("PRO","ControlSensor")
					.appendQueryParameter("v",scv.getValue()) /* 設定一個值去傳過去 */
					.appendQueryParameter("i",scv.getSensorId()); /* 對sensorID做設定 */
					String privateSharedPref = Constants.getInstance().getPreferencesName();
					SharedPreferences prefs = GroupFragment.context.getSharedPreferences(privateSharedPref, Context.MODE_PRIVATE);
					String old_lk_value = prefs.getString("LK", "");

					ControlSensorListBuilder.appendQueryParameter("LK",old_lk_value)
						.appendQueryParameter("CK",SecurityUtility.getInstance().getLoginCheckKey()); /*這裡加上CK的key */

					String query = ControlSensorListBuilder.build().getEncodedQuery();
					writer.write(query);
					writer.flush();
					writer.close();
					ous.close();

					urlConnection.connect();

					int responseCode = urlConnection.getResponseCode();
					LogUtility.getInstance().d("doInBackground", "http response status = " + responseCode);
					// Only statuses of 400 and above are logged; the response body is never read,
					// and the connection is closed either way.
					if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
						LogUtility.getInstance().e("doInBackground", "Failed to retrieve data, sensor id = " + scv.getSensorId());
					}
					urlConnection.disconnect();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// The result is always null.
				return null;
			}
			/* no sensor control value provided */
			LogUtility.getInstance().e("GroupFragment", " SensorControlAsyncTask::doInBackground() no sensor control value!");

			return null;
		}

		@Override
		protected void onPostExecute(String result) {

		}
	}

	/**
	 * Sets the static lock that websocket updates read before they auto-scroll.
	 */
	public void chageScrollLock(boolean Scroll_locked_value){
		Scroll_locked=Scroll_locked_value;
	}

	/**
	 * Toggles the error-only view: the alarm icon goes fully opaque while active and back to alpha
	 * 128 when off, then the last task applies or removes the filter. actionBarMenu and dlat must
	 * already exist.
	 */
	public void filterErrorSensor(){
		if (gi != null) {
			errorSensorFilter = (errorSensorFilter) ? false : true; /*是否點選了此讓感測器過瀘*/
			if (errorSensorFilter) {
				actionBarMenu.findItem(R.id.alarm_in_group).getIcon().setAlpha(255);
			} else {
				actionBarMenu.findItem(R.id.alarm_in_group).getIcon().setAlpha(128);
			}
			dlat.filteringSensorForError();
		}
	}

	/**
	 * Forwards a pushed sensor update to the last list task when a group is set.
	 */
	public void updateDeviceListByWebSocket(String sensorID,String v,double battery,double RSSI,String last_update_time,String device,String deviceName, String sensorName) { /*web更新websocket改要做設定*/
		if (gi != null) {
			dlat.updateExistDeviceListByWeb(sensorID,v,battery,RSSI,last_update_time,device,deviceName,sensorName);
		}
	}

	/**
	 * Recolours rows by data age through the last task; the caller decides how often this runs.
	 */
	public void checkDeviceTime(){
		if (gi != null) {
			dlat.checkOutTime();
		}
	}


	/**
	 * Only the exact string "true" counts as connected, and any other value is treated as
	 * disconnected.
	 */
	public void updateDeviceState(String deviceMAC_ID,String deviceState,int counterAmount_disconnected) {
		boolean deviceStateRegional = deviceState.equals("true") ? true:false;
		dlat.updateExistDeviceStateByWeb(deviceMAC_ID,deviceStateRegional,counterAmount_disconnected);
	}

}
