package com.garvelin.filenameparser;

/**
 * A container for knowing what info was found for the type of media file being searched for
 *
 */
public class ShowMovieInfo {

    private String title;
    private Integer seasonNumber;
    private Integer episodeNumber;
    private String year;
    private String resolution;
    private String fileName;

    public ShowMovieInfo(String fileName) {
        this.fileName = fileName;
    }

    public Integer getEpisodeNumber() {
        return episodeNumber;
    }

    public void setEpisodeNumber(Integer episodeNumber) {
        this.episodeNumber = episodeNumber;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public Integer getSeasonNumber() {
        return seasonNumber;
    }

    public void setSeasonNumber(Integer seasonNumber) {
        this.seasonNumber = seasonNumber;
    }

    /**
     * Falls back to the raw file name unless a non-blank title comes with a year or with both
     * numbers. For example, a title alone returns the whole file name.
     */
    public String getTitle() {
        //The title is only used along with a year, or with both season and episode numbers; otherwise we want the file name
        return (hasTitle() && ((hasSeasonNumber() && hasEpisodeNumber()) || hasYear())) ? title : fileName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Reduces to: year when both title and year are non-blank, else null. For example, year "1999"
     * with no title gives null.
     */
    public String getYear() {
        //The year is only returned when we also have a title
        return ((!hasTitle()) && isYearPresent()) ? null : (isYearPresent() ? year : null);
    }

    public void setYear(String year) {
        this.year = year;
    }

    private boolean hasTitle() {
        // Blank counts as missing, so a title left empty by cleanup still falls back to the file
        // name.
        return StringUtils.isNotBlank(title);
    }

    private boolean isYearPresent() {
        return StringUtils.isNotBlank(year);
    }

    @Override
    public String toString() {
        return "ShowMovieInfo [title=" + getTitle() + ", seasonNumber=" + getSeasonNumber() + ", episodeNumber="
                + getEpisodeNumber() + ", year=" + getYear() + ", resolution=" + getResolution() + "]";
    }

    /**
     * Do we have a season number?
     *
     * @return boolean
     */
    public boolean hasSeasonNumber() {
        return getSeasonNumber() != null;
    }

    /**
     * Do we have an episode number?
     *
     * @return boolean
     */
    public boolean hasEpisodeNumber() {
        return getEpisodeNumber() != null;
    }

    /**
     * Do we have a year?
     *
     * @return boolean
     */
    public boolean hasYear() {
        // Goes through getYear, so this is false without a title even when a year was set.
        return getYear() != null;
    }

    /**
     * Do we have either an episode number or a season number
     *
     * @return boolean
     */
    public boolean hasSeasonOrEpisode() {
        return hasSeasonNumber() || hasEpisodeNumber();
    }

    /**
     * Generates the season/episode label, or the year if one is present
     *
     * @return {@link String} label value. That can be blank.
     */
    public String getSeasonEpisodeLabel() {
        // No zero padding: season 6, episode 1 gives "S6E1". A year replaces the whole label, e.g.
        // "1999".
        String seasonAndEpisode = "";
        if (hasSeasonNumber()) {
            seasonAndEpisode = seasonAndEpisode + "S" + getSeasonNumber();
        }
        if (hasEpisodeNumber()) {
            seasonAndEpisode = seasonAndEpisode + "E" + getEpisodeNumber();
        }
        if (hasYear()) {
            seasonAndEpisode = getYear();
        }
        return seasonAndEpisode;
    }
}
