package com.melrelix.beaconplus.sdk.enums;

/**
 * Firmware generations, valued in the firmware order of GattCallback's mapping (0.9.7, 0.9.8,
 * up to 1.2, 1.x, 2.0 to 2.2.59, 2.4.1, 2.5): triggers are read from 4 on, and their long layout
 * (interval, tx power, always advertising) is sent above 4.
 */
public enum Version {
    UNDEFIND(0),
    VERSIONBASE(1),
    VERSION0_9_8(2),
    VERSION0_9_9(3),
    VERSION2_2_60(4),
    VERSION2_0_0(5),
    VERSION2_NEW(6),
    VERSION2_5_X(7),
    VERSIONMAX(8);

    private final int value;

    Version(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
