// Stand-in for ConnectSDK's com.connectsdk.service.DeviceService (one protocol of a device: capabilities, connection).
package com.connectsdk.service;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.command.URLServiceSubscription;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceService implements CapabilityMethods {
    private static final String ANY_SUFFIX = ".Any";

    public enum PairingType {
        NONE, FIRST_SCREEN, PIN_CODE, MIXED
    }

    /** Told about this service's connection; ConnectableDevice is the listener of its services. */
    public interface DeviceServiceListener {
        void onConnectionSuccess(DeviceService service);

        void onCapabilitiesUpdated(DeviceService service, List<String> added, List<String> removed);

        void onDisconnect(DeviceService service, Error error);

        void onConnectionFailure(DeviceService service, Error error);

        void onPairingRequired(DeviceService service, PairingType pairingType, Object pairingData);
    }

    private final ServiceDescription serviceDescription;
    private final ServiceConfig serviceConfig;
    private final List<String> capabilities = new CopyOnWriteArrayList<String>();
    private DeviceServiceListener listener;
    private volatile boolean connected = false;

    public DeviceService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        this.serviceDescription = serviceDescription;
        this.serviceConfig = serviceConfig;
        updateCapabilities();
    }

    public String getID() {
        return serviceDescription.getServiceID();
    }

    public String getServiceName() {
        return serviceDescription.getServiceID();
    }

    public ServiceDescription getServiceDescription() {
        return serviceDescription;
    }

    public ServiceConfig getServiceConfig() {
        return serviceConfig;
    }

    public DeviceServiceListener getListener() {
        return listener;
    }

    public void setListener(DeviceServiceListener listener) {
        this.listener = listener;
    }

    /** Subclasses fill their capability list here through setCapabilities. */
    protected void updateCapabilities() {
    }

    protected void setCapabilities(List<String> newCapabilities) {
        List<String> removed = new ArrayList<String>(capabilities);
        removed.removeAll(newCapabilities);
        List<String> added = new ArrayList<String>(newCapabilities);
        added.removeAll(capabilities);
        capabilities.clear();
        capabilities.addAll(newCapabilities);
        if (listener != null && (!added.isEmpty() || !removed.isEmpty())) {
            listener.onCapabilitiesUpdated(this, added, removed);
        }
    }

    /** "X.Any" matches any capability that starts with "X."; anything else must match exactly. */
    public boolean hasCapability(String capability) {
        if (capability.endsWith(ANY_SUFFIX)) {
            String prefix = capability.substring(0, capability.length() - ANY_SUFFIX.length() + 1);
            for (String item : capabilities) {
                if (item.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }
        return capabilities.contains(capability);
    }

    public CapabilityPriorityLevel getPriorityLevel(Class<? extends CapabilityMethods> capabilityMethod) {
        return CapabilityPriorityLevel.NOT_SUPPORTED;
    }

    /** Services that keep a live session (and may ask for pairing) before commands. */
    public boolean isConnectable() {
        return false;
    }

    /**
     * In this stub a service counts as connected only after connect() has run, so every
     * RendererService command fails with "Not connected" until then; ConnectSDK's base
     * DeviceService answers true here and its connect() does nothing.
     */
    public boolean isConnected() {
        return connected;
    }

    protected void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void connect() {
        setConnected(true);
        reportConnected(true);
    }

    /**
     * This method clears the flag and reports onDisconnect with a null error; ConnectSDK's base
     * disconnect() is empty.
     */
    public void disconnect() {
        setConnected(false);
        if (listener != null) {
            listener.onDisconnect(this, null);
        }
    }

    protected void reportConnected(boolean ready) {
        if (ready && listener != null) {
            listener.onConnectionSuccess(this);
        }
    }

    /** Only a service waiting for a pairing key reads it. */
    public void sendPairingKey(String pairingKey) {
    }

    public void unsubscribe(URLServiceSubscription<?> subscription) {
    }

    /** True while the service depends on this phone staying awake (e.g. it streams from it). */
    public boolean isKeepWakeLock() {
        return false;
    }

    public boolean isGoogleCast() {
        return false;
    }

    /** The service left discovery while connected: a service may first check the device still answers. */
    public void disconnectBecauseServiceWasRemovedWithAvailableCheck(ServiceDescription serviceDescription,
                                                                    ConnectableDevice device) {
        disconnectBecauseServiceWasRemovedWithoutCheck(serviceDescription, device);
    }

    public void disconnectBecauseServiceWasRemovedWithoutCheck(ServiceDescription serviceDescription,
                                                               ConnectableDevice device) {
        if (isConnected()) {
            disconnect();
        }
    }

    @Override
    public String toString() {
        return getServiceName() + " on " + serviceDescription.getFriendlyName();
    }
}
