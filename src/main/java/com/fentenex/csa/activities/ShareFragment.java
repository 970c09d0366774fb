/*
 * Shows a bottom sheet for sharing a feed item, either as a repost inside the app with an edited
 * caption or as an external link through the system share chooser. Typing in the caption produces
 * query tokens, and onQueryReceived schedules a server lookup for each one. Replies arrive through
 * EventBus, either as a SystemEvent holding a JSON array of people or as a Moments object of
 * hashtags, and they fill PersonMentionAdapter or HashtagAdapter in one shared suggestion list.
 * Picking a person stores a UserLink with its character offsets in mLinks, and the text watcher
 * keeps those offsets in step with edits. The repost button rewrites each mention still present
 * into its pattern before sending a cloned feed item. Events are only received between onResume
 * and onPause.
 */
package com.fentenex.csa.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.HashtagItem;
import com.fentenex.core.model.Moments;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.model.UserLink;
import com.fentenex.core.utility.LinkifyHash;
import com.fentenex.core.utility.tokenization.FentenexTokenizer;
import com.fentenex.core.utility.tokenization.FentenexTokenizerConfig;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;
import com.fentenex.csa.utility.AppRegex;
import com.linkedin.android.spyglass.suggestions.SuggestionsResult;
import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.ui.MentionsEditText;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as query receiver, suggestion listener and visibility manager for its own MentionsEditText,
 * so tokenizing, lookup and list visibility all route through this one instance.
 */
public class ShareFragment extends BottomSheetDialogFragment implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {
    private static final String TAG = "ShareFragment";
    private static final String ARG_FEED_ITEM = "feedItem";
    private static final String ARG_SCREEN_ORIGIN = "screenOrigin";

    private View rootView;

    /**
     * Caption length captured in beforeTextChanged; afterTextChanged compares it with the new
     * length to tell a multi-character deletion from a one-character edit.
     */
    private int previousLength;

    private View thumb;
    private ImageView userImage;
    private MentionsEditText repostText;
    private ImageView userFlag;
    private ImageView nameIcon;
    private TextView userName;
    private TextView more;
    private Button repost;
    private RecyclerView mUserRecycler;

    private PersonMentionAdapter mUserAdapter;

    /**
     * Query text without its leading @ or #. It is read both when the delayed lookup fires and
     * when results arrive, so both use the latest token rather than the one current when the
     * lookup was scheduled.
     */
    private QueryToken mCurrentQueryToken;
    /**
     * Main-thread handler created in initUI that delays suggestion lookups; mQueryRunnable holds
     * the lookup most recently built by onQueryReceived.
     */
    private Handler mQueryHandler;
    private Runnable mQueryRunnable;

    private FeedItem feedItem;
    /**
     * Mentions chosen from the list, each with start and end offsets into the caption; created in
     * initUI and cleared after a repost.
     */
    private List<UserLink> mLinks;
    /**
     * Source that filters person suggestions; it starts from local resources and is replaced by
     * each server reply.
     */
    private UserLink.PersonLoader people;
    /**
     * Passed unchanged to the analytics events of both share paths.
     */
    private int mScreenOrigin;

