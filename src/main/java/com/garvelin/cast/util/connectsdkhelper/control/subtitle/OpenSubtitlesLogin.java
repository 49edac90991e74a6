/*
 * Builds and shows a login dialog for the subtitle service, then hands a successful login on to
 * the subtitle search. showLogin inflates the form and wires a register button, a credential login
 * button and an anonymous button; both login buttons funnel into attemptLogin with the same movie
 * or episode details. attemptLogin creates a SubtitleProvider whose callback reacts only to the
 * login outcome: success dismisses the dialog, saves the credentials through the SubtitleManager
 * singleton and opens the search with the carried details, while failure shows an inline message
 * and leaves the dialog open for another try.
 */
package com.garvelin.cast.util.connectsdkhelper.control.subtitle;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.garvelin.android.utils.AppConfig;
import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.DialogUtils;
import com.garvelin.android.utils.UiUtils;
import com.garvelin.cast.util.connectsdkhelper.R;
import com.lordevia.client.Subtitle;
import com.lordevia.SubtitleProvider;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Allow users to log in
 */
public class OpenSubtitlesLogin {

    private static final String TAG = OpenSubtitlesLogin.class.getSimpleName();

    /**
     * Used to inflate the form, read strings and open pages; it must be a live Activity for
     * showLogin to show anything.
     */
    private final Context context;

    public OpenSubtitlesLogin(Context context) {
        this.context = context;
    }

