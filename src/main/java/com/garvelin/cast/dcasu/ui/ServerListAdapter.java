/*
 * Supplies server rows to a RecyclerView, either directly or wrapped by an ad adapter that inserts
 * extra rows, so positions from view holders are mapped back through getOriginalPosition before
 * indexing the servers list. setServers rebuilds the list from the fragment's discovered servers,
 * dropping those whose unique id is in the stored id list whenever the fragment's hideServers flag
 * is false. bindServer first shows the server's resource icon inside a tinted circle, then may
 * swap in a remote bitmap loaded by Glide. Each icon update checks that the holder still shows the
 * same server, and otherwise asks for a rebind. A row's popup menu removes, edits or hides the
 * server through the database and registry.
 */
package com.garvelin.cast.dcasu.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.UiUtils;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.database.AppDatabase;
import com.garvelin.cast.dcasu.server.IdentifiedServerInfo;
import com.garvelin.cast.dcasu.server.Server2;
import com.garvelin.cast.dcasu.server.ServerInfo;
import com.garvelin.cast.dcasu.server.ServerRegistry;
import com.garvelin.cast.dcasu.servers.account.AccountServerInfo;
import com.garvelin.cast.dcasu.servers.account.AccountServers;
import com.garvelin.cast.dcasu.c.local.LocalFileServer;
import com.garvelin.cast.dcasu.c.media.MediaServer;
import com.garvelin.cast.dcasu.ui.dialogs.ServerDialogs;
import com.mopub.nativeads.MoPubRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides the server views of the server list to a RecyclerView.
 */
public class ServerListAdapter extends RecyclerView.Adapter<ServerListAdapter.ServerViewHolder> {

    private final ServerListFragment fragment;
    private DCastApplication app = null;
    /**
     * The adapter's own list, holding only servers and no ad rows; setServers clears and refills
     * this instance and never replaces it.
     */
    private List<Server2> servers = new ArrayList<>();
    private Resources resources = null;
    /**
     * Unique ids read from AppDatabase in setServers; a server whose id appears here is left out
     * of the list and offered "unhide" in its menu.
     */
    private List<String> hiddenServerIds;

    private static final String TAG = ServerListAdapter.class.getName();

    /**
     * Initialize the dataset of the Adapter.
     *
     * @param serverListFragment containing the server we are going to use
     */
    public ServerListAdapter(ServerListFragment serverListFragment) {
        // The constructor must run on the UI thread; it reads the application object from the
        // fragment's activity, so the fragment has to be attached.
        UiUtils.checkUiThread();
        app = (DCastApplication) serverListFragment.getActivity().getApplication();
        fragment = serverListFragment;
    }

    /**
     * Indexes the adapter's own list, so callers holding a position from the RecyclerView must map
     * it through getOriginalPosition first when ads are shown.
     */
    Server2 getServer(int position) {
        return servers.get(position);
    }

    void setServers(List<Server2> availableServers) {
        UiUtils.checkUiThread();
        servers.clear();
        hiddenServerIds = AppDatabase.getVisibleServerIds();
        List<Server2> toAdd;
        // The local flag is the inverse of the fragment's hideServers, so filtering happens while
        // the fragment flag is false, and toggleHideServers switches to showing every server.
        boolean hideServers = !fragment.isHideServers();
        if (hideServers) {
            toAdd = new ArrayList<>();
            for (Server2 availableServer : availableServers) {
                if (isNotHidden(availableServer)) {
                    toAdd.add(availableServer);
                }
            }
        } else {
            // No copy is made here, but addAll below copies the elements into the adapter's list,
            // so later changes to the caller's list do not alter the rows.
            toAdd = availableServers;
        }
        servers.addAll(toAdd);
        // A full refresh is needed because the list may have changed in any way, not just by
        // single inserts or removals.
        notifyDataSetChanged();
    }

    /**
     * Expects an original (ad-free) position; negative values, which come from holders no longer
     * in the list, are ignored.
     */
    private void onServerSelected(int position) {
        UiUtils.checkUiThread();
        if (position >= 0 && fragment != null) {
            fragment.openServer(servers.get(position));
        }
    }

