/*
 * Checks the start path under Robolectric with ShadowLanGateway installed for NsdManager. It
 * covers SplashActivity's choice of next screen by network type and stored login, the cloud button
 * and Back dialog of LoginOptionsActivity, and SecurityUtility's keys. Each test begins with
 * Device.start. storeUser writes a serialized UserInformation under serializedUserInfo, which
 * decides where the splash and cloud button route. Routing is read from the intent the screen
 * started, taken with Device.nextStarted.
 */
package com.talvalio.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;

import com.talvalio.mobile.android.data.Constants;
import com.talvalio.mobile.android.data.UserInformation;
import com.talvalio.mobile.android.util.SecurityUtility;
import com.talvalio.mobile.android.util.SerializationUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/** The start path: the splash screen's routing, the login options' cloud button, the exit dialog, the keys. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLanGateway.class)
public class StartTest {

	@Before
	public void device() {
		Device.start();
	}

	/**
	 * Stores account alice with session S1, serialized to a string in the preferences.
	 */
	private static void storeUser() {
		UserInformation user = new UserInformation();
		user.setAccount("alice");
		user.setSessionId("S1");
		user.setGroupList(new ArrayList<>());
		Device.app().getSharedPreferences(Constants.getInstance().getPreferencesName(), Context.MODE_PRIVATE).edit()
				.putString("serializedUserInfo", SerializationUtility.getInstance().objectToString(user)).commit();
	}

	private static String splashRoutesTo() {
		// setup() runs the create, start and resume steps. The splash must finish itself, and the
		// result is the class of the intent it started, or null when it started none.
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Device.settle(600);
		assertTrue(splash.isFinishing());
		Intent next = Device.nextStarted();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void splashOnWifiShowsLoginOptions() {
		storeUser();
		// Even with a login stored, the splash on Wi-Fi goes to the login options.
		assertEquals(LoginOptionsActivity.class.getName(), splashRoutesTo());
	}

	@Test
	public void splashOfflineSaysSoAndLeaves() {
		// Network type -1 stands for no connection: the splash starts nothing and shows
		// msg_no_connectivity.
		Device.network(-1);
		assertNull(splashRoutesTo());
		assertEquals(Device.app().getString(R.string.msg_no_connectivity), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void splashOnMobileRestoresStoredLogin() {
		Device.network(ConnectivityManager.TYPE_MOBILE);
		storeUser();
		// On mobile data a stored login goes straight to the group list and restores session S1
		// into Constants.
		assertEquals(GroupListActivity.class.getName(), splashRoutesTo());
		assertEquals("S1", Constants.getInstance().getSessionId());
	}

	@Test
	public void splashOnMobileWithoutLoginAsksForIt() {
		Device.network(ConnectivityManager.TYPE_MOBILE);
		assertEquals(LoginToCloudActivity.class.getName(), splashRoutesTo());
	}

	@Test
	public void cloudButtonRoutesByStoredLogin() {
		Activity options = Robolectric.buildActivity(LoginOptionsActivity.class).setup().get();
		options.findViewById(R.id.sign_in_cloud).performClick();
		assertEquals(LoginToCloudActivity.class.getName(), Device.nextStarted().getComponent().getClassName());

		storeUser();
		options = Robolectric.buildActivity(LoginOptionsActivity.class).setup().get();
		options.findViewById(R.id.sign_in_cloud).performClick();
		Intent next = Device.nextStarted();
		// With a login stored, the button passes it on as the UserInformation extra and finishes
		// the options screen.
		assertEquals(GroupListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("alice", ((UserInformation) next.getSerializableExtra("UserInformation")).getAccount());
		assertTrue(options.isFinishing());
	}

	@Test
	public void backAsksBeforeLeaving() {
		Activity options = Robolectric.buildActivity(LoginOptionsActivity.class).setup().get();
		// The negative button dismisses the dialog and keeps the screen; the positive one finishes
		// it.
		assertFalse(pressBack(options, DialogInterface.BUTTON_NEGATIVE).isShowing());
		assertFalse(options.isFinishing());
		pressBack(options, DialogInterface.BUTTON_POSITIVE);
		assertTrue(options.isFinishing());
	}

	/** A full Back press, key down then key up; the dialog must still show before its button is pressed. */
	static AlertDialog pressBack(Activity activity, int button) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Idling lets the posted work create the dialog before getLatestDialog reads it.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(activity.isFinishing());
		dialog.getButton(button).performClick();
		// Idling again ensures the button's handler has run before the caller checks isFinishing.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void loginCheckKeyIsTheHoursSha1WithoutPadding() throws Exception {
		// The expected key is the SHA-1 of the current hour as yyyyMMddHH, in uppercase hex
		// without zero padding, so a byte 0x0A adds "A", not "0A".
		String hour = new SimpleDateFormat("yyyyMMddHH", Locale.TAIWAN).format(new Date());
		StringBuilder expected = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(hour.getBytes())) {
			expected.append(Integer.toHexString(b & 0xFF).toUpperCase());
		}
		assertEquals(expected.toString(), SecurityUtility.getInstance().getLoginCheckKey());
	}

	@Test
	public void aesRoundTripAndHmac() throws Exception {
		SecurityUtility security = SecurityUtility.getInstance();
		String message = "{\"Account\":\"alice\",\"Password\":\"p\u00e4ss\"}";
		// The ciphertext must not contain the account name, and decrypting must give back the
		// exact text, including the non-ASCII ä.
		String encrypted = security.aptEncrypt(message);
		assertTrue(!encrypted.contains("alice"));
		assertEquals(message, security.aptDecrypt(encrypted));
		// RFC 4231, test case 2
		assertEquals("164B7A7BFCF819E2E395FBE73B56E0A387BD64222E831FD610270CD7EA2505549758BF75C05A994A6D034F65F8F0E6FD"
				+ "CAEAB1A34D4A6B4B636E070A38BCE737", security.encodeHmacSHA512("what do ya want for nothing?", "Jefe"));
	}
}
