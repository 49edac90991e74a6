// Stand-in for ConnectSDK's com.connectsdk.device.ConnectableDevice (a found device and its services).
package com.connectsdk.device;

import com.connectsdk.core.Util;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners hear on the main thread. The device counts as connected when at least one service is
 * connected and every service that keeps a session (isConnectable) is.
 */
public class ConnectableDevice implements DeviceService.DeviceServiceListener {
    private final String id;
    private final String ipAddress;
    private final List<DeviceService> services = new CopyOnWriteArrayList<DeviceService>();
    private final List<ConnectableDeviceListener> listeners = new CopyOnWriteArrayList<ConnectableDeviceListener>();
    private boolean reportedReady = false;
    private ServiceDescription lastDescription;

    /** The id is derived from the address and the service UUID, so it is the same on every run. */
    public ConnectableDevice(ServiceDescription description) {
        this.lastDescription = description;
        this.ipAddress = description.getIpAddress();
        this.id = UUID.nameUUIDFromBytes((ipAddress + "/" + description.getUUID()).getBytes()).toString();
    }

    public String getId() {
        return id;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    private ServiceDescription firstDescription() {
        return services.isEmpty() ? lastDescription : services.get(0).getServiceDescription();
    }

    public String getFriendlyName() {
        ServiceDescription d = firstDescription();
        return d == null ? null : d.getFriendlyName();
    }

    public String getModelName() {
        ServiceDescription d = firstDescription();
        return d == null ? null : d.getModelName();
    }

    public String getModelNumber() {
        ServiceDescription d = firstDescription();
        return d == null ? null : d.getModelNumber();
    }

    public String getModelDescription() {
        ServiceDescription d = firstDescription();
        return d == null ? null : d.getModelDescription();
    }

    public String getManufacturer() {
        ServiceDescription d = firstDescription();
        return d == null ? null : d.getManufacturer();
    }

    public void addService(DeviceService service) {
        service.setListener(this);
        services.add(service);
    }

    public void removeService(DeviceService service) {
        lastDescription = service.getServiceDescription();
        services.remove(service);
    }

    public Collection<DeviceService> getServices() {
        return services;
    }

    public DeviceService getServiceByName(String serviceName) {
        for (DeviceService service : services) {
            if (service.getServiceName().equals(serviceName)) {
                return service;
            }
        }
        return null;
    }

    /** Service names joined by ", ", or null when the device has none. */
    public String getConnectedServiceNames() {
        if (services.isEmpty()) {
            return null;
        }
        StringBuilder names = new StringBuilder();
        for (DeviceService service : services) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(service.getServiceName());
        }
        return names.toString();
    }

    /** The service of highest priority level that offers the capability, or null. */
    public <T extends CapabilityMethods> T getCapability(Class<T> controllerClass) {
        T best = null;
        CapabilityMethods.CapabilityPriorityLevel bestLevel = CapabilityMethods.CapabilityPriorityLevel.NOT_SUPPORTED;
        for (DeviceService service : services) {
            if (controllerClass.isInstance(service)) {
                CapabilityMethods.CapabilityPriorityLevel level = service.getPriorityLevel(controllerClass);
                if (level.compareTo(bestLevel) > 0) {
                    best = controllerClass.cast(service);
                    bestLevel = level;
                }
            }
        }
        return best;
    }

    public boolean hasCapability(String capability) {
        for (DeviceService service : services) {
            if (service.hasCapability(capability)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAnyCapability(String... capabilities) {
        for (String capability : capabilities) {
            if (hasCapability(capability)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasCapabilities(List<String> capabilities) {
        for (String capability : capabilities) {
            if (!hasCapability(capability)) {
                return false;
            }
        }
        return true;
    }

    /** Every listed device can be connected to. */
    public boolean isConnectable() {
        // Gives true for any device with at least one service; ConnectSDK's isConnectable is true
        // only when some service reports isConnectable.
        return !services.isEmpty();
    }

    public boolean isConnected() {
        boolean any = false;
        for (DeviceService service : services) {
            if (service.isConnected()) {
                any = true;
            } else if (service.isConnectable()) {
                return false;
            }
        }
        return any;
    }

    public void connect() {
        for (DeviceService service : services) {
            if (!service.isConnected()) {
                service.connect();
            }
        }
    }

    public void disconnect() {
        for (DeviceService service : services) {
            if (service.isConnected()) {
                service.disconnect();
            }
        }
    }

    public void addListener(ConnectableDeviceListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ConnectableDeviceListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onConnectionSuccess(DeviceService service) {
        synchronized (this) {
            if (reportedReady || !isConnected()) {
                return;
            }
            reportedReady = true;
        }
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                for (ConnectableDeviceListener listener : listeners) {
                    listener.onDeviceReady(ConnectableDevice.this);
                }
            }
        });
    }

    @Override
    public void onCapabilitiesUpdated(DeviceService service, final List<String> added, final List<String> removed) {
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                for (ConnectableDeviceListener listener : listeners) {
                    listener.onCapabilityUpdated(ConnectableDevice.this, added, removed);
                }
            }
        });
    }

    /** Listeners hear once, when the last connected service goes. */
    @Override
    public void onDisconnect(DeviceService service, Error error) {
        synchronized (this) {
            for (DeviceService s : services) {
                if (s.isConnected()) {
                    return;
                }
            }
            if (!reportedReady) {
                return;
            }
            reportedReady = false;
        }
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                for (ConnectableDeviceListener listener : listeners) {
                    listener.onDeviceDisconnected(ConnectableDevice.this);
                }
            }
        });
    }

    @Override
    public void onConnectionFailure(DeviceService service, Error error) {
        final ServiceCommandError commandError = error instanceof ServiceCommandError
                ? (ServiceCommandError) error
                : new ServiceCommandError(0, "Failed to connect to " + service.getServiceName(), error);
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                for (ConnectableDeviceListener listener : listeners) {
                    listener.onConnectionFailed(ConnectableDevice.this, commandError);
                }
            }
        });
    }

    @Override
    public void onPairingRequired(final DeviceService service, final DeviceService.PairingType pairingType,
                                  Object pairingData) {
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                for (ConnectableDeviceListener listener : listeners) {
                    listener.onPairingRequired(ConnectableDevice.this, service, pairingType);
                }
            }
        });
    }

    @Override
    public String toString() {
        return getFriendlyName() + " (" + getConnectedServiceNames() + ")";
    }
}
