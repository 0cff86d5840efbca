/*
 * Tests the cloud sign-in screen under Robolectric against StandIn. signIn fills in the account,
 * password and keep box, clicks sign in, and pumps the looper through DashboardTest.until until
 * the screen finishes or shows a message. Tests then check the started intent, the Constants
 * singleton, StandIn's sessions and the shared preferences. The restart test clears Constants,
 * sets a mobile network and runs SplashActivity, showing that a kept sign-in goes straight to the
 * group list.
 */
package com.talvalio.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.talvalio.mobile.android.data.Constants;
import com.talvalio.mobile.android.data.UserInformation;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

import standin.StandIn;

/** The cloud sign-in screen against the stand-in: success, refusals, and a kept sign-in after a restart. */
@RunWith(RobolectricTestRunner.class)
public class LoginToCloudTest {

	@BeforeClass
	public static void server() {
		StandIn.start();
	}

	@Before
	public void device() {
		Device.start();
		// Cleared so a refused sign-in can be shown to leave no user behind.
		Constants.getInstance().setUserInformation(null);
	}

	static SharedPreferences prefs() {
		return Device.app().getSharedPreferences(Constants.getInstance().getPreferencesName(), Context.MODE_PRIVATE);
	}

	static String message(Activity login) {
		return ((TextView) login.findViewById(R.id.login_message)).getText().toString();
	}

	/** Fills in the sign-in screen, presses sign in and waits for the answer. */
	static Activity signIn(String account, String password, boolean keep) {
		Activity login = Robolectric.buildActivity(LoginToCloudActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_account)).setText(account);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		((CheckBox) login.findViewById(R.id.login_keep)).setChecked(keep);
		login.findViewById(R.id.login_sign_in).performClick();
		// Success finishes the screen, and a refusal or a validation check writes a message;
		// either ends the wait.
		DashboardTest.until(() -> login.isFinishing() || message(login).length() > 0);
		return login;
	}

	@Test
	public void signInOpensTheGroupList() {
		Activity login = signIn("guest", "guest", false);
		assertTrue(login.isFinishing());
		assertEquals(GroupListActivity.class.getName(), Device.nextStarted().getComponent().getClassName());
		UserInformation user = (UserInformation) Constants.getInstance().getUserInformation();
		assertEquals("guest", user.getAccount());
		assertEquals(StandIn.start().loginKey("guest"), user.getEncryptedKey());
		// A successful sign-in leaves the group list empty.
		assertTrue(user.getGroupList().isEmpty());
		assertEquals(user.getSessionId(), Constants.getInstance().getSessionId());
		assertEquals("guest", StandIn.start().sessions.get(user.getSessionId()));
		assertEquals(StandIn.start().loginKey("guest"), prefs().getString("LK", null));
		assertEquals(0, prefs().getInt("demoMode", -1));
		// Nothing is serialized when the keep box is unchecked.
		assertNull(prefs().getString("serializedUserInfo", null));
	}

	@Test
	public void wrongPasswordShowsTheServersAnswer() {
		Activity login = signIn("guest", "nope", false);
		assertEquals("Wrong account or password", message(login));
		assertFalse(login.isFinishing());
		assertNull(Device.nextStarted());
		assertNull(Constants.getInstance().getUserInformation());
	}

	@Test
	public void emptyFieldsAreRefusedUnsent() {
		// The last logged app.Login request. assertSame below proves neither refused click sent a
		// new one, since a new request would replace this map.
		Map<String, String> before = StandIn.start().last.get("app.Login");
		Activity login = Robolectric.buildActivity(LoginToCloudActivity.class).setup().get();
		login.findViewById(R.id.login_sign_in).performClick();
		// With both fields empty, the account check comes first.
		assertEquals(login.getString(R.string.login_msg_empty_account), message(login));
		((EditText) login.findViewById(R.id.login_account)).setText("guest");
		login.findViewById(R.id.login_sign_in).performClick();
		assertEquals(login.getString(R.string.login_msg_empty_password), message(login));
		Device.settle(500);
		assertSame(before, StandIn.start().last.get("app.Login"));
		assertFalse(login.isFinishing());
	}

	@Test
	public void keptSignInGoesStraightToTheGroupsAfterARestart() {
		signIn("guest", "guest", true);
		// Takes the group list intent of this sign-in, so the next nextStarted returns the splash
		// screen's intent.
		Device.nextStarted();
		assertTrue(prefs().getString("serializedUserInfo", "").length() > 0);
		// A restarted app knows only its preferences.
		Constants.getInstance().setUserInformation(null);
		Constants.getInstance().setSessionId(null);
		// The network is set before SplashActivity runs, as the restart test in GroupSettingsTest
		// also does.
		Device.network(ConnectivityManager.TYPE_MOBILE);
		Robolectric.buildActivity(SplashActivity.class).setup();
		Device.settle(600);
		Intent next = Device.nextStarted();
		assertEquals(GroupListActivity.class.getName(), next.getComponent().getClassName());
		GroupListActivity groups = DashboardTest.open(next);
		// The restored sign-in opens the group list with "Delivery Van" as the action bar title.
		assertEquals("Delivery Van", groups.getActionBar().getTitle());
		// The drawer lists the account first, then the group names.
		assertEquals(Arrays.asList("guest", "Delivery Van", "Head Office"), DashboardTest.drawer(groups));
	}
}
