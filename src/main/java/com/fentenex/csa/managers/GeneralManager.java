/*
 * Holds one shared instance that screens reach through getInstance, and each call swaps in the
 * caller's context, so later ads, snackbars and shutter messages attach to the newest screen.
 * Construction wires the preference, data and location managers, then loads sound effects,
 * connects Google Play Billing and sends the FCM token, in that order because the later steps use
 * the earlier managers. Store purchases, server subscription data and cached preferences all feed
 * the static IS_ADSFREE and IS_CONTENTFREE flags, which are announced on EventBus as sticky
 * SubscriptionsState events. Uploads go to S3 through TransferUtility, with a thumbnail first when
 * one applies, and then report completion to DataManager and update progress notifications. The
 * rest covers interstitial ads, device and network checks, Branch links, recent hashtags and
 * turning marked-up user links into readable text.
 */
package com.fentenex.csa.managers;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtilityOptions;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.facebook.login.LoginManager;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.inmobi.sdk.InMobiSdk;
import com.fentenex.core.managers.DataManager;
import com.fentenex.core.managers.PreferenceManager;
import com.fentenex.core.model.Comment;
import com.fentenex.core.model.ConversationItem;
import com.fentenex.core.model.ConversationMessage;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.GroupItem;
import com.fentenex.core.model.MediaMetadata;
import com.fentenex.core.model.NotificationItem;
import com.fentenex.core.model.ProfilePermission;
import com.fentenex.core.model.Story;
import com.fentenex.core.model.Subscription;
import com.fentenex.core.model.Subscriptions;
import com.fentenex.core.model.SubscriptionsState;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.model.UploadMetadata;
import com.fentenex.core.model.UserLink;
import com.fentenex.core.utility.URLSpanNoUnderline;
import com.fentenex.csa.R;
import com.fentenex.csa.activities.FentenexBaseActivity;
import com.fentenex.csa.activities.MainActivity;
import com.fentenex.csa.activities.StreamActivity;
import com.fentenex.csa.activities.VideoAdsActivity;
import com.fentenex.csa.activities.VideoChatActivity;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.nativeads.RequestParameters;

