/*
 * Rebuilds an Asset from a parcel in the SafeParcel field format. createFromParcel reads the
 * object header to learn where the object ends, then loops over tagged fields and keeps a byte
 * array, a string, a file descriptor and a Uri by field id. It then passes all four to the Asset
 * constructor, and any field that never appears stays null.
 */
package wearable;

import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.wearable.Asset;

public final class AssetCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int end = SafeParcelReader.validateObjectHeader(in);
        byte[] data = null;
        String text = null;
        ParcelFileDescriptor descriptor = null;
        Uri uri = null;
        while (in.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    data = SafeParcelReader.createByteArray(in, header);
                    break;
                case 3:
                    text = SafeParcelReader.createString(in, header);
                    break;
                case 4:
                    descriptor = SafeParcelReader.createParcelable(in, header, ParcelFileDescriptor.CREATOR);
                    break;
                case 5:
                    uri = SafeParcelReader.createParcelable(in, header, Uri.CREATOR);
                    break;
                default:
                    // Unknown field ids are skipped by their encoded size, so a parcel carrying
                    // extra fields still decodes.
                    SafeParcelReader.skipUnknownField(in, header);
                    break;
            }
        }
        // Fails unless the read position sits exactly at the end offset taken from the header.
        SafeParcelReader.ensureAtEnd(in, end);
        return new Asset(data, text, descriptor, uri);
    }

    @Override
    public final Object[] newArray(int size) {
        return new Asset[size];
    }
}
