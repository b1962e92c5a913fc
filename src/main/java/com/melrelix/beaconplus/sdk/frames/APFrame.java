/*
 * Decodes an air-pressure sensor advertisement's hex into battery and pressure after the base
 * class has parsed it, then forces the frame type to FrameAP. On a connection only the type is
 * set.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

public class APFrame extends MinewFrame {
	/**
	 * Battery
	 */
	private int battery;
	/**
	 * air pressure in Pa
	 */
	private int pressure;

	/**
	 * data holds two hex characters a byte, so characters 8-10 are byte 4. Example: pressure hex
	 * 00018A88 gives 101000 Pa.
	 */
	@Override
	public void updateValueWithData(String data) {
		super.updateValueWithData(data);
		setFrameType(FrameType.FrameAP);
		// Byte 4, unsigned 0-255.
		battery = Integer.parseInt(data.substring(8,10), 16);
		// Bytes 5-8 as one unsigned big-endian value.
		pressure = Long.valueOf(data.substring(10,18), 16).intValue();
	}

	@Override
	public void updateConnectionValue(byte[][] value) {
		// A connection read leaves battery and pressure at whatever the last advertisement set.
		super.updateConnectionValue(value);
		setFrameType(FrameType.FrameAP);
	}

	public int getBattery() {
		return battery;
	}

	public void setBattery(int battery) {
		this.battery = battery;
	}

	public int getPressure() {
		return pressure;
	}

	public void setPressure(int pressure) {
		this.pressure = pressure;
	}

}
