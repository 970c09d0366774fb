package com.fentenex.csa.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fentenex.core.model.Subscription;
import com.fentenex.csa.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The offers of the purchase popups (ads-free and paid content): one row per subscription with its
 * title, description and a buy button. A tap on the row or the button hands the subscription to
 * the ClickListener, which starts the purchase.
 */
public class SubscriptionsPopupAdapter extends RecyclerView.Adapter<SubscriptionsPopupAdapter.SubscriptionViewHolder> {

    /**
     * Receives the offer the user picked.
     */
    public interface ClickListener {
        void onItemClick(Subscription aSkuDetails);
    }

    private Context mContext;
    private List<Subscription> mSubscriptions;
    private ClickListener mListener;

    /**
     * The offers are shown in their popup order (Subscription sorts by popupOrder); the caller's
     * list is copied, not changed.
     */
    public SubscriptionsPopupAdapter(Context context, List<Subscription> subscriptions, ClickListener listener) {
        mContext = context;
        mSubscriptions = subscriptions != null ? new ArrayList<>(subscriptions) : new ArrayList<Subscription>();
        Collections.sort(mSubscriptions);
        mListener = listener;
    }

    @Override
    public int getItemCount() {
        return mSubscriptions.size();
    }

    @NonNull
    @Override
    public SubscriptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_subscription_popup, parent, false);
        return new SubscriptionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SubscriptionViewHolder holder, int position) {
        final Subscription subscription = mSubscriptions.get(position);

        holder.title.setText(subscription.getTitle());
        holder.description.setText(subscription.getDescription());
        // The server's button text carries the price placeholder; without one the price and its
        // currency are shown.
        holder.button.setText(subscription.getButtonText() != null ? subscription.getButtonTextWithPrice()
                : subscription.getPrice() + " " + subscription.getPriceCurrency());

        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.onItemClick(subscription);
            }
        };
        holder.itemView.setOnClickListener(click);
        holder.button.setOnClickListener(click);
    }

    static class SubscriptionViewHolder extends RecyclerView.ViewHolder {
        TextView title, description;
        Button button;

        SubscriptionViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.item_subscription_popup_title);
            description = itemView.findViewById(R.id.item_subscription_popup_description);
            button = itemView.findViewById(R.id.item_subscription_popup_button);
        }
    }
}
