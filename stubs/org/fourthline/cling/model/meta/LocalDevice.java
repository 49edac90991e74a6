// Stand-in for Cling 2.x org.fourthline.cling.model.meta.LocalDevice (not served): a jupnp local
// device as passed to registry listeners.
package org.fourthline.cling.model.meta;

public class LocalDevice {

    private final org.jupnp.model.meta.LocalDevice device;

    public LocalDevice(org.jupnp.model.meta.LocalDevice device) {
        this.device = device;
    }

    @Override
    public String toString() {
        return device.toString();
    }
}
