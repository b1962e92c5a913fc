package com.melrelix.beaconplus.sdk.interfaces;

public interface WriteOTAListener {
    /**
     * @param result true when the device took the command to enter DFU mode
     */
    void onWriteOTA(boolean result);
}
