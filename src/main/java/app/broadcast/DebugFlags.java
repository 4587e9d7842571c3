/*
 * Holds one static switch, computed once at class load from the build type.
 */
package app.broadcast;

public class DebugFlags {

    /**
     * Turns on the test handler (127) outside user builds.
     */
    public static boolean testHandlerEnabled = !FeatureFlags.isUserBuild();
}
