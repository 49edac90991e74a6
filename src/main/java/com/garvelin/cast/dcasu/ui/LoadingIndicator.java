/*
 * Swaps a progress spinner and a refresh icon in the host activity's layout. findViews must run
 * first to bind the three views by resource id; until then the view fields are null. showProgress
 * and hideProgress post their visibility changes to the UI thread, so they may be called from any
 * thread.
 */
package com.garvelin.cast.dcasu.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.garvelin.cast.dcasu.R;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class LoadingIndicator {
    private MaterialProgressBar progressBar;
    private View progressLayout;
    private ImageView refreshIcon;
    private Activity activity = null;
    private static DCastApplication sharedActivity = null;

    public LoadingIndicator(Activity activity) {
        this.activity = activity;
    }

    /**
     * Hides the refresh icon before showing the spinner and its layout, so only one of the two is
     * visible at a time.
     */
    public void showProgress() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshIcon.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Reverses showProgress: the spinner and its layout are hidden and the refresh icon comes
     * back.
     */
    public void hideProgress() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                refreshIcon.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Unlike the show and hide methods, this runs directly on the calling thread instead of being
     * posted.
     */
    public void setRefreshClickListener(View.OnClickListener clickListener) {
        refreshIcon.setOnClickListener(clickListener);
    }

    public void findViews() {
        progressBar = (MaterialProgressBar) activity.findViewById(R.id.progressbar);
        progressLayout = activity.findViewById(R.id.progressbar_layout);
        refreshIcon = (ImageView) activity.findViewById(R.id.refresh_icon);
    }
}
