package com.bratador.example;

import android.app.Fragment;

/**
 * Declares onPause only; the plug-in hooks it and adds onResume and setUserVisibleHint.
 */
public class PageFragment extends Fragment {
    @Override
    public void onPause() {
        // The plug-in puts onFragmentPause ahead of this super call.
        super.onPause();
    }
}
