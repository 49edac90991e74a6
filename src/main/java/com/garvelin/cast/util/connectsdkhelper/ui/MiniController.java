/*
 * A compact playback bar that shows the current media title and thumbnail and offers play/pause,
 * stop and a tap to open PlayingActivity. refresh() posts updateUi to the UI thread, and updateUi
 * reads the title and MediaInfo from the shared CastSessionManager. Thumbnail loading starts at
 * the last image in the list and steps back one index on each failure until one loads or the list
 * runs out. The play/pause icon is set from outside through setPlaybackPaused.
 */
package com.garvelin.cast.util.connectsdkhelper.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.connectsdk.core.ImageInfo;
import com.connectsdk.core.MediaInfo;
import com.garvelin.android.utils.AppConfig;
import com.garvelin.android.utils.BitmapUtils;
import com.garvelin.android.utils.UiUtils;
import com.garvelin.cast.util.connectsdkhelper.R;
import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager;
import com.garvelin.cast.util.connectsdkhelper.control.PlaybackUtils;

import java.util.List;

public class MiniController extends RelativeLayout implements View.OnClickListener {
    private static final String TAG = MiniController.class.getName();
    private AppCompatImageView toggleButton;
    private TextView titleView;
    private View controllerLayout;
    private ImageView imageView;
    /**
     * Fetched once, when the view is constructed, using a null argument. Every later read goes
     * through this same instance.
     */
    private CastSessionManager mediaHelper = CastSessionManager
            .getInstance(null);
    private AppCompatImageView stopButton;

    public MiniController(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated into this view itself, so initViews can find its children with
        // findViewById.
        inflater.inflate(R.layout.mini_control, this);
        initViews();
    }

    private void initViews() {
        controllerLayout = findViewById(R.id.mini_controller_layout);
        titleView = (TextView) findViewById(R.id.mini_controller_title);
        toggleButton = (AppCompatImageView) findViewById(R.id.mini_controller_toggle_play);
        stopButton = (AppCompatImageView) findViewById(R.id.mini_controller_stop);
        imageView = (ImageView) findViewById(R.id.mini_image);
        // The root view and the inner layout share the same handler, so a tap on either one opens
        // PlayingActivity.
        this.setOnClickListener(this);
        controllerLayout.setOnClickListener(this);
        toggleButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
    }

    /**
     * A negative index ends the fallback chain. Nothing is loaded then, and the image view keeps
     * whatever it showed before.
     */
    private void loadImage(final MediaInfo mInfo, List<ImageInfo> mImages, final int index) {
        if (index >= 0) {

            final String image = mImages.get(index).getUrl();
            // An empty URL or a context that is not a live Activity stops the load without falling
            // back to an earlier image.
            if (!TextUtils.isEmpty(image) && getContext() instanceof Activity && UiUtils.isActivityAlive(((Activity) getContext()))) {
                try {
                    Glide.with(getContext()).load(PlaybackUtils.createThumbnailUrl(image, false)).asBitmap()
                            .into(new SimpleTarget<Bitmap>() {

                                @Override
                                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                    // An invalid bitmap is treated like a failed load, so the
                                    // previous image in the list is tried.
                                    if (BitmapUtils.isInvalid(bitmap)) {
                                        onLoadFailed((Exception) null, (Drawable) null);
                                    } else {
                                        int dimenSize = getResources()
                                                .getDimensionPixelSize(
                                                        R.dimen.mini_controller_image_size);
                                        Bitmap tempBitmap;
                                        // A bitmap that fits inside the square size is copied. A
                                        // larger one is scaled to that size. For example, with a
                                        // size of 96 px, a 64×64 image is copied and a 300×200
                                        // image is scaled.
                                        if (bitmap.getWidth() <= dimenSize && bitmap.getHeight() <= dimenSize) {
                                            tempBitmap = BitmapUtils.copyBitmap(bitmap);
                                        } else {
                                            tempBitmap = BitmapUtils.scaleBitmap(
                                                    dimenSize, bitmap, true);
                                        }

                                        if (AppConfig.isDebug()) {
                                            Log.i(TAG, "Copy notif " + BitmapUtils.getByteCount(tempBitmap) + " from " + image);
                                        }
                                        // The copy or scale can itself give an invalid bitmap, and
                                        // then the current image is left unchanged.
                                        if (!BitmapUtils.isInvalid(tempBitmap)) {
                                            imageView.setImageBitmap(tempBitmap);
                                        }
                                    }
                                }

                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                    if (AppConfig.isDebug()) {
                                        Log.w(TAG, "Minicontroller " + index + " Failed to load image " + image, e);
                                    }
                                    // fall back to the previous image in the list
                                    loadImage(mInfo, mImages, index - 1);
                                }
                            });
                } catch (IllegalStateException ex) {
                    // An IllegalStateException during loading is only logged, which ends the
                    // fallback chain.
                    Log.w(TAG, "Error loading image ", ex);
                }
            }
        }
    }

    /**
     * Safe to call from any thread, because the UI work is posted to the UI thread.
     */
    public void refresh() {
        UiUtils.postToUiThread(new Runnable() {
            @Override
            public void run() {
                updateUi();
            }
        });
    }

    private void updateUi() {
        // A hidden controller skips the whole update, so its title and image can be stale when it
        // becomes visible until refresh() is called again.
        if (getVisibility() == View.VISIBLE) {
            String mediaTitle = mediaHelper.getTitle();
            // The literal string "null" is blanked the same way as an empty title.
            if (TextUtils.isEmpty(mediaTitle) || "null".equals(mediaTitle)) {
                mediaTitle = "";
            }
            titleView.setText(mediaTitle);
            MediaInfo mInfo = mediaHelper.getMediaInfo();
            if (mInfo != null) {
                List<ImageInfo> mImages = mInfo.getImages();
                if (mImages != null && mImages.size() > 0) {
                    // Loading starts from the last image, and onLoadFailed walks back toward index
                    // 0.
                    loadImage(mInfo, mImages, mImages.size() - 1);
                }
            }
        }
    }

    /**
     * A paused state shows the play icon and a playing state shows the pause icon, so the button
     * always offers the opposite action.
     */
    public void setPlaybackPaused(boolean paused) {
        if (paused) {
            toggleButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        } else {
            toggleButton.setImageResource(R.drawable.ic_pause_black_24dp);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.mini_controller_toggle_play) {
            mediaHelper.getPlaybackHelper().togglePlayback();
        } else if (id == R.id.mini_controller_stop) {
            mediaHelper.getPlaybackHelper().stop();
        } else if (id == getId() || id == R.id.mini_controller_layout) {
            Context context = getContext();
            Intent intent = new Intent(context, PlayingActivity.class);
            context.startActivity(intent);
        } else {
            Log.w(TAG, "uknown id " + id);
        }
    }

}
