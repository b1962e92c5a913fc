/*
 * Decodes a light-sensor advertisement from its hex string, with the battery at byte 4 and the
 * light level at byte 5; for example, chars "64" at byte 4 give 100. A connection read sets only
 * the base slot values and the type.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

public class LightFrame extends MinewFrame {
	/**
	 * Battery
	 */
	private int battery;
	/**
	 * light level
	 */
	private int lightLevel;

	@Override
	public void updateValueWithData(String data) {
		super.updateValueWithData(data);
		setFrameType(FrameType.FrameLightSensor);
		// Byte 4, unsigned 0-255.
		battery = Integer.parseInt(data.substring(8,10), 16);
		// Byte 5, unsigned 0-255.
		lightLevel = Integer.parseInt(data.substring(10,12), 16);
	}

	@Override
	public void updateConnectionValue(byte[][] value) {
		super.updateConnectionValue(value);
		// Battery and light level are not read from the slot.
		setFrameType(FrameType.FrameLightSensor);
	}

	public int getBattery() {
		return battery;
	}

	public void setBattery(int battery) {
		this.battery = battery;
	}

	public int getLightLevel() {
		return lightLevel;
	}

	public void setLightLevel(int lightLevel) {
		this.lightLevel = lightLevel;
	}

}