    /**
     * Show the open subtitles login dialog
     * @param listener where to notify when it is done
     * @param title the title of the movie or episode
     * @param season the season of the episode
     * @param episode the episode episode
     * @param year the year the movie or episode came out
     * @param fileSize the size of the file
     * @param hash the hash of the file
     * @return the dialog created, or null if it could not be shown
     */
    public Dialog showLogin(final SubtitleManager.SubtitlesListener listener,
                            final String existingUsername,
                            final String title, final Integer season, final Integer episode,
                            final String year, final long fileSize, final String hash) {
        AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(context);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.open_subtitles_login, null, false);
        builder.setView(dialogView);
        final TextInputLayout usernameLayout = (TextInputLayout) dialogView.findViewById(R.id.username_layout);
        final TextInputLayout passwordLayout = (TextInputLayout) dialogView.findViewById(R.id.password_layout);
        final AppCompatEditText username = (AppCompatEditText) dialogView.findViewById(R.id.username);
        // Prefills only when a previous username is known, so a null or empty value leaves the
        // field as inflated.
        if (!TextUtils.isEmpty(existingUsername)) {
            username.setText(existingUsername);
        }
        final AppCompatEditText password = (AppCompatEditText) dialogView.findViewById(R.id.password);
        final AppCompatTextView errorMessage = (AppCompatTextView) dialogView.findViewById(R.id.login_error);
        final AppCompatButton login = (AppCompatButton) dialogView.findViewById(R.id.login);
        final AppCompatButton loginAnonymous = (AppCompatButton) dialogView.findViewById(R.id.login_anonymous);
        // Cancelling reports (null, null, false) to the listener so the caller learns that no
        // subtitle was chosen.
        builder.setNegativeButton(R.string.cancel_dialog_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                listener.onSubtitleSelected(null, null, false);
            }
        });
        // The dialog is created before the button handlers are set so they can capture it and
        // dismiss it after a successful login; it is not shown until the liveness check below.
        final Dialog d = builder.setTitle(R.string.open_subtitles_login_dialog_title).create();
        AppCompatButton register = (AppCompatButton) dialogView.findViewById(R.id.register);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.openUrl(context,
                        "http://www.opensubtitles.org/en/newuser");
            }
        });
        // Both fields are checked before deciding, so the user sees errors on both at once. An
        // empty field sets its layout error, a filled one clears it, and attemptLogin runs only
        // when neither is empty.
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    boolean error = false;
                    if (TextUtils.isEmpty(username.getText())) {
                        error = true;
                        usernameLayout.setError(context.getString(R.string.you_must_enter_a_value_error_message));
                        // Hides any earlier login-failure text so it does not sit beside the field
                        // error.
                        errorMessage.setVisibility(View.GONE);
                    } else {
                        usernameLayout.setErrorEnabled(false);
                    }
                    if (TextUtils.isEmpty(password.getText())) {
                        error = true;
                        passwordLayout.setError(context.getString(R.string.you_must_enter_a_value_error_message));
                        errorMessage.setVisibility(View.GONE);
                    } else {
                        passwordLayout.setErrorEnabled(false);
                    }
                    if (!error) {
                        final String userID = username.getText().toString();
                        final String pass = password.getText().toString();
                        attemptLogin(userID, pass, errorMessage, d, listener, title, season, episode, year,
                                fileSize, hash);
                    }
                } catch (MalformedURLException mue) {
                    // The exception comes from building the SubtitleProvider in attemptLogin; it
                    // is logged and reported, and the dialog stays open.
                    Log.w(TAG, "Unable to create subs instance", mue);
                    AppLogger.reportException( mue);
                }
            }
        });

        loginAnonymous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Empty strings stand for an anonymous login; field validation is skipped, and
                    // these empty values are what get saved if the login succeeds.
                    attemptLogin("", "", errorMessage, d, listener, title, season, episode, year,
                            fileSize, hash);
                } catch (MalformedURLException mue) {
                    Log.w(TAG, "Unable to create subs instance", mue);
                    AppLogger.reportException( mue);
                }
            }
        });
        // Shows the dialog only when the context is an Activity that is still alive; otherwise the
        // built dialog is dropped and null is returned, as the method's contract states.
        if (context instanceof Activity &&
                UiUtils.isActivityAlive((Activity) context)) {
            d.show();
        } else {
            return null;
        }
        return d;
    }

    /**
     * Builds a new provider with the credentials and a callback, then calls login(); the outcome
     * arrives through onLogin or onError. Each button press makes a fresh provider, so repeated
     * attempts after a failure do not share state. The MalformedURLException comes from the
     * provider constructor.
     */
    protected void attemptLogin(final String userID, final String pass,
                                final AppCompatTextView errorMessage,
                                final Dialog dialog,
                                final SubtitleManager.SubtitlesListener listener,
                                final String title, final Integer season,
                                final Integer episode, final String year,
                                final long fileSize, final String hash) throws MalformedURLException {
        SubtitleProvider subs = new SubtitleProvider(context, new SubtitleProvider.Callback() {
            @Override
            public void onSearchResults(List<Subtitle> subtitles) {
                //Not implemented
            }

            @Override
            public void onError(Throwable error) {
                Log.w(TAG, "Subtitles error ", error);
                // The toast is built from the application object rather than the dialog's context,
                // and the error's message is appended only when the error is non-null. The dialog
                // stays open.
                Toast.makeText(AppLogger.getApp().getApplication(), context.getString(R.string.error_searching_subtitles_message) + (error == null ? "" : " " + error.getMessage()), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onLogin(boolean result) {
                if (result) {
                    errorMessage.setVisibility(View.GONE);
                    // Dismissing can throw IllegalArgumentException when the dialog's window is no
                    // longer attached; it is only logged, so saving and the search still go ahead.
                    try {
                        dialog.dismiss();
                    } catch (IllegalArgumentException iae) {
                        Log.w(TAG, iae);
                    }
                    try {
                        // Credentials are saved before the search opens, so if saving throws one
                        // of the crypto exceptions below, the search is skipped and only the error
                        // dialog appears.
                        SubtitleManager m = SubtitleManager.getInstance();
                        m.saveCredentials(userID, pass);
                        m.showSubtitleSearch(context, listener, title, season, episode, year,
                                fileSize, hash);
                    } catch (NoSuchPaddingException | InvalidKeyException | UnsupportedEncodingException
                            | NoSuchAlgorithmException | IllegalBlockSizeException | BadPaddingException
                            | NoSuchProviderException | InvalidAlgorithmParameterException e) {
                        Log.w(TAG, "Unable to set username or password", e);
                        AppLogger.reportException( e);
                        DialogUtils.showErrorDialogRes(context,
                                R.string.generic_error_dialog_title,
                                R.string.error_saving_login_info_for_opensubtitles_dialog_message);
                    }
                } else {
                    // A rejected login shows the inline message and keeps the dialog open with the
                    // entered values for another attempt.
                    errorMessage.setVisibility(View.VISIBLE);
                    errorMessage.setText(R.string.unable_to_login_error_message);
                }
            }

            @Override
            public void onDownload(boolean cached, String cachedLocation, Subtitle sub) {
                //Not implemented
            }
        }, userID, pass);
        subs.login();
    }
}
