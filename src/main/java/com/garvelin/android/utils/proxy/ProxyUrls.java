/*
 * Creates proxy addresses of the form ipPort plus a random 8-character id plus "/" plus,
 * optionally, the target's path tail. It also records the id against the target path. With no
 * urlList, the mapping goes straight to UrlCache; otherwise it is collected in the caller's map
 * for a later batch save. getIdFromUrl does the reverse lookup and returns whatever
 * UrlCache.getUrl gives for the address's second path segment.
 */
package com.garvelin.android.utils.proxy;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.garvelin.android.utils.AppConfig;
import com.garvelin.android.utils.HashUtils;
import com.garvelin.android.utils.db.UrlCache;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class ProxyUrls {
	private static final String TAG = ProxyUrls.class.getSimpleName();

	@NonNull
	public static String createProxyUrl(String path, String ipPort, boolean addUrlRemaining, boolean skipClean, Map<String, String> urlList) {
		String proxyAddress = null;
		if (path != null) {
			String id = HashUtils.randomString(8);
			if (urlList == null) {
				UrlCache.saveUrl(id, path, skipClean);
			} else {
				urlList.put(id, path);
				// Old entries are pruned here only when the mapping is collected in the map and
				// skipClean is false.
				if (!skipClean) {
					UrlCache.deleteOldUrls();
				}
			}

			String remaining = null;
			// A path starting with "/" is used whole as the tail, with no URL parsing.
			if (path.startsWith("/")) {
				remaining = path;
			}

			if (remaining == null) {
				String cleanUrl = path;
				// Drop an appended X-Forwarded-For value before parsing
				try {
					if (cleanUrl.contains("X-Forwarded-For") && cleanUrl.indexOf("X-Forwarded-For") + 1 + "X-Forwarded-For".length() < cleanUrl.length()) {
						cleanUrl = cleanUrl.substring(0,cleanUrl.indexOf("X-Forwarded-For") - 1);
					}
					URL tempUrl = new URL(cleanUrl);
					remaining = tempUrl.getPath();
					if (remaining.startsWith("/") && remaining.length() > 1) {
						remaining = remaining.substring(1);
					}
				} catch (MalformedURLException e) {
					Log.w(TAG, e);
				}
			}
			proxyAddress = ipPort + id + "/" +  (addUrlRemaining ? remaining : "");
			proxyAddress = proxyAddress.trim();
			if (AppConfig.isDebug()) {
				Log.i(TAG, "creating proxy for " + path + "" + proxyAddress);
			}
		}
		return proxyAddress;
	}

	public static String getIdFromUrl(@NonNull String url) {
		Uri uri = Uri.parse(url);
		String id = null;
		List<String> segments = uri.getPathSegments();
		if (segments.size() > 1) {
			String idString = segments.get(1);
			id = UrlCache.getUrl(idString);
		}
		return id;
	}
}
