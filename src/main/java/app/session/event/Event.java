/*
 * Carries one header byte, one index byte and an optional payload; toString prints both bytes
 * unsigned, so -1 shows as 255, and adds the payload in hex only when it is non-null.
 */
package app.session.event;

import app.broadcast.ByteUtils;

public class Event {

    public byte[] data;
    public byte header;
    public byte index;

    public Event(byte header, byte index, byte[] data) {
        this.header = header;
        this.index = index;
        this.data = data;
    }

    public byte[] getData() {
        return this.data;
    }

    public byte getHeader() {
        return this.header;
    }

    public byte getIndex() {
        return this.index;
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Evt{");
        builder.append("H=").append(this.header & 0xff);
        builder.append(", #=").append(this.index & 0xff);
        if(this.data != null) {
            builder.append(", data=").append(ByteUtils.bytesToHex(this.data));
        }
        builder.append('}');
        return builder.toString();
    }
}
