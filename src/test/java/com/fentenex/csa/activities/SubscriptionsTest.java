package com.fentenex.csa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.fentenex.csa.AccountSteps;
import com.fentenex.csa.AppTest;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apiserver.StoreAccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subscriptions, ads and the shop: the ads-free offer of the subscriptions screen, an interstitial that never
 * loads, the shop and legal pages. The device's store answers unpaid; one test makes
 * it paid by its own code. The server grants an entitlement only for purchases it verified, which the stand-in
 * never does.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {

    @Before
    public void setUp() {
        AppTest.start();
        AccountSteps.member("+15550007777", "buyer");
    }

    /** The app's start (the handshake hands over the plans), then the subscriptions screen with its offer. */
    private static ProfileSettingsSubscriptionsActivity offer(BillingClient store) {
        MainActivity main = AppTest.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        GeneralManager manager = GeneralManager.getInstance(main);
        AppTest.waitFor("the plans", () -> manager.getSubscriptions() != null);
        if (store != null) manager.setBillingClient(store);
        ProfileSettingsSubscriptionsActivity screen = AppTest.launch(ProfileSettingsSubscriptionsActivity.class, new Intent());
        // The screen's own request for the plans makes the store price them; a tap before that finds no price.
        if (store != null) AppTest.waitFor("the store's prices", () -> !manager.getSkuDetailsList().isEmpty());
        assertTrue(AccountSteps.dialogTexts().contains(screen.getString(R.string.adsfree_dialog_title)));
        assertTrue(AccountSteps.dialogTexts().contains("No ads"));
        return screen;
    }

    private static void pickPlan() {
        RecyclerView plans = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_subscribe_list);
        View plan = plans.findViewById(R.id.item_subscription_popup_button);
        plan.performClick();
        AccountSteps.pass(0);
    }

    @Test
    public void unpaidStoreGrantsNothing() {
        offer(null);
        pickPlan();
        assertEquals("Couldn't Connect to Play Store", ShadowToast.getTextOfLatestToast());
        assertFalse(GeneralManager.IS_ADSFREE);
        assertFalse(AccountSteps.prefs().getBoolean("is_adsfree", true));
    }

    @Test
    public void planPricedAboveTwoThousandUnitsIsOffered() {
        Map<String, Object> plan = new HashMap<>();
        plan.put("sku", "noads_yearly");
        plan.put("title", "A year without ads");
        plan.put("price", "\u20b92,999.00");
        plan.put("price_currency", "INR");
        plan.put("price_amount_micros", 2_999_000_000L);
        plan.put("subscription_type", "NoAds");
        plan.put("popup_order", 2);
        StoreAccess.addProduct(AppTest.server(), plan);
        offer(null);
        assertTrue(AccountSteps.dialogTexts().contains("A year without ads"));
    }

    @Test
    public void paidPurchaseIsReportedButTheServerDecides() throws ReflectiveOperationException {
        PaidStore store = new PaidStore("noads_monthly");
        ProfileSettingsSubscriptionsActivity screen = offer(store);
        java.lang.reflect.Field listener = GeneralManager.class.getDeclaredField("purchasesUpdatedListener");
        listener.setAccessible(true);
        PurchasesUpdatedListener app = (PurchasesUpdatedListener) listener.get(GeneralManager.getInstance(screen));
        // The server's answer can arrive while the click settles, so the purchase's own effect is read as it happens.
        boolean[] adsOffAtOnce = {false};
        store.mListener = (result, purchases) -> {
            app.onPurchasesUpdated(result, purchases);
            adsOffAtOnce[0] = GeneralManager.IS_ADSFREE;
        };

        pickPlan();
        assertTrue("ads off at once", adsOffAtOnce[0]);
        assertTrue(AppTest.visibleTexts(screen.getWindow().getDecorView()).contains(screen.getString(R.string.shutter_purchase_success_title)));
        assertTrue(store.mAcknowledged);
        // The purchase goes to the server, which answers with the entitlements it verified: none here.
        AppTest.waitFor("the server's entitlements", () -> !GeneralManager.IS_ADSFREE);
        assertFalse(AccountSteps.prefs().getBoolean("is_adsfree", true));
    }

    @Test
    public void interstitialThatNeverLoadsDoesNotHoldTheStoriesBack() {
        // The server's switches turn the story interstitial on; no ad ever loads here.
        AccountSteps.prefs().setBoolean("interstitial_enabled", true);
        AccountSteps.prefs().setBoolean("interstitial_story_enabled", true);
        StoryViewActivity stories = AppTest.launch(StoryViewActivity.class,
                new Intent().putExtra("isUserStories", true).putExtra("isOnlyRecent", true));
        assertNotNull(((ViewPager2) stories.findViewById(R.id.pictures_view_pager)).getAdapter());
    }

    @Test
    public void shopAndLegalPagesComeFromTheServer() {
        String base = AppTest.server().baseUrl();
        ShopActivity shop = AppTest.launch(ShopActivity.class, new Intent().putExtra("type", 1));
        assertEquals(base + "/assets/static/shop.html", shadowOf((WebView) shop.findViewById(R.id.shop_webview)).getLastLoadedUrl());
        ShopActivity terms = AppTest.launch(ShopActivity.class, new Intent().putExtra("type", 3));
        assertEquals(base + "/assets/static/terms.html", shadowOf((WebView) terms.findViewById(R.id.shop_webview)).getLastLoadedUrl());
    }

    /** The Play Store as this test makes it: ready, with a price for every plan, and every purchase paid. */
    private static final class PaidStore extends BillingClient {
        private static final BillingResult OK = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
        private final String mSku;
        PurchasesUpdatedListener mListener;
        boolean mAcknowledged;

        PaidStore(String sku) {
            mSku = sku;
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public int getConnectionState() {
            return ConnectionState.CONNECTED;
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            List<SkuDetails> details = new ArrayList<>();
            try {
                for (String sku : params.getSkusList())
                    details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", "subs").put("price", "R1.00")
                            .put("price_amount_micros", 1000000).put("price_currency_code", "ZAR").put("title", sku).toString()));
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
            listener.onSkuDetailsResponse(OK, details);
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            try {
                Purchase paid = new Purchase(new JSONObject().put("orderId", "GPA.0001").put("packageName", activity.getPackageName())
                        .put("productId", mSku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("purchaseToken", "token-" + mSku).put("acknowledged", false).toString(), "signature");
                mListener.onPurchasesUpdated(OK, Collections.singletonList(paid));
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
            return OK;
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            mAcknowledged = true;
            listener.onAcknowledgePurchaseResponse(OK);
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String type) {
            return new Purchase.PurchasesResult(OK, new ArrayList<>());
        }

        @Override
        public BillingResult isFeatureSupported(String feature) {
            return OK;
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        }

        @Override
        public void endConnection() {
        }

        @Override
        public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener listener) {
        }

        @Override
        public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener listener) {
        }

        @Override
        public void queryPurchasesAsync(String type, PurchasesResponseListener listener) {
        }

        @Override
        public void startConnection(BillingClientStateListener listener) {
            listener.onBillingSetupFinished(OK);
        }
    }
}
