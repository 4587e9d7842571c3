/*
 * Passes the SendCallback host to MessagingBehavior and adds nothing else.
 */
package app.messaging;

public class PacketConnection extends MessagingBehavior {


    public PacketConnection(final SendCallback host) {
        super(host);
    }

}
