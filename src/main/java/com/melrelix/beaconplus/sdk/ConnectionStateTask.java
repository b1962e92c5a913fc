/*
 * Handles one connection-state change reported for the GATT link by moving the shared
 * ConnectService on or shutting it down.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import com.melrelix.beaconplus.sdk.Utils.LogUtils;

/**
 * A link that comes up starts service discovery; a link that goes down, or fails, ends the
 * connection.
 */
class ConnectionStateTask implements Runnable {
    final GattCallback callback;
    final int status;
    final int newState;
    final BluetoothGatt gatt;

    ConnectionStateTask(GattCallback callback, int status, int newState, BluetoothGatt gatt) {
        this.callback = callback;
        this.status = status;
        this.newState = newState;
        this.gatt = gatt;
    }

    @Override
    public void run() {
        String address = gatt.getDevice().getAddress();
        LogUtils.e("ConnectService", "onConnectionStateChange status " + status + " newState " + newState);
        // Both conditions must hold. A connected state with an error status is treated as a
        // failure.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            callback.connectService.state = 2;
            // discoverServices returns false when the request cannot be started. The connection is
            // closed before BleManager hears of the failure.
            if (!gatt.discoverServices()) {
                callback.connectService.closeConnection(address);
                callback.connectService.bleManager.onDiscoveryFailed(address);
            }
        } else {
            // closeConnection does nothing once state is 0, so repeated disconnect events report
            // DISCONNECTED only once.
            callback.connectService.closeConnection(address);
        }
    }
}
