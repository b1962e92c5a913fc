package com.melrelix.beaconplus.sdk.interfaces;

/**
 * Handed to the app with PASSWORDVALIDATING: the app gives it the device's password.
 */
public interface GetPasswordListener {
    void getPassword(String password);
}
