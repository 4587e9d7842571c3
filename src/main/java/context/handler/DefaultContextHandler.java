package context.handler;

import app.communication.DiscoveryController;

public class DefaultContextHandler extends DeviceContextHandler {
    public DefaultContextHandler(DiscoveryController dc, byte seq) {
        super(dc, seq);
        // Handler 5 lives while continuity or auto switch is on: the plain context is advertised.
        setAdvertiseMode(2);
    }

    @Override
    public int[] getEventTypes() {
        // Type 5 is registered but onEvent() ignores it.
        return new int[]{1, 2, 4, 5};
    }

    @Override
    public void handleCallState(int callState) {
        // Reached only from onEvent() for event type 2.
        getDiscoveryHelper().onCallStateChanged(callState);
    }
}
