/*
 * Builds a poster image URL for a media entry by searching TheMovieDb through MovieDbHelper.
 * Entries with a season or episode are searched as TV shows and all others as movies. The helper
 * and the image base URL are fetched once and cached in static fields, and any error yields null.
 */
package com.garvelin.cast.dcasu.playback;

import android.util.Log;

import com.garvelin.cast.dcasu.database.AppDatabase;
import com.garvelin.cast.dcasu.server.MediaEntry;
import com.garvelin.filenameparser.ShowMovieInfo;

import info.movito.themoviedbapi.model.MovieDb;
import info.movito.themoviedbapi.model.tv.TvSeries;

public class PosterLookup {
	
	private static final String TAG = PosterLookup.class.getName();
	
	private static MovieDbHelper dbHelper = null;
	
	private static String imageBaseUrl = null;

	private PosterLookup() {}
	
	/**
	 * A poster is used only when the title of the first search result equals the parsed title
	 * after lowercasing and trimming. If getInstance returned null, the later call throws and the
	 * catch returns null; dbHelper stays null, so the next lookup tries again.
	 */
	public static String lookupPoster(MediaEntry serverEntry) {
		String posterURL = null;
		try {
			if (dbHelper == null) {
				dbHelper = MovieDbHelper.getInstance();
			}
			if (serverEntry.isSupported()) {
				ShowMovieInfo metadata = serverEntry.getMetadata();
				if (metadata != null) {
					String name = metadata.getTitle();
					boolean isTVShow = metadata.hasSeasonOrEpisode();
					if (imageBaseUrl == null) {
						imageBaseUrl = dbHelper.getImageBaseUrl();
					}

					String image = null;
					if (isTVShow) {
						TvSeries tv = dbHelper.searchTvShow(name);
						if (tv != null) {
							String tvShowName = tv.getName().toLowerCase().trim();
							if (tvShowName.equals(name.toLowerCase().trim())) {
								image = tv.getPosterPath();
							}
						}
					} else {
						Integer year = null;
						// A year that cannot be parsed is logged, and the movie search then runs
						// with year null.
						String date = serverEntry.getMetadata().getYear();
						if (date != null) {
							try {
								year = Integer.parseInt(date.trim());
							} catch (NumberFormatException ex) {
								Log.w(TAG, "Unable to convert " + date + " from " + serverEntry.getFileName(), ex);
							}
						}
						MovieDb movie = dbHelper.searchMovie(name, year);
						if (movie != null) {
							String movieName = movie.getTitle().toLowerCase().trim();
							if (movieName.equals(name.toLowerCase().trim())) {
								image = movie.getPosterPath();
							}
						}
					}

					if (image != null) {
						// For example, a base URL "B/" and a poster path "/x.jpg" give
						// "B/w500/x.jpg".
						posterURL = imageBaseUrl + "w500" + image;
					}
				}
			}
		} catch (Throwable err) {
			Log.w(TAG, "error getting poster for " + serverEntry.getFileName(), err);
		}
		return posterURL;
	}

    public static AppDatabase.MediaImage getMediaItem(ShowMovieInfo metadata) {
        return AppDatabase.getMediaImage(metadata.getTitle(), metadata.hasSeasonOrEpisode());
    }
	
}
