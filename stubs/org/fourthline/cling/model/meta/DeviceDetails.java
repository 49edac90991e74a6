// Stand-in for Cling 2.x org.fourthline.cling.model.meta.DeviceDetails (not served): jupnp's device
// details from the descriptor.
package org.fourthline.cling.model.meta;

public class DeviceDetails {

    private final org.jupnp.model.meta.DeviceDetails details;

    public DeviceDetails(org.jupnp.model.meta.DeviceDetails details) {
        this.details = details;
    }

    public String getFriendlyName() {
        return details.getFriendlyName();
    }
}
