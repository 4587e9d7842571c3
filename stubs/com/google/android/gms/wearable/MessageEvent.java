// Stands in for the wearable data layer's MessageEvent: one message, with the sender's node id.
package com.google.android.gms.wearable;

public final class MessageEvent {
    /**
     * Readable only in this package; the library's MessageEvent exposes it through getRequestId.
     */
    final int requestId;
    private final String sourceNodeId;
    private final String path;
    private final byte[] data;

    MessageEvent(int requestId, String sourceNodeId, String path, byte[] data) {
        this.requestId = requestId;
        this.sourceNodeId = sourceNodeId;
        this.path = path;
        this.data = data;
    }

    public String getSourceNodeId() {
        return sourceNodeId;
    }

    public String getPath() {
        return path;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return "MessageEvent[" + requestId + ", from=" + sourceNodeId + ", path=" + path
                + ", size=" + (null == data ? 0 : data.length) + "]";
    }
}
