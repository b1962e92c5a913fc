/*
 * Fixed UUIDs for the per-slot characteristics. All of them share one 128-bit base and differ only
 * in the last byte of the first group.
 */
package com.melrelix.beaconplus.sdk.constants;

import java.util.UUID;

/**
 * The slot characteristics of the configuration service, after the Eddystone GATT
 * configuration service.
 */
public class SlotUuids {
    public static final UUID FEATURE_UUID = UUID.fromString("A3C87501-8ED3-4BDF-8A39-A01BEBEDE295");
    /**
     * Selects which slot the interval, tx power and slot-data characteristics refer to, as in the
     * Eddystone configuration service.
     */
    public static final UUID ACTIVE_SLOT_UUID = UUID.fromString("A3C87502-8ED3-4BDF-8A39-A01BEBEDE295");
    public static final UUID ADV_INTERVAL_UUID = UUID.fromString("A3C87503-8ED3-4BDF-8A39-A01BEBEDE295");
    public static final UUID RADIO_TX_POWER_UUID = UUID.fromString("A3C87504-8ED3-4BDF-8A39-A01BEBEDE295");
    public static final UUID ADV_TX_POWER_UUID = UUID.fromString("A3C87505-8ED3-4BDF-8A39-A01BEBEDE295");
    public static final UUID ADV_SLOT_DATA_UUID = UUID.fromString("A3C8750A-8ED3-4BDF-8A39-A01BEBEDE295");
    public static final UUID OPERATION_UUID = UUID.fromString("A3C8750B-8ED3-4BDF-8A39-A01BEBEDE295");
}
