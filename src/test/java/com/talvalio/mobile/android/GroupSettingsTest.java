/*
 * Drives the group info, group settings and app settings screens under Robolectric against one
 * StandIn server started for the class, with a fresh Device and reset AppSettings before every
 * test. signIn seeds the Constants singleton and shared preferences the way a cloud sign-in does.
 * group builds the TalvaLioGateway extra from StandIn's group map, and open starts a screen with
 * the intent the dashboard's menu uses. Tests then click views and call received or until to pump
 * the main looper until StandIn has logged the expected request or the view has changed. They
 * compare what was sent, what StandIn stored and what the screen shows.
 */
package com.talvalio.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvalio.mobile.android.data.AppSettings;
import com.talvalio.mobile.android.data.Constants;
import com.talvalio.mobile.android.data.TalvaLioGateway;
import com.talvalio.mobile.android.data.UserInformation;
import com.talvalio.mobile.android.util.SerializationUtility;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandIn;

/**
 * Group info, group settings and app settings, started as the dashboard's menu starts them, against
 * the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLanGateway.class)
public class GroupSettingsTest {

	/** The push token Google Play services gives the device (none here). */
	private static final String TOKEN = "fcm-token-of-this-device";

	/**
	 * Shared by every test in the class, so its group maps, tokens and request log carry from one
	 * test to the next; tests that edit a group map put the old value back in a finally block.
	 */
	private static StandIn standIn;

	@BeforeClass
	public static void server() {
		standIn = StandIn.start();
	}

	@Before
	public void device() {
		// Runs before each test, so no screen or preference from an earlier test is seen.
		Device.start();
		// A fresh process: the app settings singleton holds its defaults.
		AppSettings.setApptSettings(null);
	}

	/** What a successful cloud sign-in leaves, and the token the dashboard's getInstanceId listener stores. */
	private static void signIn(String account) {
		// The encrypted key comes from StandIn's loginKey; groupInfoRefusedKeepsOnlyTheName swaps
		// in another LK to get a refusal instead.
		UserInformation user = new UserInformation();
		user.setAccount(account);
		user.setEncryptedKey(standIn.loginKey(account));
		user.setSessionId("S-" + account);
		user.setGroupList(new ArrayList<>());
		Constants.getInstance().setUserInformation(user);
		// Set on both the user and Constants, as LoginToCloudTest checks a real sign-in leaves the
		// two equal.
		Constants.getInstance().setSessionId(user.getSessionId());
		Constants.getInstance().setHostAddress("www.sensorhub.example");
		Constants.getInstance().setToken(TOKEN);
		// commit() writes synchronously, so the values are in place before the screen under test
		// reads them; the serialized user lets SplashActivity rebuild the sign-in after a
		// simulated restart.
		prefs().edit().putString("LK", standIn.loginKey(account)).putInt("demoMode", 0)
				.putString("serializedUserInfo", SerializationUtility.getInstance().objectToString(user)).commit();
	}

	private static SharedPreferences prefs() {
		// Uses the same preferences name the app reads through Constants, so tests see what the
		// screens wrote.
		return Device.app().getSharedPreferences(Constants.getInstance().getPreferencesName(), Context.MODE_PRIVATE);
	}

	/** The group as the dashboard has it from apiJ.GetGroupList. */
	private static TalvaLioGateway group(int id) throws Exception {
		// This is StandIn's own map, so a change to it, as
		// groupInfoWithoutAnAddressShowsWhatCameBefore makes, shows up in later responses.
		Map<String, Object> g = standIn.group(id);
		TalvaLioGateway gi = new TalvaLioGateway();
		gi.setGroupId(id);
		// URL-encoded as the dashboard holds it, so "Head Office" travels as "Head+Office"; the
		// info test expects the screen to show the decoded name.
		gi.setName(URLEncoder.encode((String) g.get("Name"), "UTF-8"));
		gi.setIpMacAddress((String) g.get("MacAddress"));
		gi.setType((Integer) g.get("TypeId"));
		return gi;
	}

	/** Starts a screen with the intent the dashboard's menu gives it. */
	private static <T extends Activity> T open(Class<T> screen, TalvaLioGateway gi) {
		Intent intent = new Intent(Device.app(), screen);
		// App settings is opened with null and gets neither the CLEAR_TOP flag nor the
		// "GroupInformation" extra.
		if (gi != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("GroupInformation", gi);
		}
		// setup() takes the activity through create, start and resume, so its views exist and any
		// load it starts on creation has begun.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Runs the main looper until the stand-in has received a request of this PRO. */
	private static Map<String, String> received(String pro) {
		// If the request never comes, until gives up and remove returns null, so the caller's
		// assertions fail on it. Removing the entry makes a second call wait for a new request
		// with the same name, as the group settings test needs for its two
		// SysDeviceGroupInfoAction saves.
		until(() -> standIn.last.containsKey(pro));
		return standIn.last.remove(pro);
	}

	/** Runs the main looper until done holds (the stand-in stores after it has noted the request). */
	private static void until(BooleanSupplier done) {
		// Runs at most 300 rounds of settle(100) and returns without failing; the caller's
		// assertions report a timeout.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Device.settle(100);
		}
	}

	private static String text(Activity a, int id) {
		// EditText and CheckBox are TextView subclasses, so this also reads typed text such as
		// edit_groupname.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	// ------------------------------------------------------------------ group info

	@Test
	public void groupInfoShowsTheGatewayOfTheStandIn() throws Exception {
		signIn("Administrator");
		Map<String, Object> g = standIn.group(101);
		Activity info = open(GroupInfoActivity.class, group(101));
		assertEquals(g.get("Name"), text(info, R.id.tv_group_name));
		LinearLayout storage = info.findViewById(R.id.layout_storage);
		// The detail fields are filled from the SysDeviceGroupInfo answer, so the test waits for
		// storage rows before checking any of them.
		until(() -> storage.getChildCount() > 0);
		assertEquals("101", standIn.last.get("app.SysDeviceGroupInfo").get("id"));
		assertEquals(g.get("Version"), text(info, R.id.tv_version));
		assertEquals(g.get("MacAddress"), text(info, R.id.tv_macIP));
		assertEquals(g.get("IPv4Address"), text(info, R.id.tv_IPv4));
		// For example, a Longitude of 121.5 and a Latitude of 25.0 must show as "E:121.5\nN:25.0".
		assertEquals("E:" + g.get("Longitude") + "\nN:" + g.get("Latitude"), text(info, R.id.tv_GPS));
		assertEquals(g.get("LoadAverage").toString(), text(info, R.id.tv_loadAverage));
		@SuppressWarnings("unchecked")
		Map<String, Object> mem = (Map<String, Object>) g.get("Memory");
		String memory = text(info, R.id.tv_memory);
		for (String k : new String[] {"Total", "Used", "Free"}) {
			// Each of the three figures must appear followed by MB, e.g. a Total of 2048 as
			// "2048MB"; the whole text is the failure message.
			assertTrue(memory, memory.contains(mem.get(k) + "MB"));
		}
		// one row a partition; the stand-in's closing empty element is not one
		@SuppressWarnings("unchecked")
		java.util.List<Map<String, Object>> parts = (java.util.List<Map<String, Object>>) g.get("Storage");
		// Row count must equal the partition count, so an extra row for the closing empty element
		// fails here.
		assertEquals(parts.size(), storage.getChildCount());
		for (int i = 0; i < parts.size(); i++) {
			Map<String, Object> p = parts.get(i);
			View row = storage.getChildAt(i);
			assertEquals(p.get("FileSystem"), ((TextView) row.findViewById(R.id.tv_path)).getText().toString());
			String sizes = ((TextView) row.findViewById(R.id.tv_storage)).getText().toString();
			// One row's text must hold the total, "Used(UsedPercentage)" such as "3G(40%)", and
			// the available size.
			assertTrue(sizes, sizes.contains((String) p.get("TotalSize")) && sizes.contains(p.get("Used") + "(" + p.get("UsedPercentage") + ")")
					&& sizes.contains((String) p.get("Available")));
		}
		// Must be a yyyy-MM-dd HH:mm:ss stamp; the next test expects it empty when the answer has
		// no IPv4 address.
		assertTrue(text(info, R.id.tv_updatetime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void groupInfoWithoutAnAddressShowsWhatCameBefore() throws Exception {
		signIn("Administrator");
		Map<String, Object> g = standIn.group(102);
		// Removed from the shared map so the answer lacks it, and put back in finally.
		Object ipv4 = g.remove("IPv4Address");
		try {
			Activity info = open(GroupInfoActivity.class, group(102));
			received("app.SysDeviceGroupInfo");
			// The MAC address is still shown without an IPv4 address, while the update time stays
			// empty.
			until(() -> text(info, R.id.tv_macIP).length() > 0);
			assertEquals(g.get("MacAddress"), text(info, R.id.tv_macIP));
			assertEquals("", text(info, R.id.tv_updatetime));
		} finally {
			g.put("IPv4Address", ipv4);
		}
	}

	@Test
	public void groupInfoRefusedKeepsOnlyTheName() throws Exception {
		signIn("Administrator");
		// A key StandIn did not issue. The request is still sent, but every field except the name
		// stays empty.
		prefs().edit().putString("LK", "expired-login-key").commit();
		Activity info = open(GroupInfoActivity.class, group(102));
		received("app.SysDeviceGroupInfo");
		// Gives a late answer time to arrive, so empty fields mean it filled nothing rather than
		// that it had not come yet.
		Device.settle(300);
		assertEquals(standIn.group(102).get("Name"), text(info, R.id.tv_group_name));
		assertEquals("", text(info, R.id.tv_version));
		assertEquals(0, ((LinearLayout) info.findViewById(R.id.layout_storage)).getChildCount());
	}

	@Test
	public void groupInfoMenuOpensAppSettingsAndLogsOut() throws Exception {
		signIn("Administrator");
		Activity info = open(GroupInfoActivity.class, group(101));
		// The menu handler is called directly with a fake item that carries only the id.
		info.onOptionsItemSelected(new RoboMenuItem(R.id.app_settings));
		assertEquals(AppSettingsActivity.class.getName(), Device.nextStarted().getComponent().getClassName());

		info.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
		assertNull(prefs().getString("serializedUserInfo", null));
		assertTrue(info.isFinishing());
	}

	// ------------------------------------------------------------------ group settings

	@Test
	public void groupSettingsFromTheMenuShowTheGroupAndSaveItsName() throws Exception {
		// StandIn's live map for group 101. Its Name is restored in finally so a failed run cannot
		// leave a changed name for later tests.
		Map<String, Object> stored = standIn.group(101);
		Object name = stored.get("Name");
		try {
			GroupListActivity groups = DashboardTest.signedIn("Administrator", "admin1234");
			DashboardTest.pick(groups, 2, 101);
			groups.onOptionsItemSelected(new RoboMenuItem(R.id.action_group_setting));
			// The menu only queues the start; nextStarted takes that intent so the screen gets
			// exactly the extras the dashboard built.
			Activity settings = Robolectric.buildActivity(GroupSettingsActivity.class, Device.nextStarted()).setup().get();
			assertEquals(stored.get("MacAddress"), text(settings, R.id.tv_groupmac));
			assertEquals("Head Office", text(settings, R.id.edit_groupname));
			((EditText) settings.findViewById(R.id.edit_grouptag)).setText("storage");
			((EditText) settings.findViewById(R.id.edit_casturl)).setText("http://cast.example/w");
			((CheckBox) settings.findViewById(R.id.checkBox_datareception)).setChecked(true);
			settings.findViewById(R.id.button_setdevice).performClick();
			Map<String, String> group = received("SysDeviceGroupInfoAction");
			assertEquals("101", group.get("id"));
			assertEquals("Head Office", group.get("GN"));
			// the gateway-position test may have kept this group's settings already
			until(() -> stored.get("Settings") instanceof Map && ((Map<?, ?>) stored.get("Settings")).containsKey("GEU"));
			@SuppressWarnings("unchecked")
			Map<String, Object> kept = (Map<String, Object>) stored.get("Settings");
			assertEquals("Head Office", stored.get("Name"));
			assertEquals("storage", kept.get("GT"));
			assertEquals("http://cast.example/w", kept.get("GEU"));
			// The checked data-reception box is kept as "1" under GSP.
			assertEquals("1", kept.get("GSP"));

			((EditText) settings.findViewById(R.id.edit_timedreturninterval)).setText("15");
			((EditText) settings.findViewById(R.id.edit_delaytime)).setText("5");
			((EditText) settings.findViewById(R.id.edit_notificount)).setText("3");
			((EditText) settings.findViewById(R.id.edit_nextdelaytime)).setText("30");
			settings.findViewById(R.id.button_setalert).performClick();
			Map<String, String> alert = received("SysDeviceGroupInfoAction");
			assertEquals("101", alert.get("id"));
			// The alert save is its own request and carries no group name.
			assertFalse(alert.containsKey("GN"));
			// Waits for AI, the last alert value set, before reading the rest.
			until(() -> kept.containsKey("AI"));
			assertEquals("15", kept.get("ASI"));
			// AAPP was not edited here and is kept as "0".
			assertEquals("0", kept.get("AAPP"));
			assertEquals("5", kept.get("AET"));
			assertEquals("3", kept.get("ATS"));
			assertEquals("30", kept.get("AI"));
		} finally {
			stored.put("Name", name);
		}
	}

	@Test
	public void groupSaveShowsTheServersStatus() throws Exception {
		signIn("Administrator");
		Activity settings = open(GroupSettingsActivity.class, group(102));
		settings.findViewById(R.id.button_setdevice).performClick();
		received("SysDeviceGroupInfoAction");
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		// The toast carries the HTTP status of the save; alertSaveShowsTheServersStatus checks the
		// same for the alert button.
		assertEquals("http response status = 200", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void alertSaveShowsTheServersStatus() throws Exception {
		signIn("Administrator");
		Activity settings = open(GroupSettingsActivity.class, group(102));
		settings.findViewById(R.id.button_setalert).performClick();
		received("SysDeviceGroupInfoAction");
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("http response status = 200", ShadowToast.getTextOfLatestToast());
	}

	// ------------------------------------------------------------------ app settings

	@Test
	public void appSettingsShowsVersionTokenAndRefresh() {
		signIn("Administrator");
		Activity app = open(AppSettingsActivity.class, null);
		assertEquals(BuildConfig.VERSION_NAME, text(app, R.id.tv_version));
		assertEquals(TOKEN, text(app, R.id.tv_token));
		// The 30 entry is what the display shows with AppSettings reset in device().
		assertTrue(text(app, R.id.tv_refresh_interval).endsWith(app.getString(R.string.array_refresh_30)));
		assertTrue(((CheckBox) app.findViewById(R.id.checkBox)).isChecked());
	}

	@Test
	public void appSettingsOpenBeforeThePushTokenArrives() {
		signIn("Administrator");
		// With no token the field is empty rather than showing null.
		Constants.getInstance().setToken(null);
		Activity app = open(AppSettingsActivity.class, null);
		assertEquals("", text(app, R.id.tv_token));
	}

	@Test
	public void notificationsOffThenOnReachTheStandInAndSurviveARestart() {
		signIn("Administrator");
		// Gives StandIn a registration for TOKEN so that unsubscribing is answered 200.
		standIn.tokens.put(TOKEN, new HashMap<>());
		Activity app = open(AppSettingsActivity.class, null);
		((CheckBox) app.findViewById(R.id.checkBox)).performClick();
		Map<String, String> off = received("msg.RegisterAppDevice");
		assertEquals("0", off.get("T"));
		assertEquals(TOKEN, off.get("DI"));
		// the stand-in held the token and answers 200: the screen shows when it unsubscribed
		Activity shown = app;
		until(() -> text(shown, R.id.tv_disnotifi_time).length() > 0);
		assertTrue(text(app, R.id.tv_disnotifi_time).startsWith(app.getString(R.string.title_unsubnotifi_time)));

		// a restart: the process is gone, the splash screen restores what was saved
		app.finish();
		// Dropping the singleton imitates the lost process, so the unchecked box must come back
		// from what SplashActivity restores.
		AppSettings.setApptSettings(null);
		Device.network(ConnectivityManager.TYPE_MOBILE);
		Robolectric.buildActivity(SplashActivity.class).setup();
		Device.settle(600);
		// Shows that the splash screen went on to another screen before app settings is reopened.
		assertNotNull(Device.nextStarted());
		app = open(AppSettingsActivity.class, null);
		CheckBox notify = app.findViewById(R.id.checkBox);
		assertFalse(notify.isChecked());

		notify.performClick();
		Map<String, String> on = received("msg.RegisterAppDevice");
		assertEquals("1", on.get("T"));
		assertEquals(TOKEN, on.get("DI"));
		// After T "1", StandIn records the account against the token.
		until(() -> standIn.tokens.containsKey(TOKEN));
		assertEquals("Administrator", standIn.tokens.get(TOKEN).get("Account"));
	}

	@Test
	public void notificationsOffRefusedShowsNoTime() {
		signIn("Administrator");
		// No registration for the token, so the off request is refused.
		standIn.tokens.remove(TOKEN);
		Activity app = open(AppSettingsActivity.class, null);
		((CheckBox) app.findViewById(R.id.checkBox)).performClick();
		received("msg.RegisterAppDevice");
		// Leaves a refused answer time to arrive; the time must still be empty.
		Device.settle(1500);
		assertEquals("", text(app, R.id.tv_disnotifi_time));
	}

	@Test
	public void debugBoxIsAdministratorsOnlyAndKept() {
		signIn("guest");
		Activity app = open(AppSettingsActivity.class, null);
		// Hidden for a non-Administrator account.
		assertEquals(View.GONE, app.findViewById(R.id.checkBox_debug).getVisibility());

		signIn("Administrator");
		app = open(AppSettingsActivity.class, null);
		CheckBox debug = app.findViewById(R.id.checkBox_debug);
		assertEquals(View.VISIBLE, debug.getVisibility());
		assertFalse(debug.isChecked());
		debug.performClick();
		// The click writes DEBUGMODE 1 at once, and the reopened screen reads it back as checked.
		assertEquals(1, prefs().getInt("DEBUGMODE", -1));
		app = open(AppSettingsActivity.class, null);
		assertTrue(((CheckBox) app.findViewById(R.id.checkBox_debug)).isChecked());
	}

	@Test
	public void appSettingsMenuLogsOut() {
		signIn("Administrator");
		Activity app = open(AppSettingsActivity.class, null);
		app.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
		// Logging out clears the kept user and finishes the screen, as in the group info menu
		// test.
		assertNull(prefs().getString("serializedUserInfo", null));
		assertTrue(app.isFinishing());
	}
}