    /**
     * Stores the item and origin both in fields and in the arguments Bundle. The fields serve this
     * instance, while the Bundle survives recreation, when only the public constructor runs.
     */
    public static ShareFragment newInstance(FeedItem feedItem, int screenOrigin) {
        ShareFragment fragment = new ShareFragment(feedItem, screenOrigin);
        Bundle args = new Bundle();
        args.putSerializable(ARG_FEED_ITEM, feedItem);
        args.putInt(ARG_SCREEN_ORIGIN, screenOrigin);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Used by the framework when it recreates the sheet; onCreate restores the fields from the
     * arguments Bundle.
     */
    public ShareFragment() {
    }

    private ShareFragment(FeedItem feedItem, int screenOrigin) {
        this.feedItem = feedItem;
        this.mScreenOrigin = screenOrigin;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments override the constructor values, and after recreation they are the only
        // source of both fields.
        Bundle args = getArguments();
        if (args != null) {
            feedItem = (FeedItem) args.getSerializable(ARG_FEED_ITEM);
            mScreenOrigin = args.getInt(ARG_SCREEN_ORIGIN);
        }
        // Must run before the dialog is built, which happens after onCreate, so that the sheet
        // uses the custom style.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogStyle);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initUI needs the dialog and sets the view fields that initButtons then wires up, so this
        // order is required.
        rootView = inflater.inflate(R.layout.dialogfragment_bottom_postshare, container, false);
        initUI(rootView);
        initButtons();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because the fragment is registered only while resumed, suggestion replies posted while
        // the sheet is paused are not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Removes the most recently scheduled lookup from the handler queue.
        mQueryHandler.removeCallbacks(mQueryRunnable);
        super.onDestroy();
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // repostText is null if the view was never created; otherwise the keyboard opened for the
        // caption is closed before the dialog goes away.
        if (repostText != null) {
            InputMethodManager imm = (InputMethodManager) repostText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(repostText.getWindowToken(), 0);
        }
        super.onDismiss(dialog);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Moments moments) {
        // An empty reply returns early, so the list keeps its current adapter and visibility.
        if (moments == null || moments.getMoments() == null) {
            return;
        }
        // Hashtags are filtered against the current token. A fresh HashtagAdapter replaces
        // whatever adapter the list had, and the list is hidden when the reply holds no moments.
        List<HashtagItem> suggestions = moments.getSuggestions(mCurrentQueryToken);
        mUserRecycler.setAdapter(new HashtagAdapter(suggestions));
        mUserRecycler.setVisibility(((moments != null && moments.getMoments() != null && moments.getMoments().size() > 0) ? View.VISIBLE : View.GONE));
    }

    /**
     * POSTING delivers the event on whatever thread posted it.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(SystemEvent event){
        Log.i(TAG, "received SystemEvent " + (int) event.getEvent() + " : " + event.getExtraData());
        // Only event code 45 is handled. Its extra data must parse as a JSON array of people; a
        // parse failure is printed and leaves the old list in place.
        switch (event.getEvent()) {
            case 45:
                try {
                    // The new loader replaces people, and its suggestions for the current token go
                    // through onReceiveSuggestionsResult, the same path a library result takes.
                    people = new UserLink.PersonLoader(new JSONArray(event.getExtraData()));
                    mUserAdapter.notifyDataSetChanged();
                    List<UserLink> suggestions = people.getSuggestions(mCurrentQueryToken);
                    SuggestionsResult result = new SuggestionsResult(mCurrentQueryToken, suggestions);
                    onReceiveSuggestionsResult(result, "user_link");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onReceiveSuggestionsResult(@NonNull SuggestionsResult result, @NonNull String bucket) {
        result.getSuggestions();
        // Each result gets a new adapter that is assigned to both mUserAdapter and the list; the
        // bucket argument is not used.
        PersonMentionAdapter adapter = mUserAdapter = new PersonMentionAdapter(result.getSuggestions());
        mUserRecycler.setAdapter(adapter);
    }

    @NonNull
    @Override
    public List<String> onQueryReceived(@NonNull final QueryToken queryToken) {
        // The same single bucket, user_link, is returned whatever the prefix.
        List<String> buckets = Arrays.asList("user_link");
        // Example: the token "@ann" sets mCurrentQueryToken to "ann" and builds a profile lookup
        // for "ann" with 0 and 100. The token "#goal" builds a hashtag search for "goal".
        if (queryToken.getTokenString().startsWith("@")) {
            mCurrentQueryToken = new QueryToken(queryToken.getTokenString().substring(1));
            mQueryRunnable = new Runnable() {
                @Override
                public void run() {
                    FentenexBaseActivity.mDataManager.requestProfileTagSuggestions(null, mCurrentQueryToken.getTokenString(), 0, 100);
                }
            };
        } else if (queryToken.getTokenString().startsWith("#")) {
            mCurrentQueryToken = new QueryToken(queryToken.getTokenString().substring(1));
            mQueryRunnable = new Runnable() {
                @Override
                public void run() {
                    FentenexBaseActivity.mDataManager.requestHashtagSearch(mCurrentQueryToken.getTokenString(), 0, 100);
                }
            };
        }
        // The lookup runs after the autosuggestions_delay preference, 300 ms by default, and the
        // list is shown at once while it waits.
        mQueryHandler.removeCallbacks(mQueryRunnable);
        mQueryHandler.postDelayed(mQueryRunnable, FentenexBaseActivity.mPreferenceManager.getInt("autosuggestions_delay", 300));
        displaySuggestions(true);
        return buckets;
    }

    @Override
    public void displaySuggestions(boolean display) {
        // Called by the edit text through SuggestionsVisibilityManager and by both item click
        // handlers; GONE also frees the list's layout space.
        if (display) {
            mUserRecycler.setVisibility(View.VISIBLE);
        } else {
            mUserRecycler.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isDisplayingSuggestions() {
        // Visibility is the only record of whether suggestions are shown; there is no separate
        // flag.
        return mUserRecycler.getVisibility() == View.VISIBLE;
    }

    /**
     * Binds person suggestions; a click turns the row into a mention in the caption and records
     * its offsets in mLinks.
     */
    private class PersonMentionAdapter extends
            RecyclerView.Adapter<PersonViewHolder> {

        private List<? extends Suggestible> suggestions = new ArrayList<>();

        public PersonMentionAdapter(List<? extends Suggestible> suggestions) {
            this.suggestions = suggestions;
        }

        @Override
        public PersonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_user_link, parent, false);
            PersonViewHolder holder = new PersonViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(PersonViewHolder holder, int position) {
            final UserLink userLink;
            // Entries that are not UserLink bind nothing, so a reused row keeps whatever it showed
            // before.
            if (suggestions.get(position) instanceof UserLink) {
                userLink = (UserLink) suggestions.get(position);
            } else {
                return;
            }
            holder.name.setText(userLink.getNickname());
            // Location reads as country name, a comma and the city, with the country resolved from
            // its code by the host activity's manager; this requires the fragment to be attached
            // to a FentenexBaseActivity.
            holder.location.setText(((FentenexBaseActivity) getActivity()).mGeneralManager.getCountryName(userLink.getCountryCode()) + ", " + userLink.getCity());
            // A team id that is empty or the literal text null hides the flag. INVISIBLE keeps the
            // flag's space, so rows stay aligned.
            if (!TextUtils.isEmpty(userLink.getTeamId()) && !userLink.getTeamId().equalsIgnoreCase("null")) {
                holder.flag.setVisibility(View.VISIBLE);
                // The flag URL is the asset base from preferences plus
                // teams/<teamId>/image_t_xxs.png; a failed load shows the transparent colour.
                GlideApp
                        .with(ShareFragment.this)
                        .asDrawable()
                        .error(R.color.transparent)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerInside()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(FentenexBaseActivity.mPreferenceManager.getString("s3_asset_url", "") + "teams/" + userLink.getTeamId() + "/image_t_xxs.png")
                        .into(holder.flag);
            } else {
                holder.flag.setVisibility(View.INVISIBLE);
            }

            // Both ids are needed for the avatar URL, which is the user base, the user id,
            // /profile/, the picture id and then _r120.png.
            if (!TextUtils.isEmpty(userLink.getUserId()) && !TextUtils.isEmpty(userLink.getPictureId())) {
                GlideApp
                        .with(ShareFragment.this)
                        .asDrawable()
                        .error(R.drawable.ic_profileimage_feed)
                        .placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(FentenexBaseActivity.mPreferenceManager.getString("s3_user_url", "") + userLink.getUserId() + "/profile/" + userLink.getPictureId() + "_r120.png")
                        .into(holder.userImage);
            } else {
                // Clearing first cancels any load still aimed at this recycled view, so it cannot
                // overwrite the default image later.
                GlideApp.with(ShareFragment.this).clear(holder.userImage);
                holder.userImage.setImageResource(R.drawable.ic_profileimage_feed);
            }


            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // insertMention places the mention at the cursor, and the offsets are then
                    // derived from the cursor. Example: with the cursor at 7 after inserting
                    // nickname ann, start is 7 - 1 - 3 = 3 and end is 7, so the span includes one
                    // character before the nickname.
                    repostText.insertMention(userLink);
                    userLink.setStartIndex((repostText.getSelectionStart() - 1 - userLink.getNickname().length()));
                    userLink.setEndIndex((repostText.getSelectionStart()));
                    // The trailing space is inserted before the link joins mLinks, so the
                    // watcher's offset shift for that insert does not move this link.
                    repostText.getText().insert(repostText.getSelectionStart(), " ");
                    mLinks.add(userLink);
                    // Detaching the adapter and hiding the list ends this round of suggestions
                    // until the next query token.
                    mUserRecycler.setAdapter(null);
                    displaySuggestions(false);
                    repostText.requestFocus();
                }
            });
        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }
    }

    /**
     * Looks up the four row views once per holder, so binding does not search the row again.
     */
    private static class PersonViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView location;
        ImageView userImage;
        ImageView flag;

        public PersonViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.user_link_name);
            location = (TextView) itemView.findViewById(R.id.user_link_location);
            userImage = (ImageView) itemView.findViewById(R.id.user_link_image);
            flag = (ImageView) itemView.findViewById(R.id.user_link_flag);
        }
    }

    /**
     * Follows the same pattern as PersonMentionAdapter for hashtags, but a chosen hashtag is not
     * added to mLinks, so a repost leaves it as typed text.
     */
    private class HashtagAdapter extends
            RecyclerView.Adapter<HashtagViewHolder> {

        private List<? extends Suggestible> suggestions = new ArrayList<>();

        public HashtagAdapter(List<? extends Suggestible> suggestions) {
            this.suggestions = suggestions;
        }

        @Override
        public HashtagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_hashtag, parent, false);
            HashtagViewHolder holder = new HashtagViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(HashtagViewHolder holder, int position) {
            final HashtagItem hashtag;
            if (suggestions.get(position) instanceof HashtagItem) {
                hashtag = (HashtagItem) suggestions.get(position);
            } else {
                return;
            }

            holder.hashtag.setText(hashtag.getHashtag());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No offsets are kept here; at repost the hashtag is found again in the text
                    // by mTagMatcher.
                    repostText.insertMention(hashtag);
                    mUserRecycler.setAdapter(null);
                    displaySuggestions(false);
                    repostText.requestFocus();
                }
            });
        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }
    }

    private static class HashtagViewHolder extends RecyclerView.ViewHolder {
        TextView hashtag;

        public HashtagViewHolder(View itemView) {
            super(itemView);
            hashtag = (TextView) itemView.findViewById(R.id.item_hashtag_text);
        }
    }

    /**
     * Creates the handler and the view references first, because the later steps here and all of
     * initButtons rely on them.
     */
    private void initUI(View view) {
        mQueryHandler = new Handler();

        thumb = view.findViewById(R.id.feeditem_postshare_thumb);
        userImage = (ImageView) view.findViewById(R.id.feeditem_postshare_user_image);
        userFlag = (ImageView) view.findViewById(R.id.feeditem_postshare_flag);
        nameIcon = (ImageView) view.findViewById(R.id.feeditem_postshare_name_icon);
        userName = (TextView) view.findViewById(R.id.feeditem_postshare_name);
        repostText = (MentionsEditText) view.findViewById(R.id.feeditem_postshare_et);
        repost = (Button) view.findViewById(R.id.feeditem_postshare_repost);
        more = (TextView) view.findViewById(R.id.feeditem_postshare_more);
        mUserRecycler = (RecyclerView) view.findViewById(R.id.feeditem_postshare_more_userlist);
        ((BottomSheetDialog)getDialog()).getBehavior().addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            // Any settled state resets the handle background, and onSlide swaps it while dragging.
            // The cast above holds because a BottomSheetDialogFragment builds a BottomSheetDialog.
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                thumb.setBackgroundResource(R.drawable.bg_rounded_grey4);
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                thumb.setBackgroundResource(R.drawable.bg_rounded_darksecondary);
            }
        });


        mUserRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        // Starts with an empty person adapter, so the list has an adapter before any lookup reply
        // arrives.
        PersonMentionAdapter adapter = mUserAdapter = new PersonMentionAdapter(new ArrayList<Suggestible>());
        mUserRecycler.setAdapter(adapter);

        mLinks = new ArrayList<UserLink>();

        // Initial person source built from resources; it is replaced when the first server reply
        // arrives.
        people = new UserLink.PersonLoader(getResources());

        //mention support
        FentenexTokenizerConfig.Builder builder = new FentenexTokenizerConfig.Builder();
        // The tokenizer thresholds come from preferences, 2 and 4 by default. The two setters
        // below route tokens to onQueryReceived and list visibility to this fragment.
        builder.setThresholdPrimary(FentenexBaseActivity.mPreferenceManager.getInt("autosuggestions_user_min_key", 2));
        builder.setThresholdSecondary(FentenexBaseActivity.mPreferenceManager.getInt("autosuggestions_hashtag_min_key", 4));
        repostText.setTokenizer(new FentenexTokenizer(builder.build()));
        repostText.setQueryTokenReceiver(this);
        repostText.setSuggestionsVisibilityManager(this);

        userName.setText(FentenexBaseActivity.mPreferenceManager.getString("user_nickname", ""));
        // Influencer takes precedence over verified; with neither flag set, the icon is cleared.
        if(FentenexBaseActivity.mPreferenceManager.getBoolean("influencer", false)){
            nameIcon.setImageResource(R.drawable.ic_influencer_s);
        } else {
            if(FentenexBaseActivity.mPreferenceManager.getBoolean("verified", false)){
                nameIcon.setImageResource(R.drawable.ic_verified_s);
            } else {
                nameIcon.setImageDrawable(null);
            }
        }


        // The user's own flag uses the same URL scheme as suggestion rows and is made INVISIBLE
        // when no team is stored.
        if (!TextUtils.isEmpty(FentenexBaseActivity.mPreferenceManager.getString("team", ""))) {
            userFlag.setVisibility(View.VISIBLE);
            GlideApp
                    .with(ShareFragment.this)
                    .asDrawable()
                    .error(R.color.transparent)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerInside()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load(FentenexBaseActivity.mPreferenceManager.getString("s3_asset_url", "") + "teams/" + FentenexBaseActivity.mPreferenceManager.getString("team", "") + "/image_t_xxs.png")
                    .into(userFlag);
        } else {
            userFlag.setVisibility(View.INVISIBLE);
        }

        // The own avatar needs both uid and picture id and ends with _r80.png; if either is
        // missing, the default image is shown.
        if (!TextUtils.isEmpty(FentenexBaseActivity.mPreferenceManager.getString("uid", "")) && !TextUtils.isEmpty(FentenexBaseActivity.mPreferenceManager.getString("picture_id", ""))) {
            GlideApp
                    .with(ShareFragment.this)
                    .asDrawable()
                    .error(R.drawable.ic_profileimage_feed)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerInside()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load(FentenexBaseActivity.mPreferenceManager.getString("s3_user_url", "") + FentenexBaseActivity.mPreferenceManager.getString("uid", "") + "/profile/" + FentenexBaseActivity.mPreferenceManager.getString("picture_id", "") + "_r80.png")
                    .into(userImage);
        } else {
            userImage.setImageResource(R.drawable.ic_profileimage_feed);
        }
    }

    private void initButtons() {
        repost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every hashtag match in the caption is added to the recent hashtags before any
                // mention is rewritten.
                String text = repostText.getText().toString();
                Matcher sMatcher = GeneralManager.mTagMatcher.matcher(text);
                while (sMatcher.find()) {
                    FentenexBaseActivity.mGeneralManager.addLastHashtag(sMatcher.group());
                }

                if (mLinks != null && mLinks.size() > 0) {
                    StringBuilder original = new StringBuilder(text);
                    // Sorting by start is what makes the reverse loop below run from the last
                    // mention to the first.
                    UserLink.sortByStart(mLinks);
                    // Goes from the mention nearest the end of the text to the first. Replacing
                    // later spans first keeps the stored offsets of earlier spans valid.
                    for (int i = mLinks.size() - 1; i >= 0; i--) {
                        // A mention is rewritten only if its @nickname text still appears
                        // somewhere in the caption. An out-of-range offset makes replace throw,
                        // which is caught, and that mention stays as typed. Example: in "hi @ann
                        // ok" the span 3 to 7 becomes "hi " + pattern + " ok".
                        if (text.contains("@" + mLinks.get(i).getNickname())) {
                            try {
                                original = original.replace(mLinks.get(i).getStartIndex(), mLinks.get(i).getEndIndex(), mLinks.get(i).toPattern());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    text = original.toString();

                    // Cleared so that a later repost from the same sheet starts with no mentions.
                    mLinks.clear();
                }

                // Edits go to the clone returned by getClone; media types not listed in the switch
                // keep whatever type the clone already has.
                FeedItem fi = feedItem.getClone();
                // a shared post gets the shared variant of the original media type
                switch (feedItem.getMediaType()) {
                    case 1:
                        fi.setMediaType((short) 11);
                        break;
                    case 2:
                        fi.setMediaType((short) 12);
                        break;
                    case 3:
                        fi.setMediaType((short) 13);
                        break;
                    case 4:
                        fi.setMediaType((short) 14);
                        break;
                    case 5:
                        fi.setMediaType((short) 15);
                        break;
                    case 8:
                        fi.setMediaType((short) 22);
                        break;
                    case 17:
                        fi.setMediaType((short) 18);
                        break;
                    case 20:
                        fi.setMediaType((short) 21);
                        break;
                    case 30:
                        fi.setMediaType((short) 31);
                        break;
                }
                fi.setDescription(text);

                fi.setCountryCode(FentenexBaseActivity.mPreferenceManager.getString("country_code", ""));
                // The toast, analytics, keyboard hiding and dismiss follow right after the request
                // call, without waiting for any reply.
                FentenexBaseActivity.mDataManager.requestSharePost(fi);
                Toast.makeText(getActivity(), getString(R.string.post_shared), Toast.LENGTH_SHORT).show();
                ((FentenexBaseActivity) getActivity()).googleAnalyticsSendPostEvent("Post_Share_Internal", feedItem.getId(), "Feed", feedItem.getMediaType(), mScreenOrigin, null);

                if (repostText != null) {
                    InputMethodManager imm = (InputMethodManager) repostText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(repostText.getWindowToken(), 0);
                }

                dismiss();
            }
        });

        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no item there is nothing to link, so the click does nothing.
                if (feedItem == null)
                    return;

                // A media URL is built from the item itself for types 2, 5, 27 and 30, and from
                // the shared item for 12 and 15. It is the user base, the user id, the relevance
                // part, the media path and the ending for the type. Otherwise url stays null and
                // the link is made without it.
                String url = null;
                if ((feedItem.getMediaType() == 2 || feedItem.getMediaType() == 5 || feedItem.getMediaType() == 27) && !TextUtils.isEmpty(feedItem.getUserId()) && !TextUtils.isEmpty(feedItem.getMediaUrl())) {
                    url = FentenexBaseActivity.mPreferenceManager.getString("s3_user_url", "") + feedItem.getUserId() + FentenexBaseActivity.getURLRelParam(feedItem.getRelevance()) + feedItem.getMediaUrl() + FentenexBaseActivity.getURLEnding(feedItem.getMediaType(), true);
                } else if ((feedItem.getMediaType() == 12 || feedItem.getMediaType() == 15) && feedItem.getSharedFeedItem() != null) {
                    if (!TextUtils.isEmpty(feedItem.getSharedFeedItem().getUserId()) && !TextUtils.isEmpty(feedItem.getSharedFeedItem().getMediaUrl())) {
                        url = FentenexBaseActivity.mPreferenceManager.getString("s3_user_url", "") + feedItem.getSharedFeedItem().getUserId() + FentenexBaseActivity.getURLRelParam(feedItem.getSharedFeedItem().getRelevance()) + feedItem.getSharedFeedItem().getMediaUrl() + FentenexBaseActivity.getURLEnding(feedItem.getSharedFeedItem().getMediaType(), true);
                    }
                } else if (feedItem.getMediaType() == 30 && !TextUtils.isEmpty(feedItem.getUserId()) && !TextUtils.isEmpty(feedItem.getMediaUrl())) {
                    url = FentenexBaseActivity.mPreferenceManager.getString("s3_user_url", "") + feedItem.getUserId() + FentenexBaseActivity.getURLRelParam(feedItem.getRelevance()) + feedItem.getMediaUrl() + FentenexBaseActivity.getURLEnding(feedItem.getMediaType(), true);
                }
                // The Branch link is created asynchronously. The callback checks getActivity
                // because the sheet may be detached by then, and it dismisses in either case. The
                // share text is the formatted click_to_see_post string, a colon, a newline and the
                // link.
                FentenexBaseActivity.mGeneralManager.getShareBranchURLAsync("share", feedItem.getId(), "Message from " + getString(R.string.app_name), FentenexBaseActivity.mPreferenceManager.getString("user_nickname", "") + ": " + feedItem.getDescription(), url, new Branch.BranchLinkCreateListener() {
                    @Override
                    public void onLinkCreate(String url, BranchError error) {
                        if (getActivity() != null) {
                            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, String.format(getActivity().getString(R.string.click_to_see_post), getActivity().getString(R.string.app_name)) + " :\n" + url);
                            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(Intent.createChooser(sharingIntent, "Share " + getActivity().getString(R.string.app_name)));
                            ((FentenexBaseActivity) getActivity()).googleAnalyticsSendEvent("Feed", "Share", "More");
                        }
                        dismiss();
                    }
                });
                ((FentenexBaseActivity) getActivity()).googleAnalyticsSendPostEvent("Post_Share_External", feedItem.getId(), "Feed", feedItem.getMediaType(), mScreenOrigin, null);

                // Analytics and keyboard hiding happen at once, but the sheet closes only when the
                // link callback runs.
                if (repostText != null) {
                    InputMethodManager imm = (InputMethodManager) repostText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(repostText.getWindowToken(), 0);
                }
            }
        });

        repostText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Records the length before the edit for afterTextChanged.
                previousLength = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the stored offsets of mentions after the edited range in step with the text.
                UserLink.shiftAfterEdit(mLinks, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Links are dropped only when the text shrank by two or more characters, as when a
                // whole mention is deleted at once. Example: going from 12 to 8 characters removes
                // links whose start equals the cursor, while deleting one character at a time
                // never removes any.
                if (mLinks != null && mLinks.size() > 0 && previousLength - s.length() > 1) {
                    for (int i = mLinks.size() - 1; i >= 0; i--) {
                        if (mLinks.get(i).getStartIndex() == repostText.getSelectionStart()) {
                            mLinks.remove(i);
                        }
                    }
                }

                Linkify.addLinks(s, Linkify.WEB_URLS);
                LinkifyHash.addLinks(s, GeneralManager.mTagMatcher, null);
                LinkifyHash.addLinks(s, AppRegex.SCHEME_PATTEN, "csa://");
            }
        });
    }
}
