/*
 * Holds an identifier frame made of a 10-byte namespace and a 6-byte instance, both kept as hex
 * strings. updateValueWithData fills them and tx power from an advertisement string.
 * updateConnectionValue fills them from the fourth byte array after skipping two bytes, alongside
 * the inherited power and interval fields. isaSameFrame compares the two IDs, and checkWriteData
 * rejects empty IDs before passing them to the FrameUtils validators.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class UidFrame extends MinewFrame {

	private int txPower;
	/**
	 * Both IDs start as an empty string, so isaSameFrame and getMap work before any update without
	 * a null receiver.
	 */
	private String namespaceId = "";
	private String instanceId = "";

	public int getTxPower() {
		return txPower;
	}

	public void setTxPower(int txPower) {
		this.txPower = txPower;
	}

	/**
	 * get namespaceId
	 *
	 * @return hex string, two characters per byte, so this
	 *         namespace.length = 20
	 */
	public String getNamespaceId() {
		return namespaceId;
	}

	public void setNamespaceId(String namespaceId) {
		this.namespaceId = namespaceId;
	}

	/**
	 * get instanceId
	 *
	 * @return hex string, two characters per byte, so this
	 *         instance.length = 12
	 */
	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	@Override
	public HashMap<String, String> getMap() {
		HashMap<String, String> map = new LinkedHashMap<String, String>();
		map.put("NameSpace ID", namespaceId);
		map.put("Instance ID", instanceId);
		return map;
	}

	@Override
	public boolean isaSameFrame(MinewFrame frame) {
		if (frame.getFrameType() == getFrameType()) {
			// The cast relies on every frame of this frame type being a UidFrame. Any other class
			// reporting the same type throws ClassCastException.
			UidFrame uid = (UidFrame) frame;
			return namespaceId.equals(uid.getNamespaceId())
					&& instanceId.equals(uid.getInstanceId());
		} else
			return false;
	}

	@Override
	public boolean checkWriteData() {
		if (namespaceId == null || "".equals(namespaceId))
			return false;
		if (instanceId == null || "".equals(instanceId))
			return false;
		// The non-short-circuit & runs both validators even when the first fails, and the result
		// is true only when both pass.
		return FrameUtils.checkNamespaceId(namespaceId)
				& FrameUtils.checkInstanceId(instanceId);
	}

	@Override
	public void updateConnectionValue(byte[][] value) {
		setFrameType(FrameType.FrameUID);
		byte[] byteRadioPower = value[0];
		byte[] byteAdvTxPower = value[1];
		byte[] byteInterval = value[2];
		byte[] byteOtherValue = value[3];
		radiotxPower = byteRadioPower[0];
		advtxPower = byteAdvTxPower[0];
		advInterval = Tools.toInt(byteInterval);
		// Bytes 0–1 of the fourth array are skipped. The rest must give at least 32 hex
		// characters, 20 for the namespace and 12 for the instance, or substring throws.
		String frameValue = Tools
				.bytesToHexString(Arrays.copyOfRange(byteOtherValue, 2, byteOtherValue.length));
		namespaceId = frameValue.substring(0, 20);
		instanceId = frameValue.substring(20, 32);
	}

	@Override
	public void updateValueWithData(String data) {
		super.updateValueWithData(data);
		setFrameType(FrameType.FrameUID);
		byte[] byteData = Tools.hexStringToByte(data);
		// Byte 3 is hex characters 6–7, read as signed: 0xEE gives -18.
		txPower = byteData[3];
		// The namespace is characters 8–27 and the instance is characters 28–39, so the string
		// needs at least 40 characters.
		namespaceId = data.substring(8, 8 + 20);
		instanceId = data.substring(8 + 20, 8 + 20 + 12);
	}
}
