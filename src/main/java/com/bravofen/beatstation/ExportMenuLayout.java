/*
 * Shows a small menu with WAV and MP3 export buttons inside a full-screen clickable overlay, and
 * tapping the overlay outside the buttons closes it. The constructor inflates the menu into this
 * layout, nests it in the overlay and finds the hosting Activity, which dismiss needs to remove
 * the overlay from the window's content view. A button tap closes the song fragment's export
 * popup. It then opens an ExportDialog for that format if Pro is active or a purchase entry for
 * the format is stored; otherwise it shows an AdOverlay whose callback unlocks that format. The
 * listener must be a SongFragment, as the click handler casts it.
 */
package com.bravofen.beatstation;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import app.core.PurchaseManager;
import app.core.SongDatabaseHelper;
import app.core.DisplayScaler;

public class ExportMenuLayout extends FrameLayout {
    // Listener for the events of the menu
    public ExportMenuListener listener;

    // Pointer to the activity currently displaying the menu
    public Activity activity;

    // Metrics for offsets
    public float itemWidth;
    public float itemHeight;
    public float normalOffset;

    public FrameLayout overlay = null;

    // Click listener for the menu items
    public View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a listener the tap does nothing and the menu stays open.
            if (listener == null)
                return;
            SongFragment song = ((SongFragment)listener);
            song.exportPopup.dismiss();
            if (v.getId() == R.id.btn_export_wav) {
                // Either an active Pro state or a stored entry for the format unlocks export; the
                // ad offer is shown only when both are missing.
                boolean purchased = new SongDatabaseHelper(song.getContext()).containsVtableEntry("wav");
                PurchaseManager pm = PurchaseManager.getInstance(song.getContext().getApplicationContext());
                if (!pm.isProActive() && !purchased) {
                    MainActivity ma = (MainActivity)song.getActivity();
                    AdOverlay o = new AdOverlay(song.getContext(), ma.isRewardedAdLoaded(),
                            new WavUnlockCallback(song));
                    o.show();
                    return;
                }
                // false selects WAV; the fragment is also passed as the ExportSource, which the
                // dialog uses to share the finished file.
                ExportDialog d = new ExportDialog(song.getContext(), song.songData.currentSong, song, false);
                d.show();
            } else if (v.getId() == R.id.btn_export_mp3) {
                boolean purchased = new SongDatabaseHelper(song.getContext()).containsVtableEntry("mp3");
                PurchaseManager pm = PurchaseManager.getInstance(song.getContext().getApplicationContext());
                if (!pm.isProActive() && !purchased) {
                    MainActivity ma = (MainActivity)song.getActivity();
                    AdOverlay o = new AdOverlay(song.getContext(), ma.isRewardedAdLoaded(),
                            new Mp3UnlockCallback(song));
                    o.show();
                    return;
                }
                ExportDialog d = new ExportDialog(song.getContext(), song.songData.currentSong, song, true);
                d.show();
            }
        }
    };

    public interface ExportMenuListener {}

    public ExportMenuLayout(Context context, ExportMenuListener listener) {
        super(context);

        DisplayScaler.applyDensity(getContext(), "width");

        Context curContext = context;
        // Unwraps nested ContextWrappers until it reaches an Activity; if none is found, activity
        // stays null, and dismiss needs it to be set.
        while (curContext instanceof ContextWrapper) {
            if (curContext instanceof Activity) {
                this.activity = (Activity)curContext;
                break;
            }
            curContext = ((ContextWrapper)curContext).getBaseContext();
        }
        this.listener = listener;
        itemWidth = getResources().getDimension(R.dimen.context_menu_width);
        itemHeight = getResources().getDimension(R.dimen.context_menu_height);
        normalOffset = getResources().getDimension(R.dimen.normal_offset);

        // Initialize the overlay
        overlay = new FrameLayout(getContext());
        // Being clickable lets the overlay receive taps that no button handles, and those taps
        // dismiss the menu.
        overlay.setClickable(true);
        inflate(context, R.layout.export_menu, this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        overlay.setLayoutParams(lp);
        // The menu becomes the overlay's only child, so attaching or removing the overlay shows or
        // hides the whole menu.
        overlay.addView(this);
        overlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Button[] btns = {findViewById(R.id.btn_export_wav), findViewById(R.id.btn_export_mp3)};
        for (Button b : btns)
            b.setOnClickListener(menuClickListener);
    }

    public void setListener(ExportMenuListener listener) {
        this.listener = listener;
    }

    public void dismiss() {
        // Removes the overlay from the activity's content view; if the overlay is not a child
        // there, the call changes nothing.
        ViewGroup layout = (ViewGroup)activity.getWindow().getDecorView().findViewById(android.R.id.content);
        layout.removeView(overlay);
    }
}
