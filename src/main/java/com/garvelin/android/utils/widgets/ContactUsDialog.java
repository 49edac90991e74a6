/*
 * Shows a "contact us" form in a MaterialDialog. On a valid send it composes a support email with
 * device diagnostics and hands it to an email app. The builder extends MaterialDialog.Builder,
 * inflates the form and hides every input in its constructor, and wires three buttons.
 * setMessage() is what reveals the text field. Optional yes/no radio groups take part only when
 * their labels are visible. The dialog does not auto-dismiss, so the Send handler can keep it open
 * while validateInput() reports the first problem found, or when no email app is present.
 */
package com.garvelin.android.utils.widgets;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garvelin.android.utils.AppConfig;
import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.R;
import com.garvelin.android.utils.DialogUtils;
import com.garvelin.android.utils.Feedback;
import com.garvelin.android.utils.HashUtils;
import com.garvelin.android.utils.NetworkUtils;
import com.garvelin.android.utils.UiUtils;

public class ContactUsDialog extends MaterialDialog {
    private static final String TAG = ContactUsDialog.class.getSimpleName();

    /**
     * Accepts the custom builder so that build() can return this subclass; the builder is a
     * MaterialDialog.Builder itself.
     */
    protected ContactUsDialog(ContactUsDialogBuilder builder) {
        super(builder);
    }

    /**
     * onSent() runs only after the email intent was handed off without ActivityNotFoundException.
     * requiresEmail() decides whether the text answer must be an email address or must not be one.
     */
    public interface ContactUsListener {
        void onSent();

        boolean requiresEmail();
    }

    public static class ContactUsDialogBuilder extends MaterialDialog.Builder {
        private final ScrollView scrollView;
        private final TextView messageView;
        private final EditText inputEditText;
        private final TextView inputLabel;
        private final TextInputLayout inputLayout;
        private final TextView radioLabel1;
        private final TextView radioLabel2;
        private final TextView radioLabel3;
        private final TextView radioError1;
        private final TextView radioError2;
        private final TextView radioError3;
        private final AppCompatRadioButton radioButton1Yes;
        private final AppCompatRadioButton radioButton1No;
        private final AppCompatRadioButton radioButton2Yes;
        private final AppCompatRadioButton radioButton2No;
        private final AppCompatRadioButton radioButton3Yes;
        private final AppCompatRadioButton radioButton3No;
        /**
         * Holds the trimmed text from the last validation pass; it is only written when the input
         * field is visible.
         */
        private String inputText;
        private String subjectPrefix;
        private String emailBody;
        /**
         * While null, the recipient is the app's support address from AppLogger.
         */
        private String recipientOverride = null;

