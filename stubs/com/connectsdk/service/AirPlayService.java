// Stand-in for ConnectSDK's com.connectsdk.service.AirPlayService (Apple AirPlay service): a RendererService device.
package com.connectsdk.service;

import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

public class AirPlayService extends RendererService {
    public static final String ID = "AirPlay";
    private static final String[] CAPABILITIES = {
            Display_Image, Play_Video, Play_Audio, Close, MetaData_Title, MetaData_MimeType,
            Play, Pause, Stop, Seek, Duration, Position, PlayState, Rewind, FastForward
    };

    public AirPlayService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter(ID, "_airplay._tcp.local.");
    }

    @Override
    protected String[] rendererCapabilities() {
        return CAPABILITIES;
    }
}
