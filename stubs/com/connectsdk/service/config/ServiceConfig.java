// Stand-in for ConnectSDK's com.connectsdk.service.config.ServiceConfig (per-service settings, keyed by its UUID).
package com.connectsdk.service.config;

public class ServiceConfig {
    private final String serviceUUID;

    public ServiceConfig(ServiceDescription description) {
        this.serviceUUID = description.getUUID();
    }

    public String getServiceUUID() {
        return serviceUUID;
    }
}
