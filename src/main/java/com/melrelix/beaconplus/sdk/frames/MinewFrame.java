package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.HashMap;

/**
 * Base of all frames: its type, its slot on a connection, the slot's radio tx power, advertised
 * tx power, advertising interval and broadcast rate. An empty slot is a plain MinewFrame of type
 * FrameNone.
 */
public class MinewFrame {
	private FrameType frameType = FrameType.FrameNone;
	private int curSlot;
	private int broadcastRate;
	protected int radiotxPower;
	protected int advtxPower;
	protected int advInterval;

	/**
	 * Frames are the same when their types are; frames with an identity compare it too.
	 */
	public boolean isaSameFrame(MinewFrame frame) {
		return frame.getFrameType() == getFrameType();
	}

	/**
	 * Parses the advertised data, upper-case hex. The base frame has nothing to parse.
	 */
	public void updateValueWithData(String data) {
	}

	/**
	 * Takes a slot's rows: 0 radio tx power, 1 advertised tx power, 2 interval, 3 slot data.
	 */
	public void updateConnectionValue(byte[][] value) {
		radiotxPower = value[0][0];
		advtxPower = value[1][0];
		advInterval = Tools.toInt(value[2]);
	}

	/**
	 * @return true when the frame's values may be written to a device
	 */
	public boolean checkWriteData() {
		return true;
	}

	/**
	 * @return the frame's values by name, for display
	 */
	public HashMap<String, String> getMap() {
		return new HashMap<String, String>();
	}

	public FrameType getFrameType() {
		return frameType;
	}

	public void setFrameType(FrameType frameType) {
		this.frameType = frameType;
	}

	public int getCurSlot() {
		return curSlot;
	}

	public void setCurSlot(int curSlot) {
		this.curSlot = curSlot;
	}

	public int getRadiotxPower() {
		return radiotxPower;
	}

	public void setRadiotxPower(int radiotxPower) {
		this.radiotxPower = radiotxPower;
	}

	public int getAdvtxPower() {
		return advtxPower;
	}

	public void setAdvtxPower(int advtxPower) {
		this.advtxPower = advtxPower;
	}

	public int getAdvInterval() {
		return advInterval;
	}

	public void setAdvInterval(int advInterval) {
		this.advInterval = advInterval;
	}

	public int getBroadcastRate() {
		return broadcastRate;
	}

	public void setBroadcastRate(int broadcastRate) {
		this.broadcastRate = broadcastRate;
	}
}
