// Stand-in for MaterialDialogs 0.8.x MaterialDialog under its real name, with its nested
// Builder, SingleButtonCallback, ButtonCallback and DialogException. It is an appcompat
// AlertDialog showing what the builder set: title, content, custom view, progress and up to three
// buttons, which call the builder's callbacks with the pressed button.
package com.afollestad.materialdialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.internal.MDButton;

public class MaterialDialog extends AlertDialog {

    protected final Builder builder;
    private final MDButton[] buttons = new MDButton[3];

    protected MaterialDialog(Builder builder) {
        super(builder.context, themeFor(builder));
        this.builder = builder;
        setCancelable(builder.cancelable);
        setCanceledOnTouchOutside(builder.canceledOnTouchOutside);
        if (builder.title != null) {
            setTitle(builder.title);
        }
        if (builder.content != null && !builder.progress) {
            setMessage(builder.content);
        }
        if (builder.customView != null) {
            View view = builder.customView;
            if (builder.wrapInScrollView) {
                ScrollView scroll = new ScrollView(getContext());
                scroll.addView(view);
                view = scroll;
            }
            setView(view);
        } else if (builder.progress) {
            setView(progressView());
        }
        if (builder.positiveText != null) {
            setButton(BUTTON_POSITIVE, builder.positiveText, (DialogInterface.OnClickListener) null);
        }
        if (builder.neutralText != null) {
            setButton(BUTTON_NEUTRAL, builder.neutralText, (DialogInterface.OnClickListener) null);
        }
        if (builder.negativeText != null) {
            setButton(BUTTON_NEGATIVE, builder.negativeText, (DialogInterface.OnClickListener) null);
        }
        if (builder.dismissListener != null) {
            setOnDismissListener(builder.dismissListener);
        }
        if (builder.showListener != null) {
            setOnShowListener(builder.showListener);
        }
        // Views are made now, as MaterialDialog does, so the action buttons exist before show().
        create();
        useActionButton(BUTTON_POSITIVE, DialogAction.POSITIVE);
        useActionButton(BUTTON_NEUTRAL, DialogAction.NEUTRAL);
        useActionButton(BUTTON_NEGATIVE, DialogAction.NEGATIVE);
    }

    private static int themeFor(Builder builder) {
        if (builder.theme == Theme.DARK) {
            return android.support.v7.appcompat.R.style.Theme_AppCompat_Dialog_Alert;
        }
        if (builder.theme == Theme.LIGHT) {
            return android.support.v7.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert;
        }
        TypedValue value = new TypedValue();
        if (builder.context.getTheme().resolveAttribute(
                android.support.v7.appcompat.R.attr.alertDialogTheme, value, true)
                && value.resourceId != 0) {
            return value.resourceId;
        }
        return android.support.v7.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert;
    }

    private View progressView() {
        Context context = getContext();
        int pad = (int) (24 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setPadding(pad, pad / 2, pad, pad / 2);
        ProgressBar bar;
        if (builder.indeterminate) {
            bar = new ProgressBar(context);
            bar.setIndeterminate(true);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER_VERTICAL);
        } else {
            bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(builder.progressMax);
            layout.setOrientation(LinearLayout.VERTICAL);
        }
        layout.addView(bar);
        if (builder.content != null) {
            TextView text = new TextView(context);
            text.setText(builder.content);
            text.setPadding(pad / 2, pad / 2, 0, pad / 2);
            layout.addView(text);
        }
        return layout;
    }

