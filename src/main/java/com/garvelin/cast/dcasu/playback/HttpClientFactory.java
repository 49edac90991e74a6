/*
 * Builds a fresh OkHttp client on every call, adding the Stetho inspection interceptor only when
 * AppConfig reports a debug build.
 */
package com.garvelin.cast.dcasu.playback;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.garvelin.android.utils.AppConfig;

import okhttp3.OkHttpClient;

public class HttpClientFactory {
    public static OkHttpClient createClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (AppConfig.isDebug()) {
            builder.interceptors().add(new StethoInterceptor());
        }
        return builder.build();
    }
}
