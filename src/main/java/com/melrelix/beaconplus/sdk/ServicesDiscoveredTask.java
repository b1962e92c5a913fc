/*
 * Handles the result of GATT service discovery for one connection: it checks that both the system
 * info service and the config service are present, enables notifications on the config
 * characteristic, then starts reading every system info characteristic under a timeout. Each
 * failure path closes the connection first and only then reports onDiscoveryFailed through the BLE
 * manager. All work goes through the shared ConnectService reached via the GattCallback, whose
 * state, handler, timeout task and listener this task updates.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.constants.BleConstants;
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;

import java.util.Iterator;
import java.util.List;

/**
 * Runs after GATT service discovery; any status other than BluetoothGatt.GATT_SUCCESS closes the
 * connection and reports onDiscoveryFailed.
 */
class ServicesDiscoveredTask implements Runnable {
    final int status;
    final BluetoothGatt gatt;
    final GattCallback callback;

    ServicesDiscoveredTask(GattCallback callback, int status, BluetoothGatt gatt) {
        this.callback = callback;
        this.status = status;
        this.gatt = gatt;
    }

    @Override
    public void run() {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            List<BluetoothGattService> services = gatt.getServices();
            // A null service list is handled the same way as a failed discovery.
            if (services == null) {
                callback.connectService.closeConnection(gatt.getDevice().getAddress());
                callback.connectService.bleManager.onDiscoveryFailed(gatt.getDevice().getAddress());
                return;
            }

            // The OTA manager singleton is attached as soon as a service list exists, even if the
            // service check below then fails.
            callback.connectService.otaManager = MTOTAManager.getInstance();
            // both the system info service and the config service have to be present
            int foundCount = 0;
            final Iterator<BluetoothGattService> serviceIterator = services.iterator();

            // Each matching entry adds one, so a list holding one of each service gives foundCount
            // 2, while a list holding only the config service gives 1 and fails below.
            while (serviceIterator.hasNext()) {
                BluetoothGattService service = serviceIterator.next();
                if (service.getUuid().equals(BleConstants.SYS_INFO_SERVICE_UUID)) {
                    ++foundCount;
                }

                if (service.getUuid().equals(BleConstants.CONFIG_SERVICE_UUID)) {
                    ++foundCount;
                }
            }

            if (foundCount == 2) {
                BluetoothGattService configService = gatt.getService(BleConstants.CONFIG_SERVICE_UUID);
                BluetoothGattCharacteristic configCharacteristic = configService.getCharacteristic(BleConstants.CONFIG_CHARACTERISTIC_UUID);
                // The config service alone is not enough; without its config characteristic the
                // connection is closed and discovery is reported as failed.
                if (configCharacteristic == null) {
                    callback.connectService.closeConnection(gatt.getDevice().getAddress());
                    callback.connectService.bleManager.onDiscoveryFailed(gatt.getDevice().getAddress());
                    return;
                }

                LogUtils.e("ConnectService", "STATE_CONNECTED 5 setCharacteristicNotification");
                // Notification is enabled on the local GATT client first; the descriptor value is
                // only set and passed on if the characteristic has the config descriptor.
                gatt.setCharacteristicNotification(configCharacteristic, true);
                BluetoothGattDescriptor descriptor = configCharacteristic.getDescriptor(BleConstants.CONFIG_DESCRIPTOR_UUID);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    callback.connectService.bleManager.onNotificationEnabled(gatt.getDevice().getAddress(), BleConstants.CONFIG_SERVICE_UUID, BleConstants.CONFIG_CHARACTERISTIC_UUID, BleConstants.CONFIG_DESCRIPTOR_UUID, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }

                BluetoothGattService sysInfoService = gatt.getService(BleConstants.SYS_INFO_SERVICE_UUID);
                if (sysInfoService != null) {
                    // State 3 and READINGINFO are set before any read is requested.
                    callback.connectService.state = 3;
                    if (callback.connectService.connectionListener != null) {
                        callback.connectService.connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGINFO, null);
                    }

                    // The timeout is armed before the first read is requested, so a read chain
                    // that stalls still ends through readInfoTimeoutTask after CONNECT_TIMEOUT.
                    callback.connectService.handler.postDelayed(callback.connectService.readInfoTimeoutTask, ConnectService.CONNECT_TIMEOUT);
                    // A read request is issued for every characteristic of the system info service
                    // in one pass, without waiting for earlier reads to finish.
                    final Iterator<BluetoothGattCharacteristic> characteristicIterator = sysInfoService.getCharacteristics().iterator();

                    while (characteristicIterator.hasNext()) {
                        BluetoothGattCharacteristic characteristic = characteristicIterator.next();
                        callback.connectService.bleManager.onReadCharacteristic(gatt.getDevice().getAddress(), BleConstants.SYS_INFO_SERVICE_UUID, characteristic.getUuid());
                    }
                } else {
                    // If the system info service cannot be fetched, only a log line is written: no
                    // state change, no timeout and no failure report.
                    LogUtils.e("tag", "sysInfo null");
                }
            } else {
                callback.connectService.closeConnection(gatt.getDevice().getAddress());
                callback.connectService.bleManager.onDiscoveryFailed(gatt.getDevice().getAddress());
            }
        } else {
            callback.connectService.closeConnection(gatt.getDevice().getAddress());
            callback.connectService.bleManager.onDiscoveryFailed(gatt.getDevice().getAddress());
        }

    }
}
