/*
 * Checks frame classes and parsing helpers on fixed inputs, without a device. It covers write
 * checks and display maps of UID, URL and LINE frames, URL compression both ways, decoding of each
 * frame layout, frame-type detection from AD structures and connection rows, and advertisement
 * decoding. It runs under Robolectric, which supplies the Android framework classes, org.json
 * among them.
 */
package com.melrelix.beaconplus.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.Utils.URLEncodeDecoder;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.frames.AccFrame;
import com.melrelix.beaconplus.sdk.frames.AltBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.DeviceInfoFrame;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.LineBeaconConnFrame;
import com.melrelix.beaconplus.sdk.frames.TlmFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    @Test
    public void uidCheckWriteDataNeedsHexIdsOfTheirLength() {
        UidFrame uid = new UidFrame();
        // checkWriteData fails while the ids are unset.
        assertFalse(uid.checkWriteData());
        // checkWriteData passes only with a 20-char hex namespace (10 bytes) and a 12-char hex
        // instance (6 bytes).
        uid.setNamespaceId("0102030405060708090A");
        uid.setInstanceId("AABBCCDDEEFF");
        assertTrue(uid.checkWriteData());
        // The map keeps the namespace before the instance.
        assertEquals("{NameSpace ID=0102030405060708090A, Instance ID=AABBCCDDEEFF}", uid.getMap().toString());
        // 'G' is not a hex digit, so the check fails even though the length is right.
        uid.setInstanceId("AABBCCDDEEFG");
        assertFalse(uid.checkWriteData());
        // Ten chars is two short of an instance id, so the check fails.
        uid.setInstanceId("AABBCCDDEE");
        assertFalse(uid.checkWriteData());
    }

    @Test
    public void urlCheckWriteDataNeedsASchemeAndAtMost18Bytes() {
        UrlFrame url = new UrlFrame();
        // An https scheme is accepted and the map returns the URL as it was set.
        url.setUrlString("https://www.example.com/");
        assertTrue(url.checkWriteData());
        assertEquals("https://www.example.com/", url.getMap().get("Url"));
        // ftp is not an accepted scheme.
        url.setUrlString("ftp://example.com");
        assertFalse(url.checkWriteData());
        // The host alone is 21 characters, which already exceeds the 18-byte limit.
        url.setUrlString("https://a-very-long-host-name.com");
        assertFalse(url.checkWriteData());
        // A space makes the URL invalid.
        url.setUrlString("http://exa mple.com");
        assertFalse(url.checkWriteData());
    }

    @Test
    public void urlEncodingRoundTripsWithExpansions() {
        byte[] encoded = URLEncodeDecoder.encodeUri("http://www.example.com/a");
        assertArrayEquals(new byte[]{0, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 0, 'a'}, encoded);
        assertEquals("http://www.example.com/a", URLEncodeDecoder.decodeUrlFromUrlBytes(encoded));
        // A record starting with byte 9 decodes to an empty string rather than throwing.
        assertEquals("", URLEncodeDecoder.decodeUrlFromUrlBytes(new byte[]{9, 'a'}));
    }

    @Test
    public void lineBeaconConnMapKeepsItsOrder() {
        LineBeaconConnFrame line = new LineBeaconConnFrame();
        line.setHwid("0102030405");
        line.setVendorKey("AABBCCDD");
        line.setLotKey("0011223344556677");
        // The keys come back in insertion order, as a LinkedHashMap keeps them.
        assertEquals("[Hwid, Vendor_Key, Lot_Key]", line.getMap().keySet().toString());
        assertEquals("AABBCCDD", line.getMap().get("Vendor_Key"));
    }

    @Test
    public void framesParseTheirLayouts() {
        TlmFrame tlm = new TlmFrame();
        // Trace: AAFE is the service, 20 the frame type and 00 the version. Then 0BB8 gives 3000
        // mV, 19,80 gives 25.5, 0000000A gives 10 and 00000064 gives 100.
        tlm.updateValueWithData("AAFE20000BB819800000000A00000064");
        assertEquals(3000, tlm.getBatteryVol());
        assertEquals(25.5, tlm.getTemperature(), 0.001);
        assertEquals(10, tlm.getAdvCount());
        assertEquals(100, tlm.getSecCount());

        AccFrame acc = new AccFrame();
        // The asserted values fit byte 4 as the battery (0x64 is 100) and signed 8.8 axes: FF80 is
        // -0.5, 0100 is 1.0 and 00C0 is 0.75.
        acc.updateValueWithData("E1FFA20164FF80010000C0");
        assertEquals(100, acc.getBattery());
        assertEquals(-0.5, acc.getXAxis(), 0.001);
        assertEquals(1.0, acc.getYAxis(), 0.001);
        assertEquals(0.75, acc.getZAxis(), 0.001);

        AltBeaconFrame alt = new AltBeaconFrame();
        // After the 4-byte prefix and 20 id bytes, the signed byte C5 gives tx power -59 and 63
        // gives battery 99.
        alt.updateValueWithData("1801BEAC" + "0102030405060708090A0B0C0D0E0F1011121314" + "C563");
        assertEquals(-59, alt.getTxPower());
        assertEquals(99, alt.getBattery());

        DeviceInfoFrame info = new DeviceInfoFrame();
        // 0x4D after the two type bytes gives battery 77; six MAC bytes follow, and the rest of
        // the bytes decode as the name.
        info.updateValueWithData("E1FF08014DC300001A2B3C" + Tools.bytesToHexString("Beacon".getBytes()));
        assertEquals(77, info.battery);
        assertEquals("Beacon", info.name);
        assertEquals("C300001A2B3C", info.getMac());

        IBeaconFrame compact = new IBeaconFrame();
        // These 22 bytes use the service-data layout: after F1FF and the 16 UUID bytes, 03 and 04
        // are major and minor, C5 is -59 and 5A is the battery.
        compact.updateValueWithData("F1FF" + "E2C56DB5DFFB48D2B060D0F5A71096E0" + "0304C55A");
        assertEquals(3, compact.getMajor());
        assertEquals(4, compact.getMinor());
        assertEquals(-59, compact.getTxPower());
    }

    @Test
    public void frameTypesComeFromTheRecord() {
        // Only the service id and the frame-type byte decide the type: AAFE with 20 is TLM, while
        // AAFE with 30 is unknown, so it gives FrameNone.
        assertEquals(FrameType.FrameTLM, FrameUtils.getFrameType(record(0x16, "AAFE2000")));
        assertEquals(FrameType.FrameNone, FrameUtils.getFrameType(record(0x16, "AAFE3000")));
        assertEquals(FrameType.FrameAltBeacon, FrameUtils.getFrameType(record(0xFF, "1801BEAC00")));
        // The same E1FF service with F0 marks the OTA frame that OTATest advertises.
        assertEquals(FrameType.FrameOTA, FrameUtils.getFrameType(record(0x16, "E1FFF001")));
        assertEquals(FrameType.FrameLineBeacon, FrameUtils.getFrameType(record(0x16, "6FFE02")));
        // An unknown service id gives FrameNone rather than an error.
        assertEquals(FrameType.FrameNone, FrameUtils.getFrameType(record(0x16, "1234A1")));
        // An empty connection row gives FrameNone, and a row starting with 0xAA gives FrameMAG.
        assertEquals(FrameType.FrameNone, FrameUtils.getConnectedFrameType(new byte[0]));
        assertEquals(FrameType.FrameMAG, FrameUtils.getConnectedFrameType(new byte[]{(byte) 0xAA, 0}));
    }

    @Test
    public void advDataDecodesItsStructuresAndStopsAtATruncatedOne() throws Exception {
        // The structures are flags, a 16-bit UUID list (03), service data (16), a local name (09)
        // whose bytes 58 42 read "XB", and a manufacturer record (FF). The last claims 9 bytes but
        // has only 1, so it is dropped and leaves no manufacturerData.
        JSONObject adv = Tools.decodeAdvData(Tools.hexStringToByte("020106" + "0503F1FFAAFE" + "0416AAFE10" + "03095842" + "09FF01"));
        assertEquals("AAFE10", adv.getString("serviceData"));
        assertEquals("XB", adv.getString("localName"));
        assertEquals("F1FF", adv.getJSONArray("serviceUUIDs").getString(0));
        assertEquals("AAFE", adv.getJSONArray("serviceUUIDs").getString(1));
        assertFalse(adv.has("manufacturerData"));
    }

    /**
     * Builds one AD structure whose length byte counts the type byte plus the data, so
     * record(0x16, "AAFE2000") gives 05 16 AA FE 20 00.
     */
    private static byte[] record(int type, String data) {
        byte[] bytes = Tools.hexStringToByte(data);
        byte[] record = new byte[bytes.length + 2];
        record[0] = (byte) (bytes.length + 1);
        record[1] = (byte) type;
        System.arraycopy(bytes, 0, record, 2, bytes.length);
        return record;
    }
}
