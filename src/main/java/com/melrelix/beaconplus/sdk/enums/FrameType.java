package com.melrelix.beaconplus.sdk.enums;

/**
 * Frame types. The value is the frame-type byte: byte 2 of the service data on air (Eddystone,
 * LINE and the sensor frames), and byte 0 of a slot's data on a connection.
 */
public enum FrameType {
    FrameUID(0x00),
    FrameLineBeacon(0x02),
    FrameURL(0x10),
    FrameTLM(0x20),
    FrameInfo(0x40),
    FrameiBeacon(0x50),
    FrameAltBeacon(0x60),
    FrameDeviceInfo(0x08),
    FrameHTSensor(0xA1),
    FrameAccSensor(0xA2),
    FrameLightSensor(0xA3),
    FrameForceSensor(0xA4),
    FramePIRSensor(0xA5),
    FrameTempSensor(0xA6),
    FrameTVOCSensor(0xA7),
    FramePhotoresistance(0xA8),
    FrameSixAxis(0xA9),
    FrameMAG(0xAA),
    FrameAP(0xAB),
    FrameVibration(0xAC),
    FrameTamperProof(0xAD),
    FrameLeakage(0xAE),
    FrameOTA(0xF0),
    FrameUnknown(0xFE),
    FrameNone(0xFF);

    private final int value;

    FrameType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * @return the type of a frame-type byte, FrameNone for a byte no type has
     */
    public static FrameType valueOf(int value) {
        for (FrameType type : values()) {
            if (type.value == (value & 0xFF))
                return type;
        }
        return FrameNone;
    }
}
