/*
 * Keeps two static package sets used by media session handling. Sessions from packages in
 * blockedSessionSet are ignored, and packages whose names start with an entry of noResumeSet are
 * reported as not resumable. initPolicy fills the sets from the policy provider when it offers a
 * version above policyVersion, parsed by the subclass's parsePolicyList, and otherwise from the
 * built-in arrays. The constructor registers a listener that runs updateIfNewer on each
 * policy-update broadcast. Since the sets and the version are static, all instances share them.
 */
package app.media.monitor;

import android.content.Context;

import app.broadcast.AppContext;
import app.broadcast.PolicyQuery;
import app.log.DsLogger;
import app.session.holder.DomainHolder;
import c.b.a.a.c0.device.DeviceSnapshot;

import com.samsung.android.mcfds.ScpmBroadcastReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Media policy rules:
 *  1. Ignore list : media session state is not handled
 *     MEDIA_SESSION_BLOCKED_APPS = system/settings/systemui/welnetix/uplus/pandora/zing
 *  2. No-resume list : packages starting with these names are not resumed
 *     NO_RESUME_APPS = tiktok/musically/twitch/viu/vimeo
 *
 * Both lists are replaced when a newer policy version is received through SCPM.
 */
public abstract class MediaPolicy {
    public static final int BUILT_IN_VERSION = 2021061102;
    /**
     * Static and shared by all instances; a provider version must be strictly greater than this to
     * replace the sets.
     */
    public static int policyVersion = BUILT_IN_VERSION;

    public static final String[] noResumeApps = {
            "com.ss.android.ugc.trill",
            "com.zhiliaoapp.musically",
            "tv.twitch.android.app",
            "com.vuclip.viu",
            "com.vimeo.android.videoapp"
    };

    public static final String[] blockedSessionApps = {
            "system",
            "settings",
            "com.android.systemui",
            "com.samsung.android.welnetix.agent",
            "com.uplus.onphone",
            "com.pandora.android",
            "com.zing.mp3",
    };

    public static final HashSet<String> blockedSessionSet = new HashSet<>(128);
    public static final HashSet<String> noResumeSet = new HashSet<>(64);

    public abstract void parsePolicyList(ArrayList<String[]> policyList);

    public void onPolicyReset() {}

    public MediaPolicy() {
        registerPolicyReceiver(AppContext.getContext());
    }

    public static boolean isMultiSoundApp(String pkgName) {
        if ( pkgName == null ) return false;

        final DeviceSnapshot localDevice = DomainHolder.getLocalDevice();
        // A package counts as multi-sound only when the feature is on, the device type is 0 and
        // multiSoundApp is a non-empty prefix of the name. For example, "com.a" with type 0
        // matches "com.a.player".
        if(!localDevice.multiSoundEnabled) return false;

        DsLogger.warn("MediaPolicy", "isMultiSoundApp",
                "multi sound app : " + localDevice.multiSoundApp + " (" + localDevice.multiSoundDeviceType + ")");

        return (0 == localDevice.multiSoundDeviceType)
                && ( !localDevice.multiSoundApp.isEmpty() )
                && ( pkgName.startsWith(localDevice.multiSoundApp) );
    }

    public static boolean isSessionBlocked(String pkgName) {
        // Exact match only, unlike the prefix test used by isResumable.
        return ( pkgName != null ) && blockedSessionSet.contains(pkgName);

    }
    public static boolean isResumable(String pkgName) {

        // Prefix test, so any package whose name starts with a listed entry is reported as not
        // resumable.
        for(String prefix : noResumeSet) {
            if(pkgName.startsWith(prefix)) {
                return false;
            }
        }
        return true;
    }

    public void logSet(HashSet<String> set) {
        final StringBuilder sb = new StringBuilder(1024);
        for (String v : set) {
            sb.append("[").append(v).append("] ");
        }

        DsLogger.info("MediaPolicy", "printSet", sb.toString());
    }

    public void clearSets() {
        blockedSessionSet.clear();
        noResumeSet.clear();
    }

    public void logAllSets() {
        DsLogger.info("MediaPolicy", "printAll", "<MediaSessionBlockedSet>");
        logSet(blockedSessionSet);

        DsLogger.info("MediaPolicy", "printAll", "<NoResumeSet>");
        logSet(noResumeSet);
    }

    public void initPolicy(Context context) {
        // Provider data wins; the defaults are loaded only when no newer, non-null provider list
        // exists.
        if(updateIfNewer(context)) {
            return;
        }
        clearSets();
        onPolicyReset();
        blockedSessionSet.addAll(Arrays.asList(blockedSessionApps));
        noResumeSet.addAll(Arrays.asList(noResumeApps));
        logAllSets();
    }

    public boolean updateIfNewer(Context context) {
        final int version = PolicyQuery.queryPolicyVersion(context, PolicyQuery.tag);
        DsLogger.info("MediaPolicy", "refreshMonitoringSet", "prev : " + policyVersion + ", current : " + version);

        // With policyVersion at BUILT_IN_VERSION, a provider returning that same version or a
        // lower one is ignored. If the items query returns null, the version is not advanced, so a
        // later call tries again.
        if( version > policyVersion ) {
            ArrayList<String[]> policyList = PolicyQuery.queryPolicyItems(context, PolicyQuery.tag);

            if (null == policyList) {
                DsLogger.info("MediaPolicy", "refreshMonitoringSet", "Set app list with default");
            } else {
                policyVersion = version;
                clearSets();
                parsePolicyList(policyList);
                logAllSets();
                return true;
            }
        }
        return false;
    }

    public final void registerPolicyReceiver(final Context context) {
        ScpmBroadcastReceiver.addListener(PolicyQuery.tag, new ScpmBroadcastReceiver.PolicyListener() {
            @Override
            public void onPolicyUpdated() {
                // Broadcast updates apply only newer versions, and they keep the old sets when the
                // provider returns no items.
                updateIfNewer(context);
            }
        });
    }

    public void reloadPolicy() {
        // policyVersion goes back to the built-in one, so a later initPolicy applies the
        // provider's policy again instead of the defaults.
        policyVersion = BUILT_IN_VERSION;
        clearSets();
        // Sets stay empty until the next initPolicy, so isSessionBlocked is false for every
        // package in the meantime.
        unregisterPolicyReceiver();
    }
    public final void unregisterPolicyReceiver() {
        ScpmBroadcastReceiver.removeListener(PolicyQuery.tag);
    }
}
