// Stand-in for MaterialDialogs 0.8.x AlertDialogWrapper under its real name; its Builder hands on
// to a_2.a_3, the ProGuard-named AlertDialogWrapper.Builder.
package com.afollestad.materialdialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.View;

public class AlertDialogWrapper {

    public static class Builder extends a_2.a_3 {

        public Builder(@NonNull Context context) {
            super(context);
        }

        @Override
        public Builder a(boolean autoDismiss) {
            super.a(autoDismiss);
            return this;
        }

        @Override
        public Builder a(int message) {
            super.a(message);
            return this;
        }

        @Override
        public Builder a(CharSequence message) {
            super.a(message);
            return this;
        }

        @Override
        public Builder b(int title) {
            super.b(title);
            return this;
        }

        @Override
        public Builder b(CharSequence title) {
            super.b(title);
            return this;
        }

        @Override
        public Builder a(View view) {
            super.a(view);
            return this;
        }

        @Override
        public Builder a(int text, DialogInterface.OnClickListener listener) {
            super.a(text, listener);
            return this;
        }

        @Override
        public Builder a(CharSequence text, DialogInterface.OnClickListener listener) {
            super.a(text, listener);
            return this;
        }

        @Override
        public Builder b(int text, DialogInterface.OnClickListener listener) {
            super.b(text, listener);
            return this;
        }

        @Override
        public Builder b(CharSequence text, DialogInterface.OnClickListener listener) {
            super.b(text, listener);
            return this;
        }

        @Override
        public Builder c(int text, DialogInterface.OnClickListener listener) {
            super.c(text, listener);
            return this;
        }

        @Override
        public Builder c(CharSequence text, DialogInterface.OnClickListener listener) {
            super.c(text, listener);
            return this;
        }
    }
}
