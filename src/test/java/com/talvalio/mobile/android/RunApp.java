package com.talvalio.mobile.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's run command (not part of the test run): starts the stand-in server, then the app from
 * its launcher activity on a Wi-Fi device with the stand-in gateway on the LAN. It follows each
 * activity the app starts and writes a PNG of every screen to target/screens/, printing each path and
 * the screen's visible texts. It does the device's part only: it does not click or type.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowLanGateway.class, qualifiers = "w360dp-h640dp")
public class RunApp {

	@Test
	public void run() throws Exception {
		standin.StandIn.start();
		Device.start();
		File dir = new File("target/screens");
		dir.mkdirs();
		Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
		for (int n = 1; activity != null && n <= 20; n++) {
			File png = new File(dir, String.format("%02d-%s.png", n, activity.getClass().getSimpleName()));
			Device.settle(300);
			shoot(activity, png);
			Device.settle(3000);
			Intent next = Device.nextStarted();
			if (next == null) {
				shoot(activity, png);
			}
			System.out.println("screen: " + png.getPath());
			System.out.println("  texts: " + Device.texts(activity.getWindow().getDecorView()));
			activity = next == null ? null : Device.launch(next);
		}
	}

	private static void shoot(Activity activity, File png) throws Exception {
		View v = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
