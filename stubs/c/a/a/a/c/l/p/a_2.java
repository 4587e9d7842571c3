// Stands in for the Play services SafeParcelReader that wearable/'s creators call; hands on to the served basement class.
package c.a.a.a.c.l.p;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class a_2 {

    private a_2() {
    }

    public static int F(Parcel parcel) {
        return SafeParcelReader.validateObjectHeader(parcel);
    }

    public static int z(Parcel parcel) {
        return SafeParcelReader.readHeader(parcel);
    }

    public static int u(int header) {
        return SafeParcelReader.getFieldId(header);
    }

    public static void E(Parcel parcel, int header) {
        SafeParcelReader.skipUnknownField(parcel, header);
    }

    public static void t(Parcel parcel, int end) {
        SafeParcelReader.ensureAtEnd(parcel, end);
    }

    public static byte[] g(Parcel parcel, int header) {
        return SafeParcelReader.createByteArray(parcel, header);
    }

    public static String o(Parcel parcel, int header) {
        return SafeParcelReader.createString(parcel, header);
    }

    public static <T extends Parcelable> T n(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        return SafeParcelReader.createParcelable(parcel, header, creator);
    }

    public static int B(Parcel parcel, int header) {
        return SafeParcelReader.readInt(parcel, header);
    }

    public static boolean v(Parcel parcel, int header) {
        return SafeParcelReader.readBoolean(parcel, header);
    }

    public static long C(Parcel parcel, int header) {
        return SafeParcelReader.readLong(parcel, header);
    }

    public static Bundle f(Parcel parcel, int header) {
        return SafeParcelReader.createBundle(parcel, header);
    }
}
