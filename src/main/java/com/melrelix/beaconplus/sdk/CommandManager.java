/*
 * Serialises commands so that at most one is outstanding. addCommand queues a command and sends it
 * at once only when nothing is current. sendNext arms a 5-second timeout on the connection's
 * main-looper handler, then reads or writes the command characteristic. The queue advances only
 * when commandCompleted runs, whether after a result or from the timeout.
 */
package com.melrelix.beaconplus.sdk;

import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.constants.BleConstants;

import java.util.LinkedList;

/**
 * The command channel of COMMAND_SOFTWARE devices: commands on COMMAND_UUID, one at a time, each
 * with a timeout. A command with data is written, one without is read; GattCallback reports the
 * result of the current command and completes it.
 */
class CommandManager {
    static final long COMMAND_TIMEOUT = 5000L;

    interface CommandCallback {
        void onSuccess(byte[] result);

        void onError(String message);
    }

    private static class Command {
        final byte[] data;
        final CommandCallback callback;

        Command(byte[] data, CommandCallback callback) {
            this.data = data;
            this.callback = callback;
        }
    }

    private final ConnectService connectService;
    private final LinkedList<Command> commands = new LinkedList<>();
    private Command current;
    /**
     * Reports an error and then completes, so the queue moves on to the next command even if the
     * device never answers.
     */
    private final Runnable commandTimeoutTask = new Runnable() {
        @Override
        public void run() {
            LogUtils.e("CommandManager", "command time out");
            commandError("command time out");
            commandCompleted();
        }
    };

    CommandManager(ConnectService connectService) {
        this.connectService = connectService;
    }

    void addCommand(byte[] data, CommandCallback callback) {
        commands.add(new Command(data, callback));
        if (current == null)
            sendNext();
    }

    void cancelCommandTimeoutTask() {
        connectService.handler.removeCallbacks(commandTimeoutTask);
    }

    void commandSuccess(byte[] result) {
        // A result that arrives after clear, or after the timeout has fired, finds current null
        // and is dropped.
        if (current != null)
            current.callback.onSuccess(result);
    }

    void commandError(String message) {
        if (current != null)
            current.callback.onError(message);
    }

    /**
     * Does not cancel the pending timeout. Call cancelCommandTimeoutTask first, or the earlier
     * posting still fires while the next command is current.
     */
    void commandCompleted() {
        current = null;
        sendNext();
    }

    /**
     * Drops the current and the waiting commands.
     */
    void clear() {
        // Dropped commands never hear onSuccess or onError.
        cancelCommandTimeoutTask();
        commands.clear();
        current = null;
    }

    private void sendNext() {
        // poll gives null on an empty queue. current then stays null, so the next addCommand sends
        // directly.
        current = commands.poll();
        if (current == null)
            return;
        // The timeout is armed before the BLE call, so a call that never produces a result still
        // ends the command.
        connectService.handler.postDelayed(commandTimeoutTask, COMMAND_TIMEOUT);
        if (current.data == null)
            connectService.bleManager.onReadCharacteristic(connectService.address, BleConstants.CONFIG_SERVICE_UUID, BleConstants.COMMAND_UUID);
        else
            connectService.bleManager.writeCharacteristic(connectService.address, BleConstants.CONFIG_SERVICE_UUID, BleConstants.COMMAND_UUID, current.data);
    }
}
