/*
 * Reads and caches two device properties: a continuity support bitmask, fixed at 2 on watches and
 * otherwise read from a floating feature, and whether the build type is "user". hasContinuityFlag
 * needs every bit of the flag set, so support 6 has flag 2 but not flag 3.
 */
package app.broadcast;

import android.os.Build;

import com.samsung.android.feature.SemFloatingFeature;

public class FeatureFlags {

    /**
     * -100 marks the value as not yet read, so a stored -100 would be re-read on each call.
     */
    public static int cachedSupport = -100;
    public static Boolean userBuild;

    public static int getContinuitySupport() {
        if (cachedSupport == -100) {
            cachedSupport = ByteUtils.isWatch() ? 2 : SemFloatingFeature.getInstance()
                    .getInt("SEC_FLOATING_FEATURE_MCF_SUPPORT_CONTINUITY");
        }
        return cachedSupport;
    }

    public static boolean hasContinuityFlag(int flag) {
        int support = getContinuitySupport();
        if (support <= 0) {
            return false;
        }
        if ((support & flag) == flag) {
            return true;
        }
        return false;
    }

    public static boolean isUserBuild() {
        if (userBuild == null) {
            userBuild =  "user".equals(Build.TYPE);
        }
        return userBuild;
    }
}
