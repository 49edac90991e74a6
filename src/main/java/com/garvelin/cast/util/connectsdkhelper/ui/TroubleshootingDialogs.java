/*
 * Runs a question-and-answer troubleshooter that helps the user find a streaming device to cast
 * to. showStreamingDeviceTroubleshooter maps answer string resources to numeric ids and passes
 * them to showQuestionDialog, which inflates a layout, attaches a TroubleshooterAnswerAdapter and
 * stores the time it was shown under one preference key. The id handed to
 * AnswerSelectedListener.onAnswerSelected goes through a switch, and most branches first call
 * ensureAnyTypeEnabled. If no matching device type is enabled, that call enables one, shows an
 * error dialog, tells the scan list listener and clears the stored time, and no advice dialog
 * follows. Otherwise showAnswerDialog shows advice, and its Back button reopens the question that
 * led there.
 */
package com.garvelin.cast.util.connectsdkhelper.ui;

import com.garvelin.cast.util.connectsdkhelper.R;

import android.app.Activity;
import android.app.Dialog;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garvelin.android.utils.DialogUtils;
import com.garvelin.android.utils.UiUtils;
import com.garvelin.cast.util.connectsdkhelper.control.CastPreferences;
import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager;
import com.garvelin.cast.util.connectsdkhelper.control.DeviceType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TroubleshootingDialogs {
    /**
     * Preference key holding a millisecond timestamp. showQuestionDialog writes it each time a
     * question dialog is actually shown, and ensureAnyTypeEnabled removes it whenever it has to
     * enable a device type.
     */
    private final static String USE_TIME_PREF = "connect_troubleshooter_use_time";

    /**
     * Public entry point for the top-level device question. The listener is passed down to every
     * branch and is called only when a device type gets enabled automatically. Every answer dialog
     * opened from here gets a Back action that calls this method again, so the flow can loop until
     * the user closes a dialog.
     */
    public static void showStreamingDeviceTroubleshooter(@NonNull final Activity activity,
                                                         @NonNull final ConnectDialogs.ScanListChangeListener scanListChangeListener) {
        // Keys are string resource ids for the answer labels, and values are the ids the switch
        // below matches on. LinkedHashMap keeps insertion order, so iterating the map yields the
        // entries in the order they are put here.
        Map<Integer, Integer> answers = new LinkedHashMap<>();
        answers.put(R.string.troubleshooter_streaming_device_question_google_cast, 0);
        answers.put(R.string.troubleshooter_streaming_device_question_xbox, 1);
        answers.put(R.string.troubleshooter_streaming_device_question_samsung_tv, 2);
        answers.put(R.string.troubleshooter_streaming_device_question_lg_tv, 3);
        answers.put(R.string.troubleshooter_streaming_device_question_roku, 4);
        answers.put(R.string.troubleshooter_streaming_device_question_smart_tv, 5);
        answers.put(R.string.troubleshooter_streaming_device_question_anycast, 6);
        answers.put(R.string.troubleshooter_streaming_device_question_other_dlna, 7);
        answers.put(R.string.troubleshooter_streaming_device_question_fire_tv, 8);
        answers.put(R.string.troubleshooter_streaming_device_question_apple_tv, 9);
        answers.put(R.string.troubleshooter_streaming_device_question_ps, 10);
        answers.put(R.string.troubleshooter_streaming_device_question_vizio, 11);


        // The returned dialog, or null when the activity is not alive, is ignored here. The
        // anonymous listener holds the whole branching logic for this level.
        showQuestionDialog(activity, R.string.troubleshooter_streaming_device_question, answers, new AnswerSelectedListener() {


            @Override
            public void onAnswerSelected(Dialog dialog, int answerID) {
                // Each case matches one value put into the map above. An id with no case falls
                // through the switch and nothing happens, leaving the question dialog as it was.
                switch (answerID) {
                    case 0:
                        //Is Google Cast enabled? No -> Enable, yes step 2
                        if (isDeviceTypeEnabled(activity, scanListChangeListener, DeviceType.Chromecast)) {
                            // Reached only when Chromecast was already enabled. If it was not,
                            // ensureAnyTypeEnabled has already enabled it and shown an error
                            // dialog instead, so the user sees that message and no advice on this
                            // pass.
                            showAnswerDialog(activity, R.string.troubleshooter_streaming_device_answer_google_cast_title,
                                    R.string.troubleshooter_streaming_device_answer_google_cast_description, new AnswerAction(activity) {
                                @Override
                                public void onAction(Dialog dialog) {
                                    // Runs after the answer dialog's Back button has dismissed it,
                                    // and rebuilds the top-level question from scratch so the user
                                    // can choose another device.
                                    TroubleshootingDialogs.showStreamingDeviceTroubleshooter(activity, scanListChangeListener);
                                }
                            });
                        }
                        break;
                    case 1:
                        //Is any DLNA enabled? No -> enable, yes step 2
                        if (isDeviceTypeEnabled(activity, scanListChangeListener, DeviceType.DLNA)) {
                            showAnswerDialog(activity, R.string.troubleshooter_streaming_device_answer_xbox_title,
                                    R.string.troubleshooter_streaming_device_answer_xbox_description, new AnswerAction(activity) {
                                @Override
                                public void onAction(Dialog dialog) {
                                    TroubleshootingDialogs.showStreamingDeviceTroubleshooter(activity, scanListChangeListener);
                                }
                            });
                        }
                        break;

                    // Samsung and Xbox are both checked only against DLNA, so either answer
                    // enables DLNA when it is off.
                    case 2:
                        //Is any DLNA enabled? No -> enable, yes step 2
                        if (isDeviceTypeEnabled(activity, scanListChangeListener, DeviceType.DLNA)) {
                            showAnswerDialog(activity, R.string.troubleshooter_streaming_device_answer_samsung_title,
                                    R.string.troubleshooter_streaming_device_answer_samsung_description, new AnswerAction(activity) {
                                @Override
                                public void onAction(Dialog dialog) {
                                    TroubleshootingDialogs.showStreamingDeviceTroubleshooter(activity, scanListChangeListener);
                                }
                            });
                        }
                        break;
                    // DLNA is passed both as the principal type and as the first candidate. The
                    // branch counts as covered if any of DLNA, NetCastTV or WebOSTV is enabled,
                    // and when none is, only DLNA gets switched on. For example, with just WebOSTV
                    // enabled the check returns true and the LG advice is shown.
                    case 3:
                        //Is any LG protocol enabled (NetCast, DLNA, webostv)? No -> enable, yes step 2
                        if (ensureAnyTypeEnabled(activity, scanListChangeListener, DeviceType.DLNA,
                                DeviceType.DLNA, DeviceType.NetCastTV, DeviceType.WebOSTV)) {
                            showAnswerDialog(activity, R.string.troubleshooter_streaming_device_answer_lg_title,
                                    R.string.troubleshooter_streaming_device_answer_lg_description, new AnswerAction(activity) {
                                @Override
                                public void onAction(Dialog dialog) {
                                    TroubleshootingDialogs.showStreamingDeviceTroubleshooter(activity, scanListChangeListener);
                                }
                            });
                        }
                        break;
                    case 4:
                        //Is roku enabled? No -> enable, yes step 2
                        if (isDeviceTypeEnabled(activity, scanListChangeListener, DeviceType.Roku)) {
                            showAnswerDialog(activity, R.string.troubleshooter_streaming_device_answer_roku_title,
                                    R.string.troubleshooter_streaming_device_answer_roku_description, new AnswerAction(activity) {
                                @Override
                                public void onAction(Dialog dialog) {
                                    TroubleshootingDialogs.showStreamingDeviceTroubleshooter(activity, scanListChangeListener);
                                }
                            });
                        }
                        break;
                    // Smart TV runs no device check here. It moves to a second-level question,
                    // whose Back button returns to this top-level question.
                    case 5:
                        //Is Smart tv?
                        showSmartTvTroubleshooter(activity, scanListChangeListener);
                        break;
                    case 6:
                        //Anycast
                        //Is DLNA enabled? No -> enable, yes step 2
                        if (isDeviceTypeEnabled(activity, scanListChangeListener, DeviceType.DLNA)) {
                            showAnswerDialog(activity, R.string.troubleshooter_streaming_device_answer_anycast_title,
                                    R.string.troubleshooter_streaming_device_answer_anycast_description, new AnswerAction(activity) {
                                @Override
                                public void onAction(Dialog dialog) {
                                    TroubleshootingDialogs.showStreamingDeviceTroubleshooter(activity, scanListChangeListener);
                                }
                            });
                        }
                        break;
                    // Answer 7 reuses the Anycast title and description strings, so it shows the
                    // same advice as answer 6 after the same DLNA check.
                    case 7:
                        //Any other
                        //Is DLNA enabled? No -> enable, yes step 2
                        if (isDeviceTypeEnabled(activity, scanListChangeListener, DeviceType.DLNA)) {
                            showAnswerDialog(activity, R.string.troubleshooter_streaming_device_answer_anycast_title,
                                    R.string.troubleshooter_streaming_device_answer_anycast_description, new AnswerAction(activity) {
                                @Override
                                public void onAction(Dialog dialog) {
                                    TroubleshootingDialogs.showStreamingDeviceTroubleshooter(activity, scanListChangeListener);
                                }
                            });
                        }
                        break;
                    case 8:
                        //Is firetv enabled? No -> enable, yes step 2
                        if (isDeviceTypeEnabled(activity, scanListChangeListener, DeviceType.FireTV)) {
                            showAnswerDialog(activity, R.string.troubleshooter_streaming_device_answer_fire_tv_title,
                                    R.string.troubleshooter_streaming_device_answer_fire_tv_description, new AnswerAction(activity) {
                                @Override
                                public void onAction(Dialog dialog) {
                                    TroubleshootingDialogs.showStreamingDeviceTroubleshooter(activity, scanListChangeListener);
                                }
                            });
                        }
                        break;
                    case 9:
                        //Is AppleTV enabled? No -> enable, yes step 2
                        if (isDeviceTypeEnabled(activity, scanListChangeListener, DeviceType.AppleTV)) {
                            showAnswerDialog(activity, R.string.troubleshooter_streaming_device_answer_apple_tv_title,
                                    R.string.troubleshooter_streaming_device_answer_apple_tv_description, new AnswerAction(activity) {
                                @Override
                                public void onAction(Dialog dialog) {
                                    TroubleshootingDialogs.showStreamingDeviceTroubleshooter(activity, scanListChangeListener);
                                }
                            });
                        }
                        break;
                    // Answers 10 and 11 check no device type and go straight to their advice
                    // dialogs.
                    case 10:
                        //PS
                        showAnswerDialog(activity, R.string.troubleshooter_streaming_device_answer_ps_title,
                                R.string.troubleshooter_streaming_device_answer_ps_description, new AnswerAction(activity) {
                            @Override
                            public void onAction(Dialog dialog) {
                                TroubleshootingDialogs.showStreamingDeviceTroubleshooter(activity, scanListChangeListener);
                            }
                        });
                        break;
                    case 11:
                        //Vizio
                        showAnswerDialog(activity, R.string.troubleshooter_streaming_device_answer_vizio_title,
                                R.string.troubleshooter_streaming_device_answer_vizio_description, new AnswerAction(activity) {
                            @Override
                            public void onAction(Dialog dialog) {
                                TroubleshootingDialogs.showStreamingDeviceTroubleshooter(activity, scanListChangeListener);
                            }
                        });
                        break;
                }
            }

            @Override
            public void onDismiss(Dialog dialog) {
                // Called when the user presses Back on the top-level question, because
                // showQuestionDialog routes its negative button here. At this level Back just
                // closes the dialog and ends the flow.
                DialogUtils.dismissDialog(dialog);
            }
        });
    }

    /**
     * Passes a single type as both the principal type and the only candidate. For example, with
     * Roku the result is true if Roku is already in the enabled list; otherwise Roku is enabled,
     * the user is told, and the result is false.
     */
    private static boolean isDeviceTypeEnabled(Activity activity, @NonNull ConnectDialogs.ScanListChangeListener scanListChangeListener, DeviceType principalType) {
        return ensureAnyTypeEnabled(activity, scanListChangeListener, principalType, principalType);
    }

    /**
     * Returns true as soon as any of the given types appears in DeviceType.getEnabledTypes().
     * Duplicates in the list are harmless because the loop stops at the first hit. With an empty
     * list the loop never sets the flag, so the principal type is always enabled. The principal
     * type does not have to be among the candidates; it is only the type that gets enabled when
     * none of them match.
     */
    private static boolean ensureAnyTypeEnabled(Activity activity, @NonNull ConnectDialogs.ScanListChangeListener scanListChangeListener, DeviceType principalType, DeviceType... types) {
        List<DeviceType> enabledTypes = DeviceType.getEnabledTypes();
        boolean enabled = false;
        for (DeviceType type : types) {
            if (enabledTypes.contains(type)) {
                enabled = true;
                break;
            }
        }
        if (!enabled) {
            //Enable the principal device type and tell the user about it
            CastSessionManager.getInstance((CastPlayerListener)activity.getApplication()).setDeviceEnabled(principalType, true);
            // The message formats the principal type's label into the string resource, so the user
            // learns which type was just switched on.
            DialogUtils.showErrorDialog(activity, activity.getString(R.string.device_not_enabled_title),
                    activity.getString(R.string.device_not_enabled_message, principalType.getLabel()));
            // Runs after the type is enabled, so whoever refreshes the scan list sees the new
            // setting.
            scanListChangeListener.onScanListChanged();
            // Clears the timestamp written by showQuestionDialog. The key stays absent until the
            // next question dialog is shown.
            CastPreferences.removePref(activity, USE_TIME_PREF);
        }
        // After an automatic enable this returns false, so the caller skips its advice dialog.
        // Choosing the same answer again later finds the type enabled and shows the advice.
        return enabled;
    }

    /**
     * Second-level question for smart TVs, with ids 0 to 3. It follows the same check-then-advise
     * pattern as the top level, and it reuses the streaming_device answer strings.
     */
    private static void showSmartTvTroubleshooter(final Activity activity, final ConnectDialogs.ScanListChangeListener scanListChangeListener) {
        LinkedHashMap<Integer, Integer> questions = new LinkedHashMap<>();
        questions.put(R.string.troubleshooter_smart_tv_question_google_cast, 0);
        questions.put(R.string.troubleshooter_smart_tv_question_roku, 1);
        questions.put(R.string.troubleshooter_smart_tv_question_dlna, 2);
        questions.put(R.string.troubleshooter_smart_tv_question_other, 3);
        showQuestionDialog(activity, R.string.troubleshooter_smart_tv_question, questions, new AnswerSelectedListener() {
            @Override
            public void onAnswerSelected(Dialog dialog, int answerID) {
                switch (answerID) {
                    case 0:
                        //Is Google Cast enabled? No -> Enable, yes step 2
                        if (isDeviceTypeEnabled(activity, scanListChangeListener, DeviceType.Chromecast)) {
                            // Back from any advice dialog opened here calls
                            // showSmartTvTroubleshooter again, not the top-level method, so the
                            // user stays on the smart TV question.
                            showAnswerDialog(activity, R.string.troubleshooter_streaming_device_answer_google_cast_title,
                                    R.string.troubleshooter_streaming_device_answer_google_cast_description, new AnswerAction(activity) {
                                @Override
                                public void onAction(Dialog dialog) {
                                    TroubleshootingDialogs.showSmartTvTroubleshooter(activity, scanListChangeListener);
                                }
                            });
                        }
                        break;
                    case 1:
                        //Is roku enabled? No -> enable, yes step 2
                        if (isDeviceTypeEnabled(activity, scanListChangeListener, DeviceType.Roku)) {
                            showAnswerDialog(activity, R.string.troubleshooter_streaming_device_answer_roku_title,
                                    R.string.troubleshooter_streaming_device_answer_roku_description, new AnswerAction(activity) {
                                @Override
                                public void onAction(Dialog dialog) {
                                    TroubleshootingDialogs.showSmartTvTroubleshooter(activity, scanListChangeListener);
                                }
                            });
                        }
                        break;
                    case 2:
                        //Get DLNA
                        //Is DLNA enabled? No -> enable, yes step 2
                        if (isDeviceTypeEnabled(activity, scanListChangeListener, DeviceType.DLNA)) {
                            showAnswerDialog(activity, R.string.troubleshooter_streaming_device_answer_dlna_title,
                                    R.string.troubleshooter_streaming_device_answer_dlna_description, new AnswerAction(activity) {
                                @Override
                                public void onAction(Dialog dialog) {
                                    TroubleshootingDialogs.showSmartTvTroubleshooter(activity, scanListChangeListener);
                                }
                            });
                        }
                        break;
                    // Other runs no device check and shows generic advice straight away.
                    case 3:
                        //Other
                        showAnswerDialog(activity, R.string.troubleshooter_streaming_device_answer_other_title,
                                R.string.troubleshooter_streaming_device_answer_other_description, new AnswerAction(activity) {
                            @Override
                            public void onAction(Dialog dialog) {
                                TroubleshootingDialogs.showSmartTvTroubleshooter(activity, scanListChangeListener);
                            }
                        });
                        break;
                }

            }

            @Override
            public void onDismiss(Dialog dialog) {
                // Back on the smart TV question does not end the flow; it reopens the top-level
                // device question.
                showStreamingDeviceTroubleshooter(activity, scanListChangeListener);
            }
        });
    }

    /**
     * Builds the advice dialog. The AnswerAction supplies both the Back behaviour (onAction) and
     * the contact-support behaviour (openSupport).
     */
    private static void showAnswerDialog(final Activity activity, @StringRes int title,
                                         @StringRes int description,
                                         final AnswerAction listener) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        // The custom layout is inflated without a parent and added as the dialog's custom view
        // without a scroll wrapper, since the second argument to customView is false.
        View addCustomLayout = inflater.inflate(R.layout.connect_troubleshooting_answer_dialog, null);
        builder.customView(addCustomLayout, false).
                positiveText(R.string.close_dialog_button)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Close only dismisses the dialog and calls no listener, which ends the
                        // troubleshooter flow.
                        dialog.dismiss();
                    }
                }

        ).
                negativeText(R.string.back_dialog_button).
                onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        // The dialog is dismissed before onAction runs, so the previous question
                        // opens only after this dialog is gone.
                        dialog.dismiss();

                        listener.onAction(dialog);

                    }
                }


                );
        // Built before the views are looked up so that the final dialog reference can be captured
        // by the contact button's click listener.
        final MaterialDialog dialog = builder.build();
        TextView titleView = (TextView) addCustomLayout.findViewById(R.id.troubleshooting_answer_dialog_title);
        // setText with an int treats the value as a string resource id, which is why the title and
        // description parameters are marked @StringRes.
        titleView.setText(title);
        TextView descriptionTextView = (TextView) addCustomLayout.findViewById(R.id.troubleshooting_answer_dialog_extra_details);
        descriptionTextView.setText(description);
        View contactButton = addCustomLayout.findViewById(R.id.troubleshooting_answer_dialog_contact_support);
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The default openSupport shows ConnectDialogs' scan-failed dialog. Nothing here
                // dismisses the answer dialog, so it stays open behind that dialog.
                listener.openSupport(dialog);
            }
        });

        // The dialog is shown only while the activity is alive. Otherwise the built dialog is
        // simply dropped and nothing is shown.
        if (UiUtils.isActivityAlive(activity)) {
            dialog.show();
        }
    }
    /**
     * Returns the shown dialog, or null when the activity is not alive. In the null case no
     * timestamp is stored.
     */
    @Nullable
    public static MaterialDialog showQuestionDialog(final @NonNull Activity activity, @StringRes int question,
                                                    Map<Integer, Integer> answers,
                                                    final @NonNull AnswerSelectedListener troubleshooterAnswerSelectedListener) {
        MaterialDialog.Builder builder = new com.afollestad.materialdialogs.MaterialDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View addCustomLayout = inflater.inflate(R.layout.connect_troubleshooting_question_dialog, null);
        builder.customView(addCustomLayout, false).
                positiveText(R.string.close_dialog_button)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }

        ).
                negativeText(R.string.back_dialog_button).
                onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        // Back does not dismiss the dialog here; it hands the dialog to the
                        // listener's onDismiss, so each caller decides what Back means. The top
                        // level closes the dialog, while the smart TV level reopens the top-level
                        // question.
                        troubleshooterAnswerSelectedListener.onDismiss(dialog);

                    }
                }


                );

        TextView questionTextView = (TextView) addCustomLayout.findViewById(R.id.troubleshooting_question);
        questionTextView.setText(question);

        RecyclerView answersList = (RecyclerView) addCustomLayout.findViewById(R.id.troubleshooting_answers);

        // Built before the adapter is set up because the adapter receives this dialog instance.
        MaterialDialog dialog = builder.build();
        setupAnswerList(activity, answersList, dialog, troubleshooterAnswerSelectedListener, answers);
        if (UiUtils.isActivityAlive(activity)) {
            dialog.show();
            // Recorded only after a successful show, so the stored value is the time of the most
            // recent question dialog actually displayed.
            CastPreferences.setLongPref(activity, USE_TIME_PREF, System.currentTimeMillis());
        } else {
            dialog = null;
        }
        return dialog;
    }

    private static void setupAnswerList(@NonNull Activity activity, @NonNull RecyclerView recyclerView, @NonNull Dialog dialog,
                                        @NonNull AnswerSelectedListener listener, Map<Integer,Integer> answers) {
        // Gives the adapter the activity, the dialog, the listener and the answer map. The adapter
        // is the only link between the answer list and onAnswerSelected.
        recyclerView.setAdapter(new TroubleshooterAnswerAdapter(activity, dialog, listener, answers));
    }

    /**
     * Base class for advice dialogs' callbacks. Subclasses implement onAction to decide where Back
     * leads, and openSupport uses the activity captured at construction.
     */
    public static abstract class AnswerAction implements DialogCallback {
        private final Activity activity;

        public AnswerAction(Activity activity) {
            this.activity = activity;
        }
        public void openSupport(Dialog dialog) {
            ConnectDialogs.showScanFailedDialog(activity);
        }
    }


    /**
     * Callback contract for question dialogs. onAnswerSelected receives one of the ids from the
     * answer map, and onDismiss is invoked by the question dialog's Back button.
     */
    public interface AnswerSelectedListener {
        void onAnswerSelected(Dialog dialog, int answerID);

        void onDismiss(Dialog dialog);
    }

    /**
     * Single-method callback that receives the dialog which triggered it. AnswerAction uses it for
     * the advice dialog's Back button.
     */
    public interface DialogCallback {
        void onAction(Dialog dialog);
    }


}
