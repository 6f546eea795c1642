/*
 * Connects to Play Billing, fetches details for two subscription SKUs, launches purchases and
 * stores a signature-checked subscription expiry in shared preferences. The constructor starts the
 * first connection. querySkuDetails fills the skuDetails map that launchPurchaseFlow and getPrice
 * read, and if called before setup it sets skuQueryPending so onBillingSetupFinished runs it after
 * a successful setup. Purchases arrive through onPurchasesUpdated or through direct handlePurchase
 * calls; they are acknowledged if needed, then recordPurchase verifies the signature and writes a
 * later expiry. isProActive compares the stored expiry with the current time, and both a stored
 * update and fresh SKU details send the same local broadcast.
 */
package app.core;

import org.json.JSONException;
import org.json.JSONObject;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.bravofen.beatstation.TAudioInterface;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import security.SignatureVerifier;

public class PurchaseManager implements BillingClientStateListener, PurchasesUpdatedListener {
    /**
     * Filled lazily by getInstance under the class lock, so after the first call later Context
     * arguments are ignored.
     */
    public static PurchaseManager instance = null;

    public BillingClient billingClient;
    /**
     * Set true only by a successful setup; nothing in this class sets it back to false.
     */
    public boolean connected;
    /**
     * True while a setup attempt is outstanding. The constructor sets it because it starts the
     * first attempt, and onBillingSetupFinished clears it.
     */
    public AtomicBoolean connectionIdle;
    /**
     * Checked by querySkuDetails to skip overlapping queries, and cleared when a response arrives.
     */
    public AtomicBoolean skuQueryInProgress;
    /**
     * Marks a SKU query requested before setup succeeded; onBillingSetupFinished clears it and
     * runs the query.
     */
    public boolean skuQueryPending;
    /**
     * Held weakly so the manager does not keep the Context alive; the preference steps skip their
     * work when get() returns null.
     */
    public WeakReference<Context> context;
    /**
     * Keyed by SKU id and filled only by query responses, so an unqueried SKU makes
     * launchPurchaseFlow return false and getPrice return null.
     */
    public HashMap<String,SkuDetails> skuDetails;


