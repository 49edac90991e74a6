// Stand-in for ConnectSDK's com.connectsdk.service.FireTVService (Amazon Fire TV (Fling) service): a RendererService device.
package com.connectsdk.service;

import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

public class FireTVService extends RendererService {
    public static final String ID = "FireTV";
    private static final String[] CAPABILITIES = {
            Display_Image, Play_Video, Play_Audio, Close, MetaData_Title, MetaData_MimeType, MediaInfo_Get, MediaInfo_Subscribe, "MediaPlayer.Subtitle.WebVTT",
            Play, Pause, Stop, Seek, Duration, Position, PlayState, PlayState_Subscribe
    };

    public FireTVService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter(ID, "FireTV");
    }

    @Override
    protected String[] rendererCapabilities() {
        return CAPABILITIES;
    }
}
