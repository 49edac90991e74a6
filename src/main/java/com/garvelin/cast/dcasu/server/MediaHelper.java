/*
 * Static helpers for MediaEntry. They fill in the duration from the database or from the media
 * itself, build thumbnail addresses and bitmaps, and decide from duration and playback position
 * whether a file counts as watched. Duration probes share one single-thread executor, so they run
 * one at a time in the order they were queued. Each result is written into the entry from that
 * thread.
 */
package com.garvelin.cast.dcasu.server;

import android.graphics.Bitmap;
import android.util.Log;

import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.MediaUtils;
import com.garvelin.android.utils.ThumbnailCache;
import com.garvelin.cast.dcasu.database.AppDatabase;
import com.garvelin.cast.dcasu.servlet.ThumbnailServlet;
import com.garvelin.cast.dcasu.ui.DCastApplication;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Scheduler;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Executors;

public class MediaHelper {
    private static final String TAG = MediaHelper.class.getName();
    private static final Scheduler scheduler = Schedulers.from(Executors.newSingleThreadExecutor());

    private MediaHelper ()  {}

    public static void loadDuration(final MediaEntry file, boolean getDurationFromFileIfNeeded) {
        // Unsupported files get no duration here and keep whatever value they had.
        if (file.isSupported()) {
            long savedDuration = AppDatabase.getFileDuration(file);

            // A saved duration is used only while the entry has none of its own. If the entry
            // already has a duration, or nothing was saved, the media is probed when the flag
            // allows it.
            if (file.getDuration() < 0 && savedDuration > 0) {
                file.setDuration(savedDuration);
            } else if (getDurationFromFileIfNeeded) {
                // Reads the duration from the media itself on a background executor
                Observable.create(new ObservableOnSubscribe<Integer>() {
                    @Override
                    public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                        try {
                            String url = file.getPlaybackUrl();
                            int duration = MediaUtils.getDuration(file.getServer().getContext(), url);

                            emitter.onNext(duration);
                        } catch (ServerException ex) {
                            // A ServerException from building the address goes to onError and then
                            // to AppLogger; RxJava also routes any other exception thrown by
                            // subscribe to onError.
                            emitter.onError(ex);
                        }

                        emitter.onComplete();
                    }
                }).subscribeOn(scheduler).subscribeWith(new DisposableObserver<Integer>() {
                    @Override
                    public void onNext(Integer integer) {
                        // Negative durations from the probe are dropped, which leaves the previous
                        // value in place.
                        if (integer != null && integer >= 0) {
                            file.setDuration(integer);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        AppLogger.reportException(throwable);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
            }
        }
    }

    public static String getThumbnailAddress(MediaEntry file) {
        String thumbnailAddress = null;

        try {
            // Any failure is logged and reported, and the method returns null so that the caller
            // can try again later.
            thumbnailAddress = ThumbnailServlet.buildThumbnailUrl(file);
        } catch (Throwable e) {
            Log.w(TAG, "Unable to generate thumbnail address for " + file.getId(), e);
            DCastApplication.reportException2(e);
        }

        return thumbnailAddress;
    }

    public static Bitmap getThumbnail(MediaEntry video, int maxWidth) {
        String fileId = video.getUniqueId();

        // Looks only in the cache and never reads the media; a file without a unique id has no
        // thumbnail.
        return fileId == null ? null : ThumbnailCache.getCachedThumbnail(fileId, maxWidth);
    }

    public static Bitmap getVideoThumbnail(MediaEntry video, int maxWidth) throws ServerException {
        ThumbnailCache.ThumbnailInfo videoThumbnailAndSize = ThumbnailCache.loadThumbnail(video.getPlaybackUrl(), maxWidth, video.getUniqueId(), true);

        return videoThumbnailAndSize != null ? videoThumbnailAndSize.getBitmap() : null;
    }

    public static boolean isDurationKnown(MediaEntry file) {
        // Both values must be positive, so a file that was never started counts as having no known
        // duration.
        return file.getDuration() > 0 && file.getPlaybackPosition() > 0;
    }

    /**
     * Watched means played to at least 90% of a known duration; reading the position may query
     * the database.
     */
    public static boolean isWatched(MediaEntry file) {
        // With a duration of 1000, position 900 gives 9000 >= 9000 and counts as watched, while
        // position 899 gives 8990 and does not; integer math avoids the rounding of 0.9.
        return isDurationKnown(file) && file.getPlaybackPosition() * 10 >= file.getDuration() * 9;
    }
}
