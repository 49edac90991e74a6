// Stand-in for ConnectSDK's com.connectsdk.service.WebOSTVService (LG webOS TV service; asks for a PIN on connect): a RendererService device.
package com.connectsdk.service;

import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

/**
 * The capability list is fixed here, whereas ConnectSDK's WebOSTVService builds its list at run
 * time and adds launcher, key and TV controls.
 */
public class WebOSTVService extends RendererService {
    public static final String ID = "webOS TV";
    private static final String[] CAPABILITIES = {
            Display_Image, Play_Video, Play_Audio, Close, MetaData_Title, MetaData_MimeType, "MediaPlayer.Subtitle.WebVTT",
            Play, Pause, Stop, Seek, Duration, Position, PlayState, PlayState_Subscribe,
            Volume_Get, Volume_Set, Volume_Up_Down, Volume_Subscribe, Mute_Get, Mute_Set, Mute_Subscribe
    };

    public WebOSTVService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter(ID, "urn:lge-com:service:webos-second-screen:1");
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
