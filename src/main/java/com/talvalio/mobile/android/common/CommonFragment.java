/*
 * A plain Fragment with only the public no-argument constructor the framework needs.
 */
package com.talvalio.mobile.android.common;

import android.app.Fragment;

public class CommonFragment extends Fragment {

    public CommonFragment() {
    };

}
