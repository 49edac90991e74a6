/*
 * Builds the org.json request bodies for the SDK's network calls: ad unit descriptors, a handshake
 * key and the full inventory object. buildInventory is the main entry point. It assembles optional
 * "user" and "location" sections and always-present "device", "sdk" and "app" sections from the
 * private build helpers. Those helpers read the device, user and package data through DeviceUtils,
 * StaticDeviceData and UserDataStorage. Helpers that can return null leave their key out, because
 * Android's JSONObject.put drops the mapping when the value is null.
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.belbelix.sdk.Belbelix;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.device.AdvertisingIdInfoRetriever;
import com.belbelix.sdk.device.DeviceId;
import com.belbelix.sdk.device.DeviceUtils;
import com.belbelix.sdk.device.StaticDeviceData;
import com.belbelix.sdk.mediation.BannerSize;
import com.belbelix.sdk.user.UserData;
import com.belbelix.sdk.user.UserDataStorage;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class used to construct the various json objects required for the
 * network calls performed by the sdk.
 */
final class ApiRequest {

    /**
     * Only entry in the "features" array that buildFeatures sends inside the "sdk" object.
     */
    @NonNull
    private static final String FEATURE_CALLBACKS_TRACKING = "CALLBACKS_TRACKING";

    /**
     * Only static methods are used, so the class is never instantiated.
     */
    private ApiRequest() {
    }

    @NonNull
    static JSONObject buildAdUnit(@NonNull String adUnitId, @NonNull AdType adType) throws JSONException {
        JSONObject adUnit = new JSONObject();
        adUnit.put("id", adUnitId);
        adUnit.put("type", adType);
        return adUnit;
    }

    @NonNull
    static JSONObject buildAdUnit(@NonNull Context context, @NonNull String adUnitId,
                                  @NonNull BannerSize bannerSize, @NonNull AdType adType) throws JSONException {
        JSONObject adUnit = new JSONObject();
        adUnit.put("id", adUnitId);
        adUnit.put("size", buildBannerSize(context, bannerSize, adType));
        return adUnit;
    }

    @NonNull
    static JSONObject buildHandshakeKey(@Nullable String key) throws JSONException {
        JSONObject handshakeKey = new JSONObject();
        handshakeKey.put("key", key);
        return handshakeKey;
    }

    @WorkerThread
    @NonNull
    static JSONObject buildInventory(@NonNull Context context, @NonNull Set<String> availableAdapters) throws JSONException {
        JSONObject inventory = new JSONObject();

        // The user section, and with it the consent flag that buildUser adds, is sent only when
        // some user data is stored.
        if (!UserDataStorage.getInstance().getUserData().isEmpty()) {
            inventory.put("user", buildUser());
        }

        inventory.put("device", buildDevice(context));

        final VisitorDetectedLocation visitorDetectedLocation = DeviceUtils.getVisitorDetectedLocation(context);
        // A location with only one coordinate is dropped entirely rather than sent half filled.
        if (visitorDetectedLocation.lat != null && visitorDetectedLocation.lon != null) {
            inventory.put("location", buildLocation(visitorDetectedLocation));
        }
        inventory.put("sdk", buildSdk(availableAdapters));

        inventory.put("app", buildApp(context));

        return inventory;
    }

//---------------------------------------------------------
// Buildable Helper Methods
//---------------------------------------------------------

    @NonNull
    private static JSONObject buildBannerSize(@NonNull Context context, @NonNull BannerSize bannerSize, @NonNull AdType adType) throws JSONException {
        JSONObject banner = new JSONObject();

        // These starting zeros are always overwritten, because both switch branches assign width
        // and height.
        int width = 0;
        int height = 0;
        switch (bannerSize) {
            case BANNER_SIZE_INTERSTITIAL:
                // Interstitials take the full display, and its pixel size is divided by density to
                // give dp, truncating. For example, 1080x1920 px at density 3.0 gives 360x640.
                Point displaySize = DeviceUtils.getDisplaySize(context);
                width = (int) (displaySize.x / context.getResources().getDisplayMetrics().density);
                height = (int) (displaySize.y / context.getResources().getDisplayMetrics().density);
                break;
            default:
                width = bannerSize.width;
                height = bannerSize.height;
        }

        // For video, the larger side always goes into "w" and the smaller into "h", so 360x640 and
        // 640x360 both send w=640, h=360.
        if (adType == AdType.VIDEO) {
            //do not care for orientation
            banner.put("w", width < height ? height : width);
            banner.put("h", width < height ? width : height);
        } else {
            banner.put("w", width);
            banner.put("h", height);
        }

        return banner;
    }

    @NonNull
    private static JSONObject buildUser() throws JSONException {
        UserData userData = UserDataStorage.getInstance().getUserData();

        JSONObject user = new JSONObject();

        if (userData.hasBirthday()) {
            Date birthday = userData.getBirthday();
            // A new formatter is created for each call, and Locale.US keeps the digits and
            // separators ASCII whatever the device locale is.
            String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(birthday);
            user.put("birthday", date);
        }

        if (userData.hasGender()) {
            user.put("gender", userData.getGender());
        }

        if (userData.hasInterests()) {
            JSONArray interests = new JSONArray();
            // Interests are copied into the JSON array in the order the collection iterates them.
            for (String interest : userData.getInterests()) {
                interests.put(interest);
            }
            user.put("interests", interests);
        }

        // Put on every call, so a user object always carries at least the consent flag.
        user.put("hasConsent", Belbelix.hasConsent());

        return user;
    }

