package com.talvalio.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvalio.mobile.android.data.AppSettings;
import com.talvalio.mobile.android.data.Constants;
import com.talvalio.mobile.android.data.TalvaLioGateway;
import com.talvalio.mobile.android.gateway.activity.GatewayDeviceListActivity;
import com.talvalio.mobile.android.gateway.activity.LoginToGatewayActivity;
import com.talvalio.mobile.android.gateway.data.AccountInformation;
import com.talvalio.mobile.android.widget.ButtonGateway;
import com.talvalio.mobile.android.widget.ImageViewSensorIcon;
import com.talvalio.mobile.android.widget.SensorSwitch;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandIn;

/**
 * The gateway on the LAN: its button on the login options screen, the gateway sign-in and the
 * gateway's device list (contents, polling, filter, switches, refresh, logout).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLanGateway.class)
public class GatewayTest {

	/**
	 * The MAC ShadowLanGateway reports unless a test changes it.
	 */
	private static final String MAC = StandIn.LAN_GATEWAY_MAC;
	/** Living Room's temperature and Wall Switch's two switches on the stand-in gateway. */
	private static final String TEMPERATURE = "00124B0002C3D4010001", LIGHT = "00124B0002C3D4020001", FAN = "00124B0002C3D4020002";
	/**
	 * Its error colours device 1's header purple in the alarm tests.
	 */
	private static final String HUMIDITY = "00124B0002C3D4010002";
	private static StandIn standIn;

	@BeforeClass
	public static void server() {
		standIn = StandIn.start();
	}

	@Before
	public void device() {
		Device.start();
		// 60 s, longer than the 20 s of looper time until() can spend, so a poll happens only when
		// nextPoll() moves the clock a whole interval.
		AppSettings.getInstance().setRefreshInterval(60000);
		Constants.getInstance().setUserInformation(null);
	}

	/** The gateway as its button hands it over. */
	private static Intent gatewaySignIn() {
		TalvaLioGateway gw = new TalvaLioGateway();
		gw.setIpAddress("127.0.0.1");
		gw.setIpHostname("talvalio-gw");
		gw.setIpMacAddress(MAC);
		return new Intent(Device.app(), LoginToGatewayActivity.class).putExtra("Gateway", gw);
	}

	private static Activity signIn(String account, String password) {
		Activity login = Robolectric.buildActivity(LoginToGatewayActivity.class, gatewaySignIn()).setup().get();
		((EditText) login.findViewById(R.id.login_gw_account)).setText(account);
		((EditText) login.findViewById(R.id.login_gw_password)).setText(password);
		login.findViewById(R.id.login_gw_sign_in).performClick();
		TextView message = login.findViewById(R.id.login_gw_message);
		// Ends on either outcome: success finishes the sign-in screen, a refusal writes a message.
		until(() -> login.isFinishing() || message.getText().length() > 0);
		return login;
	}

	/** Signs in as guest and opens the device list the sign-in starts. */
	private static GatewayDeviceListActivity openList() throws Exception {
		signIn("guest", "guest");
		// The successful sign-in asked to start the device list; Device.launch builds it from that
		// intent.
		GatewayDeviceListActivity list = (GatewayDeviceListActivity) Device.launch(Device.nextStarted());
		until(() -> ((ViewGroup) list.findViewById(R.id.device_list)).getChildCount() > 0);
		return list;
	}

	/** The row (GridLayout) of a slot on a device's page. */
	private static ViewGroup row(Activity list, int deviceId, int slot) {
		// device_list's one child holds a page per device, whose id is the device id; page child 1
		// holds the sensor rows at even positions, each row's id being its slot.
		ViewGroup group = (ViewGroup) ((ViewGroup) list.findViewById(R.id.device_list)).getChildAt(0);
		for (int d = 0; d < group.getChildCount(); d++) {
			ViewGroup page = (ViewGroup) group.getChildAt(d);
			if (page.getId() == deviceId) {
				ViewGroup sensors = (ViewGroup) page.getChildAt(1);
				for (int s = 0; s < sensors.getChildCount(); s += 2) {
					if (sensors.getChildAt(s).getId() == slot) {
						return (ViewGroup) sensors.getChildAt(s);
					}
				}
			}
		}
		// Null when the device or slot is not on screen.
		return null;
	}

	/** The value view of a row: a TextView, or the SensorSwitch of a switch. */
	private static View value(Activity list, int deviceId, int slot) {
		// Row child 3 is a container: child 0 is the value, child 1 the unit.
		return ((ViewGroup) row(list, deviceId, slot).getChildAt(3)).getChildAt(0);
	}

	/** Polling runs of the device list waiting in the main looper. */
	private static int pendingPolls() {
		int n = 0;
		// Walks the main looper's queue through its private mMessages and next fields.
		for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
			// A message counts when its callback's class is nested in GatewayDeviceListActivity,
			// that is one of the list's scheduled runnables.
			if (m.getCallback() != null && m.getCallback().getClass().getEnclosingClass() == GatewayDeviceListActivity.class) {
				n++;
			}
		}
		return n;
	}

	/** Lets the app run until the condition holds (answers take longer on a busy machine), at most 20 s. */
	private static boolean until(BooleanSupplier condition) {
		// At most 200 rounds of 100 ms; the result is returned rather than asserted, so callers
		// decide whether a timeout fails.
		for (int t = 0; t < 200 && !condition.getAsBoolean(); t++) {
			Device.settle(100);
		}
		return condition.getAsBoolean();
	}

	/** One refresh interval of the device's clock. */
	private static void nextPoll() {
		// Moves the looper exactly one refresh interval, so the one scheduled poll runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppSettings.getInstance().getRefreshInterval()));
	}

	private static Map<String, Object> lanSensor(String id) {
		return standIn.sensor(id);
	}

	private static void setSwitch(String id, String v) {
		// Changed under the lock so StandIn never answers from a half-updated sensor.
		synchronized (standIn.data) {
			lanSensor(id).put("Value", v);
			// The sensor's Events entry is removed along with setting the value.
			lanSensor(id).remove("Events");
		}
	}

	private static void setError(String id, int errorId) {
		synchronized (standIn.data) {
			lanSensor(id).put("ErrorId", errorId);
		}
	}

	private static void setTemperature(double base, double amp) {
		synchronized (standIn.data) {
			lanSensor(TEMPERATURE).put("Base", base);
			// With Amp 0 the temperature is exactly Base, which lets tests compare "90" and "-40"
			// as text; 26.0 and 1.5 are restored afterwards.
			lanSensor(TEMPERATURE).put("Amp", amp);
		}
	}

	@Test
	public void reportedGatewayGetsAButtonThatOpensItsSignIn() {
		LoginOptionsActivity options = Robolectric.buildActivity(LoginOptionsActivity.class).setup().get();
		// asyncTask becomes null when discovery is over; the gateway's button is then the last
		// child of login_options.
		until(() -> options.asyncTask == null);
		LinearLayout ll = options.findViewById(R.id.login_options);
		ButtonGateway button = (ButtonGateway) ll.getChildAt(ll.getChildCount() - 1);
		assertTrue(button.getText().toString().contains("talvalio-gw " + MAC));

		button.performClick();
		Intent next = Device.nextStarted();
		assertEquals(LoginToGatewayActivity.class.getName(), next.getComponent().getClassName());
		TalvaLioGateway gw = (TalvaLioGateway) next.getSerializableExtra("Gateway");
		assertEquals("127.0.0.1", gw.getIpAddress());
		assertEquals(MAC, gw.getIpMacAddress());
		// The base URL is derived from the gateway's address.
		assertEquals("http://127.0.0.1/c", gw.getBaseUrl());
	}

	@Test
	public void noGatewayReportedNoButton() {
		// Static on the shadow, so it is restored in finally for the tests that follow.
		ShadowLanGateway.mac = null;
		try {
			LoginOptionsActivity options = Robolectric.buildActivity(LoginOptionsActivity.class).setup().get();
			assertTrue(until(() -> options.asyncTask == null));
			LinearLayout ll = options.findViewById(R.id.login_options);
			assertFalse(ll.getChildAt(ll.getChildCount() - 1) instanceof ButtonGateway);
		} finally {
			ShadowLanGateway.mac = MAC;
		}
	}

	@Test
	public void discoveryThatFailsToStartEndsWithoutAButton() {
		// Discovery that cannot start must still end and clear asyncTask.
		ShadowLanGateway.startFails = true;
		try {
			LoginOptionsActivity options = Robolectric.buildActivity(LoginOptionsActivity.class).setup().get();
			assertTrue(until(() -> options.asyncTask == null));
			LinearLayout ll = options.findViewById(R.id.login_options);
			assertFalse(ll.getChildAt(ll.getChildCount() - 1) instanceof ButtonGateway);
		} finally {
			ShadowLanGateway.startFails = false;
		}
	}

	@Test
	public void slowResolveLeavesTheNextGatewaysButton() {
		ShadowLanGateway.secondMac = "B827EB0A1C0A";
		// A second gateway resolved slowly: discovery still ends, and that gateway's button is
		// shown.
		ShadowLanGateway.slowResolve = true;
		try {
			LoginOptionsActivity options = Robolectric.buildActivity(LoginOptionsActivity.class).setup().get();
			assertTrue(until(() -> options.asyncTask == null));
			assertTrue(Device.texts(options.findViewById(R.id.login_options)).toString().contains("talvalio-gw B827EB0A1C0A"));
		} finally {
			ShadowLanGateway.secondMac = null;
			ShadowLanGateway.slowResolve = false;
		}
	}

	@Test
	public void signInOpensTheGatewaysDeviceList() {
		Activity login = signIn("guest", "guest");
		Intent next = Device.nextStarted();
		assertEquals(GatewayDeviceListActivity.class.getName(), next.getComponent().getClassName());
		AccountInformation account = (AccountInformation) next.getSerializableExtra("AccountInformation");
		assertEquals("guest", account.getAccount());
		// The session id the list receives is one StandIn issued to guest.
		assertEquals("guest", standIn.sessions.get(account.getSessionId()));
		assertEquals(MAC, account.getGateway().getIpMacAddress());
		// The cloud user information is set from the gateway sign-in too.
		assertEquals("guest", Constants.getInstance().getUserInformation().getAccount());
		assertTrue(login.isFinishing());
	}

	@Test
	public void wrongPasswordShowsTheGatewaysAnswer() {
		Activity login = signIn("guest", "nope");
		// The gateway's own refusal text is shown; nothing is started and the sign-in screen
		// stays.
		assertEquals("Wrong account or password", ((TextView) login.findViewById(R.id.login_gw_message)).getText().toString());
		assertNull(Device.nextStarted());
		assertFalse(login.isFinishing());
	}

	@Test
	public void emptyFieldIsRefusedUnsent() {
		// Dropped first, so a null afterwards proves no login request went out.
		standIn.lastLan.remove("app.Login");
		Activity login = signIn("guest", "");
		assertEquals(login.getString(R.string.login_msg_empty_password), ((TextView) login.findViewById(R.id.login_gw_message)).getText().toString());
		// An account of only a space counts as empty.
		login = signIn(" ", "guest");
		assertEquals(login.getString(R.string.login_msg_empty_account), ((TextView) login.findViewById(R.id.login_gw_message)).getText().toString());
		assertNull(standIn.lastLan.get("app.Login"));
		assertNull(Device.nextStarted());
	}

	@Test
	public void listShowsTheGatewaysDevicesAndSensors() throws Exception {
		GatewayDeviceListActivity list = openList();
		assertEquals("talvalio-gw", list.getActionBar().getTitle().toString());
		List<String> texts = Device.texts(list.findViewById(R.id.device_list));
		for (String name : new String[] {"Living Room", "Temperature", "Humidity", "Wall Switch", "Ceiling Light", "Fan", "Door Chime", "Chime"}) {
			assertTrue(name, texts.contains(name));
		}
		double shown = Double.parseDouble(((TextView) value(list, 1, 1)).getText().toString());
		// The temperature moves between answers, so the shown value is compared within 0.5.
		assertEquals(Double.parseDouble(standIn.value(TEMPERATURE)), shown, 0.5);
		assertEquals("\u00b0C", ((TextView) ((ViewGroup) row(list, 1, 1).getChildAt(3)).getChildAt(1)).getText().toString());
		// The switches' checked state follows the values StandIn holds for LIGHT and FAN.
		assertEquals("off".equals(standIn.value(LIGHT)), !((SensorSwitch) value(list, 2, 1)).isChecked());
		assertEquals("on".equals(standIn.value(FAN)), ((SensorSwitch) value(list, 2, 2)).isChecked());
	}

	@Test
	public void pollingUpdatesValuesInPlace() throws Exception {
		// The fan starts on, so the poll below has a change to show.
		setSwitch(FAN, "on");
		GatewayDeviceListActivity list = openList();
		TextView temperature = (TextView) value(list, 1, 1);
		SensorSwitch fan = (SensorSwitch) value(list, 2, 2);
		assertTrue(fan.isChecked());
		try {
			setTemperature(90, 0);
			setSwitch(FAN, "off");
			nextPoll();
			// The fan turning off shows the poll has been handled.
			until(() -> !fan.isChecked());
			assertEquals("90", temperature.getText().toString());
			// The same view objects remain: a poll updates rows in place.
			assertTrue(temperature == value(list, 1, 1));
			assertFalse(fan.isChecked());
			assertTrue(fan == value(list, 2, 2));
		} finally {
			setTemperature(26.0, 1.5);
			setSwitch(FAN, "on");
		}
	}

	@Test
	public void secondAnswerAtOpeningUpdatesTheFirstList() throws Exception {
		signIn("guest", "guest");
		GatewayDeviceListActivity list;
		// Under the lock the list's first request stays unanswered until it is launched and the
		// listener below is in place.
		synchronized (standIn.data) { // no answer before the list is watched
			list = (GatewayDeviceListActivity) Device.launch(Device.nextStarted());
		}
		List<View> built = new ArrayList<>();
		((ViewGroup) list.findViewById(R.id.device_list)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				built.add(child);
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
			}
		});
		// "gdlat" is the list's second answer task; once it finishes, device_list must have gained
		// one child only, so the second answer updated the first list.
		AsyncTask<?, ?, ?> second = ReflectionHelpers.getField(list, "gdlat");
		assertTrue(until(() -> second.getStatus() == AsyncTask.Status.FINISHED));
		assertEquals(1, built.size());
	}

	@Test
	public void clearedAlarmRestoresTheHeader() throws Exception {
		setError(HUMIDITY, 1);
		try {
			GatewayDeviceListActivity list = openList();
			View header = ((ViewGroup) row(list, 1, 1).getParent().getParent()).getChildAt(0);
			// Purple while the humidity is in error; after the error is cleared, one poll turns
			// the header blue again.
			assertEquals(Color.rgb(153, 51, 255), ((ColorDrawable) header.getBackground()).getColor());
			setError(HUMIDITY, 0);
			nextPoll();
			assertTrue(until(() -> ((ColorDrawable) header.getBackground()).getColor() == Color.rgb(51, 181, 229)));
		} finally {
			setError(HUMIDITY, 0);
		}
	}

	@Test
	public void alarmBeforeTheMenuExists() throws Exception {
		setError(HUMIDITY, 1);
		try {
			signIn("guest", "guest");
			// The answers come before the window, and with it the menu, is shown.
			ActivityController<GatewayDeviceListActivity> screen = Robolectric.buildActivity(GatewayDeviceListActivity.class, Device.nextStarted()).create();
			assertTrue(until(() -> ((ViewGroup) screen.get().findViewById(R.id.device_list)).getChildCount() > 0));
			screen.start().postCreate(null).resume().visible();
			assertTrue(shadowOf(screen.get()).getOptionsMenu().findItem(R.id.alarm_in_group).isVisible());
		} finally {
			setError(HUMIDITY, 0);
		}
	}

	@Test
	public void filterShowsOnlyTheChosenType() throws Exception {
		GatewayDeviceListActivity list = openList();
		ViewGroup icons = (ViewGroup) ((ViewGroup) list.findViewById(R.id.sensor_filter)).getChildAt(0);
		// Four sensor types among the gateway's devices, so four filter icons.
		assertEquals(4, icons.getChildCount());
		ImageViewSensorIcon switches = null;
		for (int i = 0; i < icons.getChildCount(); i++) {
			if (((ImageViewSensorIcon) icons.getChildAt(i)).getCanonicalSensorType() == Constants.C_SENSOR_SWITCH) {
				switches = (ImageViewSensorIcon) icons.getChildAt(i);
			}
		}
		switches.performClick();
		// Devices 1 and 3 have no switch and are hidden whole; both of device 2's switch rows
		// stay.
		assertEquals(View.GONE, ((View) row(list, 1, 1).getParent().getParent()).getVisibility());
		assertEquals(View.GONE, ((View) row(list, 3, 1).getParent().getParent()).getVisibility());
		assertEquals(View.VISIBLE, row(list, 2, 1).getVisibility());
		assertEquals(View.VISIBLE, row(list, 2, 2).getVisibility());
		assertIconsShown(icons, switches, 0.5f);

		// A second tap clears the filter and all pages and rows come back.
		switches.performClick();
		assertEquals(View.VISIBLE, ((View) row(list, 1, 1).getParent().getParent()).getVisibility());
		assertEquals(View.VISIBLE, row(list, 1, 2).getVisibility());
		assertIconsShown(icons, switches, 1.0f);
	}

	/** Every filter icon keeps its whole image; the chosen one is fully opaque, the others at {@code othersAlpha}. */
	private static void assertIconsShown(ViewGroup icons, ImageViewSensorIcon chosen, float othersAlpha) {
		for (int i = 0; i < icons.getChildCount(); i++) {
			ImageViewSensorIcon icon = (ImageViewSensorIcon) icons.getChildAt(i);
			// The icon's image alpha stays 255; only the view's alpha dims the icons not chosen.
			assertEquals(255, icon.getImageAlpha());
			assertEquals(icon == chosen ? 1.0f : othersAlpha, icon.getAlpha(), 0.001f);
		}
	}

	@Test
	public void switchReachesTheGateway() throws Exception {
		setSwitch(LIGHT, "off");
		GatewayDeviceListActivity list = openList();
		try {
			SensorSwitch light = (SensorSwitch) value(list, 2, 1);
			light.performClick();
			until(() -> "on".equals(standIn.value(LIGHT)));
			// The exact command text the gateway receives for turning the light on.
			assertEquals("142B02111", standIn.lastLan.get("ControlDevice").get("v"));
			assertEquals("on", standIn.value(LIGHT));
		} finally {
			setSwitch(LIGHT, "off");
		}
	}

	@Test
	public void refreshReloadsWithoutASecondPollingLoop() throws Exception {
		GatewayDeviceListActivity list = openList();
		// One poll is queued after opening; refresh must reload without adding a second.
		assertEquals(1, pendingPolls());
		try {
			setTemperature(-40, 0);
			list.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
			until(() -> "-40".equals(((TextView) value(list, 1, 1)).getText().toString()));
			assertEquals("-40", ((TextView) value(list, 1, 1)).getText().toString());
			assertEquals(1, pendingPolls());
		} finally {
			setTemperature(26.0, 1.5);
		}
	}

	@Test
	public void backEndsThePolling() throws Exception {
		signIn("guest", "guest");
		ActivityController<GatewayDeviceListActivity> screen = Robolectric.buildActivity(GatewayDeviceListActivity.class, Device.nextStarted()).setup();
		until(() -> ((ViewGroup) screen.get().findViewById(R.id.device_list)).getChildCount() > 0);
		// Back asks for confirmation; the positive button leaves the list.
		StartTest.pressBack(screen.get(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen.get().isFinishing());
		screen.pause().stop().destroy();
		// Once destroyed, no poll of the list is left in the looper.
		assertEquals(0, pendingPolls());
	}

	@Test
	public void logoutEndsThePolling() throws Exception {
		GatewayDeviceListActivity list = openList();
		list.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
		assertTrue(list.isFinishing());
		assertNull(Device.app().getSharedPreferences(Constants.getInstance().getPreferencesName(), Context.MODE_PRIVATE).getString("serializedUserInfo", null));

		// Dropped first, so a null after the next interval proves the logged-out list sent no more
		// polls.
		standIn.lastLan.remove("app.DeviceList");
		nextPoll();
		Device.settle(1000);
		assertNull(standIn.lastLan.get("app.DeviceList"));
		assertEquals(0, pendingPolls());
	}
}
