/*
 * Entry point for the Wearable API. A static initializer creates a client key and a
 * WearableClientFactory, then combines them into the named Api object. Static helpers create
 * capability and message clients with default settings. WearableOptions is the options type
 * attached to that Api; it keeps no state, so all of its instances compare equal.
 */
package wearable;

import android.content.Context;
import android.os.Looper;

import androidx.annotation.RecentlyNonNull;

import c.a.a.a.h.p.MessageClientImpl;
import c.a.a.a.h.p.WearableClientImpl;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.internal.Objects;

public class Wearable {
    public static final Api.ClientKey<WearableClientImpl> clientKey;
    public static final Api.AbstractClientBuilder<WearableClientImpl, WearableOptions> clientBuilder;
    @Deprecated
    @RecentlyNonNull
    public static final Api<WearableOptions> API;

    @RecentlyNonNull
    public static CapabilityClient getCapabilityClient(@RecentlyNonNull Context context) {
        return new c.a.a.a.h.p.CapabilityClientImpl(context, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    @RecentlyNonNull
    public static MessageClient getMessageClient(@RecentlyNonNull Context context) {
        return new MessageClientImpl(context, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    public Wearable() {
    }

    static {
        // The key and the builder are assigned first so that the Api constructor receives both
        // non-null.
        clientKey = new Api.ClientKey<>();
        clientBuilder = new WearableClientFactory();
        API = new Api<>("Wearable.API", clientBuilder, clientKey);
    }

    public static final class WearableOptions implements Api.ApiOptions {
        /**
         * Built from an empty Builder, whose looper is null.
         */
        public static final WearableOptions DEFAULT_OPTIONS = new WearableOptions(new Builder());

        public static class Builder {
            public Looper looper;

            public static Looper getLooper(WearableOptions.Builder options) {
                return options.looper;
            }
        }

        public WearableOptions(Builder options) {
            // The looper is read but not kept.
            Builder.getLooper(options);
        }

        @Override
        public boolean equals(Object other) {
            // Every WearableOptions equals every other, which agrees with the class-based
            // hashCode, since an instance holds no fields.
            return other instanceof WearableOptions;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(WearableOptions.class);
        }
    }
}
