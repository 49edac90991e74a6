package com.lordevia;

import java.io.File;
import java.util.regex.Pattern;

/**
 * What to search subtitles for: a name (a title, a release file name or a local file path), with
 * season, episode and year (-1 when unknown), the language and optionally the file's hash.
 */
public class SearchRequest {
    private static final Pattern imdbIdPattern = Pattern.compile("^tt(\\d+)$");

    private final String name;
    private final int season;
    private final int episode;
    private final int year;
    private final String language;
    private long fileSize = -1;
    private long hash = -1;

    public SearchRequest(String name, int season, int episode, int year, String language) {
        this.name = name == null ? "" : name.trim();
        this.season = season;
        this.episode = episode;
        this.year = year;
        this.language = language;
    }

    public String getFilePath() {
        return name;
    }

    /**
     * The last path segment of the name when it has an extension, null otherwise.
     */
    public String getFileName() {
        String fileName = new File(name).getName();
        return fileName.lastIndexOf('.') > 0 ? fileName : null;
    }

    public String getQuery() {
        return name;
    }

    /**
     * The IMDb id's digits when the name is an IMDb id ("tt0133093"), null otherwise.
     */
    public String getImdbId() {
        java.util.regex.Matcher matcher = imdbIdPattern.matcher(name);
        return matcher.matches() ? matcher.group(1) : null;
    }

    public int getSeason() {
        return season;
    }

    public int getEpisode() {
        return episode;
    }

    public int getYear() {
        return year;
    }

    public String getLanguage() {
        return language;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * @param hash The 64-bit file hash as hex; anything else leaves the hash unset.
     */
    public void setHash(String hash) {
        try {
            this.hash = Long.parseUnsignedLong(hash.trim(), 16);
        } catch (NumberFormatException e) {
            this.hash = -1;
        }
    }

    /**
     * The file hash as 64 bits (negative when its top bit is set), -1 when none was set.
     */
    public long getHash() {
        return hash;
    }
}
