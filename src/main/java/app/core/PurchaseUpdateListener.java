/*
 * Handles the result of a purchases query. On success it first overwrites any stored expiry with
 * Base64 of the bytes getbb returns for 0, then sends each purchase whose first SKU is one of the
 * two subscription ids to PurchaseManager.handlePurchase, which may write a new expiry. Non-zero
 * results change nothing.
 */
package app.core;

import android.content.SharedPreferences;
import android.util.Base64;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.bravofen.beatstation.TAudioInterface;

import java.util.List;

public class PurchaseUpdateListener implements PurchasesResponseListener{
    public final PurchaseManager manager;

    public PurchaseUpdateListener(PurchaseManager manager) {
        this.manager = manager;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        if(billingResult.getResponseCode() == 0 ){
            {
                if (manager.context.get() != null) {
                    SharedPreferences sp = manager.context.get().getSharedPreferences("ttt", 0);
                    // Only an existing entry is overwritten, so a device with no stored entry
                    // still has none.
                    if (sp.contains("t")) {
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putString("t", Base64.encodeToString(TAudioInterface.getbb(0L), Base64.DEFAULT));
                        edit.apply();
                    }
                }
                if(list.size() > 0){
                    for(final Purchase purchase:list){
                        // Only the first SKU of each purchase is checked; purchases for other SKUs
                        // are skipped.
                        if(((String) purchase.getSkus().get(0)).equals("beat_station_pro_monthly") || ((String) purchase.getSkus().get(0)).equals("beat_station_pro_yearly")) {
                            manager.handlePurchase(purchase);
                        }
                    }
                }
            }
        }
    }
}
