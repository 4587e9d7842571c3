package wearable;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import c.a.a.a.c.l.p.a_2;

import com.google.android.gms.wearable.PutDataRequest;

public final class PutDataRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int end = a_2.F(in);
        Uri uri = null;
        Bundle bundle = null;
        byte[] data = null;
        long value = 0L;

        while(in.dataPosition() < end) {
            int header = a_2.z(in);
            // Id 3 has no case and falls to default along with unknown ids.
            switch(a_2.u(header)) {
                case 2:
                    uri = a_2.n(in, header, Uri.CREATOR);
                    break;
                case 4:
                    bundle = a_2.f(in, header);
                    break;
                case 5:
                    data = a_2.g(in, header);
                    break;
                case 6:
                    value = a_2.C(in, header);
                    break;
                default:
                    a_2.E(in, header);
            }
        }

        a_2.t(in, end);
        // Absent fields stay null, and value stays 0L.
        return new PutDataRequest(uri, bundle, data, value);
    }

    @Override
    public final Object[] newArray(int len) {
        return new PutDataRequest[len];
    }
}
