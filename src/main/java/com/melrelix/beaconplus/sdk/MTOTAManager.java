/*
 * Runs a firmware update through the Nordic DFU library for a beacon that is already connected.
 * startOTA checks the firmware source and GATT connection and asks the connection handler to write
 * the OTA command. It then posts a 25 s timeout and starts a dedicated OTA scan. An OTA-type
 * advertisement whose service data carries the connected device's MAC in byte-reversed order
 * cancels the scan and timeout and starts the DFU service against that advertiser's address. DFU
 * callbacks become OTAState changes and progress percents on the caller's listener, and the end of
 * a run clears the connection handler's otaRunning flag. All run state lives in the singleton's
 * fields, so a second startOTA overwrites the first one's.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.OTAState;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.interfaces.MtDfuListener;
import com.melrelix.beaconplus.sdk.interfaces.ScanResultListener;
import com.melrelix.beaconplus.sdk.interfaces.WriteOTAListener;
import com.melrelix.beaconplus.sdk.services.DfuService;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class MTOTAManager {

    /**
     * Taken from the connection handler in startOTA; its device address is the MAC searched for in
     * OTA advertisements.
     */
    private BluetoothGatt gatt;
    private MTConnectionHandler connectionHandler;

    private static MTOTAManager instance;
    private MtDfuListener listener;
    /**
     * Set by startScan and cleared by stopScan; startOtaIfMatch starts DFU only while it is true.
     */
    private boolean scanning;
    private Context context;
    /**
     * Bound to the main looper, so the timeout task runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted 25 s after startOTA and removed only when a matching OTA advertisement arrives. It
     * stops the OTA scan and reports error 63003 to the listener.
     */
    private Runnable timeoutTask=new Runnable() {
        @Override
        public void run() {
            stopScan();
            listener.onError(new MTException(63003L,"enable dfu time out"));
        }
    };
    /**
     * Exactly one of firmwareUri and firmwarePath is set by each startOTA overload; the other is
     * null, and both go to setZip.
     */
    private Uri firmwareUri;
    private String firmwarePath;

    /**
     * Private so that getInstance is the only way to obtain the manager.
     */
    private MTOTAManager() {
        LogUtils.e("MTOTAManager_handler",Thread.currentThread().getName());
    }

    /**
     * Only FrameOTA advertisements are acted on; the address lookups below serve logging, and the
     * match happens in startOtaIfMatch.
     */
    private ScanResultListener scanListener = new ScanResultListener() {
        @Override
        public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
            FrameType frameType = FrameUtils.getFrameType(scanRecord);
            switch (frameType) {
                case FrameOTA:
                    String deviceMac=device.getAddress();
                    LogUtils.e("cai_ota", "deviceMac=" + deviceMac);
                    String otaMac=gatt.getDevice().getAddress();
                    LogUtils.e("cai_ota", "otaMac=" + otaMac);
                    startOtaIfMatch(device, scanRecord);
                    break;
            }
        }
    };

    private void startOtaIfMatch(BluetoothDevice device, byte[] scanRecord) {
        // Absent service data throws JSONException, which is swallowed, so such an advertisement
        // is ignored.
        JSONObject adv = Tools.decodeAdvData(scanRecord);
        String serviceData;
        try {
            serviceData = adv.getString("serviceData");
            String macString = gatt.getDevice().getAddress().replaceAll(":", "");
            LogUtils.e("cai_ota", "macString=" + macString);
            // the OTA advertisement carries the MAC in reversed byte order
            StringBuilder reversedMac = new StringBuilder();
            // Walks pairs from the end. For "AABBCCDDEEFF", i=0 takes chars 10..12 "FF", i=2 takes
            // "EE", and so on, giving "FFEEDDCCBBAA".
            for (int i = 0; i < macString.length(); i += 2) {
                int leftIndex = macString.length() - i - 2;
                int rightIndex = macString.length() - i;
                reversedMac.append(macString.substring(leftIndex, rightIndex));
            }
            // Hex chars 8..20 are service-data bytes 4..9, compared without regard to case; the
            // length check keeps substring from throwing.
            if (serviceData != null && serviceData.length() >= 20
                    && reversedMac.toString().equalsIgnoreCase(serviceData.substring(8, 20))) {
                // stopScan clears scanning, so a match delivered after it starts no second DFU.
                if(scanning) {
                    stopScan();
                    handler.removeCallbacks(timeoutTask);
                    LogUtils.e("cai_ota", "liu_startota");
                    // DFU targets the address of the device that advertised, which can differ from
                    // the address of the GATT device.
                    startDfu(device.getAddress(), device.getName());
                }
            }

        } catch (JSONException e) {

        }
    }


    public static MTOTAManager getInstance() {
        // The null check is repeated inside the lock, so a thread that waited for the lock does
        // not create a second instance.
        if (instance == null) {
            synchronized (MTOTAManager.class) {
                if (instance == null) {
                    instance = new MTOTAManager();
                }
            }
        }
        return instance;
    }


    private void startScan() {
        // The flag is set before the scan starts, so a result that arrives at once is still
        // accepted.
        scanning = true;
        MTCentralManager.getInstance(context).startOtaScan(scanListener);

    }

    private void stopScan() {
        scanning = false;
        MTCentralManager.getInstance(context).stopOtaScan();
    }

    private void startDfu(String address, String name) {
        LogUtils.e("cai_ota", "update mac=" + address + ",name=" + name);
        // The progress listener is registered on every DFU start, before the service is started,
        // so no early callback is missed. It is unregistered when the run completes, aborts or fails.
        DfuServiceListenerHelper.registerProgressListener(context, dfuProgressListener);
        // Keeps the bond through the update and disables the DFU service's notification.
        DfuServiceInitiator starter = new DfuServiceInitiator(address)
                .setDeviceName(name)
                .setKeepBond(true)
                .setDisableNotification(true);

        // Turns on the library's experimental buttonless Secure DFU option.
        starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        LogUtils.e("cai_ota "+firmwareUri+" filePath "+firmwarePath);
        starter.setZip(firmwareUri, firmwarePath);
        // The DFU itself runs inside DfuService; progress arrives through the listener registered
        // above.
        starter.start(context, DfuService.class);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // 8.0 需要传入渠道名称
            DfuServiceInitiator.createDfuNotificationChannel(context);
        }

    }

    /**
     * The enabling state is sent before any check, so a caller sees it even when an error follows.
     * The listener must be non-null, because it is used before anything else. Errors 63000 (no
     * firmware) and 63001 (no GATT) return without posting the timeout or scanning.
     */
    public void startOTA(Context context,MTConnectionHandler connectionHandler, Uri uri, MtDfuListener listener) {
        this.connectionHandler = connectionHandler;
        this.listener = listener;
        this.firmwareUri = uri;
        this.firmwarePath = null;
        listener.onOTAStateChanged(OTAState.OTAStateEnablingDfuMode);
        this.context = context;
        this.gatt = connectionHandler.getBluetoothGatt();

        // A Uri with an empty path counts the same as no Uri.
        if(uri==null || "".equals(uri.getPath())){
            listener.onError(new MTException(63000L, "filePath null"));
            return;
        }
        if (gatt == null) {
            listener.onError(new MTException(63001L, "mac null"));
            return;
        }
        // The timeout is posted before the write and the scan. The write result is ignored, and
        // scanning starts without waiting for it.
        handler.postDelayed(timeoutTask,25000);
        connectionHandler.writeOTA(context, new WriteOTAListener() {
            @Override
            public void onWriteOTA(boolean result) {
            }
        });
        startScan();
    }
    public void startOTA(Context context, MTConnectionHandler connectionHandler, String filePath, MtDfuListener listener) {
        this.connectionHandler = connectionHandler;
        this.listener = listener;
        this.firmwarePath = filePath;
        this.firmwareUri = null;
        listener.onOTAStateChanged(OTAState.OTAStateEnablingDfuMode);
        this.context = context;
        this.gatt = connectionHandler.getBluetoothGatt();

        // TextUtils.isEmpty treats both null and "" as missing.
        if (TextUtils.isEmpty(filePath)) {
            listener.onError(new MTException(63000L, "filePath null"));
            return;
        }
        if (gatt == null) {
            listener.onError(new MTException(63001L, "mac null"));
            return;
        }
        handler.postDelayed(timeoutTask,25000);
        connectionHandler.writeOTA(context, new WriteOTAListener() {
            @Override
            public void onWriteOTA(boolean result) {
                LogUtils.e("cai_ota","ota_state onWriteOTA"+result);
            }
        });
        startScan();
    }


    /**
     * Callbacks check listener for null because onDfuCompleted clears it and later callbacks can
     * still arrive.
     */
    private DfuProgressListener dfuProgressListener = new DfuProgressListener() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            LogUtils.e("cai_ota", "onDeviceConnecting");
        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
            LogUtils.e("onDeviceConnected");
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            LogUtils.e("cai_ota", "onDfuProcessStarting");
            if(listener!=null)
                listener.onOTAStateChanged(OTAState.OTAStateStarting);
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            LogUtils.e("cai_ota", "onDfuProcessStarted");
            if(listener!=null)
                listener.onOTAStateChanged(OTAState.OTAStateUploading);
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            LogUtils.e("cai_ota", "onEnablingDfuMode");
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            LogUtils.e("cai_ota", "onProgressChanged");
            // Only the percentage is forwarded.
            if(listener!=null)
                listener.onProgressChanged(percent);
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            LogUtils.e("cai_ota", "onFirmwareValidating");
            if(listener!=null)
                listener.onOTAStateChanged(OTAState.OTAStateValidating);
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            LogUtils.e("cai_ota", "onDeviceDisconnecting");
            if(listener!=null)
                listener.onOTAStateChanged(OTAState.OTAStateDisconnecting);
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
            LogUtils.e("cai_ota", "onDeviceDisconnected");
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            // Clears the flag first, then unregisters, so later DFU runs start from a fresh
            // registration in startDfu.
            connectionHandler.otaRunning = false;
            DfuServiceListenerHelper.unregisterProgressListener(context, this);
            LogUtils.e("cai_ota", "onDfuCompleted");
            if (listener != null)
                listener.onOTAStateChanged(OTAState.OTAStateCompleted);
            // Only completion drops the listener; abort and error keep it.
            listener = null;

        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            // Aborted runs clear otaRunning and unregister just as completed ones do, but keep the
            // listener.
            connectionHandler.otaRunning = false;
            DfuServiceListenerHelper.unregisterProgressListener(context, this);
            LogUtils.e("cai_ota", "onDfuAborted");
            if (listener != null)
                listener.onOTAStateChanged(OTAState.OTAStateAborted);
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            connectionHandler.otaRunning = false;
            DfuServiceListenerHelper.unregisterProgressListener(context, this);
            LogUtils.e("cai_ota", "onError,message=" + message);
            if (listener != null) {
                // The library's error code, type and message are not passed on. The listener
                // always receives 63003 "Error", the same code the timeout uses.
                listener.onError(new MTException(63003L, "Error"));
            }
        }
    };

}
