/*
 * Keeps the latest known state of one scanned beacon and turns each raw advertisement into typed
 * frame objects. handleAdvData decodes the bytes into a JSON map holding service data, local name
 * and manufacturer data. It picks a frame class from the frame type, parses the hex string into
 * it, and updates the name and battery fields on the way. UID, URL, iBeacon, Info and AltBeacon
 * frames go into a list that takes a new frame only when no stored frame matches it. Every other
 * parsed kind sits in a map keyed by frame type value, where a newer advertisement replaces the
 * older one. getAdvFrames joins both into one list, and the scanner sets RSSI, MAC, the
 * connectable flag and the update time from outside.
 */
package com.melrelix.beaconplus.sdk;

import android.text.TextUtils;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.frames.APFrame;
import com.melrelix.beaconplus.sdk.frames.AccFrame;
import com.melrelix.beaconplus.sdk.frames.AltBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.DeviceInfoFrame;
import com.melrelix.beaconplus.sdk.frames.ForceFrame;
import com.melrelix.beaconplus.sdk.frames.HTFrame;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.InfoFrame;
import com.melrelix.beaconplus.sdk.frames.LeakageFrame;
import com.melrelix.beaconplus.sdk.frames.LightFrame;
import com.melrelix.beaconplus.sdk.frames.LineBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.MAGFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.PIRFrame;
import com.melrelix.beaconplus.sdk.frames.PhotosensitiveFrame;
import com.melrelix.beaconplus.sdk.frames.SixAxisFrame;
import com.melrelix.beaconplus.sdk.frames.TamperProofFrame;
import com.melrelix.beaconplus.sdk.frames.TemperatureFrame;
import com.melrelix.beaconplus.sdk.frames.TlmFrame;
import com.melrelix.beaconplus.sdk.frames.TvocFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;
import com.melrelix.beaconplus.sdk.frames.VibrationFrame;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class has too much information,for example name ，battery，last updated time，advtiseing frame list etc.
 */

public class MTFrameHandler {
    /**
     * Replaced by the local name of an Info advertisement or by the name a device-info frame
     * parses.
     */
    private String name = "Unnamed";
    private int rssi;
    /**
     * Holds whatever the most recent battery-bearing frame supplied. The Info path turns a voltage
     * into a percent, while the other paths store the value the frame or byte gives as it is.
     */
    private int battery;
    private String mac;
    private boolean connectable;
    private long lastUpdate;
    /**
     * A reused buffer that getAdvFrames clears and refills on each call, so a list returned
     * earlier changes on the next call.
     */
    private ArrayList<MinewFrame> advFrameList = new ArrayList<>();
    /**
     * Guarded by synchronized(frames) in handleAdvData. A frame equal to one already stored is
     * dropped, so the first copy stays and later values are not stored.
     */
    private ArrayList<MinewFrame> frames = new ArrayList<>();
    /**
     * At most one frame per frame type value; the map is filled only when handleAdvData leaves its
     * local frame non-null.
     */
    private HashMap<Integer, MinewFrame> framesByType = new HashMap<>();

    /**
     * Reads chars 4..8 of the hex string (bytes 2..3) as the voltage in mV and maps it
     * piecewise-linearly to a 0..100 percent, using integer division. For example, 2950 gives
     * 100-(50*58/100)=71, 2800 gives 42-(100*24/160)=27, and 3000 or more gives 100.
     */
    private int computeBatteryPercent(String serviceData){
        // With fewer than 8 hex chars the voltage bytes are absent; returning 0 here keeps
        // substring from throwing.
        if(serviceData.length()<8)
            return 0;
        int voltage=Integer.parseInt(serviceData.substring(4,8),16);
        return voltage>=3000?100:voltage>2900?(100-(3000-voltage)*58/100):voltage>2740?(42-(2900-voltage)*24/160):voltage>2440?(18-(2740-voltage)*12/300):voltage>2100?(6-(2440-voltage)*6/340):0;
    }

