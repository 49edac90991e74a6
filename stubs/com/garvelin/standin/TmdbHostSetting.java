// Points the themoviedbapi client at the TMDB stand-in server (TmdbStandIn, which stands in for The
// Movie Database API v3) when the system property "tmdb.host" names one, e.g. "127.0.0.1:PORT": the
// client's https://api.themoviedb.org/... requests go to http://HOST/... instead. Unset, the given
// reader is used unchanged.
package com.garvelin.standin;

import info.movito.themoviedbapi.tools.UrlReader;

import java.net.MalformedURLException;
import java.net.URL;

public final class TmdbHostSetting {
    public static final String PROPERTY = "tmdb.host";

    private TmdbHostSetting() {
    }

    /** The reader for TmdbApi(key, reader, autoRetry). */
    public static UrlReader reader(final UrlReader real) {
        final String host = System.getProperty(PROPERTY);
        if (host == null || host.isEmpty()) {
            return real;
        }
        return (url, body, method) -> {
            try {
                return real.request(new URL("http://" + host + url.getFile()), body, method);
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(e);
            }
        };
    }
}
