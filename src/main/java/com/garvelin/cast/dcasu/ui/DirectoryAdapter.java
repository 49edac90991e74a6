/*
 * Shows a directory as a grid of cards: a synthetic back row first, then folders and media files,
 * each with a poster and colors taken from that poster. Folder and back rows get static icons. A
 * media row uses the poster and colors kept in bitmapCache under its uniqueId; if there are none,
 * it shows a placeholder icon and starts a fallback chain: on-device thumbnail, then stored
 * database image, then remote poster lookup, then server poster, then a generated thumbnail.
 * Loaded bitmaps get colors from applyPalette and reach bindEntry, which fills the card only if
 * the holder still shows the requested position, and caches the poster either way. In-flight Rx
 * loads live in disposables, and setEntries cancels them before replacing the list.
 */
package com.garvelin.cast.dcasu.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.garvelin.android.utils.AppConfig;
import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.BitmapUtils;
import com.garvelin.android.utils.DateTimeUtils;
import com.garvelin.android.utils.HashUtils;
import com.garvelin.android.utils.PaletteUtils;
import com.garvelin.android.utils.UiUtils;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.database.AppDatabase;
import com.garvelin.cast.dcasu.playback.AppSettings;
import com.garvelin.cast.dcasu.playback.PosterLookup;
import com.garvelin.cast.dcasu.server.DirectoryInfo;
import com.garvelin.cast.dcasu.server.FolderEntry;
import com.garvelin.cast.dcasu.server.MediaEntry;
import com.garvelin.cast.dcasu.server.MediaHelper;
import com.garvelin.cast.dcasu.server.ServerEntry;
import com.garvelin.cast.dcasu.m3u.M3uFileEntry;
import com.garvelin.filenameparser.ShowMovieInfo;
import com.mopub.nativeads.MoPubRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * The raw RecyclerView.Adapter base means holders arrive untyped; every holder this adapter
 * creates is an ItemViewHolder, which onBindViewHolder relies on when it casts.
 */
public class DirectoryAdapter extends RecyclerView.Adapter {
    private static final String logTag = DirectoryAdapter.class.getName();

    /**
     * The drawables, colors and titles from here down are static and loaded once by the first
     * constructor call, so every adapter instance shares them.
     */
    private static Drawable fileIcon = null;
    private static Drawable folderIcon = null;
    private static int fileBackgroundColor;
    private static int movieBackgroundColor;
    private static int cardBackgroundColor;
    private static int parentBackgroundColor;
    private static int whiteColor;
    private static int movieTextColor;
    private static int fileTextColor;
    private static Drawable parentIcon = null;
    private static Drawable movieIcon;
    private static String upToParentTitle = null;
    private static String backToServersTitle = null;

