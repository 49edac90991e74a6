/*
 * Shows the discovered servers in a RecyclerView and keeps the list current while the fragment is
 * visible. The list is rebuilt from the ServerRegistry in refreshServers on resume, on registry
 * changes, after a manual refresh and five seconds after it. For non-premium users, the server
 * adapter is wrapped in a MoPub adapter that inserts ad rows, and ad loading is retried until the
 * ad SDK is initialized. The host activity must implement ServerListListener and is also used as a
 * NavDrawerActivity for progress, premium and the floating button.
 */
package com.garvelin.cast.dcasu.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvelin.ads.core.AdConfig;
import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.BitmapUtils;
import com.garvelin.android.utils.UiUtils;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.playback.AppSettings2;
import com.garvelin.cast.dcasu.server.DirectoryInfo;
import com.garvelin.cast.dcasu.server.ServerEntry;
import com.garvelin.cast.dcasu.server.Server2;
import com.garvelin.cast.dcasu.server.ServerListener;
import com.garvelin.cast.dcasu.server.ProtocolManagerBase;
import com.garvelin.cast.dcasu.server.ServerRegistry;
import com.garvelin.cast.dcasu.servers.account.AccountServers;
import com.garvelin.cast.dcasu.ui.dialogs.ServerDialogs;
import com.garvelin.cast.util.connectsdkhelper.ui.CastPlayerListener;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ServerListFragment extends Fragment implements ServerListener {

    /**
     * Set in onAttach and cleared in onDetach; getListener falls back to the activity while it is
     * null.
     */
    private ServerListListener listener = null;

    private static final String TAG = ServerListFragment.class.getName();

    private RecyclerView serverRecycler;
    private ServerListAdapter serverAdapter;
    private FloatingActionButton addServerButton;
    private MoPubRecyclerAdapter adsAdapter;
    private ServerRegistry serverManager;
    private View learnAboutPremiumView;
    /**
     * Read by the adapter in setServers: false means servers with stored ids are filtered out,
     * true means all servers are listed.
     */
    private boolean hideServers = false;
    /**
     * Number of server rows that fit in the display height, used as the interval between repeated
     * ad rows.
     */
    private int rowsPerScreen = 1;

    /**
     * Registered with the application only between onResume and onPause, so premium-state changes
     * update the banner only while the fragment is in the foreground.
     */
    private CastPlayerListener.OnCompleteListener serverManagerListener = new CastPlayerListener.OnCompleteListener() {
        @Override
        public void onCompleted() {
            updateLearnAboutPremium();
        }

    };
    private boolean adsLoaded = false;
    private String adUnitId;

    public interface ServerListListener {
        void onServersDiscovered(List<Server2> servers);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registry callbacks are received only between onStart and onStop; onServerRegistryChanged
        // calls getActivity, which is only valid while attached.
        serverManager.addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        serverManager.removeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getNavActivity().getDCastApplication().removeListener(serverManagerListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        getNavActivity().getDCastApplication().addListener(serverManagerListener);
        // The cast assumes that the listener activity is also a BaseActivity.
        AccountServers.onActivityResumed((BaseActivity) listener);
        refreshServers();
        loadAds();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serverManager = ServerRegistry.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.server_list_fragment, container, false);
        learnAboutPremiumView = rootView.findViewById(R.id.learn_about_premium);
        // The view is only created here, so later calls from serverManagerListener rely on the
        // view having been inflated already.
        updateLearnAboutPremium();
        return rootView;
    }

    /**
     * Premium users get no banner; others see it with a click handler that opens the premium
     * dialog tagged "main".
     */
    private void updateLearnAboutPremium() {
        if (getNavActivity().isPremiumUser()) {
            learnAboutPremiumView.setVisibility(View.GONE);
        } else {
            learnAboutPremiumView.setVisibility(View.VISIBLE);
            learnAboutPremiumView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getNavActivity().showWhatIsPremiumDialog("main");
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        serverRecycler = (RecyclerView) getActivity().findViewById(R.id.server_list);
        addServerButton = (FloatingActionButton) getActivity().findViewById(R.id.add_server_fab);
        addServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ServerDialogs.showAddServerDialog(getNavActivity());
            }
        });

        // The adapter must exist before the ad adapter wraps it and before any refreshServers call
        // reaches setServers.
        serverAdapter = new ServerListAdapter(this);

        int columnsSpacing = UiUtils.dpToPx(8);
        Point size = BitmapUtils.getDisplaySize();
        int width = UiUtils.dpToPx(320) + columnsSpacing;
        int columns = (int) Math.floor(size.x / width);
        int serverListItemHeight = getResources().getDimensionPixelSize(R.dimen.server_list_item_height);

        // Integer division; for example, a 1920-pixel-high display with 240-pixel rows gives 8
        // rows per screen.
        rowsPerScreen = size.y / serverListItemHeight;

        if (!getNavActivity().isPremiumUser()) {
            MoPubNativeAdPositioning.MoPubClientPositioning adPositioning = new MoPubNativeAdPositioning.MoPubClientPositioning();
            // The first ad goes at list position 1, and further ads repeat every rowsPerScreen
            // rows, so with 8 rows per screen roughly one ad appears per screen.
            adPositioning.addFixedPosition(1);
            adPositioning.enableRepeatingPositions(rowsPerScreen * 1);
            // Releases an ad adapter left from an earlier onActivityCreated before it is replaced.
            destroyAds();

            adsAdapter =
                    new MoPubRecyclerAdapter(getActivity(), serverAdapter, adPositioning);
            NativeAdRenderers.registerRenderers(R.layout.native_ad, adsAdapter);
            // Only the wrapper is attached to the RecyclerView, which is why server positions must
            // be mapped through the ad adapter elsewhere.
            serverRecycler.setAdapter(adsAdapter);
            adUnitId = DCastApplication.getDecodedKey();
            loadAds();

        } else {
            serverRecycler.setAdapter(serverAdapter);
        }

        serverRecycler.setHasFixedSize(true);

        AppLogger.log("Using recycler on server list fragment");
        // An IndexOutOfBoundsException during layout is logged and reported instead of crashing,
        // leaving that layout pass incomplete.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException e) {
                    Log.e(TAG, "meet a IOOBE in RecyclerView", e);
                    AppLogger.reportException(e);
                }
            }
        };

        serverRecycler.setLayoutManager(layoutManager);
        getNavActivity().setFloatingClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRefresh();
            }
        });
        // Starts the first registry refresh once the recycler and adapter exist, so that
        // refreshServers does not return early.
        startStopProgress();
    }

    /**
     * Loads ads only when ads are enabled, initialized and an ad adapter exists. While the SDK is
     * not initialized, it re-posts itself every 2000 ms, even if no ad adapter exists; once
     * initialized, it stops retrying even if ads are disabled.
     */
    protected void loadAds() {
        if (AdConfig.adsEnabled && adsAdapter != null && AdConfig.initialized) {
            adsLoaded = true;
            adsAdapter.loadAds(adUnitId);
        } else {
            //Mopub hasn't been initialized
            if (!AdConfig.initialized) {
                UiUtils.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadAds();
                    }
                }, 2000);
            }
        }
    }

    private void destroyAds() {
        if (adsAdapter != null) {
            adsAdapter.destroy();
        }
    }

    @Override
    public void onDestroy() {
        destroyAds();
        super.onDestroy();
    }


    /**
     * Clears the saved selection so that a previously saved location is not reopened, then reruns
     * the refresh and progress sequence.
     */
    public void onRefresh() {
        AppSettings2.clearSavedSelection(getActivity());
        startStopProgress();
        refreshServers();
    }

    /**
     * Called when a fragment is first attached to its activity.
     * onCreate(Bundle) will be called after this.
     *
     * @param activity The Activity this fragment is being attached to.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (ServerListListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ProgressBarInterface");
        }
    }

    /**
     * Falls back to the current activity when called before onAttach or after onDetach; that cast
     * can throw if the activity is not a ServerListListener.
     */
    private ServerListListener getListener() {
        if (listener == null)
            return (ServerListListener) getActivity();
        else
            return listener;
    }

    /**
     * Called when the fragment is no longer attached to its activity.  This
     * is called after onDestroy().
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    /**
     * Asks the registry to refresh and shows the list at once, then waits five seconds on a
     * background thread. It then hides the progress and lists the servers again on the UI thread,
     * picking up servers found in the meantime.
     */
    private void startStopProgress() {
        serverManager.refreshAll();
        hideNavProgress();

        AsyncTask<Void, Void, Void> stopProgress = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                sleepBeforeHide(voids);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                finishProgress(aVoid);
            }

            protected Void sleepBeforeHide(Void... params) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }

            // Runs on the UI thread after the delay; the fragment may have been detached by then,
            // so failures from hideProgress or refreshServers are swallowed.
            protected void finishProgress(Void result) {
                try {
                    hideProgress();
                    refreshServers();
                } catch (Throwable t) {
                    // ignored
                }
            }
        };
        stopProgress.execute();
        refreshServers();
    }

    @Override
    public void onDirectoryLoaded(Server2 server, DirectoryInfo parent, List<ServerEntry> children) {
        //No-op
    }

    @Override
    public void onDirectoryError(Server2 server, String message) {
        //No-op
    }

    /**
     * Registry callbacks may come from another thread, so the list is rebuilt on the UI thread,
     * while hideProgress runs on the calling thread.
     */
    @Override
    public void onServerRegistryChanged(ProtocolManagerBase server) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshServers();
            }
        });
        hideProgress();
    }

    private void hideNavProgress() {
        if (getListener() != null) {
            getNavActivity().onAdsLoaded();
        }
    }

    private NavDrawerActivity getNavActivity() {
        return (NavDrawerActivity) getListener();
    }

    private void hideProgress() {
        if (getNavActivity() != null) {
            getNavActivity().onPremiumChecked();
        }
    }

    /**
     * Collects the servers of every registry manager in order, reports them to the listener, then
     * hands them to the adapter. It does nothing until onActivityCreated has set up the recycler.
     */
    private void refreshServers() {
        if (serverRecycler == null) {
            return;
        }
        List<Server2> servers = new ArrayList<Server2>();
        List<? extends ProtocolManagerBase> managers = serverManager.getManagers();
        for (ProtocolManagerBase server : managers) {
            List<Server2> managerServers = server.getServers();
            servers.addAll(managerServers);
        }
        if (getListener() != null) {
            getListener().onServersDiscovered(servers);
        }
        serverAdapter.setServers(servers);
    }

    /**
     * Starts DirectoryActivity with the server's unique id and a flag telling it whether to resume
     * from the saved location.
     */
    public void openDirectory(Server2 server, boolean fakeClickFromSavedData) {
        final String uniqueID = server.getUniqueId(false);
        Intent directoryContent = new Intent(getActivity(), DirectoryActivity.class);
        directoryContent.putExtra("server_unique_id", uniqueID);
        directoryContent.putExtra("use_saved_location", fakeClickFromSavedData);
        getActivity().startActivity(directoryContent);
    }

    public void openServer(Server2 server) {
        openDirectory(server, false);
    }

    public MoPubRecyclerAdapter getAdsAdapter() {
        return adsAdapter;
    }

    /**
     * Flips the filter mode and rebuilds the list through onRefresh, which also clears the saved
     * selection.
     */
    public void toggleHideServers() {
        hideServers = !hideServers;
        onRefresh();
    }

    public boolean isHideServers() {
        return hideServers;
    }
}
