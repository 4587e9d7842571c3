/*
 * Reads a manufacturer-data byte array, sorts it into one of three layouts by bytes 5 to 7, and
 * pulls a two-byte device id from where that layout puts it. The constructor keeps the array only
 * when it has at least 9 bytes, then runs parseFormat before extractDeviceId. That order matters
 * because layout 3 needs format set and the static dataOffset updated by the parse. The two static
 * fields are shared by every instance, so each layout-3 parse overwrites them. The static helpers
 * check an array's marker bytes and map a device id to a subtype code.
 */
package app.device.mfdata;

import app.broadcast.ByteUtils;
import app.log.DsLogger;

public class MfDataParser {
    /**
     * Start of the length-prefixed field announced by flag bit 0x10; stays 8 until a layout-3
     * parse with that bit sets it.
     */
    public static int dataOffset;
    /**
     * Size of that field including its length byte, so a length byte of 3 gives 4.
     */
    public static int extraLength;
    /**
     * Stays {0, 0} when no id can be extracted.
     */
    public byte[] deviceIdBytes;
    /**
     * 0 means too short or unrecognized; 1 to 3 select where the id sits.
     */
    public int format;
    public byte[] rawData;

    static {
        dataOffset = 8;
        extraLength = 0x5;
    }

    /**
     * Expects a non-null array; rawData stays null for arrays under 9 bytes, which makes hasFlag
     * false.
     */
    public MfDataParser(byte[] rawData) {
        this.deviceIdBytes = new byte[2];
        this.format = 0;
        this.rawData = null;
        this.storeRawData(rawData);
        this.parseFormat(rawData);
        this.extractDeviceId(rawData);
    }

    /**
     * Only ids starting with 0x01 qualify, and the unsigned second byte picks a range: 0x30 = 48
     * falls in 42..56 and gives 0x130. Second bytes 0, 1 and 255 give -1. The codes match the form
     * factors dumpBuds labels, apart from 0x18F.
     */
    public static int getDeviceSubType(byte[] deviceId) {
        int segment;
        if(deviceId != null && deviceId.length > 1 && deviceId[0] == 0x01) {
            segment = deviceId[1] & 255;
            if(segment >= 57 && segment < 69) {
                DsLogger.info("BluetoothDeviceMfData", "getDeviceSubType", "deviceID:" + ByteUtils.bytesToHex(deviceId) + "(Berry)");
                return 0x131;
            }
            if(segment >= 42 && segment < 57) {
                DsLogger.info("BluetoothDeviceMfData", "getDeviceSubType", "deviceID:" + ByteUtils.bytesToHex(deviceId) + "(Attic)");
                return 0x130;
            }
            if(segment >= 22 && segment < 42) {
                DsLogger.info("BluetoothDeviceMfData", "getDeviceSubType", "deviceID:" + ByteUtils.bytesToHex(deviceId) + "(Beans)");
                return 0x12F;
            }
            if(segment >= 2 && segment < 22) {
                DsLogger.info("BluetoothDeviceMfData", "getDeviceSubType", "deviceID:" + ByteUtils.bytesToHex(deviceId) + "(Buds+)");
                return 0x12E;
            }

            if(segment >= 69 && segment < 255) {
                DsLogger.info("BluetoothDeviceMfData", "getDeviceSubType", "deviceID:" + ByteUtils.bytesToHex(deviceId) + "(Buds Default)");
                return 0x18F;
            }
        }
        return -1;
    }

    /**
     * True when bytes 2 and 3 hold 0x75 and 0 in either order; arrays under 4 bytes fail.
     */
    public static boolean isValidMfData(byte[] scanResult) {
        return scanResult != null && scanResult.length >= 4 && ((scanResult[2] == 0x75 && scanResult[3] == 0) || (scanResult[2] == 0 && scanResult[3] == 0x75));
    }

    public byte[] getDeviceId() {
        return this.deviceIdBytes;
    }

    public byte[] getRawData() {
        return this.rawData;
    }

