/*
 * Static helpers that send the user from the app to the store or to an email client.
 * sendEmailWithMessage and sendEmailWithSubject build a mailto URI with a subject and an optional
 * body and launch it through a chooser; sendFeedback first assembles a diagnostic body from
 * device, network and permission state. showRateUsDialog and showAutoRateDialog build the same
 * kind of dialog from different layouts, wiring in-view buttons to dismiss it and then run the
 * caller's listeners. Store navigation is delegated to AppConfig.
 */
package com.garvelin.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garvelin.android.utils.proxy.ProxyServer;

import java.io.IOException;

public class Feedback {
    private static final String TAG = Feedback.class.getName();

    private Feedback() {

    }

    public static void openDeveloperApps(Context ctx) {
        try {
            // Any failure, such as no app able to handle the URL, is reported and shown to the
            // user as an error dialog with the exception text.
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")));
        } catch (Throwable exe) {
            Log.w(TAG, "Error showing other apps, gonna try http", exe);
            AppLogger.reportException(exe);
            DialogUtils.showErrorDialog(ctx, ctx.getString(R.string.generic_error_dialog_title),
                    exe.toString());
        }
    }

    public static void sendLogs(Context context) {
        // Opens the store listing for this app's own package rather than sending anything.
        String packageName = AppConfig.getPackageName(context);
        AppConfig.openPlayStore(context, packageName, null);
    }

    public static void sendEmail(Context context, String email, boolean includeLog) {
        // Passes an empty message and a null subject, so the subject is the default one and no
        // body is added.
        sendEmailWithMessage(context, email, "", null, includeLog);
    }

