/*
 * Main screen, listing discovered servers inside the nav-drawer shell. If the static exiting flag
 * is set, onCreate kills the app. Otherwise it shows the change log, handles the launch intent,
 * binds the loading indicator, takes the saved server id out of preferences and adds a
 * ServerListFragment to the container. onResume and onPause hand the cast views and the inner
 * DeviceControlListener to the shared CastSessionManager. When servers are discovered, the saved
 * server's directory is reopened once, unless an intent was handled or the change log is still
 * open.
 */
package com.garvelin.cast.dcasu.ui;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.garvelin.android.utils.AppConfig;
import com.garvelin.android.utils.ChangeLogDialog;
import com.garvelin.android.utils.widgets.CheckableImageButton;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.playback.AppSettings2;
import com.garvelin.cast.dcasu.playback.PlaybackManager;
import com.garvelin.cast.dcasu.server.Server2;
import com.garvelin.cast.dcasu.ui.dialogs.ServerDialogs;
import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager;
import com.garvelin.cast.util.connectsdkhelper.control.MediaEventListener;
import com.garvelin.cast.util.connectsdkhelper.control.subtitle.SubtitleManager;
import com.garvelin.cast.util.connectsdkhelper.ui.MiniController;

import java.util.List;

public class ServerListActivity extends NavDrawerActivity implements ServerListFragment.ServerListListener {

    private static final String TAG = ServerListActivity.class.getName();
    //Set when the app is exiting
    public static boolean exiting = false;
    /**
     * Server id read from preferences in onCreate. It is cleared once its directory is opened, so
     * the reopen happens at most once.
     */
    private String savedServerId;
    private CastSessionManager castControl;
    /**
     * Change log dialog while it is shown. It is null when none was shown or after dismissal, and
     * onServersDiscovered waits for null before reopening a server.
     */
    private Dialog dialog;
    private MiniController miniController;
    LoadingIndicator loadingIndicator = null;
    private CheckableImageButton castIcon;
    private MediaEventListener controlListener = new DeviceControlListener();
    private View toolbarButtons;
    /**
     * True when the application handled the launch intent or the latest new intent; while true,
     * the saved-server reopen is skipped.
     */
    private boolean intentHandled = false;

