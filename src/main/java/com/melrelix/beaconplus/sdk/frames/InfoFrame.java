package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * The device's info frame: battery voltage in mV at bytes 2-3 and the MAC at bytes 4-9; its name
 * is the advertisement's local name.
 */
public class InfoFrame extends MinewFrame {
	private String name;
	private int batteryVoltage;
	private String mac;

	@Override
	public void updateValueWithData(String data) {
		super.updateValueWithData(data);
		setFrameType(FrameType.FrameInfo);
		batteryVoltage = Integer.parseInt(data.substring(4, 8), 16);
		mac = data.substring(8, 20);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getBatteryVoltage() {
		return batteryVoltage;
	}

	public void setBatteryVoltage(int batteryVoltage) {
		this.batteryVoltage = batteryVoltage;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}
}