    /**
     * Looks up each child view once. Its listeners find the row's entry at event time through
     * getAdapterPosition and toOriginalPosition, because ad rows from the MoPub adapter can shift
     * positions after binding.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private final DirectoryAdapter owner;
        private final TextView titleView;
        private final ImageView posterView;
        private final AppCompatImageView missingPosterView;
        private final TextView detailsView;
        private final TextView durationView;
        private final View positionBar;
        private final View textBackground;
        private final View watchedIndicator;
        private final View menuButton;
        private final View cardInside;
        private final CardView cardView;
        private final Guideline percentGuide;

        public ItemViewHolder(DirectoryAdapter adapter, View itemLayout) {
            super(itemLayout);
            owner = adapter;
            titleView = (TextView) itemLayout.findViewById(R.id.directory_item_name);
            posterView = (ImageView) itemLayout.findViewById(R.id.directory_item_image);
            missingPosterView = (AppCompatImageView) itemLayout.findViewById(R.id.missing_poster_image);
            detailsView = (TextView) itemLayout.findViewById(R.id.directory_item_details);
            durationView = (TextView) itemLayout.findViewById(R.id.directory_item_duration);
            positionBar = itemLayout.findViewById(R.id.directory_item_position_bar);
            textBackground = itemLayout.findViewById(R.id.text_background);
            watchedIndicator = itemLayout.findViewById(R.id.watched_indicator_background);
            cardInside = itemLayout.findViewById(R.id.directory_card_inside_layout);
            cardView = (CardView)itemLayout.findViewById(R.id.directory_card_view);
            percentGuide = (Guideline) itemLayout.findViewById(R.id.percent_guide);
            menuButton = itemLayout.findViewById(R.id.directory_item_menu);
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final PopupMenu popup = new PopupMenu(view.getContext(), view);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.directory_item_menu, popup.getMenu());
                    // The position is mapped back to an index in entries; when the adapter
                    // position is -1 and there is no ad adapter, getEntry returns null and no menu
                    // is shown.
                    int adapterPosition = getAdapterPosition();
                    int position = toOriginalPosition(adapterPosition);
                    // The cast holds because bindEntry makes the menu button visible only on
                    // MediaEntry rows.
                    MediaEntry entry = (MediaEntry) getEntry(position);
                    if (entry != null) {
                        // Each menu item is hidden when its check returns true; bindEntry hides
                        // the whole button when all three checks are true, so the popup never
                        // opens with every item hidden.
                        if (canPlayAsLive(entry, castDevice)) {
                            MenuItem remove = popup.getMenu().findItem(R.id.play_as_live_stream);
                            remove.setVisible(false);
                        }
                        if (canConvertToTs(entry)) {
                            MenuItem remove = popup.getMenu().findItem(R.id.convert_to_ts);
                            remove.setVisible(false);
                        }
                        if (isLocalOnly(entry)) {
                            MenuItem edit = popup.getMenu()
                                    .findItem(R.id.play_routing_through_phone);
                            edit.setVisible(false);
                        }
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.convert_to_ts:
                                        // The entry is looked up again at click time, because the
                                        // list or the ad positions may have changed while the
                                        // popup was open.
                                        fragment.convertAndPlay(view, (MediaEntry) getEntry(toOriginalPosition(getAdapterPosition())));
                                        break;
                                    case R.id.play_as_live_stream:
                                        fragment.streamFile(view, (MediaEntry) getEntry(toOriginalPosition(getAdapterPosition())));
                                        break;
                                    case R.id.play_routing_through_phone:
                                        fragment.playThroughPhone(view, (MediaEntry) getEntry(toOriginalPosition(getAdapterPosition())));
                                        break;

                                }
                                // Returning false reports the click as not handled by this
                                // listener.
                                return false;
                            }
                        });
                        // The popup is skipped when the fragment's activity is no longer alive.
                        if (UiUtils.isActivityAlive(fragment.getActivity())) {
                            popup.show();
                        }
                    }
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks are passed to the fragment as a position in entries, not as an
                    // adapter position that includes ads.
                    if (fragment != null) {
                        fragment.onEntryClicked(toOriginalPosition(getAdapterPosition()), view);
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press turns the title into a single scrolling marquee line, and
                    // returning true consumes the press so no normal click follows.
                    titleView.setMaxLines(1);
                    titleView.setSingleLine();
                    titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    UiUtils.makeMarquee(titleView);
                    return true;
                }
            });

        }
    }

    /**
     * Posters that are not placeholders are always center-cropped to fill the card.
     */
    private static final ImageView.ScaleType posterScaleType = ImageView.ScaleType.CENTER_CROP;

