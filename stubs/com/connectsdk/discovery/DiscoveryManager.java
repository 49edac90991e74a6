// Stand-in for ConnectSDK's com.connectsdk.discovery.DiscoveryManager (registers services, runs providers, lists devices).
package com.connectsdk.discovery;

import android.content.Context;
import android.util.Log;

import com.connectsdk.core.Util;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Services reported by the providers are built from the class registered for their service id and
 * grouped into devices by address and UUID. Listeners (called on the main thread) hear only about
 * devices that pass the capability filters; getAllDevices holds every device. The stand-in
 * providers find the devices named by the system property connectsdk.devices (format in
 * provider/LocalDeviceProvider); the TV services are provider-less RendererService devices.
 */
public class DiscoveryManager implements DiscoveryProviderListener {
    private static final String TAG = "DiscoveryManager";
    private static DiscoveryManager instance;

    public enum PairingLevel {
        OFF, ON
    }

    /** A device is the services found at one address under one UUID. */
    public static class DeviceKey {
        private final String ipAddress;
        private final String uuid;

        public DeviceKey(String ipAddress, String uuid) {
            this.ipAddress = ipAddress;
            this.uuid = uuid;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof DeviceKey)) {
                return false;
            }
            DeviceKey other = (DeviceKey) o;
            return String.valueOf(ipAddress).equals(String.valueOf(other.ipAddress))
                    && String.valueOf(uuid).equals(String.valueOf(other.uuid));
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(new Object[]{ipAddress, uuid});
        }
    }

    private final Context context;
    private final ConcurrentHashMap<DeviceKey, ConnectableDevice> allDevices = new ConcurrentHashMap<DeviceKey, ConnectableDevice>();
    private final Map<String, Class<? extends DeviceService>> deviceClasses = new ConcurrentHashMap<String, Class<? extends DeviceService>>();
    private final List<DiscoveryProvider> providers = new CopyOnWriteArrayList<DiscoveryProvider>();
    private final List<DiscoveryManagerListener> listeners = new CopyOnWriteArrayList<DiscoveryManagerListener>();
    private final List<CapabilityFilter> capabilityFilters = new CopyOnWriteArrayList<CapabilityFilter>();
    private volatile PairingLevel pairingLevel = PairingLevel.OFF;
    private volatile boolean searching = false;

    private DiscoveryManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new DiscoveryManager(context);
        }
    }

    public static synchronized DiscoveryManager getInstance() {
        if (instance == null) {
            throw new Error("Call DiscoveryManager.init(Context) first");
        }
        return instance;
    }

    public void setPairingLevel(PairingLevel pairingLevel) {
        this.pairingLevel = pairingLevel;
    }

    public PairingLevel getPairingLevel() {
        return pairingLevel;
    }

    public void setCapabilityFilters(CapabilityFilter... filters) {
        capabilityFilters.clear();
        capabilityFilters.addAll(Arrays.asList(filters));
    }

    private boolean isCompatible(ConnectableDevice device) {
        if (capabilityFilters.isEmpty()) {
            return true;
        }
        for (CapabilityFilter filter : capabilityFilters) {
            if (device.hasCapabilities(filter.capabilities)) {
                return true;
            }
        }
        return false;
    }

    /** Also tells the new listener at once about the compatible devices already found. */
    public void addListener(DiscoveryManagerListener listener) {
        for (ConnectableDevice device : allDevices.values()) {
            if (isCompatible(device)) {
                listener.onDeviceAdded(this, device);
            }
        }
        listeners.add(listener);
    }

    public void removeListener(DiscoveryManagerListener listener) {
        listeners.remove(listener);
    }

    public ConcurrentHashMap<DeviceKey, ConnectableDevice> getAllDevices() {
        return allDevices;
    }

    /**
     * The service class must have a static discoveryFilter() and a (ServiceDescription,
     * ServiceConfig) constructor. One provider of each class is made, from a (Context) constructor.
     */
    public void registerDeviceService(Class<? extends DeviceService> deviceClass,
                                      Class<? extends DiscoveryProvider> discoveryClass) {
        try {
            DiscoveryProvider provider = findProvider(discoveryClass);
            if (provider == null) {
                provider = discoveryClass.getConstructor(Context.class).newInstance(context);
                provider.addListener(this);
                providers.add(provider);
            }
            DiscoveryFilter filter = (DiscoveryFilter) deviceClass.getMethod("discoveryFilter").invoke(null);
            deviceClasses.put(filter.getServiceId(), deviceClass);
            provider.addDeviceFilter(filter);
            if (searching) {
                provider.restart();
            }
        } catch (ReflectiveOperationException e) {
            // This stub throws on a reflection failure, whereas ConnectSDK prints the stack trace
            // and returns without throwing.
            throw new IllegalArgumentException("Cannot register " + deviceClass.getName(), e);
        }
    }

    /** Also takes services of that class off the devices found; a device left empty is removed. */
    public void unregisterDeviceService(Class<? extends DeviceService> deviceClass,
                                        Class<? extends DiscoveryProvider> discoveryClass) {
        DiscoveryFilter filter;
        try {
            filter = (DiscoveryFilter) deviceClass.getMethod("discoveryFilter").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot unregister " + deviceClass.getName(), e);
        }
        if (deviceClasses.get(filter.getServiceId()) != deviceClass) {
            return;
        }
        deviceClasses.remove(filter.getServiceId());
        DiscoveryProvider provider = findProvider(discoveryClass);
        if (provider != null) {
            provider.removeDeviceFilter(filter);
            if (provider.isEmpty()) {
                provider.stop();
                providers.remove(provider);
            }
        }
        for (Map.Entry<DeviceKey, ConnectableDevice> entry : allDevices.entrySet()) {
            ConnectableDevice device = entry.getValue();
            boolean wasCompatible = isCompatible(device);
            boolean changed = false;
            for (DeviceService service : new ArrayList<DeviceService>(device.getServices())) {
                if (service.getClass() == deviceClass) {
                    if (service.isConnected()) {
                        service.disconnect();
                    }
                    device.removeService(service);
                    changed = true;
                }
            }
            if (!changed) {
                continue;
            }
            if (device.getServices().isEmpty() || !isCompatible(device)) {
                if (device.getServices().isEmpty()) {
                    allDevices.remove(entry.getKey());
                }
                if (wasCompatible) {
                    notifyListeners(device, 2);
                }
            } else {
                notifyListeners(device, wasCompatible ? 1 : 0);
            }
        }
    }

    private DiscoveryProvider findProvider(Class<? extends DiscoveryProvider> discoveryClass) {
        for (DiscoveryProvider provider : providers) {
            if (provider.getClass() == discoveryClass) {
                return provider;
            }
        }
        return null;
    }

    public void start() {
        searching = true;
        for (DiscoveryProvider provider : providers) {
            provider.start();
        }
    }

    public void stop() {
        searching = false;
        for (DiscoveryProvider provider : providers) {
            provider.stop();
        }
    }

    public void incrementUICounter() {
        for (DiscoveryProvider provider : providers) {
            provider.incrementUICounter();
        }
    }

    public void decrementUICounter() {
        for (DiscoveryProvider provider : providers) {
            provider.decrementUICounter();
        }
    }

    /** May be called on any thread; the device list is updated on the main thread. */
    @Override
    public void onServiceAdded(DiscoveryProvider provider, final ServiceDescription description) {
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                addService(description);
            }
        });
    }

    private void addService(ServiceDescription description) {
        Class<? extends DeviceService> deviceClass = deviceClasses.get(description.getServiceID());
        if (deviceClass == null) {
            Log.i(TAG, "No service registered for " + description.getServiceID());
            return;
        }
        DeviceKey key = new DeviceKey(description.getIpAddress(), description.getUUID());
        ConnectableDevice device = allDevices.get(key);
        boolean isNew = device == null;
        if (isNew) {
            device = new ConnectableDevice(description);
        }
        boolean wasCompatible = !isNew && isCompatible(device);
        DeviceService known = device.getServiceByName(description.getServiceID());
        if (known != null) {
            // Seen again: the service (and its connection) stays; only a new name is taken over.
            ServiceDescription current = known.getServiceDescription();
            boolean renamed = current == description;
            if (!renamed) {
                current.setLastDetection(description.getLastDetection());
                if (description.getFriendlyName() != null
                        && !description.getFriendlyName().equals(current.getFriendlyName())) {
                    current.setFriendlyName(description.getFriendlyName());
                    renamed = true;
                }
            }
            if (renamed && wasCompatible) {
                notifyListeners(device, 1);
            }
            return;
        }
        try {
            DeviceService service = deviceClass.getConstructor(ServiceDescription.class, ServiceConfig.class)
                    .newInstance(description, new ServiceConfig(description));
            device.addService(service);
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "Cannot create " + deviceClass.getName(), e);
            return;
        }
        if (isNew) {
            allDevices.put(key, device);
        }
        if (isCompatible(device)) {
            notifyListeners(device, wasCompatible ? 1 : 0);
        }
    }

    /** what: 0 added, 1 updated, 2 removed. */
    private void notifyListeners(ConnectableDevice device, int what) {
        for (DiscoveryManagerListener listener : listeners) {
            if (what == 0) {
                listener.onDeviceAdded(this, device);
            } else if (what == 1) {
                listener.onDeviceUpdated(this, device);
            } else {
                listener.onDeviceRemoved(this, device);
            }
        }
    }
}
