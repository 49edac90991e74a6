package com.garvelin.cast.util.connectsdkhelper.control;

import com.connectsdk.core.ImageInfo;
import com.connectsdk.core.MediaInfo;

import java.util.List;

/**
 * Represents a media item that can be cast
 * <br>
 * Contains extra information associated with a media item
 * <br>
 * Should be extended rather than used directly!
 * 
 */
public abstract class MediaItem extends MediaInfo {

	/**
	 * -1 means no duration has been set.
	 */
	private long duration = -1;
	private String localFilePath;
	private String subtitleUrl = null;
	private String proxyUrl = null;
	private boolean isLive = false;
	
	public MediaItem(String url, String mimeType, String title,
	        String description, List<ImageInfo> allImages) {
		super(url, mimeType, title, description, allImages);
	}

	public long getDuration() {
		return duration;
	}
	
	public void setDuration(long storedDuration) {
		duration = storedDuration;
	}

	/**
	 * Each subclass decides how its playback position is obtained.
	 */
	public abstract long getPosition();

    public abstract String getSourceName();
    public abstract Integer getWidth();
    public abstract Integer getHeight();
    public abstract String getQuality();
    public abstract String getFormat();
	public String getProxyUrl() {
		return proxyUrl;
	}
	
	public String getSubtitleUrl() {
		return subtitleUrl;
	}
	
	public String getLocalFilePath() {
		return localFilePath;
	}
}
