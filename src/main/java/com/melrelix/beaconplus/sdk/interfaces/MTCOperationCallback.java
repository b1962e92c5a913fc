package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.exception.MTException;

/**
 * Answers an operation on a connected device: success, or the reason it failed.
 */
public interface MTCOperationCallback {
    void onOperation(boolean success, MTException exception);
}
