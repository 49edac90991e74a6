/*
 * Shows one server's directory listing as a grid and handles browsing, sorting, filtering and
 * opening entries. The server is looked up from the launching intent's id, and this fragment
 * registers as its listener while started. refreshEntries, folder clicks and goToParentDirectory
 * send requests to the server after pausing browsing in the host activity. Results come back
 * through onDirectoryLoaded or onDirectoryError, which resume browsing, store the directory for
 * the next launch, and sort and show the entries. For non-premium users the entry adapter is
 * wrapped in an ad adapter whose ad cells fill a whole grid row.
 */
package com.garvelin.cast.dcasu.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Fragment;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garvelin.ads.core.AdConfig;
import com.garvelin.android.utils.AppConfig;
import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.BitmapUtils;
import com.garvelin.android.utils.DialogUtils;
import com.garvelin.android.utils.FileUtils;
import com.garvelin.android.utils.UiUtils;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.m3u.M3uFileEntry;
import com.garvelin.cast.dcasu.playback.AppSettings2;
import com.garvelin.cast.dcasu.playback.PlaybackManager;
import com.garvelin.cast.dcasu.server.FolderEntry;
import com.garvelin.cast.dcasu.server.DirectoryInfo;
import com.garvelin.cast.dcasu.server.MediaEntry;
import com.garvelin.cast.dcasu.server.ProtocolManagerBase;
import com.garvelin.cast.dcasu.server.ServerEntry;
import com.garvelin.cast.dcasu.server.ServerException;
import com.garvelin.cast.dcasu.server.ServerListener;
import com.garvelin.cast.dcasu.server.ServerRegistry;
import com.garvelin.cast.dcasu.server.Server2;
import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager;
import com.garvelin.cast.util.connectsdkhelper.ui.CastPlayerListener;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubRecyclerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DirectoryFragment extends Fragment implements ServerListener, CastPlayerListener.OnCompleteListener {

    private static final String logTag = DirectoryFragment.class.getName();
    /**
     * Static, so every instance shares it. It is set to the available width in dp when the column
     * count is first computed, and is read through getRowUnitDp.
     */
    private static float rowUnitDp;

    public static float getRowUnitDp() {
        return rowUnitDp;
    }

    /**
     * Stays at -1 until the first layout computation. After that it holds the screen width in dp
     * minus both horizontal margins.
     */
    private static float availableWidthDp = -1;

    public static float getAvailableWidthDp() {
        return availableWidthDp;
    }

    private Server2 server;
    private RecyclerView recyclerView;

    private DirectoryAdapter adapter;
    private DirectoryInfo currentDirectory;
    private ServerRegistry serverManager;
    private String savedDirectoryPath;
    private MoPubRecyclerAdapter adRecyclerAdapter;
    private RelativeLayout rootLayout;
    private String adUnitId;

    /**
     * The last full list the server delivered. filterEntries and restoreEntries work from it, and
     * it stays null until the first load.
     */
    private List<ServerEntry> allEntries = null;
    /**
     * When true, the next sortAndShow swaps data into the existing adapter instead of building a
     * new one. sortAndShow always resets it afterwards.
     */
    private boolean replaceOnNextLoad = false;
    /**
     * Holds scene-transition options from the last openFile. Every pause, stop and view teardown
     * clears it, so it can only be read in the short window before the activity changes.
     */
    private Bundle transitionExtras = null;

    public Server2 getServer() {
        return server;
    }

    public Bundle getTransitionExtras() {
        return transitionExtras;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        transitionExtras = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Starts at -1 so the first onCreateView computes it. Ad rows also use it as their span size.
     */
    private int spanCount = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View rootView = inflater.inflate(
                R.layout.directory_fragment, container, false);
        Intent intent = getActivity().getIntent();

        String serverID = intent.getStringExtra("server_unique_id");
        serverManager = ServerRegistry.getInstance();

        // Without a matching server there is nothing to browse. The fragment leaves at once, and
        // the grid setup below is skipped.
        server = serverManager.findServer(serverID);

        if (server == null) {
            returnToPreviousScreen();
        } else {
            server.showSettings(getCommonActivity());

            rootLayout = (RelativeLayout)rootView.findViewById(R.id.fragment_directory_layout);

            recyclerView = (RecyclerView)rootView.findViewById(R.id.directory_items);
            // Installs an empty adapter so the grid has one before any data arrives. At this point
            // spanCount and rowsPerScreen still hold their -1 defaults.
            showAdapter(null);

            // The saved directory is read into the field and then cleared from preferences. It is
            // restored only on the first refreshEntries, while currentDirectory is still null.
            savedDirectoryPath = AppSettings2.getPrefs(getActivity()).getString(SAVED_DIRECTORY_KEY, null);
            AppSettings2.clearSavedSelection(getActivity());

            recyclerView.setHasFixedSize(true);

            // If we don't have have the spancount
            // recalculate it based on the width
            if (spanCount < 0) {
                // Every resource dimension is divided by density to work in dp. For example, a
                // 1080px-wide screen at density 3 is 360dp; subtracting two 16dp margins leaves
                // 328dp.
                density = getResources().getDisplayMetrics().density;
                float minColumnWidth = getResources().getDimension(R.dimen.directory_item_width) / density;
                float padding = 2 * getResources().getDimension(R.dimen.activity_horizontal_margin) / density;
                float extraPaddings = getResources().getDimension(R.dimen.directory_item_side_padding) / density;

                displayMetrics = getResources().getDisplayMetrics();
                availableWidthDp = displayMetrics.widthPixels / displayMetrics.density;

                availableWidthDp -= padding;

                // Continuing the example, a 100dp item with 8dp side padding gives round(328 /
                // 108) = round(3.04) = 3 columns.
                spanCount = Math.round(availableWidthDp / (minColumnWidth + extraPaddings));

                Point size = BitmapUtils.getDisplaySize();
                // The truncating cast on the next line gives, for example, (int)(1920 / 328) = 5
                // rows when size.y is 1920.
                rowUnitDp = availableWidthDp * 1.0f;
                rowsPerScreen = (int) (size.y / rowUnitDp);
            }

            AppLogger.log("Using recycler on directory fragment");
            GridLayoutManager gridLayoutManager =
                    new GridLayoutManager(getActivity(), spanCount) {
                        // An IndexOutOfBoundsException during layout is logged and reported
                        // instead of crashing. That pass is simply skipped.
                        @Override
                        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                            try {
                                super.onLayoutChildren(recycler, state);
                            } catch (IndexOutOfBoundsException e) {
                                Log.e(logTag, "meet a IOOBE in RecyclerView", e);
                                AppLogger.reportException(e);
                            }
                        }
                    };
            // Ads take a whole row
            GridLayoutManager.SpanSizeLookup sizeLookup = new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int i) {
                    boolean ad = adRecyclerAdapter != null && adRecyclerAdapter.isAd(i);
                    if (ad) {
                        return spanCount;
                    }

                    return 1;
                }
            };
            gridLayoutManager.setSpanSizeLookup(sizeLookup);
            recyclerView.setLayoutManager(gridLayoutManager);
            // Clicking the list control reloads the current directory in place. With
            // replaceOnNextLoad set, the existing adapter is reused rather than rebuilt.
            getDirectoryActivity().setListClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    replaceOnNextLoad = true;
                    refreshEntries();
                }
            });
        }
        // This listener sits outside the server check, so search is wired even when the fragment
        // is leaving.
        rootView.findViewById(R.id.directory_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onSearchRequested();
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Intent intent = getActivity().getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        serverManager.addListener(this);


        // Reloads only when there is no adapter or it has at most one item. A fully populated grid
        // survives a stop and start without a new request.
        if (adapter == null || adapter.getItemCount() <= 1) {
            refreshEntries();
        }

    }

    private void returnToPreviousScreen() {
        Log.w(logTag, "Going back to previous activity");
        DirectoryActivity activity = ((DirectoryActivity)getActivity());
        activity.backPressedQuietly();
    }

    /**
     * Picks one of three requests. On the first call it parses the saved directory if one exists;
     * after that it re-lists currentDirectory; with neither, it only asks the server to connect. A
     * ServerException shows an error dialog, leaves the screen and ends the paused state.
     */
    private void refreshEntries() {
        getDirectoryActivity().pauseBrowsing();
        if (server == null) {
            returnToPreviousScreen();
        } else {
            Log.w(logTag, "Server is not null " + server);
            try {
                if (currentDirectory == null && savedDirectoryPath != null) {
                    DirectoryInfo entry = server.parseDirectory(savedDirectoryPath);
                    browseDirectory(entry);
                } else if (currentDirectory != null) {
                    browseDirectory(currentDirectory);
                } else {
                    server.ensureConnected();
                }
            } catch (ServerException e) {
                Log.w(logTag, "Unexpected exception listing directory ", e);
                DialogUtils.showErrorDialog(getActivity(), getActivity().getString(R.string.unexpected_error_dialog_title), getActivity().getString(R.string.unexpected_error_message));
                returnToPreviousScreen();
                hideProgress();
            }
        }
    }

    /**
     * Only issues the request. The listing arrives later through onDirectoryLoaded or
     * onDirectoryError.
     */
    private void browseDirectory(DirectoryInfo entry) throws ServerException {
        server.listDirectory(entry);
    }

    private BaseActivity activityHost = null;
    private CastSessionManager castController = CastSessionManager.getInstance(null);
    /**
     * Derived in onCreateView from the screen height. It sets how far apart repeating ads are
     * placed.
     */
    private int rowsPerScreen = -1;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must be a BaseActivity. Any other activity fails here with a
            // ClassCastException that carries a clearer message.
            activityHost = (BaseActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ProgressBarInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activityHost = null;
    }

    private DirectoryActivity getDirectoryActivity() {
        return (DirectoryActivity)getCommonActivity();
    }

    /**
     * Falls back to getActivity when the cached host is null. It returns null only when the
     * fragment has no activity at all.
     */
    protected BaseActivity getCommonActivity() {
        if (activityHost == null) {
            Activity activity = getActivity();
            if (activity != null) {
                return ((BaseActivity) activity);
            }
        }
        return activityHost;
    }

    /**
     * Pairs with the pauseBrowsing call made before each server request. It does nothing when no
     * activity is attached.
     */
    private void hideProgress() {
        final DirectoryActivity navDrawerActivity = getDirectoryActivity();
        if (navDrawerActivity != null) {
            navDrawerActivity.resumeBrowsing();
        }
    }

    @Override
    public void onDirectoryLoaded(final Server2 server, final DirectoryInfo directory, final List<ServerEntry> entries) {
        // Nothing happens while the view is missing or hidden, not even resumeBrowsing or the
        // currentDirectory update. Sorting and display are posted to the UI thread; the rest runs
        // on the caller's thread.
        if (isViewVisible()) {
            UiUtils.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    allEntries = entries;
                    sortAndShow(entries);
                    // On a cast device, the first M3U entry whose URL ends in ts triggers one
                    // warning dialog, and the loop stops there.
                    if (castController.isCastDevice()) {
                        for (ServerEntry entry : entries) {
                            if (entry instanceof M3uFileEntry
                                    && "ts".equals(FileUtils.getExtension(((M3uFileEntry)entry).getFileUrl()))) {
                                BaseActivity activity = getCommonActivity();
                                if (activity != null) {
                                    DialogUtils.showErrorDialogRes(activity, R.string.generic_error_dialog_title, R.string.ts_file_error_message);
                                }
                                break;
                            }
                        }
                    }
                }
            });
            hideProgress();
            currentDirectory = directory;
            // Only a non-root directory is saved, as the server's JSON form, together with the
            // server id. refreshEntries later feeds that JSON back to parseDirectory.
            if (directory == null || directory.isRoot()) {
                AppSettings2.remove(getActivity(), SAVED_DIRECTORY_KEY);
            } else {
                String json = server.getDirectoryJson(directory);
                AppSettings2.putString(getActivity(), SAVED_DIRECTORY_KEY, json);
                AppSettings2.putString(getActivity(), "saved.server.id",
                        server.getUniqueId(false));
            }
        }
    }


    @Override
    public void onDirectoryError(Server2 server, final String error) {
        hideProgress();
        if (isViewVisible()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Activity activity = getActivity();
                    if (activity != null) {
                        DialogUtils.showErrorDialog(activity, activity.getString(R.string.browse_failure_dialog_title), activity.getString(R.string.browse_failure_dialog_message_start, error));
                    }
                }
            });
        }
    }

    private boolean isViewVisible() {
        return getView() != null && getView().getVisibility() == View.VISIBLE;
    }

    @Override
    public void onServerRegistryChanged(ProtocolManagerBase serverManager) {
    }

    private static final String SAVED_DIRECTORY_KEY = "saved.directory";

    /**
     * Sorts the list in place and then displays it. A null list shows nothing but still resets
     * replaceOnNextLoad.
     */
    private void sortAndShow(List<ServerEntry> entries) {
        if (entries != null) {
            boolean sortByName = true;
            boolean ascending = true;
            boolean noSort = false;
            BaseActivity activity = getCommonActivity();
            if (activity != null) {
                SharedPreferences prefs = AppSettings2.getPrefs(activity);
                // With no sort preference stored at all, entries keep the order the server sent.
                noSort = !prefs.contains("pref.sort.by.name");
                if (!noSort) {
                    sortByName = prefs.getBoolean("pref.sort.by.name", true);
                    ascending = prefs.getBoolean("pref.sort.order.ascending", true);
                }
            }
            if (!noSort) {
                final boolean finalSortByName = sortByName;
                final boolean finalAscending = ascending;
                try {
                    Collections.sort(entries, new Comparator<ServerEntry>() {
                        @Override
                        public int compare(ServerEntry lhs, ServerEntry rhs) {
                            String name1 = lhs.getFileName().toLowerCase();
                            String name2 = rhs.getFileName().toLowerCase();
                            int comparisonResult;
                            // Folders always come before media entries, and folders are ordered by
                            // lowercase name. Media entries go by lowercase name, or by size with
                            // name breaking ties, each reversed when descending. For example,
                            // sizes 5 and 5 with names b and a, ascending, give a before b.
                            if (rhs instanceof FolderEntry && lhs instanceof FolderEntry) {
                                if (finalAscending) {
                                    comparisonResult = name1.compareTo(name2);
                                } else {
                                    comparisonResult = name2.compareTo(name1);
                                }
                            } else if (rhs instanceof FolderEntry && lhs instanceof MediaEntry) {
                                comparisonResult = 1;
                            } else if (lhs instanceof FolderEntry && rhs instanceof MediaEntry) {
                                comparisonResult = -1;
                            } else {
                                if (finalSortByName) {
                                    if (finalAscending) {
                                        comparisonResult = name1.compareTo(name2);
                                    } else {
                                        comparisonResult = name2.compareTo(name1);
                                    }
                                } else {
                                    long l1 = ((MediaEntry)lhs).getSize();
                                    long l2 = ((MediaEntry)rhs).getSize();
                                    if (finalAscending) {
                                        comparisonResult = Long.compare(l1, l2);
                                    } else {
                                        comparisonResult = Long.compare(l2, l1);
                                    }
                                    if (comparisonResult == 0) {
                                        if (finalAscending) {
                                            comparisonResult = name1.compareTo(name2);
                                        } else {
                                            comparisonResult = name2.compareTo(name1);
                                        }
                                    }
                                }
                            }
                            return comparisonResult;
                        }
                    });
                } catch (IllegalArgumentException ex) {
                    AppLogger.log("Error sort by " + finalSortByName + " with order " + finalAscending);
                    throw ex;
                }
            }
            // Reusing the adapter keeps the ad wrapper and its loaded ads. Otherwise a new
            // adapter, and possibly a new ad wrapper, is built.
            if (replaceOnNextLoad && adapter != null) {
                adapter.setEntries(entries);
                adapter.notifyDataSetChanged();
            } else {
                showAdapter(entries);
            }
        }
        replaceOnNextLoad = false;
    }

    private DisplayMetrics displayMetrics = null;
    private float density = -1f;

    /**
     * Always creates a fresh DirectoryAdapter. The grid receives it directly for premium users, or
     * wrapped in an ad adapter for everyone else.
     */
    private void showAdapter(List<ServerEntry> entries) {
        adapter = new DirectoryAdapter(this, entries);
        if (recyclerView != null) {
            DirectoryActivity directoryActivity = getDirectoryActivity();
            if (directoryActivity != null && !directoryActivity.isPremiumUser()) {

                MoPubNativeAdPositioning.MoPubClientPositioning clientPositioning = new MoPubNativeAdPositioning
                        .MoPubClientPositioning();
                // The first ad goes at index spanCount, right after the first row. Later ads
                // repeat every rowsPerScreen * spanCount + spanCount + 1 items; for example, 5
                // rows of 3 columns gives 5*3+3+1 = 19.
                clientPositioning.addFixedPosition(spanCount);
                clientPositioning.enableRepeatingPositions(rowsPerScreen * spanCount + spanCount + 1);

                // Destroys the previous ad wrapper before it is replaced.
                destroyAds();

                adRecyclerAdapter = new MoPubRecyclerAdapter(getActivity(), adapter, clientPositioning);

                NativeAdRenderers.registerRenderers(R.layout.native_ad, adRecyclerAdapter);

                recyclerView.setAdapter(adRecyclerAdapter);

                adUnitId = DCastApplication.getDecodedKey();

                loadAds();

            } else {
                recyclerView.setAdapter(adapter);
            }

            adapter.notifyDataSetChanged();
        }
    }

    protected void loadAds() {
        // Both the global and native ad switches must be on. The ad adapter must also exist, which
        // only happens for non-premium users.
        if (AdConfig.adsEnabled) {
            if (adRecyclerAdapter != null && AdConfig.nativeAdsEnabled) {
                adRecyclerAdapter.loadAds(adUnitId);
            }
        }
    }

    @Override
    public void onDestroy() {
        destroyAds();
        super.onDestroy();
    }

    private void destroyAds() {
        if (adRecyclerAdapter != null) {
            adRecyclerAdapter.destroy();
        }
    }

    protected void onEntryClicked(int pos, View view) {
        // The position must fall within the adapter's item count. Out-of-range clicks are ignored.
        if (pos >= 0 && adapter.getItemCount() > pos) {
            ServerEntry serverEntry = adapter.getEntry(pos);
            // The parent marker acts like the back button instead of opening anything.
            if (serverEntry instanceof DirectoryAdapter.ParentEntry) {
                getActivity().onBackPressed();
            } else {
                if (serverEntry instanceof FolderEntry) {
                    getDirectoryActivity().pauseBrowsing();
                    try {
                        // A folder click hands the entry to the server while browsing is paused. A
                        // failure is handled the same way as in refreshEntries, except that
                        // browsing is not resumed here.
                        server.createFolder((FolderEntry)serverEntry);
                    } catch (ServerException e1) {
                        Log.w(logTag, "Unexpected exception listing  " + serverEntry, e1);
                        DialogUtils.showErrorDialog(getActivity(), getActivity().getString(R.string.unexpected_error_dialog_title), getActivity().getString(R.string.unexpected_error_message));
                        returnToPreviousScreen();
                    }
                } else {
                    openFile(view, (MediaEntry) serverEntry, false, false,
                            false);
                }
            }
        }
    }

    /**
     * Builds the transition bundle from the clicked view and keeps it for getTransitionExtras. It
     * then passes the entry and the three flags to the playback manager.
     */
    protected void openFile(View view, MediaEntry serverEntry, boolean streaming, boolean playThroughDevice, boolean convert) {
        Bundle extra = null;
        extra = makeTransitionOptions(view, extra);
        transitionExtras = extra;
        PlaybackManager.getInstance().play(getCommonActivity(), serverEntry, streaming, playThroughDevice, convert);
    }

    public void convertAndPlay(View view, MediaEntry serverEntry) {
        openFile(view, serverEntry, true, false, true);
    }

    public void streamFile(View view, MediaEntry serverEntry) {
        openFile(view, serverEntry, true, false, false);
    }

    public void playThroughPhone(View view, MediaEntry serverEntry) {
        openFile(view, serverEntry, false, true, false);
    }

    @TargetApi(21)
    private Bundle makeTransitionOptions(View view, Bundle extra) {
        if (AppConfig.isLollipopOrLater) {
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity(), view,
                    "play_action_view");
            extra = options.toBundle();
        }
        return extra;
    }

    public boolean canGoUp() {
        // False both before any directory has loaded and at the root.
        return !(currentDirectory == null || currentDirectory.isRoot());
    }

    /**
     * Does nothing when no directory has loaded yet. Otherwise it requests the server's
     * deleteDirectory on the current directory, with the same error handling as a folder click.
     */
    public void goToParentDirectory() {
        if (currentDirectory != null) {
            getDirectoryActivity().pauseBrowsing();
            try {
                server.deleteDirectory(currentDirectory);
            } catch (ServerException e) {
                Log.w(logTag, "Unexpected exception listing parent of " + currentDirectory, e);
                DialogUtils.showErrorDialog(getActivity(), getActivity().getString(R.string.unexpected_error_dialog_title), getActivity().getString(R.string.unexpected_error_message));
                returnToPreviousScreen();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        serverManager.addListener(this);

        // Listening to the application is registered here and removed in onStop.
        getCommonActivity().getDCastApplication().addListener(this);

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        transitionExtras = null;
    }


    @Override
    public void onStop() {
        super.onStop();
        if (adapter != null) {
            // The adapter's disposeAll runs on every stop.
            adapter.disposeAll();
        }

        getCommonActivity().getDCastApplication().removeListener(this);

        serverManager.removeListener(this);
        transitionExtras = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        transitionExtras = null;    }

    @Override
    public void onCompleted() {
        DCastApplication app = getCommonActivity().getDCastApplication();
        if (app.isServerCastEnabledNow()) {
        }
    }

    public DirectoryInfo getCurrentDirectory() {
        return currentDirectory;
    }

    public void filterEntries(String filterText) {
        // Without any loaded entries, a filter request triggers a reload instead.
        if (allEntries != null) {
            //do we have anything in the first place?
            if (adapter != null) {
                if (TextUtils.isEmpty(filterText)) {
                    sortAndShow(allEntries);
                } else {
                    // Matches a case-insensitive substring of the file name; for example, "MOV"
                    // matches "holiday.mov". An empty filter shows the full list again.
                    List<ServerEntry> filtered = new ArrayList<>();
                    String queryLowerCase = filterText.toLowerCase();
                    for (ServerEntry e : allEntries) {
                        String fileNameLowerCase = e.getFileName().toLowerCase();
                        if (fileNameLowerCase.contains(queryLowerCase)) {
                            filtered.add(e);
                        }
                    }
                    sortAndShow(filtered);
                }
            }
        } else {
            refreshEntries();
        }
    }

    public void restoreEntries() {
        // Re-sorts and re-shows the full last-loaded list. It does nothing when nothing has loaded
        // yet.
        sortAndShow(allEntries);
    }

    public CastSessionManager getCastController() {
        return castController;
    }

    public MoPubRecyclerAdapter getAdAdapter() {
        return adRecyclerAdapter;
    }
}
