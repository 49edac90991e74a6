// Stand-in for Cling 2.x org.fourthline.cling.model.meta.RemoteDeviceIdentity (not served): a remote
// device's UDN and the URL its descriptor was read from.
package org.fourthline.cling.model.meta;

import java.net.URL;

public class RemoteDeviceIdentity extends DeviceIdentity {

    private final org.jupnp.model.meta.RemoteDeviceIdentity identity;

    public RemoteDeviceIdentity(org.jupnp.model.meta.RemoteDeviceIdentity identity) {
        super(identity);
        this.identity = identity;
    }

    public URL getDescriptorURL() {
        return identity.getDescriptorURL();
    }
}
