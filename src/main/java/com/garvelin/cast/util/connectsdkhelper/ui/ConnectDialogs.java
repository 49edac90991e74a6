/*
 * Builds the device-picker dialog and its helper dialogs for casting. createConnectDialog wires
 * one DiscoveryManager listener to a RecyclerView: each device add or remove re-reads all known
 * devices, keeps those with the required capabilities, sorts them and posts the list to the
 * adapter. The configuration dialog lists device types, and on dismissal the connect dialog
 * refreshes its "scanning for" text. Troubleshooting and "scan failed" contact dialogs branch off
 * the device list callbacks. A static flag makes the automatic scan progress show at most once per
 * process.
 */
package com.garvelin.cast.util.connectsdkhelper.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.CapabilityFilter;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.garvelin.android.utils.DialogUtils;
import com.garvelin.android.utils.UiUtils;
import com.garvelin.android.utils.widgets.ContactUsDialog;
import com.garvelin.cast.util.connectsdkhelper.R;
import com.garvelin.cast.util.connectsdkhelper.control.CastPreferences;
import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager;
import com.garvelin.cast.util.connectsdkhelper.control.DeviceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * A helper class for showing connect dialogs
 */

public class ConnectDialogs {
    private static final String TAG = ConnectDialogs.class.getSimpleName();
    /**
     * updateDeviceList drops every device that lacks the capabilities listed here.
     */
    private static final CapabilityFilter capabilityFilter = new CapabilityFilter("MediaPlayer.Play.Video", "MediaControl.Any");
    /**
     * Static, so it is shared by every connect dialog for the life of the process. It is cleared
     * the first time an empty device list triggers the automatic progress display.
     */
    private static boolean firstScan = true;

    /**
     * Fired when the set of enabled device types may have changed, so the dialog can redraw its
     * protocol text.
     */
    public interface ScanListChangeListener {
        void onScanListChanged();
    }

    /**
     * Returns null when the activity is not alive or showing the dialog throws. The discovery
     * listener added here is removed when the dialog is dismissed or is not shown.
     */
    @Nullable
    public static Dialog createConnectDialog(@NonNull final Activity activity,
                                             final DialogInterface.OnDismissListener dismissListener, final DeviceSelectedListener deviceSelectedListenerFromCaller) {
        // Throws ClassCastException if the Application does not implement CastPlayerListener.
        final CastSessionManager mediaHelper = CastSessionManager.getInstance(((CastPlayerListener) activity.getApplication()));
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);

        View layout = activity.getLayoutInflater().inflate(R.layout.connect_dialog, null);

        builder.customView(layout, false);
        MaterialDialog dialog = builder
                .build();
        // A separate final copy is needed because dialog is reassigned to null later, which would
        // stop the anonymous listeners below from capturing it.
        final Dialog dialogRef = dialog;

