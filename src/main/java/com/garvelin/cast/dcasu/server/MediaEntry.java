/*
 * Represents a playable file on a server. The constructor splits the file name into name and
 * extension, parses the name into show or movie metadata and asks MediaHelper for the duration.
 * Addresses, poster data, playback position and the thumbnail address are computed on first
 * request and cached in fields, where null or -1 means "not yet known". Reading bytes and building
 * the unique id are left to the owning Server2, and several getters return getId so that
 * subclasses can override each one separately.
 */
package com.garvelin.cast.dcasu.server;

import android.graphics.Bitmap;
import android.util.Log;

import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.ThumbnailCache;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.database.AppDatabase;
import com.garvelin.cast.dcasu.database.AppDatabase.MediaImage;
import com.garvelin.cast.dcasu.playback.PlaybackManager;
import com.garvelin.cast.dcasu.playback.PosterLookup;
import com.garvelin.cast.dcasu.servlet.FileStreamServlet;
import com.garvelin.filenameparser.FileNameParser;
import com.garvelin.filenameparser.ShowMovieInfo;

import java.io.IOException;
import java.io.InputStream;

public abstract class MediaEntry extends ServerEntry {
    private static final String TAG = MediaEntry.class.getSimpleName();
    private long size = -1;
    private long lastModified = -1;
    private ShowMovieInfo metadata = null;
    private boolean supported = false;
    private String extension = null;
    private String fileUrl = null;
    private AppDatabase.MediaImage mediaInfo = null;

    private long playbackPosition = -1;
    private String thumbnailAddress = null;
    private long duration = -1;
    private String name = null;

    public MediaEntry(Server2 server, DirectoryInfo parent, String fileName, String id, long lastModified,
                      long length, boolean queryDuration) {
        super(server, parent, fileName, id);

        String nameWithoutExtension = fileName;

        // Only a dot after the first character counts: "show.s01e02.mkv" gives extension "mkv" and
        // name "show.s01e02", while ".mkv" or "movie" keep the whole name and a null extension.
        int lastIndex = fileName.lastIndexOf(".");

        if (lastIndex > 0) {
            extension = fileName.substring(lastIndex, fileName.length());
            // The substring starts at the dot, and this step removes it.
            extension = extension.replace(".", "");
            nameWithoutExtension = fileName.substring(0, lastIndex);
        }

        name = nameWithoutExtension;
        supported = PlaybackManager.isVideoExtension(extension);

        FileNameParser parser = new FileNameParser();

        metadata = parser.parse(nameWithoutExtension);

        if (metadata == null || metadata.getTitle() == null) {
            AppLogger.log("Null title for " + nameWithoutExtension);
        }

        // This runs before size and lastModified are assigned, so during this call getSize and
        // getLastModified still return -1; getDuration is also -1 here, which lets a saved
        // duration apply.
        MediaHelper.loadDuration(this, queryDuration);

        this.lastModified = lastModified;
        this.size = length;
    }

    public abstract boolean isVideo();

    public abstract boolean isAudio();

    public String getExtension() {
        return extension;
    }

    public String getFileUrl() throws ServerException {
        try {
            // A failed build leaves fileUrl null, so the next call tries again; any Throwable, not
            // only an exception, is wrapped in a ServerException with a localized message.
            if (fileUrl == null) {
                fileUrl = FileStreamServlet.buildFileUrl(this);
            }
        } catch (Throwable e) {
            Log.w(TAG, "Error generating file address", e);
            throw new ServerException(getServer().getContext().getString(R.string.error_getting_file_path), e);
        }

        return fileUrl;
    }

    public String getPosterUrl() {
        return null;
    }

    public String getPlaybackUrl() throws ServerException {
        return getFileUrl();
    }

    public ShowMovieInfo getMetadata() {
        return metadata;
    }

    public MediaImage getMediaInfo() {
        // The lookup is skipped when the file name gave no metadata, and a null result is not
        // cached, so each later call repeats the lookup.
        if (metadata != null && mediaInfo == null) {
            mediaInfo = PosterLookup.getMediaItem(getMetadata());
        }

        return mediaInfo;
    }

    public boolean isSupported() {
        return supported;
    }

    public long getPlaybackPosition() {
        // -1 marks the position as unread; a negative value from the database leaves it unread, so
        // the database is asked again on the next call.
        if (playbackPosition < 0) {
            playbackPosition = AppDatabase.getFileLastPosition(this);
        }

        return playbackPosition;
    }

    public void setPlaybackPosition(long position) {
        this.playbackPosition = position;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getSize() {
        return size;
    }

    public long getLastModified() {
        return lastModified;
    }

    /**
     * The id the server looks the file up by (getFileByPath); the servlets carry it in their URLs.
     */
    public String getPath() {
        return getId();
    }

    /**
     * The id under which played media are saved.
     */
    public String getEntryId() {
        return getId();
    }

    /**
     * Where the server reads the file from: its id (for M3U entries, the stream URL).
     */
    public String getAddress() {
        return getId();
    }

    /**
     * Byte length served by FileStreamServlet; the listed size.
     */
    public long getLength() {
        return getSize();
    }

    public InputStream openStream(long fromOffset, long toOffset) throws IOException, ServerException {
        return getServer().openStream(this, fromOffset, toOffset);
    }

    public String getThumbnailUrl() {
        // A null address from MediaHelper is not cached, so a failed build is retried on each
        // call.
        if (thumbnailAddress == null) {
            thumbnailAddress = MediaHelper.getThumbnailAddress(this);
        }

        return thumbnailAddress;
    }

    public String getUniqueId() {
        return getServer().getFileUniqueId(this);
    }

    public Bitmap getThumbnail2(int maxImageWidthOrHeight) throws ServerException {
        // Uses the file address, unlike MediaHelper.getVideoThumbnail, which goes through the
        // overridable getPlaybackUrl; a null result from the cache yields a null bitmap.
        ThumbnailCache.ThumbnailInfo videoThumbnailAndSize = ThumbnailCache.loadThumbnail(getFileUrl(), maxImageWidthOrHeight, getUniqueId(), true);

        Bitmap videoThumbnail = null;

        if (videoThumbnailAndSize != null) {
            videoThumbnail = videoThumbnailAndSize.getBitmap();
        }

        return videoThumbnail;
    }

    public boolean isStreamable() {
        return true;
    }
}
