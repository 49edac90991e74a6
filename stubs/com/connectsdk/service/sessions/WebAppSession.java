// Stand-in for ConnectSDK's com.connectsdk.service.sessions.WebAppSession (link to a web app running on a device).
package com.connectsdk.service.sessions;

import com.connectsdk.service.DeviceService;

public class WebAppSession {
    private final LaunchSession launchSession;
    private DeviceService service;

    public WebAppSession(LaunchSession launchSession, DeviceService service) {
        this.launchSession = launchSession;
        this.service = service;
    }

    /** Drops the link to the web app; the app itself keeps running on the device. */
    public void disconnectFromWebApp() {
        service = null;
    }
}
