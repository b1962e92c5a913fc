/*
 * Holds battery and a light reading from a photoresistor advertisement, parsed from hex characters
 * 8–13. updateConnectionValue instead fills the inherited power and interval fields from a
 * byte-array table. Both paths call the superclass before setting the frame type.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

public class PhotosensitiveFrame extends MinewFrame {
	private int battery;
	private int lumens;

	@Override
	public boolean isaSameFrame(MinewFrame frame) {
		return super.isaSameFrame(frame);
	}

	@Override
	public void updateValueWithData(String data) {
		super.updateValueWithData(data);
		setFrameType(FrameType.FramePhotoresistance);
		battery = Integer.parseInt(data.substring(8,10), 16);
		// Two bytes, high byte first, so lumens ranges from 0 to 65535: "01F4" gives 500.
		lumens = Integer.parseInt(data.substring(10,14), 16);
	}


	@Override
	public void updateConnectionValue(byte[][] value) {
		super.updateConnectionValue(value);
		setFrameType(FrameType.FramePhotoresistance);
		byte[] byteRadioPower = value[0];
		byte[] byteAdvTxPower = value[1];
		byte[] byteInterval = value[2];
		radiotxPower = byteRadioPower[0];
		advtxPower = byteAdvTxPower[0];
		advInterval = Tools.toInt(byteInterval);
	}

	/**
	 * get battery
	 */
	public int getBattery() {
		return battery;
	}

	public void setBattery(int battery) {
		this.battery = battery;
	}

	/**
	 * 光照强度
	 */
	public int getLumens() {
		return lumens;
	}

	public void setLumens(int lumens) {
		this.lumens = lumens;
	}

}
