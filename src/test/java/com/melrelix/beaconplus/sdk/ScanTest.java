/*
 * Checks what MTCentralManager's scan builds from BeaconStandIn advertisements: one MTPeripheral
 * per device address, whose MTFrameHandler holds the parsed frames, battery, name and connectable
 * flag. Frames are added to the base beacon from StandInTest as extra service-data frames before
 * scanning. Each advertise call delivers its records straight into the running scan callbacks, so
 * the asserts run without idling the looper.
 */
package com.melrelix.beaconplus.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.frames.HTFrame;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.PIRFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;
import com.melrelix.beaconplus.sdk.interfaces.MtScanListener;
import com.melrelix.beaconplus.stubs.BeaconStandIn;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ScanTest extends StandInTest {
    /**
     * Each callback replaces the contents, so this holds the latest full peripheral list rather
     * than an accumulation.
     */
    final List<MTPeripheral> seen = new ArrayList<>();
    final MtScanListener listener = new MtScanListener() {
        @Override
        public void onScanResult(List<MTPeripheral> peripherals) {
            seen.clear();
            seen.addAll(peripherals);
        }
    };

    @Test
    public void scanGivesOnePeripheralPerBeaconWithItsFrames() {
        // The test later expects this frame to give a second IBeaconFrame with the same PROXIMITY
        // UUID and major 3.
        beacon.extraFrames.add("F1FF" + StandInTest.PROXIMITY + "0304C55A");
        beacon.extraFrames.add("E2FF0B86C300001A2B3C");
        beacon.extraFrames.add("E1FFA50150" + "0001");
        manager.startScan(listener);
        beacon.advertise();
        // a frame seen again is not stored twice
        beacon.advertise();
        // A different MAC makes a second peripheral. The asserts expect the first beacon to stay
        // at index 0.
        BeaconStandIn second = new BeaconStandIn("C3:00:00:00:00:02");
        second.addSlot(URL, false);
        second.advertise();

        assertEquals(2, seen.size());
        MTFrameHandler handler = seen.get(0).mMTFrameHandler;
        // -60 and "StandIn" are the BeaconStandIn defaults for rssi and name.
        assertEquals(MAC, handler.getMac());
        assertEquals(-60, handler.getRssi());
        assertEquals("StandIn", handler.getName());
        // the last advertisement, the PIR frame, carries battery 0x50
        assertEquals(80, handler.getBattery());
        assertTrue(handler.isConnectable());
        // Only the frame types below are checked field by field. Info and LINE frames pass the
        // loop untested and are only counted at the end.
        ArrayList<MinewFrame> frames = handler.getAdvFrames();
        List<IBeaconFrame> iBeacons = new ArrayList<>();
        for (MinewFrame frame : frames) {
            if (frame instanceof UidFrame) {
                assertEquals(NAMESPACE, ((UidFrame) frame).getNamespaceId());
                assertEquals(INSTANCE, ((UidFrame) frame).getInstanceId());
                assertEquals(-18, ((UidFrame) frame).getTxPower());
            } else if (frame instanceof UrlFrame) {
                assertEquals("http://example.com", ((UrlFrame) frame).getUrlString());
            } else if (frame instanceof IBeaconFrame) {
                iBeacons.add((IBeaconFrame) frame);
            } else if (frame instanceof HTFrame) {
                assertEquals(25.5, ((HTFrame) frame).getTemperature(), 0.001);
                assertEquals(50.0, ((HTFrame) frame).getHumidity(), 0.001);
            } else if (frame instanceof PIRFrame) {
                assertEquals(1, ((PIRFrame) frame).getPirData());
            }
        }
        // Both iBeacon frames carry the same UUID, so the checked minor and major tell them apart.
        assertEquals(2, iBeacons.size());
        assertEquals(PROXIMITY, iBeacons.get(0).getUuid());
        assertEquals(2, iBeacons.get(0).getMinor());
        assertEquals(PROXIMITY, iBeacons.get(1).getUuid());
        assertEquals(3, iBeacons.get(1).getMajor());
        // UID, URL, two iBeacons, Info, then LINE, HT and PIR by type
        assertEquals(8, frames.size());
    }

    @Test
    public void infoBatteryFollowsItsVoltageShortUidStoresNothingAndTheNameStays() {
        BeaconStandIn info = new BeaconStandIn("C3:00:00:00:00:03");
        // 2950 mV: 100 - 50 * 58 / 100
        info.extraFrames.add("E2FF0B86C30000000003");
        // A UID frame cut short inside its instance ID. The test expects it to be dropped, which
        // leaves the Info frame as the only stored frame.
        info.extraFrames.add("AAFE00EE0102030405060708090AAABBCC");
        manager.startScan(listener);
        info.advertise();

        MTFrameHandler handler = seen.get(0).mMTFrameHandler;
        // With the formula above, 50 * 58 / 100 = 29, and 100 - 29 = 71.
        assertEquals(71, handler.getBattery());
        assertEquals(1, handler.getAdvFrames().size());
        assertEquals(FrameType.FrameInfo, handler.getAdvFrames().get(0).getFrameType());
        // an Info frame without a local name keeps the name
        info.name = null;
        info.advertise();
        assertEquals("StandIn", handler.getName());
    }
}
