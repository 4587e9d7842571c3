// Stands in for the Bluetooth settings app's provider (content://com.samsung.bt.btservice.btsettingsprovider/bonddevice).
package host.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BtSettingsProvider extends HostProvider {
    public static final String AUTHORITY = "com.samsung.bt.btservice.btsettingsprovider";
    public static final String TABLE = "bonddevice";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

    private static final String CREATE = "CREATE TABLE " + TABLE
            + " (address TEXT, name TEXT, manufacturerdata TEXT, bond_state INTEGER, timestamp INTEGER)";
    private static final List<ContentValues> ROWS = new ArrayList<>();

    /**
     * Puts one bonded-device row; a row with the same address is replaced.
     */
    public static void addBondDevice(String address, String name, String manufacturerDataHex, int bondState, long timestamp) {
        ContentValues row = new ContentValues();
        row.put("address", address);
        row.put("name", name);
        row.put("manufacturerdata", manufacturerDataHex);
        row.put("bond_state", bondState);
        row.put("timestamp", timestamp);
        synchronized (ROWS) {
            removeBondDevice(address);
            ROWS.add(row);
        }
    }

    public static void addBondDevice(String address, String name, byte[] manufacturerData, int bondState, long timestamp) {
        addBondDevice(address, name, toHex(manufacturerData), bondState, timestamp);
    }

    public static void removeBondDevice(String address) {
        synchronized (ROWS) {
            ROWS.removeIf(row -> row.getAsString("address").equalsIgnoreCase(address));
        }
    }

    public static void reset() {
        synchronized (ROWS) {
            ROWS.clear();
        }
    }

    private static String toHex(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format(Locale.US, "%02X", b));
        }
        return sb.toString();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!TABLE.equals(uri.getLastPathSegment())) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        List<ContentValues> rows;
        synchronized (ROWS) {
            rows = new ArrayList<>(ROWS);
        }
        return InMemoryTable.query(CREATE, TABLE, rows, projection, selection, selectionArgs, sortOrder);
    }
}
