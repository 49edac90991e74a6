/*
 * Builds and shows a Material dialog for adding or editing an M3U entry, given either a typed
 * address or a file picked on the device, plus a display title. The constructor inflates the
 * layout and wires the file picker, the test buttons and the save button; setServer selects edit
 * mode, and create fills the inputs and shows the dialog. The picked file is kept in selectedFile,
 * and getAddress uses it only when the address field is empty. getTitle falls back to a name
 * derived from that address. Testing runs the callback on the app executor and posts the result to
 * the UI thread, while saving passes this dialog and the stored entry to the callback, which reads
 * the values through the getters.
 */
package com.garvelin.cast.dcasu.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.DialogUtils;
import com.garvelin.android.utils.FileUtils;
import com.garvelin.android.utils.UiUtils;
import com.garvelin.android.utils.widgets.FileChooser;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.m3u.M3uServerEntry;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

public class M3uServerDialog {
    
    public interface M3uCallback {
        /**
         * Called on the UI thread after the dialog is dismissed; server is the entry from
         * setServer, or null when adding, and either checked exception leads to an error dialog.
         */
        void saveServer(M3uServerDialog m3uServerDialog, M3uServerEntry server) throws GeneralSecurityException, UnsupportedEncodingException;
        interface M3uTestCallback {
            void onTestResult(boolean succeeded, String errorMessage);
        }
        /**
         * Called from the Runnable passed to getExecutor().execute. The result must come back
         * through testCallback, or the progress views stay on screen.
         */
        void testServer(M3uServerDialog m3uServerDialog, M3uTestCallback testCallback);
        
    }
    
    private static final String TAG = M3uServerDialog.class.getSimpleName();
    
    private final MaterialDialog.Builder dialogBuilder;
    private final View dialogView;
    private final TextInputLayout titleLayout;
    private final EditText titleInput;
    private final TextInputLayout addressLayout;
    private EditText addressInput;
    private final Activity activity;
    /**
     * Entry being edited; null selects add mode in create.
     */
    private M3uServerEntry server;
    private M3uCallback callback;
    private final AppCompatButton selectFileButton;
    /**
     * Path returned by the file chooser, or null before any pick and after a cancel; getAddress
     * reads it only when the address input is empty.
     */
    private String selectedFile = null;
    private final AppCompatButton testButton;
    private final View testingText;
    private final AppCompatImageView resultImage;
    private final TextView resultText;
    private final ProgressBar testingProgress;
    private final AppCompatButton testAgainButton;
    private final TextView resultErrorText;
    
