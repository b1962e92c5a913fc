/*
 * Holds the battery and alarm status from a leakage sensor's advertisement, parsed from a hex
 * string by updateValueWithData. updateConnectionValue instead fills the inherited radio power,
 * advertised power and interval fields from a table of byte arrays. Both paths call the superclass
 * first and then set the frame type.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

public class LeakageFrame extends MinewFrame {
	/**
	 * Battery
	 */
	private int battery;
	/**
	 * 报警状态
	 */
	private int status;

	@Override
	public boolean isaSameFrame(MinewFrame frame) {
		return super.isaSameFrame(frame);
	}

	@Override
	public void updateValueWithData(String data) {
		super.updateValueWithData(data);
		setFrameType(FrameType.FrameLeakage);
		// Offsets count hex characters, two per byte. If characters 8 to 11 read "6401", battery
		// is 0x64 = 100 and status is 0x01 = 1. A string shorter than 12 characters throws
		// StringIndexOutOfBoundsException.
		battery = Integer.parseInt(data.substring(8,10), 16);
		status = Integer.parseInt(data.substring(10,12), 16);
	}

	@Override
	public void updateConnectionValue(byte[][] value) {
		super.updateConnectionValue(value);
		setFrameType(FrameType.FrameLeakage);
		byte[] byteRadioPower = value[0];
		byte[] byteAdvTxPower = value[1];
		byte[] byteInterval = value[2];
		// Only the first byte of each power array is used, and it is taken as a signed value.
		radiotxPower = byteRadioPower[0];
		advtxPower = byteAdvTxPower[0];
		advInterval = Tools.toInt(byteInterval);
	}
	/**
	 * reading battery 
	 */
	public int getBattery() {
		return battery;
	}

	public void setBattery(int battery) {
		this.battery = battery;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	
	
}
