/*
 * Reads battery and a one-byte TVOC value from an advertisement hex string and logs the value
 * through LogUtils. updateConnectionValue fills the inherited radio power, advertised power and
 * interval from the first three byte arrays. Both update methods call the superclass first.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

public class TvocFrame extends MinewFrame {
	/**
	 * Battery
	 */
	private int battery;
	/**
	 * TVOC value
	 */
	private int value;

	@Override
	public boolean isaSameFrame(MinewFrame frame) {
		return super.isaSameFrame(frame);
	}

	@Override
	public void updateValueWithData(String data) {
		super.updateValueWithData(data);
		setFrameType(FrameType.FrameTVOCSensor);
		battery = Integer.parseInt(data.substring(8,10), 16);
		// Only one byte, hex characters 10–11, so value ranges from 0 to 255: "FA" gives 250.
		value = Integer.parseInt(data.substring(10,12), 16);
		LogUtils.e("Frame_tag","value=="+value);
	}


	@Override
	public void updateConnectionValue(byte[][] value) {
		super.updateConnectionValue(value);
		setFrameType(FrameType.FrameTVOCSensor);
		byte[] byteRadioPower = value[0];
		byte[] byteAdvTxPower = value[1];
		byte[] byteInterval = value[2];
		radiotxPower = byteRadioPower[0];
		advtxPower = byteAdvTxPower[0];
		advInterval = Tools.toInt(byteInterval);
	}

	public int getBattery() {
		return battery;
	}
	/**
	 * 
	 * @param battery
	 */
	public void setBattery(int battery) {
		this.battery = battery;
	}
	/**
	 * TVOC value
	 */
	public int getValue() {
		return value;
	}
	/**
	 * TVOC value
	 * @param value
	 */
	public void setValue(int value) {
		this.value = value;
	}

	
	

}
