/*
 * Runs firmware updates and the DFU-mode command against a connected beacon. Every listener
 * callback is appended to one list, heard, in arrival order, so a single equals checks both the
 * order and the kind of each event. DFU progress is fed in by broadcasting the DFU library's
 * progress intent locally, as its service would.
 */
package com.melrelix.beaconplus.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melrelix.beaconplus.sdk.constants.BleConstants;
import com.melrelix.beaconplus.sdk.constants.SlotUuids;
import com.melrelix.beaconplus.sdk.enums.OTAState;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.interfaces.MtDfuListener;
import com.melrelix.beaconplus.sdk.interfaces.WriteOTAListener;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;

public class OTATest extends StandInTest {
    /**
     * The path is only handed on; the tests compare it with the started service's extra.
     */
    static final String FIRMWARE = "/tmp/firmware.zip";
    /**
     * Holds states, Integer progress, Long error codes and Boolean write results. List equality
     * compares each element by equals, so 42 must stay an Integer and 63000L a Long.
     */
    final List<Object> heard = new ArrayList<>();
    final MtDfuListener listener = new MtDfuListener() {
        @Override
        public void onOTAStateChanged(OTAState state) {
            heard.add(state);
        }

        @Override
        public void onProgressChanged(int progress) {
            heard.add(progress);
        }

        @Override
        public void onError(MTException exception) {
            heard.add(exception.getCode());
        }
    };

    final WriteOTAListener writeListener = new WriteOTAListener() {
        @Override
        public void onWriteOTA(boolean result) {
            heard.add(result);
        }
    };

    private void progress(int value) {
        Intent intent = new Intent(DfuBaseService.BROADCAST_PROGRESS);
        intent.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, MAC);
        // The intent carries the connected MAC and the progress value in the DFU library's extras.
        intent.putExtra(DfuBaseService.EXTRA_DATA, value);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        // LocalBroadcastManager delivers on the main looper, so the idle lets the listener hear
        // the broadcast before the next step.
        idle(100);
    }

    @Test
    public void updateFindsTheOtaFrameAndStartsTheDfuService() {
        MTConnectionHandler handler = connect().mMTConnectionHandler;
        MTOTAManager.getInstance().startOTA(app, handler, FIRMWARE, listener);
        // The idle lets the DFU command go out and the OTA frame be found before the service start
        // is checked.
        idle(1000);

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MAC, service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(FIRMWARE, service.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        // With the default software, the DFU command is written on the operation characteristic.
        assertEquals(SlotUuids.OPERATION_UUID, beacon.dfuCommandUuid);
        progress(42);
        // PROGRESS_COMPLETED shows up as OTAStateCompleted, not as a number, so heard holds only
        // 42 between the two states.
        progress(DfuBaseService.PROGRESS_COMPLETED);
        assertEquals(List.of(OTAState.OTAStateEnablingDfuMode, 42, OTAState.OTAStateCompleted), heard);
    }

    @Test
    public void uriUpdateHandsTheServiceThatFile() {
        MTConnectionHandler handler = connect().mMTConnectionHandler;
        Uri firmware = Uri.parse("file://" + FIRMWARE);
        // The Uri overload hands the service the Uri in EXTRA_FILE_URI rather than a path.
        MTOTAManager.getInstance().startOTA(app, handler, firmware, listener);
        idle(1000);

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(firmware, service.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI));
    }

    @Test
    public void updateErrors() {
        MTConnectionHandler handler = connect().mMTConnectionHandler;
        // An empty path fails with 63000, and a handler that never connected fails with 63001.
        // Both report their errors before the next call.
        MTOTAManager.getInstance().startOTA(app, handler, "", listener);
        MTOTAManager.getInstance().startOTA(app, new MTConnectionHandler(), FIRMWARE, listener);
        beacon.silent = true;
        // A silent beacon ends in 63003 once the idle passes its wait. Each of the three attempts
        // first reports OTAStateEnablingDfuMode.
        MTOTAManager.getInstance().startOTA(app, handler, FIRMWARE, listener);
        idle(25000);

        assertEquals(List.of(OTAState.OTAStateEnablingDfuMode, 63000L, OTAState.OTAStateEnablingDfuMode, 63001L,
                OTAState.OTAStateEnablingDfuMode, 63003L), heard);
        // the OTA frame seen after the timeout starts no update
        beacon.extraFrames.add("E1FFF001" + "3C2B1A0000C3");
        // An OTA frame advertised after the timeout starts no DFU service.
        beacon.advertise();
        idle(1000);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusedDfuCommandIsReportedAsFailed() {
        // When the beacon refuses operations, no DFU command is recorded and the write listener
        // hears false.
        beacon.refuseOperations = true;
        MTConnectionHandler handler = connect().mMTConnectionHandler;
        handler.writeOTA(app, writeListener);
        idle(500);

        assertNull(beacon.dfuCommandUuid);
        assertEquals(List.of(false), heard);
    }

    @Test
    public void commandSoftwareTakesTheDfuCommandOnItsCommandChannel() {
        // With COMMAND_SOFTWARE, the DFU command goes to the command characteristic and the write
        // listener hears true.
        beacon.software = BleConstants.COMMAND_SOFTWARE;
        MTConnectionHandler handler = connect().mMTConnectionHandler;
        handler.writeOTA(app, writeListener);
        idle(500);

        assertEquals(BleConstants.COMMAND_UUID, beacon.dfuCommandUuid);
        assertEquals(List.of(true), heard);
    }
}