    /**
     * Returns false only for a UID frame whose service data is empty or shorter than 40 hex chars.
     * Every other path returns true, including unknown types and duplicate frames.
     */
    protected boolean handleAdvData(byte[] advData) {
        boolean result = false;
        // The frame type comes from the raw bytes, separately from the JSON decoding below.
        FrameType frameType = FrameUtils.getFrameType(advData);
        JSONObject adv = Tools.decodeAdvData(advData);
        String serviceData = null;
        String shortName = null;
        // getString throws when a key is absent. If serviceData is missing, the localName read is
        // skipped too and shortName stays null.
        try {
            serviceData = adv.getString("serviceData");
            LogUtils.e("","serviceData "+serviceData);
            shortName = adv.getString("localName");
        } catch (JSONException ignored) {

        }
        String manufacturerData = null;
        // Read in its own try, so missing manufacturer data does not disturb the values read
        // above.
        try {
            manufacturerData = adv.getString("manufacturerData");
        } catch (JSONException ignored) {

        }
        LogUtils.e("MTFrameHandler", "serviceData " + serviceData);
        LogUtils.e("MTFrameHandler", "manufacturerData " + manufacturerData);
        // Set only when one service UUID is "F1FF" and the service data is exactly 44 hex chars
        // (22 bytes). The iBeacon case uses it to parse from service data rather than manufacturer
        // data.
        boolean hasF1FF = false;
        try {
            JSONArray serviceUuid = adv.getJSONArray("serviceUUIDs");
            for (int i = 0; i < serviceUuid.length(); i++) {
                if ("F1FF".equals(serviceUuid.getString(i))) {
                    if (serviceData != null && serviceData.length() == 44) {
                        hasF1FF = true;
                    }
                }
            }
        } catch (JSONException ignored) {

        }


        // Stays null for the deduplicated kinds and for device-info, so those never reach
        // framesByType.
        MinewFrame frame = null;
        switch (frameType) {
            case FrameUID:
                // 40 hex chars is 20 bytes; shorter UID data is neither parsed nor stored.
                if (!TextUtils.isEmpty(serviceData) && serviceData.length() >= 40) {
                    synchronized (frames) {
                        UidFrame uidFrame = new UidFrame();
                        uidFrame.updateValueWithData(serviceData);

                        // Linear scan over stored frames using the frame's own equality test.
                        boolean toAddNew = true;
                        for (MinewFrame storedFrame : frames) {
                            if (storedFrame.isaSameFrame(uidFrame)) {
                                toAddNew = false;
                                break;
                            }
                        }
                        if (toAddNew) {
                            frames.add(uidFrame);
                        }
                        result = true;
                    }
                }
                break;
            case FrameURL:
                synchronized (frames) {
                    UrlFrame urlFrame = new UrlFrame();

                    urlFrame.updateValueWithData(serviceData);

                    boolean toAddNew = true;
                    for (MinewFrame storedFrame : frames) {
                        if (storedFrame.isaSameFrame(urlFrame)) {
                            toAddNew = false;
                            break;
                        }
                    }
                    if (toAddNew) {
                        frames.add(urlFrame);
                    }
                    result = true;
                }
                break;
            case FrameiBeacon:
                synchronized (frames) {
                    boolean toAddNew;
                    IBeaconFrame iBeaconFrame = new IBeaconFrame();
                    // Both branches store the frame in the same way. Only the F1FF branch updates
                    // the battery, and only it reads service data.
                    if (hasF1FF) {
                        // the last byte of the 22-byte service data carries the battery level
                        battery = Integer.parseInt(serviceData.substring(42),16);
                        iBeaconFrame.updateValueWithData(serviceData);
                        toAddNew = true;
                        for (MinewFrame storedFrame : frames) {
                            if (storedFrame.isaSameFrame(iBeaconFrame)) {
                                toAddNew = false;
                                break;
                            }
                        }
                        if (toAddNew) {
                            frames.add(iBeaconFrame);
                        }
                        result = true;
                    } else {

                        LogUtils.e("liuliu FrameiBeacon", "manufacturerData=" + manufacturerData);
                        // Without the F1FF service the iBeacon fields come from manufacturer data,
                        // and battery keeps its previous value.
                        iBeaconFrame.updateValueWithData(manufacturerData);
                        toAddNew = true;
                        for (MinewFrame storedFrame : frames) {
                            if (storedFrame.isaSameFrame(iBeaconFrame)) {
                                toAddNew = false;
                                break;
                            }
                        }
                        if (toAddNew) {
                            frames.add(iBeaconFrame);
                        }
                        result = true;
                    }
                }
                break;
            case FrameInfo:
                synchronized (frames) {
                    boolean toAddNew;
                    InfoFrame infoFrame = new InfoFrame();
                    // The frame gets the local name even when it is null.
                    infoFrame.setName(shortName);
                    // An advertisement without a local name keeps the name known so far.
                    if (shortName != null)
                        name = shortName;
                    infoFrame.updateValueWithData(serviceData);
                    toAddNew = true;
                    for (MinewFrame storedFrame : frames) {
                        if (storedFrame.isaSameFrame(infoFrame)) {
                            toAddNew = false;
                            break;
                        }
                    }
                    if (toAddNew) {
                        // Battery is recomputed only when this Info frame is new. Repeats of a
                        // stored Info frame leave battery untouched.
                        this.battery = computeBatteryPercent(serviceData);
                        frames.add(infoFrame);
                    }
                    result = true;
                }
                break;
            case FrameAltBeacon:
                synchronized (frames) {
                    boolean toAddNew;
                    AltBeaconFrame altBeaconFrame = new AltBeaconFrame();
                    altBeaconFrame.updateValueWithData(manufacturerData);
                    // Unlike the Info case, battery is taken from every AltBeacon advertisement,
                    // duplicates included.
                    battery=altBeaconFrame.getBattery();
                    toAddNew = true;
                    for (MinewFrame storedFrame : frames) {
                        if (storedFrame.isaSameFrame(altBeaconFrame)) {
                            toAddNew = false;
                            break;
                        }
                    }
                    if (toAddNew) {
                        frames.add(altBeaconFrame);
                    }
                    result = true;
                }
                break;
            case FrameLineBeacon:
                // Stored in framesByType by the step after the switch; battery is not touched.
                frame = new LineBeaconFrame();
                frame.updateValueWithData(serviceData);
                result = true;
                break;
            case FrameDeviceInfo:
                // Never stored as a frame. It only feeds the name and battery fields, overwriting
                // any name taken from an Info frame.
                DeviceInfoFrame deviceInfoFrame = new DeviceInfoFrame();
                deviceInfoFrame.updateValueWithData(serviceData);
                name = deviceInfoFrame.name;
                battery = deviceInfoFrame.battery;
                result = true;
                break;
            case FrameAccSensor:
                frame = new AccFrame();
                frame.updateValueWithData(serviceData);
                battery = ((AccFrame) frame).getBattery();
                result = true;
                break;
            case FrameTLM:
                // TLM, force and six-axis frames are stored without changing battery.
                frame = new TlmFrame();
                frame.updateValueWithData(serviceData);
                result = true;
                break;
            case FrameHTSensor:
                frame = new HTFrame();
                frame.updateValueWithData(serviceData);
                battery = ((HTFrame) frame).getBattery();
                result = true;
                break;
            case FrameForceSensor:
                frame = new ForceFrame();
                frame.updateValueWithData(serviceData);
                result = true;
                break;
            case FrameLightSensor:
                frame = new LightFrame();
                frame.updateValueWithData(serviceData);
                battery = ((LightFrame) frame).getBattery();
                result = true;
                break;
            case FramePIRSensor:
                frame = new PIRFrame();
                frame.updateValueWithData(serviceData);
                battery = ((PIRFrame) frame).getBattery();
                result = true;
                break;
            case FrameTVOCSensor:
                frame = new TvocFrame();
                frame.updateValueWithData(serviceData);
                battery = ((TvocFrame) frame).getBattery();
                result = true;
                break;
            case FrameTempSensor:
                frame = new TemperatureFrame();
                frame.updateValueWithData(serviceData);
                battery = ((TemperatureFrame) frame).getBattery();
                result = true;
                break;
            case FrameMAG:
                frame = new MAGFrame();
                frame.updateValueWithData(serviceData);
                battery = ((MAGFrame) frame).getBattery();
                result = true;
                break;
            case FrameSixAxis:
                frame = new SixAxisFrame();
                frame.updateValueWithData(serviceData);
                result = true;
                break;
            case FrameAP:
                frame = new APFrame();
                frame.updateValueWithData(serviceData);
                battery = ((APFrame) frame).getBattery();
                result = true;
                break;
            case FrameVibration:
                frame = new VibrationFrame();
                frame.updateValueWithData(serviceData);
                battery = ((VibrationFrame) frame).getBattery();
                result = true;
                break;
            case FramePhotoresistance:
                frame = new PhotosensitiveFrame();
                frame.updateValueWithData(serviceData);
                battery = ((PhotosensitiveFrame) frame).getBattery();
                result = true;
                break;
            case FrameTamperProof:
                frame = new TamperProofFrame();
                frame.updateValueWithData(serviceData);
                battery = ((TamperProofFrame) frame).getBattery();
                result = true;
                break;
            case FrameLeakage:
                frame = new LeakageFrame();
                frame.updateValueWithData(serviceData);
                battery = ((LeakageFrame) frame).getBattery();
                result = true;
                break;
            // Unrecognised frame types create no frame but still report success.
            default:
                result = true;
                break;
        }
        if (frame != null) {
            // Keyed by the type's int value, so this replaces any earlier frame of the same type.
            framesByType.put(frameType.getValue(), frame);
        }
        return result;
    }

