package com.garvelin.android.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * App-wide flags and small environment helpers: debug state, OS level, runtime permissions,
 * app info and store/URL openers.
 */
public class AppConfig {
    private static final String TAG = AppConfig.class.getSimpleName();

    public static final int REQUEST_STORAGE = 1;
    public static final int REQUEST_PHONE_STATE = 2;
    public static final int REQUEST_ACCOUNTS = 3;

    public static final boolean isLollipopOrLater = Build.VERSION.SDK_INT >= 21;
    public static final boolean isMarshmallowOrLater = Build.VERSION.SDK_INT >= 23;
    public static final boolean isOreoOrLater = Build.VERSION.SDK_INT >= 26;
    /** getAllocationByteCount exists from API 19 on. */
    public static final boolean allocationCountEnabled = Build.VERSION.SDK_INT >= 19;
    /** Set by init when the device is a TV (leanback UI mode). */
    public static boolean isTv = false;
    /** When set, WebView cookies are not sent with fetched URLs. */
    public static boolean skipCookies = false;
    public static boolean windowTweaksEnabled = false;

    /**
     * Callback for runtime-permission results; handlePermissionResult calls the hook that matches
     * the request code.
     */
    public static abstract class PermissionCallback {
        public void onStorageGranted(boolean granted) {
        }

        protected void onPhoneStateGranted(boolean granted) {
        }

        public void onFolderGranted(boolean granted) {
        }
    }

    public interface PermissionDeniedCallback {
        void onPermissionDenied();
    }

    private AppConfig() {
    }

    /**
     * Reads the device-dependent flags; needs AppLogger.setApp first.
     */
    public static void init() {
        initialize(AppLogger.getApp().getApplication());
    }

    public static void initialize(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        isTv = uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean isDebug() {
        AppLogger.AppDelegate app = AppLogger.getApp();
        return app != null && app.isDebugBuild();
    }

    private static Context appContext(Context context) {
        return context != null ? context : AppLogger.getApp().getApplication();
    }

    public static String getPackageName(Context context) {
        return appContext(context).getPackageName();
    }

    public static String getVersionName(Context context) {
        Context ctx = appContext(context);
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, e);
            return null;
        }
    }

    public static String getAppName(Context context) {
        Context ctx = appContext(context);
        CharSequence label = ctx.getApplicationInfo().loadLabel(ctx.getPackageManager());
        return label == null ? null : label.toString();
    }

    public static int getMemoryClass(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getMemoryClass();
    }

    public static String getDownloadFolderPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    /**
     * Battery level in percent and whether it is charging, e.g. "57% charging".
     */
    public static String getBatteryInfo(Context context) {
        Intent status = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (status == null) {
            return "unknown";
        }
        int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int plugged = status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        int percent = scale > 0 ? level * 100 / scale : level;
        return percent + "%" + (plugged != 0 ? " charging" : "")
                + (isIgnoringBatteryOptimizations(context) ? " unrestricted" : "");
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        if (!isMarshmallowOrLater) {
            return true;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static boolean isActivityValid(Activity activity) {
        return activity != null && !activity.isFinishing()
                && !(Build.VERSION.SDK_INT >= 17 && activity.isDestroyed());
    }

    public static boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.processName.equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app to open " + url, e);
        }
    }

    /**
     * Opens the store page of packageName, in the store app when there is one, else in a browser.
     * The referrer, when given, is added to the link.
     */
    public static void openPlayStore(Context context, String packageName, String referrer) {
        String query = "?id=" + packageName + (referrer == null ? "" : "&referrer=" + Uri.encode(referrer));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details" + query));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openUrl(context, "https://play.google.com/store/apps/details" + query);
        }
    }

    /**
     * Writes the app's logcat output to a file in the cache folder and attaches it to the mail
     * intent. Returns whether anything was attached.
     */
    public static boolean attachLog(Context context, Intent emailIntent) throws IOException {
        File logFile = new File(context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir(), "log.txt");
        Process process = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-v", "time"});
        InputStream in = process.getInputStream();
        OutputStream out = new FileOutputStream(logFile);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            StreamUtils.closeQuietly(in);
            StreamUtils.closeQuietly(out);
        }
        if (logFile.length() == 0) {
            return false;
        }
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(logFile));
        return true;
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, String permission, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[] {permission}, requestCode);
    }

    /**
     * Returns true when held; otherwise asks for it (answer comes to onPhoneStateGranted).
     */
    public static boolean hasPhoneStatePermission(Activity activity) {
        return hasOrRequest(activity, Manifest.permission.READ_PHONE_STATE, REQUEST_PHONE_STATE);
    }

    /**
     * Returns true when held; otherwise asks for it (answer comes to onFolderGranted).
     */
    public static boolean hasGetAccountsPermission(Activity activity) {
        return hasOrRequest(activity, Manifest.permission.GET_ACCOUNTS, REQUEST_ACCOUNTS);
    }

    private static boolean hasOrRequest(Activity activity, String permission, int requestCode) {
        if (hasPermission(activity, permission)) {
            return true;
        }
        requestPermission(activity, permission, requestCode);
        return false;
    }

    /**
     * Asks for storage access when it is not held yet (answer comes to onStorageGranted).
     */
    public static void requestPermissionsIfNeeded(Activity activity) {
        hasOrRequest(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_STORAGE);
    }

    public static void onActivityCreated(Activity activity) {
        requestPermissionsIfNeeded(activity);
    }

    public static void handlePermissionResult(Activity activity, PermissionCallback callback,
                                              int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = grantResults != null && grantResults.length > 0;
        if (granted) {
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
        }
        // Denied with "don't ask again": only the app's settings screen can grant it now.
        if (!granted && permissions != null && permissions.length > 0
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
            DialogUtils.showPermanentlyDeniedDialog(activity, permissions[0], requestCode, permissions[0]);
        }
        switch (requestCode) {
            case REQUEST_STORAGE:
                callback.onStorageGranted(granted);
                break;
            case REQUEST_PHONE_STATE:
                callback.onPhoneStateGranted(granted);
                break;
            case REQUEST_ACCOUNTS:
                callback.onFolderGranted(granted);
                break;
            default:
                Log.w(TAG, "Unknown permission request " + requestCode);
        }
    }
}
