/*
 * RecyclerView adapter that lists device types with a checkbox each, so the user can enable or
 * disable them. bindItem fills a row from the DeviceType at that position. Tapping the row toggles
 * the checkbox, and the checkbox listener forwards a change to CastSessionManager only when it
 * differs from the device's current state. The device list is held by reference, so the adapter
 * and its caller see the same list.
 */
package com.garvelin.cast.util.connectsdkhelper.ui;

import com.garvelin.cast.util.connectsdkhelper.R;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager;
import com.garvelin.cast.util.connectsdkhelper.control.DeviceType;

import java.util.List;

public class DeviceConfigAdapter extends RecyclerView.Adapter {

    class ConfigViewHolder extends RecyclerView.ViewHolder {
        private final CheckBox selectedBox;
        private final ImageView imageView;
        private final TextView titleView;
        private final TextView descriptionView;

        public ConfigViewHolder(View itemView) {
            super(itemView);
            selectedBox = (CheckBox) itemView.findViewById(R.id.device_selected);
            imageView = (ImageView) itemView.findViewById(R.id.device_image);
            titleView = (TextView) itemView.findViewById(R.id.device_title);
            descriptionView = (TextView) itemView.findViewById(R.id.device_description);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicking anywhere on the row flips the box, which fires the checked-change
                    // listener below, so row taps and checkbox taps share one update path.
                    selectedBox.setChecked(!selectedBox.isChecked());
                }
            });
            selectedBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    int adapterPos = getAdapterPosition();
                    DeviceType device = devices.get(adapterPos);
                    // bindItem calls setChecked while binding, which also fires this listener;
                    // comparing with isEnabled keeps a rebind from re-sending the state the device
                    // already has.
                    if (device.isEnabled() != checked) {
                        // The host application must implement CastPlayerListener, or this cast
                        // throws ClassCastException.
                        CastSessionManager.getInstance((CastPlayerListener) activity.getApplication())
                                .setDeviceEnabled(device, checked);
                    }
                }
            });
        }
    }

    /**
     * Assigned straight from the constructor argument, not copied.
     */
    private final List<DeviceType> devices;
    private final Activity activity;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The holder always comes from createItemHolder, so the cast to ConfigViewHolder holds.
        bindItem((ConfigViewHolder) viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createItemHolder(viewGroup, i);
    }

    public DeviceConfigAdapter(Activity hostActivity, List<DeviceType> deviceList) {
        devices = deviceList;
        activity = hostActivity;
    }

    public ConfigViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View v = activity.getLayoutInflater().inflate(R.layout.connect_dialog_configuration_item, parent, false);
        return new ConfigViewHolder(v);
    }

    public void bindItem(ConfigViewHolder holder, int position) {
        DeviceType currentDevice = devices.get(position);
        holder.titleView.setText(currentDevice.getLabel());
        holder.descriptionView.setText(currentDevice.getDescription());
        // The listener fires here too, but the check in onCheckedChanged makes it a no-op because
        // the box now matches isEnabled.
        holder.selectedBox.setChecked(currentDevice.isEnabled());
        holder.imageView.setImageResource(currentDevice.getImageRes());
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }
}
