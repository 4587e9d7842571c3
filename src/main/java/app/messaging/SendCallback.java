package app.messaging;

import c.b.a.a.c0.command.Command;

/**
 * onPacketReceived delivers incoming commands. Commands failed through emitSendFailed arrive with a null
 * payload.
 */
public interface SendCallback {

    /**
     * Delivers a command received from the remote device.
     *
     * @param command the received command.
     */
    void onPacketReceived(Command command);


    /**
     * Reports the outcome of an attempt to send a command.
     *
     * @param command   the command that was attempted to be sent.
     * @param result    result code.
     */
    void onPacketResult(Command command, int result);
}
