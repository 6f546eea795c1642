/*
 * Builds the settings screen: a close button, a promotional image with rounded corners that opens
 * the subscription screen, a subscription status label, and a seven-row list. The first six rows
 * are titled entries that open web pages, a feedback mail draft, the store listing or a share
 * sheet when tapped; the last row uses a separate layout. A local broadcast receiver is registered
 * in onAttach and unregistered in onDestroy. It rewrites the status label on each purchase-update
 * broadcast, while onCreateView sets the label once from the current purchase state.
 */
package app.core;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravofen.beatstation.MainActivity;
import com.bravofen.beatstation.R;

import java.util.Locale;

import share.ShareIntent;

public class SettingsFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate, which the fragment lifecycle calls before onCreateView, so its effect
        // on the context is in place before the layout below is inflated.
        DisplayScaler.applyDensity(requireContext(), "width");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_config, container, false);

        // The "close" button
        view.findViewById(R.id.close_btn)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) getActivity()).hideFragment(SettingsFragment.this);
                    }
                });
        RecyclerView setupList = view.findViewById(R.id.setup_list);

        // A vertical, non-reversed list, so adapter position 0 is the top row.
        setupList.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false));
        setupList.setAdapter(new SettingsFragment.SettingsAdapter());
        ImageView _payImg = view.findViewById(R.id.get_pro_img);
        Bitmap _payBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.setting_background);
        // The dimension is truncated to whole pixels, e.g. 12.6px becomes 12.
        int displayCornerRadius = (int) getResources().getDimension(R.dimen.corner_radius);
        // A blank ARGB_8888 bitmap the size of the source, so it has an alpha channel to act as
        // the corner mask.
        Bitmap mBitmap = Bitmap.createBitmap(_payBitmap.getWidth(), _payBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(mBitmap);
        Paint mPaint = new Paint();
        Rect mRect = new Rect(0, 0, _payBitmap.getWidth(), _payBitmap.getHeight());
        RectF mRectF = new RectF(mRect);
        mPaint.setAntiAlias(true);
        // Paints an opaque rounded rectangle; the pixels it leaves transparent are the corners
        // that will be cut away.
        mCanvas.drawRoundRect(mRectF, (float) displayCornerRadius, (float) displayCornerRadius, mPaint);
        // SRC_IN keeps source pixels only where the destination already has alpha, so the next
        // draw fills just the rounded rectangle.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // A null source rect draws the whole bitmap into mRect; both are the same size, so nothing
        // is scaled.
        mCanvas.drawBitmap(_payBitmap, null, mRect, mPaint);
        _payImg.setImageBitmap(mBitmap);

        view.findViewById(R.id.get_pro_panel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).pushFragment(new SubscribeFragment(), "subscribe");
            }
        });
        subscriptionText = view.findViewById(R.id.freetrailTxt);

        // Only the subscribed case is set here; otherwise the layout's own text stays until the
        // receiver fires.
        if(PurchaseManager.getInstance(requireContext()).isProActive()){
            subscriptionText.setText(R.string.subscribed);
        }

        return view;
    }

    /**
     * Writes to subscriptionText, which is assigned in onCreateView, while the receiver itself is
     * registered from onAttach.
     */
    public BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction() == "com.bravofen.beatstation.purchase.update"){
                // Purchase state is re-read from PurchaseManager, not from the intent, so the
                // broadcast acts only as a signal.
                if(PurchaseManager.getInstance(context).isProActive()){
                    subscriptionText.setText(R.string.subscribed);
                }
                else{
                    // Unlike onCreateView, this branch also resets the label to the free-trial
                    // text, so a lapsed subscription shows.
                    subscriptionText.setText(R.string.freetrail);
                }
            }
        }
    };

    @Override
    public void onDestroy(){
        // Pairs with the registration in onAttach, using the same receiver instance.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(purchaseReceiver);
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registers with the context passed to onAttach; the filter admits only the
        // purchase-update action.
        LocalBroadcastManager.getInstance(context).registerReceiver(purchaseReceiver, new IntentFilter("com.bravofen.beatstation.purchase.update"));
    }

    /**
     * Shared between onCreateView, which assigns it, and purchaseReceiver, which rewrites its
     * text.
     */
    public TextView subscriptionText;

    /**
     * Fixed seven-row adapter with two view types: type 1 for the titled rows and type 2 for the
     * last row.
     */
    public class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        SettingsAdapter(){
            super();
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType == 1) {
                View item = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_setup, parent, false);
                return new SettingsFragment.SettingsViewHolder(item, viewType);
            }
            else {
                View item = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_copyright, parent, false);
                return new SettingsFragment.SettingsViewHolder(item, viewType);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SettingsFragment.SettingsViewHolder viewHolder = (SettingsFragment.SettingsViewHolder) holder;

            // Positions 0 to 5 map to titles in the same order the click handler in
            // SettingsViewHolder uses; reordering one requires reordering the other.
            if(position == 0){
                viewHolder.titleText.setText(SettingsFragment.this.getResources().getString(R.string.tutorial));
            }
            else if(position == 1){
                viewHolder.titleText.setText(SettingsFragment.this.getResources().getString(R.string.feedback));
            }
            else if(position == 2){
                viewHolder.titleText.setText(SettingsFragment.this.getResources().getString(R.string.rateus));
            }
            else if(position == 3){
                viewHolder.titleText.setText(SettingsFragment.this.getResources().getString(R.string.share));
            }
            else if(position == 4){
                viewHolder.titleText.setText(SettingsFragment.this.getResources().getString(R.string.privacypolicy));
            }
            else if(position == 5){
                viewHolder.titleText.setText(SettingsFragment.this.getResources().getString(R.string.termofuse));
            }
        }

        @Override
        public int getItemCount() {
            // Six titled rows plus one trailing row; changing this count moves the type-2 row,
            // since getItemViewType derives it from getItemCount() - 1.
            return 7;
        }

        @Override
        public int getItemViewType(int position) {
            // With a count of 7, position 6 yields type 2 and positions 0 to 5 yield type 1.
            if(position == getItemCount() - 1){
                return 2;
            }
            else{
                return 1;
            }
        }
    }

    public class SettingsViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public SettingsViewHolder(View itemView, int type) {
            super(itemView);
            // Only type-1 holders get titleText and a listener. Position 6 matches no branch in
            // onBindViewHolder, so its null titleText is never read.
            if(type == 1) {
                titleText =  itemView.findViewById(R.id.setup_txt);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reaches the enclosing fragment through getOuter to get its activity and
                        // strings.
                        SettingsFragment fragment = getOuter();

                        // The position is read at click time, so the action follows the row's
                        // current adapter position, using the same 0 to 5 indices as
                        // onBindViewHolder.
                        if (getAdapterPosition() == 0) {
                            // Only the language code is compared, and Locale.SIMPLIFIED_CHINESE's
                            // language is "zh", so any Chinese locale, traditional included, gets
                            // the first page.
                            if(Locale.getDefault().getLanguage().equals(Locale.SIMPLIFIED_CHINESE.getLanguage())){
                                ((MainActivity) fragment.getActivity()).openWebPage("https://studio.example/help/android-cn/");
                            }
                            else {
                                ((MainActivity) fragment.getActivity()).openWebPage("https://studio.example/help/android-en/");
                            }
                        }
                        else if(getAdapterPosition() == 1){
                            // Send feedback mail
                            MainActivity activity = (MainActivity) fragment.getActivity();
                            String[] addresses = new String[]{"feedback@studio.example"};
                            String subject = fragment.getString(R.string.feedbacksubject);
                            // ACTION_SENDTO with a bare mailto: URI limits the chooser to mail
                            // apps; recipient and subject come from the extras.
                            Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
                            mailIntent.setData(Uri.parse("mailto:"));
                            mailIntent.putExtra(Intent.EXTRA_EMAIL, addresses);
                            mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                            // If no mail app resolves, the tap does nothing and shows nothing.
                            if (mailIntent.resolveActivity(activity.getPackageManager()) != null) {
                                activity.startActivity(mailIntent);
                            }
                        }
                        else if(getAdapterPosition() == 2){
                            // Open market page for rate
                            MainActivity activity = (MainActivity) fragment.getActivity();
                            // The store URI is built from the running package name, not a fixed
                            // id.
                            Uri marketUri = Uri.parse("market://details?id=" + activity.getPackageName());
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                            // NO_HISTORY drops the store screen from history once it is left, and
                            // NEW_DOCUMENT with MULTIPLE_TASK opens it in its own task.
                            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                                    | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            // Only this first start is guarded; the web fallback in the catch is
                            // not, so it throws if no browser handles it either.
                            try {
                                activity.startActivity(marketIntent);
                            } catch (ActivityNotFoundException notFound) {
                                // No market app installed, fall back to the store web page
                                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                            }
                        }
                        else if(getAdapterPosition() == 3){
                            // For share
                            ShareIntent.ShareIntentBuilder builder = new ShareIntent.ShareIntentBuilder(fragment.getActivity());
                            builder.type = "text/plain";
                            // The shared text is a fixed listing URL, unlike the rate entry, which
                            // uses getPackageName.
                            builder.text = "https://play.google.com/store/apps/details?id=com.bravofen.beatstation";
                            builder.title = fragment.getString(R.string.share);
                            new ShareIntent(builder, null).start();
                        }
                        else if(getAdapterPosition() == 4){
                            ((MainActivity) fragment.getActivity()).openWebPage("https://studio.example/privacy/");
                        }
                        else if(getAdapterPosition() == 5){
                            ((MainActivity) fragment.getActivity()).openWebPage("https://studio.example/terms/");
                        }


                    }
                });
            }
        }

        /**
         * Returns the enclosing fragment for use inside the anonymous click listener.
         */
        final SettingsFragment getOuter() {
            return SettingsFragment.this;
        }
    }


}
