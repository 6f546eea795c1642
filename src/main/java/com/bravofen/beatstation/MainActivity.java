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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.a_2;
import androidx.fragment.app.k_2;

import app.core.DisplayScaler;
import app.core.ProjectStore;
import app.core.PurchaseHistoryListener;
import app.core.PurchaseManager;
import app.core.PurchaseUpdateListener;
import app.core.SettingsFragment;
import app.core.SongEntry;
import app.core.SongRepository;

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

import m1.a0_2;
import m1.z_2;

public class MainActivity extends c.c_2 implements FileListFragment.FileListener {
	public static final int DEFAULT_FLAGS = 0;

	public HashMap<String, Fragment> fragments = new HashMap<>();

	public ProjectStore songsetStore;
	public BlurringView blurringView;
	public View mainLayout;
	public ImageButton songPadButton;

	public AdManagerInterstitialAd interstitialAd;
	public RewardedAd rewardedAd;

	public TextView titleView;

	/**
	 * Back is intercepted and the default handling is never called, so the activity stays open
	 * unless the confirm dialog's listener acts.
	 */
	@Override
	public void onBackPressed() {
		// Create the dialog
		ConfirmDialog gotoConfig = new ConfirmDialog(MainActivity.this, new ConfirmDialog.OnConfirmListener() {
			@Override
			public void onConfirm() {
				k.b();
			}
		}, getString(R.string.exittip));
		gotoConfig.show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView, so the layout is inflated after the density change rather
		// than before it.
		DisplayScaler.applyDensity(this, "width");

		setContentView(R.layout.activity_main);

		mainLayout = findViewById(R.id.main_layout);
		songPadButton = findViewById(R.id.nav_song_pad_btn);
		titleView = findViewById(R.id.main_title);

        blurringView = findViewById(R.id.blurring_view);
        blurringView.a(mainLayout);
        // Stays invisible until showFragment fades it in; hideFragment returns it to INVISIBLE
        // once its fade ends.
        blurringView.setVisibility(View.INVISIBLE);
        songsetStore = ProjectStore.getInstance(this);

		songPadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any playing loop is stopped before the content is swapped between the song and
				// pad views.
				if(TAudioInterface.isEnginePlaying()) {
					TAudioInterface.stopPlayback();
				}
				// The selection is toggled first and then read: selected means the song view,
				// unselected means the pad view, and the slide animations run in opposite
				// directions.
				songPadButton.setSelected(!songPadButton.isSelected());
				if(songPadButton.isSelected()) {
					a_2 trans = new a_2((k_2) m());
					trans.e(R.anim.right_in, R.anim.left_out);
					trans.d(R.id.content_layout, new SongFragment(), "song");
					trans.g();
				} else {
					a_2 trans = new a_2((k_2) m());
					trans.e(R.anim.left_in, R.anim.right_out);
					trans.d(R.id.content_layout, new PadFragment(), "pad");
					trans.g();
				}
			}
		});

		// Assumes the store already holds a current song at startup; a null currentSong throws
		// here.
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

		// The pad view is the initial content, under the same "pad" tag the toggle uses.
		a_2 initialTrans = new a_2((k_2) m());
		initialTrans.c(R.id.content_layout, new PadFragment(), "pad", 1);
		initialTrans.g();

		// Ads are requested only after the SDK reports initialization. onResume requests them
		// again, and the null checks in the loaders skip a request once an ad is held.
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
		c.a_2 actionBar = q();
		if (actionBar != null) {
			c.o_2 windowActionBar = (c.o_2) actionBar;
			if (!windowActionBar.q) {
				windowActionBar.q = true;
				windowActionBar.g(false);
			}
		}
	}

	/**
	 * On every resume, active subscriptions are re-queried while billing is connected, then audio
	 * is restarted and ad loads are retried.
	 */
	@Override
	public void onResume() {
		super.onResume();

		PurchaseManager purchaseManager = PurchaseManager.getInstance(this.getApplicationContext());
		if (purchaseManager.isConnected()) {
			// query the active subscriptions
			com.android.billingclient.api.a_2 client = purchaseManager.billingClient;
			PurchaseUpdateListener purchasesListener = new PurchaseUpdateListener(purchaseManager);
			com.android.billingclient.api.b_2 clientImpl = (com.android.billingclient.api.b_2) client;
			m1.e_2 result;
			// Each branch that does not start the query hands its error result straight to the
			// same listener, so the listener is still called.
			if (!clientImpl.b()) {
				result = m1.o_2.m;
				t2.p_2<Object> emptyPurchases = t2.n_2.h;
				purchasesListener.a(result, (List) t2.o_2.j);
			} else if (TextUtils.isEmpty("subs")) {
				t2.a_2.f("BillingClient", "Please provide a valid SKU type.");
				result = m1.o_2.f;
				t2.p_2<Object> emptyPurchases = t2.n_2.h;
				purchasesListener.a(result, (List) t2.o_2.j);
			} else if ((Future) clientImpl.f(new com.android.billingclient.api.c_2(clientImpl, "subs", purchasesListener), 30000L,
					new a0_2(purchasesListener, 0), clientImpl.c()) == null) {
				result = clientImpl.e();
				t2.p_2<Object> emptyPurchases = t2.n_2.h;
				purchasesListener.a(result, (List) t2.o_2.j);
			}

			// query the subscription history
			if (!purchaseManager.isProActive()) {
				com.android.billingclient.api.a_2 historyClient = purchaseManager.billingClient;
				PurchaseHistoryListener historyListener = new PurchaseHistoryListener(purchaseManager);
				com.android.billingclient.api.b_2 historyClientImpl = (com.android.billingclient.api.b_2) historyClient;
				if (!historyClientImpl.b()) {
					m1.e_2 disconnected = m1.o_2.m;
				} else if ((Future) historyClientImpl.f(new m1.j_2(historyClientImpl, "subs", historyListener), 30000L,
						new z_2(historyListener, 0), historyClientImpl.c()) == null) {
					historyClientImpl.e();
				}
			}
		}

		TAudioInterface.restartPlayback();
		loadInterstitialAd();
		loadRewardedAd();
	}


	/**
	 * Opens an overlay panel over the blurred main layout. If the fragment is the one found under
	 * key, it is shown again instead of added a second time. A fragment attached to a different
	 * manager throws IllegalStateException. Otherwise it is added into fragment_layout under key.
	 * The blur fades from 0 to 1 over 200 ms.
	 */
	public void showFragment(Fragment fragment, String key) {
		k_2 mgr = (k_2) m();

		a_2 trans = new a_2(mgr);
		trans.e(R.anim.fragment_in, R.anim.fragment_out);

		if(fragment == mgr.a(key)) {
			k_2 attachedManager = fragment.w;
			if (attachedManager != null && attachedManager != trans.r) {
				throw new IllegalStateException(android.support.v4.media.b_2.b("Cannot show Fragment attached to a different FragmentManager. Fragment ")
						.append(fragment.toString()).append(" is already attached to a FragmentManager.").toString());
			}
			trans.b(new androidx.fragment.app.p_2.a_2(5, fragment));
		} else {
			trans.c(R.id.fragment_layout, fragment, key, 1);
		}

		blurringView.a(mainLayout);
        blurringView.setVisibility(View.VISIBLE);

		ObjectAnimator anim = ObjectAnimator.ofFloat(blurringView, "alpha", 0.0f, 1.0f);
        anim.setDuration(200);
        anim.start();
		trans.g();
	}

	/**
	 * Reverse of showFragment. The blur fades from 1 to 0 over 200 ms and is set INVISIBLE only in
	 * onAnimationEnd. Hiding it at once would cut the fade short.
	 */
	public void hideFragment(Fragment fragment) {
		k_2 mgr = (k_2) m();

		a_2 trans = new a_2(mgr);
		trans.e(R.anim.fragment_in, R.anim.fragment_out);
		if(fragments.containsValue(fragment)) {
			k_2 attachedManager = fragment.w;
			if (attachedManager != null && attachedManager != trans.r) {
				throw new IllegalStateException(android.support.v4.media.b_2.b("Cannot hide Fragment attached to a different FragmentManager. Fragment ")
						.append(fragment.toString()).append(" is already attached to a FragmentManager.").toString());
			}
			trans.b(new androidx.fragment.app.p_2.a_2(4, fragment));
		} else {
			trans.n(fragment);
		}

		ObjectAnimator anim = ObjectAnimator.ofFloat(blurringView, "alpha", 1.0f, 0.0f);
	    anim.setDuration(200);
	    anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				blurringView.setVisibility(View.INVISIBLE);
			}
	    });
	    anim.start();
		trans.g();
	}


	/**
	 * Places the fragment in stack_fragment_layout. Throws IllegalStateException if the
	 * transaction does not allow the back stack.
	 */
	public void pushFragment(Fragment fragment, String id) {
		k_2 mgr = (k_2) m();

		a_2 trans = new a_2(mgr);

		trans.d(R.id.stack_fragment_layout, fragment, id);

		if (!trans.i) {
			throw new IllegalStateException("This FragmentTransaction is not allowed to be added to the back stack.");
		}
		trans.h = true;
		trans.j = null;
		trans.g();
	}

	/**
	 * Matches the genre by songInfo.author and the songset by fileName. The first genre with a
	 * matching name ends the search, whether or not a songset matches. If nothing matches, no
	 * state changes.
	 */
	public void updateSongset(SongEntry songInfo) {
		loopLoop:
		for(SongsetInfo genre: TAudioInterface.genreConfigs) {
			if(genre.name.equals(songInfo.author)) {
				for(Songset songset: genre.songsets) {
					if(songset.fileName.equals(songInfo.fileName)) {
						// A copy is stored, so the length and description set below do not change
						// the entry in genreConfigs.
						Songset newSongset = new Songset(songset.description, songset.length, songset.title, songset.category, songset.fileName);
						newSongset.length = songInfo.length;
						newSongset.description = songInfo.description;
						songsetStore.setSongset(songInfo.author, newSongset);
						songsetStore.autoAccent = songInfo.enabled;
						songsetStore.countIn = songInfo.looped;

						SongRepository songDesc = new SongRepository(this);
						// songInfo.bpm is used both as the key for loading sections and as songId.
						songInfo.parts = songDesc.loadSections(songInfo.bpm);
						songsetStore.currentSong = songInfo;
						songsetStore.songId = songInfo.bpm;
						Log.e("project", songInfo.name);
						// State is saved before the title update and the broadcast, so receivers
						// of songinfochanged read the saved song.
						songsetStore.saveState(this);

						titleView.setText(songInfo.name);

						Intent infoIntent = new Intent("com.bravofen.taudio.songinfochanged");
						l0.a_2.a(this).c(infoIntent);
						// Leaves both loops; the return below runs only when the genre matched but
						// no songset did.
						break loopLoop;
					}
				}
				return;
			}
		}
	}

	/**
	 * The engine is torn down only if it is playing at destroy time.
	 */
	@Override
	public void onDestroy() {
		if(TAudioInterface.isEnginePlaying()) {
			TAudioInterface.stopPlayback();
			TAudioInterface.stopAll();
			TAudioInterface.destroyEngine();
		}
		super.onDestroy();
	}

	/**
	 * Returns null for an unknown key.
	 */
	public Fragment getFragment(String key) {
		if(fragments.containsKey(key)) {
			return fragments.get(key);
		}

		return null;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Shown only when an ad is held and the user is not pro; app audio is muted for the ad.
	 */
	public void showInterstitialAd() {
		if(interstitialAd != null && !PurchaseManager.getInstance(this).isProActive()) {
			MobileAds.setAppMuted(true);
			interstitialAd.show(this);
		}
	}

	public void openWebPage(String url) {
		Intent openUrl = new Intent(this, WebActivity.class);
		openUrl.putExtra("open_url", url);
		startActivity(openUrl);
	}

	/**
	 * At most one rewarded ad is held. A failed load leaves the field null, so the next call tries
	 * again. Pro users never load one.
	 */
	public final void loadRewardedAd() {
		if(!PurchaseManager.getInstance(this).isProActive() && rewardedAd == null) {
			AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
			RewardedAd.load(this, "YOUR_REWARDED_AD_UNIT_ID",
					adRequest, new RewardedAdLoadCallback(){
						@Override
						public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
							rewardedAd = null;
						}

						@Override
						public void onAdLoaded(@NonNull Object rewardedAd) {
							MainActivity.this.rewardedAd = (RewardedAd) rewardedAd;
							MainActivity.this.rewardedAd.setFullScreenContentCallback(new InterstitialDismissCallback(this));
						}
					});
		}
	}

	public boolean isRewardedAdLoaded() {
		return rewardedAd != null;
	}

	/**
	 * Same rule as loadRewardedAd: one held ad, none for pro users, and a retry after failure.
	 */
	public final void loadInterstitialAd() {
		if(!PurchaseManager.getInstance(this).isProActive() && interstitialAd == null) {
			AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
			AdManagerInterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID",
					adRequest, new AdManagerInterstitialAdLoadCallback(){
						@Override
						public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
							interstitialAd = null;
						}

						@Override
				        public void onAdLoaded(@NonNull Object interstitialAd) {
							MainActivity.this.interstitialAd = (AdManagerInterstitialAd) interstitialAd;
							MainActivity.this.interstitialAd.setFullScreenContentCallback(new InterstitialShowCallback(this));
				        }
					});
		}
	}

	public interface ConfirmListener {
		void onConfirm();
	}
}
