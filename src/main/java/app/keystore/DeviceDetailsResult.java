/*
 * Pairs the parsed device entries with the revision the provider reported, or -1 when none was
 * sent.
 */
package app.keystore;

public class DeviceDetailsResult {

    public final DeviceDetails[] devices;
    public final int revision;

    public DeviceDetailsResult(DeviceDetails[] details, int revision) {
        this.devices = details;
        this.revision = revision;
    }
}
