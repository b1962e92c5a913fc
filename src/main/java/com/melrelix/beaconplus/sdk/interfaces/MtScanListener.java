package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.MTPeripheral;

import java.util.List;

/**
 * Hears the peripherals of a scan, every one seen so far, after each advertisement.
 */
public interface MtScanListener {
    void onScanResult(List<MTPeripheral> peripherals);
}
