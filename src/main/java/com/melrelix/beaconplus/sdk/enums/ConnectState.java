/*
 * The three states of a link, from disconnected to connected.
 */
package com.melrelix.beaconplus.sdk.enums;

public enum ConnectState {
    ConnectionStateDisconnected,
    ConnectionStateConnecting,
    ConnectionStateConnected
}
