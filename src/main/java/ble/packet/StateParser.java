/*
 * Maps the top five bits of packet byte 9 to a state: 0x48 gives 1 and 0x08 gives 0; 0x88, any
 * other value, or a packet of 9 bytes or fewer leaves the default 2.
 */
package ble.packet;

public class StateParser {
    public byte state;

    public final void reset(){
        this.state = 2;
    }

    public byte getState(){
        return this.state;
    }
    public void updateState(byte[] packet){
        reset();
        if(packet.length > 9) {
            // the upper 5 bits of byte 9 select the state
            switch ((byte) (packet[9] & 0xF8)) {
                case (byte) 0x48:
                    this.state = 1;
                    break;
                case (byte) 0x08:
                    this.state = 0;
                    break;
                case (byte) 0x88:
                    this.state = 2;
            }
        }
    }

}
