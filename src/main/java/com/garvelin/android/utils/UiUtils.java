/*
 * Static helpers for Android views and threads: enabling and showing views, screen and density
 * math, hiding the keyboard, and running work on the main thread. Main-thread work goes through
 * one Handler on the main looper. In debug builds runAndLogTime wraps that work and logs its
 * duration with a stack frame captured where the work was requested. isTablet and getMainHandler
 * keep their first result in static fields.
 */
package com.garvelin.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.content.res.AppCompatResources;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.getkeepsafe.taptargetview.TapTargetView;

public class UiUtils {

    /**
     * Read once at class load; it picks between the plain path and the timed, logged path in
     * postToUiThread and runNowOrPost.
     */
    public static final boolean debug = AppConfig.isDebug();

    private static final String tag = UiUtils.class.getSimpleName();

    @SuppressWarnings("FieldCanBeLocal")
    private static Handler mainHandler = null;


    /**
     * Stays null until a non-null context resolves the resource; after that the first answer is
     * kept for the process.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private static Boolean tablet = null;

    private UiUtils() {}

    /**
     * Walks the whole subtree depth-first, so nested groups and their children change too; vg
     * itself is left as it was.
     */
    public static void setChildrenEnabled(boolean enable, @NonNull ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            child.setEnabled(enable);

            if (child instanceof ViewGroup)
                setChildrenEnabled(enable, (ViewGroup) child);
        }
    }

    private static int orientedWidth(int x, int y, int orientation) {
        return orientation == Configuration.ORIENTATION_PORTRAIT ? x : y;
    }

    private static int orientedHeight(int x, int y, int orientation) {
        return orientation == Configuration.ORIENTATION_PORTRAIT ? y : x;
    }

    /**
     * Returns the size in portrait terms whatever the orientation: a 1080 by 1920 display gives
     * (1080, 1920), and in landscape it reports 1920 by 1080, which orientedWidth and
     * orientedHeight swap back.
     */
    public static Point getScreenSize(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int x;
        int y;
        // From API 17 the full physical size including system bars is used, from 13 to 16 the
        // app-usable size, and below 13 the older getWidth and getHeight.
        if (Build.VERSION.SDK_INT >= 13) {
            Point screenSize = new Point();
            if (Build.VERSION.SDK_INT >= 17) {
                display.getRealSize(screenSize);
                x = screenSize.x;
                y = screenSize.y;
            } else {
                display.getSize(screenSize);
                x = screenSize.x;
                y = screenSize.y;
            }
        } else {
            x = display.getWidth();
            y = display.getHeight();
        }
        int width = orientedWidth(x, y, orientation);
        int height = orientedHeight(x, y, orientation);
        return new Point(width, height);
    }

    /**
     * Uses the system density rather than a given context, and truncates: at density 1.5, 3 dp is
     * 4.5 and returns 4.
     */
    public static int dpToPx(int dp) {
        return (int) ((dp) * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int pxToDp(int px) {
        return (int) ((px) / Resources.getSystem().getDisplayMetrics().density);
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Always posts, even from the main thread, so the runnable runs after the current message;
     * runNowOrPost is the variant that runs inline there.
     */
    public static void postToUiThread(final Runnable runnable) {
        if (!debug) {
            getMainHandler().post(runnable);
        } else {
            // The stack is captured here, on the posting thread, because the posted run only sees
            // the looper's stack; index 3 is logged as the calling frame, or the last frame of a
            // shallower stack (a thread's own run() posting).
            final StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    runAndLogTime(runnable, stackTraceElements[Math.min(3, stackTraceElements.length - 1)]);
                }
            });
        }
    }

    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Returns false while no context has been given, without caching that answer, so a later call
     * with a context can still resolve it.
     */
    public static boolean isTablet(Context ctx) {
        if (tablet == null && ctx != null) {
            tablet = ctx.getResources().getBoolean(R.bool.isTablet);
        }
        return tablet == null ? false : tablet;
    }

    /**
     * Reports the exception and a tracking event before throwing, so off-thread calls are recorded
     * even if the caller catches it.
     */
    public static void checkUiThread() {
        if (!isMainThread()) {
            IllegalStateException e = new IllegalStateException("Call requires that you call it from the UI thread. ");
            AppLogger.reportException(e);
            AppLogger.trackEvent("ui_thread_ex", AppConfig.getVersionName(null), null);
            throw e;
        }
    }

    /**
     * On the main thread the runnable runs synchronously before this returns; otherwise it is
     * queued on the main handler. Debug builds time both paths, naming frame 3 of the calling
     * stack.
     */
    public static void runNowOrPost(final Runnable runnable) {
        if (!debug) {
            if (isMainThread()) {
                runnable.run();
            } else {
                postToUiThread(runnable);
            }
        } else {
            final StackTraceElement[] stackTraceElements =
                    Thread.currentThread().getStackTrace();
            if (isMainThread()) {
                runAndLogTime(runnable, stackTraceElements[3]);
            } else {
                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        runAndLogTime(runnable, stackTraceElements[3]);
                    }
                });
            }
        }
    }

    /**
     * Wall-clock milliseconds around run() only; the frame names where the work was requested, not
     * where it runs. If run() throws, nothing is logged.
     */
    protected static void runAndLogTime(final Runnable runnable,
                                        final StackTraceElement stackTraceElement) {
        long start = System.currentTimeMillis();
        runnable.run();
        long took = System.currentTimeMillis() - start;
        Log.i(tag, "UIThread took " + stackTraceElement.getClassName() + "." +
                stackTraceElement.getMethodName() + ":" +
                stackTraceElement.getLineNumber() + " = " + took);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        // With nothing focused there is no token to pass, and the keyboard is left as it is.
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
    }

    /**
     * Posted even from the main thread, so view.getBottom() is read when the task runs rather than
     * at call time.
     */
    public static void scrollToBottom(final View view, final ScrollView scrollView) {
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, view.getBottom());
            }
        });
    }

    /**
     * A TextView only animates a marquee while selected or focused, so the view is made focusable,
     * focused and selected after the ellipsize mode is set.
     */
    public static void makeMarquee(final TextView title) {
        title.setClickable(true);
        title.setFocusable(true);
        title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        title.requestFocus();
        title.setSelected(true);
    }

    public static void hideKeyboard(Context context, IBinder windowToken) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * Null counts as not alive. isDestroyed exists only from API 17, so older levels rely on
     * isFinishing alone.
     */
    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !(activity.isFinishing() || (Build.VERSION.SDK_INT >= 17
                && activity.isDestroyed()));
    }

    public static boolean isLandscape(Resources resources) {
        int screenOrientation = resources.getConfiguration().orientation;
        return screenOrientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Both positions share window coordinates, so a child at y 400 under a top view at y 150 gives
     * 250; the result is negative when the child sits higher.
     */
    public static int verticalOffset(View topView, View childView) {
        int[] parentLocation = getWindowLocation(topView);
        int[] childLocation = getWindowLocation(childView);
        return childLocation[1] - parentLocation[1];
    }

    private static int[] getWindowLocation(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location;
    }

    public static void showTapTarget(Activity activity, View button, int title, int message) {
        TapTargetView.showFor(activity,
                com.getkeepsafe.taptargetview.TapTarget.forView(button,
                        activity.getString(title),
                        activity.getString(message))
                        .outerCircleColor(R.color.white)
                        .targetCircleColor(R.color.white)
                        .drawShadow(true)
                        .cancelable(true)
                        .tintTarget(true)
                        .transparentTarget(false)
                        .targetRadius(60)
                , new TapTargetView.Listener() {

                    @Override
                    public void onTargetClick(TapTargetView view) {
                        super.onTargetClick(view);
                    }
                });
    }

    public static void setVisibilityAll(int visibility, View... views) {
        for (View view : views) {
            view.setVisibility(visibility);
        }
    }

    /**
     * The drawable is loaded through AppCompatResources so vector resources work on older API
     * levels, then tinted with the resolved color.
     */
    public static void setTintedImage(Context context, @DrawableRes int drawableRes, @ColorRes int color, ImageView imageView) {

        Drawable drawable = AppCompatResources.getDrawable(context, drawableRes);
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, color));
        imageView.setImageDrawable(drawable);
    }

    public static boolean isVisible(@NonNull View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * Hidden views get GONE rather than INVISIBLE, so they give up their layout space.
     */
    public static void setViewsVisible(boolean show, View... views) {
        setVisibilityAll(show ? View.VISIBLE : View.GONE, views);
    }
}
