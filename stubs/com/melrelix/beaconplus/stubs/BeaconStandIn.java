/*
 * Acts as the beacon by driving Robolectric's Bluetooth shadows instead of a radio. send builds a
 * raw advertising record and calls each registered scan callback on the spot. onConnect swaps the
 * SDK's GATT callback for Link, so every write is first handled by onCommand, which decrypts it
 * with a token derived from deviceKey and posts encrypted notifications to the main looper.
 */
package com.melrelix.beaconplus.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.melrelix.beaconplus.sdk.Utils.AESTools;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.constants.BleConstants;
import com.melrelix.beaconplus.sdk.constants.SlotUuids;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * STAND-IN FOR A BEACON DEVICE, for tests and the example only; it is not part of the SDK.
 *
 * It plays one beacon under Robolectric, from its own settings: it advertises its frames through
 * the shadowed BLE scanner, and answers a GATT link as a beacon does: system information, the
 * encrypted control value, the feature and slot values, and an encrypted notification for the
 * commands 10, 19, 22, 24, 28, 41, 58 and 66. After the DFU-mode command it drops the link and
 * advertises its OTA frame.
 */
public class BeaconStandIn {
    /** One slot: its advertised data (service data, or manufacturer data when manufacturer is
     * set), its connected settings and its trigger. An empty slot has no data. */
    public static class Slot {
        public final String data;
        public final boolean manufacturer;
        public int radioTxPower = 0;
        public int advTxPower = -4;
        public int interval = 1000;
        public int triggerType = -1;
        public int condition;

        public Slot(String data, boolean manufacturer) {
            this.data = data;
            this.manufacturer = manufacturer;
        }

