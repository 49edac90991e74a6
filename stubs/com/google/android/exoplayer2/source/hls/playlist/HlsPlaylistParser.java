/*
 * Stand-in for com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser (ExoPlayer
 * 2.4.x): a small M3U8 parser. A playlist is a master playlist when #EXT-X-STREAM-INF comes
 * before any media-playlist tag, a media playlist when a media-playlist tag comes first; with
 * neither it is rejected. Numbers are read with Integer/Long/Double.parseX, so a malformed number
 * throws NumberFormatException as the original did.
 */
package com.google.android.exoplayer2.source.hls.playlist;

import android.net.Uri;

import com.google.android.exoplayer2.Format;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HlsPlaylistParser {

    private static final String TAG_STREAM_INF = "#EXT-X-STREAM-INF";
    private static final String TAG_TARGET_DURATION = "#EXT-X-TARGETDURATION";
    private static final String TAG_MEDIA_SEQUENCE = "#EXT-X-MEDIA-SEQUENCE";
    private static final String TAG_PLAYLIST_TYPE = "#EXT-X-PLAYLIST-TYPE";
    private static final String TAG_MEDIA_DURATION = "#EXTINF";
    private static final String TAG_KEY = "#EXT-X-KEY";
    private static final String TAG_BYTERANGE = "#EXT-X-BYTERANGE";
    private static final String TAG_DISCONTINUITY = "#EXT-X-DISCONTINUITY";
    private static final String TAG_ENDLIST = "#EXT-X-ENDLIST";
    private static final String METHOD_AES128 = "AES-128";
    private static final long MICROS_PER_SECOND = 1000000L;

    public HlsPlaylist parse(Uri uri, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        List<String> lines = new ArrayList<>();
        Boolean master = null;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            lines.add(line);
            if (master == null) {
                if (line.startsWith(TAG_STREAM_INF)) {
                    master = true;
                } else if (line.startsWith(TAG_TARGET_DURATION)
                        || line.startsWith(TAG_MEDIA_SEQUENCE)
                        || line.startsWith(TAG_MEDIA_DURATION)
                        || line.startsWith(TAG_KEY)
                        || line.startsWith(TAG_BYTERANGE)
                        || line.startsWith(TAG_DISCONTINUITY)
                        || line.startsWith(TAG_ENDLIST)) {
                    master = false;
                }
            }
        }
        if (master == null) {
            // The ExoPlayer parser throws ParserException here, a subclass of IOException, while
            // this stub throws a plain IOException, so a catch written for ParserException will
            // not see it; the same holds for the BANDWIDTH and URI checks below.
            throw new IOException("Failed to parse the playlist, could not identify any tags.");
        }
        String baseUri = uri.toString();
        return master ? parseMasterPlaylist(baseUri, lines) : parseMediaPlaylist(baseUri, lines);
    }

    private static HlsMasterPlaylist parseMasterPlaylist(String baseUri, List<String> lines)
            throws IOException {
        List<HlsMasterPlaylist.HlsUrl> variants = new ArrayList<>();
        Map<String, String> streamInf = null;
        // #EXT-X-MEDIA lines are skipped, so no audio or subtitle renditions are read, whereas
        // ExoPlayer's parser builds them into the master playlist alongside the variants.
        for (String line : lines) {
            if (line.startsWith(TAG_STREAM_INF)) {
                streamInf = parseAttributes(line);
            } else if (!line.startsWith("#") && streamInf != null) {
                String bandwidth = streamInf.get("BANDWIDTH");
                if (bandwidth == null) {
                    throw new IOException("Couldn't match BANDWIDTH in " + TAG_STREAM_INF);
                }
                int bitrate = Integer.parseInt(bandwidth);
                int width = Format.NO_VALUE;
                int height = Format.NO_VALUE;
                String resolution = streamInf.get("RESOLUTION");
                if (resolution != null) {
                    String[] widthAndHeight = resolution.split("x");
                    width = Integer.parseInt(widthAndHeight[0]);
                    height = Integer.parseInt(widthAndHeight[1]);
                    if (width <= 0 || height <= 0) {
                        width = Format.NO_VALUE;
                        height = Format.NO_VALUE;
                    }
                }
                Format format = new Format(Integer.toString(variants.size()),
                        streamInf.get("CODECS"), bitrate, width, height, null);
                variants.add(new HlsMasterPlaylist.HlsUrl(line, format));
                streamInf = null;
            }
        }
        return new HlsMasterPlaylist(baseUri, variants);
    }

    private static HlsMediaPlaylist parseMediaPlaylist(String baseUri, List<String> lines)
            throws IOException {
        int playlistType = HlsMediaPlaylist.PLAYLIST_TYPE_UNKNOWN;
        int mediaSequence = 0;
        long targetDurationUs = -1;
        boolean hasEndTag = false;
        List<HlsMediaPlaylist.Segment> segments = new ArrayList<>();

        long segmentDurationUs = 0;
        int segmentMediaSequence = 0;
        long segmentByterangeOffset = 0;
        long segmentByterangeLength = -1;
        boolean isEncrypted = false;
        String encryptionKeyUri = null;
        String encryptionIV = null;

        // #EXT-X-DISCONTINUITY only decides the playlist kind here and then falls through unread;
        // ExoPlayer's parser counts discontinuities and gives each segment its discontinuity
        // sequence and start time, which this stub's segments do not carry.
        for (String line : lines) {
            if (line.startsWith(TAG_PLAYLIST_TYPE)) {
                String type = tagValue(line);
                if ("VOD".equals(type)) {
                    playlistType = HlsMediaPlaylist.PLAYLIST_TYPE_VOD;
                } else if ("EVENT".equals(type)) {
                    playlistType = HlsMediaPlaylist.PLAYLIST_TYPE_EVENT;
                }
            } else if (line.startsWith(TAG_TARGET_DURATION)) {
                targetDurationUs = Integer.parseInt(tagValue(line)) * MICROS_PER_SECOND;
            } else if (line.startsWith(TAG_MEDIA_SEQUENCE)) {
                mediaSequence = Integer.parseInt(tagValue(line));
                segmentMediaSequence = mediaSequence;
            } else if (line.startsWith(TAG_MEDIA_DURATION)) {
                String value = tagValue(line);
                int comma = value.indexOf(',');
                String duration = comma >= 0 ? value.substring(0, comma) : value;
                segmentDurationUs = (long) (Double.parseDouble(duration.trim()) * MICROS_PER_SECOND);
            } else if (line.startsWith(TAG_KEY)) {
                Map<String, String> attributes = parseAttributes(line);
                isEncrypted = METHOD_AES128.equals(attributes.get("METHOD"));
                if (isEncrypted) {
                    encryptionKeyUri = attributes.get("URI");
                    if (encryptionKeyUri == null) {
                        throw new IOException("Couldn't match URI in " + line);
                    }
                    encryptionIV = attributes.get("IV");
                } else {
                    encryptionKeyUri = null;
                    encryptionIV = null;
                }
            } else if (line.startsWith(TAG_BYTERANGE)) {
                String[] lengthAndOffset = tagValue(line).split("@");
                segmentByterangeLength = Long.parseLong(lengthAndOffset[0].trim());
                if (lengthAndOffset.length > 1) {
                    segmentByterangeOffset = Long.parseLong(lengthAndOffset[1].trim());
                }
            } else if (line.startsWith(TAG_ENDLIST)) {
                hasEndTag = true;
            } else if (!line.startsWith("#")) {
                String segmentEncryptionIV;
                if (!isEncrypted) {
                    segmentEncryptionIV = null;
                } else if (encryptionIV != null) {
                    segmentEncryptionIV = encryptionIV;
                } else {
                    segmentEncryptionIV = Integer.toHexString(segmentMediaSequence);
                }
                segmentMediaSequence++;
                if (segmentByterangeLength == -1) {
                    segmentByterangeOffset = 0;
                }
                segments.add(new HlsMediaPlaylist.Segment(line, segmentDurationUs, isEncrypted,
                        encryptionKeyUri, segmentEncryptionIV, segmentByterangeOffset,
                        segmentByterangeLength));
                segmentDurationUs = 0;
                if (segmentByterangeLength != -1) {
                    // A following sub-range without an offset starts where this one ended.
                    segmentByterangeOffset += segmentByterangeLength;
                }
                segmentByterangeLength = -1;
            }
        }
        return new HlsMediaPlaylist(baseUri, playlistType, mediaSequence, targetDurationUs,
                hasEndTag, segments);
    }

    /** The text after the tag's colon, trimmed; empty when there is none. */
    private static String tagValue(String line) {
        int colon = line.indexOf(':');
        return colon >= 0 ? line.substring(colon + 1).trim() : "";
    }

    /**
     * Splits a tag's attribute list (NAME=value,NAME="quoted, value") into a map; quotes are
     * removed and commas inside them kept.
     */
    private static Map<String, String> parseAttributes(String line) {
        Map<String, String> attributes = new HashMap<>();
        String list = tagValue(line);
        int i = 0;
        int n = list.length();
        while (i < n) {
            int eq = list.indexOf('=', i);
            if (eq < 0) {
                break;
            }
            String name = list.substring(i, eq).trim();
            int start = eq + 1;
            String value;
            if (start < n && list.charAt(start) == '"') {
                int close = list.indexOf('"', start + 1);
                if (close < 0) {
                    close = n;
                }
                value = list.substring(start + 1, close);
                int comma = list.indexOf(',', close);
                i = comma < 0 ? n : comma + 1;
            } else {
                int comma = list.indexOf(',', start);
                int end = comma < 0 ? n : comma;
                value = list.substring(start, end).trim();
                i = end + 1;
            }
            attributes.put(name, value);
        }
        return attributes;
    }
}
