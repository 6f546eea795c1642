/*
 * Tests the subscription flow against a hand-made BillingClient and the app's own preference
 * store. Store records each acknowledge and query call as a string, answers acknowledgements with
 * OK at once, and keeps the purchases listener so a test can answer later. Helpers build purchase
 * JSON, plant an encoded expiry under "t" and the sku under "k" in the "ttt" preferences, and
 * count update broadcasts. The tests cover the subscribe screen, the expiry arithmetic and pro
 * check, which purchases are acknowledged or recorded, and requerying on resume.
 */
package com.bravofen.beatstation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.util.Base64;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;

import app.core.*;

import com.android.billingclient.api.*;

import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class BillingTest extends AppTestBase {
    /**
     * UPD is the local broadcast action that refreshes the subscription screens. Tests send it or
     * count it.
     */
    static final String M = "beat_station_pro_monthly", Y = "beat_station_pro_yearly", UPD = "com.bravofen.beatstation.purchase.update";
    static final long DAY = 86400000L;

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences ttt() {
        return app().getSharedPreferences("ttt", 0);
    }

    /** Stores an expiry as the app does: "t" = Base64 of getbb(expiry), "k" = sku. */
    static void storeExpiry(long expiry, String sku) {
        // commit() writes synchronously, so the very next pro check already sees the new expiry.
        ttt().edit().putString("t", Base64.encodeToString(TAudioInterface.getbb(expiry), Base64.DEFAULT)).putString("k", sku).commit();
    }

    /**
     * The token is "tok-" plus the sku, so each acknowledgement in Store.calls shows which sku it
     * was for. purchaseTime is the current time.
     */
    static String json(String sku, int state, boolean acked) {
        return "{\"productId\":\"" + sku + "\",\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseState\":" + state
                + ",\"purchaseToken\":\"tok-" + sku + "\",\"acknowledged\":" + acked + "}";
    }

    static Purchase purchase(String sku, int state, boolean acked) throws Exception {
        // Every purchase carries the same fixed Base64 signature, which the tests expect to fail
        // verification against the app's key.
        return new Purchase(json(sku, state, acked), "c2lnbmF0dXJl");
    }

    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /** Play Store double: acknowledges with OK, records calls, keeps query listeners unanswered. */
    static class Store extends BillingClient {
        List<String> calls = new ArrayList<>();
        PurchasesResponseListener purchases;

        public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) {
            calls.add("ack " + p.getPurchaseToken());
            // Answering synchronously lets a test check the outcome as soon as the call returns.
            l.onAcknowledgePurchaseResponse(result(0));
        }

        public void queryPurchasesAsync(String type, PurchasesResponseListener l) {
            calls.add("purchases " + type);
            // The listener is kept unanswered so a test can reply through it later, as the resume
            // test does.
            purchases = l;
        }

        public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener l) {
            calls.add("history " + type);
        }

        /**
         * 2 is the billing library's CONNECTED state.
         */
        public int getConnectionState() { return 2; }
        public BillingResult isFeatureSupported(String f) { return result(0); }
        public BillingResult launchBillingFlow(Activity a, BillingFlowParams p) { return result(0); }
        public Purchase.PurchasesResult queryPurchases(String t) { return null; }
        public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) {}
        public void endConnection() {}
        public void launchPriceChangeConfirmationFlow(Activity a, PriceChangeFlowParams p, PriceChangeConfirmationListener l) {}
        public void querySkuDetailsAsync(SkuDetailsParams p, SkuDetailsResponseListener l) {}
        public void startConnection(BillingClientStateListener l) {}
        public boolean isReady() { return true; }
    }

    static Store connectStore() {
        Store store = new Store();
        // Swaps the double into the shared manager and sets connected by hand.
        PurchaseManager pm = PurchaseManager.getInstance(app());
        pm.billingClient = store;
        pm.connected = true;
        return store;
    }

    static int[] countBroadcasts() {
        int[] n = {0};
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                n[0]++;
            }
        }, new IntentFilter(UPD));
        return n;
    }

    @Test
    public void proPanelWithoutStoreHintsGooglePlayThenFollowsPurchaseAndCloses() throws Exception {
        MainActivity main = Start.launch();
        main.findViewById(R.id.setup_btn).performClick();
        waitFor(() -> main.findViewById(R.id.get_pro_panel) != null);
        main.findViewById(R.id.get_pro_panel).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("subscribe") != null);
        SubscribeFragment sub = (SubscribeFragment) main.getSupportFragmentManager().findFragmentByTag("subscribe");
        // A fresh install has no stored sku, so the manage button is hidden.
        assertEquals(View.GONE, sub.manageButton.getVisibility());
        assertEquals(main.getString(R.string.protext), sub.proText.getText().toString());
        sub.yearButton.performClick();
        assertEquals(main.getString(R.string.googleplayHint), ShadowToast.getTextOfLatestToast());

        long expiry = System.currentTimeMillis() + 30 * DAY;
        storeExpiry(expiry, Y);
        // Planting an expiry and sending UPD acts as a finished purchase. The screen must then
        // show the expiry and hide the month button, and the settings screen must read subscribed.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(UPD));
        assertTrue(waitFor(() -> sub.expireText.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, sub.monthButton.getVisibility());
        SettingsFragment settings = (SettingsFragment) main.getSupportFragmentManager().findFragmentByTag("config");
        assertEquals(main.getString(R.string.subscribed), settings.subscriptionText.getText().toString());

        sub.getView().findViewById(R.id.close_btn).performClick();
        assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("subscribe") == null));
    }

    @Test
    public void storedExpiryShowsDateAndManageOpensStoredSku() throws Exception {
        long expiry = System.currentTimeMillis() + 10 * DAY;
        storeExpiry(expiry, Y);
        MainActivity main = Start.launch();
        main.pushFragment(new SubscribeFragment(), "subscribe");
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("subscribe") != null);
        SubscribeFragment sub = (SubscribeFragment) main.getSupportFragmentManager().findFragmentByTag("subscribe");
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(expiry)), sub.expireText.getText().toString());
        assertEquals(View.VISIBLE, sub.manageButton.getVisibility());
        assertEquals(View.GONE, sub.yearButton.getVisibility());
        sub.manageButton.performClick();
        // The manage link must open the store's subscription page for the stored sku, here the
        // yearly one, and for this package.
        assertEquals("https://play.google.com/store/account/subscriptions?sku=" + Y + "&package=com.bravofen.beatstation",
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void unverifiablePurchaseIsAcknowledgedButRecordsNothing() throws Exception {
        Store store = connectStore();
        int[] broadcasts = countBroadcasts();
        // The unacknowledged monthly purchase is acknowledged even though its signature fails,
        // while the already acknowledged yearly one is left alone. Neither is recorded, so no
        // expiry is stored, pro stays off and no update broadcast goes out.
        PurchaseManager.getInstance(app()).onPurchasesUpdated(result(0), Arrays.asList(purchase(M, 0, false), purchase(Y, 0, true)));
        assertEquals(Arrays.asList("ack tok-" + M), store.calls);
        assertFalse(ttt().contains("t"));
        assertFalse(PurchaseManager.getInstance(app()).isProActive());
        assertEquals(0, broadcasts[0]);
    }

    @Test
    public void pendingAndForeignPurchasesAreSkippedAndRequeryResetsExpiry() throws Exception {
        Store store = connectStore();
        PurchaseManager pm = PurchaseManager.getInstance(app());
        // State 4 is pending and is neither acknowledged nor recorded. Response code 6, an error,
        // drops the whole list.
        pm.onPurchasesUpdated(result(0), Arrays.asList(purchase(M, 4, false)));
        pm.onPurchasesUpdated(result(6), Arrays.asList(purchase(Y, 0, false)));
        assertEquals(Collections.emptyList(), store.calls);

        storeExpiry(System.currentTimeMillis() + DAY, M);
        // A failed requery leaves the stored expiry in place, so pro is still active.
        new PurchaseUpdateListener(pm).onQueryPurchasesResponse(result(6), new ArrayList<>());
        assertTrue(pm.isProActive());
        // A successful requery clears the stored expiry. The foreign sku is ignored, and the
        // monthly purchase is acknowledged but, being unverifiable, not recorded, so pro turns
        // off.
        new PurchaseUpdateListener(pm).onQueryPurchasesResponse(result(0), Arrays.asList(purchase("other", 0, false), purchase(M, 0, false)));
        assertFalse(pm.isProActive());
        // History passes only the yearly record on. It is acknowledged, but as it fails
        // verification, pro stays off.
        new PurchaseHistoryListener(pm).onPurchaseHistoryResponse(result(0),
                Arrays.asList(new PurchaseHistoryRecord(json("other", 0, false), "s"), new PurchaseHistoryRecord(json(Y, 0, false), "s")));
        assertEquals(Arrays.asList("ack tok-" + M, "ack tok-" + Y), store.calls);
        assertFalse(pm.isProActive());
    }

    @Test
    public void expiryRules() {
        PurchaseManager pm = PurchaseManager.getInstance(app());
        Calendar c = Calendar.getInstance();
        // Starting on the last day of a 31-day month, the monthly expiry must clamp to the 28th of
        // the shorter next month, while the yearly one keeps day 31 a year later. An unknown sku
        // returns the start time unchanged.
        c.set(2023, Calendar.JANUARY, 31, 12, 0, 0);
        long t = c.getTimeInMillis();
        c.setTimeInMillis(pm.computeExpiryMillis(M, t));
        assertEquals(Calendar.FEBRUARY, c.get(Calendar.MONTH));
        assertEquals(28, c.get(Calendar.DAY_OF_MONTH));
        c.setTimeInMillis(pm.computeExpiryMillis(Y, t));
        assertEquals(2024, c.get(Calendar.YEAR));
        assertEquals(31, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(t, pm.computeExpiryMillis("other", t));

        assertFalse(pm.isProActive());
        // An expiry one second in the past is inactive, and one a minute ahead is active.
        storeExpiry(System.currentTimeMillis() - 1000, M);
        assertFalse(pm.isProActive());
        storeExpiry(System.currentTimeMillis() + 60000, M);
        assertTrue(pm.isProActive());
        // An empty "t" must count as inactive rather than throw.
        ttt().edit().putString("t", "").commit();
        assertFalse(pm.isProActive());
    }

    @Test
    public void resumeRequeriesSubscriptionsAndHistoryOnlyWhenNotPro() throws Exception {
        Store store = connectStore();
        storeExpiry(System.currentTimeMillis() + DAY, M);
        MainActivity main = Start.launch();
        // Launching while pro queries active subscriptions only, and makes no history query.
        assertEquals(Arrays.asList("purchases subs"), store.calls);
        // An empty answer means no active subscription, so the app is no longer pro when it
        // resumes.
        store.purchases.onQueryPurchasesResponse(result(0), new ArrayList<>());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        // Resuming as non-pro queries subscriptions again and then the purchase history.
        assertEquals(Arrays.asList("purchases subs", "purchases subs", "history subs"), store.calls);
    }
}