    public static void sendEmailWithMessage(Context context, String email, String message,
                                            String subject, boolean includeLog) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setType("message/rfc822");
        if (includeLog) {
            try {
                boolean logAdded = AppConfig.attachLog(context,
                        emailIntent);
                // The body records whether AppConfig.attachLog added the log; on IOException the
                // exception text goes there instead and the exception is reported.
                message += "\n\n\nLog added: " + logAdded;
            } catch (IOException e1) {
                message += "\n\n\n" + e1;
                AppLogger.reportException(e1);
                Log.w(TAG, e1);
            }
        }
        // A null subject gives "Feedback for " plus the app info; otherwise the given subject, a
        // space and the app info. The second argument to Uri.encode keeps spaces unescaped.
        String uriText = "mailto:" + email + "?subject=" + Uri.encode((subject == null ? "Feedback for " :
                subject + " ") + getAppInfo(context), " ");
        // No body parameter is added for an empty message, so an empty message with includeLog
        // false sends a subject alone.
        if (!TextUtils.isEmpty(message)) {
            uriText += "&body=" + Uri.encode(message, " ");
        }
        Uri uri = Uri.parse(uriText);
        emailIntent.setData(uri);
        context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.send_email)));
    }

    /**
     * Unlike sendEmailWithMessage, a given subject is used as is without the app info, and no log
     * is attached.
     */
    public static void sendEmailWithSubject(Context context, String email, String subject, CharSequence message)
            throws ActivityNotFoundException {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setType("message/rfc822");
        String uriText = "mailto:" + email + "?subject=" + Uri.encode(subject == null ? "Feedback for " +
                getAppInfo(context) : subject, " ");
        if (!TextUtils.isEmpty(message)) {
            uriText += "&body=" + Uri.encode(message.toString(), " ");
        }
        Uri uri = Uri.parse(uriText);
        emailIntent.setData(uri);
        context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.send_email)));
    }

    @NonNull
    public static String getAppInfo(Context context) {
        return context.getString(R.string.app_name) + " " +
                AppConfig.getVersionName(context) + " on " + Build.VERSION.RELEASE;
    }

    /**
     * Built with autoDismiss so the Close button closes it; the rate and problem buttons live in
     * the custom view and dismiss the dialog themselves before calling the caller's listener.
     */
    public static void showRateUsDialog(Context context,
                                        DialogInterface.OnClickListener close,
                                        final View.OnClickListener rateApp,
                                        final View.OnClickListener problem) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater
                .inflate(R.layout.rate_us_layout, null);
        com.afollestad.materialdialogs.AlertDialogWrapper.Builder builder = new com.afollestad.materialdialogs.AlertDialogWrapper.Builder(context);
        builder.setTitle(context.getString(R.string.how_are_we_doing));
        builder.autoDismiss(true);
        builder.setPositiveButton(R.string.close_dialog_button, close);
        builder.setView(view);
        TextView text = (TextView) view.findViewById(R.id.happy_text);
        // Html.fromHtml renders the markup stored in these string resources.
        text.setText(Html.fromHtml(context.getString(R.string.rate_dialog_if_you_are_happy)));
        TextView text2 = (TextView) view.findViewById(R.id.unhappy_text);
        text2.setText(Html.fromHtml(context.getString(R.string.rate_dialog_send_feedback)));
        final Dialog dialog = builder.create();
        // Only shown for a live Activity; the listeners below are attached either way.
        if (context instanceof Activity && UiUtils.isActivityAlive(((Activity) context))) {
            dialog.show();
        }
        view.findViewById(R.id.report_problem).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogUtils.dismissDialog(dialog);
                problem.onClick(v);
            }
        });
        view.findViewById(R.id.rate_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.dismissDialog(dialog);
                rateApp.onClick(v);
            }
        });
    }

    /**
     * Same dialog as showRateUsDialog built from auto_rate_layout, with the parameters in the
     * order problem, rateApp, close.
     */
    public static void showAutoRateDialog(Context context,
                                          final View.OnClickListener problem,
                                          final View.OnClickListener rateApp,
                                          DialogInterface.OnClickListener close) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater
                .inflate(R.layout.auto_rate_layout, null);
        com.afollestad.materialdialogs.AlertDialogWrapper.Builder builder = new com.afollestad.materialdialogs.AlertDialogWrapper.Builder(context);
        builder.setTitle(context.getString(R.string.how_are_we_doing));
        builder.autoDismiss(true);
        builder.setPositiveButton(R.string.close_dialog_button, close);
        builder.setView(view);
        TextView text = (TextView) view.findViewById(R.id.happy_text);
        text.setText(Html.fromHtml(context.getString(R.string.rate_dialog_if_you_are_happy)));
        TextView text2 = (TextView) view.findViewById(R.id.unhappy_text);
        text2.setText(Html.fromHtml(context.getString(R.string.rate_dialog_send_feedback)));
        final Dialog dialog = builder.create();
        if (context instanceof Activity && UiUtils.isActivityAlive(((Activity) context))) {
            dialog.show();
        }
        view.findViewById(R.id.report_problem).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogUtils.dismissDialog(dialog);
                problem.onClick(v);
            }
        });
        view.findViewById(R.id.rate_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.dismissDialog(dialog);
                rateApp.onClick(v);
            }
        });
    }

    public static void sendFeedback(Activity activity, String mail, boolean includeLog) {
        // Needs the AppLogger delegate to be set, since getApp() is dereferenced here.
        String uniqueName = AppLogger.getApp().getAppName() +
                " (" + activity.getString(R.string.unique_identifier_warning) + ")";
        String message = uniqueName;
        // Each following line adds a diagnostic value: OS release, IP address, proxy port, three
        // permission checks, battery info, whether a log was requested and the user agent.
        message += "\n\n" + Build.VERSION.RELEASE;
        message += "\n" + NetworkUtils.getIpAddress(true);
        message += "\n" + ProxyServer.getCurrentPort();
        message += "\nWrite:" + AppConfig.hasPermission(activity,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        message += "\nPhone:" + AppConfig.hasPermission(activity,
                "android.permission.READ_PHONE_STATE");
        message += "\nAc:" + AppConfig.hasPermission(activity,
                "android.permission.GET_ACCOUNTS");
        message += "\nBat:" + AppConfig.getBatteryInfo(activity);
        message += "\nlc:" + includeLog;
        message += "\nUA: " + AppLogger.getUserAgent();
        // With subject "Logs for ", the final subject is that text, a space and getAppInfo.
        sendEmailWithMessage(activity, mail, message, "Logs for ", includeLog);
    }
}
