/*
 * A preference screen that can show an About popup. The popup layout is inflated, wrapped in a
 * PopupWindow sized to its content, centred over the focused view, and closed by its dismiss
 * button.
 */
package com.talvalio.mobile.android.common;

import android.content.Context;
import android.preference.PreferenceActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.talvalio.mobile.android.R;

/**
 * 應用程式 Settings 頁面顯示。
 * 
 */
public class CommonPreferenceActivity extends PreferenceActivity {

    /**
     * 顯示 About 頁面資訊 。
     */
    protected void popUpAboutDialog() {

	LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	View popupView = layoutInflater.inflate(R.layout.popup_about, null);

	final PopupWindow pw = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

	// 把對話盒 ( Dialog ) 放到螢幕正中央
	if (getCurrentFocus() != null) {
	    // Reached only when a view has focus; otherwise the method returns without showing
	    // anything.
	    pw.showAtLocation(getCurrentFocus(), Gravity.CENTER, 0, 0);
	    pw.setFocusable(true);
	    // The focusable change is made after showing, so update() is needed for it to take effect.
	    pw.update();

	    Button dismiss = (Button) popupView.findViewById(R.id.dismiss);
	    dismiss.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		    pw.dismiss();
		}
	    });
	}
    }
}
