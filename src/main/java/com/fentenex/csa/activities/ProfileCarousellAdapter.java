/*
 * A RecyclerView adapter for a scrolling carousel of suggested profiles. Each card shows a
 * nickname, a badge, a picture, a follow button and a dismiss button. When attached, it adds two
 * scroll listeners. A Glide preloader fetches pictures four items ahead. A second listener asks
 * the data manager for more suggestions once the last item comes into view. Following or
 * dismissing a profile sends a request, removes the profile from the shared list and redraws the
 * whole list. Tapping a card opens a profile screen chosen by the profile's owner and type, unless
 * the user is a guest. The list passed in must support add and remove, because addProfiles appends
 * to it and the buttons delete from it.
 */
package com.fentenex.csa.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.fentenex.core.model.ProfileExtended;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;
import com.omega_r.libs.OmegaCenterIconButton;

import java.util.List;

/**
 * Serves as its own preload model provider, so RecyclerViewPreloader can ask it for the items and
 * Glide requests to fetch ahead of scrolling.
 */
public class ProfileCarousellAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ListPreloader.PreloadModelProvider<ProfileItem> {

    private static final String TAG = "PostCarousellAdapter";
    private List<ProfileItem> profiles;
    private Context mContext;

    private LayoutInflater mInflater;
    /**
     * One builder is shared by binding and preloading, and both load the same ".jpg" URL with the
     * same options. This way preloaded images land under the same cache keys that binding later
     * asks for.
     */
    private RequestBuilder<Drawable> requestProfileBuilder;
    private ViewPreloadSizeProvider<ProfileItem> preloadSizeProvider;
    /**
     * While true, the scroll listener sends no further load-more requests.
     */
    private boolean isLoadingMore = false;

    public ProfileItem getItem(int index) {
        return profiles.get(index);
    }

    public ProfileCarousellAdapter(Context context, List<ProfileItem> array) {

        mContext = context;
        profiles = array;

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        requestProfileBuilder = GlideApp.with(context)
                .asDrawable()
                .error(R.drawable.ic_profileimage_feed)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop();

        preloadSizeProvider = new ViewPreloadSizeProvider<>();
    }

    /**
     * Appends to the current list instead of replacing it. A null list is ignored.
     */
    public void addProfiles(List<ProfileItem> array) {
        if (array != null) {
            profiles.addAll(array);
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces the list reference. A null list keeps the old list shown.
     */
    public void setProfileItems(List<ProfileItem> array) {
        if (array != null) {
            profiles = array;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // The last argument makes the preloader fetch images for 4 items beyond the visible ones.
        recyclerView.addOnScrollListener(new RecyclerViewPreloader<>(GlideApp.with(mContext), this, preloadSizeProvider, 4));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            private int visibleItemCount, totalItemCount, firstVisibleItemPosition;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = recyclerView.getLayoutManager().getChildCount();
                totalItemCount = recyclerView.getLayoutManager().getItemCount();
                // The cast requires a LinearLayoutManager.
                firstVisibleItemPosition = ((LinearLayoutManager) (recyclerView.getLayoutManager())).findFirstVisibleItemPosition();
                // The request fires once the visible range reaches the end. For example, first
                // visible 6 plus 4 visible = 10 >= 10 total, so it fires. An empty or null list
                // never triggers it.
                if (profiles != null && profiles.size() > 0 && (firstVisibleItemPosition + visibleItemCount >= totalItemCount) && !isLoadingMore) {

                    FentenexBaseActivity.mDataManager.requestProfilesSuggested(0);
                    isLoadingMore = true;
                }
            }
        });
    }

    @NonNull
    @Override
    public List<ProfileItem> getPreloadItems(int position) {
        return profiles;
    }

    @Nullable
    @Override
    public RequestBuilder<?> getPreloadRequestBuilder(@NonNull ProfileItem item) {
        // Returning null skips preloading for profiles with no id, with no picture id, or with the
        // literal picture id "null". This matches the cases that binding handles without Glide.
        if (TextUtils.isEmpty(item.getUserId()) || TextUtils.isEmpty(item.getPictureId()) || item.getPictureId().equalsIgnoreCase("null")) return null;
        return requestProfileBuilder.clone().load(FentenexBaseActivity.mPreferenceManager.getString("s3_user_url", "") + item.getUserId() + "/profile/" + item.getPictureId() + ".jpg");
    }

