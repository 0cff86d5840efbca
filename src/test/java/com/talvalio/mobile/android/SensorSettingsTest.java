/*
 * Exercises the screens behind the history menu (sensor settings, alerts, schedule), the device
 * settings screen and the camera page, each reached through SensorHistoryTest's helpers after its
 * signIn. The save tests click the save button, then compare the parameters StandIn last recorded
 * for DeviceLimitAction or DeviceInfoAction with the record StandIn holds for that sensor or
 * device. Their finally blocks reset Name and DataInterval and drop Settings, so the record reads
 * as before whatever the outcome. The alert and schedule tests count the children of a layout
 * relative to what it held before, so they do not depend on how many rows StandIn already had.
 */
package com.talvalio.mobile.android;

import static com.talvalio.mobile.android.SensorHistoryTest.DESK_LAMP;
import static com.talvalio.mobile.android.SensorHistoryTest.history;
import static com.talvalio.mobile.android.SensorHistoryTest.menu;
import static com.talvalio.mobile.android.SensorHistoryTest.sensor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvalio.mobile.android.data.SensorDevice;
import com.talvalio.mobile.android.view.ExpandableCardView;
import com.talvalio.mobile.android.view.ScheduleView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.StandIn;

/** The screens behind the history screen's menu, device settings (a tap on a device name) and the camera page. */
@RunWith(RobolectricTestRunner.class)
public class SensorSettingsTest {

	private StandIn standIn;

	@Before
	public void signedIn() {
		standIn = SensorHistoryTest.signIn();
	}