        /** the slot data on a connection: the frame-type byte, tx power, then the payload */
        byte[] slotData() {
            if (data == null)
                return new byte[0];
            byte[] bytes = Tools.hexStringToByte(data);
            if (!manufacturer)
                return Arrays.copyOfRange(bytes, 2, bytes.length);
            // iBeacon: 4C 00 02 15, UUID, major, minor, tx power
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0x50);
            out.write(bytes[24]);
            out.write(bytes, 4, 20);
            return out.toByteArray();
        }
    }

    public final String mac;
    /** null: advertised without a local name */
    public String name = "StandIn";
    public String manufacturer = "BeaconPlus";
    public String model = "B-1";
    public String hardware = "HW1.0";
    public String firmware = "2.5.3";
    public String software = "SW1.0";
    public byte[] deviceKey = {1, 2, 3, 4, 5, 6, 7, 8};
    /** null: no password asked */
    public String password;
    /** the MAC that the control value carries */
    public String controlMac;
    public int rssi = -60;
    public boolean connectable = true;
    public int supportedTriggers;
    public int broadcastRate;
    /** slots in order; a slot without data is empty */
    public final List<Slot> slots = new ArrayList<>();
    /** frames advertised beside the slots', as service data */
    public final List<String> extraFrames = new ArrayList<>();
    /** set: no GATT request gets an answer any more */
    public boolean silent;
    /** set: service discovery fails */
    public boolean failDiscovery;
    /** set: writes to the operation characteristic fail */
    public boolean refuseOperations;

    /** what the SDK has sent */
    public Integer timeZone;
    public Integer syncedTime;
    /** the characteristic that the DFU-mode command came on */
    public UUID dfuCommandUuid;

    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback sdkCallback;
    private BluetoothGattCharacteristic control;

    public BeaconStandIn(String mac) {
        this.mac = mac;
        this.controlMac = mac;
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    public Slot addSlot(String data, boolean manufacturer) {
        Slot slot = new Slot(data, manufacturer);
        slot.interval = data == null ? 0 : slot.interval;
        slots.add(slot);
        return slot;
    }

    /** Sends each frame once, to every scan running now and to each started later. */
    public void advertise() {
        for (Slot slot : slots) {
            if (slot.data != null)
                send(slot.data, slot.manufacturer);
        }
        for (String frame : extraFrames) {
            send(frame, false);
        }
    }

    private void send(String data, boolean manufacturer) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 1, 6}, 0, 3);
        byte[] bytes = Tools.hexStringToByte(data);
        if (!manufacturer)
            record.write(new byte[]{3, 3, bytes[0], bytes[1]}, 0, 4);
        record.write(bytes.length + 1);
        record.write(manufacturer ? 0xFF : 0x16);
        record.write(bytes, 0, bytes.length);
        if (name != null) {
            record.write(name.length() + 1);
            record.write(0x09);
            record.write(name.getBytes(), 0, name.length());
        }
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), rssi, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    private void onConnect(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        sdkCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Link());
        BluetoothGattService sysInfo = new BluetoothGattService(BleConstants.SYS_INFO_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(sysInfo, BleConstants.MANUFACTURER_UUID, manufacturer.getBytes());
        characteristic(sysInfo, BleConstants.MODEL_UUID, model.getBytes());
        characteristic(sysInfo, BleConstants.MAC_ADDRESS_UUID, mac.getBytes());
        characteristic(sysInfo, BleConstants.HARDWARE_UUID, hardware.getBytes());
        characteristic(sysInfo, BleConstants.FIRMWARE_UUID, firmware.getBytes());
        characteristic(sysInfo, BleConstants.SOFTWARE_UUID, software.getBytes());
        BluetoothGattService config = new BluetoothGattService(BleConstants.CONFIG_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        control = characteristic(config, BleConstants.CONTROL_UUID, controlValue());
        control.addDescriptor(new BluetoothGattDescriptor(BleConstants.CONFIG_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        characteristic(config, BleConstants.COMMAND_UUID, new byte[0]);
        ByteArrayOutputStream feature = new ByteArrayOutputStream();
        feature.write(slots.size());
        for (Slot slot : slots) {
            if (slot.data != null)
                feature.write(slot.slotData()[0]);
        }
        characteristic(config, SlotUuids.FEATURE_UUID, feature.toByteArray());
        for (UUID uuid : new UUID[]{SlotUuids.ACTIVE_SLOT_UUID, SlotUuids.RADIO_TX_POWER_UUID, SlotUuids.ADV_TX_POWER_UUID,
                SlotUuids.ADV_INTERVAL_UUID, SlotUuids.ADV_SLOT_DATA_UUID, SlotUuids.OPERATION_UUID}) {
            characteristic(config, uuid, new byte[1]);
        }
        shadowGatt.addDiscoverableService(sysInfo);
        shadowGatt.addDiscoverableService(config);
        handler.post(() -> shadowGatt.notifyConnection(mac));
    }

    /** MAC, device key, a reserved byte and the flags (0x10: password asked), encrypted with the
     * key of the firmware */
    private byte[] controlValue() {
        byte[] value = new byte[16];
        System.arraycopy(Tools.hexStringToByte(controlMac.replaceAll(":", "")), 0, value, 0, 6);
        System.arraycopy(deviceKey, 0, value, 6, 8);
        value[15] = (byte) (password != null ? 0x10 : 0);
        return encrypt(firmware.startsWith("0.9.") && firmware.compareTo("0.9.8") < 0 ? BleConstants.AES_KEY_BASE : BleConstants.AES_KEY, value);
    }

    private byte[] token() {
        byte[] token = new byte[16];
        for (int i = 0; i < 8; i++) {
            token[i] = deviceKey[i];
            token[i + 8] = (byte) ~deviceKey[i];
        }
        return token;
    }

    private static byte[] encrypt(byte[] key, byte[] data) {
        try {
            return AESTools.encrypt(key, data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Takes an encrypted control frame; returns the GATT status of its write. */
    private int onCommand(UUID uuid, byte[] written) {
        byte[] frame;
        try {
            frame = AESTools.decrypt(token(), written);
        } catch (Exception e) {
            return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        }
        byte command = frame[2];
        byte[] data = Arrays.copyOfRange(frame, 3, frame.length);
        switch (command) {
            case 1:
                return Arrays.equals(data, Tools.hexStringToByte(mac.replaceAll(":", ""))) ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
            case 10:
                syncedTime = Tools.bytesToInt(data);
                notify(command, new byte[]{0});
                break;
            case 19:
                notify(command, new byte[]{(byte) (password != null && password.equals(new String(data)) ? 0 : 1)});
                break;
            case 22:
                byte[] modes = new byte[1 + 2 * slots.size()];
                modes[0] = (byte) slots.size();
                for (int i = 0; i < slots.size(); i++) {
                    modes[1 + 2 * i] = (byte) (connectable ? 0 : 2);
                }
                notify(command, modes);
                break;
            case 24:
                Slot slot = slots.get(data[0]);
                byte[] trigger = {data[0], (byte) slot.triggerType, 0, 0, 0, 0, (byte) slot.interval, (byte) (slot.interval >> 8), (byte) slot.radioTxPower, 0};
                System.arraycopy(Tools.intToBytes(slot.condition), 0, trigger, 2, 4);
                notify(command, trigger);
                break;
            case 28:
                notify(command, new byte[]{(byte) (supportedTriggers >> 16), (byte) (supportedTriggers >> 8), (byte) supportedTriggers});
                break;
            case 32:
                dfuCommandUuid = uuid;
                handler.post(this::enterDfuMode);
                break;
            case 41:
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int i = 0; i < slots.size(); i++) {
                    if (slots.get(i).data == null)
                        continue;
                    byte[] advData = Tools.hexStringToByte(slots.get(i).data);
                    out.write(i);
                    out.write(advData.length);
                    out.write(advData, 0, advData.length);
                }
                notify(command, out.toByteArray());
                break;
            case 58:
                timeZone = (int) data[0];
                notify(command, new byte[]{0});
                break;
            case 66:
                notify(command, new byte[]{(byte) broadcastRate});
                break;
            default:
                break;
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    private void notify(byte command, byte[] data) {
        final byte[] value = encrypt(token(), Tools.getWriteData(command, data));
        handler.post(() -> {
            if (silent || sdkCallback == null)
                return;
            control.setValue(value);
            sdkCallback.onCharacteristicChanged(gatt, control);
        });
    }

    /** drops the link and advertises the OTA frame: its MAC reversed at bytes 4..9 */
    private void enterDfuMode() {
        shadowOf(gatt).notifyDisconnection(mac);
        byte[] macBytes = Tools.hexStringToByte(mac.replaceAll(":", ""));
        StringBuilder reversed = new StringBuilder();
        for (int i = macBytes.length - 1; i >= 0; i--) {
            reversed.append(Tools.bytesToHexString(new byte[]{macBytes[i]}));
        }
        send("E1FFF001" + reversed, false);
    }

    /** The link as the beacon answers it: writes are taken by the beacon first. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            sdkCallback.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            sdkCallback.onServicesDiscovered(gatt, failDiscovery ? BluetoothGatt.GATT_FAILURE : status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (!silent)
                sdkCallback.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (!silent)
                sdkCallback.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (silent)
                return;
            UUID uuid = characteristic.getUuid();
            if (uuid.equals(SlotUuids.ACTIVE_SLOT_UUID)) {
                Slot slot = slots.get(characteristic.getValue()[0]);
                BluetoothGattService config = characteristic.getService();
                config.getCharacteristic(SlotUuids.RADIO_TX_POWER_UUID).setValue(new byte[]{(byte) slot.radioTxPower});
                config.getCharacteristic(SlotUuids.ADV_TX_POWER_UUID).setValue(new byte[]{(byte) slot.advTxPower});
                config.getCharacteristic(SlotUuids.ADV_INTERVAL_UUID).setValue(new byte[]{(byte) (slot.interval >> 8), (byte) slot.interval});
                config.getCharacteristic(SlotUuids.ADV_SLOT_DATA_UUID).setValue(slot.slotData());
            } else if (refuseOperations && uuid.equals(SlotUuids.OPERATION_UUID)) {
                status = BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
            } else if (uuid.equals(BleConstants.CONTROL_UUID) || uuid.equals(SlotUuids.OPERATION_UUID) || uuid.equals(BleConstants.COMMAND_UUID)) {
                status = onCommand(uuid, characteristic.getValue());
            }
            sdkCallback.onCharacteristicWrite(gatt, characteristic, status);
        }
    }
}
