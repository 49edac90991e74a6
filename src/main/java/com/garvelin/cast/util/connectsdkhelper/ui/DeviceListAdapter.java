/*
 * RecyclerView adapter for the device picker: discovered ConnectableDevice rows followed by one
 * troubleshooting footer, or a device-missing row plus the footer when the list is empty. View
 * types 0, 1 and 2 choose the layout and holder, and getItemCount and getItemViewType must agree
 * on that row layout. Device taps and the footer's scan, troubleshoot and contact-support taps go
 * to the DeviceListListener. The footer also toggles Wi-Fi through WifiManager. updateDevices
 * replaces the adapter's own copy of the list and redraws every row.
 */
package com.garvelin.cast.util.connectsdkhelper.ui;

import com.garvelin.cast.util.connectsdkhelper.R;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DIALService;
import com.connectsdk.service.DeviceService;
import com.garvelin.android.utils.AppLogger;

import java.util.ArrayList;
import java.util.List;

class DeviceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Adds the three footer actions to the device-selection callback.
         */
        protected interface DeviceListListener extends ConnectDialogs.DeviceSelectedListener {
            void onScanClicked();
            void onTroubleshootClicked();
            void onContactSupportClicked();
        }

        private final List<ConnectableDevice> devices;
        private final Activity activity;
        private final DeviceListListener listener;
        private final WifiManager wifiManager;

        private static final String TAG = DeviceListAdapter.class.getSimpleName();

        public DeviceListAdapter(@NonNull Activity parentActivity, @NonNull List<ConnectableDevice> initialDevices,
                                 @NonNull DeviceListListener deviceSelectedListener) {
            // The list is copied, so later changes to the caller's list only show up through
            // updateDevices.
            devices = new ArrayList<>(initialDevices);
            activity = parentActivity;
            listener = deviceSelectedListener;
            wifiManager = (WifiManager) parentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }

        public void updateDevices(List<ConnectableDevice> newDevices) {
            devices.clear();
            devices.addAll(newDevices);
            // A full refresh is needed because both the row count and the view types can change,
            // for example when the list goes from empty to non-empty.
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            LayoutInflater inflater = activity.getLayoutInflater();
            // Type 0 is the device-missing row, 1 the troubleshooting footer, and 2 a device row.
            switch (viewType) {
                case 0: {
                    View v = inflater.inflate(R.layout.connect_dialog_device_missing_list_item, parent, false);
                    holder = new EmptyViewHolder(v);
                    break;
                }
                case 1: {
                    View v = inflater.inflate(R.layout.connect_dialog_troubleshooting_list_item, parent, false);
                    holder = new TroubleshootViewHolder(v);
                    break;
                }
                case 2: {
                    View v = inflater.inflate(R.layout.connect_dialog_device_item, parent, false);
                    holder = new DeviceViewHolder(v);
                    break;
                }
                default: {
                    // For an unknown type the error is reported and null is returned.
                    AppLogger.reportException(new Exception("Got unknown type " + viewType));
                    break;
                }
            }
            return holder;

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only device rows need binding; the other two rows are static or wired in their
            // constructors. Device rows come first, so position is also the index into devices.
            switch (getItemViewType(position)) {
                case 2: {
                    ConnectableDevice device = devices.get(position);
                    DeviceViewHolder deviceHolder = ((DeviceViewHolder) holder);
                    deviceHolder.nameView.setText(device.getFriendlyName());
                    String descText;
                    // With no services the model name is shown. Otherwise non-DIAL service names
                    // are joined with commas, and if every service was DIAL, descText stays null
                    // and falls back to the model name.
                    if (device.getServices().isEmpty()) {
                        descText = device.getModelName();
                    } else {
                        descText = null;
                        // DIAL services are left out of the listed service names
                        for (DeviceService serv : device.getServices()) {
                            if (serv instanceof DIALService) {
                                Log.i(TAG, "Skipping dial " + serv);
                                continue;
                            }
                            // The first kept name starts from an empty string and later ones are
                            // prefixed with ", ", so services [DIAL, X, Y] give "X, Y".
                            if (descText != null) {
                                descText += ", ";
                            } else {
                                descText = "";
                            }
                            descText += serv.getServiceName();
                        }
                        if (descText == null) {
                            descText = device.getModelName();
                        }
                    }
                    // The IP is always appended, giving for example "X, Y (<ip>)".
                    descText += " (" + device.getIpAddress() + ")";
                    deviceHolder.typeView.setText(descText);
                    break;
                }
            }
        }

        @Override
        public int getItemCount() {
            int pluralToShow = devices.size();
            // An empty list still shows two rows (missing row and footer); with 3 devices there
            // are 4 rows.
            return devices.isEmpty() ? 2 : pluralToShow + 1;
        }

        @Override
        public int getItemViewType(int position) {
            int pluralToShow = devices.size();
            // Empty list: position 0 gives type 0 and position 1 gives type 1. With 3 devices,
            // positions 0–2 give type 2 and position 3 gives type 1.
            return devices.isEmpty() ? position : position < pluralToShow ? 2 : 1;
        }

        private class EmptyViewHolder extends RecyclerView.ViewHolder {
            public EmptyViewHolder(View inf) {
                super(inf);
            }
        }

        /**
         * Extending DeviceViewHolder means the footer also gets the device click listener, but its
         * position equals devices.size(), so that listener's range check ignores footer taps.
         */
        private class TroubleshootViewHolder extends DeviceViewHolder {
            public TroubleshootViewHolder(View inf) {
                super(inf);
                final TextView toggleWifi = (TextView) inf.findViewById(R.id.toggle_wifi);
                // The label reflects the Wi-Fi state at the moment the holder is created.
                updateWifiToggle(toggleWifi);
                toggleWifi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // If Wi-Fi is off, it is turned on and the label is rechecked after 500 ms
                        // to give the state time to change. If it is on, Wi-Fi is restarted: off
                        // now, on again 1000 ms later. The label is left as is because Wi-Fi ends
                        // up enabled.
                        if (!wifiManager.isWifiEnabled()) {
                            wifiManager.setWifiEnabled(true);
                            toggleWifi.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    updateWifiToggle(toggleWifi);
                                }
                            }, 500);
                        } else {
                            wifiManager.setWifiEnabled(false);
                            //Give wifi a bit to turn off before turning on
                            toggleWifi.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    wifiManager.setWifiEnabled(true);
                                }
                            }, 1000);
                        }
                    }
                });
                View scanList = inf.findViewById(R.id.device_list_scan_list);
                scanList.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onScanClicked();
                    }
                });
                View troubleShoot = inf.findViewById(R.id.device_list_troubleshooter);
                troubleShoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onTroubleshootClicked();
                    }
                });
                View contactSupport = inf.findViewById(R.id.device_list_contact_support);
                contactSupport.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onContactSupportClicked();
                    }
                });
            }

            /**
             * Shows the toggle label while Wi-Fi is on and the turn-on label while it is off.
             */
            protected void updateWifiToggle(TextView toggleWifi) {
                if (wifiManager.isWifiEnabled()) {
                    toggleWifi.setText(R.string.device_list_toggle_wifi);
                } else {
                    toggleWifi.setText(R.string.device_list_turn_on_wifi);
                }
            }
        }

        private class DeviceViewHolder extends RecyclerView.ViewHolder {
            private final TextView nameView;
            private final TextView typeView;

            public DeviceViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.device_name);
                typeView = (TextView) itemView.findViewById(R.id.device_type);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition can be -1 for a row being removed, and the footer's
                        // position is past the last device; the range check drops both cases.
                        int pos = getAdapterPosition();
                        if (pos >= 0 && pos < devices.size()) {
                            listener.onDeviceSelected(devices.get(pos));
                        }
                    }
                });
            }
        }
    }
