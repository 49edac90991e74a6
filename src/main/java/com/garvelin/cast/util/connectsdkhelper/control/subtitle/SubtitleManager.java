/*
 * Coordinates subtitle handling for a casting session through one shared instance. It keeps
 * subtitle-service credentials in preferences, encrypted with a key and IV that are created on
 * first use. It runs searches through a SubtitleProvider, and it fetches, converts and stores
 * subtitle files in a cache directory that it clears of old files. A full-screen menu dialog leads
 * to search, local file picking, web page tracks, style and timing, and the chosen subtitle path
 * comes back through SubtitlesListener.onSubtitleSelected. Only one dialog is tracked at a time,
 * in currentDialog, and actions requested while the activity is not valid wait as pending flags
 * until resumePendingAction or clearPending runs.
 */
package com.garvelin.cast.util.connectsdkhelper.control.subtitle;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.connectsdk.core.MediaInfo;
import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.garvelin.android.subtitle.core.Cue;
import com.garvelin.android.subtitle.subrip.SubripParser;
import com.garvelin.android.subtitle.text.webvtt.WebvttParser;
import com.garvelin.android.utils.AppConfig;
import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.DialogUtils;
import com.garvelin.android.utils.FileUtils;
import com.garvelin.android.utils.HashUtils;
import com.garvelin.android.utils.StreamUtils;
import com.garvelin.android.utils.UiUtils;
import com.garvelin.android.utils.crypto.CryptoUtils;
import com.garvelin.android.utils.widgets.FullScreenDialog;
import com.garvelin.cast.util.connectsdkhelper.R;
import com.garvelin.cast.util.connectsdkhelper.control.CastPreferences;
import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager;
import com.garvelin.cast.util.connectsdkhelper.control.MediaItem;
import com.lordevia.SubtitleException;
import com.lordevia.SubtitleProvider;
import com.lordevia.SearchRequest;
import com.lordevia.client.Subtitle;
import com.lordevia.SubtitleService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class SubtitleManager {
    private static final String TAG = SubtitleManager.class.getSimpleName();
    /**
     * Key and IV used for every encrypt and decrypt of stored credentials. The constructor sets
     * them from preferences or generates them fresh, and they stay null if generation fails.
     */
    public static SecretKey secretKey = null;
    public static byte[] iv = null;

    /**
     * Created eagerly when the class loads. Static initializers run in textual order, so this
     * constructor runs before the static block below calls setMediaTitle.
     */
    private static SubtitleManager instance = new SubtitleManager();

    /**
     * Listener kept for the action recorded by pendingWebPageSubs or pendingSelectFile.
     * resumePendingAction replays it and clearPending resets it.
     */
    private SubtitlesListener pendingListener;
    /**
     * Provider from the latest searchSubtitles call. downloadSubtitle reuses it, so a search has
     * to happen before a download.
     */
    SubtitleProvider subtitleSearch = null;
    /**
     * The dialog most recently passed to trackDialog. That dialog's dismiss listener clears it
     * only while it is still the current one.
     */
    private Dialog currentDialog = null;
    /**
     * Set when openSubtitlesSearch is asked for while the activity is not valid;
     * resumePendingAction then reopens the search.
     */
    private boolean pendingWebPageSubs = false;
    /**
     * Set when pickSubtitleFile is asked for while the activity is not valid; resumePendingAction
     * then reopens the file chooser.
     */
    private boolean pendingSelectFile = false;
    private SubtitleStyleDialog styleDialog = new SubtitleStyleDialog();

    static {
        // Hands the current media title from the session's app utilities to SubtitleService once,
        // when the class is first loaded.
        SubtitleService.setMediaTitle(CastSessionManager.getInstance(null).getAppUtils().getMediaTitle());
    }

    private SubtitleManager() {
        final Context context = AppLogger.getApp().getApplication();
        // A key and IV are only usable as a pair, so if either preference is missing, both are
        // regenerated and saved together and the two stored values always match each other.
        if (TextUtils.isEmpty(CastPreferences.getPrefs(context).getString("subs_sk", null)) ||
                TextUtils.isEmpty(CastPreferences.getPrefs(context).getString("subs_vect", null))) {
            try {
                //Generate keys if none exist yet
                SecretKey key = CryptoUtils.generateKey();
                String savedKey = CryptoUtils.encodeKey(key);
                // commit writes synchronously, so the key is on disk before the instance uses it.
                CastPreferences.getEditor(context).putString("subs_sk", savedKey).commit();
                secretKey = key;
                byte[] managerIv = CryptoUtils.generateIv();
                CastPreferences.getEditor(context).putString("subs_vect", CryptoUtils.encodeBytes(managerIv)).commit();
                iv = managerIv;
            } catch (GeneralSecurityException e) {
                Log.w(TAG, "Error generating keys ", e);
                AppLogger.reportException(e);
            }
        } else {
            String sk = CastPreferences.getPrefs(context).getString("subs_sk", null);
            // Both values are decoded from the strings that encodeKey and encodeBytes wrote in the
            // branch above on an earlier run.
            secretKey = CryptoUtils.decodeKey(sk);

            String vect = CastPreferences.getPrefs(context).getString("subs_vect", null);
            iv = CryptoUtils.decodeBytes(vect);
        }
        // Reached with a null key when generation threw. The user is told the subtitle manager
        // could not start, and later credential calls have no key to use.
        if (secretKey == null) {
            Toast.makeText(context, R.string.error_starting_subtitles_manager, Toast.LENGTH_LONG).show();
        }
    }

    public static SubtitleManager getInstance() {
        return instance;
    }

    /**
     * Decrypts the saved credentials, builds a new SubtitleProvider from them and the caller's
     * callback, then starts the search the arguments describe. Results go to the callback. The
     * return value only says whether the credentials could be read: it is false when decryption
     * threw.
     */
    public boolean searchSubtitles(String name, String season, String episode,
                                   String year, long position, String hash, SubtitleProvider.Callback callback,
                                   String mainLanguage) {
        String pass;
        String usr;
        try {
            pass = getPassword();
            usr = getUsername();
        } catch (NoSuchPaddingException | InvalidKeyException | UnsupportedEncodingException |
                NoSuchAlgorithmException | IllegalBlockSizeException | BadPaddingException |
                NoSuchProviderException | InvalidAlgorithmParameterException e) {
            Log.w(TAG, "Error getting user info");
            AppLogger.reportException(e);
            return false;
        }
        try {
            subtitleSearch = new SubtitleProvider(AppLogger.getApp().getApplication(),
                    callback, usr, pass);
        } catch (MalformedURLException e) {
            Log.w(TAG, "Error getting subtitles", e);
            AppLogger.reportException(e);
        }

        // Season, episode and year arrive as strings and become -1 when empty or not numeric. For
        // example, season "2" gives 2 and season "" gives -1.
        SearchRequest req = new SearchRequest(name, parseIntOrDefault(season),
                parseIntOrDefault(episode), parseIntOrDefault(year), mainLanguage);

        // Negative values mean the size is unknown and are left off the request;
        // searchWithMediaInfo passes -1 when it has no MediaItem.
        if (position >= 0) {
            req.setFileSize(position);
        }

        // A null hash is left off the request, so the search runs on name, season, episode and
        // year alone.
        if (hash != null) {
            req.setHash(hash);
        }
        subtitleSearch.setRequest(req);

        subtitleSearch.search();
        return true;
    }

    /**
     * Returns null when nothing is stored under osp. Otherwise it returns the stored text run
     * through CryptoUtils.decrypt with the shared key and IV.
     */
    private String getPassword() throws NoSuchPaddingException, UnsupportedEncodingException,
            InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException,
            BadPaddingException, NoSuchProviderException, InvalidAlgorithmParameterException {
        String enc = CastPreferences.getPrefs(AppLogger.getApp().getApplication())
                .getString("osp", null);
        String pass = null;
        if (!TextUtils.isEmpty(enc)) {
            pass = CryptoUtils.decrypt(secretKey, iv, enc);
        }
        return pass;
    }

    /**
     * Same as getPassword but for the osu entry; null when no username has been saved.
     */
    private String getUsername() throws NoSuchPaddingException, UnsupportedEncodingException,
            InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException,
            BadPaddingException, NoSuchProviderException, InvalidAlgorithmParameterException {
        String enc = CastPreferences.getPrefs(AppLogger.getApp().getApplication())
                .getString("osu", null);
        String usr = null;
        if (!TextUtils.isEmpty(enc)) {
            usr = CryptoUtils.decrypt(secretKey, iv, enc);
        }
        return usr;
    }


    /**
     * Stores the username encrypted under osu and the password under osp. A null password removes
     * osp instead, and clearSavedPassword relies on this to forget only the password.
     */
    protected void saveCredentials(String usr, String pass)
            throws NoSuchPaddingException, BadPaddingException,
            InvalidKeyException,
            NoSuchAlgorithmException, IllegalBlockSizeException,
            UnsupportedEncodingException, NoSuchProviderException,
            InvalidAlgorithmParameterException {
        if (pass == null) {
            CastPreferences.getEditor(AppLogger.getApp().getApplication()).remove("osp").commit();
        } else {
            String passwordOut = CryptoUtils.encrypt(secretKey, iv, pass);
            CastPreferences.setStringPref(AppLogger.getApp().getApplication(), "osp", passwordOut);
        }
        CastPreferences.setStringPref(AppLogger.getApp().getApplication(), "osu", CryptoUtils.encrypt(secretKey, iv, usr));
    }

    /**
     * Builds the target path inside the subtitle cache from the subtitle's own file name. It hands
     * that path to the provider from the last search, together with whether the session supports
     * SRT.
     */
    public void downloadSubtitle(Subtitle sub, boolean convertBadChars) {
        Log.i(TAG, "Going to download " + sub);
        final boolean supportsSrt = CastSessionManager.getInstance(null).supportsSrt();
        File subDir = getSubtitleDir();
        String subPath = sub.getFileName();
        // The directory is created before the name is joined to it, so the provider has a folder
        // to write into.
        File newFile = new File(subDir.getAbsolutePath());
        newFile.mkdirs();
        newFile = new File(newFile, subPath);
        // Refuses names that resolve outside the cache, for example a file name of ../x.srt, which
        // would land one level above the subtitles folder.
        if (!isInsideDir(subDir, newFile)) {
            Log.w(TAG, "Subtitle file name points outside of the subtitle dir " + sub);
            return;
        }
        subPath = newFile.getAbsolutePath();
        subtitleSearch.download(sub, subPath, supportsSrt, convertBadChars);
        Log.i(TAG, "Downloaded " + sub);
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links. The appended
     * separator stops a sibling such as /cache/subtitles2/a.srt from matching /cache/subtitles,
     * and the directory itself also fails the check. Any error while resolving a path counts as
     * outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(dirPath + File.separator);
        } catch (IOException e) {
            Log.w(TAG, "Unable to resolve subtitle path", e);
            return false;
        }
    }

    @NonNull
    public static File getSubtitleDir() {
        File cacheDir = AppLogger.getApp().getApplication().getCacheDir();
        File subDir = new File(cacheDir, "subtitles");
        if (!subDir.exists()) {
            subDir.mkdirs();
        } else {
            //Remove subtitles downloaded more than two days ago
            File[] listFiles = subDir.listFiles();
            if (listFiles != null) {
                // 2 * 24 * 60 * 60 * 1000 is 172,800,000 ms, small enough for int arithmetic
                // before it is subtracted from the long clock value.
                long twoDaysago = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000;
                for (File f : listFiles) {
                    if (f.lastModified() < twoDaysago) {
                        // Deletion results are ignored, and File.delete does not remove folders
                        // that still hold files.
                        f.delete();
                    }
                }
            }
        }
        return subDir;
    }

    /**
     * Returns -1 for null, empty or unparsable text, and unparsable text is also logged and
     * reported. For example, "1999" gives 1999 and "abc" gives -1.
     */
    private int parseIntOrDefault(String sAsInt) {
        int retValue = -1;
        if (!TextUtils.isEmpty(sAsInt)) {
            try {
                retValue = Integer.parseInt(sAsInt);
            } catch (NumberFormatException e) {
                Log.w(TAG, "Unable to convert string to int" + sAsInt, e);
                AppLogger.reportException(e);
            }
        }
        return retValue;
    }


    /**
     * Opens the search dialog only when both username and password could be decrypted. Otherwise
     * it shows the login dialog with whatever username is known, passing along the search details
     * so the login can continue into the search. A decryption failure leaves both null and leads
     * to the login dialog.
     */
    protected void showSubtitleSearch(final Context context, final SubtitlesListener listener, String movieName,
                                      Integer season, Integer episode, String quality,
                                      long position, String hash) {

        String usrn = null;
        String password = null;
        try {
            usrn = getUsername();
            password = getPassword();
        } catch (NoSuchPaddingException | InvalidKeyException | UnsupportedEncodingException |
                NoSuchAlgorithmException | IllegalBlockSizeException | BadPaddingException |
                NoSuchProviderException | InvalidAlgorithmParameterException e1) {
            Log.w(TAG, "Unable to get username or password", e1);
            AppLogger.reportException(e1);
        }
        if (usrn != null && password != null) {
            SubtitlesDialog searchDialog = new SubtitlesDialog(context);
            Dialog dialog = searchDialog.showSearchDialog(listener,
                    movieName, season, episode, quality,
                    position, hash);
            if (dialog != null) {
                trackDialog(dialog);
            }
        } else {
            showCredentialsDialog(context, listener, usrn, movieName, season, episode, quality,
                    position, hash);
        }
    }

    /**
     * The login dialog becomes the tracked dialog, so isDialogShowing and dismissDialog see it.
     */
    private void showCredentialsDialog(final Context context, final SubtitlesListener callback,
                                       String usr, final String movieName, final Integer season,
                                       final Integer episode, final String quality, final long fileSize,
                                       final String hash) {
        final Dialog creds = new OpenSubtitlesLogin(context).showLogin(callback, usr, movieName,
                season, episode, quality, fileSize, hash);
        trackDialog(creds);
    }

    /**
     * True only while a tracked dialog exists and is on screen; a dismissed dialog has already
     * cleared currentDialog through trackDialog's listener.
     */
    public boolean isDialogShowing() {
        return currentDialog != null && currentDialog.isShowing();
    }

    /**
     * Builds the full-screen subtitle menu, shows each option only when the connected device
     * supports it, and wires each entry to its handler. The dialog is shown and tracked only when
     * the context is an Activity that is not finishing, but it is returned in every case.
     */
    public Dialog createSubtitlesDialog(final Context context,
                                        final SubtitlesListener subtitlesListener) {
        // Legacy style keys are converted first, so the style dialog opened from this menu reads
        // the new keys.
        migrateLegacyStyle(context);
        //Reset pending
        pendingSelectFile = false;
        pendingWebPageSubs = false;
        final CastSessionManager mediaHelper = CastSessionManager.getInstance(null);
        final FullScreenDialog subtitlesDialog = new FullScreenDialog((Activity) context,
                R.layout.subtitles_main_dialog) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                final View webPageSubs = findViewById(R.id.subtitles_from_page);
                final View openSubs = findViewById(R.id.open_subtitles_button);
                final View subtitleStyle = findViewById(R.id.subtitle_style);
                final View selectFile = findViewById(R.id.find_subtitles_file);
                final View adjustmentsLabel = findViewById(R.id.adjustments_label);
                final View subtitleTiming = findViewById(R.id.subtitle_timing);
                final View firetvWarning = findViewById(R.id.fire_tv_subtitles_warning);
                // The Fire TV note is shown only while a Fire TV is the connected device.
                if (mediaHelper.isFireTvConnected()) {
                    firetvWarning.setVisibility(View.VISIBLE);
                } else {
                    firetvWarning.setVisibility(View.GONE);
                }
                final View warningChromecast = findViewById(R.id.subtitles_warning);
                // The warning shows for DLNA renderers that are neither webOS TVs nor cast devices
                // and do not take SRT over DLNA.
                if (mediaHelper.isDlna() && !mediaHelper.isWebOsTv()
                        && !mediaHelper.isCastDevice() && !mediaHelper.isSrtOnDlna()) {
                    warningChromecast.setVisibility(View.VISIBLE);
                } else {
                    warningChromecast.setVisibility(View.GONE);
                }
                final List<NamedPosition> webPageTracks = mediaHelper.getAppUtils().getTracks();
                // The web page option only appears when the app utilities have collected at least
                // one track.
                if (webPageTracks != null &&
                        !webPageTracks.isEmpty()) {
                    webPageSubs.setVisibility(View.VISIBLE);
                } else {
                    webPageSubs.setVisibility(View.GONE);
                }

                boolean showSubtitleTiming = false;
                boolean showSubtitleStyle = false;

                // Timing needs WebVTT support, playback in progress, and either subtitle info on
                // the current media or a cast device. For example, a playing cast device with
                // WebVTT but no subtitle info still shows the option.
                boolean subInfo = mediaHelper.getMediaInfo() != null && mediaHelper.getMediaInfo().getSubtitleInfo() != null;
                if (mediaHelper.supportsWebVtt() && mediaHelper.isPlaying() && (subInfo || mediaHelper.isCastDevice())) {
                    showSubtitleTiming = true;
                    subtitleTiming.setVisibility(View.VISIBLE);
                } else {
                    subtitleTiming.setVisibility(View.GONE);
                }
                final View noSubtitles = findViewById(R.id.no_subtitles);
                // Style options are offered only during a cast session.
                if (mediaHelper.isCastSession()) {
                    subtitleStyle.setVisibility(View.VISIBLE);
                    showSubtitleStyle = true;
                } else {
                    subtitleStyle.setVisibility(View.GONE);
                }

                // The heading over the adjustment options is hidden when neither of them is
                // visible.
                if (showSubtitleStyle || showSubtitleTiming) {
                    adjustmentsLabel.setVisibility(View.VISIBLE);
                } else {
                    adjustmentsLabel.setVisibility(View.GONE);
                }

                openSubs.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openSubtitlesSearch(context, subtitlesListener);
                    }
                });
                selectFile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pickSubtitleFile(context, subtitlesListener);
                    }


                });
                // Choosing no subtitles closes the menu, reports noSubsSelected as true with a
                // null language and name, and saves the preference to skip subtitles.
                noSubtitles.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        if (subtitlesListener != null) {
                            subtitlesListener.onSubtitleSelected(null, null, true);
                        }
                        CastPreferences.setDontUseSubtitles(context, true);
                    }
                });
                subtitleStyle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A fresh style dialog is created on each click rather than reusing the
                        // styleDialog field.
                        new SubtitleStyleDialog().showSubtitleStyleDialog(context);
                    }
                });
                subtitleTiming.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new SubtitleTimingDialog().showTimingDialog(context);
                    }
                });
                webPageSubs.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showWebPageSubtitles(context, subtitlesListener);

                    }
                });
            }

            // Back reports no selection with noSubsSelected false, so the listener can tell
            // leaving the menu apart from choosing no subtitles.
            @Override
            protected void onBackButtonClicked() {
                subtitlesListener.onSubtitleSelected(null, null, false);
            }
        };

        if (context instanceof Activity) {
            if (!((Activity) context).isFinishing()) {
                trackDialog(subtitlesDialog);
                subtitlesDialog.show();
            }
        }
        return subtitlesDialog;
    }

    /**
     * Lists the tracks collected from the web page, each with how many minutes ago it was found,
     * in an alert dialog. Picking one either downloads it or passes its name straight to the
     * listener.
     */
    private void showWebPageSubtitles(final Context ctx, final SubtitlesListener listener) {
        final List<NamedPosition> subs = CastSessionManager.getInstance(null).getAppUtils().getTracks();
        // Captured once, so every row's age is measured against the moment the dialog was opened,
        // not the moment the row is drawn.
        final long now = System.currentTimeMillis();
        ListView listView = new ListView(ctx);
        final LayoutInflater inflater = LayoutInflater.from(ctx);
        com.afollestad.materialdialogs.AlertDialogWrapper.Builder webSubs = new com.afollestad.materialdialogs.AlertDialogWrapper.Builder(ctx)
                .setView(listView)
                .setTitle(R.string.webpage_subs_dialog_title)
                .setNegativeButton(R.string.cancel_dialog_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        final Dialog dialog = webSubs.create();
        final ArrayAdapter<NamedPosition> adapter = new ArrayAdapter<NamedPosition>(ctx, R.layout.webpage_subtitles_item, subs) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                final NamedPosition sub = getItem(position);
                // Recycled rows are reused. The listeners below are set again on every bind, so
                // each row always points to its current item.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.webpage_subtitles_item, null);
                }
                TextView subtitleTime = (TextView) convertView.findViewById(R.id.webpage_sub_time);
                TextView subtitleAddress = (TextView) convertView.findViewById(R.id.webpage_sub_address);

                AppCompatRadioButton radioButton = (AppCompatRadioButton) convertView.findViewById(R.id.webpage_sub_selector);

                // The track's position is treated as a time in milliseconds. The long division
                // already truncates, so a track found 150,000 ms ago shows 2 minutes.
                int minAgo = Math.round((now - sub.getPosition()) / 60000);

                subtitleTime.setText(ctx.getString(R.string.how_long_ago_was_the_subtitle_found, minAgo));
                subtitleAddress.setText(sub.getName());

                // Both checking the radio button and tapping the row select the track.
                radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            selectSubtitle(sub);
                        }
                    }
                });
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectSubtitle(sub);
                    }
                });
                return convertView;
            }

            // Closes the list first. Names starting with http, in any case, are downloaded and
            // converted through downloadSubtitleFromUrl with the session's current media info. Any
            // other name goes to the listener unchanged, with language na.
            public void selectSubtitle(NamedPosition sub) {
                dialog.dismiss();
                final String name = sub.getName();
                if (name.toLowerCase().startsWith("http")) {
                    //Download if url
                    downloadSubtitleFromUrl(ctx, name, CastSessionManager.getInstance(null).getMediaInfo(), listener);
                } else {
                    listener.onSubtitleSelected("na", name, false);
                }
            }
        };

        listView.setAdapter(adapter);
        // The list is shown only while the activity is alive; otherwise the dialog is built and
        // dropped.
        if (ctx instanceof Activity) {
            if (UiUtils.isActivityAlive((Activity) ctx)) {
                dialog.show();
            }
        }
    }

    /**
     * Shows an indeterminate progress dialog, then does the work on the app executor. It fetches
     * the URL, works out the format, converts it to what the session plays, writes it to a
     * randomly named file in the subtitle cache and checks that it parses. Success is posted to
     * the UI thread as onSubtitleSelected with the file path. Failures call onError on the worker
     * thread and show the message as a toast.
     */
    public void downloadSubtitleFromUrl(final Context context,
                                        final String subURL,
                                        final MediaInfo mediaInfo,
                                        final SubtitlesListener listener) {
        // Read once on the calling thread. This one flag decides the target format, the conversion
        // and the saved file's extension.
        final boolean webVttSupported = CastSessionManager.getInstance(null).supportsWebVtt();
        final Dialog pleaseWait = new MaterialDialog.Builder(context)
                .title(R.string.downloading_subtitle)
                .content(R.string.please_wait)
                .progress(true, 0)
                .show();
        Runnable thread = new Runnable() {
            @Override
            public void run() {
                // Names the worker thread "subdownload" so its log entries and stack traces are
                // easy to pick out.
                Thread.currentThread().setName("subdownload");
                final String path = subURL;
                boolean vttSubtitle = false;
                File newSubFile = null;
                try {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    // Cookies from the WebView are sent so that URLs needing a session can still
                    // be fetched. Cookies are skipped when AppConfig.skipCookies is set.
                    if (CastSessionManager.getInstance(null).getAppUtils().shouldBypassProxy()) {
                        builder.proxy(Proxy.NO_PROXY);
                    }
                    // In debug builds, requests pass through Stetho so they can be inspected.
                    if (AppConfig.isDebug()) {
                        builder.interceptors().add( new StethoInterceptor());
                    }

                    final OkHttpClient client = builder.build();
                    Request.Builder reqBuilder = new Request.Builder().url(path).get();
                    if (!AppConfig.skipCookies) {
                        String cookie = CookieManager.getInstance().getCookie(path);
                        if (!TextUtils.isEmpty(cookie)) {
                            try {
                                // addHeader keeps any Cookie header already on the builder. A
                                // cookie value the builder rejects is reported, and the request
                                // goes on without it.
                                reqBuilder.addHeader("Cookie", cookie);
                            } catch (Throwable ex) {
                                Log.w(TAG, "Error ", ex);
                                AppLogger.reportException(new Exception("Error adding cookie for " + path, ex));
                            }
                        }
                    }
                    // Extra headers come from MediaItem getters as they are named here. header()
                    // replaces any earlier value of the same name.
                    if (mediaInfo != null && mediaInfo instanceof MediaItem) {
                        //Check for custom user agent, referrer and origin
                        MediaItem helperMediaInfo = (MediaItem) mediaInfo;
                        String subtitleUrl = helperMediaInfo.getSubtitleUrl();
                        if (subtitleUrl != null) {
                            reqBuilder.header("User-Agent", subtitleUrl);
                        }
                        String dataURL = helperMediaInfo.getProxyUrl();
                        if (dataURL != null) {
                            reqBuilder.header("Referer", dataURL);
                        }
                        String localFilePath = helperMediaInfo.getLocalFilePath();
                        if (localFilePath != null) {
                            reqBuilder.header("Origin", localFilePath);
                        }
                    }

                    // Runs synchronously on this worker thread, and the whole body is read into
                    // memory before format detection.
                    final Response res = client.newCall(reqBuilder.build()).execute();
                    final ResponseBody body = res.body();
                    byte[] subBytes = body.bytes();
                    // Either header can be absent, so each format test null-checks it before
                    // lowering the case.
                    final String mediaType = res.header("Content-Type");
                    final String disposition = res.header("Content-Disposition");
                    final String vttStr = ".vtt";
                    String lowerCaseURL = subURL.toLowerCase();

                    //Detect the subtitle format from the response headers and the URL
                    if ((mediaType != null && mediaType.toLowerCase().contains("vtt")) ||
                            (disposition != null && disposition.toLowerCase().contains(vttStr)) ||
                            ((lowerCaseURL.contains(vttStr) && !lowerCaseURL.contains(".srt"))) ||
                            (lowerCaseURL.contains("timedtext") && lowerCaseURL.contains("=vtt"))) {
                        vttSubtitle = true;
                    }

                    boolean srtSubtitle = false;
                    if ((mediaType != null && mediaType.toLowerCase().contains("srt")) ||
                            (disposition != null && disposition.toLowerCase().contains(".srt")) ||
                            (lowerCaseURL.contains(".srt") && !lowerCaseURL.contains(".vtt") ||
                                    (mediaType != null && mediaType.contains("subrip")))) {
                        srtSubtitle = true;
                    }
                    boolean ttmlSubtitle = false;
                    // TTML also covers .dfxp URLs, which use the same converters.
                    if ((mediaType != null && mediaType.toLowerCase().contains("ttml")) ||
                            (disposition != null && disposition.toLowerCase().contains(".ttml")) ||
                            (lowerCaseURL.contains(".ttml")) || (lowerCaseURL.contains(".dfxp"))) {
                        ttmlSubtitle = true;
                    }

                    //If nothing matched, treat external subtitle paths as vtt
                    if (!vttSubtitle && !srtSubtitle && !ttmlSubtitle) {
                        if (lowerCaseURL.contains("/externsub/")) {
                            vttSubtitle = true;
                        }
                    }
                    // Passed only to the VTT-to-SRT and TTML-to-SRT converters.
                    boolean studioConnection = CastSessionManager.getInstance(null)
                            .getAppUtils().isActive();
                    // The first matching branch wins, and SRT is checked before TTML. So an
                    // SRT-flagged body for a WebVTT device becomes VTT even if the TTML flag is
                    // also set. Content already in the target format falls through unchanged.
                    if ((webVttSupported) && (srtSubtitle)) {
                        //Convert from srt to vtt
                        subBytes = SubtitleService.convertSrtToVtt(context, subBytes);
                    } else if ((!webVttSupported) && (vttSubtitle)) {
                        //Convert from vtt to srt
                        subBytes = SubtitleService.convertVttToSrt(context, subBytes, studioConnection);
                    } else if ((webVttSupported) && (ttmlSubtitle)) {
                        subBytes = SubtitleService.convertTtmlToVtt(context, subBytes);
                    } else if ((!webVttSupported) && (ttmlSubtitle)) {
                        subBytes = SubtitleService.convertTtmlToSrt(context, subBytes, studioConnection);
                    }
                    // An SRT kept as SRT is scanned for a line that trims to WEBVTT. The loop
                    // stops at the first such line, so one anywhere in the body sends it through
                    // cleanSrt.
                    if ((srtSubtitle) && (!webVttSupported)) {
                        boolean isExtVTT = false;
                        InputStreamReader reader =
                                new InputStreamReader(new ByteArrayInputStream(subBytes));
                        BufferedReader br = new BufferedReader(reader);
                        String line;
                        while ((line = br.readLine()) != null) {
                            if (!TextUtils.isEmpty(line)) {
                                if ("WEBVTT".equals(line.trim())) {
                                    isExtVTT = true;
                                    break;
                                } else {
                                    isExtVTT = false;
                                }
                            }
                        }

                        if (isExtVTT) {
                            //It is an srt but it has a WEBVTT header, convert it
                            Log.i(TAG, "Saving srt");
                            subBytes = SubtitleService.cleanSrt(context, subBytes, studioConnection);
                        }
                    }
                    File subDir = getSubtitleDir();
                    // The name is 8 random characters plus .vtt or .srt. The extension depends
                    // only on WebVTT support, not on the detected format.
                    newSubFile = new File(subDir, HashUtils.randomString(8) + (webVttSupported ? vttStr : ".srt"));
                    final FileOutputStream os = new FileOutputStream(newSubFile);
                    // The finally closes the stream even if write throws.
                    try {
                        os.write(subBytes, 0, subBytes.length);
                    } finally {
                        os.close();
                    }
                    // Marks the one parse outcome that must abort the download. Every other parse
                    // failure is only logged and reported, and the saved file is still passed on.
                    boolean unsupportedFile = false;
                    try {
                        com.garvelin.android.subtitle.core.Subtitle vttContent = null;

                        if (webVttSupported) {
                            WebvttParser webVttParser = new WebvttParser();
                            FileInputStream vttIn = new FileInputStream(newSubFile);
                            try {
                                // Parsed from the saved file, so the check covers exactly what the
                                // listener will receive.
                                vttContent = webVttParser.parse(vttIn, "UTF-8", 0);
                            } finally {
                                StreamUtils.closeQuietly(vttIn);
                            }
                        } else {
                            SubripParser subripParser = new SubripParser();
                            FileInputStream srtIn = new FileInputStream(newSubFile);
                            try {
                                // The encoding is guessed from the in-memory bytes, which are the
                                // same bytes just written to the file.
                                vttContent = subripParser.parse(srtIn, SubripParser.detectEncoding(subBytes),
                                        0);
                            } catch (SubripParser.ParseException2 exe) {
                                Log.w(TAG, exe);
                            } finally {
                                StreamUtils.closeQuietly(srtIn);
                            }
                        }
                        // Counts cues whose text starts with http after trimming, in any case. The
                        // third such cue marks the file as a list of links rather than subtitles.
                        int numberOfCuesStartingWithHTTP = 0;
                        for (Cue c : vttContent.getCues()) {
                            String cueText = c.text.toString();
                            if (cueText.toLowerCase().trim()
                                    .startsWith("http")) {
                                numberOfCuesStartingWithHTTP++;
                                if (numberOfCuesStartingWithHTTP >= 3) {
                                    //Don't download, this is not a subtitle file, it is just a set of links
                                    unsupportedFile = true;
                                    // This IOException is rethrown by the catch below and reaches
                                    // the outer IOException handler, which calls onError and shows
                                    // the message as a toast.
                                    throw new IOException(context.getString(R.string.subtitle_is_not_really_subtitle_error));
                                } else if (numberOfCuesStartingWithHTTP > 5) {
                                    break;
                                }
                            }
                        }
                    } catch (Throwable ex) {
                        Log.i(TAG, "Error parsing vtt " + path, ex);
                        // Only the link-list case is rethrown; in both cases the written file
                        // stays in the cache until it ages out.
                        if (unsupportedFile) {
                            AppLogger.reportException(new Throwable("Subtitles invalid " + path, ex));
                            throw ex;
                        } else {
                            AppLogger.reportException(new Exception("Error parsing vtt " + path, ex));
                        }
                    }
                    final String nameToPass = newSubFile.getAbsolutePath();
                    // Success is posted to the UI thread with language na and the absolute path of
                    // the saved file.
                    UiUtils.postToUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSubtitleSelected("na", nameToPass, false);
                        }
                    });
                } catch (SubtitleException e) {
                    Log.w(TAG, "Error downloading subtitle " + subURL, e);
                    AppLogger.reportException(new Exception("Error downloading " + subURL, e));
                    listener.onError(e);
                    showError(e);
                } catch (IOException e) {
                    Log.w(TAG, "Error downloading subtitle " + subURL, e);
                    listener.onError(e);
                    showError(e);
                } catch (Throwable e) {
                    Log.w(TAG, "Error downloading subtitle " + subURL, e);
                    AppLogger.reportException(new Exception("Error downloading " + subURL, e));
                    listener.onError(e);
                    showError(e);
                } finally {
                    // Runs whether the download succeeded or failed, so the progress dialog does
                    // not stay open after the work ends.
                    DialogUtils.dismissDialog(pleaseWait);
                }
            }

            // A toast has to be shown from the UI thread, so the message is posted there.
            protected void showError(final Throwable e) {
                UiUtils.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        };
        // The runnable goes to the app utilities' executor, and this method returns without
        // waiting for the download.
        CastSessionManager.getInstance(null).getAppUtils().getExecutor().execute(thread);
    }

    /**
     * Replays the action recorded while the activity was not valid, choosing search over the file
     * chooser when both flags are set. clearPending runs afterwards whichever branch ran,
     * including any flags set again by that call.
     */
    public void resumePendingAction(Activity activity) {
        if (pendingWebPageSubs) {
            openSubtitlesSearch(activity, pendingListener);
        } else if (pendingSelectFile) {
            pickSubtitleFile(activity, pendingListener);
        }
        //Reset the pendings
        clearPending();
    }

    public void clearPending() {
        pendingWebPageSubs = false;
        pendingSelectFile = false;
        pendingListener = null;
    }

    /**
     * With a valid activity, the tracked dialog is closed and a search built from the listener's
     * media info starts. Otherwise the request is stored for resumePendingAction.
     */
    private void openSubtitlesSearch(Context ctx, final SubtitlesListener subtitlesListener) {
        if (AppConfig.isActivityValid((Activity) ctx)) {
            //Dismiss any other dialog before showing
            dismissDialog();
            searchWithMediaInfo(ctx, subtitlesListener);
        } else {
            pendingListener = subtitlesListener;
            pendingWebPageSubs = true;
        }
    }

    /**
     * Errors from dismiss are logged and ignored. currentDialog itself is cleared by the dismiss
     * listener that trackDialog installed.
     */
    private void dismissDialog() {
        if (isDialogShowing()) {
            try {
                currentDialog.dismiss();
            } catch (Throwable ex) {
                Log.w(TAG, "Error dismissing dialog", ex);
            }
        }
    }

    /**
     * Same pattern as openSubtitlesSearch, but it opens the file chooser at the directory saved in
     * pref_sub_dir, which is null when none was saved.
     */
    private void pickSubtitleFile(Context openSelectFileContext, final SubtitlesListener subtitlesListener) {

        if (AppConfig.isActivityValid((Activity) openSelectFileContext)) {
            //Dismiss any other dialog before showing
            dismissDialog();
            SharedPreferences prefs = CastPreferences.getPrefs(openSelectFileContext);
            browseSubtitleDir(openSelectFileContext,
                    prefs.getString("pref_sub_dir", null), subtitlesListener);
        } else {
            pendingListener = subtitlesListener;
            pendingSelectFile = true;
        }
    }

    /**
     * Converts the old index-based background and text colour keys into explicit colour and alpha
     * values, removing each old key first so each conversion happens once. Background index 0
     * gives black at alpha 100, index 1 white at 100, and index 2 black at 1. Text index 0 gives
     * white and index 1 black. Other indexes drop the old key and write nothing, leaving
     * applySubtitleStyle's defaults.
     */
    private void migrateLegacyStyle(Context context) {
        SharedPreferences appSettings = CastPreferences.getPrefs(context);
        if (appSettings.contains("subs_bg")) {
            int selected = appSettings.getInt("subs_bg", 0);
            appSettings.edit().remove("subs_bg").commit();
            switch (selected) {
                case 0:
                    appSettings.edit().putInt("subs_bg_color", Color.BLACK).commit();
                    appSettings.edit().putInt("subs_bg_alpha", 100).commit();
                    break;
                case 1:
                    appSettings.edit().putInt("subs_bg_color", Color.WHITE).commit();
                    appSettings.edit().putInt("subs_bg_alpha", 100).commit();
                    break;
                case 2:
                    appSettings.edit().putInt("subs_bg_color", Color.BLACK).commit();
                    appSettings.edit().putInt("subs_bg_alpha", 1).commit();
                    break;
            }
        }
        if (appSettings.contains("subs_fg")) {
            int fg = appSettings.getInt("subs_fg", 0);
            appSettings.edit().remove("subs_fg").commit();
            switch (fg) {
                case 0:
                    appSettings.edit().putInt("subs_fg_color", Color.WHITE).commit();
                    break;
                case 1:
                    appSettings.edit().putInt("subs_fg_color", Color.BLACK).commit();
                    break;
            }

        }
    }

    /**
     * Reads the style preferences and sends them to the session. Defaults are scale 1, black
     * background, white text, not bold and alpha 100. Window style, font family and edge style
     * default to -1, and edge colour defaults to the text colour.
     */
    public void applySubtitleStyle(Context context) {
        final SharedPreferences appSettings = CastPreferences.getPrefs(context);
        if (appSettings.contains("subs_bg") || appSettings.contains("subs_fg")) {
            migrateLegacyStyle(context);
        }
        final float selectedTextSize = appSettings.getFloat("subs_scale", 1);
        int bg = appSettings.getInt("subs_bg_color", Color.BLACK);
        int fg = appSettings.getInt("subs_fg_color", Color.WHITE);
        boolean selectedBoldText = appSettings.getBoolean("subs_bold", false);
        final int bgAlpha = appSettings.getInt("subs_bg_alpha", 100);

        // The stored alpha is a percentage. The colour's own alpha is forced to 255 first, then
        // the mask keeps the RGB bits and replaces the top byte with the scaled alpha. For
        // example, black at 50 gives 50 * 255 / 100 = 127, so 0xFF000000 becomes 0x7F000000; at
        // 100 it stays 0xFF000000.
        bg |= 0xFF000000; //Set Alpha to 255
        int alphaInt = bgAlpha * 255 / 100;
        // Only a stored percentage of 0 reaches this branch; a stored 1 already gives 2 after
        // integer division.
        if (alphaInt == 0) {
            // An alpha of 0 is not allowed, use the smallest visible one
            alphaInt = 1;
        }
        int alpha = alphaInt << 24;
        bg &= alpha | 0xFFFFFF;

        int windowStyle = appSettings.getInt("subs_window_style", -1);
        int fontFamily = appSettings.getInt("subs_font_family", -1);
        int edgeStyle = appSettings.getInt("subs_text_edge_style", -1);
        int edgeColor = appSettings.getInt("subs_text_edge_color", fg);
        pushStyleToPlayer(selectedTextSize, bg, fg, selectedBoldText, windowStyle, fontFamily,
                edgeStyle, edgeColor);
    }

    private void pushStyleToPlayer(float selectedTextSize, int bg, int fg,
                                   boolean selectedBoldText, int windowStyle, int fontFamily,
                                   int edgeStyle, int edgeColor) {
        CastSessionManager.getInstance(null)
                .applyTextTrackStyle(bg, fg, selectedTextSize, selectedBoldText, windowStyle, fontFamily,
                        edgeStyle, edgeColor);
    }

    /**
     * Makes the given dialog the current one and replaces its dismiss listener with one that
     * clears currentDialog. The identity check stops an older dialog, dismissed after a newer one
     * was tracked, from clearing the newer one. Passing null simply clears the current dialog.
     */
    protected void trackDialog(Dialog creds) {
        if (creds != null) {
            creds.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (dialog == currentDialog) {
                        currentDialog = null;
                    }
                }
            });
        }
        currentDialog = creds;
    }


    private void browseSubtitleDir(final Context context, String startDir,
                                   final SubtitlesListener subListener) {
        // The chooser reports the picked file through the listener it is given.
        final SubtitleFileChooser chooser = new SubtitleFileChooser(context);
        chooser.showFileChooser(startDir, subListener);
    }

    /**
     * Passes the converted or copied path to the callback with language NA. When conversion fails,
     * the callback is not called and the failure is only reported.
     */
    protected void loadLocalSubtitle(File file, Context context, SubtitlesListener callback) {
        String actualFile = convertSubtitleIfNeeded(file, context);

        if (actualFile != null) {
            callback.onSubtitleSelected("NA", actualFile, false);
        } else {
            AppLogger.reportException(new Exception("Subtitle file is null after convert "
                    + file.getAbsolutePath()));
        }

    }

    /**
     * Returns a path inside the subtitle cache for the given file, converted when its extension
     * does not match the session; conversion only happens when exactly one of WebVTT and SRT is
     * supported. For example, a .srt on a WebVTT-only session becomes .vtt, and a session
     * supporting both gets a plain copy. Returns null if conversion fails, or the original path if
     * the copy fails.
     */
    public String convertSubtitleIfNeeded(File file, Context context) {
        String actualFile = file.getAbsolutePath();
        final boolean webVTTSubtitlesSupported = CastSessionManager.getInstance(null).supportsWebVtt();
        final boolean srtSubtitlesSupported = CastSessionManager.getInstance(null).supportsSrt();
        final boolean shouldBeVtt = !srtSubtitlesSupported && webVTTSubtitlesSupported;
        final boolean shouldBeSrt = !webVTTSubtitlesSupported && srtSubtitlesSupported;
        boolean srtToVTT = false;
        boolean vttToSrt = false;
        boolean ttmlToSrt = false;
        boolean ttmlToVtt = false;
        // Extension matching ignores case, so Movie.SRT is treated the same as movie.srt.
        String lowerCaseName = file.getName().toLowerCase();
        if (lowerCaseName.endsWith(".srt") && shouldBeVtt) {
            srtToVTT = true;
        } else if (lowerCaseName.endsWith(".vtt") && shouldBeSrt) {
            vttToSrt = true;
        } else if ((lowerCaseName.endsWith(".ttml") || lowerCaseName.endsWith(".dfxp")) && shouldBeSrt) {
            ttmlToSrt = true;
        } else if ((lowerCaseName.endsWith(".ttml") || lowerCaseName.endsWith(".dfxp")) && shouldBeVtt) {
            ttmlToVtt = true;
        }
        if (srtToVTT || vttToSrt || ttmlToSrt || ttmlToVtt) {
            //Convert it
            ByteArrayOutputStream subData = new ByteArrayOutputStream();
            byte[] boot = new byte[4096];
            FileInputStream subInputStream = null;
            try {
                subInputStream = new FileInputStream(actualFile);
                int read;
                // Reads the whole file into memory in 4096-byte chunks; read returns -1 at end of
                // file.
                while ((read = subInputStream.read(boot, 0, boot.length)) >= 0) {
                    subData.write(boot, 0, read);
                }
                byte[] rawData = subData.toByteArray();

                boolean studioConnection = CastSessionManager.getInstance(null)
                        .getAppUtils().isActive();
                if (srtToVTT) {
                    rawData = SubtitleService.convertSrtToVtt(context, rawData);
                } else if (vttToSrt) {
                    rawData = SubtitleService.convertVttToSrt(context, rawData, studioConnection);
                } else if (ttmlToSrt) {
                    rawData = SubtitleService.convertTtmlToSrt(context, rawData, studioConnection);
                } else if (ttmlToVtt) {
                    rawData = SubtitleService.convertTtmlToVtt(context, rawData);
                }
                File subDir = getSubtitleDir();
                subDir.mkdirs();
                String newName = file.getName();
                // String.replace changes every occurrence in the name, so movie.srt becomes
                // movie.vtt.
                if (srtToVTT) {
                    newName = newName.replace(".srt", ".vtt");
                } else if (vttToSrt) {
                    newName = newName.replace(".vtt", ".srt");
                } else if (ttmlToSrt) {
                    newName = newName.replace(".ttml", ".srt");
                    newName = newName.replace(".dfxp", ".srt");
                } else if (ttmlToVtt) {
                    newName = newName.replace(".ttml", ".vtt");
                    newName = newName.replace(".dfxp", ".vtt");
                }
                // A file with the same name already in the cache is overwritten.
                File newFile = new File(subDir, newName);
                FileOutputStream fos = new FileOutputStream(newFile);
                try {
                    fos.write(rawData, 0, rawData.length);
                } finally {
                    fos.close();
                }
                actualFile = newFile.getAbsolutePath();
            } catch (IOException | SubtitleException ex) {
                Log.w(TAG, "Error converting subtitle", ex);
                BufferedReader br = null;
                try {
                    br = new BufferedReader(new FileReader(actualFile));
                    String line;
                    while ((line = br.readLine()) != null) {
                        AppLogger.log(line);
                    }
                } catch (IOException e) {
                    Log.w(TAG, e);
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            Log.w(TAG, e);
                        }
                    }
                }
                AppLogger.reportException(ex);
                Toast.makeText(
                        context,
                        R.string.error_converting_subtitle_message,
                        Toast.LENGTH_LONG).show();
                actualFile = null;
            } finally {
                StreamUtils.closeQuietly(subData);
                StreamUtils.closeQuietly(subInputStream);
            }
        } else {
            // Without conversion the file is still copied into the cache next to converted files.
            // If the copy fails, actualFile keeps the original path.
            File subDir = getSubtitleDir();
            subDir.mkdirs();
            File newFile = new File(subDir, file.getName());
            try {
                FileUtils.copyFile(file, newFile);
                actualFile = newFile.getAbsolutePath();
            } catch (IOException e) {
                Log.w(TAG, "Unable to copy subtitle to " + newFile.getAbsolutePath(), e);
                AppLogger.reportException(e);
            }
        }


        return actualFile;


    }

    /**
     * Maps MediaItem fields onto search parameters as named here: getSourceName to the name,
     * getWidth to season, getHeight to episode, getQuality to the year argument, getPosition to
     * file size and getFormat to hash. Other MediaInfo types search with nulls and a file size of
     * -1.
     */
    protected void searchWithMediaInfo(Context ctx, SubtitlesListener mediaListener) {
        MediaInfo mediaInfo = mediaListener.getMediaInfo();
        String searchName = null;
        Integer season = null;
        Integer episode = null;
        String yearQ = null;
        long fileSize = -1;
        String hash = null;
        if (mediaInfo instanceof MediaItem) {
            MediaItem helperMediaInfo = (MediaItem) mediaInfo;
            searchName = helperMediaInfo.getSourceName();
            season = helperMediaInfo.getWidth();
            episode = helperMediaInfo.getHeight();
            yearQ = helperMediaInfo.getQuality();
            fileSize = helperMediaInfo.getPosition();
            hash = helperMediaInfo.getFormat();
        }
        // Goes through the shared instance, which is this same object, so credential checks and
        // dialog tracking use the same state.
        SubtitleManager.getInstance().showSubtitleSearch(ctx, mediaListener, searchName, season,
                episode, yearQ, fileSize, hash);
    }

    /**
     * Rereads the username and saves it again with a null password, so only the osp entry is
     * removed.
     */
    public void clearSavedPassword() throws NoSuchPaddingException, InvalidAlgorithmParameterException, UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException {
        saveCredentials(getUsername(), null);
    }

    /**
     * Receives the outcome of subtitle choices: a language and a path on success, null values with
     * noSubsSelected true for no subtitles, and null values with false when the menu is left.
     * onError reports failed downloads, and getMediaInfo supplies the details used to build a
     * search.
     */
    public interface SubtitlesListener {
        void onSubtitleSelected(String subLang, String subName, boolean noSubsSelected);

        void onError(Throwable e);

        MediaInfo getMediaInfo();
    }
}
