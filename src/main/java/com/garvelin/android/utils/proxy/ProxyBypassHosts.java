package com.garvelin.android.utils.proxy;

public class ProxyBypassHosts {
	public static final String[] AD_DOMAINS = {".opensubtitles.org", ".mopub.com", ".mobfox.com", ".jumptap.com", "", "", ".medialytics.com", ".mydas.mobi",
		".adsafeprotected.com", ".googlesyndication.com", ".celtra.com", "", ".insightexpressai.com", "",
		".admathhd.com", ".scorecardresearch.com", ".lfstmedia.com", ".justad.mobi", ".ubimo.com", ".bluekai.com", ".flashtalking.com",
		"", ".tresensa.com", ".iasds01.com", ".google-analytics.com", ".applift.com", "", ".quality-ueser-converts.com",
		"", ".doubleclick.net", ".millennialmedia.com", ".moatads.com", ".betrad.com", "", "",
		"ads-bidder-api.twitter.com", "", "suggestqueries.google.com", "", "",
		".liftoff.io", ".motrixi.com", ".w55c.net", "", ".amazon-adsystem.com", ".ipredictive.com", ".rundsp.com", ".runadtag.com",
		".doubleverify.com", ".openx.net", ".unicornmedia.com", ".measurementapi.com", ".bidsystem.com", ".advertising.com",
		".inmobi.com", ".mxptint.net", ".fiksu.com", ".belbelix.com", ".inmobicdn.net", ".nexage.com", ".applovin.com",
		".mmnetwork.mobi", ".adyapper.com", ".appia.com", ".admarvel.com", ".crashlytics.com", ".bttrack.com", ".bidswitch.net",
		".starbolt.io", "", ".bidderrtb.com", "adrta.com", "", "",
		"", "", ".zemanta.com", ".googleapis.com"
	};
	private static final String SIMPLE_NAME;
	private final static String CLASS_NAME;

	static {
		CLASS_NAME = ProxyBypassHosts.class.getName();
		SIMPLE_NAME = ProxyBypassHosts.class.getSimpleName();
	}
	
	/**
	 * These initializers must stay above the static block that appends to them, because static
	 * initialization runs in textual order.
	 */
	private static String nonProxyHosts = "localhost|127.0.0.1";
	private static String allHosts = "localhost,127.0.0.1";
	
	static {
		for (String host : AD_DOMAINS) {
			allHosts += "," + host;
			appendNonProxyHost(host);
		}
	}

	/**
	 * Duplicates are caught by substring search, so "b.com" is skipped once "|*.ab.com" is
	 * present. Example: ".x.com" appends "|*.x.com", and "y.com" appends "|y.com".
	 */
	private static void appendNonProxyHost(String host) {
		if (!nonProxyHosts.contains(host)) {
			if (host.startsWith(".")) {
				nonProxyHosts = nonProxyHosts + "|*" + host;
			} else {
				nonProxyHosts = nonProxyHosts + "|" + host;
			}
		}
	}

	private static void applyProxyBypass() {
		System.setProperty("http.nonProxyHosts", nonProxyHosts);
	}

	/**
	 * The shared string is changed without synchronization.
	 */
	public static void addProxyBypassHost(String host) {
		appendNonProxyHost(host);
		applyProxyBypass();
	}
}
