/*
 * Drives DataViewActivity under Robolectric the way a tap on a sensor icon opens it: an intent
 * carrying DeviceName and Sensor, launched after signIn has filled Constants and the shared
 * preferences. The data comes from StandIn. Each test checks both sides of a load. asked() reads
 * the parameters StandIn last recorded under app.ShowHChart_T, and the view helpers walk the tree
 * under R.id.sensor_information to reach the chart, the summary lines and the shown time window.
 * The static helpers (signIn, sensor, tap, history, menu, first, textStarting) are shared with
 * SensorSettingsTest, so changing their behaviour affects both classes.
 */
package com.talvalio.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.talvalio.mobile.android.data.Constants;
import com.talvalio.mobile.android.data.Sensor;
import com.talvalio.mobile.android.data.UserInformation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import standin.StandIn;

/** The sensor history screen, as a tap on a sensor icon in a group's list opens it, on the stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class SensorHistoryTest {

	/**
	 * Each id is paired in the tests with the type its screen expects: 1 for the temperature
	 * chart, 4 for the lamp whose menu offers settings, and 64 for the scanner, which is shown as
	 * a table.
	 */
	static final String TEMPERATURE = "00124B0001A1B2010001";
	static final String DESK_LAMP = "00124B0001A1B2020001";
	static final String PARCEL_SCANNER = "00124B0001A1B20A0001";

	StandIn standIn;

	@Before
	public void signedIn() {
		// The StandIn is kept in a field so that asked() can read what each screen requested.
		standIn = signIn();
	}

	/** What a successful cloud sign-in of Administrator leaves, as GroupListActivity then uses it. */
	static StandIn signIn() {
		// The StandIn comes first because its loginKey supplies both the user's encrypted key and
		// the LK preference written below.
		StandIn standIn = StandIn.start();
		Device.start();
		UserInformation user = new UserInformation();
		user.setAccount("Administrator");
		user.setName("Site Administrator");
		user.setEncryptedKey(standIn.loginKey("Administrator"));
		user.setSessionId("S1");
		user.setGroupList(new ArrayList<>());
		// Session id S1 is set on the user and on Constants alike; the camera test later expects
		// S1 both in the page URL and in the JSESSIONID cookie.
		Constants.getInstance().setUserInformation(user);
		Constants.getInstance().setSessionId("S1");
		Constants.getInstance().setHostAddress("www.sensorhub.example");
		// commit() writes synchronously, unlike apply(), so LK and demoMode 0 are stored before
		// the first screen reads the preferences.
		Device.app().getSharedPreferences(Constants.getInstance().getPreferencesName(), Context.MODE_PRIVATE).edit()
				.putString("LK", standIn.loginKey("Administrator")).putInt("demoMode", 0).commit();
		return standIn;
	}

	/** The sensor as GroupFragment parses it from app.DeviceList, with the cloud URL attached. */
	static Sensor sensor(String id, String name, int type, String unit) {
		Sensor s = new Sensor();
		s.setUrl(Constants.getInstance().getTalvaLioCloudUrl());
		s.setId(id);
		s.setName(name);
		s.setType(type);
		s.setUnit(unit);
		return s;
	}

	/** GroupFragment's tap on a sensor icon: the history screen, or the camera page for type 13. */
	static Activity tap(Class<?> screen, String deviceName, Sensor s) throws Exception {
		Intent intent = new Intent(Device.app(), screen);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("DeviceName", deviceName);
		// DeviceName becomes the screen's action bar title, as the first test checks with Meeting
		// Room.
		intent.putExtra("Sensor", s);
		Activity a = Device.launch(intent);
		Device.settle(1500);
		return a;
	}

	static Activity history(String deviceName, Sensor s) throws Exception {
		return tap(DataViewActivity.class, deviceName, s);
	}

	/** Picks a DataViewActivity menu item and launches the screen it starts. */
	static Activity menu(Activity dataView, int item) throws Exception {
		// clickMenuItem only runs the selection handler. Robolectric records the intent the
		// activity starts without launching it, so the intent is taken from Device.nextStarted and
		// launched here.
		shadowOf(dataView).clickMenuItem(item);
		Activity a = Device.launch(Device.nextStarted());
		Device.settle(300);
		return a;
	}

	/**
	 * Depth-first, pre-order search: it returns v itself if it matches, otherwise the first match
	 * among the children in order, or null when there is none. It is used to reach the one
	 * LineChart under the history root.
	 */
	static <T extends View> T first(View v, Class<T> c) {
		if (c.isInstance(v)) return c.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T f = first(((ViewGroup) v).getChildAt(i), c);
				if (f != null) return f;
			}
		}
		return null;
	}

	/**
	 * The same walk, matching a TextView by text prefix, so a summary line such as the count label
	 * followed by " = 60" is found from its string resource alone.
	 */
	static TextView textStarting(View v, String start) {
		if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(start)) return (TextView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView f = textStarting(((ViewGroup) v).getChildAt(i), start);
				if (f != null) return f;
			}
		}
		return null;
	}

	private static View root(Activity a) {
		return a.findViewById(R.id.sensor_information);
	}

	private static String period(Activity a) {
		// When no line starts with the interval label, as after a refused load, textStarting gives
		// null and this throws NullPointerException.
		return textStarting(root(a), a.getString(R.string.history_data_interval)).getText().toString();
	}

	/** The shown window's start and end, "yyyy-MM-dd HH:mm:ss" each. */
	private static String[] window(Activity a) {
		String p = period(a);
		// Everything after the first colon is taken. The times contain colons too, but they come
		// after the label's own colon. For example, "label: A ~ B" gives ["A", "B"].
		return p.substring(p.indexOf(':') + 1).trim().split(" ~ ");
	}

	private static List<Entry> entries(Activity a) {
		// Only the first data set is read, since the history chart is checked as a single line.
		LineData data = first(root(a), LineChart.class).getData();
		ILineDataSet set = data.getDataSets().get(0);
		List<Entry> out = new ArrayList<>();
		for (int i = 0; i < set.getEntryCount(); i++) out.add(set.getEntryForIndex(i));
		return out;
	}

	private static void touch(View v, float fromX, float toX, float y) {
		// Down and up are 80 ms apart with no move in between, so LineChart never sets dragging
		// and treats this as a tap. A view that compares the down and up positions sees a
		// horizontal swipe of toX - fromX.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, toX, y, 0));
	}

	private Map<String, String> asked() {
		return standIn.last.get("app.ShowHChart_T");
	}

	@Test
	public void historyShowsTheStandInsHourAsChartAndSummary() throws Exception {
		Activity a = history("Meeting Room", sensor(TEMPERATURE, "Temperature", 1, "\u00b0C"));
		assertEquals(TEMPERATURE, asked().get("i"));
		// The first load sends endDate as the text "null", not as a missing key.
		assertEquals("null", asked().get("endDate"));
		assertEquals("Meeting Room", a.getActionBar().getTitle().toString());
		List<Entry> points = entries(a);
		// The 60 entries span the one-hour window checked below.
		assertEquals(60, points.size());
		float max = -Float.MAX_VALUE, min = Float.MAX_VALUE;
		for (Entry e : points) {
			max = Math.max(max, e.getVal());
			min = Math.min(min, e.getVal());
		}
		List<String> texts = Device.texts(root(a));
		assertTrue(texts.toString(), texts.contains("Temperature"));
		assertTrue(texts.contains(a.getString(R.string.history_data_count) + " = 60"));
		// The summary prints max and min through Double.valueOf(Float.toString(v)), so 0.1f shows
		// as 0.1 rather than as the widened double 0.10000000149011612.
		assertTrue(texts.contains(a.getString(R.string.history_data_max) + " = " + Double.valueOf(Float.toString(max)) + "\u00b0C"));
		assertTrue(texts.contains(a.getString(R.string.history_data_min) + " = " + Double.valueOf(Float.toString(min)) + "\u00b0C"));
		String[] w = window(a);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// 3600000 ms, one hour, lies between the window's start and end.
		assertEquals(3600000L, f.parse(w[1]).getTime() - f.parse(w[0]).getTime());
		// The last x label and the window's end agree to the minute: the first 16 characters are
		// "yyyy-MM-dd HH:mm", and the seconds may differ.
		assertEquals(w[1].substring(0, 16), first(root(a), LineChart.class).getData().getXVals().get(59).substring(0, 16));
	}

	@Test
	public void refusedHistoryLeavesTheScreenEmpty() throws Exception {
		Activity a = history("Meeting Room", sensor("00124B0001A1B2FF0001", "Gone", 1, "\u00b0C"));
		assertEquals("00124B0001A1B2FF0001", asked().get("i"));
		// The refused answer leaves the root with no children, so period() and window() would
		// throw on this screen.
		assertEquals(0, ((ViewGroup) root(a)).getChildCount());
	}

	@Test
	public void swipesOnTheSummaryPageToTheEarlierAndTheLaterHour() throws Exception {
		Activity a = history("Meeting Room", sensor(TEMPERATURE, "Temperature", 1, "\u00b0C"));
		String[] shown = window(a);
		// The swipe target is the parent of the count line, the summary page itself.
		View summary = (View) textStarting(root(a), a.getString(R.string.history_data_count)).getParent();
		touch(summary, 100, 400, 10); // finger to the right: the hour before
		Device.settle(1500);
		// Swiping right asks for the hour that ends at the old start. The request uses slashes
		// where the window shows dashes.
		assertEquals(shown[0].replace('-', '/'), asked().get("endDate"));
		String[] earlier = window(a);
		assertEquals(shown[0], earlier[1]);
		summary = (View) textStarting(root(a), a.getString(R.string.history_data_count)).getParent(); // rebuilt
		touch(summary, 400, 100, 10); // finger to the left: the hour after
		Device.settle(1500);
		// Swiping left from the earlier hour asks for the hour ending at the original end, so the
		// screen returns to the first window.
		assertEquals(shown[1].replace('-', '/'), asked().get("endDate"));
		assertEquals(shown[1], window(a)[1]);
	}

	@Test
	public void dateSearchShowsTheHourEndingAtThePickedTime() throws Exception {
		Activity a = history("Meeting Room", sensor(TEMPERATURE, "Temperature", 1, "\u00b0C"));
		// Yesterday's date keeps the picked 08:30 in the past, whatever time of day the test runs.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, -1);
		shadowOf(a).clickMenuItem(R.id.date_search);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the date dialog's callback open the time dialog, which
		// getLatestDialog then returns.
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(8, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.settle(1500);
		String picked = new SimpleDateFormat("yyyy/MM/dd").format(day.getTime());
		// The request carries the picked moment as yyyy/MM/dd HH:mm:ss. The window is the hour
		// before it, 07:30 to 08:30, written with dashes.
		assertEquals(picked + " 08:30:00", asked().get("endDate"));
		String[] w = window(a);
		assertEquals(picked.replace('/', '-') + " 07:30:00", w[0]);
		assertEquals(picked.replace('/', '-') + " 08:30:00", w[1]);
		assertEquals(60, entries(a).size());
	}

	@Test
	public void scannerHistoryIsATable() throws Exception {
		Activity a = history("Gate Scanner", sensor(PARCEL_SCANNER, "Parcel Scanner", 64, ""));
		assertEquals(null, first(root(a), LineChart.class));
		List<TextView> ids = new ArrayList<>();
		collect(root(a), R.id.t_id, ids);
		// 61 t_id cells: the "#" header plus 60 numbered rows. The last row's time matches the
		// window's end to the minute.
		assertEquals(61, ids.size());
		assertEquals("#", ids.get(0).getText().toString());
		View row = (View) ids.get(60).getParent();
		assertEquals("60", ids.get(60).getText().toString());
		String code = ((TextView) row.findViewById(R.id.t_data)).getText().toString();
		assertTrue(code, List.of("100231", "100232", "100245", "100250", "100263").contains(code));
		assertEquals(window(a)[1].substring(0, 16), ((TextView) row.findViewById(R.id.t_time)).getText().toString().substring(0, 16));
	}

	/**
	 * A pre-order walk in child order, so the header cell comes first and the rows follow in
	 * order.
	 */
	private static void collect(View v, int id, List<TextView> out) {
		if (v.getId() == id) out.add((TextView) v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
		}
	}

	@Test
	public void tapOnTheChartReadsOutThatPoint() throws Exception {
		Activity a = history("Meeting Room", sensor(TEMPERATURE, "Temperature", 1, "\u00b0C"));
		LineChart chart = first(root(a), LineChart.class);
		// A width above zero shows that layout has run, which the tap position below depends on.
		assertTrue(chart.getWidth() > 0);
		// x = width - 1 lies to the right of the last point, so the entry nearest in x is the last
		// one, index 59. Down and up at one spot make the gesture a tap.
		touch(chart, chart.getWidth() - 1, chart.getWidth() - 1, chart.getHeight() / 2f);
		Entry last = entries(a).get(59);
		String time = chart.getData().getXVals().get(59);
		// The read-out shows the value with its unit together with that point's x label.
		assertNotNull(textStarting(root(a), last.getVal() + "\u00b0C"));
		assertNotNull(textStarting(root(a), time));
		touch(chart, chart.getWidth() - 1, chart.getWidth() - 1, chart.getHeight() / 2f); // again: deselects
		// The second tap picks the same entry, so LineChart.select clears the highlight, calls
		// onNothingSelected and the value read-out is gone.
		assertEquals(null, textStarting(root(a), last.getVal() + "\u00b0C"));
	}

	@Test
	public void sensorSettingsAreOfferedForSwitchesOnly() throws Exception {
		// Each screen gets a fresh menu, so the visibility reflects that sensor's type: settings
		// are visible for type 4 and hidden for type 1.
		Menu menu = new RoboMenu(Device.app());
		history("Smart Plug", sensor(DESK_LAMP, "Desk Lamp", 4, "")).onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_sensorsettings).isVisible());
		menu = new RoboMenu(Device.app());
		history("Meeting Room", sensor(TEMPERATURE, "Temperature", 1, "\u00b0C")).onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.menu_sensorsettings).isVisible());
	}
}
