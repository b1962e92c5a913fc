package com.melrelix.beaconplus.sdk.interfaces;

import android.bluetooth.BluetoothDevice;

/**
 * Hears every advertisement of a scan as it is: its device, RSSI and the raw scan record.
 */
public interface ScanResultListener {
    void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord);
}
