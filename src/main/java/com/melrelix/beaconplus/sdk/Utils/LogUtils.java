/*
 * Sends SDK messages to the Android error log, under a fixed tag or under the caller's own.
 */
package com.melrelix.beaconplus.sdk.Utils;

import android.util.Log;

/**
 * The SDK's log, at error level.
 */
public class LogUtils {
    private static final String TAG = "BeaconPlusSDK";

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        // String.valueOf turns a null message into "null".
        Log.e(tag, String.valueOf(msg));
    }
}
