package wearable;

import android.os.Parcel;
import android.os.Parcelable;

import c.a.a.a.c.l.p.a_2;

import com.google.android.gms.wearable.MessageOptions;

public final class MessageOptionsCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = a_2.F(parcel);
        int val = 0;
        while(parcel.dataPosition() < end) {
            int header = a_2.z(parcel);
            // Only id 2 is read; every other id goes to the default branch.
            if (a_2.u(header) != 2) {
                a_2.E(parcel, header);
            } else {
                val = a_2.B(parcel, header);
            }
        }

        a_2.t(parcel, end);
        // With no id 2 present, val stays 0; if id 2 repeats, the last value wins.
        return new MessageOptions(val);
    }

    @Override
    public final Object[] newArray(int len) {
        return new MessageOptions[len];
    }
}