import io.branch.referral.Branch;
import io.branch.referral.BranchShortLinkBuilder;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class GeneralManager {
    private static final String TAG = GeneralManager.class.getSimpleName();
    public static final boolean USE_FLAGS = true;
    public static final int VIDEO_LOAD_DELAY = 1000;

    public static final int PULL_LOOP_CYCLE = 60000;
    /**
     * The task posted by setAppInForeground(false) waits this long before it kills the process: 5
     * × 60 × 1000 = 300000 ms.
     */
    public static final long KILL_APP_ON_BG_DELAY = 5 * 60 * 1000; //5min

    public static final String BUCKET = "user_link";

    /**
     * These ids index soundIds, which initSoundFX sizes at 15, so ids 1 to 13 fit and slot 2 stays
     * unloaded. SOUNDFX_NONE is -1 and fails playSound's lower bound, so it plays no sound but
     * still lets vibration run.
     */
    public static final int SOUNDFX_ERROR = 1;
    public static final int SOUNDFX_NEW_COMMENT_NOTIFICATION = 3;
    public static final int SOUNDFX_NEW_FOLLOWERS_NOTIFICATION = 4;
    public static final int SOUNDFX_SEND_POST = 5;
    public static final int SOUNDFX_SEND_STORY = 6;
    public static final int SOUNDFX_SEND_CHAT_MESSAGE = 7;
    public static final int SOUNDFX_RECEIVE_CHAT_MESSAGE = 8;
    public static final int SOUNDFX_FOLLOW = 9;
    public static final int SOUNDFX_LIKE = 10;
    public static final int SOUNDFX_COMMENT = 11;
    public static final int SOUNDFX_RECORD = 12;
    public static final int SOUNDFX_TRASH = 13;
    public static final int SOUNDFX_NONE = -1;

    /**
     * playSound switches on these values; VIBRATE_NONE matches no case, so the device does not
     * vibrate.
     */
    public static final int VIBRATE_SHORT = 1;
    public static final int VIBRATE_MEDIUM = 2;
    public static final int VIBRATE_LONG = 3;
    public static final int VIBRATE_NONE = -1;

    public static final int IMAGE_MIN_SIZE = 600;

    public static final int IMAGE_CROP_SIZE_X = 1080;
    public static final int IMAGE_CROP_SIZE_Y = 1080;

    /**
     * getRequestParameters reads the my_gender preference with the same numbers: 2 gives the
     * female keyword, 3 gives the other keyword, and every other value, including 0, falls to the
     * male keyword.
     */
    public static final int GENDER_NONE = 0;
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;
    public static final int GENDER_NONBINARY = 3;

    /**
     * Set to true when an upload whose media type is 6 completes in
     * uploadWithTransferUtilitySecondary; nothing in this class resets it.
     */
    public static boolean isImageChanged;
    /**
     * Loaded from the is_guest preference when the manager is built, so a change to that
     * preference shows here only after a new instance is created.
     */
    public static boolean isGuest;

    public PreferenceManager mPreferenceManager;
    public DataManager mDataManager;
    private LocationManager mLocationManager;
    /**
     * Seeded from cached preferences in initBilling so ads can be suppressed before billing
     * answers, then rewritten by both handlePurchases overloads.
     */
    public static boolean IS_ADSFREE = false;
    public static boolean IS_CONTENTFREE = false;
    /**
     * Maps a SOUNDFX id to the sample id returned by SoundPool.load; set to null by killManager
     * together with the pool.
     */
    private int[] soundIds;
    /**
     * Becomes true when the first sample finishes loading, whatever its status; playSound plays
     * nothing before that.
     */
    private boolean mSoundpoolAvailable;
    /**
     * Volume as a 0 to 1 fraction of the music stream maximum, used for both channels in
     * playSound.
     */
    private float mDeviceVolume = 1.0f;
    /**
     * Holds 15 only until initSoundFX reads the device's real maximum for the music stream.
     */
    private int mDeviceMaxVolume = 15;
    private SoundPool mSoundPool;

    private Vibrator mVibrator;
    /**
     * Vibrator patterns alternate off and on times in milliseconds, starting with a delay;
     * playSound passes -1 as the repeat index so each pattern plays once.
     */
    private static final long[] mvibratePattern1 = {300};
    /**
     * No delay, then 300 ms on, 500 ms off and 300 ms on.
     */
    private static final long[] mvibratePattern2 = {0, 300, 500, 300};
    /**
     * Starts at once and has on phases of 100, 200, 100 and 200 ms with pauses between them.
     */
    private static final long[] mvibratePattern3 = {0, 100, 200, 200, 200, 100, 300, 200, 400};

    /**
     * Holds the next loaded AdMob interstitial; it is cleared once shown and refilled when the
     * shown ad is dismissed or fails to show.
     */
    public InterstitialAd mInterstitialAd;
    /**
     * Fallback interstitial, used only when no AdMob ad is held and this one reports isReady.
     */
    public MoPubInterstitial mInterstitialMopub;
    private RequestParameters parameters;
    /**
     * Static and replaced on every getInstance call, so every context-based call below acts on
     * whichever component called getInstance last; killManager sets it to null.
     */
    private static Context mContext;
    /**
     * Created on the first move to the background and reused, so removeCallbacksAndMessages(null)
     * can cancel a pending kill.
     */
    private Handler mAppKillerHandler;

    /**
     * Filled lazily by generateProfilePermission the first time a permission check finds it null.
     */
    private ProfilePermission mProfilePermission;
    private Subscriptions mSubscriptions;
    private List<SkuDetails> mSkuDetailsList;
    private BillingClient billingClient;
    private PurchasesUpdatedListener purchasesUpdatedListener;
    private ChatConnectionManager mChatConnectionManager;
    /**
     * Keeps the server location update to the first fix this instance receives.
     */
    private boolean isSentLocation;
    private Map<String,Integer> mProfileChanges;
    private Map<String,Integer> mFeedItemChanges;
    private RewardedAd mRewardedAd;

    /**
     * Registered with LocationManager in initManager and removed in killManager; every fix updates
     * InMobi and the saved coordinates.
     */
    LocationListener mLoctionListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Only the first fix goes to the server; later fixes refresh only the local copies
            // below.
            if (!isSentLocation) {
                mDataManager.requestProfileUpdateLocation(location);
                isSentLocation = true;
            }

            // InMobi gets each fix, not only the first, so ad targeting follows the latest
            // position.
            InMobiSdk.setLocation(location);
            //save on preferences
            mPreferenceManager.setString("latitude",String.valueOf(location.getLatitude()));
            mPreferenceManager.setString("longitude",String.valueOf(location.getLongitude()));
            Log.i(TAG,"Sending location to server lat: "+location.getLatitude()+" lon: "+location.getLongitude());
        }
    };
    /**
     * Matches a # followed by letters from any script, digits, hyphens or underscores, ending at a
     * word boundary; in "see #día_1 now" it finds "#día_1".
     */
    public static final Pattern mTagMatcher = Pattern.compile("#[\\p{L}0-9-_]+\\b");

    /**
     * Created on the first getInstance call and set back to null by killManager, so the next call
     * builds a fresh instance and runs initManager again.
     */
    private static GeneralManager mInstance = null;

    /**
     * The context must be set before initManager because every manager and system service fetched
     * there uses it.
     */
    private GeneralManager(Context context) {
        mContext = context;
        initManager();
    }

    /**
     * When an instance exists, only the context is swapped, and initManager does not run again.
     */
    public static GeneralManager getInstance(Context context) {
        if(mInstance == null) {
            mInstance = new GeneralManager(context);
        } else {
            mContext = context;
        }
        return mInstance;
    }

    /**
     * Order matters: preferences and data are needed by the location listener, billing reads
     * cached flags from preferences, and the FCM step sends through mDataManager.
     */
    private void initManager() {
        mPreferenceManager = PreferenceManager.getInstance(mContext);
        mDataManager = DataManager.getInstance(mContext);
        mLocationManager = LocationManager.getInstance(mContext,mLoctionListener);
        initSoundFX();
        initBilling();
        isGuest = mPreferenceManager.getBoolean("is_guest", false);
        generateAndSendFCMToken();
    }

    /**
     * Flags are read from preferences first, so ad and content state is right even when billing
     * never connects.
     */
    private void initBilling() {
        IS_ADSFREE = mPreferenceManager.getBoolean("is_adsfree", false);
        IS_CONTENTFREE = mPreferenceManager.getBoolean("is_contentfree", false);

        // Called by the Billing Library after a purchase flow; the UI feedback goes to whatever
        // context getInstance last received.
        purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                Log.e(TAG, "onPurchasesUpdated " + (billingResult != null ? billingResult.getDebugMessage() +" responseCode="+ billingResult.getResponseCode() : "empty") + " Purchases:" + (purchases != null ? purchases.toString() : "empty"));

                if (billingResult != null) {
                    // mContext is the latest context passed to getInstance, so the analytics event
                    // and shutter message only appear if that context is an
                    // FentenexBaseActivity.
                    if (mContext != null && mContext instanceof FentenexBaseActivity) {
                        ((FentenexBaseActivity) mContext).googleAnalyticsSendEvent("Subscription", "billing_response", billingResult.getDebugMessage(), billingResult.getResponseCode());
                    }

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (mContext != null && mContext instanceof FentenexBaseActivity) {
                            ((FentenexBaseActivity) mContext).showShutterMessage(mContext.getString(R.string.shutter_purchase_success_title), null, null, R.drawable.ic_success_s, 14, null, null, null);
                        }
                        handlePurchases(purchases, true);
                    } else {
                        // When the latest context is a video ads, video chat or stream screen,
                        // that screen is closed before the problem message is shown.
                        if (mContext != null && mContext instanceof Activity && (mContext instanceof VideoAdsActivity || mContext instanceof VideoChatActivity || mContext instanceof StreamActivity))
                            ((Activity) mContext).finish();
                        ((FentenexBaseActivity) mContext).showShutterMessage(mContext.getString(R.string.shutter_purchase_problem_title), mContext.getString(R.string.shutter_purchase_problem_text), null, R.drawable.ic_error_s, 0, null, null, null);
                    }
                }
            }
        };

        // enablePendingPurchases is required by the Billing Library before build; the listener
        // above receives every purchase update from this client.
        billingClient = BillingClient.newBuilder(mContext).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        if (billingClient == null) {
            Log.e(TAG, "BillingClient is null");
            return;
        }
        // Setup completes on a callback, so the purchase query and SKU detail request run only
        // after a successful connection.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only a successful setup triggers the follow-up queries; other response codes
                // leave billing idle until the next initBilling.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, "onBillingSetupFinished " + billingResult.getDebugMessage());
                    quaryPurchases();
                    generateSkudetails();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.e(TAG, "onBillingServiceDisconnected ");
            }
        });
    }

    /**
     * Returns the subscriptions the Billing Library reports as owned and, through
     * handlePurchases(list, false), acknowledges and reports them without posting an ads-free
     * change. Returns an empty list when there is no client or no result.
     */
    public List<Purchase> quaryPurchases() {
        List<Purchase> purchases = new ArrayList<>();
        if(billingClient!=null){
            // This query is synchronous, so it can run right after setup without a callback.
            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
            Log.e(TAG, "purchasesResult " + purchasesResult.getPurchasesList());

            if (purchasesResult != null && purchasesResult.getPurchasesList() != null) {
                purchases = purchasesResult.getPurchasesList();
                handlePurchases(purchases, false);
            }
        }
        return purchases;
    }

    /**
     * Same as quaryPurchases but for one-time in-app products, and it only returns the list;
     * nothing is acknowledged or reported to the server.
     */
    public List<Purchase> quaryInAppPurchases() {
        List<Purchase> purchases = new ArrayList<>();
        if(billingClient!=null){
            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            Log.e(TAG, "purchasesResult " + purchasesResult.getPurchasesList());

            if (purchasesResult != null && purchasesResult.getPurchasesList() != null) {
                purchases = purchasesResult.getPurchasesList();
            }
        }
        return purchases;
    }

    /**
     * Requests details for the subscription SKUs that the server marked purchasable; nothing
     * happens until the client reports isReady.
     */
    public void generateSkudetails() {
        if (billingClient != null && billingClient.isReady()) {
            List<String> skuList = getSkuList();
            Log.e(TAG, "skuLIST " + skuList.toString());
            SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
            skuDetailsParamsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
            billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {
                            Log.e(TAG, "onSkuDetailsResponse " + (billingResult != null ? billingResult.getDebugMessage() : "empty") + " skuDetailsList:" + (skuDetailsList != null ? skuDetailsList.toString() : "empty"));
                            if (skuDetailsList != null) {
                                // Stored results replace any earlier list, including one written
                                // by generateInAppSkudetails, since both share mSkuDetailsList.
                                mSkuDetailsList = skuDetailsList;
                                // Posted only after the list is stored, so subscribers that read
                                // getSkuDetailsList on SystemEvent 630 see the new details.
                                EventBus.getDefault().post(new SystemEvent((short) 630));
                            }
                        }
                    });
        }
    }

    /**
     * Same request as generateSkudetails but with the in-app product type and one extra SKU, and
     * it posts no event when the results arrive.
     */
    public void generateInAppSkudetails() {
        if (billingClient != null && billingClient.isReady()) {
            List<String> skuList = getSkuList();
            // Appends to the list returned by getSkuList, which is mSubscriptions' purchasable SKU
            // list when subscriptions are set.
            skuList.add("csa.test.inapp");
            Log.e(TAG, "skuLIST " + skuList.toString());
            SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
            skuDetailsParamsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {
                            Log.e(TAG, "onSkuDetailsResponse " + (billingResult != null ? billingResult.getDebugMessage() : "empty") + " skuDetailsList:" + (skuDetailsList != null ? skuDetailsList.toString() : "empty"));
                            if (skuDetailsList != null) {
                                mSkuDetailsList = skuDetailsList;
                            }
                        }
                    });
        }
    }




    /**
     * Rebuilds the two flags from the server's active subscriptions: both are cleared first, so a
     * plan missing from the map turns its flag off. The result is saved to preferences, and
     * nothing happens while mSubscriptions is null.
     */
    public void handlePurchases() {
        if(mSubscriptions!=null){
            Log.e(TAG, "handle Server Purchases with subscriptions "+mSubscriptions.toString());

            IS_ADSFREE = false;
            IS_CONTENTFREE =false;

            // An empty or null map leaves both flags false, and they are still written to
            // preferences below.
            if(mSubscriptions.getActiveSubscriptions()!=null && mSubscriptions.getActiveSubscriptions().size()>0){
                for (String key : mSubscriptions.getActiveSubscriptions().keySet()) {
                    switch (key) {
                        // Keys are matched exactly and case-sensitively; any key other than these
                        // three is ignored.
                        case "Free":
                            Log.e(TAG, "handlePurchases sku FREE");
                            break;
                        case "NoAds":
                            Log.e(TAG, "handlePurchases sku for NOADS");
                            IS_ADSFREE = true;
                            EventBus.getDefault().postSticky(new SubscriptionsState(false,true));
                            break;
                        case "PaidContent":
                            Log.e(TAG, "handlePurchases sku for PAIDCONTENT");
                            IS_CONTENTFREE = true;
                            EventBus.getDefault().postSticky(new SubscriptionsState(true,false));
                            break;
                    }
                }
            }

            // Saving here lets initBilling restore the same state on the next start before billing
            // or the server respond.
            mPreferenceManager.setBoolean("is_adsfree", IS_ADSFREE);
            mPreferenceManager.setBoolean("is_contentfree", IS_CONTENTFREE);
            Log.e(TAG, "handlePurchases PREF_IS_ADSFREE = " + IS_ADSFREE);
            Log.e(TAG, "handlePurchases PREF_IS_CONTENTFREE = " + IS_CONTENTFREE);
        }
    }

        /**
         * Handles purchases reported by the store: each purchased, unacknowledged one is
         * acknowledged, each one is reported to the server with its first SKU, and a fresh NoAds
         * purchase turns ads off at once. That last change is kept in memory only; it is not
         * written to preferences here.
         */
        private void handlePurchases(List<Purchase> purchases,boolean wasJustPurchased) {
        if (purchases != null && purchases.size() > 0) {
            Log.e(TAG, "handle Store Purchases with "+purchases.toString());

            for (Purchase purchase : purchases) {
                // Only the first SKU of each purchase is used throughout, so multi-SKU purchases
                // are reported and matched by that SKU alone.
                if (purchase != null && purchase.getSkus() != null) {
                    Log.e(TAG, "handlePurchases sku " + purchase.getSkus().get(0));
                    if(purchase.getSkus().get(0)!=null){
                        // Acknowledging finishes the purchase with the store; the response is only
                        // logged, and the server notification below is sent either way.
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                                && !purchase.isAcknowledged() && billingClient != null) {
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken()).build();
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                    new AcknowledgePurchaseResponseListener() {
                                        @Override
                                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                            Log.e(TAG, "onAcknowledgePurchaseResponse " + billingResult.getDebugMessage());
                                        }
                                    });
                        }
                        //send Purchases to server
                        mDataManager.requestNotifySubscription(purchase.getSkus().get(0), purchase.getPurchaseState(), true, purchase.getPurchaseToken());

                        // Looked up against the server's product list case-insensitively; when
                        // several products share the SKU, the last match wins.
                        String subscriptionType = null;
                        if (mSubscriptions != null) {
                            for (Subscription subscription : mSubscriptions.getProducts()){
                                if(purchase.getSkus().get(0).equalsIgnoreCase(subscription.getSku()))
                                    subscriptionType = subscription.getSubscriptionType();
                            }
                            // Only a purchase flow that just finished changes the flag here;
                            // restored purchases from quaryPurchases rely on the server-driven
                            // handlePurchases instead.
                            if(wasJustPurchased && subscriptionType!=null && subscriptionType.equalsIgnoreCase("NoAds")){
                                IS_ADSFREE = true;
                                EventBus.getDefault().postSticky(new SubscriptionsState(false,true));
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Falls back to an empty list while mSubscriptions is null, so SKU detail queries then ask for
     * no SKUs.
     */
    public List<String> getSkuList() {
        List<String> skuList = new ArrayList<>();
        if (mSubscriptions != null) {
            skuList = mSubscriptions.getPurchaseableSkus();
        }
        Log.e(TAG, "getSkuList " + skuList);
        return skuList;
    }

    /**
     * Compares SKUs ignoring case and keeps the last match; returns null when no stored details
     * match or none have been loaded yet.
     */
    public SkuDetails getSkuDetailsForSKU(String sku){
        SkuDetails skuDetails = null;
        for(SkuDetails details : getSkuDetailsList()){
            if(details.getSku().equalsIgnoreCase(sku))
                skuDetails = details;
        }
        Log.e(TAG, "getSkuDetailsForSKU " +skuDetails);
        return skuDetails;
    }

    /**
     * Collects details for every server subscription of type NoAds whose SKU has loaded details,
     * in server product order; empty when subscriptions or details are missing.
     */
    public List<SkuDetails> getSkuDetailsAdsfree() {
        List<SkuDetails> skuDetails = new ArrayList<>();
        if (mSubscriptions!=null){
            for(Subscription subscription: mSubscriptions.getSubscriptionsForType("NoAds")){
                if(subscription!=null && subscription.getSku()!=null)
                    for(SkuDetails details : getSkuDetailsList()){
                        if(details.getSku().equalsIgnoreCase(subscription.getSku()))
                            skuDetails.add(details);
                    }
            }
        }
        Log.e(TAG, "getSkuDetailsAdsfree " + skuDetails);
        return skuDetails;
    }

    /**
     * Uses the single PaidContent subscription from the server and returns its details, or null
     * when the plan, its SKU or its details are absent.
     */
    public SkuDetails getSkuDetailsPaidContent() {
        SkuDetails skuDetails = null;
        if (mSubscriptions!=null){
            Subscription subscription =  mSubscriptions.getSubscriptionForType("PaidContent");
            if(subscription!=null && subscription.getSku()!=null)
                for(SkuDetails details : getSkuDetailsList()){
                    if(details.getSku().equalsIgnoreCase(subscription.getSku()))
                        skuDetails = details;
                }
        }
        Log.e(TAG, "getSkuDetailsPaidContent " + skuDetails);

        return skuDetails;
    }

    /**
     * Never returns null: callers get an empty list until a SKU details response has been stored.
     */
    public List<SkuDetails> getSkuDetailsList(){
        Log.e(TAG, "getSkuDetailsList " + (mSkuDetailsList == null ? "empty" : mSkuDetailsList));
        if(mSkuDetailsList !=null)
            return mSkuDetailsList;
        else
            return new ArrayList<>();
    }

    /**
     * Replaces the stored details directly; no SystemEvent is posted from here.
     */
    public void setSkuDetailsList(List<SkuDetails> skuDetailsList) {
        this.mSkuDetailsList = skuDetailsList;
    }

    public Subscriptions getSubscriptions() {
        return mSubscriptions;
    }

    /**
     * Product order matters for screens that list plans, so products are sorted in place using
     * Subscription's own compareTo.
     */
    public void setSubscriptions(Subscriptions subscriptions) {
        this.mSubscriptions = subscriptions;

        if(subscriptions!=null && subscriptions.getProducts()!=null){
            Collections.sort(mSubscriptions.getProducts(), (a, b) -> a.compareTo(b));
        }
    }

    /**
     * Copies the store's price string onto each server product with the same SKU; matching here is
     * case-sensitive, unlike getSkuDetailsForSKU.
     */
    public void updateSubscriptionsPrice() {
        if(mSkuDetailsList != null && mSubscriptions!=null){
            for (SkuDetails details : mSkuDetailsList) {
                for (Subscription subscription : mSubscriptions.getProducts()) {
                    if(details!=null && subscription!=null && details.getSku().equals(subscription.getSku())){
                        Log.i(TAG,"updateSubscriptionsPrice for "+subscription.getSku()+" from-"+subscription.getPrice()+" to-"+details.getPrice());
                        subscription.setPrice(details.getPrice());
                    }
                }
            }
        }
    }

    /**
     * Builds the sound pool, loads every effect and records the device volume ratio and vibrator
     * for playSound.
     */
    private void initSoundFX() {
        // SoundPool.Builder exists only from API 21; older devices use the deprecated constructor
        // on the music stream.
        if(Build.VERSION.SDK_INT >= 21) {
            AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            mSoundPool = new SoundPool.Builder().setMaxStreams(5).setAudioAttributes(attributes).build();
        } else {
            mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        }
        // The maximum comes from the music stream so setDeviceVolume and the ratio below share the
        // same scale; for example 7 out of 15 gives about 0.47.
        mDeviceMaxVolume = ((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mDeviceVolume = (float) ((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC)/mDeviceMaxVolume;
        // 15 slots leave room for ids up to 14, although only ids 1 and 3 to 13 are loaded.
        soundIds = new int[15];
        soundIds[SOUNDFX_ERROR] = mSoundPool.load(mContext, R.raw.errors, 1);
        soundIds[SOUNDFX_NEW_COMMENT_NOTIFICATION] = mSoundPool.load(mContext, R.raw.comment, 1);
        soundIds[SOUNDFX_NEW_FOLLOWERS_NOTIFICATION] = mSoundPool.load(mContext, R.raw.follow, 1);
        soundIds[SOUNDFX_SEND_POST] = mSoundPool.load(mContext, R.raw.send_post, 1);
        soundIds[SOUNDFX_SEND_STORY] = mSoundPool.load(mContext, R.raw.send_story, 1);
        soundIds[SOUNDFX_SEND_CHAT_MESSAGE] = mSoundPool.load(mContext, R.raw.chat_message_sent, 1);
        soundIds[SOUNDFX_RECEIVE_CHAT_MESSAGE] = mSoundPool.load(mContext, R.raw.chat_message_recived, 1);
        soundIds[SOUNDFX_FOLLOW] = mSoundPool.load(mContext, R.raw.follow, 1);
        soundIds[SOUNDFX_LIKE] = mSoundPool.load(mContext, R.raw.like, 1);
        soundIds[SOUNDFX_COMMENT] = mSoundPool.load(mContext, R.raw.comment, 1);
        soundIds[SOUNDFX_RECORD] = mSoundPool.load(mContext, R.raw.record, 1);
        soundIds[SOUNDFX_TRASH] = mSoundPool.load(mContext, R.raw.trash, 1);
        // Loads finish asynchronously, so playSound waits for this flag; it is set by the first
        // completed load, not by all of them.
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                mSoundpoolAvailable = true;
            }
        });

        // Kept for playSound, which checks for null before vibrating.
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Takes a level on the same music stream scale read in initSoundFX; for example 10 with a
     * maximum of 15 gives about 0.67.
     */
    public void setDeviceVolume(int volumeLevel) {
        mDeviceVolume = (float) volumeLevel/mDeviceMaxVolume;
        Log.e(TAG,"volume updated = "+mDeviceVolume);
    }

    /**
     * Stops location updates, disconnects chat, releases the sound pool and drops the instance, so
     * the next getInstance rebuilds everything, including a new billing connection.
     */
    public void killManager() {
        Log.w(TAG, "killManager on DataManager called");
        if(mDataManager!=null){
            mDataManager.killManager();
        }
        if(mLocationManager!=null){
            mLocationManager.stopPeriodicUpdates(mLoctionListener);
            mLocationManager.killManager();
        }
        if(mChatConnectionManager!=null){
            mChatConnectionManager.disconnectXMPP(false);
        }
        if(mSoundPool!=null){
            mSoundPool.release();
            mSoundPool = null;
            soundIds = null;
        }
        if(mContext!=null) {
            mContext = null;
        }
        // Clearing the static instance is what forces getInstance to run the constructor again.
        mInstance = null;
    }

    /**
     * Recreates the location manager after killManager cleared it and reconnects it on every call
     * that finds it disconnected.
     */
    public LocationManager getLocationManager(){
        if(mLocationManager==null){
            mLocationManager = LocationManager.getInstance(mContext,mLoctionListener);
        }
        if(!mLocationManager.isConnected()){
            mLocationManager.connect();
        }
        return mLocationManager;
    }

    public DataManager getDataManager(){
        return mDataManager;
    }

    public PreferenceManager getPreferenceManager(){
        return mPreferenceManager;
    }

    /**
     * Both shorter overloads pass null for the missing values, and null parts are left out of the
     * keyword string.
     */
    public RequestParameters getRequestParameters(){
        return getRequestParameters(null);
    }

    public RequestParameters getRequestParameters(String screen){
        return getRequestParameters(screen,null, null);
    }

    /**
     * Builds MoPub targeting keywords from the saved age and gender plus optional screen, profile
     * and hashtag. With age 30, gender 2 and screen "feed" the keywords are
     * "m_gender:f,m_age:30,m_screen:feed".
     */
    public RequestParameters getRequestParameters(String screen, String profile, String hashtag) {
        int age = mPreferenceManager.getInt("my_age", 25);
        // A missing or non-positive age is replaced by 25 so the keyword always carries a number.
        if (age <= 0)
            age = 25;
        String gender = "";
        // A missing gender preference defaults to 1, which takes the default branch and gives the
        // male keyword.
        switch(mPreferenceManager.getInt("my_gender", 1)) {
            case 2:
                gender = "m_gender:f";
                break;
            case 3:
                gender = "m_gender:o";
                break;
            default:
                gender = "m_gender:m";
        }
        // The same string is set as user data keywords and as plain keywords; the result is also
        // kept in the parameters field.
        parameters = new RequestParameters.Builder().
                userDataKeywords(gender+",m_age:"+age
                        +((screen!=null) ? ",m_screen:"+screen : "")
                        +((profile!=null) ? ",m_profile:"+profile : "")
                        +((hashtag!=null) ? ",m_hashtag:"+hashtag : "")
                ).
                keywords(gender+",m_age:"+age
                        +((screen!=null) ? ",m_screen:"+screen : "")
                        +((profile!=null) ? ",m_profile:"+profile : "")
                        +((hashtag!=null) ? ",m_hashtag:"+hashtag : "")
                ).
                build();
        Log.w(TAG, "Mopub RequestParameters="+parameters.getKeywords());
        return parameters;
    }

    /**
     * Reuses the MoPub keyword string as a single AdMob keyword so both networks get the same
     * targeting.
     */
    public AdRequest getAdRequest(RequestParameters requestParameters) {
        AdRequest adRequest = new AdRequest.Builder()
                .addKeyword(requestParameters.getKeywords())
                .build();
        return adRequest;
    }

    public BillingClient getBillingClient() {
        return billingClient;
    }

    public void setBillingClient(BillingClient billingClient) {
        this.billingClient = billingClient;
    }

    /**
     * Runs adCloseAction once the ad flow ends, or at once when no ad is shown; showOnFail set to
     * false always skips the ad. AdMob is tried first, then a ready MoPub interstitial, and each
     * dismissal reloads the next ad and may show the ads-free offer.
     */
    public void showInterstitialAd(Runnable adCloseAction, boolean showOnFail) {
        // Ads are skipped for ads-free users and when the interstitial_enabled preference is off;
        // the action still runs in the outer else branch.
        if(!IS_ADSFREE && showOnFail && mPreferenceManager.getBoolean("interstitial_enabled",true)){
            // Showing needs an Activity, so a non-Activity context from the last getInstance call
            // skips the ad and runs the action.
            if (mContext instanceof Activity) {
                if (mInterstitialAd != null) {
                    ((Activity)mContext).runOnUiThread(new Runnable() {
                        public void run() {
                            // The callback is attached right after show on the UI thread, before
                            // any dismissal can be delivered.
                            mInterstitialAd.show((Activity)mContext);
                            mInterstitialAd.setFullScreenContentCallback(
                                    new FullScreenContentCallback() {
                                        @Override
                                        public void onAdDismissedFullScreenContent() {
                                            if(adCloseAction!=null)
                                                adCloseAction.run();
                                            // Called when fullscreen content is dismissed.
                                            InterstitialAd.load((Activity)mContext, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                                                @Override
                                                public void onAdLoaded(InterstitialAd interstitialAd) {
                                                    mInterstitialAd = interstitialAd;
                                                    Log.i(TAG, "onAdLoaded");
                                                }

                                                @Override
                                                public void onAdFailedToLoad(LoadAdError loadAdError) {
                                                    Log.e(TAG, "onAdFailedToLoad "+loadAdError.getMessage());
                                                    if(adCloseAction!=null)
                                                        adCloseAction.run();
                                                    mInterstitialAd = null;
                                                }
                                            });
                                            // Counting shown interstitials feeds
                                            // isAdsfreePopupEnabledInterstial, which compares this
                                            // counter with the configured threshold.
                                            MainActivity.INTERSTITIAL_COUNTER++;
                                            // After the ads-free dialog is shown both thresholds
                                            // are reset to 0 and the time is stored, which keeps
                                            // the dialog from reappearing until they are set
                                            // again.
                                            if(isAdsfreePopupEnabledInterstial()){
                                                ((FentenexBaseActivity)mContext).showAdsFreeDialog(false);
                                                mPreferenceManager.setInt("show_adsfree_per_native", 0);
                                                mPreferenceManager.setInt("show_adsfree_per_interstitial", 0);
                                                mPreferenceManager.setLong("last_shown_popup", System.currentTimeMillis());
                                            }

                                        }

                                        @Override
                                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                                            // Called when fullscreen content failed to show.
                                            if(adCloseAction!=null)
                                                adCloseAction.run();
                                            InterstitialAd.load((Activity)mContext, "ca-app-pub-3940256099942544/1033173712", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                                                @Override
                                                public void onAdLoaded(InterstitialAd interstitialAd) {
                                                    mInterstitialAd = interstitialAd;
                                                    Log.i(TAG, "onAdLoaded");
                                                }

                                                @Override
                                                public void onAdFailedToLoad(LoadAdError loadAdError) {
                                                    Log.e(TAG, "onAdFailedToLoad "+loadAdError.getMessage());
                                                    if(adCloseAction!=null)
                                                        adCloseAction.run();
                                                    mInterstitialAd = null;
                                                }
                                            });
                                            MainActivity.INTERSTITIAL_COUNTER++;
                                            if(isAdsfreePopupEnabledInterstial()){
                                                ((FentenexBaseActivity)mContext).showAdsFreeDialog(false);
                                                mPreferenceManager.setInt("show_adsfree_per_native", 0);
                                                mPreferenceManager.setInt("show_adsfree_per_interstitial", 0);
                                                mPreferenceManager.setLong("last_shown_popup", System.currentTimeMillis());
                                            }
                                        }

                                        // Clearing the reference once shown stops the same ad from
                                        // being shown twice; a replacement arrives only through
                                        // the reload in the dismiss or failure paths.
                                        @Override
                                        public void onAdShowedFullScreenContent() {
                                            // Called when fullscreen content is shown.
                                            mInterstitialAd = null;
                                            Log.d("TAG", "The ad was shown.");
                                        }
                                    });
                        }
                    });
                } else if (mInterstitialMopub != null && mInterstitialMopub.isReady()){
                    // The listener is set after show, so only callbacks delivered after this point
                    // are handled.
                    mInterstitialMopub.show();
                    mInterstitialMopub.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                        @Override
                        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                            Log.e(TAG, "onInterstitialLoaded ");
                        }

                        @Override
                        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                            Log.e(TAG, "onAdFailedToLoad "+errorCode.name());
                            if(adCloseAction!=null)
                                adCloseAction.run();
                        }

                        @Override
                        public void onInterstitialShown(MoPubInterstitial interstitial) {

                        }

                        @Override
                        public void onInterstitialClicked(MoPubInterstitial interstitial) {

                        }

                        @Override
                        public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                            if(adCloseAction!=null)
                                adCloseAction.run();
                            // Reloads the MoPub ad right after dismissal so isReady can be true by
                            // the next call.
                            mInterstitialMopub.load();
                            MainActivity.INTERSTITIAL_COUNTER++;
                            if(isAdsfreePopupEnabledInterstial()){
                                ((FentenexBaseActivity)mContext).showAdsFreeDialog(false);
                                mPreferenceManager.setInt("show_adsfree_per_native", 0);
                                mPreferenceManager.setInt("show_adsfree_per_interstitial", 0);
                                mPreferenceManager.setLong("last_shown_popup", System.currentTimeMillis());
                            }
                        }
                    });
                } else {
                    // Neither network has an ad ready, so the caller's action runs without delay.
                    if(adCloseAction!=null)
                        adCloseAction.run();
                }
            } else {
                if(adCloseAction!=null)
                    adCloseAction.run();
            }
        } else {
            if(adCloseAction!=null)
                adCloseAction.run();
        }
    }

    /**
     * Every call also runs sendRead on the chat connection, so fetching the manager has that side
     * effect.
     */
    public ChatConnectionManager getChatConnectionManager(){
        mChatConnectionManager = ChatConnectionManager.getInstance(mContext);
        mChatConnectionManager.sendRead();
        return mChatConnectionManager;
    }

    /**
     * Read from preferences, so the answer defaults to false until setAppInForeground has been
     * called.
     */
    public boolean isAppInForeground(){
        return mPreferenceManager.getBoolean("app_foreground",false);
    }

    /**
     * Saves the state, records when the app leaves the foreground, and on leaving posts a task
     * that kills the process if the app is still in the background after KILL_APP_ON_BG_DELAY.
     */
    public void setAppInForeground(boolean appIsForeground) {
        mPreferenceManager.setBoolean("app_foreground",appIsForeground);

        if(appIsForeground){
            // The app counts as having been in the background only if more than 2000 ms passed;
            // with no saved time the default is now, so the difference is about 0 and the result
            // is false.
            boolean wasInBg = System.currentTimeMillis()-mPreferenceManager.getLong("app_background_time",System.currentTimeMillis()) > 2000;
            mPreferenceManager.setBoolean("app_was_background",wasInBg);
        } else {
            mPreferenceManager.setLong("app_background_time",System.currentTimeMillis());
        }

        Log.i(TAG, "appIsForeground = "+appIsForeground);
        // Coming back cancels any pending kill task, so only a continuous background stay of the
        // full delay ends the process.
        if(appIsForeground){
            if(mAppKillerHandler!=null)
                mAppKillerHandler.removeCallbacksAndMessages(null);
        } else {
            if(mAppKillerHandler==null)
                mAppKillerHandler = new Handler();
            // Each move to the background posts another task; only the cancel on return removes
            // them.
            mAppKillerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The check uses a default of true, so a missing preference keeps the process
                    // alive.
                    if(!mPreferenceManager.getBoolean("app_foreground",true)){
                        Log.w(TAG, "The app is being killed after being too long in BG");
                        killManager();
                        System.exit(0);
                    }
                }
            }, KILL_APP_ON_BG_DELAY);
        }
    }

    /**
     * True when at least one activity can handle the intent as a default action, which lets
     * callers avoid starting an intent nothing resolves.
     */
    public boolean isIntentValid(Intent intent) {
        PackageManager packageManager = mContext.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
        return activities.size() > 0;
    }

    /**
     * Any exception, including the not-found case, is treated as not installed.
     */
    public boolean isPackageInstalled(String packagename) {
        try {
            mContext.getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Null is ignored, so a previously loaded permission object stays in place.
     */
    public void setProfilePermission(ProfilePermission profilePermission) {
        if(profilePermission!=null){
            this.mProfilePermission = profilePermission;
        }
    }

    /**
     * Restores permissions from the JSON stored under profile_permissions; when nothing is stored
     * or parsing yields null, all three permissions default to false.
     */
    public void generateProfilePermission() {
        String jsonString = mPreferenceManager.getString("profile_permissions",null);
        if(!TextUtils.isEmpty(jsonString))
            mProfilePermission = new Gson().fromJson(jsonString, ProfilePermission.class);
        if(mProfilePermission==null)
            mProfilePermission = new ProfilePermission(false, false, false);
    }

    /**
     * Loads permissions lazily, so the first check can read preferences.
     */
    public boolean hasPermissionStream() {
        if(mProfilePermission==null){
            generateProfilePermission();
        }
        return mProfilePermission.isStream();
    }

    public boolean hasPermissionPaidStream() {
        if(mProfilePermission==null){
            generateProfilePermission();
        }
        return mProfilePermission.isPaidStream();
    }

    public boolean hasPermissionPremiumPost() {
        if(mProfilePermission==null){
            generateProfilePermission();
        }
        return mProfilePermission.isPremiumPost();
    }

    /**
     * Logs the user out of the Facebook SDK session only; server-side and app state are not
     * touched here.
     */
    public void requestFacebookLogout() {
        LoginManager.getInstance().logOut();
    }

    /**
     * Plays the sound effect and then applies the vibration; the vibration does not depend on the
     * sound setting or on the sound being loaded.
     */
    public void playSound(int soundFXID, int vibrateMode) {
        // All of these must hold to play: a sample has loaded, the soundfx_enabled preference is
        // on, the pool exists and the id is not negative.
        if (mSoundpoolAvailable && mPreferenceManager!=null && mPreferenceManager.getBoolean("soundfx_enabled",true) && mSoundPool != null && soundFXID <= soundIds.length && soundFXID >= 0) {
            // Left and right volume both use the current device ratio, with priority 1, no loop
            // and normal rate 1f.
            mSoundPool.play(soundIds[soundFXID], mDeviceVolume, mDeviceVolume, 1, 0, 1f);
            Log.i(TAG,"playing sound="+soundIds[soundFXID]);
        }
        // The vibrate mode is applied even when the sound was skipped, so callers can request
        // vibration alone with SOUNDFX_NONE.
        if (mVibrator != null) {
            switch (vibrateMode) {
                case VIBRATE_MEDIUM:
                    mVibrator.vibrate(mvibratePattern2, -1);
                    break;
                case VIBRATE_SHORT:
                    mVibrator.vibrate(mvibratePattern1, -1);
                    break;
                case VIBRATE_LONG:
                    mVibrator.vibrate(mvibratePattern3, -1);
                    break;
            }
        }
    }

    public float getCurrentVolume() {
        return mDeviceVolume;
    }

    /**
     * Reports whether the active network is connected; with no context, no manager or no active
     * network it answers false.
     */
    public boolean isOnline() {
        if(mContext==null){
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm!=null){
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if(netInfo!=null)
                return netInfo.isConnected();
        }
        return false;
    }

    /**
     * Same as isOnline but also requires the active network to be Wi-Fi; mobile data gives false.
     */
    public boolean isOnlineWifi() {
        if(mContext==null){
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm!=null){
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if(netInfo!=null)
                return netInfo.isConnected() && netInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }
        return false;
    }

    /**
     * True when an interstitial threshold is set, the shown-ad counter has reached it and the
     * minimum gap since the last popup has passed. For example, with a threshold of 3, a counter
     * of 3 and no popup shown yet, the result is true.
     */
    public boolean isAdsfreePopupEnabledInterstial(){
        // The gap preference defaults to 120×60 = 7200 minutes, converted to milliseconds before
        // being added to the last popup time.
        return mPreferenceManager.getInt("show_adsfree_per_interstitial",0)>0
                && MainActivity.INTERSTITIAL_COUNTER >= mPreferenceManager.getInt("show_adsfree_per_interstitial",0)
                && mPreferenceManager.getLong("last_shown_popup",0)
                +TimeUnit.MINUTES.toMillis(mPreferenceManager.getInt("min_time_between_popups_minutes", 120*60))
                < System.currentTimeMillis();
    }

    /**
     * Same rule as the interstitial check, using the native ad counter and threshold; both checks
     * share last_shown_popup, so either popup delays the other.
     */
    public boolean isAdsfreePopupEnabledNative(){
        return mPreferenceManager.getInt("show_adsfree_per_native",0)>0
                && MainActivity.NATIVE_COUNTER >= mPreferenceManager.getInt("show_adsfree_per_native",0)
                && mPreferenceManager.getLong("last_shown_popup",0)
                +TimeUnit.MINUTES.toMillis(mPreferenceManager.getInt("min_time_between_popups_minutes", 120*60))
                < System.currentTimeMillis();
    }

    /**
     * Derives a stable id from ANDROID_ID as a name-based UUID, so the same device gives the same
     * value; if that fails or yields nothing, it falls back to the advertising id or a stored
     * random UUID.
     */
    public String getDeviceId() {
        String uuid = null;
        try {
            String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            // For that one fixed value no UUID is built, so the fallback below is used.
            if(!"9774d56d682e549c".equals(androidId)){
                UUID deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                uuid = deviceUuid.toString();
            }
        } catch (Exception e){
            Log.e(TAG, "ERROR in getDeviceId "+e);
        }

        // Covers both the excluded value and any exception while reading or encoding the id.
        if(TextUtils.isEmpty(uuid)){
            uuid = getAdvertisingIdOrUUid();
        }

        return uuid;

    }

    /**
     * Starts a background lookup of the advertising id, and the result is saved under uuid when it
     * finishes. The return value is read at once, so it holds what an earlier run saved, or the
     * default.
     */
    public String getAdvertisingIdOrUUid(){
        // The advertising id call blocks, so it runs on the AsyncTask's background thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                AdvertisingIdClient.Info adInfo = null;
                try {
                    adInfo =AdvertisingIdClient.getAdvertisingIdInfo(mContext.getApplicationContext());
                } catch (GooglePlayServicesNotAvailableException e) {
                    // Google Play services is not available entirely.
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String id = null;
                try {
                    id = adInfo.getId();
                } catch (NullPointerException e){
                    e.printStackTrace();
                }

                return id;
            }
            @Override
            protected void onPostExecute(String id) {
                // When no advertising id is available, a random UUID is saved instead, so a later
                // call still gets an id.
                String uuid = TextUtils.isEmpty(id) ? UUID.randomUUID().toString() : id;
                mPreferenceManager.setString("uuid",uuid);
            }
        }.execute();

        // Read before onPostExecute runs, so the first call on a new install returns the default
        // rather than the id being fetched.
        return mPreferenceManager.getString("uuid","");
    }

    /**
     * Turns a country code into its name in the default locale, for example "FR" into the name of
     * France; an empty code or the text "null" gives an empty string.
     */
    public String getCountryName(String code)
    {
        return (!TextUtils.isEmpty(code) && !code.equalsIgnoreCase("null")) ? new Locale("", code).getDisplayCountry() : "";
    }

    /**
     * Adds the default locale's language as a query, for example "?lang=en".
     */
    public String getStaticPageURLEnding() {
       return "?lang="+ Locale.getDefault().getLanguage();
    }

    /**
     * Returns the first web address that Android's WEB_URL pattern finds in the text, or null when
     * none is found.
     */
    public String getUrlFromText(String inputText){
        Matcher m = Patterns.WEB_URL.matcher(inputText);
        String url = null;
        if (m.find()) {
            String found = m.group();
            if(!TextUtils.isEmpty(found))
                url = found;
        }
        return url;
    }

    /**
     * Returns the 11-character video id from a YouTube watch or short link, or null. For a short
     * link the lazy group 9 takes all of the path after the domain, and for a watch link it takes
     * the text after "v=" up to the next "&".
     */
    public String getYoutubeVideoID(String url) {
        if(url!=null && url.trim().length() > 0 && url.startsWith("http")) {

            // Group 9 is the id and group 10 holds any trailing "&..." part; the domain part also
            // accepts short domains because "be" is optional before the dot.
            String pattern = "^(http(s?):\\/\\/)?(www\\.)?youtu(be)?\\.([a-z])+\\/(watch(.*?)(\\?|\\&)v=)?(.*?)(&(.)*)?$";
            Pattern compiledPattern = Pattern.compile(pattern,Pattern.CASE_INSENSITIVE); // case insensitive
            Matcher matcher = compiledPattern.matcher(url);

            if(matcher.matches()) {
                String id = matcher.group(9);
                // Any candidate whose length is not exactly 11, such as a playlist or channel
                // path, is rejected.
                if(id!=null && id.length() == 11)
                    return id;
            }
        }

        return null;
    }

    public String getBaseUrl(String url){
        try {
            if(!TextUtils.isEmpty(url)){
                if(!url.startsWith("http"))
                    url = "http://"+url;
                url = new URI(url).getHost();
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Shortcut for a plain upload with no thumbnail, feed item, comment or group.
     */
    public void uploadWithTransferUtility(File photo, UploadMetadata metadata, MediaMetadata mediaMetadata) {
        this.uploadWithTransferUtility(photo, null, metadata, mediaMetadata, null, null, null);
    }

    /**
     * Uploads a media file to S3 with the temporary credentials in metadata. A thumbnail goes
     * first when one applies, and then uploadWithTransferUtilitySecondary sends the main file and
     * tells the server when it is done.
     */
    public void uploadWithTransferUtility(final File photo, final File thumb, final UploadMetadata metadata, final MediaMetadata mediaMetadata, final FeedItem feedItem, final Comment comment, final String groupId) {
        Log.e(TAG, "Uploading file " + photo.getName() + " size = " + photo.length());
        // Key, secret and token form session credentials, so the upload works only while the
        // server-issued token is valid.
        BasicSessionCredentials credentials = new BasicSessionCredentials(metadata.getKey(), metadata.getSecret(), metadata.getToken());
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        AmazonS3Client client = new AmazonS3Client(credentials, Region.getRegion(metadata.getRegion()), clientConfiguration);

        // The network loss handler is set up before TransferUtility is built, which the SDK
        // expects so transfers can pause and resume with connectivity.
        TransferNetworkLossHandler.getInstance(mContext.getApplicationContext());
        TransferUtilityOptions transferUtilityOptions = new TransferUtilityOptions();
        final TransferUtility transferUtility = TransferUtility.builder().context(mContext.getApplicationContext()).s3Client(client).transferUtilityOptions(transferUtilityOptions).defaultBucket(metadata.getBucket()).build();
        final String title;
        // The title only labels notifications and the snackbar; for example upload types 5 and 6
        // both show as a profile image.
        switch (metadata.getType()) {
            case 5:
            case 6:
                title = "Profile Image";
                break;
            case 4:
                title = "Comment";
                break;
            case 1:
                title = "Story";
                break;
            case 2:
            case 7:
                title = "Chat Attachment";
                break;
            case 8:
                title = "Group Image";
                break;
            default:
                title = "Post";
        }

        // Because && binds tighter than ||, this is three alternatives: a feed item with media
        // type 5 or 27 and a thumbnail, a type 2 comment with a thumbnail, or a thumbnail with
        // upload type 2 or 7. In each, the thumbnail must be an existing file.
        if(feedItem != null && ((feedItem.getMediaType() == 5 || feedItem.getMediaType() == 27) && thumb != null && thumb.isFile()) || (comment != null && comment.getType() == 2 && thumb != null && thumb.isFile()) || (thumb != null && thumb.isFile() && (metadata.getType() == 2 || metadata.getType() == 7))) {

            //Upload the thumb image before trying to upload the related video file
            transferUtility.upload(metadata.getBucket(), metadata.getPath() + metadata.getFile_id() + ".jpg", thumb, CannedAccessControlList.PublicRead).setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    if (TransferState.COMPLETED == state) {
                        Log.e(TAG, "onStateChanged THUMB Transfer Completed");
                        // deleteOnExit only schedules deletion for when the process exits, so the
                        // thumbnail stays on disk until then.
                        thumb.deleteOnExit();
                        uploadWithTransferUtilitySecondary(transferUtility, title, photo, metadata, mediaMetadata, feedItem, comment, groupId);
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    Log.e(TAG, "THUMB ID:" + id + " bytesCurrent: " + bytesCurrent + " bytesTotal: " + bytesTotal + " " + (int) (((float) bytesCurrent / (float) bytesTotal) * 100) + "%");
                }

                @Override
                public void onError(int id, Exception ex) {
                    Log.e(TAG, "Thumb onError " + ex);
                }
            });
        } else {
            // With no thumbnail needed, the main file uploads at once using the same client and
            // title.
            uploadWithTransferUtilitySecondary(transferUtility, title, photo, metadata, mediaMetadata, feedItem, comment, groupId);
        }
    }

        /**
         * Uploads the main file under path + file_id + its extension and, on completion, runs the
         * server step chosen by the media type. Progress is shown in a notification keyed by the
         * transfer id.
         */
        public void uploadWithTransferUtilitySecondary(final TransferUtility transferUtility, final String title, final File photo, final UploadMetadata metadata, final MediaMetadata mediaMetadata, final FeedItem feedItem, final Comment comment, final String groupId){
            // The extension is taken from the file path and stored on mediaMetadata, so the server
            // learns the same key suffix used for S3.
            mediaMetadata.setExtension(MimeTypeMap.getFileExtensionFromUrl(photo.getPath()));
            Log.e(TAG, "UPLOADING FILE - " + metadata.getPath() + metadata.getFile_id() + "." + mediaMetadata.getExtension());
            TransferObserver transferObserver = transferUtility.upload((metadata.getBucket()), metadata.getPath() + metadata.getFile_id() + "." + mediaMetadata.getExtension(), photo, CannedAccessControlList.PublicRead);
            transferObserver.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    Log.e(TAG, "onStateChanged id= " + id + " state= " + state);
                    if (TransferState.COMPLETED == state) {
                        // Types 2 and 7 only post SystemEvent 19 with the media id; the other
                        // listed types call DataManager with what they need, and a type not listed
                        // only clears the notification.
                        switch (mediaMetadata.getType()) {
                            case 7:
                            case 2:
                                EventBus.getDefault().post(new SystemEvent((short) 19, mediaMetadata.getId()));
                                break;
                            case 5:
                                mDataManager.requestSendNewPost(10, feedItem, mediaMetadata);
                                break;
                            case 6:
                                isImageChanged = true;
                                mDataManager.requestSendNewPost(9, mediaMetadata);
                                break;
                            case 3:
                                mDataManager.requestSendNewPost(feedItem,mediaMetadata);
                                break;
                            case 4:
                                mDataManager.requestComment(feedItem, comment, mediaMetadata);
                                break;
                            case 8:
                                mDataManager.requestSetGroupImage(groupId, mediaMetadata.getId());
                                break;
                        }

                    // Progress -1 removes the progress notification for this transfer id once the
                    // upload has completed.
                    createUploadNotification(id, title, -1);
                    if (photo != null && photo.exists()) {
                        photo.deleteOnExit();
                    }
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Progress is scaled to a percentage and shown one lower, so a finished transfer
                // shows 99% until it is cancelled. For example, 50 of 200 bytes gives 25 and shows
                // 24; a zero total divides to NaN, which casts to 0.
                int progress = (int) (((float) bytesCurrent / (float) bytesTotal) * 100);
                createUploadNotification(id, title, progress > 0 ? progress - 1 : 0);
                Log.e(TAG, "ID:" + id + " bytesCurrent: " + bytesCurrent + " bytesTotal: " + bytesTotal + " " + progress + "%");
            }

            @Override
            public void onError(int id, Exception ex) {
                Log.e(TAG, "onError " + ex);
                // The failed transfer's progress notification is removed before the error
                // notification takes its id; the error notification carries the data needed to
                // retry.
                createUploadNotification(id, title,-1);
                createUploadErrorNotification(id, metadata);
                // The transfer is cancelled after an error, so it is not retried automatically;
                // retrying goes through the error notification.
                transferUtility.cancel(id);
            }

        });
        Log.e(TAG, "Bytes Transferrred: " + transferObserver.getBytesTransferred());
        Log.e(TAG, "Bytes Total: " + transferObserver.getBytesTotal());
    }

    /**
     * Story version of the upload: a video story sends its thumbnail first, then the story file,
     * and on completion the story is created on the server with the current location.
     */
    public void uploadWithTransferUtility(final Story story, final UploadMetadata metadata) {
        Log.e(TAG, "Uploading file "+story.getFile().getName()+" size = "+story.getFile().length());
        BasicSessionCredentials credentials = new BasicSessionCredentials(metadata.getKey(), metadata.getSecret(),metadata.getToken());
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        AmazonS3Client client = new AmazonS3Client(credentials,Region.getRegion(metadata.getRegion()),clientConfiguration);

        TransferNetworkLossHandler.getInstance(mContext.getApplicationContext());
        TransferUtilityOptions transferUtilityOptions = new TransferUtilityOptions();
        final TransferUtility transferUtility = TransferUtility.builder()
                .context(mContext.getApplicationContext())
                .s3Client(client)
                .transferUtilityOptions(transferUtilityOptions)
                .defaultBucket(metadata.getBucket())
                .build();

        // Only media type 2 with an existing thumbnail file uploads a thumbnail; other stories go
        // straight to the main file.
        if(story.getMediaType() == 2 && story.getThumbnailFile() != null && story.getThumbnailFile().exists()) {

            //Upload the thumb image before trying to upload the related video file
            transferUtility.upload(metadata.getBucket(),metadata.getPath()+metadata.getFile_id()+".jpg", story.getThumbnailFile(), CannedAccessControlList.PublicRead).setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    if(TransferState.COMPLETED == state) {
                        Log.e(TAG, "onStateChanged thumb Transfer Completed");
                        story.getThumbnailFile().deleteOnExit();
                        // The main upload starts only when the thumbnail completes; a thumbnail
                        // error is just logged and the story file is not sent.
                        uploadWithTransferUtilitySecondary(transferUtility, story, metadata);
                    }
                }
                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    Log.e(TAG,"THUMB ID:"+id+" bytesCurrent: "+bytesCurrent+" bytesTotal: "+bytesTotal+" "+(int)(((float)bytesCurrent/(float)bytesTotal)*100)+"%");
                }
                @Override
                public void onError(int id, Exception ex) {
                    Log.e(TAG, "Thumb onError "+ex);
                }
            });
        } else {
            uploadWithTransferUtilitySecondary(transferUtility, story, metadata);
        }
    }

    /**
     * Uploads the story file under path + file_id, with ".mp4" for media type 2 and ".jpg"
     * otherwise, the same suffix rule used for the log line.
     */
    public void uploadWithTransferUtilitySecondary(final TransferUtility transferUtility, final Story story, final UploadMetadata metadata){
        Log.e(TAG,"UPLOADING FILE - "+metadata.getPath()+metadata.getFile_id()+(story.getMediaType() == 2 ? ".mp4" : ".jpg"));
        TransferObserver transferObserver = transferUtility.upload(metadata.getBucket(),metadata.getPath()+metadata.getFile_id()+(story.getMediaType() == 2 ? ".mp4" : ".jpg"), story.getFile(), CannedAccessControlList.PublicRead);
        transferObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                Log.e(TAG,"onStateChanged id= "+id+" state= "+state);
                if(TransferState.COMPLETED == state) {
                    // The transfer id is passed along with the story, and the location comes from
                    // the location manager at completion time, not from when the upload started.
                    mDataManager.requestCreateStory(story, id, mLocationManager.getLocation());
                    if (story.getFile() != null && story.getFile().exists()) {
                        story.getFile().deleteOnExit();
                    }
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                int progress = (int)(((float)bytesCurrent/(float)bytesTotal)*100);
                createUploadNotification(id,"Story",progress > 0 ? progress-1 : 0);
                Log.e(TAG,"ID:"+id+" bytesCurrent: "+bytesCurrent+" bytesTotal: "+bytesTotal+" "+progress +"%");
            }

            @Override
            public void onError(int id, Exception ex) {
                Log.e(TAG, "onError "+ex);
                // Progress notifications use the fixed title "Story" rather than a title derived
                // from the upload type.
                createUploadNotification(id, "Story", -1);
                // The error notification carries the story so MainActivity can retry it with the
                // same metadata.
                createUploadErrorNotification(id, story, metadata);
                transferUtility.cancel(id);
            }

        });
        Log.d(TAG, "Bytes Transferrred: " + transferObserver.getBytesTransferred());
        Log.d(TAG, "Bytes Total: " + transferObserver.getBytesTotal());
    }

    /**
     * Progress 0 shows a snackbar and needs mContext to be an Activity. -1 cancels the
     * notification with this id. Any other value posts or updates it on the "Fentenex_upload"
     * channel.
     */
    public void createUploadNotification(int id,String title,int progress) {
        // The snackbar also appears when progress is 1%, since callers show one point less than
        // the real progress.
        if(progress == 0)
            Snackbar.make(((Activity)mContext).findViewById(android.R.id.content), title+" "+mContext.getString(R.string.uploading), Snackbar.LENGTH_LONG).show();
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Cancelling by id only removes a notification posted with the same id, which here is the
        // S3 transfer id.
        if(progress == -1) {
            mNotificationManager.cancel(id);
        } else {
            // Uploading to a channel needs that channel to exist on API 26 and later; it is not
            // created in this class.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, "Fentenex_upload");
            mBuilder.setSmallIcon(R.drawable.ic_push_notify)
                    .setContentTitle(title)
                    .setContentText(mContext.getString(R.string.uploading)+" "+progress+"%").setTicker("");
            mNotificationManager.notify(id, mBuilder.build());
        }
    }

    /**
     * Shortcut for uploads that are not stories; no Story extra is added.
     */
    public void createUploadErrorNotification(int id, UploadMetadata metadata) {
        this.createUploadErrorNotification(id, null, metadata);
    }

    /**
     * Replaces the progress notification for this transfer id with an error notification that
     * opens MainActivity with the data needed to try again.
     */
    public void createUploadErrorNotification(int id, Story story, UploadMetadata metadata) {
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Cancelled first so the error notification reuses the same id and does not sit beside a
        // stale progress notification.
        mNotificationManager.cancel(id);

        Intent intent = new Intent(mContext, MainActivity.class);
        // MainActivity reads Type 11 with these extras to offer a retry of this upload; it retries
        // story uploads, whose upload type is 1.
        intent.putExtra("Type",11);
        intent.putExtra("type", metadata.getType());
        intent.putExtra("Metadata", metadata);
        if(story != null) {
            intent.putExtra("Story", story);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A random request code from 0 to 99998 keeps each error's PendingIntent separate, so
        // FLAG_UPDATE_CURRENT does not overwrite the extras of another failed upload's intent.
        PendingIntent pIntent = PendingIntent.getActivity(mContext, new Random().nextInt(99999), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, "Fentenex_upload");
        mBuilder.setSmallIcon(R.drawable.ic_push_notify)
                .setContentTitle("Error uploading Story")
                .setContentText("Click to try again").setTicker("")
                .setContentIntent(pIntent)
                .setAutoCancel(true);
        mNotificationManager.notify(id, mBuilder.build());
    }

    /**
     * Shortcut that renames a file's extension to jpg; see renameFileExtension for the cases.
     */
    public File renameFileExtensionToJpg(final File source, final String oldExtension){
        return renameFileExtension(source, oldExtension, "jpg");
    }

    /**
     * Renames a file on disk from one extension to another and returns the renamed file; on any
     * case it cannot handle it returns source unchanged.
     */
    public File renameFileExtension(final File source, final String oldExtension, final String newExtension){
        File target = source;
        if(source != null && source.isFile()){
            String target_file_name = "";
            // Extensions that match ignoring case need no rename, so the source is returned as is.
            if(oldExtension.equalsIgnoreCase(newExtension))
                return source;

            // An empty old extension means the name has none, so the new one is appended, for
            // example "a" to "a.jpg".
            if(oldExtension.equals("")){
                target_file_name = source + "." + newExtension;
            } else {
                // Only a trailing ".old" is replaced, quoted so the dot is literal; for example
                // "/d/x.png.png" becomes "/d/x.png.jpg".
                target_file_name = source.getAbsolutePath().replaceFirst(Pattern.quote("." + oldExtension) + "$", Matcher.quoteReplacement("." + newExtension));
            }
            target = new File(target_file_name);
            // When the rename fails, the source is returned, so callers cannot tell a failed
            // rename from an unchanged file by the return value alone.
            if(source.renameTo(target)) {
                return target;
            }
        }
        return source;
    }

    /*
    * Builds a Branch short link that carries the feed item id and delivers it asynchronously
    * to the given listener.
    * */
    public void getShareBranchURLAsync(String nodeName, String feedItemID, String title, String description, String imageLink, Branch.BranchLinkCreateListener branchLinkCreateListener) {

        BranchShortLinkBuilder shortLinkBuilder = new BranchShortLinkBuilder(mContext)
                .addTag("Android_4.02.268")
                .setChannel(nodeName)
                .setFeature("share").
                addParameters("$og_title", title).
                addParameters("$og_description", description).
                addParameters("$og_image_url", imageLink).
                addParameters("type", String.valueOf(2)).
                addParameters("feeditem", feedItemID);

        shortLinkBuilder.generateShortUrl(branchLinkCreateListener);
    }


    /**
     * Like the share link but for a game: feature games, type 19 and the game name under game_id,
     * delivered asynchronously to the listener.
     */
    public void getGameBranchURL(String nodeName, String title, String description, String imageLink, String gameName, Branch.BranchLinkCreateListener branchLinkCreateListener) {

        BranchShortLinkBuilder shortLinkBuilder = new BranchShortLinkBuilder(mContext)
                .addTag("Android_4.02.268")
                .setChannel(nodeName)
                .setFeature("games").
                addParameters("$og_title", title).
                addParameters("$og_description", description).
                addParameters("$og_image_url", imageLink).
                addParameters("type", String.valueOf(19)).
                addParameters("game_id", gameName);

        shortLinkBuilder.generateShortUrl(branchLinkCreateListener);
    }



    /**
     * Invite link without Open Graph title, description or image.
     */
    public String getInviteBranchURL(String nodeName) {
        return GeneralManager.this.getInviteBranchURL(nodeName, null,null,null);
    }

    /**
     * Builds an invite link that carries the current user's uid and returns it straight away,
     * unlike the two async builders above.
     */
    public String getInviteBranchURL(String nodeName, String title, String description, String imageLink) {

        BranchShortLinkBuilder shortLinkBuilder = new BranchShortLinkBuilder(mContext)
                .addTag("Android_4.02.268")
                .setChannel(nodeName)
                .setFeature("invite").
                addParameters("$og_title", title).
                addParameters("$og_description", description).
                addParameters("$og_image_url", imageLink).
                addParameters("type", String.valueOf(1)).
                addParameters("invite", mPreferenceManager.getString("uid",""));
        // getShortUrl returns the link synchronously, so this call waits for it on the calling
        // thread.
        String url = shortLinkBuilder.getShortUrl();
        // Both an empty result and the text "null" become an empty string, so callers check for
        // emptiness only.
        return (!TextUtils.isEmpty(url) && !url.equalsIgnoreCase("null")) ? url : "";
    }

    /**
     * Splits the saved recent hashtags on the U+2063 separator. With no separator the whole saved
     * value becomes a one-element list, even when nothing was saved; the split result is
     * fixed-size, so callers cannot add to it.
     */
    public List<String> generateLastHashtags() {
        String savedMoments = mPreferenceManager.getString("moments_last", "");
        List<String> moments = new ArrayList<>();
        if(savedMoments.contains("\u2063")) {
            moments = Arrays.asList(savedMoments.split("\u2063"));
        } else {
            moments.add(savedMoments);
        }
        return moments;
    }

    /**
     * Keeps up to 20 recent hashtags in insertion order, joined with U+2063. A hashtag already
     * saved is not moved or saved again, and adding a 21st drops the oldest.
     */
    public void addLastHashtag(String hashtag) {
        String savedMoments = mPreferenceManager.getString("moments_last", "");
        if(TextUtils.isEmpty(savedMoments)) {
            mPreferenceManager.setString("moments_last",hashtag);
        } else {
            // LinkedHashSet keeps the saved order and ignores duplicates, so add returns false for
            // a repeat and nothing is rewritten.
            LinkedHashSet<String> hashSet = new LinkedHashSet<String>(Arrays.asList(savedMoments.split("\u2063")));
            if(hashSet.add(hashtag)) {
                // Adding makes the size at most 21, so removing the first, oldest entry brings it
                // back to 20.
                if(hashSet.size() > 20) {
                    String firstItem = hashSet.iterator().next();
                    hashSet.remove(firstItem);
                }
                mPreferenceManager.setString("moments_last",TextUtils.join("\u2063", hashSet));
            }
        }
    }

    /**
     * Turns marked-up user links into readable nicknames in a feed item's description, its
     * comments, its shared item, and recursively in its related comments and shares. Each text
     * gets a UserLink list with the positions in the marked-up text before it is rewritten.
     */
    public void convertToReadable(FeedItem feedItem) {
        if(feedItem==null)
            return;

            String inputStr = feedItem.getDescription();
            int shift = 0;
            // A link is the shortest text between U+2037 and U+2034; its parts inside are split on
            // U+2063 and given to UserLink.
            Pattern pattern = Pattern.compile("\u2037(.*?)\u2034");
            Matcher matcher = pattern.matcher(inputStr);
            List<UserLink> userLinks = new ArrayList<>();
            // Matches are found in order, so the list is sorted by position, which the shift
            // arithmetic below relies on.
            while (matcher.find()) {
                String linkText = matcher.group(1);
                String allTags[] = linkText.split("\u2063");
                // Start and end are positions in the original marked-up text, so the UserLinks
                // keep those positions even after the text is rewritten.
                UserLink userLink = new UserLink(allTags, matcher.start(), matcher.end());
                userLinks.add(userLink);
            }
            feedItem.setUserLinks(userLinks);

            StringBuffer sb = new StringBuffer(inputStr);
            // Each replacement changes the length, so later positions are moved by the running
            // shift. For example, a 10-character link replaced by a 4-character nickname makes the
            // shift -6, so a later link at 20 to 30 is replaced at 14 to 24.
            for (UserLink userLink : userLinks) {
                String nickName = userLink.getNickname();
                sb.replace(userLink.getStartIndex() + shift, userLink.getEndIndex() + shift, nickName);
                // The shift adds up the length change of every earlier link.
                shift = shift - (userLink.getEndIndex() - userLink.getStartIndex() - nickName.length());
            }
            feedItem.setDescription(sb.toString());

            // Comments are rewritten in place with their own shift counter starting at 0, since
            // each comment's positions are counted from its own start.
            if(feedItem.getComments()!=null && feedItem.getComments().size()>0){
                for (Comment comment : feedItem.getComments()) {
                    String inputStr1 = comment.getDescription();

                    Matcher matcher1 = pattern.matcher(inputStr1);
                    List<UserLink> userLinks1 = new ArrayList<>();
                    while (matcher1.find()) {
                        String linkText = matcher1.group(1);
                        String allTags[] = linkText.split("\u2063");
                        UserLink userLink1 = new UserLink(allTags, matcher1.start(), matcher1.end());
                        userLinks1.add(userLink1);
                    }

                    comment.setUserLinks(userLinks1);

                    StringBuffer sb1 = new StringBuffer(inputStr1);

                    // Reset for each comment so one comment's length changes do not move the next
                    // comment's links.
                    int commentShift = 0;
                    for (UserLink userLink1 : userLinks1) {
                        String nickName1 = userLink1.getNickname();
                        sb1.replace(userLink1.getStartIndex() + commentShift, userLink1.getEndIndex() + commentShift, nickName1);
                        commentShift = commentShift - (userLink1.getEndIndex() - userLink1.getStartIndex() - nickName1.length());
                    }
                    comment.setDescription(sb1.toString());
                }
            }

            // The shared item gets its own links and shift, because its description is separate
            // text.
            if (feedItem.getSharedFeedItem() != null) {
                String inputStr2 = feedItem.getSharedFeedItem().getDescription();
                int sharedShift = 0;
                Matcher matcher2 = pattern.matcher(inputStr2);
                List<UserLink> userLinks2 = new ArrayList<>();
                while (matcher2.find()) {
                    String linkText = matcher2.group(1);
                    String allTags[] = linkText.split("\u2063");
                    UserLink userLink2 = new UserLink(allTags, matcher2.start(), matcher2.end());
                    userLinks2.add(userLink2);
                }

                feedItem.getSharedFeedItem().setUserLinks(userLinks2);

                StringBuffer sb2 = new StringBuffer(inputStr2);

                for (UserLink userLink2 : userLinks2) {
                    String nickName2 = userLink2.getNickname();
                    sb2.replace(userLink2.getStartIndex() + sharedShift, userLink2.getEndIndex() + sharedShift, nickName2);
                    sharedShift = sharedShift - (userLink2.getEndIndex() - userLink2.getStartIndex() - nickName2.length());
                }
                feedItem.getSharedFeedItem().setDescription(sb2.toString());
            }

            // Related data is handled by the overloads, which recurse through related shares of
            // any depth.
            if(feedItem.getRelatedData()!=null){
                if(feedItem.getRelatedData().getRelatedComments()!=null && feedItem.getRelatedData().getRelatedComments().size()>0){
                    for(Comment comment : feedItem.getRelatedData().getRelatedComments()){
                        convertToReadable(comment);
                    }
                }
                if(feedItem.getRelatedData().getRelatedShares()!=null && feedItem.getRelatedData().getRelatedShares().size()>0){
                    for(FeedItem relatedFeeditem : feedItem.getRelatedData().getRelatedShares()){
                        convertToReadable(relatedFeeditem);
                    }
                }
            }
    }

    /**
     * Same link conversion for a single comment; a null comment is ignored.
     */
    public void convertToReadable(Comment comment) {
        if(comment!=null){
            String inputStr = comment.getDescription();

            Pattern pattern = Pattern.compile("\u2037(.*?)\u2034");
            Matcher matcher = pattern.matcher(inputStr);
            List<UserLink> userLinks = new ArrayList<>();
            while (matcher.find()) {
                String linkText = matcher.group(1);
                String allTags[] = linkText.split("\u2063");
                UserLink userLink = new UserLink(allTags, matcher.start(), matcher.end());
                userLinks.add(userLink);
            }

            comment.setUserLinks(userLinks);

            StringBuffer sb = new StringBuffer(inputStr);

            int shift = 0;
            for (UserLink userLink : userLinks) {
                String nickName = userLink.getNickname();
                sb.replace(userLink.getStartIndex() + shift, userLink.getEndIndex() + shift, nickName);
                shift = shift - (userLink.getEndIndex() - userLink.getStartIndex() - nickName.length());
            }

            comment.setDescription(sb.toString());
        }
    }

    /**
     * Same link conversion for a chat message; a location message first has its text split into
     * latitude, longitude and an optional address.
     */
    public void convertToReadable(ConversationMessage conversationMessage){
        if(conversationMessage!=null){
            String inputStr = conversationMessage.getText();
            // The message type must be set, and only the exact text "location" gets the coordinate
            // parsing.
            if(conversationMessage.getType().equals("location")){
                try {
                    // Text such as "1.5|2.5|Square" gives 1.5, 2.5 and "Square"; without a third
                    // part the address is empty, and unparseable numbers are only logged.
                    String locationsArr[] = inputStr.split("\\|");
                    conversationMessage.setLatitude(Double.parseDouble(locationsArr[0]));
                    conversationMessage.setLongitude(Double.parseDouble(locationsArr[1]));
                    conversationMessage.setAddress(locationsArr.length>=3 ? locationsArr[2] : "");
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            // Links are still found in the unchanged text, so a location message is converted like
            // any other.
            Pattern pattern = Pattern.compile("\u2037(.*?)\u2034");
            Matcher matcher = pattern.matcher(inputStr);
            List<UserLink> userLinks = new ArrayList<>();
            while (matcher.find()) {
                String linkText = matcher.group(1);
                String allTags[] = linkText.split("\u2063");
                UserLink userLink = new UserLink(allTags, matcher.start(), matcher.end());
                userLinks.add(userLink);
            }

            conversationMessage.setUserLinks(userLinks);

            StringBuffer sb = new StringBuffer(inputStr);
            int shift = 0;
            for (UserLink userLink : userLinks) {
                String nickName = userLink.getNickname();
                sb.replace(userLink.getStartIndex() + shift, userLink.getEndIndex() + shift, nickName);
                shift = shift - (userLink.getEndIndex() - userLink.getStartIndex() - nickName.length());
            }

            conversationMessage.setText(sb.toString());
        }
    }

    /**
     * Same link conversion for a conversation's last message preview.
     */
    public void convertToReadable(ConversationItem conversationItem) {
        if(conversationItem !=null){
            String inputStr = conversationItem.getLastMessage();
            int shift = 0;
            Pattern pattern = Pattern.compile("\u2037(.*?)\u2034");
            Matcher matcher = pattern.matcher(inputStr);
            List<UserLink> userLinks = new ArrayList<>();
            while (matcher.find()) {
                String linkText = matcher.group(1);
                String allTags[] = linkText.split("\u2063");
                UserLink userLink = new UserLink(allTags, matcher.start(), matcher.end());
                userLinks.add(userLink);
            }

            conversationItem.setUserLinks(userLinks);

            StringBuffer sb = new StringBuffer(inputStr);
            for (UserLink userLink : userLinks) {
                String nickName = userLink.getNickname();
                sb.replace(userLink.getStartIndex() + shift, userLink.getEndIndex() + shift, nickName);
                shift = shift - (userLink.getEndIndex() - userLink.getStartIndex() - nickName.length());
            }

            conversationItem.setLastMessage(sb.toString());
        }
    }

    /**
     * Same link conversion for a group's last message; an empty message is left alone.
     */
    public void convertToReadable(GroupItem groupItem) {
        if(groupItem!=null && !TextUtils.isEmpty(groupItem.getLastMessage())){
            String inputStr = groupItem.getLastMessage();

            int shift = 0;

            Pattern pattern = Pattern.compile("\u2037(.*?)\u2034");
            Matcher matcher = pattern.matcher(inputStr);
            List<UserLink> userLinks = new ArrayList<>();
            while (matcher.find()) {
                String linkText = matcher.group(1);
                String allTags[] = linkText.split("\u2063");
                UserLink userLink = new UserLink(allTags, matcher.start(), matcher.end());
                userLinks.add(userLink);
            }

                groupItem.setUserLinks(userLinks);

                StringBuffer sb = new StringBuffer(inputStr);

                for (UserLink userLink : userLinks) {
                    String nickName = userLink.getNickname();
                    sb.replace(userLink.getStartIndex() + shift, userLink.getEndIndex() + shift, nickName);
                    shift = shift - (userLink.getEndIndex() - userLink.getStartIndex() - nickName.length());
                }

                groupItem.setLastMessage(sb.toString());
        }
    }

    /**
     * Same link conversion for notification content; empty content is left alone.
     */
    public void convertToReadable(NotificationItem notificationItem) {
        if(notificationItem!=null && !TextUtils.isEmpty(notificationItem.getContent())){
            String inputStr = notificationItem.getContent();

            int shift = 0;
            Pattern pattern = Pattern.compile("\u2037(.*?)\u2034");
            Matcher matcher = pattern.matcher(inputStr);
            List<UserLink> userLinks = new ArrayList<>();
            while (matcher.find()) {
                String linkText = matcher.group(1);
                String allTags[] = linkText.split("\u2063");
                UserLink userLink = new UserLink(allTags, matcher.start(), matcher.end());
                userLinks.add(userLink);
            }
            notificationItem.setUserLinks(userLinks);

            StringBuffer sb = new StringBuffer(inputStr);

            for (UserLink userLink : userLinks) {
                String nickName = userLink.getNickname();
                sb.replace(userLink.getStartIndex() + shift, userLink.getEndIndex() + shift, nickName);
                shift = shift - (userLink.getEndIndex() - userLink.getStartIndex() - nickName.length());
            }

            notificationItem.setContent(sb.toString());
        }
    }

    /**
     * Returns a readable copy of a raw string without building UserLinks on any object; null input
     * or any exception during the conversion gives an empty string.
     */
    public String convertToReadable(String str) {
        if(str!=null){
            try {

                Pattern pattern = Pattern.compile("\u2037(.*?)\u2034");
                Matcher matcher = pattern.matcher(str);
                List<UserLink> userLinks = new ArrayList<>();
                while (matcher.find()) {
                    String linkText = matcher.group(1);
                    String allTags[] = linkText.split("\u2063");
                    UserLink userLink = new UserLink(allTags, matcher.start(), matcher.end());
                    userLinks.add(userLink);
                }
                StringBuffer sb = new StringBuffer(str);

                int shift = 0;
                for (UserLink userLink : userLinks) {
                    String nickName = userLink.getNickname();
                    sb.replace(userLink.getStartIndex() + shift, userLink.getEndIndex() + shift, nickName);
                    shift = shift - (userLink.getEndIndex() - userLink.getStartIndex() - nickName.length());
                }

                return sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
        return "";
    }

    // Autoplay setting: 0 = always allowed, 1 = only on Wi-Fi, anything else = never
    public boolean canPlayVideo() {
        // The setting defaults to 0, and both allowed cases also need the separate
        // posts_autoplay_video switch to be on.
        switch (mPreferenceManager.getInt("posts_settings_autoplay_video", 0)){
            case 0:
                return mPreferenceManager.getBoolean("posts_autoplay_video",true);
            case 1:
                // Wi-Fi is checked on each call, so autoplay stops as soon as the device leaves
                // Wi-Fi.
                return mPreferenceManager.getBoolean("posts_autoplay_video",true) && isOnlineWifi();
            default:
                return false;
        }
    }

    /** Check if this device has a camera */
    public boolean checkCameraHardware(Context context) {
        // FEATURE_CAMERA_ANY counts a front, back or external camera, and uses the given context
        // rather than the shared one.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the battery charge as a percentage, for example level 45 out of scale 100 gives
     * 45.0.
     */
    public float getBatteryLevel() {
        // Registering a null receiver only returns the last sticky battery broadcast, so nothing
        // stays registered.
        Intent batteryIntent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // When either extra is missing the level is reported as a neutral 50%.
        if (level == -1 || scale == -1) {
            return 50.0f;
        }

        return ((float) level / (float) scale) * 100.0f;
    }

    /**
     * org.json's optString turns a JSON null into the text "null"; isNull is true for both a
     * missing key and a JSON null, so both give a real null here.
     */
    private String optString(JSONObject json, String key) {
        if (json.isNull(key))
            return null;
        else
            return json.optString(key);
    }

    /**
     * Fetches the current FCM token asynchronously and sends it with the device id; a failed fetch
     * is only logged.
     */
    public void generateAndSendFCMToken() {
        FirebaseMessaging.getInstance().getToken() .addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                    return;
                }
                // Get new FCM registration token
                String token = task.getResult();
                Log.i(TAG,"FCM ID = "+token);
                // getDeviceId may start the advertising id lookup, which saves its result later,
                // so the id sent here can be the one saved by an earlier run.
                mDataManager.requestUpdateGCMKey(token,getDeviceId());
            }
        });
    }

    /**
     * Sends a token received elsewhere, paired with the same device id used by
     * generateAndSendFCMToken.
     */
    public void requestUpdateGCMKey(String newKey) {
        mDataManager.requestUpdateGCMKey(newKey,getDeviceId());
    }

    /**
     * Each byte is written as two hex digits, so the result is the standard 32-character MD5. The
     * bytes use the platform default charset.
     */
    public String convertMD5(String text){
        // When MD5 is unavailable, the stack trace is printed and an empty string returned.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(text.getBytes());
            byte[] digest = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<digest.length; i++)
                hexString.append(String.format("%02x", 0xFF & digest[i]));
            return hexString.toString();
        } catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns the Base64 SHA hash of the app's signing certificate; with several signatures only
     * the last is returned, and on any failure the result is null.
     */
    public String getKeyHash(Activity activity) {
        String keyResult = null;
        // Print out the key hash of each signing certificate
        try {
            // The package name is fixed, so the hash is that package's signature, not that of the
            // activity's own package.
            PackageInfo info = activity.getPackageManager().getPackageInfo("com.fentenex.csa", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // A new digest is created for each signature so one hash does not mix into the
                // next.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT adds a trailing newline, so callers comparing the result may need
                // to trim it.
                keyResult = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.d("KeyHash:", keyResult);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keyResult;
    }

    /**
     * Picks one of four placeholder images by position, so neighbouring items differ; for example
     * position 6 gives 6 % 4 = 2 and the third image. Negative positions give a negative remainder
     * and fall to the first image.
     */
    public static int generateMissingPic(int position) {
        int ret = 0;
        switch (position % 4) {
            case 1:
                ret = R.drawable.bg_default_missing_img_2;
                break;
            case 2:
                ret = R.drawable.bg_default_missing_img_3;
                break;
            case 3:
                ret = R.drawable.bg_default_missing_img_4;
                break;
            default:
                ret = R.drawable.bg_default_missing_img_1;
                break;
        }
        return ret;
    }

    /**
     * Same four-way rotation as generateMissingPic, but over the hashtag placeholders.
     */
    public static int generateHashtagPic(int position) {
        int ret = 0;
        switch (position % 4) {
            case 1:
                ret = R.drawable.bg_default_missing_hashtag_2;
                break;
            case 2:
                ret = R.drawable.bg_default_missing_hashtag_3;
                break;
            case 3:
                ret = R.drawable.bg_default_missing_hashtag_4;
                break;
            default:
                ret = R.drawable.bg_default_missing_hashtag_1;
                break;
        }
        return ret;
    }

    //Replace the URL spans of the text with spans drawn without an underline
    public void stripUnderlines(TextView textView) {
        // Any failure, such as text that is not Spannable, is caught and printed, and the view is
        // left as it was.
        try {
            if (textView != null && !TextUtils.isEmpty(textView.getText())) {
                // The cast needs the TextView to hold Spannable text; plain String text throws and
                // ends in the catch.
                Spannable spanStr = ((Spannable) textView.getText());

                URLSpan[] spans = spanStr.getSpans(0, spanStr.length(), URLSpan.class);
                for (URLSpan span : spans) {
                    // Start and end are limited to the text's length; for a span the text no
                    // longer holds, getSpanStart returns -1 and the start falls back to 0.
                    int start = spanStr.getSpanStart(span) >= 0 && spanStr.getSpanStart(span) <= spanStr.length() ? spanStr.getSpanStart(span) : 0;
                    int end = spanStr.getSpanEnd(span) >= 0 && spanStr.getSpanEnd(span) <= spanStr.length() ? spanStr.getSpanEnd(span) : spanStr.length();
                    spanStr.removeSpan(span);
                    // The new span keeps the same URL and range, so clicks behave as before and
                    // only the underline changes.
                    spanStr.setSpan(new URLSpanNoUnderline(span.getURL()), start, end, 0);
                }
                // Setting the text again makes the view redraw with the replaced spans.
                textView.setText(spanStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
