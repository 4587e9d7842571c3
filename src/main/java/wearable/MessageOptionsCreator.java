/*
 * Rebuilds MessageOptions from a parcel in the SafeParcel format. It scans tagged fields up to the
 * end offset from the header and keeps only the int at field id 2.
 */
package wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.wearable.MessageOptions;

public final class MessageOptionsCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Stays 0 if field 2 is missing; if the field appears twice, the last value wins.
        int val = 0;
        while(parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            // Every other id is skipped by its encoded size.
            if (SafeParcelReader.getFieldId(header) != 2) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                val = SafeParcelReader.readInt(parcel, header);
            }
        }

        SafeParcelReader.ensureAtEnd(parcel, end);
        return new MessageOptions(val);
    }

    @Override
    public final Object[] newArray(int len) {
        return new MessageOptions[len];
    }
}
