// Stand-in for Cling 2.x org.fourthline.cling.registry.Registry (not served): adds listeners to a
// jupnp registry, each adapted to jupnp's listener.
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;

public class Registry {

    private final org.jupnp.registry.Registry registry;

    public Registry(org.jupnp.registry.Registry registry) {
        this.registry = registry;
    }

    /**
     * Every callback wraps jupnp's device in a new RemoteDevice, so the device given to
     * remoteDeviceAdded and the one given later to remoteDeviceRemoved are different objects that
     * never compare equal; key devices by UDN instead.
     */
    public void addListener(final RegistryListener listener) {
        registry.addListener(new org.jupnp.registry.RegistryListener() {
            @Override
            public void remoteDeviceDiscoveryStarted(org.jupnp.registry.Registry r, org.jupnp.model.meta.RemoteDevice device) {
                listener.remoteDeviceDiscoveryStarted(Registry.this, new RemoteDevice(device));
            }

            @Override
            public void remoteDeviceDiscoveryFailed(org.jupnp.registry.Registry r, org.jupnp.model.meta.RemoteDevice device, Exception e) {
                listener.remoteDeviceDiscoveryFailed(Registry.this, new RemoteDevice(device), e);
            }

            @Override
            public void remoteDeviceAdded(org.jupnp.registry.Registry r, org.jupnp.model.meta.RemoteDevice device) {
                listener.remoteDeviceAdded(Registry.this, new RemoteDevice(device));
            }

            @Override
            public void remoteDeviceUpdated(org.jupnp.registry.Registry r, org.jupnp.model.meta.RemoteDevice device) {
                listener.remoteDeviceUpdated(Registry.this, new RemoteDevice(device));
            }

            @Override
            public void remoteDeviceRemoved(org.jupnp.registry.Registry r, org.jupnp.model.meta.RemoteDevice device) {
                listener.remoteDeviceRemoved(Registry.this, new RemoteDevice(device));
            }

            @Override
            public void localDeviceAdded(org.jupnp.registry.Registry r, org.jupnp.model.meta.LocalDevice device) {
                listener.localDeviceAdded(Registry.this, new LocalDevice(device));
            }

            @Override
            public void localDeviceRemoved(org.jupnp.registry.Registry r, org.jupnp.model.meta.LocalDevice device) {
                listener.localDeviceRemoved(Registry.this, new LocalDevice(device));
            }

            @Override
            public void beforeShutdown(org.jupnp.registry.Registry r) {
                listener.beforeShutdown(Registry.this);
            }

            @Override
            public void afterShutdown() {
                listener.afterShutdown();
            }
        });
    }
}
