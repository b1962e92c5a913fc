package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothDevice;

/**
 * One device seen by the scan: its advertised frames, and its connection.
 */
public class MTPeripheral {
    public final MTFrameHandler mMTFrameHandler = new MTFrameHandler();
    public final MTConnectionHandler mMTConnectionHandler = new MTConnectionHandler();
    final BluetoothDevice device;

    MTPeripheral(BluetoothDevice device) {
        this.device = device;
    }
}
