/*
 * Checks that MTConnectionHandler operations reach the BeaconStandIn beacon and report back
 * through MTCOperationCallback. Each test first connects through StandInTest.connect, then issues
 * an operation and idles the main looper so that the beacon's posted notification is delivered
 * before the asserts run.
 */
package com.melrelix.beaconplus.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.interfaces.MTCOperationCallback;
import com.melrelix.beaconplus.sdk.interfaces.MtConnectionHandlerListener;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class OperationTest extends StandInTest {
    /**
     * Each callback appends two entries: the success flag, then the exception code or null. The
     * n-th operation's answer therefore sits at indexes 2n and 2n+1, so the second operation is
     * read from indexes 2 and 3.
     */
    final List<Object> answers = new ArrayList<>();
    final MTCOperationCallback callback = new MTCOperationCallback() {
        @Override
        public void onOperation(boolean success, MTException exception) {
            answers.add(success);
            answers.add(exception == null ? null : exception.getCode());
        }
    };

    @Test
    public void timeZoneIsSetAndTheHandlerListenerHearsTheTraffic() {
        MTConnectionHandler handler = connect().mMTConnectionHandler;
        final List<Byte> commands = new ArrayList<>();
        final List<Boolean> writes = new ArrayList<>();
        handler.setMtConnectionHandlerListener(new MtConnectionHandlerListener() {
            @Override
            public void onReceiveData(byte[] data) {
                // Byte 2 is taken as the command byte, the same offset at which
                // BeaconStandIn.onCommand reads the command.
                commands.add(data[2]);
            }

            @Override
            public void onWriteData(boolean success) {
                writes.add(success);
            }
        });
        handler.setTimeZone(8, callback);
        // The beacon posts its notification to the main looper, so without this idle the callback
        // and listener lists would still be empty.
        idle(500);

        // The beacon stores data[0] of command 58 in timeZone, so the value 8 has made the round
        // trip.
        assertEquals(8, (int) beacon.timeZone);
        assertEquals(true, answers.get(0));
        // Exactly one received frame and one write reached the listener for this operation.
        assertEquals(List.of(ConnectService.COMMAND_TIME_ZONE), commands);
        assertEquals(List.of(true), writes);
    }

    @Test
    public void passwordOperationAnswersByThePassword() {
        MTConnectionHandler handler = connect().mMTConnectionHandler;
        // The beacon answers command 19 with 0 when the text equals its password and 1 otherwise.
        // The test expects the first call to give success with no exception, and the wrong
        // password to give failure with code 62009.
        handler.verifyPassword("minew123", callback);
        idle(500);
        handler.verifyPassword("other", callback);
        idle(500);

        assertEquals(true, answers.get(0));
        assertNull(answers.get(1));
        assertEquals(false, answers.get(2));
        assertEquals(62009L, answers.get(3));
    }
}
