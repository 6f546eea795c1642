/*
 * Filters a billing history response down to the monthly and yearly pro subscriptions and rebuilds
 * each as a Purchase from its original JSON and signature, then passes it to the PurchaseManager
 * given at construction. The listener keeps no state of its own, and it acts only when the whole
 * response succeeded.
 */
package app.core;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;

import org.json.JSONException;

import java.util.List;

/**
 * Hands each subscription in the history of the two pro SKUs to the manager as a purchase, so a
 * signed purchase whose expiry is still ahead is recorded again. Nothing is reset here.
 */
public class PurchaseHistoryListener implements PurchaseHistoryResponseListener {
    public final PurchaseManager manager;

    public PurchaseHistoryListener(PurchaseManager manager) {
        this.manager = manager;
    }

    @Override
    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
        // Response code 0 is the billing library's OK. Any other code, or a null list, drops the
        // whole response without touching the manager.
        if (billingResult.getResponseCode() == 0 && list != null) {
            for (PurchaseHistoryRecord record : list) {
                // Only the first sku of each record is compared, so a record for any other product
                // is passed over.
                if (record.getSkus().get(0).equals("beat_station_pro_monthly") || record.getSkus().get(0).equals("beat_station_pro_yearly")) {
                    try {
                        manager.handlePurchase(new Purchase(record.getOriginalJson(), record.getSignature()));
                    } catch (JSONException e) {
                        // A record whose data is not JSON is skipped.
                    }
                }
            }
        }
    }
}
