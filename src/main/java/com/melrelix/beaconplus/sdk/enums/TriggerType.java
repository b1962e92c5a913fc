/*
 * Names the trigger sources with their numeric codes. The codes run from 0 to 18 without gaps, and
 * TRIGGER_SRC_NONE's -1 lies outside that range to mean no source.
 */
package com.melrelix.beaconplus.sdk.enums;

/**
 * Trigger sources; the value is the code a device uses in commands 24 and 28.
 */
public enum TriggerType {
    TRIGGER_SRC_NONE(-1),
    MOTION_DETECT(0),
    TEMPERATURE_ABOVE_ALARM(1),
    TEMPERATURE_BELOW_ALARM(2),
    HUMIDITY_ABOVE_ALRM(3),
    HUMIDITY_BELOW_ALRM(4),
    LIGHT_ABOVE_ALRM(5),
    BTN_PUSH_EVT(6),
    BTN_RELEASE_EVT(7),
    BTN_STAP_EVT(8),
    BTN_DTAP_EVT(9),
    BTN_TTAP_EVT(10),
    LIGHT_BELOW_ALARM(11),
    FORCE_ABOVE_ALRM(12),
    FORCE_BELOW_ALRM(13),
    PIR_DETECT(14),
    TVOC_ABOVE_ALARM(15),
    TVOC_BELOW_ALARM(16),
    VIBRATION_DETECT(17),
    LEAKAGE_ALARM(18);

    /**
     * Fixed per constant. Each constant's ordinal is one more than its value, so code that needs
     * the device's code must call getValue.
     */
    private final int value;

    TriggerType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
