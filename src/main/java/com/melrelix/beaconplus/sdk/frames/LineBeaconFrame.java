/*
 * Parses a line-beacon advertisement hex string into hwid, tx power, authentication, timestamp and
 * battery level. updateValueWithData runs the superclass parse, sets the frame type and hands the
 * string to parseFrameData. The length checks there let a short string fill only the leading
 * fields and leave the rest at their previous values. updateConnectionValue fills only the
 * inherited power and interval fields.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.Arrays;

public class LineBeaconFrame extends MinewFrame {
	private String hwid;
	private int txPower;
	private String authentication;
	private int timesTamp;
	private String batteryLevel;

	/**
	 * Offsets are in hex characters, two per byte, and each field is read only when the string
	 * reaches its end. A 20-character string sets hwid and txPower but not authentication,
	 * timestamp or battery level.
	 */
	private void parseFrameData(String advertisement) {
		byte[] data = Tools.hexStringToByte(advertisement);

		if (advertisement.length() >= 16) {
			hwid = advertisement.substring(6, 16);
		}

		if (data.length > 8) {
			// Byte 8 is hex characters 16–17, read as a signed byte, so 0xC5 gives -59.
			txPower = data[8];
		}

		if (advertisement.length() >= 26) {
			authentication = advertisement.substring(18, 26);
		}

		if (advertisement.length() >= 30) {
			// Four hex characters form an unsigned 16-bit value: "012C" gives 300.
			timesTamp = Integer.valueOf(advertisement.substring(26, 30), 16);
		}

		if (advertisement.length() >= 32) {
			// batteryLevel stays as the raw two-character hex text, not a number.
			batteryLevel = advertisement.substring(30, 32);
		}

	}

	@Override
	public void updateValueWithData(String data) {
		super.updateValueWithData(data);
		setFrameType(FrameType.FrameLineBeacon);
		parseFrameData(data);
	}

	@Override
	public void updateConnectionValue(byte[][] value) {
		setFrameType(FrameType.FrameLineBeacon);
		byte[] byteRadioPower = value[0];
		byte[] byteAdvTxPower = value[1];
		byte[] byteInterval = value[2];
		byte[] byteOtherValue = value[3];
		radiotxPower = byteRadioPower[0];
		advtxPower = byteAdvTxPower[0];
		advInterval = Tools.toInt(byteInterval);
		Tools
				.bytesToHexString(Arrays.copyOfRange(byteOtherValue, 2, byteOtherValue.length));

	}

	public String getHwid() {
		return hwid;
	}

	public void setHwid(String hwid) {
		this.hwid = hwid;
	}

	public int getTxPower() {
		return txPower;
	}

	public void setTxPower(int txPower) {
		this.txPower = txPower;
	}

	public String getAuthentication() {
		return authentication;
	}

	public void setAuthentication(String authentication) {
		this.authentication = authentication;
	}

	public int getTimesTamp() {
		return timesTamp;
	}

	public void setTimesTamp(int timesTamp) {
		this.timesTamp = timesTamp;
	}

	public String getBatteryLevel() {
		return batteryLevel;
	}

	public void setBatteryLevel(String batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

}
