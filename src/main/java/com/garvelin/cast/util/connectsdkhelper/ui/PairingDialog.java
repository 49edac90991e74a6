/*
 * Builds dialogs for pairing with the ConnectableDevice given at construction; they are built but
 * not shown. createPairingDialog puts a message above a numeric input and, on OK, sends the
 * trimmed entry as the pairing key to every service of the device. createMessageDialogFromResource
 * resolves a string resource and returns that same pairing dialog. createMessageDialog builds a
 * plain message dialog whose only button is labelled cancel.
 */
package com.garvelin.cast.util.connectsdkhelper.ui;

import com.garvelin.cast.util.connectsdkhelper.R;

import android.app.Activity;
import android.app.Dialog;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;

public class PairingDialog {
    Activity activity;
    ConnectableDevice device;

    public PairingDialog(Activity parent, ConnectableDevice connectedDevice) {
        activity = parent;
        device = connectedDevice;
    }

    /**
     * title and message are string resource ids. The single button has no callback, so it only
     * closes the dialog.
     */
    public Dialog createMessageDialog(int title, int message) {
        MaterialDialog alert = new MaterialDialog.Builder(activity)
                .title(title)
                .theme(Theme.LIGHT)
                .content(message)
                .positiveText(android.R.string.cancel)
                .build();
        return alert;
    }

    /**
     * Despite the name, the result is the pairing dialog with an input field, built from the
     * resolved text.
     */
    public Dialog createMessageDialogFromResource(int message) {
        String messageText = activity.getString(message);
        return createPairingDialog(messageText);
    }

    public Dialog createPairingDialog(String message) {
        LinearLayout linear = new LinearLayout(activity);
        linear.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        linear.setLayoutParams(params);

        // The platform list-item layout is reused as a ready-made TextView for the message.
        TextView title = (TextView) activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
        title.setText(message);
        title.setTextColor(ContextCompat.getColor(activity,R.color.black_87_percent));
        linear.addView(title);

        final EditText input = new EditText(activity);
        input.setTextColor(ContextCompat.getColor(activity,R.color.black_54_percent));
        // Sets a number input type, so a numeric keyboard is offered for the key.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);

        linear.addView(input);

        Dialog pickerDialog = new MaterialDialog.Builder(activity)
                .customView(linear, false)
                .positiveText(android.R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Surrounding whitespace is trimmed; an empty field is still sent as an
                        // empty string.
                        String value = input.getText().toString().trim();
                        // The key goes to every service on the device, not only the one that asked
                        // for pairing.
                        for(DeviceService service : device.getServices()) {
                            service.sendPairingKey(value);
                        }
                    }
                })
                .negativeText(android.R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Cancel closes the dialog without sending any key.
                        dialog.cancel();
                    }
                })
                .build();

        return pickerDialog;
    }
}
