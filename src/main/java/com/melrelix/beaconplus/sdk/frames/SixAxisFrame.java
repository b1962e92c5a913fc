/*
 * Decodes an advertisement into two groups of three axis readings: the a-group from bytes 4–9 and
 * the d-group from bytes 10–15. Each reading is a signed whole byte plus a 1/256 fraction byte.
 * updateValueWithData runs the superclass parse, sets the frame type, then calls parseAxisData,
 * while updateConnectionValue fills only the inherited power and interval fields. Each group is
 * checked for the -128 marker on its own, so one group can be cleared while the other keeps its
 * values.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

public class SixAxisFrame extends MinewFrame {

	private double aXAxis;

	private double aYAxis;
	
	private double aZAxis;
	
	private double dXAxis;

	private double dYAxis;
	
	private double dZAxis;

	private void parseAxisData(String advertisement) {
		byte[] data = Tools.hexStringToByte(advertisement);

		// data[4] is signed and data[5] is masked to 0–255 before dividing by 256, so 0xFE with
		// 0xC0 gives -2 + 0.75 = -1.25. data needs at least 16 bytes, or indexing throws
		// ArrayIndexOutOfBoundsException.
		aXAxis = data[4] + (data[5] & 0xff) / (float)256;
		aYAxis = data[6] + (data[7] & 0xff) / (float)256;
		aZAxis = data[8] + (data[9] & 0xff) / (float)256;

		// -128 in the integer part marks an invalid reading
		if ((int)aXAxis == -128 || (int)aYAxis == -128 || (int)aZAxis == -128) {
			// Double.MIN_VALUE is the smallest positive double, not a negative sentinel, and all
			// three a-axes are set to it together.
			aXAxis = Double.MIN_VALUE;
			aYAxis = Double.MIN_VALUE;
			aZAxis = Double.MIN_VALUE;
		}
		dXAxis = data[10] + (data[11] & 0xff) / (float)256;
		dYAxis = data[12] + (data[13] & 0xff) / (float)256;
		dZAxis = data[14] + (data[15] & 0xff) / (float)256;

		// Same marker check as for the a-group, applied only to the d-axes.
		if ((int) dXAxis == -128 || (int) dYAxis == -128 || (int) dZAxis == -128) {
			dXAxis = Double.MIN_VALUE;
			dYAxis = Double.MIN_VALUE;
			dZAxis = Double.MIN_VALUE;
		}
	}
	
	@Override
	public void updateValueWithData(String data) {
		super.updateValueWithData(data);
		setFrameType(FrameType.FrameSixAxis);
		parseAxisData(data);
	}

	@Override
	public void updateConnectionValue(byte[][] value) {
		setFrameType(FrameType.FrameSixAxis);
		byte[] byteRadioPower = value[0];
		byte[] byteAdvTxPower = value[1];
		byte[] byteInterval = value[2];
		radiotxPower = byteRadioPower[0];
		advtxPower = byteAdvTxPower[0];
		advInterval = Tools.toInt(byteInterval);

	}

	public double getA_XAxis() {
		return aXAxis;
	}

	public void setA_XAxis(double a_XAxis) {
		aXAxis = a_XAxis;
	}

	public double getA_YAxis() {
		return aYAxis;
	}

	public void setA_YAxis(double a_YAxis) {
		aYAxis = a_YAxis;
	}

	public double getA_ZAxis() {
		return aZAxis;
	}

	public void setA_ZAxis(double a_ZAxis) {
		aZAxis = a_ZAxis;
	}	
	
	public double getD_XAxis() {
		return dXAxis;
	}

	public void setD_XAxis(double d_XAxis) {
		dXAxis = d_XAxis;
	}

	public double getD_YAxis() {
		return dYAxis;
	}

	public void setD_YAxis(double d_YAxis) {
		dYAxis = d_YAxis;
	}

	public double getD_ZAxis() {
		return dZAxis;
	}

	public void setD_ZAxis(double d_ZAxis) {
		dZAxis = d_ZAxis;
	}

}