        layout.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtils.dismissDialog(dialogRef);
            }
        });

        final MaterialProgressBar scanningProgress = (MaterialProgressBar) layout.findViewById(R.id.scanning_progress);
        final View scanningProgressLabel = layout.findViewById(R.id.scanning_label);
        final View scanButton = layout.findViewById(R.id.rescan_button);

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Discovery restarts before the progress is shown, so the five-second indicator
                // covers the fresh scan.
                mediaHelper.restartDiscovery();
                startScanProgress(scanningProgress, scanningProgressLabel, scanButton);
            }
        });

        final DiscoveryManager discoveryManager = mediaHelper.getDiscoveryManager();

        // The automatic progress appears only on the first dialog of the process, and only when no
        // devices are known yet. Otherwise the rescan button is shown straight away.
        if (firstScan && discoveryManager.getAllDevices().isEmpty()) {
            firstScan = false;
            startScanProgress(scanningProgress, scanningProgressLabel, scanButton);
        } else {
            setScanProgressVisible(scanningProgress, scanningProgressLabel, scanButton, false);
        }
        final DeviceListAdapter.DeviceListListener deviceSelectedListener;

        final ScanListChangeListener scanListChangeListener = new ScanListChangeListener() {
            @Override
            public void onScanListChanged() {
                updateScanList(activity, layout);
            }
        };

        deviceSelectedListener = new DeviceListAdapter.DeviceListListener() {
            @Override
            public void onScanClicked() {
                //Show the configuration dialog
                showDialogOnDismiss(activity, scanListChangeListener);
            }

            @Override
            public void onTroubleshootClicked() {
                TroubleshootingDialogs.showStreamingDeviceTroubleshooter(activity, scanListChangeListener);
            }

            @Override
            public void onContactSupportClicked() {
                // A missing preference reads as -1, which is always older than a week ago, so the
                // troubleshooter opens.
                long lastUsedTroubleshooter = CastPreferences.getPrefs(
                        activity).getLong("connect_troubleshooter_use_time", -1);
                //use the troubleshooter once per week
                if (lastUsedTroubleshooter < (System.currentTimeMillis() - (7L * 24L * 60L * 60L * 1000L))) {
                    onTroubleshootClicked();
                } else {
                    showScanFailedDialog(activity);
                }
            }

            @Override
            public void onDeviceSelected(ConnectableDevice device) {
                // The caller is told about the device before the dialog closes, so the dismiss
                // listener runs after the selection has been handled.
                deviceSelectedListenerFromCaller.onDeviceSelected(device);
                DialogUtils.dismissDialog(dialogRef);
            }


        };

        final RecyclerView recycler = (RecyclerView) layout.findViewById(R.id.connect_dialog_device_list);

        // Each add or remove re-reads the manager's full device map instead of using the single
        // device passed in, so the list always mirrors the whole current set. Updates and failures
        // are ignored.
        DiscoveryManagerListener discoveryManagerListener = new DiscoveryManagerListener() {

            @Override
            public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
                Collection<ConnectableDevice> devicesUnfiltered = discoveryManager.getAllDevices().values();
                updateDeviceList(activity, recycler, devicesUnfiltered, deviceSelectedListener);
            }

            @Override
            public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {

            }

            @Override
            public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
                Collection<ConnectableDevice> devicesUnfiltered = discoveryManager.getAllDevices().values();
                updateDeviceList(activity, recycler, devicesUnfiltered, deviceSelectedListener);
            }

            @Override
            public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {

            }
        };
        discoveryManager.addListener(discoveryManagerListener);
        // The discovery listener lives exactly as long as the dialog. Dismissal removes it after
        // notifying the caller's listener, if there is one.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (dismissListener != null) {
                    dismissListener.onDismiss(dialogInterface);
                }
                discoveryManager.removeListener(discoveryManagerListener);
            }
        });

        // Fills the list with devices already discovered, since the listener only reports changes
        // that happen from now on.
        final Collection<ConnectableDevice> devicesUnfiltered = discoveryManager.getAllDevices().values();
        updateDeviceList(activity, recycler, devicesUnfiltered, deviceSelectedListener);

        updateScanList(activity, layout);

        layout.findViewById(R.id.change_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialogOnDismiss(activity, scanListChangeListener);
            }
        });
        if (UiUtils.isActivityAlive(activity)) {
            try {
                dialog.show();
                // The configuration dialog opens on its own over the connect dialog only if it has
                // never been shown and the session's max volume level is zero or less.
                if (!CastPreferences.getPrefs(activity).getBoolean("pref_cast_conf_shown", false)
                        && mediaHelper.getMaxVolumeLevel() <= 0) {
                    showDialogOnDismiss(activity, scanListChangeListener);
                }
            } catch (RuntimeException ex) {
                // A failure to show is logged and reported as a null return. The discovery
                // listener is removed here because dismiss never runs.
                Log.w(TAG, ex);
                discoveryManager.removeListener(discoveryManagerListener);
                dialog = null;
            }
        } else {
            // A dialog that is never shown never dismisses, so the listener must be removed here
            // to avoid leaking it.
            discoveryManager.removeListener(discoveryManagerListener);
            dialog = null;
        }
        return dialog;
    }

    /**
     * Opens a contact dialog that does not require an email address. Its body lists the enabled
     * protocols, or a fixed text when none are enabled.
     */
    protected static void showScanFailedDialog(Activity activity) {
        String scanningList = getEnabledProtocols();
        if (TextUtils.isEmpty(scanningList)) {
            scanningList = "No protocol enabled";
        }
        String body = buildScanningMessage(activity, scanningList);
        ContactUsDialog.ContactUsDialogBuilder builder = new ContactUsDialog.ContactUsDialogBuilder(
                activity, new ContactUsDialog.ContactUsListener() {
            @Override
            public void onSent() {

            }

            @Override
            public boolean requiresEmail() {
                return false;
            }
        }).setMessageRes(R.string.what_streaming_device_question_label)
                .setHintRes(R.string.what_is_your_streaming_device_input_hint).setSubjectPrefix("Scan failed for")
                .setEmailBody(body);
        builder.show();
    }

    private static String buildScanningMessage(Activity activity, String scanningList) {
        String emailInfo = "Scanning for: " + scanningList + "\r\n\r\n";
        return emailInfo;
    }

    /**
     * Opens the configuration dialog and reports a scan list change when it closes, whether it was
     * closed by the Done button or some other way.
     */
    private static void showDialogOnDismiss(@NonNull final Activity activity,
                                            @NonNull final ScanListChangeListener listener) {
        createConfigurationDialog(activity, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                listener.onScanListChanged();
            }
        });
    }

    /**
     * Shows the progress for a fixed 5 × 1000 = 5000 ms and then brings back the rescan button.
     * This timing does not depend on whether discovery has finished.
     */
    private static void startScanProgress(final MaterialProgressBar scanningProgress,
                                          final View scanningProgressLabel,
                                          final View scanButton) {
        setScanProgressVisible(scanningProgress, scanningProgressLabel, scanButton, true);
        scanningProgress.postDelayed(new Runnable() {
            @Override
            public void run() {
                setScanProgressVisible(scanningProgress, scanningProgressLabel, scanButton, false);
            }
        }, 5 * 1000);
    }

    /**
     * The rescan button is always in the opposite state to the progress bar and label, so only one
     * of them is visible at a time.
     */
    protected static void setScanProgressVisible(
            final MaterialProgressBar scanningProgress,
            final View scanningProgressLabel,
            final View scanButton,
            boolean visible) {
        if (visible) {
            scanningProgress.setVisibility(View.VISIBLE);
            scanningProgressLabel.setVisibility(View.VISIBLE);
            scanButton.setVisibility(View.GONE);
        } else {
            scanningProgress.setVisibility(View.GONE);
            scanningProgressLabel.setVisibility(View.GONE);
            scanButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With no enabled types, a placeholder string is shown in white. Otherwise the comma-joined
     * labels are shown in 54% black.
     */
    public static void updateScanList(@NonNull Activity activity,
                                      @NonNull View layout) {
        TextView scanList = (TextView) layout.findViewById(R.id.scanning_protocols);
        String enabledList = getEnabledProtocols();
        if (TextUtils.isEmpty(enabledList)) {
            enabledList = activity.getString(R.string.no_streaming_devices_enabled_on_connect_dialog);
            scanList.setTextColor(ContextCompat.getColor(activity, R.color.white));
        } else {
            scanList.setTextColor(ContextCompat.getColor(activity, R.color.black_54_percent));
        }
        scanList.setText(enabledList);
    }

    @NonNull
    private static String getEnabledProtocols() {
        List<DeviceType> enabledDevices = DeviceType.getEnabledTypes();
        String enabledList = "";
        for (DeviceType type : enabledDevices) {
            enabledList += type.getLabel() + ", ";
        }
        enabledList = enabledList.trim();
        if (enabledList.endsWith(",")) {
            enabledList = enabledList.substring(0, enabledList.length() - 1);
        }
        return enabledList;
    }

    /**
     * Filtering and sorting run on the calling thread. Only the adapter change is posted to the UI
     * thread, and it captures the finished list.
     */
    private static void updateDeviceList(final Activity activity, final RecyclerView recycler, Collection<ConnectableDevice> devicesUnfiltered,
                                         final DeviceListAdapter.DeviceListListener deviceSelectedListener) {
        Log.i(TAG, "Showing adapter unfiltered for " + devicesUnfiltered.size() + " : " + devicesUnfiltered);
        final List<ConnectableDevice> devices = new ArrayList<>();
        for (ConnectableDevice dev : devicesUnfiltered) {
            String tempServices = dev.getConnectedServiceNames();
            Log.w(TAG, "Connected services for " + dev.getFriendlyName() + " are " + tempServices);
            if (dev.hasCapabilities(capabilityFilter.capabilities)) {
                devices.add(dev);
            } else {
                Log.i(TAG, "Device filtered out " + dev.getFriendlyName());
            }
        }
        Log.i(TAG, "Showing adapter filtered for " + devices.size() + " : " + devices);

        // Sorts by connected service names, then by friendly name when those match. If either
        // value is null at a step, the pair compares as equal and keeps its relative order,
        // because Collections.sort is stable.
        Collections.sort(devices, new Comparator<ConnectableDevice>() {
            @Override
            public int compare(ConnectableDevice lhs, ConnectableDevice rhs) {
                String tLHS = lhs.getConnectedServiceNames();
                String tRHS = rhs.getConnectedServiceNames();
                if (tLHS != null && tRHS != null) {
                    int result = tLHS.compareTo(tRHS);
                    if (result == 0) {
                        String fLHS = lhs.getFriendlyName();
                        String fRHS = rhs.getFriendlyName();
                        if (fLHS != null && fRHS != null) {
                            return fLHS.compareTo(fRHS);
                        }
                    } else {
                        return result;
                    }
                }
                return 0;
            }
        });
        UiUtils.postToUiThread(new Runnable() {
            @Override
            public void run() {
                // The first call installs a new adapter. Later calls reuse it, which requires the
                // adapter to be a DeviceListAdapter.
                if (recycler.getAdapter() != null) {
                    ((DeviceListAdapter) recycler.getAdapter())
                            .updateDevices(devices);
                } else {
                    recycler.setAdapter(new DeviceListAdapter(activity,
                            devices, deviceSelectedListener));
                }
            }
        });
    }

    public interface DeviceSelectedListener {
        void onDeviceSelected(ConnectableDevice device);
    }

    @Nullable
    public static Dialog createConfigurationDialog(@NonNull final Activity activity,
                                                   final DialogInterface.OnDismissListener dismissListener) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);

        View layout = activity.getLayoutInflater().inflate(R.layout.connect_dialog_configuration, null);

        builder.customView(layout, false)
                .dismissListener(dismissListener)
                .positiveText(R.string.done_dialog_button)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                });

        final RecyclerView recycler = (RecyclerView) layout.findViewById(R.id.scan_configuration_device_list);
        setupDeviceTypeList(activity, recycler);

        MaterialDialog shownDialog = null;
        if (UiUtils.isActivityAlive(activity)) {
            try {
                shownDialog = builder.show();
                CastPreferences.setBooleanPref(activity,
                        "pref_cast_conf_shown", true);
            } catch (MaterialDialog.DialogException ex) {
                Log.w(TAG, ex);
            }
        }
        return shownDialog;
    }

    private static void setupDeviceTypeList(Activity activity, RecyclerView recycler) {
        // Lists every DeviceType, not only the enabled ones, so the user can switch each type on
        // or off.
        DeviceType[] devices = DeviceType.values();
        List<DeviceType> deviceList = Arrays.asList(devices);
        recycler.setAdapter(new DeviceConfigAdapter(activity, deviceList));
    }

}
