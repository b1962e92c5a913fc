/*
 * Decodes AltBeacon manufacturer-data hex into beacon id, reference power and battery, then forces
 * the type to FrameAltBeacon. Two frames count as the same when both their type and their beacon
 * id match.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * AltBeacon manufacturer data: company id, BEAC, 20-byte beacon id, reference RSSI, and the
 * manufacturer's byte, which carries the battery.
 */
public class AltBeaconFrame extends MinewFrame {
	/**
	 * beacon id, 40 hex characters
	 */
	private String beaconId = "";
	private int txPower;
	private int battery;

	@Override
	public void updateValueWithData(String data) {
		super.updateValueWithData(data);
		setFrameType(FrameType.FrameAltBeacon);
		byte[] bytes = Tools.hexStringToByte(data);
		// Hex characters 8-48 are bytes 4-23, after the two-byte company id and the two BEAC
		// bytes.
		beaconId = data.substring(8, 48);
		// Signed, so a byte of 0xC5 reads as -59.
		txPower = bytes[24];
		battery = bytes[25] & 0xff;
	}

	@Override
	public void updateConnectionValue(byte[][] value) {
		super.updateConnectionValue(value);
		setFrameType(FrameType.FrameAltBeacon);
	}

	@Override
	public boolean isaSameFrame(MinewFrame frame) {
		return frame.getFrameType() == getFrameType() && beaconId.equals(((AltBeaconFrame) frame).beaconId);
	}

	public String getBeaconId() {
		return beaconId;
	}

	public void setBeaconId(String beaconId) {
		this.beaconId = beaconId;
	}

	public int getTxPower() {
		return txPower;
	}

	public void setTxPower(int txPower) {
		this.txPower = txPower;
	}

	public int getBattery() {
		return battery;
	}

	public void setBattery(int battery) {
		this.battery = battery;
	}
}
