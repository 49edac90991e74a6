/*
 * Builds and shows Material Dialogs alert dialogs for errors and for denied runtime permissions,
 * and sets the width and button styling of dialogs. Each show path first checks that the activity
 * is not finishing. The error and dismiss paths log and report to AppLogger instead of throwing,
 * and showPermissionDeniedDialog catches DialogException from show. showPermanentlyDeniedDialog
 * has no catch around show. The width helpers change the dialog window's attributes, either at
 * once or from an OnShowListener.
 */
package com.garvelin.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.WindowManager;

import com.afollestad.materialdialogs.internal.MDButton;

public class DialogUtils {

    private final static String TAG = DialogUtils.class.getName();

    private DialogUtils() {
    }

    public static void showErrorDialog(final Context ctx, final CharSequence title, 
                final CharSequence msg) {
        // All building and showing happen inside the Runnable passed to UiUtils.runNowOrPost. Any
        // Throwable in it, including a ClassCastException when ctx is not an Activity, is logged
        // and reported.
        UiUtils.runNowOrPost(new Runnable() {
            @Override
            public void run() {
                try {
							
                    com.afollestad.materialdialogs.AlertDialogWrapper.Builder builder =
                            new com.afollestad.materialdialogs.AlertDialogWrapper.Builder(ctx);

                    builder
                    .setTitle(title)
                    .setMessage(msg)
                    .autoDismiss(true)
                    .setNegativeButton(ctx.getString(R.string.close_dialog_button)
                            , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    Dialog alert = builder.create();

                    // The cast requires ctx to be an Activity, and a finishing activity gets no
                    // dialog.
                    if(!((Activity)ctx).isFinishing()) {
                        alert.show();
                    }
				
                } catch (Throwable t) {
                    Log.w(TAG, "Error displaying error dialog", t);
                    AppLogger.reportException(new Exception("Unable to display error dialog for title " 
                                + title, t));
                }
            }
        });


    }

    public static void showErrorDialogRes(final Context ctx, final int titleResourceID, 
                final int messageResourceID) {
			
        // Resolves both strings on the calling thread before handing them to showErrorDialog.
        showErrorDialog(ctx,
                ctx.getString(titleResourceID), ctx.getString(messageResourceID));
    }

    /**
     * Null is ignored, and any Throwable from dismiss is logged and reported, so callers can call
     * this whatever state the dialog is in.
     */
    public static void dismissDialog(@Nullable Dialog dialogO) {
        try {
            if (dialogO != null)  {
						
                dialogO.dismiss();
            }
        }
        catch (Throwable ex) {
            Log.w(TAG, "Error dismissing dialog", ex);
            AppLogger.reportException(ex);
        }
    }

    public static void showPermissionDeniedDialog(final Activity context, int stringResourceID, 
                final String permission, 
                final int requestCode, 
                final AppConfig.PermissionDeniedCallback deniedPermissionCallback) {
			
        // The message joins the caller's reason string and a standard request to grant access,
        // separated by a space.
        com.afollestad.materialdialogs.AlertDialogWrapper.Builder builder =
                new com.afollestad.materialdialogs.AlertDialogWrapper.Builder(context)
        .setTitle(R.string.permission_denied_dialog_title)
        .setMessage(context.getString(stringResourceID) + " " + 
                 context.getString(R.string.ask_user_to_grant_access_dialog_message))
        .setNegativeButton(R.string.cancel_dialog_button, 
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                int which) {
                    
                dialog.dismiss();
                // The callback runs after dismiss and only on Cancel; the positive button does not
                // call it.
                deniedPermissionCallback.onPermissionDenied();
            }
        })
        .setPositiveButton(R.string.request_permission_again_dialog_button, 
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                int which) {
                dialog.dismiss();
                AppConfig.requestPermission(context, permission, requestCode);
            }
        });

        if(!context.isFinishing()) {
            try {
                builder.show();
            } catch (com.afollestad.materialdialogs.MaterialDialog.DialogException ex) {
                AppLogger.reportException(ex);
                Log.w(TAG, ex);
            }
        }

    }

    public static void showPermanentlyDeniedDialog(final Activity context, 
                final String permission, final int requestCode, 
                String permissionTitle) {
        com.afollestad.materialdialogs.AlertDialogWrapper.Builder builder =
                new com.afollestad.materialdialogs.AlertDialogWrapper.Builder(context)
        .setTitle(R.string.permission_denied_dialog_title)
        .setMessage(context.getString(R.string.permission_denied_permanently_dialog_message, 
                permissionTitle))
        .setNegativeButton(R.string.cancel_dialog_button, 
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                int which) {
                    
                dialog.dismiss();
            }
        })
        .setPositiveButton(R.string.open_settings_dialog_button, 
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                int which) {
                dialog.dismiss();
                Intent intent = 
                        new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The package URI built from this app's package name makes the intent open this
                // app's details screen in system Settings. requestCode lets the activity recognise
                // the return in onActivityResult.
                Uri uri = Uri.fromParts("package", context.getPackageName(),
                        null);
                intent.setData(uri);
                context.startActivityForResult(intent, requestCode);
            }
        });
        if(!context.isFinishing()) {
            builder.show();
            
        }
    }

    public static void setDialogWidthOnShow(final Dialog dialog, final int maxDP, final boolean tabletOnly) {
        // Registers an OnShowListener, which replaces any listener set earlier on the dialog, so
        // the width is applied every time the dialog is shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dlg) {
                applyDialogWidth(dialog, maxDP,tabletOnly);
                            }
        });
    }

    public static void setDialogWidth(Dialog dialog) {
        // Fixed preset with a 392dp cap on tablets only, applied at once rather than on show.
        applyDialogWidth(dialog, 392, true);
    }

    // Limits the dialog width to maxDP when the screen is wider
    public static void applyDialogWidth(Dialog dialog, int maxDP, boolean tabletOnly) {
        // With tabletOnly false every device qualifies. The width is set only when the whole
        // screen is wider than the cap. For example, if dpToPx(maxDP) gives 784 on a screen 1080
        // pixels wide, the width becomes 784, while on a screen 720 pixels wide the window is left
        // as it is.
        if (!tabletOnly || UiUtils.isTablet(dialog.getContext())) {
            int max = UiUtils.dpToPx(maxDP);
            if (Resources.getSystem().getDisplayMetrics().widthPixels > max) {
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.width = max;
                dialog.getWindow().setAttributes(params);
            }
        }
    }

    public static void styleNegativeButton(com.afollestad.materialdialogs.MaterialDialog dialog) {
        MDButton negativeButton = dialog.getActionButton(com.afollestad.materialdialogs.DialogAction.NEGATIVE);
        // Black text at 24% alpha dims the negative button.
        negativeButton.setTextColor(ContextCompat.getColor(dialog.getContext(), R.color.black));
        negativeButton.setAlpha(0.24f);
    }

    public static void styleNeutralButton(com.afollestad.materialdialogs.MaterialDialog dialog, @ColorInt int positiveColor) {
        MDButton neutralButton = dialog.getActionButton(com.afollestad.materialdialogs.DialogAction.NEUTRAL);
        neutralButton.setTextColor(positiveColor);
        neutralButton.setAlpha(0.87f);
    }

}
