package com.bratador.example;

import android.app.Activity;

/**
 * Declares onResume only; the plug-in hooks it and adds onPause and dispatchTouchEvent.
 */
public class MainActivity extends Activity {
    @Override
    protected void onResume() {
        // The plug-in puts its SDK call ahead of this super call.
        super.onResume();
    }
}
