package wearable;

import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import c.a.a.a.c.l.p.a_2;

import com.google.android.gms.wearable.Asset;

public final class AssetCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int end = a_2.F(in);
        byte[] data = null;
        String text = null;
        ParcelFileDescriptor descriptor = null;
        Uri uri = null;
        // Reads tagged fields until the position reaches end. Ids 2 to 5 fill the Asset; any other
        // id, including 1, goes to the default branch.
        while (in.dataPosition() < end) {
            int header = a_2.z(in);
            switch (a_2.u(header)) {
                case 2:
                    // A repeated id overwrites the earlier value, so the last one wins.
                    data = a_2.g(in, header);
                    break;
                case 3:
                    text = a_2.o(in, header);
                    break;
                case 4:
                    descriptor = a_2.n(in, header, ParcelFileDescriptor.CREATOR);
                    break;
                case 5:
                    uri = a_2.n(in, header, Uri.CREATOR);
                    break;
                default:
                    a_2.E(in, header);
                    break;
            }
        }
        a_2.t(in, end);
        // Any field that was absent stays null here.
        return new Asset(data, text, descriptor, uri);
    }

    @Override
    public final Object[] newArray(int size) {
        return new Asset[size];
    }
}
