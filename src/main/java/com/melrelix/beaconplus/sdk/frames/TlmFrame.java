/*
 * Decodes an Eddystone-TLM hex string at fixed offsets, after the two service bytes, the frame
 * type and the version. A connection read sets only the base slot values and the type.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * Eddystone-TLM, unencrypted: version, battery voltage (mV), temperature (8.8), advertising count
 * and time since power-on (0.1 s).
 */
public class TlmFrame extends MinewFrame {
	private int batteryVol;
	private double temperature;
	private long advCount;
	private long secCount;

	@Override
	public void updateValueWithData(String data) {
		super.updateValueWithData(data);
		setFrameType(FrameType.FrameTLM);
		byte[] bytes = Tools.hexStringToByte(data);
		// Bytes 4-5 hold the battery voltage in mV; for example, 0BB8 gives 3000.
		batteryVol = Integer.parseInt(data.substring(8, 12), 16);
		// Bytes 6-7 are signed 8.8, so 0x19,0x80 gives 25 + 128/256 = 25.5.
		temperature = bytes[6] + (bytes[7] & 0xff) / 256.0;
		// Bytes 8-11 and 12-15 are parsed as long, so the full unsigned 32-bit range, up to
		// 4294967295, fits without turning negative.
		advCount = Long.parseLong(data.substring(16, 24), 16);
		secCount = Long.parseLong(data.substring(24, 32), 16);
	}

	@Override
	public void updateConnectionValue(byte[][] value) {
		super.updateConnectionValue(value);
		setFrameType(FrameType.FrameTLM);
	}

	public int getBatteryVol() {
		return batteryVol;
	}

	public void setBatteryVol(int batteryVol) {
		this.batteryVol = batteryVol;
	}

	public double getTemperature() {
		return temperature;
	}

	public void setTemperature(double temperature) {
		this.temperature = temperature;
	}

	public long getAdvCount() {
		return advCount;
	}

	public void setAdvCount(long advCount) {
		this.advCount = advCount;
	}

	public long getSecCount() {
		return secCount;
	}

	public void setSecCount(long secCount) {
		this.secCount = secCount;
	}
}
