package com.melrelix.beaconplus.sdk.enums;

/**
 * The steps of a connection, in the order the handshake reports them, and its end.
 */
public enum ConnectionStatus {
    READINGINFO,
    DEVICEVALIDATING,
    PASSWORDVALIDATING,
    SYNCHRONIZINGTIME,
    READINGCONNECTABLE,
    READINGFEATURE,
    READINGFRAMES,
    READINGTRIGGERS,
    READINGSENSORS,
    COMPLETED,
    DISCONNECTED
}
