package com.norlalix.autocontrol.view;

import android.support.v4.app.Fragment;

/**
 * A Fragment that MainActivity asks before handling the back key.
 */
public class FragmentEx extends Fragment {

    /**
     * @return true when the fragment has consumed the back key
     */
    public boolean isBackKeyBlocked() {
        return false;
    }
}
