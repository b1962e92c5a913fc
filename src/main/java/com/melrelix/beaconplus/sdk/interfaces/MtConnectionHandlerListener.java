package com.melrelix.beaconplus.sdk.interfaces;

/**
 * Hears the raw traffic of a connection: every decrypted notification, and the result of each
 * control write after the handshake.
 */
public interface MtConnectionHandlerListener {
    void onReceiveData(byte[] data);

    void onWriteData(boolean success);
}
