/*
 * Runs a subtitle search dialog: the user enters or gets prefilled title, season, episode and
 * year, picks a language, and results appear as a list inside the same dialog. showSearchDialog
 * inflates the layout and wires the buttons, performSearch saves the inputs to preferences and
 * reads the chosen language, and startSearch hands a callback to the SubtitleManager singleton
 * that fills the list, handles downloads and reports errors. The static language list from
 * setupLanguages must keep the spinner's order, because spinner positions index into it. The
 * downloadDialog field links a clicked result to the download callback that later closes it.
 */
package com.garvelin.cast.util.connectsdkhelper.control.subtitle;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garvelin.android.utils.AppConfig;
import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.DialogUtils;
import com.garvelin.android.utils.UiUtils;
import com.garvelin.android.utils.widgets.RecyclerViewLinearLayout;
import com.garvelin.cast.util.connectsdkhelper.R;
import com.garvelin.cast.util.connectsdkhelper.control.CastPreferences;
import com.languages.codes.Language;
import com.lordevia.client.Subtitle;
import com.lordevia.SubtitleProvider;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class SubtitlesDialog {
    /**
     * Shared by every instance and rebuilt on each setupLanguages call; its order must match the
     * spinner adapter's names, since performSearch and the spinner listener both index it by
     * spinner position.
     */
    private static List<Language> languages;
    private static final String TAG = SubtitlesDialog.class.getSimpleName();
    private final Context context;
    /**
     * Progress dialog shown while a picked subtitle downloads; it is set when a result is clicked
     * and reset to null on dismiss, so it is non-null only while that dialog is live.
     */
    private MaterialDialog downloadDialog;

    public SubtitlesDialog(Context con) {
        this.context = con;
    }

    /**
     * Builds the dialog, prefills the fields, and may start a search at once. Each field takes the
     * caller's argument when it is non-null and otherwise the last value saved by performSearch;
     * the season and episode prefs default to -1, meaning nothing saved. Returns the shown dialog,
     * or null when the context is not a live Activity or showing fails. Any automatic search has
     * already started by then.
     */
    public Dialog showSearchDialog(final SubtitleManager.SubtitlesListener subtitlesListener, final String title, final Integer season, final Integer episode, final String year, final long fileSize, final String fileHash) {
        AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(this.context).setTitle(R.string.opensubtitles_search_dialog_title);
        final View view = LayoutInflater.from(this.context).inflate(R.layout.open_subtitles_search, null, false);
        view.findViewById(R.id.search_results_layout).setVisibility(View.GONE);
        builder.setView(view);
        builder.setNegativeButton(R.string.cancel_dialog_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                SubtitlesDialog.this.cancelSearch(dialogInterface, subtitlesListener);
            }
        });
        // The positive button logs the user out rather than confirming a choice; a result is
        // picked by tapping a row in the list.
        builder.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                SubtitlesDialog.this.logout(dialogInterface, subtitlesListener);
            }
        });
        AppCompatButton searchButton = (AppCompatButton) view.findViewById(R.id.search_button);
        final AppCompatSpinner languageSpinner = (AppCompatSpinner) view.findViewById(R.id.languages);
        // Must run before any search, because performSearch reads the static language list that
        // this call builds.
        setupLanguages(languageSpinner);
        final AppCompatEditText nameInput = (AppCompatEditText) view.findViewById(R.id.video_name);
        final AppCompatEditText seasonInput = (AppCompatEditText) view.findViewById(R.id.season);
        final AppCompatEditText episodeInput = (AppCompatEditText) view.findViewById(R.id.episode);
        final AppCompatEditText yearInput = (AppCompatEditText) view.findViewById(R.id.year);
        final AppCompatCheckBox convertCheckBox = (AppCompatCheckBox) view.findViewById(R.id.bad_characters_checkbox);
        SharedPreferences prefs = CastPreferences.getPrefs(this.context);
        String lastName = prefs.getString("pref_last_used_name", null);
        if (title != null) {
            nameInput.setText(title);
        } else if (lastName != null) {
            nameInput.setText(lastName);
        }
        int lastSeason = prefs.getInt("pref_last_used_SEASON", -1);
        if (season != null) {
            seasonInput.setText(String.valueOf(season));
        } else if (lastSeason >= 0) {
            seasonInput.setText(String.valueOf(lastSeason));
        }
        int lastEpisode = prefs.getInt("pref_last_used_episode", -1);
        if (episode != null) {
            episodeInput.setText(String.valueOf(episode));
        } else if (lastEpisode >= 0) {
            episodeInput.setText(String.valueOf(lastEpisode));
        }
        String lastYear = prefs.getString("pref_last_used_YEAR", null);
        if (year != null) {
            yearInput.setText(year);
        } else if (lastYear != null) {
            yearInput.setText(lastYear);
        }
        final Dialog dialog = builder.create();
        DialogUtils.dismissDialog((MaterialDialog) dialog);
        // The search button searches with the current field values and then hides the soft
        // keyboard, using the focused view's window token when there is one and the Activity
        // otherwise.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SubtitlesDialog.this.performSearch(nameInput, seasonInput, episodeInput, yearInput, dialog, subtitlesListener, fileSize, fileHash, languageSpinner, convertCheckBox.isChecked(), view);
                View currentFocus = dialog.getWindow().getCurrentFocus();
                if (currentFocus != null) {
                    UiUtils.hideKeyboard(SubtitlesDialog.this.context, currentFocus.getWindowToken());
                } else {
                    UiUtils.hideKeyboard((Activity) SubtitlesDialog.this.context);
                }
            }
        });
        // Searches automatically when a title is present, whether passed in or saved earlier, or
        // when a file size of zero or more is known, so a hash-based search can run with an empty
        // name.
        if (!TextUtils.isEmpty(nameInput.getText()) || fileSize >= 0) {
            performSearch(nameInput, seasonInput, episodeInput, yearInput, dialog, subtitlesListener, fileSize, fileHash, languageSpinner, convertCheckBox.isChecked(), view);
        }
        // The dialog is only shown for a context that is a live Activity; showing it for a
        // finished Activity would throw, and the DialogException catch below handles that same
        // case.
        if (!(this.context instanceof Activity) || !UiUtils.isActivityAlive((Activity) this.context)) {
            return null;
        }
        try {
            dialog.show();
        } catch (MaterialDialog.DialogException e) {
            return null;
        }
        return dialog;
    }

    /**
     * Closes the dialog and tells the listener that nothing was chosen by passing null language
     * and path.
     */
    public void cancelSearch(DialogInterface dialogInterface, SubtitleManager.SubtitlesListener subtitlesListener) {
        dialogInterface.dismiss();
        subtitlesListener.onSubtitleSelected(null, null, false);
    }

    /**
     * Forgets the stored credentials and then restarts the search flow through the SubtitleManager
     * with the current context. Any of the crypto exceptions from clearing the password is logged
     * and reported, and the new search still runs.
     */
    public void logout(DialogInterface dialogInterface, SubtitleManager.SubtitlesListener subtitlesListener) {
        dialogInterface.dismiss();
        try {
            SubtitleManager.getInstance().clearSavedPassword();
        } catch (NoSuchPaddingException | InvalidKeyException | UnsupportedEncodingException | NoSuchAlgorithmException | IllegalBlockSizeException | BadPaddingException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            Log.w(TAG, "Error clearing password", e);
            AppLogger.reportException(e);
        }
        Context context = this.context;
        SubtitleManager.getInstance().searchWithMediaInfo(context, subtitlesListener);
    }

    /**
     * Saves the current inputs as the next session's defaults and then starts the search. Name and
     * year are stored as strings, with the name trimmed and the year not. A blank season or
     * episode removes its pref, so the next dialog leaves that field empty. Text that does not
     * parse as an int is logged and the old pref is kept, but the raw text is still sent to the
     * search.
     */
    public void performSearch(AppCompatEditText nameInput, AppCompatEditText seasonInput, AppCompatEditText episodeInput, AppCompatEditText yearInput, Dialog dialog, SubtitleManager.SubtitlesListener subtitlesListener, long fileSize, String fileHash, AppCompatSpinner languageSpinner, boolean forceConvert, View view) {
        String nameText = nameInput.getText().toString();
        String name = nameText.trim();
        CastPreferences.setStringPref(view.getContext(), "pref_last_used_name", name);
        String seasonText = seasonInput.getText().toString().trim();
        if (TextUtils.isEmpty(seasonText)) {
            CastPreferences.removePref(dialog.getContext(), "pref_last_used_SEASON");
        } else {
            try {
                CastPreferences.setIntPref(view.getContext(), "pref_last_used_SEASON", Integer.parseInt(seasonText));
            } catch (NumberFormatException e) {
                Log.w(TAG, "Error converting number ", e);
                AppLogger.reportException(e);
            }
        }
        String episodeText = episodeInput.getText().toString().trim();
        if (TextUtils.isEmpty(episodeText)) {
            CastPreferences.removePref(dialog.getContext(), "pref_last_used_episode");
        } else {
            try {
                CastPreferences.setIntPref(view.getContext(), "pref_last_used_episode", Integer.parseInt(episodeText));
            } catch (NumberFormatException e2) {
                Log.w(TAG, "Error converting number ", e2);
                AppLogger.reportException(e2);
            }
        }
        String yearText = yearInput.getText().toString();
        CastPreferences.setStringPref(view.getContext(), "pref_last_used_YEAR", yearText);
        // Uses the spinner position as an index into the static language list, which is correct
        // only while that list and the adapter's names stay in the same order.
        startSearch(dialog, view, subtitlesListener, name, seasonText, episodeText, yearText, fileSize, fileHash, languages.get(languageSpinner.getSelectedItemPosition()), forceConvert);
    }

    /**
     * Fills the spinner with every language except undefined, sorted by name, with the languages
     * picked before placed on top. It then preselects the saved language, or the device locale's
     * three-letter ISO language when none is saved, and records each new pick in preferences.
     */
    private void setupLanguages(final AppCompatSpinner appCompatSpinner) {
        languages = new ArrayList<>(Arrays.asList(Language.values()));
        languages.remove(Language.undefined);
        Collections.sort(languages, new Comparator() {
            @Override
            public int compare(Object obj, Object obj2) {
                return compareLanguages((Language) obj, (Language) obj2);
            }

            public int compareLanguages(Language language, Language language2) {
                return language.getName().compareTo(language2.getName());
            }
        });
        List<String> names = new ArrayList<>();
        String commonLangs = CastPreferences.getPrefs(appCompatSpinner.getContext()).getString("subtitles_common_langs", null);
        if (commonLangs != null) {
            // previously chosen languages go to the top of the list
            for (String code : commonLangs.split(",")) {
                Language commonLanguage = Language.fromCode(code, false);
                if (commonLanguage != null) {
                    // Inserting each one at index 0 reverses the stored order: for "eng,fre", eng
                    // goes to the top and then fre goes above it. The sorted copy of each language
                    // stays in the list as well, so these languages appear twice.
                    languages.add(0, commonLanguage);
                }
            }
        }
        // The names are built only after the top entries are inserted, so adapter position i shows
        // languages.get(i).
        for (Language language : languages) {
            names.add(language.getName());
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(appCompatSpinner.getContext(), R.layout.languages_spinner, names);
        appCompatSpinner.setAdapter(arrayAdapter);
        String preferredLanguage = CastPreferences.getPrefs(appCompatSpinner.getContext()).getString("subtitles_lang", null);
        if (TextUtils.isEmpty(preferredLanguage)) {
            preferredLanguage = Locale.getDefault().getISO3Language();
        }
        if (!TextUtils.isEmpty(preferredLanguage)) {
            Language preferred = Language.fromCode(preferredLanguage, false);
            if (preferred != null) {
                // indexOf finds the first match, so a language that is also in the common list
                // selects its top copy.
                int index = languages.indexOf(preferred);
                if (index >= 0 && index < names.size()) {
                    appCompatSpinner.setSelection(index);
                }
            }
        }
        // Each pick is saved as the preferred language and added to the comma-separated common
        // list, which the next setupLanguages call moves to the top.
        appCompatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String language = ((Language) SubtitlesDialog.languages.get(position)).toString();
                CastPreferences.setStringPref(appCompatSpinner.getContext(), "subtitles_lang", language);
                String commonLanguages = CastPreferences.getPrefs(appCompatSpinner.getContext()).getString("subtitles_common_langs", null);
                if (commonLanguages == null) {
                    commonLanguages = language;
                } else if (!commonLanguages.contains(language)) {
                    commonLanguages = commonLanguages + "," + language;
                }
                CastPreferences.setStringPref(appCompatSpinner.getContext(), "subtitles_common_langs", commonLanguages);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Switches the dialog to its results area with the progress bar showing, then asks the
     * SubtitleManager to search, passing a callback that handles results, downloads, errors and
     * login. If searchSubtitles returns false the search did not start, so an error dialog is
     * shown and the progress bar stays visible.
     */
    private void startSearch(final Dialog dialog, View view, final SubtitleManager.SubtitlesListener subtitlesListener, String title, String season, String episode, String year, final long fileSize, String fileHash, Language language, final boolean forceConvert) {
        view.findViewById(R.id.search_results_layout).setVisibility(View.VISIBLE);
        final View emptyView = view.findViewById(R.id.empty_view);
        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.subtitle_search_result);
        final MaterialProgressBar materialProgressBar = (MaterialProgressBar) view.findViewById(R.id.progress);
        recyclerView.setVisibility(View.GONE);
        materialProgressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        SubtitleProvider.Callback callback = new SubtitleProvider.Callback() {
            @Override
            public void onSearchResults(List<Subtitle> list) {
                if (AppConfig.isDebug()) {
                    for (Subtitle subtitle : list) {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("Subs ");
                        stringBuilder.append(subtitle.toString());
                        Log.w(SubtitlesDialog.TAG, stringBuilder.toString());
                    }
                }
                List<Subtitle> results = new ArrayList<>();
                for (Subtitle subtitle : list) {
                    String format = subtitle.getFormat().toLowerCase();
                    if (format.equals("srt") || format.equals("vtt")) {
                        results.add(subtitle);
                    }
                }
                // subtitles matching the file size first, then by download count
                Collections.sort(results, new Comparator() {
                    @Override
                    public int compare(Object obj, Object obj2) {
                        return compareSubtitles((Subtitle) obj, (Subtitle) obj2);
                    }

                    // If exactly one of the two sizes equals the known file size, that subtitle
                    // comes first. For example, with fileSize 1000, a subtitle of size 1000
                    // against one of 900 returns -1. Otherwise the download counts decide, highest
                    // first: counts "50" and "120" return 1, putting the one with 120 first.
                    public int compareSubtitles(Subtitle subtitle, Subtitle subtitle2) {
                        int compareTo;
                        long size = subtitle.getSize();
                        long size2 = subtitle2.getSize();
                        if (size == size2 || (size2 != fileSize && size != fileSize)) {
                            String downloadsCount = subtitle.getDownloadsCount();
                            String downloadsCount2 = subtitle2.getDownloadsCount();
                            if (downloadsCount == null && downloadsCount2 == null) {
                                compareTo = 0;
                            } else {
                                // Integer.parseInt throws NumberFormatException on null as well as
                                // on non-numeric text, so this catch handles a null count on one
                                // side too.
                                try {
                                    Integer count = Integer.parseInt(downloadsCount);
                                    Integer count2 = Integer.parseInt(downloadsCount2);
                                    compareTo = count2.compareTo(count);
                                } catch (NumberFormatException unused) {
                                    // When exactly one count is null, the subtitle with the null
                                    // count sorts first; when both are non-null but not numeric,
                                    // they are compared as strings in reverse order.
                                    if (downloadsCount == null || downloadsCount2 == null) {
                                        if (downloadsCount2 != null && downloadsCount == null) {
                                            compareTo = -1;
                                        } else if (downloadsCount == null || downloadsCount2 != null) {
                                            AppLogger.reportException(new Exception("Strange compare between: " + downloadsCount + " and " + downloadsCount2));
                                            compareTo = 0;
                                        } else {
                                            compareTo = 1;
                                        }
                                    } else {
                                        compareTo = downloadsCount2.compareTo(downloadsCount);
                                    }
                                }
                            }
                            return compareTo;
                        } else if (size2 == fileSize) {
                            return 1;
                        } else {
                            return -1;
                        }
                    }
                });
                recyclerView.setVisibility(View.VISIBLE);
                materialProgressBar.setVisibility(View.GONE);
                SubtitlesAdapter adapter = new SubtitlesAdapter(results, new OnSubtitleClickListener() {
                    @Override
                    public void onSubtitleClicked(Subtitle subtitle, int position) {
                        MaterialDialog.Builder builder = new MaterialDialog.Builder(SubtitlesDialog.this.context).cancelable(false).title(R.string.downloading_subtitle_dialog_title).content(R.string.downloading_subtitle_dialog_message).progress(true, 100);
                        SubtitlesDialog.this.downloadDialog = builder.build();
                        SubtitlesDialog.this.downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                // Cleared on dismiss so onDownload never dismisses a stale
                                // dialog.
                                SubtitlesDialog.this.downloadDialog = null;
                            }
                        });
                        SubtitlesDialog.this.downloadDialog.show();
                        SubtitleManager.getInstance().downloadSubtitle(subtitle, forceConvert);
                    }
                });
                recyclerView.setLayoutManager(new RecyclerViewLinearLayout(SubtitlesDialog.this.context));
                recyclerView.setAdapter(adapter);
                if (results.isEmpty()) {
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    return;
                }
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }

            @Override
            public void onDownload(boolean success, String downloadedPath, Subtitle subtitle) {
                if (SubtitlesDialog.this.downloadDialog != null && SubtitlesDialog.this.downloadDialog.isShowing()) {
                    try {
                        SubtitlesDialog.this.downloadDialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        Log.w(SubtitlesDialog.TAG, "odd excpetion ", e);
                    }
                }
                if (dialog != null && dialog.isShowing()) {
                    try {
                        dialog.dismiss();
                    } catch (IllegalArgumentException e2) {
                        Log.w(SubtitlesDialog.TAG, "Error closing dialog", e2);
                        AppLogger.reportException(e2);
                    }
                }
                if (success) {
                    subtitlesListener.onSubtitleSelected(subtitle.getLanguage(), downloadedPath, false);
                    return;
                }
                Log.w(SubtitlesDialog.TAG, "Error downloading subtitle");
                Toast.makeText(AppLogger.getApp().getApplication(), R.string.error_downloading_subtitle_message, 1).show();
            }

            @Override
            public void onError(Throwable error) {
                Log.w(SubtitlesDialog.TAG, "Subtitles error ", error);
                Context appContext = AppLogger.getApp().getApplication();
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(appContext.getString(R.string.error_searching_subtitles_message));
                stringBuilder.append(error == null ? "" : " " + error.getMessage());
                Toast.makeText(appContext, stringBuilder.toString(), 1).show();
                recyclerView.setVisibility(View.VISIBLE);
                materialProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLogin(boolean result) {
                if (!result) {
                    DialogUtils.showErrorDialogRes(SubtitlesDialog.this.context, R.string.generic_error_dialog_title, R.string.error_login_into_opensubtitles_dialog_message);
                }
            }
        };
        SubtitleManager subtitleManager = SubtitleManager.getInstance();
        boolean searchSubtitles = subtitleManager.searchSubtitles(title, season, episode, year, fileSize, fileHash, callback, language.toString());
        if (!searchSubtitles) {
            DialogUtils.showErrorDialogRes(this.context, R.string.generic_error_dialog_title, R.string.error_searching_for_subtitles_dialog_message);
        }
    }

    /**
     * Shows the filtered, sorted results and passes row taps to the listener supplied by
     * startSearch's callback.
     */
    private class SubtitlesAdapter extends RecyclerView.Adapter {
        private final List<Subtitle> items;
        private final OnSubtitleClickListener listener;

        /**
         * Looks up the row's three text views once; the click handler reads the current adapter
         * position at click time rather than keeping the position from binding.
         */
        public class SubtitleViewHolder extends RecyclerView.ViewHolder {
            private final TextView downloadsView;
            private final TextView languageView;
            private final TextView titleView;

            public SubtitleViewHolder(View view) {
                super(view);
                this.titleView = (TextView) view.findViewById(R.id.title);
                this.downloadsView = (TextView) view.findViewById(R.id.downloads);
                this.languageView = (TextView) view.findViewById(R.id.language);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int adapterPosition = SubtitleViewHolder.this.getAdapterPosition();
                        SubtitlesAdapter.this.listener.onSubtitleClicked((Subtitle) SubtitlesAdapter.this.items.get(adapterPosition), adapterPosition);
                    }
                });
            }
        }

        SubtitlesAdapter(List<Subtitle> list, OnSubtitleClickListener onSubtitleClickListener) {
            this.items = list;
            this.listener = onSubtitleClickListener;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindSubtitle((SubtitleViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createSubtitleViewHolder(viewGroup, viewType);
        }

        public SubtitleViewHolder createSubtitleViewHolder(ViewGroup viewGroup, int viewType) {
            return new SubtitleViewHolder(LayoutInflater.from(SubtitlesDialog.this.context).inflate(R.layout.open_subtitles_list_item, viewGroup, false));
        }

        /**
         * Fills the title, and formats the download count and language into the dialog's string
         * resources.
         */
        public void bindSubtitle(SubtitleViewHolder subtitleViewHolder, int position) {
            Subtitle subtitle = (Subtitle) this.items.get(position);
            subtitleViewHolder.titleView.setText(subtitle.getTitle());
            subtitleViewHolder.downloadsView.setText(SubtitlesDialog.this.context.getString(R.string.downloads_title_on_subtitles_dialog, new Object[]{subtitle.getDownloadsCount()}));
            subtitleViewHolder.languageView.setText(SubtitlesDialog.this.context.getString(R.string.language_title_on_subtitles_dialog, new Object[]{subtitle.getLanguage()}));
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }
    }

    public interface OnSubtitleClickListener {
        void onSubtitleClicked(Subtitle subtitle, int position);
    }
}
