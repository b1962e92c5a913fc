package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.melrelix.beaconplus.sdk.constants.BleConstants;
import com.melrelix.beaconplus.sdk.enums.ConnectState;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.interfaces.MTCOperationCallback;
import com.melrelix.beaconplus.sdk.interfaces.MtConnectionHandlerListener;
import com.melrelix.beaconplus.sdk.interfaces.WriteOTAListener;
import com.melrelix.beaconplus.sdk.model.Trigger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What a connection has read from its device, and the operations on it once connected.
 */
public class MTConnectionHandler {
    /** system information by BleConstants.KEY_* */
    public HashMap<String, String> systeminfos = new HashMap<>();
    public MTConnectionFeature mTConnectionFeature;
    /** one frame per slot */
    public ArrayList<MinewFrame> allFrames = new ArrayList<>();
    public ArrayList<Trigger> triggers = new ArrayList<>();
    /** bit n: the broadcast rate of slot n */
    public int broadCastRate;
    public boolean otaRunning;
    ConnectService connectService;
    private byte[] deviceKey;
    private BluetoothGatt bluetoothGatt;
    private ConnectState connectState = ConnectState.ConnectionStateDisconnected;
    private MTCOperationCallback operationCallback;
    private MtConnectionHandlerListener connectionHandlerListener;

    /**
     * @return the session key: the 8-byte device key, then its complement; null before the
     * control read
     */
    byte[] getToken() {
        if (deviceKey == null)
            return null;
        byte[] token = new byte[16];
        for (int i = 0; i < 8; i++) {
            token[i] = deviceKey[i];
            token[i + 8] = (byte) ~deviceKey[i];
        }
        return token;
    }

    void setDeviceKey(byte[] deviceKey) {
        this.deviceKey = deviceKey;
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
    }

    public ConnectState getConnectState() {
        return connectState;
    }

    void setConnectState(ConnectState connectState) {
        this.connectState = connectState;
    }

    MTCOperationCallback getOperationCallback() {
        return operationCallback;
    }

    MtConnectionHandlerListener getConnectionHandlerListener() {
        return connectionHandlerListener;
    }

    /**
     * The listener hears every decrypted notification, and the result of each control write
     * after the handshake.
     */
    public void setMtConnectionHandlerListener(MtConnectionHandlerListener listener) {
        this.connectionHandlerListener = listener;
    }

    /**
     * Checks a password with the device (command 19): success, or 62009.
     */
    public void verifyPassword(String password, MTCOperationCallback callback) {
        operationCallback = callback;
        connectService.writeCommand(ConnectService.COMMAND_PASSWORD, password.trim().getBytes());
    }

    /**
     * Sets the device's time zone (command 58).
     * @param timeZone hours from UTC, -12..14
     */
    public void setTimeZone(int timeZone, MTCOperationCallback callback) {
        operationCallback = callback;
        connectService.settingTimeZone = true;
        connectService.writeCommand(ConnectService.COMMAND_TIME_ZONE, new byte[]{(byte) timeZone});
    }

    /**
     * Puts the device into DFU mode: an operation on OPERATION_UUID, or on a COMMAND_SOFTWARE
     * device a command on COMMAND_UUID. The listener hears whether the device took it.
     */
    public void writeOTA(Context context, final WriteOTAListener listener) {
        otaRunning = true;
        byte[] command = connectService.encrypt(ConnectService.COMMAND_DFU, new byte[0]);
        if (BleConstants.COMMAND_SOFTWARE.equals(systeminfos.get(BleConstants.KEY_SOFTWARE))) {
            connectService.commandManager.addCommand(command, new CommandManager.CommandCallback() {
                @Override
                public void onSuccess(byte[] result) {
                    listener.onWriteOTA(true);
                }

                @Override
                public void onError(String message) {
                    listener.onWriteOTA(false);
                }
            });
            return;
        }
        operationCallback = new MTCOperationCallback() {
            @Override
            public void onOperation(boolean success, MTException exception) {
                listener.onWriteOTA(success);
            }
        };
        connectService.writeOperation(command);
    }
}