    @Override
    public int getItemCount() {
        return profiles != null && profiles.size() > 0 ? profiles.size() : 0;
    }

    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mInflater.inflate(R.layout.item_profile_carousel, parent, false);
        return new CarouselViewHolder(v);
    }

    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        final ProfileItem profileItem = getItem(position);
        final CarouselViewHolder carouselViewHolder = (CarouselViewHolder) holder;
        carouselViewHolder.name.setText(profileItem.getNickname());
        // The influencer badge takes precedence over the verified one. Resource 0 clears the badge
        // on a recycled card.
        if (profileItem.isInfluencer()) carouselViewHolder.profileIcon.setImageResource(R.drawable.ic_influencer_s);
        else if (profileItem.isVerified()) carouselViewHolder.profileIcon.setImageResource(R.drawable.ic_verified_s);
        else carouselViewHolder.profileIcon.setImageResource(0);

        String uid = FentenexBaseActivity.mPreferenceManager.getString("uid", "");
        // Your own profile gets no follow button. INVISIBLE keeps its space in the card.
        carouselViewHolder.follow.setVisibility(uid.equals(profileItem.getUserId()) ? View.INVISIBLE : View.VISIBLE);

        final boolean isFavorite = profileItem.isFavorite();
        carouselViewHolder.follow.setText(isFavorite ? R.string.following : R.string.follow);
        carouselViewHolder.follow.setCompoundDrawablesWithIntrinsicBounds(isFavorite ? 0 : R.drawable.ic_follow_s, 0, 0, 0);
        // An already-followed profile shows "following" with no icon, and its button is disabled.
        carouselViewHolder.follow.setEnabled(!isFavorite);
        carouselViewHolder.follow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (isFavorite) {
                    ((FentenexBaseActivity) mContext).googleAnalyticsSendEvent("SuggestedProfile", "User UnFollow From SuggestedProfile", String.valueOf(holder.getAbsoluteAdapterPosition()));
                    FentenexBaseActivity.mDataManager.requestProfileUnFollow(profileItem.getUserId());
                    profileItem.setFavorite(false);
                } else {
                    ((FentenexBaseActivity) mContext).googleAnalyticsSendEvent("SuggestedProfile", "User Follow From SuggestedProfile", String.valueOf(holder.getAbsoluteAdapterPosition()));
                    FentenexBaseActivity.mGeneralManager.playSound(9, 1);
                    FentenexBaseActivity.mDataManager.requestProfileFollow(profileItem.getUserId(), 0);
                    profileItem.setFavorite(true);

                    // The followed profile leaves the carousel. remove(Object) matches by equals,
                    // and notifyDataSetChanged rebinds every remaining card.
                    profiles.remove(profileItem);
                    notifyDataSetChanged();
                }
                ((CarouselViewHolder) holder).follow.setEnabled(!profileItem.isFavorite());
                ((CarouselViewHolder) holder).follow.setText(profileItem.isFavorite() ? R.string.following : R.string.follow);
                ((CarouselViewHolder) holder).follow.setCompoundDrawablesWithIntrinsicBounds(profileItem.isFavorite() ? 0 : R.drawable.ic_follow_s, 0, 0, 0);
            }
        });

        carouselViewHolder.profileCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((FentenexBaseActivity) mContext).googleAnalyticsSendEvent("SuggestedProfile", "Cancel", profileItem.getUserId());
                FentenexBaseActivity.mGeneralManager.playSound(1, 1);
                FentenexBaseActivity.mDataManager.requestProfileSuggestRemove(profileItem.getUserId());
                // Dismissing a suggestion also marks it as favourite before removing it from the
                // list.
                profileItem.setFavorite(true);

                profiles.remove(profileItem);
                notifyDataSetChanged();
            }
        });

        // Uses the same URL pattern and builder as getPreloadRequestBuilder, so a preloaded image
        // can be served from cache.
        if (!TextUtils.isEmpty(profileItem.getUserId()) && !TextUtils.isEmpty(profileItem.getPictureId()) && !profileItem.getPictureId().equalsIgnoreCase("null"))
            requestProfileBuilder.load(FentenexBaseActivity.mPreferenceManager.getString("s3_user_url", "") + profileItem.getUserId() + "/profile/" + profileItem.getPictureId() + ".jpg").into(carouselViewHolder.profileImage);
        else {
            // Clearing stops any pending load into this recycled view before the default icon is
            // set.
            GlideApp.with(mContext).clear(carouselViewHolder.profileImage);
            carouselViewHolder.profileImage.setImageResource(R.drawable.ic_profileimage_feed);
        }

        carouselViewHolder.lo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (TextUtils.isEmpty(profileItem.getUserId())) return;
                // Your own id opens the own-profile screen. Type 4 opens the team screen.
                // Everything else opens the general profile screen.
                Intent intent = new Intent(mContext, profileItem.getUserId().equals(FentenexBaseActivity.mPreferenceManager.getString("uid", "")) ? ProfileMyActivity.class : profileItem.getType() == 4 ? ProfileTeamActivity.class : ProfileActivity.class);

                // type 1 is a player, type 4 a team
                switch (profileItem.getType()) {
                    case 1:
                        intent.putExtra("Player", new ProfileExtended(profileItem));
                        break;
                    case 4:
                        intent.putExtra("Team", new ProfileExtended(profileItem));
                        break;
                    default:
                        intent.putExtra("Profile", profileItem);
                }

                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                ActivityCompat.startActivity(mContext, intent, options.toBundle());
            }
        });

        // Set after the normal listener so that it replaces it for guests. The name's click is
        // routed through lo.performClick below, so it reaches the guest listener too.
        if (GeneralManager.isGuest)
            carouselViewHolder.lo.setOnClickListener(((FentenexBaseActivity) mContext).onGuestClickListener);

        // Tapping the name acts as a tap on the row.
        carouselViewHolder.name.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                carouselViewHolder.lo.performClick();
            }
        });
        // Gives the preloader the profile image view to measure, so preload requests use its size.
        preloadSizeProvider.setView(carouselViewHolder.profileImage);
    }

    /**
     * lo is the whole card view, so a tap anywhere outside the buttons opens the profile.
     */
    public class CarouselViewHolder extends RecyclerView.ViewHolder {

        OmegaCenterIconButton follow;
        ImageButton profileCancel;
        ImageView profileImage, profileIcon, profileImageFlag;
        TextView name;
        View lo;

        public CarouselViewHolder(View itemView) {
            super(itemView);

            lo = itemView;
            profileImage = itemView.findViewById(R.id.item_userlist_image);
            profileImageFlag = itemView.findViewById(R.id.item_userlist_flag);
            profileIcon = itemView.findViewById(R.id.item_userlist_name_icon);
            profileCancel = itemView.findViewById(R.id.profilesuggestion_thumb_cancel);
            name = itemView.findViewById(R.id.item_userlist_name);
            follow = itemView.findViewById(R.id.item_userlist_follow);
        }
    }
}
