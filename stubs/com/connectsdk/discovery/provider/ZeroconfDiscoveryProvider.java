// Stand-in for ConnectSDK's com.connectsdk.discovery.provider.ZeroconfDiscoveryProvider (Zeroconf (mDNS) discovery, here of the AirPlay stand-in devices).
package com.connectsdk.discovery.provider;

import android.content.Context;

public class ZeroconfDiscoveryProvider extends LocalDeviceProvider {
    public ZeroconfDiscoveryProvider(Context context) {
        super("AirPlay");
    }
}
