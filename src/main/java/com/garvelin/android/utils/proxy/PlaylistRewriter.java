/*
 * Rewrites an HLS playlist so that every media line and every tag URI="..." value points through
 * the proxy. Relative entries are resolved against the playlist's own URL, and the result is
 * returned as UTF-8 bytes. Each proxied URL goes through proxyServlet.buildProxyUrl with one
 * urlList per playlist. UrlCache.saveAll stores that list once the whole input has been read. Tag
 * URIs are also recorded in the static keyUrls list, which isKeyUrl consults on later requests.
 */
package com.garvelin.android.utils.proxy;

import android.text.TextUtils;
import android.util.Log;

import com.garvelin.android.utils.AppConfig;
import com.garvelin.android.utils.db.UrlCache;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class supports m3u8 content redirection done in proxy.
 */
public class PlaylistRewriter {
	private final static String TAG = PlaylistRewriter.class.getName();
	/**
	 * Shared across all calls and threads. The shown code only adds to this list and never clears
	 * it.
	 */
	private static List<String> keyUrls = Collections.synchronizedList(new ArrayList<String>());
	private static String proxyUrl(ProxyServlet proxyServlet, String url, String forwardedFor, Map<String, String> urlList) {
		return proxyServlet.buildProxyUrl(url + (TextUtils.isEmpty(forwardedFor) ? "" : "|X-Forwarded-For="+forwardedFor), true, urlList);
	}

	public static InputStream rewritePlaylist(ProxyServlet proxyServlet, Reader reader, String baseUrl, String forwardedFor) throws IOException  {
		final BufferedReader in = new BufferedReader(reader);
		String line;
		
		URL url;
		String baseUrlWithoutPath = null;
        String path = null;
		try {
			url = new URL(baseUrl);
			int port;
			if (url.getPort() >= 0) {
				port = url.getPort();
			} else {
				port = url.getDefaultPort();
			}
            baseUrlWithoutPath = url.getProtocol() + "://" + url.getHost() + ":" + port;
			path = url.getPath();
			//remove file name
			if (!TextUtils.isEmpty(path) && !path.endsWith("/")) {
                String parent = new File(path).getParent();
                path = parent.endsWith("/") ? parent : parent + "/";
            }
		} catch (Throwable e) {
			Log.w(TAG, "Unable to parse " + baseUrl, e);
		}

		final StringBuffer sb = new StringBuffer();
		Map<String, String> urlList = new HashMap<>();
		
		while ((line = in.readLine()) != null) {
			if (TextUtils.isEmpty(line.trim())) {
				appendSeparator(sb);
			} else if (line.startsWith("#")) {
				// The check ignores case but the replacement does not. The number after avc1.66.
				// or avc1.77. becomes 30, so CODECS="avc1.77.31 turns into CODECS="avc1.77.30.
				if (line.toLowerCase().contains("codecs")) {
					line = line.replaceAll("CODECS=\"avc1.66.([0-9]*)", "CODECS=\"avc1.66.30");
					line = line.replaceAll("CODECS=\"avc1.77.([0-9]*)", "CODECS=\"avc1.77.30");
					line = line.replace("", "");
				}
				// Any tag with URI=" is handled here. Example: URI="k.key",IV=0x1 is cut at the
				// first comma and then at the last quote, which leaves k.key.
				if (line.startsWith("") && line.contains("URI=\"")) {
					String firstKey = line.substring(line.indexOf("URI=\"") + 5);
					if (firstKey.contains(",")) {
						firstKey = firstKey.substring(0, firstKey.indexOf(","));
					}
					firstKey = firstKey.substring(0,firstKey.lastIndexOf("\""));
					String urlToProxy = firstKey;
					
					if (!urlToProxy.toLowerCase().startsWith("http")) {
						if (urlToProxy.startsWith("/")) {
							urlToProxy = baseUrlWithoutPath + urlToProxy;	
						} else {
							urlToProxy = baseUrlWithoutPath + path + urlToProxy;
						} 
					}
					keyUrls.add(urlToProxy);
					Log.i(TAG, "List of urls size " + keyUrls.size());
					// String.replace swaps every occurrence of the extracted URI in the line.
					line = line.replace(firstKey, proxyUrl(proxyServlet, urlToProxy, forwardedFor, urlList));
				}
						              
				appendLine(line, sb);
				appendSeparator(sb);
			} else if (line.startsWith("http")) {
				appendLine(proxyUrl(proxyServlet, line, forwardedFor, urlList), sb);
				appendSeparator(sb);
			} else {
				// Relative media lines are joined to the host, and also to the playlist's
				// directory unless they start with "/".
				if (baseUrlWithoutPath != null) {
					if (line.startsWith("/")) {
						appendLine(proxyUrl(proxyServlet, baseUrlWithoutPath + line, forwardedFor, urlList), sb);
					} else {
						appendLine(proxyUrl(proxyServlet, baseUrlWithoutPath + path + line, forwardedFor, urlList), sb);
					}
					appendSeparator(sb);
				} else {
					appendLine(line, sb);
					appendSeparator(sb);
				}
			}
		}

		// The mappings are saved only if the whole input was read; if readLine throws, nothing is
		// stored.
		UrlCache.saveAll(urlList);
		
		final String result = sb.toString();
		if (AppConfig.isDebug()) {
			Log.i(TAG, "Returning m3u8 " + result);
		}
		return new ByteArrayInputStream(result.getBytes("UTF-8"));
	}
	/**
	 * The match is exact, against the resolved URL as it was recorded.
	 */
	public static boolean isKeyUrl(String url) {
		return keyUrls.contains(url);
	}
	public static void appendLine(String line, StringBuffer sb) {
		if (AppConfig.isDebug()) {
			Log.w(TAG, "Line: " + line);	
		}
		sb.append(line);
	}

	/**
	 * The output always uses "\n", whatever line endings the input had.
	 */
	public static void appendSeparator(StringBuffer sb) {
		appendLine("\n", sb);
	}
}
