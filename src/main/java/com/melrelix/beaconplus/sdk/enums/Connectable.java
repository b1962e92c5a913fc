/*
 * Whether a device accepts connections: yes or no.
 */
package com.melrelix.beaconplus.sdk.enums;

public enum Connectable {
    CONNECTABLE_YES,
    CONNECTABLE_NO
}