    public PurchaseManager(final Context context) {
        if(context == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        // The manager itself receives purchase results through onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
        connected = false;
        // Starts true because the connection begun below is the outstanding attempt.
        connectionIdle = new AtomicBoolean(true);
        skuQueryInProgress = new AtomicBoolean(false);
        this.context = new WeakReference<>(context);
        skuDetails = new HashMap<>();
        skuQueryPending = false;
        // The result arrives later in onBillingSetupFinished; until then querySkuDetails defers
        // itself.
        billingClient.startConnection(this);
    }

    /**
     * The lock stops concurrent first calls from building two managers.
     */
    public static PurchaseManager getInstance(Context context){
        synchronized(PurchaseManager.class){
            if(instance == null){
                instance = new PurchaseManager(context);
            }
        }

        return instance;
    }

    /**
     * Returns true only when the SKU's details are cached and the flow launched with code 0; the
     * purchase outcome itself arrives later in onPurchasesUpdated.
     */
    public boolean launchPurchaseFlow(Activity activity, String skuId){
        if(skuDetails.containsKey(skuId)){
            SkuDetails skuDetail = skuDetails.get(skuId);
            ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();
            skuDetailsList.add(skuDetail);
            BillingResult result = launchPurchaseFlow(activity,skuDetailsList);
            return result.getResponseCode() == 0;
        }else{
            return false;
        }
    }

    /**
     * Returns the price string from cached details, or null until a query has stored this SKU.
     */
    public String getPrice(String skuId){
        if(skuDetails.containsKey(skuId)) {
            return skuDetails.get(skuId).getPrice();
        }else{
            return null;
        }
    }

    /**
     * Pending purchases are ignored until they complete. A missing purchaseState counts as
     * purchased and a missing acknowledged flag as true. The purchase is recorded only after
     * acknowledgement returns code 0, so a failed acknowledgement records nothing.
     */
    public final void handlePurchase(final Purchase purchase) {
        // Purchase retrieved from BillingClient#queryPurchases or your PurchasesUpdatedListener.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PENDING) {
            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged()) {
                String purchaseToken = purchase.getPurchaseToken();
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken).build();
                AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        if(billingResult.getResponseCode() == 0) {
                            recordPurchase(purchase);
                        }
                    }
                } ;
                // Every failure reports through the same listener, whose non-zero code skips
                // recording.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
            } else {
                // Purchases that are already acknowledged, such as those handed over by
                // PurchaseUpdateListener, are recorded straight away.
                recordPurchase(purchase);
            }
        }

    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // On any non-zero code connected stays false and a deferred query stays pending until a
        // later setup succeeds.
        if(billingResult.getResponseCode() == 0) {
            connected = true;
            // Result of the subscriptions support check; it is not used further.
            BillingResult subscriptionsResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
            if(skuQueryPending){
                skuQueryPending = false;
                querySkuDetails();
            }
        }
        // Cleared on success and failure alike, so connectIfNeeded can start a new attempt after a
        // failed setup.
        connectionIdle.set(false);
    }

    /**
     * The connected flag is left as it is; a later query on a lost connection reports its error to
     * its own listener.
     */
    @Override
    public void onBillingServiceDisconnected() {
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Non-zero results and a null list are ignored; each delivered purchase goes through
        // acknowledgement and recording.
        if (billingResult.getResponseCode() == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    }

    /**
     * Writes an expiry only when the signature over the original JSON verifies against the key
     * from TAudioInterface.getkk; an IOException counts as not verified.
     */
    public final void recordPurchase(Purchase purchase){
        boolean valid;
        String base64EncodedPublicKey = TAudioInterface.getkk();
        String signedData = purchase.getOriginalJson();
        String signature = purchase.getSignature();
        try {
            valid = SignatureVerifier.verify(base64EncodedPublicKey, signedData, signature);
        } catch (IOException e) {
            valid = false;
        }
        if(valid) {
            boolean update = false;
            if (context.get() != null) {
                SharedPreferences sp = context.get().getSharedPreferences("ttt", 0);
                // With a stored value the new expiry must be later than it, so a purchase whose
                // period ends before the stored one changes nothing.
                if(sp.contains("t")) {
                    String old = sp.getString("t","");
                    long oldL = 0L;
                    // An empty stored string leaves the comparison value at 0.
                    if (!TextUtils.isEmpty(old)) {
                        oldL = TAudioInterface.gettt(Base64.decode(old, Base64.DEFAULT));
                    }
                    // Only the first SKU of the purchase decides the period.
                    long expiry = computeExpiryMillis((String) purchase.getSkus().get(0), purchase.getPurchaseTime());
                    if(expiry > oldL) {
                        SharedPreferences.Editor edit = sp.edit();
                        // The expiry is stored as Base64 text of the bytes getbb returns, and is
                        // read back by decoding and passing the bytes to gettt.
                        edit.putString("t", Base64.encodeToString(TAudioInterface.getbb(expiry), Base64.DEFAULT));
                        // k records the SKU behind the stored expiry.
                        edit.putString("k",(String) purchase.getSkus().get(0));
                        edit.apply();
                        update = true;
                    }
                } else{
                    long expiry = computeExpiryMillis((String) purchase.getSkus().get(0), purchase.getPurchaseTime());
                    // With nothing stored, a purchase whose period has already ended is not
                    // written.
                    if(expiry > System.currentTimeMillis()) {
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putString("t", Base64.encodeToString(TAudioInterface.getbb(expiry), Base64.DEFAULT));
                        edit.putString("k",(String) purchase.getSkus().get(0));
                        edit.apply();
                        update = true;
                    }
                }
                // The broadcast goes out only when a value was written.
                if(update){
                    LocalBroadcastManager l = LocalBroadcastManager.getInstance(context.get());
                    Intent i = new Intent("com.bravofen.beatstation.purchase.update");
                    l.sendBroadcast(i);
                }
            }
        }
    }

    /**
     * Adds one calendar month or year in the default time zone; Calendar clamps the day, so a
     * purchase on day 31 ends on the last day of a shorter month. Any other SKU adds nothing, so
     * its expiry equals the purchase time.
     */
    public final long computeExpiryMillis(String sku,long purchaseTimeMillis){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(purchaseTimeMillis);
        if(sku.equals("beat_station_pro_monthly")) {
            calendar.add(Calendar.MONTH,1);
        } else if(sku.equals("beat_station_pro_yearly")) {
            calendar.add(Calendar.YEAR, 1);
        }
        return calendar.getTimeInMillis();
    }

    public void querySkuDetails(){
        if(!connectIfNeeded()) {
            // onBillingSetupFinished runs the query once setup succeeds.
            skuQueryPending = true;
            return;
        }
        // Skips the request while an earlier query awaits its response.
        if(skuQueryInProgress.get()){
            return;
        }
        ArrayList<String> skuIds = new ArrayList<>();
        skuIds.add("beat_station_pro_monthly");
        skuIds.add("beat_station_pro_yearly");
        List<String> skuIdList = new ArrayList<>(skuIds);
        final SkuDetailsResponseListener detailsListener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // Cleared before the result is checked, so a failed query does not block later
                // ones.
                skuQueryInProgress.set(false);
                if(billingResult.getResponseCode() == 0 && skuDetailsList != null){
                    for(SkuDetails skuDetail: skuDetailsList){
                        // Entries replace older details for the same SKU id.
                        skuDetails.put(skuDetail.getSku(),skuDetail);
                    }
                    // Sent only on success, using the same action as purchase updates so one
                    // receiver can refresh both prices and status.
                    LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context.get());
                    Intent i = new Intent("com.bravofen.beatstation.purchase.update");
                    bm.sendBroadcast(i);
                }
            }
        };
        // Type "subs" queries both ids as subscriptions.
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuIdList).setType("subs").build();
        // A query that cannot start still calls the listener, with its error result and a null list.
        billingClient.querySkuDetailsAsync(params, detailsListener);
    }

    /**
     * Reads only the stored expiry, with no billing call; false when the Context is gone, nothing
     * is stored, the value is empty, or the expiry is not after now.
     */
    public boolean isProActive(){
        boolean res = false;
        if (context.get() != null) {
            SharedPreferences sp = context.get().getSharedPreferences("ttt", 0);
            if (sp.contains("t")) {
                String oldT = sp.getString("t", "");
                if (!TextUtils.isEmpty(oldT)
                        && TAudioInterface.gettt(Base64.decode(oldT, Base64.DEFAULT)) > System.currentTimeMillis())
                res = true;
            }
        }
        return res;
    }

    /**
     * Starts a connection only when disconnected and no attempt is outstanding. It returns the
     * current flag, so a call made before setup succeeds returns false and the caller defers its
     * work.
     */
    public boolean connectIfNeeded(){
        if(!connected && !connectionIdle.get()) {
            connectionIdle.set(true);
            billingClient.startConnection(this);
        }

        return connected;
    }


    private BillingResult launchPurchaseFlow(final Activity activity, ArrayList<SkuDetails> skuDetailsList) {
        // The first SKU is the one bought; the callers pass exactly one.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetailsList.get(0))
                .build();
        // The returned result only tells whether the flow launched.
        return billingClient.launchBillingFlow(activity, billingFlowParams);
    }


}
