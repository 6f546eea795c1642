package app.core;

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

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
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

import m1.b0_2;
import m1.d0_2;

import security.SignatureVerifier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one billing connection, caches SkuDetails by SKU id, and keeps the subscription expiry in
 * preferences "ttt". Key "t" holds the encoded expiry and "k" the SKU. Changes are announced with
 * a local broadcast.
 */
public class PurchaseManager implements m1.c_2, m1.h_2 {
    public static PurchaseManager instance = null;

    public BillingClient billingClient;
    public boolean connected;
    /**
     * True while a setup attempt is outstanding. The constructor sets it because it starts the
     * first attempt, and h clears it.
     */
    public AtomicBoolean connectionIdle;
    public AtomicBoolean skuQueryInProgress;
    public boolean skuQueryPending;
    /**
     * A weak reference, so the manager does not keep the Context alive. Preference work is skipped
     * once it has been collected.
     */
    public WeakReference<Context> context;
    public HashMap<String,SkuDetails> skuDetails;


    public PurchaseManager(final Context context) {
        if(context == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        billingClient = new BillingClientImpl(null, true, context , this);
        connected = false;
        connectionIdle = new AtomicBoolean(true);
        skuQueryInProgress = new AtomicBoolean(false);
        this.context = new WeakReference<>(context);
        skuDetails = new HashMap<>();
        skuQueryPending = false;
        billingClient.a(this);
    }

    /**
     * Only the first call's context is used. Later calls return the existing instance and ignore
     * the argument.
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
     * This returns false until querySkuDetails has loaded this SKU. It returns true only for
     * launch code 0.
     */
    public boolean launchPurchaseFlow(Activity activity, String skuId){
        if(skuDetails.containsKey(skuId)){
            SkuDetails skuDetail = skuDetails.get(skuId);
            ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();
            skuDetailsList.add(skuDetail);
            m1.e_2 result = launchPurchaseFlow(activity,skuDetailsList);
            return result.a == 0;
        }else{
            return false;
        }
    }

    /**
     * This is null until the SKU's details are loaded.
     */
    public String getPrice(String skuId){
        if(skuDetails.containsKey(skuId)) {
            return skuDetails.get(skuId).b.optString("price");
        }else{
            return null;
        }
    }

    /**
     * Pending purchases (state 4) are ignored until they complete. A missing purchaseState counts
     * as 1 and a missing acknowledged flag as true. The purchase is recorded only after
     * acknowledgement returns code 0, so a failed acknowledgement records nothing.
     */
    public final void handlePurchase(final Purchase purchase) {
        // Purchase retrieved from BillingClient#queryPurchases or your PurchasesUpdatedListener.
        // A purchase state of 4 marks a pending purchase.
        if (purchase.c.optInt("purchaseState", 1) != 4) {
            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.c.optBoolean("acknowledged", true)) {
                JSONObject json = purchase.c;
                // "token" wins, and "purchaseToken" is the fallback.
                String purchaseToken = json.optString("token", json.optString("purchaseToken"));
                if (purchaseToken == null) {
                    throw new IllegalArgumentException("Purchase token must be set");
                }
                m1.a_2 acknowledgePurchaseParams = new m1.a_2();
                acknowledgePurchaseParams.a = purchaseToken;
                m1.b_2 listener = new m1.b_2() {
                    @Override
                    public void a(m1.e_2 billingResult) {
                        if(billingResult.a == 0) {
                            recordPurchase(purchase);
                        }
                    }
                } ;
                final BillingClientImpl client = (BillingClientImpl) billingClient;
                m1.e_2 result;
                if (!client.b()) {
                    result = m1.o_2.m;
                } else if (TextUtils.isEmpty(acknowledgePurchaseParams.a)) {
                    t2.a_2.f("BillingClient", "Please provide a valid purchase token.");
                    result = m1.o_2.j;
                } else if (!client.m) {
                    result = m1.o_2.b;
                } else {
                    // A non-null return means the request was queued, and the listener reports
                    // later with a 30 second limit. Otherwise the listener gets client.e() right
                    // away.
                    if (client.f(new m1.v_2(client, acknowledgePurchaseParams, listener), 30000L,
                            new m1.u_2(listener, 0), client.c()) != null) {
                        return;
                    }
                    result = client.e();
                }
                // Every failure path reports through the same listener, whose non-zero code skips
                // recording.
                listener.a(result);
            } else {
                recordPurchase(purchase);
            }
        }

    }