    // The AlertDialog's own button is swapped for an MDButton in the same place and style, whose
    // click runs the builder's callbacks.
    private void useActionButton(int which, final DialogAction action) {
        Button old = getButton(which);
        if (old == null || !(old.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) old.getParent();
        MDButton button = new MDButton(getContext(), null,
                android.support.v7.appcompat.R.attr.buttonBarButtonStyle);
        button.setId(old.getId());
        button.setText(old.getText());
        button.setVisibility(old.getVisibility());
        int index = parent.indexOfChild(old);
        parent.removeViewAt(index);
        parent.addView(button, index, old.getLayoutParams());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAction(action);
            }
        });
        buttons[action.ordinal()] = button;
    }

    private void onAction(DialogAction which) {
        MaterialDialog.ButtonCallback callback = builder.buttonCallback;
        if (callback != null) {
            switch (which) {
                case POSITIVE:
                    callback.b(this);
                    break;
                case NEGATIVE:
                    callback.c(this);
                    break;
                default:
                    callback.a(this);
                    break;
            }
        }
        SingleButtonCallback single = builder.callbacks[which.ordinal()];
        if (single != null) {
            single.onClick(this, which);
        }
        if (builder.autoDismiss) {
            dismiss();
        }
    }

    /** getActionButton(DialogAction) */
    public final MDButton a(@NonNull DialogAction which) {
        return buttons[which.ordinal()];
    }

    @Override
    public void show() {
        try {
            super.show();
        } catch (WindowManager.BadTokenException e) {
            throw new DialogException("Bad window token, you cannot show a dialog "
                    + "before an Activity is created or after it's hidden.");
        }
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

    /** Thrown by show() on a bad window token. */
    public static class DialogException extends WindowManager.BadTokenException {
        public DialogException(String message) {
            super(message);
        }
    }

    public static class Builder {
        protected final Context context;
        CharSequence title;
        CharSequence content;
        CharSequence positiveText;
        CharSequence neutralText;
        CharSequence negativeText;
        final SingleButtonCallback[] callbacks = new SingleButtonCallback[3];
        MaterialDialog.ButtonCallback buttonCallback;
        boolean cancelable = true;
        boolean canceledOnTouchOutside = true;
        boolean autoDismiss = true;
        View customView;
        boolean wrapInScrollView;
        boolean progress;
        boolean indeterminate;
        int progressMax;
        Theme theme;
        DialogInterface.OnDismissListener dismissListener;
        DialogInterface.OnShowListener showListener;

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        /** getContext() */
        public final Context a() {
            return context;
        }

        /** title(int) */
        public Builder a(int title) {
            return a(context.getText(title));
        }

        /** title(CharSequence) */
        public Builder a(@NonNull CharSequence title) {
            this.title = title;
            return this;
        }

        /** content(int) */
        public Builder b(int content) {
            return b(context.getText(content));
        }

        /** content(CharSequence) */
        public Builder b(@NonNull CharSequence content) {
            this.content = content;
            return this;
        }

        /** positiveText(int) */
        public Builder c(int positiveText) {
            return c(context.getText(positiveText));
        }

        /** positiveText(CharSequence) */
        public Builder c(@NonNull CharSequence positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        /** neutralText(int) */
        public Builder d(int neutralText) {
            return d(context.getText(neutralText));
        }

        /** neutralText(CharSequence) */
        public Builder d(@NonNull CharSequence neutralText) {
            this.neutralText = neutralText;
            return this;
        }

        /** negativeText(int) */
        public Builder e(int negativeText) {
            return e(context.getText(negativeText));
        }

        /** negativeText(CharSequence) */
        public Builder e(@NonNull CharSequence negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        /** onPositive(SingleButtonCallback) */
        public Builder a(@NonNull SingleButtonCallback callback) {
            callbacks[DialogAction.POSITIVE.ordinal()] = callback;
            return this;
        }

        /** onNegative(SingleButtonCallback) */
        public Builder b(@NonNull SingleButtonCallback callback) {
            callbacks[DialogAction.NEGATIVE.ordinal()] = callback;
            return this;
        }

        /** onNeutral(SingleButtonCallback) */
        public Builder c(@NonNull SingleButtonCallback callback) {
            callbacks[DialogAction.NEUTRAL.ordinal()] = callback;
            return this;
        }

        /** callback(ButtonCallback) */
        public Builder a(@NonNull ButtonCallback callback) {
            this.buttonCallback = callback;
            return this;
        }

        /** cancelable(boolean) */
        public Builder a(boolean cancelable) {
            this.cancelable = cancelable;
            this.canceledOnTouchOutside = cancelable;
            return this;
        }

        /** canceledOnTouchOutside(boolean) */
        public Builder b(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        /** autoDismiss(boolean) */
        public Builder c(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        /** customView(View, boolean) */
        public Builder a(@NonNull View view, boolean wrapInScrollView) {
            return customView(view, wrapInScrollView);
        }

        public Builder customView(@NonNull View view, boolean wrapInScrollView) {
            this.customView = view;
            this.wrapInScrollView = wrapInScrollView;
            return this;
        }

        /** progress(boolean, int) */
        public Builder a(boolean indeterminate, int max) {
            return progress(indeterminate, max);
        }

        public Builder progress(boolean indeterminate, int max) {
            this.progress = true;
            this.indeterminate = indeterminate;
            this.progressMax = max;
            return this;
        }

        public Builder theme(@NonNull Theme theme) {
            this.theme = theme;
            return this;
        }

        public Builder dismissListener(@NonNull DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public Builder showListener(@NonNull DialogInterface.OnShowListener listener) {
            this.showListener = listener;
            return this;
        }

        /** build() */
        public MaterialDialog b() {
            return new MaterialDialog(this);
        }

        /** show() */
        public MaterialDialog c() {
            MaterialDialog dialog = b();
            dialog.show();
            return dialog;
        }

        public MaterialDialog build() {
            return b();
        }

        public MaterialDialog show() {
            return c();
        }
    }
}
