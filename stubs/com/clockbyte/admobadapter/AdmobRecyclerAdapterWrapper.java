/*
 * Stand-in for the admobadapter library (com.clockbyte.admobadapter), which the registry does not
 * serve. The real wrapper mixes AdMob native ads into a RecyclerView adapter's rows; ads are a
 * service that is not rebuilt, so this wrapper shows exactly the wrapped adapter's rows and no
 * ads: it hands every adapter call on to the wrapped adapter and forwards its change events.
 * An ad request (requestUpdateAd) is answered with a load failure through the AdmobListener; the
 * ad placement settings have no effect.
 */
package com.clockbyte.admobadapter;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

import java.util.List;

/**
 * A RecyclerView adapter around the app's adapter, with room for ads that never come.
 */
public class AdmobRecyclerAdapterWrapper extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter;
    private AdmobFetcherBase.AdmobListener mAdListener;

    /** Passes the wrapped adapter's change events on as this adapter's own. */
    private final RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {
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

    /** activity and adUnitId would serve the ad requests; there is no ad service to ask. */
    public AdmobRecyclerAdapterWrapper(Activity activity, String adUnitId) {
    }

    /** Sets the adapter whose rows are shown, replacing (and unhooking) the previous one. */
    @SuppressWarnings("unchecked")
    public void setAdapter(RecyclerView.Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterAdapterDataObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mObserver);
        }
        notifyDataSetChanged();
    }

    // Ad layout and placement: no ad rows are ever placed, so these settings have no effect.

    public void setUnifiedAdsLayoutContext(AdLayoutContext adLayoutContext) {
    }

    public void setLimitOfAds(int limitOfAds) {
    }

    public void setNoOfDataBetweenAds(int noOfDataBetweenAds) {
    }

    public void setFirstAdIndex(int firstAdIndex) {
    }

    public void setViewTypeBiggestSource(int viewTypeBiggestSource) {
    }

    public void setAdListener(AdmobFetcherBase.AdmobListener adListener) {
        mAdListener = adListener;
    }

    /** Asks for fresh ads: with no ad service, the listener is told the request failed. */
    public void requestUpdateAd() {
        if (mAdListener != null) {
            mAdListener.onAdFailed(AdRequest.ERROR_CODE_INTERNAL_ERROR,
                    new LoadAdError(AdRequest.ERROR_CODE_INTERNAL_ERROR, "No ad service in this build",
                            AdError.UNDEFINED_DOMAIN), null);
        }
    }

    /** No ads were fetched, so there are none to free. */
    public void destroyAds() {
    }

    @Override
    public int getItemCount() {
        return mAdapter != null ? mAdapter.getItemCount() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return mAdapter.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return mAdapter.getItemId(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return mAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        mAdapter.onBindViewHolder(holder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        mAdapter.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        mAdapter.onViewRecycled(holder);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        mAdapter.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        mAdapter.onViewDetachedFromWindow(holder);
    }
}
