// Stand-in for Cling 2.x org.fourthline.cling.model.types.UDAServiceId (not served): a jupnp
// urn:upnp-org:serviceId of that name.
package org.fourthline.cling.model.types;

public class UDAServiceId {

    private final org.jupnp.model.types.UDAServiceId serviceId;

    public UDAServiceId(String id) {
        this.serviceId = new org.jupnp.model.types.UDAServiceId(id);
    }

    public org.jupnp.model.types.UDAServiceId getServiceId() {
        return serviceId;
    }

    @Override
    public String toString() {
        return serviceId.toString();
    }
}
