/*
 * Looks up the second path segment of an address in UrlCache and returns what it gives, or null
 * when the address has fewer than two segments.
 */
package com.garvelin.android.utils.proxy;

import android.net.Uri;
import android.support.annotation.Nullable;

import com.garvelin.android.utils.db.UrlCache;

import java.util.List;

public class UrlIds {
    @Nullable
    public static String getIdFromAddress(String address) {
        Uri uri = Uri.parse(address);
        List<String> segments = uri.getPathSegments();
        String id = null;
        if (segments.size() > 1) {
            String idString = segments.get(1);
            id = UrlCache.getUrl(idString);
        }
        return id;
    }
}
