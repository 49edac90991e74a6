/*
 * Supplies the proxy servlet used for remote URLs. It is always enabled, sends no Origin or
 * Referer values, and returns the cachedHost field as its user agent. Every proxy URL it builds
 * points at the local proxy server's "/proxy/" path.
 */
package com.garvelin.cast.dcasu.servlet;

import com.garvelin.android.utils.proxy.ProxyServlet;
import com.garvelin.android.utils.proxy.ProxyServer;
import com.garvelin.android.utils.proxy.ProxyUrls;

import java.util.Map;

public class ProxyUrlBuilder extends ProxyServlet {
    private static String cachedHost = null;

    public static String getCookieManager() {

        // Despite its name, this returns the proxy endpoint: the server base URL followed by
        // "/proxy/".
        return ProxyServer.getServerUrl() + "/proxy/";
    }

    public static String buildProxyUrl(String url) {
        String p = getCookieManager();
        // ProxyUrls builds the URL with fixed options, so every call routes the URL through the
        // same endpoint.
        return ProxyUrls.createProxyUrl(url, p,
                true, false, null);
    }

    @Override
    public boolean isProxyDisabled() {
        return false;
    }

    @Override
    protected String getUserAgent() {
        return cachedHost;
    }

    @Override
    protected String getVideoOrigin() {
        return null;
    }

    @Override
    protected String getVideoReferrer() {
        return null;
    }

    @Override
    public String buildProxyUrl(String url, boolean skipCleanup, Map<String, String> saveURLsOnThisMap) {
        // The cleanup flag and URL map are ignored, and the call goes to the static
        // single-argument builder.
        return buildProxyUrl(url);
    }
}
