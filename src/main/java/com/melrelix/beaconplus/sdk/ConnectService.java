package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melrelix.beaconplus.sdk.Utils.AESTools;
import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.base.BleManager;
import com.melrelix.beaconplus.sdk.constants.BleConstants;
import com.melrelix.beaconplus.sdk.constants.SlotUuids;
import com.melrelix.beaconplus.sdk.enums.ConnectState;
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.Version;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.interfaces.MTCOperationCallback;
import com.melrelix.beaconplus.sdk.interfaces.MtConnectionListener;

import java.util.Arrays;

/**
 * One connection to a peripheral: opens the link through BleManager and holds the state that
 * GattCallback drives the handshake with. Its steps write commands to the control characteristic,
 * AES-encrypted with the session token, or read and write the slot characteristics. Every step has
 * a timeout that reports onError and ends the connection.
 */
class ConnectService {
    static final long CONNECT_TIMEOUT = 10000L;
    static final long VERIFY_TIMEOUT = 5000L;
    static final long PASSWORD_TIMEOUT = 30000L;
    static final long SYNC_TIME_TIMEOUT = 5000L;
    static final long READ_CONNECTABLE_TIMEOUT = 5000L;
    static final long READ_FEATURE_TIMEOUT = 5000L;
    static final long READ_FRAMES_TIMEOUT = 10000L;
    static final long READ_TRIGGERS_TIMEOUT = 5000L;
    static final long READ_SENSORS_TIMEOUT = 5000L;

    static final byte COMMAND_VALIDATE = 1;
    static final byte COMMAND_SYNC_TIME = 10;
    static final byte COMMAND_PASSWORD = 19;
    static final byte COMMAND_CONNECTABLE = 22;
    static final byte COMMAND_TRIGGER = 24;
    static final byte COMMAND_SUPPORTED_TRIGGERS = 28;
    static final byte COMMAND_DFU = 32;
    static final byte COMMAND_LINE_BEACON = 33;
    static final byte COMMAND_SENSOR_DATA = 41;
    static final byte COMMAND_TIME_ZONE = 58;
    static final byte COMMAND_BROADCAST_RATE = 66;

    final MTPeripheral peripheral;
    final String address;
    final MtConnectionListener connectionListener;
    final Handler handler = new Handler(Looper.getMainLooper());
    final BleManager bleManager;
    final CommandManager commandManager = new CommandManager(this);
    MTOTAManager otaManager;

    /** 0 closed, 1 connecting, 2 discovering, then the handshake states of GattCallback */
    int state;
    Version version = Version.UNDEFIND;
    boolean passwordRequired;
    boolean connectable;
    boolean hasLineBeacon;
    boolean settingTimeZone;
    Integer curSlot = 0;
    int slotAtitude;
    /** per slot: 0 radio tx power, 1 adv tx power, 2 interval, 3 slot data */
    byte[][][] slotValues = new byte[0][4][];

    final Runnable readInfoTimeoutTask = timeoutTask(62001L, "read info time out");
    final Runnable verifyTimeoutTask = timeoutTask(62002L, "verify time out");
    final Runnable passwordTimeoutTask = timeoutTask(62004L, "password time out");
    final Runnable syncTimeTimeoutTask = timeoutTask(62005L, "sync time time out");
    final Runnable readConnectableTimeoutTask = timeoutTask(62006L, "read connectable time out");
    final Runnable readFeatureTimeoutTask = timeoutTask(62007L, "read feature time out");
    final Runnable readFramesTimeoutTask = timeoutTask(62008L, "read frames time out");
    final Runnable readTriggersTimeoutTask = timeoutTask(62010L, "read triggers time out");
    final Runnable readSensorsTimeoutTask = timeoutTask(62011L, "read sensors time out");

    ConnectService(Context context, MTPeripheral peripheral, MtConnectionListener listener) {
        this.peripheral = peripheral;
        this.address = peripheral.device.getAddress();
        this.connectionListener = listener;
        this.bleManager = new BleManager(context);
        peripheral.mMTConnectionHandler.connectService = this;
    }

    void connect() {
        state = 1;
        peripheral.mMTConnectionHandler.triggers.clear();
        peripheral.mMTConnectionHandler.setConnectState(ConnectState.ConnectionStateConnecting);
        bleManager.connect(peripheral.device, new GattCallback(this));
    }

    /**
     * Ends the connection once: stops every pending timeout and command, closes the link and
     * tells the listener.
     */
    void closeConnection(String address) {
        if (state == 0)
            return;
        LogUtils.e("ConnectService", "closeConnection " + address);
        state = 0;
        handler.removeCallbacksAndMessages(null);
        commandManager.clear();
        bleManager.close();
        peripheral.mMTConnectionHandler.setConnectState(ConnectState.ConnectionStateDisconnected);
        if (connectionListener != null)
            connectionListener.onUpdateConnectionStatus(ConnectionStatus.DISCONNECTED, null);
    }

    private Runnable timeoutTask(final long code, final String message) {
        return new Runnable() {
            @Override
            public void run() {
                LogUtils.e("ConnectService", message + " in state " + state);
                if (connectionListener != null)
                    connectionListener.onError(new MTException(code, message));
                closeConnection(address);
            }
        };
    }

    byte[] encrypt(byte command, byte[] data) {
        try {
            return AESTools.encrypt(peripheral.mMTConnectionHandler.getToken(), Tools.getWriteData(command, data));
        } catch (Exception e) {
            LogUtils.e("ConnectService", "encrypt " + e);
            return new byte[0];
        }
    }