    @Override
    public void onBindViewHolder(ServerViewHolder holder, int position) {
        bindServer(holder, position);
    }

    @Override
    public ServerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ServerViewHolder createHolder( ViewGroup parent, int viewType) {
        // Create a new view, which defines the UI of the list item
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.server_list_item, parent, false);
        return new ServerViewHolder(this, v);
    }

    /**
     * Binds in two stages: the resource icon is applied at once, and if the server has an image
     * address, a Glide bitmap later replaces it. Both stages go through applyIcon, which checks
     * that the holder still shows this server.
     */
    public void bindServer(final ServerViewHolder holder, final int position) {
        final Server2 server = servers.get(position);
        if (server != null) {
            final String imageAddress = server.getImageAddress();
            final int imageResource = server.getIconResId();
            applyResourceIcon(holder, position, imageResource, server);
            final AppCompatImageView view = holder.serverImage;
            // Glide is only started for a live activity; loading with a fragment whose activity is
            // finishing would fail.
            if (imageAddress != null && fragment != null  && UiUtils.isActivityAlive(fragment.getActivity())) {
                Glide.with(fragment)
                        .load(imageAddress)
                        .asBitmap()//Use the bitmap and not a gif...
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                // The callback can come after the view is detached, so resources
                                // are fetched from the cached source rather than from the
                                // fragment.
                                Resources nonNullResources = loadResources();
                                if (nonNullResources != null) {
                                    applyIcon(holder, position, new BitmapDrawable(nonNullResources, bitmap), server, ImageView.ScaleType.CENTER_CROP, false);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Fetches Resources once from AppLogger and keeps them for later bitmap callbacks; a null
     * result is not cached, so the next call tries again.
     */
    private Resources loadResources() {
        if (resources == null) {
            resources = AppLogger.getResources2();
        }
        return resources;
    }

    /**
     * Resource icons are shown fit-centered inside the circle frame (makeCircle true), in contrast
     * to remote bitmaps, which fill the square image center-cropped.
     */
    private void applyResourceIcon(final ServerViewHolder holder, final int position, @DrawableRes int imageResource, Server2 server) {
        Drawable image = AppCompatResources.getDrawable(fragment.getActivity(), imageResource);
        applyIcon(holder, position, image, server, ImageView.ScaleType.FIT_CENTER, true);
    }

    /**
     * The holder's adapter position can refer to the outer ad adapter, so it is translated before
     * lookup; out-of-range or negative results leave adapterServer null and the check fails.
     */
    private boolean isSameServerAt(ServerViewHolder holder, int position, Server2 server) {
        int originalPosition = getOriginalPosition(holder.getAdapterPosition());
        Server2 adapterServer = null;
        if (originalPosition < getItemCount() && originalPosition >= 0) {
            adapterServer = getServer(originalPosition);
        }
        return server.equals(adapterServer);
    }

    /**
     * Applies the drawable and the name and protocol labels only if the holder still shows the
     * given server. A recycled holder instead schedules notifyItemChanged(position) on the UI
     * thread, so the row bound at that position is redrawn with fresh data.
     */
    private void applyIcon(final ServerViewHolder holder, final int position, Drawable image, final Server2 server, ImageView.ScaleType scaleType, boolean makeCircle) {
        if (isSameServerAt(holder, position, server)) {
            // Non-circle mode shows the full square image and hides the circle image and both
            // surround views.
            if (!makeCircle) {
                holder.serverImage.setImageDrawable(image);
                holder.serverImage.setScaleType(scaleType);
                holder.serverImage.setVisibility(View.VISIBLE);
                holder.serverImageCircle.setVisibility(View.GONE);
                holder.circleSurroundWhite.setVisibility(View.GONE);
                holder.circleSurroundDarkGrey.setVisibility(View.GONE);
            } else {
                holder.serverImage.setVisibility(View.GONE);
                // Local file and media servers get a white ring around the circle icon; every
                // other server type gets a dark grey ring.
                if (server instanceof LocalFileServer || server instanceof MediaServer) {
                    holder.circleSurroundWhite.setVisibility(View.VISIBLE);
                    holder.circleSurroundDarkGrey.setVisibility(View.GONE);
                } else {
                    holder.circleSurroundWhite.setVisibility(View.GONE);
                    holder.circleSurroundDarkGrey.setVisibility(View.VISIBLE);
                }
                // -1 marks a server without a tint color; otherwise the drawable is tinted with
                // that color resource before display.
                if (server.getColorResId() != -1) {
                    DrawableCompat.setTint(image, ContextCompat.getColor(fragment.getActivity(), server.getColorResId()));
                }
                holder.serverImageCircle.setImageDrawable(image);
                holder.serverImageCircle.setScaleType(scaleType);
                holder.serverImageCircle.setVisibility(View.VISIBLE);
            }
            holder.serverName.setText(server.getDisplayName2());
            holder.serverNameMiddle.setText(server.getDisplayName2());
            final String protocolName = server.getProtocolManager().getName();
            holder.serverProtocol.setText(protocolName);
            // With no protocol name, the name moves to the centered label and the protocol label
            // is hidden; otherwise the top name and the protocol label show and the centered one
            // is hidden.
            if (TextUtils.isEmpty(protocolName)) {
                UiUtils.setVisibilityAll(View.GONE, holder.serverName, holder.serverProtocol);
                UiUtils.setVisibilityAll(View.VISIBLE, holder.serverNameMiddle);
            } else {
                UiUtils.setVisibilityAll(View.VISIBLE, holder.serverName, holder.serverProtocol);
                UiUtils.setVisibilityAll(View.GONE, holder.serverNameMiddle);
            }
        } else {
            // Posting rather than calling notifyItemChanged directly keeps the notification out of
            // the bind or Glide callback currently running.
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    notifyItemChanged(position);
                }
            };
            UiUtils.postToUiThread(r);
        }
    }

    @Override
    public int getItemCount() {
        UiUtils.checkUiThread();
        return servers.size();
    }


    /**
     * Expects an original position. The notification goes to this adapter, which the ad adapter,
     * when present, observes and maps to its own rows.
     */
    void removeServer(int position) {
        servers.remove(position);
        notifyItemRemoved(position);
    }

    private MoPubRecyclerAdapter getAdsAdapter() {
        return fragment.getAdsAdapter();
    }

    /**
     * With ads, positions seen by the RecyclerView include ad rows. For example, with an ad fixed
     * at position 1, outer position 2 maps to server index 1. Without the ad adapter, the position
     * is returned unchanged.
     */
    private int getOriginalPosition(int position) {
        MoPubRecyclerAdapter adsAdapter = getAdsAdapter();
        if (adsAdapter != null) {
            return adsAdapter.getOriginalPosition(position);
        } else {
            return position;
        }
    }

    /**
     * Relies on setServers having loaded hiddenServerIds; calling it before the first setServers
     * would dereference a null list.
     */
    private boolean isNotHidden(Server2 availableServer) {
        final String uniqueId = availableServer.getUniqueId(false);
        return !hiddenServerIds.contains(uniqueId);
    }

    /**
     * Provide a reference to the views for each data item
     * Complex data labels may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public class ServerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView serverName;
        private final TextView serverNameMiddle;
        private final AppCompatImageView serverImage;
        private final ImageView serverImageCircle;
        private final View circleSurroundDarkGrey;
        private final View circleSurroundWhite;
        private final TextView serverProtocol;
        private final CardView cardView;
        private final View menuButton;
        /**
         * The adapter the holder was created by, used for selection; other calls reach the
         * enclosing adapter instance directly.
         */
        private final ServerListAdapter adapter;

        public ServerViewHolder(ServerListAdapter adapter, View view) {
            super(view);
            this.adapter = adapter;
            // Define click listener for the ViewHolder's View.
            cardView = (CardView) view;
            serverName = (TextView) view.findViewById(R.id.server_name);
            serverNameMiddle = (TextView) view.findViewById(R.id.server_name_middle);
            serverImage = (AppCompatImageView) view.findViewById(R.id.server_image);
            serverImageCircle = (ImageView) view.findViewById(R.id.server_image_circle);
            circleSurroundWhite = view.findViewById(R.id.circle_surround_white);
            circleSurroundDarkGrey = view.findViewById(R.id.circle_surround_dark_grey);
            serverProtocol = (TextView) view.findViewById(R.id.server_protocol);
            menuButton = view.findViewById(R.id.server_list_item_menu);
            // The card and the menu button share one listener, which tells them apart by view id.
            cardView.setOnClickListener(this);
            menuButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            final int adapterPosition = getAdapterPosition();
            // A holder being removed or not yet laid out reports a negative position, and the ad
            // adapter can also return a negative value, so both are rejected before any lookup.
            final int pos = getOriginalPosition(adapterPosition);
            if (pos < 0) {
                Log.w(TAG, "Invalid position " + pos + ":" + adapterPosition);
                return;
            }
            switch (v.getId()) {
                // The card is the root view of the item layout, so this id is the one given to the
                // card in that layout.
                case R.id.server_item_cardview:
                    adapter.onServerSelected(pos);
                    break;
                case R.id.server_list_item_menu:
                    PopupMenu popup = new PopupMenu(v.getContext(), v);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.server_list_item_menu, popup.getMenu());
                    // The menu is built per click, so the removable, editable and hidden states
                    // reflect the server at the moment of the click.
                    final Server2 server = getServer(pos);
                    if (!server.isRemovable()) {
                        MenuItem remove = popup.getMenu().findItem(R.id.remove_server);
                        remove.setVisible(false);
                    }
                    if (!server.isEditable()) {
                        MenuItem edit = popup.getMenu().findItem(R.id.edit_server);
                        edit.setVisible(false);
                    }
                    final MenuItem hide = popup.getMenu().findItem(R.id.hide_server);
                    // Captured when the menu opens; the hide item below uses this value, not a
                    // value read again when the item is chosen.
                    final boolean visible = isNotHidden(server);
                    if (visible) {
                        hide.setTitle(R.string.hide_server);
                    } else {
                        hide.setTitle(R.string.unhide_server);
                    }
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            ServerInfo serverInfo = server.getServerInfo();
                            switch (item.getItemId()) {
                                case R.id.remove_server:
                                    // The row is removed from the adapter before the backing store
                                    // changes, so the list updates at once; the registry refresh
                                    // afterwards rebuilds the full list.
                                    removeServer(pos);
                                    if (server != null) {
                                        // Only servers with identified info are deleted from the
                                        // database; account servers are removed by logging out,
                                        // and other info types change only the displayed row.
                                        if (serverInfo instanceof IdentifiedServerInfo) {
                                            AppDatabase.removeServer((IdentifiedServerInfo) serverInfo);
                                        } else  if (serverInfo instanceof AccountServerInfo) {
                                            AccountServers.logout(fragment.getActivity());
                                        }
                                        ServerRegistry.getInstance().refreshAll();
                                    }
                                    ServerRegistry.getInstance().refreshAll();
                                    break;
                                case R.id.edit_server:
                                    // The cast assumes that any server offering the edit item has
                                    // IdentifiedServerInfo; otherwise this throws
                                    // ClassCastException.
                                    ServerDialogs.showEditServerDialog(fragment.getActivity(), (IdentifiedServerInfo) serverInfo);
                                    break;
                                case R.id.hide_server:
                                    // Hiding adds the server's id to the stored list and unhiding
                                    // removes it; the fragment refresh then rebuilds the filtered
                                    // list from that data.
                                    if (visible) {
                                        AppDatabase.addServerVisibility(server.getUniqueId(false));
                                    } else {
                                        AppDatabase.removeServerVisibility(server.getUniqueId(false));
                                    }
                                    fragment.onRefresh();
                                    break;
                                default:
                                    break;
                            }

                            // Returning false leaves the click unconsumed after the action has
                            // already run.
                            return false;
                        }
                    });
                    // Showing a popup for a finishing activity would fail to attach its window, so
                    // the menu is built but not shown then.
                    if (UiUtils.isActivityAlive(fragment.getActivity())) {
                        popup.show();
                    }
                    break;
                default:
                    // Only the card and the menu button have this listener, so another id is
                    // unexpected and is reported rather than ignored silently.
                    AppLogger.reportException(new Exception("Strange view click " + v.getId()));
                    break;
            }
        }
    }
}
