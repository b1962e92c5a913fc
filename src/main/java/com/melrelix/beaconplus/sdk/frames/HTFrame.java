/*
 * Decodes a temperature and humidity advertisement by turning the hex string into bytes: byte 4 is
 * the battery, followed by two signed 8.8 pairs. A connection read sets only the base slot values
 * and the type.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * Temperature and humidity sensor frame.
 */
public class HTFrame extends MinewFrame {
	private int battery;
	/**
	 * degrees Celsius
	 */
	private double temperature;
	/**
	 * relative humidity in percent
	 */
	private double humidity;

	@Override
	public void updateValueWithData(String data) {
		super.updateValueWithData(data);
		setFrameType(FrameType.FrameHTSensor);
		// Byte n of the frame is chars 2n to 2n+2 of the hex string.
		byte[] bytes = Tools.hexStringToByte(data);
		// Byte 4, unsigned 0-255.
		battery = bytes[4] & 0xff;
		// Bytes 5-6 and 7-8, each signed 8.8 fixed point.
		temperature = bytes[5] + (bytes[6] & 0xff) / 256.0;
		// The whole part is signed and the fraction unsigned. For example, 0xFF,0x80 gives -1 +
		// 128/256 = -0.5, and 0x32,0x40 gives 50.25.
		humidity = bytes[7] + (bytes[8] & 0xff) / 256.0;
	}

	@Override
	public void updateConnectionValue(byte[][] value) {
		super.updateConnectionValue(value);
		setFrameType(FrameType.FrameHTSensor);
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

	public double getHumidity() {
		return humidity;
	}

	public void setHumidity(double humidity) {
		this.humidity = humidity;
	}
}
