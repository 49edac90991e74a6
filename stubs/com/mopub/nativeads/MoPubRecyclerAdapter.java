// Stand-in for the MoPub SDK's com.mopub.nativeads.MoPubRecyclerAdapter (served 5.8.0 needs unserved
// volley at run time): wraps the app's adapter and forwards its items and change notices. No ad
// service is reached, so no ad ever takes a slot and positions stay the original ones.
package com.mopub.nativeads;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

public class MoPubRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final RecyclerView.Adapter originalAdapter;
    private final RecyclerView.AdapterDataObserver observer;

    /**
     * The activity and the positioning are ignored here, while MoPub uses them to build the placer
     * that decides where ads go.
     */
    public MoPubRecyclerAdapter(Activity activity, RecyclerView.Adapter originalAdapter,
                                MoPubNativeAdPositioning.MoPubClientPositioning adPositioning) {
        this.originalAdapter = originalAdapter;
        setHasStableIds(originalAdapter.hasStableIds());
        observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyItemRangeChanged(positionStart, itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                for (int i = 0; i < itemCount; i++) {
                    notifyItemMoved(fromPosition + i, toPosition + i);
                }
            }
        };
        originalAdapter.registerAdapterDataObserver(observer);
    }

    /**
     * Renderers are dropped here, while MoPub keeps them to render the ads it loads.
     */
    public void registerAdRenderer(MoPubAdRenderer adRenderer) {
    }

    /** Asks for no ads: there is no ad service. */
    public void loadAds(String adUnitId) {
    }

    public void destroy() {
        originalAdapter.unregisterAdapterDataObserver(observer);
    }

    /**
     * Always false here, as no ad takes a slot, while in MoPub it is true wherever an ad fills a
     * position.
     */
    public boolean isAd(int position) {
        return false;
    }

    /**
     * Unchanged here, while MoPub subtracts the ads placed before the position.
     */
    public int getOriginalPosition(int position) {
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return originalAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        originalAdapter.onBindViewHolder(holder, position);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        originalAdapter.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public int getItemCount() {
        return originalAdapter.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return originalAdapter.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return originalAdapter.getItemId(position);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        originalAdapter.onViewRecycled(holder);
    }
}
