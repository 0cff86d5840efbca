/*
 * Shows the user's gateways as markers on a Google map and keeps them current from websocket
 * messages that arrive as broadcasts. onCreate loads the gateway list from the stored user
 * information, opens the socket and builds the toolbar popup, bottom sheet and chart dialog;
 * onMapReady then adds one marker per gateway and selects the first. Choosing a gateway from the
 * popup or the map pans the camera and starts GateWayInfoTask, which fetches version and IPv4 for
 * the sheet. For type 10 gateways a time-range query runs PathDownloadFilesTask, which draws the
 * location history as one of up to six coloured roads. Clicking a point on a road lists its sensor
 * types, and each type opens ShowGWChartForType, whose chart the previous and next buttons step
 * through that road's timestamps.
 */
package com.talvalio.mobile.android;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.talvalio.mobile.android.adapter.MapListAdapter;
import com.talvalio.mobile.android.data.TalvaLioGateway;
import com.talvalio.mobile.android.data.Constants;
import com.talvalio.mobile.android.data.DrawerItemAccount;
import com.talvalio.mobile.android.data.GatewayMemory;
import com.talvalio.mobile.android.data.GatewayStorage;
import com.talvalio.mobile.android.data.HardwareInformation;
import com.talvalio.mobile.android.data.MutiChartData;
import com.talvalio.mobile.android.data.UserInformation;
import com.talvalio.mobile.android.util.LogUtility;
import com.talvalio.mobile.android.util.SecurityUtility;
import com.talvalio.mobile.android.websocket.MyWebSocketListener;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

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
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is registered as the map-ready callback in initMapFragment, as the marker click
 * listener in initAllGWMarker and as the chart value listener in initGwChart. The street view,
 * provider status and chart selection callbacks have empty bodies.
 */
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback, OnStreetViewPanoramaReadyCallback,LocationListener, GoogleMap.OnMarkerClickListener, OnChartValueSelectedListener{

    private Toolbar toolbar;
    private TextView title;
    /**
     * Key read from shared preferences in openWebSocket, empty when absent, and sent as the LK
     * header on the socket and as the LK form field of every cloud POST. openWebSocket runs in
     * onCreate before any task can start, so the tasks always see the loaded value.
     */
    private String LK;

    private IntentFilter itFliter;
    /**
     * Gateways of the logged-in user in list order. Index 0 is the initial selection for the
     * title, the query button and the first camera target, so the list must hold at least one
     * gateway.
     */
    private List<TalvaLioGateway> groups = new ArrayList<>();
    /**
     * Group id to gateway, filled in initMenu; onMarkerClick resolves a marker tag through it. A
     * duplicate id keeps the later gateway.
     */
    private HashMap<Integer,TalvaLioGateway> talvaLioGatewayHashMap = new HashMap<>();
    /**
     * Gateway markers only, in groups order. onMarkerClick uses membership here to tell a gateway
     * marker from a path marker, so path markers must never be added.
     */
    private ArrayList<Marker> markerArrayList = new ArrayList<>();
    /**
     * Group id to gateway marker; the popup and the socket receiver find markers through it.
     * Putting the same marker again after a change keeps the same mapping.
     */
    private HashMap<Integer,Marker> markerHashMap=new HashMap<>();
    /**
     * Gateway marker to gateway. queryPathForTime reads name and MAC of the selected gateway here,
     * and a path marker finds no entry.
     */
    private HashMap<Marker,TalvaLioGateway> markerTalvaLioGatewayHashMap=new HashMap<>();
    /**
     * At most three fraction digits with trailing zeros dropped: 121.56789 is shown as "121.568"
     * and 25.5 stays "25.5".
     */
    private DecimalFormat decimalFormat=new DecimalFormat("#.###");

    private BottomSheetBehavior bottomSheetBehavior;
    private ListPopupWindow mListPop;
    private GoogleMap mMap;

    private String bestProvider = LocationManager.GPS_PROVIDER;
    private TextView tv_gwloction, tv_version_title, tv_ipv4_title, tv_version, tv_ipv4;
    private Button button_querypath;
    private FloatingActionButton button_clearpath;
    private ImageButton button_previous, button_next;
    private LinearLayout layout_sensortype;
    /**
     * The selected gateway marker. It stays null until initAllGWMarker runs; the popup and gateway
     * marker clicks set it, and the socket receiver, the recentre button and queryPathForTime read
     * it.
     */
    private Marker nowMarker;

    /**
     * Car icon decoded once in onCreate and reused for each update of a moving gateway.
     */
    private Bitmap vBitmap;
    private LatLng mylatlng;
    /**
     * Sensor type tag of the last pressed sensor button, kept so the previous and next chart
     * buttons request the same type.
     */
    private  String chart_type;
    /**
     * Group id parsed from the title of the last clicked path marker.
     */
    private int pathMaker_groupId;
    /**
     * Timestamp of the picked path point; the chart buttons step it through the current road's
     * list.
     */
    private long pathPickTimestamp;

    /**
     * Socket client and listener are replaced together in openWebSocket.
     */
    private OkHttpClient client;
    private MyWebSocketListener webSocketListener;
    /**
     * Markers of every drawn road, removed together by the clear button.
     */
    private ArrayList<Marker> pathMarkerList = new ArrayList<>();
    /**
     * Drawn roads. Its size is both the count checked against the six-road limit and the road
     * number given to the next road.
     */
    private ArrayList<Polyline> polylineArrayList = new ArrayList<>();
    /**
     * Road number of the last clicked path marker, used as the key into roadToTimestampList.
     */
    private int roadNumber;
    /**
     * Path marker to the road number it was drawn with.
     */
    private HashMap<Marker,Integer> makerToRoadMap;
    /**
     * Road number to that road's point timestamps in drawing order. Keys equal the index of the
     * road's polyline in polylineArrayList as long as both are cleared together.
     */
    private SparseArray<ArrayList<Long>> roadToTimestampList;

    private TextView dialog_title;
    private LineChart mChart;
    private View view_mutichart;
    /**
     * One dialog reused for every chart; ShowGWChartForType sets the same inflated view on it
     * before each show.
     */
    private AlertDialog dialog_gwchart;

    /**
     * Six colours, indexed by road number for polylines and arrow tints and by series index for
     * chart lines.
     */
    private Integer[] pathcolor = {
            Color.rgb(255, 165,   0), //orange
            Color.rgb(255, 255,   0), //yellow
            Color.rgb(  0, 255,   0), //Green
            Color.rgb(  0, 127, 255), //Azure
            Color.rgb(  0,   0, 255), //blue
            Color.rgb(139,   0, 255), //violet
    };

    /**
     * Order matters here: initMenu fills groups before initBottumSheep reads groups.get(0), and
     * openWebSocket loads LK before any task can post it. The chart view is inflated and wired
     * once, so later charts only replace the data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("LifeCycle","onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        initMenu();
        initMapFragment();
        initComponent();
        openWebSocket(this);
        // Filter for the action carried by the websocket broadcasts; the receiver is registered
        // with it in onResume.
        itFliter = new IntentFilter(GroupListActivity.msg_action);
        initBottumSheep();
        vBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.marker_car);

        //chartDialog
        view_mutichart = LayoutInflater.from(MapsActivity.this).inflate(R.layout.dialog_gwchart,null);
        dialog_title = (TextView) view_mutichart.findViewById(R.id.dialog_title);
        button_previous = (ImageButton)view_mutichart.findViewById(R.id.imgbutton_previous);
        button_next = (ImageButton)view_mutichart.findViewById(R.id.imgbutton_next);
        // Both arrow buttons share one listener, which tells them apart by view id.
        button_previous.setOnClickListener(chartbtnClk);
        button_next.setOnClickListener(chartbtnClk);
        mChart = (LineChart) view_mutichart.findViewById(R.id.chart);
        initGwChart();
        dialog_gwchart = new AlertDialog.Builder(this).setCancelable(true).create();
        // The road maps are created last, since nothing reads them before a road is drawn.
        makerToRoadMap = new HashMap<>();
        roadToTimestampList = new SparseArray<>();
    }

    /**
     * Configures the single chart once: x labels below the plot with label spacing 1, only the
     * left axis shown, outside the plot with about five labels, and touch, drag and scaling
     * enabled so users can zoom into a series.
     */
    private void initGwChart() {
        mChart.setOnChartValueSelectedListener(MapsActivity.this);
        mChart.setDrawGridBackground(false);
        mChart.setHighlightPerDragEnabled(true);
        mChart.setDescription("");
        mChart.setNoDataTextDescription("No data for the chart.");

        // enable touch gestures
        mChart.setTouchEnabled(true);

        // enable scaling and dragging
        mChart.setDragEnabled(true);
        mChart.setScaleEnabled(true);

        // if disabled, scaling can be done on x- and y-axis separately
        mChart.setPinchZoom(true);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setSpaceBetweenLabels(1);

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.removeAllLimitLines();
        leftAxis.setLabelCount(5,false); // 5 labels, not forced
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setEnabled(false);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onResume() {
        Log.d("LifeCycle","onResume");
        super.onResume();
        // Registering here and unregistering in onPause are paired, so socket updates move markers
        // only while the activity is in the foreground. Dropping either call unbalances the pair,
        // and unregisterReceiver throws for a receiver that is not registered.
        registerReceiver(MapWebSocketReceiver,itFliter);
    }

    @Override
    protected void onPause() {
        Log.d("LifeCycle","onPause");
        super.onPause();
        unregisterReceiver(MapWebSocketReceiver);
    }

    @Override
    protected void onDestroy() {
        Log.d("LifeCycle","onDestroy");
        super.onDestroy();
    }

    //=================================================================================
    //================================   Map   ========================================
    //=================================================================================
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Without either location permission the method returns before the style and markers are
        // set up, so no gateway marker exists and nowMarker stays null. The receiver, the recentre
        // button and queryPathForTime check for or catch that state.
        Log.d("LifeCycle","onMapReady");
        mMap = googleMap;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setAllGesturesEnabled(true);

        // A style that fails to parse or a missing raw resource is only logged; the map keeps its
        // default look and the markers still load.
        try {
            boolean success = mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this,
                    R.raw.map_style_json));
            if (!success) Log.e("MMMMM", "Style parsing failed.");
        } catch (Resources.NotFoundException e) {
            Log.e("MMMMM", "Can't find style.", e);
        }
        initAllGWMarker();
    }

    /**
     * Fills groups and the id map from the stored user information, then builds the toolbar title
     * and the gateway popup. The title and the popup adapter both read groups, so the list must
     * not be empty.
     */
    private void initMenu(){
        UserInformation userInformation = (UserInformation) Constants.getInstance().getUserInformation();
        DrawerItemAccount account = new DrawerItemAccount();
        account.setLabel(userInformation.getAccount());
        groups = userInformation.getGroupList();
        for (int i=0;i<groups.size();i++){
            TalvaLioGateway talvaLioGateway = groups.get(i);
            talvaLioGatewayHashMap.put(talvaLioGateway.getGroupId(),talvaLioGateway);
        }

        //-----set toolbar-----
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        //---------------
        title =  findViewById(R.id.title_toolbar);
        // The first gateway is the initial selection, matching the marker that initAllGWMarker
        // selects first.
        title.setText(groups.get(0).getDecodedName("utf-8"));

        //----initListPopup
        mListPop = new ListPopupWindow(this);
        mListPop.setAdapter(new MapListAdapter(this,R.layout.spinner_row,groups));
        mListPop.setWidth(ListPopupWindow.MATCH_PARENT);
        mListPop.setHeight(700);
        mListPop.setAnchorView(toolbar);
        mListPop.setModal(true);
        mListPop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                title.setText(groups.get(i).getDecodedName("utf-8"));
                TalvaLioGateway talvaLioGateway = groups.get(i);
                Marker marker = markerHashMap.get(talvaLioGateway.getGroupId());
                if (marker!=null){
                    mMap.animateCamera(zoomingLocation(marker.getPosition(),mMap.getCameraPosition().zoom));
                    nowMarker =marker;
                    String location_info_string = "E:" + decimalFormat.format(nowMarker.getPosition().longitude) + "   N:" + decimalFormat.format(nowMarker.getPosition().latitude);
                    tv_gwloction.setText(location_info_string);
                }
                // Version and IPv4 load in the background; the sheet text changes when the task
                // finishes.
                updateGWinfo(groups.get(i).getGroupId());
                int type = talvaLioGateway.getType();
                // Type 0 hides the path query and type 10 shows it; any other type leaves the
                // button as it was.
                switch (type){
                    case 0:
                        button_querypath.setVisibility(View.INVISIBLE);
                        break;
                    case 10:
                        button_querypath.setVisibility(View.VISIBLE);
                        break;
                }
                mListPop.dismiss();
            }
        });
        //----------------
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListPop.show();
            }
        });
    }

    /**
     * Sets up the bottom sheet, the button that recentres on the selected gateway, and the button
     * that clears every drawn road.
     */
    private void initComponent() {

        LinearLayout linearLayout = findViewById(R.id.bottom_sheet);
        bottomSheetBehavior = BottomSheetBehavior.from(linearLayout);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        // Not hideable, so the sheet can only be collapsed or expanded and cannot be swiped away.
        bottomSheetBehavior.setHideable(false);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View view, int i) {
            }
            @Override
            public void onSlide(@NonNull View view, float v) {
                Log.d("popop","slideOffset>>"+v);
            }
        });


        FloatingActionButton fab_begindriving = (FloatingActionButton)findViewById(R.id.fab_directions);
        fab_begindriving.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                try {
                    // nowMarker is null until gateway markers exist; the catch absorbs that case
                    // and only prints the trace.
                    mMap.animateCamera(zoomingLocation(nowMarker.getPosition(), mMap.getCameraPosition().zoom));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        button_clearpath = (FloatingActionButton) findViewById(R.id.button_clearpath);
        button_clearpath.setAlpha(0.7f);
        button_clearpath.setVisibility(View.INVISIBLE);
        button_clearpath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Click listeners already run on the UI thread, so this runnable executes at once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Roads, markers and both road maps are cleared together. The next road
                        // takes number 0 again, so leaving an old map entry behind would attach
                        // old timestamps to the new road.
                        for (Polyline polyline : polylineArrayList) polyline.remove();
                        polylineArrayList.clear();
                        for (Marker marker : pathMarkerList) marker.remove();
                        pathMarkerList.clear();
                        button_clearpath.setVisibility(View.INVISIBLE);
                        makerToRoadMap.clear();
                        roadToTimestampList.clear();
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                });
            }
        });
    }

    /**
     * onMapReady is delivered through this callback; without the fragment no callback is
     * registered and no markers are ever added.
     */
    private void initMapFragment(){
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
    }


    /**
     * Adds one flat marker per gateway at its stored N/E position, records it in the three marker
     * maps, then selects the first one. Type 0 gets the default red pin and type 10 the car
     * drawable, while other types keep the default marker icon. The tag holds the Integer group
     * id, which later code casts back.
     */
    private void initAllGWMarker() {

        for (TalvaLioGateway aptbeelist : groups){
            Log.d("lklklk","aptbeelist name >>"+ aptbeelist.getGroupId());
            Log.d("lklklk","aptbeelist name >>"+ aptbeelist.getDecodedName("utf-8"));
            Log.d("lklklk","talvalioGateway Type >>"+aptbeelist.getType());
            Log.d("lklklk","talvaLioGateway  N>>"+aptbeelist.getLocationN() +",  E>>"+aptbeelist.getLocationE());
            MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(aptbeelist.getLocationN(), aptbeelist.getLocationE())).flat(true);
            Marker marker = mMap.addMarker(markerOptions);
            int markertype = aptbeelist.getType();
            switch (markertype){
                case 0:
                    marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                    break;
                case 10:
                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_car));
                    break;
            }
            marker.setTag(aptbeelist.getGroupId());
            markerArrayList.add(marker);
            markerTalvaLioGatewayHashMap.put(marker,aptbeelist);
            // Each marker moves the camera at the current zoom, but the animation after the loop
            // leaves the view on the first gateway at zoom 16.
            mMap.moveCamera(zoomingLocation(marker.getPosition(), mMap.getCameraPosition().zoom));
            mMap.setOnMarkerClickListener(this);
            markerHashMap.put(aptbeelist.getGroupId(),marker);
        }
        // Requires at least one gateway, because get(0) throws on an empty list.
        nowMarker = markerArrayList.get(0);
        mMap.animateCamera(zoomingLocation(nowMarker.getPosition(),16f));
        String location_info_string = "E:" + decimalFormat.format(nowMarker.getPosition().longitude) + "   N:" + decimalFormat.format(nowMarker.getPosition().latitude);
        tv_gwloction.setText(location_info_string);
        // The tag set above is the Integer group id, so the cast gives the id of the first
        // gateway.
        updateGWinfo((Integer)nowMarker.getTag());
    }

    /**
     * Binds the sheet text views and the path query button. These views must be bound before
     * initAllGWMarker and onMarkerClick write to them.
     */
    private void initBottumSheep(){
        tv_gwloction = findViewById(R.id.tv_gwlocation);
        tv_version_title = findViewById(R.id.tv_version_title);
        tv_version = findViewById(R.id.tv_version_sheet);
        tv_ipv4_title = findViewById(R.id.tv_IPv4_title);
        tv_ipv4 = findViewById(R.id.tv_IPv4_sheet);
        layout_sensortype = findViewById(R.id.layout_sensortype);
        button_querypath = findViewById(R.id.button_querypath);
        button_querypath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // at most 6 paths, one per entry of pathcolor
                if (polylineArrayList.size() < 6) {
                    queryPathForTime();
                }else {
                    new AlertDialog.Builder(MapsActivity.this, R.style.AlerDialogTheme)
                            .setTitle("提醒")
                            .setMessage("目前地圖路徑存在已達上限(6),請刪除路徑後再進行查詢")
                            .setPositiveButton("OK", null)
                            .show();
                }
            }
        });
        // Here any type other than 0 shows the button, while the switches in the popup and
        // onMarkerClick act only on types 0 and 10.
        if (groups.get(0).getType() == 0) {
            button_querypath.setVisibility(View.INVISIBLE);
        }else {
            button_querypath.setVisibility(View.VISIBLE);
        }
    }
    //=================================================================================
    //=============================   Map set     =====================================
    //=================================================================================
    private CameraUpdate zoomingLocation(LatLng location, float mLevel){
        // Callers pass the map's current zoom to pan without zooming, or 16f for the first view.
        return CameraUpdateFactory.newLatLngZoom(location,mLevel);
    }

    //=================================================================================
    //=============================   WebSocket   =====================================
    //=================================================================================

    private BroadcastReceiver MapWebSocketReceiver = new BroadcastReceiver() {
        // Handles socket messages relayed as broadcasts. Only text that ends in f_ plus one
        // letter, then parentheses and a semicolon, is parsed, and only the f_o kind is acted on.
        // For example "f_o(7,a,b,c,25.03,121.56,10);" gives group 7, latitude 25.03, longitude
        // 121.56 and state 10.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals(GroupListActivity.msg_action)) {
                String msg = intent.getStringExtra(GroupListActivity.msg_extra);
                // The lazy group still reaches the last closing parenthesis, because the closing
                // parenthesis must be followed by the semicolon at the end of the text.
                String regex = "(f_[a-z])\\((.+?)\\)\\;$";
                Pattern pattern = Pattern.compile(regex);
                Matcher m = pattern.matcher(msg);
                if(m.find()) {
                    String type = m.group(1);
                    if ("f_o".equals(type)) {
                        // dataArray: [0] group id, [4] latitude, [5] longitude, [6] state
                        String sData = m.group(2);
                        String[] dataArray = sData.split(",");
                        Log.d("MapWebReceiver", "dataArray = [" + sData + "]");
                        // The message needs at least seven comma-separated fields, with numbers at
                        // 0, 4, 5 and 6.
                        int nGroupId = Integer.valueOf(dataArray[0].trim());
                        int state = Integer.valueOf(dataArray[6].trim());
                        double Ndouble = Double.valueOf(dataArray[4].trim());
                        double Edouble = Double.valueOf(dataArray[5].trim());
                        Marker marker = markerHashMap.get(nGroupId);
                        if (marker != null){
                            // State 0 only turns the marker red and leaves its position; states
                            // other than 0 and 10 leave the marker unchanged.
                            if (state == 0){
                                marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                                markerHashMap.put(nGroupId,marker);
                            }else if (state == 10){
                                // The old position is read before any change, so the bearing runs
                                // from the old point to the new one.
                                double maker_old_n = marker.getPosition().latitude;
                                double maker_old_e = marker.getPosition().longitude;
                                marker.setIcon(BitmapDescriptorFactory.fromBitmap(vBitmap));
                                // getDistance returns metres times 1000, so the threshold of 5
                                // means 0.005 m; a 1 m move gives 1000 and moves the marker.
                                double delta_distance = getDistance(Ndouble,Edouble,marker.getPosition().latitude,marker.getPosition().longitude);
                                Log.d("UPDATEMARKER","distance>>"+ delta_distance +"ID>>"+nGroupId);
                                if (delta_distance >= 5){
                                    Log.d("UPDATEMARKER","ffff>>"+computeBearing(maker_old_e,maker_old_n,Edouble,Ndouble));
                                    // Rotation uses the clockwise degrees from computeBearing, for
                                    // example 90 for a move due east.
                                    marker.setRotation(computeBearing(maker_old_e,maker_old_n,Edouble,Ndouble));
                                    marker.setPosition(new LatLng(Ndouble,Edouble));
                                    markerHashMap.put(nGroupId,marker);
                                }
                            }
                        }

                        // The tag is the Integer group id set in initAllGWMarker, so equals
                        // compares it with the autoboxed nGroupId. The text shows the reported
                        // coordinates even when the marker did not move. The camera follows the
                        // marker's position, which changes only past the threshold above.
                        // Without markers nowMarker is null and no gateway is selected.
                        if (nowMarker != null && nowMarker.getTag().equals(nGroupId)) {
                            String location_info_string = "E:" + decimalFormat.format(Edouble) + "   N:" + decimalFormat.format(Ndouble);
                            tv_gwloction.setText(location_info_string);
                            if (state==10){
                                mMap.animateCamera(zoomingLocation(nowMarker.getPosition(),mMap.getCameraPosition().zoom));
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Takes the angle of the move against the east-west axis from atan of |dlat/dlng| in degrees,
     * then picks a quadrant. Due east gives 0 in the fourth-quadrant branch; due west gives 180 +
     * 0; due north has dlng 0, so atan of infinity gives 90 and the first branch gives 360 - 90 =
     * 270. Identical points give 0/0, so the result is NaN.
     */
    private float computeBearing(double old_lng, double old_lat,double new_lng, double new_lat){
        float bearing = (float) Math.abs((Math.atan(Math.abs((new_lat-old_lat)/(new_lng-old_lng)))*180/Math.PI)); // atan()=(-90~+90)
        if (new_lng >= old_lng && new_lat > old_lat) {//第一象限
            bearing = 360 - bearing;
        } else if (new_lng >= old_lng && new_lat <= old_lat) {//第四象限
            bearing = bearing;
        }else if (new_lng < old_lng && new_lat >= old_lat) {//第二象限
            bearing = (180 + bearing);
        } else {// 第三象限
            bearing = (180 - bearing);
        }
        // Adding 90 turns the value into clockwise degrees with north at 360: east 90, south 180,
        // west 270, north 360. North-east at 45 degrees gives 360 - 45 + 90 = 405, so results run
        // from 90 to 450.
        bearing =  bearing+90;
        return bearing;
    }

    /**
     * Each sensor button carries its type string as its tag. Pressing one stores that type in
     * chart_type and requests the chart for the group and point chosen by the last path marker
     * click.
     */
    private View.OnClickListener sensorTypeImgClk = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            chart_type = (String)view.getTag();
            Log.d("mutichart","m="+chart_type);
            Log.d("mutichart","g="+pathMaker_groupId);
            Log.d("mutichart","startDateTime="+pathPickTimestamp);
            showGWchartDialog(chart_type, pathMaker_groupId+"", pathPickTimestamp+"");
        }
    };

    /**
     * Steps pathPickTimestamp through the current road's timestamps and reloads the chart,
     * wrapping at both ends. With [100, 200, 300], next from 300 gives 100 and previous from 100
     * gives 300. A timestamp not in the list leaves index 0, so next goes to the second point and
     * previous to the last.
     */
    private View.OnClickListener chartbtnClk = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // roadNumber comes from the last clicked path marker, so the list belongs to the road
            // that marker was drawn on.
            ArrayList<Long> timestamplist = roadToTimestampList.get(roadNumber);
            int index = 0;
            for (int i=0;i<timestamplist.size();i++){
                // With duplicate timestamps the first match is used, so stepping can keep
                // returning to the same position.
                if (pathPickTimestamp == timestamplist.get(i)){
                    index = i;
                    break;
                }
            }

            switch (view.getId()){
                case R.id.imgbutton_next:
                    if (index == timestamplist.size()-1) {
                        pathPickTimestamp = timestamplist.get(0);
                    }else pathPickTimestamp = timestamplist.get(index+1);
                    break;
                case R.id.imgbutton_previous:
                    if (index == 0) {
                        pathPickTimestamp = timestamplist.get(timestamplist.size()-1);
                    }else pathPickTimestamp = timestamplist.get(index-1);
                    break;
            }
            showGWchartDialog(chart_type, pathMaker_groupId+"", pathPickTimestamp+"");
        }
    };

    @Override
    public void onLocationChanged(Location location) {
        mylatlng = new LatLng(location.getLatitude(),location.getLongitude());
    }
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {}
    @Override
    public void onProviderEnabled(String s) {}
    @Override
    public void onProviderDisabled(String s) {}
    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama streetViewPanorama) {}
    /**
     * A marker found in markerArrayList is a gateway and becomes the selection; any other marker
     * is a road point whose title and snippet were built in PathDownloadFilesTask. Returning true
     * consumes the click, so the map neither opens an info window nor moves the camera by itself.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (markerArrayList.contains(marker)){
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            int gwid = (Integer)marker.getTag();
            TalvaLioGateway talvaLioGateway = talvaLioGatewayHashMap.get(gwid);
            title.setText(talvaLioGateway.getDecodedName("utf-8"));
            nowMarker = marker;
            // Restores the gateway labels and removes the sensor buttons, since a road point click
            // replaces them with speed and coordinate content.
            tv_version_title.setText(getText(R.string.pref_title_gwversion));
            tv_ipv4_title.setText(getText(R.string.pref_title_ipv4_address));
            layout_sensortype.removeAllViews();
            String location_info_string = "E:" + decimalFormat.format(nowMarker.getPosition().longitude) + "   N:" + decimalFormat.format(nowMarker.getPosition().latitude);
            tv_gwloction.setText(location_info_string);
            updateGWinfo(gwid);
            try {
                mMap.animateCamera(zoomingLocation(marker.getPosition(),mMap.getCameraPosition().zoom));
            }catch (Exception e){
                e.printStackTrace();
            }

            // Same type rule as the popup: 0 hides the query button and 10 shows it.
            int type = talvaLioGatewayHashMap.get(gwid).getType();
            switch (type){
                case 0:
                    button_querypath.setVisibility(View.INVISIBLE);
                    break;
                case 10:
                    button_querypath.setVisibility(View.VISIBLE);
                    break;
            }
        }else {
            // A road point opens the sheet fully and hides the query button, because queries start
            // only from a gateway.
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            button_querypath.setVisibility(View.INVISIBLE);
            // Every road marker is put into makerToRoadMap when it is drawn, so this lookup finds
            // its road number.
            roadNumber = makerToRoadMap.get(marker);
            // The title has the form "gid,name" and the snippet "timestamp,time
            // text,speed,type,type,...". For example the snippet "5000,at-text,12.5km/h,T,H" gives
            // timestamp 5000, speed "12.5km/h" and two sensor buttons.
            String[] dataArray = marker.getTitle().split(",");
            pathMaker_groupId = Integer.parseInt(dataArray[0]);
            String markerTitle = dataArray[1];
            title.setText(markerTitle);
            Log.d("ppppp","Snippet>>"+marker.getSnippet());
            String[] snippetArray = marker.getSnippet().split(",");
            pathPickTimestamp = Long.parseLong(snippetArray[0]);
            String time = snippetArray[1];
            String speed = snippetArray[2];
            tv_gwloction.setText(time);
            tv_version_title.setText(getText(R.string.pref_marker_rate));
            tv_version.setText(speed);
            tv_ipv4_title.setText("座標");
            tv_ipv4.setText(marker.getPosition().longitude +","+ marker.getPosition().latitude);
            layout_sensortype.removeAllViews();
            // Sensor types start at snippet index 3. T, VDC and H get their own images; any other
            // type gets a button without an image that still carries its tag and opens a chart.
            for (int i = 3;i<snippetArray.length;i++){
                ImageButton temp_imgbutton = new ImageButton(MapsActivity.this);
                temp_imgbutton.setBackground(getDrawable(R.drawable.imgbutton_bg));
                if (snippetArray[i].equals("T")) {
                    temp_imgbutton.setImageResource(R.drawable.sensor_02);
                }else if (snippetArray[i].equals("VDC")) {
                    temp_imgbutton.setImageResource(R.drawable.sensor_22);
                }else if (snippetArray[i].equals("H")){
                    temp_imgbutton.setImageResource(R.drawable.sensor_01);
                }
                temp_imgbutton.setTag(snippetArray[i]);
                temp_imgbutton.setOnClickListener(sensorTypeImgClk);
                layout_sensortype.addView(temp_imgbutton);
            }
        }
        return true;
    }

    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {

    }


    @Override
    public void onNothingSelected() {

    }

    //=================================================================================
    //###################################  網路  ########################################
    //=================================================================================

    private TalvaLioGateway parseJsonResponse(String gw_data){
        // Builds a gateway from the GroupInformation object. A missing key or wrong type stops
        // parsing at that field and is logged, and the gateway comes back with only the fields set
        // before it, never null.
        TalvaLioGateway talvaLioGateway = new TalvaLioGateway();
        try {
            JSONObject jsonObject = new JSONObject(gw_data);
            JSONObject gwjson = jsonObject.getJSONObject("GroupInformation");
            talvaLioGateway.setGroupId(gwjson.getInt("Id"));
            talvaLioGateway.setName(gwjson.getString("Name"));
            talvaLioGateway.setIpMacAddress(gwjson.getString("MACAddress")); // ip or mac
            talvaLioGateway.setIpAddress(gwjson.getString("IPv4Address"));
            talvaLioGateway.setVersion((gwjson.get("Version").toString())); // int or string
            talvaLioGateway.setLocationE(gwjson.getDouble("LocationE"));
            talvaLioGateway.setLocationN(gwjson.getDouble("LocationN"));
            talvaLioGateway.setLatestUpdateTime(gwjson.getLong("LatestUpdateTime"));
            talvaLioGateway.setStrLastUpdateTime(gwjson.getString("LatestUpdateTimeString"));
            talvaLioGateway.setHardwareInformation(getHardwareInformation(gwjson));

        }catch (Exception e){
            e.printStackTrace();
            Log.d("settingLog","Json decode error"+"\n"
                    +"Error" +e.toString());
        }
        return talvaLioGateway;
    }

    /**
     * Reads load average, memory and storage. A missing key throws JSONException to
     * parseJsonResponse, whose catch then leaves the hardware information unset.
     */
    private HardwareInformation getHardwareInformation(JSONObject gwjson) throws JSONException {
        HardwareInformation hardwareInformation = new HardwareInformation();
        hardwareInformation.setLoadAverage(gwjson.getDouble("LoadAverage"));
        GatewayMemory gatewayMemory = new GatewayMemory();
        JSONObject memoryjson =gwjson.getJSONObject("Memory");
        gatewayMemory.setTotal(memoryjson.getString("Total"));
        gatewayMemory.setUsed(memoryjson.getString("Used"));
        gatewayMemory.setFree(memoryjson.getString("Free"));
        hardwareInformation.setMemoryInfo(gatewayMemory);

        JSONArray storageArray =gwjson.getJSONArray("Storage");
        GatewayStorage gatewayStorage;
        List<GatewayStorage> gatewayStorageList = new ArrayList<>();
        // The loop stops at length - 2, so three Storage entries give a list of two.
        for (int i =0;i<storageArray.length()-1;i++){
            Log.d("settingLog","start i=>"+i);
            JSONObject storage_json = storageArray.getJSONObject(i);
            Log.d("settingLog","end  i=>"+i);
            gatewayStorage = new GatewayStorage();
            gatewayStorage.setMountPoint(storage_json.getString("FileSystem"));
            gatewayStorage.setSizeTotal(storage_json.getString("TotalSize"));
            gatewayStorage.setSizeUsed(storage_json.getString("Used"));
            gatewayStorage.setSizeAvailable(storage_json.getString("Available"));
            gatewayStorage.setPercentageUsed(storage_json.getString("UsedPercentage"));
            gatewayStorageList.add(gatewayStorage);
        }
        hardwareInformation.setStorageInfolist(gatewayStorageList);
        return hardwareInformation;
    }

    /**
     * Posts the app.SysDeviceGroupInfo request for one group id and shows the returned version and
     * IPv4 in the sheet. A missing or zero id returns null without a request, an HTTP status of
     * 400 or more returns null, and a parse problem gives a partly filled gateway.
     */
    private class GateWayInfoTask extends AsyncTask<Integer, Integer,TalvaLioGateway> {
        private int groupID = 0;
        private WeakReference<MapsActivity> activityWeakRef;
        private GateWayInfoTask(MapsActivity activity) {
            activityWeakRef = new WeakReference<>(activity);
        }
        @Override
        protected TalvaLioGateway doInBackground(Integer... params) {
            if (params.length > 0 ) {
                groupID = params[0];
            }

            if (groupID == 0) {
                System.err.println("GroupSettingsAsyncTask::doInBackground()" + " no group info!");
                return null;
            }
            TalvaLioGateway talvaLioGateway = null;
            HttpURLConnection urlConnection = null;
            OutputStream stream1 = null;
            BufferedWriter writer = null;

            InputStream stream = null;
            String  strURL = "";

            try {

                strURL = Constants.getInstance().getTalvaLioCloudUrl();
                URL postURL = new URL(strURL);
                urlConnection = (HttpURLConnection) postURL.openConnection();
                urlConnection.setReadTimeout(15000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                // Chunk length 0 selects the default chunk size, so the body is streamed without a
                // known length.
                urlConnection.setChunkedStreamingMode(0);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The session cookie and the LK/CK pair below go with the request; each cloud task
                // in this class builds them the same way.
                urlConnection.setRequestProperty("Cookie", "JSESSIONID=" + Constants.getInstance().getSessionId());
                stream1 = new BufferedOutputStream(urlConnection.getOutputStream());
                writer = new BufferedWriter(new OutputStreamWriter(stream1, "UTF-8"));

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("PRO", "app.SysDeviceGroupInfo")
                        .appendQueryParameter("rt", "j")
                        .appendQueryParameter("id", String.valueOf(groupID));
                builder.appendQueryParameter("LK", LK)
                        .appendQueryParameter("CK", SecurityUtility.getInstance().getLoginCheckKey());

                // The encoded query gives an a=b&c=d body that matches the form Content-Type set
                // above.
                String query = builder.build().getEncodedQuery();
                Log.d("loginKey","query:["+query+"]");
                writer.write(query);
                writer.flush();
                // The body is written and closed before getResponseCode, which sends the request
                // and waits for the status.
                writer.close();
                stream1.close();

                urlConnection.connect();
                int status = urlConnection.getResponseCode();
                LogUtility.getInstance().d("doInBackground", "http response status = " + status);
                if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    LogUtility.getInstance().e("doInBackground", "Failed to retrieve data, group id = " + groupID);
                    return talvaLioGateway;
                } else {
                    stream = urlConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"), 4096);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are trimmed and joined without separators, because JSON needs no
                        // line breaks between tokens.
                        sb.append(line.trim());
                    }
                    Log.d("settingLOG", "sb => " + sb.toString());
                    talvaLioGateway = parseJsonResponse(sb.toString());
                }
            } catch (IOException e) {
                e.printStackTrace();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return talvaLioGateway;
        }

        @Override
        protected void onPostExecute(TalvaLioGateway talvaLioGateway) {
            // onPostExecute runs on the UI thread, so the views are set directly; a null result
            // leaves the previous values shown.
            if (talvaLioGateway != null) {
                tv_version.setText(talvaLioGateway.getVersion());
                tv_ipv4.setText(talvaLioGateway.getIpAddress());
            }
            super.onPostExecute(talvaLioGateway);
        }
    }


    /**
     * Downloads the location history for one gateway MAC and time range, and turns each point into
     * marker options whose snippet holds a speed and the sensor types. onPostExecute then draws
     * the points as one coloured road. A progress dialog that cannot be cancelled stays up for the
     * whole request.
     */
    private class PathDownloadFilesTask extends AsyncTask<String, Integer ,ArrayList<MarkerOptions>> {

        private ProgressDialog dialog;
        private Activity activity;

        public PathDownloadFilesTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(activity, null, "擷取資料中", true, false);
        }

        @Override
        protected ArrayList<MarkerOptions> doInBackground(String... params) {

            // On any failure this list is returned as far as it was filled, so onPostExecute may
            // draw a partial or empty road.
            ArrayList<MarkerOptions> markerOptionsArrayList = new ArrayList<>();

            HttpURLConnection urlConnection = null;
            OutputStream stream1 = null;
            BufferedWriter writer = null;
            String strURL = "";
            InputStream stream = null;
            try {
                strURL = Constants.getInstance().getTalvaLioCloudUrl();
                URL postURL = new URL(strURL);
                urlConnection = (HttpURLConnection) postURL.openConnection();
                urlConnection.setReadTimeout(15000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setChunkedStreamingMode(0);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("Cookie", "JSESSIONID=" + Constants.getInstance().getSessionId());
                stream1 = new BufferedOutputStream(urlConnection.getOutputStream());
                writer = new BufferedWriter(new OutputStreamWriter(stream1, "UTF-8"));

                // drawPath passes name, MAC, begin and end in that order, so params 1 to 3 are the
                // MAC and the two 12-digit times.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("PRO", "AJAXGetLocationHistory")
                        .appendQueryParameter("mac", params[1])
                        .appendQueryParameter("sd", params[2])
                        .appendQueryParameter("ed", params[3]);
                builder.appendQueryParameter("LK", LK)
                        .appendQueryParameter("CK", SecurityUtility.getInstance().getLoginCheckKey());

                String query = builder.build().getEncodedQuery();
                Log.d("loginKey","query:[" + query + "]");
                writer.write(query);
                writer.flush();
                writer.close();
                stream1.close();

                urlConnection.connect();
                int status = urlConnection.getResponseCode();
                LogUtility.getInstance().d("doInBackground", "http response status = " + status);
                if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    LogUtility.getInstance().e("doInBackground", "Failed to retrieve data");
                    return markerOptionsArrayList;
                } else {
                    // The clear button appears with the first successful response; the check runs
                    // on this background thread before the new road is added.
                    if (polylineArrayList.size() ==0)
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                button_clearpath.setVisibility(View.VISIBLE);
                            }
                        });

                    stream = urlConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"), 4096);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line.trim());
                    }
                    Log.d("ppppp", "sb => " + sb.toString());
                    String result = sb.toString();
                    Log.d("ppppp","result>>"+result);

                    // The response carries gid, name, a coordinates array and a types array; the
                    // last two arrive as JSON text that is parsed a second time.
                    JSONObject resultobj = new JSONObject(result);
                    int gid = resultobj.getInt("gid"); //groupid
                    String macName = resultobj.getString("name");
                    String coordinates = resultobj.getString("coordinates");
                    JSONArray coorJSonArray = new JSONArray(coordinates);
                    String types = resultobj.getString("types");
                    Log.d("ppppp","types>>"+types);
                    JSONArray typesJSonArray = new JSONArray(types);

                    StringBuilder str_sb = new StringBuilder();
                    // Joins types 0 to length - 2 with commas and leaves out the last element, so
                    // ["T","H","X"] gives "T,H".
                    for (int i = 0; i<typesJSonArray.length()-1;i++){
                        String type_str = typesJSonArray.getString(i);
                        if (i != typesJSonArray.length()-2) str_sb.append(type_str+",");
                        else str_sb.append(type_str);
                    }
                    // The speed is shown with at most two fraction digits.
                    DecimalFormat df = new DecimalFormat("###.##");
                    for (int i = 0; i< coorJSonArray.length();i++){
                        JSONObject jsonObject = coorJSonArray.getJSONObject(i);
                        long time = jsonObject.getLong("time");
                        String UTCTime =jsonObject.getString("at");
                        String loc = jsonObject.getString("loc");
                        JSONObject jsonObject1 = new JSONObject(loc);
                        double S = jsonObject1.getDouble("lat");
                        double E = jsonObject1.getDouble("lng");
                        String strspeed;
                        // A middle point's speed uses its two neighbours, the first point uses the
                        // next one, and the last point uses the previous one. For example
                        // neighbours whose getDistance is 2000 give 2 after dividing by 1000, and
                        // with times 10 apart the text is 2 / 10 * 3600 = "720km/h".
                        if ((i > 0) & (i < coorJSonArray.length() - 1)) {
                            JSONObject jsonObject_pervious = coorJSonArray.getJSONObject(i-1);
                            long time_previous = jsonObject_pervious.getLong("time");
                            JSONObject previous_jsonObject1 = new JSONObject(jsonObject_pervious.getString("loc"));
                            double previous_S = previous_jsonObject1.getDouble("lat");
                            double previous_E = previous_jsonObject1.getDouble("lng");

                            JSONObject jsonObject_next = coorJSonArray.getJSONObject(i+1);
                            long time_next = jsonObject_next.getLong("time");
                            JSONObject next_jsonObject1 = new JSONObject(jsonObject_next.getString("loc"));
                            double next_S = next_jsonObject1.getDouble("lat");
                            double next_E = next_jsonObject1.getDouble("lng");

                            double distance = getDistance(previous_S,previous_E,next_S,next_E)/1000;
                            strspeed = df.format(distance/(time_next-time_previous)*3600) + "km/h";
                        }else if (i == 0){
                            // A single coordinate has no index 1, so getJSONObject throws here and
                            // the catch returns an empty list.
                            JSONObject next_jsonObject = coorJSonArray.getJSONObject(i+1);
                            long next_time = next_jsonObject.getLong("time");
                            JSONObject next_jsonObject1 = new JSONObject(next_jsonObject.getString("loc"));
                            double next_S = next_jsonObject1.getDouble("lat");
                            double next_E = next_jsonObject1.getDouble("lng");
                            double distance = getDistance(S,E,next_S,next_E)/1000;
                            strspeed = df.format(distance/(next_time-time)*3600) + "km/h";
                        }else {
                            JSONObject pervious_jsonObject = coorJSonArray.getJSONObject(i-1);
                            long previous_time = pervious_jsonObject.getLong("time");
                            JSONObject pervious_jsonObject1 = new JSONObject(pervious_jsonObject.getString("loc"));
                            double previous_S = pervious_jsonObject1.getDouble("lat");
                            double previous_E = pervious_jsonObject1.getDouble("lng");
                            double distance = getDistance(previous_S,previous_E,S,E)/1000;
                            strspeed = df.format(distance/(time-previous_time)*3600) + "km/h";
                        }
                        // onMarkerClick and onPostExecute read this layout back by position:
                        // timestamp, time text, speed, then the sensor types.
                        String snippet = time +","+ UTCTime +","+ strspeed+","+str_sb.toString();
                        MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(S,E))
                                .flat(false).title(gid + "," + macName)
                                .snippet(snippet);
                        markerOptionsArrayList.add(markerOptions);
                    }
                }
            } catch (IOException e) {
                Log.d("ppppp", "IOException>>" + e.toString());
            } catch (Exception e) {
                Log.d("ppppp", "Exception>>" + e.toString());
                Log.d("ppppp", "Exception msg>>" + e.getMessage());
                e.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return markerOptionsArrayList;
        }


        /**
         * Draws road number polylineArrayList.size(); the query button's six-road check keeps it
         * below 6 while one query runs at a time, so pathcolor and bitmapicon both have an entry.
         * onPostExecute already runs on the UI thread, so runOnUiThread executes the runnable at
         * once and the polyline options are filled before addPolyline.
         */
        @Override
        protected void onPostExecute(final ArrayList<MarkerOptions> markerOptionsArrayList) {
            dialog.dismiss();
            PolylineOptions polylineOptions = new PolylineOptions().clickable(false)
                    .color(pathcolor[polylineArrayList.size()]).width(10);
            ArrayList<Long> timelist = new ArrayList<>();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (int i=0;i<markerOptionsArrayList.size();i++){
                        Marker marker = mMap.addMarker(markerOptionsArrayList.get(i));
                        double lat = marker.getPosition().latitude;
                        double lng = marker.getPosition().longitude;
                        String snippet = marker.getSnippet();
                        String[] snapArray = snippet.split(",");
                        // Timestamps are collected in point order, the order in which the chart
                        // buttons step through them.
                        timelist.add(Long.parseLong(snapArray[0]));

                        makerToRoadMap.put(marker,polylineArrayList.size());
                        // The first point gets a pin in the road's hue. Later points get a tinted
                        // arrow, rotated by the bearing from the previous point and centred on the
                        // position.
                        if (i ==0){
                            marker.setIcon(bitmapicon[polylineArrayList.size()]);
                        }else {
                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(getIconBitmap(pathcolor[polylineArrayList.size()])));
                            marker.setAlpha(0.7f);
                            double pre_lat = markerOptionsArrayList.get(i-1).getPosition().latitude;
                            double pre_lng = markerOptionsArrayList.get(i-1).getPosition().longitude;
                            marker.setRotation(computeBearing(pre_lng,pre_lat,lng,lat));
                            marker.setInfoWindowAnchor(0.5f,0.5f);
                            marker.setAnchor(0.5f,0.5f);
                        }

                        pathMarkerList.add(marker);
                        polylineOptions.add(new LatLng(lat,lng));
                    }
                }
            });

            // The road number is stored before the polyline is added, so the key equals the new
            // polyline's index. An empty result still adds an empty polyline and uses up a colour.
            roadToTimestampList.append(polylineArrayList.size(),timelist);
            Polyline polyline = mMap.addPolyline(polylineOptions);
            polylineArrayList.add(polyline);
        }

        /**
         * Pin hues in degrees for the first point of roads 0 to 5, one per pathcolor entry.
         */
        private BitmapDescriptor[] bitmapicon ={
                BitmapDescriptorFactory.defaultMarker(30),
                BitmapDescriptorFactory.defaultMarker(60),
                BitmapDescriptorFactory.defaultMarker(120),
                BitmapDescriptorFactory.defaultMarker(180),
                BitmapDescriptorFactory.defaultMarker(240),
                BitmapDescriptorFactory.defaultMarker(270)};
    }
    //=================================================================================
    //##################################  Other  ########################################
    //=================================================================================
    /**
     * 計算兩個座標間的距離(公尺 x 1000)
     */
    private double getDistance(double lat1, double lon1, double lat2, double lon2){
        // distanceBetween writes metres into results[0]; scaling by 1000 means 2.5 m returns 2500,
        // so callers divide by 1000 or compare against scaled thresholds.
        float[] results = new float[1];
        Location.distanceBetween(lat1,lon1,lat2,lon2,results);
        return results[0]*1000;
    }

    /**
     * Starts a new info task for each selection. execute uses AsyncTask's default serial executor,
     * so tasks finish in call order and the last one that returns data sets the sheet text.
     */
    private void updateGWinfo(int gwid){
        GateWayInfoTask gateWayInfoTask = new GateWayInfoTask(this);
        WeakReference<GateWayInfoTask> taskRef = new WeakReference<>(gateWayInfoTask);
        gateWayInfoTask.execute(gwid);
    }

    /**
     * Closes any previous socket and cancels its client's calls before building a new client, so a
     * second call does not leave two sockets open. It also loads LK from the app preferences,
     * empty when absent, for the socket headers and every later cloud request.
     */
    private void openWebSocket(Context context) {
        if (webSocketListener != null) {
            webSocketListener.close();
        }
        if (client != null) {
            client.dispatcher().cancelAll();
        }
        client = null;
        webSocketListener = null;
        client = new OkHttpClient.Builder().build();
        String ws_url = Constants.getInstance().getWS_HOST_ADDRESS();
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.getInstance().getPreferencesName(), Context.MODE_PRIVATE);
        LK = sharedPreferences.getString("LK", "");
        Request request = new Request.Builder()
                .url(ws_url)
                .addHeader("cookie", "JSESSIONID=" + Constants.getInstance().getSessionId())
                .addHeader("LK", LK)
                .addHeader("CK", SecurityUtility.getInstance().getLoginCheckKey())
                .build();
        webSocketListener = new MyWebSocketListener(context);
        client.newWebSocket(request, webSocketListener);
        // Shutting down the dispatcher's executor refuses new calls on this client while work
        // already submitted, including the connection started above, runs to completion.
        client.dispatcher().executorService().shutdown();
    }

    private void queryPathForTime(){
        // nowMarker must be a gateway marker here, because path markers are not in this map. The
        // query button is shown only for gateway type 10. Without markers (no location permission)
        // no gateway is selected, and there is no path to ask for.
        TalvaLioGateway talvaLioGateway = markerTalvaLioGatewayHashMap.get(nowMarker);
        if (talvaLioGateway == null) {
            return;
        }
        // Begin and end are entered as five fields each and joined without separators.
        View view = LayoutInflater.from(MapsActivity.this).inflate(R.layout.dialog_querypath,null);
        EditText edit_beginYear = (EditText) view.findViewById(R.id.edit_beginYear);
        EditText edit_beginMonth = (EditText) view.findViewById(R.id.edit_beginMonth);
        EditText edit_beginDay = (EditText) view.findViewById(R.id.edit_beginDay);
        EditText edit_beginHour = (EditText) view.findViewById(R.id.edit_beginHour);
        EditText edit_beginMinute = (EditText) view.findViewById(R.id.edit_beginMinute);
        EditText edit_endYear = (EditText) view.findViewById(R.id.edit_endYear);
        EditText edit_endMonth = (EditText) view.findViewById(R.id.edit_endMonth);
        EditText edit_endDay = (EditText) view.findViewById(R.id.edit_endDay);
        EditText edit_endHour = (EditText) view.findViewById(R.id.edit_endHour);
        EditText edit_endMinute = (EditText) view.findViewById(R.id.edit_endMinute);
        new AlertDialog.Builder(MapsActivity.this, R.style.AlerDialogTheme)
                .setTitle("請選擇時間(按照日期格式填寫)")
                .setView(view)
                .setPositiveButton("確認", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String beginTime = edit_beginYear.getText().toString() + edit_beginMonth.getText().toString()
                                + edit_beginDay.getText().toString() + edit_beginHour.getText().toString()
                                + edit_beginMinute.getText().toString();
                        String endTime = edit_endYear.getText().toString() + edit_endMonth.getText().toString()
                                + edit_endDay.getText().toString() + edit_endHour.getText().toString()
                                + edit_endMinute.getText().toString();
                        Log.d("ppppp","beginTime>>"+beginTime);
                        Log.d("ppppp","endTime>>"+endTime);
                        // yyyyMMddHHmm
                        if ((beginTime.length() == 12) & (endTime.length() == 12)) {
                            drawPath(talvaLioGateway.getName(), talvaLioGateway.getIpMacAddress(), beginTime, endTime);
                            dialogInterface.dismiss();
                        }else {
                            Toast.makeText(getApplicationContext(), "輸入有誤", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

    /**
     * The argument order must match the params indexes that PathDownloadFilesTask reads.
     */
    private void drawPath(String name, String ipMacAddress, String begin_timestamp, String end_timestamp){
        new PathDownloadFilesTask(MapsActivity.this).execute(name, ipMacAddress, begin_timestamp, end_timestamp);
    }

    /**
     * Each call starts a fresh chart task, and the task itself shows the shared dialog.
     */
    private void showGWchartDialog(String type_str, String pathMaker_groupId,String pathPickTimestamp) {
        ShowGWChartForType showGWChartForType = new ShowGWChartForType(MapsActivity.this);
        showGWChartForType.execute(type_str,pathMaker_groupId,pathPickTimestamp);
    }

    /**
     * Tints the path marker drawable with color. The matrix keeps each channel and adds the
     * colour's component, with alpha unchanged: with orange a black pixel becomes (255, 165, 0),
     * and white stays white because sums clamp at 255.
     */
    private Bitmap getIconBitmap(int color){
        Bitmap bitmap_old = BitmapFactory.decodeResource(getResources(),R.drawable.pathmarker_test);

        int w = bitmap_old.getWidth();
        int h = bitmap_old.getHeight();
        Bitmap bitmap_new = Bitmap.createBitmap(bitmap_old,0,0,w-1,h-1);
        Canvas canvas = new Canvas(bitmap_new);
        Paint paint = new Paint();
        float[] mColorMatrix = new float[]{
                1.0f, 0.0f, 0.0f, 0.0f, Color.red(color),
                0.0f, 1.0f, 0.0f, 0.0f, Color.green(color),
                0.0f, 0.0f, 1.0f, 0.0f, Color.blue(color),
                0.0f, 0.0f, 0.0f, 1.0f, 0.0f};

        ColorMatrix updateColorMatrix = new ColorMatrix();
        updateColorMatrix.set(mColorMatrix);

        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(updateColorMatrix);
        paint.setColorFilter(colorFilter);

        canvas.drawBitmap(bitmap_old,new Matrix(),paint);
        return bitmap_new;
    }

    /**
     * Shows the shared chart dialog with a waiting message, posts app.ShowHChartTMulti for the
     * chosen sensor type, group and point time, and turns the reply into one line series per name.
     * A null result means the request or parsing failed, and the chart then reads "No DATA".
     */
    private class ShowGWChartForType extends AsyncTask<String,Integer, MutiChartData> {
        private Activity context;
        private WeakReference<MapsActivity> activityWeakRef;

        private ShowGWChartForType(MapsActivity activity) {
            context = activity;
            activityWeakRef = new WeakReference<>(activity);
        }
        @Override
        protected void onPreExecute() {
            // onPreExecute already runs on the UI thread, so this runnable executes at once;
            // setView is repeated on the same dialog before each show.
            activityWeakRef.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mChart.setNoDataText("稍等一下, 資料擷取中");
                    mChart.clear();
                    dialog_gwchart.setView(view_mutichart);
                    dialog_gwchart.show();
                }
            });
        }

        @Override
        protected MutiChartData doInBackground(String... params) {

            HttpURLConnection urlConnection = null;
            OutputStream stream1 = null;
            BufferedWriter writer = null;
            String strURL = "";
            InputStream stream = null;

            try {
                strURL = Constants.getInstance().getTalvaLioCloudUrl();
                URL postURL = new URL(strURL);
                urlConnection = (HttpURLConnection) postURL.openConnection();
                urlConnection.setReadTimeout(15000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setChunkedStreamingMode(0);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("Accept-Language", "zh-rTW");
                urlConnection.setRequestProperty("Cookie", "JSESSIONID=" + Constants.getInstance().getSessionId());

                stream1 = new BufferedOutputStream(urlConnection.getOutputStream());
                writer = new BufferedWriter(new OutputStreamWriter(stream1, "UTF-8"));
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("PRO", "app.ShowHChartTMulti")
                        .appendQueryParameter("m", params[0])   //chart type
                        .appendQueryParameter("g", params[1])   //groupid
                        .appendQueryParameter("startDateTime", params[2])   //timestamp
                        .appendQueryParameter("rt", "j");
                builder.appendQueryParameter("LK", LK)
                        .appendQueryParameter("CK", SecurityUtility.getInstance().getLoginCheckKey());
                String query = builder.build().getEncodedQuery();
                Log.d("loginKey", "query:[" + query + "]");
                writer.write(query);
                writer.flush();
                writer.close();
                stream1.close();

                urlConnection.connect();
                int status = urlConnection.getResponseCode();
                LogUtility.getInstance().d("doInBackground", "http response status = " + status);
                if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    LogUtility.getInstance().e("doInBackground", "Failed to retrieve data");
                    return null;
                } else {
                    stream = urlConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"), 4096);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line.trim());
                    }

                    String result = sb.toString();
                    Log.d("rrrrr","result => "+ result);
                    Log.d("rrrrr","result l => "+ result.length());

                    // x values are epoch milliseconds, formatted as time of day in the device's
                    // default zone.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                    MutiChartData mutiChartData = new MutiChartData();
                    ArrayList<String> xVals ;
                    ArrayList<String> nameKeyList = new ArrayList<>();
                    HashMap<String,ArrayList<Entry>> yValsByname = new HashMap<>();

                    JSONObject resultobj = new JSONObject(result);
                    mutiChartData.setBaseTime(resultobj.getString("BaseTime"));
                    JSONArray mainJSonArray = resultobj.getJSONArray("List");
                    // List elements are JSON text parsed a second time; the loop stops at length -
                    // 2, so the last element is not read.
                    for (int i = 0; i<mainJSonArray.length()-1;i++){
                        String sub_value = mainJSonArray.getString(i);
                        xVals = new ArrayList<>();

                        JSONObject subobj = (new JSONObject(sub_value)).getJSONObject("HistoricalData");
                        String name = subobj.getString("Name");
                        int data_count = subobj.getInt("DataCount");
                        nameKeyList.add(name);

                        JSONArray dataSetArray = subobj.getJSONArray("DataSet");
                        if (data_count != 0){
                            // The x labels come from the first series with a non-zero DataCount,
                            // and later series are matched to them by index k.
                            if (mutiChartData.getDataCount() == 0) {
                                mutiChartData.setDataCount(data_count);
                                ArrayList<String> xVals1 = new ArrayList<>();
                                // Like the series loop, this reads points 0 to length - 2.
                                for (int k=0;k<dataSetArray.length()-1;k++){
                                    JSONObject xy = dataSetArray.getJSONObject(k);
                                    String xstr = simpleDateFormat.format(Long.parseLong(xy.getString("x")));
                                    xVals1.add(xstr);
                                    Log.d("rrrrr","xVals_str>>"+xstr);
                                }
                                mutiChartData.setxVals(xVals1);
                            }

                            ArrayList<Entry> yVals = new ArrayList<>();
                            for (int k = 0;k<dataSetArray.length()-1;k++){
                                JSONObject xy =dataSetArray.getJSONObject(k);
                                float y = (float)xy.getDouble("y");
                                Log.d("rrrrr","yVals_f>>"+y);
                                // Entry(value, index) places y at label index k.
                                yVals.add(new Entry(y,k));
                            }
                            yValsByname.put(name,yVals);
                            Log.d("rrrrr","name>>"+name);
                            Log.d("rrrrr","yVals>>"+yVals);
                        }else {
                            // A series without data still gets an empty list, so its name in
                            // nameKeyList maps to a value.
                            ArrayList<Entry> yVals = new ArrayList<>();
                            yValsByname.put(name,yVals);
                            Log.d("rrrrr","name>>"+name);
                            Log.d("rrrrr","yVals>>"+yVals);
                        }
                    }
                    mutiChartData.setNameKeyList(nameKeyList);
                    mutiChartData.setyValsByName(yValsByname);
                    return mutiChartData;
                }
            } catch (IOException e) {
                Log.d("rrrrr","IOException>>"+e.toString());
            } catch (Exception e) {
                Log.d("rrrrr","Exception>>"+e.toString());
                Log.d("rrrrr","Exception msg>>"+e.getMessage());
                e.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final MutiChartData mutiChartData) {
            // onPostExecute runs on the UI thread; a null result shows "No DATA" and leaves the
            // dialog open.
            if (mutiChartData == null) {
                mChart.clear();
                mChart.setNoDataText("No DATA");
                return;
            }
            Log.d("rrrrr","DataCount>>"+mutiChartData.getDataCount());
            // DataCount stays 0 when every series was empty, which also shows "No DATA".
            if (mutiChartData.getDataCount() != 0){
                List<ILineDataSet> dataSets = new ArrayList<>();
                ArrayList<String> xVals = mutiChartData.getxVals();
                ArrayList<String> strlist = mutiChartData.getNameKeyList();
                for (int i=0;i<strlist.size();i++){
                    ArrayList<Entry> yvals = mutiChartData.getyValsByName().get(strlist.get(i));
                    LineDataSet lineDataSet = new LineDataSet(yvals,strlist.get(i));
                    // Series i takes pathcolor[i], so the six colours cover series 0 to 5.
                    lineDataSet.setColor(pathcolor[i]);
                    lineDataSet.setLineWidth(1.5f);
                    lineDataSet.setHighlightLineWidth(1.5f);
                    lineDataSet.setDrawCircles(false);
                    lineDataSet.setDrawCircleHole(false);
                    lineDataSet.setDrawValues(false);
                    dataSets.add(lineDataSet);
                }

                // LineData pairs the shared x labels with every series.
                LineData data = new LineData(xVals,dataSets);
                data.setHighlightEnabled(true);
                activityWeakRef.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog title shows the BaseTime from the response.
                        dialog_title.setText(mutiChartData.getBaseTime());
                        mChart.setData(data);
                        mChart.animateX(500, Easing.EasingOption.EaseInOutQuart);
                    }
                });

            }else {
                mChart.clear();
                mChart.setNoDataText("No DATA");

            }
        }
    }
}
