/*
 * Each read, write or descriptor write becomes a Runnable in a FIFO queue. A busy flag keeps the
 * queue from being started twice. Either a completion callback or a request that fails to issue
 * posts the next Runnable to the main-looper handler. Lookups go through the gatt that connect
 * stores, so a request queued before connect finds no characteristic and is skipped.
 */
package com.melrelix.beaconplus.sdk.base;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melrelix.beaconplus.sdk.Utils.LogUtils;

import java.util.LinkedList;
import java.util.UUID;

/**
 * The GATT link of one connection. It forwards the link's callbacks to its BleGattListener and
 * runs GATT requests one at a time, from the main looper: the next request starts after the
 * previous one's callback. A request that cannot be issued is skipped.
 */
public class BleManager {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Pending requests in arrival order. Each one either issues a GATT call or, when it cannot,
     * calls requestCompleted itself.
     */
    private final LinkedList<Runnable> requests = new LinkedList<>();
    /**
     * True from the moment a request is queued or running until nextRequestTask finds the queue
     * empty. enqueue only starts the queue while this is false.
     */
    private boolean busy;
    private BluetoothGatt gatt;
    private BleGattListener listener;

    private final Runnable nextRequestTask = new Runnable() {
        @Override
        public void run() {
            // Taking the next request and setting busy go together: an empty queue clears busy, so
            // the next enqueue posts this task again.
            Runnable request = requests.poll();
            busy = request != null;
            if (request != null)
                request.run();
        }
    };

    /**
     * The read, write and descriptor callbacks finish a request, and they post the next one only
     * after the listener returns. The other callbacks leave the queue alone.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            listener.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            listener.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            listener.onCharacteristicRead(gatt, characteristic, status);
            requestCompleted();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            listener.onCharacteristicWrite(gatt, characteristic, status);
            requestCompleted();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            listener.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            listener.onDescriptorRead(gatt, descriptor, status);
            requestCompleted();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            listener.onDescriptorWrite(gatt, descriptor, status);
            requestCompleted();
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            listener.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            listener.onReadRemoteRssi(gatt, rssi, status);
        }
    };

    public BleManager(Context context) {
        this.context = context;
    }

    public void connect(BluetoothDevice device, BleGattListener listener) {
        this.listener = listener;
        // With autoConnect false this is one direct connection attempt, and TRANSPORT_LE asks for
        // a low-energy link on dual-mode devices.
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    public void onReadCharacteristic(String address, final UUID serviceUuid, final UUID characteristicUuid) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUuid, characteristicUuid);
                // readCharacteristic returns false when Android won't issue the read, and then no
                // callback will come. Calling requestCompleted here keeps the queue moving.
                if (characteristic == null || !gatt.readCharacteristic(characteristic))
                    requestCompleted();
            }
        });
    }

    /**
     * The password goes out as an ordinary queued characteristic write.
     */
    public void onWritePassword(String address, UUID serviceUuid, UUID characteristicUuid, byte[] value) {
        writeCharacteristic(address, serviceUuid, characteristicUuid, value);
    }

    public void writeCharacteristic(String address, final UUID serviceUuid, final UUID characteristicUuid, final byte[] value) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUuid, characteristicUuid);
                // The checks short-circuit. A missing characteristic, a value it refuses or a
                // write Android won't issue each skip the request instead of stalling the queue.
                if (characteristic == null || !characteristic.setValue(value) || !gatt.writeCharacteristic(characteristic))
                    requestCompleted();
            }
        });
    }

    /**
     * Writes value into one descriptor of the characteristic, queued like the other requests. Its
     * onDescriptorWrite callback frees the queue.
     */
    public void onNotificationEnabled(String address, final UUID serviceUuid, final UUID characteristicUuid, final UUID descriptorUuid, final byte[] value) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUuid, characteristicUuid);
                BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(descriptorUuid);
                if (descriptor == null || !descriptor.setValue(value) || !gatt.writeDescriptor(descriptor))
                    requestCompleted();
            }
        });
    }

    /**
     * Logs the address, then asks the link to drop. The gatt is not closed, so the disconnection
     * still reaches the listener through onConnectionStateChange.
     */
    public void onDiscoveryFailed(String address) {
        LogUtils.e("BleManager", "discovery failed " + address);
        disconnect(address);
    }

    /**
     * Leaves the gatt open, so the listener keeps receiving callbacks. Before connect it does
     * nothing.
     */
    public void disconnect(String address) {
        if (gatt != null)
            gatt.disconnect();
    }

    /**
     * Drops the pending requests and closes the link.
     */
    public void close() {
        requests.clear();
        busy = false;
        // Removing every posted callback also cancels a nextRequestTask already waiting on the
        // handler. With busy false, a later enqueue starts the queue afresh.
        handler.removeCallbacksAndMessages(null);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * Only the first request into an idle queue posts nextRequestTask; later ones wait for
     * requestCompleted. Example: two writes queued back to back post the task once, and the second
     * runs after the first one's onCharacteristicWrite.
     */
    private void enqueue(Runnable request) {
        requests.add(request);
        if (!busy) {
            busy = true;
            handler.post(nextRequestTask);
        }
    }

    /**
     * Posting instead of running inline lets the current callback or request return before the
     * next GATT call starts.
     */
    private void requestCompleted() {
        handler.post(nextRequestTask);
    }

    /**
     * Null when there is no gatt, when the service is not among the discovered ones, or when the
     * service lacks the characteristic.
     */
    private BluetoothGattCharacteristic getCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGattService service = gatt == null ? null : gatt.getService(serviceUuid);
        return service == null ? null : service.getCharacteristic(characteristicUuid);
    }
}
