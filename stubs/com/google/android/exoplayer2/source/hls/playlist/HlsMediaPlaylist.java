/*
 * Stand-in for com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist (ExoPlayer
 * 2.4.x): a media playlist's segments and the header values the callers read.
 */
package com.google.android.exoplayer2.source.hls.playlist;

import java.util.Collections;
import java.util.List;

public final class HlsMediaPlaylist extends HlsPlaylist {

    public static final int PLAYLIST_TYPE_UNKNOWN = 0;
    public static final int PLAYLIST_TYPE_VOD = 1;
    public static final int PLAYLIST_TYPE_EVENT = 2;

    /** One media segment. */
    public static final class Segment {

        /** The URL as written in the playlist (maybe relative). */
        public final String url;
        public final long durationUs;
        /** Whether the segment is under an #EXT-X-KEY with METHOD=AES-128. */
        public final boolean isEncrypted;
        /** The key's URI as written (maybe relative); null when not encrypted. */
        public final String encryptionKeyUri;
        /**
         * The IV attribute as written (e.g. "0x0102..."), or, when the key has no IV, the
         * segment's media sequence number in hex; null when not encrypted.
         */
        public final String encryptionIV;
        /** Byte offset of an #EXT-X-BYTERANGE sub-range, 0 without one. */
        public final long byterangeOffset;
        /** Length of an #EXT-X-BYTERANGE sub-range, -1 without one (the whole resource). */
        public final long byterangeLength;

        public Segment(String url, long durationUs, boolean isEncrypted, String encryptionKeyUri,
                String encryptionIV, long byterangeOffset, long byterangeLength) {
            this.url = url;
            this.durationUs = durationUs;
            this.isEncrypted = isEncrypted;
            this.encryptionKeyUri = encryptionKeyUri;
            this.encryptionIV = encryptionIV;
            this.byterangeOffset = byterangeOffset;
            this.byterangeLength = byterangeLength;
        }
    }

    /** One of the PLAYLIST_TYPE_* values. */
    public final int playlistType;
    /** #EXT-X-MEDIA-SEQUENCE, 0 when absent. */
    public final int mediaSequence;
    /** #EXT-X-TARGETDURATION in microseconds, -1 when absent. */
    public final long targetDurationUs;
    /** Whether #EXT-X-ENDLIST is present. */
    public final boolean hasEndTag;
    public final List<Segment> segments;

    public HlsMediaPlaylist(String baseUri, int playlistType, int mediaSequence,
            long targetDurationUs, boolean hasEndTag, List<Segment> segments) {
        super(baseUri);
        this.playlistType = playlistType;
        this.mediaSequence = mediaSequence;
        this.targetDurationUs = targetDurationUs;
        this.hasEndTag = hasEndTag;
        this.segments = Collections.unmodifiableList(segments);
    }
}
