/*
 * Connect SDK discovery provider that reports Google Cast devices found through the Cast Companion
 * Library's media router. The constructor sets up the CastManager singleton and registers an inner
 * consumer whose route callbacks feed addRoute. addRoute turns each Cast route into a
 * ServiceDescription keyed by Cast device id and tells listeners about new or renamed devices.
 * start begins Cast discovery and arms a one-shot timer check that rescans routes if nothing was
 * found by then; stop clears the found services and cancels that check. When a device is selected
 * through the media router, it is matched to its Connect SDK device and connected if its service
 * has no consumer yet.
 */
package com.garvelin.cast.util.connectsdkhelper.castcompanion;

import android.content.Context;
import android.support.v7.media.MediaRouter;
import android.util.Log;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryProvider;
import com.connectsdk.discovery.DiscoveryProviderListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.config.ServiceDescription;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.UiUtils;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CCLDiscoveryProvider implements DiscoveryProvider {
    private static final String LOG_TAG = CCLDiscoveryProvider.class.getSimpleName();
    private CastManager castManager;

    protected CopyOnWriteArrayList<DiscoveryProviderListener> listeners;
    /**
     * Found services keyed by Cast device id. The map is concurrent because the timer thread reads
     * it while cast callbacks and UI-thread scans write it. The constructor arguments are initial
     * capacity 8, load factor 0.75 and concurrency level 2.
     */
    protected ConcurrentHashMap<String, ServiceDescription> services;

    private static boolean started = false;
    /**
     * addRoute removes a device's id from this list whenever that device's route is detected.
     */
    private List<String> staleDeviceIds;
    private CastConsumer castConsumer;

    private Timer timer;

    /**
     * The pending one-shot check armed by start, or null when none is pending; start only
     * schedules a new check while this is null.
     */
    private TimerTask idleCheckTask;

    public CCLDiscoveryProvider(Context context) {
        listeners = new CopyOnWriteArrayList<>();
        services = new ConcurrentHashMap<>(8, 0.75f, 2);
        staleDeviceIds = new CopyOnWriteArrayList<>();
        idleCheckTask = null;
        castConsumer = new CastConsumer();
        // A daemon timer thread, so a pending idle check does not keep the JVM alive.
        timer = new Timer("castSourceCheck", true);


        // initialize builds the singleton only on its first call, so peekInstance right after it
        // returns that instance; calling peekInstance first would leave castManager null on the
        // first construction.
        CastManager.initialize(context, CCLService.appId, "urn:x-cast:com.connectsdk");
        castManager = CastManager.peekInstance();
        castManager.addVideoCastConsumer(castConsumer);
    }

    private class CastConsumer extends VideoCastConsumerImpl {
        @Override
        public void onApplicationConnected(ApplicationMetadata appMetadata, String appSessionId, boolean wasLaunched) {
            Log.i(LOG_TAG, "app connected");
        }

        @Override
        public void onDeviceSelected(CastDevice device, MediaRouter.RouteInfo info) {
            if (device != null) {
                // Records the route without forwarding it to the media router callback, so the
                // selected device is in services before any connect happens.
                addRoute(info, false);

                Log.i(LOG_TAG, "device selected " + device.getFriendlyName() + " and has " + DiscoveryManager.getInstance().getAllDevices());

                // Searches all Connect SDK devices for the one whose Chromecast service UUID
                // equals this Cast device id; if that service has no consumer registered,
                // connect() is called so Connect SDK binds to the selection.
                String deviceId = device.getDeviceId();
                ConcurrentHashMap<DiscoveryManager.DeviceKey, ConnectableDevice> allDevices = DiscoveryManager.getInstance().getAllDevices();
                for (ConnectableDevice connectableDevice : allDevices.values()) {
                    DeviceService serviceByName = connectableDevice.getServiceByName("Chromecast");
                    if (serviceByName != null && serviceByName.getServiceConfig().getServiceUUID().equals(deviceId)) {
                        // The cast relies on the service registered under "Chromecast" being a
                        // CCLService.
                        if (!((CCLService)serviceByName).isConsumerRegistered()) {
                            AppLogger.log("Connected from outside event to " + info.getName());
                            connectableDevice.connect();
                        }
                    }
                }
            }
        }

        @Override
        public void onCastDeviceDetected(MediaRouter.RouteInfo info) {
            addRoute(info, false);
        }

        @Override
        public void onCastAvailabilityChanged(boolean castPresent) {
            Log.w(LOG_TAG, "Cast devices changed");
            scanRoutes();
        }

        public void scanRoutes() {
            // MediaRouter must be used on the main thread, and this method is also called from the
            // timer thread by the idle check, so the scan is posted to the UI thread.
            UiUtils.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    List<MediaRouter.RouteInfo> routes = castManager.getRoutes();
                    if (routes != null) {
                        for (MediaRouter.RouteInfo info : routes) {
                            Log.i(LOG_TAG, "Found routers " + info);

                            // Skips the default route, which is the phone's own local route and
                            // not a Cast receiver. Passing true also hands each route to the
                            // CastManager's media router callback.
                            if (!castManager.getMediaRouter().getDefaultRoute().equals(info)) {
                                addRoute(info, true);
                            }
                        }
                    }
                }
            });
        }

        /**
         * Merges one media router route into services and returns nothing. Routes whose extras
         * hold no Cast device are ignored. When addToMediaRouterCallback is true, the route is
         * also reported to the library's own callback.
         */
        public void addRoute(MediaRouter.RouteInfo info, boolean addToMediaRouterCallback) {
            if (info != null) {
                Log.i(LOG_TAG, "Adding route " + info);
                CastDevice cd = CastDevice.getFromBundle(info.getExtras());

                if (cd != null) {
                    String uuid = cd.getDeviceId();
                    // Seeing the route again means this id is current, so it is dropped from the
                    // stale list before anything else.
                    staleDeviceIds.remove(uuid);

                    ServiceDescription foundService = services.get(uuid);
                    boolean newService = (foundService == null);

                    boolean shouldNotify = false;
                    // Example: the first sighting of device X builds a description from the
                    // CastDevice and notifies listeners. A later sighting with the same name only
                    // refreshes the route and timestamp. If the name has changed, the description
                    // is renamed and onServiceAdded fires again.
                    if (newService) {
                        shouldNotify = true;

                        foundService = new ServiceDescription("Chromecast", uuid, cd.getIpAddress().getHostAddress());
                        foundService.setFriendlyName(cd.getFriendlyName());
                        foundService.setModelName(cd.getModelName());
                        foundService.setModelNumber(cd.getDeviceVersion());
                        foundService.setModelDescription(info.getDescription());
                        foundService.setPort(cd.getServicePort());
                        foundService.setServiceID("Chromecast");
                        foundService.setDevice(info);
                    } else {
                        if (!foundService.getFriendlyName().equals(cd.getFriendlyName())) {
                            foundService.setFriendlyName(cd.getFriendlyName());
                            shouldNotify = true;
                        }
                        foundService.setDevice(info);
                    }

                    // Every sighting stamps lastDetection in epoch milliseconds and writes the
                    // entry back under its id.
                    foundService.setLastDetection(new Date().getTime());
                    services.put(uuid, foundService);

                    if (shouldNotify) {
                        for (DiscoveryProviderListener listener : listeners) {
                            listener.onServiceAdded(CCLDiscoveryProvider.this, foundService);
                        }
                    }
                    if (addToMediaRouterCallback) {
                        castManager.getMediaRouterCallback().onRouteAdded(castManager.getMediaRouter(), info);
                    }
                }
            }
        }
    }


    @Override
    public void start() {
        // Calling start while a check is already pending restarts Cast discovery but schedules no
        // second check.
        started = true;

        castManager.startCastDiscovery();

        if (idleCheckTask == null) {
            idleCheckTask = new TimerTask() {
                @Override
                public void run() {

                    // Runs on the timer thread ten seconds after start. If no Cast service has
                    // arrived by then, it rescans known routes and re-registers the media router
                    // callback on the UI thread.
                    if (services.isEmpty()) {
                        castConsumer.scanRoutes();

                        UiUtils.runNowOrPost(new Runnable() {
                            @Override
                            public void run() {
                                castManager.addMediaRouterCallback();
                            }
                        });

                    }

                    // Clearing the field lets the next start arm a fresh check.
                    idleCheckTask = null;
                }
            };
            // One-shot: the task runs once, after 10000 ms.
            timer.schedule(idleCheckTask, 10000);
        }
    }



    @Override
    public void stop() {
        // Forgets every found service and cancels a pending idle check so it cannot rescan after
        // discovery stopped.
        services.clear();
        castManager.stopCastDiscovery();
        if (idleCheckTask != null) {
            idleCheckTask.cancel();
            idleCheckTask = null;
        }
    }

    @Override
    public void restart() {
        stop();
        start();
    }

    @Override
    public void rescan() {
        // Only calls start, so found services are kept and no extra idle check is armed while one
        // is pending.
        start();
    }

    @Override
    public void reset() {
        // services is cleared here and again by stop inside restart.
        services.clear();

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

    }

    @Override
    public void removeDeviceFilter(DiscoveryFilter filter) {

    }

    @Override
    public void setFilters(List<DiscoveryFilter> filters) {

    }

    @Override
    public boolean isWifiRequired() {
        // Cast discovery here runs through the media router, so the provider does not ask for
        // Wi-Fi.
        return false;
    }

    @Override
    public boolean isEmpty() {
        // Reports non-empty regardless of how many services have been found.
        return false;
    }

    @Override
    public void incrementUICounter() {
        // Forwards to the Cast Companion Library's UI visibility counter.
        castManager.incrementUiCounter();
    }

    @Override
    public void decrementUICounter() {
        castManager.decrementUiCounter();
    }
}
