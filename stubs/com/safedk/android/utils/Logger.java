// Stand-in for the ad-SDK monitor's logger that the safedk_* wrappers call: it logs the message.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
