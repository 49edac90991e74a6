/*
 * Builds and shows a Material dialog for adding or editing a server, and hands every
 * server-specific decision to a GenericCallback. The form has a host, an optional port and path, a
 * username, a password, up to three labelled checkboxes and an optional dropdown. The constructor
 * inflates the layout, looks up every view, hides the optional ones and wires the test and save
 * buttons; optional setters then reveal checkboxes or the dropdown, setServer selects edit mode,
 * and create fills the fields and shows the dialog. Both the test and the save button run validate
 * first, which asks the callback whether a port and credentials are required. A test runs the
 * callback on the app executor and posts its result back to the UI thread, while save passes this
 * dialog and the stored server to the callback, which reads the entered values through the public
 * getters.
 */
package com.garvelin.cast.dcasu.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.support.annotation.ArrayRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSpinner;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.DialogUtils;
import com.garvelin.android.utils.UiUtils;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.server.CredentialedServerInfo;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

public class GenericServerDialog {
    
    /**
     * Supplies the behaviour for one kind of server: which optional inputs appear, whether
     * credentials are mandatory, and how to test and persist what was entered. Each method that
     * takes the dialog can read the current input through its getters.
     */
    public interface GenericCallback {
    
        /**
         * usesPath and getInitialPath are read only in create. usesPort is read in create and
         * again on every validate.
         */
        boolean usesPath();
        boolean usesPort();
        String getInitialPath();
        /**
         * Called on the UI thread after the dialog has already been dismissed; server is whatever
         * setServer stored, so it is null when adding. Either checked exception is caught and
         * turned into an error dialog instead of propagating.
         */
        void saveServer(GenericServerDialog m3uServerDialog, CredentialedServerInfo server) throws GeneralSecurityException, UnsupportedEncodingException;
        interface GenericTestCallback {
            void onTestResult(boolean succeeded, String errorMessage);
        }
    
        /**
         * Invoked from a Runnable on the app executor, not on the UI thread; the outcome has to
         * come back through testCallback, which posts the view changes to the UI thread itself,
         * otherwise the progress views stay on screen.
         */
        void testServer(GenericServerDialog m3uServerDialog, GenericTestCallback testCallback);
    
        /**
         * Asked on every validate and given the dialog, so the answer can depend on the current
         * input such as a checkbox or the dropdown selection.
         */
        boolean requiresCredentials(GenericServerDialog genericServerDialog);
    }
    
    private static final String TAG = GenericServerDialog.class.getSimpleName();
    
    private final MaterialDialog.Builder dialogBuilder;
    private final View dialogView;
    private final TextInputLayout usernameLayout;
    private EditText usernameInput;
    private final TextInputLayout passwordLayout;
    private EditText passwordInput;
    private final TextInputLayout addressLayout;
    private EditText addressInput;
    private final Activity activity;
    /**
     * Entry being edited; null means add mode, which create uses to pick the title and button text
     * and to decide whether to prefill the inputs.
     */
    private CredentialedServerInfo server;
    private GenericCallback callback;
    private final TextInputLayout portLayout;
    private final View pathLayout;
    private EditText portInput;
    private final EditText pathInput;
    private final TextView firstCheckboxText;
    private final CheckBox firstCheckbox;
    private final TextView secondCheckboxText;
    private final CheckBox secondCheckbox;
    private final TextView thirdCheckboxText;
    private final CheckBox thirdCheckbox;
    private final AppCompatSpinner dropdown;
    private final AppCompatButton testButton;
    private final View testingText;
    private final AppCompatImageView resultImage;
    private final TextView resultText;
    private final ProgressBar testingProgress;
    private final AppCompatButton testAgainButton;
    private final TextView resultErrorText;
    
