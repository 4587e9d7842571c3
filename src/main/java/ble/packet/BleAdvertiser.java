/*
 * Broadcasts one byte packet as legacy BLE manufacturer data through an Android
 * BluetoothLeAdvertiser. start splits the packet into advertise data and scan response, builds
 * connectable and scannable parameters, and passes everything to startAdvertisingSet.
 * startAdvertisingSet fetches the platform advertiser through createAdvertiser on first use and
 * keeps it for later calls. The callback given to start is stored, because stop needs that same
 * instance to stop the set.
 */
package ble.packet;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;

import app.broadcast.BluetoothUtil;
import app.log.DsLogger;

import com.samsung.android.host.SemHost;

import java.util.Arrays;

public class BleAdvertiser {

    private static final String TAG = "BleAdvertiser";

    /**
     * Null until createAdvertiser succeeds; this class never clears it, so start and stop reuse
     * it.
     */
    public BluetoothLeAdvertiser advertiser;
    /**
     * Set by start and passed to both startAdvertisingSet and stopAdvertisingSet; the platform
     * picks the set to stop by this callback instance.
     */
    public AdvertisingSetCallback callback;

    public static AdvertisingSetParameters buildParameters(final int interval){
        // interval unit is 0.625ms: 160 means 100ms, 32000 means 20s
        return buildParametersBuilder(interval, AdvertisingSetParameters.TX_POWER_LOW)
                .setConnectable(true)
                .setScannable(true)
                .build();
    }

    /**
     * interval is in 0.625 ms units. Where the builder lacks
     * semSetStrictIntervalEnabled, NoSuchMethodError falls back to a plain builder. If a value is
     * rejected with IllegalArgumentException, the interval falls back to 160, which is 100 ms.
     */
    public static AdvertisingSetParameters.Builder buildParametersBuilder(final int interval, final int txPower){
        AdvertisingSetParameters.Builder builder;
        try {
            // The strict-interval call can be missing at runtime, and that shows up as
            // NoSuchMethodError; the chained setters run first, so an interval or power level the
            // builder rejects throws IllegalArgumentException here.
            return SemHost.semSetStrictIntervalEnabled(new AdvertisingSetParameters.Builder()
                    .setLegacyMode(true)
                    .setInterval(interval)
                    .setTxPowerLevel(txPower), true);
        }catch(NoSuchMethodError e){
            DsLogger.info(TAG, "getAdvParameters", "ignore semSetStrictIntervalEnabled");
            builder = new AdvertisingSetParameters.Builder()
                    .setLegacyMode(true)
                    .setInterval(interval);
        }catch (IllegalArgumentException e){
            DsLogger.error(TAG, "getAdvParameters", e.getMessage());
            builder = new AdvertisingSetParameters.Builder()
                    .setLegacyMode(true)
                    .setInterval(160);
        }
        return builder
                .setTxPowerLevel(txPower);
    }

    public static AdvertiseData buildAdvertiseData(byte[] data){
        // Only manufacturer data with id 117 is set; no service UUIDs, device name or TX power are
        // added.
        return new AdvertiseData.Builder()
                .addManufacturerData(117, data)
                .build();
    }

    public final boolean createAdvertiser(){
        if (advertiser == null) {
           advertiser = BluetoothUtil.getBleAdvertiser();
           if(advertiser == null){
               DsLogger.warn(TAG, "createAdvertiser", "getBluetoothLeAdvertiser fail");
               return false;
           }
           DsLogger.debug(TAG, "createAdvertiser", "advertiser is created");
        } else {
            DsLogger.debug(TAG, "createAdvertiser", "already created");
        }
        return true;
    }

    public final boolean startAdvertisingSet(AdvertisingSetParameters parameters, AdvertiseData advertiseData,
                                        AdvertiseData scanResponseData, final StringBuilder buf) {
        // A failed first fetch returns false before anything is logged or started.
        if (advertiser == null && !createAdvertiser()) return false;

        if (advertiser == null) {
            DsLogger.debug(TAG, "startAdvertiser", "Fail to find advertiser");
            return false;
        }

        try {
            // The interval is read back from the built parameters, so the log shows the value
            // actually used, such as 160 after a fallback.
            buf.append(", ").append(parameters.getInterval());
            DsLogger.infoWithBuffer(TAG, "startAdvertiser", buf.toString());
            // True only means the request was handed over; the outcome arrives later on callback.
            // Periodic parameters and data are null.
            advertiser.startAdvertisingSet(parameters, advertiseData, scanResponseData, null, null, callback);
            return true;
        } catch(Exception e){
            DsLogger.errorWithBuffer(TAG, "startAdvertiser", "Exception : " + e.getMessage());
            return false;
        }
    }

    public boolean start(byte[] packet, int interval, AdvertisingSetCallback callback, final StringBuilder buf) {
        this.callback = callback;
        if (packet.length <= 24) {
            return startAdvertisingSet(buildParameters(interval), buildAdvertiseData(packet), null, buf);
        }
        // the first 24 bytes are advertised, the rest goes into the scan response
        byte[] advertised = Arrays.copyOfRange(packet, 0, 24);
        byte[] scanResponse = Arrays.copyOfRange(packet, 24, packet.length);
        // The remainder is limited to 27 bytes, so a packet can be at most 51 bytes; a 40-byte
        // packet advertises bytes 0 to 23 and sends the other 16 as scan response.
        if (scanResponse.length > 27) {
            DsLogger.error(TAG, "startAdvertiser", "scanResponseData size is too long");
            return false;
        }
        return startAdvertisingSet(buildParameters(interval), buildAdvertiseData(advertised), buildAdvertiseData(scanResponse), buf);
    }

    public void stop() {
        // startAdvertisingSet only starts a set once advertiser is set, so with none there is
        // nothing to stop.
        if (advertiser == null) {
            DsLogger.debug(TAG, "stopAdvertiser", "advertiser is not running (no need to stop)");
            return;
        }

        DsLogger.infoWithBuffer(TAG, "stopAdvertiser", "unset");
        try {
            // Uses the callback from the latest start; a set started earlier with a different
            // callback is not addressed.
            advertiser.stopAdvertisingSet(callback);
        } catch (Exception e){
            DsLogger.errorWithBuffer(TAG, "stopAdvertiser", "Exception : " + e.getMessage());
        }
    }

}
