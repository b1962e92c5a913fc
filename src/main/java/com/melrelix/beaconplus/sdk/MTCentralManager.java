/*
 * A process-wide singleton bound to the application context. One scan callback creates or
 * refreshes an MTPeripheral per MAC in a map that lives as long as the manager, so later scans
 * return the same objects in first-seen order. A second callback passes raw scan records to the
 * OTA listener without touching that map. connect builds a fresh ConnectService, which registers
 * itself on the peripheral's connection handler. disconnect later reaches that service through the
 * same field.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.interfaces.MtConnectionListener;
import com.melrelix.beaconplus.sdk.interfaces.MtScanListener;
import com.melrelix.beaconplus.sdk.interfaces.ScanResultListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The SDK's entry point: scans for peripherals, one per MAC, and connects to them.
 */
public class MTCentralManager {
    private static MTCentralManager instance;
    private final Context context;
    private final LinkedHashMap<String, MTPeripheral> peripherals = new LinkedHashMap<>();
    private MtScanListener scanListener;
    private ScanResultListener otaScanListener;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results without a scan record are skipped, because handleAdvData parses those bytes.
            if (result.getScanRecord() == null)
                return;
            String mac = result.getDevice().getAddress();
            MTPeripheral peripheral = peripherals.get(mac);
            if (peripheral == null) {
                peripheral = new MTPeripheral(result.getDevice());
                peripherals.put(mac, peripheral);
            }
            MTFrameHandler frameHandler = peripheral.mMTFrameHandler;
            frameHandler.setMac(mac);
            // onRssiChanged fires only when the value differs. For example, a repeat reading of
            // -60 after -60 does not notify.
            if (frameHandler.getRssi() != result.getRssi()) {
                frameHandler.setRssi(result.getRssi());
                frameHandler.onRssiChanged(result.getRssi());
            }
            frameHandler.setConnectable(result.isConnectable());
            frameHandler.setLastUpdate(System.currentTimeMillis());
            frameHandler.handleAdvData(result.getScanRecord().getBytes());
            // The listener gets a copy of the values, so keeping or changing the list does not
            // affect the map.
            if (scanListener != null)
                scanListener.onScanResult(new ArrayList<>(peripherals.values()));
        }

        @Override
        public void onScanFailed(int errorCode) {
            LogUtils.e("MTCentralManager", "scan failed " + errorCode);
        }
    };

    private final ScanCallback otaScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (otaScanListener != null && result.getScanRecord() != null)
                otaScanListener.onScanResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
        }
    };

    private MTCentralManager(Context context) {
        // Holds only the application context, so an activity passed in is not retained by the
        // singleton.
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first call's context is used. Later calls return the existing instance and ignore
     * their argument.
     */
    public static synchronized MTCentralManager getInstance(Context context) {
        if (instance == null)
            instance = new MTCentralManager(context);
        return instance;
    }

    private BluetoothLeScanner getScanner() {
        return context.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner();
    }

    private ScanSettings getScanSettings() {
        return new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
    }

    /**
     * Scans until stopScan; the listener hears every peripheral seen so far after each
     * advertisement.
     */
    public void startScan(MtScanListener listener) {
        scanListener = listener;
        // A null filter list means every advertisement is reported.
        getScanner().startScan(null, getScanSettings(), scanCallback);
    }

    public void stopScan() {
        // Results that arrive after this still update the peripheral map but reach no listener.
        scanListener = null;
        getScanner().stopScan(scanCallback);
    }

    void startOtaScan(ScanResultListener listener) {
        otaScanListener = listener;
        getScanner().startScan(null, getScanSettings(), otaScanCallback);
    }

    void stopOtaScan() {
        otaScanListener = null;
        getScanner().stopScan(otaScanCallback);
    }

    /**
     * Connects to the peripheral; the listener hears each step, COMPLETED when its connection
     * handler holds the device's settings, and DISCONNECTED at the end.
     */
    public void connect(MTPeripheral peripheral, MtConnectionListener listener) {
        // Each call makes a new ConnectService. Its constructor replaces any earlier service on
        // the peripheral's connection handler.
        new ConnectService(context, peripheral, listener).connect();
    }

    public void disconnect(MTPeripheral peripheral) {
        ConnectService connectService = peripheral.mMTConnectionHandler.connectService;
        // A peripheral that was never connected has no service, so nothing happens for it.
        if (connectService != null)
            connectService.bleManager.disconnect(connectService.address);
    }
}
