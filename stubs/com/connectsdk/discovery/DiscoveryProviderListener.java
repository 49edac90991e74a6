// Stand-in for ConnectSDK's com.connectsdk.discovery.DiscoveryProviderListener (a provider reporting found services).
package com.connectsdk.discovery;

import com.connectsdk.service.config.ServiceDescription;

public interface DiscoveryProviderListener {
    void onServiceAdded(DiscoveryProvider provider, ServiceDescription serviceDescription);
}
