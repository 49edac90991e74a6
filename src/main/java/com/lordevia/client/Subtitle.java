/*
 * Holds one search hit, copying the fields it needs out of the answer's map as strings when the
 * object is built, so later reads never touch the map. Size is the only parsed field, and the
 * title falls back from the release name to the movie name.
 */
package com.lordevia.client;

import java.util.Map;

/**
 * One subtitle found by the service, read from an entry of the SearchSubtitles answer.
 */
public class Subtitle {
    private final String id;
    private final String fileName;
    private final String format;
    private final long size;
    private final String downloadsCount;
    private final String language;
    private final String title;

    public Subtitle(Map<?, ?> entry) {
        id = string(entry, "IDSubtitleFile");
        fileName = string(entry, "SubFileName");
        format = string(entry, "SubFormat");
        String subSize = string(entry, "SubSize");
        long parsedSize = -1;
        try {
            // A missing SubSize gives a NullPointerException and a non-numeric one a
            // NumberFormatException; both leave the size at -1.
            parsedSize = Long.parseLong(subSize.trim());
        } catch (NullPointerException | NumberFormatException ignored) {
        }
        size = parsedSize;
        downloadsCount = string(entry, "SubDownloadsCnt");
        language = string(entry, "ISO639");
        String release = string(entry, "MovieReleaseName");
        // A missing or blank release name falls back to MovieName, which may itself be null.
        title = release == null || release.trim().isEmpty() ? string(entry, "MovieName") : release;
    }

    private static String string(Map<?, ?> entry, String key) {
        Object value = entry.get(key);
        // Absent keys give null; other value types are turned into text with toString.
        return value == null ? null : value.toString();
    }

    /**
     * The service's file id, which DownloadSubtitles takes.
     */
    public String getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFormat() {
        return format;
    }

    /**
     * Size in bytes, -1 when the service gave none.
     */
    public long getSize() {
        return size;
    }

    public String getDownloadsCount() {
        return downloadsCount;
    }

    /**
     * Two-letter language code.
     */
    public String getLanguage() {
        return language;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        // Missing fields print as "null" rather than failing.
        return title + " [" + language + ", " + format + "] " + fileName + " (" + id + ")";
    }
}
