/*
 * Shows a dialog of release notes, read from a resource array of per-version string arrays, either
 * once after the installed version changes (show) or on demand (forceShow). The constructor reads
 * the installed version name. shouldShow compares it with the version stored in default shared
 * preferences and stores the new one before deciding. buildDialog inflates the layout, flattens
 * the resources into version headers each followed by its feature lines through getChangeLogItems,
 * and hands them to a RecyclerView adapter with two view types. Both entry points return the
 * dialog, or null when nothing is shown or building fails.
 */
package com.garvelin.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garvelin.android.utils.widgets.RecyclerViewLinearLayout;

import java.util.ArrayList;
import java.util.List;

public class ChangeLogDialog {
    private static final String TAG = ChangeLogDialog.class.getName();

    /**
     * Returns null when no version was stored before, when the version is unchanged, or when the
     * version name could not be read.
     */
    public static Dialog show(Context activity) {
        return new ChangeLogDialog(activity).shouldShow();
    }

    /**
     * Skips the version check and leaves the stored version untouched.
     */
    public static Dialog forceShow(Context activity) {
        return new ChangeLogDialog(activity).buildDialog();
    }

    private ChangeLogDialog(Context context) {
        this.context = context;
        try {
            // If the package lookup fails, versionName stays null, so hasVersionName is false and
            // show never displays anything.
            versionName = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "could not get version name from manifest!");
            e.printStackTrace();
        }
    }

    private String versionName = null;


    private final Context context;

    private Dialog shouldShow() {
        if (hasVersionName()) {
            String savedVersion = getLastVersion();
            // The current version is saved before the comparison, so the dialog appears once per
            // version change. With "1.2" stored and "1.3" installed, "1.3" is written and the
            // dialog is built; the next call finds both equal and returns null. A null saved value
            // also returns null but still records the version.
            saveLastVersion();
            if (savedVersion == null || versionName.equals(savedVersion))
                return null;
            else
                return buildDialog();
        }
        return null;
    }

    private Dialog buildDialog() {
        Dialog changeLogDialog = null;
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            final View mainView = inflater.inflate(R.layout.change_log, null);
            MaterialDialog.Builder builder = new MaterialDialog.Builder(context).customView(mainView,
                    false).canceledOnTouchOutside(true).positiveText(R.string.close_dialog_button).onPositive(new MaterialDialog.SingleButtonCallback() {

                @Override
                public void onClick(@NonNull MaterialDialog dialog,
                                    @NonNull DialogAction which) {
                    dialog.dismiss();
                }
            }).negativeText(R.string.rate_us_dialog_button).onNegative(new MaterialDialog.SingleButtonCallback() {

                @Override
                public void onClick(@NonNull MaterialDialog dialog,
                                    @NonNull DialogAction which) {
                    // The rate button goes through Feedback.sendLogs, which opens the store page
                    // for this app's package.
                    Feedback.sendLogs(context);
                    dialog.dismiss();
                }
            }).title(R.string.change_log_title);
            builder.showListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // Runs on each show and resets the scroll view to the top of the notes.
                    NestedScrollView nestedScrollView = (NestedScrollView) mainView
                            .findViewById(R.id.change_log_scroll);
                    nestedScrollView.scrollTo(0, 0);
                }
            });

            changeLogDialog = builder.build();
            // builder.build() returns a MaterialDialog, so this cast holds; the negative button is
            // styled before the dialog is shown.
            DialogUtils.styleNegativeButton((MaterialDialog) changeLogDialog);


            RecyclerView list = (RecyclerView) mainView
                    .findViewById(R.id.change_log_list);
            list.setLayoutManager(new RecyclerViewLinearLayout(context));

            List<ChangeLogItem> versionAndFeatures = getChangeLogItems();
            ChangeLogAdapter listAdapter = new ChangeLogAdapter(context,
                    versionAndFeatures);
            list.setAdapter(listAdapter);
            // The dialog is only shown for an Activity context that UiUtils.isActivityAlive
            // accepts; for any other context it is still built and returned, unshown.
            if (context instanceof Activity && UiUtils.isActivityAlive(((Activity) context))) {
                changeLogDialog.show();
            }
        } catch (Throwable ex) {
            Log.w(TAG, "Error showing changes dialog", ex);
            changeLogDialog = null;
        }
        return changeLogDialog;
    }

    /**
     * Holds the flat list from getChangeLogItems; view type 0 is a version header and 1 a feature
     * line.
     */
    private class ChangeLogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<ChangeLogItem> items;
        private final Context context;

        public ChangeLogAdapter(Context context, List<ChangeLogItem> versionsAndFeatures) {
            this.items = versionsAndFeatures;
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            if (viewType == 0) {
                LayoutInflater inflater = LayoutInflater.from(context);
                View text = inflater.inflate(
                        R.layout.change_log_version_item, null);
                holder = new VersionHolder(text);
            } else {
                LayoutInflater inflater = LayoutInflater.from(context);
                View text = inflater.inflate(
                        R.layout.change_log_feature_item, null);
                holder = new FeatureHolder(text);
            }
            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            // Must agree with onCreateViewHolder and onBindViewHolder: a VersionItem maps to 0 and
            // the VersionHolder layout, every other item to 1 and FeatureHolder.
            return items.get(position) instanceof VersionItem ? 0 : 1;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ChangeLogItem item = items.get(position);
            // Dispatches on the holder class rather than the item, relying on getItemViewType
            // having paired them.
            if (holder instanceof FeatureHolder) {
                FeatureHolder featureHolder = (FeatureHolder) holder;
                featureHolder.textView.setText(item.getText());
            } else {
                VersionHolder versionHolder = (VersionHolder) holder;
                versionHolder.titleView.setText(item.getText());
            }
        }

        public class VersionHolder extends RecyclerView.ViewHolder {
            private final TextView titleView;

            public VersionHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.version_text);
            }
        }

        public class FeatureHolder extends RecyclerView.ViewHolder {
            private final TextView textView;

            public FeatureHolder(View itemView) {
                super(itemView);
                textView = (TextView) itemView.findViewById(R.id.feature_text);
            }
        }
    }

    @NonNull
    private List<ChangeLogItem> getChangeLogItems() {
        List<ChangeLogItem> versionAndFeatures = new ArrayList<>();
        Resources res = context.getResources();
        TypedArray versionsArray = res.obtainTypedArray(R.array.change_log);
        int n = versionsArray.length();
        for (int i = 0; i < n; i++) {
            int id = versionsArray.getResourceId(i, 0);
            if (id > 0) {
                // The first underscore becomes a space and all later ones become dots, so an entry
                // named v_1_2_3 yields "v 1.2.3".
                String versionNumber = res.getResourceEntryName(id).replaceFirst("_", " ").replace("_", ".");
                VersionItem version = new VersionItem(versionNumber);
                versionAndFeatures.add(version);
                String[] featuresArray = res.getStringArray(id);
                for (String feature : featuresArray) {
                    FeatureItem featureItem = new FeatureItem(feature, version);
                    versionAndFeatures.add(featureItem);
                }
            } else {
                // getResourceId returns the default 0 when an entry is not a resource reference;
                // such entries are reported and skipped instead of aborting the list.
                AppLogger.reportException(new Exception("ID " + id + " didn't " +
                        "work on change log"));
            }
        }
        // A TypedArray must be recycled after use; every id has been read by this point.
        versionsArray.recycle();
        return versionAndFeatures;
    }

    private boolean hasVersionName() {
        return !TextUtils.isEmpty(versionName);
    }

    /**
     * Returns null when nothing has been saved yet under the key that saveLastVersion writes.
     */
    private String getLastVersion() {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        return prefs.getString("changes.dialog.lastversion", null);
    }

    private void saveLastVersion() {
        if (hasVersionName()) {
            final SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("changes.dialog.lastversion", versionName);
            // commit writes synchronously, so the new version is persisted before shouldShow
            // returns.
            editor.commit();
        }
    }

    private interface ChangeLogItem {
        String getText();
    }

    private class VersionItem implements ChangeLogItem {
        private String versionNumber;

        public VersionItem(String version) {
            this.versionNumber = version;
        }

        @Override
        public String getText() {
            return versionNumber;
        }
    }

    private class FeatureItem implements ChangeLogItem {
        private String text;
        @SuppressWarnings("unused")
        private VersionItem version;

        public FeatureItem(String feature, VersionItem version) {
            this.text = feature;
            this.version = version;
        }

        @Override
        public String getText() {
            return text;
        }
    }
}
