// Stand-in for ConnectSDK's com.connectsdk.service.sessions.LaunchSession (handle on media or an app started on a device).
package com.connectsdk.service.sessions;

import com.connectsdk.service.DeviceService;

public class LaunchSession {
    /**
     * Only Unknown and Media are defined here, while ConnectSDK's LaunchSessionType also has App,
     * ExternalInputPicker, Popup and WebApp.
     */
    public enum LaunchSessionType {
        Unknown, Media
    }

    private String appId;
    private LaunchSessionType sessionType = LaunchSessionType.Unknown;
    private DeviceService service;

    public static LaunchSession launchSessionForAppId(String appId) {
        LaunchSession session = new LaunchSession();
        session.appId = appId;
        return session;
    }

    public void setSessionType(LaunchSessionType sessionType) {
        this.sessionType = sessionType;
    }

    public void setService(DeviceService service) {
        this.service = service;
    }
}
