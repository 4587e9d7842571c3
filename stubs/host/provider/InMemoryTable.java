// Stands in for the SQLite tables behind other apps' providers: runs a query over the host's rows.
package host.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

final class InMemoryTable {

    private InMemoryTable() {
    }

    /**
     * Loads the rows into a fresh in-memory table and runs the caller's query on it, selection,
     * arguments and order passed through. The result is copied out, so the database is closed.
     */
    static Cursor query(String createSql, String table, List<ContentValues> rows, String[] projection,
                        String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        try {
            db.execSQL(createSql);
            for (ContentValues row : rows) {
                db.insertOrThrow(table, null, row);
            }
            try (Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder)) {
                MatrixCursor result = new MatrixCursor(cursor.getColumnNames(), cursor.getCount());
                while (cursor.moveToNext()) {
                    Object[] values = new Object[cursor.getColumnCount()];
                    for (int i = 0; i < values.length; i++) {
                        switch (cursor.getType(i)) {
                            case Cursor.FIELD_TYPE_NULL:
                                values[i] = null;
                                break;
                            case Cursor.FIELD_TYPE_INTEGER:
                                values[i] = cursor.getLong(i);
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                values[i] = cursor.getDouble(i);
                                break;
                            case Cursor.FIELD_TYPE_BLOB:
                                values[i] = cursor.getBlob(i);
                                break;
                            default:
                                values[i] = cursor.getString(i);
                        }
                    }
                    result.addRow(values);
                }
                return result;
            }
        } finally {
            db.close();
        }
    }
}
