/*
 * Hosts the beat player's main screen: a content area switched between the pad and song views,
 * overlay panels shown over a blurred copy of the main layout, and a back-stacked area for pushed
 * screens. onCreate wires the title, setup and song/pad buttons, adds the first PadFragment and,
 * once the ads SDK finishes initializing, starts loading one interstitial and one rewarded ad.
 * onResume refreshes subscription state through PurchaseManager's billing client, restarts
 * playback and retries the ad loads, which are skipped while the pro subscription is active.
 * updateSongset copies a chosen sound pack into SongsetManager, saves it and broadcasts the
 * change.
 */
package com.bravofen.beatstation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.DisplayScaler;
import app.core.SongsetManager;
import app.core.PurchaseHistoryListener;
import app.core.PurchaseManager;
import app.core.PurchaseUpdateListener;
import app.core.SettingsFragment;
import app.core.SoundPackInfo;
import app.core.SongDatabaseHelper;

import com.android.billingclient.api.BillingClient;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.ms_square.etsyblur.BlurringView;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;

public class MainActivity extends AppCompatActivity implements FileListFragment.FileListener {
	public static final int DEFAULT_FLAGS = 0;

	/**
	 * Cache of panel fragments by key; a fragment found among its values is hidden rather than
	 * removed by hideFragment, and getFragment reads from it.
	 */
	public HashMap<String, Fragment> fragments = new HashMap<>();

	public SongsetManager songsetStore;
	public BlurringView blurringView;
	public View mainLayout;
	public ImageButton songPadButton;

	public AdManagerInterstitialAd interstitialAd;
	public RewardedAd rewardedAd;

	public TextView titleView;

	/**
	 * Every back press first shows the exit prompt; only a confirm hands the press on to the
	 * back-pressed dispatcher.
	 */
	@Override
	public void onBackPressed() {
		// Create the dialog
		ConfirmDialog gotoConfig = new ConfirmDialog(MainActivity.this, new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm() {
				getOnBackPressedDispatcher().onBackPressed();
			}
		}, getString(R.string.exittip));
		gotoConfig.show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView, so whatever it changes on this activity is in place when the
		// layout is inflated.
		DisplayScaler.applyDensity(this, "width");

		setContentView(R.layout.activity_main);

		mainLayout = findViewById(R.id.main_layout);
		songPadButton = findViewById(R.id.nav_song_pad_btn);
		titleView = findViewById(R.id.main_title);

        blurringView = findViewById(R.id.blurring_view);
        blurringView.a(mainLayout);
        // The blur starts hidden; showFragment makes it visible and hideFragment hides it again
        // after its fade.
        blurringView.setVisibility(View.INVISIBLE);
        songsetStore = SongsetManager.getInstance(this);

		songPadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Playback is stopped before switching, so the incoming view starts with the
				// engine stopped.
				if(TAudioInterface.isEnginePlaying()) {
					TAudioInterface.stopPlayback();
				}
				// The selected state is the toggle: the first tap selects and slides the song view
				// in from the right, the next deselects and slides the pad view back, each
				// replacing whatever sits in content_layout.
				songPadButton.setSelected(!songPadButton.isSelected());
				if(songPadButton.isSelected()) {
					FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
					trans.setCustomAnimations(R.anim.right_in, R.anim.left_out);
					trans.replace(R.id.content_layout, new SongFragment(), "song");
					trans.commit();
				} else {
					FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
					trans.setCustomAnimations(R.anim.left_in, R.anim.right_out);
					trans.replace(R.id.content_layout, new PadFragment(), "pad");
					trans.commit();
				}
			}
		});

		// songsetStore.currentSong must be non-null here, or this throws NullPointerException.
		titleView.setText(songsetStore.currentSong.name);
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFragment(new FileListFragment(), "file");
			}
		});
		
		ImageButton setupButton = findViewById(R.id.setup_btn);
		setupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				showFragment(new SettingsFragment(), "config");
			}
		});

		// Only the pad view is added at start, matching the unselected state of songPadButton.
		FragmentTransaction initialTrans = getSupportFragmentManager().beginTransaction();
		initialTrans.add(R.id.content_layout, new PadFragment(), "pad");
		initialTrans.commit();

		// Both ad loads wait for the SDK to finish initializing; onResume calls them too, and each
		// returns at once while an ad is held or pro is active.
		MobileAds.initialize(getApplicationContext(), new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {
				loadInterstitialAd();
				loadRewardedAd();
			}
		});
	}
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// hide the action bar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		PurchaseManager purchaseManager = PurchaseManager.getInstance(this.getApplicationContext());
		// Billing queries run only while PurchaseManager reports a connection; otherwise this
		// resume skips them.
		if (purchaseManager.connected) {
			// query the active subscriptions
			BillingClient client = purchaseManager.billingClient;
			PurchaseUpdateListener purchasesListener = new PurchaseUpdateListener(purchaseManager);
			// A query that cannot start still calls the listener, with its error result.
			client.queryPurchasesAsync("subs", purchasesListener);

			// query the subscription history
			if (!purchaseManager.isProActive()) {
				BillingClient historyClient = purchaseManager.billingClient;
				PurchaseHistoryListener historyListener = new PurchaseHistoryListener(purchaseManager);
				historyClient.queryPurchaseHistoryAsync("subs", historyListener);
			}
		}

		// Playback restarts on every resume; the ad loads do nothing while an ad of that kind is
		// already held.
		TAudioInterface.restartPlayback();
		loadInterstitialAd();
		loadRewardedAd();
	}


	/**
	 * Opens an overlay panel over the blurred main layout. If the fragment is the one found under
	 * key, it is shown again instead of added a second time. A fragment attached to a different
	 * manager makes show throw IllegalStateException. Otherwise it is added into fragment_layout
	 * under key.
	 * The blur fades from 0 to 1 over 200 ms.
	 */
	public void showFragment(Fragment fragment, String key) {
		FragmentManager mgr = getSupportFragmentManager();

		FragmentTransaction trans = mgr.beginTransaction();
		trans.setCustomAnimations(R.anim.fragment_in, R.anim.fragment_out);

		if(fragment == mgr.findFragmentByTag(key)) {
			trans.show(fragment);
		} else {
			trans.add(R.id.fragment_layout, fragment, key);
		}

		// The blur is set up and made visible on every call, even when an existing fragment is
		// only shown again.
		blurringView.a(mainLayout);
        blurringView.setVisibility(View.VISIBLE);

		// The fade always starts from fully transparent, so a repeated call restarts it.
		ObjectAnimator anim = ObjectAnimator.ofFloat(blurringView, "alpha", 0.0f, 1.0f);
        anim.setDuration(200);
        anim.start();
		trans.commit();
	}

	public void hideFragment(Fragment fragment) {
		FragmentManager mgr = getSupportFragmentManager();

		FragmentTransaction trans = mgr.beginTransaction();
		trans.setCustomAnimations(R.anim.fragment_in, R.anim.fragment_out);
		// A fragment cached in fragments is hidden for reuse; any other is removed.
		if(fragments.containsValue(fragment)) {
			trans.hide(fragment);
		} else {
			trans.remove(fragment);
		}

		// A new animator is made per call, so its end listener runs once, making the blur
		// invisible after the 200 ms fade.
		ObjectAnimator anim = ObjectAnimator.ofFloat(blurringView, "alpha", 1.0f, 0.0f);
	    anim.setDuration(200);
	    anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				blurringView.setVisibility(View.INVISIBLE);
			}
	    });
	    anim.start();
		trans.commit();
	}


	/**
	 * Places the fragment in stack_fragment_layout and adds the transaction to the back stack.
	 */
	public void pushFragment(Fragment fragment, String id) {
		FragmentManager mgr = getSupportFragmentManager();

		FragmentTransaction trans = mgr.beginTransaction();

		trans.replace(R.id.stack_fragment_layout, fragment, id);

		// The entry has no name, so it can be popped in order but not targeted by name.
		trans.addToBackStack(null);
		trans.commit();
	}

	/**
	 * Finds the genre whose name equals songInfo.author and, within it, the songset whose name
	 * equals songInfo.fileName, then makes that the current song. When no genre matches, the loops
	 * just end; when the genre matches but no songset does, it returns with nothing changed. On a
	 * match the store is updated and saved before the title changes and the local broadcast goes
	 * out, so receivers read the new state.
	 */
	public void updateSongset(SoundPackInfo songInfo) {
		loopLoop:
		for(SongsetInfo genre: TAudioInterface.genreConfigs) {
			if(genre.name.equals(songInfo.author)) {
				for(Songset songset: genre.songsets) {
					if(songset.name.equals(songInfo.fileName)) {
						// A copy is stored, so the bpm and drumset set below do not change the entry
						// in genreConfigs.
						Songset newSongset = new Songset(songset.drumset, songset.bpm, songset.beatsPerBar, songset.beatUnit, songset.name);
						newSongset.unlocked = songset.unlocked;
						// Fields are mapped as the code takes them: bpm from length, drumset from
						// description, and below autoAccent from enabled and countIn from looped.
						newSongset.bpm = songInfo.length;
						newSongset.drumset = songInfo.description;
						songsetStore.setSongset(songInfo.author, newSongset);
						songsetStore.autoAccent = songInfo.enabled;
						songsetStore.countIn = songInfo.looped;

						SongDatabaseHelper songDesc = new SongDatabaseHelper(this);
						// songInfo.bpm serves as the song id here: it keys the section load and is
						// stored as songId.
						songInfo.parts = songDesc.loadSections(songInfo.bpm);
						songsetStore.currentSong = songInfo;
						songsetStore.songId = songInfo.bpm;
						Log.e("project", songInfo.name);
						// Saved only after every field above has been assigned.
						songsetStore.saveState(this);

						titleView.setText(songInfo.name);

						Intent infoIntent = new Intent("com.bravofen.taudio.songinfochanged");
						LocalBroadcastManager.getInstance(this).sendBroadcast(infoIntent);
						// The labelled break leaves both loops at once, ending the method.
						break loopLoop;
					}
				}
				// Reached only when the genre matched but none of its songsets did.
				return;
			}
		}
	}

	@Override
	public void onDestroy() {
		// Teardown is skipped entirely when the engine does not report playing.
		if(TAudioInterface.isEnginePlaying()) {
			TAudioInterface.stopPlayback();
			TAudioInterface.stopAll();
			TAudioInterface.destroyEngine();
		}
		super.onDestroy();
	}

	public Fragment getFragment(String key) {
		// Returns null for an unknown key.
		if(fragments.containsKey(key)) {
			return fragments.get(key);
		}

		return null;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	public void showInterstitialAd() {
		// Shows a held ad only to users without an active pro subscription, muting ad audio
		// app-wide first; with no ad held nothing happens.
		if(interstitialAd != null && !PurchaseManager.getInstance(this).isProActive()) {
			MobileAds.setAppMuted(true);
			interstitialAd.show(this);
		}
	}

	public void openWebPage(String url) {
		// The URL reaches WebActivity under the open_url extra.
		Intent openUrl = new Intent(this, WebActivity.class);
		openUrl.putExtra("open_url", url);
		startActivity(openUrl);
	}

	public final void loadRewardedAd() {
		// Starts a load only for non-pro users with no rewarded ad held. On success the ad is
		// stored with an InterstitialDismissCallback built from this load callback; on failure the
		// field stays null, so a later call tries again.
		if(!PurchaseManager.getInstance(this).isProActive() && rewardedAd == null) {
			AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
			RewardedAd.load(this, "YOUR_REWARDED_AD_UNIT_ID",
					adRequest, new AdDismissListener(this){
						@Override
						public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
							rewardedAd = null;
						}

						@Override
						public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
							// The parameter shadows the field, hence the MainActivity.this
							// qualifier.
							MainActivity.this.rewardedAd = rewardedAd;
							MainActivity.this.rewardedAd.setFullScreenContentCallback(new InterstitialDismissCallback(this));
						}
					});
		}
	}

	/**
	 * True once onAdLoaded stored an ad; a failed load sets the field back to null.
	 */
	public boolean isRewardedAdLoaded() {
		return rewardedAd != null;
	}

	public final void loadInterstitialAd() {
		// Same rule as loadRewardedAd: load only when not pro and no interstitial is held; success
		// stores the ad with an InterstitialShowCallback built from this load callback.
		if(!PurchaseManager.getInstance(this).isProActive() && interstitialAd == null) {
			AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
			AdManagerInterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID",
					adRequest, new AdShowListener(this){
						@Override
						public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
							interstitialAd = null;
						}

						@Override
				        public void onAdLoaded(@NonNull AdManagerInterstitialAd interstitialAd) {
							MainActivity.this.interstitialAd = interstitialAd;
							MainActivity.this.interstitialAd.setFullScreenContentCallback(new InterstitialShowCallback(this));
				        }
					});
		}
	}

	public interface ConfirmListener {
		void onConfirm();
	}

	/**
	 * Load callback of the rewarded ad. host lets the ad's InterstitialDismissCallback reach this
	 * activity.
	 */
	public static abstract class AdDismissListener extends RewardedAdLoadCallback {
		public final MainActivity host;

		public AdDismissListener(MainActivity host) {
			this.host = host;
		}
	}

	/**
	 * Load callback of the interstitial ad. host lets the ad's InterstitialShowCallback reach this
	 * activity.
	 */
	public static abstract class AdShowListener extends AdManagerInterstitialAdLoadCallback {
		public final MainActivity host;

		public AdShowListener(MainActivity host) {
			this.host = host;
		}
	}
}
