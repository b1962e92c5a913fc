/*
 * Line-beacon frame built from a table of byte arrays: updateConnectionValue sets the frame type
 * and copies radio power, advertised power and interval into the inherited fields. getMap exposes
 * the hwid, vendor key and lot key, and those three fields change only through their setters.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class LineBeaconConnFrame extends MinewFrame {

	
	private String hwid;
	private String vendorKey;
	private String lotKey;

	
	
	
	
	@Override
	public void updateConnectionValue(byte[][] value) {
		// value must hold at least four arrays, because indexes 0 to 3 are read. A shorter table
		// throws ArrayIndexOutOfBoundsException.
		setFrameType(FrameType.FrameLineBeacon);
		byte[] byteRadioPower = value[0];
		byte[] byteAdvTxPower = value[1];
		byte[] byteInterval = value[2];
		byte[] byteOtherValue = value[3];
		radiotxPower = byteRadioPower[0];
		advtxPower = byteAdvTxPower[0];
		advInterval = Tools.toInt(byteInterval);
		Tools
				.bytesToHexString(Arrays.copyOfRange(byteOtherValue, 2, byteOtherValue.length));
	}

	@Override
	public HashMap<String, String> getMap() {
		// LinkedHashMap keeps keys in insertion order, so callers listing the map see Hwid,
		// Vendor_Key, Lot_Key. Unset fields are stored as null values.
		HashMap<String, String> map = new LinkedHashMap<String, String>();
		map.put("Hwid", hwid);
		map.put("Vendor_Key", vendorKey);
		map.put("Lot_Key", lotKey);
		
		return map;
	}
	
	
	
	


	public String getHwid() {
		return hwid;
	}

	public void setHwid(String hwid) {
		this.hwid = hwid;
	}

	
	public String getVendorKey() {
		return vendorKey;
	}

	
	public void setVendorKey(String vendorKey) {
		this.vendorKey = vendorKey;
	}

	public String getLotKey() {
		return lotKey;
	}

	public void setLotKey(String lotKey) {
		this.lotKey = lotKey;
	}

}
