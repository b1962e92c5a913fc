/*
 * Decodes an accelerometer advertisement into a battery level and three axis readings after the
 * base class has parsed it, then forces the type to FrameAccSensor. A connection read sets only
 * the type.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * Accelerometer frame, each axis in g.
 */
public class AccFrame extends MinewFrame {
	private int battery;
	private double xAxis;
	private double yAxis;
	private double zAxis;

	@Override
	public void updateValueWithData(String data) {
		super.updateValueWithData(data);
		setFrameType(FrameType.FrameAccSensor);
		// Working on bytes keeps the sign of each axis's integer byte; the fraction byte is masked
		// so it adds 0 to 255/256.
		byte[] bytes = Tools.hexStringToByte(data);
		// Byte 4, unsigned 0-255.
		battery = bytes[4] & 0xff;
		// Bytes 5-10, each axis signed 8.8 fixed point, e.g. 0xFF,0x80 gives -0.5.
		xAxis = bytes[5] + (bytes[6] & 0xff) / 256.0;
		// y uses bytes 7-8 and z bytes 9-10. A record shorter than 11 bytes throws
		// ArrayIndexOutOfBoundsException.
		yAxis = bytes[7] + (bytes[8] & 0xff) / 256.0;
		zAxis = bytes[9] + (bytes[10] & 0xff) / 256.0;
	}

	@Override
	public void updateConnectionValue(byte[][] value) {
		super.updateConnectionValue(value);
		setFrameType(FrameType.FrameAccSensor);
	}

	public int getBattery() {
		return battery;
	}

	public void setBattery(int battery) {
		this.battery = battery;
	}

	public double getXAxis() {
		return xAxis;
	}

	public void setXAxis(double xAxis) {
		this.xAxis = xAxis;
	}

	public double getYAxis() {
		return yAxis;
	}

	public void setYAxis(double yAxis) {
		this.yAxis = yAxis;
	}

	public double getZAxis() {
		return zAxis;
	}

	public void setZAxis(double zAxis) {
		this.zAxis = zAxis;
	}
}
