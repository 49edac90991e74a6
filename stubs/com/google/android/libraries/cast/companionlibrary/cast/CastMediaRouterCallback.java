// Stand-in for the Cast Companion Library's CastMediaRouterCallback (CCL 2.x, not served by any
// registry): turns MediaRouter route events into VideoCastManager calls.
package com.google.android.libraries.cast.companionlibrary.cast;

import android.support.v7.media.MediaRouter;
import android.support.v7.media.MediaRouter.RouteInfo;

import com.google.android.gms.cast.CastDevice;

public class CastMediaRouterCallback extends MediaRouter.Callback {
    private final VideoCastManager mCastManager;
    private boolean mRouteAvailable = false;

    public CastMediaRouterCallback(VideoCastManager castManager) {
        mCastManager = castManager;
    }

    @Override
    public void onRouteSelected(MediaRouter router, RouteInfo info) {
        // Unlike the library's callback, no route id is saved for later reconnection and no
        // reconnection state is checked, so every selection goes straight to onDeviceSelected.
        CastDevice device = CastDevice.getFromBundle(info.getExtras());
        mCastManager.onDeviceSelected(device, info);
    }

    @Override
    public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        mCastManager.onDeviceSelected(null, route);
    }

    @Override
    public void onRouteAdded(MediaRouter router, RouteInfo routeInfo) {
        if (!router.getDefaultRoute().equals(routeInfo)) {
            notifyRouteAvailabilityChangedIfNeeded(router);
            mCastManager.onCastDeviceDetected(routeInfo);
        }
    }

    @Override
    public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        notifyRouteAvailabilityChangedIfNeeded(router);
    }

    @Override
    public void onRouteChanged(MediaRouter router, RouteInfo route) {
        notifyRouteAvailabilityChangedIfNeeded(router);
    }

    private void notifyRouteAvailabilityChangedIfNeeded(MediaRouter router) {
        boolean routeAvailable = false;
        for (RouteInfo route : router.getRoutes()) {
            if (!route.isDefault() && route.matchesSelector(mCastManager.getMediaRouteSelector())) {
                routeAvailable = true;
            }
        }
        if (routeAvailable != mRouteAvailable) {
            mRouteAvailable = routeAvailable;
            mCastManager.onCastAvailabilityChanged(routeAvailable);
        }
    }
}