    @NonNull
    private static JSONObject buildDevice(@NonNull Context context) throws JSONException {
        // Combines the cached static device data with values re-read from DeviceUtils and the
        // advertising-id retriever on each call.
        StaticDeviceData staticDeviceData = StaticDeviceData.getInstance(context);
        AdvertisingIdInfoRetriever advertisingIdRetriever = new AdvertisingIdInfoRetriever(context);

        JSONObject device = new JSONObject();

        DeviceId deviceId = staticDeviceData.getDeviceId();
        device.put("id", deviceId.id);
        device.put("idType", deviceId.type);
        device.put("platform", "ANDROID");
        device.put("vendor", StaticDeviceData.VENDOR);
        device.put("model", StaticDeviceData.MODEL);
        device.put("osVersion", StaticDeviceData.OS_VERSION);
        device.put("userAgent", staticDeviceData.getUserAgent());
        device.put("screenSize", buildScreenSize(staticDeviceData));
        device.put("isTablet", DeviceUtils.isTablet(context));
        device.put("locale", buildLocale(staticDeviceData));
        // buildCarrier returns null when operator params are missing, which removes the "carrier"
        // key.
        device.put("carrier", buildCarrier(DeviceUtils.getMobileNetworkOperatorParams(context)));
        device.put("limitTracking", advertisingIdRetriever.isLimitAdTrackingEnabled());
        device.put("screenOrientation", DeviceUtils.getScreenOrientation(context));
        device.put("connectionType", DeviceUtils.getNetworkType(context));

        return device;
    }

    @NonNull
    private static JSONObject buildScreenSize(@NonNull StaticDeviceData staticDeviceData) throws JSONException {
        // The size is fetched twice, once for each coordinate.
        final int width = staticDeviceData.getDisplaySize().x;
        final int height = staticDeviceData.getDisplaySize().y;

        JSONObject screenSize = new JSONObject();
        // Normalises to portrait, with the smaller side in "w". For example, 1920x1080 and
        // 1080x1920 both give w=1080, h=1920, and a square screen gives the same result from
        // either branch.
        if (width < height) {
            screenSize.put("w", width);
            screenSize.put("h", height);
        } else {
            screenSize.put("w", height);
            screenSize.put("h", width);
        }

        return screenSize;
    }

    @NonNull
    private static JSONObject buildLocale(@NonNull StaticDeviceData staticDeviceData) throws JSONException {
        JSONObject locale = new JSONObject();
        locale.put("country", staticDeviceData.getDeviceLocale().country);
        locale.put("language", staticDeviceData.getDeviceLocale().language);

        return locale;
    }

    @Nullable
    private static JSONObject buildCarrier(@Nullable MobileNetworkOperatorParams networkOperatorParams) throws JSONException {
        JSONObject carrier = null;
        if (networkOperatorParams != null) {
            carrier = new JSONObject();
            carrier.put("mcc", String.valueOf(networkOperatorParams.mcc));
            carrier.put("mnc", String.valueOf(networkOperatorParams.mnc));
        }

        return carrier;
    }

    @NonNull
    private static JSONObject buildLocation(@NonNull VisitorDetectedLocation visitorDetectedLocation) throws JSONException {
        JSONObject location = new JSONObject();
        location.put("lat", visitorDetectedLocation.lat);
        location.put("lon", visitorDetectedLocation.lon);
        return location;
    }

    @NonNull
    @WorkerThread
    private static JSONObject buildSdk(@NonNull Set<String> availableAdapters) throws JSONException {
        JSONObject sdk = new JSONObject();

        sdk.put("clientAdapters", buildClientAdapters(availableAdapters));
        sdk.put("version", Belbelix.sdkVersion());
        sdk.put("features", buildFeatures());

        return sdk;
    }

    @NonNull
    private static JSONArray buildFeatures() {
        return new JSONArray(Collections.singletonList(FEATURE_CALLBACKS_TRACKING));
    }

    @Nullable
    private static JSONArray buildClientAdapters(@NonNull Set<String> availableAdapters) {
        JSONArray array = null;
        if (!availableAdapters.isEmpty()) {
            array = new JSONArray();
            for (String adapter : availableAdapters) {
                array.put(adapter);
            }
        }
        return array;
    }

    @Nullable
    private static JSONObject buildApp(@NonNull Context context) throws JSONException {
        JSONObject app = null;
        PackageInfo pInfo;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // app is still null at this point, so this is the null result.
            return app;
        }

        app = new JSONObject();
        app.put("bundle", pInfo.packageName);
        // versionName can be null in PackageInfo, in which case "version" is left out.
        app.put("version", pInfo.versionName);

        return app;
    }
}
