/*
 * Exercises push handling under Robolectric. FirebaseMessagingService instances are built with
 * buildService and given tokens, or RemoteMessage objects assembled from Bundles. Notifications
 * are read back through ShadowNotificationManager. The notification target, a group id and a
 * device MAC, lives in the Constants singleton, so noTarget clears it around each test and tests
 * check it after each step. Tests that open GroupListActivity call signIn first, then start it
 * through open while holding the StandIn data lock.
 */
package com.talvalio.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ScrollView;

import com.google.firebase.messaging.RemoteMessage;
import com.talvalio.mobile.android.data.Constants;
import com.talvalio.mobile.android.data.UserInformation;
import com.talvalio.mobile.android.util.FirebaseMessagingService;
import com.talvalio.mobile.android.view.GroupFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandIn;

/** Push messages: the token request, a new token reaching the cloud, a message's notification and where it leads. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * Used as the DeviceMAC of the messages and expected back in the tap intent and in Constants.
	 */
	private static final String PUMP = "00124B0001A1B207";

	/**
	 * Starts StandIn and Device, then clears the target so that nothing left by another test
	 * changes the outcome.
	 */
	@Before
	public void device() {
		StandIn.start();
		Device.start();
		noTarget();
	}

	/** The notification target lives in the Constants singleton: none before and after each test. */
	@After
	public void noTarget() {
		Constants.getInstance().setNotifiGroupID(0);
		Constants.getInstance().setNotifiDeviceMAC(null);
	}

	/** What a successful cloud sign-in leaves. */
	private static void signIn(String account) {
		// The same key goes into the user object and into the preferences under "LK".
		String key = StandIn.start().loginKey(account);
		UserInformation user = new UserInformation();
		user.setAccount(account);
		user.setName(account);
		user.setEncryptedKey(key);
		user.setSessionId("S-push");
		user.setGroupList(new ArrayList<>());
		Constants.getInstance().setUserInformation(user);
		Constants.getInstance().setSessionId("S-push");
		Device.app().getSharedPreferences(Constants.getInstance().getPreferencesName(), Context.MODE_PRIVATE).edit()
				.putString("LK", key).putInt("demoMode", 0).commit();
		Constants.getInstance().setHostAddress("www.sensorhub.example");
	}

	/**
	 * Starts the group list as a device does: it is resumed and draws its first frame (the menu,
	 * before any group) before the cloud answers, which the stand-in does once it may take its data
	 * lock.
	 */
	private static Activity open(Intent intent) {
		// Takes the intent as given, so a notification's tap intent can be replayed exactly.
		ActivityController<GroupListActivity> list = Robolectric.buildActivity(GroupListActivity.class, intent);
		synchronized (StandIn.start().data) {
			list.setup();
			// Idling the main looper for 100 ms inside the lock lets the first frame's work run
			// before any cloud answer can arrive.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return list.get();
	}

	private static FirebaseMessagingService service() {
		// create() runs onCreate, and each call builds a new service instance.
		return Robolectric.buildService(FirebaseMessagingService.class).create().get();
	}

	/**
	 * The gcm.n.* keys are the notification fields RemoteMessage reads, and the body goes in
	 * gcm.n.body; GroupId and DeviceMAC are data fields and may be null.
	 */
	private static RemoteMessage message(String body, String groupId, String mac) {
		Bundle bundle = new Bundle();
		bundle.putString("gcm.n.e", "1");
		bundle.putString("gcm.n.body", body);
		bundle.putString("GroupId", groupId);
		bundle.putString("DeviceMAC", mac);
		return new RemoteMessage(bundle);
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void tokenRequestWithoutPlayServicesKeepsTheEarlierToken() {
		signIn("guest");
		Constants.getInstance().setToken("earlier");
		Activity list = open(new Intent(Device.app(), GroupListActivity.class));
		// One second of app time gives the token request time to finish or fail.
		Device.settle(1000);
		assertEquals("earlier", Constants.getInstance().getToken());
		assertFalse(list.isFinishing());
	}

	@Test
	public void newTokenIsRegisteredWithTheCloud() throws Exception {
		Constants.getInstance().setHostAddress("www.sensorhub.example");
		// nanoTime makes the token unique, so an entry from an earlier test cannot satisfy the
		// lookup.
		String token = "token-" + System.nanoTime();
		service().onNewToken(token);
		Map<String, String> stored = null;
		// Waits in real time, up to 100 × 50 ms, because registration is not driven by the main
		// looper here.
		for (int i = 0; i < 100 && stored == null; i++) {
			Thread.sleep(50);
			stored = StandIn.start().tokens.get(token);
		}
		assertNotNull(stored);
		assertEquals("1", stored.get("T"));
		assertEquals("msg.Test", stored.get("DN"));
	}

	@Test
	public void messageShowsNotificationLeadingToItsGroupAndDevice() {
		// badgeCount is static and shared between tests, so it is compared relative to its value
		// before the message.
		int badge = FirebaseMessagingService.badgeCount;
		int before = notifications().size();
		// A two-line body: the text checked below is only the second line.
		service().onMessageReceived(message("Warehouse\nPump Control: pressure high", "102", PUMP));

		assertEquals(badge + 1, FirebaseMessagingService.badgeCount);
		List<Notification> all = notifications().getAllNotifications();
		assertEquals(before + 1, all.size());
		Notification n = all.get(all.size() - 1);
		// The channel is looked up by the id the notification carries, and its name must match.
		NotificationChannel channel = ((NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotificationChannel("AptNotifiChannel");
		assertEquals("TalvaLio", channel.getName().toString());
		assertEquals("AptNotifiChannel", n.getChannelId());
		assertEquals(Device.app().getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Pump Control: pressure high", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.ic_gcm_talvalio, n.getSmallIcon().getResId());
		assertNotNull(n.getLargeIcon());
		// The tap intent targets GroupListActivity and carries both extras unchanged.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(GroupListActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("102", tap.getStringExtra("GroupId"));
		assertEquals(PUMP, tap.getStringExtra("DeviceMAC"));
		// Receiving the message also stores the target, with GroupId parsed to an int.
		assertEquals(102, Constants.getInstance().getGroupID());
		assertEquals(PUMP, Constants.getInstance().getDeviceMac());
	}

	@Test
	public void oneLineMessageShowsThatLine() {
		service().onMessageReceived(message("Pump Control: pressure high", "102", PUMP));
		List<Notification> all = notifications().getAllNotifications();
		assertEquals("Pump Control: pressure high", all.get(all.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void messageWithoutGroupIdIsShownForNoGroup() {
		int before = notifications().size();
		// A null GroupId leaves the group at 0 while the MAC is still stored.
		service().onMessageReceived(message("Warehouse\nPump Control: pressure high", null, PUMP));
		assertEquals(before + 1, notifications().size());
		assertEquals(0, Constants.getInstance().getGroupID());
		assertEquals(PUMP, Constants.getInstance().getDeviceMac());
	}

	@Test
	public void openingTheNotificationShowsTheGroupScrolledToTheDevice() {
		signIn("Administrator");
		new GroupFragment().clearLayout(); // a new process: no device list built yet
		service().onMessageReceived(message("Warehouse\nPump Control: pressure high", "102", PUMP));
		List<Notification> all = notifications().getAllNotifications();
		Intent tap = shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent();

		Activity list = open(tap);
		// Waits up to 50 × 100 ms of app time until the app clears the MAC, which ends the wait.
		for (int i = 0; i < 50 && Constants.getInstance().getDeviceMac() != null; i++) {
			Device.settle(100);
		}
		// The title shows the group's name, the list holds the device, and it has been scrolled
		// down.
		assertEquals("Warehouse", list.getActionBar().getTitle().toString());
		ScrollView devices = list.findViewById(R.id.device_list);
		assertTrue(Device.texts(devices).contains("Pump Control"));
		assertTrue(devices.getScrollY() > 0);
		// Once shown, the target is cleared to 0 and null, so it is not shown again.
		assertEquals(0, Constants.getInstance().getGroupID());
		assertNull(Constants.getInstance().getDeviceMac());
	}

	@Test
	public void splashKeepsTheTargetOfItsExtras() {
		// Extras alone set the target: "103" is parsed to 103.
		Intent intent = new Intent(Device.app(), SplashActivity.class).putExtra("GroupId", "103").putExtra("DeviceMAC", "00124B0001A1B209");
		Robolectric.buildActivity(SplashActivity.class, intent).setup();
		assertEquals(103, Constants.getInstance().getGroupID());
		assertEquals("00124B0001A1B209", Constants.getInstance().getDeviceMac());
	}

	@Test
	public void splashWithANonNumericGroupIdKeepsNoGroup() {
		// A GroupId that is not numeric leaves the group at 0 but still keeps the MAC.
		Intent intent = new Intent(Device.app(), SplashActivity.class).putExtra("GroupId", "all").putExtra("DeviceMAC", PUMP);
		Robolectric.buildActivity(SplashActivity.class, intent).setup();
		assertEquals(0, Constants.getInstance().getGroupID());
		assertEquals(PUMP, Constants.getInstance().getDeviceMac());
	}
}
