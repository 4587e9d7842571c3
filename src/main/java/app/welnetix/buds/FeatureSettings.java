/*
 * A DeviceSyncServiceBase subclass that adds no members of its own.
 */
package app.welnetix.buds;

public class FeatureSettings extends DeviceSyncServiceBase {
}
