/*
 * Builds a WebView subclass whose destroy() only schedules the real teardown on the view's own
 * queue, delayed by the zoom-controls timeout plus 2000 ms. Failures while building, scheduling or
 * tearing down are logged and reported rather than thrown, so callers must handle a null result
 * from createWebView.
 */
package com.garvelin.android.utils;

import android.content.Context;
import android.util.Log;
import android.view.ViewConfiguration;
import android.webkit.WebView;

/**
 * Class to create a WebView whose destroy() is delayed until after the zoom controls timeout.
 */
public class WebViewFactory {
    private static final String tag = WebViewFactory.class.getSimpleName();

    private WebViewFactory(){}

    public static WebView createWebView(Context context) {
        WebView retVal = null;
        try {
            retVal = new WebView(context) {
                @Override
                public void destroy() {
                    try {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    destroyNow();
                                } catch (Throwable e) {
                                    Log.w(tag, "Error on super.destroy()", e);
                                    AppLogger.reportException(e);
                                }
                            }
                        }, ViewConfiguration.getZoomControlsTimeout() + 2000);
                    } catch (Throwable e) {
                        Log.w(tag, "Error destroying webview", e);
                        AppLogger.reportException(e);
                    }
                }

                // Performs the actual WebView teardown; destroy() only schedules it.
                private void destroyNow() {
                    // Inside the posted Runnable, super would refer to the Runnable's superclass,
                    // so this method is how that task reaches WebView's own destroy().
                    super.destroy();
                }
            };
        } catch (Throwable t) {
            Log.w(tag, "Error creating webview", t);
            // RuntimeExceptions are only logged, while other throwables such as errors are also
            // reported; either way retVal stays null.
            if (!(t instanceof RuntimeException)) {
                AppLogger.reportException(t);
            }
        }
        return retVal;
    }
}
