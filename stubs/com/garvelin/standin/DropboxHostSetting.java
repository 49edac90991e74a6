// Points the Dropbox Java SDK at the Dropbox stand-in server (DropboxStandIn, which stands in for the
// Dropbox API v2 service) when the system property "dropbox.host" names one, e.g. "127.0.0.1:PORT".
// The SDK builds https://HOST/... URLs and takes no port in a host name: its hosts are the setting's
// name alone, and the requestor returned here sends https://NAME/... to http://NAME:PORT/....
// Unset, the SDK's own hosts and the given requestor are used unchanged.
package com.garvelin.standin;

import com.dropbox.core.DbxHost;
import com.dropbox.core.http.HttpRequestor;

import java.io.IOException;

public final class DropboxHostSetting {
    public static final String PROPERTY = "dropbox.host";

    private DropboxHostSetting() {
    }

    /** The hosts for DbxClientV2(config, token, host): the setting's for all four, else DbxHost.DEFAULT. */
    public static DbxHost host() {
        String host = System.getProperty(PROPERTY);
        if (host == null || host.isEmpty()) {
            return DbxHost.DEFAULT;
        }
        String name = host.substring(0, host.lastIndexOf(':') < 0 ? host.length() : host.lastIndexOf(':'));
        return new DbxHost(name, name, name, name);
    }

    /** The requestor for DbxRequestConfig: the given one, wrapped to speak http to the set host. */
    public static HttpRequestor requestor(final HttpRequestor real) {
        String host = System.getProperty(PROPERTY);
        if (host == null || host.isEmpty()) {
            return real;
        }
        final String secure = "https://" + host().getApi() + "/";
        final String plain = "http://" + host + "/";
        return new HttpRequestor() {
            private String rewrite(String url) {
                return url.startsWith(secure) ? plain + url.substring(secure.length()) : url;
            }

            @Override
            public Response doGet(String url, Iterable<Header> headers) throws IOException {
                return real.doGet(rewrite(url), headers);
            }

            @Override
            public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
                return real.startPost(rewrite(url), headers);
            }

            @Override
            public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
                return real.startPut(rewrite(url), headers);
            }
        };
    }
}
