package app.messaging;

public class PacketConnection extends MessagingBehavior {


    public PacketConnection(final MessagingHost host) {
        super(host);
    }

}
