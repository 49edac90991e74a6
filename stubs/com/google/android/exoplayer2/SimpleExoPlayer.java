/*
 * Stand-in for com.google.android.exoplayer2.SimpleExoPlayer (ExoPlayer 2.4.x). The phone's audio
 * output is a device and is not rebuilt: this player loads its MediaSource on a background thread
 * (opening and reading the start of the media), goes BUFFERING -> READY, or IDLE with
 * onPlayerError when loading fails, keeps a position that advances with the clock while READY and
 * playWhenReady, and goes ENDED when the position reaches a known duration. Listener callbacks are
 * posted to the main looper, as 2.4 did for a player built on the main thread.
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer implements ExoPlayer {

    private final DefaultLoadControl loadControl;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private final Runnable endCheck = new Runnable() {
        @Override
        public void run() {
            checkEnded();
        }
    };

    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private boolean released;
    /** Bumped by every prepare, stop and release, so a load that finishes later is ignored. */
    private int loadGeneration;
    private long durationMs = -1;
    private long positionMs;
    /** Clock time when positionMs was last taken, while the position is advancing. */
    private long clockBaseMs = -1;

    SimpleExoPlayer(DefaultTrackSelector trackSelector, DefaultLoadControl loadControl) {
        this.loadControl = loadControl;
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public synchronized void prepare(final MediaSource mediaSource) {
        final int generation = ++loadGeneration;
        durationMs = -1;
        freezePosition();
        positionMs = 0;
        setState(STATE_BUFFERING);
        post(new Event() {
            @Override
            void send(EventListener listener) {
                listener.onLoadingChanged(true);
            }
        });
        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long duration = mediaSource.load(loadControl.bufferBytes);
                    loadFinished(generation, duration, null);
                } catch (IOException e) {
                    loadFinished(generation, -1, e);
                } catch (RuntimeException e) {
                    loadFinished(generation, -1, new IOException(e));
                }
            }
        }, "SimpleExoPlayer:Loader");
        loader.setDaemon(true);
        loader.start();
    }

    private synchronized void loadFinished(int generation, long duration, IOException error) {
        if (generation != loadGeneration) {
            return;
        }
        post(new Event() {
            @Override
            void send(EventListener listener) {
                listener.onLoadingChanged(false);
            }
        });
        if (error != null) {
            setState(STATE_IDLE);
            final ExoPlaybackException exception = ExoPlaybackException.createForSource(error);
            post(new Event() {
                @Override
                void send(EventListener listener) {
                    listener.onPlayerError(exception);
                }
            });
            return;
        }
        durationMs = duration;
        post(new Event() {
            @Override
            void send(EventListener listener) {
                listener.onTracksChanged(TrackGroupArray.EMPTY, new TrackSelectionArray());
            }
        });
        setState(STATE_READY);
        updateClock();
        checkEnded();
    }

    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        freezePosition();
        this.playWhenReady = playWhenReady;
        notifyStateChanged();
        updateClock();
        checkEnded();
    }

    public synchronized boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public synchronized int getPlaybackState() {
        return playbackState;
    }

    public synchronized long getCurrentPosition() {
        long position = positionMs;
        if (clockBaseMs >= 0) {
            position += SystemClock.elapsedRealtime() - clockBaseMs;
        }
        return durationMs >= 0 ? Math.min(position, durationMs) : position;
    }

    public synchronized void seekTo(long positionMs) {
        freezePosition();
        this.positionMs = Math.max(0, positionMs);
        if (playbackState == STATE_ENDED && (durationMs < 0 || this.positionMs < durationMs)) {
            setState(STATE_READY);
        }
        post(new Event() {
            @Override
            void send(EventListener listener) {
                listener.onPositionDiscontinuity();
            }
        });
        updateClock();
        checkEnded();
    }

    public TrackGroupArray getCurrentTrackGroups() {
        return TrackGroupArray.EMPTY;
    }

    public synchronized void stop() {
        loadGeneration++;
        freezePosition();
        setState(STATE_IDLE);
    }

    public synchronized void release() {
        loadGeneration++;
        freezePosition();
        released = true;
        playbackState = STATE_IDLE;
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
    }

    /** Takes the advanced position into positionMs and stops the clock. */
    private void freezePosition() {
        positionMs = getCurrentPosition();
        clockBaseMs = -1;
        handler.removeCallbacks(endCheck);
    }

    /** Starts the clock when the position should advance. */
    private void updateClock() {
        if (playbackState == STATE_READY && playWhenReady && clockBaseMs < 0) {
            clockBaseMs = SystemClock.elapsedRealtime();
        }
    }

    /** Goes ENDED at a known duration, or checks again when the position will reach it. */
    private synchronized void checkEnded() {
        if (released || playbackState != STATE_READY || durationMs < 0) {
            return;
        }
        long remaining = durationMs - getCurrentPosition();
        if (remaining <= 0) {
            freezePosition();
            setState(STATE_ENDED);
        } else if (clockBaseMs >= 0) {
            handler.removeCallbacks(endCheck);
            handler.postDelayed(endCheck, remaining);
        }
    }

    private void setState(int state) {
        if (playbackState != state) {
            playbackState = state;
            notifyStateChanged();
        }
    }

    private void notifyStateChanged() {
        final boolean playWhenReady = this.playWhenReady;
        final int state = playbackState;
        post(new Event() {
            @Override
            void send(EventListener listener) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        });
    }

    private void post(final Event event) {
        if (released) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    event.send(listener);
                }
            }
        });
    }

    private abstract static class Event {
        abstract void send(EventListener listener);
    }
}
