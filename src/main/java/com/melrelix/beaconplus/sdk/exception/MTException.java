package com.melrelix.beaconplus.sdk.exception;

/**
 * An error of the SDK: a numeric code (620xx connection, 630xx firmware update) and a message.
 */
public class MTException extends Exception {
    private final long code;

    public MTException(long code, String message) {
        super(message);
        this.code = code;
    }

    public long getCode() {
        return code;
    }
}
