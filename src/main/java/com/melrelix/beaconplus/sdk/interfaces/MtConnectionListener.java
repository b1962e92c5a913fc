package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.exception.MTException;

/**
 * Hears each step of a connection. With PASSWORDVALIDATING, passwordListener takes the password;
 * with every other status it is null.
 */
public interface MtConnectionListener {
    void onUpdateConnectionStatus(ConnectionStatus status, GetPasswordListener passwordListener);

    void onError(MTException exception);
}
