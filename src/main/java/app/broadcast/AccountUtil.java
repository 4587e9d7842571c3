/*
 * Finds the first account of one fixed type and reports whether one exists. The type string
 * depends on whether ByteUtils.isWatch reports a watch. The lookup reads the context stored in
 * AppContext.
 */
package app.broadcast;

import android.accounts.Account;
import android.accounts.AccountManager;

public class AccountUtil {

    public static android.accounts.Account getAccount() {
        AccountManager accountManager = AccountManager.get(AppContext.getContext());
        if (accountManager == null) {
            return null;
        }
        // Account type depends on whether running on a watch
        String accountType = ByteUtils.isWatch() ? "com.samsung.android.wearable.samsungaccount" :
                "com.osp.app.signin";
        Account[] accountList = accountManager.getAccountsByType(accountType);

        // Only the first account of the type is used, even when several are present.
        if(accountList.length > 0) {
            return accountList[0];
        }

        return null;
    }

    public static boolean hasAccount() {
        return getAccount() != null;
    }
}
