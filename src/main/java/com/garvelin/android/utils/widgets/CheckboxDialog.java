/*
 * Builds a MaterialDialog whose body holds a message and an "always do this" checkbox, and reports
 * each button press together with the checkbox state. The builder wraps a MaterialDialog.Builder
 * instead of extending it. Its constructor inflates the custom layout once and keeps the message
 * and checkbox views. It records the title, button texts and listeners as they are set. create()
 * first turns the stored listeners into a ButtonCallback and only then constructs the dialog, so
 * every setter must run before create() or show().
 */
package com.garvelin.android.utils.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garvelin.android.utils.R;

public class CheckboxDialog extends MaterialDialog {


    /**
     * Protected, so dialogs of this type come from CheckboxDialogBuilder.create(), which passes in
     * the wrapped builder after its callbacks are attached.
     */
    protected CheckboxDialog(MaterialDialog.Builder builder) {
        super(builder);
    }

    /**
     * which is one of the DialogInterface.BUTTON_* constants, and alwaysDoThis is the checkbox
     * state read at the moment the button is pressed.
     */
    public interface CheckboxDialogListener {
        void onClick(DialogInterface dialog, int which, boolean alwaysDoThis);
    }

    public static class CheckboxDialogBuilder {
        private final MaterialDialog.Builder dialogBuilder;
        private final TextView messageView;
        private final CheckBox alwaysDoThisCheckBox;
        private final View customView;
        private CheckboxDialogListener positiveListener;
        private CheckboxDialogListener negativeListener;
        private CheckboxDialogListener neutralListener;

        public CheckboxDialogBuilder(@NonNull Activity context) {
            dialogBuilder = new MaterialDialog.Builder(context);
            // Inflated with a null root, so the layout root's own layout params are not applied;
            // the dialog supplies the container.
            customView = context.getLayoutInflater().inflate(R.layout.always_do_this_dialog, null);
            messageView = (TextView) customView.findViewById(R.id.message);
            alwaysDoThisCheckBox = (CheckBox) customView.findViewById(R.id.always_do_this);
            // The false argument keeps MaterialDialog from wrapping the custom view in its own
            // scroll view.
            dialogBuilder.customView(customView, false);
        }

        /**
         * Writes straight into the inflated view, which the dialog shares, so calling this even
         * after create() still changes the shown text.
         */
        public CheckboxDialogBuilder setMessage(@StringRes int message) {
            messageView.setText(message);
            return this;
        }

        public CheckboxDialogBuilder setTitle(@StringRes int title) {
            dialogBuilder.title(title);
            return this;
        }

        /**
         * Each call replaces the earlier listener. A null listener leaves this button with no
         * action.
         */
        public CheckboxDialogBuilder setNegativeButton(@StringRes int text, CheckboxDialogListener listener) {
            dialogBuilder.negativeText(text);
            negativeListener = listener;
            return this;
        }

        public CheckboxDialogBuilder setPositiveButton(@StringRes int text, CheckboxDialogListener listener) {
            dialogBuilder.positiveText(text);
            positiveListener = listener;
            return this;
        }

        /**
         * attachCallbacks() must run before the dialog is constructed from the builder. A listener
         * set after this call does not reach the returned dialog.
         */
        @UiThread
        public Dialog create() {
            attachCallbacks();
            return new CheckboxDialog(dialogBuilder);
        }

        @UiThread
        public Dialog show() {
            Dialog dialog = create();
            dialog.show();
            return dialog;
        }

        private void attachCallbacks() {
            // When both the positive and the negative listener are null, no callback is registered
            // at all, and pressing a button only does MaterialDialog's default handling.
            if (positiveListener != null || negativeListener != null) {
                dialogBuilder.callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        // onNeutral forwards to the neutral listener, onPositive to the positive
                        // and onNegative to the negative, each with the current checkbox state.
                        if (neutralListener != null) {
                            neutralListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL,
                                    alwaysDoThisCheckBox.isChecked());
                        }
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        if (positiveListener != null) {
                            // If the user ticked the box and then pressed the positive button, the
                            // listener gets BUTTON_POSITIVE with alwaysDoThis true.
                            positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE,
                                    alwaysDoThisCheckBox.isChecked());
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        if (negativeListener != null) {
                            negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE,
                                    alwaysDoThisCheckBox.isChecked());
                        }
                    }
                });
            }
        }
    }
}
