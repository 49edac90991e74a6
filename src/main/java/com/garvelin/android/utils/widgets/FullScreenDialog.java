/*
 * Shows a custom layout in a full-screen AppCompatDialog with no title bar. The layout must
 * contain a view with id back_button, which dismisses the dialog and then calls the
 * onBackButtonClicked() hook that subclasses may override.
 */
package com.garvelin.android.utils.widgets;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.garvelin.android.utils.AppConfig;
import com.garvelin.android.utils.R;

public class FullScreenDialog extends AppCompatDialog {
    private final int layoutResId;

    public FullScreenDialog(Activity context, int layoutResId) {
        super(context, R.style.FullScreenDialog);
        this.layoutResId = layoutResId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before content is set, so this must stay ahead of
        // setContentView().
        requestWindowFeature(Window.FEATURE_NO_TITLE); //remove the title bar

        setContentView(layoutResId);
        configureWindow();
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isShowing() check keeps repeated taps from dismissing twice or running the
                // hook more than once.
                if (isShowing()) {
                    dismiss();
                    onBackButtonClicked();
                }
            }
        });

    }

    /**
     * Runs after dismissal; the default does nothing.
     */
    protected void onBackButtonClicked() {
    }

    private void configureWindow() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Clears only the fullscreen flag, so the status bar stays visible while the dialog still
        // covers the content area.
        attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
        if (AppConfig.windowTweaksEnabled) {
        }

    }

}
