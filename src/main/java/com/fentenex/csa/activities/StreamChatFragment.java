package com.fentenex.csa.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.fentenex.core.model.ConversationMessage;
import com.fentenex.core.model.HashtagItem;
import com.fentenex.core.model.UserLink;
import com.fentenex.core.utility.ILinkifyHashListener;
import com.fentenex.core.utility.LinearLayoutManagerFixed;
import com.fentenex.core.utility.LinkifyHash;
import com.fentenex.core.utility.TimeFormats;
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
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;

/**
 * Acts as its own query receiver, suggestion result listener and suggestion visibility manager for
 * the MentionsEditText, so the text field, the suggestion requests and the suggestion list all
 * meet in this class.
 */
public class StreamChatFragment extends Fragment implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {

    private static final String TAG = "StreamChatFragment";

    private ImageButton mSend;
    private ImageButton mSlideButton;
    private ConstraintLayout mSlidingBottomLo;
    private LottieAnimationView mBottomViewSwitcher;
    private SlidingUpPanelLayout mSlidingLo;
    private RecyclerView mStreamChatRecycler;
    private RecyclerView mUserRecycler;
    /**
     * Mentions-aware input; its tokenizer and the three listener roles are attached in initUI
     * before the user can type.
     */
    private MentionsEditText mText;
    private ImageButton mChatScroll;
    private TextView mChatScrollText;
    /**
     * Built with reverseLayout true, so position 0 is the newest message at the bottom and higher
     * positions move up toward older ones.
     */
    private LinearLayoutManagerFixed mLayoutManager;
    private StreamChatAdapter mStreamChatAdapter;
    private PersonMentionAdapter mUserAdapter;
    /**
     * Mentions picked from the suggestion list, in the order they were picked, each with the start
     * and end index recorded at pick time; cleared only after a send succeeds.
     */
    private List<UserLink> mLinks;
    /**
     * Trimmed text of the message being sent, later overwritten with the version whose mentions
     * are rewritten into link patterns.
     */
    private String mLastSentText;
    /**
     * Created while the view is built, so it posts to the thread that builds the view; it carries
     * the delayed suggestion requests.
     */
    private Handler mQueryHandler;
    /**
     * The latest query with its leading @ or # removed; the posted runnable reads this field when
     * it runs, not when it is created, so the request always uses the newest token.
     */
    private QueryToken mCurrentQueryToken;
    private Runnable mQueryRunnable;
    private UserLink.PersonLoader people;

