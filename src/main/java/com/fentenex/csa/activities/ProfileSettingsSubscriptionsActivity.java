/*
 * Lists the user's purchased subscriptions in a RecyclerView, showing the title, price and
 * expiration date of each. onCreate requests the subscriptions from the data manager. A
 * Subscriptions event, delivered on the main thread, hands the data to the general manager, stores
 * the purchased products list and refreshes the adapter. The adapter reads that list field
 * directly, so it shows no rows until such an event arrives. A SystemEvent with code 630 reruns
 * the price update and redraws the list, and every other system event goes to the base class.
 */
package com.fentenex.csa.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fentenex.core.model.Subscription;
import com.fentenex.core.model.Subscriptions;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.utility.ItemDecorationDivider;
import com.fentenex.core.utility.LinearLayoutManagerFixed;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileSettingsSubscriptionsActivity extends FentenexBaseActivity {

    private static final String TAG = ProfileSettingsSubscriptionsActivity.class.getSimpleName();

    private Toolbar mToolbar;
    private TextView mToolbarText;

    private TextView mTitle;
    private RecyclerView mSubscriptionRecycler;
    private LinearLayoutManagerFixed mSubscriptionLayoutManager;
    private SimpleDateFormat mExpirationFormat;
    private SubscriptionsAdapter mSubscriptionAdapter;
    private List<Subscription> mSubscriptionList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handleIntent();

        setContentView(R.layout.activity_profilesettingssubscriptions);

        // The Subscriptions handler uses mSubscriptionAdapter, which is only created in initUI
        // below, so that event has to be delivered after onCreate returns.
        mDataManager.requestSubscriptions();

        initUI();
        initButtons();
        // The dialog is shown only when both GeneralManager.IS_ADSFREE and IS_CONTENTFREE are
        // false.
        if (!GeneralManager.IS_ADSFREE && !GeneralManager.IS_CONTENTFREE) showAdsFreeDialog(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sent on every resume, so each return to this screen is reported again.
        googleAnalyticsSendScreen("/m/Purchase/Subscriptions");
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_blank, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow acts like back, and finish() is also called, so the activity ends whatever
        // onBackPressed does.
        if (id == android.R.id.home) {
            onBackPressed();
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SystemEvent event) {
        // Code 630 is handled here, and every other code falls through to the base-class handler
        // so its behaviour is kept.
        Log.w(TAG, "onEvent " + event);
        // 630: subscription prices need to be refreshed
        if (event.getEvent() == 630) {
            mGeneralManager.updateSubscriptionsPrice();
            // Rebinds every row, so onBindViewHolder reads the list again after the price update.
            mSubscriptionAdapter.notifyDataSetChanged();
        } else {
            super.onMessageEvent(event);
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Subscriptions subscriptions) {
        Log.w(TAG, "onEvent " + subscriptions);
        // A null event is ignored. Otherwise the general manager stores the data, handles
        // purchases and generates SKU details before the list is replaced.
        if (subscriptions != null) {
            mGeneralManager.setSubscriptions(subscriptions);
            mGeneralManager.handlePurchases();
            mGeneralManager.generateSkudetails();
            // Only purchased products are shown. Replacing this reference changes what
            // getItemCount and onBindViewHolder read, and the notify that follows redraws the
            // rows.
            mSubscriptionList = subscriptions.getPurchasedProducts();
            mSubscriptionAdapter.notifyDataSetChanged();
        }
    }

    private void initUI() {
        //toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarText = (TextView) findViewById(R.id.toolbar_title);

        mTitle = (TextView) findViewById(R.id.profilesettingssubscriptions_plan);

        mSubscriptionRecycler = (RecyclerView) findViewById(R.id.profilesettingssubscriptions_recycler);
        mSubscriptionLayoutManager = new LinearLayoutManagerFixed(this);
        mSubscriptionRecycler.setLayoutManager(mSubscriptionLayoutManager);

        mSubscriptionRecycler.addItemDecoration(new ItemDecorationDivider(this, LinearLayoutManager.VERTICAL, 3));
        // Formats the day without a leading zero, the abbreviated month name and a four-digit
        // year, using the default locale and time zone.
        mExpirationFormat = new SimpleDateFormat("d MMM yyyy");
        mSubscriptionAdapter = new SubscriptionsAdapter();
        mSubscriptionRecycler.setAdapter(mSubscriptionAdapter);

        //toolbar
        setSupportActionBar(mToolbar);
        // setSupportActionBar must come first, or getSupportActionBar has no toolbar to return.
        // The built-in title is hidden because the toolbar's own TextView shows the title, which
        // is set just below.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mToolbarText.setText(getString(R.string.my_subscriptions));


    }

    private void handleIntent() {
    }

    private void initButtons() {
    }

    /**
     * Inner, non-static class, so it reads mSubscriptionList and mExpirationFormat from the
     * activity and holds no data of its own.
     */
    public class SubscriptionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_subscription, parent, false);
            return new ProfileSettingsSubscriptionsActivity.SubViewHolders(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            // getItemCount returns 0 when the list is null, so binding only happens once the list
            // is set and position is within its size.
            final Subscription subscription = mSubscriptionList.get(position);

            final SubViewHolders holder = (SubViewHolders) viewHolder;
            holder.title.setText(subscription.getTitle());
            // Price and currency are appended directly, with no separator between them.
            holder.price.setText(subscription.getPrice() + subscription.getPriceCurrency());
            // The expiration is stored as epoch milliseconds and formatted with the activity's
            // shared date format.
            holder.expiration.setText(mExpirationFormat.format(new Date(subscription.getExpirationMillis())));

        }

        @Override
        public int getItemCount() {
            return mSubscriptionList != null ? mSubscriptionList.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            // The ids are simply row positions, so an id does not stay with a subscription when
            // the list changes.
            return position;
        }
    }

    /**
     * Caches the three text views of one item_subscription row, so binding does not look them up
     * again.
     */
    private class SubViewHolders extends RecyclerView.ViewHolder {
        public View root;
        public TextView title;
        public TextView price;
        public TextView expiration;

        public SubViewHolders(View v) {
            super(v);
            root = v;
            title = (TextView) v.findViewById(R.id.item_subscription_title);
            price = (TextView) v.findViewById(R.id.item_subscription_price);
            expiration = (TextView) v.findViewById(R.id.item_subscription_expiration);
        }

    }
}
