/*
 * Declares four named Feature constants, each at version 1, and gathers them in ALL_FEATURES in
 * declaration order.
 */
package wearable;

import com.google.android.gms.common.Feature;

public final class WearableFeatures {
    public static final Feature WEARABLE_SERVICES;
    public static final Feature CARRIER_AUTH;
    public static final Feature WEAR3_OEM_COMPANION;
    public static final Feature FAST_PAIR_ACCOUNT_KEY_SYNC;
    public static final Feature[] ALL_FEATURES;

    public WearableFeatures() {}

    static {
        WEARABLE_SERVICES = new Feature("wearable_services", 1L);
        CARRIER_AUTH = new Feature("carrier_auth", 1L);
        WEAR3_OEM_COMPANION = new Feature("wear3_oem_companion", 1L);
        FAST_PAIR_ACCOUNT_KEY_SYNC = new Feature("wear_fast_pair_account_key_sync", 1L);
        // The array is built last, after every constant is assigned, so it holds no nulls; a new
        // feature has to be added here as well.
        ALL_FEATURES = new Feature[] {WEARABLE_SERVICES, CARRIER_AUTH, WEAR3_OEM_COMPANION, FAST_PAIR_ACCOUNT_KEY_SYNC};
    }
}
