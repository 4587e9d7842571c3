/*
 * Rebuilds a ConnectionConfiguration from a parcel in the SafeParcel format. createFromParcel
 * reads the object header for the end offset and walks tagged fields until it reaches that offset.
 * It stores strings, ints and booleans by field ids 2 through 11, then hands all ten values to the
 * constructor in field-id order.
 */
package wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.wearable.ConnectionConfiguration;

public final class ConnectionConfigurationCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in) {
        int end = SafeParcelReader.validateObjectHeader(in);
        // These are the defaults when a field is absent: null for strings, 0 for ints and false
        // for booleans.
        String field2 = null;
        String field3 = null;
        int field4 = 0;
        int field5 = 0;
        boolean field6 = false;
        boolean field7 = false;
        String field8 = null;
        boolean field9 = false;
        String field10 = null;
        String field11 = null;
        // Fields may arrive in any order, and a repeated id overwrites the earlier value because
        // each case only assigns.
        while (in.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    field2 = SafeParcelReader.createString(in, header);
                    break;
                case 3:
                    field3 = SafeParcelReader.createString(in, header);
                    break;
                case 4:
                    field4 = SafeParcelReader.readInt(in, header);
                    break;
                case 5:
                    field5 = SafeParcelReader.readInt(in, header);
                    break;
                case 6:
                    field6 = SafeParcelReader.readBoolean(in, header);
                    break;
                case 7:
                    field7 = SafeParcelReader.readBoolean(in, header);
                    break;
                case 8:
                    field8 = SafeParcelReader.createString(in, header);
                    break;
                case 9:
                    field9 = SafeParcelReader.readBoolean(in, header);
                    break;
                case 10:
                    field10 = SafeParcelReader.createString(in, header);
                    break;
                case 11:
                    field11 = SafeParcelReader.createString(in, header);
                    break;
                default:
                    // Ids outside 2 to 11 are skipped by the size in their header, so the loop
                    // stays aligned on the next field.
                    SafeParcelReader.skipUnknownField(in, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(in, end);
        // The argument order must match field ids 2 to 11; swapping two values of the same type
        // would compile but mislabel them.
        return new ConnectionConfiguration(field2, field3, field4, field5, field6, field7, field8, field9, field10, field11);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ConnectionConfiguration[size];
    }
}
