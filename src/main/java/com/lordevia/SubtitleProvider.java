/*
 * Runs login, search and download against SubtitleService in AsyncTasks and reports each outcome
 * to a Callback from onPostExecute. The tasks share the outer instance's loginToken and
 * lastLoginTime. LoginTask and SearchTask both refresh the token once more than 15 minutes have
 * passed since the last login. setRequest must be called before search(), and only one search may
 * be unfinished at a time. Downloads carry no such guard. Search results are also kept in the
 * public results field, which is emptied when each search starts.
 */
package com.lordevia;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.FileUtils;
import com.lordevia.client.Subtitle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Logs in to a subtitle service, searches it and downloads subtitles, each in a background task.
 */
public class SubtitleProvider {

    /**
     * Fetches the subtitle bytes, chooses the target file name, overwrites that file and remembers
     * where it was written. The Boolean result is true only when the bytes were saved.
     */
    public class DownloadTask extends AsyncTask<String, Void, Boolean> {

        private final Subtitle subtitle;
        private boolean convertBadChars = false;
        private boolean toSrt = true;
        private String savedPath = null;

        public DownloadTask(Subtitle sub, boolean srt, boolean badCharsConvert) {
            subtitle = sub;
            toSrt = srt;
            convertBadChars = badCharsConvert;
        }

        /**
         * savedPath stays null unless the write succeeded, so onDownload gets a null path on
         * failure.
         */
        protected void deliverResult(Boolean results) {
            super.onPostExecute(results);
            callback.onDownload(results.booleanValue(), savedPath, subtitle);
        }

        protected Boolean download(String... path) {
            try {
                byte[] bytes = service.download(context, subtitle, toSrt, convertBadChars);
                if (bytes == null)
                    throw new SubtitleException("Null download");

                String p = path[0];
                String extension = FileUtils.getExtension(p);
                // If the extension is not "vtt", its trailing characters are replaced with "srt"
                // when converting to SRT and with "vtt" otherwise. A path already ending in "vtt"
                // is kept as is, even with toSrt set.
                if (toSrt && !"vtt".equals(extension))
                    p = p.substring(0, p.length() - extension.length()) + "srt";
                if (!toSrt && !"vtt".equals(extension))
                    p = p.substring(0, p.length() - extension.length()) + "vtt";

                File file = new File(p);
                // Removes any earlier file at the final path so that only the new bytes remain
                // there.
                if (file.exists())
                    file.delete();

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file.getPath());
                    fos.write(bytes);
                    fos.flush();
                    fos.close();
                    savedPath = file.getAbsolutePath();
                    Log.i(LOG_TAG, "Downloaded subtitle to " + savedPath + " and file has size of " + file.length());
                    return true;
                } catch (IOException e) {
                    Log.w(LOG_TAG, "Unable to save sub", e);
                    AppLogger.reportException(e);
                } finally {
                    // Closes the stream when the write throws; after a successful write it was
                    // already closed above.
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
            catch (NumberFormatException nfe) {
                Log.w(LOG_TAG, "Error converting number", nfe);
                AppLogger.reportException(nfe);
            }
            catch (SubtitleException e) {
                Log.w(LOG_TAG, "Error downloading subtitles " + subtitle, e);
                AppLogger.reportException(e);
            }
            // Reached after any caught failure, so onDownload receives false.
            return false;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            return download(strings);
        }

        @Override
        protected void onPostExecute(Boolean bytes) {
            deliverResult(bytes);
        }
    }

    private static final String LOG_TAG = SubtitleProvider.class.getSimpleName();
    private AsyncTask<String, Void, Boolean> downloadTask;

    /**
     * Logs in only when the last login is more than 15 minutes old. The Boolean is true only when
     * a new token was obtained, so a call while the token is still fresh reports false.
     */
    public class LoginTask extends AsyncTask<String, Void, Boolean> {

        protected void deliverLoginResult(Boolean results) {
            super.onPostExecute(results);
            callback.onLogin(results.booleanValue());
        }

        protected Boolean login(String... params) {
            try {
                // 1000 * 60 * 15 = 900000 ms. lastLoginTime starts at 0, so the first call always
                // passes this check.
                if ((System.currentTimeMillis() - SubtitleProvider.this.lastLoginTime) > (1000 * 60 * 15)) { // 15 min expiry
                    // params[0] is the username and params[1] the password, in the order login()
                    // passes them.
                    SubtitleProvider.this.loginToken = SubtitleProvider.this.service.login(params[0], params[1]);
                    SubtitleProvider.this.lastLoginTime = System.currentTimeMillis();
                    return true;
                }
            }
            catch (SubtitleException e) {
                // Service-reported login failures are only logged; other exceptions are also
                // reported through AppLogger.
                Log.w(LOG_TAG, "Unable to log in", e);
                return false;
            }
            catch (Exception e) {
                Log.w(LOG_TAG, "Error loging in", e);
                AppLogger.reportException(e);
                return false;
            }
            return false;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            return login(strings);
        }

