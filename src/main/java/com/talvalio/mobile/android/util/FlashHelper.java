/*
 * Blinks a view by animating its alpha, through one shared instance. The nested Holder class is
 * initialized on the first getInstance call, and class initialization creates the instance only
 * once. Both methods do nothing when given a null view.
 */
package com.talvalio.mobile.android.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

public class FlashHelper  {

	private FlashHelper(){

	}

	public static FlashHelper getInstance(){
		return Holder.instance;
	}

	private static class Holder {
		private static FlashHelper instance = new FlashHelper();
	}


	public void startFlick(final View view) {
		if (view == null) {
			return;
		}
		// Fades from 1 to 0 in 300 ms, then repeats 4 times with REVERSE. That gives five passes
		// (out, in, out, in, out) over 1.5 s. fillAfter is not set, so the view shows normally
		// once the animation ends.
		Animation animation = new AlphaAnimation(1, 0);
		animation.setDuration(300);
		animation.setInterpolator(new LinearInterpolator());
		animation.setRepeatCount(4);
		animation.setRepeatMode(Animation.REVERSE);
		view.startAnimation(animation);
	}

	public void stopFlick(View view){
		if (view == null) {
			return;
		}
		// Cancels a blink that is still running.
		view.clearAnimation();
	}
}