        public ContactUsDialogBuilder(@NonNull final Activity context, @NonNull final ContactUsListener listener) {
            super(context);
            final View customView = context.getLayoutInflater().inflate(R.layout.contact_us_dialog, null);
            customView(customView, false);

            scrollView = (ScrollView) customView.findViewById(R.id.scrollView);
            messageView = (TextView) customView.findViewById(R.id.message);
            inputEditText = (EditText) customView.findViewById(R.id.edit_text_1);
            inputLabel = (TextView) customView.findViewById(R.id.edit_text_1_label);
            inputLayout = (TextInputLayout) customView.findViewById(R.id.edit_text_1_error);
            radioLabel1 = (TextView) customView.findViewById(R.id.radio_buttons_1_label);
            radioLabel2 = (TextView) customView.findViewById(R.id.radio_buttons_2_label);
            radioLabel3 = (TextView) customView.findViewById(R.id.radio_buttons_3_label);
            radioError1 = (TextView) customView.findViewById(R.id.radio_buttons_1_error);
            radioError2 = (TextView) customView.findViewById(R.id.radio_buttons_2_error);
            radioError3 = (TextView) customView.findViewById(R.id.radio_buttons_3_error);
            radioButton1Yes = (AppCompatRadioButton) customView.findViewById(R.id.radio_button_1_yes);
            radioButton1No = (AppCompatRadioButton) customView.findViewById(R.id.radio_button_1_no);
            radioButton2Yes = (AppCompatRadioButton) customView.findViewById(R.id.radio_button_2_yes);
            radioButton2No = (AppCompatRadioButton) customView.findViewById(R.id.radio_button_2_no);
            radioButton3Yes = (AppCompatRadioButton) customView.findViewById(R.id.radio_button_3_yes);
            radioButton3No = (AppCompatRadioButton) customView.findViewById(R.id.radio_button_3_no);

            // autoDismiss(false) stops the buttons from closing the dialog on their own. Each
            // callback dismisses explicitly, which lets a failed validation leave the form open
            // with its error showing.
            title(R.string.contact_us_dialog_title)
                    .autoDismiss(false)
                    .positiveText(R.string.send_email_contact_us_dialog_button)
                    .negativeText(R.string.cancel_dialog_button).neutralText(R.string.faq_dialog_button)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            if (validateInput(listener)) {
                                // The subject is the prefix, a space, then the app info from
                                // Feedback, for example "Bug" + " " + info.
                                String subject = subjectPrefix + " " + Feedback.getAppInfo(getContext());
                                // A null or empty body starts as "", so the diagnostics below
                                // still follow.
                                String emailBody1 = TextUtils.isEmpty(emailBody) ? "" : emailBody;
                                emailBody1 += "\r\n";
                                if (UiUtils.isVisible(inputEditText)) {
                                    emailBody1 += "\r\n" + inputLayout.getHint() + ": " + inputEditText.getText();
                                }
                                if (UiUtils.isVisible(radioLabel1)) {
                                    // Records only whether "yes" is checked, so a "no" answer
                                    // appears as false. Validation has already ensured that one of
                                    // the two buttons is checked.
                                    emailBody1 += "\r\n" + radioLabel1.getText() + ": " + radioButton1Yes.isChecked();
                                }
                                if (UiUtils.isVisible(radioLabel2)) {
                                    emailBody1 += "\r\n" + radioLabel2.getText() + ": " + radioButton2Yes.isChecked();
                                }
                                if (UiUtils.isVisible(radioLabel3)) {
                                    emailBody1 += "\r\n" + radioLabel3.getText() + ": " + radioButton3Yes.isChecked();
                                }
                                // Diagnostics follow after a blank line: storage write permission,
                                // battery info, and the user agent when it is non-empty.
                                emailBody1 += "\r\n\r\nWrite:" + AppConfig.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                emailBody1 += "\r\nBat:" + AppConfig.getBatteryInfo(context);
                                String userAgent = AppLogger.getUserAgent();
                                if (!TextUtils.isEmpty(userAgent)) {
                                    emailBody1 += "\r\nUA:" + userAgent;
                                }
                                emailBody1 += "\r\n\r\n\r\n";
                                try {
                                    // The intent may throw ActivityNotFoundException when no app
                                    // can handle it. Dismissal and onSent() are therefore placed
                                    // after the send, so they are skipped on that path.
                                    String to = recipientOverride == null ? AppLogger.getApp().getSupportEmail() : recipientOverride;
                                    Feedback.sendEmailWithSubject(getContext(), to, subject, emailBody1);
                                    dialog.dismiss();
                                    listener.onSent();
                                } catch (ActivityNotFoundException ex) {
                                    AppLogger.reportException(ex);
                                    Log.w(TAG, ex);
                                    // The contact dialog stays open under the error dialog, since
                                    // dismiss() was not reached.
                                    DialogUtils.showErrorDialogRes(getContext(), R.string.generic_error_dialog_title, R.string.no_email_app_found);
                                }
                            }
                        }
                    })
                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Dismissed before the FAQ is opened, because auto-dismiss is off.
                            dialog.dismiss();
                            AppLogger.getApp().showFaq(context);
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    });


            //Hide all
            UiUtils.setVisibilityAll(View.GONE, inputLabel, inputEditText, inputEditText,
                    radioLabel1, radioButton1Yes, radioButton1No, radioError1,
                    radioLabel2, radioButton2Yes, radioButton2No, radioError2,
                    radioLabel3, radioButton3Yes, radioButton3No, radioError3);

        }

        /**
         * Checks run in a fixed order, and the first failure sets its error, scrolls it into view
         * and returns false. For the text field the order is empty, then the email rule from
         * requiresEmail(), then number, then IPv4. For example, with requiresEmail() false,
         * "12345" is not empty and not an email, so it fails as a number. The radio groups are
         * checked only after the text passes.
         */
        private boolean validateInput(ContactUsListener listener) {
            // The text is validated only while its label is visible, which setMessage() arranges.
            if (UiUtils.isVisible(inputLabel)) {
                inputText = inputEditText.getText().toString().trim();
                if (TextUtils.isEmpty(inputText)) {
                    inputLayout.setError(getContext().getString(R.string.empty_field_error_message));
                    inputLayout.setErrorEnabled(true);
                    UiUtils.scrollToBottom(inputLayout, scrollView);
                    return false;
                } else if (listener.requiresEmail() && !HashUtils.isEmailAddress(inputText)) {
                    inputLayout.setError(getContext().getString(R.string.please_only_enter_an_email_address));
                    inputLayout.setErrorEnabled(true);
                    UiUtils.scrollToBottom(inputLayout, scrollView);
                    return false;
                } else if (!listener.requiresEmail() && HashUtils.isEmailAddress(inputText)) {
                    inputLayout.setError(getContext().getString(R.string.an_email_address_is_not_a_valid_answer));
                    inputLayout.setErrorEnabled(true);
                    UiUtils.scrollToBottom(inputLayout, scrollView);
                    return false;
                } else if (HashUtils.isNumber(inputText)) {
                    inputLayout.setError(getContext().getString(R.string.a_number_is_not_valid_response));
                    inputLayout.setErrorEnabled(true);
                    UiUtils.scrollToBottom(inputLayout, scrollView);
                    return false;
                } else if (NetworkUtils.isIpv4Address(inputText)) {
                    inputLayout.setError(getContext().getString(R.string.an_ip_is_not_valid_response));
                    inputLayout.setErrorEnabled(true);
                    UiUtils.scrollToBottom(inputLayout, scrollView);
                    return false;
                } else {
                    // Clears any error left by an earlier failed attempt once the text passes.
                    inputLayout.setErrorEnabled(false);
                }


            }
            // Groups are checked 1, 2, 3 and the first unanswered one stops the pass, so at most
            // one radio error is shown at a time.
            if (!validateRadioGroup(radioLabel1, radioButton1Yes, radioButton1No, radioError1)) {
                return false;
            }
            if (!validateRadioGroup(radioLabel2, radioButton2Yes, radioButton2No, radioError2)) {
                return false;
            }
            if (!validateRadioGroup(radioLabel3, radioButton3Yes, radioButton3No, radioError3)) {
                return false;
            }

            return true;
        }

        /**
         * A group whose label is hidden always passes. A visible group needs "yes" or "no"
         * checked; otherwise its error view is shown and scrolled to.
         */
        private boolean validateRadioGroup(TextView radioButtonLabel,
                                           AppCompatRadioButton radioButtonYes,
                                           AppCompatRadioButton radioButtonNo,
                                           TextView errorView) {
            if (UiUtils.isVisible(radioButtonLabel)) {
                if (!radioButtonYes.isChecked() && !radioButtonNo.isChecked()) {
                    errorView.setVisibility(View.VISIBLE);
                    errorView.setText(R.string.unselected_option_error_message);
                    UiUtils.scrollToBottom(errorView, scrollView);
                    return false;
                }
                // Hides an error shown by an earlier attempt once the group is answered.
                errorView.setVisibility(View.GONE);
            }
            return true;
        }

        public ContactUsDialogBuilder setHintRes(@StringRes int hint) {
            return setHint(getContext().getString(hint));
        }

        public ContactUsDialogBuilder setHint(String hint) {
            // The hint set here is also the label written into the email body beside the typed
            // answer.
            inputLayout.setHint(hint);
            return this;
        }

        public ContactUsDialogBuilder setMessageRes(@StringRes int message) {
            return setMessage(getContext().getString(message));
        }

        /**
         * Sets the label above the text field rather than the messageView field. Making the input
         * and label visible is what turns on text validation and adds the answer to the email.
         */
        public ContactUsDialogBuilder setMessage(String message) {
            inputLabel.setText(message);
            UiUtils.setVisibilityAll(View.VISIBLE, inputEditText, inputLabel);
            return this;
        }

        /**
         * Returning the subclass lets show(), which goes through build(), produce a
         * ContactUsDialog.
         */
        @Override
        public MaterialDialog build() {

            return new ContactUsDialog(this);
        }

        @Override
        public MaterialDialog show() {
            return super.show();
        }

        /**
         * Must be set before Send is pressed, because it is concatenated into the subject as it
         * stands at that moment.
         */
        public ContactUsDialogBuilder setSubjectPrefix(String subjectPrefix) {
            this.subjectPrefix = subjectPrefix;
            return this;
        }

        public ContactUsDialogBuilder setEmailBody(String emailBody) {
            this.emailBody = emailBody;
            return this;
        }

    }
}
