/*
 * Rebuilds a PutDataRequest from a parcel in the SafeParcel format. It reads the end offset from
 * the object header and collects a Uri, a Bundle, a byte array and a long by field ids 2, 4, 5 and
 * 6. It then passes these to the constructor.
 */
package wearable;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.wearable.PutDataRequest;

public final class PutDataRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int end = SafeParcelReader.validateObjectHeader(in);
        Uri uri = null;
        Bundle bundle = null;
        byte[] data = null;
        // Absent fields leave null references and a zero long; a repeated id keeps its last value.
        long value = 0L;

        while(in.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(in);
            switch(SafeParcelReader.getFieldId(header)) {
                case 2:
                    uri = SafeParcelReader.createParcelable(in, header, Uri.CREATOR);
                    break;
                case 4:
                    bundle = SafeParcelReader.createBundle(in, header);
                    break;
                case 5:
                    data = SafeParcelReader.createByteArray(in, header);
                    break;
                case 6:
                    value = SafeParcelReader.readLong(in, header);
                    break;
                default:
                    // Field id 3 has no case and is skipped like any unknown id; this last branch
                    // needs no break because nothing follows it.
                    SafeParcelReader.skipUnknownField(in, header);
            }
        }

        SafeParcelReader.ensureAtEnd(in, end);
        return new PutDataRequest(uri, bundle, data, value);
    }

    @Override
    public final Object[] newArray(int len) {
        return new PutDataRequest[len];
    }
}