    public ServerListActivity() {
        // Set in the constructor, before onCreate, so castControl is already available to every
        // lifecycle callback.
        castControl = getConnectHelper();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w(TAG, "onCreate ServerListActivity");
        // When exiting is set, the rest of onCreate is skipped, so loadingIndicator,
        // toolbarButtons and the fragment are never set up.
        if (exiting) {
            Log.w(TAG, "Going to exit");
            getDCastApplication().killApp();
        } else {
            dialog = ChangeLogDialog.show(this);
            if (dialog != null) {
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Clears the reference so a server discovered after dismissal can be
                        // reopened.
                        ServerListActivity.this.dialog = null;
                    }
                });
            }
            intentHandled = getDCastApplication().handleIntent(getIntent(), this);
            loadingIndicator = new LoadingIndicator(this);
            loadingIndicator.findViews();
            savedServerId = AppSettings2.getPrefs(this).getString("saved.server.id", null);
            // Read and then removed, so the saved id applies to this launch only; a later onCreate
            // finds null unless the id is saved again.
            AppSettings2.remove(this, "saved.server.id");
            toolbarButtons = findViewById(R.id.shared_toolbar_buttons);

            // On recreation the fragment manager restores the existing fragment, so adding one
            // only on first creation keeps a single fragment in the container.
            if (savedInstanceState == null) {
                ServerListFragment fragment = new ServerListFragment();
                FragmentTransaction frags = getFragmentManager().beginTransaction().add(R.
                        id.container, fragment);
                frags.commit();
            }
            AppConfig.onActivityCreated(this);
        }
    }

    @Override
    protected void refreshContent() {
        // showRateUsDialog yields the container's ServerListFragment or null, so ads load only
        // while that fragment is shown.
        ServerListFragment serverListFragment = showRateUsDialog();
        if (serverListFragment != null){
            serverListFragment.loadAds();
        }
    }

    @Override
    protected int getToolbarId() {
        return R.id.toolbar;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.server_list_activity;
    }

    @RequiresApi(api = 23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A storage grant first resumes a subtitle dialog that is waiting on it; only when none is
        // showing does the server list refresh.
        AppConfig.PermissionCallback callback = new AppConfig.PermissionCallback() {
            @Override
            public void onStorageGranted(boolean amazon) {
                //Check if we have to resume showing subtitle
                if (SubtitleManager.getInstance().isDialogShowing()) {
                    SubtitleManager.getInstance().resumePendingAction(ServerListActivity.this);
                } else {
                    ServerListFragment serverListFragment = showRateUsDialog();
                    if (serverListFragment != null){
                        serverListFragment.onRefresh();
                    }
                }
            }

            @Override
            protected void onPhoneStateGranted(boolean amazon) {
                // markRateUsUsed returns null while the container holds a ServerListFragment, and
                // in that case the call preferences are not restored.
                SettingsFragment serverListFragment = markRateUsUsed();
                if (serverListFragment != null) {
                    serverListFragment.restoreCallPreferences(amazon);
                }
            }

            @Override
            public void onFolderGranted(boolean amazon) {
                ServerDialogs.onPermissionGranted(amazon, ServerListActivity.this);
            }
        };
        // Routes the result to the callback branch that matches the request code and the granted
        // permissions.
        AppConfig.handlePermissionResult(this, callback, requestCode, permissions, grantResults);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected int getDrawerLayoutId() {
        return R.id.drawer_layout;
    }

    @Override
    protected int getNavItemsContainerId() {
        return R.id.nav_drawer_items;
    }

    @Override
    protected int getNavMenuItemId() {
        return R.id.nav_servers;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.server_list_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ServerListFragment serverListFragment = showRateUsDialog();
        MenuItem item = menu.findItem(R.id.show_hidden);
        // Mapping, traced: servers not hidden gives show_hidden_servers; servers hidden, or no
        // ServerListFragment, gives hide_hidden_servers.
        item.setTitle(serverListFragment != null &&
                !serverListFragment.isHideServers() ? R.string.show_hidden_servers : R.string.hide_hidden_servers);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean superRet = true;
        switch (item.getItemId()) {
            case R.id.show_hidden:
                ServerListFragment serverListFragment = showRateUsDialog();
                if (serverListFragment != null) {
                    serverListFragment.toggleHideServers();
                }
                // Forces onPrepareOptionsMenu to run again, so the title follows the toggled
                // state.
                invalidateOptionsMenu();
                break;
            default:
                superRet = super.onOptionsItemSelected(item);
        }

        return superRet;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Overwrites the flag, so a new intent that is not handled turns the saved-server reopen
        // back on if the id is still pending.
        intentHandled = getDCastApplication().handleIntent(intent, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Exit when the app is exiting or the intent asks to close on start
        if (ServerListActivity.exiting || (getIntent() != null
                && getIntent().getBooleanExtra("close_on_start", false))) {
            // closeDrawer kills the application and finishes this activity.
            closeDrawer();
        }
        //Hide loading dialog
        PlaybackManager.getInstance().hideLoadingDialogLater();

        //Bind toolbar buttons
        castIcon = (CheckableImageButton) findViewById(R.id.cast_icon);
        // Views are looked up again on every resume, and onPause passes these same references
        // back.
        miniController = (MiniController) findViewById(R.id.mini_controller);
        // The views are looked up again on every resume. onPause passes these same references to
        // onActivityPaused.
        castControl.onActivityResumed(this, castIcon,
                controlListener, miniController);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //Hide any loading dialog
        PlaybackManager.getInstance().hideLoadingDialogLater();

        // Mirrors onActivityResumed in onResume with the same arguments.
        castControl.onActivityPaused(this, castIcon,
                controlListener, miniController);
    }

    @Override
    public void onServersDiscovered(List<Server2> servers) {
        // Reopens only when an id is pending and a list was given, the app is not exiting and no
        // intent took over.
        if (savedServerId != null && servers != null && !exiting && !intentHandled) {
            for (Server2 server : servers) {
                // On the first id match, the directory is opened only if the fragment is present
                // and no change log dialog is open. Then the id is cleared and the loop stops. If
                // the dialog is still open, the id stays pending and a later discovery can retry.
                if (server.getUniqueId(false).equals(savedServerId)) {
                    ServerListFragment frag = showRateUsDialog();
                    if (frag != null && dialog == null) {
                        savedServerId = null;
                        frag.openDirectory(server, true);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onAdsLoaded() {
        // Named for ads loading, but it shows the spinner and hides the refresh icon.
        loadingIndicator.showProgress();
    }

    @Override
    public void onPremiumChecked() {
        // Hides the spinner and restores the refresh icon.
        loadingIndicator.hideProgress();
    }

    @Override
    public void setFloatingClickListener(View.OnClickListener clickListener) {
        loadingIndicator.setRefreshClickListener(clickListener);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The cast session manager sees key events first; normal dispatch runs only when it
        // returns false.
        return castControl.handleKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    /**
     * Returns the container id that checkAutoRate uses to find the current fragment.
     */
    public int onDrawerDraggedClosed() {
        return R.id.container;
    }

    /**
     * Returns the container fragment when it is a ServerListFragment, otherwise null; the body
     * only looks the fragment up and casts it.
     */
    private ServerListFragment showRateUsDialog() {
        Fragment frag = checkAutoRate();
        if (frag instanceof ServerListFragment) {
            frag = (ServerListFragment) frag;
        } else {
            frag = null;
        }
        return (ServerListFragment) frag;
    }

    /**
     * Same lookup as showRateUsDialog, but for SettingsFragment.
     */
    private SettingsFragment markRateUsUsed() {
        Fragment frag = checkAutoRate();
        if (frag instanceof SettingsFragment) {
            frag = (SettingsFragment) frag;
        } else {
            frag = null;
        }
        return (SettingsFragment) frag;
    }

    /**
     * Whatever fragment sits in the container, or null if none has been added yet.
     */
    private Fragment checkAutoRate() {
        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(onDrawerDraggedClosed());
        return fragment;
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getFragmentManager();
        // Back first pops a fragment back-stack entry, then closes an open drawer, and only then
        // falls through to the default handling.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            if (!closeDrawerIfOpen()) {
                super.onBackPressed();
            }
        }
    }

    public void closeDrawer() {
        DCastApplication application = getDCastApplication();
        application.killApp();
        finish();
    }

    /**
     * Passed to the session manager on resume and pause. A media change or a connect attempt opens
     * the playing activity, media events go to PlaybackManager, and pairing requests go back to
     * the session manager.
     */
    private class DeviceControlListener implements MediaEventListener {

        @Override
        public void onMediaInfoChanged(MediaInfo mediaInfo) {
            castControl.startPlayingActivity(ServerListActivity.this);
        }

        @Override
        public void onMediaEvent(MediaInfo currentMedia, long position, long duration, int what,
                                 Object extra, int bufferPercent) {
            // Every media event is forwarded to onPlaybackError, whatever its what code.
            PlaybackManager.getInstance().onPlaybackError(ServerListActivity.this,
                    currentMedia, position, duration, what, extra, bufferPercent);
        }

        @Override
        public void onDeviceConnectAttempt(ConnectableDevice device,
                                           CastSessionManager.PlaybackPayload connectPayLoad) {
            castControl.startPlayingActivity(ServerListActivity.this);
        }

        @Override
        public void onDeviceConnected(ConnectableDevice device) {
            //Not needed here
        }

        @Override
        public void onPlayStateChanged(MediaControl.PlayStateStatus playState) {
            //Not needed here
        }

        @Override
        public void onPlaybackFinished() {
            //not needed here
        }

        @Override
        public void onPositionChanged(Long position) {
            //not needed here
        }

        @Override
        public void onSessionStopped() {
            //not needed here
        }

        @Override
        public void onSessionEnded() {

        }

        @Override
        public void onPairingRequired(ConnectableDevice device, DeviceService service,
                                      DeviceService.PairingType pairingType) {
            castControl.handlePairingRequired(ServerListActivity.this, device, pairingType);
        }
    }
}
