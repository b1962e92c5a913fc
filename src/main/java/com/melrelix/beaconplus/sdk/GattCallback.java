/*
 * Runs the Bluetooth GATT side of a beacon connection and steps a shared ConnectService through
 * its setup sequence. The sequence reads device information, checks the device over the control
 * characteristic, validates the password, syncs the time, then reads the connectable mode, the
 * feature, the slot frames, the triggers, the broadcast rate and the sensor data. Most steps post
 * a timeout task on connectService.handler before sending their request, and the reply that ends
 * the step removes it. connectService.state records the step: 4 verify, 5 password, 6 time sync, 7
 * connectable, 8 feature, 9 frames, 10 triggers, 13 completed. Notifications are decrypted with
 * the connection token and dispatched on their command byte. Read results fill systeminfos,
 * version and frames, and write results move verification forward or go to operation callbacks.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.melrelix.beaconplus.sdk.Utils.AESTools;
import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.constants.BleConstants;
import com.melrelix.beaconplus.sdk.constants.SlotUuids;
import com.melrelix.beaconplus.sdk.base.BleGattListener;
import com.melrelix.beaconplus.sdk.enums.ConnectState;
import com.melrelix.beaconplus.sdk.enums.Connectable;
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.enums.Version;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.frames.APFrame;
import com.melrelix.beaconplus.sdk.frames.AccFrame;
import com.melrelix.beaconplus.sdk.frames.AltBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.DeviceInfoFrame;
import com.melrelix.beaconplus.sdk.frames.ForceFrame;
import com.melrelix.beaconplus.sdk.frames.HTFrame;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.LeakageFrame;
import com.melrelix.beaconplus.sdk.frames.LightFrame;
import com.melrelix.beaconplus.sdk.frames.LineBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.MAGFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.PIRFrame;
import com.melrelix.beaconplus.sdk.frames.PhotosensitiveFrame;
import com.melrelix.beaconplus.sdk.frames.SixAxisFrame;
import com.melrelix.beaconplus.sdk.frames.TamperProofFrame;
import com.melrelix.beaconplus.sdk.frames.TemperatureFrame;
import com.melrelix.beaconplus.sdk.frames.TlmFrame;
import com.melrelix.beaconplus.sdk.frames.TvocFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;
import com.melrelix.beaconplus.sdk.frames.VibrationFrame;
import com.melrelix.beaconplus.sdk.interfaces.MTCOperationCallback;
import com.melrelix.beaconplus.sdk.interfaces.MtConnectionHandlerListener;
import com.melrelix.beaconplus.sdk.model.Trigger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no connection state of its own. Every step reads and writes fields of connectService, its
 * peripheral's mMTConnectionHandler, or the static BleConstants.aesKey, so the order in which
 * replies arrive decides which branch runs.
 */
class GattCallback implements BleGattListener {
    final ConnectService connectService;

