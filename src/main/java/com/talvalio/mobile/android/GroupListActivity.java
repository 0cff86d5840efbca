/*
 * Shows the signed-in user's sensor groups in a navigation drawer and displays the selected
 * group's devices in a GroupFragment. getLastGroupList posts the stored login values to the cloud
 * on a worker thread and parses the reply into the shared user information. It then rebuilds the
 * drawer on the main thread, selects a group and starts a self-reposting refresh chain. selectItem
 * swaps in a new fragment and records the group's id and MAC address, which websocketReceiver uses
 * to route websocket broadcasts to the fragment, the drawer and the shared user information.
 * Lifecycle callbacks pause the refresh chain and GPS updates, close the websocket and re-register
 * the receiver; the options menu handles GPS editing, group screens, scroll lock, logout and
 * manual refresh.
 */
package com.talvalio.mobile.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.talvalio.mobile.android.adapter.DrawerListAdapter;
import com.talvalio.mobile.android.adapter.GroupListAdapter;
import com.talvalio.mobile.android.common.CommonActivity;
import com.talvalio.mobile.android.data.AppSettings;
import com.talvalio.mobile.android.data.TalvaLioGateway;
import com.talvalio.mobile.android.data.Constants;
import com.talvalio.mobile.android.data.DrawerItemAccount;
import com.talvalio.mobile.android.data.DrawerItemGroup;
import com.talvalio.mobile.android.data.IFDrawerItem;
import com.talvalio.mobile.android.data.UserInformation;
import com.talvalio.mobile.android.util.GroupComparator;
import com.talvalio.mobile.android.util.LogUtility;
import com.talvalio.mobile.android.util.SecurityUtility;
import com.talvalio.mobile.android.util.SerializationUtility;
import com.talvalio.mobile.android.view.GroupFragment;
import com.talvalio.mobile.android.websocket.MyWebSocketListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupListActivity extends CommonActivity {

   /**
    * Static, so its value outlives this activity instance. It is toggled by the lock menu item,
    * forced to true when another screen asked for a specific group, and always pushed into the
    * current GroupFragment through chageScrollLock.
    */
   public static boolean Scroll_Lock;
   private DrawerLayout mDrawerLayout;
   private ListView mDrawerList;
   private ActionBarDrawerToggle mDrawerToggle;
   private UserInformation _userInformation;
   private DrawerListAdapter drawerListAdapter;
   /**
    * Index 0 is always the account header, and index i + 1 holds group i of the user's group list.
    * A drawer position minus one is therefore an index into that list.
    */
   private IFDrawerItem[] drawerItems;
   private GroupListAdapter groupListAdapter;
   /**
    * The GroupFragment on screen. It is null before the first group is selected and after back,
    * logout or the end of the refresh chain; several menu actions cast it without checking.
    */
   private Fragment fragment;
   private IntentFilter itFliter;
   /**
    * -1 means nothing has been selected yet, so the first selectItem call always builds a fragment
    * instead of refreshing one.
    */
   private int selectedPosition = -1;
   private CharSequence mTitle;
   /**
    * Both fields are static and are replaced together by changeWebSocket; onStop closes the
    * listener.
    */
   private static OkHttpClient client;
   private static MyWebSocketListener webSocketListener;
   /**
    * Holds the most recent progress dialog only; a second load overwrites it, so each load also
    * keeps its own reference.
    */
   private Dialog dialog_Lastgroup;
   private AlertDialog.Builder dialog_gps;
   
   //GPS
   private LocationManager locationManager;
   /**
    * Last known GPS fix, set by get_location; both become 0 when there is no fix.
    */
   private double lat1;
   private double long1;
   /**
    * Views of the GPS dialog; null until openGpsSettingDialog runs. The location listener writes
    * longitude into the E view and latitude into the N view.
    */
   private TextView tv_gpsE;
   private TextView tv_gpsN;


   /**
    * Created on the main thread with the activity, so everything posted to it runs on the UI
    * thread. refreshGroup sets it to null when the chain ends after quit.
    */
   Handler handler = new Handler();
   /**
    * The current step of the refresh chain; refreshGroup reposts this same object after each
    * interval.
    */
   Runnable runnable;
   /**
    * Broadcast action and extra names that the websocket receiver filters and reads.
    */
   public static String msg_action = "WebSocket_MSG_ACTION";
   public static String msg_extra = "WebSocket_MSG_EXTRA";
   public static String webfail_action = "WebSocket_FAIL_ACTION";
   
   /**
    * While true, refreshGroup skips the device-time check but still reschedules itself; only quit
    * ends the chain.
    */
   private boolean stopRunnable = false;
   private boolean quit = false;
   /**
    * MAC address of the selected group, used to reconnect the websocket when a failure broadcast
    * arrives.
    */
   private String now_macAdress = "";

   /**
    * Filled by the load thread and read on the main thread, hence a concurrent map.
    */
   private ConcurrentHashMap<Integer, Integer> selectIDHashMap = new ConcurrentHashMap<>();
   /**
    * Id of the group shown, 0 before any selection; f_j and f_s messages compare against it.
    */
   private int now_groupID = 0;
   

   /**
    * 收到websocket訊息後執行
    */
   private BroadcastReceiver websocketReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
         // Only message broadcasts are parsed here; failure broadcasts fall through to the
         // reconnect branch at the end.
         if (intent.getAction() != null && intent.getAction().equals(msg_action)) {
            String onMessage;
            String tempRawData;
            onMessage = intent.getStringExtra(msg_extra);
            // The message must end in f_ plus one lowercase letter, then parenthesised arguments,
            // then a semicolon. find() allows text before it. For example "f_s(12,'Lab');" gives
            // group 1 "f_s" and group 2 "12,'Lab'".
            Pattern pattern = Pattern.compile("(f_[a-z])\\((.+?)\\)\\;$");
            Matcher matcher = pattern.matcher(onMessage);
            // 不符合格式的訊息不處理
            if (!matcher.find()) {
               return;
            }
            // f_g carries a device reading. Quoted fields have their single quotes turned into
            // spaces and trimmed, so "'AB'" becomes "AB".
            if ("f_g".equals(matcher.group(1))) {
               tempRawData = matcher.group(2);
               String[] dataArray = tempRawData.split(",");
               // Index 14 is the highest field read, so any message with 14 or fewer fields is
               // dropped.
               if (dataArray.length <= 14) {
                  return;
               }
               Log.d("WebReceiver", "dataArray = [" + tempRawData + "]");
               Log.d("WebReceiver", "dataArray length = [" + dataArray.length + "]");
               Log.d("WebReceiver", "Mac+Slot = [" + dataArray[1].replace("'", " ").trim() + "]");
               String mac_slot = dataArray[1].replace("'", " ").trim();

               Log.d("WebReceiver", "value = " + dataArray[4].replace("'", " ").trim());
               String value = dataArray[4].replace("'", " ").trim();

               Log.d("WebReceiver", "batteryLevel = [" + dataArray[7].replace("'", " ").trim() + "]");
               // Battery level and RSSI are only trimmed, not stripped of quotes, so they must
               // arrive as plain numbers for Double.valueOf.
               double batteryLevel = Double.valueOf(dataArray[7].trim());

               Log.d("WebReceiver", "rssi = [" + dataArray[10].replace("'", " ").trim() + "]");
               double rssi = Double.valueOf(dataArray[10].trim());

               Log.d("WebReceiver", "Time = [" + dataArray[11].replace("'", " ").trim() + "]");
               String time = dataArray[11].replace("'", " ").trim();

               Log.d("WebReceiver", "DeviceMac = [" + mac_slot.substring(0, mac_slot.length() - 4) + "]");
               // Drops the last four characters of the MAC+slot field, for example "ABCDEF0001"
               // becomes "ABCDEF". The field needs at least four characters.
               String deviceMac = mac_slot.substring(0, mac_slot.length() - 4).trim();

               Log.d("WebReceiver", "dataArray[13] = [" + dataArray[13] + "]");
               Log.d("WebReceiver", "deviceName = [" + dataArray[13].replace("'", " ").trim() + "]");
               String deviceName = dataArray[13].replace("'", " ").trim();

               Log.d("WebReceiver", "dataArray[14] = [" + dataArray[14] + "]");
               Log.d("WebReceiver", "sensorName = [" + dataArray[14].replace("'", " ").trim() + "]");
               String sensorName = dataArray[14].replace("'", " ").trim();

               // The cast and call sit in the try so that a missing fragment or one of another
               // type is logged instead of ending the receiver.
               try {
                  ((GroupFragment) fragment).updateDeviceListByWebSocket(mac_slot, value, batteryLevel, rssi, time, deviceMac, deviceName, sensorName);
               } catch (Exception e) {
                  Log.d("WebReceiver", "Wesocket Error >>" + e.toString());
               }
            }
            else if ("f_o".equals(matcher.group(1))) {
               Log.d("WebReceiver", "F_O訊息");
               tempRawData = matcher.group(2);
               String[] dataArray = tempRawData.split(",");

               Log.d("WebReceiver", "F_O" + " dataArray = [" + tempRawData + "]");
               Log.d("WebReceiver", "F_O" + " dataArray length = [" + dataArray.length + "]");
               if (dataArray.length < 7) {
                  return;
               }
               final int groupID = Integer.parseInt(dataArray[0].trim());
               final String state = dataArray[1].replace("'", " ").trim();
               final String name = dataArray[2].replace("'", " ").trim();
               final double locationN = Double.parseDouble(dataArray[4]);
               final double locationE = Double.parseDouble(dataArray[5]);
               final int gwType = Integer.parseInt(dataArray[6].trim());

               // Runs on the handler after onReceive returns; it touches the drawer adapter and
               // may start a reload that shows a dialog.
               handler.post(new Runnable() {

                  @Override
                  public void run() {
                     // An unknown group id means the local list is stale, so the whole list is
                     // reloaded from the cloud instead of being patched.
                     boolean groupIsExist = checkGroupExist(groupID);
                     Log.d("ggggg", "F_O groupIsExist>>" + groupID + "/" + groupIsExist);
                     if (groupIsExist) {
                        // The state is the gateway's connection state. Any state other than the
                        // exact string "true" counts as disconnected.
                        drawerListAdapter.updateGroupState(groupID, state.equals("true"));

                        // Patches every gateway with the matching id in place, then stores the
                        // list in Constants so other screens read the new name, location and type.
                        List<TalvaLioGateway> gateway_list = _userInformation.getGroupList();

                        for (TalvaLioGateway gw : gateway_list) {
                           if (gw.getGroupId() == groupID) {
                              Log.d("WebReceiver", "F_O 更新GW >> " + gw.getDecodedName("utf-8"));
                              gw.setName(name);
                              gw.setLocationN(locationN);
                              gw.setLocationE(locationE);
                              gw.setType(gwType);
                           }
                        }
                        _userInformation.setGroupList(gateway_list);

                        Constants.getInstance().setUserInformation(_userInformation);
                     } else {
                        getLastGroupList();
                     }
                  }
               });
            }
            else if ("f_j".equals(matcher.group(1))) {
               // f_j reports a device state. Fields: 0 device id, 1 state, 2 a value with a slash,
               // 3 group id. Only the part after the slash is kept, so "'3/5'" gives 5.
               final String state;
               final int amount_disconnected;
               final String deviceID;
               final int groupID;

               tempRawData = matcher.group(2);  // 濾得資料欄位

               String[] dataArray = tempRawData.split(",");

               Log.d("WebReceiver", "F_J" + " dataArray = [" + tempRawData + "]");
               Log.d("WebReceiver", "F_J" + " dataArray length = [" + dataArray.length + "]");
               if (dataArray.length < 4) {
                  return;
               }

               deviceID = dataArray[0].trim();
               state = dataArray[1].replace("'", " ").trim();

               amount_disconnected = Integer.parseInt(dataArray[2].replace("'", " ").trim().split("/")[1]);
               // The group id is parsed without trimming, so this field must not carry surrounding
               // spaces.
               groupID = Integer.parseInt(dataArray[3]);

               Log.d("WebReceiver", "F_J deviceID = [" + deviceID + "]");
               Log.d("WebReceiver", "F_J state = [" + state + "]");
               Log.d("WebReceiver", "F_J amount_disconnected = [" + amount_disconnected + "]");
               Log.d("WebReceiver", "F_J groupID = [" + groupID + "]");

               try {
                  // Device updates for groups other than the one on screen are ignored.
                  if (groupID == now_groupID) {
                     ((GroupFragment) fragment).updateDeviceState(deviceID, state, amount_disconnected);
                  }
               } catch (Exception e) {
                  Log.d("WebReceiver", "Wesocket Error >>" + e.toString());
               }
            }
            else if ("f_s".equals(matcher.group(1))) {
               String[] dataArray;
               int groupID;
               String groupName;
               tempRawData = matcher.group(2);
               dataArray = tempRawData.split(",");

               Log.d("WebReceiver", "F_S" + " dataArray = [" + tempRawData + "]");
               Log.d("WebReceiver", "F_S" + " dataArray length = [" + dataArray.length + "]");
               if (dataArray.length < 2) {
                  return;
               }
               groupID = Integer.parseInt(dataArray[0]);// groupID
               groupName = dataArray[1].replace("'", " ").trim();
               final int grouid = groupID;
               final String name = groupName;
               handler.post(new Runnable() {

                  @Override
                  public void run() {
                     /**
                      * 當群組名稱變動時，若在目前使用群組則更新title, ListView群組名, 與使用者資訊
                      */
                     if (grouid == now_groupID) {
                        // The title changes only for the group on screen, but the drawer label and
                        // the shared group list change for any group.
                        setTitle(name);
                     }
                     drawerListAdapter.updateGroupName(grouid, name);

                     UserInformation userInfo = (UserInformation) Constants.getInstance().getUserInformation();

                     List<TalvaLioGateway> gateway_list = userInfo.getGroupList();

                     for (TalvaLioGateway gw : gateway_list) {
                        if (gw.getGroupId() == grouid) {
                           gw.setName(name);
                        }
                     }

                     userInfo.setGroupList(gateway_list);

                     Constants.getInstance().setUserInformation(userInfo);
                  }
               });

            }
         }
         else if (intent.getAction() != null && intent.getAction().equals(webfail_action)) {
            // A failure broadcast reconnects to the current group's websocket with a fresh client
            // and listener.
            changeWebSocket(now_macAdress, GroupListActivity.this);
         }

      }
   };
   
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      Log.d("SSSSS", " App is onCreate!");
      setContentView(R.layout.activity_group_list);
      /**
       * 註冊Webscoket的廣播接收器。
       */
      itFliter = new IntentFilter(msg_action);
      itFliter.addAction(webfail_action);
      // Registered as not exported, so it only receives broadcasts sent within the app. It is
      // registered before the first load so that messages arriving during the load are caught.
      ContextCompat.registerReceiver(this, websocketReceiver, itFliter, ContextCompat.RECEIVER_NOT_EXPORTED);

      // The singleton can be empty, for example after the process is recreated, which is why the
      // saved copy is restored below.
      _userInformation = (UserInformation) Constants.getInstance().getUserInformation();

      Log.d("nnnnn", "_userInformation>>" + _userInformation);
      

      SharedPreferences prefs = getSharedPreferences(Constants.getInstance().getPreferencesName(), Context.MODE_PRIVATE);
      // A demoMode of 1 selects the demo host pair; any other value selects the main pair. The
      // HTTP host and the websocket prefix are always set together and before the first load.
      int demoMode = prefs.getInt("demoMode", 0);

      if (demoMode == 1)
      {
         Constants.getInstance().setHostAddress("demo.sensorhub.example");
         Constants.getInstance().setWS_HOST_ADDRESS("wss://demo.sensorhub.example/wsc?gw=");
      }
      else
      {
         Constants.getInstance().setHostAddress("www.sensorhub.example");
         Constants.getInstance().setWS_HOST_ADDRESS("wss://www.sensorhub.example/wsc?gw=");
      }

      // Restores the user information from the serialized string saved in preferences and puts it
      // back into the singleton for other screens.
      if (_userInformation == null) {
         String serializedUserInfoStr = prefs.getString("serializedUserInfo", null);
         _userInformation = (UserInformation) SerializationUtility.getInstance().stringToObject(serializedUserInfoStr);
         Constants.getInstance().setUserInformation(_userInformation);
      }

      /**
       * 取得手機的firebase token
       */
      FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
         @Override
         public void onComplete(Task<InstanceIdResult> task) {
            if (!task.isSuccessful()) {
               return;
            }

            // Get the token
            if (task.getResult() == null) {
               return;
            }
            String token = task.getResult().getToken();
            Constants.getInstance().setToken(token);
            Log.i("SSSSS", "確認Token " + token);
         }
      });

      /**
       * 取得使用者所有群組
       */
      Log.d("doInBackground", "開始取得LastGroupList");
      // The load's UI work is posted to the main handler and so runs only after onCreate returns.
      // By then mDrawerList, found below, is already set.
      getLastGroupList();
      
      // Saved so the drawer callbacks can restore the title when the drawer opens or closes.
      mTitle = getTitle();
      /*************** 底下為設定左側功能列相關 ****************/
      mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
      mDrawerList = (ListView) findViewById(R.id.left_drawer);
      
      if (getActionBar() != null) {
         getActionBar().setDisplayHomeAsUpEnabled(true);
         getActionBar().setHomeButtonEnabled(true);
      }
      
      /**
       * 設定側邊群組列，並加入監聽時間
       */
      // ActionBarDrawerToggle ties together the the proper interactions
      // between the sliding drawer and the action bar app icon
      mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
            R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
         @Override
         public void onDrawerClosed(View view) {
            if (getActionBar() != null)
               getActionBar().setTitle(mTitle);
            invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
         }
         
         @Override
         public void onDrawerOpened(View drawerView) {
            if (getActionBar() != null)
               getActionBar().setTitle(mTitle);
            invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
         }
      };
      mDrawerLayout.setDrawerListener(mDrawerToggle);
      
      /**
       * 設置獲取GPS權限
       */
      if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
         ActivityCompat.requestPermissions(this,
               new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION }, 1);
      } else {
         get_location();
      }  
      
   }
      
      /**
       * 連接APT-BEE_Cloud取得LastGroupList
       */
      private void getLastGroupList() {
         // The dialog cannot be cancelled by the user. It is dismissed in the posted block, which
         // runs on success and on failure, because every network error is caught above it. Each
         // load dismisses its own dialog, so overlapping loads leave none on screen.
         dialog_Lastgroup = ProgressDialog.show(this, null, "群組資料更新中...", true, false);
         // The posted block below dismisses this local reference. A later call that overwrites the
         // field cannot make this load dismiss the wrong dialog.
         final Dialog dialog = dialog_Lastgroup;
         new Thread(new Runnable() {

            @Override
            public void run() {
               // The list as it was when the load started is handed to the parser.
               List<TalvaLioGateway> aptbeegateway = _userInformation.getGroupList();
               InputStream is = null;
               HttpURLConnection conn = null;
               try {
                  conn = (HttpURLConnection) new URL(Constants.getInstance().getTalvaLioCloudUrl()).openConnection();
                  // Eight-second limits on connecting and reading. Any timeout is caught below,
                  // leaving the previous list in place.
                  conn.setReadTimeout(8000 /* milliseconds */);
                  conn.setConnectTimeout(8000 /* milliseconds */);
                  conn.setRequestMethod("POST");
                  conn.setDoInput(true);
                  // Chunk length 0 selects the default chunk size, so the form body is streamed
                  // without a known length.
                  conn.setChunkedStreamingMode(0);
                  conn.setDoOutput(true);
                  conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                  Log.d("doInBackground", "JSESSIONID => " + (Constants.getInstance().getSessionId() != null ? "***" : "null"));

                  SharedPreferences settings = getSharedPreferences(Constants.getInstance().getPreferencesName(), Context.MODE_PRIVATE);
                  // Read from preferences with an empty default and always sent; CK is added only
                  // when Constants holds a keep-login key.
                  String LK = settings.getString("LK", "");
                  Log.d("doInBackground", "LK => " + (LK.isEmpty() ? "" : "***"));

                  OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                  BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                  Uri.Builder DeviceListBuilder = new Uri.Builder().appendQueryParameter("PRO", "apiJ.GetGroupList");

                  DeviceListBuilder.appendQueryParameter("LK", LK);

                  if (Constants.getInstance().getKeepLoginKey() != null) {
                     DeviceListBuilder.appendQueryParameter("CK", SecurityUtility.getInstance().getLoginCheckKey());
                  }
                  // The form body is the URL-encoded query built above, matching the declared
                  // content type.
                  String query = DeviceListBuilder.build().getEncodedQuery();
                  writer.write(query);
                  writer.flush();
                  writer.close();
                  os.close();
                  Log.d("doInBackground", "Connect URL =>" + conn.getURL().toString());
                  conn.connect();
                  final int response = conn.getResponseCode();
                  LogUtility.getInstance().d("doInBackground", "http response status = " + response);
                  // Any status below 400 counts as success, 3xx included. Lines are trimmed and
                  // joined without separators, so the line breaks in the reply are dropped before
                  // JSON parsing.
                  if (response < HttpURLConnection.HTTP_BAD_REQUEST) {
                     try {
                        is = conn.getInputStream();

                        final BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8), 4 * 1024);
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                           sb.append(line.trim());
                        }
                        LogUtility.getInstance().d("doInBackground", "lastGroupList sb = " + sb.toString());
                        String jsonResult = sb.toString();
                        List<TalvaLioGateway> groupList = jsonParseResponse(aptbeegateway, jsonResult);
                        // The list is replaced only after a full parse succeeds. Any failure keeps
                        // the previous list, and the drawer below is rebuilt from it either way.
                        _userInformation.setGroupList(groupList);
                        Constants.getInstance().setUserInformation(_userInformation);
                     } catch (final IOException e) {
                        e.printStackTrace();
                        LogUtility.getInstance().d("doInBackground", "IOException => " + e.toString());
                     } catch (final Exception e) {
                        e.printStackTrace();
                        LogUtility.getInstance().d("doInBackground", "Exception => " + e.toString());
                     } finally {
                        if (is != null) {
                           try {
                              is.close();
                           } catch (Exception e) {
                              e.printStackTrace();
                           }
                        }
                     }

                  } else {
                     LogUtility.getInstance().e("doInBackground", "Failed to getLastGroupList ");
                  }
               } catch (final Exception e) {
                  e.printStackTrace();
                  LogUtility.getInstance().d("doInBackground", "ERROR => " + e.toString());
               }

               /*********** 更新群組至左側功能列 ****************/
               drawerItems = new IFDrawerItem[_userInformation.getGroupList().size() + 1];
               DrawerItemAccount drawerItemAccount = new DrawerItemAccount();
               drawerItemAccount.setLabel(_userInformation.getAccount());
               drawerItems[0] = drawerItemAccount;

               Log.d("doInBackground", "取得GroupList");

               List<TalvaLioGateway> groupList = _userInformation.getGroupList();
               // Maps each group id to its drawer position. It is cleared first so ids of removed
               // groups do not point at stale positions.
               selectIDHashMap.clear();
               for (int i = 0; i < groupList.size(); i++) {
                  TalvaLioGateway talvaLioGateway = groupList.get(i);
                  selectIDHashMap.put(talvaLioGateway.getGroupId(), i + 1);
                  DrawerItemGroup drawerItemGroup = new DrawerItemGroup();
                  
                  drawerItemGroup.setId(talvaLioGateway.getGroupId());
                  drawerItemGroup.setLabel(talvaLioGateway.getDecodedName("utf-8"));
                  drawerItemGroup.setEnabled(true);
                  drawerItems[i + 1] = drawerItemGroup;
               }
               // Adapter, listener and selection changes must run on the UI thread, so they are
               // posted to the main handler.
               handler.post(new Runnable() {

                  @Override
                  public void run() {
                     drawerListAdapter = new DrawerListAdapter(GroupListActivity.this, drawerItems);
                     mDrawerList.setAdapter(drawerListAdapter);

                     mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
                     dialog.dismiss();
                     try {
                        // Blocks the main thread for half a second after the dialog closes and
                        // before a group is selected.
                        Thread.sleep(500);
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                     if (_userInformation != null && drawerItems.length > 1) {
                        // Position 1 is the first group, just after the account header. An
                        // account without groups has only the header.
                        selectItem(1);
                     }
                     /*** 利用Runnable實作同時更新資訊 ***/
                     // A reload replaces the chain of the previous load instead of adding one.
                     // The handler is gone once the chain has ended after quit.
                     if (handler != null) {
                        handler.removeCallbacks(runnable);
                     }
                     // The new step runs refreshGroup at once; refreshGroup then reposts this same
                     // object after each interval, which forms the chain.
                     runnable = new Runnable() {

                        @Override
                        public void run() {
                           refreshGroup();
                        }
                     };

                     runnable.run();
                     
                     /**
                      * 取得指定群組(從其他介面指定切換)
                      */
                     Log.d("SSSSS", "Get Last GroupList");
                     // Another screen can store a group id in Constants. When that id is in the
                     // fresh list, scroll lock is switched on and that group replaces the default
                     // first group.
                     int g = Constants.getInstance().getGroupID();
                     String d = Constants.getInstance().getDeviceMac();
                     Log.d("SSSSS", "GroupList g=>" + g);
                     Log.d("SSSSS", "GroupList d=>" + d);
                     if (g != 0 && selectIDHashMap.containsKey(g)) //是否有指定群組
                     {
                        Scroll_Lock = true;
                        ((GroupFragment) fragment).chageScrollLock(Scroll_Lock);
                        int post = selectIDHashMap.get(g);
                        selectItem(post);
                     }
                  }
               });
            }
         }).start();
         
      } 
      
     

      /**
       * Each entry of the GroupList array must have Id, Name, Disconnected, MacAddress, TypeId,
       * Latitude and Longitude. A missing key throws a JSONException, and the caller then keeps
       * the old list. An empty array yields an empty list, which leaves the drawer with only the
       * header. The result is ordered by GroupComparator.
       */
      private List<TalvaLioGateway> jsonParseResponse(List<TalvaLioGateway> aptbeegateway, String jsonResult) throws Exception {
         JSONObject jsonObject = new JSONObject(jsonResult);
         JSONArray groupArray = jsonObject.getJSONArray("GroupList");

         List<TalvaLioGateway> groupList = new ArrayList<>();
         for (int i = 0; i < groupArray.length(); i++) {
            JSONObject group = groupArray.getJSONObject(i);

            TalvaLioGateway talvaLioGateway = new TalvaLioGateway();
            talvaLioGateway.setGroupId(group.getInt("Id"));
            talvaLioGateway.setName(group.getString("Name"));
            talvaLioGateway.setIsDisconnected(group.getInt("Disconnected"));
            talvaLioGateway.setIpMacAddress(group.getString("MacAddress"));
            talvaLioGateway.setType(group.getInt("TypeId"));
            talvaLioGateway.setLocationN(group.getDouble("Latitude"));
            talvaLioGateway.setLocationE(group.getDouble("Longitude"));

            groupList.add(talvaLioGateway);
         }
         Collections.sort(groupList, new GroupComparator());

         return groupList;
      }
      
      
      @Override
      public boolean onKeyDown(int keyCode, KeyEvent event) {
         LogUtility.getInstance().e("GroupListActivity", " Some key is pressed " + keyCode);

         // Back ends the refresh chain. A step already posted still runs once, sees quit and
         // clears the handler. The code then opens the home screen and finishes this activity. The
         // key is still passed on to super.
         if (keyCode == KeyEvent.KEYCODE_BACK) {
            stopRunnable = true;
            quit = true;
            fragment = null;
            runnable = null;
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
         }

         return super.onKeyDown(keyCode, event);
      }
      
      
      @Override
      protected void onPause() {
         LogUtility.getInstance().e("GroupListActivity", " App is paused!");
         // Pauses device-time checks while the activity is not in front. GPS updates stop too;
         // onResume requests them again through get_location().
         stopRunnable = true;
         if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
         }
         super.onPause();
      }

      @Override
      protected void onResume() {
         Log.d("SSSSS", " App is resumed!");
         LogUtility.getInstance().e("GroupListActivity", " App is resumed!");
         // Clearing stopRunnable lets the running chain do device-time checks again, and
         // get_location registers GPS updates again after onPause removed them.
         stopRunnable = false;
         super.onResume();
         get_location();

         /**
          * 如果為從其他介面指定群組切換
          */
         int g = Constants.getInstance().getGroupID();
         String d = Constants.getInstance().getDeviceMac();
         Log.d("SSSSS", "GroupList g=>" + g);
         Log.d("SSSSS", "GroupList d=>" + d);
         // Before the first load has filled the map this does nothing, and the load's posted block
         // applies the same redirect instead. The fragment must already exist when the map has
         // entries.
         if (g != 0 && selectIDHashMap.containsKey(g)) 
         {
            Scroll_Lock = true;
            ((GroupFragment) fragment).chageScrollLock(true);
            invalidateOptionsMenu();
            int post = selectIDHashMap.get(g);
            selectItem(post);
         }
      }

      @Override
      protected void onRestart() {
         LogUtility.getInstance().e("GroupListActivity", " App is restarted!");
         super.onRestart();
         // The receiver is registered again here because onStop unregisters it. onCreate
         // registers it for the first start, so each message arrives once.
         ContextCompat.registerReceiver(this, websocketReceiver, itFliter, ContextCompat.RECEIVER_NOT_EXPORTED);
      }

      @Override
      protected void onStop() {
         LogUtility.getInstance().e("GroupListActivity", " App is stopped or HOME key is pressed");
         super.onStop();
         // The listener is null until the first changeWebSocket call.
         if (webSocketListener != null) {
            webSocketListener.close();
         }

         // Paired with the registration in onRestart; both onCreate and onRestart register once
         // per visible period.
         unregisterReceiver(websocketReceiver);
      }

      @Override
      public boolean onPrepareOptionsMenu(Menu menu) {
         mDrawerLayout.isDrawerOpen(mDrawerList);

         MenuItem scrollLockIcon = menu.findItem(R.id.action_lock);

         // The icon is tinted black in both states, and it changes only once a group fragment
         // exists and its items are in the menu.
         if (fragment != null && scrollLockIcon != null) {
            ((GroupFragment) fragment).chageScrollLock(Scroll_Lock);
            if (Scroll_Lock) {
               scrollLockIcon.setIcon(R.drawable.ic_action_locked);
               scrollLockIcon.getIcon().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
            } else {
               scrollLockIcon.setIcon(R.drawable.ic_action_unlock);
               scrollLockIcon.getIcon().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
            }
         }

         return super.onPrepareOptionsMenu(menu);
      }

      @Override
      public boolean onOptionsItemSelected(MenuItem item) {
         // The action bar home/up action should open or close the drawer.
         // ActionBarDrawerToggle will take care of this.
         if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
         }
         // Handle action buttons
         switch (item.getItemId()) {
            /*********** 取得目前App的群組資訊 ****************/
            case R.id.action_gpssettings:
               // Accounts named "guest" get no response from this item, but the event still counts
               // as handled. The current fragment supplies the group, so it must be a
               // GroupFragment.
               if (Constants.getInstance().getUserInformation() != null && !Constants.getInstance().getUserInformation().getAccount().equals("guest")) 
               {
                  TalvaLioGateway gi = ((GroupFragment) fragment).getGroupInformation();
                  openGpsSettingDialog(gi);
               }
               return true;
            
            case R.id.action_group_info:
               if (Constants.getInstance().getUserInformation() != null && !Constants.getInstance().getUserInformation().getAccount().equals("guest")) 
               {
                  TalvaLioGateway gi = ((GroupFragment) fragment).getGroupInformation();
                  Intent grouplist = new Intent(this, GroupInfoActivity.class);
                  grouplist.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  // The group travels as the serializable extra "GroupInformation". CLEAR_TOP
                  // brings an existing instance of the target screen to the top instead of
                  // stacking a new one.
                  grouplist.putExtra("GroupInformation", gi);
                  startActivity(grouplist);
               }
               return true;
            case R.id.action_group_setting:
               if (Constants.getInstance().getUserInformation() != null && !Constants.getInstance().getUserInformation().getAccount().equals("guest")) 
               {
                  TalvaLioGateway gi = ((GroupFragment) fragment).getGroupInformation();
                  Intent grouplist = new Intent(this, GroupSettingsActivity.class);
                  grouplist.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  grouplist.putExtra("GroupInformation", gi);
                  startActivity(grouplist);
               }
               return true;
            case R.id.action_lock:
               // The static flag flips, the fragment receives the new value and the icon is
               // swapped. Both icons are tinted black.
               Scroll_Lock = !Scroll_Lock;
               ((GroupFragment) fragment).chageScrollLock(Scroll_Lock);
               if (Scroll_Lock) {
                  item.setIcon(R.drawable.ic_action_locked);
                  item.getIcon().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
               } else {
                  item.setIcon(R.drawable.ic_action_unlock);
                  item.getIcon().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
               }
               return true;

            case R.id.action_logout:
               // 対話ボックスを作成
               AlertDialog.Builder dialog = new AlertDialog.Builder(this);

               dialog.setTitle(getResources().getString(R.string.title_exit_dialog));
               dialog.setMessage(getResources().getString(R.string.msg_exit_quietsion));
               // On yes, the saved user information and the demo flag are cleared with commit,
               // which writes synchronously. The next onCreate therefore starts in non-demo mode
               // with nothing to restore. The chain flags are then set as for back, and the
               // activity finishes.
               dialog.setPositiveButton(getResources().getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {

                     /**
                      * 登出刪除登入資訊的持久保存
                      */
                     SharedPreferences settings = GroupListActivity.this.getSharedPreferences(Constants.getInstance().getPreferencesName(), Context.MODE_PRIVATE);
                     SharedPreferences.Editor editor = settings.edit();
                     editor.putString("serializedUserInfo", null);
                     editor.putInt("demoMode", 0);
                     editor.commit();

                     stopRunnable = true;
                     quit = true;
                     fragment = null;
                     runnable = null;
                     finish();
                  }
               });
               dialog.setNegativeButton(getResources().getString(R.string.msg_no), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     dialog.cancel();
                  }
               });
               dialog.show();

               return true;
            /*********** 點更新時要去更新所以Device ****************/
            case R.id.action_refresh:
               // The drawer is closed first so the refreshed list is visible.
               if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
                  mDrawerLayout.closeDrawer(mDrawerList);
               }
               updateItem();
               return true;
            case R.id.alarm_in_group:
               // Alpha runs from 0 to 255, so 128 dims the icon to about half opacity before
               // filterErrorSensor is called on the fragment.
               item.getIcon().setAlpha(128);
               ((GroupFragment) fragment).filterErrorSensor();
            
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
       * 取得GPS資訊
       */
      private void get_location() {
         // Returns without touching the location manager unless one of the two location
         // permissions is granted.
         if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
         }
         locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
         if (locationManager != null) {
            // Asks for GPS fixes at least 2000 ms apart with no minimum distance. Fixes go to
            // locationListener, and onPause removes them.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, locationListener);
         }

         Criteria criteria = new Criteria();

         if (locationManager != null) {
            locationManager.getBestProvider(criteria, false);
         }

         Location location;
         if (locationManager != null) {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
         } else {
            location = null;
         }

         // Keeps the last cached GPS fix, or zeros when there is none.
         if (location != null) {
            lat1 = location.getLatitude();
            long1 = location.getLongitude();
         } else {
            lat1 = 0;
            long1 = 0;
         }
      }

      private LocationListener locationListener = new LocationListener() {
         @Override
         public void onLocationChanged(Location location) {
            // Longitude becomes the E text and latitude the N text. The views are written only
            // once the GPS dialog has created them.
            String text1 = String.valueOf(location.getLongitude());
            String text2 = String.valueOf(location.getLatitude());

            Log.d("GPSSSSS", "LocationE=>" + text1 + "\nLoacitonN=>" + text2);
            if (tv_gpsE != null && tv_gpsN != null) {
               tv_gpsE.setText(text1);
               tv_gpsN.setText(text2);
            }
         }

         @Override
         public void onProviderDisabled(String provider) {
            // Each time the GPS provider is switched off, the system location settings screen
            // opens.
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
         }

         @Override
         public void onProviderEnabled(String provider) {

         }
         
         @Override
         public void onStatusChanged(String provider, int status, Bundle extras) {

         }

      };
   
      /**
       * 點選修改GPS(位置變更)
       * @param gi 群組資料
       */
      private void openGpsSettingDialog(final TalvaLioGateway gi) {

         // The dialog's two text views are kept in fields so the location listener fills them with
         // live coordinates while the dialog is open.
         dialog_gps = new AlertDialog.Builder(this);
         dialog_gps.setTitle("GateWay GPS重新設置");

         LayoutInflater inflater = LayoutInflater.from(this);
         View v = inflater.inflate(R.layout.dialog_gps, null);
         dialog_gps.setView(v);

         tv_gpsE = (TextView) v.findViewById(R.id.tv_gpsE);
         tv_gpsN = (TextView) v.findViewById(R.id.tv_gpsN);

         dialog_gps.setPositiveButton("設定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

               // The button sends whatever the two views show at the moment it is pressed.
               String gpsE = tv_gpsE.getText().toString();
               String gpsN = tv_gpsN.getText().toString();

               // 连接APP修改GPS
               postGPStoApt(gpsE, gpsN, gi);
            }
         });

         dialog_gps.show();

      }
      
      /**
       * Same form-POST pattern as the group-list load, with 15-second limits. LE takes the E
       * view's text (longitude) and LN the N view's text (latitude).
       */
      private void postGPStoApt(final String gpsE, final String gpsN, final TalvaLioGateway gi) {
         new Thread(new Runnable() {

            @Override
            public void run() {
               HttpURLConnection conn = null;
               try {
                  conn = (HttpURLConnection) new URL(Constants.getInstance().getTalvaLioCloudUrl()).openConnection();
                  conn.setReadTimeout(15000 /* milliseconds */);
                  conn.setConnectTimeout(15000 /* milliseconds */);
                  conn.setRequestMethod("POST");
                  conn.setDoInput(true);
                  conn.setChunkedStreamingMode(0);
                  conn.setDoOutput(true);
                  conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                  OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                  
                  BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                  Uri.Builder builder = new Uri.Builder().appendQueryParameter("PRO", "app.SysDeviceGroupInfoAction");
                  
                  // The id is sent empty when no group information is given.
                  String id = "";
                  if (gi != null) {
                     id = gi.getGroupId() + "";
                  }
                  builder.appendQueryParameter("id", id);
                  
                  builder.appendQueryParameter("LE", gpsE);
                  builder.appendQueryParameter("LN", gpsN);
                  
                  Context context = GroupListActivity.this;
                  SharedPreferences settings = context.getSharedPreferences(Constants.getInstance().getPreferencesName(), Context.MODE_PRIVATE);
                  String LK = settings.getString("LK", "");

                  // Unlike the group-list load, LK is sent here only together with CK, and only
                  // when a keep-login key exists.
                  if (Constants.getInstance().getKeepLoginKey() != null) {
                     builder.appendQueryParameter("LK", LK);
                     builder.appendQueryParameter("CK", SecurityUtility.getInstance().getLoginCheckKey());
                  }

                  String query = builder.build().getEncodedQuery();
                  writer.write(query);
                  writer.flush();
                  writer.close();
                  os.close();

                  conn.connect();

                  final int response = conn.getResponseCode();
                  // A status below 400 shows the success text, otherwise the failure text. An
                  // exception during the request is only printed, and no toast appears.
                  final String resultMessage = response < HttpURLConnection.HTTP_BAD_REQUEST ? "設定成功" : "設定失敗";
                  // Toast 必須在 UI 執行緒顯示
                  runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                        Toast.makeText(getApplicationContext(), resultMessage, Toast.LENGTH_SHORT).show();
                     }
                  });
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         }).start();
      
   
   }
   
   private void refreshGroup() {
      // The device-time check runs only when the chain is not paused and a GroupFragment is
      // visible.
      if (!stopRunnable) {
         if ((fragment != null) && (fragment.isVisible()) && (fragment instanceof GroupFragment)) {
            ((GroupFragment) fragment).checkDeviceTime();
         }
      }

      // quit ends the chain by clearing the handler and runnable. Otherwise the same step is
      // posted again after the interval in milliseconds, so 30000 gives a check every 30 s. An
      // interval of 0 or less stops the chain until the next load starts a new one.
      if (quit) {
         stopRunnable = true;
         fragment = null;
         handler = null;
         runnable = null;
      } else {
         if (AppSettings.getInstance().getRefreshInterval() > 0) {
            handler.postDelayed(runnable, AppSettings.getInstance().getRefreshInterval());
         }
      }

   }
   
   private boolean updateItem() {
      // Works on a local copy of the field so a concurrent reset of the field cannot change it
      // between the checks and the call.
      Fragment fragment = this.fragment;
      // Returns true only when a visible GroupFragment started its asynchronous update. Either way
      // stopRunnable is cleared so the refresh checks resume.
      if (fragment != null && fragment.isVisible() && fragment instanceof GroupFragment) {
         Toast toast = Toast.makeText(getBaseContext(), R.string.updating, Toast.LENGTH_SHORT);
         toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 150);
         toast.show();
         ((GroupFragment) fragment).updateDeviceListAsyncTask();
         if (stopRunnable) {
            stopRunnable = false;
         }
         return true;
      } else {
         if (stopRunnable) {
            stopRunnable = false;
         }
         return false;
      }
   }
   
   /** The click listener for ListView in the navigation drawer */
   private class DrawerItemClickListener implements ListView.OnItemClickListener {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
         // Positions include the account header at 0, so they match drawerItems and
         // selectIDHashMap values.
         selectItem(position);
      }
   }
   
   private void selectItem(int position) {

      // Picking the same position again refreshes the current fragment instead of rebuilding it.
      // If no visible fragment could refresh, the code falls through and rebuilds.
      if (selectedPosition == position) {
         if (updateItem()) {
            mDrawerLayout.closeDrawer(mDrawerList);
            return;
         }
      }
      Log.d("doInBackground", "執行Fragment");
      // Recorded before the type check, so picking the header also changes the remembered
      // position.
      selectedPosition = position;

      IFDrawerItem item = (IFDrawerItem) mDrawerList.getItemAtPosition(position);
      // 1 為群組項目
      if (item.getType() == 1) {
         // Position minus one indexes the shared group list. This holds because the drawer was
         // built from that same list in the same order.
         TalvaLioGateway talvaLioGateway = ((UserInformation)Constants.getInstance().getUserInformation()).getGroupList().get(position - 1);
         now_groupID = talvaLioGateway.getGroupId();

         Fragment fragment;
         FragmentManager fragmentManager;

         fragmentManager = getFragmentManager();
         // A new fragment is made on every switch, with the group passed as a serializable
         // argument. The transaction tags it with the group's MAC address.
         fragment = new GroupFragment(this);
         Bundle bundle = new Bundle();
         bundle.putSerializable("group", talvaLioGateway);
         fragment.setArguments(bundle);
         
         this.fragment = fragment;
         
         fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, "DeviceList_" + talvaLioGateway.getIpMacAddress()).commit();
         
         mDrawerList.setItemChecked(selectedPosition, true);
         
         setTitle(talvaLioGateway.getDecodedName("utf-8"));
         mDrawerLayout.closeDrawer(mDrawerList);
         stopRunnable = false;
         // Recorded for the receiver's reconnect path; selecting a group does not itself open a
         // websocket here.
         now_macAdress = talvaLioGateway.getIpMacAddress();
      }

   }
   
   /**
    * Static, so the receiver and other code share one connection. The old listener is closed and
    * every call of the old client is cancelled before both are replaced.
    */
   public static void changeWebSocket(String ipMacAddress, Context context) {
      if (webSocketListener != null) {
         webSocketListener.close();
      }
      if (client != null) {
         client.dispatcher().cancelAll();
      }
      client = null;
      webSocketListener = null;

      client = new OkHttpClient.Builder().build();

      // The websocket URL is the host prefix chosen in onCreate followed by the group's MAC
      // address. The session cookie, LK and CK go along as headers.
      String WS_Url = Constants.getInstance().getWS_HOST_ADDRESS() + ipMacAddress;
      Log.d("AAAAA", "websocket sessionid>>" + (Constants.getInstance().getSessionId() != null ? "***" : "null"));
      SharedPreferences settings = context.getSharedPreferences(Constants.getInstance().getPreferencesName(), Context.MODE_PRIVATE);
      String LK = settings.getString("LK", "");
      Log.d("AAAAA", "websocket LK>>" + (LK.isEmpty() ? "" : "***"));
      Request request = new Request.Builder().url(WS_Url).addHeader("cookie", "JSESSIONID=" + Constants.getInstance().getSessionId())
            .addHeader("LK", LK)
            .addHeader("CK", SecurityUtility.getInstance().getLoginCheckKey())
            .build();
      webSocketListener = new MyWebSocketListener(context);

      client.newWebSocket(request, webSocketListener);
      // Shutting down the dispatcher's executor lets the websocket already started keep running
      // while the client takes no new calls. Each reconnect therefore builds the fresh client
      // above.
      client.dispatcher().executorService().shutdown();

   }
   
   @Override
   public void setTitle(CharSequence title) {
      // The title is stored in mTitle as well, so the drawer callbacks restore the latest group
      // name instead of the activity label.
      mTitle = title;
      if (getActionBar() != null)
         getActionBar().setTitle(mTitle);
   }

   /**
    * When using the ActionBarDrawerToggle, you must call it during onPostCreate() and onConfigurationChanged()...
    */

   @Override
   protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      // Sync the toggle state after onRestoreInstanceState has occurred.
      try {
         // The toggle is created in onCreate. Any exception from syncing it is printed and the
         // activity continues.
         mDrawerToggle.syncState();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
   
   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      try {
         // Passes the new configuration to the toggle so its icon state follows; failures are only
         // printed.
         mDrawerToggle.onConfigurationChanged(newConfig);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
   
   
   
   /**
    * Scans the activity's own copy of the group list for the id and stops at the first match. An
    * empty list gives false, which makes an f_o message trigger a full reload.
    */
   private boolean checkGroupExist(int groupID) {
      boolean result = false;
      
      List<TalvaLioGateway> gateways = _userInformation.getGroupList();
      for (TalvaLioGateway gw : gateways) {
         if (gw.getGroupId() == groupID) {
            result = true;
            break;
         }
      }
      return result;
   }

}
