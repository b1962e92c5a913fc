package com.melrelix.beaconplus.sdk;

import com.melrelix.beaconplus.sdk.enums.Connectable;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.enums.Version;

import java.util.ArrayList;

/**
 * What a connected device offers: its slots, the frame types a slot may hold, the trigger types
 * it supports, and the password, connectable and version facts of the handshake.
 */
public class MTConnectionFeature {
    private boolean passwordRequired;
    private Connectable connectable;
    private Version version;
    private int slotAtitude;
    private final ArrayList<FrameType> supportedSlots = new ArrayList<>();
    public final ArrayList<TriggerType> supportTriggers = new ArrayList<>();

    /**
     * The feature value: byte 0 the slot count, then one frame-type byte for each supported
     * slot type.
     */
    void parseFeature(byte[] value) {
        slotAtitude = value[0] & 0xFF;
        supportedSlots.clear();
        for (int i = 1; i < value.length; i++) {
            supportedSlots.add(FrameType.valueOf(value[i]));
        }
    }

    /**
     * @param mask bit n set: the trigger type of code n is supported
     */
    void setSupportTriggers(int mask) {
        supportTriggers.clear();
        for (TriggerType type : TriggerType.values()) {
            if (type.getValue() >= 0 && (mask & (1 << type.getValue())) != 0)
                supportTriggers.add(type);
        }
    }

    public boolean isPasswordRequired() {
        return passwordRequired;
    }

    void setPasswordRequired(boolean passwordRequired) {
        this.passwordRequired = passwordRequired;
    }

    public Connectable getConnectable() {
        return connectable;
    }

    void setConnectable(Connectable connectable) {
        this.connectable = connectable;
    }

    public Version getVersion() {
        return version;
    }

    void setVersion(Version version) {
        this.version = version;
    }

    /**
     * @return the number of slots
     */
    public int getSlotAtitude() {
        return slotAtitude;
    }

    public ArrayList<FrameType> getSupportedSlots() {
        return supportedSlots;
    }
}
