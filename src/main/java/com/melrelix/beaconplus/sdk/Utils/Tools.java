package com.melrelix.beaconplus.sdk.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tools {

    /**
     * @return upper-case hex, two characters a byte; "" for null
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        if (bytes == null)
            return "";
        for (byte b : bytes) {
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    public static byte[] hexStringToByte(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * @return the bytes as one unsigned big-endian number, 0 for null or none
     */
    public static int toInt(byte[] bytes) {
        int value = 0;
        if (bytes == null)
            return 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * @return four bytes, big-endian
     */
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * @return four big-endian bytes as a signed int
     */
    public static int bytesToInt(byte[] bytes) {
        return toInt(bytes);
    }

    /**
     * A control frame: byte 0 reserved, byte 1 the length of the command byte and the data, byte 2
     * the command id, then the data.
     */
    public static byte[] getWriteData(byte command, byte[] data) {
        byte[] frame = new byte[3 + data.length];
        frame[1] = (byte) (data.length + 1);
        frame[2] = command;
        System.arraycopy(data, 0, frame, 3, data.length);
        return frame;
    }

    /**
     * Reads the AD structures of a scan record: serviceData (the 16-bit UUID first, as on air),
     * localName, manufacturerData (the company id first) and serviceUUIDs (16-bit UUIDs as on
     * air, such as "F1FF"). Hex is upper case; a field the record lacks is left out.
     */
    public static JSONObject decodeAdvData(byte[] advData) {
        JSONObject adv = new JSONObject();
        JSONArray uuids = new JSONArray();
        int index = 0;
        try {
            while (advData != null && index + 1 < advData.length) {
                int length = advData[index] & 0xFF;
                if (length == 0 || index + 1 + length > advData.length)
                    break;
                int type = advData[index + 1] & 0xFF;
                byte[] value = new byte[length - 1];
                System.arraycopy(advData, index + 2, value, 0, value.length);
                String hex = bytesToHexString(value);
                switch (type) {
                    case 0x02:
                    case 0x03:
                        for (int i = 0; i + 4 <= hex.length(); i += 4) {
                            uuids.put(hex.substring(i, i + 4));
                        }
                        break;
                    case 0x08:
                    case 0x09:
                        adv.put("localName", new String(value, "UTF-8"));
                        break;
                    case 0x16:
                        adv.put("serviceData", hex);
                        break;
                    case 0xFF:
                        adv.put("manufacturerData", hex);
                        break;
                    default:
                        break;
                }
                index += length + 1;
            }
            if (uuids.length() > 0)
                adv.put("serviceUUIDs", uuids);
        } catch (JSONException | java.io.UnsupportedEncodingException e) {
            LogUtils.e("Tools", "decodeAdvData " + e);
        }
        return adv;
    }
}
