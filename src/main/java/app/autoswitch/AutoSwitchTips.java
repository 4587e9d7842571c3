/*
 * Tracks two one-time conditions, the first auto switch and the first buds enabled for it, each
 * persisted in its own shared-preferences store so they outlive the process. The constructor loads
 * both through initState. Each consume method returns true once, writes and commits the new state,
 * and then returns false until the state is loaded again.
 */
package app.autoswitch;

import android.content.Context;

import app.broadcast.AppContext;
import app.broadcast.SharedPrefs;
import app.log.DsLogger;

public class AutoSwitchTips {
    private static final String PREFS_FIRST_AUTOSWITCH = "tips_first_autoswitch";
    private static final String PREFS_FIRST_AUTOSWITCH_ENABLED_BUDS = "tips_first_autoswitch_enabled_buds";
    public final SharedPrefs autoSwitchPrefs;
    public boolean firstAutoSwitch;
    public final SharedPrefs budsPrefs;
    public boolean firstBuds;

    public AutoSwitchTips() {
        Context context = AppContext.getContext();
        this.autoSwitchPrefs = new SharedPrefs(context, PREFS_FIRST_AUTOSWITCH);
        this.budsPrefs = new SharedPrefs(context, PREFS_FIRST_AUTOSWITCH_ENABLED_BUDS);
        initState();
    }

    public final void initState() {
        this.firstAutoSwitch = this.autoSwitchPrefs.getBoolean(PREFS_FIRST_AUTOSWITCH, true);
        DsLogger.info("AutoSwitchPreference", "initTipsBudsList", "mFirstAutoSwitch : " + this.firstAutoSwitch);
        // firstBuds is set to true only when no identifier is stored; otherwise it keeps its
        // default false, so consumeFirstBuds returns false.
        if (this.budsPrefs.getString(PREFS_FIRST_AUTOSWITCH_ENABLED_BUDS) == null) {
            this.firstBuds = true;
            DsLogger.debug("AutoSwitchPreference", "initTipsBudsList", "No paired buds");
        }
    }

    public boolean consumeFirstAutoSwitch() {
        if (!this.firstAutoSwitch) {
            return false;
        }
        DsLogger.info("AutoSwitchPreference", "isFirstAutoSwitch", "the first auto switch");
        // Once false is stored, a new instance starts with firstAutoSwitch false, because the
        // default of true applies only when the key is missing.
        this.autoSwitchPrefs.putBoolean(PREFS_FIRST_AUTOSWITCH, false);
        this.autoSwitchPrefs.commit();
        this.firstAutoSwitch = false;
        return true;
    }

    public boolean consumeFirstBuds(String identifier) {
        if (!this.firstBuds) {
            return false;
        }
        DsLogger.info("AutoSwitchPreference", "isFirstBuds", "the first buds :" + DsLogger.maskMac(identifier));
        this.budsPrefs.putString(PREFS_FIRST_AUTOSWITCH_ENABLED_BUDS, identifier);
        this.budsPrefs.commit();
        this.firstBuds = false;
        return true;
    }
}
