/*
 * Stand-in for com.google.android.exoplayer2.Format (ExoPlayer 2.4.x): the served ExoPlayer
 * versions have another API. Holds only what the callers read: bitrate (the HLS BANDWIDTH of a
 * variant), the resolution and codecs of a variant, and a track's language.
 */
package com.google.android.exoplayer2;

public final class Format {

    public static final int NO_VALUE = -1;

    public final String id;
    public final String codecs;
    public final int bitrate;
    public final int width;
    public final int height;
    public final String language;

    public Format(String id, String codecs, int bitrate, int width, int height, String language) {
        this.id = id;
        this.codecs = codecs;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.language = language;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Format)) {
            return false;
        }
        Format other = (Format) obj;
        return bitrate == other.bitrate && width == other.width && height == other.height
                && java.util.Objects.equals(id, other.id)
                && java.util.Objects.equals(codecs, other.codecs)
                && java.util.Objects.equals(language, other.language);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(id, codecs, bitrate, width, height, language);
    }

    @Override
    public String toString() {
        return "Format(" + id + ", " + codecs + ", " + bitrate + ", " + language + ", ["
                + width + ", " + height + "])";
    }
}
