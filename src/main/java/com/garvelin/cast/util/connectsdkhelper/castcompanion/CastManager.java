/*
 * Process-wide subclass of the Cast Companion Library's VideoCastManager, built and queried by
 * CCLDiscoveryProvider. initialize creates the single instance once from an application id and a
 * message namespace; peekInstance returns it afterwards, or null before the first initialize. The
 * extra accessors expose the library's media router, route callback and route list, so the
 * discovery provider can scan routes and re-register the callback itself.
 */
package com.garvelin.cast.util.connectsdkhelper.castcompanion;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.media.MediaRouter;
import android.util.Log;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration;
import com.google.android.libraries.cast.companionlibrary.cast.CastMediaRouterCallback;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.utils.LogUtils;
import com.garvelin.android.utils.AppConfig;
import com.garvelin.android.utils.AppLogger;

import java.util.List;

public class CastManager extends VideoCastManager {
    private static final String TAG = CastManager.class.getSimpleName();
    private static CastManager instance;
    /**
     * Read only by initialize, so enableReconnectOnStart has an effect only if it is called before
     * the first initialize.
     */
    private static boolean reconnectOnStart = false;

    protected CastManager(Context context, CastConfiguration config) {
        super(context, config);
    }

    public static synchronized CastManager initialize(Context context, String applicationId, String namespace) {
        // Later calls return the existing instance and ignore their arguments.
        if (instance == null) {

            LogUtils.LOGD(TAG, "New instance of VideoCastManager is created");
            // A missing or outdated Google Play Services is only logged; the instance is still
            // built.
            if (ConnectionResult.SUCCESS != GooglePlayServicesUtil
                    .isGooglePlayServicesAvailable(context)) {
                String msg = "Couldn't find the appropriate version of Google Play Services";
                LogUtils.LOGE(TAG, msg);
            }

            CastConfiguration.Builder builder = new CastConfiguration.Builder(
                applicationId);
            if (reconnectOnStart) {
                AppLogger.log("Reconnect on start");
                builder.enableAutoReconnect();
            } else {
                AppLogger.log("Not reconnect on start");
            }
            // Wi-Fi reconnection and the given namespace are always enabled; debug mode follows
            // AppConfig.isDebug().
            builder.enableWifiReconnection()
                .addNamespace(namespace);
            if (AppConfig.isDebug()) {
                builder.enableDebug();
            }
            CastConfiguration options = builder.build();

            instance = new CastManager(context, options);
        }
        return instance;
    }

    public static CastManager peekInstance() {
        return instance;
    }

    public static void enableReconnectOnStart() {
        reconnectOnStart = true;
    }

    @Override
    public void onConnectivityRecovered() {
        try {
            // A NullPointerException from the library's recovery handling is logged as a warning
            // instead of propagating to the caller.
            super.onConnectivityRecovered();
        } catch (NullPointerException ex) {
            Log.w(TAG, ex);
        }
    }

    protected void addMediaRouterCallback() {
        // Registers the library's own route callback with its route selector; CCLDiscoveryProvider
        // calls this from its idle check on the UI thread.
        mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, 8);
    }

    public List<MediaRouter.RouteInfo> getRoutes() {
        return mMediaRouter.getRoutes();
    }

    public MediaRouter getMediaRouter() {
        return mMediaRouter;
    }

    public CastMediaRouterCallback getMediaRouterCallback() {
        return mMediaRouterCallback;
    }

    @Nullable
    CastDevice getCastDevice(MediaRouter.RouteInfo info) {
        return CastDevice.getFromBundle(info.getExtras());
    }

}
