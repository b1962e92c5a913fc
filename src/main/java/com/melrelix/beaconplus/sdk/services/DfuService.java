/*
 * Points the DFU library's progress notification at the app's launch activity. That activity is
 * found by class name from the package's launch intent; when there is none, the target is null.
 */
package com.melrelix.beaconplus.sdk.services;

import android.app.Activity;
import android.content.Intent;

import com.melrelix.beaconplus.sdk.Utils.LogUtils;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The DFU service that MTOTAManager starts; its notification opens the app's launch activity.
 */
public class DfuService extends DfuBaseService {

    @SuppressWarnings("unchecked")
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // Null when the package declares no launcher activity.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        try {
            // The class is loaded by name and cast unchecked, hence the suppression; a missing
            // class is logged and gives null.
            return launch == null ? null : (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            LogUtils.e("DfuService", "no launch activity " + e);
            return null;
        }
    }
}