    /**
     * The event is ignored.
     */
    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
    }

    GattCallback(ConnectService service) {
        this.connectService = service;
    }

    /**
     * Decrypts the notification with the connection token and acts on the command id. Some ids
     * only record a value; others remove a timeout and start the next setup request. Any packet of
     * at least three bytes, including one with an unknown command or one a case broke out of
     * early, is then passed whole to the connection handler listener.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        LogUtils.e("liu_ChangedCharacteristic", Arrays.toString(value));
        byte[] token = this.connectService.peripheral.mMTConnectionHandler.getToken();
        // Starts empty, so a failed decryption is only printed and then ends the method at the
        // length check below instead of throwing.
        byte[] decrypted = new byte[0];
        try {
            decrypted = AESTools.decrypt(token, value);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        LogUtils.e("liu_ChangedCharacteristic", Arrays.toString(decrypted));
        // Fewer than three bytes cannot hold the command byte at index 2. Such packets are dropped
        // before the listener is told, which also covers a failed decryption.
        if (decrypted.length < 3) {
            return;
        }
        // byte 2 of the decrypted notification is the command id
        switch (decrypted[2]) {
            case ConnectService.COMMAND_SYNC_TIME:
                // The time-sync acknowledgement ends step 6 whatever the current state is. The
                // connectable timeout is posted before the read is sent, so a reply that never
                // arrives still fires readConnectableTimeoutTask.
                this.connectService.handler.removeCallbacks(this.connectService.syncTimeTimeoutTask);
                if (this.connectService.connectionListener != null) {
                    this.connectService.connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGCONNECTABLE, null);
                }
                this.connectService.state = 7;
                this.connectService.handler.postDelayed(this.connectService.readConnectableTimeoutTask, ConnectService.READ_CONNECTABLE_TIMEOUT);
                LogUtils.e("读取可连接模式");
                this.connectService.readConnectable();
                break;
            case ConnectService.COMMAND_TIME_ZONE:
                // onTimeZoneSet runs before the settingTimeZone flag is cleared, so it still sees
                // the flag set.
                this.connectService.onTimeZoneSet();
                this.connectService.settingTimeZone = false;
                LogUtils.e("设置传感器时区 完毕");
                break;
            case ConnectService.COMMAND_CONNECTABLE:
                // Any connectable reply clears the pending timeout, even one that arrives outside
                // setup.
                this.connectService.handler.removeCallbacks(this.connectService.readConnectableTimeoutTask);
                LogUtils.e("查询广播模式结果1 " + Arrays.toString(decrypted));
                boolean connectable = false;
                // Checks every other byte from index 4 and stops before the last byte. The first
                // value of 0 or 6 marks the device connectable. For a 9-byte reply only indices 4
                // and 6 are tested, so with 2 at index 4 and 6 at index 6 the loop stops at index
                // 6 with connectable true.
                for (int index = 4; index < decrypted.length - 1; index += 2) {
                    LogUtils.e("每个通道的值 " + decrypted[index]);
                    if (decrypted[index] == 0 || decrypted[index] == 6) {
                        connectable = true;
                        break;
                    }
                }
                this.connectService.connectable = connectable;
                // Only the setup flow (state 7) goes on to read the feature. A query made later
                // just refreshes connectService.connectable.
                if (this.connectService.state == 7) {
                    this.connectService.state = 8;
                    if (this.connectService.connectionListener != null)
                        this.connectService.connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGFEATURE, null);

                    this.connectService.handler.postDelayed(this.connectService.readFeatureTimeoutTask, ConnectService.READ_FEATURE_TIMEOUT);
                    this.connectService.readFeature(gatt);
                }
                break;
            case ConnectService.COMMAND_PASSWORD:
                // Byte 3 is the status, and 0 means accepted. A reply without byte 3 counts as a
                // failure. In state 5 the result belongs to setup; in any other state it goes to
                // the pending operation callback.
                this.connectService.handler.removeCallbacks(this.connectService.passwordTimeoutTask);
                if (decrypted.length > 3 && decrypted[3] == 0) {
                    if (this.connectService.state == 5) {
                        if (this.connectService.connectionListener != null)
                            this.connectService.connectionListener.onUpdateConnectionStatus(ConnectionStatus.SYNCHRONIZINGTIME, null);
                        this.connectService.state = 6;
                        this.connectService.handler.postDelayed(this.connectService.syncTimeTimeoutTask, ConnectService.SYNC_TIME_TIMEOUT);
                        // Sends the current Unix time in whole seconds, cast to int and converted
                        // by Tools.intToBytes, and moves to state 6 under the sync timeout.
                        this.connectService.syncTime(Tools.intToBytes((int) (System.currentTimeMillis() / 1000L)));
                    } else {
                        MTCOperationCallback callback = this.connectService.peripheral.mMTConnectionHandler.getOperationCallback();
                        if (callback != null)
                            callback.onOperation(true, null);
                    }
                } else if (this.connectService.state == 5) {
                    // A rejected password during setup reports error 62003 to the connection
                    // listener and leaves the state at 5.
                    if (this.connectService.connectionListener != null)
                        this.connectService.connectionListener.onError(new MTException(62003L, "Failed"));

                } else {
                    MTCOperationCallback callback = this.connectService.peripheral.mMTConnectionHandler.getOperationCallback();
                    if (callback != null) {
                        // Outside setup, a rejected password is reported to the operation callback
                        // as error 62009.
                        callback.onOperation(false, new MTException(62009L, "Failed"));
                    }
                }
                break;
            case ConnectService.COMMAND_SUPPORTED_TRIGGERS:
                LogUtils.e("liu_ChangedCharacteristic getsupporttrigger", Arrays.toString(decrypted));
                // Byte 1 selects the layout. 3 carries two bytes for setTriggerTypes and 4 carries
                // three bytes for setTriggersData. The length checks keep both reads inside the
                // packet, and any other layout is ignored.
                if (decrypted[1] == 3 && decrypted.length > 4) {
                    this.connectService.setTriggerTypes(decrypted[3], decrypted[4]);
                } else if (decrypted[1] == 4 && decrypted.length > 5) {
                    this.connectService.setTriggersData(decrypted[3], decrypted[4], decrypted[5]);
                }
                break;
            case ConnectService.COMMAND_TRIGGER:
                // A trigger reply needs at least 9 bytes: the slot at index 3, the type code at 4
                // and a four-byte condition at 5..8. Shorter packets leave the triggers timeout
                // running.
                if (decrypted.length < 9) {
                    break;
                }
                this.connectService.handler.removeCallbacks(this.connectService.readTriggersTimeoutTask);
                Trigger trigger = new Trigger();
                trigger.setCurSlot(decrypted[3]);
                LogUtils.e("liu_ChangedCharacteristic  gettrigger_condition", Arrays.toString(decrypted));
                // Maps the type code to a TriggerType, with -1 meaning no trigger source. Codes
                // outside -1..18 leave the trigger's type unset but still add the trigger.
                switch (decrypted[4]) {
                    case 18:
                        trigger.setTriggerType(TriggerType.LEAKAGE_ALARM);
                        break;
                    case 17:
                        trigger.setTriggerType(TriggerType.VIBRATION_DETECT);
                        break;
                    case 16:
                        trigger.setTriggerType(TriggerType.TVOC_BELOW_ALARM);
                        break;
                    case 15:
                        trigger.setTriggerType(TriggerType.TVOC_ABOVE_ALARM);
                        break;
                    case 14:
                        trigger.setTriggerType(TriggerType.PIR_DETECT);
                        break;
                    case 13:
                        trigger.setTriggerType(TriggerType.FORCE_BELOW_ALRM);
                        break;
                    case 12:
                        trigger.setTriggerType(TriggerType.FORCE_ABOVE_ALRM);
                        break;
                    case 11:
                        trigger.setTriggerType(TriggerType.LIGHT_BELOW_ALARM);
                        break;
                    case 10:
                        trigger.setTriggerType(TriggerType.BTN_TTAP_EVT);
                        break;
                    case 9:
                        trigger.setTriggerType(TriggerType.BTN_DTAP_EVT);
                        break;
                    case 8:
                        trigger.setTriggerType(TriggerType.BTN_STAP_EVT);
                        break;
                    case 7:
                        trigger.setTriggerType(TriggerType.BTN_RELEASE_EVT);
                        break;
                    case 6:
                        trigger.setTriggerType(TriggerType.BTN_PUSH_EVT);
                        break;
                    case 5:
                        trigger.setTriggerType(TriggerType.LIGHT_ABOVE_ALRM);
                        break;
                    case 4:
                        trigger.setTriggerType(TriggerType.HUMIDITY_BELOW_ALRM);
                        break;
                    case 3:
                        trigger.setTriggerType(TriggerType.HUMIDITY_ABOVE_ALRM);
                        break;
                    case 2:
                        trigger.setTriggerType(TriggerType.TEMPERATURE_BELOW_ALARM);
                        break;
                    case 1:
                        trigger.setTriggerType(TriggerType.TEMPERATURE_ABOVE_ALARM);
                        break;
                    case 0:
                        trigger.setTriggerType(TriggerType.MOTION_DETECT);
                        break;
                    case -1:
                        trigger.setTriggerType(TriggerType.TRIGGER_SRC_NONE);
                        break;
                    default:
                        break;
                }
                // The condition is built from bytes 5..8 by Tools.bytesToInt, so its byte order is
                // set by that helper.
                int condition = Tools.bytesToInt(Arrays.copyOfRange(decrypted, 5, 9));
                trigger.setCondition(condition);
                LogUtils.e("condition", "slot" + decrypted[3] + "condition=" + condition);
                Version version = this.connectService.peripheral.mMTConnectionHandler.mTConnectionFeature.getVersion();
                // Only devices whose version value is above 4 and whose packet reaches byte 12
                // supply the extra fields. For example, bytes 0xE8 and 0x03 give an interval of
                // 0xE8 | 0x03 << 8 = 1000. The short cast makes values above 32767 negative. Byte
                // 11 is kept as a signed tx power, and 0 in byte 12 means always advertising.
                if (version.getValue() > 4 && decrypted.length > 12) {
                    // little-endian advertising interval in bytes 9..10
                    trigger.setAdvInterval((short) (decrypted[9] & 0xFF | (decrypted[10] & 0xFF) << 8));
                    trigger.setRadioTxpower(decrypted[11]);
                    trigger.setAlwaysAdvertising(decrypted[12] == 0);
                }
                // Each reply appends a trigger, so the list grows by one per notification and
                // nothing here removes earlier entries.
                this.connectService.peripheral.mMTConnectionHandler.triggers.add(trigger);
                // Treats the reply for slot slotAtitude - 1 as the last one. With six slots, the
                // reply for slot 5 ends trigger reading. VERSION2_5_X reads the broadcast rate
                // first, and that reply then starts the sensor read; every other version reads
                // sensors at once.
                if ((decrypted[3] + 1) == this.connectService.peripheral.mMTConnectionHandler.mTConnectionFeature.getSlotAtitude()) {
                    if (version == Version.VERSION2_5_X) {
                        LogUtils.e("读取设备广播速率");
                        this.connectService.readBroadcastRate();
                    } else {
                        if (this.connectService.connectionListener != null)
                            this.connectService.connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGSENSORS, null);
                        this.connectService.handler.postDelayed(this.connectService.readSensorsTimeoutTask, ConnectService.READ_SENSORS_TIMEOUT);
                        LogUtils.e("读取传感器数据1");
                        this.connectService.readSensorData();
                    }
                }
                break;
            case ConnectService.COMMAND_SENSOR_DATA:
                // The whole decrypted packet, header bytes included, goes to setAllSlotFrameData.
                this.connectService.setAllSlotFrameData(decrypted);
                break;
            case ConnectService.COMMAND_BROADCAST_RATE:
                // Byte 3 is a bitmask with one bit per slot. It is stored raw and also spread onto
                // the frames.
                if (decrypted.length < 4) {
                    break;
                }
                this.connectService.peripheral.mMTConnectionHandler.broadCastRate = decrypted[3];
                // toBinaryString drops leading zeros, so a small mask is shorter than the six
                // slots and must be padded.
                String rateBits = Integer.toBinaryString(decrypted[3]);
                // pad to six slots, then reverse so that index 0 is slot 0
                if (rateBits.length() < 6) {
                    int padding = 6 - rateBits.length();
                    String zeros = "";
                    for (int count = 0; count < padding; count++) {
                        zeros = zeros + "0";
                    }
                    rateBits = zeros + rateBits;
                }
                // Reversal puts bit 0 at index 0. For a mask of 5: "101" pads to "000101" and
                // reverses to "101000", which gives slot 0 rate 1, slot 1 rate 0 and slot 2 rate
                // 1.
                String reversedBits = new StringBuffer(rateBits).reverse().toString();
                LogUtils.e("设备广播速率 " + decrypted[3] + "，通道长度：" + rateBits.length());
                List<MinewFrame> frames = this.connectService.peripheral.mMTConnectionHandler.allFrames;
                for (int index = 0; index < frames.size(); index++) {
                    MinewFrame frame = frames.get(index);
                    int curSlot = frame.getCurSlot();
                    // Each frame's slot number must be less than the bit string's length, or
                    // substring throws. The rate is the single digit 0 or 1.
                    int rate = Integer.parseInt(reversedBits.substring(curSlot, curSlot + 1));
                    LogUtils.e("设备广播速率 通道：" + curSlot + " 速率：" + rate + " " + frame.getFrameType().name());
                    frame.setBroadcastRate(rate);
                }
                // After the rates are applied, setup continues with the sensor read under its own
                // timeout, as on the non-2.5 trigger path.
                if (this.connectService.connectionListener != null)
                    this.connectService.connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGSENSORS, null);

                this.connectService.handler.postDelayed(this.connectService.readSensorsTimeoutTask, ConnectService.READ_SENSORS_TIMEOUT);
                LogUtils.e("读取传感器数据2");
                this.connectService.readSensorData();
                break;
            default:
                break;
        }
        // Runs after every handled or unhandled command, so the listener receives the plaintext
        // even when setup moved on inside the switch.
        MtConnectionHandlerListener listener = this.connectService.peripheral.mMTConnectionHandler.getConnectionHandlerListener();
        if (listener != null) {
            LogUtils.e(Tools.bytesToHexString(decrypted));
            listener.onReceiveData(decrypted);
        }
    }

    /**
     * Dispatches read results by characteristic UUID. Command reads on devices whose software
     * string matches COMMAND_SOFTWARE go to commandManager. The control read checks the device,
     * the device information reads fill systeminfos, the firmware read picks the version and key,
     * and the feature and slot reads build the frame list.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = characteristic.getValue();
        LogUtils.e("liu_ReadCharacteristic" + Arrays.toString(value) + " status " + status + " " + Thread.currentThread().getName());
        if ((value != null) && (value.length > 0))
            LogUtils.e(characteristic.getUuid().toString(), Tools.bytesToHexString(value));
        // This path exists only when the stored software string equals COMMAND_SOFTWARE. The
        // timeout is cancelled, the result is reported as success with the value or as an error,
        // and commandCompleted always runs. The early return keeps such reads out of the branches
        // below.
        if (characteristic.getUuid().equals(BleConstants.COMMAND_UUID)) {
            if (BleConstants.COMMAND_SOFTWARE.equals(this.connectService.peripheral.mMTConnectionHandler.systeminfos.get(BleConstants.KEY_SOFTWARE))) {
                this.connectService.commandManager.cancelCommandTimeoutTask();
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    this.connectService.commandManager.commandSuccess(value);
                } else {
                    this.connectService.commandManager.commandError("read characteristic failed");
                }
                this.connectService.commandManager.commandCompleted();
                return;
            }
        }
        if (characteristic.getUuid().equals(BleConstants.CONTROL_UUID)) {
            try {
                // Decrypts with the static BleConstants.aesKey, which the firmware read sets. The
                // firmware must therefore be read before this reply arrives for the right key to
                // be used.
                byte[] decrypted = AESTools.decrypt(BleConstants.aesKey, characteristic.getValue());
                if (decrypted.length >= 16) {
                    // The layout needs 16 bytes: bytes 6..13 are the device key and byte 15 holds
                    // flags.
                    byte[] deviceKey = Arrays.copyOfRange(decrypted, 6, 14);
                    String hex = Tools.bytesToHexString(decrypted);
                    // the first six bytes must be the MAC address of the connected device
                    if (gatt.getDevice().getAddress().toLowerCase().replaceAll(":", "").equals(hex.substring(0, 12).toLowerCase())) {
                        this.connectService.peripheral.mMTConnectionHandler.setDeviceKey(deviceKey);
                        // Bit 0x10 of byte 15 decides whether setup later asks for a password.
                        this.connectService.passwordRequired = (decrypted[15] & 0x10) != 0;
                        if (this.connectService.connectionListener != null)
                            this.connectService.connectionListener.onUpdateConnectionStatus(ConnectionStatus.DEVICEVALIDATING, null);

                        this.connectService.validateDevice(gatt);
                        return;
                    }
                }
                // A short plaintext or an address mismatch closes the connection and disconnects.
                // A decryption failure in the catch below does the same.
                this.connectService.closeConnection(gatt.getDevice().getAddress());
                this.connectService.bleManager.disconnect(gatt.getDevice().getAddress());
            } catch (Exception exp) {
                exp.printStackTrace();
                this.connectService.closeConnection(gatt.getDevice().getAddress());
                this.connectService.bleManager.disconnect(gatt.getDevice().getAddress());
            }
        } else if (characteristic.getUuid().equals(BleConstants.MANUFACTURER_UUID)) {
            // The manufacturer reply is what clears readInfoTimeoutTask. The other information
            // reads below only store their strings.
            this.connectService.handler.removeCallbacks(this.connectService.readInfoTimeoutTask);
            // Stores the whole value as a string decoded from offset 0.
            this.connectService.peripheral.mMTConnectionHandler.systeminfos.put(BleConstants.KEY_MANUFACTURER, characteristic.getStringValue(0));
        } else if (characteristic.getUuid().equals(BleConstants.MODEL_UUID)) {
            this.connectService.peripheral.mMTConnectionHandler.systeminfos.put(BleConstants.KEY_MODEL, characteristic.getStringValue(0));
        } else if (characteristic.getUuid().equals(BleConstants.MAC_ADDRESS_UUID)) {
            String macAddress = characteristic.getStringValue(0);
            this.connectService.peripheral.mMTConnectionHandler.systeminfos.put(BleConstants.KEY_MAC_ADDRESS, macAddress);
            LogUtils.e("liuliu", " Mac Address " + macAddress);
        } else if (characteristic.getUuid().equals(BleConstants.HARDWARE_UUID)) {
            this.connectService.peripheral.mMTConnectionHandler.systeminfos.put(BleConstants.KEY_HARDWARE, characteristic.getStringValue(0));
        } else if (characteristic.getUuid().equals(BleConstants.FIRMWARE_UUID)) {
            String firmware = characteristic.getStringValue(0);
            this.connectService.peripheral.mMTConnectionHandler.systeminfos.put(BleConstants.KEY_FIRMWARE, firmware);
            // Takes the first x.y.z number found anywhere in the firmware string and ignores the
            // rest.
            Matcher matcher = Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+").matcher(firmware);
            if (matcher.find()) {
                String versionName = matcher.group(0);
                LogUtils.e("data", versionName);
                String[] parts = versionName.split("\\.");
                LogUtils.e("liuliu", " ConnectServie version：" + parts[0] + ", " + parts[1] + ", " + parts[2]);
                // The rules are tested top to bottom and the first match wins. For example,
                // "0.9.5" gives VERSIONBASE with the base key, "0.9.8" gives VERSION0_9_8, "1.2.0"
                // gives VERSION0_9_9, "1.5.0" gives VERSION2_2_60, "2.1.10" gives VERSION2_0_0,
                // "2.4.3" gives VERSION2_NEW, "2.5.0" gives VERSION2_5_X, and "2.3.0" falls to the
                // final else. Every version except VERSIONBASE uses AES_KEY.
                if (Integer.parseInt(parts[0]) == 0 && Integer.parseInt(parts[1]) <= 9 && Integer.parseInt(parts[2]) <= 7) {
                    this.connectService.version = Version.VERSIONBASE;
                    BleConstants.aesKey = BleConstants.AES_KEY_BASE;
                } else if (Integer.parseInt(parts[0]) == 0 && Integer.parseInt(parts[1]) == 9 && Integer.parseInt(parts[2]) == 8) {
                    this.connectService.version = Version.VERSION0_9_8;
                    BleConstants.aesKey = BleConstants.AES_KEY;
                } else if (Integer.parseInt(parts[0]) <= 1 && Integer.parseInt(parts[1]) < 3) {
                    this.connectService.version = Version.VERSION0_9_9;
                    BleConstants.aesKey = BleConstants.AES_KEY;
                } else if (Integer.parseInt(parts[0]) == 1 && Integer.parseInt(parts[1]) <= 99) {
                    this.connectService.version = Version.VERSION2_2_60;
                    BleConstants.aesKey = BleConstants.AES_KEY;
                } else if (Integer.parseInt(parts[0]) == 2 && Integer.parseInt(parts[1]) <= 2 && Integer.parseInt(parts[2]) < 60) {
                    this.connectService.version = Version.VERSION2_0_0;
                    BleConstants.aesKey = BleConstants.AES_KEY;
                } else if (Integer.parseInt(parts[0]) == 2 && Integer.parseInt(parts[1]) == 4 && Integer.parseInt(parts[2]) >= 1) {
                    this.connectService.version = Version.VERSION2_NEW;
                    BleConstants.aesKey = BleConstants.AES_KEY;
                } else if (Integer.parseInt(parts[0]) == 2 && Integer.parseInt(parts[1]) == 5) {
                    this.connectService.version = Version.VERSION2_5_X;
                    BleConstants.aesKey = BleConstants.AES_KEY;
                } else {
                    this.connectService.version = Version.VERSION2_2_60;
                    BleConstants.aesKey = BleConstants.AES_KEY;
                }
            } else {
                // A firmware string with no x.y.z number is treated as the base version with the
                // base key.
                this.connectService.version = Version.VERSIONBASE;
                BleConstants.aesKey = BleConstants.AES_KEY_BASE;
            }
            LogUtils.e("liuliu", "mVersion：" + this.connectService.version.getValue());
            // The firmware reply starts verification. The verify timeout is armed first, and then
            // NotificationDisableTask is posted to the handler rather than run on the Bluetooth
            // callback thread.
            this.connectService.handler.postDelayed(this.connectService.verifyTimeoutTask, ConnectService.VERIFY_TIMEOUT);
            this.connectService.handler.post(new NotificationDisableTask(this, gatt));
        } else if (characteristic.getUuid().equals(BleConstants.SOFTWARE_UUID)) {
            this.connectService.peripheral.mMTConnectionHandler.systeminfos.put(BleConstants.KEY_SOFTWARE, characteristic.getStringValue(0));
        } else if (characteristic.getUuid().equals(SlotUuids.FEATURE_UUID)) {
            // Builds the feature from flags collected earlier: passwordRequired from the control
            // read, connectable from the connectable reply and version from the firmware read. It
            // then parses the raw feature bytes. The result replaces mTConnectionFeature, and
            // prepareSlots runs before the frame reads begin in state 9.
            this.connectService.handler.removeCallbacks(this.connectService.readFeatureTimeoutTask);
            MTConnectionFeature feature = new MTConnectionFeature();
            feature.setPasswordRequired(this.connectService.passwordRequired);
            feature.setConnectable(this.connectService.connectable ? Connectable.CONNECTABLE_YES : Connectable.CONNECTABLE_NO);
            feature.setVersion(this.connectService.version);
            feature.parseFeature(characteristic.getValue());
            this.connectService.peripheral.mMTConnectionHandler.mTConnectionFeature = feature;
            this.connectService.prepareSlots();
            if (this.connectService.connectionListener != null)
                this.connectService.connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGFRAMES, null);

            this.connectService.state = 9;
            this.connectService.handler.postDelayed(this.connectService.readFramesTimeoutTask, ConnectService.READ_FRAMES_TIMEOUT);
            this.connectService.readFrames(gatt);
        } else if (characteristic.getUuid().equals(SlotUuids.RADIO_TX_POWER_UUID)) {
            // The four slot reads go into slotValues[curSlot] at fixed positions: 0 radio tx
            // power, 1 advertised tx power, 2 interval, 3 slot data. curSlot comes from the last
            // ACTIVE_SLOT write, so each slot's reads must follow its selection write.
            this.connectService.slotValues[this.connectService.curSlot][0] = characteristic.getValue();
        } else if (characteristic.getUuid().equals(SlotUuids.ADV_TX_POWER_UUID)) {
            this.connectService.slotValues[this.connectService.curSlot][1] = characteristic.getValue();
        } else if (characteristic.getUuid().equals(SlotUuids.ADV_INTERVAL_UUID)) {
            this.connectService.slotValues[this.connectService.curSlot][2] = characteristic.getValue();
        } else if (characteristic.getUuid().equals(SlotUuids.ADV_SLOT_DATA_UUID)) {
            this.connectService.slotValues[this.connectService.curSlot][3] = characteristic.getValue();
            // Refreshes slotAtitude from the feature on every slot-data read, because that count
            // decides which read is the last.
            this.connectService.slotAtitude = this.connectService.peripheral.mMTConnectionHandler.mTConnectionFeature.getSlotAtitude();
            LogUtils.e("ConnectService  mSlotAtitude " + this.connectService.slotAtitude + " mCurSlot " + this.connectService.curSlot);
            // the last slot has been read: build the frames of all slots
            if (this.connectService.curSlot == this.connectService.slotAtitude - 1 && this.connectService.state == 9) {
                this.connectService.handler.removeCallbacks(this.connectService.readFramesTimeoutTask);
                ArrayList<MinewFrame> frames = new ArrayList<>();
                for (int slot = 0; slot < this.connectService.slotAtitude; slot++) {
                    byte[][] slotValue = this.connectService.slotValues[slot];
                    FrameType frameType = FrameUtils.getConnectedFrameType(slotValue[3]);
                    LogUtils.e("frameTypeValue " + frameType.getValue());
                    // A frame type missing from the supported list becomes FrameUnknown.
                    if (!this.connectService.peripheral.mMTConnectionHandler.mTConnectionFeature.getSupportedSlots().contains(frameType))
                        frameType = FrameType.FrameUnknown;

                    // A slot whose stored interval reads as 0 also becomes FrameUnknown.
                    if (Tools.toInt(slotValue[2]) == 0)
                        frameType = FrameType.FrameUnknown;

                    // Each known type gets its own frame class, its slot index and all four raw
                    // values. FrameUnknown adds a placeholder of type FrameNone so the slot keeps
                    // an entry. Types without a case fall to default and add nothing, so the list
                    // can be shorter than the slot count.
                    switch (frameType) {
                        default:
                            break;
                        case FrameLeakage:
                            LeakageFrame leakageFrame = new LeakageFrame();
                            leakageFrame.setCurSlot(slot);
                            leakageFrame.updateConnectionValue(slotValue);
                            frames.add(leakageFrame);
                            LogUtils.e("liuliu frameType", "FrameLeakage");
                            break;
                        case FrameAltBeacon:
                            LogUtils.e("liuliu frameType", "connection FrameAltBeacon-----index=" + slot);
                            AltBeaconFrame altBeaconFrame = new AltBeaconFrame();
                            altBeaconFrame.setCurSlot(slot);
                            altBeaconFrame.updateConnectionValue(slotValue);
                            frames.add(altBeaconFrame);
                            break;
                        case FrameTamperProof:
                            TamperProofFrame tamperProofFrame = new TamperProofFrame();
                            tamperProofFrame.setCurSlot(slot);
                            tamperProofFrame.updateConnectionValue(slotValue);
                            frames.add(tamperProofFrame);
                            LogUtils.e("liuliu frameType", "FrameTamperProof");
                            break;
                        case FrameVibration:
                            VibrationFrame vibrationFrame = new VibrationFrame();
                            vibrationFrame.setCurSlot(slot);
                            vibrationFrame.updateConnectionValue(slotValue);
                            frames.add(vibrationFrame);
                            LogUtils.e("liuliu frameType", "FrameVibration");
                            break;
                        case FrameAP:
                            APFrame apFrame = new APFrame();
                            apFrame.setCurSlot(slot);
                            apFrame.updateConnectionValue(slotValue);
                            frames.add(apFrame);
                            LogUtils.e("liuliu frameType", "FrameDPS");
                            break;
                        case FrameMAG:
                            MAGFrame magFrame = new MAGFrame();
                            magFrame.setCurSlot(slot);
                            magFrame.updateConnectionValue(slotValue);
                            frames.add(magFrame);
                            LogUtils.e("liuliu frameType", "FrameLIS");
                            break;
                        case FrameSixAxis:
                            SixAxisFrame sixAxisFrame = new SixAxisFrame();
                            sixAxisFrame.setCurSlot(slot);
                            sixAxisFrame.updateConnectionValue(slotValue);
                            frames.add(sixAxisFrame);
                            LogUtils.e("liuliu frameType", "FrameLSM");
                            break;
                        case FrameTempSensor:
                            TemperatureFrame temperatureFrame = new TemperatureFrame();
                            temperatureFrame.setCurSlot(slot);
                            temperatureFrame.updateConnectionValue(slotValue);
                            frames.add(temperatureFrame);
                            LogUtils.e("liuliu frameType", "FrameTempSensor");
                            break;
                        case FrameTVOCSensor:
                            TvocFrame tvocFrame = new TvocFrame();
                            tvocFrame.setCurSlot(slot);
                            tvocFrame.updateConnectionValue(slotValue);
                            frames.add(tvocFrame);
                            LogUtils.e("liuliu frameType", "FrameTVOCSensor");
                            break;
                        case FramePhotoresistance:
                            PhotosensitiveFrame photosensitiveFrame = new PhotosensitiveFrame();
                            photosensitiveFrame.setCurSlot(slot);
                            photosensitiveFrame.updateConnectionValue(slotValue);
                            frames.add(photosensitiveFrame);
                            LogUtils.e("liuliu frameType", "photosensitiveFrame");
                            break;
                        case FramePIRSensor:
                            PIRFrame pirFrame = new PIRFrame();
                            pirFrame.setCurSlot(slot);
                            pirFrame.updateConnectionValue(slotValue);
                            frames.add(pirFrame);
                            LogUtils.e("liuliu frameType", "FramePIRSensor");
                            break;
                        case FrameForceSensor:
                            ForceFrame forceFrame = new ForceFrame();
                            forceFrame.setCurSlot(slot);
                            forceFrame.updateConnectionValue(slotValue);
                            frames.add(forceFrame);
                            LogUtils.e("liuliu frameType", "FrameForceSensor");
                            break;
                        case FrameLightSensor:
                            LightFrame lightFrame = new LightFrame();
                            lightFrame.setCurSlot(slot);
                            lightFrame.updateConnectionValue(slotValue);
                            frames.add(lightFrame);
                            LogUtils.e("liuliu frameType", "FrameLightSensor");
                            break;
                        case FrameAccSensor:
                            AccFrame accFrame = new AccFrame();
                            accFrame.setCurSlot(slot);
                            accFrame.updateConnectionValue(slotValue);
                            frames.add(accFrame);
                            LogUtils.e("liuliu frameType", "FrameAccSensor");
                            break;
                        case FrameHTSensor:
                            HTFrame htFrame = new HTFrame();
                            htFrame.setCurSlot(slot);
                            htFrame.updateConnectionValue(slotValue);
                            frames.add(htFrame);
                            LogUtils.e("liuliu frameType", "FrameHTSensor");
                            break;
                        case FrameDeviceInfo:
                            DeviceInfoFrame deviceInfoFrame = new DeviceInfoFrame();
                            deviceInfoFrame.setCurSlot(slot);
                            deviceInfoFrame.updateConnectionValue(slotValue);
                            frames.add(deviceInfoFrame);
                            LogUtils.e("liuliu frameType", "FrameDeviceInfo");
                            break;
                        case FrameTLM:
                            TlmFrame tlmFrame = new TlmFrame();
                            tlmFrame.setCurSlot(slot);
                            tlmFrame.updateConnectionValue(slotValue);
                            frames.add(tlmFrame);
                            LogUtils.e("liuliu frameType", "FrameTLM");
                            break;
                        case FrameURL:
                            UrlFrame urlFrame = new UrlFrame();
                            urlFrame.setCurSlot(slot);
                            urlFrame.updateConnectionValue(slotValue);
                            frames.add(urlFrame);
                            LogUtils.e("liuliu frameType", "FrameURL");
                            break;
                        case FrameLineBeacon:
                            LineBeaconFrame lineBeaconFrame = new LineBeaconFrame();
                            lineBeaconFrame.setCurSlot(slot);
                            lineBeaconFrame.updateConnectionValue(slotValue);
                            frames.add(lineBeaconFrame);
                            // Records that a LineBeacon frame was built so that its extra slot
                            // data is requested after the loop.
                            this.connectService.hasLineBeacon = true;
                            LogUtils.e("liuliu frameTypeLineBeacon", "FrameLineBeacon");
                            break;
                        case FrameUID:
                            UidFrame uidFrame = new UidFrame();
                            uidFrame.setCurSlot(slot);
                            uidFrame.updateConnectionValue(slotValue);
                            frames.add(uidFrame);
                            LogUtils.e("liuliu frameType", "FrameUID");
                            break;
                        case FrameiBeacon:
                            IBeaconFrame iBeaconFrame = new IBeaconFrame();
                            iBeaconFrame.setCurSlot(slot);
                            iBeaconFrame.updateConnectionValue(slotValue);
                            frames.add(iBeaconFrame);
                            LogUtils.e("liuliu frameType", "FrameiBeacon");
                            break;
                        case FrameUnknown:
                            MinewFrame minewFrame = new MinewFrame();
                            minewFrame.setCurSlot(slot);
                            minewFrame.setFrameType(FrameType.FrameNone);
                            frames.add(minewFrame);
                            LogUtils.e("liuliu frameType", "FrameUnknown");
                            break;
                    }
                }
                // Replaces the previous frame list as a whole.
                this.connectService.peripheral.mMTConnectionHandler.allFrames = frames;
                // The flag is cleared after the request, so the next frame build starts from
                // false.
                if (this.connectService.hasLineBeacon) {
                    this.connectService.readLineBeaconSlotData();
                    this.connectService.hasLineBeacon = false;
                    LogUtils.e("readLineBeaconSlotData()");
                }
                // Triggers are read only when the version value is at least 4 and the feature
                // lists at least one supported trigger. Otherwise setup ends here with COMPLETED
                // and state 13.
                if (this.connectService.version.getValue() >= 4 && this.connectService.peripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.size() > 0) {
                    if (this.connectService.connectionListener != null)
                        this.connectService.connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGTRIGGERS, null);

                    this.connectService.state = 10;
                    this.connectService.handler.postDelayed(this.connectService.readTriggersTimeoutTask, ConnectService.READ_TRIGGERS_TIMEOUT);
                    LogUtils.e("读取触发器 readTriggers()");
                    this.connectService.readTriggers();
                } else {
                    if (this.connectService.connectionListener != null)
                        this.connectService.connectionListener.onUpdateConnectionStatus(ConnectionStatus.COMPLETED, null);
                    this.connectService.state = 13;
                    LogUtils.e("state_completed");
                }
            }
        }
    }

    /**
     * Handles write acknowledgements. COMMAND_SOFTWARE devices report command writes to
     * commandManager. A successful control write in state 4 finishes verification and picks the
     * next setup step; later successful writes reach the handler listener or the operation
     * callback. Failed writes are reported only after setup has completed.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        LogUtils.e("ConnectService",
                "onCharacterWrite " + Arrays.toString(characteristic.getValue()) + " status " + status + " " + Thread.currentThread().getName());
        // Mirrors the read path: the result is success with no value or an error string,
        // commandCompleted always runs, and the return skips the handling below.
        if ((characteristic.getUuid().equals(BleConstants.COMMAND_UUID)) &&
                (BleConstants.COMMAND_SOFTWARE.equals(this.connectService.peripheral.mMTConnectionHandler.systeminfos.get(BleConstants.KEY_SOFTWARE)))) {
            this.connectService.commandManager.cancelCommandTimeoutTask();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                this.connectService.commandManager.commandSuccess(null);
            } else {
                this.connectService.commandManager.commandError("write characteristic fail");
            }
            this.connectService.commandManager.commandCompleted();
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (characteristic.getUuid().equals(BleConstants.CONTROL_UUID)) {
                // The write acknowledged in state 4 completes verification. It clears the verify
                // timeout, stores the gatt and marks the handler connected before the version
                // picks the next step.
                if (this.connectService.state == 4) {
                    this.connectService.handler.removeCallbacks(this.connectService.verifyTimeoutTask);
                    this.connectService.peripheral.mMTConnectionHandler.setBluetoothGatt(gatt);
                    byte[] token = this.connectService.peripheral.mMTConnectionHandler.getToken();
                    this.connectService.peripheral.mMTConnectionHandler.setConnectState(ConnectState.ConnectionStateConnected);
                    // Seconds since the epoch, cast to int, computed once for whichever branch
                    // syncs the time.
                    int now = (int) (System.currentTimeMillis() / 1000L);
                    // UNDEFIND drops the connection, and any version not listed returns with the
                    // state left at 4. VERSIONBASE always skips the password and goes straight to
                    // time sync in state 6.
                    switch (this.connectService.version) {
                        case UNDEFIND:
                            this.connectService.closeConnection(gatt.getDevice().getAddress());
                            this.connectService.bleManager.disconnect(gatt.getDevice().getAddress());
                            return;
                        default:
                            return;
                        case VERSIONBASE:
                            if (this.connectService.connectionListener != null)
                                this.connectService.connectionListener.onUpdateConnectionStatus(ConnectionStatus.SYNCHRONIZINGTIME, null);
                            this.connectService.state = 6;
                            this.connectService.handler.postDelayed(this.connectService.syncTimeTimeoutTask, ConnectService.SYNC_TIME_TIMEOUT);
                            this.connectService.syncTime(Tools.intToBytes(now));
                            return;
                        case VERSIONMAX:
                        case VERSION0_9_8:
                        case VERSION0_9_9:
                        case VERSION2_0_0:
                        case VERSION2_5_X:
                        case VERSION2_2_60:
                        case VERSION2_NEW:
                            // The state moves to 5 only when a listener is present to receive the
                            // PasswordWriteListener, which carries the token and gatt used to send
                            // the password. The password timeout is armed in both cases.
                            if (this.connectService.passwordRequired) {
                                this.connectService.handler.postDelayed(this.connectService.passwordTimeoutTask, ConnectService.PASSWORD_TIMEOUT);
                                if (this.connectService.connectionListener != null) {
                                    this.connectService.state = 5;
                                    this.connectService.connectionListener.onUpdateConnectionStatus(ConnectionStatus.PASSWORDVALIDATING, new PasswordWriteListener(this, token, gatt));
                                }
                                return;
                            }
                            // Without a password, the newer versions go to time sync in state 6,
                            // as VERSIONBASE does.
                            if (this.connectService.connectionListener != null)
                                this.connectService.connectionListener.onUpdateConnectionStatus(ConnectionStatus.SYNCHRONIZINGTIME, null);

                            this.connectService.state = 6;
                            this.connectService.handler.postDelayed(this.connectService.syncTimeTimeoutTask, ConnectService.SYNC_TIME_TIMEOUT);
                            this.connectService.syncTime(Tools.intToBytes(now));
                            return;
                    }
                }
                // In state 11 a successful control write is acknowledged silently and nobody is
                // notified.
                if (this.connectService.state == 11) {
                    LogUtils.e("STATE_READINGSENSORS 这一步什么事都没做");
                    return;
                }
                // Any other successful control write, whether during setup or later, reports
                // success to the handler listener when one is set.
                MtConnectionHandlerListener listener = this.connectService.peripheral.mMTConnectionHandler.getConnectionHandlerListener();
                if (listener != null) {
                    listener.onWriteData(true);
                    return;
                }
            } else {
                if (characteristic.getUuid().equals(SlotUuids.ACTIVE_SLOT_UUID)) {
                    // The written slot number, 0..255, becomes the index for the slot reads that
                    // follow.
                    this.connectService.curSlot = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    return;
                }
                // Successful slot-data and interval writes need no follow-up. Only an OPERATION
                // write reports success, to the operation callback.
                if (!characteristic.getUuid().equals(SlotUuids.ADV_SLOT_DATA_UUID)) {
                    if (characteristic.getUuid().equals(SlotUuids.ADV_INTERVAL_UUID))
                        return;
                    if (characteristic.getUuid().equals(SlotUuids.OPERATION_UUID)) {
                        MTCOperationCallback callback = this.connectService.peripheral.mMTConnectionHandler.getOperationCallback();
                        if (callback != null)
                            callback.onOperation(true, null);
                    }

                }
            }
        } else {
            LogUtils.e("liu_WriteCharacteristic 断开连接 1");
            // Failures are only logged until setup has completed (state 13). After that, a failed
            // control write goes to the handler listener and a failed OPERATION write goes to the
            // operation callback.
            if (this.connectService.state == 13)
                if (characteristic.getUuid().equals(BleConstants.CONTROL_UUID)) {
                    MtConnectionHandlerListener listener = this.connectService.peripheral.mMTConnectionHandler.getConnectionHandlerListener();
                    if (listener != null) {
                        LogUtils.e("liu_WriteCharacteristic 断开连接 2");
                        listener.onWriteData(false);
                    }
                } else if (characteristic.getUuid().equals(SlotUuids.OPERATION_UUID)) {
                    MTCOperationCallback callback = this.connectService.peripheral.mMTConnectionHandler.getOperationCallback();
                    if (callback != null) {
                        LogUtils.e("liu_WriteCharacteristic 断开连接 3");
                        callback.onOperation(false, null);
                    }
                }
        }
    }

    /**
     * The event is ignored.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    }

    /**
     * The state change is not handled on the Bluetooth thread. ConnectionStateTask is posted to
     * the handler 200 ms later with the same status, state and gatt.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        this.connectService.handler.postDelayed(new ConnectionStateTask(this, status, newState, gatt), 200L);
    }

    /**
     * The event is ignored.
     */
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
    }

    /**
     * The event is ignored.
     */
    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    }

    /**
     * Moves service-discovery handling onto the handler thread at once through
     * ServicesDiscoveredTask, keeping the status and gatt.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        LogUtils.e("ConnectService", "onServiceDiscover");
        this.connectService.handler.post(new ServicesDiscoveredTask(this, status, gatt));
    }
}
