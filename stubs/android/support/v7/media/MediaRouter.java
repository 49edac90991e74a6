// Stand-in for android.support.v7.media.MediaRouter (support library mediarouter-v7 28, not served
// by any registry). One router per process holds the default (local) route and the routes that
// route providers publish (publishRoute/unpublishRoute take the place of a MediaRouteProvider's
// descriptor), keeps the selected route and tells registered callbacks about route changes, as
// the library does, on the calling thread.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1 << 0;
    public static final int CALLBACK_FLAG_UNFILTERED_EVENTS = 1 << 1;
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;
    public static final int CALLBACK_FLAG_FORCE_DISCOVERY = 1 << 3;

    private static MediaRouter sInstance;

    private final List<RouteInfo> mRoutes = new CopyOnWriteArrayList<>();
    private final List<CallbackRecord> mCallbackRecords = new CopyOnWriteArrayList<>();
    private final RouteInfo mDefaultRoute;
    private RouteInfo mSelectedRoute;

    private MediaRouter() {
        mDefaultRoute = new RouteInfo(this, "DEFAULT_ROUTE", "Phone", null, new Bundle(),
                Collections.<String>emptyList());
        mRoutes.add(mDefaultRoute);
        mSelectedRoute = mDefaultRoute;
    }

    public static synchronized MediaRouter getInstance(Context context) {
        // The library's getInstance also throws IllegalStateException when it is called off the
        // main thread. This stub accepts any thread.
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        if (sInstance == null) {
            sInstance = new MediaRouter();
        }
        return sInstance;
    }

    public List<RouteInfo> getRoutes() {
        return new ArrayList<>(mRoutes);
    }

    public RouteInfo getDefaultRoute() {
        return mDefaultRoute;
    }

    public RouteInfo getSelectedRoute() {
        return mSelectedRoute;
    }

    public void addCallback(MediaRouteSelector selector, Callback callback) {
        addCallback(selector, callback, 0);
    }

    /** Adding a callback that is already registered updates its selector and flags. */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (selector == null || callback == null) {
            throw new IllegalArgumentException("selector and callback must not be null");
        }
        CallbackRecord record = findRecord(callback);
        if (record == null) {
            mCallbackRecords.add(new CallbackRecord(callback, selector, flags));
        } else {
            // The stub replaces the selector of an already-registered callback. The library
            // instead merges the new selector's categories into the old one, so events the old
            // selector matched keep arriving.
            record.mSelector = selector;
            record.mFlags |= flags;
        }
    }

    public void removeCallback(Callback callback) {
        CallbackRecord record = findRecord(callback);
        if (record != null) {
            mCallbackRecords.remove(record);
        }
    }

    public void selectRoute(RouteInfo route) {
        if (route == null) {
            throw new IllegalArgumentException("route must not be null");
        }
        if (route == mSelectedRoute || !mRoutes.contains(route)) {
            return;
        }
        RouteInfo old = mSelectedRoute;
        mSelectedRoute = route;
        for (CallbackRecord record : mCallbackRecords) {
            if (record.filter(old)) {
                record.mCallback.onRouteUnselected(this, old);
            }
        }
        for (CallbackRecord record : mCallbackRecords) {
            if (record.filter(route)) {
                record.mCallback.onRouteSelected(this, route);
            }
        }
    }

    /**
     * Adds the route a provider publishes, or updates the route with that id. Returns the route.
     */
    public RouteInfo publishRoute(String id, String name, String description, Bundle extras,
                                  Collection<String> controlCategories) {
        RouteInfo route = findRoute(id);
        if (route == null) {
            route = new RouteInfo(this, id, name, description, extras, controlCategories);
            mRoutes.add(route);
            for (CallbackRecord record : mCallbackRecords) {
                if (record.filter(route)) {
                    record.mCallback.onRouteAdded(this, route);
                }
            }
        } else if (route.update(name, description, extras, controlCategories)) {
            for (CallbackRecord record : mCallbackRecords) {
                if (record.filter(route)) {
                    record.mCallback.onRouteChanged(this, route);
                }
            }
        }
        return route;
    }

    /** Removes a provider's route; a removed selected route gives way to the default route. */
    public void unpublishRoute(String id) {
        RouteInfo route = findRoute(id);
        if (route == null || route == mDefaultRoute) {
            return;
        }
        if (route == mSelectedRoute) {
            selectRoute(mDefaultRoute);
        }
        mRoutes.remove(route);
        for (CallbackRecord record : mCallbackRecords) {
            if (record.filter(route)) {
                record.mCallback.onRouteRemoved(this, route);
            }
        }
    }

    private RouteInfo findRoute(String id) {
        for (RouteInfo route : mRoutes) {
            if (route.mId.equals(id)) {
                return route;
            }
        }
        return null;
    }

    private CallbackRecord findRecord(Callback callback) {
        for (CallbackRecord record : mCallbackRecords) {
            if (record.mCallback == callback) {
                return record;
            }
        }
        return null;
    }

    private static final class CallbackRecord {
        final Callback mCallback;
        MediaRouteSelector mSelector;
        int mFlags;

        CallbackRecord(Callback callback, MediaRouteSelector selector, int flags) {
            mCallback = callback;
            mSelector = selector;
            mFlags = flags;
        }

        boolean filter(RouteInfo route) {
            return (mFlags & CALLBACK_FLAG_UNFILTERED_EVENTS) != 0 || route.matchesSelector(mSelector);
        }
    }

    public static class RouteInfo {
        private final MediaRouter mRouter;
        private final String mId;
        private String mName;
        private String mDescription;
        private Bundle mExtras;
        private List<String> mControlCategories;

        RouteInfo(MediaRouter router, String id, String name, String description, Bundle extras,
                  Collection<String> controlCategories) {
            mRouter = router;
            mId = id;
            update(name, description, extras, controlCategories);
        }

        boolean update(String name, String description, Bundle extras,
                       Collection<String> controlCategories) {
            List<String> categories = new ArrayList<>(controlCategories);
            boolean changed = !equal(mName, name) || !equal(mDescription, description)
                    || !categories.equals(mControlCategories);
            mName = name;
            mDescription = description;
            mExtras = extras;
            mControlCategories = categories;
            return changed;
        }

        private static boolean equal(Object a, Object b) {
            return a == null ? b == null : a.equals(b);
        }

        public String getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        public String getDescription() {
            return mDescription;
        }

        public Bundle getExtras() {
            return mExtras;
        }

        /**
         * The library's RouteInfo exposes IntentFilters through getControlFilters. This stub keeps
         * plain category strings and returns them here instead.
         */
        public List<String> getControlCategories() {
            return Collections.unmodifiableList(mControlCategories);
        }

        public boolean supportsControlCategory(String category) {
            return mControlCategories.contains(category);
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            return selector.matchesControlFilters(mControlCategories);
        }

        public boolean isDefault() {
            return this == mRouter.mDefaultRoute;
        }

        public boolean isSelected() {
            return this == mRouter.mSelectedRoute;
        }

        public void select() {
            mRouter.selectRoute(this);
        }

        @Override
        public String toString() {
            return "MediaRouter.RouteInfo{ uniqueId=" + mId + ", name=" + mName
                    + ", description=" + mDescription + " }";
        }
    }

    public abstract static class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }
    }
}
