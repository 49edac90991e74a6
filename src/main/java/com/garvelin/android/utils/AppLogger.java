/*
 * Routes logging, analytics and crash reports from shared utility code to a host-supplied
 * AppDelegate held in one static field. The host calls setApp first, then initialize, which needs
 * the delegate's Application to set up configuration and the URL cache. reportException, log and
 * trackEvent skip the delegate while it is null. initialize, getResources2, trackEventWithParams
 * and getUserAgent dereference it directly and throw NullPointerException before setApp.
 */
package com.garvelin.android.utils;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.util.Log;

import com.garvelin.android.utils.db.UrlCache;

import java.util.Map;
import java.util.concurrent.Executor;

public class AppLogger {
    /**
     * Contract the host app implements; the static methods below forward to one instance of it,
     * and other classes reach the rest of it through getApp.
     */
    public interface AppDelegate {
        Application getApplication();

        void registerActivity(Activity activity);

        void logMessage(String message);

        void trackEvent(String category, String eventType, String action);

        void trackEventWithParams(String eventName, Map<String, Number> attributes);

        void reportException(Throwable exe);

        String getPreference(String name);

        void setUserProperties(String property, Map<String, String> values);

        boolean isDebugBuild();

        String getConfig(String property);

        Executor getExecutor();

        String getVersionName();

        String getAppName();

        long getBuildTime();

        String getInstallSource();

        String getUserAgent();

        boolean isFirstRun();

        String getAppDeviceId();

        String getResourceString(String name);

        void showFaq(Activity activity);

        /** The address of the subtitle now given to the device, or null. */
        String getSubtitle();

        /** The CaptionInfo.sec header value for a subtitle address. */
        String getCaptionInfo(String subtitleUrl);

        /** The path of the subtitle now playing, or null. */
        String getCurrentSubtitle();

        /** The servlet path that serves the given subtitle. */
        String getSubtitleServletPath(String subtitlePath);

        String getSupportEmail();
    }

    private static final String tag = AppLogger.class.getSimpleName();
    /**
     * Shared by every caller in the process; null until setApp, and replaced wholesale by any
     * later setApp call.
     */
    private static AppDelegate app;

    private AppLogger() {
    }

    public static void setApp(AppDelegate app) {
        AppLogger.app = app;
    }

    /**
     * Runs AppConfig.init before the two calls that read app.getApplication(), so setApp must come
     * first.
     */
    public static void initialize() {
        AppConfig.init();
        UiUtils.isTablet(app.getApplication());
        UrlCache.init(app.getApplication());
    }

    public static AppDelegate getApp() {
        return app;
    }

    public static void reportException(final Throwable throwable) {
        if (app != null) {
            app.reportException(throwable);
        }
    }

    public static void log(String msg) {
        // Written to logcat even when no delegate is set, so messages logged before setApp still
        // appear there.
        Log.i(tag, "Logging: " + msg);
        if (app != null) {
            app.logMessage(msg);
        }
    }


    public static Resources getResources2() {
        return getApp().getApplication().getResources();
    }

    public static void trackEvent(String category, String eventType, String action) {
        if (app != null) {
            app.trackEvent(category, eventType, action);
        }
    }

    public static void trackEventWithParams(String eventName, Map<String, Number> attribs) {
        getApp().trackEventWithParams(eventName, attribs);
    }

    public static String getUserAgent() {
        return app.getUserAgent();
    }
}
