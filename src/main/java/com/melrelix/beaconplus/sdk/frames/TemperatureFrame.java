/*
 * Decodes a temperature-sensor advertisement: the hex string becomes bytes, byte 4 is the battery
 * and bytes 5-6 are a signed 8.8 temperature. A connection read sets only the base slot values and
 * the type.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

public class TemperatureFrame extends MinewFrame {
	private int battery;
	/**
	 * degrees Celsius
	 */
	private double temperature;

	@Override
	public void updateValueWithData(String data) {
		super.updateValueWithData(data);
		setFrameType(FrameType.FrameTempSensor);
		// Bytes are indexed from the start of the frame, so byte n is chars 2n to 2n+2.
		byte[] bytes = Tools.hexStringToByte(data);
		// Byte 4, unsigned 0-255.
		battery = bytes[4] & 0xff;
		// Bytes 5-6 as signed 8.8 fixed point, e.g. 0x19,0x80 gives 25.5.
		temperature = bytes[5] + (bytes[6] & 0xff) / 256.0;
	}

	@Override
	public void updateConnectionValue(byte[][] value) {
		super.updateConnectionValue(value);
		// Battery and temperature are not read from the slot and keep their earlier values.
		setFrameType(FrameType.FrameTempSensor);
	}

	public int getBattery() {
		return battery;
	}

	public void setBattery(int battery) {
		this.battery = battery;
	}

	public double getTemperature() {
		return temperature;
	}

	public void setTemperature(double temperature) {
		this.temperature = temperature;
	}
}
