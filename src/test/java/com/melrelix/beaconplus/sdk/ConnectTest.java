/*
 * Each test sets fields of the inherited beacon before connect(), then checks the recorded
 * statuses, the errors and the connection handler's state. Firmware changes which steps run: 2.5.3
 * runs every step, 0.9.7 skips the password, 2.2.10 without triggers stops after the frames, and
 * 1.5.0 reads short triggers and no broadcast rate. The failure tests cover a wrong password, a
 * foreign control MAC, a failed discovery and a silent device.
 */
package com.melrelix.beaconplus.sdk;

import static com.melrelix.beaconplus.sdk.enums.ConnectionStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrelix.beaconplus.sdk.constants.BleConstants;
import com.melrelix.beaconplus.sdk.enums.Connectable;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.frames.HTFrame;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;
import com.melrelix.beaconplus.sdk.model.Trigger;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class ConnectTest extends StandInTest {

    @Test
    public void handshakeRunsToCompletedAndReadsTheDevice() {
        MTConnectionHandler handler = connect().mMTConnectionHandler;

        // This is the full order of steps for the default firmware; each status is recorded once.
        assertEquals(Arrays.asList(READINGINFO, DEVICEVALIDATING, PASSWORDVALIDATING, SYNCHRONIZINGTIME, READINGCONNECTABLE,
                READINGFEATURE, READINGFRAMES, READINGTRIGGERS, READINGSENSORS, COMPLETED), statuses);
        // The device info read fills systeminfos, keyed by BleConstants.
        assertEquals("2.5.3", handler.systeminfos.get(BleConstants.KEY_FIRMWARE));
        assertEquals("BeaconPlus", handler.systeminfos.get(BleConstants.KEY_MANUFACTURER));
        assertEquals(MAC, handler.systeminfos.get(BleConstants.KEY_MAC_ADDRESS));
        // A positive value shows that the synchronizing step wrote a time to the beacon.
        assertTrue(beacon.syncedTime > 0);

        List<MinewFrame> frames = handler.allFrames;
        // There is one frame per slot; the sixth slot is empty and so comes back as a plain frame
        // of type FrameNone.
        assertEquals(6, frames.size());
        assertEquals(NAMESPACE, ((UidFrame) frames.get(0)).getNamespaceId());
        // Interval and advertised tx power come from rows 2 and 1 of the slot, read by the base
        // frame.
        assertEquals(1000, frames.get(0).getAdvInterval());
        assertEquals(-4, frames.get(0).getAdvtxPower());
        assertEquals("http://example.com", ((UrlFrame) frames.get(1)).getUrlString());
        assertEquals(PROXIMITY, ((IBeaconFrame) frames.get(2)).getUuid());
        assertEquals(FrameType.FrameLineBeacon, frames.get(3).getFrameType());
        // sensor values come with command 41
        assertEquals(25.5, ((HTFrame) frames.get(4)).getTemperature(), 0.001);
        assertEquals(FrameType.FrameNone, frames.get(5).getFrameType());
        // broadcast rate 5: slots 0 and 2
        assertEquals(5, handler.broadCastRate);
        // 5 is binary 101, so bits 0 and 2 are set: slot 2 gets rate 1 and slot 1, whose bit is
        // clear, gets 0.
        assertEquals(1, frames.get(2).getBroadcastRate());
        assertEquals(0, frames.get(1).getBroadcastRate());

        // The feature read lists only the triggers the device supports, in the device's order.
        assertEquals(Arrays.asList(TriggerType.TEMPERATURE_ABOVE_ALARM, TriggerType.PIR_DETECT), handler.mTConnectionFeature.supportTriggers);
        // Triggers are kept per slot too: slot 4 carries the temperature alarm, and unused slots
        // have TRIGGER_SRC_NONE.
        assertEquals(6, handler.triggers.size());
        Trigger trigger = handler.triggers.get(4);
        assertEquals(TriggerType.TEMPERATURE_ABOVE_ALARM, trigger.getTriggerType());
        assertEquals(1000, trigger.getAdvInterval());
        assertEquals(TriggerType.TRIGGER_SRC_NONE, handler.triggers.get(0).getTriggerType());
    }

    @Test
    public void wrongPasswordEndsIn62003() {
        // With a wrong password, the password step is the last status reached and the first error
        // has code 62003.
        password = "wrong";
        connect();

        assertEquals(62003L, errors.get(0).getCode());
        assertEquals(PASSWORDVALIDATING, statuses.get(statuses.size() - 1));
    }

    @Test
    public void firmware22WithoutTriggersCompletesAfterTheFrames() {
        // With this firmware and no supported triggers, READINGFRAMES is followed directly by
        // COMPLETED.
        beacon.firmware = "2.2.10";
        beacon.supportedTriggers = 0;
        connect();

        assertEquals(Arrays.asList(READINGFRAMES, COMPLETED), statuses.subList(statuses.size() - 2, statuses.size()));
    }

    @Test
    public void controlValueOfAnotherMacEndsTheConnection() {
        // A control value naming another MAC stops the connection right after READINGINFO, before
        // device validation.
        beacon.controlMac = "C3:00:00:00:00:09";
        connect();

        assertEquals(Arrays.asList(READINGINFO, DISCONNECTED), statuses);
    }

    @Test
    public void failedDiscoveryEndsTheConnection() {
        // When discovery fails, no step status is reported, only DISCONNECTED.
        beacon.failDiscovery = true;
        connect();

        assertEquals(Arrays.asList(DISCONNECTED), statuses);
    }

    @Test
    public void silentDeviceEndsInTheStepTimeout() {
        beacon.silent = true;
        // connect() alone never completes against a silent device; idling for CONNECT_TIMEOUT lets
        // the step timeout fire and report 62001.
        connect();
        idle(ConnectService.CONNECT_TIMEOUT);

        assertEquals(62001L, errors.get(0).getCode());
        assertEquals(Arrays.asList(READINGINFO, DISCONNECTED), statuses);
    }

    @Test
    public void disconnectEndsACompletedConnection() {
        MTPeripheral peripheral = connect();
        // The idle gives the disconnection time to be reported after COMPLETED.
        manager.disconnect(peripheral);
        idle(500);

        assertEquals(DISCONNECTED, statuses.get(statuses.size() - 1));
        assertEquals(COMPLETED, statuses.get(statuses.size() - 2));
    }

    @Test
    public void baseFirmwareSkipsThePasswordStep() {
        // This firmware goes from device validation straight to time synchronizing and still
        // reaches COMPLETED.
        beacon.firmware = "0.9.7";
        connect();

        assertEquals(Arrays.asList(READINGINFO, DEVICEVALIDATING, SYNCHRONIZINGTIME), statuses.subList(0, 3));
        assertEquals(COMPLETED, statuses.get(statuses.size() - 1));
    }

    @Test
    public void firmware15ReadsShortTriggersAndNoBroadcastRate() {
        beacon.firmware = "1.5.0";
        // A non-connectable beacon is reported as CONNECTABLE_NO.
        beacon.connectable = false;
        MTConnectionHandler handler = connect().mMTConnectionHandler;

        assertEquals(Arrays.asList(READINGTRIGGERS, READINGSENSORS, COMPLETED), statuses.subList(statuses.size() - 3, statuses.size()));
        assertEquals(Connectable.CONNECTABLE_NO, handler.mTConnectionFeature.getConnectable());
        Trigger trigger = handler.triggers.get(4);
        assertEquals(TriggerType.TEMPERATURE_ABOVE_ALARM, trigger.getTriggerType());
        // Short triggers keep the type but leave the interval at 0, and the broadcast rate is not
        // read at all, so it stays 0.
        assertEquals(0, trigger.getAdvInterval());
        assertEquals(0, handler.broadCastRate);
    }
}
