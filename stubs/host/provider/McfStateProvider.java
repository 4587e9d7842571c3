// Stands in for the Welnetix agent's McfStateProvider (content://com.samsung.android.welnetix.agent.device.McfStateProvider/mcf_activated).
package host.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class McfStateProvider extends HostProvider {
    public static final String AUTHORITY = "com.samsung.android.welnetix.agent.device.McfStateProvider";
    public static final String KEY = "mcf_activated";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + KEY);

    // null until the first insert.
    private static volatile Boolean mcfActivated;

    public static Boolean getMcfActivated() {
        return mcfActivated;
    }

    public static void reset() {
        mcfActivated = null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Keeps values[mcf_activated] (Boolean, 0/1 or "true"/"false"); anything else is refused.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkUri(uri);
        Boolean state = values == null ? null : values.getAsBoolean(KEY);
        if (state == null) {
            throw new IllegalArgumentException("missing " + KEY);
        }
        mcfActivated = state;
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return CONTENT_URI;
    }

    /**
     * One column mcf_activated (1/0), one row once a state was inserted, none before.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        checkUri(uri);
        MatrixCursor cursor = new MatrixCursor(new String[]{KEY});
        Boolean state = mcfActivated;
        if (state != null) {
            cursor.addRow(new Object[]{state ? 1 : 0});
        }
        return cursor;
    }

    private static void checkUri(Uri uri) {
        if (!KEY.equals(uri.getLastPathSegment())) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
}
