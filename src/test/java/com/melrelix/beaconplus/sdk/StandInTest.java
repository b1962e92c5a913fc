/*
 * Prepares each Robolectric test and gives subclasses a connected peripheral. setUpApp clears the
 * SDK singletons so that no state leaks between tests, then builds the default beacon. connect
 * scans, stops, connects and idles the looper. Connection statuses and errors collect in shared
 * lists, and the password field decides the answer when the SDK asks for one.
 */
package com.melrelix.beaconplus.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.melrelix.beaconplus.stubs.BeaconStandIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.interfaces.GetPasswordListener;
import com.melrelix.beaconplus.sdk.interfaces.MtConnectionListener;
import com.melrelix.beaconplus.sdk.interfaces.MtScanListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the tests: an app with the Bluetooth permissions, fresh SDK singletons, and a beacon
 * stand-in with a UID, a URL, an iBeacon, a LINE beacon, a sensor frame and an empty slot.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    static final String MAC = "C3:00:00:1A:2B:3C";
    static final String NAMESPACE = "0102030405060708090A";
    static final String INSTANCE = "AABBCCDDEEFF";
    static final String PROXIMITY = "E2C56DB5DFFB48D2B060D0F5A71096E0";
    /**
     * The trailing 0000 follows the instance ID. ScanTest checks that a UID frame without these
     * bytes stores nothing.
     */
    static final String UID = "AAFE00EE" + NAMESPACE + INSTANCE + "0000";
    static final String URL = "AAFE10EE026578616D706C6507";
    static final String IBEACON = "4C000215" + PROXIMITY + "00010002C5";
    static final String LINE = "6FFE020102030405C5AABBCCDD01025A";
    static final String HT = "E1FFA1015A19803200";

    Application app;
    MTCentralManager manager;
    BeaconStandIn beacon;

    @Before
    public void setUpApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // Nulling each class's static instance field makes the getInstance call below build a
        // fresh object, rather than reusing one tied to an earlier test's application.
        for (Class<?> singleton : new Class<?>[]{MTCentralManager.class, MTOTAManager.class}) {
            java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        manager = MTCentralManager.getInstance(app);
        beacon = new BeaconStandIn(MAC);
        beacon.addSlot(UID, false);
        beacon.addSlot(URL, false);
        // Only the iBeacon slot is sent as manufacturer data; the other slots go out as service
        // data.
        beacon.addSlot(IBEACON, true);
        beacon.addSlot(LINE, false);
        // BeaconStandIn returns this trigger type in its answer to command 24 for the slot.
        beacon.addSlot(HT, false).triggerType = 1;
        // An empty slot advertises nothing and gets interval 0, but it still counts in the slot
        // total sent on connection.
        beacon.addSlot(null, false);
        // This matches the default of the password field below, so connect answers correctly
        // unless a test changes that field first.
        beacon.password = "minew123";
        // 1 << 1 | 1 << 14 is 0x4002. The beacon answers command 28 with it as the three bytes 00
        // 40 02.
        beacon.supportedTriggers = 1 << 1 | 1 << 14;
        beacon.broadcastRate = 5;
    }

    final List<ConnectionStatus> statuses = new ArrayList<>();
    final List<MTException> errors = new ArrayList<>();
    String password = "minew123";
    final MtConnectionListener connectionListener = new MtConnectionListener() {
        @Override
        public void onUpdateConnectionStatus(ConnectionStatus status, GetPasswordListener passwordListener) {
            statuses.add(status);
            // A listener is passed only when the SDK asks for a password, and it is answered at
            // once with the current password field.
            if (passwordListener != null)
                passwordListener.getPassword(password);
        }

        @Override
        public void onError(MTException exception) {
            errors.add(exception);
        }
    };

    /** scans the stand-in and connects to it as an app does */
    MTPeripheral connect() {
        final List<MTPeripheral> found = new ArrayList<>();
        manager.startScan(new MtScanListener() {
            @Override
            public void onScanResult(List<MTPeripheral> peripherals) {
                found.clear();
                found.addAll(peripherals);
            }
        });
        beacon.advertise();
        // advertise has already delivered its results to the callback, so found is filled by this
        // point. If nothing was seen, found.get(0) throws.
        manager.stopScan();
        MTPeripheral peripheral = found.get(0);
        manager.connect(peripheral, connectionListener);
        // Lets the beacon's posted connection notice, the service discovery and its queued answers
        // run before the peripheral is returned.
        idle(3000);
        return peripheral;
    }

    static void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs every task that falls due
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
