// Stand-in for ConnectSDK's com.connectsdk.discovery.DiscoveryProvider (one way of finding services on the network).
package com.connectsdk.discovery;

import java.util.List;

public interface DiscoveryProvider {
    void start();

    void stop();

    void restart();

    void rescan();

    void reset();

    void addListener(DiscoveryProviderListener listener);

    void removeListener(DiscoveryProviderListener listener);

    void addDeviceFilter(DiscoveryFilter filter);

    void removeDeviceFilter(DiscoveryFilter filter);

    void setFilters(List<DiscoveryFilter> filters);

    boolean isWifiRequired();

    /** True when the provider has no filter left, so it looks for nothing. */
    boolean isEmpty();

    void incrementUICounter();

    void decrementUICounter();
}
