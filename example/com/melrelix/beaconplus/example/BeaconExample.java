/*
 * Drives the SDK end to end inside a Robolectric test. main copies up to three arguments into
 * system properties and runs the single test method through JUnitCore. run() then builds a
 * simulated beacon, scans for it, connects, prints what the connection handler read, sets a time
 * zone and starts an update. SDK callbacks are posted to the paused main looper, so each
 * asynchronous step is followed by idle. Without idle, no callback or timeout would run. The
 * anonymous listeners hand results back through one-element arrays, because captured locals must
 * be effectively final.
 */
package com.melrelix.beaconplus.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.melrelix.beaconplus.sdk.MTCentralManager;
import com.melrelix.beaconplus.sdk.MTConnectionHandler;
import com.melrelix.beaconplus.sdk.MTOTAManager;
import com.melrelix.beaconplus.sdk.MTPeripheral;
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.enums.OTAState;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.frames.HTFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.interfaces.GetPasswordListener;
import com.melrelix.beaconplus.sdk.interfaces.MTCOperationCallback;
import com.melrelix.beaconplus.sdk.interfaces.MtConnectionListener;
import com.melrelix.beaconplus.sdk.interfaces.MtDfuListener;
import com.melrelix.beaconplus.sdk.interfaces.MtScanListener;
import com.melrelix.beaconplus.sdk.model.Trigger;
import com.melrelix.beaconplus.stubs.BeaconStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The SDK used as an app uses it: scan, connect with a password, read the device, set its time
 * zone and start a firmware update. Robolectric stands for Android, and the beacon stand-in of
 * stubs/ for the device (password minew123). Input: -Dexample.mac, -Dexample.password and
 * -Dexample.firmware, or the same three as arguments.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconExample {

    public static void main(String[] args) {
        String[] keys = {"example.mac", "example.password", "example.firmware"};
        // Arguments map by position onto keys. Arguments past the third are ignored, and any key
        // with no argument keeps its current property, so run() falls back to its defaults.
        for (int i = 0; i < args.length && i < keys.length; i++) {
            System.setProperty(keys[i], args[i]);
        }
        // Failures are collected into the Result rather than thrown, so the loop below can print
        // their traces.
        Result result = new JUnitCore().run(BeaconExample.class);
        result.getFailures().forEach(failure -> System.out.println("failed: " + failure.getTrace()));
        // Exit code 0 only when every test passed, otherwise 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Advances simulated time on the main looper by millis and runs every task due in that window.
     * This includes SDK timeouts posted with postDelayed, if the window reaches their delay.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void run() throws Exception {
        String mac = System.getProperty("example.mac", "C3:00:00:1A:2B:3C");
        final String password = System.getProperty("example.password", "minew123");
        String firmware = System.getProperty("example.firmware", "example-firmware.zip");
        Application app = RuntimeEnvironment.getApplication();
        // Scanning and connecting need these runtime permissions, so they are granted before the
        // manager is used.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);

        BeaconStandIn beacon = new BeaconStandIn(mac);
        // The device side's password is set here, independently of the password property that the
        // connection listener offers.
        beacon.password = "minew123";
        beacon.addSlot("AAFE00EE0102030405060708090AAABBCCDDEEFF0000", false);
        beacon.addSlot("AAFE10EE026578616D706C6507", false);
        beacon.addSlot("4C000215E2C56DB5DFFB48D2B060D0F5A71096E000010002C5", true);
        // addSlot returns the slot, so the fourth slot's trigger type is set inline.
        beacon.addSlot("E1FFA1015A19803200", false).triggerType = 1;
        // A mask with only bit 1 set (value 2), matching trigger type 1 above, in the layout
        // setSupportTriggers reads: bit n for trigger code n.
        beacon.supportedTriggers = 1 << 1;
        beacon.broadcastRate = 3;

        MTCentralManager manager = MTCentralManager.getInstance(app);
        final MTPeripheral[] found = new MTPeripheral[1];
        manager.startScan(new MtScanListener() {
            @Override
            public void onScanResult(List<MTPeripheral> peripherals) {
                // Takes the first entry, which is the first MAC the manager ever saw, since its
                // list comes from an insertion-ordered map.
                found[0] = peripherals.get(0);
            }
        });
        beacon.advertise();
        manager.stopScan();
        // found[0] is still null if no advertisement reached the listener, and this line then
        // throws a NullPointerException.
        System.out.println("scan: " + found[0].mMTFrameHandler.getMac() + " name " + found[0].mMTFrameHandler.getName()
                + " battery " + found[0].mMTFrameHandler.getBattery() + " rssi " + found[0].mMTFrameHandler.getRssi());
        for (MinewFrame frame : found[0].mMTFrameHandler.getAdvFrames()) {
            System.out.println("  frame " + frame.getFrameType() + " " + frame.getMap());
        }

        // Records whether COMPLETED was ever reported. The |= keeps it true when a later
        // DISCONNECTED arrives.
        final boolean[] completed = new boolean[1];
        manager.connect(found[0], new MtConnectionListener() {
            @Override
            public void onUpdateConnectionStatus(ConnectionStatus status, GetPasswordListener passwordListener) {
                System.out.println("connection: " + status);
                completed[0] |= status == ConnectionStatus.COMPLETED;
                // A non-null passwordListener means the device asked for a password, which is
                // answered with the property value.
                if (passwordListener != null)
                    passwordListener.getPassword(password);
            }

            @Override
            public void onError(MTException exception) {
                System.out.println("connection error " + exception.getCode() + ": " + exception.getMessage());
            }
        });
        // Gives the handshake 3000 ms of simulated time, which is shorter than the SDK's 5 to 30
        // second step timeouts.
        idle(3000);
        // Returning here still counts as a pass, because only a thrown exception makes main exit
        // with 1.
        if (!completed[0])
            return;

        MTConnectionHandler handler = found[0].mMTConnectionHandler;
        System.out.println("system infos: " + handler.systeminfos);
        for (MinewFrame frame : handler.allFrames) {
            System.out.println("  slot " + frame.getCurSlot() + " " + frame.getFrameType() + " interval " + frame.getAdvInterval()
                    + " rate " + frame.getBroadcastRate() + " " + frame.getMap());
            // HTFrame adds temperature, humidity and battery to the base frame, so only those
            // frames print them.
            if (frame instanceof HTFrame)
                System.out.println("    temperature " + ((HTFrame) frame).getTemperature() + " humidity " + ((HTFrame) frame).getHumidity()
                        + " battery " + ((HTFrame) frame).getBattery());
        }
        for (Trigger trigger : handler.triggers) {
            System.out.println("  trigger slot " + trigger.getCurSlot() + " " + trigger.getTriggerType() + " condition " + trigger.getCondition());
        }

        // Sets 8 hours from UTC, inside the documented -12..14 range. The callback is stored as
        // the handler's operation callback.
        handler.setTimeZone(8, new MTCOperationCallback() {
            @Override
            public void onOperation(boolean success, MTException exception) {
                System.out.println("time zone set: " + success);
            }
        });
        // Lets the encrypted control write and the device's reply run before the update starts.
        idle(500);

        // Writes a zip holding one application.bin entry of 256 zero bytes to the firmware path,
        // overwriting any file there, so startOTA has a package to open.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(firmware))) {
            zip.putNextEntry(new ZipEntry("application.bin"));
            zip.write(new byte[256]);
        }
        MTOTAManager.getInstance().startOTA(app, handler, firmware, new MtDfuListener() {
            @Override
            public void onOTAStateChanged(OTAState state) {
                System.out.println("update: " + state);
            }

            @Override
            public void onProgressChanged(int progress) {
                System.out.println("update progress " + progress);
            }

            @Override
            public void onError(MTException exception) {
                System.out.println("update error " + exception.getCode() + ": " + exception.getMessage());
            }
        });
        idle(1000);
        // Returns null if no service was started, in which case nothing is printed.
        Intent dfu = shadowOf(app).getNextStartedService();
        if (dfu != null)
            System.out.println("DFU service started for " + dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS)
                    + " with " + dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
    }
}
