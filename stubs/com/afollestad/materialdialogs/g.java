// Stand-in for MaterialDialogs 0.8.x MaterialDialog under its ProGuard name g, with its nested
// Builder (a_2), SingleButtonCallback (j) and DialogException (c_2). It is an appcompat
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

public class g extends AlertDialog {

    protected final a_2 builder;
    private final MDButton[] buttons = new MDButton[3];

    g(a_2 builder) {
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
        useActionButton(BUTTON_POSITIVE, com.afollestad.materialdialogs.c_2.POSITIVE);
        useActionButton(BUTTON_NEUTRAL, com.afollestad.materialdialogs.c_2.NEUTRAL);
        useActionButton(BUTTON_NEGATIVE, com.afollestad.materialdialogs.c_2.NEGATIVE);
    }

    private static int themeFor(a_2 builder) {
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
    private void useActionButton(int which, final com.afollestad.materialdialogs.c_2 action) {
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

    private void onAction(com.afollestad.materialdialogs.c_2 which) {
        MaterialDialog.ButtonCallback callback = builder.buttonCallback;
        if (callback != null) {
            switch (which) {
                case POSITIVE:
                    callback.b((MaterialDialog) this);
                    break;
                case NEGATIVE:
                    callback.c((MaterialDialog) this);
                    break;
                default:
                    callback.a((MaterialDialog) this);
                    break;
            }
        }
        j single = builder.callbacks[which.ordinal()];
        if (single != null) {
            single.a(this, which);
        }
        if (builder.autoDismiss) {
            dismiss();
        }
    }

    /** getActionButton(DialogAction) */
    public final MDButton a(@NonNull com.afollestad.materialdialogs.c_2 which) {
        return buttons[which.ordinal()];
    }

    @Override
    public void show() {
        try {
            super.show();
        } catch (WindowManager.BadTokenException e) {
            throw new MaterialDialog.DialogException("Bad window token, you cannot show a dialog "
                    + "before an Activity is created or after it's hidden.");
        }
    }

    /** MaterialDialog.SingleButtonCallback; a = onClick. */
    public interface j {
        void a(@NonNull g dialog, @NonNull com.afollestad.materialdialogs.c_2 which);
    }

    /** MaterialDialog.DialogException, thrown by show() on a bad window token. */
    public static class c_2 extends WindowManager.BadTokenException {
        public c_2(String message) {
            super(message);
        }
    }

    /** MaterialDialog.Builder. */
    public static class a_2 {
        protected final Context context;
        CharSequence title;
        CharSequence content;
        CharSequence positiveText;
        CharSequence neutralText;
        CharSequence negativeText;
        final j[] callbacks = new j[3];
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

        public a_2(@NonNull Context context) {
            this.context = context;
        }

        /** getContext() */
        public final Context a() {
            return context;
        }

        /** title(int) */
        public a_2 a(int title) {
            return a(context.getText(title));
        }

        /** title(CharSequence) */
        public a_2 a(@NonNull CharSequence title) {
            this.title = title;
            return this;
        }

        /** content(int) */
        public a_2 b(int content) {
            return b(context.getText(content));
        }

        /** content(CharSequence) */
        public a_2 b(@NonNull CharSequence content) {
            this.content = content;
            return this;
        }

        /** positiveText(int) */
        public a_2 c(int positiveText) {
            return c(context.getText(positiveText));
        }

        /** positiveText(CharSequence) */
        public a_2 c(@NonNull CharSequence positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        /** neutralText(int) */
        public a_2 d(int neutralText) {
            return d(context.getText(neutralText));
        }

        /** neutralText(CharSequence) */
        public a_2 d(@NonNull CharSequence neutralText) {
            this.neutralText = neutralText;
            return this;
        }

        /** negativeText(int) */
        public a_2 e(int negativeText) {
            return e(context.getText(negativeText));
        }

        /** negativeText(CharSequence) */
        public a_2 e(@NonNull CharSequence negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        /** onPositive(SingleButtonCallback) */
        public a_2 a(@NonNull j callback) {
            callbacks[com.afollestad.materialdialogs.c_2.POSITIVE.ordinal()] = callback;
            return this;
        }

        /** onNegative(SingleButtonCallback) */
        public a_2 b(@NonNull j callback) {
            callbacks[com.afollestad.materialdialogs.c_2.NEGATIVE.ordinal()] = callback;
            return this;
        }

        /** onNeutral(SingleButtonCallback) */
        public a_2 c(@NonNull j callback) {
            callbacks[com.afollestad.materialdialogs.c_2.NEUTRAL.ordinal()] = callback;
            return this;
        }

        /** cancelable(boolean) */
        public a_2 a(boolean cancelable) {
            this.cancelable = cancelable;
            this.canceledOnTouchOutside = cancelable;
            return this;
        }

        /** canceledOnTouchOutside(boolean) */
        public a_2 b(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        /** autoDismiss(boolean) */
        public a_2 c(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        /** customView(View, boolean) */
        public a_2 a(@NonNull View view, boolean wrapInScrollView) {
            return customView(view, wrapInScrollView);
        }

        public a_2 customView(@NonNull View view, boolean wrapInScrollView) {
            this.customView = view;
            this.wrapInScrollView = wrapInScrollView;
            return this;
        }

        /** progress(boolean, int) */
        public a_2 a(boolean indeterminate, int max) {
            return progress(indeterminate, max);
        }

        public a_2 progress(boolean indeterminate, int max) {
            this.progress = true;
            this.indeterminate = indeterminate;
            this.progressMax = max;
            return this;
        }

        public a_2 theme(@NonNull Theme theme) {
            this.theme = theme;
            return this;
        }

        public a_2 dismissListener(@NonNull DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public a_2 showListener(@NonNull DialogInterface.OnShowListener listener) {
            this.showListener = listener;
            return this;
        }

        /** build() */
        public g b() {
            return new MaterialDialog(this);
        }

        /** show() */
        public g c() {
            g dialog = b();
            dialog.show();
            return dialog;
        }
    }
}
