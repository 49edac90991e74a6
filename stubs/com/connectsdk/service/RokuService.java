// Stand-in for ConnectSDK's com.connectsdk.service.RokuService (Roku (ECP) service): a RendererService device.
package com.connectsdk.service;

import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

/**
 * Lists only media capabilities; ConnectSDK's RokuService also declares key, launcher and
 * text-input controls.
 */
public class RokuService extends RendererService {
    public static final String ID = "Roku";
    private static final String[] CAPABILITIES = {
            Display_Image, Play_Video, Play_Audio, Close, MetaData_Title, MetaData_MimeType,
            Play, Pause, Rewind, FastForward
    };

    public RokuService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter(ID, "roku:ecp");
    }

    @Override
    protected String[] rendererCapabilities() {
        return CAPABILITIES;
    }
}
