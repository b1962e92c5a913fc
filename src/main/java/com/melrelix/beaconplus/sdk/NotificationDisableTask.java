/*
 * Runnable that moves the shared ConnectService into state 4 and then asks its BLE manager to read
 * the config characteristic of the device behind the given GATT connection.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothGatt;

import com.melrelix.beaconplus.sdk.constants.BleConstants;

class NotificationDisableTask implements Runnable {
    final BluetoothGatt gatt;
    final GattCallback callback;

    NotificationDisableTask(GattCallback callback, BluetoothGatt gatt) {
        this.callback = callback;
        this.gatt = gatt;
    }

    @Override
    public void run() {
        callback.connectService.state = 4;
        callback.connectService.bleManager.onReadCharacteristic(gatt.getDevice().getAddress(), BleConstants.CONFIG_SERVICE_UUID, BleConstants.CONFIG_CHARACTERISTIC_UUID);
    }
}
