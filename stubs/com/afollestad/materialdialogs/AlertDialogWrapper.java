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

        /** autoDismiss(boolean) */
        public Builder a(boolean autoDismiss) {
            builder.c(autoDismiss);
            return this;
        }

        /** setMessage(int) */
        public Builder a(int message) {
            builder.b(message);
            return this;
        }

        /** setMessage(CharSequence) */
        public Builder a(CharSequence message) {
            builder.b(message);
            return this;
        }

        /** setTitle(int) */
        public Builder b(int title) {
            builder.a(title);
            return this;
        }

        /** setTitle(CharSequence) */
        public Builder b(CharSequence title) {
            builder.a(title);
            return this;
        }

        /** setView(View) */
        public Builder a(View view) {
            builder.customView(view, false);
            return this;
        }

        /** setNegativeButton(int, OnClickListener) */
        public Builder a(int text, DialogInterface.OnClickListener listener) {
            builder.e(text).b(listener(listener, DialogInterface.BUTTON_NEGATIVE));
            return this;
        }

        /** setNegativeButton(CharSequence, OnClickListener) */
        public Builder a(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.e(text).b(listener(listener, DialogInterface.BUTTON_NEGATIVE));
            return this;
        }

        /** setPositiveButton(int, OnClickListener) */
        public Builder b(int text, DialogInterface.OnClickListener listener) {
            builder.c(text).a(listener(listener, DialogInterface.BUTTON_POSITIVE));
            return this;
        }

        /** setPositiveButton(CharSequence, OnClickListener) */
        public Builder b(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.c(text).a(listener(listener, DialogInterface.BUTTON_POSITIVE));
            return this;
        }

        /** setNeutralButton(int, OnClickListener) */
        public Builder c(int text, DialogInterface.OnClickListener listener) {
            builder.d(text).c(listener(listener, DialogInterface.BUTTON_NEUTRAL));
            return this;
        }

        /** setNeutralButton(CharSequence, OnClickListener) */
        public Builder c(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.d(text).c(listener(listener, DialogInterface.BUTTON_NEUTRAL));
            return this;
        }

        /** create() */
        public Dialog a() {
            return builder.b();
        }

        /** show() */
        public Dialog b() {
            Dialog dialog = a();
            dialog.show();
            return dialog;
        }
    }
}
