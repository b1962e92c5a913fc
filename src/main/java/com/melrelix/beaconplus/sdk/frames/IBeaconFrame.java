/*
 * Fills UUID, major, minor and tx power from either advertised layout, or UUID, major and minor
 * from a connection slot's data row. Two frames count as the same beacon when UUID, major and
 * minor all match, and getMap shows just those three values.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * iBeacon, from Apple's manufacturer data (4C000215, UUID, major, minor, tx power) or from the
 * 22-byte F1FF service data (UUID, one byte each of major, minor and tx power, then battery).
 */
public class IBeaconFrame extends MinewFrame {
	/**
	 * proximity UUID, 32 hex characters
	 */
	private String uuid = "";
	private int major;
	private int minor;
	private int txPower;

	@Override
	public void updateValueWithData(String data) {
		super.updateValueWithData(data);
		setFrameType(FrameType.FrameiBeacon);
		byte[] bytes = Tools.hexStringToByte(data);
		// The prefix picks the layout. With the prefix, the UUID is bytes 4-19, major and minor
		// are 16-bit values at bytes 20-23, and tx power is byte 24. Without it, the UUID is bytes
		// 2-17 and major and minor are one unsigned byte each.
		if (data.startsWith("4C000215")) {
			uuid = data.substring(8, 40);
			major = Integer.parseInt(data.substring(40, 44), 16);
			minor = Integer.parseInt(data.substring(44, 48), 16);
			txPower = bytes[24];
		} else {
			uuid = data.substring(4, 36);
			major = bytes[18] & 0xff;
			minor = bytes[19] & 0xff;
			// The byte is signed, so 0xC5 gives -59.
			txPower = bytes[20];
		}
	}

	@Override
	public void updateConnectionValue(byte[][] value) {
		super.updateConnectionValue(value);
		setFrameType(FrameType.FrameiBeacon);
		// slot data: type, tx power, UUID, major, minor
		String frameValue = Tools.bytesToHexString(Arrays.copyOfRange(value[3], 2, value[3].length));
		uuid = frameValue.substring(0, 32);
		major = Integer.parseInt(frameValue.substring(32, 36), 16);
		minor = Integer.parseInt(frameValue.substring(36, 40), 16);
	}

	@Override
	public boolean isaSameFrame(MinewFrame frame) {
		// Types are compared first, and the cast then takes any frame of type FrameiBeacon to be
		// an IBeaconFrame.
		if (frame.getFrameType() != getFrameType())
			return false;
		IBeaconFrame other = (IBeaconFrame) frame;
		return uuid.equals(other.uuid) && major == other.major && minor == other.minor;
	}

	@Override
	public HashMap<String, String> getMap() {
		// A LinkedHashMap keeps the keys in insertion order, so UUID, Major and Minor always show
		// in that order.
		HashMap<String, String> map = new LinkedHashMap<String, String>();
		map.put("UUID", uuid);
		map.put("Major", String.valueOf(major));
		map.put("Minor", String.valueOf(minor));
		return map;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public int getMajor() {
		return major;
	}

	public void setMajor(int major) {
		this.major = major;
	}

	public int getMinor() {
		return minor;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}

	public int getTxPower() {
		return txPower;
	}

	public void setTxPower(int txPower) {
		this.txPower = txPower;
	}
}
