/*
 * Shows the pro subscription screen. While no subscription is active, it offers monthly and yearly
 * purchase buttons priced from PurchaseManager. Once one is active, it shows the stored expiry
 * time and a button that opens the store's subscription management page. refreshSubscriptionState
 * switches between these two layouts. It runs when the view is created and whenever a
 * purchase-update local broadcast arrives. That receiver is registered in onAttach and removed in
 * onDestroy.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bravofen.beatstation.MainActivity;
import com.bravofen.beatstation.R;
import com.bravofen.beatstation.TAudioInterface;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SubscribeFragment extends Fragment {

    public TextView proText;
    public TextView expireText;
    public Button yearButton;
    public Button monthButton;

    public Button manageButton;

    /**
     * Returns false and shows the hint when connectIfNeeded returns false; the callers then skip
     * launching a purchase.
     */
    public static boolean ensureBillingAvailable(SubscribeFragment me) {
        if (!PurchaseManager.getInstance(me.requireContext()).connectIfNeeded()) {
            Toast.makeText(me.requireContext(), R.string.googleplayHint, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
    @Override
    public void onCreate(Bundle p) {
        super.onCreate(p);

        // Runs in onCreate, before onCreateView inflates the layout.
        DisplayScaler.applyDensity(requireContext(), "width");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscribe, container, false);
        ((ImageButton) view.findViewById(R.id.close_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host must be MainActivity; any other host throws ClassCastException here.
                // Popping the back stack removes this screen.
                FragmentManager fragmentManager = ((MainActivity)getActivity()).getSupportFragmentManager();
                fragmentManager.popBackStack();
            }
        });

        monthButton = view.findViewById(R.id.buy_month_btn);
        monthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ensureBillingAvailable(SubscribeFragment.this)) {
                    // These product ids match the ones refreshSubscriptionState asks prices for,
                    // so both places must change together.
                    if (!PurchaseManager.getInstance(requireContext()).launchPurchaseFlow(getActivity(),"beat_station_pro_monthly")) {
                        Toast.makeText(requireContext(), R.string.googleplayHint, Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

        yearButton = view.findViewById(R.id.buy_year_btn);
        yearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ensureBillingAvailable(SubscribeFragment.this)) {
                    if (!PurchaseManager.getInstance(requireContext()).launchPurchaseFlow(getActivity(),"beat_station_pro_yearly")) {
                        Toast.makeText(requireContext(), R.string.googleplayHint, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        proText = view.findViewById(R.id.pro_text);
        expireText = view.findViewById(R.id.expire_txt);

        manageButton = view.findViewById(R.id.subscribe_mng_btn);
        manageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringBuilder sb = new StringBuilder();
                sb.append("https://play.google.com/store/account/subscriptions?sku=");
                PurchaseManager purchaseManager = PurchaseManager.getInstance(requireContext());
                // Stays empty when purchaseManager.context.get() returns null or the "ttt"
                // preferences hold no "k" entry. The page is still opened, just without a product
                // id.
                String sku = "";
                if (purchaseManager.context.get() != null) {
                    SharedPreferences preferences = purchaseManager.context.get().getSharedPreferences("ttt", Context.MODE_PRIVATE);
                    if (preferences.contains("k")) {
                        sku = preferences.getString("k", "");
                    }
                }
                sb.append(sku);
                sb.append("&package=com.bravofen.beatstation");
                Uri uri = Uri.parse(sb.toString());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        // Must come after every view field above has been assigned, because it sets visibility and
        // text on those views.
        refreshSubscriptionState();

        return view;
    }

    public BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == "com.bravofen.beatstation.purchase.update") {
                refreshSubscriptionState();
            }
        }
    };

    public final void refreshSubscriptionState() {
        // Inactive shows the offers with prices. Active hides the offers and shows the expiry time
        // and the manage button.
        if (!PurchaseManager.getInstance(requireContext()).isProActive()) {
            expireText.setVisibility(View.GONE);
            manageButton.setVisibility(View.GONE);

            proText.setText(this.getString(R.string.protext));

            yearButton.setVisibility(View.VISIBLE);
            monthButton.setVisibility(View.VISIBLE);

            String monthPrice = PurchaseManager.getInstance(requireContext()).getPrice("beat_station_pro_monthly");
            // A null or empty price leaves the button's layout text unchanged.
            if (!TextUtils.isEmpty(monthPrice)){
                monthButton.setText(String.format("%s/%s", monthPrice, getString(R.string.month)));
            }
            String yearPrice = PurchaseManager.getInstance(requireContext()).getPrice("beat_station_pro_yearly");
            if (!TextUtils.isEmpty(yearPrice)) {
                yearButton.setText(String.format("%s/%s", yearPrice, getString(R.string.year)));
            }
            // Only a null monthly price starts querySkuDetails. An empty price does not, and the
            // yearly price is never checked here.
            if (monthPrice == null) {
                PurchaseManager.getInstance(requireContext()).querySkuDetails();
            }

        } else {
            expireText.setVisibility(View.VISIBLE);
            manageButton.setVisibility(View.VISIBLE);

            yearButton.setVisibility(View.GONE);
            monthButton.setVisibility(View.GONE);

            proText.setText(getString(R.string.expiredate));

            PurchaseManager purchaseManager = PurchaseManager.getInstance(requireContext());
            String expireTime = "";
            if (purchaseManager.context.get() != null) {
                SharedPreferences preferences = purchaseManager.context.get().getSharedPreferences("ttt", Context.MODE_PRIVATE);
                if (preferences.contains("t")) {
                    String encoded = preferences.getString("t", "");
                    if (!TextUtils.isEmpty(encoded)) {
                        // The stored text is Base64-decoded, and the result of
                        // TAudioInterface.gettt is used as epoch milliseconds. Base64.decode
                        // throws IllegalArgumentException on malformed input. The date is
                        // formatted in the default time zone.
                        long expireMillis = TAudioInterface.gettt(Base64.decode(encoded, Base64.DEFAULT));
                        expireTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(expireMillis));
                    }
                }
            }
            // Empty when the context is gone or no "t" value is stored.
            expireText.setText(expireTime);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This same receiver instance must be passed to the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(context).registerReceiver(purchaseReceiver, new IntentFilter("com.bravofen.beatstation.purchase.update"));
    }

    @Override
    public void onDestroy() {
        // onDestroy runs before onDetach, so requireContext still succeeds here.
        // LocalBroadcastManager.getInstance returns the same process-wide instance that the
        // receiver was registered with.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(purchaseReceiver);
        super.onDestroy();
    }
}
