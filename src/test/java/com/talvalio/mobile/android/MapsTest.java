/*
 * Drives the map screen under Robolectric. Each test signs in through the Constants singleton and
 * SharedPreferences, opens the group list, and clicks the drawer's first row to start
 * MapsActivity. It then waits for the GoogleMap through getMapAsync. Gateway markers carry their
 * group id as an Integer tag and path points carry none, which is how marker and pathMarkers tell
 * them apart. The helpers poll with until, which advances the app's clock through Device.settle.
 * Requests are checked against what the standIn object recorded in its `last` map, so openMap must
 * run before any other helper, because it sets maps and map.
 */
package com.talvalio.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.talvalio.mobile.android.data.Constants;
import com.talvalio.mobile.android.data.TalvaLioGateway;
import com.talvalio.mobile.android.data.UserInformation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandIn;

/** The map of gateways and vehicle paths (MapsActivity), opened from the drawer's account row, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapsTest {

	/**
	 * Group id of the vehicle: the only marker drawn with marker_car, the only sheet that shows
	 * the path button, and the sender id used in the position frames.
	 */
	private static final int VAN = 103;
	/**
	 * Expected as the mac parameter of every path request, and used as the sender of the van's
	 * position frames in vanMovesAfter.
	 */
	private static final String VAN_MAC = "B827EB0A1C03";

	/**
	 * Recreated for each test; its data lock, group data and `last` request map are read by the
	 * helpers below.
	 */
	private StandIn standIn;
	/**
	 * Null until openMap launches the screen.
	 */
	private MapsActivity maps;
	/**
	 * Assigned later from the getMapAsync callback, which is why openMap polls for it rather than
	 * reading it directly.
	 */
	private GoogleMap map;

	/**
	 * Runs before each test, so no Device or StandIn state is carried from one test to the next.
	 */
	@Before
	public void device() {
		Device.start();
		standIn = StandIn.start();
	}

	/** What a cloud sign-in leaves, then the group list screen and its drawer's account row button, as the app opens the map. */
	private void openMap(String account) throws Exception {
		// Builds the session a sign-in would leave: the account doubles as the name, the key comes
		// from standIn.loginKey, and the session id is "S-" plus the account.
		UserInformation user = new UserInformation();
		user.setAccount(account);
		user.setName(account);
		user.setEncryptedKey(standIn.loginKey(account));
		user.setSessionId("S-" + account);
		// Starts empty; the first test finds three gateways in it after the screens load, so it is
		// filled while they run.
		user.setGroupList(new ArrayList<>());
		Constants.getInstance().setUserInformation(user);
		Constants.getInstance().setSessionId("S-" + account);
		Constants.getInstance().setHostAddress("www.sensorhub.example");
		// A notification group of 0 leaves no group to jump to when the list opens.
		Constants.getInstance().setNotifiGroupID(0);
		// The same login key and demoMode 0 go into the preferences file named by Constants;
		// commit writes synchronously, so the values are there before the activity is built.
		Device.app().getSharedPreferences(Constants.getInstance().getPreferencesName(), Context.MODE_PRIVATE).edit()
				.putString("LK", standIn.loginKey(account)).putInt("demoMode", 0).commit();
		ActivityController<GroupListActivity> groups = Robolectric.buildActivity(GroupListActivity.class);
		// the stand-in answers once the screen is up, as over a network (the screen's menu must come before its lists)
		synchronized (standIn.data) {
			// setup drives the activity from create through resume in one call, all while the lock
			// keeps the standIn from answering.
			groups.setup();
		}
		ListView drawer = groups.get().findViewById(R.id.left_drawer);
		// The drawer's adapter appears only after the screen has loaded, so its row cannot be
		// built before this wait.
		until(() -> drawer.getAdapter() != null);
		// Builds row 0's view directly from the adapter and clicks its imageButton, which is the
		// control that starts the map.
		drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.imageButton).performClick();
		// Takes the intent the app asked to start instead of letting it launch, so the test can
		// check its target and launch it itself.
		Intent next = Device.nextStarted();
		assertEquals(MapsActivity.class.getName(), next.getComponent().getClassName());
		// Moves the group list to stopped before the map starts, as a device would when the map
		// screen covers it.
		groups.pause().stop();
		maps = (MapsActivity) Device.launch(next);
		((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
		until(() -> map != null);
	}

	/** Lets the app run until the condition holds (at most 20 s of its time). */
	private static void until(BooleanSupplier condition) {
		// Up to 200 rounds of 100 ms of app time each, leaving the loop as soon as the condition
		// holds.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Device.settle(100);
		}
		// Checks the condition once more, so the test fails here if it never became true within
		// the limit.
		assertTrue(condition.getAsBoolean());
	}

	private String text(int id) {
		return ((TextView) maps.findViewById(id)).getText().toString();
	}

	/**
	 * Joins the full double texts as "lat,lng", so position comparisons are exact rather than
	 * within a tolerance.
	 */
	private static String place(LatLng p) {
		return p.latitude + "," + p.longitude;
	}

	/**
	 * Returns the first marker whose tag equals the group id, or null; comparing through
	 * Integer.valueOf also copes with untagged path markers.
	 */
	private Marker marker(int groupId) {
		for (Marker m : map.getMarkers()) {
			if (Integer.valueOf(groupId).equals(m.getTag())) {
				return m;
			}
		}
		return null;
	}

	/** The drawable resource a marker's icon was made from (0 for a pin or a bitmap). */
	private static int iconResource(Marker m) throws Exception {
		// Reads Marker's private "icon" field, then the "resourceId" field of whatever descriptor
		// object it holds; a missing field throws NoSuchFieldException.
		Field icon = Marker.class.getDeclaredField("icon");
		icon.setAccessible(true);
		Object descriptor = icon.get(m);
		Field res = descriptor.getClass().getDeclaredField("resourceId");
		res.setAccessible(true);
		return res.getInt(descriptor);
	}

	private void assertSheetShows(int groupId) {
		Map<String, Object> g = standIn.group(groupId);
		// Waits until the sheet's version and IPv4 texts match the group's data, then checks the
		// rest of the sheet.
		until(() -> text(R.id.tv_version_sheet).equals(g.get("Version")) && text(R.id.tv_IPv4_sheet).equals(g.get("IPv4Address")));
		Marker m = marker(groupId);
		assertEquals(String.valueOf(g.get("Name")), text(R.id.title_toolbar));
		// "#.###" keeps at most three decimals and drops trailing zeros, so a marker at 25.06,
		// 121.53 reads "E:121.53   N:25.06".
		DecimalFormat f = new DecimalFormat("#.###");
		assertEquals("E:" + f.format(m.getPosition().longitude) + "   N:" + f.format(m.getPosition().latitude), text(R.id.tv_gwlocation));
		// The app must have asked for this group's details, the last SysDeviceGroupInfo request
		// carrying its id.
		assertEquals(String.valueOf(groupId), standIn.last.get("app.SysDeviceGroupInfo").get("id"));
		// Other groups hide the path button with INVISIBLE, not GONE.
		assertEquals(groupId == VAN ? View.VISIBLE : View.INVISIBLE, maps.findViewById(R.id.button_querypath).getVisibility());
	}

	@Test
	public void oneMarkerPerGroupAndTheFirstGatewaysSheet() throws Exception {
		openMap("Administrator");
		List<TalvaLioGateway> groups = ((UserInformation) Constants.getInstance().getUserInformation()).getGroupList();
		assertEquals(3, groups.size());
		// One marker per group, and no other markers before any path is drawn.
		assertEquals(3, map.getMarkers().size());
		for (TalvaLioGateway gw : groups) {
			Marker m = marker(gw.getGroupId());
			// Each marker sits at its gateway's LocationN/LocationE, compared as exact text.
			assertEquals(place(new LatLng(gw.getLocationN(), gw.getLocationE())), place(m.getPosition()));
			// Only the van uses the car drawable; the other markers report resource 0.
			assertEquals(gw.getGroupId() == VAN ? R.drawable.marker_car : 0, iconResource(m));
		}
		Map<String, Object> office = standIn.group(101);
		// Checks group 101 against the raw Latitude/Longitude held by the standIn as well, not
		// only against the app's parsed gateway.
		assertEquals(place(new LatLng((Double) office.get("Latitude"), (Double) office.get("Longitude"))), place(marker(101).getPosition()));
		int first = groups.get(0).getGroupId();
		assertSheetShows(first);
		// Opening the map selects the first group and centres the camera on it at zoom 16.
		assertEquals(place(marker(first).getPosition()), place(map.getCameraPosition().target));
		assertEquals(16f, map.getCameraPosition().zoom, 0f);
	}

	@Test
	public void withoutLocationPermissionTheMapStaysEmpty() throws Exception {
		// Both location permissions are denied before the app starts, so its permission check
		// fails from the first frame.
		shadowOf(Device.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		openMap("guest");
		assertTrue(map.getMarkers().isEmpty());
	}

	/** Without location permission: the map of a guest, with the van picked from the title's list. */
	private void vanPickedWithoutMarkers() throws Exception {
		shadowOf(Device.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		openMap("guest");
		// Clicking the title opens a popup whose content view is the list of groups.
		maps.findViewById(R.id.title_toolbar).performClick();
		ListView list = (ListView) shadowOf(Device.app()).getLatestPopupWindow().getContentView();
		List<TalvaLioGateway> groups = ((UserInformation) Constants.getInstance().getUserInformation()).getGroupList();
		for (int i = 0; i < groups.size(); i++) {
			if (groups.get(i).getGroupId() == VAN) {
				// Rows are clicked by their index in the group list, relying on the popup listing
				// the groups in that order, which the titles test checks.
				list.performItemClick(null, i, i);
			}
		}
	}

	@Test
	public void withoutLocationPermissionPickingFromTheListShowsTheGatewaysSheet() throws Exception {
		vanPickedWithoutMarkers();
		Map<String, Object> van = standIn.group(VAN);
		// The sheet still loads the van's details even though no marker exists to tap.
		until(() -> text(R.id.tv_version_sheet).equals(van.get("Version")));
		assertEquals(van.get("Name"), text(R.id.title_toolbar));
	}

	@Test
	public void withoutLocationPermissionNoPathIsAsked() throws Exception {
		vanPickedWithoutMarkers();
		// Records the latest dialog before the click; an unchanged value afterwards means the path
		// button opened no dialog.
		Dialog before = ShadowDialog.getLatestDialog();
		maps.findViewById(R.id.button_querypath).performClick();
		assertEquals(before, ShadowDialog.getLatestDialog());
	}

	@Test
	public void withoutLocationPermissionAPositionFrameChangesNothing() throws Exception {
		shadowOf(Device.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		openMap("guest");
		// Sends the app's own broadcast carrying an f_o frame with the van's id and a new
		// latitude/longitude; setPackage limits delivery to this app.
		Device.app().sendBroadcast(new Intent(GroupListActivity.msg_action).setPackage(Device.app().getPackageName())
				.putExtra(GroupListActivity.msg_extra, "f_o(" + VAN + ",'false','Delivery Van',0,25.06,121.53,10);"));
		Device.settle(100);
		// The location line stays empty because no marker exists to move or to describe.
		assertEquals("", text(R.id.tv_gwlocation));
	}

	@Test
	public void pickingFromTheTitlesListOrTappingAMarkerSelectsTheGateway() throws Exception {
		openMap("Administrator");
		maps.findViewById(R.id.title_toolbar).performClick();
		ListView list = (ListView) shadowOf(Device.app()).getLatestPopupWindow().getContentView();
		List<TalvaLioGateway> groups = ((UserInformation) Constants.getInstance().getUserInformation()).getGroupList();
		// Stays -1 unless group 101 appears in the list.
		int office = -1;
		for (int i = 0; i < groups.size(); i++) {
			// Each popup row's text must equal the Name of the group at the same index.
			assertEquals(standIn.group(groups.get(i).getGroupId()).get("Name"),
					((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
			if (groups.get(i).getGroupId() == 101) {
				office = i;
			}
		}
		list.performItemClick(null, office, office);
		assertSheetShows(101);
		assertEquals(place(marker(101).getPosition()), place(map.getCameraPosition().target));

		// Tapping a marker must report the click as handled and select that gateway just as the
		// list does.
		assertTrue(map.clickMarker(marker(VAN)));
		assertSheetShows(VAN);
		assertEquals(place(marker(VAN).getPosition()), place(map.getCameraPosition().target));

		// the FAB centres the map on the selected gateway again
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 5f));
		// The camera was moved far away first, so landing back on the van proves that the FAB
		// recentres the map.
		maps.findViewById(R.id.fab_directions).performClick();
		assertEquals(place(marker(VAN).getPosition()), place(map.getCameraPosition().target));
	}

	/**
	 * Assumes that the click opens its dialog synchronously, so the latest dialog is the one that
	 * click just opened.
	 */
	private AlertDialog queryDialog() {
		maps.findViewById(R.id.button_querypath).performClick();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Splits a yyyyMMddHHmm string into parts of 4, 2, 2, 2 and 2 characters, so "202401020304"
	 * becomes 2024, 01, 02, 03 and 04, written into the five fields; a shorter string throws.
	 */
	private static void type(Dialog d, String when, int year, int month, int day, int hour, int minute) {
		String[] parts = {when.substring(0, 4), when.substring(4, 6), when.substring(6, 8), when.substring(8, 10), when.substring(10, 12)};
		int[] ids = {year, month, day, hour, minute};
		for (int i = 0; i < ids.length; i++) {
			((EditText) d.findViewById(ids[i])).setText(parts[i]);
		}
	}

	/** Asks the vehicle's path of the last hour through the query dialog; returns [sd, ed]. */
	private String[] queryLastHour() {
		// Formats in the JVM's default time zone; Locale.US keeps the digits ASCII.
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
		long now = System.currentTimeMillis();
		// The begin time is one hour earlier, so at 00:30 it falls on the previous day, and the
		// date formatting handles that rollover.
		String[] range = {f.format(new Date(now - 3600_000L)), f.format(new Date(now))};
		AlertDialog d = queryDialog();
		type(d, range[0], R.id.edit_beginYear, R.id.edit_beginMonth, R.id.edit_beginDay, R.id.edit_beginHour, R.id.edit_beginMinute);
		type(d, range[1], R.id.edit_endYear, R.id.edit_endMonth, R.id.edit_endDay, R.id.edit_endHour, R.id.edit_endMinute);
		// Counts the polylines first, so the wait sees exactly one new path even when earlier
		// paths are still drawn.
		int paths = map.getPolylines().size();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> map.getPolylines().size() > paths);
		return range;
	}

	/**
	 * Path points are the markers without a tag; gateway markers always carry their group id.
	 */
	private List<Marker> pathMarkers() {
		List<Marker> out = new ArrayList<>();
		for (Marker m : map.getMarkers()) {
			if (m.getTag() == null) {
				out.add(m);
			}
		}
		return out;
	}

	private void selectVan() {
		map.clickMarker(marker(VAN));
	}

	@Test
	public void aPathFromTheStandInIsDrawnAndCleared() throws Exception {
		openMap("Administrator");
		selectVan();
		String[] range = queryLastHour();
		Map<String, String> asked = standIn.last.get("AJAXGetLocationHistory");
		assertEquals(VAN_MAC, asked.get("mac"));
		assertEquals(range[0], asked.get("sd"));
		assertEquals(range[1], asked.get("ed"));

		List<Marker> points = pathMarkers();
		// A path needs at least two points to form a line.
		assertTrue(points.size() >= 2);
		// The three gateway markers plus one marker for each path point.
		assertEquals(3 + points.size(), map.getMarkers().size());
		assertEquals(1, map.getPolylines().size());
		Polyline path = map.getPolylines().get(0);
		// The first path is drawn in orange.
		assertEquals(Color.rgb(255, 165, 0), path.getColor());
		assertEquals(points.size(), path.getPoints().size());
		for (int i = 0; i < points.size(); i++) {
			// Each point's title is the group id and name joined by a comma, and each point sits
			// at the polyline vertex of the same index, so the order is kept.
			assertEquals(VAN + "," + standIn.group(VAN).get("Name"), points.get(i).getTitle());
			assertEquals(place(points.get(i).getPosition()), place(path.getPoints().get(i)));
		}
		View clear = maps.findViewById(R.id.button_clearpath);
		assertEquals(View.VISIBLE, clear.getVisibility());

		// Clearing removes the line and the point markers, leaves the three gateway markers, and
		// hides the clear button again.
		clear.performClick();
		Device.settle(200);
		assertTrue(map.getPolylines().isEmpty());
		assertEquals(3, map.getMarkers().size());
		assertEquals(View.INVISIBLE, clear.getVisibility());
	}

	@Test
	public void sixPathsEachInItsColourThenTheQueryIsRefused() throws Exception {
		openMap("guest");
		selectVan();
		// Each query waits for its own new polyline before the next one starts.
		for (int i = 0; i < 6; i++) {
			queryLastHour();
		}
		// Orange, yellow, green, azure, blue and violet: the i-th path drawn gets the i-th colour.
		int[] colours = {Color.rgb(255, 165, 0), Color.rgb(255, 255, 0), Color.rgb(0, 255, 0), Color.rgb(0, 127, 255),
				Color.rgb(0, 0, 255), Color.rgb(139, 0, 255)};
		assertEquals(6, map.getPolylines().size());
		for (int i = 0; i < 6; i++) {
			assertEquals(colours[i], map.getPolylines().get(i).getColor());
		}
		// The seventh attempt opens a dialog without the time fields, which still shows, and no
		// further path is drawn.
		AlertDialog refusal = queryDialog();
		assertNull(refusal.findViewById(R.id.edit_beginYear));
		assertTrue(refusal.isShowing());
		assertEquals(6, map.getPolylines().size());
	}

	@Test
	public void aTimeNotInFullIsRefused() throws Exception {
		openMap("guest");
		selectVan();
		// With the last request removed, a null value afterwards proves that no path request was
		// sent this time.
		standIn.last.remove("AJAXGetLocationHistory");
		int toasts = ShadowToast.shownToastCount();
		AlertDialog d = queryDialog();
		type(d, "202401020304", R.id.edit_beginYear, R.id.edit_beginMonth, R.id.edit_beginDay, R.id.edit_beginHour, R.id.edit_beginMinute);
		type(d, "202401020304", R.id.edit_endYear, R.id.edit_endMonth, R.id.edit_endDay, R.id.edit_endHour, R.id.edit_endMinute);
		((EditText) d.findViewById(R.id.edit_endMonth)).setText("1");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.settle(500);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertNull(standIn.last.get("AJAXGetLocationHistory"));
		assertTrue(map.getPolylines().isEmpty());
	}

	/** Taps the path point i and returns its time. */
	private long tapPoint(int i) {
		Marker point = pathMarkers().get(i);
		assertTrue(map.clickMarker(point));
		// The snippet starts with the point's time in milliseconds, before the first comma.
		return Long.parseLong(point.getSnippet().split(",")[0]);
	}

	@Test
	public void aPathPointsTapShowsItsTimeSpeedPlaceAndSensorTypes() throws Exception {
		openMap("Administrator");
		selectVan();
		queryLastHour();
		Marker point = pathMarkers().get(1);
		long time = tapPoint(1);
		assertEquals(standIn.group(VAN).get("Name"), text(R.id.title_toolbar));
		// For a path point, the location line shows that point's time in the default time zone.
		assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date(time)), text(R.id.tv_gwlocation));
		assertEquals(maps.getString(R.string.pref_marker_rate), text(R.id.tv_version_title));
		// The speed is digits and dots followed by km/h; the shown text serves as the failure
		// message.
		assertTrue(text(R.id.tv_version_sheet), text(R.id.tv_version_sheet).matches("[0-9.]+km/h"));
		// The IPv4 line shows longitude first, the reverse of place's order.
		assertEquals(point.getPosition().longitude + "," + point.getPosition().latitude, text(R.id.tv_IPv4_sheet));
		assertEquals(View.INVISIBLE, maps.findViewById(R.id.button_querypath).getVisibility());
		BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(maps.findViewById(R.id.bottom_sheet));
		// The sheet expands only after the tap, so its state is polled.
		until(() -> sheet.getState() == BottomSheetBehavior.STATE_EXPANDED);
		LinearLayout types = maps.findViewById(R.id.layout_sensortype);
		List<Object> tags = new ArrayList<>();
		for (int i = 0; i < types.getChildCount(); i++) {
			tags.add(types.getChildAt(i).getTag());
		}
		// One button for each sensor type, tagged in this order.
		assertEquals(List.of("T", "H", "VDC"), tags);
	}

	private LineChart chart(Dialog d) {
		return d.findViewById(R.id.chart);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theChartDialogShowsTheSeriesAndStepsThroughThePoints() throws Exception {
		openMap("Administrator");
		selectVan();
		queryLastHour();
		List<Long> times = new ArrayList<>();
		for (Marker m : pathMarkers()) {
			times.add(Long.parseLong(m.getSnippet().split(",")[0]));
		}
		tapPoint(1);
		LinearLayout types = maps.findViewById(R.id.layout_sensortype);
		// The first type button (T) opens the chart dialog for the tapped point's time.
		types.getChildAt(0).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		until(() -> chart(d).getData() != null);
		assertTrue(d.isShowing());
		Map<String, String> asked = standIn.last.get("app.ShowHChartTMulti");
		assertEquals("T", asked.get("m"));
		assertEquals(String.valueOf(VAN), asked.get("g"));
		// The chart request starts at point 1's time in milliseconds.
		assertEquals(String.valueOf(times.get(1)), asked.get("startDateTime"));
		assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date(times.get(1))),
				((TextView) d.findViewById(R.id.dialog_title)).getText().toString());
		List<String> labels = new ArrayList<>();
		for (ILineDataSet set : chart(d).getData().getDataSets()) {
			labels.add(set.getLabel());
			// Every series has one entry for each x value.
			assertEquals(chart(d).getData().getXVals().size(), set.getEntryCount());
		}
		List<String> temperatures = new ArrayList<>();
		// Builds the expected labels from the van's data: every sensor of Type 1, named "device
		// sensor", in device order.
		for (Map<String, Object> dev : (List<Map<String, Object>>) standIn.group(VAN).get("Devices")) {
			for (Map<String, Object> sensor : (List<Map<String, Object>>) dev.get("Sensors")) {
				if (Integer.valueOf(1).equals(sensor.get("Type"))) {
					temperatures.add(dev.get("Name") + " " + sensor.get("Name"));
				}
			}
		}
		assertEquals(2, temperatures.size());
		assertEquals(temperatures, labels);
		// The series colours start with the same palette as the paths.
		assertEquals(Color.rgb(255, 165, 0), chart(d).getData().getDataSets().get(0).getColor());
		assertEquals(Color.rgb(255, 255, 0), chart(d).getData().getDataSets().get(1).getColor());

		// Next moves from point 1 to point 2; previous goes back to 1 and then 0, and previous
		// from point 0 wraps round to the last point.
		step(d, R.id.imgbutton_next, times.get(2));
		step(d, R.id.imgbutton_previous, times.get(1));
		step(d, R.id.imgbutton_previous, times.get(0));
		step(d, R.id.imgbutton_previous, times.get(times.size() - 1));
	}

	/** Presses previous or next and waits for the chart of that point's time. */
	private void step(Dialog d, int button, long time) {
		d.findViewById(button).performClick();
		String title = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date(time));
		// Waits for the title first, because the chart reloads only after the request is answered.
		until(() -> title.equals(((TextView) d.findViewById(R.id.dialog_title)).getText().toString()));
		assertEquals(String.valueOf(time), standIn.last.get("app.ShowHChartTMulti").get("startDateTime"));
	}

	/** Sends the gateway's frame, then the van's, until the van is there (the WebSocket opens in the background). */
	private void vanMovesAfter(String mac, String frame, LatLng to) {
		// Builds the f_o frame for the van at the given position, with its Name from the standIn's
		// data.
		String move = "f_o(" + VAN + ",'false','" + standIn.group(VAN).get("Name") + "',0," + to.latitude + "," + to.longitude + ",10);";
		// Up to 20 rounds of 300 ms each, stopping as soon as the van's marker reaches the target
		// position.
		for (int i = 0; i < 20 && !place(marker(VAN).getPosition()).equals(place(to)); i++) {
			// A null frame sends only the van's frame.
			if (frame != null) {
				standIn.broadcast(mac, frame);
			}
			standIn.broadcast(VAN_MAC, move);
			Device.settle(300);
		}
		assertEquals(place(to), place(marker(VAN).getPosition()));
	}

	@Test
	public void anFoFrameMovesTheVehiclesMarkerAndTheMapFollows() throws Exception {
		openMap("Administrator");
		selectVan();
		LatLng to = new LatLng(25.06, 121.53);
		vanMovesAfter(null, null, to);
		// The sheet's location follows the moved marker, with trailing zeros dropped.
		assertEquals("E:121.53   N:25.06", text(R.id.tv_gwlocation));
		// The camera follows the selected vehicle.
		assertEquals(place(to), place(map.getCameraPosition().target));
	}

	@Test
	public void anFoFrameOfAFixedGatewayLeavesItInPlace() throws Exception {
		openMap("Administrator");
		selectVan();
		LatLng was = marker(101).getPosition();
		Map<String, Object> office = standIn.group(101);
		// Group 101's frame carries other coordinates and is sent before each van frame; once the
		// van has moved, frames are known to arrive, so 101 staying put shows that its frame did
		// not move it.
		vanMovesAfter(String.valueOf(office.get("MacAddress")), "f_o(101,'false','" + office.get("Name") + "',0,25.1,121.6,0);",
				new LatLng(25.06, 121.53));
		assertEquals(place(was), place(marker(101).getPosition()));
	}
}
