/*
 * Tells the app how a firmware update is going: each state change, the progress in percent, and
 * failures as MTException codes.
 */
package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.enums.OTAState;
import com.melrelix.beaconplus.sdk.exception.MTException;

public interface MtDfuListener {
    void onOTAStateChanged(OTAState state);

    /**
     * @param progress percent, 0..100
     */
    void onProgressChanged(int progress);

    void onError(MTException exception);
}
