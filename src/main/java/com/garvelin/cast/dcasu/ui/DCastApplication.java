/*
 * Sets up the app's background services at start-up and answers the callbacks of the cast helper
 * library. At start-up, onCreate fixes a persistent random user id and loads settings. It then
 * starts ad and crash-report setup through AdConfig, installs the SpongyCastle provider, restores
 * or creates the local encryption key, and launches the embedded Jetty proxy on a worker thread.
 * Most CastPlayerListener overrides pass through to AppSettings, SubtitleServlet, ProxyServlet or
 * the purchase helper, or return fixed values. handleIntent turns an incoming intent into an
 * address plus request headers registered with ProxyServlet, then hands it to PlaybackManager on
 * the shared executor.
 */
package com.garvelin.cast.dcasu.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.SubtitleInfo;
import com.connectsdk.service.capability.MediaPlayer;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.stetho.Stetho;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.garvelin.ads.core.AdConfig;
import com.garvelin.ads.core.AdInitListener;
import com.garvelin.android.utils.AppConfig;
import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.DialogUtils;
import com.garvelin.android.utils.HashUtils;
import com.garvelin.android.utils.NetworkUtils;
import com.garvelin.android.utils.UiUtils;
import com.garvelin.android.utils.crypto.CryptoUtils;
import com.garvelin.android.utils.hls.HlsServlet;
import com.garvelin.android.utils.proxy.ProxyServer;
import com.garvelin.android.utils.proxy.ProxyServlet;
import com.garvelin.android.utils.proxy.UrlIds;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.database.AppDatabase;
import com.garvelin.cast.dcasu.playback.ApiKeys;
import com.garvelin.cast.dcasu.playback.AppSettings;
import com.garvelin.cast.dcasu.playback.AppSettings2;
import com.garvelin.cast.dcasu.playback.MovieDbHelper;
import com.garvelin.cast.dcasu.playback.PlaybackManager;
import com.garvelin.cast.dcasu.playback.PurchaseManager;
import com.garvelin.cast.dcasu.server.MediaEntry;
import com.garvelin.cast.dcasu.server.Server2;
import com.garvelin.cast.dcasu.server.ServerException;
import com.garvelin.cast.dcasu.server.ServerRegistry;
import com.garvelin.cast.dcasu.c.local.LocalFileServer;
import com.garvelin.cast.dcasu.c.media.MediaServer;
import com.garvelin.cast.dcasu.servlet.FileStreamServlet;
import com.garvelin.cast.dcasu.servlet.ProxyUrlBuilder;
import com.garvelin.cast.dcasu.servlet.ThumbnailServlet;
import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager;
import com.garvelin.cast.util.connectsdkhelper.control.subtitle.SubtitleServlet;
import com.garvelin.cast.util.connectsdkhelper.control.subtitle.NamedPosition;
import com.garvelin.cast.util.connectsdkhelper.ui.CastPlayerListener;
import com.mopub.common.MoPub;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubConversionTracker;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.LoggerFactory;
import org.slf4j.impl.HandroidLoggerAdapter;
import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Process-wide application object; static members hold state shared by every caller, and instance
 * members rely on onCreate having run.
 */
public class DCastApplication extends MultiDexApplication implements CastPlayerListener {
    private static final TimeUnit timeUnit = TimeUnit.SECONDS;
    private static final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();
    private static final String logTag = DCastApplication.class.getName();
    /**
     * Cached pool shared by startServers, handleIntent, getExecutor and getExecutor2, so server
     * start-up and playback requests run on the same pool.
     */
    public static ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Stays false until onCreate copies AppConfig.isDebug() into it, so isDebugBuild2 and the
     * debug-only logging read false before that.
     */
    private static boolean debugEnabled = false;
    /**
     * Cleared and refilled by handleIntent; getTracks returns this same list, not a copy.
     */
    private final List<NamedPosition> webPageTracks = new ArrayList<>();
    private static Picasso picasso = null;
    /**
     * Filled lazily by getDecodedKey; stays null after a decoding failure, so the next call tries
     * again.
     */
    private static String cachedKey = null;
    /**
     * One tracker per TrackerId, created on first request in the synchronized getTracker.
     */
    HashMap<TrackerId, Tracker> trackers = new HashMap<>();
    private String storedId = null;
    /**
     * Filled lazily by getMimeType and kept for the life of the process once a decode succeeds.
     */
    private String cachedToken = null;

    /**
     * Null until onCreate creates it; getIapErrorMessage and showDialog test for null before using
     * it.
     */
    private PurchaseManager iapHelper = null;

    /**
     * Registers this object with AppLogger at construction, before onCreate, so AppLogger.getApp()
     * in initAdsSdk already returns this instance.
     */
    public DCastApplication() {
        AppLogger.setApp(this);
    }

    /**
     * Unlike the instance method isDebugBuild, which returns false, this returns the flag set from
     * AppConfig.isDebug() in onCreate.
     */
    public static boolean isDebugBuild2() {
        return debugEnabled;
    }

    private String userId = null;

    /**
     * Static route to the same pool that getExecutor returns.
     */
    public static Executor getExecutor2() {
        return executor;
    }

