/*
 * Catalogue of supported receiver kinds. Each kind ties a Connect SDK service class to the
 * discovery provider that finds it, along with a preference key that switches the kind on or off,
 * a default, a label, a description, an icon and the media formats it plays. The constructor folds
 * the formats into a bit mask, which supportsExtension checks through MediaFormat. isEnabled and
 * getEnabledTypes read the cast preferences through the application context and fall back to each
 * kind's default. Only Chromecast is enabled by default.
 */
package com.garvelin.cast.util.connectsdkhelper.control;

import android.content.SharedPreferences;
import android.support.annotation.DrawableRes;

import com.connectsdk.discovery.DiscoveryProvider;
import com.connectsdk.discovery.provider.FireTVDiscoveryProvider;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.discovery.provider.ZeroconfDiscoveryProvider;
import com.connectsdk.service.AirPlayService;
import com.connectsdk.service.DLNAService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.FireTVService;
import com.connectsdk.service.NetcastTVService;
import com.connectsdk.service.RokuService;
import com.connectsdk.service.WebOSTVService;
import com.garvelin.android.utils.AppLogger;
import com.garvelin.cast.util.connectsdkhelper.R;
import com.garvelin.cast.util.connectsdkhelper.castcompanion.CCLDiscoveryProvider;
import com.garvelin.cast.util.connectsdkhelper.castcompanion.CCLService;

import java.util.ArrayList;
import java.util.List;

public enum DeviceType {
    /**
     * Descriptions are looked up in resources when the enum class is first loaded, so
     * AppLogger.getResources2() must already work at that point. DLNA, Roku, WebOSTV and NetCastTV
     * share SSDPDiscoveryProvider.
     */
    Chromecast("Google Cast", AppLogger.getResources2().getString(R.string.google_cast_devices_dialog_description), CCLService.class, CCLDiscoveryProvider.class, "pref_dt_cast", true,
            R.drawable.wvc_devicetype_chromecast, MediaFormat.MP4, MediaFormat.M3U8, MediaFormat.WEBM, MediaFormat.MPD), DLNA("DLNA",  AppLogger.getResources2().getString(R.string.dlna_devices_dialog_description),DLNAService.class, SSDPDiscoveryProvider.class, "pref_dt_dlna", false,R.drawable.wvc_devicetype_dlna,MediaFormat.MP4),
    Roku("Roku", AppLogger.getResources2().getString(R.string.roku_devices_dialog_description), RokuService.class, SSDPDiscoveryProvider.class, "pref_dt_roku", false, R.drawable.wvc_devicetype_roku,MediaFormat.MP4, MediaFormat.M3U8, MediaFormat.MPD),
    FireTV("Fire TV", AppLogger.getResources2().getString(R.string.fire_tv_devices_dialog_description), FireTVService.class,FireTVDiscoveryProvider.class, "pref_dt_fling", false,R.drawable.wvc_devicetype_firetv, MediaFormat.MP4, MediaFormat.M3U8),
    AppleTV("Apple TV", AppLogger.getResources2().getString(R.string.airplay_devices_dialog_description), AirPlayService.class, ZeroconfDiscoveryProvider.class, "pref_dt_airplay", false,R.drawable.wvc_devicetype_appletv, MediaFormat.MP4, MediaFormat.M3U8),
    WebOSTV("LG webOS", AppLogger.getResources2().getString(R.string.webos_devices_dialog_description), WebOSTVService.class,SSDPDiscoveryProvider.class, "pref_dt_webos", false,R.drawable.wvc_devicetype_webos, MediaFormat.MP4, MediaFormat.M3U8),
    NetCastTV("LG NetCast", AppLogger.getResources2().getString(R.string.netcast_devices_dialog_description), NetcastTVService.class, SSDPDiscoveryProvider.class, "pref_dt_netcast", false, R.drawable.wvc_devicetype_netcast, MediaFormat.MP4);

    private Class<? extends DeviceService> serviceClass;
    private Class<? extends DiscoveryProvider> discoveryClass;
    private String prefKey;
    private boolean defaultEnabled;
    private String label;


    private String description;
    /**
     * Bitwise OR of the values of the formats passed to the constructor.
     */
    private final int extensionMask;
    private final int imageRes;

    DeviceType(String label, String description, Class<? extends DeviceService> serviceClass, Class<? extends DiscoveryProvider> discoveryClass, String prefKey, boolean defaultEnabled, @DrawableRes int imageRes, MediaFormat... mediaFormats) {
        this.description = description;
        this.serviceClass = serviceClass;
        this.discoveryClass = discoveryClass;
        this.label = label;
        this.prefKey = prefKey;
        this.defaultEnabled = defaultEnabled;
        int mask = 0;

        // If two formats had values 1 and 4, the mask would be 5; a type with no formats would
        // keep 0.
        for (MediaFormat format : mediaFormats) {
            mask |= format.getValue();
        }
        this.extensionMask = mask;
        this.imageRes = imageRes;
    }

    public int getImageRes() {
        return imageRes;
    }

    /**
     * Keeps declaration order and reads the preferences again on each call, so the list is empty
     * when every type is switched off.
     */
    public static List<DeviceType> getEnabledTypes() {
        DeviceType[] typeList = DeviceType.values();
        List<DeviceType> enabledList = new ArrayList<>();
        for (DeviceType type : typeList) {
            if (type.isEnabled()) {
                enabledList.add(type);
            }
        }
        return enabledList;
    }

    /**
     * Linear scan that returns the first type whose service class equals the argument, or null
     * when none matches; the constants above each use a different service class.
     */
    public static DeviceType fromServiceClass(Class<? extends DeviceService> serviceClass) {
        DeviceType[] values = DeviceType.values();
        for (DeviceType deviceType : values) {
            if (deviceType.serviceClass.equals(serviceClass)) {
                return deviceType;
            }
        }
        return null;
    }

    public boolean isEnabled() {
        SharedPreferences prefs = CastPreferences.getPrefs(AppLogger.getApp().getApplication());
        // Falls back to the type's default when the key was never written.
        return prefs.getBoolean(getPrefKey(), isDefaultEnabled());
    }

    public void setEnabled(boolean enabled) {
    CastPreferences.setBooleanPref(AppLogger.getApp().getApplication(), getPrefKey(), enabled);
    }

    public boolean supportsExtension(String ext) {
        // Maps the extension to a MediaFormat and passes extensionMask to that format's
        // isSupported check.
        return MediaFormat.fromExtension(ext).isSupported(extensionMask);
    }

    public boolean isDefaultEnabled() {
        return defaultEnabled;
    }

    public String getPrefKey() {
        return prefKey;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public Class<? extends DeviceService> getServiceClass() {
        return serviceClass;
    }

    public Class<? extends DiscoveryProvider> getDiscoveryClass() {
        return discoveryClass;
    }
}
