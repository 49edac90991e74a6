/*
 * Shows a dialog for nudging subtitle timing during a cast session. Four step buttons act as a
 * single-choice group whose choice is kept in selectedView. The add and subtract buttons read the
 * chosen step from that view's tag, in seconds, and pass it in milliseconds, positive or negative,
 * to CastSessionManager.changeSubtitleTiming.
 */
package com.garvelin.cast.util.connectsdkhelper.control.subtitle;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.garvelin.android.utils.DialogUtils;
import com.garvelin.android.utils.UiUtils;
import com.garvelin.cast.util.connectsdkhelper.R;
import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager;
import com.garvelin.cast.util.connectsdkhelper.ui.CastPlayerListener;

public class SubtitleTimingDialog {

    private static final String TAG = SubtitleTimingDialog.class.getSimpleName();
    /**
     * The step button currently chosen; it stays null until setupTimingButtons has run and one
     * button has been clicked.
     */
    private View selectedView = null;
    public void showTimingDialog(Context context) {
        AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(context);

        final View theView = LayoutInflater.from(context).inflate(R.layout.subtitle_timing, null, false);
        builder.setView(theView);
        builder.setTitle(R.string.subtitle_timing_dialog_title);
        builder.setNegativeButton(R.string.done_dialog_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final Dialog dialog = builder.create();
        final int[] viewIds = { R.id.timing_five, R.id.timing_half, R.id.timing_one, R.id.timing_tenth};
        // Listeners must be attached before the click below; that click preselects timing_one, so
        // add and subtract never read a null selectedView.
        setupTimingButtons(theView, viewIds);

        final View oneButton = theView.findViewById(R.id.timing_one);
        oneButton.callOnClick();

        theView.findViewById(R.id.add_selector).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                double timingAmt = getTimingAmount(selectedView);

                CastSessionManager media = CastSessionManager.getInstance((CastPlayerListener) null);

                // Example: a tag of "0.5" sends +500 ms here and -500 ms from the subtract button.
                media.changeSubtitleTiming(v.getContext(), (long)(1000 * timingAmt));

            }

        });

        theView.findViewById(R.id.subtract_selector).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double timingAmt = getTimingAmount(selectedView);
                CastSessionManager media = CastSessionManager.getInstance((CastPlayerListener) null);
                media.changeSubtitleTiming(v.getContext(), (long)(-1000* timingAmt));

            }

        });

        // The width dimension is in pixels and is converted to dp before DialogUtils uses it.
        int widthDP = UiUtils.pxToDp(context.getResources().getDimensionPixelSize(R.dimen.timing_dialog_width));

        DialogUtils.setDialogWidthOnShow(dialog, widthDP, false);

        // If the context is not a live Activity, the dialog is built but never shown.
        if (context instanceof Activity && UiUtils.isActivityAlive((Activity) context)) {
            dialog.show();
        }
    }

    private void setupTimingButtons(final View theView, final int[] viewIds) {
        for (final int timingViewId : viewIds) {

            theView.findViewById(timingViewId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View sview) {
                    // Highlights only the clicked button and resets every other one to white, so
                    // exactly one step looks selected.
                    for (int id : viewIds) {
                        View subtitleView = theView.findViewById(id);
                        if (id == sview.getId()) {
                            selectedView = sview;
                            subtitleView.setBackgroundColor(ContextCompat.getColor(theView.getContext(), R.color.black_12_percent));
                        } else {
                            subtitleView.setBackgroundColor(ContextCompat.getColor(theView.getContext(), R.color.white));

                        }
                    }

                }
            });
        }
    }

    @NonNull
    public Double getTimingAmount(View view) {
        String timingAmountStr = (String)view.getTag();
        return Double.parseDouble(timingAmountStr);
    }
}
