/*
 * Decodes a device-information advertisement into battery, MAC hex and name, and forces the type
 * to FrameDeviceInfo. A connection read sets only the type.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * Device information: battery at byte 4, the MAC at bytes 5-10 and the name, ASCII, after it.
 */
public class DeviceInfoFrame extends MinewFrame {
	public String name;
	public int battery;
	private String mac;

	@Override
	public void updateValueWithData(String data) {
		super.updateValueWithData(data);
		setFrameType(FrameType.FrameDeviceInfo);
		byte[] bytes = Tools.hexStringToByte(data);
		battery = bytes[4] & 0xff;
		// Hex characters 10-22, in upper case and without separators, such as 0A0B0C0D0E0F.
		mac = data.substring(10, 22);
		// Decoded with the platform's default charset. A record of exactly 11 bytes gives an empty
		// name.
		name = new String(bytes, 11, bytes.length - 11);
	}

	@Override
	public void updateConnectionValue(byte[][] value) {
		super.updateConnectionValue(value);
		setFrameType(FrameType.FrameDeviceInfo);
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}
}
