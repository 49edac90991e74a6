/*
 * Stand-in for com.google.android.exoplayer2.trackselection.DefaultTrackSelector (ExoPlayer
 * 2.4.x): holds the selection parameters (the preferred audio language). The stand-in player
 * exposes no alternative tracks, so there is nothing for the preference to choose between.
 */
package com.google.android.exoplayer2.trackselection;

import android.text.TextUtils;

public final class DefaultTrackSelector {

    /** Immutable selection constraints; the with* methods return a changed copy. */
    public static final class Parameters {

        public final String preferredAudioLanguage;

        public Parameters() {
            this(null);
        }

        private Parameters(String preferredAudioLanguage) {
            this.preferredAudioLanguage = preferredAudioLanguage;
        }

        public Parameters withPreferredAudioLanguage(String preferredAudioLanguage) {
            if (TextUtils.equals(preferredAudioLanguage, this.preferredAudioLanguage)) {
                return this;
            }
            return new Parameters(preferredAudioLanguage);
        }
    }

    private volatile Parameters parameters = new Parameters();

    public Parameters getParameters() {
        return parameters;
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }
}
