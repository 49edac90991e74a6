// Stand-in for Cling 2.x org.fourthline.cling.model.meta.DeviceIdentity (not served): a device's UDN.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.UDN;

public class DeviceIdentity {

    private final org.jupnp.model.meta.DeviceIdentity identity;

    public DeviceIdentity(org.jupnp.model.meta.DeviceIdentity identity) {
        this.identity = identity;
    }

    public UDN getUdn() {
        return new UDN(identity.getUdn());
    }
}