    public GenericServerDialog(final Activity activity, @NonNull final GenericCallback genericCallback) {
        this.activity = activity;
        this.callback = genericCallback;
        dialogView = activity.getLayoutInflater().inflate(R.layout.add_edit_generic_server_dialog, null);
        dialogBuilder = new MaterialDialog.Builder(activity);
        dialogBuilder.customView(dialogView, true);
        dialogBuilder.negativeText(R.string.cancel_dialog_button);
        // With auto-dismiss off the buttons leave the dialog open, so the negative handler below
        // and the positive handler after validation dismiss it themselves; this is what keeps the
        // form open when input is invalid.
        dialogBuilder.autoDismiss(false);
        dialogBuilder.canceledOnTouchOutside(true);
        dialogBuilder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull final MaterialDialog dialog, @NonNull final DialogAction which) {
                dialog.dismiss();
            }
        });
    
        addressLayout = findLayout(R.id.server_address_layout);
        usernameLayout = findLayout(R.id.server_username_layout);
        passwordLayout = findLayout(R.id.server_password_layout);
        portLayout = findLayout(R.id.server_port_layout);
        pathLayout = findLayout(R.id.server_path_layout);
        addressInput = findEditText(R.id.server_address);
        usernameInput = findEditText(R.id.server_username);
        passwordInput = findEditText(R.id.server_password);
        portInput = findEditText(R.id.server_port);
        pathInput = findEditText(R.id.server_path);
        firstCheckboxText = (TextView) dialogView.findViewById(R.id.first_checkbox_text_view);
        firstCheckbox = (CheckBox) dialogView.findViewById(R.id.first_checkbox);
        secondCheckboxText = (TextView) dialogView.findViewById(R.id.second_checkbox_text_view);
        secondCheckbox = (CheckBox) dialogView.findViewById(R.id.second_checkbox);
        thirdCheckboxText = (TextView) dialogView.findViewById(R.id.third_checkbox_text_view);
        thirdCheckbox = (CheckBox) dialogView.findViewById(R.id.third_checkbox);
        dropdown = (AppCompatSpinner) dialogView.findViewById(R.id.edit_server_dropdown);
        // Optional inputs start GONE and take no space; create, setCheckboxes and setDropdownArray
        // reveal only the ones a caller asks for.
        setVisible(false, pathLayout, firstCheckbox, firstCheckboxText, secondCheckbox, secondCheckboxText, thirdCheckbox, thirdCheckboxText, dropdown);
        testButton = dialogView.findViewById(R.id.test_server);
        testAgainButton = dialogView.findViewById(R.id.test_server_again);
        testingText = dialogView.findViewById(R.id.testing_server_text);
        testingProgress = dialogView.findViewById(R.id.testing_server_progress);
        resultImage = dialogView.findViewById(R.id.test_server_result_image);
        resultText = dialogView.findViewById(R.id.test_server_result_text);
        resultErrorText = (TextView) dialogView.findViewById(R.id.test_server_result_error_message);
    
        // No test has run yet, so of the whole result area only the test button is visible.
        UiUtils.setVisibilityAll(View.GONE, testingText, testingProgress, resultImage, resultText, resultErrorText, testAgainButton);
    
        // Shared by the test button and the test-again button, so a repeated test follows the same
        // path and first hides the previous result.
        View.OnClickListener testClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //We show the testing progress and we show the test results
                if (validate()) {
                    UiUtils.setVisibilityAll(View.GONE, testButton, resultImage, resultText, testAgainButton, resultErrorText);
                    UiUtils.setVisibilityAll(View.VISIBLE, testingText, testingProgress);
    
                    // The callback's test runs off the UI thread; both test buttons are hidden at
                    // this point, so no second test can be started from this dialog until a result
                    // comes back.
                    AppLogger.getApp().getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            callback.testServer(GenericServerDialog.this, new GenericCallback.GenericTestCallback() {
                                @Override
                                public void onTestResult(final boolean succeeded, final String errorMessage) {
                                    //Remove the progress text and show the results for the test
                                    //make sure to run on ui thread
                                    Log.i(TAG, "Test result " + succeeded + " : " + errorMessage);
                                    // View changes must happen on the UI thread, and onTestResult
                                    // may be called from the executor thread or any thread the
                                    // callback uses.
                                    UiUtils.postToUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (succeeded) {
                                                resultText.setText(R.string.server_test_success_message);
                                                UiUtils.setTintedImage(activity, R.drawable.ic_check_black_24dp, R.color.green_500, resultImage);
                                                resultErrorText.setVisibility(View.GONE);
                                            } else {
                                                resultText.setText(R.string.server_test_failed);
                                                UiUtils.setTintedImage(activity, R.drawable.ic_clear_black_24dp, R.color.red_500, resultImage);
                                                resultErrorText.setText(errorMessage);
                                                resultErrorText.setVisibility(View.VISIBLE);
                                            }
                                            UiUtils.setVisibilityAll(View.GONE, testingText, testingProgress, testButton);
                                            UiUtils.setVisibilityAll(View.VISIBLE, resultImage, resultText, testAgainButton);
                                            // The custom view was added with a scroll wrapper, so
                                            // its parent is normally a ScrollView; scrolling down
                                            // to the test-again button keeps the new result in
                                            // sight.
                                            ViewParent parent = dialogView.getParent();
                                            if (parent instanceof ScrollView) {
                                                UiUtils.scrollToBottom(testAgainButton, (ScrollView) parent);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    });
    
                }
            }
        };
    
        testAgainButton.setOnClickListener(testClick);
        testButton.setOnClickListener(testClick);
    
        // Invalid input only marks the failing fields and leaves the dialog open, because
        // auto-dismiss is off.
        dialogBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull final MaterialDialog dialog, @NonNull final DialogAction which) {
                if (validate()) {
                    // The dialog is dismissed before saving, so a failed save is reported in a
                    // separate error dialog and the user does not return to the filled-in form.
                    dialog.dismiss();
                    try {
                        callback.saveServer(GenericServerDialog.this, server);
                    } catch (GeneralSecurityException | UnsupportedEncodingException ex) {
                        AppLogger.reportException(ex);
                        Log.w(TAG, "Error saving server ", ex);
                        DialogUtils.showErrorDialog(activity, activity.getString(R.string.error_saving_server_settings_dialog_title), activity.getString(R.string.error_saving_server_settings_dialog_message));
                    }
                }
            }
        });
    }
    
    /**
     * Returns false if any required field is missing, and marks every failing field at once
     * instead of stopping at the first. Errors are cleared first, so a field fixed since the last
     * attempt loses its message.
     */
    private boolean validate() {
        boolean success = true;
        clearErrors(addressLayout, portLayout, usernameLayout, passwordLayout);
        if (TextUtils.isEmpty(getAddress())) {
            success = false;
            addressLayout.setError(activity.getString(R.string.enter_value_error));
        }
        if (callback.usesPort()) {
            // getPort yields -1 for empty or non-numeric text, so both fail here: "abc" gives -1
            // and an error, "0" passes, and "-5" parses to -5 and fails.
            if (getPort() < 0) {
                success = false;
                portLayout.setError(activity.getString(R.string.enter_value_error));
            }
        }
        if (callback.requiresCredentials(this)) {
            if (TextUtils.isEmpty(getUsername())) {
                success = false;
                usernameLayout.setError(activity.getString(R.string.enter_value_error));
            }
            if (TextUtils.isEmpty(getPassword())) {
                success = false;
                passwordLayout.setError(activity.getString(R.string.enter_value_error));
            }
        }
        return success;
    }
    
    /**
     * Turns error display off entirely, not only blanking the message.
     */
    private void clearErrors(TextInputLayout ... inputLayouts) {
        for (TextInputLayout inputLayout: inputLayouts) {
            inputLayout.setError(null);
            inputLayout.setErrorEnabled(false);
        }
    }
    
    public GenericServerDialog setDropdownArray(@ArrayRes int arrayId) {
        return setDropdownArray(arrayId, null);
    }

    /**
     * Fills the dropdown from a string-array resource and makes it visible. defaultSelection is
     * matched by exact text against each item and the first match is selected; if it is null or
     * nothing matches, the spinner keeps its initial selection.
     */
    public GenericServerDialog setDropdownArray(@ArrayRes int arrayId, String defaultSelection) {

        ArrayAdapter<CharSequence> adapter = ArrayAdapter
                .createFromResource(activity, arrayId, R.layout.edit_server_spinner_text_view);
        adapter.setDropDownViewResource(R.layout.edit_server_spinner_text_view);
        dropdown.setAdapter(adapter);
        dropdown.setVisibility(View.VISIBLE);

        // if the default selection is provided, select that
        if (defaultSelection != null) {
            for (int position = 0; position < dropdown.getAdapter().getCount(); position++) {
                if (dropdown.getAdapter().getItem(position).toString().equals(defaultSelection)) {
                    dropdown.setSelection(position);
                    break;
                }
            }
        }
        return this;
    }
    
    /**
     * Reads the spinner's current item as text, so setDropdownArray must have supplied an adapter
     * before this is called.
     */
    public String getSelectedOption() {
        return dropdown.getSelectedItem().toString();
    }
    
    private TextInputLayout findLayout(@IdRes int id) {
        return dialogView.findViewById(id);
    }
    
    /**
     * Hidden views use GONE, so they also give up their layout space.
     */
    private void setVisible(boolean visible, View ... views) {
        for (View view: views) {
            if (visible) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }
    
    private EditText findEditText(@IdRes int id) {
        return dialogView.findViewById(id);
    }
    
    /**
     * Must be called before create to open in edit mode, because create reads this field for the
     * title, the button text and the prefilled values.
     */
    public GenericServerDialog setServer(CredentialedServerInfo dbEntry) {
        server = dbEntry;
        return this;
    }

    /**
     * Path and port visibility are read from the callback here, so they stay fixed while this
     * dialog is shown. Returns null without showing anything when the activity is no longer alive,
     * so callers must handle a null result.
     */
    public Dialog create() {
        // Is Path input enabled
        // Set the visiblity and text if enable
        boolean isPathEnabled = callback.usesPath();
        boolean isPortEnabled = callback.usesPort();
        setVisible(isPathEnabled, pathLayout);
        setVisible(isPortEnabled, portLayout);
        if (isPathEnabled) {
            // Looks up the same view as pathInput; the path is only ever prefilled from
            // getInitialPath, even in edit mode, never from the server.
            findEditText(R.id.server_path).setText(callback.getInitialPath());
        }

        if (server != null) {
            dialogBuilder.title(R.string.edit_server_dialog_title);
            dialogBuilder.positiveText(R.string.button_save);
            addressInput.setText(server.getHost());
            // The port is written even when its field is hidden, so getPort still returns the
            // stored number.
            portInput.setText(String.valueOf(server.getPort()));
            usernameInput.setText(server.getUsername());
            passwordInput.setText(server.getPassword());
        } else {
            dialogBuilder.title(R.string.add_server_dialog_title);
            dialogBuilder.positiveText(R.string.add_button_title);

        }
        return UiUtils.isActivityAlive(activity) ? dialogBuilder.show() : null;
    }
    
    public GenericServerDialog setCheckboxes(String[] checkboxes) {
        return setCheckboxes(checkboxes, null);
    }

    /**
     * Labels up to three fixed checkboxes in array order and reveals each one it sets.
     * defaultValues, when given, is read at the same index, so it must be at least as long as
     * checkboxes and hold no null entries, since each entry is unboxed. A fourth entry throws
     * after the first three are already shown; an empty array changes nothing.
     */
    public GenericServerDialog setCheckboxes(String[] checkboxes, Boolean[] defaultValues) {
        for (int position = 0; position < checkboxes.length; position++) {
            String checkboxText = checkboxes[position];
            if (position == 0) {
                firstCheckboxText.setText(checkboxText);
                if (defaultValues != null) {
                    firstCheckbox.setChecked(defaultValues[position]);
                }
                setVisible(true, firstCheckboxText, firstCheckbox);
            } else if (position == 1) {
                secondCheckboxText.setText(checkboxText);
                if (defaultValues != null) {
                    secondCheckbox.setChecked(defaultValues[position]);
                }
                setVisible(true, secondCheckboxText, secondCheckbox);
            } else if (position == 2) {
                thirdCheckboxText.setText(checkboxText);
                if (defaultValues != null) {
                    thirdCheckbox.setChecked(defaultValues[position]);
                }
                setVisible(true, thirdCheckboxText, thirdCheckbox);
            } else {
                throw new RuntimeException("Unexpected checkbox " + checkboxText);
            }
        }
        return this;
    }
    
    public String getAddress() {
        return addressInput.getText().toString();
    }
    
    public int getPort() {
        // return port in int or -1
        String portString = portInput.getText().toString();
        int port = -1;
        if (!TextUtils.isEmpty(portString)) {
            try {
                port = Integer.parseInt(portString);
            } catch (NumberFormatException e) {
                // A non-numeric entry is logged and reported, and the method then returns -1 as
                // for an empty field.
                Log.w(TAG, e);
                AppLogger.reportException(e);
            }
        }
        return port;
    }

    /**
     * Always returns a path that starts with a slash: empty text gives "/", "live" gives "/live",
     * and "/live" is returned unchanged.
     */
    public String getPath() {
        String path = pathInput.getText().toString();
        if (TextUtils.isEmpty(path) || !path.startsWith("/")) {
            path = "/" + path;
        }
        return path;
    }

    public String getUsername() {
        return usernameInput.getText().toString();
    }
    
    public String getPassword() {
        return passwordInput.getText().toString();
    }

    public boolean isFirstChecked() {
        return firstCheckbox.isChecked();
    }

    public boolean isSecondChecked() {
        return secondCheckbox.isChecked();
    }

    public boolean isThirdChecked() {
        return thirdCheckbox.isChecked();
    }
}