    void writeCommand(byte command, byte[] data) {
        bleManager.writeCharacteristic(address, BleConstants.CONFIG_SERVICE_UUID, BleConstants.CONTROL_UUID, encrypt(command, data));
    }

    void writeOperation(byte[] data) {
        bleManager.writeCharacteristic(address, BleConstants.CONFIG_SERVICE_UUID, SlotUuids.OPERATION_UUID, data);
    }

    /**
     * Proves the device key to the device; its successful write completes validation.
     */
    void validateDevice(BluetoothGatt gatt) {
        writeCommand(COMMAND_VALIDATE, Tools.hexStringToByte(gatt.getDevice().getAddress().replaceAll(":", "")));
    }

    void syncTime(byte[] time) {
        writeCommand(COMMAND_SYNC_TIME, time);
    }

    void readConnectable() {
        writeCommand(COMMAND_CONNECTABLE, new byte[0]);
    }

    void readFeature(BluetoothGatt gatt) {
        bleManager.onReadCharacteristic(address, BleConstants.CONFIG_SERVICE_UUID, SlotUuids.FEATURE_UUID);
    }

    /**
     * Makes room for the slots of the feature, and from version value 4 asks for the supported
     * triggers, whose answer comes before the last slot is read.
     */
    void prepareSlots() {
        slotAtitude = peripheral.mMTConnectionHandler.mTConnectionFeature.getSlotAtitude();
        slotValues = new byte[slotAtitude][4][];
        if (version.getValue() >= 4)
            writeCommand(COMMAND_SUPPORTED_TRIGGERS, new byte[0]);
    }

    /**
     * Per slot: activates it, then reads its radio tx power, adv tx power, interval and data.
     */
    void readFrames(BluetoothGatt gatt) {
        for (int slot = 0; slot < slotAtitude; slot++) {
            bleManager.writeCharacteristic(address, BleConstants.CONFIG_SERVICE_UUID, SlotUuids.ACTIVE_SLOT_UUID, new byte[]{(byte) slot});
            bleManager.onReadCharacteristic(address, BleConstants.CONFIG_SERVICE_UUID, SlotUuids.RADIO_TX_POWER_UUID);
            bleManager.onReadCharacteristic(address, BleConstants.CONFIG_SERVICE_UUID, SlotUuids.ADV_TX_POWER_UUID);
            bleManager.onReadCharacteristic(address, BleConstants.CONFIG_SERVICE_UUID, SlotUuids.ADV_INTERVAL_UUID);
            bleManager.onReadCharacteristic(address, BleConstants.CONFIG_SERVICE_UUID, SlotUuids.ADV_SLOT_DATA_UUID);
        }
    }

    /**
     * Asks for the LINE beacon's slot data; the answer reaches the handler listener.
     */
    void readLineBeaconSlotData() {
        for (MinewFrame frame : peripheral.mMTConnectionHandler.allFrames) {
            if (frame.getFrameType() == FrameType.FrameLineBeacon)
                writeCommand(COMMAND_LINE_BEACON, new byte[]{(byte) frame.getCurSlot()});
        }
    }

    void readTriggers() {
        for (int slot = 0; slot < slotAtitude; slot++) {
            writeCommand(COMMAND_TRIGGER, new byte[]{(byte) slot});
        }
    }

    void readBroadcastRate() {
        writeCommand(COMMAND_BROADCAST_RATE, new byte[0]);
    }

    void readSensorData() {
        state = 11;
        writeCommand(COMMAND_SENSOR_DATA, new byte[0]);
    }

    /**
     * Command 41: from byte 3, per slot its number, a length and that many bytes of its
     * advertised data, which its frame parses. In state 11 this ends the handshake.
     */
    void setAllSlotFrameData(byte[] data) {
        for (int index = 3; index + 1 < data.length; index += 2 + (data[index + 1] & 0xFF)) {
            int slot = data[index];
            int end = Math.min(data.length, index + 2 + (data[index + 1] & 0xFF));
            String advData = Tools.bytesToHexString(Arrays.copyOfRange(data, index + 2, end));
            for (MinewFrame frame : peripheral.mMTConnectionHandler.allFrames) {
                if (frame.getCurSlot() == slot && advData.length() > 0)
                    frame.updateValueWithData(advData);
            }
        }
        if (state == 11) {
            handler.removeCallbacks(readSensorsTimeoutTask);
            state = 13;
            if (connectionListener != null)
                connectionListener.onUpdateConnectionStatus(ConnectionStatus.COMPLETED, null);
            LogUtils.e("state_completed");
        }
    }

    /**
     * Command 28, two bytes: a big-endian mask, bit n for the trigger code n.
     */
    void setTriggerTypes(byte high, byte low) {
        peripheral.mMTConnectionHandler.mTConnectionFeature.setSupportTriggers((high & 0xFF) << 8 | (low & 0xFF));
    }

    /**
     * Command 28, three bytes: the same mask over 24 bits.
     */
    void setTriggersData(byte high, byte middle, byte low) {
        peripheral.mMTConnectionHandler.mTConnectionFeature.setSupportTriggers((high & 0xFF) << 16 | (middle & 0xFF) << 8 | (low & 0xFF));
    }

    void onTimeZoneSet() {
        MTCOperationCallback callback = peripheral.mMTConnectionHandler.getOperationCallback();
        if (settingTimeZone && callback != null)
            callback.onOperation(true, null);
    }
}
