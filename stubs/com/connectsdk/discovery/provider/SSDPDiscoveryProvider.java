// Stand-in for ConnectSDK's com.connectsdk.discovery.provider.SSDPDiscoveryProvider (SSDP (UPnP) discovery, here of the DLNA, Roku, webOS, Netcast and DIAL stand-in devices).
package com.connectsdk.discovery.provider;

import android.content.Context;

public class SSDPDiscoveryProvider extends LocalDeviceProvider {
    public SSDPDiscoveryProvider(Context context) {
        super("DLNA", "Roku", "webOS TV", "Netcast TV", "DIAL");
    }
}
