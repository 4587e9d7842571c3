package wearable;

import android.os.Parcel;
import android.os.Parcelable;

import c.a.a.a.c.l.p.a_2;

import com.google.android.gms.wearable.ConnectionConfiguration;

public final class ConnectionConfigurationCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in) {
        int end = a_2.F(in);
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
        // Ids 2 to 11 map in order to the ten constructor arguments; id 1 and unknown ids fall to
        // the default branch.
        while (in.dataPosition() < end) {
            int header = a_2.z(in);
            switch (a_2.u(header)) {
                // If an id repeats, the later value overwrites the earlier one.
                case 2:
                    field2 = a_2.o(in, header);
                    break;
                case 3:
                    field3 = a_2.o(in, header);
                    break;
                case 4:
                    field4 = a_2.B(in, header);
                    break;
                case 5:
                    field5 = a_2.B(in, header);
                    break;
                case 6:
                    field6 = a_2.v(in, header);
                    break;
                case 7:
                    field7 = a_2.v(in, header);
                    break;
                case 8:
                    field8 = a_2.o(in, header);
                    break;
                case 9:
                    field9 = a_2.v(in, header);
                    break;
                case 10:
                    field10 = a_2.o(in, header);
                    break;
                case 11:
                    field11 = a_2.o(in, header);
                    break;
                default:
                    a_2.E(in, header);
                    break;
            }
        }
        a_2.t(in, end);
        // Absent fields keep their defaults: null strings, zero ints and false booleans.
        return new ConnectionConfiguration(field2, field3, field4, field5, field6, field7, field8, field9, field10, field11);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ConnectionConfiguration[size];
    }
}
