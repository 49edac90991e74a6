// Stands in for com.belbelix.sdk.device.StaticDeviceData of the Belbelix ad SDK (not served): device
// facts that don't change while the process runs, read once from the Android APIs.
package com.belbelix.sdk.device;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

public final class StaticDeviceData {
    public static final String VENDOR = Build.MANUFACTURER;
    public static final String MODEL = Build.MODEL;
    public static final String OS_VERSION = Build.VERSION.RELEASE;

    private static StaticDeviceData instance;

    private final DeviceId deviceId;
    private final String userAgent;
    private final Point displaySize;
    private final DeviceLocale deviceLocale;

    private StaticDeviceData(Context context) {
        deviceId = new DeviceId(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID),
                "ANDROID_ID");
        userAgent = System.getProperty("http.agent");
        displaySize = DeviceUtils.getDisplaySize(context);
        Locale locale = Locale.getDefault();
        deviceLocale = new DeviceLocale(locale.getCountry(), locale.getLanguage());
    }

    public static synchronized StaticDeviceData getInstance(Context context) {
        if (instance == null) {
            instance = new StaticDeviceData(context.getApplicationContext());
        }
        return instance;
    }

    public DeviceId getDeviceId() {
        return deviceId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public Point getDisplaySize() {
        return displaySize;
    }

    public DeviceLocale getDeviceLocale() {
        return deviceLocale;
    }

    /** The device's country and language codes. */
    public static final class DeviceLocale {
        public final String country;
        public final String language;

        DeviceLocale(String country, String language) {
            this.country = country;
            this.language = language;
        }
    }
}
