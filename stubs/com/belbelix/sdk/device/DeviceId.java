// Stands in for com.belbelix.sdk.device.DeviceId of the Belbelix ad SDK (not served): a device id and
// the kind of id it is.
package com.belbelix.sdk.device;

public final class DeviceId {
    public final String id;
    public final String type;

    public DeviceId(String id, String type) {
        this.id = id;
        this.type = type;
    }
}
