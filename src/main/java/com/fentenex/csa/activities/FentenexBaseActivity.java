/*
 * Acts as the parent class for the app's screens. onCreate fills the static GeneralManager,
 * DataManager and PreferenceManager fields and colours the status bar. Each onResume registers the
 * instance with EventBus and with a local broadcast receiver, and onPause removes both again. Push
 * payloads reaching the receiver become an Intent for the matching screen, which
 * showShutterMessage puts behind a tappable top snackbar. Sticky SystemEvent codes are mapped to
 * dialogs, shutters, logout, cache clearing or navigation, and are then removed. The rest is
 * helpers for subclasses: Firebase Analytics logging, permission checks with explanatory dialogs,
 * one tracked dialog in mDialog that onStop closes, subscription purchase popups, ad adapter
 * wrappers, URL suffix builders, number formatting and ExoPlayer creation.
 */
package com.fentenex.csa.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;
import com.androidadvance.topsnackbar.TSnackbar;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.bumptech.glide.request.transition.Transition;
import com.clockbyte.admobadapter.AdLayoutContext;
import com.clockbyte.admobadapter.AdmobFetcherBase;
import com.clockbyte.admobadapter.AdmobRecyclerAdapterWrapper;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fentenex.core.managers.DataManager;
import com.fentenex.core.managers.PreferenceManager;
import com.fentenex.core.model.ChatConversationItem;
import com.fentenex.core.model.ConversationItem;
import com.fentenex.core.model.ConversationMessage;
import com.fentenex.core.model.Country;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.GroupItem;
import com.fentenex.core.model.GroupSuggestion;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.StreamItem;
import com.fentenex.core.model.Subscription;
import com.fentenex.core.model.Subscriptions;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.model.UserLink;
import com.fentenex.core.utility.KeyboardUtils;
import com.fentenex.core.utility.LinearLayoutManagerFixed;
import com.fentenex.core.utility.URLSpanNoUnderline;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;
import com.ironsource.mediationsdk.IronSource;
import com.mopub.common.MoPub;
import com.mopub.nativeads.FacebookAdRenderer;
import com.mopub.nativeads.GooglePlayServicesAdRenderer;
import com.mopub.nativeads.GooglePlayServicesViewBinder;
import com.mopub.nativeads.MoPubNativeAdLoadedListener;
import com.mopub.nativeads.MoPubRecyclerAdapter;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.mopub.network.ImpressionData;
import com.mopub.network.ImpressionListener;
import com.mopub.network.ImpressionsEmitter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class FentenexBaseActivity extends AppCompatActivity {

    private static final String TAG = "FentenexBaseActivity";

    /**
     * These are static, so every subclass instance shares the same manager references.
     * initManagers refreshes them in each onCreate, and nearly every method below reads them
     * without a null check, so they must be set before any of those methods run.
     */
    static GeneralManager mGeneralManager;
    static DataManager mDataManager;
    static PreferenceManager mPreferenceManager;

    /**
     * This is the one dialog the activity tracks. The general, error, permission, help, thanks,
     * overlay and subscription dialogs store their Dialog here so that dismissDialog and onStop
     * can close it. Each new dialog replaces the reference.
     */
    Dialog mDialog;

    /**
     * Holds the time in milliseconds of the last generic error event. It is static, so the
     * throttle in onMessageEvent spans all activities. It is updated even when a shutter is
     * suppressed, so a burst of errors arriving closer together than the window shows only its
     * first message.
     */
    private static long mLastCroutonErrorTime = 0;
    /**
     * Custom display time in milliseconds passed to TSnackbar.make, so a shutter stays up for ten
     * seconds unless it is tapped.
     */
    private static final int SNACKBAR_DURATION = 10000;

    /**
     * Set when an ads-free or paid-content popup is shown and cleared in its dismiss listener.
     * While it is set, a second call returns early instead of stacking another purchase dialog.
     */
    private boolean isShowingPurchaseDialog = false;

    // Firebase Analytics
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * getMopubAdapter assigns this listener, and it is kept so that onDestroy can remove it from
     * the process-wide ImpressionsEmitter.
     */
    private ImpressionListener mImpressionListener;

    /**
     * A new receiver is created in every onResume and unregistered in onPause, so pushes are
     * handled only by the activity that is currently in front.
     */
    private BroadcastReceiver mServiceReceiver;

    /**
     * Shared click handler for views that a guest may not use; it opens the join prompt built by
     * showGuestDialog.
     */
    public View.OnClickListener onGuestClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showGuestDialog();
        }
    };

    /**
     * Share target identifiers. Their values do not follow the order of declaration: SMS is 3 and
     * IMESSAGE is 4.
     */
    public static final int WHATSAPP = 1;
    public static final int WECHAT = 2;
    public static final int IMESSAGE = 4;
    public static final int SMS = 3;
    public static final int FACEBOOK_MESSENGER = 5;
    public static final int FACEBOOK = 6;
    public static final int GOOGLEPLUS = 7;
    public static final int TWITTER = 8;
    public static final int TUMBLR = 9;
    public static final int SNAPCHAT= 10;
    public static final int INSTAGRAM= 11;
    public static final int GENERAL_SHARE = 12;

    /**
     * Request codes that subclasses pass to startActivityForResult and compare in
     * onActivityResult, so each one must stay distinct from the others.
     */
    public static final int EXTENDED_FEEDITEM_REQUEST = 9306;
    public static final int POST_REQUEST = 9305;
    public static final int STORY_CREATE_REQUEST = 9304;
    public static final int STORY_VIEW_REQUEST = 9303;
    public static final int IMAGE_EDIT_REQUEST = 9310;
    public static final int GROUP_REQUEST = 9309;
    public static final int VIEW_COMMENT_IMAGE_REQUEST = 9308;
    public static final int VIEW_POST_IMAGE_REQUEST = 9307;
    public static final int POPI_REQUEST 	= 9311;

    /**
     * Aspect classes returned by calcRatio: IMAGE_RATIO_34 for portrait images, IMAGE_RATIO_43 for
     * landscape images, and IMAGE_RATIO_11 for square images or unknown sizes.
     */
    public static final int IMAGE_RATIO_34 = 1;
    public static final int IMAGE_RATIO_11 = 2;
    public static final int IMAGE_RATIO_43 = 3;

    /**
     * Request code for the Play Services resolution dialog that checkPlayServices shows.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 7891;

    public static final int GLIDE_PRELOAD_VALUE = 4;

    /**
     * Read by the code 150 branch of onMessageEvent, which opens GroupJoinActivity for this
     * suggestion only while a dialog is showing.
     */
    private GroupSuggestion mCurrentGroupSuggestion;

    // Permissions
    public static final int MY_PERMISSIONS_REQUEST_LOCATION_FINE = 7;
    public static final int MY_PERMISSIONS_REQUEST_STORAGE = 8;
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 9;
    public static final int MY_PERMISSIONS_REQUEST_AUDIO = 10;
    /**
     * isPermissionGrantedOrRequest and isMultiPermissionGrantedOrRequest use this one code for
     * every request they make. onRequestPermissionsResult therefore has to look at the permission
     * names, not the code, to tell those requests apart.
     */
    public static final int MY_PERMISSIONS_REQUEST = 11;
    /**
     * Request code used by checkNotificationPermission.
     */
    public static final int MY_PERMISSIONS_REQUEST_NOTIFICATIONS = 12;

    // Extras
    static final short PROFILE_ELEMENTS_TO_LOAD = 60;
    /**
     * Intent extra keys. The push receiver sets ROLE to 2 for the pushes that open StreamActivity.
     */
    static final String STREAM_ITEM = "stream_item";
    static final String CONVERSATION = "conversation";
    static final String CONVERSATION_MESSAGES = "conversation_messages";
    static final String ROLE = "role";

    // Report
    public static final int REPORT_FEEDITEM_RUDE = 1;
    public static final int REPORT_FEEDITEM_SEXUAL_CONTENT = 2;
    public static final int REPORT_FEEDITEM_HATE = 3;
    public static final int REPORT_FEEDITEM_HARMFUL = 4;
    public static final int REPORT_FEEDITEM_IP = 5;
    public static final int REPORT_FEEDITEM_SPAM = 6;
    public static final int REPORT_FEEDITEM_OTHER_OLD = 7;
    /**
     * REPORT_OTHER is 999, outside the 1 to 13 range of the other report codes.
     */
    public static final int REPORT_OTHER = 999;
    public static final int REPORT_USER_COMMITING_FRAUD = 8;
    public static final int REPORT_USER_HARM_LGBT_COMMUNITY = 9;
    public static final int REPORT_USER_UPLOADING_INAPPROPRIATE_CONTENT = 10;
    public static final int REPORT_USER_STOLE_IDENTITY = 11;
    public static final int REPORT_USER_INVOLVED_ILLEGAL_ACTIVITY = 12;
    public static final int REPORT_USER_IS_MINOR = 13;

    public static final int WEBVIEW_ANIMATION_TIME = 600;
    public static final int WEBVIEW_ANIMATION_Y_DISTANCE = 800;

    // CROUTONS
    public static final int CROUTON_ERROR = 0;
    /**
     * Shutter types for showShutterMessage, starting at CROUTON_ERROR = 0. The type selects the
     * background, the text colours and sometimes a fixed icon. Only CROUTON_LIVE_STREAM_ON gets
     * the live background, and only CROUTON_COHOST_INVITE shows the extra action image.
     */
    public static final int CROUTON_ANNOUNCEMEMT = 1;
    public static final int CROUTON_ACTION = 2;
    public static final int CROUTON_CHAT = 3;
    public static final int CROUTON_COMMENT = 4;
    public static final int CROUTON_FOLLOWING = 5;
    public static final int CROUTON_SHARED = 6;
    public static final int CROUTON_MENTIONED = 7;
    public static final int CROUTON_GROUP = 8;
    public static final int CROUTON_BIRTHDAY = 9;
    public static final int CROUTON_TRACK = 10;
    public static final int CROUTON_STORY = 11;
    public static final int CROUTON_EVENT = 12;
    public static final int CROUTON_UPLOAD = 13;
    public static final int CROUTON_UPLOAD_SUCCESS = 14;
    public static final int CROUTON_LIVE_STREAM_ON = 15;
    public static final int CROUTON_COHOST_INVITE = 16;

    /**
     * Follow-up actions for showGeneralErrorDialog, applied when that dialog is dismissed.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_FINISH = 1;
    public static final int ACTION_RETURN_TO_LOGIN = 2;

    // Muc Type
    public static final int MUC_TYPE_STREAM = 0;
    public static final int MUC_TYPE_VIDEO = 1;
    public static final int MUC_TYPE_GAME = 2;

    // FCM Messaging

    public static final String ANALYTICS_EVENT_PUSH_CLICKED = "Push_Clicked";
    /**
     * Analytics event names. They are passed as the category of googleAnalyticsSendEvent, or as
     * the eventName of the post, story and video helpers.
     */
    public static final String ANALYTICS_EVENT_PUSH_RECEIVED = "Push_Received";

    // POST USER JOURNEY
    public static final String ANALYTICS_EVENT_POST_VIEW = "Post_View";
    public static final String ANALYTICS_EVENT_POST_CLICK = "Post_Click";
    public static final String ANALYTICS_EVENT_POST_SHARE_INTERNAL = "Post_Share_Internal";
    public static final String ANALYTICS_EVENT_POST_SHARE_EXTERNAL = "Post_Share_External";
    public static final String ANALYTICS_EVENT_POST_READ_MORE = "Post_Read_More";
    public static final String ANALYTICS_EVENT_POST_LIKE = "Post_Like";
    public static final String ANALYTICS_EVENT_POST_COMMENT = "Post_Comment";

    // User Stories
    public static final String ANALYTICS_EVENT_STORY_VIEW = "Story_View";
    public static final String ANALYTICS_EVENT_STORY_NAVIGATION = "Story_Navigation";
    public static final String ANALYTICS_EVENT_STORY_LIKE = "Story_Like";

    /**
     * Video event names for googleAnalyticsSendVideoEvent. Note that ANALYTICS_EVENT_VIDEO_END is
     * logged under the name Video_Complete.
     */
    public static final String ANALYTICS_EVENT_VIDEO_START = "Video_Start";
    public static final String ANALYTICS_EVENT_VIDEO_END = "Video_Complete";
    public static final String ANALYTICS_EVENT_VIDEO_TIME = "Video_Progress_Time";
    public static final String ANALYTICS_EVENT_VIDEO_BUFFERING = "Video_Buffering";
    public static final String ANALYTICS_EVENT_VIDEO_PLAY = "Video_Play";
    public static final String ANALYTICS_EVENT_VIDEO_PAUSE = "Video_Pause";
    public static final String ANALYTICS_EVENT_VIDEO_SEEKING = "Video_Seeking";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The managers are set up first because onResume and nearly every helper read the static
        // fields that initManagers fills.
        initManagers();

        // On API 21 and up the window is told to draw its own status bar background and the
        // translucent flag is cleared. setStatusBarColor only takes effect under those two flag
        // states.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // Video ad, video chat and stream screens get a black status bar; every other subclass
            // gets the primary colour.
            if (this instanceof VideoAdsActivity ||
                this instanceof VideoChatActivity ||
                this instanceof StreamActivity) {
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.black));
            } else {
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.primary));
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registration here pairs with unregister in onPause. EventBus throws if the same
        // subscriber is registered twice, so the two calls must stay in matching callbacks.
        // Registering also delivers any sticky SystemEvent posted while no activity was resumed.
        EventBus.getDefault().register(this);
        mGeneralManager.setAppInForeground(true);

        IronSource.onResume(this);

        MoPub.onResume(this);


        // If we needed not to destroy the returned dialog
        mIsKeepDialog = false;

        // register to receive service broadcasts
        IntentFilter filter = new IntentFilter("com.fentenex.csa.SERVICE_BROADCAST");
        filter.addCategory("com.fentenex.csa.BASE");

        // Dispatches on the integer extra Type. Each branch builds an Intent for the target screen
        // from the push extras and passes it, with texts and an image, to showShutterMessage. The
        // screen therefore opens only if the user taps the shutter. A null intent or an unlisted
        // Type does nothing.
        mServiceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    // Type 5 is an announcement. The incoming intent itself is retargeted to
                    // AnnouncementActivity and reused as the shutter's tap intent, after an
                    // analytics click event is logged.
                    if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 5) { // System
                        googleAnalyticsSendEvent(ANALYTICS_EVENT_PUSH_CLICKED, intent.getStringExtra("AnalyticsId"), intent.getStringExtra("from_id"), "sys_ancmt", "false");
                        intent.setClass(FentenexBaseActivity.this, AnnouncementActivity.class);

                        // Without the extras, attachment type defaults to 3 and link type to 0.
                        // The string extras go through Integer.parseInt, which throws
                        // NumberFormatException on non-numeric text. The parsed values are stored
                        // back as ints so that later getIntExtra calls find them.
                        int actionType = 3;
                        int linkType = 0;
                        String link = "";

                        if (intent.hasExtra("attachment_type")) actionType = Integer.parseInt(intent.getStringExtra("attachment_type"));
                        String lts = intent.getStringExtra("link_type");
                        if (lts != null) linkType = Integer.parseInt(lts);
                        link = intent.getStringExtra("link_data");

                        intent.putExtra("attachment_type", actionType);
                        intent.putExtra("link_type", linkType);
                        intent.putExtra("link_data", link);

                        // The image is the literal system_image, which showShutterMessage maps to
                        // the launcher icon, unless a sender id is present. With from_id u1 and
                        // pic p9, for example, the URL is the s3_user_url preference followed by
                        // u1/profile/p9_r80.png.
                        String ic = "system_image";
                        if (!TextUtils.isEmpty(intent.getStringExtra("from_id"))) {
                            ic = mPreferenceManager.getString("s3_user_url", "")
                                    + intent.getStringExtra("from_id")
                                    + "/profile/"
                                    + intent.getStringExtra("pic") +
                                    "_r80.png";
                        }



                        showShutterMessage(
                                intent.getStringExtra("sender_nickname"),
                                intent.getStringExtra("title"),
                                intent.getStringExtra("text"),
                                R.drawable.ic_megaphone,
                                CROUTON_ANNOUNCEMEMT,
                                null,
                                ic,
                                intent
                        );
                    } else if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 13) { // live stream

                        // Type 13 is a live stream. The intent is retargeted to StreamActivity,
                        // carries a StreamItem rebuilt from the host and channel extras plus ROLE
                        // 2, and the shutter uses the live background.
                        intent.setClass(FentenexBaseActivity.this, StreamActivity.class);
                        intent.putExtra("StreamItem", new StreamItem(
                                intent.getStringExtra("ChannelId"),
                                intent.getStringExtra("FeedItemId"),
                                intent.getStringExtra("FeedItemMediaId"),
                                "",
                                1,
                                false,
                                false,
                                intent.getBooleanExtra("Is_Paid_Content", false),
                                false,
                                new ProfileItem(intent.getStringExtra("Host_Id"),
                                        intent.getStringExtra("Host_Pic_Id"),
                                        intent.getStringExtra("Host_Name"),
                                        intent.getStringExtra("Host_Team"))
                        ));
                        intent.putExtra(ROLE, 2);

                        showShutterMessage(
                                intent.getStringExtra("Host_Name"),
                                intent.getStringExtra("LiveTitle"),
                                intent.getStringExtra("LiveText"),
                                -1,
                                CROUTON_LIVE_STREAM_ON,
                                null,
                                intent.getStringExtra("ImageUrl"),
                                intent
                        );
                        googleAnalyticsSendEvent(ANALYTICS_EVENT_PUSH_CLICKED, intent.getStringExtra("AnalyticsId"), intent.getStringExtra("Host_Id"), "live", intent.getStringExtra("Is_Paid_Content"));

                    } else if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 14) { //invitation to co_host live stream
                        // Type 14 is a co-host invite. It matches type 13 except that the seventh
                        // StreamItem argument is true and the shutter type shows the extra action
                        // image.
                        intent.setClass(FentenexBaseActivity.this, StreamActivity.class);
                        intent.putExtra("StreamItem", new StreamItem(
                                intent.getStringExtra("ChannelId"),
                                intent.getStringExtra("FeedItemId"),
                                intent.getStringExtra("FeedItemMediaId"),
                                "",
                                1,
                                false,
                                true,
                                intent.getBooleanExtra("Is_Paid_Content", false),
                                false,
                                new ProfileItem(intent.getStringExtra("Host_Id"),
                                        intent.getStringExtra("Host_Pic_Id"),
                                        intent.getStringExtra("Host_Name"),
                                        intent.getStringExtra("Host_Team"))
                        ));
                        intent.putExtra(ROLE, 2);
                        showShutterMessage(
                                intent.getStringExtra("Host_Name"),
                                intent.getStringExtra("LiveTitle"),
                                intent.getStringExtra("LiveText"),
                                -1,
                                CROUTON_COHOST_INVITE,
                                null,
                                intent.getStringExtra("ImageUrl"),
                                intent
                        );

                        googleAnalyticsSendEvent(ANALYTICS_EVENT_PUSH_CLICKED, intent.getStringExtra("AnalyticsId"), intent.getStringExtra("Host_Id"), "cohost_invitation", intent.getStringExtra("Is_Paid_Content"));


                    } else if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 1) { // Chat
                        // Type 1 is chat. It plays a sound through the manager, then prepares a
                        // single-top ChatActivity intent. That intent carries a ConversationItem
                        // built from the sender extras and the inbox filter.
                        mGeneralManager.playSound(8, 1);

                        final Intent openConvIntent = new Intent(FentenexBaseActivity.this, ChatActivity.class);
                        openConvIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        ConversationItem ci = new ConversationItem("", "",
                                intent.getStringExtra("ChatMessageText"),
                                intent.getStringExtra("ChatFromUid"),
                                intent.getStringExtra("ChatFromPUid"),
                                intent.getStringExtra("ChatFromUserName"),
                                "",
                                0, false, "", "");
                        openConvIntent.putExtra("ConversationItem", ci);
                        openConvIntent.putExtra("FilterType", "inbox");


                        // The chat shutter shows the sender's profile picture at the _r120.png
                        // size, under the s3_user_url preference base.
                        showShutterMessage(
                                intent.getStringExtra("ChatMessageTitle"),
                                intent.getStringExtra("ChatMessageText"),
                                -1,
                                CROUTON_CHAT,
                                intent.getStringExtra("ChatMessageType"),
                                mPreferenceManager.getString("s3_user_url", "")
                                        + intent.getStringExtra("ChatFromUid")
                                        + "/profile/"
                                        + intent.getStringExtra("ChatFromPUid") +
                                        "_r120.png",
                                openConvIntent
                        );
                    } else if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 7) {

                        // Type 7 is a group push that branches on SubType. Without a SubType extra
                        // only the sound plays, and an unlisted SubType also shows nothing.
                        mGeneralManager.playSound(8, 1);
                        if (intent.hasExtra("SubType")) {
                            final Intent newIntent;

                            switch (intent.getStringExtra("SubType")) {
                                // The msg, accepted and added subtypes open a single-top
                                // GroupChatActivity. It receives a ChatConversationItem of kind 2,
                                // made from a GroupItem, a ConversationItem keyed by the group id
                                // and the pushed message, with LoadGroup set to true.
                                case "msg":

                                    newIntent = new Intent(FentenexBaseActivity.this, GroupChatActivity.class);
                                    newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                    GroupItem gi = new GroupItem(
                                            intent.getStringExtra("GroupId"),
                                            intent.getStringExtra("GroupMessageFromId"),
                                            null,
                                            intent.getIntExtra("GroupChatBadgeValue",0),
                                            0,
                                            intent.getStringExtra("GroupImage"),
                                            intent.getStringExtra("GroupName"),
                                            "",
                                            null,
                                            null,
                                            false,
                                            null,
                                            null,
                                            null,
                                            null
                                    );
                                    ConversationItem cis = new ConversationItem(intent.getStringExtra("GroupId"), null, null, null, null, null, null, 0, false, null, null);

                                    ConversationMessage cm = new ConversationMessage(
                                            intent.getStringExtra("GroupMessageId"),
                                            intent.getStringExtra("GroupMessageBody"),
                                            intent.getStringExtra("GroupMessageType"),
                                            null,
                                            null,
                                            0,
                                            false,
                                            false
                                    );

                                    newIntent.putExtra("GroupConversation", new ChatConversationItem(
                                            2,
                                            gi,
                                            cis,
                                            cm
                                    ));
                                    newIntent.putExtra("LoadGroup", true);
                                    showShutterMessage(
                                            intent.getStringExtra("GroupName"),
                                            intent.getStringExtra("GroupMessageText"),
                                            R.drawable.ic_shutter_message_group,
                                            CROUTON_GROUP,
                                            intent.getStringExtra("ChatMessageType"),
                                            mPreferenceManager.getString("s3_user_url", "")
                                                    + intent.getStringExtra("GroupMessageFromId")
                                                    + "/profile/"
                                                    + intent.getStringExtra("GroupMessageFromImage") +
                                                    "_r120.png",
                                            newIntent
                                    );
                                    break;
                                // The invite and join subtypes open the matching request list.
                                // Their text is a string resource formatted with the group name,
                                // and for join also the sender name.
                                case "invite":
                                    newIntent = new Intent(FentenexBaseActivity.this, GroupInviteRequestsActivity.class);
                                    newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    showShutterMessage(
                                            intent.getStringExtra("GroupMessageFromName"),
                                            String.format(getString(R.string.sent_you_invitation_to_join), intent.getStringExtra("GroupName")),
                                            R.drawable.ic_shutter_message_group,
                                            CROUTON_GROUP,
                                            intent.getStringExtra("ChatMessageType"),
                                            mPreferenceManager.getString("s3_user_url", "")
                                                    + intent.getStringExtra("GroupMessageFromId")
                                                    + "/profile/"
                                                    + intent.getStringExtra("GroupMessageFromImage") +
                                                    "_r120.png",
                                            newIntent
                                    );
                                    break;
                                case "join":
                                    newIntent = new Intent(FentenexBaseActivity.this, GroupJoinRequestsActivity.class);
                                    newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    showShutterMessage(
                                            intent.getStringExtra("GroupMessageFromName"),
                                            String.format(getString(R.string.username_asked_to_join), intent.getStringExtra("GroupMessageFromName"), intent.getStringExtra("GroupName")),
                                            R.drawable.ic_shutter_message_group,
                                            CROUTON_GROUP,
                                            intent.getStringExtra("ChatMessageType"),
                                            mPreferenceManager.getString("s3_user_url", "")
                                                    + intent.getStringExtra("GroupMessageFromId")
                                                    + "/profile/"
                                                    + intent.getStringExtra("GroupMessageFromImage") +
                                                    "_r120.png",
                                            newIntent
                                    );
                                    break;
                                // The closed and kicked subtypes pass a null intent, so a tap only
                                // dismisses the shutter. They also post SystemEvent 139 or 138
                                // with the group id for other subscribers.
                                case "closed":

                                    showShutterMessage(
                                            intent.getStringExtra("GroupMessageFromName"),
                                            String.format(getString(R.string.the_admin_closed_the_name), intent.getStringExtra("GroupName")),
                                            R.drawable.ic_shutter_close_group,
                                            CROUTON_GROUP,
                                            intent.getStringExtra("ChatMessageType"),
                                            mPreferenceManager.getString("s3_user_url", "")
                                                    + intent.getStringExtra("GroupMessageFromId")
                                                    + "/profile/"
                                                    + intent.getStringExtra("GroupMessageFromImage") +
                                                    "_r120.png",
                                            null
                                    );

                                    EventBus.getDefault().post(new SystemEvent((short) 139, intent.getStringExtra("GroupId")));
                                    break;
                                case "kicked":

                                    showShutterMessage(
                                            intent.getStringExtra("GroupMessageFromName"),
                                            String.format(getString(R.string.the_admin_removed_you_name), intent.getStringExtra("GroupName")),
                                            R.drawable.ic_shutter_removed_from_group,
                                            CROUTON_GROUP,
                                            intent.getStringExtra("ChatMessageType"),
                                            mPreferenceManager.getString("s3_user_url", "")
                                                    + intent.getStringExtra("GroupMessageFromId")
                                                    + "/profile/"
                                                    + intent.getStringExtra("GroupMessageFromImage") +
                                                    "_r120.png",
                                            null
                                    );

                                    EventBus.getDefault().post(new SystemEvent((short) 138, intent.getStringExtra("GroupId")));
                                    break;
                                case "accepted":
                                case "added":
                                    newIntent = new Intent(FentenexBaseActivity.this, GroupChatActivity.class);
                                    newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                    gi = new GroupItem(
                                            intent.getStringExtra("GroupId"),
                                            intent.getStringExtra("GroupMessageFromId"),
                                            null,
                                            intent.getIntExtra("GroupChatBadgeValue",0),
                                            0,
                                            intent.getStringExtra("GroupImage"),
                                            intent.getStringExtra("GroupName"),
                                            "",
                                            null,
                                            null,
                                            false,
                                            null,
                                            null,
                                            null,
                                            null
                                    );
                                    cis = new ConversationItem(intent.getStringExtra("GroupId"), null, null, null, null, null, null, 0, false, null, null);

                                    cm = new ConversationMessage(
                                            intent.getStringExtra("GroupMessageId"),
                                            intent.getStringExtra("GroupMessageBody"),
                                            intent.getStringExtra("GroupMessageType"),
                                            null,
                                            null,
                                            0,
                                            false,
                                            false
                                    );

                                    newIntent.putExtra("GroupConversation", new ChatConversationItem(
                                            2,
                                            gi,
                                            cis,
                                            cm
                                    ));
                                    newIntent.putExtra("LoadGroup", true);

                                    showShutterMessage(
                                            intent.getStringExtra("GroupMessageFromName"),
                                            intent.getStringExtra("GroupMessageText"),
                                            R.drawable.ic_shutter_group_accepted,
                                            CROUTON_GROUP,
                                            intent.getStringExtra("ChatMessageType"),
                                            mPreferenceManager.getString("s3_user_url", "")
                                                    + intent.getStringExtra("GroupMessageFromId")
                                                    + "/profile/"
                                                    + intent.getStringExtra("GroupMessageFromImage") +
                                                    "_r120.png",
                                            newIntent
                                    );
                                    break;
                            }
                        }
                    } else if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 8) {
                        // For type 8, the friend and user subtypes open the post named by PostId
                        // in ExtendedFeedItemActivity. The wished subtype and any unlisted one
                        // leave newIntent null, so the shutter still shows but a tap only
                        // dismisses it. SubType is also passed on, and the value user selects the
                        // birthday icon.
                        mGeneralManager.playSound(8, 1);
                        if (intent.hasExtra("SubType")) {

                            Intent newIntent = null;

                            switch (intent.getStringExtra("SubType")) {
                                case "friend":
                                case "user":
                                    newIntent = new Intent(FentenexBaseActivity.this, ExtendedFeedItemActivity.class);
                                    newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    newIntent.putExtra("FeedItem", new FeedItem(intent.getStringExtra("PostId"), (short) 20));
                                    newIntent.putExtra("RebuildLayout", true);
                                    break;
                                case "wished":

                                    break;
                            }

                            showShutterMessage(
                                    intent.getStringExtra("Title"),
                                    intent.getStringExtra("Alert"),
                                    -1,
                                    CROUTON_BIRTHDAY,
                                    intent.getStringExtra("SubType"),
                                    mPreferenceManager.getString("s3_user_url", "")
                                            + intent.getStringExtra("UserId")
                                            + "/profile/"
                                            + intent.getStringExtra("PictureId") +
                                            "_r120.png",
                                    newIntent
                            );
                        }
                    } else if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 2) {
                        // Types 2, 6 and 4 open a post only when PostGuid is non-empty. Type 2
                        // uses CommentMode 1 and passes CommentId; type 6 uses CommentMode 3
                        // without a CommentId; type 4 uses CommentMode 3 with a CommentId.
                        mGeneralManager.playSound(8, 1);
                        if (intent.hasExtra("PostGuid") && !TextUtils.isEmpty(intent.getStringExtra("PostGuid"))) {
                            final Intent newIntent = new Intent(FentenexBaseActivity.this, ExtendedFeedItemActivity.class);

                            FeedItem feedItem = new FeedItem();
                            feedItem.setId(intent.getStringExtra("PostGuid"));

                            newIntent.putExtra("FeedItem", feedItem);
                            newIntent.putExtra("CommentMode", 1);
                            newIntent.putExtra("RebuildLayout", true);

                            newIntent.putExtra("CommentId", intent.getStringExtra("CommentGuid"));

                            showShutterMessage(
                                    intent.getStringExtra("CommentTitle"),
                                    intent.getStringExtra("CommentText"),
                                    R.drawable.ic_shutter_commented_post,
                                    CROUTON_COMMENT,
                                    null,
                                    intent.getStringExtra("ImageUrl"),
                                    newIntent
                            );
                        }
                    } else if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 3) {
                        // Type 3 opens ProfileActivity for profileID. No picture is passed, so
                        // showShutterMessage falls back to the follow icon given here.
                        mGeneralManager.playSound(8, 1);
                        if (intent.hasExtra("profileID") && !TextUtils.isEmpty(intent.getStringExtra("profileID"))) {
                            final Intent newIntent = new Intent(FentenexBaseActivity.this, ProfileActivity.class);

                            ProfileItem profileItem = new ProfileItem();
                            profileItem.setUserId(intent.getStringExtra("profileID"));

                            newIntent.putExtra("Profile", profileItem);

                            showShutterMessage(
                                    intent.getStringExtra("FollowTitle"),
                                    intent.getStringExtra("FollowText"),
                                    R.drawable.ic_shutter_started_following,
                                    CROUTON_FOLLOWING,
                                    null,
                                    null,
                                    newIntent
                            );
                        }
                    } else if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 6) {
                        mGeneralManager.playSound(8, 1);
                        if (intent.hasExtra("PostGuid") && !TextUtils.isEmpty(intent.getStringExtra("PostGuid"))) {
                            final Intent newIntent = new Intent(FentenexBaseActivity.this, ExtendedFeedItemActivity.class);

                            FeedItem feedItem = new FeedItem();
                            feedItem.setId(intent.getStringExtra("PostGuid"));

                            newIntent.putExtra("FeedItem", feedItem);
                            newIntent.putExtra("CommentMode", 3);
                            newIntent.putExtra("RebuildLayout", true);

                            showShutterMessage(
                                    intent.getStringExtra("CommentTitle"),
                                    intent.getStringExtra("CommentText"),
                                    R.drawable.ic_shutter_shared,
                                    CROUTON_SHARED,
                                    null,
                                    intent.getStringExtra("ImageUrl"),
                                    newIntent
                            );
                        }
                    } else if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 4) {
                        mGeneralManager.playSound(8, 1);
                        if (intent.hasExtra("PostGuid") && !TextUtils.isEmpty(intent.getStringExtra("PostGuid"))) {
                            final Intent newIntent = new Intent(FentenexBaseActivity.this, ExtendedFeedItemActivity.class);

                            FeedItem feedItem = new FeedItem();
                            feedItem.setId(intent.getStringExtra("PostGuid"));

                            newIntent.putExtra("FeedItem", feedItem);
                            newIntent.putExtra("CommentMode", 3);
                            newIntent.putExtra("RebuildLayout", true);

                            newIntent.putExtra("CommentId", intent.getStringExtra("CommentGuid"));

                            showShutterMessage(
                                    intent.getStringExtra("CommentTitle"),
                                    intent.getStringExtra("CommentText"),
                                    R.drawable.ic_shutter_message_group,
                                    CROUTON_MENTIONED,
                                    null,
                                    intent.getStringExtra("ImageUrl"),
                                    newIntent
                            );
                        }
                    } else if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 9) {
                        // Type 9 is gated by the profile_track_enabled preference, which defaults
                        // to 1. With any other stored value no sound plays and no shutter appears.
                        if (mPreferenceManager.getInt("profile_track_enabled", 1) == 1) {
                            mGeneralManager.playSound(8, 1);
                            Intent newIntent = new Intent(FentenexBaseActivity.this, ProfileViewsActivity.class);

                            showShutterMessage(
                                    intent.getStringExtra("ChatFromUserName"),
                                    getString(R.string.is_watching),
                                    R.drawable.ic_shutter_trace,
                                    CROUTON_TRACK,
                                    null,
                                    mPreferenceManager.getString("s3_user_url", "")
                                            + intent.getStringExtra("ChatFromUid")
                                            + "/profile/"
                                            + intent.getStringExtra("ChatFromPUid") +
                                            "_r120.png",
                                    newIntent
                            );
                        }
                    } else if (intent.hasExtra("Type") && intent.getIntExtra("Type", 0) == 10) {
                        // For type 10, Counter is parsed with Integer.valueOf, which throws
                        // NumberFormatException when Counter is missing or not numeric. The pic
                        // value done keeps the trophy image that CROUTON_STORY sets.
                        mGeneralManager.playSound(8, 1);
                        Intent newIntent = new Intent(FentenexBaseActivity.this, StoryViewActivity.class);
                        newIntent.putExtra("StoryId", intent.getStringExtra("StoryId"));
                        newIntent.putExtra("isRewardStory", true);
                        showShutterMessage(
                                getString(R.string.wow),
                                String.format(getString(R.string.your_story_has_reached), Integer.valueOf(intent.getStringExtra("Counter"))),
                                0,
                                CROUTON_STORY,
                                null,
                                "done",
                                newIntent
                        );
                    }

                }
            }
        };
        // The receiver is registered with LocalBroadcastManager, so only broadcasts sent through
        // LocalBroadcastManager in this process reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver((mServiceReceiver),
                filter
        );
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Undoes each registration made in onResume: EventBus, the foreground flag, IronSource,
        // the receiver and MoPub. A paused activity therefore no longer reacts to events or
        // pushes.
        EventBus.getDefault().unregister(this);
        mGeneralManager.setAppInForeground(false);

        IronSource.onPause(this);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceReceiver);

        MoPub.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // System.gc only requests a collection. The tracked dialog is then closed unless
        // mIsKeepDialog was set by a terms or privacy link, which lets the subscription popup
        // survive while ShopActivity is on top.
        System.gc();

        if (mDialog != null && !mIsKeepDialog) {
            mDialog.dismiss();
        }

        MoPub.onStop(this);
    }

    @Override
    public void onDestroy() {
        Log.w(TAG, "FentenexBaseActivity onDestroy");
        // ImpressionsEmitter holds its listeners globally, so the listener is removed here and the
        // field cleared before the activity is destroyed.
        if (mImpressionListener != null) {
            ImpressionsEmitter.removeListener(mImpressionListener);
            mImpressionListener = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The soft keyboard is hidden before the default back handling finishes or pops this
        // screen.
        KeyboardUtils.hideKeyboard(this);
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys change the music stream directly and show the system volume UI, and the new
        // level is saved with setDeviceVolume. Returning true consumes the key so the default
        // handling does not change the volume a second time. All other keys go to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_SHOW_UI
                );
                mGeneralManager.setDeviceVolume(((AudioManager)getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI
                );
                mGeneralManager.setDeviceVolume(((AudioManager)getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * This subscriber receives sticky events on the main thread. Each event code maps to one
     * reaction, and unlisted codes do nothing. The event is removed as sticky at the end, so it is
     * handled once and is not delivered again to the next activity that registers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(SystemEvent event) {
        Log.w(TAG, "onEvent " + event);

        switch (event.getEvent())
        {
            // Update prompt. The title, text and button come from preferences, with string
            // resources as defaults. The button opens the app's store listing, and a device with
            // no app for that link is ignored.
            case 110:

                Log.w(TAG, "HAS_NEW_VERSION");

                showGeneralDialog(
                        mPreferenceManager.getString("update_title", getString(R.string.app_update)),
                        mPreferenceManager.getString("update_text", getString(R.string.new_version_required)),
                        mPreferenceManager.getString("update_button", getString(R.string.update)),
                        getString(R.string.cancel),
                        new Runnable() {
                            @Override
                            public void run() {
                                Intent marketLink = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fentenex.csa"));
                                try {
                                    startActivity(marketLink);
                                } catch (ActivityNotFoundException e) {
                                    // No app can open the store link.
                                }
                            }
                        },
                        null,
                        false
                );
                break;


            case 630:
                mGeneralManager.updateSubscriptionsPrice();
                break;
            // These codes share a generic error shutter, throttled to one per 15 seconds by the
            // static mLastCroutonErrorTime. For example, errors at 0 s, 10 s and 20 s show only
            // the first, because each one resets the timestamp; an error at 40 s shows again.
            case 90:
            case 92:
            case 93:
            case 94:
            case 97:

                if (System.currentTimeMillis() - mLastCroutonErrorTime >= 15000) {
                    // The subscriber already runs on the main thread, so runOnUiThread runs this
                    // block at once.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showShutterMessage("", getString(R.string.oops_something_went_wrong), 0,0,null,null, null);
                        }
                    });
                }
                mLastCroutonErrorTime = System.currentTimeMillis();
                break;
            // Shows an update shutter whose tap opens the store listing through an ACTION_VIEW
            // intent.
            case 91:
                Intent updateIntent = new Intent(Intent.ACTION_VIEW);
                updateIntent.setData(Uri.parse("market://details?id=com.fentenex.csa"));
                showShutterMessage("", getString(R.string.update_the_app), R.drawable.ic_update_app_s, CROUTON_ACTION, null, null, updateIntent);
                break;
            case 605:
                mGeneralManager.generateAndSendFCMToken();
                break;

            // The memory cache is cleared on the main thread. The disk cache is cleared on a new
            // thread because Glide requires clearDiskCache to run off the main thread.
            case 604:
                try {
                    Glide.get(getApplicationContext()).clearMemory();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Glide.get(getApplicationContext()).clearDiskCache();
                            }
                        }).start();



                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            // Reloads the guest flag from the is_guest preference (default false) and rebuilds
            // profile permissions.
            case 1:
            case 7:
            case 601:
                mGeneralManager.isGuest = mPreferenceManager.getBoolean("is_guest", false);

                mGeneralManager.generateProfilePermission();

                Log.e(TAG, "Setting mGeneralManager.isGuest = " + mPreferenceManager.getBoolean("is_guest", false));

                break;
            case 96:
                runOnUiThread(new Runnable() {
                    public void run() {
                        showGuestDialog();
                    }
                });
                break;
            // Uses the platform Snackbar at the bottom of the content view. A duration of 0 equals
            // Snackbar.LENGTH_LONG.
            case 187:
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.ohh_no_cant_upload_your_story), 0).show();
                break;
            // Uses the event's extra data as the message when present, otherwise the generic error
            // string. Type 0 is CROUTON_ERROR, which forces the error icon and colours and plays
            // the error sound.
            case 320:
                runOnUiThread(new Runnable() {
                    public void run() {
                        showShutterMessage(getString(R.string.upload_video), event.getExtraData() != null ? event.getExtraData() : getString(R.string.an_error_occurred), R.drawable.ic_error_s,0,null,null, null);
                    }
                });
                break;
            // Shows a success shutter, then asks the manager for an upload notification labelled
            // Story, built from the event's enum value.
            case 186:

                showShutterMessage(getString(R.string.story_uploaded),
                        null,
                        R.drawable.ic_success_s,
                        CROUTON_UPLOAD_SUCCESS,
                        null,
                        null,
                        null);

                mGeneralManager.createUploadNotification(event.getEnumValue(), "Story", -1);
                break;
            // Shows an error dialog with fixed English text and no follow-up action.
            case 12:

                showGeneralErrorDialog("Delete", "We could'nt delete your account.", ACTION_NONE);

                break;
            // Clears the handshake flag and session token, then finishes and ends the process with
            // System.exit(0). removeStickyEvent at the end of the method is never reached on this
            // path.
            case 11:

                mPreferenceManager.setBoolean("first_handshake", false);
                mPreferenceManager.setString("session_token", null);

                finish();
                System.exit(0);

                break;
            case 111:
                startActivity(new Intent(this, UpdateActivity.class));
                break;

            // GroupJoinActivity opens only when the enum value is non-negative, a tracked dialog
            // is showing and a suggestion is set. The value is stored on the suggestion as the
            // user's state before the suggestion is sent.
            case 150:

                if (event.getEnumValue() >= 0 && mDialog != null && mDialog.isShowing() && mCurrentGroupSuggestion != null) {
                    mCurrentGroupSuggestion.setMyUserState(event.getEnumValue());
                    Intent groupJoinIntent = new Intent(this, GroupJoinActivity.class);
                    groupJoinIntent.putExtra("GroupSuggestion", mCurrentGroupSuggestion);
                    startActivity(groupJoinIntent);
                }

                break;

            // Enum values 2 and 0 show different join-failure texts; any other value shows
            // nothing.
            case 140:
                switch (event.getEnumValue()) {
                    case 2:
                        showShutterMessage(
                                getString(R.string.join_group),
                                getString(R.string.failed_join_group_full),
                                R.drawable.ic_menu_block,
                                0,
                                null,
                                null,
                                null
                        );
                        break;
                    case 0:
                        showShutterMessage(
                                getString(R.string.join_group),
                                getString(R.string.failed_join_group),
                                R.drawable.ic_menu_block,
                                0,
                                null,
                                null,
                                null
                        );
                        break;
                }
                break;

            // Each enum value maps to an error dialog. Only value 3 and value 11 (which passes 2
            // directly) use ACTION_RETURN_TO_LOGIN, so closing those dialogs returns to the
            // registration screen. Value 2 shows a shutter instead, and unlisted values show
            // nothing.
            case 2:
            case 8:

                switch (event.getEnumValue()) {
                    case 7:
                        showGeneralErrorDialog("Login Failed", "Blocked", ACTION_NONE);
                        break;
                    case 6:
                        showGeneralErrorDialog("Login Failed", "EmailNotVerified", ACTION_NONE);
                        break;
                    case 8:
                        showGeneralErrorDialog("Login Failed", "Facebook", ACTION_NONE);
                        break;
                    case 5:
                        showGeneralErrorDialog("Login Failed", "InvalidParam", ACTION_NONE);
                        break;
                    case 4:
                        showGeneralErrorDialog("Login Failed", "Lockedout", ACTION_NONE);
                        break;
                    case 3:
                        showGeneralErrorDialog("Login Failed", "TimedLockout", ACTION_RETURN_TO_LOGIN);
                        break;

                    case 9:
                        showGeneralErrorDialog("Facebook", getString(R.string.login_error_message3), 0);

                        break;
                    case 10:
                        showGeneralDialog(
                                "Facebook",
                                getString(R.string.you_cannot_add_facebook_account),
                                getString(R.string.dialog_ok),
                                null,
                                null,
                                null,
                                false
                        );

                        break;

                    case 11:
                        showGeneralErrorDialog(
                                getString(R.string.you_cant_login),
                                getString(R.string.send_email_to_support),
                                2
                        );
                        break;

                    case 2:
                        showShutterMessage("", getString(R.string.login_error_message1), 0,0,null,null, null);
                        break;
                }
                break;
            // The extra data is parsed as JSON. With no type key nothing shows, a type other than
            // 1 shows the generic error, and type 1 hides the keyboard and opens a dialog. For
            // example, type 1 with title A and description B gives a dialog titled A with text B
            // and the dialog_ok label, because action is absent. Invalid JSON is only printed.
            case 98:
                if (event.getExtraData() != null) {
                    try {
                        JSONObject jo = new JSONObject(event.getExtraData());

                        if (jo.has("type")) {
                            if (jo.optInt("type") != 1) {
                                showShutterMessage("", getString(R.string.oops_something_went_wrong), 0,0,null,null, null);
                            } else {
                                KeyboardUtils.hideKeyboard(this);

                                showGeneralDialog(
                                        jo.optString("title", ""),
                                        jo.optString("description", ""),
                                        jo.optString("action", getString(R.string.dialog_ok)),
                                        null,
                                        null,
                                        null,
                                        false
                                );
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Shares the error timestamp with the codes above but uses a 10 second window. The
            // message depends on mGeneralManager.isOnline(): the generic error when online, no
            // internet connection otherwise.
            case 100:

                if (System.currentTimeMillis() - mLastCroutonErrorTime >= 10000) {
                    if (mGeneralManager.isOnline()) {
                        showShutterMessage("", getString(R.string.oops_something_went_wrong), 0,0,null,null, null);
                    } else {
                        showShutterMessage(getString(R.string.no_internet_connection), "", 0,0,null,null, null);
                    }
                }
                mLastCroutonErrorTime = System.currentTimeMillis();
                break;
            // Calls the manager's logout request before clearing the session through
            // backToInitialScreen; code 95 skips the logout call.
            case 3:
                mGeneralManager.requestFacebookLogout();
                backToInitialScreen();
                break;
            case 95:
                backToInitialScreen();
                break;
            // Starts MaintenanceActivity in a new task with clear-top. finishAffinity then closes
            // this activity and the activities below it that share its affinity.
            case 99:
                Log.e(TAG, "EVENT - " + "SERVER_IN_MAINTENANCE");
                Intent i = new Intent(this, MaintenanceActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finishAffinity();
                break;
            // Forced ads-free popup: isForced true hides the don't-show checkbox and ignores its
            // saved preference.
            case 603:
                runOnUiThread(new Runnable() {
                    public void run() {
                        showAdsFreeDialog(true);
                    }
                });
                break;
        }

        // Runs after every branch except code 11. A sticky event is therefore used up by the first
        // resumed activity that receives it.
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Subscriptions event) {
        Log.w(TAG, "onMessageEvent " + event);
        // The list is stored first; the manager then processes purchases and builds SKU details,
        // in that order.
        if (event != null) {
            mGeneralManager.setSubscriptions(event);
            mGeneralManager.handlePurchases();
            mGeneralManager.generateSkudetails();
        }
    }

    /**
     * Initialize the managers and analytics, since
     * almost all activities are extending this class
     */
    public void initManagers() {
        // The data and preference managers are taken from the GeneralManager instance rather than
        // created here.
        mGeneralManager = GeneralManager.getInstance(FentenexBaseActivity.this);
        mDataManager = mGeneralManager.getDataManager();
        mPreferenceManager = mGeneralManager.getPreferenceManager();

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Sets the User_Id analytics property from the uid preference each time a subclass is
        // created.
        googleAnalyticsSetProperty("User_Id", mPreferenceManager.getString("uid", ""));
    }

    public void hideUp() {
        if (getSupportActionBar() != null) { getSupportActionBar().setDisplayHomeAsUpEnabled(false); }
    }

    public void showUp() {
        if (getSupportActionBar() != null) { getSupportActionBar().setDisplayHomeAsUpEnabled(true); }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     * @return  flag indicating status of google play services
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // Only user-resolvable errors get the resolution dialog, but any result other than SUCCESS
        // returns false.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            }
            Log.i(TAG, "This device is not supported.");
            return false;
        }
        return true;
    }


    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private int getAppVersion() {
        // If the lookup of the app's own package fails, a RuntimeException is thrown rather than a
        // sentinel returned.
        try {
            PackageInfo packageInfo = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Colours the status bar and the toolbar for a team. A null toolbar returns before the status
     * bar is touched. A null color, or the text null, gives the primary colour; otherwise
     * Color.parseColor reads it, so #FF0000 gives red. An unparsable string throws
     * IllegalArgumentException, which is caught and leaves the earlier colour.
     */
    protected void setTeamStyle(String team, String color, Toolbar actionBar)
    {
        if (actionBar == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            try
            {
                window.setStatusBarColor(
                        (
                                color == null || color.equalsIgnoreCase("null")
                                        ? ContextCompat.getColor(this, R.color.primary)
                                        : Color.parseColor(color)
                        )
                );
            }
            catch (Exception e) {e.printStackTrace();}
        }

        // A non-empty team other than the text null loads the s3_asset_url preference plus
        // teams/<team>/nav_bar_image.jpg. The image is centre-cropped and set as the toolbar
        // background once ready. Otherwise the toolbar gets the primary colour at once.
        if (!TextUtils.isEmpty(team) && !team.equalsIgnoreCase("null")) {
            // Load bitmap from URL
            final Target<Bitmap> target = new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                    actionBar.setBackground(new BitmapDrawable(bitmap));
                }
            };

            // Load background image
            GlideApp
                    .with(FentenexBaseActivity.this)
                    .asBitmap()
                    .error(R.color.primary)
                    .centerCrop()
                    .load(mPreferenceManager.getString("s3_asset_url", "") + "teams/" + team +
                            "/nav_bar_image.jpg").into(target);

        } else {
            actionBar.setBackgroundColor(
                    ContextCompat.getColor(actionBar.getContext(),
                    R.color.primary));
        }
    }

    /**
     * This and every analytics helper below rely on mFirebaseAnalytics, which initManagers sets
     * during onCreate.
     */
    public void googleAnalyticsSetProperty(String name, String value) {
        Log.d(TAG, "googleAnalyticsSetProperty property = " + value);
        mFirebaseAnalytics.setUserProperty(name, value);
    }

    public void googleAnalyticsSendScreen(String screenName) {

        Log.d(TAG, "googleAnalyticsSendScreen screenName = " + screenName);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "Activity");

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    /**
     * The category becomes the Firebase event name; action and label travel as string parameters.
     */
    public void googleAnalyticsSendEvent(String category, String action, String label) {

        Log.d(TAG, "googleAnalyticsSendEvent category = " + category + " action =" + action + " label =" + label);

        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("label", label);

        mFirebaseAnalytics.logEvent(category, bundle);
    }

    /**
     * Same as the three-argument form plus a value parameter stored as a string, so 42 becomes the
     * text 42.
     */
    public void googleAnalyticsSendEvent(String category, String action, String label, long value) {

        Log.d(TAG, "googleAnalyticsSendEvent category = " + category + " action =" + action + " label =" + label + " value =" + value);

        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("label", label);
        bundle.putString("value", String.valueOf(value));

        mFirebaseAnalytics.logEvent(category, bundle);
    }

    /**
     * Adds type and is_paid_content string parameters. The push receiver uses this form to log
     * clicked pushes.
     */
    public void googleAnalyticsSendEvent(String category, String action, String label, String contentType, String isPaidContent) {

        Log.d(TAG, "googleAnalyticsSendEvent category = " + category + " action =" + action + " label =" + label + " type =" + contentType + " isPaid = " + isPaidContent);

        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("label", label);
        bundle.putString("type", contentType);
        bundle.putString("is_paid_content", isPaidContent);


        mFirebaseAnalytics.logEvent(category, bundle);
    }

    /**
     * Sends Post_ID, View_Type and Post_Type, with the int converted to a string, plus a Location
     * chosen from screenType. Hashtag is added only when non-empty.
     */
    public void googleAnalyticsSendPostEvent(final String eventName,
                                             final String postId,
                                             final String viewType,//Modal, or Full
                                             final int postType,
                                             final int screenType,//Hashtag/Profile/Feed
                                             final String hashtag)
    {
        Log.d(TAG,  "googleAnalyticsSendPostEvent eventName=" +
                eventName +
                " postID=" +
                postId +
                " postType=" +
                postType +
                " viewType=" +
                viewType +
                " screenType=" +
                screenType +
                " hashtag=" +
                hashtag);

        Bundle bundle = new Bundle();
        bundle.putString("Post_ID", postId);
        bundle.putString("View_Type", viewType);
        bundle.putString("Post_Type", String.valueOf(postType));

        // screenType 0 sends no Location. Values 3, 5, 2 and 6 map to Hashtag, Profile, Discover
        // and Premium. Any other value, such as 1 or 4, sends Home.
        switch (screenType)
        {
            case 0:
                // no location is sent for this screen type
                break;
            case 3:
                bundle.putString("Location", "Hashtag");
                break;
            case 5:
                bundle.putString("Location", "Profile");
                break;
            case 2:
                bundle.putString("Location", "Discover");
                break;
            case 6:
                bundle.putString("Location", "Premium");
                break;
            default:
                bundle.putString("Location", "Home");
                break;
        }
        if (!TextUtils.isEmpty(hashtag))
        {
            bundle.putString("Hashtag", hashtag);
        }

        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * Both durations arrive in milliseconds and are sent as whole seconds by integer division, so
     * 65400 becomes 65 and 999 becomes 0. originId is sent under both Post_ID and Origin_ID.
     */
    public void googleAnalyticsSendVideoEvent(final String eventName,
                                              final String origin,//MainActivity/Profile
                                              final String originId,
                                              final String videoId,
                                              final String liveStatus,
                                              final String playType,
                                              final int videoDuration,
                                              final int durationInMillis)

    {
        Log.d(TAG, "googleAnalyticsSendVideoEvent eventName=" +
                eventName +
                " Duration=" +
                durationInMillis/1000 +
                " videoDuration=" +
                videoDuration/1000 +
                " origin=" +
                origin +
                " postID=" +
                originId +
                " videoID=" +
                videoId +
                " liveStatus=" +
                liveStatus +
                " playType=" +
                playType);

        Bundle bundle = new Bundle();
        bundle.putString("Origin", origin);
        bundle.putString("Post_ID", originId);
        bundle.putString("Origin_ID", originId);
        bundle.putString("Video_ID", videoId);
        bundle.putString("Live_Status", liveStatus);
        bundle.putString("Play_Type", playType);
        bundle.putInt("Video_Duration", videoDuration/1000);
        bundle.putInt("Video_Progress", durationInMillis/1000);

        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * Navigation_Type and Action are added only when non-empty, so events without them carry just
     * the story id and type.
     */
    public void googleAnalyticsSendStoryEvent(String eventName, String storyId, String storyType, String navigationType, String action) {

        Log.d(TAG, "googleAnalyticsSendStoryEvent eventName=" +
                eventName +
                " StoryId=" +
                storyId +
                " StoryType=" +
                storyType +
                " NavigationType=" +
                navigationType +
                " Action=" +
                action);

        Bundle bundle = new Bundle();
        bundle.putString("Story_ID", storyId);
        bundle.putString("Story_Type", storyType);
        if (!TextUtils.isEmpty(navigationType)) bundle.putString("Navigation_Type", navigationType);
        if (!TextUtils.isEmpty(action)) bundle.putString("Action", action);


        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * Returns the Uploads folder under the app's internal files directory, creating it and any
     * missing parents when it is not yet a directory. addImageStream writes its copies here.
     */
    public File getUploadDir() {
        File uploadDir = new File(getFilesDir() + "/Uploads");
        if (!uploadDir.isDirectory()) {
            uploadDir.mkdirs();
        }

        return uploadDir;
    }

    /**
     * Returns the Logs folder under internal storage, created in the same way as the upload
     * folder.
     */
    public File getLogsDir() {
        File logsDir = new File(getFilesDir() + "/Logs");
        if (!logsDir.isDirectory()) {
            logsDir.mkdirs();
        }

        return logsDir;
    }

    /**
     * Checks if a specific permission is granted
     *
     * @return is permission granted
     */
    public boolean isPermissionGranted(String permission) {
        // Below API 23 permissions are granted at install time, so no runtime check is made.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        } else if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Checks if a specific permission is granted, request permission if not
     *
     * @return is permission granted now
     */
    public boolean isPermissionGrantedOrRequest(String permission) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        } else if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            // The request starts with MY_PERMISSIONS_REQUEST and false is returned at once. The
            // answer arrives later in onRequestPermissionsResult, where the caller has to retry
            // its action.
            ActivityCompat.requestPermissions(this, new String[]{permission}, MY_PERMISSIONS_REQUEST);
            return false;
        }
    }

    /**
     * Checks if Multi Permissions are granted
     *
     * @return is permissions granted
     */
    public boolean isMultiPermissionGranted(String permissions[]) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        } else {
            // Stops at the first permission that is not granted; an empty array returns true.
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Checks if Multi Permissions are granted, if not request the permissions
     *
     * @return are permissions granted now
     */
    public boolean isMultiPermissionGrantedOrRequest(String permissions[]) {

        if (Build.VERSION.SDK_INT < 23) {
            return true;
        } else {
            List<String> permissionsToRequest = new ArrayList<>();

            // Only the missing permissions are requested. With CAMERA granted and RECORD_AUDIO
            // denied, for example, the system prompt asks for RECORD_AUDIO alone. If none are
            // missing, nothing is requested and true is returned.
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionsToRequest.add(permission);
                }
            }

            if (!permissionsToRequest.isEmpty()) {
                ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[permissionsToRequest.size()]), MY_PERMISSIONS_REQUEST);
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * close virtual keyboard (IME)
     *
     * @param v
     */
    public final void closeIME(View v){
        // Hides the keyboard for the view's window and also clears focus; closeIMEWithoutFocus
        // does the same but leaves focus on the view.
        InputMethodManager imm=(InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(),0);
        v.clearFocus();
    }

    public final void closeIMEWithoutFocus(View v){
        InputMethodManager imm=(InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(),0);
    }

    /**
     * open virtual keyboard (IME)
     *
     * @param v
     */
    public void openIME(final EditText v){
        // The keyboard is requested only if the field holds focus after requestFocus. The
        // showSoftInput call is posted to the main looper, so it runs after the current
        // main-thread message, and it uses SHOW_FORCED.
        final boolean focus = v.requestFocus();
        if(v.hasFocus()){
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager mgr = null;
                    boolean result;
                    mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    result = mgr.showSoftInput(v, InputMethodManager.SHOW_FORCED);
                    Log.d(TAG, "openIME " + focus + " " + result);
                }
            });

        }
    }

    /**
     * Start application settings
     */
    public void startAppSettings() {
        // Opens this app's system details page through startActivityForResult with
        // MY_PERMISSIONS_REQUEST_CAMERA. onActivityResult therefore receives code 9 when the user
        // returns, whichever permission led there.
        Intent appSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appSettings.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(appSettings, MY_PERMISSIONS_REQUEST_CAMERA);
    }

    /**
     * Start application Notifications settings
     */
    public void startAppNotificationsSettings() {
        Intent notificationIntent = new Intent();
        // API 26 and up pass the package through EXTRA_APP_PACKAGE. API 21 to 25 send the same
        // action with app_package and app_uid extras. Older releases open the app details page
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            notificationIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            notificationIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            notificationIntent.putExtra("app_package", getPackageName());
            notificationIntent.putExtra("app_uid", getApplicationInfo().uid);
        } else {
            notificationIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notificationIntent.setData(Uri.parse("package:" + getPackageName()));
        }

        startActivity(notificationIntent);
    }

    /**
     * Builds the file suffix for media URLs. For thumbnails, types 5, 15 and 27 add _default_t,
     * type 9 adds nothing and other types add _t. Types 5 and 15 end in .png, all others in .jpg.
     * So type 27 as a thumbnail gives _default_t.jpg, type 9 as a thumbnail gives .jpg, and type 5
     * full size gives .png.
     */
    public static String getURLEnding(int mediaType, boolean thumb) {
        StringBuilder sb = new StringBuilder();

        if (thumb && (mediaType == 5 || mediaType == 15 || mediaType == 27)) {
            sb.append("_default_t");
        } else if (thumb && mediaType != 9) {
            sb.append("_t");
        }

        if (mediaType == 5 || mediaType == 15) {
            sb.append(".png");
        } else {
            sb.append(".jpg");
        }

        return sb.toString();
    }

    /**
     * Follows the getURLEnding rules with _default_u and _u as markers and the type read from the
     * feed item. A type 15 item for discover gives _default_u.png; with forDiscover false only
     * .png or .jpg is returned.
     */
    public static String getURLEndingForDiscover(FeedItem feedItem, boolean forDiscover) {
        StringBuilder sb = new StringBuilder();

        if (forDiscover && (feedItem.getMediaType() == 5 || feedItem.getMediaType() == 15 || feedItem.getMediaType() == 27)) {
            sb.append("_default_u");
        } else if (forDiscover && feedItem.getMediaType() != 9) {
            sb.append("_u");
        }

        if (feedItem.getMediaType() == 5 || feedItem.getMediaType() == 15) {
            sb.append(".png");
        } else {
            sb.append(".jpg");
        }

        return sb.toString();
    }

    /**
     * video and fast_video map to .mp4, fast_voice to .m4a, and anything else to .jpg. A null type
     * throws NullPointerException at the first equals call.
     */
    public static String getURLEnding(String attachmentType) {
        StringBuilder sb = new StringBuilder();

        if (attachmentType.equals("video") || attachmentType.equals("fast_video")) {
            sb.append(".mp4");
        } else if (attachmentType.equals("fast_voice")) {
            sb.append(".m4a");
        } else {
            sb.append(".jpg");
        }

        return sb.toString();
    }

    /**
     * Path segment by content type. The group types return groups/ without a leading slash, unlike
     * the others, and unknown types return /feed/. A null type throws NullPointerException in the
     * string switch.
     */
    public static String getURLRelParam(String type) {

        switch (type) {
            case "profile-image":
            case "profile-gallery":
                return "/profile/";
            case "group-image":
            case "group-chat":
                return "groups/";
            case "chat":
                return "/chat/";
            default:
                return "/feed/";
        }
    }

    /**
     * width * 4 / 3 is evaluated left to right in integer arithmetic. For 300x400 this gives 400,
     * and 400 >= 400 returns IMAGE_RATIO_34. 400x400 gives 533, which fails the first test, then
     * height >= width returns IMAGE_RATIO_11. 400x300 returns IMAGE_RATIO_43. A zero or negative
     * size counts as square.
     */
    public static int calcRatio(int width, int height) {
        if (width > 0 && height > 0) {
            if (height >= width * 4/3) return IMAGE_RATIO_34; // base image is 3:4
            if (height >= width) return IMAGE_RATIO_11;

            return IMAGE_RATIO_43; // base image is 4:3
        } else return IMAGE_RATIO_11;
    }

    public List<Country> parseStringArrayToList(int id, boolean reversed) {

        // Reads a string-array resource into Country objects, keeping the resource order; the loop
        // below describes the field layout.
        String[] list = getResources().getStringArray(id);

        List<Country> parsed = new ArrayList<>(list.length);

        for (String entry : list) {
            // Entries have the form "a|b|c". The limit of 3 keeps any further '|' inside the third
            // field. With fewer than three fields the entry throws ArrayIndexOutOfBoundsException.
            // With reversed the fields are passed in reverse, so "a|b|c" becomes Country(c, b,
            // a).
            String[] tmp = entry.split("\\|", 3);
            if (reversed) {
                parsed.add(new Country(tmp[2], tmp[1], tmp[0]));
            } else {
                parsed.add(new Country(tmp[0], tmp[1], tmp[2]));
            }

        }
        return parsed;
    }

    /**
     * Two-field variant split with limit 2, so a|b|c becomes Country(a, b|c). An entry without a
     * pipe throws ArrayIndexOutOfBoundsException.
     */
    public List<Country> parseStringArrayToList(int id) {

        String[] list = getResources().getStringArray(id);

        List<Country> parsed = new ArrayList<>(list.length);

        for (String entry : list) {
            String[] tmp = entry.split("\\|", 2);
            parsed.add(new Country(tmp[0], tmp[1]));
        }
        return parsed;
    }

    /**
     * Wraps a feed adapter so that native ads are mixed into its rows using the item_feed_native
     * layout, with at most 20 ads. Spacing comes from the posts_ad_interval preference and the
     * first position from posts_first_ad_position, both defaulting to 3. setViewTypeBiggestSource
     * receives 34.
     */
    public AdmobRecyclerAdapterWrapper getAdmobAdapter(
            Activity activity,
            RecyclerView.Adapter adapter,
            String id
    )
    {
        // The first argument is Activity, the second argument is AdMob Ad Unit ID
        AdmobRecyclerAdapterWrapper adapterAdmob = new AdmobRecyclerAdapterWrapper(activity, id);
        adapterAdmob.setAdapter(adapter); //target adapter
        adapterAdmob.setUnifiedAdsLayoutContext(new AdLayoutContext(R.layout.item_feed_native));
        // setting AdMob-specific options
        adapterAdmob.setLimitOfAds(20);
        adapterAdmob.setNoOfDataBetweenAds(mPreferenceManager.getInt("posts_ad_interval", 3));
        adapterAdmob.setFirstAdIndex(mPreferenceManager.getInt("posts_first_ad_position", 3));

        adapterAdmob.setViewTypeBiggestSource(34);
        adapterAdmob.setAdListener(new AdmobFetcherBase.AdmobListener() {
            @Override
            public void onAdLoaded(int position) {
            }

            @Override
            public void onAdFailed(int errorCode, LoadAdError adError, Object adRequest) {
            }

            // Each recorded impression increments MainActivity.NATIVE_COUNTER. When the manager
            // allows the popup, the unforced ads-free dialog opens, both popup counters reset to 0
            // and last_shown_popup is set to the current time.
            @Override
            public void onAdImpression(int position) {// Called when an impression is recorded for an ad.
                MainActivity.NATIVE_COUNTER++;

                if(mGeneralManager.isAdsfreePopupEnabledNative()) {
                    showAdsFreeDialog(false);
                    mPreferenceManager.setInt("show_adsfree_per_native", 0);
                    mPreferenceManager.setInt("show_adsfree_per_interstitial", 0);
                    mPreferenceManager.setLong("last_shown_popup", System.currentTimeMillis());
                }
            }

            @Override
            public void onAdsCountChanged() { }
        });

        return adapterAdmob;
    }

    /**
     * Wraps a feed adapter with MoPub native ads. Three renderers are registered, each bound to
     * its own layout and view ids, and ads begin loading right away for the given unit id and
     * parameters.
     */
    public MoPubRecyclerAdapter getMopubAdapter(RecyclerView.Adapter adapter, String id, RequestParameters requestParameters) {

        final MoPubRecyclerAdapter adapterMopub = new MoPubRecyclerAdapter(this, adapter);

        final MoPubStaticNativeAdRenderer standardRenderer = new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.native_mopub_ad_layout)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .mainImageId(R.id.native_main_image)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build());

        final FacebookAdRenderer facebookAdRenderer = new FacebookAdRenderer(
                new FacebookAdRenderer.FacebookViewBinder.Builder(R.layout.native_facebook_ad_layout)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .mediaViewId(R.id.native_media_view)
                        .adIconViewId(R.id.native_icon)
                        .callToActionId(R.id.native_cta)
                        .adChoicesRelativeLayoutId(R.id.native_privacy_information_icon_image)
                        .build());

        final GooglePlayServicesAdRenderer googleAdRenderer = new GooglePlayServicesAdRenderer(
                new GooglePlayServicesViewBinder.Builder(R.layout.native_google_ad_layout)
                        .mediaLayoutId(R.id.native_media_layout)
                        .iconImageId(R.id.native_icon_image)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build());

        adapterMopub.registerAdRenderer(standardRenderer);
        adapterMopub.registerAdRenderer(facebookAdRenderer);
        adapterMopub.registerAdRenderer(googleAdRenderer);

        adapterMopub.setAdLoadedListener(new MoPubNativeAdLoadedListener() {
            @Override
            public void onAdLoaded(int position) {
            }

            @Override
            public void onAdRemoved(int position) {
            }
        });

        // Repeats the impression handling of the AdMob wrapper. Because it is added to the
        // process-wide ImpressionsEmitter, it receives impressions for every ad unit until
        // onDestroy removes it.
        mImpressionListener = new ImpressionListener() {
            @Override
            public void onImpression(final String adUnitId,
                                     final ImpressionData impressionData) {
                MainActivity.NATIVE_COUNTER++;

                if(mGeneralManager.isAdsfreePopupEnabledNative()) {
                    showAdsFreeDialog(false);
                    mPreferenceManager.setInt("show_adsfree_per_native", 0);
                    mPreferenceManager.setInt("show_adsfree_per_interstitial", 0);
                    mPreferenceManager.setLong("last_shown_popup", System.currentTimeMillis());
                }
            }
        };

        ImpressionsEmitter.addListener(mImpressionListener);

        adapterMopub.loadAds(id, requestParameters);
        Log.i(TAG, "Loading Mopub Ads with RequestParameters=" + requestParameters.getKeywords());

        return adapterMopub;
    }

    /**
     * Returns true only when first_handshake is true and a non-empty session_token is stored;
     * backToInitialScreen and event code 11 clear both. The preference manager is fetched directly
     * if initManagers has not run yet.
     */
    boolean registrationValidation() {
        if (mPreferenceManager == null) mPreferenceManager = PreferenceManager.getInstance(this);

        Log.w(TAG, "Session Active? " +
                mPreferenceManager.getBoolean("first_handshake", false) +
                " Session token set = " +
                !TextUtils.isEmpty(mPreferenceManager.getString("session_token", null)));

        if (!mPreferenceManager.getBoolean("first_handshake", false) ||
                TextUtils.isEmpty(mPreferenceManager.getString("session_token", null))) {
            return false;
        } else return true;
    }

    /**
     * Set by the terms and privacy links in the subscription popups so that onStop keeps mDialog
     * open while ShopActivity is shown. It is reset in every onResume.
     */
    private boolean mIsKeepDialog;
    /**
     * Uses Locale.US grouping whatever the device locale, so 1234567 becomes 1,234,567.
     */
    public static String getNumberString(int number) {
        return String.format(Locale.US, "%,d", number);
    }

    /**
     * Values from -999 to 999 are returned unchanged. Otherwise digitGroups is the integer part of
     * log10(|n|) / 3, which picks the unit, and n is divided by 1000 to that power. For 1500,
     * log10 is about 3.18, digitGroups is 1 and the result is 1.5K. 123456 gives 123.456K, and
     * 1234567 gives 1.235M.
     */
    public static String getNumberStringShort(int n) {

        if (n <= 999 && n >= -999) return String.valueOf(n);
        final String[] units = new String[] { "", "K", "M", "G", "T" };
        int digitGroups = (int) (Math.log10(Math.abs((double) n))/3);

        // Magnitudes above 9999 keep up to three decimals and smaller ones up to two. For example,
        // 9999 gives 9.999, which rounds to 10, so the result is 10K.
        if (n > 9999 || n < -9999){
            return new DecimalFormat("#,##0.###").format(n/Math.pow(1000, digitGroups)) + units[digitGroups];
        } else {
            return new DecimalFormat("#,##0.##").format(n/Math.pow(1000, digitGroups)) + units[digitGroups];
        }

    }

    /**
     * Replaces the characters from the link's start index up to its end index with its pattern
     * text. Invalid indices throw inside the try; the exception is printed and sb is left
     * unchanged. A replacement of a different length shifts the positions of later links in the
     * same builder.
     */
    void changeTagToPattern(UserLink link, StringBuilder sb) {
        try {
            sb.replace(link.getStartIndex(), link.getEndIndex(), link.toPattern());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the picture into Glide's cache and copies it into the Uploads folder. The copy is
     * inserted into the MediaStore images collection, and a chooser titled Share with opens with
     * the returned URI as EXTRA_STREAM. With timestamp false the file is always named
     * inviteImage.jpg, so each call overwrites the last one.
     */
    void addImageStream(final Intent shareIntent, String picUrl, final boolean timestamp) {

        RequestListener<File> listener = new RequestListener<File>() {
            // Returning false after logging lets Glide carry on with its normal failure handling.
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                Log.e(TAG, "Image download failed", e);
                return false;
            }

            // Returning true marks the result as handled, so Glide does not also hand it to the
            // preload target. Any I/O or MediaStore failure is printed, and no chooser opens.
            @Override
            public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {

                try {

                    File file = new File(
                            getUploadDir(),
                            "inviteImage" +
                                    (timestamp ? System.currentTimeMillis() : "") +
                                    ".jpg"
                    );

                    FileInputStream inStream = new FileInputStream(resource);
                    FileOutputStream outStream = new FileOutputStream(file);

                    FileChannel inChannel = inStream.getChannel();
                    FileChannel outChannel = outStream.getChannel();
                    // transferTo copies the whole cached file channel to channel from offset 0
                    // before both streams are closed.
                    inChannel.transferTo(0, inChannel.size(), outChannel);

                    inStream.close();
                    outStream.close();

                    String path=MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), null,null);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
                    startActivity(Intent.createChooser(shareIntent, "Share with"));

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        };

        GlideApp.with(this)
                .downloadOnly()
                .load(picUrl)
                .listener(listener)
                .preload();
    }

    /**
     * Overload without a subtext; the null subtext hides that line.
     */
    public void showShutterMessage(String title, String text, int icon, int type, String subtype, String pic, final Intent intent) {
        showShutterMessage( title,  text, null, icon,  type,  subtype,  pic, intent );
    }

    /**
     * Builds a custom view inside a top TSnackbar. Stream screens return at once, so no shutter
     * ever covers them. The type selects the background, colours and sometimes an icon; the image
     * then follows the icon and pic arguments. A tap opens the intent when one is given.
     */
    public void showShutterMessage(String title, String text, String subtext, int icon, int type, String subtype, String pic, final Intent intent) {

        if (this instanceof StreamActivity) return;

        View snackView = getLayoutInflater().inflate(R.layout.view_crouton, null);
        snackView.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        );

        ConstraintLayout shutterLo = snackView.findViewById(R.id.crouton_lo);
        TextView shutterTitle = snackView.findViewById(R.id.crouton_title);
        TextView shutterText = snackView.findViewById(R.id.crouton_text);
        TextView shutterSubtext = snackView.findViewById(R.id.crouton_subtext);
        ImageView shutterImage = snackView.findViewById(R.id.crouton_image);
        ImageView shutterActionImage = snackView.findViewById(R.id.crouton_action_image);

        shutterLo.setBackgroundResource(type == CROUTON_LIVE_STREAM_ON ? R.drawable.bg_shutter_live : R.drawable.bg_shutter_general);
        shutterActionImage.setVisibility(type == CROUTON_COHOST_INVITE ? View.VISIBLE : View.GONE);

        // The type switch may set this to done so that a type-chosen icon is not replaced. After
        // the switch: a positive icon with no pic shows the icon; no pic otherwise shows the
        // default profile image; system_image shows the launcher icon; noshow hides the image;
        // done keeps the current image; any other value is loaded by Glide as a URL. So icon -1
        // with a chat URL loads the URL, and icon 0 with pic null shows the default profile image.
        String processedPic = pic;

        switch (type)
        {
            // Error shutters show the error icon and error colours and play the error sound,
            // whatever icon and pic were passed.
            case CROUTON_ERROR:
                shutterImage.setImageResource(R.drawable.ic_error_s);
                shutterTitle.setTextColor(ContextCompat.getColor(this, R.color.error));
                shutterText.setTextColor(ContextCompat.getColor(this, R.color.error));

                mGeneralManager.playSound(1, 1);
                processedPic = "done";
                break;
            case CROUTON_CHAT:
            case CROUTON_COMMENT:
            case CROUTON_FOLLOWING:
            case CROUTON_TRACK:
            case CROUTON_SHARED:
            case CROUTON_UPLOAD:
            case CROUTON_EVENT:
            case CROUTON_ACTION:
            case CROUTON_ANNOUNCEMEMT:
            case CROUTON_MENTIONED:
            case CROUTON_GROUP:
            case CROUTON_LIVE_STREAM_ON:
            case CROUTON_COHOST_INVITE:
                shutterTitle.setTextColor(ContextCompat.getColor(this, R.color.dark));
                shutterText.setTextColor(ContextCompat.getColor(this, R.color.dark));
                break;
            // Birthday shutters use the primary_dark title colour. Only the subtype user forces
            // the birthday icon; other subtypes keep the passed picture.
            case CROUTON_BIRTHDAY:
                shutterTitle.setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
                shutterText.setTextColor(ContextCompat.getColor(this, R.color.dark));
                if (subtype != null) {
                    switch (subtype) {
                        case "user":
                            shutterImage.setImageResource(R.drawable.ic_shutter_birthday);
                            processedPic = "done";
                            break;
                    }
                }
                break;
            case CROUTON_UPLOAD_SUCCESS:
                shutterTitle.setTextColor(ContextCompat.getColor(this, R.color.online));
                shutterText.setTextColor(ContextCompat.getColor(this, R.color.dark));
                break;
            case CROUTON_STORY:
                shutterImage.setImageResource(R.drawable.ic_shutter_story_reward_trophy);
                shutterTitle.setTextColor(ContextCompat.getColor(this, R.color.dark));
                shutterText.setTextColor(ContextCompat.getColor(this, R.color.dark));
                break;
        }

        // Set image
        if (icon > 0 && TextUtils.isEmpty(processedPic)) {
            shutterImage.setImageResource(icon);
        } else if (TextUtils.isEmpty(processedPic)) {
            shutterImage.setImageResource(R.drawable.ic_profileimage_feed);
        } else if (processedPic.equals("system_image")) {
            shutterImage.setImageResource(R.drawable.ic_launcher);
        } else if (processedPic.equals("noshow")) {
            shutterImage.setVisibility(View.GONE);
        } else if (!processedPic.equals("done")) {
            RequestBuilder<Drawable> requestBuilder = GlideApp
                    .with(FentenexBaseActivity.this)
                    .asDrawable()
                    .error(R.drawable.ic_profileimage_feed)
                    .placeholder(R.drawable.ic_profileimage_feed)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                    .load(processedPic);

            requestBuilder.into(shutterImage);
        }

        if (!TextUtils.isEmpty(title)) {
            shutterTitle.setText(title);
            // Live and co-host shutters decorate the title with a live icon on the left and an
            // influencer icon on the right.
            if (type == CROUTON_LIVE_STREAM_ON || type == CROUTON_COHOST_INVITE) {
                shutterTitle.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_live_shutter,
                        0,
                        R.drawable.ic_influencer_s,
                        0
                );
            }
        }
        else {
            shutterTitle.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(subtext)) {
            shutterSubtext.setText(subtext);
        }
        else {
            shutterSubtext.setVisibility(View.GONE);
        }


        if (!TextUtils.isEmpty(text)) {
            shutterText.setText(text);
        }
        else {
            shutterText.setVisibility(View.GONE);
        }

        // The snackbar is attached to the decor view's root so it sits above all content. Its own
        // text view is hidden, and the custom view is inserted at index 0 after the padding and
        // background are cleared and the minimum height is set from shutter_height.
        final TSnackbar snackBar = TSnackbar.make(((ViewGroup) this.getWindow().getDecorView().getRootView()), "", SNACKBAR_DURATION);

        TSnackbar.SnackbarLayout snackbarLayout = (TSnackbar.SnackbarLayout) snackBar.getView();
        snackbarLayout.setPadding(0, 0, 0, 0);
        snackbarLayout.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.shutter_height));
        snackbarLayout.setBackgroundResource(R.color.transparent);

        TextView textView = snackbarLayout.findViewById(R.id.snackbar_text);
        textView.setVisibility(View.INVISIBLE);

        snackbarLayout.addView(snackView, 0);

        // A tap with no intent only dismisses. Profile-view shutters log an analytics event first.
        // Announcements whose int attachment_type is 3 go to MainActivity; the receiver always
        // stores that int and defaults it to 3. Every other intent starts with a scale-up
        // animation from the tapped view, and the shutter is dismissed afterwards.
        shutterLo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (intent != null) {
                    if (type == CROUTON_TRACK) {
                        googleAnalyticsSendEvent("SawMyProfile", "Open Saw My Profile pageFwd", "Shutter");
                    }

                    if (type == CROUTON_ANNOUNCEMEMT && intent != null) {
                        if (intent.hasExtra("attachment_type") && intent.getIntExtra("attachment_type", 3) == 3) {
                            intent.setClass(FentenexBaseActivity.this, MainActivity.class);
                            // Both extras are rewritten as strings here, so getIntExtra on these
                            // keys would afterwards return its default; MainActivity receives them
                            // as ACTION_VIEW string extras.
                            intent.putExtra("attachment_type", "3");
                            intent.putExtra("link_type", String.valueOf(intent.getIntExtra("link_type", 0)));
                            intent.setAction(Intent.ACTION_VIEW);
                            startActivity(intent);
                            snackBar.dismiss();
                            return;
                        }
                    }


                    ActivityOptionsCompat options = ActivityOptionsCompat.
                            makeScaleUpAnimation(v, 0, 0,
                                    v.getWidth(),
                                    v.getHeight());
                    ActivityCompat.startActivity(FentenexBaseActivity.this, intent, options.toBundle());
                }
                snackBar.dismiss();
            }
        });

        snackBar.show();
    }

    /**
     * Shows a full-screen animated dialog without dimming, with img as its background. Setting a
     * large background can throw OutOfMemoryError; it is caught, and the dialog is dismissed and
     * never shown. A tap anywhere on the view closes it.
     */
    public void showOverlay(int img, String title, String text) {

        mDialog = new Dialog(this, R.style.DialogFullScreenAnimated);
        mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        final View view = getLayoutInflater().inflate(R.layout.dialog_firsttime_overlay, null);

        LinearLayout overlayLo = view.findViewById(R.id.dialog_overlay_lo);
        TextView uText = view.findViewById(R.id.dialog_overlay_title);
        TextView bText = view.findViewById(R.id.dialog_overlay_text);

        try {
            overlayLo.setBackgroundResource(img);
        } catch(OutOfMemoryError e) {
            Log.e(TAG, "showOverlay");
            e.printStackTrace();
            mDialog.dismiss();
            return;
        }


        uText.setText(title);
        bText.setText(text);

        overlayLo.setVisibility(View.VISIBLE);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        mDialog.setContentView(view);
        mDialog.show();
    }

    /**
     * An empty title or text hides that line. The single button only dismisses, and the dismiss
     * listener then applies dialogAction: ACTION_FINISH finishes this activity,
     * ACTION_RETURN_TO_LOGIN calls backToInitialScreen, and any other value does nothing. A back
     * press also ends in dismissal and triggers the same action.
     */
    public void showGeneralErrorDialog(String title, String text, final int dialogAction) {
        mDialog = new Dialog(this, R.style.DialogTheme);
        final View view = getLayoutInflater().inflate(R.layout.dialog_error, null);

        TextView uText = view.findViewById(R.id.dialog_error_title);
        TextView bText = view.findViewById(R.id.dialog_error_text);
        Button accept = view.findViewById(R.id.dialog_error_positive);

        if (TextUtils.isEmpty(title)) {
            uText.setVisibility(View.GONE);
        } else {
            uText.setText(title);
        }

        if (TextUtils.isEmpty(text)) {
            bText.setVisibility(View.GONE);
        } else {
            bText.setText(text);
        }

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { mDialog.dismiss(); }
        });

        mDialog.setContentView(view);
        mDialog.show();

        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                switch (dialogAction)
                {
                    case ACTION_FINISH:
                        finish();
                        break;

                    case ACTION_RETURN_TO_LOGIN:
                        backToInitialScreen();
                        break;
                }
            }
        });

    }

    /**
     * Convenience overloads fill the missing arguments with null and end in the eleven-argument
     * form with layout type 0.
     */
    public void showGeneralDialog(String title, String text, String button1, String button2, final Runnable runnable1, final Runnable runnable2, final boolean finishOnDismiss) {
        showGeneralDialog(title, text, button1, button2, runnable1, runnable2, null, finishOnDismiss);
    }

    public void showGeneralDialog(String title, String text, String button1, String button2, final Runnable runnable1, final Runnable runnable2, final Runnable runnable3, final boolean finishOnDismiss) {
        showGeneralDialog(title, text, button1, button2, null, runnable1, runnable2, null, null, finishOnDismiss);
    }

    public void showGeneralDialog(String title, String text, String button1, String button2, String button3, final Runnable runnable1, final Runnable runnable2, final Runnable runnable3, final Runnable dismissRunnable, final boolean finishOnDismiss) {
        showGeneralDialog(title, text, button1, button2, button3, runnable1, runnable2, runnable3, dismissRunnable, finishOnDismiss, 0);
    }

    /**
     * Type 1 selects the vertical button layout; any other value selects the default one. A button
     * is hidden when its label is empty. A click first dismisses the dialog and then runs that
     * button's runnable. An outside touch or back press cancels, which runs dismissRunnable. When
     * finishOnDismiss is set, both cancel and dismiss finish the activity.
     */
    public void showGeneralDialog(String title, String text, String button1, String button2, String button3, final Runnable runnable1, final Runnable runnable2, final Runnable runnable3, final Runnable dismissRunnable, final boolean finishOnDismiss, int type) {

        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        dialog.setCanceledOnTouchOutside(true);

        final View view;
        switch (type)
        {
            case 1:
                view = getLayoutInflater().inflate(R.layout.dialog_general_vertical, null);
                break;
            default:
                view = getLayoutInflater().inflate(R.layout.dialog_general, null);
        }


        final TextView uText = view.findViewById(R.id.dialog_general_title);
        final TextView bText = view.findViewById(R.id.dialog_general_text);
        Button positive = view.findViewById(R.id.dialog_general_positive);
        Button negative = view.findViewById(R.id.dialog_general_negative);
        Button neutral = view.findViewById(R.id.dialog_general_neutral);

        if (uText != null) uText.setText(title);
        if (text != null) bText.setText(text);

        if (TextUtils.isEmpty(button1)) {
            positive.setVisibility(View.GONE);
        } else {
            positive.setText(button1);
        }

        if (TextUtils.isEmpty(button2)) {
            negative.setVisibility(View.GONE);
        } else {
            negative.setText(button2);
        }

        if (TextUtils.isEmpty(button3)) {
            neutral.setVisibility(View.GONE);
        } else {
            neutral.setVisibility(View.VISIBLE);
            neutral.setText(button3);
        }

        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (runnable1 != null) {
                    runnable1.run();
                }
            }
        });

        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (runnable2 != null) {
                    runnable2.run();
                }
            }
        });

        neutral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (runnable3 != null) {
                    runnable3.run();
                }
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (finishOnDismiss) finish();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (dismissRunnable != null) { dismissRunnable.run(); }
                if (finishOnDismiss) finish();
            }
        });

        dialog.setContentView(view);
        dialog.show();

        // Stored after show so that dismissDialog and onStop can close it.
        mDialog = dialog;
    }

    public void showPermissionDialog(String title, String text, final int type, String button1, String button2, final Runnable runnable1) {
        showPermissionDialog(title, text, type, button1, button2, runnable1, null);
    }

    /**
     * Touching outside does not cancel this dialog. Positive runs runnable1, then dismisses.
     * Negative runs runnable2, dismisses and shows a long toast chosen by type: 2 or 3 for photos,
     * 6 or 7 for microphone, 8 or 9 for location, 10 for notifications, and camera for anything
     * else, such as 0, 1 or 4. The local dialog shadows the field and is copied into it at the
     * end.
     */
    public void showPermissionDialog(String title, String text, final int type, String button1, String button2, final Runnable runnable1, final Runnable runnable2) {

        final Dialog mDialog = new Dialog(this, R.style.DialogTheme);

        final View view = getLayoutInflater().inflate(R.layout.dialog_permission, null);

        final TextView uText = view.findViewById(R.id.dialog_permission_title);
        final TextView bText = view.findViewById(R.id.dialog_permission_subtitle);
        Button positive = view.findViewById(R.id.dialog_permission_positive);
        Button negative = view.findViewById(R.id.dialog_permission_negative);

        if (title != null) uText.setText(title);
        if (text != null) bText.setText(text);
        if (TextUtils.isEmpty(button1)) {
            positive.setVisibility(View.GONE);
        } else {
            positive.setText(button1);
        }
        if (TextUtils.isEmpty(button2)) {
            negative.setVisibility(View.GONE);
        } else {
            negative.setText(button2);
        }

        int errorText;

        switch (type) {
            case 2:
            case 3:
                errorText = R.string.didnt_allow_access_photos_media_yet;
                break;
            case 6:
            case 7:
                errorText = R.string.didnt_allow_access_microphone_yet;
                break;
            case 8:
            case 9:
                errorText = R.string.didnt_allow_access_location_yet;
                break;
            case 10:
                errorText = R.string.you_didnt_allow_send_push_notifications_yet;
                break;
            default:
                errorText = R.string.didnt_allow_access_camera_yet;
        }

        final int finalErrorText = errorText;

        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (runnable1 != null) {
                    runnable1.run();
                }
                mDialog.dismiss();
            }
        });

        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (runnable2 != null) {
                    runnable2.run();
                }
                mDialog.dismiss();
                Toast.makeText(FentenexBaseActivity.this, getString(finalErrorText), Toast.LENGTH_LONG).show();
            }
        });


        mDialog.setContentView(view);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();

        this.mDialog = mDialog;
    }

    public void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so older releases return true
     * without asking. When it is missing, the request starts with
     * MY_PERMISSIONS_REQUEST_NOTIFICATIONS and false is returned.
     */
    public boolean checkNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
        {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, MY_PERMISSIONS_REQUEST_NOTIFICATIONS);
            return false;
        }
        return true;
    }

    /**
     * When no rationale is due, which is the case before the first request or after the user chose
     * not to be asked again, the dialog's yes requests the permission directly. When a rationale
     * is due, yes opens the app settings instead. Both paths return false, so callers proceed only
     * after the result arrives.
     */
    public boolean checkCameraPermission() {
        if (isPermissionGranted(Manifest.permission.CAMERA)) {
            return true;
        } else {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                showPermissionDialog(
                        getString(R.string.use_camera_let_see_pictures_video),
                        getString(R.string.click_yes_then_allow),
                        0,
                        getString(R.string.yes),
                        getString(R.string.not_now),
                        new Runnable() {
                            @Override
                            public void run() {
                                isPermissionGrantedOrRequest(Manifest.permission.CAMERA);
                            }
                        }
                );
            } else {
                showPermissionDialog(
                        getString(R.string.use_camera_let_see_pictures_video),
                        getString(R.string.click_yes_permissions_camera),
                        1,
                        getString(R.string.yes),
                        getString(R.string.not_now),
                        new Runnable() {
                            @Override
                            public void run() {
                                startAppSettings();
                            }
                        }
                );
            }

            return false;
        }
    }

    /**
     * Requires both CAMERA and RECORD_AUDIO. The direct-request dialog is used only when neither
     * permission has a rationale due; if either one does, yes opens the app settings. Not now
     * finishes the activity when isAutoFinish is set, and type 4 gives the camera toast.
     */
    public boolean checkQuickVideoPermission(final boolean isAutoFinish) {
        if (isMultiPermissionGranted(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})) {
            return true;
        } else {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                showPermissionDialog(
                        getString(R.string.use_camera_let_see_pictures_video),
                        getString(R.string.click_yes_then_allow),
                        0,
                        getString(R.string.yes),
                        getString(R.string.not_now),
                        new Runnable() {
                            @Override
                            public void run() {
                                isMultiPermissionGrantedOrRequest(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO});
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                if (isAutoFinish) finish();
                            }
                        }
                );
            } else {
                showPermissionDialog(
                        getString(R.string.use_camera_let_see_pictures_video),
                        getString(R.string.click_yes_permissions_camera_fast_video),
                        4,
                        getString(R.string.yes),
                        getString(R.string.not_now),
                        new Runnable() {
                            @Override
                            public void run() {
                                startAppSettings();
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                if (isAutoFinish) finish();
                            }
                        }
                );
            }

            return false;
        }
    }

    /**
     * Follows the checkCameraPermission flow for RECORD_AUDIO; types 6 and 7 select the microphone
     * toast on refusal.
     */
    public boolean checkAudioPermission() {

        if (isPermissionGranted(Manifest.permission.RECORD_AUDIO)) {
            return true;
        } else {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                showPermissionDialog(
                        getString(R.string.let_others_hear_your_voice_message),
                        getString(R.string.click_yes_then_allow),
                        6,
                        getString(R.string.yes),
                        getString(R.string.not_now),
                        new Runnable() {
                            @Override
                            public void run() {
                                isPermissionGrantedOrRequest(Manifest.permission.RECORD_AUDIO);
                            }
                        }
                );
            } else {
                showPermissionDialog(
                        getString(R.string.let_others_hear_your_voice_message),
                        getString(R.string.click_yes_permissions_microphone),
                        7,
                        getString(R.string.yes),
                        getString(R.string.not_now),
                        new Runnable() {
                            @Override
                            public void run() {
                                startAppSettings();
                            }
                        }
                );
            }

            return false;
        }
    }

    /**
     * Replaces every __ in the second text with the email preference, then linkifies both texts so
     * that addresses and URLs become tappable. The close button dismisses through the field, which
     * points to this dialog once it is stored below.
     */
    public void showHelpDialog() {
        final Dialog mDialog = new Dialog(this, R.style.DialogTheme);
        final View view = getLayoutInflater().inflate(R.layout.dialog_help, null);

        ImageButton cancel = view.findViewById(R.id.dialog_help_cancel);

        TextView title = view.findViewById(R.id.dialog_help_title);
        TextView bT2 = view.findViewById(R.id.dialog_help_text2);
        TextView bT3 = view.findViewById(R.id.dialog_help_text3);

        String txt2 = bT2.getText().toString().replace("__", mPreferenceManager.getString("email", ""));
        bT2.setText(txt2);
        Linkify.addLinks(bT2, Linkify.ALL);
        Linkify.addLinks(bT3, Linkify.ALL);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FentenexBaseActivity.this.mDialog.dismiss();
            }
        });

        mDialog.setContentView(view);
        mDialog.show();

        this.mDialog = mDialog;
    }

    /**
     * Yes finishes this activity; No only closes the dialog.
     */
    public void showFinishDialog() {
        showGeneralDialog( getString(R.string.exit), getString(R.string.are_you_sure_you_want_to_exit), getString(R.string.yes), getString(R.string.no), new Runnable() {
            @Override
            public void run() {
                finish();
            }
        },null,false);
    }

    /**
     * Uses a platform AlertDialog that is not stored in mDialog, so onStop leaves it open. Restart
     * launches the app's launcher intent with clear-top and new-task flags and does not finish
     * this activity. Later closes the dialog and finishes.
     */
    public void showRestartDialog(String title, String message) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

        builder
                .setMessage(message)
                .setTitle(title)
                .setPositiveButton("Restart", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(mStartActivity);

                    }
                })
                .setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.dismiss();
                        finish();
                    }
                });
        android.app.AlertDialog ad = builder.create();
        ad.show();

    }

    /**
     * Reuses this activity's intent, extras included, retargeted to RegisterActivity in a new
     * cleared task without animation. It then resets the guest flag, the handshake flag and the
     * session token, so registrationValidation returns false, and finishes.
     */
    protected void backToInitialScreen() {

        Intent intent = getIntent()
                .setClass(this, RegisterActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivity(intent);

        overridePendingTransition(0, 0);

        mGeneralManager.isGuest = false;
        mPreferenceManager.setBoolean("first_handshake", false);
        mPreferenceManager.setString("session_token", null);

        finish();
    }

    /**
     * Uses the vertical layout, type 1. The first button only closes the dialog; the second,
     * labelled with the cancel string, calls backToInitialScreen.
     */
    public void showGuestDialog() {
        showGeneralDialog(getString(R.string.join_us),
                getString(R.string.feature_unavailable),
                getString(R.string.create_profile), getString(R.string.cancel),
                null,
                new Runnable() {
                    @Override
                    public void run() {
                        backToInitialScreen();
                    }
                },
                null, null, null, false, 1);
    }

    /********************************************/
    /***************Popups***********************/
    /********************************************/

    public void showAbuseDialog(final String userId, final String id, final int dataType, final Runnable runnable) {
        // Both report dialogs log the same Feed/ReportAbuse event and show their fragment under
        // the same tag.
        googleAnalyticsSendEvent("Feed", "ReportAbuse", null);

        ReportPostFragment fragment = ReportPostFragment.newInstance(userId, id, dataType, runnable);

        fragment.show(getSupportFragmentManager(), "report_dialog_fragment");
    }

    public void showReportUserDialog(final String id, final int dataType) {
        googleAnalyticsSendEvent("Feed", "ReportAbuse", null);

        ReportProfileFragment fragment = ReportProfileFragment.newInstance(id, dataType);

        fragment.show(getSupportFragmentManager(), "report_dialog_fragment");
    }

    /**
     * The open event is logged before the guards, so it is sent even when no dialog appears. The
     * method returns early when the activity is finishing, for guests, while a purchase dialog is
     * open, when subscriptions are disabled, when an unforced call meets a ticked don't-show box,
     * or when no NoAds subscriptions exist.
     */
    public void showAdsFreeDialog(final boolean isForced) {
        googleAnalyticsSendEvent("Subscription", "popup_open_adsfree", null);
        if (isFinishing()) return;
        if (GeneralManager.isGuest) return;
        if (isShowingPurchaseDialog) return;
        if (!mPreferenceManager.getBoolean("subscription_enabled", true)) return;
        if (!isForced && mPreferenceManager.getBoolean("subscription_sdont_show_adsfree", false)) return;

        List<Subscription> list = null;

        if (mGeneralManager.getSubscriptions() != null) {
            list = mGeneralManager.getSubscriptions().getSubscriptionsForType("NoAds");
        }

        if (list == null || list.size() == 0) return;

        final Dialog dialog = new Dialog(this, R.style.DialogTheme);

        final View view = getLayoutInflater().inflate(R.layout.dialog_subscribe, null);

        final TextView tText = view.findViewById(R.id.dialog_subscribe_title);
        final TextView bText = view.findViewById(R.id.dialog_subscribe_subtitle);
        final TextView linkTextView = view.findViewById(R.id.dialog_subscribe_bottom_text);
        CheckBox checkBox = view.findViewById(R.id.dialog_subscribe_checkbox);
        final RecyclerView listView = view.findViewById(R.id.dialog_subscribe_list);

        ImageButton cancel = view.findViewById(R.id.dialog_subscribe_cancel);

        tText.setText(getString(R.string.adsfree_dialog_title));
        bText.setText(getString(R.string.adsfree_dialog_text));

        String tempString = getString(R.string.adsfree_dialog_bottom_text);

        SpannableStringBuilder ssb = new SpannableStringBuilder(tempString);

        ClickableSpan clickableSpanTac = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                mIsKeepDialog = true;
                startActivity(
                        new Intent(
                                FentenexBaseActivity.this,
                                ShopActivity.class
                        ).putExtra("type", 3)
                );

                googleAnalyticsSendEvent("Subscription", "t&c", "Info");
            }
        };

        ClickableSpan clickableSpanPrivacy = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                mIsKeepDialog = true;
                startActivity(
                        new Intent(
                                FentenexBaseActivity.this,
                                ShopActivity.class
                        ).putExtra("type", 4)
                );

                googleAnalyticsSendEvent("Subscription", "privacy", "Info");
            }
        };

        // The bottom text must contain the exact phrases Terms & Conditions and Privacy Policy. If
        // either is missing, indexOf returns -1 and setSpan rejects the range. Each span sets
        // mIsKeepDialog and opens ShopActivity with type 3 or 4.
        ssb.setSpan(clickableSpanTac, tempString.indexOf("Terms & Conditions"), tempString.indexOf("Terms & Conditions") + "Terms & Conditions".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(clickableSpanPrivacy, tempString.indexOf("Privacy Policy"), tempString.indexOf("Privacy Policy") + "Privacy Policy".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        linkTextView.setText(ssb);
        linkTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Forced popups hide the don't-show checkbox.
        if (isForced) {
            checkBox.setVisibility(View.GONE);
        } else {
            checkBox.setVisibility(View.VISIBLE);
        }

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { dialog.dismiss(); }
        });

        listView.setLayoutManager(new LinearLayoutManagerFixed(this));

        final List<Subscription> finalList = list;
        SubscriptionsPopupAdapter adapter = new SubscriptionsPopupAdapter(this, finalList, new SubscriptionsPopupAdapter.ClickListener() {
            // A tap launches the billing flow for the matching SkuDetails, with the uid preference
            // as account id. A non-zero response code shows Couldn't Purchase, and a missing SKU
            // shows Couldn't Connect to Play Store. The dialog is then closed through mDialog.
            @Override
            public void onItemClick(Subscription aSkuDetails) {
                Log.d(TAG, "onItemClick skuDetails: " + aSkuDetails);

                googleAnalyticsSendEvent("Subscription", "popup_subscribe_adsfree", aSkuDetails.getSku());

                // If subscription is enabled, call the subs
                if (mPreferenceManager.getBoolean("subscription_enabled", true) && mGeneralManager.getSubscriptions() != null && aSkuDetails != null) {
                    SkuDetails sku = mGeneralManager.getSkuDetailsForSKU(aSkuDetails.getSku());

                    if (sku != null) {
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(sku)
                                .setObfuscatedAccountId(mPreferenceManager.getString("uid", ""))
                                .build();
                        int responseCode = mGeneralManager.getBillingClient().launchBillingFlow(FentenexBaseActivity.this, flowParams).getResponseCode();

                        Log.e(TAG, "Billing response = " + responseCode);

                        if (responseCode != 0) {
                            Toast.makeText(FentenexBaseActivity.this, "Couldn't Purchase", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(FentenexBaseActivity.this, "Couldn't Connect to Play Store", Toast.LENGTH_LONG).show();
                    }
                }

                mDialog.dismiss();
            }
        });
        listView.setAdapter(adapter);

        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The width is fixed at 300 dp converted to pixels, for example 900 px at density 3, and
        // the height wraps the content.
        dialog.getWindow().setLayout((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics()), ViewGroup.LayoutParams.WRAP_CONTENT);

        mDialog = dialog;

        // On close, the purchase flag is cleared and the checkbox state is saved to
        // subscription_sdont_show_adsfree, which later unforced calls read.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                googleAnalyticsSendEvent("Subscription", "popup_close_adsfree", null);

                isShowingPurchaseDialog = false;

                mPreferenceManager.setBoolean("subscription_sdont_show_adsfree", checkBox != null && checkBox.isChecked());
            }
        });

        // Set last, after show, so the guard above blocks repeat calls until the dismiss listener
        // clears it.
        isShowingPurchaseDialog = true;
    }

    /**
     * Follows the structure of showAdsFreeDialog for PaidContent subscriptions, without the
     * don't-show guard and checkbox handling. finishOnDismiss finishes this activity when the
     * popup closes.
     */
    public void showContentFreeDialog(final boolean finishOnDismiss) {
        googleAnalyticsSendEvent("Subscription", "popup_open_contentfree", null);
        if (isFinishing()) return;
        if (GeneralManager.isGuest) return;
        if (isShowingPurchaseDialog) return;
        if (!mPreferenceManager.getBoolean("subscription_enabled", true)) return;

        List<Subscription> list = null;

        if (mGeneralManager.getSubscriptions() != null) {
            list = mGeneralManager.getSubscriptions().getSubscriptionsForType("PaidContent");
        }

        if (list == null || list.size() == 0) return;

        final Dialog dialog = new Dialog(this, R.style.DialogTheme);

        final View view = getLayoutInflater().inflate(R.layout.dialog_subscribe, null);

        final TextView tText = view.findViewById(R.id.dialog_subscribe_title);
        final TextView bText = view.findViewById(R.id.dialog_subscribe_subtitle);
        final TextView linkTextView = view.findViewById(R.id.dialog_subscribe_bottom_text);
        CheckBox checkBox = view.findViewById(R.id.dialog_subscribe_checkbox);
        final RecyclerView listView = view.findViewById(R.id.dialog_subscribe_list);

        ImageButton cancel = view.findViewById(R.id.dialog_subscribe_cancel);

        tText.setText(getString(R.string.content_dialog_title));
        bText.setText(getString(R.string.content_dialog_text));

        // Reuses the ads-free bottom text resource, so the same two phrases must be present for
        // the spans below.
        String tempString = getString(R.string.adsfree_dialog_bottom_text);

        SpannableStringBuilder ssb = new SpannableStringBuilder(tempString);

        ClickableSpan clickableSpanTac = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                mIsKeepDialog = true;
                startActivity(
                        new Intent(
                                FentenexBaseActivity.this,
                                ShopActivity.class
                        ).putExtra("type", 3)
                );

                googleAnalyticsSendEvent("Subscription", "t&c", "Info");
            }
        };

        ClickableSpan clickableSpanPrivacy = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                mIsKeepDialog = true;
                startActivity(
                        new Intent(
                                FentenexBaseActivity.this,
                                ShopActivity.class
                        ).putExtra("type", 4)
                );

                googleAnalyticsSendEvent("Subscription", "privacy", "Info");
            }
        };

        ssb.setSpan(clickableSpanTac, tempString.indexOf("Terms & Conditions"), tempString.indexOf("Terms & Conditions") + "Terms & Conditions".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(clickableSpanPrivacy, tempString.indexOf("Privacy Policy"), tempString.indexOf("Privacy Policy") + "Privacy Policy".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        linkTextView.setText(ssb);
        linkTextView.setMovementMethod(LinkMovementMethod.getInstance());

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { dialog.dismiss(); }
        });

        listView.setLayoutManager(new LinearLayoutManagerFixed(this));

        final List<Subscription> finalList = list;
        SubscriptionsPopupAdapter adapter = new SubscriptionsPopupAdapter(this, finalList, new SubscriptionsPopupAdapter.ClickListener() {
            @Override
            public void onItemClick(Subscription aSkuDetails) {
                Log.d(TAG, "onItemClick skuDetails: " + aSkuDetails);

                googleAnalyticsSendEvent("Subscription", "popup_subscribe_contentfree", aSkuDetails.getSku());

                // If subscription is enabled, call the subs
                if (mPreferenceManager.getBoolean("subscription_enabled", true) && mGeneralManager.getSubscriptions() != null && aSkuDetails != null) {
                    SkuDetails sku = mGeneralManager.getSkuDetailsForSKU(aSkuDetails.getSku());

                    if (sku != null) {
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(sku)
                                .setObfuscatedAccountId(mPreferenceManager.getString("uid", ""))
                                .build();
                        int responseCode = mGeneralManager.getBillingClient().launchBillingFlow(FentenexBaseActivity.this, flowParams).getResponseCode();

                        Log.e(TAG, "Billing response = " + responseCode);

                        if (responseCode != 0) {
                            Toast.makeText(FentenexBaseActivity.this, "Couldn't Purchase", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(FentenexBaseActivity.this, "Couldn't Connect to Play Store", Toast.LENGTH_LONG).show();
                    }

                }

                mDialog.dismiss();
            }
        });
        listView.setAdapter(adapter);

        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.getWindow().setLayout((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics()), ViewGroup.LayoutParams.WRAP_CONTENT);

        mDialog = dialog;

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                googleAnalyticsSendEvent("Subscription", "popup_close_contentfree", null);

                isShowingPurchaseDialog = false;
                if (finishOnDismiss) finish();
            }
        });

        isShowingPurchaseDialog = true;
    }

    /**
     * Types 0 and 1 choose the subtitle; other values keep the layout text. The dialog sits at the
     * top with a vertical margin of 0.2, full width and no dimming, and closes itself after 4000
     * ms if still showing.
     */
    public void showThanksDialog(final int type) {
        googleAnalyticsSendEvent("ThanksDialog", "show", null);

        final Dialog mDialog = new Dialog(this, R.style.DialogTheme);

        final View view = getLayoutInflater().inflate(R.layout.dialog_thanks, null);

        ImageButton cancel = view.findViewById(R.id.thanks_close);

        TextView topText = view.findViewById(R.id.thanks_subtitle);

        switch (type) {
            case 0:
                topText.setText(getString(R.string.for_reporting));
                break;
            case 1:
                topText.setText(getString(R.string.for_contacting));
                break;
        }

        // Bound to the calling thread's looper, which is the main thread when this is called from
        // UI code.
        final Handler handler = new Handler();


        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { FentenexBaseActivity.this.mDialog.dismiss(); }
        });

        mDialog.setContentView(view);

        mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mDialog.show();

        Window window = mDialog.getWindow();

        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.TOP;
        wlp.verticalMargin = .2f;
        wlp.width = LinearLayout.LayoutParams.MATCH_PARENT;
        wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wlp);

        this.mDialog = mDialog;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
            }
        }, 4000);
    }


    /********************************************/
    /*************Helper Methods*****************/
    /********************************************/

    public String convertMD5(String input) {

        // Hashes the input's bytes in the platform default charset and returns 32 lowercase hex
        // characters, two per digest byte. The & 0xFF turns negative bytes into 0 to 255 before
        // formatting. If MD5 were unavailable, the initial value is returned.
        String md5 = "";

        try {

            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(input.getBytes());
            byte[] output = digest.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < output.length; i++)
                sb.append(String.format("%02x", output[i]&0xFF));
            md5 = sb.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return md5;
    }

    /**
     * Takes a SHA digest of each signing certificate of the app package and Base64-encodes it.
     * With several signatures only the last hash is returned. The DEFAULT flag wraps lines and
     * ends the text with a newline. Any failure is printed and null is returned.
     */
    public String getKeyHash(Activity activity) {

        PackageInfo info;
        String hashKey = null;
        try {

            info = activity.getPackageManager().getPackageInfo("com.fentenex.csa", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                hashKey = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.d("KeyHash:", hashKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hashKey;
    }

    /**
     * Picks one of four placeholder backgrounds by position modulo 4, so position 6 gives img_3.
     * Java's remainder keeps the sign, so a negative position such as -1 falls to the default
     * img_1.
     */
    public static int generateMissingPic(int position) {

        switch (position % 4) {
            case 1:
                return R.drawable.bg_default_missing_img_2;
            case 2:
                return R.drawable.bg_default_missing_img_3;
            case 3:
                return R.drawable.bg_default_missing_img_4;
            default:
                return R.drawable.bg_default_missing_img_1;
        }
    }

    /**
     * Cycles through four hashtag placeholders by position modulo 4, just as generateMissingPic
     * does.
     */
    public static int generateHashtagPic(int position) {

        switch (position % 4) {
            case 1:
                return R.drawable.bg_default_missing_hashtag_2;
            case 2:
                return R.drawable.bg_default_missing_hashtag_3;
            case 3:
                return R.drawable.bg_default_missing_hashtag_4;
            default:
                return R.drawable.bg_default_missing_hashtag_1;
        }
    }

    /**
     * Swaps every URLSpan for a URLSpanNoUnderline with the same URL over the same range. The text
     * must already be Spannable; otherwise the cast throws ClassCastException, which is caught and
     * printed. Span bounds outside 0 to length fall back to the start or end of the text.
     */
    public void stripUnderlines(TextView textView) {
        try {
            if (textView == null || TextUtils.isEmpty(textView.getText())) return;

            Spannable s = (Spannable) textView.getText();
            URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);

            for (URLSpan span: spans) {
                int start = (s.getSpanStart(span) >= 0 && s.getSpanStart(span) <= s.length()) ? s.getSpanStart(span) : 0;
                int end = (s.getSpanEnd(span) >= 0 && s.getSpanEnd(span) <= s.length()) ? s.getSpanEnd(span) : s.length();
                s.removeSpan(span);
                span = new URLSpanNoUnderline(span.getURL());
                s.setSpan(span, start, end, 0);
            }
            textView.setText(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a player and prepares it for a progressive stream at uri, using the app name as user
     * agent. The caller owns the player and has to release it.
     */
    public SimpleExoPlayer getExoPlayerForUri(final Context context, final Uri uri) {
        SimpleExoPlayer player = ExoPlayerFactory.newSimpleInstance(context);

        player.prepare(new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(this, getString(R.string.app_name))).createMediaSource(uri));

        return player;
    }

    public SimpleExoPlayer getExoPlayerForMediaSource(final Context context, final MediaSource mediaSource) {
        return getExoPlayerForMediaSource(context, mediaSource, null);
    }

    /**
     * A null trackSelector lets the factory use its default selector; either way the player is
     * prepared with mediaSource before it is returned.
     */
    public SimpleExoPlayer getExoPlayerForMediaSource(final Context context, final MediaSource mediaSource, TrackSelector trackSelector) {
        SimpleExoPlayer player;

        if (trackSelector != null) {
            player = ExoPlayerFactory.newSimpleInstance(context, trackSelector);
        } else {
            player = ExoPlayerFactory.newSimpleInstance(context);
        }

        player.prepare(mediaSource);

        return player;
    }

    /**
     * Integer form of getURLRelParam: 1 is profile, 4 is groups without a leading slash, 3 is
     * chat, and anything else is feed.
     */
    public static String getURLRelParam(int feedItemType) {

        switch (feedItemType) {
            case 1:
                return "/profile/";
            case 4:
                return "groups/";
            case 3:
                return "/chat/";
            default:
                return "/feed/";
        }
    }

    /**
     * Returns the feed badge for levels 1 to 3; any other level shows the level 2 badge.
     */
    int getFeedBadgeRes(int level) {
        switch (level) {
            case 1:
                return R.drawable.ic_badge_1_s;
            case 2:
                return R.drawable.ic_badge_2_s;
            case 3:
                return R.drawable.ic_badge_3_s;
            default:
                return R.drawable.ic_badge_2_s;
        }
    }

    /**
     * Returns the profile badge for levels 2 and 3; level 1 and any other value show the level 1
     * badge.
     */
    int getProfileBadgeRes(int level) {
        switch (level) {
            case 2:
                return R.drawable.ic_badge_2_m;
            case 3:
                return R.drawable.ic_badge_3_m;
            default:
                return R.drawable.ic_badge_1_m;
        }
    }
}
