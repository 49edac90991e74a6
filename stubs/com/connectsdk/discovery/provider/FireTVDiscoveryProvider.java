// Stand-in for ConnectSDK's com.connectsdk.discovery.provider.FireTVDiscoveryProvider (Fire TV (Fling) discovery, here of the FireTV stand-in devices).
package com.connectsdk.discovery.provider;

import android.content.Context;

public class FireTVDiscoveryProvider extends LocalDeviceProvider {
    public FireTVDiscoveryProvider(Context context) {
        super("FireTV");
    }
}
