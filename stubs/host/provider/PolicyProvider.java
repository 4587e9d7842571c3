// Stands in for the device-care app's policy provider (content://com.samsung.android.sm.policy).
package host.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class PolicyProvider extends HostProvider {
    public static final String AUTHORITY = "com.samsung.android.sm.policy";
    public static final String POLICY_LIST = "policy_list";
    public static final String POLICY_ITEM = "policy_item";

    private static final String CREATE_LIST = "CREATE TABLE " + POLICY_LIST + " (policyName TEXT, policyVersion TEXT)";
    private static final String CREATE_ITEM = "CREATE TABLE " + POLICY_ITEM
            + " (policyName TEXT, item TEXT, category TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT)";
    private static final List<ContentValues> POLICIES = new ArrayList<>();
    private static final List<ContentValues> ITEMS = new ArrayList<>();

    /**
     * Sets the version of one policy, replacing an earlier one of the same name.
     */
    public static void setPolicyVersion(String policyName, int version) {
        ContentValues row = new ContentValues();
        row.put("policyName", policyName);
        row.put("policyVersion", String.valueOf(version));
        synchronized (POLICIES) {
            POLICIES.removeIf(r -> policyName.equals(r.getAsString("policyName")));
            POLICIES.add(row);
        }
    }

    /**
     * Adds one item row to a policy; category is the item's own column, data gives data1..data5
     * in order (at most five).
     */
    public static void addPolicyItem(String policyName, String item, String category, String... data) {
        if (data.length > 5) {
            throw new IllegalArgumentException("at most five data columns");
        }
        ContentValues row = new ContentValues();
        row.put("policyName", policyName);
        row.put("item", item);
        row.put("category", category);
        for (int i = 0; i < data.length; i++) {
            row.put("data" + (i + 1), data[i]);
        }
        synchronized (ITEMS) {
            ITEMS.add(row);
        }
    }

    public static void reset() {
        synchronized (POLICIES) {
            POLICIES.clear();
        }
        synchronized (ITEMS) {
            ITEMS.clear();
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * policy_list → the policy table; policy_item/<policyName> → that policy's items. The
     * caller's selection, arguments and order are applied on top.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() == 1 && POLICY_LIST.equals(segments.get(0))) {
            List<ContentValues> rows;
            synchronized (POLICIES) {
                rows = new ArrayList<>(POLICIES);
            }
            return InMemoryTable.query(CREATE_LIST, POLICY_LIST, rows, projection, selection, selectionArgs, sortOrder);
        }
        if (!segments.isEmpty() && segments.size() <= 2 && POLICY_ITEM.equals(segments.get(0))) {
            if (segments.size() == 2) {
                selection = DatabaseUtils.concatenateWhere("policyName=?", selection);
                String[] policyArg = {segments.get(1)};
                selectionArgs = selectionArgs == null ? policyArg
                        : DatabaseUtils.appendSelectionArgs(policyArg, selectionArgs);
            }
            List<ContentValues> rows;
            synchronized (ITEMS) {
                rows = new ArrayList<>(ITEMS);
            }
            return InMemoryTable.query(CREATE_ITEM, POLICY_ITEM, rows, projection, selection, selectionArgs, sortOrder);
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
}
