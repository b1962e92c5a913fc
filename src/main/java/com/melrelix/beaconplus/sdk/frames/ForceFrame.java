/*
 * Decodes a force-sensor advertisement from its hex string. Byte 4 is the battery, and bytes 5-6
 * are the force, read as one big-endian value, so chars "01F4" there give 500. A connection read
 * sets only the base slot values and the type.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

public class ForceFrame extends MinewFrame {
	/**
	 * Battery
	 */
	private int battery;
	/**
	 * force value
	 */
	private int force;

	@Override
	public void updateValueWithData(String data) {
		super.updateValueWithData(data);
		setFrameType(FrameType.FrameForceSensor);
		// Byte 4, unsigned 0-255.
		battery = Integer.parseInt(data.substring(8,10), 16);
		// Bytes 5-6 as one unsigned big-endian value, 0-65535.
		force = Integer.parseInt(data.substring(10,14), 16);
	}

	@Override
	public void updateConnectionValue(byte[][] value) {
		// Battery and force keep their earlier values here, or 0 if the frame was never parsed.
		super.updateConnectionValue(value);
		setFrameType(FrameType.FrameForceSensor);
	}

	public int getBattery() {
		return battery;
	}

	public void setBattery(int battery) {
		this.battery = battery;
	}

	public int getForce() {
		return force;
	}

	public void setForce(int force) {
		this.force = force;
	}

}
