// Stand-in for MaterialDialogs 0.8.x AlertDialogWrapper under its real name, with its
// Builder: the platform AlertDialog.Builder API on top of a MaterialDialog.Builder, so the
// dialog it makes is a MaterialDialog whose buttons call DialogInterface.OnClickListeners.
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.View;

public class AlertDialogWrapper {

    public static class Builder {
        protected final MaterialDialog.Builder builder;

        public Builder(@NonNull Context context) {
            builder = new MaterialDialog.Builder(context);
        }

        private static MaterialDialog.SingleButtonCallback listener(
                final DialogInterface.OnClickListener listener, final int which) {
            return new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                }
            };
        }

        public Builder autoDismiss(boolean autoDismiss) {
            builder.autoDismiss(autoDismiss);
            return this;
        }

        public Builder setMessage(int message) {
            builder.content(message);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            builder.content(message);
            return this;
        }

        public Builder setTitle(int title) {
            builder.title(title);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            builder.title(title);
            return this;
        }

        /**
         * Unlike the library's builder, customView here does not throw when setMessage came first,
         * so the dialog shows both the message and the view.
         */
        public Builder setView(View view) {
            builder.customView(view, false);
            return this;
        }

        public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
            builder.negativeText(text).onNegative(listener(listener, DialogInterface.BUTTON_NEGATIVE));
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.negativeText(text).onNegative(listener(listener, DialogInterface.BUTTON_NEGATIVE));
            return this;
        }

        public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
            builder.positiveText(text).onPositive(listener(listener, DialogInterface.BUTTON_POSITIVE));
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.positiveText(text).onPositive(listener(listener, DialogInterface.BUTTON_POSITIVE));
            return this;
        }

        public Builder setNeutralButton(int text, DialogInterface.OnClickListener listener) {
            builder.neutralText(text).onNeutral(listener(listener, DialogInterface.BUTTON_NEUTRAL));
            return this;
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.neutralText(text).onNeutral(listener(listener, DialogInterface.BUTTON_NEUTRAL));
            return this;
        }

        public Dialog create() {
            return builder.build();
        }

        public Dialog show() {
            Dialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
