// Stand-in for Cling 2.x org.fourthline.cling.model.meta.RemoteDevice (not served): a view of a
// device jupnp found on the network.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.UDAServiceId;

/**
 * No equals or hashCode is defined here, so two wrappers of one jupnp device compare unequal,
 * unlike Cling's devices, which are equal when their identities are; compare UDNs.
 */
public class RemoteDevice {

    private final org.jupnp.model.meta.RemoteDevice device;

    public RemoteDevice(org.jupnp.model.meta.RemoteDevice device) {
        this.device = device;
    }

    /**
     * Each call wraps the services anew, so two calls never give the same objects, unlike Cling,
     * which returns the device's own service instances.
     */
    public RemoteService[] getServices() {
        org.jupnp.model.meta.RemoteService[] services = device.getServices();
        RemoteService[] result = new RemoteService[services == null ? 0 : services.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = new RemoteService(services[i]);
        }
        return result;
    }

    /** The service with this id on the device or its embedded devices, or null. */
    public RemoteService findService(UDAServiceId serviceId) {
        org.jupnp.model.meta.RemoteService service = device.findService(serviceId.getServiceId());
        return service == null ? null : new RemoteService(service);
    }

    public DeviceDetails getDetails() {
        return device.getDetails() == null ? null : new DeviceDetails(device.getDetails());
    }

    public String getDisplayString() {
        return device.getDisplayString();
    }

    public Icon[] getIcons() {
        org.jupnp.model.meta.Icon[] icons = device.getIcons();
        Icon[] result = new Icon[icons == null ? 0 : icons.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = new Icon(icons[i]);
        }
        return result;
    }

    public RemoteDeviceIdentity getIdentity() {
        return new RemoteDeviceIdentity(device.getIdentity());
    }

    @Override
    public String toString() {
        return device.toString();
    }
}
