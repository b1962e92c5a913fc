/*
 * Receives a password from a GetPasswordListener caller, wraps it as a password command frame,
 * encrypts the frame with the AES key given at construction, and hands the ciphertext to the BLE
 * manager as a password write to the config characteristic of the given device.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothGatt;

import com.melrelix.beaconplus.sdk.Utils.AESTools;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.constants.BleConstants;
import com.melrelix.beaconplus.sdk.interfaces.GetPasswordListener;

class PasswordWriteListener implements GetPasswordListener {
    final  byte[] key;
    final BluetoothGatt gatt;
    final GattCallback callback;

    PasswordWriteListener(final GattCallback callback, final byte[] key, final BluetoothGatt gatt) {
        this.callback = callback;
        this.key = key;
        this.gatt = gatt;
    }

    @Override
    public void getPassword(final String password) {
        // Surrounding whitespace is trimmed before framing; a null password throws here, before
        // the try block is entered.
        final byte[] writeData = Tools.getWriteData(ConnectService.COMMAND_PASSWORD, password.trim().getBytes());
        try {
            final byte[] encrypted = AESTools.encrypt(this.key, writeData);
            callback.connectService.bleManager.onWritePassword(this.gatt.getDevice().getAddress(), BleConstants.CONFIG_SERVICE_UUID, BleConstants.CONFIG_CHARACTERISTIC_UUID, encrypted);
        } catch (Exception ex) {
        }
    }
}