        @Override
        protected void onPostExecute(Boolean bytes) {
            deliverLoginResult(bytes);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Builds one service query object for each search criterion the request supplies, then runs
     * them together with the current token. A null result means failure, and the caught exception
     * is passed to onError.
     */
    public class SearchTask extends AsyncTask<Void, Void, ArrayList<Subtitle>> {

        private Throwable error = null;

        protected void deliverResults(ArrayList<Subtitle> results) {
            super.onPostExecute(results);
            // A non-null list, even an empty one, goes to onSearchResults; only a failed search
            // reaches onError.
            if (results != null) {
                callback.onSearchResults(results);
            }
            else {
                callback.onError(error);
            }
        }

        protected ArrayList<Subtitle> search(Void... params) {
            try {
                // Uses the same 15-minute refresh as LoginTask, with the stored credentials, so a
                // search works without calling login() first.
                if ((System.currentTimeMillis() - SubtitleProvider.this.lastLoginTime) > (1000 * 60 * 15)) { // 15 min expiry
                    SubtitleProvider.this.loginToken = SubtitleProvider.this.service.login(SubtitleProvider.this.username, password);
                    SubtitleProvider.this.lastLoginTime = System.currentTimeMillis();
                }

                List<Object> reqList = new ArrayList<>();
                String path = SubtitleProvider.this.request.getFilePath();

                File file = new File(path);
                // A file search is added only when the path names an existing local file.
                if (file.exists()) {
                    Object r = service.searchByFile(file, SubtitleProvider.this.request.getLanguage());
                    reqList.add(r);
                }


                if (SubtitleProvider.this.request.getFileName() != null) {
                    Object r = service.searchByFileName(SubtitleProvider.this.request.getFileName(), SubtitleProvider.this.request.getLanguage());
                    reqList.add(r);
                }

                if (!TextUtils.isEmpty(SubtitleProvider.this.request.getQuery())) {
                    Object r = SubtitleProvider.this.service.searchByQuery(SubtitleProvider.this.request.getQuery(),
                            SubtitleProvider.this.request.getLanguage(),
                            SubtitleProvider.this.request.getSeason(),
                            SubtitleProvider.this.request.getEpisode(),
                            SubtitleProvider.this.request.getYear());
                    reqList.add(r);
                }

                // -1 means no hash was supplied; a hash with its top bit set is negative too.
                if (SubtitleProvider.this.request.getHash() != -1) {
                    Object r = service.searchByHash(SubtitleProvider.this.request.getHash(), SubtitleProvider.this.request.getLanguage());
                    reqList.add(r);
                }

                String imdbid = SubtitleProvider.this.request.getImdbId();
                if (!TextUtils.isEmpty(imdbid)) {
                    Object r = service.searchByImdbId(imdbid, request.getLanguage());
                    reqList.add(r);
                }

                // An empty reqList is still passed to the service when the request supplies no
                // criteria.
                SubtitleProvider.this.results = SubtitleProvider.this.service.search(
                        SubtitleProvider.this.loginToken,
                        reqList);

                return SubtitleProvider.this.results;
            }
            catch (Exception e) {
                Log.w(LOG_TAG, "Error searching", e);
                AppLogger.reportException(e);
                // Kept for deliverResults, because the null return carries no reason.
                error = e;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background search, so results reads as empty
            // while a search is in progress.
            SubtitleProvider.this.results = new ArrayList<>();
        }

        @Override
        protected ArrayList<Subtitle> doInBackground(Void... voids) {
            return search(voids);
        }

        @Override
        protected void onPostExecute(ArrayList<Subtitle> results) {
            deliverResults(results);
        }
    }

    /**
     * Receives the results of the login, search and download tasks.
     */
    public interface Callback {
        void onError(Throwable th);
        void onSearchResults(List<Subtitle> results);
        void onLogin(boolean success);
        void onDownload(boolean success, String path, Subtitle results);
    }

    private Callback callback;

    /**
     * Milliseconds since the epoch of the last successful login, 0 before any login.
     */
    private long lastLoginTime;

    private SubtitleService service;

    /**
     * The search request to perform
     */
    private SearchRequest request;

    /**
     * The results of the last search
     */
    public ArrayList<Subtitle> results;

    /**
     * The asynchronous search task
     */
    private AsyncTask<Void, Void, ArrayList<Subtitle>> searchTask;

    private Context context;

    /**
     * Null until a login succeeds; SearchTask sends whatever value it holds.
     */
    private String loginToken;

    private String username = "";

    private String password = "";

//---------------------------------------------------------
// Interface
//---------------------------------------------------------

    /**
     * Creates a new SubtitleProvider that logs in to the service with the given credentials.
     */
    public SubtitleProvider(Context context, Callback callback, String username, String password) throws MalformedURLException {
        // Stores the credentials and creates the service; no login happens here.
        this.context = context;
        this.callback = callback;
        this.service = new SubtitleService();
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }


    public String getPassword() {
        return password;
    }

    /**
     * Sets the search request
     *
     * @param searchRequest the search request to perform
     */
    public void setRequest(SearchRequest searchRequest) {
        this.request = searchRequest;
    }

    /**
     * Executes the search in another thread
     *
     * @return true if the search was successfully started
     */
    public boolean search() {
        // Returns false without a request, or while a previous search task is pending or running.
        if (request == null)
            return false;
        if (searchTask != null && !searchTask.getStatus().equals(AsyncTask.Status.FINISHED))
            return false;
        searchTask = new SearchTask();
        searchTask.execute();
        return true;
    }

    public void download(Subtitle sub, String path, boolean srt, boolean badCharsConvert) {
        Log.i(LOG_TAG, "About to download subtitle to " + path);
        // Each call starts a new task and replaces the downloadTask reference. Completion is
        // reported only through onDownload.
        downloadTask = new DownloadTask(sub, srt, badCharsConvert);
        downloadTask.execute(path);
        // This log line runs as soon as the task has been queued, before any bytes are written.
        Log.i(LOG_TAG, "Downloaded subtitle to " + path);
    }

    public AsyncTask<String, Void, Boolean> login()
    {
       // Returns the started task, so a caller can wait on it or cancel it. The result also
       // reaches Callback.onLogin.
       return new LoginTask().execute(getUsername(), getPassword());
    }
}