    public M3uServerDialog(final Activity activity, @NonNull final M3uCallback m3UCallback) {
        this.activity = activity;
        this.callback = m3UCallback;
        dialogView = activity.getLayoutInflater().inflate(R.layout.add_edit_m3u_server_dialog, null);
        dialogBuilder = new MaterialDialog.Builder(activity);
        dialogBuilder.customView(dialogView, true);
        dialogBuilder.negativeText(R.string.cancel_dialog_button);
        // The buttons no longer close the dialog on their own, so invalid input keeps it open and
        // each handler dismisses it explicitly.
        dialogBuilder.autoDismiss(false);
        dialogBuilder.canceledOnTouchOutside(true);
        dialogBuilder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull final MaterialDialog dialog, @NonNull final DialogAction which) {
                dialog.dismiss();
            }
        });
        
        addressLayout = findLayout(R.id.server_address_layout);
        titleLayout = findLayout(R.id.server_title_layout);
        addressInput = findEditText(R.id.server_address);
        titleInput = findEditText(R.id.server_title);
        selectFileButton = dialogView.findViewById(R.id.select_file);
        selectFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new chooser is made on each click. A pick sets the title to the file name, so
                // picking /storage/lists/tv.m3u gives the title tv.m3u. Cancel forgets any earlier
                // pick but leaves the title text as it was.
                FileChooser fileChooser = new FileChooser(activity);
                fileChooser.showFiles(null, new FileChooser.FileChooserListener() {
                    @Override
                    public void onFileSelected(String s) {
                        selectedFile = s;
                        File f = new File(s);
                        titleInput.setText(f.getName());
                    }
    
                    @Override
                    public void onCancel() {
                        selectedFile = null;
                    }
                });
            }
        });
        
        testButton = dialogView.findViewById(R.id.test_server);
        testAgainButton = dialogView.findViewById(R.id.test_server_again);
        testingText = dialogView.findViewById(R.id.testing_server_text);
        testingProgress = dialogView.findViewById(R.id.testing_server_progress);
        resultImage = dialogView.findViewById(R.id.test_server_result_image);
        resultText = (TextView) dialogView.findViewById(R.id.test_server_result_text);
        resultErrorText = (TextView) dialogView.findViewById(R.id.test_server_result_error_message);
    
        // Until a test has run, only the test button of the result area shows.
        UiUtils.setVisibilityAll(View.GONE, testingText, testingProgress, resultImage, resultText, resultErrorText, testAgainButton);
        
        // Shared by both test buttons; validate only needs a non-empty address, and a picked file
        // satisfies that.
        View.OnClickListener testClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //We show the testing progress and we show the test results
                if (validate()) {
                    UiUtils.setVisibilityAll(View.GONE, testButton, resultImage, resultText, testAgainButton, resultErrorText);
                    UiUtils.setVisibilityAll(View.VISIBLE, testingText, testingProgress);
                    
                    // The callback's test runs off the UI thread; both test buttons stay hidden
                    // until a result arrives.
                    AppLogger.getApp().getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            m3UCallback.testServer(M3uServerDialog.this, new M3uCallback.M3uTestCallback() {
                                @Override
                                public void onTestResult(final boolean succeeded, final String errorMessage) {
                                    //Remove the progress text and show the results for the test
                                    //make sure to run on ui thread
                                    Log.i(TAG, "Test result " + succeeded + " : " + errorMessage);
                                    // View updates are posted because onTestResult can arrive on a
                                    // background thread.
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
                                            // The parent is the scroll wrapper requested through
                                            // customView, so scrolling brings the result and the
                                            // test-again button into view.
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
        
        dialogBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull final MaterialDialog dialog, @NonNull final DialogAction which) {
                if (validate()) {
                    // The dialog is dismissed before the callback saves, so a failure is shown in
                    // a separate error dialog.
                    dialog.dismiss();
                    try {
                        m3UCallback.saveServer(M3uServerDialog.this, server);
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
     * Clears the old error first, then fails only when getAddress is empty, which means there is
     * neither typed text nor a picked file.
     */
    private boolean validate() {
        boolean success = true;
        clearErrors(addressLayout);
        if (TextUtils.isEmpty(getAddress())) {
            success = false;
            addressLayout.setError(activity.getString(R.string.enter_value_error));
        }
        return success;
    }
    
    private void clearErrors(TextInputLayout ... inputLayouts) {
        for (TextInputLayout inputLayout: inputLayouts) {
            inputLayout.setError(null);
            inputLayout.setErrorEnabled(false);
        }
    }
    
    private TextInputLayout findLayout(@IdRes int id) {
        return dialogView.findViewById(id);
    }
    
    private EditText findEditText(@IdRes int id) {
        return dialogView.findViewById(id);
    }
    
    public M3uServerDialog setServer(M3uServerEntry dbEntry) {
        server = dbEntry;
        return this;
    }
    
    /**
     * setServer must be called first for edit mode to take effect. selectedFile is not restored
     * from the entry, so editing relies on the stored address text. Returns null without showing
     * anything when the activity is no longer alive.
     */
    public Dialog create() {
        
        if (server != null) {
            dialogBuilder.title(R.string.edit_server_dialog_title);
            dialogBuilder.positiveText(R.string.button_save);
            addressInput.setText(server.getAddress());
            titleInput.setText(server.getDisplayName());
        } else {
            dialogBuilder.title(R.string.add_server_dialog_title);
            dialogBuilder.positiveText(R.string.add_button_title);
        }
        return UiUtils.isActivityAlive(activity) ? dialogBuilder.show() : null;
    }
    
    public String getAddress() {
        String address = addressInput.getText().toString();
        // Typed text always wins over a picked file. With an empty field and a picked file, the
        // file's path is returned; with neither, the empty string is returned.
        if (!TextUtils.isEmpty(selectedFile) && TextUtils.isEmpty(address)) {
            address = selectedFile;
        }
        return address;
    }
    
    /**
     * An empty title falls back to the file name FileUtils derives from getAddress, which may
     * itself be the picked file's path.
     */
    public String getTitle() {
        String titleText = titleInput.getText().toString();
        if (TextUtils.isEmpty(titleText)) {
            titleText = FileUtils.getFileNameFromUrl(getAddress());
        }
        return titleText;
    }
}
