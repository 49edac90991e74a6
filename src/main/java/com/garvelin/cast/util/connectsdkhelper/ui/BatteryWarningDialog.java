/*
 * Shows a warning dialog about battery optimization that lets the user either open the system
 * battery-optimization settings or ignore the warning. show inflates a custom layout, picks one of
 * two message texts from afterIdle, and wires each button to record a tracking event. The positive
 * button routes to openBatterySettings, which falls back to an error dialog when no screen handles
 * the settings intent. The dialog is only shown while the activity is alive.
 */
package com.garvelin.cast.util.connectsdkhelper.ui;

import com.garvelin.cast.util.connectsdkhelper.R;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.DialogUtils;
import com.garvelin.android.utils.UiUtils;

public class BatteryWarningDialog {
    private static final String TAG = BatteryWarningDialog.class.getSimpleName();

    public static void show(final Activity activity, boolean afterIdle, DialogInterface.OnDismissListener dismissListener) {
        View customView = activity.getLayoutInflater().inflate(R.layout.battery_warning_dialog, null);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        // Touching outside the dialog does not close it, so the user has to answer through one of
        // the two buttons.
        builder.title(R.string.warning_dialog_title).
                canceledOnTouchOutside(false).
                customView(customView, true).
                positiveText(R.string.disable_battery_optimizations_button).
                onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        openBatterySettings(activity);
                        AppLogger.trackEvent("doze_warning", "disable",  null);
                    }
                })
        .negativeText(R.string.ignore_battery_optimizations_button).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        AppLogger.trackEvent("doze_warning", "ignore",  null);
                    }
                }).dismissListener(dismissListener);
        // The message text is set on the already-attached custom view before show, so the dialog
        // opens with the right line.
        TextView wm = (TextView)customView.findViewById(R.id.after_idle_mode_message);
        if (afterIdle) {
            wm.setText(R.string.battery_optimizations_warning_after_phone_went_idle);
        } else {
            wm.setText(R.string.battery_optimization_warning_line_1);
        }
        // Showing on a finishing or destroyed activity would fail, so this is skipped then, and a
        // DialogException from show is logged instead of crashing.
        if (UiUtils.isActivityAlive(activity)) {
            try {
                builder.show();
            } catch (MaterialDialog.DialogException ex) {
                Log.w(TAG, ex);
            }
        }
    }

    protected static void openBatterySettings(Activity activity) {
        try {
            // The constant exists only on newer API levels, which is why the lint check is
            // suppressed here.
            @SuppressLint("InlinedApi") Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            AppLogger.reportException(ex);
            Log.w(TAG, ex);
            DialogUtils.showErrorDialogRes(activity, R.string.optimization_settings_not_found_title, R.string.optimization_settings_not_found_message);
        }
    }
}
