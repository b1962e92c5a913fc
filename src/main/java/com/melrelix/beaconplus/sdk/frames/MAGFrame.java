/*
 * Decodes an advertisement into battery and three axis readings, each a fixed-point value built
 * from two bytes. updateValueWithData runs the superclass parse, sets the frame type, then calls
 * parseSensorData. updateConnectionValue fills only the inherited power and interval fields.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

public class MAGFrame extends MinewFrame {

	private int battery;

	private double xAxis;

	private double yAxis;

	private double zAxis;

	private void parseSensorData(String advertisement) {
		byte[] data = Tools.hexStringToByte(advertisement);
		battery = Integer.parseInt(advertisement.substring(8, 10), 16);
		// Each axis is a signed whole part plus the next byte as 1/256 fractions. Bytes 0x02 and
		// 0x80 give 2 + 128/256 = 2.5, and 0xFF, 0x40 give -1 + 0.25 = -0.75.
		xAxis = data[5] + (data[6] & 0xff) / (float) 256;
		yAxis = data[7] + (data[8] & 0xff) / (float) 256;
		zAxis = data[9] + (data[10] & 0xff) / (float) 256;

		// -128 in the integer part marks an invalid reading
		if ((int) xAxis == -128 || (int) yAxis == -128 || (int) zAxis == -128) {
			// All three axes are replaced together by Double.MIN_VALUE, the smallest positive
			// double. Callers must compare against that constant rather than test for zero or a
			// negative value.
			xAxis = Double.MIN_VALUE;
			yAxis = Double.MIN_VALUE;
			zAxis = Double.MIN_VALUE;
		}
	}

	@Override
	public void updateValueWithData(String data) {
		super.updateValueWithData(data);
		setFrameType(FrameType.FrameMAG);
		parseSensorData(data);
	}

	@Override
	public void updateConnectionValue(byte[][] value) {
		setFrameType(FrameType.FrameMAG);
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

	public void setBattery(int battery) {
		this.battery = battery;
	}

	public double getXAxis() {
		return xAxis;
	}

	public void setXAxis(float xAxis) {
		this.xAxis = xAxis;
	}

	public double getYAxis() {
		return yAxis;
	}

	public void setYAxis(float yAxis) {
		this.yAxis = yAxis;
	}

	public double getZAxis() {
		return zAxis;
	}

	public void setZAxis(float zAxis) {
		this.zAxis = zAxis;
	}

}
