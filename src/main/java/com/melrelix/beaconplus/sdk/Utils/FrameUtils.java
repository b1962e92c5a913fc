package com.melrelix.beaconplus.sdk.Utils;

import com.melrelix.beaconplus.sdk.enums.FrameType;

import org.json.JSONArray;
import org.json.JSONObject;

public class FrameUtils {
    /** 16-bit service UUIDs as they stand on air */
    public static final String EDDYSTONE_UUID = "AAFE";
    public static final String LINE_UUID = "6FFE";
    public static final String SENSOR_UUID = "E1FF";
    public static final String INFO_UUID = "E2FF";
    public static final String IBEACON_UUID = "F1FF";

    /**
     * The frame type of an advertisement: iBeacon by Apple's manufacturer prefix or by the F1FF
     * layout, AltBeacon by its BEAC code, otherwise by the service data's UUID and its frame-type
     * byte (byte 2). FrameNone when nothing matches.
     */
    public static FrameType getFrameType(byte[] scanRecord) {
        JSONObject adv = Tools.decodeAdvData(scanRecord);
        String manufacturerData = adv.optString("manufacturerData");
        String serviceData = adv.optString("serviceData");
        if (manufacturerData.startsWith("4C000215"))
            return FrameType.FrameiBeacon;
        if (manufacturerData.length() >= 8 && manufacturerData.substring(4, 8).equals("BEAC"))
            return FrameType.FrameAltBeacon;
        JSONArray uuids = adv.optJSONArray("serviceUUIDs");
        for (int i = 0; uuids != null && i < uuids.length(); i++) {
            if (IBEACON_UUID.equals(uuids.optString(i)) && serviceData.length() == 44)
                return FrameType.FrameiBeacon;
        }
        if (serviceData.length() < 6)
            return FrameType.FrameNone;
        String uuid = serviceData.substring(0, 4);
        int typeByte = Integer.parseInt(serviceData.substring(4, 6), 16);
        if (uuid.equals(INFO_UUID))
            return FrameType.FrameInfo;
        if (uuid.equals(LINE_UUID))
            return FrameType.FrameLineBeacon;
        if (uuid.equals(EDDYSTONE_UUID)) {
            FrameType type = FrameType.valueOf(typeByte);
            return type == FrameType.FrameUID || type == FrameType.FrameURL || type == FrameType.FrameTLM ? type : FrameType.FrameNone;
        }
        if (uuid.equals(SENSOR_UUID))
            return FrameType.valueOf(typeByte);
        return FrameType.FrameNone;
    }

    /**
     * The frame type of a slot's data on a connection: its byte 0. An empty slot is FrameNone.
     */
    public static FrameType getConnectedFrameType(byte[] slotData) {
        if (slotData == null || slotData.length == 0)
            return FrameType.FrameNone;
        return FrameType.valueOf(slotData[0]);
    }

    /**
     * @return true for 10 bytes of hex
     */
    public static boolean checkNamespaceId(String namespaceId) {
        return namespaceId.matches("[0-9A-Fa-f]{20}");
    }

    /**
     * @return true for 6 bytes of hex
     */
    public static boolean checkInstanceId(String instanceId) {
        return instanceId.matches("[0-9A-Fa-f]{12}");
    }
}
