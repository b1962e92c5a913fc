/*
 * Holds a URL frame. updateValueWithData decodes tx power and the URL bytes from an advertisement
 * string. updateConnectionValue decodes the URL from the fourth byte array, cut at the first 0xFF,
 * along with the inherited power and interval fields. Both decode through URLEncodeDecoder.
 * getUrlString and isaSameFrame compare the URL with spaces removed, and checkWriteData re-encodes
 * the URL to validate it.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.Utils.URLEncodeDecoder;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.Arrays;
import java.util.HashMap;

public class UrlFrame extends MinewFrame {

	private int txPower;
	private String urlString;

	public int getTxPower() {
		return txPower;
	}

	public void setTxPower(int txPower) {
		this.txPower = txPower;
	}

	public String getUrlString() {
		// Strips all spaces on every read. Throws NullPointerException if no URL has been decoded
		// or set yet.
		return urlString.trim().replaceAll(" ", "");
	}

	public void setUrlString(String urlString) {
		this.urlString = urlString;
	}

	

	@Override
	public void updateConnectionValue(byte[][] value) {
		setFrameType(FrameType.FrameURL);
		byte[] byteRadioPower = value[0];
		byte[] byteAdvTxPower = value[1];
		byte[] byteInterval = value[2];
		byte[] byteOtherValue = value[3];
		radiotxPower = byteRadioPower[0];
		advtxPower = byteAdvTxPower[0];
		advInterval = Tools.toInt(byteInterval);
		// Skips the first two bytes of the fourth array, as the connection parsing in the other
		// frames does.
		byte[] urlBytes = Arrays.copyOfRange(byteOtherValue, 2, byteOtherValue.length);

		// the URL ends at the first 0xFF byte, if there is one
		int length = -1;
		for (int i = 0; i < urlBytes.length; i++) {
			if (urlBytes[i] == (byte) 255) {
				length = i;
				break;
			}
		}
		// If no 0xFF is found, every remaining byte is URL data; otherwise only the bytes before
		// it are decoded. A leading 0xFF therefore decodes an empty range.
		if (length == -1) {
			urlString = URLEncodeDecoder.decodeUrlFromUrlBytes(urlBytes);
		} else {
			urlString = URLEncodeDecoder.decodeUrlFromUrlBytes(Arrays.copyOfRange(urlBytes, 0, length));
		}

	}

	@Override
	public boolean checkWriteData() {
		if (urlString == null || "".equals(urlString))
			return false;
		// Both the scheme and the full encoding must succeed. The encoded URL must be 2 to 18
		// bytes long, so an encoding of 1 byte or 19 bytes fails.
		boolean schemeCheck = (URLEncodeDecoder.encodeUriScheme(urlString) != null);
		byte[] data = URLEncodeDecoder.encodeUri(urlString);
		if (data == null)
			return false;
		boolean urlCheck = (data.length < 19 && data.length > 1);
		return schemeCheck && urlCheck;
	}

	@Override
	public HashMap<String, String> getMap() {
		// A plain HashMap is used, and with a single key its order does not matter.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("Url", urlString);
		return map;
	}

	@Override
	public boolean isaSameFrame(MinewFrame frame) {
		if (frame.getFrameType() == getFrameType()) {
			UrlFrame urlFrame = (UrlFrame) frame;
			// Spaces are removed on both sides before comparing, so "a b.com" and "ab.com" match.
			String url = urlString.trim().replaceAll(" ", "");
			String otherUrl = urlFrame.getUrlString().trim().replace(" ", "");
			return url.equals(otherUrl);
		} else
			return false;
	}

	@Override
	public void updateValueWithData(String data) {
		super.updateValueWithData(data);
		setFrameType(FrameType.FrameURL);
		byte[] byteData = Tools.hexStringToByte(data);
		// Byte 3 is the signed tx power. The URL starts at byte 4 and runs to the end of the data,
		// with no 0xFF cut as in updateConnectionValue.
		txPower = byteData[3];
		byte[] urlBytes = Arrays.copyOfRange(byteData, 4, byteData.length);
		urlString = URLEncodeDecoder.decodeUrlFromUrlBytes(urlBytes);

	}

}
