/*
 * Decides whether a video is converted before playback and reports the choice to a
 * PlayDecisionListener. Two stored flags can settle the choice without asking. Otherwise a
 * checkbox dialog asks, and its answer is written back to the flags before the listener is called.
 * If the activity is no longer alive, the dialog is not shown and the listener is never called.
 */
package com.garvelin.cast.util.connectsdkhelper.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.garvelin.android.utils.UiUtils;
import com.garvelin.android.utils.widgets.CheckboxDialog;
import com.garvelin.cast.util.connectsdkhelper.R;
import com.garvelin.cast.util.connectsdkhelper.control.CastPreferences;

public class ConvertDialogHelper {
    public static void checkConvertPreference(@NonNull final Activity activity, @NonNull final PlayDecisionListener listener) {
        final SharedPreferences appSettings = CastPreferences.getPrefs(activity);
        // Convert-always is checked first, so it wins if both flags are somehow set.
        if (isConvertAlways(appSettings)) {
            listener.onConvert();
        } else if (isDontConvertAlways(appSettings)) {
            listener.onDontConvert();
        } else {
            CheckboxDialog.CheckboxDialogBuilder builder = new CheckboxDialog.CheckboxDialogBuilder(activity).setTitle(
                    R.string.ts_video_convert_dialog_title)
                    .setPositiveButton(R.string.ts_video_convert_dialog_convert_button, new CheckboxDialog.CheckboxDialogListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean clicked) {
                            // The checkbox state comes through as clicked. For example, ticking it
                            // and pressing Convert stores convert-always as true and
                            // dont-convert-always as false.
                            savePreferences(appSettings, clicked, true, false);
                            listener.onConvert();
                        }
                    })
                    .setNegativeButton(R.string.ts_video_convert_dialog_dont_convert_button, new CheckboxDialog.CheckboxDialogListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean clicked) {
                            savePreferences(appSettings, clicked, false, true);
                            listener.onDontConvert();
                        }
                    })
                    .setMessage(R.string.ts_convert_dialog_message);
            // When the activity is gone, no dialog appears and neither listener method is called,
            // so the caller gets no decision.
            if(UiUtils.isActivityAlive(activity)) {
                builder.show();
            }
        }
    }

    private static boolean isDontConvertAlways(SharedPreferences appSettings) {
        return appSettings.getBoolean("ts.dont.convert.always", false);
    }

    private static boolean isConvertAlways(SharedPreferences appSettings) {
        return appSettings.getBoolean("ts.convert.always", false);
    }

    private static void savePreferences(SharedPreferences appSettings, boolean alwaysClicked, boolean convertClicked, boolean dontConvertClicked) {
        //A choice is only remembered when the always checkbox was ticked,
        //otherwise both flags are cleared
        SharedPreferences.Editor edit = appSettings.edit();
        edit.putBoolean("ts.dont.convert.always", dontConvertClicked && alwaysClicked);
        edit.putBoolean("ts.convert.always", convertClicked && alwaysClicked);
        // commit() writes synchronously on the UI thread, so the flags are stored before the
        // listener is called.
        edit.commit();
    }
}