    /**
     * Number of new messages that arrived while the user was scrolled away from the newest row;
     * reset to 0 when the scroll button hides.
     */
    private int mChatScrollCounter;
    /**
     * True from the start of the slide-in of the scroll button until hideChatScroll runs; it keeps
     * repeated arrivals from replaying the slide-in.
     */
    private boolean isChatScrollShown=false;
    /**
     * Set true when a request for older messages is issued; this class never clears it, so the
     * code that receives the older page must reset it before another page can be requested.
     */
    boolean isLoadingMore;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initUI must run before initButtons, because every listener set there uses views and the
        // layout manager looked up in initUI.
        View v = inflater.inflate(R.layout.fragment_stream_chat, null);
        initUI(v);
        initButtons();
        return v;

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    private void initUI(View v) {

        mBottomViewSwitcher = v.findViewById(R.id.live_bottom_changer);
        mStreamChatRecycler = v.findViewById(R.id.live_chatrecycler);
        mUserRecycler = v.findViewById(R.id.live_userlist);
        mSlidingBottomLo=v.findViewById(R.id.live_slider);
        mSlideButton=v.findViewById(R.id.live_slider_btn);
        mSend = (ImageButton) v.findViewById(R.id.live_send_button);
        mText=v.findViewById(R.id.live_edittext);
        mChatScroll=v.findViewById(R.id.live_chat_scroll);
        mChatScrollText =v.findViewById(R.id.live_chat_counter);
        mSlidingLo=v.findViewById(R.id.live_layout);

        mSlideButton.bringToFront();

        // Reversed vertical layout with stackFromEnd, so the newest message sits at the bottom and
        // the list fills upward from there.
        mLayoutManager=new LinearLayoutManagerFixed(getActivity(),LinearLayoutManager.VERTICAL,true);
        mLayoutManager.setStackFromEnd(true);
        mStreamChatRecycler.setLayoutManager(mLayoutManager);
        mStreamChatAdapter=new StreamChatAdapter();
        mStreamChatRecycler.setAdapter(mStreamChatAdapter);
        // Handler for the delayed suggestion requests posted by onQueryReceived.
        mQueryHandler=new Handler();
        mLinks=new ArrayList<>();
        people = new UserLink.PersonLoader(getResources());
        // Tokenizer thresholds come from preferences: the key named for users defaults to 2 and
        // the key named for hashtags defaults to 4.
        FentenexTokenizerConfig.Builder mBuilder= new FentenexTokenizerConfig.Builder();
        mBuilder.setThresholdPrimary(FentenexBaseActivity.mPreferenceManager.getInt(
                "autosuggestions_user_min_key",2));
        mBuilder.setThresholdSecondary(FentenexBaseActivity.mPreferenceManager.getInt(
                "autosuggestions_hashtag_min_key",4));
        mText.setTokenizer(new FentenexTokenizer(mBuilder.build()));
        // Registers this fragment so tokens reach onQueryReceived and so the widget can show, hide
        // and ask about the suggestion list through displaySuggestions and
        // isDisplayingSuggestions.
        mText.setQueryTokenReceiver(this);
        mText.setSuggestionsVisibilityManager(this);
        mUserRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Starts with an empty suggestion list; each suggestion result replaces this adapter with
        // a new one.
        mUserAdapter =new PersonMentionAdapter(new ArrayList<>());
        mUserRecycler.setAdapter(mUserAdapter);


    }
    private void initButtons() {
        mText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's send action reuses the send button's click path, so guests also
                // reach the guest listener installed at the end of this method, and then the
                // keyboard is hidden.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    mSend.performClick();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mText.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input trims to an empty string and is dropped before anything is
                // logged or sent.
                String text = mText.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                ((FentenexBaseActivity)getActivity()).googleAnalyticsSendEvent("GroupConversation", "text", "send");
                mLastSentText=text;

                // Each hashtag found in the text by the shared tag pattern is recorded as a recent
                // hashtag, once per match, so a tag typed twice is recorded twice.
                Matcher matcher = GeneralManager.mTagMatcher.matcher(mLastSentText);
                while (matcher.find()) {
                    FentenexBaseActivity.mGeneralManager.addLastHashtag(matcher.group());
                }

                ConversationMessage message;
                // Replace mentioned nicknames with their link pattern before sending
                if(mLinks!=null&&mLinks.size()>0){
                    StringBuilder builder = new StringBuilder(mLastSentText);
                    // Walks the mentions from the last picked to the first; a mention is rewritten
                    // only if "@" plus its nickname still appears in the text, so mentions the
                    // user deleted are left out.
                    for(int i=mLinks.size()-1;i>=0;i--){
                        if(mLastSentText.contains("@"+mLinks.get(i).getNickname())){
                            ((FentenexBaseActivity)getActivity()).changeTagToPattern(mLinks.get(i),builder);
                        }
                    }
                    mLastSentText=builder.toString();
                }

                // Each message gets a fresh random UUID as its id and the current time formatted
                // in UTC.
                message =new ConversationMessage(UUID.randomUUID().toString(),mLastSentText==null?"":mLastSentText,"groupchat",
                TimeFormats.FORMATTERUTC.format(new Date()),true,false);
                // The input and mentions are cleared only when the send call reports success, so
                // rejected text stays in the field with its mentions.
                if(((StreamActivity)getActivity()).mChatConnectionManager.sendPremiumChatMessage(message)){
                    mText.setText("");
                    mLinks.clear();
                }


            }
        });

        // Tapping the animated switcher asks the activity to change the bottom view to 1.
        mBottomViewSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((StreamActivity)getActivity()).setBottomView(1);
            }
        });

        mSlideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSlidingLo == null) return;
                // Expanded or anchored panels collapse; every other state, including collapsed or
                // hidden, expands the panel.
                if (mSlidingLo.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
                        mSlidingLo.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
                    mSlidingLo.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                } else {
                    mSlidingLo.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
            }
        });

        mSlidingLo.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                Log.i(TAG, "onPanelSlide, offset " + slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                Log.i(TAG, "onPanelStateChanged " + newState);
                // The button icon and the chat list follow the panel state: when collapsed the
                // list is removed from layout with GONE, in every other state it is shown.
                mSlideButton.setImageResource(newState==SlidingUpPanelLayout.PanelState.COLLAPSED ?
                        R.drawable.ic_premium_open_comments :
                        R.drawable.ic_premium_close_comments);
                mStreamChatRecycler.setVisibility(newState==SlidingUpPanelLayout.PanelState.COLLAPSED ? View.GONE : View.VISIBLE);
            } });

        mChatScroll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToBottom();
            }
        });

        mStreamChatRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int visibleItemCount;
            private int totalItemCount;
            private int firstVisibleItemPosition;

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {

            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Refreshed on every scroll event from the layout manager, whose high positions
                // are the oldest messages because the layout is reversed.
                visibleItemCount = mLayoutManager.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();

                // Load older messages when nearing the top of the reversed list
                if(((StreamActivity)getActivity()).mConversation!=null&&((StreamActivity)getActivity()).mConversationMessages!=null&&
                        ((StreamActivity)getActivity()).mConversationMessages.getmOldestItemTime()!=null&&
                        ((StreamActivity)getActivity()).mConversationMessages.getGroupMessages().size()>5){

                    // Fires when the view is within 3 items of the oldest loaded message. It also needs
                    // more than 5 loaded messages and a known oldest time. isLoadingMore stops
                    // repeated scroll events from issuing the request again while it stays true.
                    if ((firstVisibleItemPosition + visibleItemCount) >= totalItemCount - 3 && !isLoadingMore) {
                        FentenexBaseActivity.mDataManager.requestPremiumGroupMessages(((StreamActivity)getActivity()).mConversation.getGroupItem().getGroupId(),
                                ((StreamActivity)getActivity()).mConversationMessages.getmOldestItemTime(), false, true);
                        isLoadingMore = true;
                    }
                }
                // Position 0 is the newest message, so once it is visible the unseen-count button
                // is dismissed.
                if(firstVisibleItemPosition==0){
                    hideChatScroll();
                }
            }
        });

        // For guests the send button's listener is replaced after the normal one was set, so this
        // must stay last; a guest's tap, or keyboard send, never builds or sends a message.
        if(GeneralManager.isGuest){
            mSend.setOnClickListener(((FentenexBaseActivity)getActivity()).onGuestClickListener);
        }

    }

    /**
     * Moves the switcher's bottom margin to 100 dp in landscape and 160 dp in portrait, converted
     * to pixels with the screen density; at density 2.0, 100 dp becomes 200 px. Any other
     * orientation leaves the margin unchanged.
     */
    public void setConfiguration(Configuration newConfig) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mBottomViewSwitcher.getLayoutParams();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
            mBottomViewSwitcher.setLayoutParams(layoutParams);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, getResources().getDisplayMetrics());
            mBottomViewSwitcher.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onReceiveSuggestionsResult(@NonNull SuggestionsResult result, @NonNull String bucket) {
        result.getSuggestions();
        mUserAdapter = new PersonMentionAdapter(result.getSuggestions());
        mUserRecycler.setAdapter(mUserAdapter);
    }

    @Override
    public List<String> onQueryReceived(@NonNull QueryToken queryToken){
        List<String> buckets = Arrays.asList("user_link");
        // A token starting with @ schedules a profile search and one starting with # schedules a
        // hashtag search; either way the prefix is stripped, so "@ann" queries "ann".
        if(queryToken.getTokenString().startsWith("@")){
            mCurrentQueryToken=new QueryToken(queryToken.getTokenString().substring(1));
            mQueryRunnable = new Runnable() {
                @Override
                public void run() {
                    FentenexBaseActivity.mDataManager.requestProfileTagSuggestions(null,mCurrentQueryToken.getTokenString(),
                            0,100);
                }
            };
        } else if(queryToken.getTokenString().startsWith("#")){
            mCurrentQueryToken=new QueryToken(queryToken.getTokenString().substring(1));
            mQueryRunnable = new Runnable() {
                @Override
                public void run() {
                    FentenexBaseActivity.mDataManager.requestHashtagSearch(mCurrentQueryToken.getTokenString(),0,100);
                }
            };
        }
        // Debounce the suggestion request
        mQueryHandler.removeCallbacks(mQueryRunnable);
        // The delay comes from the "autosuggestions_delay" preference, 300 ms when unset, and the
        // suggestion list is made visible right away, before any result arrives.
        mQueryHandler.postDelayed(mQueryRunnable, FentenexBaseActivity.mPreferenceManager.getInt("autosuggestions_delay",300));
        displaySuggestions(true);
        return buckets;
    }

    @Override
    public void displaySuggestions(boolean display) {
        if(display) mUserRecycler.setVisibility(View.VISIBLE);
        else mUserRecycler.setVisibility(View.GONE);
    }

    @Override
    public boolean isDisplayingSuggestions() {
        // The widget asks this to learn whether suggestions are showing; it is true only while the
        // list is VISIBLE, so INVISIBLE counts as not showing.
        return mUserRecycler.getVisibility()==View.VISIBLE;
    }

    /**
     * Holds the avatar, name and text views of one chat row.
     */
    private static class StreamChatHolder extends RecyclerView.ViewHolder {
        ImageView userImage;
        TextView userName;
        TextView text;

        public StreamChatHolder(@NonNull View itemView) {
            super(itemView);
            userImage=itemView.findViewById(R.id.chat_item_user_image);
            userName =itemView.findViewById(R.id.chat_item_username);
            text=itemView.findViewById(R.id.chat_item_text);
        }
    }

    /**
     * Has no list of its own: count, binding, add and remove all go through the hosting
     * StreamActivity's group messages, so they change only through these methods or the notify
     * calls that follow them.
     */
    class StreamChatAdapter extends RecyclerView.Adapter<StreamChatHolder> {


        @NonNull
        @Override
        public StreamChatHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view= LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.item_stream_chat,parent,false);
            return new StreamChatHolder(view);
        }

        @Override
        public int getItemCount() {
            // Returns 0 when the activity, its message holder or the message list is missing, so
            // the list can be drawn before a conversation has loaded.
            return ((StreamActivity)getActivity()) != null &&
                    ((StreamActivity)getActivity()).mConversationMessages != null &&
                    ((StreamActivity)getActivity()).mConversationMessages.getGroupMessages() != null &&
                    ((StreamActivity)getActivity()).mConversationMessages.getGroupMessages().size() > 0 ?
                    ((StreamActivity)getActivity()).mConversationMessages.getGroupMessages().size() : 0;
        }

        public void remove(int pos){
            // Removes only when pos is below the list size, so an out-of-range position leaves
            // both the data and the view untouched.
            if( ((StreamActivity)getActivity()) != null &&
                    ((StreamActivity)getActivity()).mConversationMessages != null &&
                    ((StreamActivity)getActivity()).mConversationMessages.getGroupMessages() != null &&
                    ((StreamActivity)getActivity()).mConversationMessages.getGroupMessages().size() > 0 &&
                    ((StreamActivity)getActivity()).mConversationMessages.getGroupMessages().size() > pos) {
                ((StreamActivity)getActivity()).mConversationMessages.getGroupMessages().remove(pos);
                notifyItemRemoved(pos);
            }


        }

        public void add(ConversationMessage message) {
            if (((StreamActivity) getActivity()) != null &&
                    ((StreamActivity) getActivity()).mConversationMessages != null &&
                    ((StreamActivity) getActivity()).mConversationMessages.getGroupMessages() != null &&
                    message!=null) {
                ((StreamActivity) getActivity()).mConversationMessages.addGroupMessage(message, true,false);
                notifyItemInserted(0);
                // The user's own messages, or any message arriving while the first visible row is
                // 3 or lower, scroll to the newest row; otherwise the user is reading older rows,
                // so the scroll button counts the arrival.
                if (message.isMine()||(mLayoutManager!=null&&mLayoutManager.findFirstVisibleItemPosition() <= 3)) {
                    mLayoutManager.smoothScrollToPosition(mStreamChatRecycler, new RecyclerView.State(), 0);
                }else{
                    showChatScroll();
                }
            }
        }

            @Override
            public void onBindViewHolder(@NonNull StreamChatHolder holder, int position) {
                // Reads from the activity's list by position; since the layout is reversed,
                // position 0 is the newest row.
                ConversationMessage message = ((StreamActivity) getActivity()).mConversationMessages.getGroupMessages().get(position);
                // The avatar URL is the "s3_user_url" preference, then the user id, then the
                // activity's relative parameter for 1, then the image id with "_r80.png"; a
                // missing id, or an image id equal to "null" in any case, falls back to the
                // default avatar.
                if (!TextUtils.isEmpty(message.getUserId()) && !TextUtils.isEmpty(message.getUserImageId()) &&
                        !message.getUserImageId().equalsIgnoreCase("null")) {
                    GlideApp.with(StreamChatFragment.this).asDrawable().error(R.drawable.ic_profileimage_feed).placeholder(R.drawable.ic_profileimage_feed)
                            .diskCacheStrategy(DiskCacheStrategy.ALL).circleCrop().transition(DrawableTransitionOptions.withCrossFade(
                            new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                            .load(FentenexBaseActivity.mPreferenceManager.getString(
                                    "s3_user_url", "") + message.getUserId() + FentenexBaseActivity.getURLRelParam(1)
                                    + message.getUserImageId() + "_r80.png").into(holder.userImage);
                } else {
                    holder.userImage.setImageResource(R.drawable.ic_profileimage_feed);
                }

                // Join and left notices hide the avatar; every other type shows it again, which
                // matters because holders are reused between row types.
                if(message.getType().equals("join")||message.getType().equals("left")){
                    holder.userImage.setVisibility(View.GONE);
                } else {
                    holder.userImage.setVisibility(View.VISIBLE);
                }

                holder.userName.setText(message.getUsername());
                // Pick a stable name colour from the user id
                switch (nameColourIndex(message.getUserId())) {
                    case 0:
                        holder.userName.setTextColor(ContextCompat.getColor(getActivity(),R.color.primary_light)); break;
                    case 1:
                        holder.userName.setTextColor(ContextCompat.getColor(getActivity(),R.color.secondary)); break;
                    case 2:
                        holder.userName.setTextColor(ContextCompat.getColor(getActivity(),R.color.place_holder1_pressed)); break;
                    case 3:
                        holder.userName.setTextColor(ContextCompat.getColor(getActivity(),R.color.grey3)); break;
                    default: break;
                }

                holder.text.setText(message.getText());

                // Marks each linked nickname with a clickable span, searching from the end of the
                // previous match. In "hi ann and bob" with links ann and bob, ann spans 3 to 6,
                // then bob is searched from 6 and spans 11 to 14. A nickname not found spans from
                // 0, and the end is capped at the text length.
                if(message.getUserLinks()!=null){
                    int itemIndex = 0;
                    int selectionIndex = 0;
                    SpannableString ssb = new SpannableString(holder.text.getText().toString());
                    for (UserLink UserLink : message.getUserLinks()) {
                        itemIndex = holder.text.getText().toString().indexOf(UserLink.getNickname(), selectionIndex);
                        if (itemIndex < 0) {
                            itemIndex = 0;
                        }
                        selectionIndex = (itemIndex + UserLink.getNickname().length())<=holder.text.getText().toString().length()?(itemIndex + UserLink.getNickname().length()):holder.text.getText().toString().length();
                        ClickableSpan clickSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                            }
                        };
                        ssb.setSpan(clickSpan, itemIndex, selectionIndex, 0);
                    }
                    // The spanned text replaces the plain text, and LinkMovementMethod lets taps
                    // on the spans reach them.
                    holder.text.setText(ssb);
                    holder.text.setMovementMethod(new LinkMovementMethod());
                }

                LinkifyHash.addLinks(holder.text, GeneralManager.mTagMatcher, null);
                LinkifyHash.addLinks(holder.text, AppRegex.SCHEME_PATTEN, "csa://");
                LinkifyHash.setListener(new ILinkifyHashListener() {
                    @Override
                    public void onHashClicked(String hash) {
                    }
                });

                // Long press copies the message text to the clipboard under the label "App chat",
                // plays a sound and shows a toast; returning false leaves the long press
                // unconsumed for other handlers.
                holder.text.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("App chat", message.getText());
                        clipboard.setPrimaryClip(clip);
                        FentenexBaseActivity.mGeneralManager.playSound(-1, 1);
                        Toast.makeText(getActivity(), getString(R.string.copy_message), Toast.LENGTH_SHORT).show();
                        return false;
                    }
                });

            }

    }

    /**
     * Shows people suggestions in the shared suggestion list; tapping one inserts the mention and
     * records it for the send path.
     */
    class PersonMentionAdapter  extends RecyclerView.Adapter<PersonViewHolder> {

        /**
         * Element type is Suggestible, so items that are not UserLink are skipped at bind time and
         * their rows stay blank.
         */
        private List<? extends Suggestible> suggestions = new ArrayList<>();

        public PersonMentionAdapter(List<? extends Suggestible> suggestions) {
            this.suggestions = suggestions;
        }

        @NonNull
        @Override
        public PersonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_link, parent, false);
            return new PersonViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull PersonViewHolder holder, int position) {
            Suggestible suggestion = suggestions.get(position);
            if (!(suggestion instanceof UserLink)) return;
            final UserLink userLink = (UserLink) suggestion;
            holder.name.setText(userLink.getNickname());
            // Location reads as the country name for the user's code, a comma, then the city, for
            // example "France, Lyon".
            holder.location.setText(FentenexBaseActivity.mGeneralManager.getCountryName(userLink.getCountryCode()) + ", "+userLink.getCity());

            // The team image is loaded from the "s3_asset_url" preference plus "teams/", the team
            // id and "/image_t_xxs.png"; an empty team id or one equal to "null" hides the flag
            // with INVISIBLE, so the row keeps its layout.
            if (!TextUtils.isEmpty(userLink.getTeamId()) && !userLink.getTeamId().equalsIgnoreCase("null")) {
                holder.flag.setVisibility(View.VISIBLE);
                GlideApp.with(StreamChatFragment.this).asDrawable().error(R.color.grey3).diskCacheStrategy(DiskCacheStrategy.ALL).centerInside()
                        .transition(DrawableTransitionOptions.withCrossFade()).load(FentenexBaseActivity.mPreferenceManager.getString(
                                "s3_asset_url", "") + "teams/"
                                + userLink.getTeamId() + "/image_t_xxs.png").into(holder.flag);
            } else {
                holder.flag.setVisibility(View.INVISIBLE);
            }

            // Profile picture URL is "s3_user_url" plus user id, "/profile/", picture id and
            // "_r120.png"; when either id is empty the default avatar is set, which also clears an
            // image left by a reused holder.
            if (!TextUtils.isEmpty(userLink.getUserId()) && !TextUtils.isEmpty(userLink.getPictureId())) {
                GlideApp.with(StreamChatFragment.this).asDrawable().error(R.drawable.ic_profileimage_feed).placeholder(R.drawable.ic_profileimage_feed)
                        .diskCacheStrategy(DiskCacheStrategy.ALL).circleCrop()
                        .transition(DrawableTransitionOptions.withCrossFade(
                                new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                        .load(FentenexBaseActivity.mPreferenceManager.getString(
                                "s3_user_url", "") + userLink.getUserId()
                                + "/profile/" + userLink.getPictureId() + "_r120.png").into(holder.userImage);
            } else {
                holder.userImage.setImageResource(R.drawable.ic_profileimage_feed);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The indices are read after insertMention has moved the cursor. With the
                    // cursor at 10 and the nickname "ann" of 3 characters, the start is 10 - 1 - 3
                    // = 6 and the end is 10.
                    mText.insertMention(userLink);
                    userLink.setStartIndex(mText.getSelectionStart()-1-userLink.getNickname().length());
                    userLink.setEndIndex(mText.getSelectionStart());
                    mLinks.add(userLink);
                    // Clearing the adapter and hiding the list ends the suggestion session, so the
                    // next query starts from an empty list.
                    mUserRecycler.setAdapter(null);
                    displaySuggestions(false);
                    mText.requestFocus();
                }
            });
        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }


    }

    /**
     * Holds the image, name, location and flag views of one people suggestion row.
     */
    private static class PersonViewHolder extends RecyclerView.ViewHolder {

        ImageView userImage;
        TextView name;
        TextView location;
        ImageView flag;

        public PersonViewHolder(@NonNull View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.user_link_name);
            location = (TextView) itemView.findViewById(R.id.user_link_location);
            userImage = itemView.findViewById(R.id.user_link_image);
            flag =itemView.findViewById(R.id.user_link_flag);
        }
    }

    /**
     * Shows hashtag suggestions in the same list used for people, so whichever adapter was set
     * last is what the user sees.
     */
    private class HashtagAdapter extends RecyclerView.Adapter<HashtagViewHolder> {

        private List<? extends Suggestible> suggestions = new ArrayList<>();

        public HashtagAdapter(List<? extends Suggestible> suggestions) {
            this.suggestions = suggestions;
        }

        @NonNull
        @Override
        public HashtagViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hashtag, parent, false);
            return new HashtagViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull HashtagViewHolder holder, int position) {
            Suggestible suggestion = suggestions.get(position);
            // Items that are not HashtagItem are skipped at bind time and leave the row as it was.
            if (!(suggestion instanceof HashtagItem)) return;
            final HashtagItem hashtag = (HashtagItem) suggestion;

            holder.hashtag.setText(hashtag.getHashtag());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike a person pick, a chosen hashtag is not added to mLinks, so sending
                    // leaves hashtags as typed text.
                    mText.insertMention(hashtag);
                    mUserRecycler.setAdapter(null);
                    displaySuggestions(false);
                    mText.requestFocus();
                }
            });
        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }
    }

    /**
     * Holds the single text view of one hashtag suggestion row.
     */
    private static class HashtagViewHolder extends RecyclerView.ViewHolder {

        TextView hashtag;

        public HashtagViewHolder(@NonNull View itemView) {
            super(itemView);
            hashtag = itemView.findViewById(R.id.item_hashtag_text);
        }
    }

    /**
     * Gives the hosting activity the chat adapter, through which it adds and removes messages.
     */
    protected StreamChatAdapter getChatAdapter(){
        return mStreamChatAdapter;
    }

    protected PersonMentionAdapter getUserAdapter(){
        return mUserAdapter;
    }

    /**
     * Smooth scroll to position 0, the newest message; does nothing before the view is built.
     */
    protected void scrollToBottom(){

        if (mLayoutManager != null&&mStreamChatRecycler!=null) {
            mLayoutManager.smoothScrollToPosition(mStreamChatRecycler, new RecyclerView.State(), 0);
        }
    }

    protected void collapseSlide(){
        if(mSlidingLo!=null) {
            mSlidingLo.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    /**
     * Posts the change to the UI thread, so it may be called from any thread; it does nothing
     * until the send button exists.
     */
    protected void setSendEnabled(boolean enabled){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mSend!=null) {
                    mSend.setEnabled(enabled);
                }
            }
        });

    }

    /**
     * Gives the input a 60 dp bottom margin when a reset button is shown, or none otherwise; the
     * margin is computed on the calling thread and applied on the UI thread. Without a context it
     * returns at once.
     */
    protected void setLayoutParams(boolean hasResetButton){
        if(getContext()==null){
            return;
        }

        final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mText.getLayoutParams();
        mlp.setMargins(0,0,0,hasResetButton? (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,60,getResources().getDisplayMetrics()):0);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mText.setLayoutParams(mlp);

            }
        });
    }

    /**
     * Sets the switcher's visibility, then either starts its animation or cancels it, so hiding
     * with animate false also stops a running animation.
     */
    protected void showBottomSwitcher(final boolean show,final boolean animate){
        if(mBottomViewSwitcher!=null) {
            mBottomViewSwitcher.setVisibility(show?View.VISIBLE:View.GONE);
            if(animate){
                mBottomViewSwitcher.playAnimation();
            } else {
                mBottomViewSwitcher.cancelAnimation();
            }

        }
    }

    /**
     * Replaces the suggestion list with hashtag items and shows it only when the list is non-null
     * and non-empty.
     */
    protected void setMoments(List<HashtagItem> moments){
        mUserRecycler.setAdapter(new HashtagAdapter(moments));
        mUserRecycler.setVisibility(moments!=null&&moments.size()>0?View.VISIBLE:View.GONE);
    }

    /**
     * Maps a user id to a colour slot from 0 to 3. A valid UUID uses the UUID's hash and any other
     * text its string hash; an empty or null id gives 0. The remainder can be negative, so it is
     * made positive: a hash of -7 gives -7 % 4 = -3, so slot 3.
     */
    private int nameColourIndex(String userId){
        if (TextUtils.isEmpty(userId)) return 0;
        try {
            return Math.abs(UUID.fromString(userId).hashCode() % 4);
        } catch (IllegalArgumentException e) {
            return Math.abs(userId.hashCode() % 4);
        }
    }

    /**
     * Does nothing unless the button is shown; it resets the unseen count, slides the button out
     * by the fab_translationX dimension over 500 ms and only then removes it, while the counter
     * label hides at once.
     */
    private void hideChatScroll(){
        if(isChatScrollShown) {
            isChatScrollShown = false;
            mChatScrollCounter=0;
            mChatScroll.animate().translationX((float)getResources().getDimensionPixelSize(R.dimen.fab_translationX)).setDuration(500).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mChatScroll.setVisibility(View.GONE);
                }
            }).start();
            mChatScrollText.setVisibility(View.GONE);
        }
    }

    /**
     * Called once per unseen message from add.
     */
    private void showChatScroll(){
        // The flag stops a burst of new messages from restarting the slide-in. The counter
        // increments for every new message.
        mChatScrollCounter++;
        mChatScrollText.setText(String.valueOf(mChatScrollCounter));
        if(!isChatScrollShown){
            isChatScrollShown=true;
            mChatScroll.setVisibility(View.VISIBLE);
            // The button starts off to the side by fab_translationX and slides to 0 over 500 ms;
            // the counter label appears only when the slide ends, showing the count reached by
            // then.
            mChatScroll.setTranslationX((float)getResources().getDimensionPixelSize(R.dimen.fab_translationX));
            mChatScroll.animate().translationX(0).setDuration(500).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mChatScrollText.setVisibility(View.VISIBLE);
                    mChatScrollText.setText(String.valueOf(mChatScrollCounter));
                }
            }).start();

        }
    }


}