	/**
	 * The id must name an EditText, or the cast throws ClassCastException.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void sensorSettingsSavePostsTheTypedValues() throws Exception {
		// DESK_LAMP is type 4, the type for which the history menu shows settings.
		Activity a = menu(history("Smart Plug", sensor(DESK_LAMP, "Desk Lamp", 4, "")), R.id.menu_sensorsettings);
		assertEquals(SensorSettingsActivity.class, a.getClass());
		type(a, R.id.edit_sensorname, "Reading Lamp");
		type(a, R.id.edit_correction, "0.5");
		((CheckBox) a.findViewById(R.id.checkBox_chartmax)).setChecked(true);
		type(a, R.id.edit_chartmax, "1");
		type(a, R.id.edit_chartmin, "0");
		// The record is fetched before the save so the rename can be checked on it and undone in
		// finally.
		Map<String, Object> lamp = standIn.sensor(DESK_LAMP);
		try {
			a.findViewById(R.id.button_sensorsettings).performClick();
			Device.settle(1500);
			Map<String, String> sent = standIn.last.get("DeviceLimitAction");
			assertEquals(DESK_LAMP, sent.get("id"));
			assertEquals("Reading Lamp", sent.get("IN"));
			assertEquals("0.5", sent.get("IO"));
			// IFYMA and IMAV carry the checked max box and the typed 1. The min pair sends "0" and
			// the typed "0".
			assertEquals("1", sent.get("IFYMA"));
			assertEquals("1", sent.get("IMAV"));
			assertEquals("0", sent.get("IFYMI"));
			assertEquals("0", sent.get("IMIV"));
			// The new name reaches StandIn's own record, which is why finally puts Desk Lamp back.
			assertEquals("Reading Lamp", lamp.get("Name"));
		} finally {
			lamp.put("Name", "Desk Lamp");
			lamp.remove("Settings");
		}
	}

	@Test
	public void sensorSaveShowsTheServersStatus() throws Exception {
		Activity a = menu(history("Smart Plug", sensor(DESK_LAMP, "Desk Lamp", 4, "")), R.id.menu_sensorsettings);
		try {
			a.findViewById(R.id.button_sensorsettings).performClick();
			// Polls for at most 100 rounds of Device.settle(100), stopping as soon as any toast
			// text exists.
			for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
				Device.settle(100);
			}
			// The toast reports the status of the save's HTTP response, here 200.
			assertEquals("http response status = 200", ShadowToast.getTextOfLatestToast());
		} finally {
			// Nothing was typed, so only Settings needs removing.
			standIn.sensor(DESK_LAMP).remove("Settings");
		}
	}

	@Test
	public void alertCardsAreAddedAndDeletedInDeleteMode() throws Exception {
		Activity a = menu(history("Smart Plug", sensor(DESK_LAMP, "Desk Lamp", 4, "")), R.id.menu_sensoralert);
		LinearLayout cards = a.findViewById(R.id.layout_sensor_alert);
		// The layout may already hold views before any card is added, so later counts are taken
		// relative to this one.
		int hint = cards.getChildCount();
		shadowOf(a).clickMenuItem(R.id.menu_addalarm);
		shadowOf(a).clickMenuItem(R.id.menu_addalarm);
		assertEquals(hint + 2, cards.getChildCount());
		// A new card shows its enable spinner and keeps its delete icon hidden outside delete
		// mode.
		ExpandableCardView second = (ExpandableCardView) cards.getChildAt(hint + 1);
		assertEquals(View.VISIBLE, second.findViewById(R.id.spinner_enable).getVisibility());
		assertEquals(View.GONE, second.getIcon().getVisibility());

		// menu_deleteshow switches delete mode on here, showing each card's icon; the second call
		// below switches it off.
		shadowOf(a).clickMenuItem(R.id.menu_deleteshow);
		assertEquals(View.VISIBLE, second.getIcon().getVisibility());
		shadowOf(a).clickMenuItem(R.id.menu_addalarm); // refused while deleting
		assertEquals("Please End Delete Mode", ShadowToast.getTextOfLatestToast());
		// Tapping the icon removes that card, so only the first added card remains, at index hint.
		second.getIcon().performClick();
		assertEquals(hint + 1, cards.getChildCount());
		assertTrue(cards.getChildAt(hint) != second);

		// With delete mode off, adding works again: hint + 2 cards.
		shadowOf(a).clickMenuItem(R.id.menu_deleteshow);
		shadowOf(a).clickMenuItem(R.id.menu_addalarm);
		assertEquals(hint + 2, cards.getChildCount());
	}

	@Test
	public void scheduleRowsAreAddedGivenDaysAndDeleted() throws Exception {
		Activity a = menu(history("Smart Plug", sensor(DESK_LAMP, "Desk Lamp", 4, "")), R.id.menu_sensorschedule);
		// The menu is built by hand and item 0 is selected twice through onMenuItemSelected, which
		// appends two schedule rows.
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0));
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0));
		LinearLayout rows = a.findViewById(R.id.layout_sensor_schedule);
		// The two new rows are the last two children; anything before them was already there.
		int before = rows.getChildCount() - 2;
		ScheduleView first = (ScheduleView) rows.getChildAt(before);
		ScheduleView second = (ScheduleView) rows.getChildAt(before + 1);

		second.findViewById(R.id.button_addDate).performClick();
		AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = days.getListView();
		list.performItemClick(null, 0, 0); // Monday
		list.performItemClick(null, 2, 2); // Wednesday
		// The multi-choice clicks above check positions 0 and 2; the positive button writes the
		// checked days, joined with ", ".
		days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Mon, Wed", ((TextView) second.findViewById(R.id.tv_datelist)).getText().toString());

		// Deleting the first new row shifts the second into its index.
		first.getDelBtn().performClick();
		assertEquals(before + 1, rows.getChildCount());
		assertTrue(rows.getChildAt(before) == second);
	}

	/** GroupFragment's tap on a device name: only the device id goes along. */
	private static Activity deviceSettings(int id) throws Exception {
		// Only the id is set, so the name, addresses and readings shown must come from the
		// app.DeviceInfo request.
		SensorDevice di = new SensorDevice();
		di.setDeviceId(id);
		Intent intent = new Intent(Device.app(), DeviceSettingsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("DeviceInformation", di);
		Activity a = Device.launch(intent);
		Device.settle(1500);
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void deviceSettingsShowTheDeviceInfo() throws Exception {
		Activity a = deviceSettings(1);
		// The id goes out as the text "1". Readings appear as floats, for example 87 as "87.0%"
		// for the battery and 210.0 for LQI.
		assertEquals("1", standIn.last.get("app.DeviceInfo").get("id"));
		assertEquals("Meeting Room", a.getActionBar().getTitle().toString());
		assertEquals("00124B0001A1B201", text(a, R.id.tv_device_mac_address));
		assertEquals("1A01", text(a, R.id.tv_device_short_address));
		assertEquals("2.1.4", text(a, R.id.tv_device_firmware_version));
		assertEquals("87.0%", text(a, R.id.tv_device_battery));
		assertEquals("210.0", text(a, R.id.tv_device_lqi));
		assertEquals("-58.0", text(a, R.id.tv_device_rssi));
		// getSelectedItem is the Integer 60; assertEquals boxes the expected 60 to compare.
		assertEquals(60, ((Spinner) a.findViewById(R.id.spinner_device_measiringinterval)).getSelectedItem());
	}

	@Test
	public void unknownDeviceLeavesTheFormEmpty() throws Exception {
		// Id 99 still sends the request, but nothing fills the form and the interval spinner never
		// gets an adapter.
		Activity a = deviceSettings(99);
		assertEquals("99", standIn.last.get("app.DeviceInfo").get("id"));
		assertEquals("", text(a, R.id.tv_device_mac_address));
		assertNull(((Spinner) a.findViewById(R.id.spinner_device_measiringinterval)).getAdapter());
	}

	@Test
	public void deviceSettingsSavePostsTheTypedValues() throws Exception {
		Activity a = deviceSettings(2);
		type(a, R.id.edit_device_name, "Printer Plug");
		type(a, R.id.edit_device_description, "next to the printer");
		((Spinner) a.findViewById(R.id.spinner_device_measiringinterval)).setSelection(1);
		((CheckBox) a.findViewById(R.id.checkBox_disconnectnotifi)).setChecked(true);
		((CheckBox) a.findViewById(R.id.checkBox_reconnectnotifi)).setChecked(false);
		// The record is fetched before the save so the new name and interval can be checked on it,
		// then restored.
		Map<String, Object> plug = standIn.device(2);
		try {
			a.findViewById(R.id.button_setdevice).performClick();
			Device.settle(1500);
			Map<String, String> sent = standIn.last.get("DeviceInfoAction");
			assertEquals("2", sent.get("id"));
			assertEquals("BaseSetup", sent.get("type"));
			assertEquals("Printer Plug", sent.get("LN"));
			// The second spinner entry sends LDI2 "660" and stores DataInterval as the Integer
			// 660.
			assertEquals("660", sent.get("LDI2"));
			// DNF and DAN mirror the two checkboxes as "1" and "0"; DNFR carries the description
			// text.
			assertEquals("1", sent.get("DNF"));
			assertEquals("0", sent.get("DAN"));
			assertEquals("next to the printer", sent.get("DNFR"));
			assertEquals("Printer Plug", plug.get("Name"));
			assertEquals(660, plug.get("DataInterval"));
		} finally {
			plug.put("Name", "Smart Plug");
			plug.put("DataInterval", 60);
			plug.remove("Settings");
		}
	}

	@Test
	public void cameraPageLoadsWithTheSessionCookie() throws Exception {
		// Type 30 goes to WebViewActivity through the same tap helper.
		Activity a = SensorHistoryTest.tap(WebViewActivity.class, "Entrance Camera",
				sensor("00124B0001A1B2030001", "Lobby Cam", 30, ""));
		String url = shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
		// The URL carries the sensor id and the session S1 from signIn; w and h may be any digits.
		assertTrue(url, url.matches("https://www\\.sensorhub\\.example/chart\\?PRO=nio\\.ViewIPCam&id=00124B0001A1B2030001"
				+ "&s=S1&w=\\d+&h=\\d+"));
		// The session reaches the WebView as a JSESSIONID cookie for the same URL.
		assertEquals("JSESSIONID=S1", CookieManager.getInstance().getCookie(url));
		assertEquals("Lobby Cam", a.getActionBar().getTitle().toString());
	}
}
