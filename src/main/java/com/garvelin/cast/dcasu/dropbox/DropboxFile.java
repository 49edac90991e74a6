/*
 * Represents one file in a Dropbox listing. It carries a playback address fixed when the entry was
 * built, and it fetches its thumbnail through the server's shared Dropbox client. The thumbnail is
 * decoded from the SDK download stream and cached under the entry's unique id. Any failure, or
 * data that cannot be decoded, falls back to the base class thumbnail.
 */
package com.garvelin.cast.dcasu.dropbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.v2.files.FileMetadata;
import com.garvelin.android.utils.ThumbnailCache;
import com.garvelin.cast.dcasu.server.DirectoryInfo;
import com.garvelin.cast.dcasu.server.MediaEntry;
import com.garvelin.cast.dcasu.server.ServerException;

import java.io.InputStream;

public class DropboxFile extends MediaEntry {

    private static final String TAG = DropboxFile.class.getName();
    /**
     * Temporary link that the server requested when it built this entry; it is null if that
     * request failed, and getFileUrl returns it unchanged.
     */
    private final String address;

    public DropboxFile(DropboxServer dropboxServer, DirectoryInfo parent, String fileName, String id, long lastModified, long length, String fileAddress) {
        super(dropboxServer, parent, fileName, id, lastModified, length, false);
        address = fileAddress;
    }

    @Override
    public String getFileUrl() throws ServerException {
        return address;
    }

    @Override
    public boolean isVideo() {
        return false;
    }

    @Override
    public boolean isAudio() {
        return false;
    }

    @Override
    public Bitmap getThumbnail2(int maxImageWidthOrHeight) throws ServerException {
        Bitmap bitmap;
        String uniqueID = getUniqueId();
        try {
            DbxDownloader<FileMetadata> mediaThumbnail = ((DropboxServer)getServer()).getDbxClient().files().getThumbnail(getId());
            // The downloader is closed in finally, so the connection is released even when
            // decoding throws.
            try {
                InputStream inputStream = mediaThumbnail.getInputStream();
                bitmap = BitmapFactory.decodeStream(inputStream);
            } finally {
                mediaThumbnail.close();
            }
            // decodeStream returns null for data it cannot decode, so only a real bitmap is
            // cached.
            if (bitmap != null) {
                ThumbnailCache.cacheBitmap(uniqueID, bitmap);
            } else {
                bitmap = super.getThumbnail2(maxImageWidthOrHeight);
            }
        } catch (Throwable th) {
            Log.w(TAG, "Unable to get thumbnail", th);
            bitmap = super.getThumbnail2(maxImageWidthOrHeight);
        }

        return bitmap;
    }

}
