/*
 * Robolectric tests that drive GroupListActivity against StandIn, which answers the app's HTTP
 * requests and sends WebSocket frames for a gateway MAC through broadcast(). A test signs in
 * through LoginToCloudTest.signIn, builds the screen from the intent that sign-in started, then
 * finds views by walking a fixed child layout: each device row is a header GridLayout (name, then
 * an icon strip) followed by a container whose even children are sensor GridLayouts. Holding the
 * lock on StandIn.start().data keeps StandIn from answering, so answers can be made to arrive
 * after setup or to overlap. A frame is only pushed after a probe frame proves that gateway's
 * socket is open.
 */
package com.talvalio.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvalio.mobile.android.data.Constants;
import com.talvalio.mobile.android.data.TalvaLioGateway;
import com.talvalio.mobile.android.data.UserInformation;
import com.talvalio.mobile.android.widget.ImageViewSensorIcon;
import com.talvalio.mobile.android.widget.SensorSwitch;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandIn;

/**
 * The group dashboard against the stand-in: the drawer, a group's devices, both filters, a switch,
 * the WebSocket frames, refresh, the gateway position, logout.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	/**
	 * MAC of the gateway whose socket the guest account's screen follows; frames pushed to it
	 * reach group 103.
	 */
	private static final String VAN = "B827EB0A1C03";
	/**
	 * Static, so every probe frame differs across all tests; received() scans the application's
	 * broadcasts, so a reused probe could match an older broadcast and report a socket as open too
	 * early.
	 */
	private static int probes;

	@BeforeClass
	public static void server() {
		// The tests reach the running StandIn again through StandIn.start().
		StandIn.start();
	}

	@Before
	public void device() {
		// Each test starts on Wi-Fi with location granted and the Firebase provider created, as
		// Device.start sets up.
		Device.start();
		// No user from an earlier test may carry over into this one's screens or into group().
		Constants.getInstance().setUserInformation(null);
	}

	/**
	 * Gives the app up to 150 rounds of 100 ms of looper time (15 s) and fails with "timed out";
	 * the condition is checked once more after the loop, so a last settle that made it true still
	 * passes.
	 */
	static void until(BooleanSupplier done) {
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
			Device.settle(100);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Starts the group list; the stand-in answers once the screen is up, as a server would. */
	static GroupListActivity open(Intent intent) {
		GroupListActivity groups;
		// While the lock is held StandIn cannot answer, so the group list's answers arrive only
		// after setup() has created, resumed and shown the screen.
		synchronized (StandIn.start().data) {
			groups = Robolectric.buildActivity(GroupListActivity.class, intent).setup().get();
		}
		// The device list exists only once those answers have been handled.
		until(() -> devices(groups) != null);
		return groups;
	}

	static GroupListActivity signedIn(String account, String password) {
		// With false the sign-in is not kept; logoutForgetsTheKeptSignIn passes true and then
		// checks the kept data.
		LoginToCloudTest.signIn(account, password, false);
		// The sign-in asked to start the group list; this is that intent.
		return open(Device.nextStarted());
	}

	/** The built device list (one row per device), or null. */
	static LinearLayout devices(GroupListActivity groups) {
		ScrollView list = groups.findViewById(R.id.device_list);
		// The ScrollView holds one LinearLayout with a row per device; null until it is built,
		// which is what the callers' waits poll for.
		return list == null || list.getChildCount() == 0 ? null : (LinearLayout) list.getChildAt(0);
	}

	/** The texts of the drawer's rows: the account, then the groups (it is laid out while closed). */
	static List<String> drawer(GroupListActivity groups) {
		ListView list = groups.findViewById(R.id.left_drawer);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Row 0 is the account and uses textview_user_name; every later row is a group and
			// uses textview_group_name.
			out.add(((TextView) list.getChildAt(i).findViewById(i == 0 ? R.id.textview_user_name : R.id.textview_group_name)).getText().toString());
		}
		return out;
	}

	static void pick(GroupListActivity groups, int position, int groupId) {
		// A drawer tap loads that group; for the Administrator, position 3 is Warehouse, group
		// 102.
		shadowOf((ListView) groups.findViewById(R.id.left_drawer)).performItemClick(position);
		// The list LinearLayout carries the group id, so this waits for the new group's list
		// rather than accepting the one already shown.
		until(() -> devices(groups) != null && devices(groups).getId() == groupId);
	}

	static LinearLayout device(GroupListActivity groups, String name) {
		LinearLayout list = devices(groups);
		for (int i = 0; i < list.getChildCount(); i++) {
			LinearLayout row = (LinearLayout) list.getChildAt(i);
			// endsWith, because the header text can carry a prefix, as in "[1] Cargo Sensor" after
			// a refresh.
			if (((TextView) header(row).getChildAt(0)).getText().toString().endsWith(name)) {
				return row;
			}
		}
		// Null when no device name matches.
		return null;
	}

	static GridLayout header(LinearLayout device) {
		// Child 0 of a device row is its header; child 1 is the sensors' container.
		return (GridLayout) device.getChildAt(0);
	}

	static ImageView icon(LinearLayout device, int i) {
		// The icon strip is header child 1; in the tests icon 0 shows the signal and icon 1 the
		// battery.
		return (ImageView) ((LinearLayout) header(device).getChildAt(1)).getChildAt(i);
	}

	static GridLayout sensor(GroupListActivity groups, String name) {
		LinearLayout list = devices(groups);
		for (int i = 0; i < list.getChildCount(); i++) {
			ViewGroup sensors = (ViewGroup) ((LinearLayout) list.getChildAt(i)).getChildAt(1);
			// Only the even children of the container are sensor rows, so k steps by 2.
			for (int k = 0; k < sensors.getChildCount(); k += 2) {
				GridLayout row = (GridLayout) sensors.getChildAt(k);
				// Child 3 of a sensor row is the sensor's name.
				if (((TextView) row.getChildAt(3)).getText().toString().equals(name)) {
					return row;
				}
			}
		}
		return null;
	}

	static SensorSwitch switchOf(GridLayout sensor) {
		// Child 4 of a sensor row is a container whose first child is the value view; only a
		// switch sensor has a SensorSwitch there, and for others this cast fails (stale in the
		// first test reads the same child as a TextView).
		return (SensorSwitch) ((ViewGroup) sensor.getChildAt(4)).getChildAt(0);
	}

	static int color(View v) {
		// Throws ClassCastException if the background is not a plain ColorDrawable.
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	static int drawable(ImageView v) {
		// The resource id the drawable was created from, for comparing with R.drawable values.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	static boolean received(String action, String frame) {
		for (Intent i : shadowOf(Device.app()).getBroadcastIntents()) {
			// A null frame matches any broadcast of the action; failedSocketIsReplacedAtOnce uses
			// that for webfail_action, which carries no frame.
			if (action.equals(i.getAction()) && (frame == null || frame.equals(i.getStringExtra(GroupListActivity.msg_extra)))) {
				return true;
			}
		}
		return false;
	}

	/** Waits until the app's socket to this gateway is open: a frame the app ignores gets through. */
	static void connected(String mac) {
		until(() -> {
			// A fresh probe each try: a frame sent before the socket opened never arrives, so the
			// first probe seen broadcast proves the socket is open.
			String probe = "f_x(" + (++probes) + ");";
			StandIn.start().broadcast(mac, probe);
			Device.settle(200);
			return received(GroupListActivity.msg_action, probe);
		});
	}

	/** Sends a frame from the stand-in once the app's socket to this gateway is open; the app handles it. */
	static void push(String mac, String frame) {
		// Without this wait the frame could go out before the socket opens and be lost.
		connected(mac);
		StandIn.start().broadcast(mac, frame);
		until(() -> received(GroupListActivity.msg_action, frame));
		// The broadcast only shows that the frame arrived; the extra settle lets the screen apply
		// it before the test reads the views.
		Device.settle(300);
	}

	static MenuItem menu(GroupListActivity groups, int id) {
		return shadowOf(groups).getOptionsMenu().findItem(id);
	}

	static TalvaLioGateway group(int id) {
		// Searches the groups of the current UserInformation; null when the id is not among them.
		for (TalvaLioGateway g : ((UserInformation) Constants.getInstance().getUserInformation()).getGroupList()) {
			if (g.getGroupId() == id) {
				return g;
			}
		}
		return null;
	}

	@Test
	public void drawerListsTheGroupsAndAGroupShowsItsDevices() {
		GroupListActivity groups = signedIn("Administrator", "admin1234");
		// The drawer's rows are the account followed by its three groups in this order, so
		// positions 2 and 3 are Head Office (101) and Warehouse (102).
		assertEquals(Arrays.asList("Administrator", "Delivery Van", "Head Office", "Warehouse"), drawer(groups));
		pick(groups, 3, 102);
		assertEquals("Warehouse", groups.getActionBar().getTitle());
		// The subtitle counts Warehouse's devices: 4 in all, 1 disconnected.
		assertEquals(" (總數 4 : 斷線 1)", groups.getActionBar().getSubtitle());

		LinearLayout cold = device(groups, "Cold Room"), dock = device(groups, "Loading Dock");
		assertSame(cold, devices(groups).getChildAt(0));
		// Cold Room's header is purple (its Humidity is in error, as the alarm filter shows); the
		// disconnected Loading Dock's is dark grey with signal_00.
		assertEquals(Color.rgb(153, 51, 255), color(header(cold)));
		assertEquals(R.drawable.signal_03, drawable(icon(cold, 0)));
		assertEquals(R.drawable.battery_02, drawable(icon(cold, 1)));
		assertEquals(Color.rgb(64, 64, 64), color(header(dock)));
		assertEquals(R.drawable.signal_00, drawable(icon(dock, 0)));

		List<String> temperature = Device.texts(sensor(groups, "Temperature"));
		assertEquals("°C", temperature.get(2));
		// The value moves around 4.0 between answers, so it is compared within 1.5.
		assertEquals(4.0, Double.parseDouble(temperature.get(1)), 1.5);
		// Child 1 of a sensor row is shown only for a sensor in error: Humidity yes, Temperature
		// no.
		assertEquals(View.VISIBLE, sensor(groups, "Humidity").getChildAt(1).getVisibility());
		assertEquals(View.INVISIBLE, sensor(groups, "Temperature").getChildAt(1).getVisibility());
		// The disconnected device's last values are three hours old: grey.
		TextView stale = (TextView) ((ViewGroup) sensor(groups, "PM2.5").getChildAt(4)).getChildAt(0);
		assertEquals(Color.rgb(170, 170, 170), stale.getCurrentTextColor());
		// Earlier tests may leave the pump either way, so the switch is compared with StandIn's
		// current value.
		assertEquals("on".equals(StandIn.start().value("00124B0001A1B2070001")), switchOf(sensor(groups, "Pump")).isChecked());
	}

	@Test
	public void typeFilterShowsOneSensorType() {
		GroupListActivity groups = signedIn("guest", "guest");
		// The filter bar is the HorizontalScrollView's only child and holds one
		// ImageViewSensorIcon per type.
		ViewGroup bar = (ViewGroup) ((HorizontalScrollView) groups.findViewById(R.id.sensor_filter)).getChildAt(0);
		View humidity = null;
		for (int i = 0; i < bar.getChildCount(); i++) {
			if (((ImageViewSensorIcon) bar.getChildAt(i)).getCanonicalSensorType() == Constants.C_SENSOR_HUMIDITY) {
				humidity = bar.getChildAt(i);
			}
		}
		// With the humidity filter only Cargo Sensor and its Cargo Humidity remain, five texts in
		// all.
		humidity.performClick();
		assertEquals(Arrays.asList("Cargo Sensor", "Cargo Humidity"), Device.texts(devices(groups)).subList(0, 2));
		assertEquals(5, Device.texts(devices(groups)).size());
		// A second tap on the same icon clears the filter and every device comes back.
		humidity.performClick();
		assertTrue(Device.texts(devices(groups)).containsAll(Arrays.asList("Cargo Temp", "Battery", "Cab Sensor", "Cab Temp")));
	}

	@Test
	public void alarmFilterShowsOnlySensorsInError() {
		GroupListActivity groups = signedIn("Administrator", "admin1234");
		// Hidden for the first group shown; it becomes visible once Warehouse, which has a sensor
		// in error, is picked.
		assertFalse(menu(groups, R.id.alarm_in_group).isVisible());
		pick(groups, 3, 102);
		MenuItem alarm = menu(groups, R.id.alarm_in_group);
		assertTrue(alarm.isVisible());
		// The alarm filter keeps only Cold Room and its Humidity; the second selection restores
		// the full list.
		groups.onOptionsItemSelected(alarm);
		assertEquals(Arrays.asList("Cold Room", "Humidity"), Device.texts(devices(groups)).subList(0, 2));
		assertEquals(5, Device.texts(devices(groups)).size());
		groups.onOptionsItemSelected(alarm);
		assertTrue(Device.texts(devices(groups)).containsAll(Arrays.asList("Temperature", "Loading Dock", "Pump")));
	}

	@Test
	public void switchTapReachesTheServerAndItsFrameTheRow() {
		GroupListActivity groups = signedIn("Administrator", "admin1234");
		pick(groups, 3, 102);
		// The warehouse's gateway: the switch's new state comes back as a frame on this socket, so
		// it must be open first.
		connected("B827EB0A1C02");
		SensorSwitch pump = switchOf(sensor(groups, "Pump"));
		boolean was = pump.isChecked();
		((View) pump.getParent()).performClick();
		until(() -> pump.isChecked() != was);
		Map<String, String> sent = StandIn.start().last.get("ControlSensor");
		assertEquals("00124B0001A1B2070001", sent.get("i"));
		// "1" asks for on and "2" for off, judged from the state before the tap.
		assertEquals(was ? "2" : "1", sent.get("v"));
		assertEquals(was ? "off" : "on", StandIn.start().value("00124B0001A1B2070001"));
	}

	@Test
	public void sensorFrameUpdatesItsRowAndDevice() {
		GroupListActivity groups = signedIn("guest", "guest");
		// A sensor frame for Cab Air on Cab Unit: the row shows its name, 30.5, the unit and the
		// frame's time, and the device's icons become signal_01 and battery_02.
		push(VAN, "f_g(0,'00124B0001A1B2090001',0,0,'30.5',0,0,1,0,0,-95,'2026/01/02 03:04:05',0,'Cab Unit','Cab Air');");
		assertEquals(Arrays.asList("Cab Air", "30.5", "°C", "2026/01/02 03:04:05"), Device.texts(sensor(groups, "Cab Air")));
		LinearLayout cab = device(groups, "Cab Unit");
		assertEquals(R.drawable.signal_01, drawable(icon(cab, 0)));
		assertEquals(R.drawable.battery_02, drawable(icon(cab, 1)));
	}

	@Test
	public void deviceFrameMarksItDisconnected() {
		GroupListActivity groups = signedIn("guest", "guest");
		// A device frame for group 103: the subtitle becomes 2 devices with 1 disconnected, Cab
		// Sensor's header goes dark grey with signal_00 and its Cab Temp row grey, while Cargo
		// Sensor stays blue.
		push(VAN, "f_j(9,'false','0/1',103);");
		assertEquals(" (總數 2 : 斷線 1)", groups.getActionBar().getSubtitle());
		LinearLayout cab = device(groups, "Cab Sensor");
		assertEquals(Color.rgb(64, 64, 64), color(header(cab)));
		assertEquals(R.drawable.signal_00, drawable(icon(cab, 0)));
		assertEquals(Color.rgb(128, 128, 128), color(sensor(groups, "Cab Temp")));
		assertEquals(Color.rgb(51, 181, 229), color(header(device(groups, "Cargo Sensor"))));
	}

	@Test
	public void groupFrameSetsStateAndPlace() {
		GroupListActivity groups = signedIn("guest", "guest");
		// A group's drawer row carries the group id, so 103 finds Delivery Van's row.
		View row = ((ListView) groups.findViewById(R.id.left_drawer)).findViewById(103);
		// The state is the gateway's connection: a disconnected one gets the icon, as the drawer draws it.
		push(VAN, "f_o(103,'false','Delivery Van',0,25.5,121.25,10);");
		ImageView state = row.findViewById(R.id.imageview_alarm_icon);
		assertEquals(View.VISIBLE, state.getVisibility());
		// The frame's two numbers are stored as the group's north and east position.
		assertEquals(25.5, group(103).getLocationN(), 0);
		assertEquals(121.25, group(103).getLocationE(), 0);
		push(VAN, "f_o(103,'true','Delivery Van',0,25.5,121.25,10);");
		assertEquals(View.INVISIBLE, state.getVisibility());
		// A group the app does not know yet: the group list is loaded again.
		Map<String, String> before = StandIn.start().last.get("apiJ.GetGroupList");
		push(VAN, "f_o(999,'false','New',0,25.5,121.25,0);");
		until(() -> StandIn.start().last.get("apiJ.GetGroupList") != before);
	}

	/** The group-list reloads' progress dialogs shown so far. */
	static List<Dialog> reloads() {
		List<Dialog> out = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Only progress dialogs with the group reload's message count; other dialogs are left
			// out.
			if (d instanceof ProgressDialog && "群組資料更新中...".equals(String.valueOf(shadowOf((ProgressDialog) d).getMessage()))) {
				out.add(d);
			}
		}
		return out;
	}

	@Test
	public void frameIsHandledOnce() {
		signedIn("guest", "guest");
		String frame = "f_o(999,'true','New',0,25.5,121.25,0);";
		push(VAN, frame);
		// Sockets of earlier tests' screens may pass the frame on too: one reload per broadcast.
		long copies = shadowOf(Device.app()).getBroadcastIntents().stream().filter(i -> frame.equals(i.getStringExtra(GroupListActivity.msg_extra))).count();
		assertEquals(1 + copies, reloads().size()); // the first load's and one per copy of the frame
	}

	@Test
	public void overlappingReloadsLeaveNoDialog() {
		signedIn("guest", "guest");
		// Holding the lock across both pushes keeps both reloads waiting on StandIn, so they
		// overlap; afterwards no reload dialog may stay showing.
		synchronized (StandIn.start().data) { // both reloads wait for the stand-in
			push(VAN, "f_o(998,'true','New',0,25.5,121.25,0);");
			push(VAN, "f_o(999,'true','New',0,25.5,121.25,0);");
		}
		until(() -> reloads().stream().noneMatch(Dialog::isShowing));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void accountWithoutGroupsShowsOnlyItsRow() {
		List<Object> ids = null;
		for (Map<String, Object> u : (List<Map<String, Object>>) StandIn.start().data.get("users")) {
			// Keeps the guest's own Groups list, so clearing and restoring it changes StandIn's
			// data in place.
			ids = "guest".equals(u.get("Account")) ? (List<Object>) u.get("Groups") : ids;
		}
		List<Object> kept = new ArrayList<>(ids);
		// Cleared under the lock so StandIn never answers from a half-changed list.
		synchronized (StandIn.start().data) {
			ids.clear();
		}
		try {
			LoginToCloudTest.signIn("guest", "guest", false);
			GroupListActivity groups = Robolectric.buildActivity(GroupListActivity.class, Device.nextStarted()).setup().get();
			// With no groups no device list is built, so this waits for the reloads instead of
			// using open().
			until(() -> reloads().stream().noneMatch(Dialog::isShowing));
			Device.settle(300);
			assertEquals(Arrays.asList("guest"), drawer(groups));
		} finally {
			// Restored even when the test fails, since StandIn's data outlives this test.
			synchronized (StandIn.start().data) {
				ids.addAll(kept);
			}
		}
	}

	@Test
	public void alarmBeforeTheMenuExists() {
		Map<String, Object> humidity = StandIn.start().sensor("00124B0001A1B2080002");
		synchronized (StandIn.start().data) {
			// One sensor in error, so the alarm menu item has something to show.
			humidity.put("ErrorId", 1);
		}
		try {
			LoginToCloudTest.signIn("guest", "guest", false);
			// The answers come before the window, and with it the menu, is shown.
			ActivityController<GroupListActivity> screen = Robolectric.buildActivity(GroupListActivity.class, Device.nextStarted()).create();
			until(() -> devices(screen.get()) != null);
			screen.start().postCreate(null).resume().visible();
			assertTrue(menu(screen.get(), R.id.alarm_in_group).isVisible());
		} finally {
			synchronized (StandIn.start().data) {
				humidity.put("ErrorId", 0);
			}
		}
	}

	@Test
	public void gpsIsFollowedWhileTheListIsInFront() {
		LoginToCloudTest.signIn("guest", "guest", false);
		ActivityController<GroupListActivity> screen;
		synchronized (StandIn.start().data) {
			screen = Robolectric.buildActivity(GroupListActivity.class, Device.nextStarted()).setup();
		}
		until(() -> devices(screen.get()) != null);
		ShadowLocationManager gps = shadowOf((LocationManager) Device.app().getSystemService(Context.LOCATION_SERVICE));
		// Exactly one location listener while the screen is resumed, none after pause, and one
		// again after resume.
		assertEquals(1, gps.getLocationUpdateListeners().size());
		screen.pause();
		assertTrue(gps.getLocationUpdateListeners().isEmpty());
		screen.resume();
		assertEquals(1, gps.getLocationUpdateListeners().size());
	}

	@Test
	public void renameFrameRenamesTheGroup() {
		GroupListActivity groups = signedIn("guest", "guest");
		View row = ((ListView) groups.findViewById(R.id.left_drawer)).findViewById(103);
		push(VAN, "f_s(103,'Van Two');");
		assertEquals("Van Two", groups.getActionBar().getTitle());
		assertEquals("Van Two", ((TextView) row.findViewById(R.id.textview_group_name)).getText().toString());
		// The rename also reaches the group kept in UserInformation, not only the title and the
		// drawer row.
		assertEquals("Van Two", group(103).getDecodedName("utf-8"));
	}

	@Test
	public void refreshUpdatesTheRowsInPlace() {
		GroupListActivity groups = signedIn("guest", "guest");
		LinearLayout list = devices(groups), cargo = device(groups, "Cargo Sensor");
		Map<String, String> before = StandIn.start().last.get("app.DeviceList");
		groups.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
		// Waits for a new device-list request, then for the old Cargo Sensor header to show the
		// new text; the list LinearLayout must be the same object, so rows are updated rather than
		// rebuilt.
		until(() -> StandIn.start().last.get("app.DeviceList") != before);
		until(() -> ((TextView) header(cargo).getChildAt(0)).getText().toString().equals("[1] Cargo Sensor"));
		assertSame(list, devices(groups));
	}

	@Test
	public void failedSocketIsReplacedAtOnce() {
		GroupListActivity groups = signedIn("guest", "guest");
		connected(VAN);
		// guest may not follow the warehouse's gateway: that socket is refused.
		GroupListActivity.changeWebSocket("B827EB0A1C02", groups);
		until(() -> received(GroupListActivity.webfail_action, null));
		push(VAN, "f_s(103,'Van Three');");
		assertEquals("Van Three", groups.getActionBar().getTitle());
	}

	@Test
	public void gpsDialogSetsTheGatewayPosition() {
		GroupListActivity groups = signedIn("Administrator", "admin1234");
		// Position 2 is Head Office, group 101.
		pick(groups, 2, 101);
		groups.onOptionsItemSelected(new RoboMenuItem(R.id.action_gpssettings));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(25.033964);
		here.setLongitude(121.564472);
		// The dialog takes the position from this simulated fix: latitude 25.033964, longitude
		// 121.564472.
		shadowOf((LocationManager) Device.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		Device.settle(100);
		Map<String, String> before = StandIn.start().last.get("app.SysDeviceGroupInfoAction");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> StandIn.start().last.get("app.SysDeviceGroupInfoAction") != before);
		Map<String, String> sent = StandIn.start().last.get("app.SysDeviceGroupInfoAction");
		// The request sends the group id, LE as the longitude and LN as the latitude, each as
		// text.
		assertEquals(Arrays.asList("101", "121.564472", "25.033964"), Arrays.asList(sent.get("id"), sent.get("LE"), sent.get("LN")));
		until(() -> "設定成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void logoutForgetsTheKeptSignIn() {
		// true keeps the sign-in, so logout has kept data to remove.
		LoginToCloudTest.signIn("guest", "guest", true);
		GroupListActivity groups = open(Device.nextStarted());
		groups.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.settle(100);
		// After logout the kept user info is gone and demoMode reads 0; with no user in memory the
		// splash then opens the cloud sign-in screen.
		assertTrue(groups.isFinishing());
		assertNull(LoginToCloudTest.prefs().getString("serializedUserInfo", null));
		assertEquals(0, LoginToCloudTest.prefs().getInt("demoMode", -1));
		Constants.getInstance().setUserInformation(null);
		Device.network(ConnectivityManager.TYPE_MOBILE);
		Robolectric.buildActivity(SplashActivity.class).setup();
		Device.settle(600);
		assertEquals(LoginToCloudActivity.class.getName(), Device.nextStarted().getComponent().getClassName());
	}
}
