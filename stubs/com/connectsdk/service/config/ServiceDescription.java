// Stand-in for ConnectSDK's com.connectsdk.service.config.ServiceDescription (what discovery learnt about one service).
package com.connectsdk.service.config;

public class ServiceDescription {
    private String serviceID;
    private final String uuid;
    private final String ipAddress;
    private int port;
    private String friendlyName;
    private String manufacturer;
    private String modelName;
    private String modelNumber;
    private String modelDescription;
    private String version;
    private Object device;
    private long lastDetection;

    /** serviceFilter is the service id the description was found for (a DiscoveryFilter's id). */
    public ServiceDescription(String serviceFilter, String uuid, String ipAddress) {
        // Unlike ConnectSDK's ServiceDescription, which keeps this argument as the service filter
        // and leaves the service id null until setServiceID is called, this stub takes it as the
        // service id at once.
        this.serviceID = serviceFilter;
        this.uuid = uuid;
        this.ipAddress = ipAddress;
    }

    public String getServiceID() {
        return serviceID;
    }

    public void setServiceID(String serviceID) {
        this.serviceID = serviceID;
    }

    public String getUUID() {
        return uuid;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getModelDescription() {
        return modelDescription;
    }

    public void setModelDescription(String modelDescription) {
        this.modelDescription = modelDescription;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /** The platform object behind the service (a MediaRouter route for Google Cast). */
    public Object getDevice() {
        return device;
    }

    public void setDevice(Object device) {
        this.device = device;
    }

    public long getLastDetection() {
        return lastDetection;
    }

    public void setLastDetection(long lastDetection) {
        this.lastDetection = lastDetection;
    }
}
