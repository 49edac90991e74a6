// Stand-in for the Cast Companion Library's CastConfiguration (CCL 2.7+, not served by any
// registry): the receiver application id, the data namespaces and the reconnection switches.
package com.google.android.libraries.cast.companionlibrary.cast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds only the application id, namespaces and the reconnection and debug switches; the library's
 * configuration also carries notification, lock screen, target activity and launch option
 * settings, which this builder has no setters for.
 */
public class CastConfiguration {
    private final String mApplicationId;
    private final List<String> mNamespaces;
    private final boolean mAutoReconnectEnabled;
    private final boolean mWifiReconnectionEnabled;
    private final boolean mDebugEnabled;

    CastConfiguration(Builder builder) {
        mApplicationId = builder.mApplicationId;
        mNamespaces = Collections.unmodifiableList(new ArrayList<>(builder.mNamespaces));
        mAutoReconnectEnabled = builder.mAutoReconnect;
        mWifiReconnectionEnabled = builder.mWifiReconnection;
        mDebugEnabled = builder.mDebug;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public List<String> getNamespaces() {
        return mNamespaces;
    }

    public boolean isAutoReconnectEnabled() {
        return mAutoReconnectEnabled;
    }

    public boolean isWifiReconnectionEnabled() {
        return mWifiReconnectionEnabled;
    }

    public boolean isDebugEnabled() {
        return mDebugEnabled;
    }

    public static class Builder {
        private final String mApplicationId;
        private final List<String> mNamespaces = new ArrayList<>();
        private boolean mAutoReconnect;
        private boolean mWifiReconnection;
        private boolean mDebug;

        public Builder(String applicationId) {
            if (applicationId == null || applicationId.isEmpty()) {
                throw new IllegalArgumentException("applicationId cannot be empty");
            }
            mApplicationId = applicationId;
        }

        public Builder enableAutoReconnect() {
            mAutoReconnect = true;
            return this;
        }

        public Builder enableWifiReconnection() {
            mWifiReconnection = true;
            return this;
        }

        public Builder addNamespace(String namespace) {
            if (namespace == null || namespace.isEmpty()) {
                throw new IllegalArgumentException("namespace cannot be empty");
            }
            if (!mNamespaces.contains(namespace)) {
                mNamespaces.add(namespace);
            }
            return this;
        }

        public Builder enableDebug() {
            mDebug = true;
            return this;
        }

        public CastConfiguration build() {
            return new CastConfiguration(this);
        }
    }
}
