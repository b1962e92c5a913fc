/*
 * Two static lookup tables translate enum constants into small case numbers, indexed by ordinal():
 * frameTypeSwitchMap for FrameType and versionSwitchMap for Version. Both are filled in the static
 * initializer when the class is first used, so a lookup with table[value.ordinal()] yields a case
 * number from 1 upward. Each array is sized to its enum's values().length, so every ordinal has a
 * slot, and any constant not listed keeps the default 0.
 */
package com.melrelix.beaconplus.sdk;

import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.Version;

// ordinal lookup tables for switches over Version and FrameType
class SwitchMaps {
    /**
     * The slot at each Version ordinal holds 1 to 9 in the order listed below; for example
     * VERSION2_0_0 maps to 5 whatever its position in the enum.
     */
    static final int[] versionSwitchMap;
    /**
     * The slot at each FrameType ordinal holds 1 to 22; FrameiBeacon maps to 1 and FrameUnknown to
     * 22, regardless of declaration order.
     */
    static final int[] frameTypeSwitchMap;

    static {
        frameTypeSwitchMap = new int[FrameType.values().length];
        // Each assignment has its own try, so a constant absent from the enum at run time raises
        // NoSuchFieldError for that entry only; that slot is skipped and the remaining entries are
        // still filled instead of class initialization failing.
        try {
            frameTypeSwitchMap[FrameType.FrameiBeacon.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            frameTypeSwitchMap[FrameType.FrameUID.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            frameTypeSwitchMap[FrameType.FrameLineBeacon.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            frameTypeSwitchMap[FrameType.FrameURL.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            frameTypeSwitchMap[FrameType.FrameTLM.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            frameTypeSwitchMap[FrameType.FrameDeviceInfo.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            frameTypeSwitchMap[FrameType.FrameHTSensor.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            frameTypeSwitchMap[FrameType.FrameAccSensor.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            frameTypeSwitchMap[FrameType.FrameLightSensor.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            frameTypeSwitchMap[FrameType.FrameForceSensor.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            frameTypeSwitchMap[FrameType.FramePIRSensor.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            frameTypeSwitchMap[FrameType.FramePhotoresistance.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            frameTypeSwitchMap[FrameType.FrameTVOCSensor.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            frameTypeSwitchMap[FrameType.FrameTempSensor.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            frameTypeSwitchMap[FrameType.FrameSixAxis.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            frameTypeSwitchMap[FrameType.FrameMAG.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            frameTypeSwitchMap[FrameType.FrameAP.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            frameTypeSwitchMap[FrameType.FrameVibration.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            frameTypeSwitchMap[FrameType.FrameTamperProof.ordinal()] = 19;
        } catch (NoSuchFieldError e) {}
        try {
            frameTypeSwitchMap[FrameType.FrameAltBeacon.ordinal()] = 20;
        } catch (NoSuchFieldError e) {}
        try {
            frameTypeSwitchMap[FrameType.FrameLeakage.ordinal()] = 21;
        } catch (NoSuchFieldError e) {}
        try {
            frameTypeSwitchMap[FrameType.FrameUnknown.ordinal()] = 22;
        } catch (NoSuchFieldError e) {}
        // The version table is built after the frame table; neither table depends on the other.
        versionSwitchMap = new int[Version.values().length];
        try {
            versionSwitchMap[Version.VERSIONBASE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            versionSwitchMap[Version.VERSIONMAX.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            versionSwitchMap[Version.VERSION0_9_8.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            versionSwitchMap[Version.VERSION0_9_9.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            versionSwitchMap[Version.VERSION2_0_0.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            versionSwitchMap[Version.VERSION2_5_X.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            versionSwitchMap[Version.VERSION2_2_60.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            versionSwitchMap[Version.VERSION2_NEW.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            // UNDEFIND takes the last case number, 9, so a zero read from versionSwitchMap means a
            // constant not listed here.
            versionSwitchMap[Version.UNDEFIND.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
    }
}
