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

/**
 * Extends appcompat's AlertDialog, while the library's MaterialDialog extends a plain Dialog
 * through its own base class, so instanceof AlertDialog checks and AlertDialog methods succeed
 * here but not with the library.
 */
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

    /**
     * Returns appcompat's alert dialog styles, or, when no theme was set, whatever
     * alertDialogTheme the context's theme names. The library instead applies its own light or
     * dark dialog style.
     */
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
                    callback.onPositive(this);
                    break;
                case NEGATIVE:
                    callback.onNegative(this);
                    break;
                default:
                    callback.onNeutral(this);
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

    public final MDButton getActionButton(@NonNull DialogAction which) {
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

    public static abstract class ButtonCallback {
        public void onNeutral(MaterialDialog dialog) {
        }

        public void onPositive(MaterialDialog dialog) {
        }

        public void onNegative(MaterialDialog dialog) {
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

        public final Context getContext() {
            return context;
        }

        public Builder title(int title) {
            return title(context.getText(title));
        }

        public Builder title(@NonNull CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder content(int content) {
            return content(context.getText(content));
        }

        public Builder content(@NonNull CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder positiveText(int positiveText) {
            return positiveText(context.getText(positiveText));
        }

        public Builder positiveText(@NonNull CharSequence positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public Builder neutralText(int neutralText) {
            return neutralText(context.getText(neutralText));
        }

        public Builder neutralText(@NonNull CharSequence neutralText) {
            this.neutralText = neutralText;
            return this;
        }

        public Builder negativeText(int negativeText) {
            return negativeText(context.getText(negativeText));
        }

        public Builder negativeText(@NonNull CharSequence negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public Builder onPositive(@NonNull SingleButtonCallback callback) {
            callbacks[DialogAction.POSITIVE.ordinal()] = callback;
            return this;
        }

        public Builder onNegative(@NonNull SingleButtonCallback callback) {
            callbacks[DialogAction.NEGATIVE.ordinal()] = callback;
            return this;
        }

        public Builder onNeutral(@NonNull SingleButtonCallback callback) {
            callbacks[DialogAction.NEUTRAL.ordinal()] = callback;
            return this;
        }

        public Builder callback(@NonNull ButtonCallback callback) {
            this.buttonCallback = callback;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            this.canceledOnTouchOutside = cancelable;
            return this;
        }

        public Builder canceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public Builder autoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        /**
         * Takes the view even when content or progress is already set, where the library's
         * customView throws IllegalStateException. The constructor then shows the custom view and
         * no progress bar, and uses the content as the message only when progress is off.
         */
        public Builder customView(@NonNull View view, boolean wrapInScrollView) {
            this.customView = view;
            this.wrapInScrollView = wrapInScrollView;
            return this;
        }

        /**
         * Takes progress even after a custom view was set, where the library throws
         * IllegalStateException. The custom view then wins in the constructor, so no progress bar
         * appears.
         */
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

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
