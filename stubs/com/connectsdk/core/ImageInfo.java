// Stand-in for ConnectSDK's com.connectsdk.core.ImageInfo (an image URL sent with media).
package com.connectsdk.core;

public class ImageInfo {
    private final String url;

    public ImageInfo(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
