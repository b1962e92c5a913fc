package com.melrelix.beaconplus.sdk.Utils;

import android.util.Log;

/**
 * The SDK's log; DEBUG off silences it.
 */
public class LogUtils {
    public static boolean DEBUG = true;
    private static final String TAG = "BeaconPlusSDK";

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (DEBUG)
            Log.e(tag, String.valueOf(msg));
    }
}
