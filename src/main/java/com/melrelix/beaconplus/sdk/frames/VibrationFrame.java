/*
 * Decodes a vibration-sensor advertisement from its hex string, with the battery at byte 4 and the
 * vibration state at byte 5. A connection read sets only the base slot values and the type.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

public class VibrationFrame extends MinewFrame {
	/**
	 * Battery
	 */
	private int battery;
	/**
	 * vibration state, 0 still
	 */
	private int status;

	@Override
	public void updateValueWithData(String data) {
		super.updateValueWithData(data);
		setFrameType(FrameType.FrameVibration);
		// Byte 4, unsigned 0-255.
		battery = Integer.parseInt(data.substring(8,10), 16);
		// Byte 5, unsigned 0-255.
		status = Integer.parseInt(data.substring(10,12), 16);
	}

	@Override
	public void updateConnectionValue(byte[][] value) {
		// Battery and status come only from advertisements, never from the slot.
		super.updateConnectionValue(value);
		setFrameType(FrameType.FrameVibration);
	}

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
