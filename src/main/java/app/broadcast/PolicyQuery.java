/*
 * Reads policy data from a content provider under one fixed authority: items come from a
 * per-category path below "policy_item", and versions from the "policy_list" table filtered by
 * policy name. Each call opens a cursor, copies the rows it needs into plain Java values and
 * closes the cursor before returning. Failure is reported through sentinels instead of exceptions:
 * a missing cursor or an empty result gives null from queryPolicyItems and -1 from
 * queryPolicyVersion.
 */
package app.broadcast;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

public class PolicyQuery {
    public static final Uri policyUri = Uri.parse("content://com.samsung.android.sm" + ".policy");
    public static final Uri policyListUri = Uri.withAppendedPath(policyUri,"policy_list");
    public static final String[] policyVersionColumns = {"policyVersion"};
    public static final Uri policyItemUri = Uri.withAppendedPath(policyUri,"policy_item");
    public static String tag = "McfAutoSwitchV2";
    /**
     * The projection names "data3" twice, so index 5 repeats index 4 and the reader below skips
     * it.
     */
    public static final String[] policyItemColumns = {"item", "category", "data1", "data2", "data3", "data3", "data4", "data5"};

    public static ArrayList<String[]> queryPolicyItems(Context context, String category) {
        Uri itemUri = Uri.withAppendedPath(policyItemUri, category);
        ContentResolver contentResolver = context.getContentResolver();
        // try-with-resources skips closing when query returns null, so the null check inside is
        // enough.
        try (Cursor cursor = contentResolver.query(itemUri, policyItemColumns, null, null, null)) {
            if (cursor != null) {
                ArrayList<String[]> items = new ArrayList<>();

                while (cursor.moveToNext()) {

                    // Reads projection indexes 0, 1, 2, 3, 4, 6 and 7, so each array holds item,
                    // category and data1 to data5 in that order, seven values in all.
                    String[] data = new String[]{cursor.getString(cursor.getColumnIndex(policyItemColumns[0])),
                            cursor.getString(cursor.getColumnIndex(policyItemColumns[1])),
                            cursor.getString(cursor.getColumnIndex(policyItemColumns[2])),
                            cursor.getString(cursor.getColumnIndex(policyItemColumns[3])),
                            cursor.getString(cursor.getColumnIndex(policyItemColumns[4])),
                            cursor.getString(cursor.getColumnIndex(policyItemColumns[6])),
                            cursor.getString(cursor.getColumnIndex(policyItemColumns[7])),
                            };
                    items.add(data);
                }
                // An empty result gives null rather than an empty list, so callers must check for
                // null.
                if (items.size() > 0) {
                    return items;
                }
            }
            return null;
        }
    }

    public static int queryPolicyVersion(Context context, String category) {
        String selection = "policyName=?";
        String[] selectionArgs = {category};
        ContentResolver contentResolver = context.getContentResolver();
        // The category is bound through the "?" placeholder rather than joined into the selection
        // string.
        try (Cursor cursor = contentResolver.query(policyListUri, policyVersionColumns, selection, selectionArgs, null)) {
            if (cursor != null) {
                // Only the first row is ever read: it returns its parsed version, while a null or
                // non-numeric value breaks out of the loop to give -1.
                while (cursor.moveToNext()) {
                    String versionStr = cursor.getString(cursor.getColumnIndex("policyVersion"));
                    if (versionStr == null)
                        break;
                    try {
                        return Integer.parseInt(versionStr);
                    } catch (NumberFormatException e) {
                        break;
                    }
                }
            }
            return -1;
        }
    }
}
