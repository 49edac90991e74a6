// Stand-in for ConnectSDK's com.connectsdk.service.DLNAService (DLNA (UPnP MediaRenderer) service): a RendererService device.
package com.connectsdk.service;

import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

public class DLNAService extends RendererService {
    public static final String ID = "DLNA";
    private static final String[] CAPABILITIES = {
            Display_Image, Play_Video, Play_Audio, Close, MetaData_Title, MetaData_MimeType, MediaInfo_Get, MediaInfo_Subscribe, "MediaPlayer.Subtitle.SRT",
            Play, Pause, Stop, Seek, Duration, Position, PlayState, PlayState_Subscribe,
            Volume_Get, Volume_Set, Volume_Up_Down, Volume_Subscribe, Mute_Get, Mute_Set, Mute_Subscribe
    };

    public DLNAService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter(ID, "urn:schemas-upnp-org:device:MediaRenderer:1");
    }

    @Override
    protected String[] rendererCapabilities() {
        return CAPABILITIES;
    }
}
