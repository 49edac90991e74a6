// Stand-in for ConnectSDK's com.connectsdk.service.NetcastTVService (LG Netcast TV service; asks for a PIN on connect): a RendererService device.
package com.connectsdk.service;

import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

public class NetcastTVService extends RendererService {
    public static final String ID = "Netcast TV";
    /**
     * Only media, playback and volume capabilities here; ConnectSDK's NetcastTVService also offers
     * launcher, key, TV, input and power control.
     */
    private static final String[] CAPABILITIES = {
            Display_Image, Play_Video, Play_Audio, Close, MetaData_Title, MetaData_MimeType,
            Play, Pause, Stop, Seek, Duration, Position, PlayState, Rewind, FastForward,
            Volume_Get, Volume_Set, Volume_Up_Down, Mute_Get, Mute_Set
    };

    public NetcastTVService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter(ID, "urn:schemas-upnp-org:device:MediaRenderer:1");
    }

    @Override
    protected String[] rendererCapabilities() {
        return CAPABILITIES;
    }

    @Override
    protected PairingType pairingType() {
        return PairingType.PIN_CODE;
    }
}
