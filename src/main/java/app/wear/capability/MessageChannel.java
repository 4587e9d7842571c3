/*
 * Wraps the Wearable message path "mcfds/node_message" for one node: frames from that node are
 * decoded on the IO executor into Command objects tied to the node's Bluetooth MAC and handed to
 * the listener, and sendMessage() frames outgoing commands for the same node. The listener stays
 * registered from construction until unregister() is called.
 */
package app.wear.capability;

import android.content.Context;
import android.net.Uri;

import app.broadcast.AppContext;
import app.broadcast.ExecutorUtil;
import app.log.DsLogger;
import c.b.a.a.c0.command.Command;
import c.b.a.a.c0.command.ProtocolFrame;

import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.function.Consumer;

public class MessageChannel implements MessageClient.OnMessageReceivedListener {

    public final Context context = AppContext.getContext();
    public final String nodeId;
    /**
     * Passed to Command.parsePlain for every incoming frame and shown masked in the log when a
     * frame fails to parse.
     */
    public final String btMac;
    public final Consumer<Command> listener;

    public MessageChannel(String nodeId, String btMac, Consumer<Command> listener) {
        this.nodeId = nodeId;
        this.btMac = btMac;
        this.listener = listener;
        // Registers on construction for this node's messages only; unregister() must be called to
        // drop the listener.
        Wearable.getMessageClient(context).addListener(this, Uri.parse("wear://" + nodeId + "/mcfds/node_message"), 0);
    }

    /**
     * Parsing and decoding run on the IO executor, so the listener is called there too; a frame
     * that does not parse and a command that does not decode are both logged and dropped without
     * calling the listener.
     */
    @Override
    public void onMessageReceived(MessageEvent messageEvent)  {
        ExecutorUtil.executeOnIO(() -> {
            // Stays null when parsing throws, so the single null check below covers that case.
            ProtocolFrame.FrameMessage frame = null;
            try {
                frame = ProtocolFrame.FrameMessage.parseFrom(messageEvent.getData());
            } catch (InvalidProtocolBufferException e) {
                // ignore
            }
            if (null == frame) {
                DsLogger.warn("MessageChannel", "onMessageReceived", "fail, A=" + DsLogger.maskMac(btMac));
            } else {
                DsLogger.debug("MessageChannel", "onMessageReceived", "command, #:" + frame.getSequence() + ", H:" + frame.getHeader());
                Command command = Command.parsePlain(btMac, frame);
                if (null == command) {
                    DsLogger.warn("MessageChannel", "onMessageReceived", "fail to decode");
                } else {
                    listener.accept(command);
                }
            }
        });
    }

    public void unregister() {
        Wearable.getMessageClient(context).removeListener(this);
    }

    public String getNodeId() {
        return nodeId;
    }

    /**
     * Builds an unencrypted frame carrying the caller's sequence number and sends it without
     * waiting for delivery; it always returns true, so the result says nothing about whether the
     * send succeeded.
     */
    public boolean sendMessage(int sequence, Command command) {
        ProtocolFrame.FrameMessage message = Command.buildUnencrypted(sequence, command);
        DsLogger.debug("MessageChannel", "send", ", #:" + sequence + ", H:" + command.header + ", size:" + message.getSerializedSize());
        Wearable.getMessageClient(context).sendMessage(nodeId, "mcfds/node_message", message.toByteArray());
        return true;
    }
}
