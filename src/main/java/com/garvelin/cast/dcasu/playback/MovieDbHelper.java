/*
 * Wraps a TheMovieDb client in a lazily built singleton that is shared across threads. init
 * decodes the API key and builds the client while holding initLock, then clears initializing and
 * wakes any waiters. getInstance waits on the same lock until an instance exists. The searches
 * return the first result of a page, or null when the page is empty.
 */
package com.garvelin.cast.dcasu.playback;

import android.util.Log;

import com.garvelin.android.utils.HashUtils;
import com.garvelin.standin.TmdbHostSetting;

import info.movito.themoviedbapi.TmdbApi;
import info.movito.themoviedbapi.TmdbSearch;
import info.movito.themoviedbapi.TvResultsPage;
import info.movito.themoviedbapi.model.MovieDb;
import info.movito.themoviedbapi.model.config.TmdbConfiguration;
import info.movito.themoviedbapi.model.core.MovieResultsPage;
import info.movito.themoviedbapi.model.tv.TvSeries;
import info.movito.themoviedbapi.tools.WebBrowser;

import java.util.List;

public class MovieDbHelper {
	
	private static final String TAG = MovieDbHelper.class.getName();

    private final TmdbApi api;

    private static MovieDbHelper instance = null;
	
	private String apiKey = null;
	
	private static final Object initLock = new Object();
	
	/**
	 * Starts true, so getInstance never starts init itself until some caller has run it once. It
	 * becomes false after every init attempt, whether or not that attempt succeeded.
	 */
	private static boolean initializing = true;
	
	private MovieDbHelper(String apiKey2) {
		apiKey = apiKey2;
		// TMDB itself, unless the tmdb.host setting points the client at a stand-in.
		api = new TmdbApi(apiKey, TmdbHostSetting.reader(new WebBrowser()), true);
	}
	
	/**
	 * Any failure while decoding or building the client is logged and leaves instance as it was.
	 * initializing is still cleared and waiters are notified, so they can retry.
	 */
	public static void init() {
		synchronized (initLock) {
			initializing = true;
	        String apiKey = null;
			try {
				apiKey = HashUtils.decode("MjkdXRI0WMBgEkN6DTDlCSLdNmTqGmYsKeRkXeE3ZmSN");
				apiKey = apiKey.trim();
				instance = new MovieDbHelper(apiKey);
			} catch (Throwable err) {
				Log.w(TAG, "Error instantiating movie db helper", err);
			}
			initializing = false;
			initLock.notifyAll();
		}
	}
	
	/**
	 * Each pass waits up to 100 ms, releasing initLock meanwhile, and calls init again when the
	 * last attempt finished without an instance. After 100 passes, roughly ten seconds, it returns
	 * instance even if that is still null.
	 */
	public static MovieDbHelper getInstance() {
		synchronized (initLock) {
			int sanity = 0;
			while (instance == null && sanity < 100) {
				sanity++;
				if (!initializing) {
					init();
				}
				try {
					Log.w(TAG, "Waiting on init locker");
					initLock.wait(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return instance;
		}
	}

	public String getImageBaseUrl() {
		TmdbConfiguration conf = api.getConfiguration();
		return conf.getBaseUrl();
	}
	
	public MovieDb searchMovie(String originalName, Integer year) {
        TmdbSearch search = api.getSearch();
        
        MovieResultsPage result = search.searchMovie(originalName, year, null, true, null);
        List<MovieDb> movies = result.getResults();
        if (!movies.isEmpty()) {
            return movies.get(0);
        }
        return null;
    }
	
	public TvSeries searchTvShow(String originalName) {
		TmdbSearch search = api.getSearch();
		
		TvResultsPage result = search.searchTv(originalName , null, null);
		List<TvSeries> shows = result.getResults();
		if (!shows.isEmpty()) {
			return shows.get(0);
		}
		return null;
	}
}
