// Stand-in helper for ConnectSDK's network discovery: "finds" the devices that the connectsdk.devices setting names.
package com.connectsdk.discovery.provider;

import android.util.Log;

import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.discovery.DiscoveryProvider;
import com.connectsdk.discovery.DiscoveryProviderListener;
import com.connectsdk.service.config.ServiceDescription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The devices on this machine are named by the system property connectsdk.devices: entries
 * separated by ",", each "KIND[+KIND...]:Friendly name", e.g.
 * "DLNA:Living room TV,webOS+DLNA:LG TV,AirPlay:Apple TV". KIND (any case) is one of DLNA, Roku,
 * webOS, Netcast, FireTV, AirPlay, DIAL. Each kind is one service of the device; all services of
 * an entry share one UUID (from the name), so they make one device, at 127.0.0.1. Every start
 * reads the property again and reports each named service that one of this provider's filters
 * asks for; unknown kinds are skipped.
 */
abstract class LocalDeviceProvider implements DiscoveryProvider {
    public static final String DEVICES_PROPERTY = "connectsdk.devices";
    private static final String TAG = "LocalDeviceProvider";
    private static final String[][] KINDS = {
            {"DLNA", "DLNA"}, {"ROKU", "Roku"}, {"WEBOS", "webOS TV"}, {"NETCAST", "Netcast TV"},
            {"FIRETV", "FireTV"}, {"AIRPLAY", "AirPlay"}, {"DIAL", "DIAL"}
    };

    private final List<String> findableServiceIds;
    private final List<DiscoveryProviderListener> listeners = new CopyOnWriteArrayList<DiscoveryProviderListener>();
    private final List<DiscoveryFilter> filters = new CopyOnWriteArrayList<DiscoveryFilter>();
    private volatile boolean running = false;

    LocalDeviceProvider(String... findableServiceIds) {
        this.findableServiceIds = Arrays.asList(findableServiceIds);
    }

    private static String serviceIdOfKind(String kind) {
        String upper = kind.trim().toUpperCase(Locale.US);
        for (String[] k : KINDS) {
            if (k[0].equals(upper)) {
                return k[1];
            }
        }
        return null;
    }

    private boolean isWanted(String serviceId) {
        if (!findableServiceIds.contains(serviceId)) {
            return false;
        }
        for (DiscoveryFilter filter : filters) {
            if (filter.getServiceId().equals(serviceId)) {
                return true;
            }
        }
        return false;
    }

    private List<ServiceDescription> namedServices() {
        List<ServiceDescription> found = new ArrayList<ServiceDescription>();
        String setting = System.getProperty(DEVICES_PROPERTY, "");
        for (String entry : setting.split(",")) {
            int colon = entry.indexOf(':');
            String name = colon < 0 ? "" : entry.substring(colon + 1).trim();
            if (name.isEmpty()) {
                continue;
            }
            String uuid = UUID.nameUUIDFromBytes(("connectsdk-standin:" + name).getBytes()).toString();
            for (String kind : entry.substring(0, colon).split("\\+")) {
                String serviceId = serviceIdOfKind(kind);
                if (serviceId == null) {
                    Log.w(TAG, "Unknown device kind " + kind + " in " + DEVICES_PROPERTY);
                } else if (isWanted(serviceId)) {
                    found.add(describe(serviceId, uuid, name));
                }
            }
        }
        return found;
    }

    private static ServiceDescription describe(String serviceId, String uuid, String name) {
        ServiceDescription description = new ServiceDescription(serviceId, uuid, "127.0.0.1");
        description.setFriendlyName(name);
        description.setManufacturer("ConnectSDK stand-in");
        description.setModelName(serviceId);
        description.setModelNumber("1");
        description.setModelDescription("Stand-in " + serviceId + " device");
        // webOS 4 is past the LG versions the app warns about.
        description.setVersion("webOS TV".equals(serviceId) ? "4.0.0" : "1.0");
        description.setLastDetection(System.currentTimeMillis());
        return description;
    }

    @Override
    public void start() {
        running = true;
        for (ServiceDescription description : namedServices()) {
            for (DiscoveryProviderListener listener : listeners) {
                listener.onServiceAdded(this, description);
            }
        }
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public void restart() {
        stop();
        start();
    }

    @Override
    public void rescan() {
        if (running) {
            start();
        }
    }

    @Override
    public void reset() {
        restart();
    }

    @Override
    public void addListener(DiscoveryProviderListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(DiscoveryProviderListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void addDeviceFilter(DiscoveryFilter filter) {
        filters.add(filter);
    }

    @Override
    public void removeDeviceFilter(DiscoveryFilter filter) {
        for (DiscoveryFilter f : filters) {
            if (f.getServiceId().equals(filter.getServiceId())) {
                filters.remove(f);
            }
        }
    }

    @Override
    public void setFilters(List<DiscoveryFilter> newFilters) {
        filters.clear();
        filters.addAll(newFilters);
    }

    /** The devices are on this machine. */
    @Override
    public boolean isWifiRequired() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return filters.isEmpty();
    }

    @Override
    public void incrementUICounter() {
    }

    @Override
    public void decrementUICounter() {
    }
}