    @Override
    public void h(m1.e_2 billingResult) {
        if(billingResult.a == 0) {
            connected = true;
            final BillingClientImpl client = (BillingClientImpl) billingClient;
            // Result of the subscriptions support check; it is not used further.
            m1.e_2 subscriptionsResult;
            if (!client.b()) {
                subscriptionsResult = m1.o_2.m;
            } else if (client.h) {
                subscriptionsResult = m1.o_2.l;
            } else {
                subscriptionsResult = m1.o_2.h;
            }
            // A SKU query requested before the connection was ready is replayed here, only once
            // per connection.
            if(skuQueryPending){
                skuQueryPending = false;
                querySkuDetails();
            }
        }
        // This is cleared whatever the result, so connectIfNeeded may start a new attempt after a
        // failed setup.
        connectionIdle.set(false);
    }

    @Override
    public void i(m1.e_2 billingResult, List<Purchase> purchases) {
        // A null purchase list is ignored even on success.
        if (billingResult.a == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    }

    /**
     * Nothing is stored unless the signature checks out with the key from getkk. An IOException
     * counts as invalid. Only the purchase's first SKU is used.
     */
    public final void recordPurchase(Purchase purchase){
        boolean valid;
        String base64EncodedPublicKey = TAudioInterface.getkk();
        String signedData = purchase.a;
        String signature = purchase.b;
        try {
            valid = SignatureVerifier.verify(base64EncodedPublicKey, signedData, signature);
        } catch (IOException e) {
            valid = false;
        }
        if(valid) {
            boolean update = false;
            if (context.get() != null) {
                SharedPreferences sp = context.get().getSharedPreferences("ttt", 0);
                if(sp.contains("t")) {
                    String old = sp.getString("t","");
                    long oldL = 0L;
                    // An empty stored string counts as 0, so any later expiry replaces it.
                    if (!TextUtils.isEmpty(old)) {
                        oldL = TAudioInterface.gettt(Base64.decode(old, Base64.DEFAULT));
                    }
                    // Expiry is computed in the device's default time zone. Calendar.add clamps
                    // the day, so a monthly purchase on the 31st of a month followed by a 30-day
                    // month expires on the 30th.
                    long expiry = computeExpiryMillis((String) purchase.a().get(0), purchase.c.optLong("purchaseTime"));
                    // A stored expiry is only ever extended. A replayed or older purchase with an
                    // earlier expiry leaves the stored value and "k" untouched and sends no
                    // broadcast.
                    if(expiry > oldL) {
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putString("t", Base64.encodeToString(TAudioInterface.getbb(expiry), Base64.DEFAULT));
                        edit.putString("k",(String) purchase.a().get(0));
                        edit.apply();
                        update = true;
                    }
                } else{
                    long expiry = computeExpiryMillis((String) purchase.a().get(0), purchase.c.optLong("purchaseTime"));
                    // Without a stored value, an already expired purchase is not written. An
                    // unknown SKU gets an expiry equal to its purchase time, so it is always
                    // skipped here.
                    if(expiry > System.currentTimeMillis()) {
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putString("t", Base64.encodeToString(TAudioInterface.getbb(expiry), Base64.DEFAULT));
                        edit.putString("k",(String) purchase.a().get(0));
                        edit.apply();
                        update = true;
                    }
                }
                // The broadcast is sent only when the stored expiry changed.
                if(update){
                    l0.a_2 l = l0.a_2.a(context.get());
                    Intent i = new Intent("com.bravofen.beatstation.purchase.update");
                    l.c(i);
                }
            }
        }
    }

    /**
     * Unknown SKUs return purchaseTimeMillis unchanged. For example, a monthly SKU bought at time
     * T expires at T plus one calendar month.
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
            // h runs the query once setup succeeds.
            skuQueryPending = true;
            return;
        }
        if(skuQueryInProgress.get()){
            return;
        }
        ArrayList<String> skuIds = new ArrayList<>();
        skuIds.add("beat_station_pro_monthly");
        skuIds.add("beat_station_pro_yearly");
        List<String> skuIdList = new ArrayList<>(skuIds);
        final m1.i_2 detailsListener = new m1.i_2() {
            @Override
            public void a(m1.e_2 billingResult, List<SkuDetails> skuDetailsList) {
                // The flag is cleared on every result, failures included.
                skuQueryInProgress.set(false);
                if(billingResult.a == 0 && skuDetailsList != null){
                    for(SkuDetails skuDetail: skuDetailsList){
                        // New details are merged by SKU id. Entries for SKUs missing from this
                        // reply stay in the map.
                        skuDetails.put(skuDetail.a(),skuDetail);
                    }
                    l0.a_2 bm = l0.a_2.a(context.get());
                    Intent i = new Intent("com.bravofen.beatstation.purchase.update");
                    bm.c(i);
                }
            }
        };
        final BillingClientImpl client = (BillingClientImpl) billingClient;
        m1.e_2 result;
        if (!client.b()) {
            result = m1.o_2.m;
        } else if (TextUtils.isEmpty("subs")) {
            t2.a_2.f("BillingClient",
                    "Please fix the input params. SKU type can't be empty.");
            result = m1.o_2.f;
        } else {
            final ArrayList<m1.q_2> skuWrapperList = new ArrayList<>();
            for (String sku : skuIdList) {
                // The two ids above are constant and non-empty, so this guards only later edits.
                if (TextUtils.isEmpty(sku)) {
                    throw new IllegalArgumentException("SKU must be set.");
                }
                skuWrapperList.add(new m1.q_2(sku));
            }
            // With a non-null return the listener reports within 30 seconds. Otherwise it gets
            // client.e() with a null list below.
            if (client.f(new m1.x_2(client, "subs", skuWrapperList, detailsListener), 30000L,
                    new b0_2(detailsListener, 0), client.c()) != null) {
                return;
            }
            result = client.e();
        }
        detailsListener.a(result, null);
    }

    /**
     * This is true only while the stored expiry is later than the device clock. It is false
     * without a context or stored value.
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
     * This starts a new attempt only when not connected and no attempt is outstanding. It returns
     * the current state, so the call that starts a reconnect still returns false.
     */
    public boolean connectIfNeeded(){
        if(!connected && !connectionIdle.get()) {
            connectionIdle.set(true);
            billingClient.a(this);
        }

        return connected;
    }


    @SuppressWarnings("deprecation")
    private m1.e_2 launchPurchaseFlow(final Activity activity, ArrayList<SkuDetails> skuDetailsList) {
        Future<?> bundleFuture;
        int response;
        Bundle bundle;

        // An empty list or a null entry throws rather than returning a result code.
        if (skuDetailsList.isEmpty()) {
            throw new IllegalArgumentException("SkuDetails must be provided.");
        }

        for (SkuDetails sku : skuDetailsList) {
            if (sku == null) {
                throw new IllegalArgumentException("SKU cannot be null.");
            }
        }

        // Mixed types or package names throw unless Play Pass subscriptions are involved.
        if (skuDetailsList.size() > 1) {
            // SKUs must share the same type and package name unless Play Pass subscriptions are involved.
            SkuDetails skuDetails = skuDetailsList.get(0);
            String type = skuDetails.b();
            for (SkuDetails detail : skuDetailsList) {
                if (!type.equals("play_pass_subs")
                        && !detail.b().equals("play_pass_subs")
                        && !type.equals(detail.b())) {
                    throw new IllegalArgumentException("SKUs should have the same type.");
                }
            }

            String packageName = skuDetails.c();
            for (SkuDetails detail : skuDetailsList) {
                if (!type.equals("play_pass_subs")
                        && !detail.b().equals("play_pass_subs")
                        && !packageName.equals(detail.c())) {
                    throw new IllegalArgumentException("All SKUs must have the same package name.");
                }
            }
        }

        m1.d_2 billingFlowParams = new m1.d_2();
        // A non-empty package name on the first SKU sets a. That counts as an extra param at
        // hasExtraParams and so needs client.k.
        billingFlowParams.a = !skuDetailsList.get(0).c().isEmpty();
        billingFlowParams.b = null;
        billingFlowParams.d = null;
        billingFlowParams.c = null;
        billingFlowParams.e = 0;
        billingFlowParams.f = skuDetailsList;
        billingFlowParams.g = false;

        final BillingClientImpl client = (BillingClientImpl) billingClient;

        // Each early failure is passed to client.d and also returned.
        if (!client.b()) {
            client.d(m1.o_2.m);
            return m1.o_2.m;
        }

        List<SkuDetails> skuDetailsList1 = new ArrayList<>();
        skuDetailsList1.addAll(billingFlowParams.f);
        SkuDetails skuDetails = skuDetailsList1.get(0);
        String type = skuDetails.b();

        if (type.equals("subs") && !client.h) {
            t2.a_2.f("BillingClient",
                    "Current client doesn't support subscriptions.");
            client.d(m1.o_2.o);
            return m1.o_2.o;
        }
        boolean hasExtraParams = (billingFlowParams.g
                || billingFlowParams.b != null
                || billingFlowParams.d != null
                || billingFlowParams.e != 0
                || billingFlowParams.a);
        if (hasExtraParams && !client.k) {
            t2.a_2.f("BillingClient",
                    "Current client doesn't support extra params for buy intent.");
            client.d(m1.o_2.g);
            return m1.o_2.g;
        }
        if (skuDetailsList1.size() > 1 && !client.r) {
            t2.a_2.f("BillingClient",
                    "Current client doesn't support multi-item purchases.");
            client.d(m1.o_2.p);
            return m1.o_2.p;
        }
        String skuString = "";
        for (int i = 0; i < skuDetailsList1.size(); i++) {
            skuString += skuDetailsList1.get(i);
            if (i < (skuDetailsList1.size() - 1)) {
                skuString += ", ";
            }
        }
        t2.a_2.e("BillingClient",
                "Constructing buy intent for " + skuString + ", item type: " + type);
        Callable<?> callable;
        Handler handler;
        // Only clients with k get the extras bundle. The other path sends just the primary SKU and
        // its type.
        if (client.k) {
            final boolean isPurchaseHistoryRestore = client.m;
            final boolean enablePendingPurchases = client.s;
            final String billingLibraryVersion = client.b;

            Bundle params = new Bundle();

            params.putString("playBillingLibraryVersion",
                    billingLibraryVersion);
            if (billingFlowParams.e != 0) {
                params.putInt("prorationMode",
                        billingFlowParams.e);
            }

            if (!TextUtils.isEmpty(billingFlowParams.b)) {
                params.putString("accountId", billingFlowParams.b);
            }
            if (!TextUtils.isEmpty(billingFlowParams.d)) {
                params.putString("obfuscatedProfileId",
                        billingFlowParams.d);
            }
            if(billingFlowParams.g) {
                params.putBoolean("vr", true);
            }
            if(!TextUtils.isEmpty(null)){
                params.putStringArrayList("skusToReplace",
                        new ArrayList<>(Arrays.asList(new String[]{null})));
            }
            if (!TextUtils.isEmpty(billingFlowParams.c)) {
                params.putString("oldSkuPurchaseToken",
                        billingFlowParams.c);
            }
            if (!TextUtils.isEmpty(null)) {
                params.putString("oldSkuPurchaseId",
                        null);
            }
            if (!TextUtils.isEmpty(null)) {
                params.putString("paymentsPurchaseParams",
                        null);
            }
            // Pending purchases are enabled only when both client flags are set.
            if (isPurchaseHistoryRestore && enablePendingPurchases) {
                params.putBoolean("enablePendingPurchases", true);
            }

            ArrayList<String> skuDetailsTokens = new ArrayList<>();
            ArrayList<String> offerIdTokens = new ArrayList<>();
            ArrayList<String> offerIds = new ArrayList<>();
            ArrayList<Integer> offerTypes = new ArrayList<>();
            ArrayList<String> serializedDocids = new ArrayList<>();
            boolean containsOfferTokens = false;
            boolean containsOfferIds = false;
            boolean containsOfferTypes = false;
            boolean containsSerializedDocids = false;
            // Offer tokens, ids, types and docids get one entry per SKU, empty or 0 included, so
            // their indices stay aligned with skuDetailsList1. Each list is attached only if at
            // least one entry is non-empty.
            for (int i = 0; i < skuDetailsList1.size(); ++i) {
                SkuDetails detail = skuDetailsList1.get(i);
                if (!detail.b.optString("skuDetailsToken").isEmpty()) {
                    skuDetailsTokens.add(detail.b.optString("skuDetailsToken"));
                }
                String offerIdToken = "";
                try {
                    // The offer token comes from the raw JSON in a. Unparseable JSON counts as no
                    // token.
                    offerIdToken = (new JSONObject(detail.a))
                            .optString("offer_id_token");
                } catch (JSONException e) {
                    // Ignore and assume no offer id token.
                }
                String offerId = detail.b.optString("offer_id");
                int offerType = detail.b.optInt("offer_type");
                String serializedDocid = detail.b.optString("serializedDocid");

                offerIdTokens.add(offerIdToken);
                containsOfferTokens = containsOfferTokens || !TextUtils.isEmpty(offerIdToken);
                offerIds.add(offerId);
                containsOfferIds = containsOfferIds || !TextUtils.isEmpty(offerId);
                offerTypes.add(offerType);
                containsOfferTypes = containsOfferTypes || offerType != 0;
                containsSerializedDocids = containsSerializedDocids
                        || !TextUtils.isEmpty(serializedDocid);
                serializedDocids.add(serializedDocid);
            }

            if (!skuDetailsTokens.isEmpty()) {
                params.putStringArrayList("skuDetailsTokens",
                        skuDetailsTokens);
            }

            // Offer tokens need client.p. Without it the whole launch fails with h, even if other
            // fields were valid.
            if (containsOfferTokens) {
                if (!client.p) {
                    client.d(m1.o_2.h);
                    return m1.o_2.h;
                }
                params.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST",
                        offerIdTokens);
            }
            if (containsOfferIds) {
                params.putStringArrayList("SKU_OFFER_ID_LIST", offerIds);
            }
            if (containsOfferTypes) {
                params.putIntegerArrayList(
                        "SKU_OFFER_TYPE_LIST", offerTypes);
            }
            if (containsSerializedDocids) {
                params.putStringArrayList("SKU_SERIALIZED_DOCID_LIST",
                        serializedDocids);
            }

            boolean hasSkuPackageName = false;
            if (!TextUtils.isEmpty(skuDetails.c())) {
                params.putString("skuPackageName",
                        skuDetails.c());
                hasSkuPackageName = true;
            }

            if(!TextUtils.isEmpty(null)) {
                params.putString("accountName",
                        null);
            }

            // The first SKU is the primary one. The rest go in additionalSkus, with their types in
            // the same order.
            if (skuDetailsList1.size() > 1) {
                ArrayList<String> additionalSkusList = new ArrayList<>(skuDetailsList1.size() - 1);
                ArrayList<String> additionalSkuTypesList =
                        new ArrayList<>(skuDetailsList1.size() - 1);
                for (int i = 1; i < skuDetailsList1.size(); i++) {
                    SkuDetails skuDetails1 = skuDetailsList1.get(i);
                    additionalSkusList.add(skuDetails1.a());
                    additionalSkuTypesList.add(skuDetails1.b());
                }
                params.putStringArrayList("additionalSkus", additionalSkusList);
                params.putStringArrayList(
                        "additionalSkuTypes", additionalSkuTypesList);
            }

            // The proxy package comes from the launching activity's intent. If its version can't
            // be looked up, the string "package not found" is sent instead.
            if (!TextUtils.isEmpty(activity.getIntent().getStringExtra("PROXY_PACKAGE"))) {
                String proxyPackageName = activity.getIntent().getStringExtra("PROXY_PACKAGE");
                params.putString("proxyPackage", proxyPackageName);
                try {
                    params.putString("proxyPackageVersion",
                            client.e.getPackageManager().getPackageInfo(proxyPackageName, 0).versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    params.putString("proxyPackageVersion",
                            "package not found");
                }
            }

            // Billing API version used for the buy intent request.
            int apiVersion;
            // With q and a package name the version is 15. Otherwise m gives 9. Otherwise it is 7
            // when g is set and 6 when not, and g is always false here.
            if (client.q && hasSkuPackageName) {
                apiVersion = 15;
            } else if (client.m) {
                apiVersion = 9;
            } else {
                apiVersion = billingFlowParams.g ? 7 : 6;
            }
            callable = new d0_2(client, apiVersion, skuDetails, type, billingFlowParams, params);
            handler = client.c;
        }else{
            callable = new m1.w_2(client, skuDetails, type);
            handler = client.c;
        }
        // The same 5 second limit applies to scheduling and to waiting. A timeout or cancellation
        // maps to n, and any other exception maps to m.
        bundleFuture = client.f(callable, 5000L, null, handler);

        try {
            bundle = (Bundle) bundleFuture.get(5000L, TimeUnit.MILLISECONDS);
            response = t2.a_2.a(bundle, "BillingClient");
            t2.a_2.d(bundle, "BillingClient");
            if (response != 0) {
                t2.a_2.f("BillingClient", "Unable to buy item, Error response code: " + response);
                m1.e_2 result = new m1.e_2();
                result.a = response;
                client.d(result);
                return result;
            }
            Intent intent = new Intent(activity, ProxyBillingActivity.class);
            intent.putExtra("BUY_INTENT", (PendingIntent) bundle.getParcelable("BUY_INTENT"));
            activity.startActivity(intent);
        } catch (TimeoutException | CancellationException e) {
            t2.a_2.f("BillingClient",
                    "Time out while launching billing flow: ; "
                            + "for sku: " + skuString + "; try to reconnect");
            client.d(m1.o_2.n);
            return m1.o_2.n;
        } catch (Exception e) {
            t2.a_2.f("BillingClient",
                    "Exception while launching billing flow: ; "
                            + "for sku: " + skuString + "; try to reconnect");
            client.d(m1.o_2.m);
            return m1.o_2.m;
        }
        return m1.o_2.l;

    }


}
