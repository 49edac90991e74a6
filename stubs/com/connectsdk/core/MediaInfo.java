// Stand-in for ConnectSDK's com.connectsdk.core.MediaInfo (what is sent to a device to play).
package com.connectsdk.core;

import java.util.List;

public class MediaInfo {
    private String url;
    private final String mimeType;
    private final String title;
    private final String description;
    private final List<ImageInfo> images;
    private SubtitleInfo subtitleInfo;

    /**
     * Only url and subtitle can change here; ConnectSDK's MediaInfo also sets title, description,
     * mime type, images and a duration.
     */
    public MediaInfo(String url, String mimeType, String title, String description, List<ImageInfo> allImages) {
        this.url = url;
        this.mimeType = mimeType;
        this.title = title;
        this.description = description;
        this.images = allImages;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public List<ImageInfo> getImages() {
        return images;
    }

    public SubtitleInfo getSubtitleInfo() {
        return subtitleInfo;
    }

    public void setSubtitleInfo(SubtitleInfo subtitleInfo) {
        this.subtitleInfo = subtitleInfo;
    }
}