    public ArrayList<MinewFrame> getAdvFrames() {
        // The deduplicated list comes first, then the map values in HashMap iteration order, which
        // has no fixed sequence.
        advFrameList.clear();
        advFrameList.addAll(frames);
        advFrameList.addAll(framesByType.values());
        return advFrameList;
    }

    /**
     *
     * @return the device name, or "Unnamed"
     */
    public String getName() {
        return name;
    }

    /**
     *
     * @return the recent RSSI value
     */
    public int getRssi() {
        return rssi;
    }

    /**
     * called by the scanner to set RSSI
     * @param rssi rssi
     */
    protected void setRssi(int rssi) {
        // Only stores the value; onRssiChanged is not called from here.
        this.rssi = rssi;
    }

    /**
     *
     * @return battery level, 0 if unknown
     */
    public int getBattery() {
        return battery;
    }

    /**
     *
     * @return device MAC address
     */
    public String getMac() {
        return mac;
    }

    /**
     *
     * @param mac MAC address
     */
    public void setMac(String mac){
        this.mac=mac;
    }

    /**
     *
     * @return if the device is connectable
     */
    public boolean isConnectable() {
        return connectable;
    }

    protected void setConnectable(boolean connectable) {
        // Set by package code from the scan result; this class never reads it.
        this.connectable = connectable;
    }

    /**
     *
     * @return the time of the recent update
     */
    public long getLastUpdate() {
        return lastUpdate;
    }

    protected void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    /**
     * you can override this method to custom your own filter
     * @param rssi the new RSSI value
     */
    protected void onRssiChanged(int rssi) {

    }
}
