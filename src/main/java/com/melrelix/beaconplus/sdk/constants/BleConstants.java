package com.melrelix.beaconplus.sdk.constants;

import java.util.UUID;

public class BleConstants {
    /** Device Information service and its characteristics */
    public static final UUID SYS_INFO_SERVICE_UUID = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");
    public static final UUID MANUFACTURER_UUID = UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB");
    public static final UUID MODEL_UUID = UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB");
    public static final UUID MAC_ADDRESS_UUID = UUID.fromString("00002A23-0000-1000-8000-00805F9B34FB");
    public static final UUID HARDWARE_UUID = UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB");
    public static final UUID FIRMWARE_UUID = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");
    public static final UUID SOFTWARE_UUID = UUID.fromString("00002A28-0000-1000-8000-00805F9B34FB");

    /** the configuration service: the control characteristic, the command channel and the slots */
    public static final UUID CONFIG_SERVICE_UUID = UUID.fromString("0000EEE0-0000-1000-8000-00805F9B34FB");
    public static final UUID CONTROL_UUID = UUID.fromString("0000EEE1-0000-1000-8000-00805F9B34FB");
    /** the control characteristic under the name the connection setup reads it by */
    public static final UUID CONFIG_CHARACTERISTIC_UUID = CONTROL_UUID;
    public static final UUID CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    public static final UUID COMMAND_UUID = UUID.fromString("0000EEE2-0000-1000-8000-00805F9B34FB");

    public static final String KEY_MANUFACTURER = "manufacturer";
    public static final String KEY_MODEL = "model";
    public static final String KEY_MAC_ADDRESS = "macAddress";
    public static final String KEY_HARDWARE = "hardware";
    public static final String KEY_FIRMWARE = "firmware";
    public static final String KEY_SOFTWARE = "software";

    /** the software string of devices that take their commands on COMMAND_UUID */
    public static final String COMMAND_SOFTWARE = "CMD-SOFTWARE";

    /** keys of the control read: firmware up to 0.9.7, and every later one */
    public static final byte[] AES_KEY_BASE = "BeaconPlusBase01".getBytes();
    public static final byte[] AES_KEY = "BeaconPlusCtrl02".getBytes();
    /** the key of the control read, chosen by the firmware read */
    public static byte[] aesKey = AES_KEY;
}
