/*
 * Receives every GATT callback of one link, with the arguments Android passes to
 * BluetoothGattCallback. BleManager calls the listener before it starts its next queued request,
 * so a read or write callback runs while the queue still counts that request as busy.
 */
package com.melrelix.beaconplus.sdk.base;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * The GATT callbacks of one link, as BleManager forwards them.
 */
public interface BleGattListener {
    void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);

    void onServicesDiscovered(BluetoothGatt gatt, int status);

    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    /**
     * Notifications do not advance BleManager's request queue. Neither do connection-state,
     * service-discovery, reliable-write or RSSI callbacks; only the four read and write callbacks
     * do.
     */
    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void onReliableWriteCompleted(BluetoothGatt gatt, int status);

    void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status);
}
