/*
 * Callbacks for the four swipe directions, each given a View.
 */
package com.talvalio.mobile.android.common;

import android.view.View;

/**
 * 實現滑動手勢。
 * 
 */
public interface SwipeInterface {
    public void left2right(View v);

    public void right2left(View v);

    public void top2bottom(View v);

    public void bottom2top(View v);
}