    /**
     * Shared worker pool for thumbnail generation, sized to the number of processors, so
     * generation work is kept apart from Schedulers.io() lookups.
     */
    public static final Scheduler thumbnailExecutor = Schedulers.from(Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors()));
    private final DirectoryFragment fragment;

    /**
     * A fixed id made by hashing a constant string.
     */
    public static final long parentUniqueId = HashUtils.hash("parent_unique_id_eilaXee9");

    /**
     * Cancels loads still running for the old rows, then rebuilds the list so index 0 always holds
     * the back entry; an empty input still leaves one row.
     */
    public void setEntries(List<ServerEntry> entries) {
        disposeAll();
        this.entries.clear();
        this.entries.add(createBackEntry());
        this.entries.addAll(entries);
    }

    /**
     * Marks the back row; it extends FolderEntry, so bindItemViewHolder must test for it before
     * testing for FolderEntry. It is built on the fragment's current server.
     */
    class ParentEntry extends FolderEntry {

        public ParentEntry(DirectoryInfo grandparent, String title, String id) {
            super(DirectoryAdapter.this.fragment.getServer(), grandparent, title, id);
        }
    }

    /**
     * Value kept in bitmapCache: the poster drawable plus the title color and card text background
     * taken from it, so a rebind needs no new palette work.
     */
    public class CachedPoster {
        private Drawable poster;
        private int titleColor = -1;
        private final int textBackground;

        public CachedPoster(Drawable poster, int titleColor, int textBackground) {
            this.poster = poster;
            this.titleColor = titleColor;
            this.textBackground = textBackground;
        }

        public Drawable getPoster() {
            return poster;
        }

        public int getTitleColor() {
            return titleColor;
        }

        public int getTextBackground() {
            return textBackground;
        }
    }

    /**
     * Read once in the constructor from DirectoryFragment; thumbnailSize is the larger of the two.
     */
    private final float spanWidth;
    private final float spanHeight;
    private final float thumbnailSize;
    /**
     * Holds every Rx load started by loadCachedThumbnail, fetchRemoteImage and generateThumbnail
     * so disposeAll can cancel them together.
     */
    protected CompositeDisposable disposables = new CompositeDisposable();
    /**
     * After setEntries, entry 0 is the ParentEntry from createBackEntry and the rest follow in the
     * given order.
     */
    private List<ServerEntry> entries = new ArrayList<>();
    private Resources resources = null;

    /**
     * Fetches the application from the fragment's activity only when needed and keeps it once
     * found; the result is null while the fragment or its activity is missing.
     */
    private DCastApplication getCastApplication() {
        if (application == null && fragment != null && fragment.getCommonActivity() != null) {
            application = fragment.getCommonActivity().getDCastApplication();
        }
        return application;
    }

    private DCastApplication application = null;
    /**
     * Keyed by MediaEntry uniqueId and sized in bytes; see the constructor.
     */
    private LruCache<String, CachedPoster> bitmapCache = null;
    /**
     * UniqueIds whose thumbnails are being generated, which stops a second generation for the same
     * file.
     */
    private List<String> pendingThumbnails = new ArrayList<>();
    /**
     * Read once in the constructor, so a change in cast device state later is not seen by this
     * adapter.
     */
    private boolean castDevice = false;

    public DirectoryAdapter(DirectoryFragment directoryFragment, List<ServerEntry> myDataset) {
        fragment = directoryFragment;
        if (myDataset != null) {
            setEntries(myDataset);
        }
        // Loaded only while fileIcon is still null, so only the first adapter created reads these
        // resources, through its fragment's activity.
        if (fileIcon == null) {
            folderIcon = AppCompatResources.getDrawable(directoryFragment.getActivity(), R.drawable.ic_folder_black_24dp);
            cardBackgroundColor = ContextCompat.getColor(directoryFragment.getActivity(), R.color.card_background);
            whiteColor = ContextCompat.getColor(directoryFragment.getActivity(), R.color.color_white);
            parentIcon = AppCompatResources.getDrawable(directoryFragment.getActivity(), R.drawable.ic_subdirectory_arrow_up);
            parentBackgroundColor = cardBackgroundColor;
            movieIcon = AppCompatResources.getDrawable(directoryFragment.getActivity(), R.drawable.ic_movie_black_24dp);
            movieBackgroundColor = cardBackgroundColor;
            movieTextColor = whiteColor;
            fileIcon = AppCompatResources.getDrawable(directoryFragment.getActivity(), R.drawable.ic_insert_drive_file_black_24dp);
            fileBackgroundColor = cardBackgroundColor;
            fileTextColor = whiteColor;
            upToParentTitle = getResources().getString(R.string.up_to_parent_list_title);
            backToServersTitle = getResources().getString(R.string.back_to_servers_list_title);
        }
        // Makes RecyclerView use getItemId, which here comes from entry timestamps, to match rows
        // across changes.
        setHasStableIds(true);

        //Limit to the memory class
        final int memClass = AppConfig.getMemoryClass(getCastApplication());

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = 1024 * 1024 * memClass / 8;
        // sizeOf returns bitmap bytes, so the limit is a byte count: with a memory class of 64,
        // the limit is 1024 * 1024 * 64 / 8 = 8,388,608 bytes.
        bitmapCache = new LruCache<String, CachedPoster>(cacheSize) {
            @Override
            protected int sizeOf(String key, CachedPoster drawable) {
                return sizeOfEntry(key, drawable);
            }

            // The cast to BitmapDrawable holds because bindEntry only caches posters built as new
            // BitmapDrawable in applyPalette and loadStoredPoster; placeholder icons are never
            // cached.
            protected int sizeOfEntry(String key, CachedPoster drawable) {
                return BitmapUtils.getByteCount(((BitmapDrawable) drawable.getPoster()).getBitmap());
            }
        };

        spanWidth = DirectoryFragment.getAvailableWidthDp();
        spanHeight = DirectoryFragment.getRowUnitDp();

        // For example, a width of 180 and a row unit of 120 give 180, truncated to an int for
        // every thumbnail request.
        thumbnailSize = Math.max(spanWidth, spanHeight);

        castDevice = directoryFragment.getCastController().isCastDevice();

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((ItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * viewType is ignored; every row, including the back row, uses the same directory_item layout.
     */
    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View itemLayout = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.directory_item, parent, false);
        final ItemViewHolder holder = new ItemViewHolder(this, itemLayout);
        return holder;
    }

    /**
     * Binds a row at once from static icons or the cache; only a cache miss on a media file starts
     * the async chain, after a placeholder is shown first.
     */
    public void bindItemViewHolder(final ItemViewHolder holder, final int position) {
        ServerEntry serverEntry = entries.get(position);
        // ParentEntry must be tested before FolderEntry since it is a subclass; any other entry is
        // taken to be a MediaEntry.
        if (serverEntry instanceof ParentEntry) {
            bindEntry(holder, position, serverEntry, parentIcon, true, whiteColor, parentBackgroundColor, true);
        } else if (serverEntry instanceof FolderEntry) {
            bindEntry(holder, position, serverEntry, folderIcon, true, whiteColor, cardBackgroundColor, true);
        } else {
            final MediaEntry file = (MediaEntry) serverEntry;
            CachedPoster bitmapAndColors = bitmapCache.get(file.getUniqueId());
            if (bitmapAndColors != null) {
                //Using cached version
                bindEntry(holder, position, file, bitmapAndColors.getPoster(), false, bitmapAndColors.getTitleColor(), bitmapAndColors.getTextBackground(), true);
            } else {
                // The placeholder goes in first so the card is never blank while loadThumbnail
                // works; a later successful load replaces it through bindEntry.
                bindFileEntry(holder, position, file);
                loadThumbnail(holder, position, file);
            }
        }
    }

    /**
     * Cancels all in-flight loads held in disposables, and forgets the pending thumbnails so a
     * later bind can generate them again.
     */
    protected void disposeAll() {
        if (disposables != null) {
            disposables.clear();
        }
        pendingThumbnails.clear();
    }

    /**
     * Builds the title of the back row. With a named parent the title is the back_to_title_start
     * string filled with that name, and the parent id becomes the entry id. A parent with no name
     * gives upToParentTitle and a null id. With no current directory or no parent, the title is
     * backToServersTitle. The grandparent passed on is always null.
     */
    private FolderEntry createBackEntry() {
        String grandParentThing = null;
        String parentPath = null;
        DirectoryInfo grandparent = null;
        boolean hasParent = false;
        if (fragment != null) {
            DirectoryInfo currentDirectory = fragment.getCurrentDirectory();
            if (currentDirectory != null) {
                DirectoryInfo parent = currentDirectory.getParent();
                if (parent != null) {
                    hasParent = true;
                    String parentName = parent.getTitle();
                    if (parentName != null) {
                        grandParentThing = getResources().getString(R.string.back_to_title_start, parentName);
                        parentPath = parent.getId();
                    }
                }
            }
        }
        if (grandParentThing == null) {
            if (hasParent) {
                grandParentThing = upToParentTitle;
            } else {
                grandParentThing = backToServersTitle;
            }
        }

        return new ParentEntry(grandparent, grandParentThing, parentPath);
    }

    /**
     * Supported media get the movie icon and other files the generic file icon; missingPoster is
     * true so the icon goes in the small missing-poster view, and true for
     * loadedFromCacheOrBuiltIn keeps it out of the cache.
     */
    private void bindFileEntry(final ItemViewHolder holder, final int position, final MediaEntry file) {
        Drawable poster;
        int titleColor;
        boolean supported = file.isSupported();
        if (supported) {
            poster = movieIcon;
            titleColor = movieTextColor;
        } else {
            poster = fileIcon;
            titleColor = fileTextColor;
        }
        bindEntry(holder, position, file, poster, true, titleColor, getDefaultBackgroundColor(), true);
    }

    /**
     * Entry point of the fallback chain, which always starts with the on-device thumbnail.
     */
    private void loadThumbnail(final ItemViewHolder holder, final int position, final MediaEntry file) {
        loadCachedThumbnail(holder, position, file);
    }

    /**
     * Uses the image stored in the database when it has a non-empty URL; otherwise the chain moves
     * on to the remote lookup. This can run on an io thread, and Glide must set up its target on
     * the main thread, so loadStoredPoster is handed to UiUtils.runNowOrPost.
     */
    private void loadImageFromDatabase(final ItemViewHolder holder, final int position, final MediaEntry file) {
        final AppDatabase.MediaImage info = file.getMediaInfo();
        if (info != null && !TextUtils.isEmpty(info.getImageURL())) {
            UiUtils.runNowOrPost(new Runnable() {
                @Override
                public void run() {
                    loadStoredPoster(holder, position, file, info);
                }
            });
        } else {
            fetchRemoteImage(holder, position, file);
        }
    }

    /**
     * Runs PosterLookup on an io thread, but only for streamable files, and always emits exactly
     * one string, empty when there is no poster, so onNext can choose the next step on the main
     * thread. An exception thrown by the lookup is passed to onError by RxJava, which also falls
     * back to the server poster.
     */
    private void fetchRemoteImage(final ItemViewHolder holder, final int position, final MediaEntry file) {
        disposables.add(Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                if (!e.isDisposed()) {
                    String imageAddress = null;
                    if (file.isStreamable()) {
                        imageAddress = PosterLookup.lookupPoster(file);
                    }
                    if (imageAddress != null) {
                        e.onNext(imageAddress);
                    } else {
                        e.onNext("");
                    }
                    e.onComplete();
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<String>() {
            @Override
            public void onNext(String url) {
                if (!TextUtils.isEmpty(url)) {
                    loadMovieDbThumbnail(holder, position, file, url);
                } else {
                    loadServerThumbnail(holder, position, file);
                }
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e) {
                loadServerThumbnail(holder, position, file);
            }
        }));
    }

    /**
     * Tries the poster URL the media server gives for the file. An empty URL or a dead activity
     * skips straight to generation. A loaded bitmap has its palette worked out on the executor
     * from DCastApplication.getExecutor2() rather than on the main thread, and a zero-size bitmap
     * or a failed load leads to generateThumbnail.
     */
    private void loadServerThumbnail(final ItemViewHolder holder, final int position, final MediaEntry file) {
        final String serverImageAddress = file.getPosterUrl();
        if (TextUtils.isEmpty(serverImageAddress) || fragment.getActivity() == null || !UiUtils.isActivityAlive(fragment.getActivity())) {
            generateThumbnail(holder, position, file);
        } else {
            Glide.with(fragment).load(serverImageAddress).
                    asBitmap().
                    into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                            logImageLocation(file, "loadThumbnailFromUserServer");
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    boolean applied = applyPalette(bitmap, file, serverImageAddress, holder, position, false);
                                    if (!applied) {
                                        generateThumbnail(holder, position, file);
                                    }
                                }
                            };
                            thread.setDaemon(true);
                            DCastApplication.getExecutor2().execute(thread);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            generateThumbnail(holder, position, file);
                        }
                    });
        }
    }

    /**
     * Asks MediaHelper for a thumbnail at thumbnailSize on an io thread. A null result is turned
     * into an error, so every miss reaches loadImageFromDatabase through onError. Results are also
     * observed on io, so applyPalette does its palette work there before posting the bind to the
     * UI thread.
     */
    private void loadCachedThumbnail(final ItemViewHolder holder, final int position, final MediaEntry file) {
        disposables.add(Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> e) throws Exception {
                if (!e.isDisposed()) {
                    Bitmap thumbnail = MediaHelper.getThumbnail(file, (int) thumbnailSize);
                    if (thumbnail == null) {
                        e.onError(new NullPointerException("no cached bitmap"));
                    } else {
                        e.onNext(thumbnail);
                    }
                    e.onComplete();
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribeWith(new DisposableObserver<Bitmap>() {
            @Override
            public void onNext(Bitmap bitmap) {
                if (bitmap == null) {
                    loadImageFromDatabase(holder, position, file);
                } else {
                    logImageLocation(file, "loadThumbnailFromCache");
                    //In case we don't have a palette, generate it now
                    boolean applied = applyPalette(bitmap, file, null, holder, position, false);
                    if (!applied) {
                        loadImageFromDatabase(holder, position, file);
                    }
                }
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e) {
                loadImageFromDatabase(holder, position, file);
            }
        }));
    }

    /**
     * Last step of the chain. When the guard fails (unsupported file, setting off, or already
     * pending), nothing more is tried and the row keeps the placeholder it was bound with.
     */
    private void generateThumbnail(final ItemViewHolder holder, final int position, final MediaEntry file) {
        // Generation runs only for supported files with the setting on, and only once at a time
        // per uniqueId. The id is removed again in the success, completion and error handlers.
        if (file.isSupported() && AppSettings.isGenerateThumbnails() && !pendingThumbnails.contains(file.getUniqueId())) {
            pendingThumbnails.add(file.getUniqueId());
            disposables.add(Observable.create(new ObservableOnSubscribe<Bitmap>() {
                @Override
                public void subscribe(ObservableEmitter<Bitmap> e) throws Exception {
                    try {
                        if (e.isDisposed()) {
                            return;
                        }
                        // Runs on thumbnailExecutor; any Throwable from generation goes to
                        // onError, while a null bitmap only logs and completes, so the row keeps
                        // its placeholder.
                        Bitmap thumbnail = file.getThumbnail2((int) thumbnailSize);
                        if (thumbnail != null) {
                            e.onNext(thumbnail);
                        } else {
                            Log.w(logTag, "Unalbe to generate thumbnail for " + file.getId());
                        }
                    } catch (Throwable t) {
                        e.onError(t);
                    }
                    e.onComplete();
                }
            }).subscribeOn(thumbnailExecutor).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<Bitmap>() {
                @Override
                public void onNext(Bitmap bitmap) {
                    logImageLocation(file, "loadThumbnailFromGenerated");
                    // The result of applyPalette is ignored here, since there is no later step to
                    // fall back to.
                    applyPalette(bitmap, file, null, holder, position, false);
                    pendingThumbnails.remove(file.getUniqueId());
                }

                @Override
                public void onComplete() {
                    pendingThumbnails.remove(file.getUniqueId());
                }

                @Override
                public void onError(Throwable e) {
                    Log.w(logTag, "Error generating thumbnail", e);
                    if (e != null) {
                        AppLogger.reportException(e);
                    }
                    pendingThumbnails.remove(file.getUniqueId());
                }
            }));
        }
    }

    /**
     * Loads the poster URL found by PosterLookup. If the activity is gone the method returns and
     * the chain stops with the placeholder shown. This is the only path that passes true for
     * saveToDB, so its URL and colors are written to AppDatabase. A failed load or a zero-size
     * bitmap falls back to the server poster.
     */
    private void loadMovieDbThumbnail(final ItemViewHolder holder, final int position, final MediaEntry file, final String url) {
        if (fragment.getActivity() == null || !UiUtils.isActivityAlive(fragment.getActivity())) {
            return;
        }
        Glide.with(fragment).load(url).
                asBitmap().
                into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        logImageLocation(file, "loadThumbnailFromMovieDB");
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                boolean applied = applyPalette(bitmap, file, url, holder, position, true);
                                if (!applied) {
                                    loadServerThumbnail(holder, position, file);
                                }
                            }
                        };
                        thread.setDaemon(true);
                        DCastApplication.getExecutor2().execute(thread);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        loadServerThumbnail(holder, position, file);
                    }
                });
    }

    /**
     * Returns false only for a bitmap with zero width or height; otherwise it returns true and
     * posts a bind to the UI thread. It builds a palette of up to 24 colors. With a vibrant
     * swatch, the card background is the swatch color, the title uses its body text color, and
     * that poster is cached by bindEntry. With no vibrant swatch the placeholder is bound instead
     * and nothing is cached, so the next bind runs the chain again. Callers invoke it from
     * background threads and from the main thread.
     */
    private boolean applyPalette(final Bitmap bitmap, final MediaEntry file, final String url, final ItemViewHolder holder, final int position, boolean saveToDB) {
        boolean generated = true;
        if (bitmap.getHeight() <= 0 || bitmap.getWidth() <= 0) {
            generated = false;
        } else {
            final Palette palette = new Palette.Builder(bitmap)
                    .maximumColorCount(24)
                    .generate();
            final Palette.Swatch vibrant = PaletteUtils.getVibrantSwatch(palette);
            int bgColor = getDefaultBackgroundColor();
            //Set text color to black default
            int titleColor = Color.BLACK;
            if (vibrant != null) {
                try {
                    bgColor = vibrant.getRgb();
                    titleColor = vibrant.getBodyTextColor();
                    // detailsColor is used only for the database record; the card shows details in
                    // titleColor.
                    int detailsColor = vibrant.getTitleTextColor();

                    if (saveToDB) {
                        //Save to the database for later use
                        AppDatabase.saveMediaImage(file.getMetadata().getTitle(), url, file.getMetadata().hasSeasonOrEpisode(), bgColor, titleColor, detailsColor);
                    }

                } catch (Throwable t) {
                    Log.w(logTag, "Error getting generated colors", t);
                    ((DCastApplication) fragment.getActivity().getApplication()).reportException(t);
                }
                final int finalTitleColor = titleColor;
                final int finalBgColor = bgColor;
                UiUtils.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bindEntry(holder, position, file, new BitmapDrawable(getResources(), bitmap), false, finalTitleColor, finalBgColor, false);
                    }
                });
            } else {
                Log.w(logTag, "Odd scenario without vibrant color for " + url);
                UiUtils.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bindFileEntry(holder, position, file);
                    }
                });
            }
        }
        return generated;
    }

    /**
     * Resolves the card_background color once and keeps it in defaultBackgroundColor, with -1
     * meaning not yet resolved. Without an activity it returns a hard-coded fallback color without
     * storing it, so a later call tries the resource again. A resource color of opaque white is -1
     * as an int, so it would be looked up on every call.
     */
    private int getDefaultBackgroundColor() {
        if (defaultBackgroundColor == -1) {
            Activity activity = fragment.getActivity();
            if (activity != null) {
                defaultBackgroundColor = ContextCompat.getColor(activity, R.color.card_background);
                return defaultBackgroundColor;
            } else {
                return Color.parseColor("#424242");
            }
        } else {
            return defaultBackgroundColor;
        }
    }

    /**
     * Async loads call this to check that the holder has not been recycled for another row: the
     * holder's current adapter position is mapped past any ad rows and compared with the data
     * position the load was started for.
     */
    private boolean isHolderAtPosition(final ItemViewHolder holder, final int position) {
        int thisPosition = holder.getAdapterPosition();
        MoPubRecyclerAdapter adapter = getMoPubAdapter();
        int originalPosition = thisPosition;
        if (adapter != null) {
            originalPosition = adapter.getOriginalPosition(thisPosition);
        }
        return originalPosition == position;
    }

    /**
     * Shows the poster saved in AppDatabase using the colors stored with it, so no palette is
     * computed; a failed load moves on to the remote lookup.
     */
    private void loadStoredPoster(final ItemViewHolder holder, final int position, final MediaEntry file, final AppDatabase.MediaImage info) {
        if (fragment.getActivity() == null || !UiUtils.isActivityAlive(fragment.getActivity())) {
            return;
        }
        Glide.with(fragment).load(info.getImageURL()).
                asBitmap().
                into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        logImageLocation(file, "loadImageFromDB");
                        int bgColor = info.getBackgroundColor();
                        int titleColor = info.getFontColor();
                        bindEntry(holder, position, file, new BitmapDrawable(getResources(), bitmap), false, titleColor, bgColor, false);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        fetchRemoteImage(holder, position, file);
                    }
                });
    }

    /**
     * Looked up once from AppLogger.getResources2 and kept for later calls.
     */
    private Resources getResources() {
        if (resources == null) {
            resources = AppLogger.getResources2();
        }
        return resources;
    }

    /**
     * Fills the card only when the holder still shows position. If not, it posts notifyItemChanged
     * so the row at that position is bound again. A fresh poster is cached under the entry's
     * uniqueId in both cases, so that rebind finds it in bitmapCache and needs no second load.
     */
    private void bindEntry(final ItemViewHolder holder, final int position, ServerEntry serverEntry, Drawable poster, boolean missingPoster, int titleColor, int bgColor, boolean loadedFromCacheOrBuiltIn) {
        if (!isHolderAtPosition(holder, position)) {
            //Position changed
            UiUtils.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyItemChanged(position);
                }
            });
        } else {
            holder.titleView.setTextColor(titleColor);
            holder.detailsView.setTextColor(titleColor);
            holder.durationView.setTextColor(titleColor);
            holder.positionBar.setBackgroundColor(Color.WHITE);

            String title = serverEntry.getFileName();
            String details = "";
            // Media rows show the parsed title and season/episode label instead of the file name;
            // other rows show the file name with empty details.
            if (serverEntry instanceof MediaEntry) {
                MediaEntry file = (MediaEntry) serverEntry;
                ShowMovieInfo metadata = file.getMetadata();
                title = metadata.getTitle();
                details = metadata.getSeasonEpisodeLabel();
            }
            long duration = -1;
            int watchedPercent = -1;
            if (serverEntry instanceof MediaEntry) {
                MediaEntry file = (MediaEntry) serverEntry;
                duration = file.getDuration();
                // Progress is computed only when 0 < position <= duration, which also rules out
                // division by zero. For example, a duration of 3,600,000 and a position of 900,000
                // give 90,000,000 / 3,600,000 = 25, so the guide is set to 0.25.
                if (duration >= 0) {
                    long position1 = file.getPlaybackPosition();
                    if (position1 >= 0 && duration >= position1) {
                        if (position1 > 0) {
                            watchedPercent = (int) ((position1 * 100) / duration);
                        }
                    }
                }

                holder.watchedIndicator.setVisibility(MediaHelper.isWatched(file) ? View.VISIBLE : View.GONE);
                // The button stays visible unless all three checks are true, which matches the
                // popup hiding one item per true check.
                if (!canConvertToTs(file) || !isLocalOnly(file) || !canPlayAsLive(file, castDevice)) {
                    holder.menuButton.setVisibility(View.VISIBLE);
                } else {
                    holder.menuButton.setVisibility(View.GONE);
                }
            } else {
                holder.watchedIndicator.setVisibility(View.GONE);
                holder.menuButton.setVisibility(View.GONE);
            }

            // A duration of zero or less, including the -1 used for non-media rows, hides both the
            // duration and the progress bar.
            if (duration <= 0) {
                holder.durationView.setVisibility(View.GONE);
                holder.positionBar.setVisibility(View.GONE);
                holder.durationView.setVisibility(View.GONE);
                holder.durationView.setText("");
            } else {
                if(watchedPercent >= 0) {
                    ConstraintLayout.LayoutParams guide = (ConstraintLayout.LayoutParams) holder.percentGuide.getLayoutParams();
                    // The progress bar is constrained to this guideline, so its fraction sets how
                    // much of the card the bar covers.
                    guide.guidePercent = watchedPercent / 100F;
                    holder.positionBar.setVisibility(View.VISIBLE);
                } else {
                    holder.positionBar.setVisibility(View.GONE);
                }

                holder.durationView.setVisibility(View.VISIBLE);
                String time = DateTimeUtils.formatTimestamp(duration);
                holder.durationView.setText(time);
            }

            holder.titleView.setText(title);
            holder.detailsView.setText(details);

            // Real posters fill the main image view; a placeholder icon goes in the separate
            // missing-poster view, and the main view is cleared so a recycled holder shows no old
            // poster.
            if (!missingPoster) {
                holder.posterView.setScaleType(DirectoryAdapter.posterScaleType);
                holder.posterView.setImageDrawable(poster);
                holder.missingPosterView.setVisibility(View.GONE);
                holder.posterView.setVisibility(View.VISIBLE);
            } else {
                holder.posterView.setImageDrawable(null);
                holder.missingPosterView.setImageDrawable(poster);
                holder.missingPosterView.setVisibility(View.VISIBLE);
                holder.posterView.setVisibility(View.GONE);
            }

            holder.textBackground.setBackgroundColor(bgColor);
        }
        // Placed outside the position check so a poster loaded for a holder that has since moved
        // is still kept for the row's next bind.
        if (serverEntry instanceof MediaEntry && !loadedFromCacheOrBuiltIn) {
            CachedPoster newValue = new CachedPoster(poster, titleColor, bgColor);
            bitmapCache.put(((MediaEntry) serverEntry).getUniqueId(), newValue);
        }
    }

    @Override
    public long getItemId(int pos) {
        // Uses the entry's timestamp as its stable id, which RecyclerView uses once
        // setHasStableIds is on.
        return entries.get(pos).getTimestamp();
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    /**
     * Logs which step of the chain supplied a row's image, in debug builds only.
     */
    private void logImageLocation(MediaEntry file, String from) {
        if (DCastApplication.isDebugBuild2()) {
            Log.i(logTag, "Image location - " + from + " - for " + file.getFileName());
        }
    }

    private int defaultBackgroundColor = -1;

    /**
     * Negative positions such as -1 from getAdapterPosition give null; positions past the end
     * throw from ArrayList.get.
     */
    public ServerEntry getEntry(int position) {
        if (position >= 0) {
            return entries.get(position);
        }
        return null;
    }

    /**
     * Returns the fragment's ad adapter, which may be null; callers then use adapter positions
     * unchanged.
     */
    public MoPubRecyclerAdapter getMoPubAdapter() {
        return fragment.getAdAdapter();
    }

    /**
     * @param adapterPosition The current adapter position (might have ads)
     * @return The adapter position in case the adapter positions with ads are taken into account
     */
    private int toOriginalPosition(final int adapterPosition) {
        MoPubRecyclerAdapter moPubAdapter = getMoPubAdapter();
        return moPubAdapter != null ? moPubAdapter.getOriginalPosition(adapterPosition) : adapterPosition;
    }

    /**
     * Audio entries count as local only, which hides the play-routing-through-phone item.
     */
    private boolean isLocalOnly(MediaEntry entry) {
            return entry.isAudio();
    }

    /**
     * True for any entry that is not an M3U entry, and for M3U entries only when this adapter was
     * built on a cast device.
     */
    private boolean canConvertToTs(MediaEntry entry) {
        return !(entry instanceof M3uFileEntry) || castDevice;
    }

    /**
     * True for any entry that is not an M3U entry, and for M3U entries only while the cast
     * controller is connected and this is not a cast device; the parameter shadows the field of
     * the same name.
     */
    private boolean canPlayAsLive(MediaEntry entry, boolean castDevice) {
        return !(entry instanceof M3uFileEntry) || (fragment.getCastController().isConnected() && !castDevice);
    }
}
