// Stand-in for ConnectSDK's com.connectsdk.service.capability.MediaPlayer (sending media or an image to a device).
package com.connectsdk.service.capability;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.sessions.LaunchSession;

/**
 * Declares the calls that send media or an image to a device, along with their listeners.
 */
public interface MediaPlayer extends CapabilityMethods {
    String Display_Image = "MediaPlayer.Display.Image";
    String Play_Video = "MediaPlayer.Play.Video";
    String Play_Audio = "MediaPlayer.Play.Audio";
    String Close = "MediaPlayer.Close";
    String MetaData_Title = "MediaPlayer.MetaData.Title";
    String MetaData_MimeType = "MediaPlayer.MetaData.MimeType";
    String MediaInfo_Get = "MediaPlayer.MediaInfo.Get";
    String MediaInfo_Subscribe = "MediaPlayer.MediaInfo.Subscribe";

    /**
     * ConnectSDK's list also names description and thumbnail metadata and subtitle capabilities.
     */
    String[] Capabilities = {
            Display_Image, Play_Video, Play_Audio, Close, MetaData_Title, MetaData_MimeType,
            MediaInfo_Get, MediaInfo_Subscribe
    };

    MediaPlayer getMediaPlayer();

    CapabilityPriorityLevel getMediaPlayerCapabilityLevel();

    void getMediaInfo(MediaInfoListener listener);

    ServiceSubscription<MediaInfoListener> subscribeMediaInfo(MediaInfoListener listener);

    void displayImage(String url, String mimeType, String title, String description, String iconSrc,
                      LaunchListener listener);

    void playMedia(String url, String mimeType, String title, String description, String iconSrc,
                   boolean shouldLoop, LaunchListener listener);

    void closeMedia(LaunchSession launchSession, ResponseListener<Object> listener);

    void displayImage(MediaInfo mediaInfo, LaunchListener listener);

    void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener);

    /** startPosition and duration in milliseconds; a duration of 0 or less means unknown. */
    void playMedia(MediaInfo mediaInfo, long startPosition, long duration, boolean shouldLoop,
                   LaunchListener listener);

    interface LaunchListener extends ResponseListener<MediaLaunchObject> {
    }

    interface MediaInfoListener extends ResponseListener<MediaInfo> {
    }

    interface MessageReceivedListener extends ResponseListener<String> {
    }

    /**
     * ConnectSDK's MediaLaunchObject also carries a playlist control; this one holds only the
     * launch session and media control.
     */
    class MediaLaunchObject {
        public LaunchSession launchSession;
        public MediaControl mediaControl;

        public MediaLaunchObject(LaunchSession launchSession, MediaControl mediaControl) {
            this.launchSession = launchSession;
            this.mediaControl = mediaControl;
        }
    }
}
