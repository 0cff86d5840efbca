// Stand-in for the old LINE SDK (jp.line.android.sdk), which no registry reachable here serves.
// The app only initializes it at start-up, so it only keeps the context.
package jp.line.android.sdk;

import android.content.Context;

/**
 * Keeps the application context given at start-up.
 */
public class LineSdkContextManager {

	private static Context context;

	public static void initialize(Context ctx) {
		Context app = ctx.getApplicationContext();
		context = app != null ? app : ctx;
	}
}
