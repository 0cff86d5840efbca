package com.talvalio.mobile.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's part under Robolectric, for the tests and the run: network state, permissions, the
 * Firebase provider, the main looper's time, the next started activity and the texts on screen.
 */
public final class Device {

	private Device() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Sets the active network: a ConnectivityManager.TYPE_* value, or -1 for none. */
	public static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** What a device does at start: Wi-Fi, location granted, Firebase's provider created. */
	public static void start() {
		network(ConnectivityManager.TYPE_WIFI);
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.talvalio.mobile.android.firebaseinitprovider");
		clockRunsWhileMainWaits();
	}

	private static volatile Thread main;

	/**
	 * A device's clock goes on while its main thread waits (NetworkServiceDiscoveryUtility waits
	 * on it for NSD callbacks, timing the wait with SystemClock); Robolectric's clock stands still
	 * unless moved, so a watcher moves it while the main thread is in a timed wait.
	 */
	private static synchronized void clockRunsWhileMainWaits() {
		if (main == null) {
			Thread watcher = new Thread(() -> {
				while (true) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						return;
					}
					if (main.getState() == Thread.State.TIMED_WAITING) {
						ShadowSystemClock.advanceBy(Duration.ofMillis(20));
					}
				}
			}, "device clock");
			watcher.setDaemon(true);
			watcher.start();
		}
		main = Looper.getMainLooper().getThread();
	}

	/** Lets the main looper run for ms of its time while background tasks and servers answer. */
	public static void settle(long ms) {
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(15);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity the app asked to start, or null. */
	public static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Starts the activity an intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static Activity launch(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** The texts shown in a view tree, in order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		if (v.isShown() && v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}
}
