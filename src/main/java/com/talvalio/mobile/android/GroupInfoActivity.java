package com.talvalio.mobile.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvalio.mobile.android.data.TalvaLioGateway;
import com.talvalio.mobile.android.data.Constants;
import com.talvalio.mobile.android.data.GatewayMemory;
import com.talvalio.mobile.android.data.GatewayStorage;
import com.talvalio.mobile.android.data.HardwareInformation;
import com.talvalio.mobile.android.util.LogUtility;
import com.talvalio.mobile.android.util.SecurityUtility;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the information of a gateway group:
 * 
 * <ul>
 *     <li>Gateway version</li>
 *     <li>MAC address, IPv4 address</li>
 *     <li>GPS location</li>
 *     <li>Load average</li>
 *     <li>Memory</li>
 *     <li>Storage(multiple partitions)</li>
 * </ul>
 * 
 */
public class GroupInfoActivity extends Activity {

    /**
     * These are static so the static task can reach them. Each onCreate rebinds them to the newest
     * layout.
     */
    private static TextView tv_group_name;
    private static TextView tv_version;
    private static TextView tv_mac;
    private static TextView tv_ipv4;
    private static TextView tv_gps;
    private static TextView tv_loadaverage;
    private static TextView tv_memory;
    private static TextView tv_updatetime;
    private static LinearLayout layout_storage;
    TalvaLioGateway gi = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_info_new);
        //Get the gateway object from the intent extras
        Bundle arg = getIntent().getExtras();
        // The activity must be started with an TalvaLioGateway under "GroupInformation".
        // initContentView reads its name, so this has to come first.
        gi = (TalvaLioGateway)arg.get("GroupInformation");

        getActionBar().setIcon(R.drawable.talvalio);
        // Initialize the content view
        this.initContentView();
        // Started after the views are bound, because the task writes into them when it completes.
        this.loadGroupSettings();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                return true;
            case R.id.app_settings:
                startActivity(new Intent(this, AppSettingsActivity.class));
                return true;
            case R.id.action_logout:
                // Clearing the stored user info logs the user out. commit() writes synchronously
                // so the change is saved before the activity finishes.
                SharedPreferences prefs = getSharedPreferences(Constants.getInstance().getPreferencesName(), MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("serializedUserInfo", null);
                editor.commit();
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	
	
    /**
     * load group settings
     */
    private void loadGroupSettings(){
        //network access must not run on the main thread, so execute an async-task
        GroupInfoAsyncTask task = new GroupInfoAsyncTask(this);
        WeakReference<GroupInfoAsyncTask> tasksReference = new WeakReference<GroupInfoAsyncTask>(task);
        task.execute(gi);
    }
	
    
    /**
     * Initialize content view
     *
     */
    private void initContentView(){
    	tv_group_name = (TextView)findViewById(R.id.tv_group_name);
	    tv_version = (TextView)findViewById(R.id.tv_version);
    	tv_mac = (TextView)findViewById(R.id.tv_macIP);
    	tv_ipv4 = (TextView)findViewById(R.id.tv_IPv4);
	    tv_gps = (TextView)findViewById(R.id.tv_GPS);
    	tv_loadaverage = (TextView)findViewById(R.id.tv_loadAverage);
    	tv_memory = (TextView)findViewById(R.id.tv_memory);
        tv_updatetime = (TextView)findViewById(R.id.tv_updatetime);
    	layout_storage = (LinearLayout)findViewById(R.id.layout_storage);

		//Set the group name
        tv_group_name.setText(Html.fromHtml(gi.getDecodedName("utf-8")));
    }
	
    
    /*
	 * Private subclass that retrieves the group information from the web server, parses the JSON
	 * (JavaScript Object Notation) response and populates the user interface of the GroupInfoActivity
	 * 
	 */
    private static class GroupInfoAsyncTask extends AsyncTask<TalvaLioGateway, Integer, TalvaLioGateway>{
    	private WeakReference<GroupInfoActivity> activityWeakRef;
        private TalvaLioGateway gi = null;
        private Context context;

        
        private GroupInfoAsyncTask(GroupInfoActivity act){
            activityWeakRef = new WeakReference<GroupInfoActivity>(act);
            context = act;
        }
        
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        int cellWidth = 0;
        
        
        /*
         * Retrieves the gateway object of the group from the web server on a background thread,
         * the web server returns it in JSON(JavaScript Object Notation) format and it is parsed here
         * 
         * @param Talvalio group object
         * @return Talvalio group object 
         */
        @Override
        protected TalvaLioGateway doInBackground(TalvaLioGateway... params) {
        	TalvaLioGateway groupInfo = null;
        	HttpURLConnection conn = null;
        	if(params.length > 0){
        		gi = params[0];
        	}
        	
        	// With no argument or a null gateway, the task returns null and no UI is built.
        	if(gi == null){
        		System.err.println("GroupSettingsAsyncTask::doInBackground() no group info!");
        		return null;
        	}
        	
            try{               
            	//URL of the cloud service
                URL url = new URL(Constants.getInstance().getTalvaLioCloudUrl());
                //create a connection to the service
                conn = (HttpURLConnection) url.openConnection();
                // Each limit is 15 seconds, one for connecting and one for waiting on data. A
                // timeout ends in the catch below and yields null.
                conn.setReadTimeout(15000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                // Chunk length 0 uses the default chunk size, so the body can be streamed without
                // knowing its length first.
                conn.setChunkedStreamingMode(0);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                // The session id is sent as a cookie so the server ties this request to the
                // logged-in session.
                conn.setRequestProperty("Cookie", "JSESSIONID=" + Constants.getInstance().getSessionId());
                //output data to the connection and send to the web application
                OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                Uri.Builder uriBuilder = new Uri.Builder()
                    .appendQueryParameter("PRO", "app.SysDeviceGroupInfo")
                    .appendQueryParameter("rt", "j")
                    .appendQueryParameter("id", gi != null ? gi.getGroupId()+"" : "");

				Log.d("settingLOG","Gateway"+gi.getName()+" => " +gi.getGroupId());
                // LK falls back to an empty string when it has never been stored.
                uriBuilder.appendQueryParameter("LK", context.getSharedPreferences(Constants.getInstance().getPreferencesName(), MODE_PRIVATE).getString("LK", ""))
                    .appendQueryParameter("CK", SecurityUtility.getInstance().getLoginCheckKey());

                // The encoded query has no leading '?', e.g.
                // "PRO=app.SysDeviceGroupInfo&rt=j&id=7&LK=...&CK=...", which is the
                // form-urlencoded body the Content-Type announces.
                String query = uriBuilder.build().getEncodedQuery();
                writer.write(query);
                writer.flush();
                // The body must be completely written and closed before getResponseCode, which
                // sends the request and waits for the reply.
                writer.close();
                os.close();             
                
                // After getOutputStream has opened the connection, connect() does nothing more.
                conn.connect();
                //treat an http status of 400 or above as failure
                int status_code = conn.getResponseCode();
                LogUtility.getInstance().d("doInBackground", "http response status = " + status_code);
                // Any status of 400 or above returns null, and onPostExecute then leaves the views
                // unchanged.
                if(status_code >= HttpURLConnection.HTTP_BAD_REQUEST){
                	LogUtility.getInstance().e("doInBackground", "Failed to retrieve data, group id = "+(gi != null ? (gi.getGroupId()+"") : ""));
                	return groupInfo;
                }
                
                //Get the input stream and read the information of the group from the web service
                InputStream ins = null;
                try{
	                ins = conn.getInputStream();
	                //Get the buffer reader
	                BufferedReader reader = new BufferedReader(new InputStreamReader(ins, "UTF-8"), 4096);
	                String line;
	                StringBuilder sb = new StringBuilder();
	                while ((line=reader.readLine()) != null){
	                    // Lines are joined with no separator. JSON can only break lines between
	                    // tokens, so trimming and joining keeps the document parseable.
	                    sb.append(line.trim());
	                }
					Log.d("settingLOG","sb => " + sb.toString());
                    groupInfo = parseJsonResponse(sb.toString());
                }
                catch(IOException ie){
                	ie.printStackTrace();
                }
                finally{
                	if(ins != null)
                		ins.close();
                }
            }
            catch(Exception e){
            	e.printStackTrace();
            }
            finally{
            	if(conn != null)
            		conn.disconnect();
            }
            
            return groupInfo;    // the object returned from here is passed to onPostExecute()
        }

        // The system calls this to perform work in the UI thread and delivers
        // the result from doInBackground()
        @Override
        protected void onPostExecute(TalvaLioGateway groupInfo) {

            // The task can finish after the activity is gone. The weak reference lets it check for
            // that here and drop the result rather than touch a dead window.
            if(activityWeakRef.get() != null){
                DisplayMetrics outMetrics = new DisplayMetrics ();
                Display display = activityWeakRef.get().getWindowManager().getDefaultDisplay();
                display.getMetrics(outMetrics);
                // For example, a 1080-pixel-wide display gives 1056.
                cellWidth = outMetrics.widthPixels - 24;
                gi.getGroupId();
                if(groupInfo != null)
                    createGroupInformationUI(groupInfo);
            }
        }
        
        
        /**
         * Create the group information user interface by populating the content view
         * 
         * @param gi - TalvaLioGateway object
         */
        private void createGroupInformationUI(TalvaLioGateway gi){
            Resources res = activityWeakRef.get().getResources();
            if(gi.getVersion() != null)
		    	tv_version.setText(Html.fromHtml(gi.getVersion()));

            if(gi.getIpMacAddress() != null)
		    	tv_mac.setText(Html.fromHtml((gi.getIpMacAddress()).toUpperCase()));
            if(gi.getIpAddress() != null)
		    	tv_ipv4.setText(Html.fromHtml(gi.getIpAddress()));

            if(gi.getLocationE() != null && gi.getLocationN() != null){
		    	// For example, 121.5 and 25.03 show as "E:121.5" on one line and "N:25.03" on the
		    	// next.
		    	String gps = "E:" + gi.getLocationE() + "\nN:" + gi.getLocationN();
	            tv_gps.setText(gps);
            }
	        
	        HardwareInformation gw_perform = gi.getHardwareInformation();
	        if(gw_perform != null){
		        // The double becomes its decimal text, e.g. 0.5 shows as "0.5".
		        String loadAverage = gw_perform.getLoadAverage() + "";
		        tv_loadaverage.setText(loadAverage);
		        GatewayMemory memory = gw_perform.getMemoryInfo();
		        if(memory != null){
		        	// The values are the strings from the response with "MB" appended, e.g. Total
		        	// "512" shows as the title followed by "512MB".
		        	String mem_str = 
		        		res.getString(R.string.title_memory_total) + memory.getTotal() + "MB\r\n" + 
		        		res.getString(R.string.title_memory_used) + memory.getUsed() + "MB\r\n" + 
		        		res.getString(R.string.title_memory_free) + memory.getFree() + "MB";
		        	tv_memory.setText(mem_str);
		        }
		        //get the layout inflater to dynamically create a child view for every storage
		        LayoutInflater inflater = LayoutInflater.from(context);
		        //here we should populate the storage list
		        List<GatewayStorage> stList = gw_perform.getStorageInfolist();
		        if(stList != null){
		            //create and add every storage information into the UI(User Interface)
		            for(GatewayStorage storage : stList){
		            	//inflate a new storage view element defined in view_storage.xml
		            	View view_storage = inflater.inflate(R.layout.view_storage, null);
                        TextView tv_path = (TextView) view_storage.findViewById(R.id.tv_path);
                        TextView tv_storage = (TextView) view_storage.findViewById(R.id.tv_storage);
                        tv_path.setText(storage.getMountPoint());
			            // The used size is followed by the percentage in brackets, e.g. "2G(40%)".
			            String st = res.getString(R.string.title_storage_total) + storage.getSizeTotal() + "\r\n" + 
                                res.getString(R.string.title_storage_used) + storage.getSizeUsed() + "(" + storage.getPercentageUsed() + ")\r\n" + 
                                res.getString(R.string.title_storage_free) + storage.getSizeAvailable();
                        tv_storage.setText(st);

                        // Each row is appended after any rows the layout already holds.
                        layout_storage.addView(view_storage);
		            }
		        }
	        }
            if(gi.getStrLastUpdateTime() != null)
                tv_updatetime.setText(Html.fromHtml(gi.getStrLastUpdateTime()));
        }
    	
	    
	    /**
	     * Parse the JSON response body and populate the TalvaLioGateway(Java Object) from the
	     * "GroupInformation" object; load average, memory and storage are read from that object as well
	     * 
	     * @param response - JSON response body from the web server
	     * @return Talvalio Group object
	     */
	    private TalvaLioGateway parseJsonResponse(String response){
	    	// A fresh object, separate from the gateway that was passed in. Only what the response
	    	// supplies is set on it.
	    	TalvaLioGateway gi = new TalvaLioGateway();
	    	try{
	            JSONObject jRoot = new JSONObject(response);	            
	            // Without a "GroupInformation" object, every field of the returned gateway stays
	            // unset.
	            JSONObject jGroupInfo = jRoot.getJSONObject("GroupInformation");
	            //Get the id of the group
	            int group_id = jGroupInfo.getInt("Id");
	            gi.setGroupId(group_id);
	            //Retrieve the name of the group from the JSON 
		        String name = jGroupInfo.getString("Name");
		        gi.setName(name);
		      //Retrieve the MAC Address
		        String mac = jGroupInfo.getString("MACAddress");
		        gi.setIpMacAddress(mac);
		      //Retrieve the IPv4 Address
		        String ipv4 = jGroupInfo.getString("IPv4Address");
		        gi.setIpAddress(ipv4);
		      //Retrieve the version of the component version
		        String version = jGroupInfo.get("Version").toString();
		        gi.setVersion(version);
		      //Retrieve the location E and N
		        gi.setLocationE(jGroupInfo.getDouble("LocationE"));
		        gi.setLocationN(jGroupInfo.getDouble("LocationN"));
		        //Retrieve the latest updated time
		        Long latestUpdated = jGroupInfo.getLong("LatestUpdateTime");
		        gi.setLatestUpdateTime(latestUpdated);
		        //Retrieve the latest updated time string
		        String strLastUpdate = jGroupInfo.getString("LatestUpdateTimeString");
		        gi.setStrLastUpdateTime(strLastUpdate);
		        //Retrieve the hardware information, including load average, memory and storage information
		        gi.setHardwareInformation(this.getHardwareInformation(jGroupInfo));
	    	}
	    	catch(Exception e){
	    		e.printStackTrace();

		    	Log.d("settingLog","Json decode error\n" + "Error"+e.toString());
            }
	    	// Always returns an object, even when parsing stops partway. Fields read before the
	    	// failing key keep their values and later ones stay as the new object left them, so
	    	// the UI null checks below are what keep a partial response from crashing it.
	    	return gi;
	    }
	    
	    
	    /**
	     * Create Hardware Information from the hardware(gateway) object in JSONObject format
	     *
	     * @param gwjson - JSONObject from the gateway information
	     * @return HardwareInformation object
	     * @throws JSONException - exception thrown from the JSON object     
	     */
	    private HardwareInformation getHardwareInformation(JSONObject gwjson) throws JSONException{
	    	HardwareInformation hi = new HardwareInformation();
	    	//Retrieve the load average from the hardware object
	    	hi.setLoadAverage(gwjson.getDouble("LoadAverage"));
	    	//Retrieve the memory object
	    	GatewayMemory memInfo = new GatewayMemory();
	    	// Memory is required: if it is missing, the JSONException skips storage and the whole
	    	// hardware object too.
	    	JSONObject jMemory = gwjson.getJSONObject("Memory");
	    	memInfo.setTotal(jMemory.getString("Total"));
	    	memInfo.setUsed(jMemory.getString("Used"));
	    	memInfo.setFree(jMemory.getString("Free"));
	    	hi.setMemoryInfo(memInfo);
	    	//retrieve the storage array from the hardware info
	    	JSONArray stArray = gwjson.getJSONArray("Storage");
	    		//populate the storage information list
	    		List<GatewayStorage> storageList = new ArrayList<GatewayStorage>();
                //the last element of the storage array is skipped
	    		for(int i = 0; i < stArray.length()-1; i++){
                    Log.d("settingLog","start i=>"+i);
	    			// getJSONObject throws if an element is not an object. That aborts the whole
	    			// hardware block and leaves the gateway without hardware information. An empty
	    			// array gives length()-1 = -1, so the loop does not run.
	    			JSONObject jStorage = stArray.getJSONObject(i);
                    Log.d("settingLog","end  i=>"+i);
	    			GatewayStorage storage = new GatewayStorage();
	    			storage.setMountPoint(jStorage.getString("FileSystem"));
	    			storage.setSizeTotal(jStorage.getString("TotalSize"));
	    			storage.setSizeUsed(jStorage.getString("Used"));
	    			storage.setSizeAvailable(jStorage.getString("Available"));
	    			storage.setPercentageUsed(jStorage.getString("UsedPercentage"));
	    			storageList.add(storage);
	    		}
	    		hi.setStorageInfolist(storageList);
	    	return hi;
	    }
    }
}