    /**
     * True only for layout 3 when every bit of flagValue is set in byte 8, so flag 0x10 with byte
     * 8 = 0x11 gives true.
     */
    public final boolean hasFlag(byte flagValue) {
        return this.format == 0x3 && this.rawData != null && this.rawData.length > 0x8 && (this.rawData[0x8] & flagValue) == flagValue;
    }

    /**
     * Leaves deviceIdBytes untouched whenever a guard fails.
     */
    public final void extractDeviceId(byte[] scanResult) {
        switch(this.format) {
            case 0x1: {
                this.copyDeviceId(scanResult, 0x7);
                return;
            }
            case 0x2: {
                // Layout 2 keeps a length byte at 31 with the id right after it; a length byte of
                // 2 needs at least 34 bytes before bytes 32 and 33 are copied.
                if(scanResult.length <= 0x1F) {
                    return;
                }
                int deviceIdLength = scanResult[0x1F] & 0xFF;
                if(deviceIdLength <= 0 || scanResult.length <= deviceIdLength + 0x1F) {
                    return;
                }

                this.copyDeviceId(scanResult, 0x20);
                return;
            }
            case 0x3: {
                if(!this.hasFlag((byte) 0x10)) {
                    return;
                }
                // Skips the field's length byte, so a field at offset 10 yields bytes 11 and 12.
                this.copyDeviceId(scanResult, MfDataParser.dataOffset + 1);
            }
        }
    }

    public final void copyDeviceId(byte[] scanResult, int offset) {
        // The offset must leave two bytes, so for a 9-byte array the largest allowed is 7.
        if(scanResult == null || offset < 0 || offset > scanResult.length - 2) {
            return;
        }
        System.arraycopy(scanResult, offset, this.deviceIdBytes, 0, 2);
    }

    public final void storeRawData(byte[] rawData) {
        if(rawData.length < 0x9) {
            return;
        }

        this.rawData = rawData;
    }

    public final void parseFormat(byte[] rawData) {
        // Arrays under 9 bytes lack flag byte 8 and fall to layout 0.
        if(rawData.length < 0x9) {
            this.format = 0;
            return;
        }
        // Byte 5 of 0 with byte 6 of 2 is layout 1; byte 5 of 9 splits on byte 7, where 0 gives
        // layout 2 and 2 gives layout 3.
        if(rawData[5] == 0x0 && rawData[6] == 0x2) {
            this.format = 1;
        } else if(rawData[5] == 0x9 && rawData[7] == 0x0) {
            this.format = 2;
        } else if(rawData[5] == 0x9 && rawData[7] == 0x2) {
            // The optional fields start right after flag byte 8.
            int index = 9;
            this.format = 3;
            byte flagValue = rawData[8];
            // Each set bit of the flag byte announces an optional field; skip over it,
            // remembering where the length-prefixed field of bit 0x10 starts.
            for(int i = 0x0; i < 5; ++i) {
                // Bits are visited from 0x01 up to 0x10 so offsets add up in field order, and bits
                // above 0x10 are ignored. With flags 0x11 and rawData[10] = 3, bit 0x01 moves
                // index to 10, then bit 0x10 sets dataOffset 10, extraLength 4 and index 14.
                switch(((byte)(1 << i) & flagValue)) {
                    case 0x1: {
                        ++index;
                        break;
                    }
                    case 0x2: {
                        index += 2;
                        break;
                    }
                    case 0x4: {
                        index += 6;
                        break;
                    }
                    case 0x8: {
                        index += 18;
                        break;
                    }
                    case 0x10: {
                        // A length byte past the end drops the array back to layout 0, so no id is
                        // read.
                        if(index >= rawData.length) {
                            this.format = 0;
                            return;
                        }
                        MfDataParser.dataOffset = index;
                        MfDataParser.extraLength = (rawData[index] & 0xFF) + 1;
                        index += MfDataParser.extraLength;
                        break;
                    }
                }
            }
        } else {
            this.format = 0;
        }
    }
}
