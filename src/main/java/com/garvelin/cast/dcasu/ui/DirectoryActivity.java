package com.garvelin.cast.dcasu.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.garvelin.android.utils.AppConfig;
import com.garvelin.android.utils.UiUtils;
import com.garvelin.android.utils.widgets.CheckableImageButton;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.playback.AppSettings2;
import com.garvelin.cast.dcasu.playback.PlaybackManager;
import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager;
import com.garvelin.cast.util.connectsdkhelper.control.MediaEventListener;
import com.garvelin.cast.util.connectsdkhelper.control.subtitle.SubtitleManager;
import com.garvelin.cast.util.connectsdkhelper.ui.MiniController;

public class DirectoryActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = DirectoryActivity.class.getName();
    LoadingIndicator listController = null;

    private CheckableImageButton castIcon;
    private MiniController miniController;

    private MediaEventListener playbackListener = new PlaybackListener();
    /**
     * This field initializer runs after BaseActivity's fields are set, so it holds the same helper
     * that getConnectHelper() returns.
     */
    private CastSessionManager connectHelper2 = getConnectHelper();
    private View sharedToolbarButtons;

    private class PlaybackListener implements MediaEventListener {

        @Override
        public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
            connectHelper2.handlePairingRequired(DirectoryActivity.this, device, pairingType);
        }

        @Override
        public void onSessionEnded() {

        }


        @Override
        public void onMediaInfoChanged(MediaInfo mediaInfo) {
            refreshCastState();
        }

        @Override
        public void onMediaEvent(MediaInfo currentMediaUrl, long duration,
                                 long oldSeekPositionTimeMilliSeconds,
                                 int retriesLeft, Object error, int errorCode) {
            PlaybackManager.getInstance().onPlaybackError(
                    DirectoryActivity.this, currentMediaUrl,
                    duration, oldSeekPositionTimeMilliSeconds,
                    retriesLeft, error, errorCode);
        }

        @Override
        public void onDeviceConnectAttempt(ConnectableDevice device, CastSessionManager.PlaybackPayload onSuccessPayload) {
            refreshCastState();
        }

        @Override
        public void onDeviceConnected(ConnectableDevice device) {
            PlaybackManager.getInstance().hideLoadingDialogLater();
        }

        @Override
        public void onPositionChanged(Long newPosition) {

        }

        @Override
        public void onPlayStateChanged(MediaControl.PlayStateStatus playState) {
            //Nothing to do
        }

        @Override
        public void onSessionStopped() {
            //Nothing to do
        }

        @Override
        public void onPlaybackFinished() {
            //Nothing to do
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate() has already inflated getLayoutId(), so these views can be found now.
        sharedToolbarButtons = findViewById(R.id.shared_toolbar_buttons);
        listController = new LoadingIndicator(this);
        listController.findViews();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        sortButton = (ImageView) findViewById(R.id.sort_button);

        sortButton.setOnClickListener(this);

        // After recreation, FragmentManager restores the fragment itself. Adding it again would
        // stack a second copy in the container.
        if (savedInstanceState == null) {
            DirectoryFragment fragment = new DirectoryFragment();
            FragmentTransaction frags = getFragmentManager().beginTransaction().add(R.id.container, fragment);
            frags.commit();
        }
        // Covers the launching intent. Later intents arrive through onNewIntent.
        handleIntent(getIntent());
        AppConfig.requestPermissionsIfNeeded(this);
    }

    @Override
    protected void refreshContent() {
        DirectoryFragment directoryFragment = getDirectoryFragment();
        if (directoryFragment != null) directoryFragment.loadAds();
    }

    @Override
    protected int getToolbarId() {
        return R.id.toolbar;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.directory_activity;
    }




    /**
     * The grant result is passed to SettingsFragment only while it is the fragment in the
     * container.
     */
    @Override
    @RequiresApi(api = 23)
    public void onRequestPermissionsResult(
            final int requestCode, final String[] permissions,
            final int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppConfig.PermissionCallback permissionRequest = new AppConfig.PermissionCallback() {

            @Override
            public void onStorageGranted(boolean permissionGranted) {
                if (SubtitleManager.getInstance().isDialogShowing()) {
                    SubtitleManager.getInstance().resumePendingAction(DirectoryActivity.this);
                }
            }

            @Override
            protected void onPhoneStateGranted(boolean permissionGranted) {
                super.onPhoneStateGranted(permissionGranted);

                SettingsFragment fragment = getListFragment();
                if (fragment != null) {
                    fragment.restoreCallPreferences(permissionGranted);
                }
            }
        };

        AppConfig.handlePermissionResult(this, permissionRequest, requestCode,
                permissions, grantResults);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Search intents only filter the visible directory, and are dropped if no
        // DirectoryFragment is shown. Every other intent goes to the application.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String searchTerm = intent.getStringExtra(SearchManager.QUERY);
            DirectoryFragment df = getDirectoryFragment();
            if (df != null)
                df.filterEntries(searchTerm);
        } else {
            getDCastApplication().handleIntent(intent, this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Views are looked up again on each resume. onPause passes these same references, so the
        // two calls must stay paired.
        castIcon = (CheckableImageButton) findViewById(R.id.cast_icon);
        miniController = (MiniController) findViewById(R.id.mini_controller);
        connectHelper2.onActivityResumed(this, castIcon, playbackListener, miniController);
        PlaybackManager.getInstance().hideLoadingDialogLater();
    }

    @Override
    protected void onPause() {
        super.onPause();
        connectHelper2.onActivityPaused(this, castIcon, playbackListener, miniController);
        PlaybackManager.getInstance().hideLoadingDialogLater();
    }

    /**
     * Back handling runs in this order: pop the fragment back stack, then move up a directory,
     * then the default back, which finishes the activity.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getFragmentManager();
        if (!fragmentManager.popBackStackImmediate()) {
            if (!handleBackPressed()) {
                super.onBackPressed();
            }
        }
    }

    private boolean handleBackPressed() {
        DirectoryFragment df = getDirectoryFragment();
        if (df != null && df.canGoUp()) {
            df.goToParentDirectory();
            return true;
        } else {
            // The saved selection is cleared only when back will leave the activity.
            AppSettings2.clearSavedSelection(this);
        }
        return false;
    }

    @Override
    public void finish() {
        super.finish();
        // finish() always clears the saved selection, whatever path leads here.
        AppSettings2.clearSavedSelection(this);
    }


    private ImageView sortButton = null;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sort_button:
                showSortDialog();
                break;
            default:
                Log.w(TAG, "Unknown click id " + v);
                break;
        }
    }

    private void showSortDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.sort_dialog, null, false);
        final AppCompatRadioButton unsorted = (AppCompatRadioButton) view.findViewById(R.id.unsorted);
        final AppCompatRadioButton sortBySize = (AppCompatRadioButton) view.findViewById(R.id.sort_by_size);
        final AppCompatRadioButton sortByName = (AppCompatRadioButton) view.findViewById(R.id.sort_by_name);
        final AppCompatRadioButton sortAscending = (AppCompatRadioButton) view.findViewById(R.id.sort_ascending);
        final AppCompatRadioButton sortDescending = (AppCompatRadioButton) view.findViewById(R.id.sort_descending);
        final RadioGroup sortBy = (RadioGroup) view.findViewById(R.id.sort_by);
        final RadioGroup sortOrder = (RadioGroup) view.findViewById(R.id.sort_order);
        SharedPreferences appSettings = AppSettings2.getPrefs(this);

        // The sort preference has three states. A missing "pref.sort.by.name" key means unsorted,
        // so the default of true is read only when the key exists.
        boolean noSortingSetting = !appSettings.contains("pref.sort.by.name");
        boolean sortByNameSetting = appSettings.getBoolean("pref.sort.by.name", true);
        final boolean sortAscendingSetting = appSettings.getBoolean("pref.sort.order.ascending", true);
        if (noSortingSetting) {
            unsorted.setChecked(true);
        } else if (sortByNameSetting) {
            sortByName.setChecked(true);
        } else {
            sortBySize.setChecked(true);
        }
        // When unsorted, neither order button is checked, and the order group is disabled below.
        if (noSortingSetting) {
            //Don't check anything
        } else if (sortAscendingSetting) {
            sortAscending.setChecked(true);
        } else {
            sortDescending.setChecked(true);
        }
        updateSortOrderEnabled(unsorted, sortOrder);
        // Checking "unsorted" disables the order buttons. Picking a sort field enables them again.
        sortBy.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateSortOrderEnabled(unsorted, sortOrder);
            }
        });
        AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(this);
        builder.setTitle(R.string.sort_dialog_title).setPositiveButton(R.string.ok_dialog_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                boolean savedUnsorted = unsorted.isChecked();
                // Holds true when the by-name button is checked, and that is what goes into
                // "pref.sort.by.name".
                boolean savedSortBySize = sortByName.isChecked();
                boolean savedSortAscending = sortAscending.isChecked()
                        || (!sortDescending.isChecked() && sortAscendingSetting);
                // Choosing unsorted removes only the by-name key. The stored order stays for the
                // next time a sort is chosen.
                if (savedUnsorted) {
                    AppSettings2.remove(DirectoryActivity.this, "pref.sort.by.name");
                } else {
                    AppSettings2.putBoolean(DirectoryActivity.this,
                            "pref.sort.by.name", savedSortBySize);
                    AppSettings2.putBoolean(DirectoryActivity.this,
                            "pref.sort.order.ascending", savedSortAscending);
                }
                DirectoryFragment fragment = getDirectoryFragment();
                // The list is re-sorted at once from the preferences just written.
                if (fragment != null) fragment.restoreEntries();
            }
        }).setNegativeButton(R.string.cancel_dialog_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setView(view);
        builder.show();
    }

    /**
     * All order buttons are enabled or disabled together through the group's children.
     */
    private void updateSortOrderEnabled(AppCompatRadioButton unsorted, RadioGroup sortOrder) {
        boolean noSorting = unsorted.isChecked();
        if (noSorting) {
            UiUtils.setChildrenEnabled(false, sortOrder);
        } else {
            UiUtils.setChildrenEnabled(true, sortOrder);
        }
    }

    /**
     * Returns null when the container is empty or holds another fragment type, so every caller
     * checks for null.
     */
    private DirectoryFragment getDirectoryFragment() {
        Fragment fragment  = getCurrentFragment();
        if (fragment instanceof DirectoryFragment) {
            fragment = (DirectoryFragment) fragment;
        } else {
            fragment = null;
        }
        return (DirectoryFragment) fragment;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    public void setListClickListener(View.OnClickListener listener) {
        listController.setRefreshClickListener(listener);
    }

    /**
     * Same picker call as the base version, through the instance held here.
     */
    @Override
    public void connectToDevice(CastSessionManager.PlaybackPayload devicePickerOnConnectPayload) {
        connectHelper2.showDevicePicker(this, true, devicePickerOnConnectPayload);
    }

    /**
     * Returns null unless the container currently holds a SettingsFragment.
     */
    private SettingsFragment getListFragment() {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof SettingsFragment) {
            fragment = (SettingsFragment) fragment;
        } else {
            fragment = null;
        }
        return (SettingsFragment) fragment;
    }

    private Fragment getCurrentFragment() {
        return getFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * The connect helper sees key events first. Events it consumes never reach the default
     * dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        if (connectHelper2.handleKeyEvent(ev))
            return true;
        return super.dispatchKeyEvent(ev);
    }


    private void refreshCastState() {
        DirectoryFragment directoryFragment = getDirectoryFragment();
        PlaybackManager.getInstance().hideLoadingDialogLater();
        // With no DirectoryFragment shown, null transition extras are passed.
        connectHelper2.startPlayingActivityIfNeeded(this, directoryFragment == null ? null : directoryFragment.getTransitionExtras());
    }

    /**
     * This skips both the fragment pop and the move up a directory, and goes straight to the
     * default back.
     */
    public void backPressedQuietly() {
        AppSettings2.clearSavedSelection(this);
        try {
            super.onBackPressed();
        } catch (IllegalStateException ex) {
            Log.w(TAG, ex);
        }
    }

    public void pauseBrowsing() {
        listController.showProgress();
    }

    public void resumeBrowsing() {
        listController.hideProgress();
    }
}
