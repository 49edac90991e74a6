// Stand-in for MaterialDialogs 0.8.x MaterialDialog under its real name, with Builder,
// SingleButtonCallback, ButtonCallback and DialogException. All work is done by g, the
// ProGuard-named MaterialDialog; these names hand on to it.
package com.afollestad.materialdialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.View;

public class MaterialDialog extends g {

    protected MaterialDialog(g.a_2 builder) {
        super(builder);
    }

    public interface SingleButtonCallback {
        void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which);
    }

    /** a = onNeutral, b = onPositive, c = onNegative. */
    public static abstract class ButtonCallback {
        public void a(MaterialDialog dialog) {
        }

        public void b(MaterialDialog dialog) {
        }

        public void c(MaterialDialog dialog) {
        }
    }

    public static class DialogException extends g.c_2 {
        public DialogException(String message) {
            super(message);
        }
    }

    public static class Builder extends g.a_2 {

        public Builder(@NonNull Context context) {
            super(context);
        }

        private static g.j single(final SingleButtonCallback callback) {
            if (callback == null) {
                return null;
            }
            return new g.j() {
                @Override
                public void a(@NonNull g dialog, @NonNull com.afollestad.materialdialogs.c_2 which) {
                    callback.onClick((MaterialDialog) dialog, DialogAction.values()[which.ordinal()]);
                }
            };
        }

        /** onPositive(SingleButtonCallback) */
        public Builder a(@NonNull SingleButtonCallback callback) {
            super.a(single(callback));
            return this;
        }

        /** onNegative(SingleButtonCallback) */
        public Builder b(@NonNull SingleButtonCallback callback) {
            super.b(single(callback));
            return this;
        }

        /** onNeutral(SingleButtonCallback) */
        public Builder c(@NonNull SingleButtonCallback callback) {
            super.c(single(callback));
            return this;
        }

        /** callback(ButtonCallback) */
        public Builder a(@NonNull ButtonCallback callback) {
            this.buttonCallback = callback;
            return this;
        }

        @Override
        public Builder a(int title) {
            super.a(title);
            return this;
        }

        @Override
        public Builder a(@NonNull CharSequence title) {
            super.a(title);
            return this;
        }

        @Override
        public Builder b(int content) {
            super.b(content);
            return this;
        }

        @Override
        public Builder b(@NonNull CharSequence content) {
            super.b(content);
            return this;
        }

        @Override
        public Builder c(int positiveText) {
            super.c(positiveText);
            return this;
        }

        @Override
        public Builder c(@NonNull CharSequence positiveText) {
            super.c(positiveText);
            return this;
        }

        @Override
        public Builder d(int neutralText) {
            super.d(neutralText);
            return this;
        }

        @Override
        public Builder d(@NonNull CharSequence neutralText) {
            super.d(neutralText);
            return this;
        }

        @Override
        public Builder e(int negativeText) {
            super.e(negativeText);
            return this;
        }

        @Override
        public Builder e(@NonNull CharSequence negativeText) {
            super.e(negativeText);
            return this;
        }

        @Override
        public Builder a(boolean cancelable) {
            super.a(cancelable);
            return this;
        }

        @Override
        public Builder b(boolean canceledOnTouchOutside) {
            super.b(canceledOnTouchOutside);
            return this;
        }

        @Override
        public Builder c(boolean autoDismiss) {
            super.c(autoDismiss);
            return this;
        }

        @Override
        public Builder a(@NonNull View view, boolean wrapInScrollView) {
            super.a(view, wrapInScrollView);
            return this;
        }

        @Override
        public Builder customView(@NonNull View view, boolean wrapInScrollView) {
            super.customView(view, wrapInScrollView);
            return this;
        }

        @Override
        public Builder a(boolean indeterminate, int max) {
            super.a(indeterminate, max);
            return this;
        }

        @Override
        public Builder progress(boolean indeterminate, int max) {
            super.progress(indeterminate, max);
            return this;
        }

        @Override
        public Builder theme(@NonNull Theme theme) {
            super.theme(theme);
            return this;
        }

        @Override
        public Builder dismissListener(@NonNull DialogInterface.OnDismissListener listener) {
            super.dismissListener(listener);
            return this;
        }

        @Override
        public Builder showListener(@NonNull DialogInterface.OnShowListener listener) {
            super.showListener(listener);
            return this;
        }

        /** build() */
        @Override
        public MaterialDialog b() {
            return new MaterialDialog(this);
        }

        /** show() */
        @Override
        public MaterialDialog c() {
            return (MaterialDialog) super.c();
        }

        public MaterialDialog build() {
            return b();
        }

        public MaterialDialog show() {
            return c();
        }
    }
}