    /**
     * Exceptions are dropped unless Fabric.isInitialized() returns true.
     */
    public static void reportException2(Throwable e) {
        if (Fabric.isInitialized()) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Reads the boolean under "servercast.uhp" from the AppSettings2 preferences.
     * isServerCastEnabledNow wraps it, and through that so do isPremium, isFullscreen and
     * isPlaying, the last two inverted.
     */
    public static boolean isServerCastEnabled(Context context) {
        if (AppConfig.isDebug()) {
        }
        SharedPreferences settings = AppSettings2.getPrefs(context);
        // Defaults to false when the key has never been written.
        boolean serverCast = settings.getBoolean("servercast.uhp", false);

        return serverCast;
    }

    public static boolean isAdsDisabled() {
        return false;
    }

    /**
     * Wraps the message in a new Exception so it follows the same Crashlytics path as a thrown
     * error; the stack trace is that of this call.
     */
    public static void reportError(String message) {
        reportException2(new Exception(message));
    }

    /**
     * For failures the caller rethrows (the servlets' address building): logged and reported.
     */
    public static void handleError(Throwable e) {
        Log.e(logTag, "Error", e);
        reportException2(e);
    }

    /**
     * For failures the caller recovers from: logged as a warning and reported.
     */
    public static void logException(Throwable e) {
        Log.w(logTag, "Exception", e);
        reportException2(e);
    }

    /**
     * Sixteen random characters from HashUtils; onCreate calls this only when no id is stored yet,
     * then saves it under "sc.uid".
     */
    private static String generateUserId() {
        return HashUtils.randomString(16);
    }

    /**
     * Decodes a fixed encoded string with HashUtils.decode on first use and caches the trimmed
     * result. If decoding throws, it logs and returns null. initAds and getMediaSubtitle both read
     * this value.
     */
    public static String getDecodedKey() {
        if (cachedKey == null) {
            try {
                String gamiEnc = "Y2NlMTUzZmIyODM0NDhhZThhMGYyMjZkY2U0YThiODkK";
                cachedKey = HashUtils.decode(gamiEnc).trim();
            } catch (UnsupportedEncodingException e) {
                Log.e(logTag, "Unable to decode value ", e);
            }
        }
        return cachedKey;
    }

    /**
     * Maps an address on the proxy's LAN base to the playback address of the server file it names.
     * It reads the fileID and serverID query parameters, decodes the file id through
     * FileStreamServlet, finds the server and file, and returns the file's playback URL. It
     * returns null for addresses on another base, a missing parameter, a file that is not a video,
     * and a ServerException or IOException, and it reports the last two.
     */
    @Override
    public String resolveString(String url) {
        // The url must be non-null, since startsWith is called on it directly.
        if (url.startsWith(ProxyServer.getLanUrl())) {
            Uri uri = Uri.parse(url);
            String fileID = uri.getQueryParameter("fileID");
            String serverID = uri.getQueryParameter("serverID");
            try {
                fileID = FileStreamServlet.decodeFileId(fileID);
                // Both ids must be present after decoding; otherwise the pair is logged and
                // reported and the method falls through to null.
                if (serverID != null && fileID != null) {
                    Server2 server = FileStreamServlet.findServer(serverID);
                    try {
                        MediaEntry serverFile = server.getFileByPath(fileID);
                        if (serverFile.isVideo()) {
                            return serverFile.getPlaybackUrl();
                        }
                    } catch (ServerException e) {
                        Log.w(logTag, e);
                        AppLogger.reportException(e);
                    }
                } else {
                    Log.w(logTag, "something is null File id " + fileID + " and server " + serverID);
                    AppLogger.reportException(new Exception("something is null File id " + fileID + " and server " + serverID));
                }
            } catch (IOException e) {
                AppLogger.reportException(e);
                Log.w(logTag, e);
            }
        }
        return null;
    }

    /**
     * Returns the open-playback-control setting.
     */
    @Override
    public boolean isReady() {
        return AppSettings.isOpenPlaybackControl();
    }

    /**
     * Looks up the id UrlIds holds for the address. An address UrlIds does not know comes back
     * unchanged, and resolveUrlRecursive relies on that to stop.
     */
    public static String normalizeUrl(String address) {
        String url = UrlIds.getIdFromAddress(address);
        if (url == null) {
            url = address;
        }
        return url;
    }

    /**
     * Unwraps proxy addresses in the given value through resolveUrlRecursive; null passes through
     * as null.
     */
    @Override
    public
    @Nullable
    String sanitizeTitle(@Nullable String url) {
        return resolveUrlRecursive(url);
    }

    /**
     * Returns the use-SRT-Windows-1252 setting.
     */
    @Override
    public boolean isActive() {
        return AppSettings.isUseSrtW1252();
    }

    @Override
    public void clearState() {

    }

    /**
     * Peels layers of local proxy wrapping from an address. Each pass maps an address that starts
     * with the proxy prefix or the HLS segment prefix through normalizeUrl, and recurses while the
     * pass changes anything. For an HLS-prefixed address that wraps a proxy address that wraps an
     * origin address, the first two passes unwrap one layer each. The third leaves the origin
     * unchanged and returns it.
     */
    public
    @Nullable
    static String resolveUrlRecursive(@Nullable String url) {
        String newURL;
        if (url == null) {
            newURL = null;
        } else {
            newURL = url;
            if (url.startsWith(ProxyUrlBuilder.getCookieManager())) {
                newURL = normalizeUrl(url);
            }
            // Both checks test the original url and compute the same normalizeUrl(url), so an
            // address matching both prefixes is unwrapped once per pass.
            if (url.startsWith(HlsServlet.getTsPrefix())) {
                newURL = normalizeUrl(url);
            }
            // Recursion ends on the first pass that returns its input; normalizeUrl falls back to
            // its input, so it cannot produce null here.
            if (!url.equals(newURL)) {
                newURL = resolveUrlRecursive(newURL);
            }
        }
        return newURL;
    }

    /**
     * Adds a breadcrumb to the crash log only after Fabric has been started by initAdsSdk.
     */
    @Override
    public void logMessage(String msg) {
        if (Fabric.isInitialized()) {
            Crashlytics.log(msg);
        }
    }

    /**
     * MultiDexApplication's attachBaseContext installs the secondary dex files, so the super call
     * must stay.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * Start-up order matters: the user id and settings come first because initAds and initAdsSdk
     * read them. The debug flag is set before the Stetho check that depends on it. The database is
     * initialised before the servers and the registry are started.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(logTag, "Starting Server Cast");
        AppLogger.initialize();
        // Keeps the slf4j Android adapter from forwarding its log lines to Crashlytics.
        HandroidLoggerAdapter.LOG_TO_CRASHLYTICS = false;
        // The id persists across launches under "sc.uid"; only the first launch generates and
        // stores one.
        String userID = AppSettings2.getPrefs(DCastApplication.this).getString("sc.uid", null);
        if (userID == null) {
            userID = generateUserId();
            AppSettings2.putString(this, "sc.uid", userID);
        }
        // Must be set before initAds, which passes it to AdConfig, and before initAdsSdk sets it
        // as the Crashlytics user id.
        userId = userID;
        // Loaded before initAds, whose start-up reads the error-reporting setting.
        AppSettings.loadSettings(this);
        // The listener sends AdConfig's initAdsSdk callback back into this class's initAdsSdk.
        // That method uses the userId field rather than the id the callback supplies.
        initAds(DCastApplication.this, new AdInitListener() {
            @Override
            public void onInitialized() {
            }

            @Override
            public void initAdsSdk(Context context, String userUniqueID, String oneAdUnitID, AdInitListener analyticsAndAdsInitializedListener, Boolean gdprApplies) {
                DCastApplication.this.initAdsSdk(context, oneAdUnitID, analyticsAndAdsInitializedListener, gdprApplies);
            }

            @Override
            public String getPrivacyPolicyUrl() {
                return "http://app.example/privacypolicy";
            }

            @Override
            public void savePrivacyConsent(Context context, boolean allowErrorReporting, boolean allowDomainReporting, boolean allowPersonalizedAds) {
                // Consent choices from the ad library's dialog are stored through AppSettings, and
                // later calls to isErrorReportingDisabled and isDisablePersonalizedAds read them.
                AppSettings.savePrivacyConsent(context, allowErrorReporting, allowDomainReporting, allowPersonalizedAds);
            }

            @Override
            public void onSdkReady() {
                //Do nothing
            }
        });
        // Inserts SpongyCastle at position 1 so it is preferred for the algorithms it supplies;
        // any failure is logged and reported, and start-up continues.
        try {
            //Add bouncy castle as a security provider
            Security.insertProviderAt(new org.spongycastle.jce.provider.BouncyCastleProvider(), 1);
        }
        catch (Throwable e) {
            Log.w(logTag, "Unable to configure bouncy castle", e);
            reportException(e);
        }
        // Depends on the settings loaded above, since it checks the capture-logs setting.
        initCrashReporting();
        debugEnabled = AppConfig.isDebug();
        // Runs before the purchase helper and the servers are created, and shows a toast if no key
        // could be set.
        initServerKeys();

        iapHelper = new PurchaseManager(this);

        // Stetho's dump and WebKit inspector are only set up in debug builds.
        if (debugEnabled) {
            Stetho.initialize(
                    Stetho.newInitializerBuilder(this)
                            .enableDumpapp(Stetho.defaultDumperPluginsProvider(this))
                            .enableWebKitInspector(Stetho.defaultInspectorModulesProvider(this))
                            .build());
        }

        AppDatabase.init(getApplicationContext());

        // Returns at once; the Jetty server itself is started on the executor.
        startServers();

        // Movie database set-up runs off the main thread; any Throwable is logged and reported
        // instead of crashing start-up.
        Thread movieDB = new Thread() {
            public void run() {
                try {
                    MovieDbHelper.init();
                }
                catch (Throwable ex) {
                    Log.w(logTag, "Error init movie db", ex);
                    reportException(ex);
                }
            }
        };
        // As a daemon thread it does not keep the process alive on its own.
        movieDB.setDaemon(true);
        movieDB.start();
        ServerRegistry.initialize(this);
        // Registers a PlayerStatusListener to receive cast session updates.
        CastSessionManager.getInstance(this).addConsumer(new PlayerStatusListener());
        // Refreshes the cached device IP address.
        NetworkUtils.refreshIpAddress();
    }

    /**
     * Needs userId to be set already; it passes the id and the decoded key to AdConfig.initialize,
     * which calls back into the listener given here.
     */
    protected void initAds(final Context context, AdInitListener oneAdInitializedListener) {
        AdConfig.initialize(context, userId, DCastApplication.getDecodedKey(), true, oneAdInitializedListener, 0);
    }

    /**
     * Runs as AdConfig's callback. When reporting is allowed, it records an app open, starts
     * Crashlytics and sends the privacy flags. It then prepares the global tracker, applies ad
     * personalisation and starts the ad network. The ad network's completion callback sets the
     * consent and marks AdConfig as initialised.
     */
    protected void initAdsSdk(final Context context, String oneAdUnitID,
                              final AdInitListener analyticsAndAdsInitializedListener, final Boolean gdprApplies) {
        // A failure in conversion tracking is only logged and does not stop the rest of the
        // set-up.
        if (!AppSettings.isErrorReportingDisabled()) {
            try {
                MoPubConversionTracker tracker = new MoPubConversionTracker(this);
                tracker.reportAppOpen(true);
            } catch (Throwable e) {
                Log.w(logTag, "Error tracking conversion", e);
            }
        }
        // Both flags are read once and captured for the asynchronous callback below.
        final boolean disableReporting = AppSettings.isErrorReportingDisabled();
        final boolean disablePersonalizedAds = AppSettings.isDisablePersonalizedAds();
        // This is the only place in this class that starts Fabric. Every reporting method here
        // checks Fabric.isInitialized(), so while reporting is disabled they send nothing.
        if (!AppSettings.isErrorReportingDisabled()) {
            Fabric.with(this, new Crashlytics());
            if (userId != null) {
                Crashlytics.setUserIdentifier(userId);
            }
            Locale locale = Locale.getDefault();
            if (locale != null) {
                Crashlytics.setString("Locale", locale.getDisplayLanguage());
            }
            // The three-state gdprApplies value is written as "null", "true" or "false".
            Crashlytics.setString("gdprApplies", gdprApplies == null ? "null" : (gdprApplies ? "true" : "false"));
            Crashlytics.setBool("disableReporting", disableReporting);
            // The attribute named personalizedAds holds the disable flag, so true here means
            // personalised ads are turned off.
            Crashlytics.setBool("personalizedAds", disablePersonalizedAds);

            java.util.HashMap<String, String> gdprEvent = new java.util.HashMap<>();
            gdprEvent.put("gdprApplies", gdprApplies == null ? "null" : String.valueOf(gdprApplies));
            gdprEvent.put("disableReporting", String.valueOf(disableReporting));
            gdprEvent.put("personalizedAds", String.valueOf(disablePersonalizedAds));
            // Goes through this class's setUserProperties, which logs an Answers custom event
            // named GDPR_flags.
            AppLogger.getApp().setUserProperties("GDPR_flags", gdprEvent);
            // The extra event is only sent when gdprApplies is TRUE; null and false skip it.
            if (gdprApplies != null && gdprApplies) {
                java.util.HashMap<String, String> gdprEventForEU = new java.util.HashMap<>();
                gdprEventForEU.put("disableReporting", String.valueOf(disableReporting));
                gdprEventForEU.put("personalizedAds", String.valueOf(disablePersonalizedAds));
                AppLogger.getApp().setUserProperties("GDPR_EU", gdprEventForEU);
            }
        }
        // Creates the global tracker even when reporting is disabled.
        getTracker(TrackerId.GLOBAL_TRACKER);
        AdConfig.setPersonalization(context, disablePersonalizedAds, gdprApplies);

        // When the ad network is ready, consent is revoked or granted to match the personalisation
        // setting. AdConfig is then marked initialised and notified, and onSdkReady is called.
        AdConfig.initAdsNetwork(context, oneAdUnitID, new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                PersonalInfoManager mPersonalInfoManager = MoPub.getPersonalInformationManager();
                if (disablePersonalizedAds) {
                    mPersonalInfoManager.revokeConsent();
                } else {
                    mPersonalInfoManager.grantConsent();
                }
                AdConfig.initialized = true;
                AdConfig.notifyInitialized(context);
                analyticsAndAdsInitializedListener.onSdkReady();
            }
        });
        // Set before the asynchronous callback runs, so AdConfig.started can be true while
        // AdConfig.initialized is still false.
        AdConfig.started = true;
        if (analyticsAndAdsInitializedListener != null) {
            analyticsAndAdsInitializedListener.onInitialized();
        }
    }

    /**
     * Calls AppConfig.initialize only when the capture-logs setting is on; the settings must be
     * loaded first.
     */
    protected void initCrashReporting() {
        if(AppSettings.isCaptureLogs()){
            AppConfig.initialize(this);
        }
    }

    public void startServers() {
        LoggerFactory.getLogger("test");
        new MimeTypes();
        final Map<String, ServletHolder> servlets = new HashMap<>();
        // This mapping is added on the calling thread, and the rest inside the task. Handing the
        // task to the executor makes this earlier put visible to the worker thread.
        servlets.put("/gen/*", new ServletHolder(new FileStreamServlet()));

        executor.execute(new Runnable() {
            @Override
            public void run() {
                servlets.put("/thumbnail/*", new ServletHolder(new ThumbnailServlet()));
                servlets.put("/proxy/*", new ServletHolder(new ProxyUrlBuilder()));
                servlets.put("/subtitle/*", new ServletHolder(new SubtitleServlet()));
                servlets.put("/m3u8tots/*", new ServletHolder(new HlsServlet()));
                // Fixed base port for the proxy server, set before start.
                ProxyServer.setBasePort(31643);

                final HashMap<String, FilterHolder> filters = new HashMap<>();

                // Starts Jetty with the five servlet mappings and an empty filter map, off the
                // main thread.
                ProxyServer.start(servlets, filters);
            }
        });
    }

    /**
     * Creates or restores the local AES-style key and IV kept in ApiKeys. When "server_id_sk" is
     * missing or empty, it generates a key and an IV, stores each with commit and assigns both to
     * ApiKeys. Otherwise it decodes both from preferences. A toast appears if ApiKeys.secretKey
     * ends up null.
     */
    private void initServerKeys() {
        // Creates new local device encryption key and IV for local device

        if (!AppSettings2.getPrefs(this).contains("server_id_sk")
           || TextUtils.isEmpty(AppSettings2.getPrefs(this).getString("server_id_sk", null))) {

            try {
                SecretKey key = CryptoUtils.generateKey();
                String keyStr = CryptoUtils.encodeKey(key);

                // commit writes the preference synchronously, so the key is on disk before it is
                // assigned to ApiKeys.
                AppSettings2.getEditor(this).putString("server_id_sk", keyStr).commit();
                ApiKeys.secretKey = key;

                byte iv[] = CryptoUtils.generateIv();
                AppSettings2.getEditor(this).putString("server_id_vect", CryptoUtils.encodeBytes(iv)).commit();
                ApiKeys.keyBytes = iv;

            } catch (GeneralSecurityException e) {

                // After a GeneralSecurityException nothing is stored, so the next launch takes
                // this branch again.
                Log.w(logTag, "Error generating keys ", e);
                reportException(e);
            }
        }
        else {
            // Restore keys

            String keyStr = AppSettings2.getPrefs(this).getString("server_id_sk", null);
            ApiKeys.secretKey = CryptoUtils.decodeKey(keyStr);

            String ivStr = AppSettings2.getPrefs(this).getString("server_id_vect", null);
            ApiKeys.keyBytes = CryptoUtils.decodeBytes(ivStr);
        }

        // Reached on both paths, so the toast also shows when a stored key decodes to null.
        if (ApiKeys.secretKey == null) {

            Toast.makeText(this, getString(R.string.serious_error_starting_toast_message), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * No device name is supplied.
     */
    @Override
    public String getDeviceName() {
        return null;
    }

    /**
     * Returning false tells the caller the result was not handled here.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Returns the keep-wake-lock setting.
     */
    @Override
    public boolean hasNext() {
        return AppSettings.isKeepWakeLock();
    }

    @Override
    public boolean hasPrevious() {
        return false;
    }

    /**
     * Returns the forward-skip seconds setting.
     */
    @Override
    public int getCurrentIndex() {
        return AppSettings.getForwardSeconds();
    }

    /**
     * Returns the rewind-skip seconds setting.
     */
    @Override
    public int getTotalCount() {
        return AppSettings.getRewindSeconds();
    }

    /**
     * True when the server-cast preference is off.
     */
    @Override
    public boolean isFullscreen() {
        return !isServerCastEnabledNow();
    }

    /**
     * Decodes one of two fixed encoded strings, chosen by UiUtils.isTablet, and caches the trimmed
     * result. After the first successful call, a later change in isTablet has no effect. A
     * decoding failure is logged and returns null, and the next call tries again.
     */
    @Override
    public String getMimeType() {
        if (cachedToken == null) {
            try {
                cachedToken = HashUtils.decode(UiUtils.isTablet(DCastApplication.this) ? "YWNmNjQyODRiNGE0NDJkZDg4YTNjZDA5OTBlZTVhNDMK" : "MmE1YmYzMjVjZGE3NDc2MTlhZjJhYWZjZGM0ZGEzYWMK").trim();
            }
            catch (UnsupportedEncodingException e) {
                Log.e(logTag, "Unable to decode value ", e);
            }
        }
        return cachedToken;
    }

    /**
     * True when the server-cast preference is off, the same as isFullscreen.
     */
    @Override
    public boolean isPlaying() {
        return !isServerCastEnabledNow();
    }

    /**
     * -1 here and in getPosition signals no value is known.
     */
    @Override
    public long getDuration() {
        return -1;
    }

    @Override
    public long getPosition() {
        return -1;
    }

    @Override
    public void seekTo(long millis) {
    }

    public boolean isServerCastEnabledNow() {
        return isServerCastEnabled(DCastApplication.this);
    }

    /**
     * Premium means the purchase was confirmed (PurchaseManager.savePremiumState).
     */
    public boolean isPremium() {
        // Returns the same preference value as isServerCastEnabled.
        return isServerCastEnabledNow();
    }

    /**
     * Closes the cast session before ending the process. System.exit only runs if the process is
     * still alive after killProcess, or if that call throws.
     */
    public void killApp() {
        CastSessionManager.getInstance(this).onDestroy();
        try {
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Throwable ex) {
            Log.w(logTag, "error killing process", ex);
        }
        System.exit(0);
    }

    /**
     * Forwards to the purchase helper, so this needs onCreate to have created it.
     */
    @Override
    public void addListener(CastPlayerListener.OnCompleteListener listener) {
        iapHelper.addListener(listener);
    }

    @Override
    public void removeListener(CastPlayerListener.OnCompleteListener listener) {
        iapHelper.removeListener(listener);
    }

    /**
     * Instance form of reportException2, used by the callbacks below.
     */
    @Override
    public void reportException(Throwable e) {
        DCastApplication.reportException2(e);
    }

    @Override
    public Application getApplication() {
        return this;
    }

    @Override
    public boolean isDebugBuild() {
        // Returns false regardless of build; isDebugBuild2 holds the real flag.
        return false;
    }

    /**
     * With a purchase helper present this returns its default price string; without one, the
     * generic not-configured message.
     */
    public String getIapErrorMessage() {
        return iapHelper == null ? getString(R.string.in_app_purchases_not_configured_generic_error_message) : iapHelper.getDefaultPrice();
    }

    /**
     * Nothing is sent unless Fabric.isInitialized() returns true. The two sinks are in separate try
     * blocks, so a failure in one does not skip the other.
     */
    @Override
    public void trackEvent(String category, String action, String label) {
        if (Fabric.isInitialized()) {
            try {
                // The app tracker is created on first use by getTracker.
                Tracker t = getTracker(
                        TrackerId.APP_TRACKER);
                t.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .build());
            } catch (Throwable ex) {
                Log.w(logTag, "error sending event ", ex);
                reportException(ex);
            }
            try {
                CustomEvent event = new CustomEvent(category);
                // The label is only added when the action is non-empty. For example, action ""
                // with label "x" logs only the category.
                if (!TextUtils.isEmpty(action)) {
                    event.putCustomAttribute("action", action);
                    if (!TextUtils.isEmpty(label)) {
                        event.putCustomAttribute("label", label);
                    }
                }
                Answers.getInstance().logCustom(event);
            } catch (Throwable ex) {
                Log.w(logTag, "error sending event ", ex);
                reportException(ex);
            }
        }
    }

    @Override
    public String getVersionName() {
        // Returns the same selected subtitle address as getSubtitle.
        return currentSubtitle==null ? null : currentSubtitle.getUrl();
    }

    @Override
    public String getPreference(String originalFileURL) {
        // Delegates to SubtitleServlet.getSubtitleUrl.
        return SubtitleServlet.getSubtitleUrl(originalFileURL);
    }

    @Override
    public String getConfig(String originalFileURL) {
        // Delegates to SubtitleServlet.getSubtitlePath.
        return SubtitleServlet.getSubtitlePath(originalFileURL);
    }

    @Override
    public String getAppDeviceId() {
        return null;
    }

    @Override
    public String getResourceString(String thumbnailAddress) {
        // Returns the cookie that handleIntent stored through ProxyServlet.setCookie2 for this
        // address, if any.
        return ProxyServlet.getCookie2(thumbnailAddress);
    }

    /**
     * The address of the subtitle selected for the current media, or null.
     */
    @Override
    public String getSubtitle() {
        return currentSubtitle == null ? null : currentSubtitle.getUrl();
    }

    @Override
    public String getCurrentSubtitle() {
        // Same value as getSubtitle.
        return getSubtitle();
    }

    /**
     * Devices that ask for captions get the subtitle as served by the app's subtitle servlet.
     */
    @Override
    public String getCaptionInfo(String subtitleUrl) {
        return SubtitleServlet.getSubtitleUrl(subtitleUrl);
    }

    @Override
    public String getSubtitleServletPath(String subtitlePath) {
        // Delegates to SubtitleServlet.getSubtitlePath, the same as getConfig.
        return SubtitleServlet.getSubtitlePath(subtitlePath);
    }

    @Override
    public String getSupportEmail() {
        // Returns the same fixed address as getInstallSource.
        return getInstallSource();
    }

    @Override
    public String getInstallSource() {
        return "support+android@app.example";
    }

    /**
     * Gated on both the reporting setting and Fabric.isInitialized(). Every entry of eventParams is
     * copied as an attribute.
     */
    @Override
    public void trackEventWithParams(String eventName, Map<String, Number> eventParams) {
        if (!AppSettings.isErrorReportingDisabled() && Fabric.isInitialized()) {
            CustomEvent customEvent = new CustomEvent(eventName);
            // eventParams must be non-null; an empty map logs the event with no attributes.
            for (String key : eventParams.keySet()) {
                customEvent.putCustomAttribute(key, eventParams.get(key));
            }
            Answers.getInstance().logCustom(customEvent);
        }
    }

    @Override
    public void setUserProperties(String eventName, Map<String, String> eventParams) {
        // Same gating as trackEventWithParams; initAdsSdk uses this for the GDPR flag events.
        if (!AppSettings.isErrorReportingDisabled() && Fabric.isInitialized()) {
            CustomEvent customEvent = new CustomEvent(eventName);
            for (String key : eventParams.keySet()) {
                customEvent.putCustomAttribute(key, eventParams.get(key));
            }
            Answers.getInstance().logCustom(customEvent);
        }
    }

    @Override
    public Executor getExecutor() {
        // The shared pool on which handleIntent submits playback.
        return executor;
    }

    @Override
    public String getAppName() {
        // Returns the random user id from onCreate, or null before it runs.
        return userId;
    }

    @Override
    public long getBuildTime() {
        // No build time is supplied.
        return 0;
    }

    /**
     * No user agent is supplied.
     */
    @Override
    public String getUserAgent() {
        return null;
    }

    @Override
    public void showDialog(Activity playingActivity, String source, DialogInterface.OnDismissListener onDismissListener) {
        // Starts the purchase flow tagged with source when the helper exists; otherwise shows the
        // not-configured error dialog.
        if (iapHelper != null) {
            iapHelper.startPurchase(playingActivity, source);
        }
        else {
            DialogUtils.showErrorDialogRes(playingActivity, R.string.in_app_purchases_not_configured_dialog_title,  R.string.in_app_purchases_not_configured_dialog_message);
        }
    }

    /**
     * Synchronized so concurrent callers get the one cached tracker per id. APP_TRACKER uses the
     * property_id string and GLOBAL_TRACKER the global tracker XML. Any other id, including null,
     * which HashMap accepts as a key, gets the ecommerce XML. Advertising-id collection is enabled
     * on each new tracker.
     */
    public synchronized Tracker getTracker(TrackerId trackerId) {
        if (!trackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;
            if (trackerId == TrackerId.APP_TRACKER) {
                t = analytics.newTracker(getString(R.string.property_id));
            }
            else if (trackerId == TrackerId.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            }
            else {
                t = analytics.newTracker(R.xml.ecommerce_tracker);
            }
            t.enableAdvertisingIdCollection(true);
            trackers.put(trackerId, t);
        }
        return trackers.get(trackerId);
    }

    @Override
    public void onMediaReady(MediaPlayer player, MediaInfo info) {
        try {
            // Sends a "video_casted" event with the player's simple class name as the action;
            // failures are reported and logged only in debug builds.
            trackEvent("video_casted", player.getClass().getSimpleName(), null);
        } catch (Throwable ex) {
            if (debugEnabled) {
                Log.w(logTag, "error setting metric for " + player, ex);
            }
            reportException(ex);
        }
    }

    public void onFileCasted(MediaEntry file) {
        try {
            // The label is "no_server" without a server and otherwise the protocol manager's name.
            // LocalFileServer and MediaServer instances are relabelled instead; for example, a
            // MediaServer file is sent as "LocalMediaServer".
            Server2 server = file.getServer();
            String serverName;
            if (server == null) {
                serverName = "no_server";
            } else {
                serverName = server.getProtocolManager().getName();
            }
            if (server != null && server instanceof LocalFileServer) {
                serverName = "LocalExplorerServer";
            } else if (server != null && server instanceof MediaServer) {
                serverName = "LocalMediaServer";
            }
            trackEvent("file_casted", serverName, null);
        } catch (Throwable ex) {
            if (debugEnabled) {
                Log.w(logTag, "error setting metric for " + file, ex);
            }
            reportException(ex);
        }
    }

    /**
     * True only when a cast session is playing and the current media address starts with the proxy
     * server address. Each call logs the result at warning level.
     */
    @Override
    public boolean isMuted() {
        boolean serving = false;
        if (CastSessionManager.getInstance(DCastApplication.this).isPlaying()) {
            MediaInfo currentMediaInfo = CastSessionManager.getInstance(DCastApplication.this).getMediaInfo();
            String server = ProxyServer.getServerUrl();
            if (currentMediaInfo != null && currentMediaInfo.getUrl() != null && server != null) {
                serving = currentMediaInfo.getUrl().startsWith(server);
            }
        }
        Log.w(logTag, "Serving content: " + serving);
        return serving;
    }

    /**
     * Same test as isMuted, except that for a ServerFileMediaInfo served by the proxy the result
     * is true only when the file is not a video. Other proxied media stays true, and a proxied
     * video file gives false.
     */
    @Override
    public boolean isSeekable() {
        boolean serving = false;
        CastSessionManager mediaHelper = CastSessionManager.getInstance(DCastApplication.this);
        if (mediaHelper.isPlaying()) {
            MediaInfo currentMediaInfo = mediaHelper.getMediaInfo();
            String server = ProxyServer.getServerUrl();
            if (currentMediaInfo != null && currentMediaInfo.getUrl() != null && server != null) {
                serving = currentMediaInfo.getUrl().startsWith(server);
                if (serving && currentMediaInfo instanceof PlaybackManager.ServerFileMediaInfo) {
                    if (!((PlaybackManager.ServerFileMediaInfo)currentMediaInfo).getFile().isVideo()) {
                        serving = true;
                    }
                    else {
                        serving = false;
                    }
                }
            }
        }
        Log.w(logTag, "Serving content: " + serving);
        return serving;
    }

    @Override
    public boolean isBuffering() {
        return false;
    }

    @Override
    public boolean isLooping() {
        // Returns the pause-on-incoming-call setting.
        return AppSettings.isPauseOnIncomingCall();
    }

    @Override
    public boolean isShuffling() {
        // Returns the pause-on-answered-call setting.
        return AppSettings.isPauseOnAnsweredCall();
    }

    @Override
    public String getMediaTitle() {
        return "SC";
    }

    @Override
    public String getMediaSubtitle() {
        // Returns the decoded value from getDecodedKey.
        return getDecodedKey();
    }

    /**
     * The subtitle links found beside the played link in the text of the last intent, each with
     * the time it was found.
     */
    @Override
    public List<NamedPosition> getTracks() {
        // The list is live: the next handleIntent that receives a URL clears and refills it.
        return webPageTracks;
    }

    @Override
    public long getTotalSize() {
        return 0;
    }

    @Override
    public Drawable getIcon() {
        return null;
    }

    @Override
    public void showFaq(Activity activity) {
        // Opens the FAQ screen with no playback state.
        FAQActivity.start(activity, null);
    }

    /**
     * Records the screen the user is on in the crash-report log.
     */
    @Override
    public void registerActivity(Activity activity) {
        // Recorded only once Fabric has started, because logMessage checks for it.
        logMessage("Activity " + activity.getClass().getSimpleName());
    }

    /**
     * The app's own downloads use the system proxy like any other request.
     */
    @Override
    public boolean shouldBypassProxy() {
        return false;
    }

    @Override
    public boolean isCastable() {
        return true;
    }

    @Override
    public boolean isRemoteControllable() {
        return true;
    }

    /**
     * Set only by selectSubtitle and read by getSubtitle and getVersionName; clearState leaves it
     * in place.
     */
    private SubtitleInfo currentSubtitle = null;

    @Override
    public void selectSubtitle(SubtitleInfo subtitleInfo) {
        currentSubtitle = subtitleInfo;
    }

    @Override
    public void onBufferingStarted(Activity activity) {
        // Opens the FAQ screen on its buffering entry.
        FAQActivity.start(activity, QuestionItem.PlaybackState.BUFFERING);
    }

    @Override
    public int getVolume() {
        // Returns the count of stale played media from AppDatabase.
        return AppDatabase.countStalePlayedMedia();
    }

    /**
     * Addresses already on the LAN proxy base are returned as they are. Any other address is
     * wrapped by ProxyUrlBuilder.buildProxyUrl, so an address is not wrapped twice.
     */
    @Override
    public String formatName(String url) {
        if (!url.startsWith(ProxyServer.getLanUrl())) {
            return ProxyUrlBuilder.buildProxyUrl(url);
        }
        else {
            return url;
        }
    }

    /**
     * Extracts a playable address and request headers from an intent and queues playback. It
     * returns true once an address is queued, before playback succeeds or fails, and false for a
     * null intent or text with no links.
     */
    public boolean handleIntent(final Intent intent, BaseActivity activity) {
        boolean tryingToPlayFromIntent = false;
        if (intent == null) {
            return tryingToPlayFromIntent;
        }
        Log.v(logTag, "Got a url over intent " + intent.toString() + " with data " + intent.getData() + " and extra " + intent.getExtras());
        // Headers arrive as a flat array of names and values. An odd trailing element is ignored;
        // for example, ["A","1","B"] yields {A=1}.
        final String[] headers = intent.getStringArrayExtra("headers");
        final HashMap<String, String> headersMap = new HashMap<String, String>();
        if (headers != null) {
            // headers come as consecutive name/value pairs
            for (int i = 0; i < headers.length / 2; i++) {
                String header = headers[i * 2].trim();
                String value = headers[i * 2 + 1].trim();
                headersMap.put(header, value);
            }
        }

        // Bundle headers are applied after the array, so a name present in both takes the bundle's
        // value.
        Bundle extra = intent.getBundleExtra("android.media.intent.extra.HTTP_HEADERS");
        if (extra != null) {
            for (String key : extra.keySet()) {
                headersMap.put(key, extra.get(key).toString());
            }
        }
        intent.getType();
        String url = null;
        // The intent data URI takes precedence over shared text.
        if (intent.getData() != null) {
            url = intent.getData().toString();
        } else {
            url = intent.getStringExtra(Intent.EXTRA_TEXT);
        }
        if (url != null) {
            // Cleared whenever an address or text arrives, even if no links are found in it.
            webPageTracks.clear();
            try {
                // Text that parses as a URL is used as it is; only unparseable text is searched
                // for links.
                new URL(url);
            } catch (MalformedURLException e) {
                Log.w(logTag, "Must not be straight url " + url);
                ArrayList<String> list = HashUtils.extractLinks(url);
                if (list.isEmpty()) {
                    Log.i(logTag, "No links on " + url);
                    return tryingToPlayFromIntent;
                }
                // The first extracted link is played; the rest are only checked as subtitle
                // candidates.
                url = list.get(0);
                Log.i(logTag, "Got a url " + url);
                for (String link : list.subList(1, list.size())) {
                    if (link.toLowerCase(Locale.ROOT).matches(".*\\.(srt|vtt|ttml|dfxp)([?#].*)?")) {
                        webPageTracks.add(new NamedPosition(link, System.currentTimeMillis()));
                    }
                }
            }
        }
        boolean proxy = false;
        if (url != null && !headersMap.isEmpty()) {
            Map<String, String> newHeadersMap = new HashMap<>();
            for (String key : headersMap.keySet()) {
                // Only the exact name "Cookie" is stored as a cookie through setCookie2 and left
                // out of the registered headers; "cookie" in lowercase is registered as an
                // ordinary header.
                if (!"Cookie".equals(key)) {
                    newHeadersMap.put(key, headersMap.get(key));
                } else {
                    CookieSyncManager.createInstance(getApplicationContext());
                    ProxyServlet.setCookie2(url, headersMap.get(key));
                }
            }
            ProxyServlet.registerHeaders(url, newHeadersMap);
            proxy = true;
        }
        if (url != null) {
            if (url.contains("|User-Agent=")) {
                int paramStart = url.indexOf("|User-Agent=");
                String extractUA = url.substring(paramStart);
                String[] parts = extractUA.split("=");
                if (parts.length >= 2) {
                    String ua = parts[1].trim();
                    Map<String, String> uaMap = new HashMap<String, String>();
                    uaMap.put("User-Agent", ua);
                    ProxyServlet.registerHeaders(url.substring(0, paramStart), uaMap);
                    proxy = true;
                }
                // The suffix is dropped even when it carries no value.
                url = url.substring(0, paramStart);
            }
            tryingToPlayFromIntent = true;
            final String finalUrl = url;
            final boolean finalProxy = proxy;
            // The Thread object is only used as a Runnable; it runs on the executor's thread and
            // is not started by itself.
            Thread thread = new Thread() {
                public void run() {
                    // The proxy flag tells PlaybackManager whether headers were registered for
                    // this address.
                    PlaybackManager.getInstance().playUrl(activity, finalUrl, finalProxy);
                }
            };
            thread.setDaemon(true);
            getExecutor().execute(thread);
        }

        return tryingToPlayFromIntent;
    }

    @Override
    public boolean isFirstRun() {
        return false;
    }


    /**
     * Keys for getTracker; each id selects its own tracker configuration.
     */
    public enum TrackerId {
        APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER
    }
}
