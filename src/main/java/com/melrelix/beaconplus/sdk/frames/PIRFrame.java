/*
 * Reads battery and a 16-bit PIR value from an advertisement hex string and logs the value.
 * updateConnectionValue fills the inherited radio power, advertised power and interval from the
 * first three byte arrays. Both update methods call the superclass first, then set the frame type.
 */
package com.melrelix.beaconplus.sdk.frames;

import android.util.Log;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

public class PIRFrame extends MinewFrame {
	/**
	 * Battery
	 */
	private int battery;
	/**
	 * PIR 状态
	 */
	private int pirData;

	@Override
	public boolean isaSameFrame(MinewFrame frame) {
		return super.isaSameFrame(frame);
	}

	@Override
	public void updateValueWithData(String data) {
		super.updateValueWithData(data);
		setFrameType(FrameType.FramePIRSensor);
		battery = Integer.parseInt(data.substring(8,10), 16);
		// Characters 10–13 are two bytes taken high byte first: "0001" gives 1 and "0100" gives
		// 256.
		this.pirData = Integer.parseInt(data.substring(10,14), 16);
		// Logs at error level through android.util.Log on every parsed advertisement.
		Log.e("Frame_tag","value=="+pirData);
	}


	@Override
	public void updateConnectionValue(byte[][] value) {
		super.updateConnectionValue(value);
		setFrameType(FrameType.FramePIRSensor);
		byte[] byteRadioPower = value[0];
		byte[] byteAdvTxPower = value[1];
		byte[] byteInterval = value[2];
		radiotxPower = byteRadioPower[0];
		advtxPower = byteAdvTxPower[0];
		advInterval = Tools.toInt(byteInterval);
	}
	/**
	 *获取电池电量
	 */
	public int getBattery() {
		return battery;
	}
	/**
	 * 设置电池电量
	 * @param battery
	 */
	public void setBattery(int battery) {
		this.battery = battery;
	}

	public int getPirData() {
		return pirData;
	}

	public void setPirData(int pirData) {
		this.pirData = pirData;
	}

	
	

}
