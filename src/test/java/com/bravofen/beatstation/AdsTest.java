/*
 * Drives the app's ad flow end to end under Robolectric. The ad classes on the test classpath
 * expose static nextAd fields that choose what the next load returns, and an appMuted flag that
 * records muting. The tests cover an interstitial shown once playback stops, no ads for a pro
 * user, a rewarded ad unlocking a locked songset, and the subscribe screen as the only option when
 * no rewarded ad is loaded.
 */
package com.bravofen.beatstation;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.core.SongDatabaseHelper;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AdsTest extends AppTestBase {

    /**
     * Runs before and after every test, so a queued ad or a mute state left by one test can't leak
     * into the next.
     */
    @Before
    @After
    public void noAds() {
        AdManagerInterstitialAd.nextAd = null;
        RewardedAd.nextAd = null;
        MobileAds.appMuted = false;
    }

    /**
     * Builds a fresh MotionEvent at 0,0 with both times set to now and dispatches it straight to
     * the view.
     */
    static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 0, 0, 0));
    }

    @Test
    public void stoppingPlaybackShowsInterstitialAndLoadsTheNext() throws Exception {
        // first is served to the launch-time load. second is queued afterwards, so the reload
        // after showing can be told apart by identity.
        AdManagerInterstitialAd first = new AdManagerInterstitialAd(), second = new AdManagerInterstitialAd();
        AdManagerInterstitialAd.nextAd = first;
        MainActivity main = Start.launch();
        assertSame(first, main.interstitialAd);
        AdManagerInterstitialAd.nextAd = second;
        PadFragment pads = (PadFragment) main.getSupportFragmentManager().findFragmentByTag("pad");
        View pad = ((android.view.ViewGroup) pads.padsPanel.getChildAt(0)).getChildAt(0);
        touch(pad, MotionEvent.ACTION_DOWN);
        touch(pad, MotionEvent.ACTION_UP);
        assertTrue(waitFor(TAudioInterface::isEnginePlaying));
        // The test expects ads to stay unmuted while the engine plays and to be muted only after
        // stopping.
        assertFalse(MobileAds.appMuted);
        TAudioInterface.stopPlayback();
        // Stopping runs asynchronously, so the test polls until the next ad has replaced the shown
        // one.
        assertTrue(waitFor(() -> main.interstitialAd == second));
        assertTrue(MobileAds.appMuted);
        assertNull(pads.activePad);
    }

    @Test
    public void proUserIsShownAndLoadedNoAds() throws Exception {
        AdManagerInterstitialAd ad = new AdManagerInterstitialAd();
        AdManagerInterstitialAd.nextAd = ad;
        MainActivity main = Start.launch();
        // A monthly expiry one day ahead makes the user pro before any ad call is made.
        BillingTest.storeExpiry(System.currentTimeMillis() + BillingTest.DAY, BillingTest.M);
        main.showInterstitialAd();
        assertFalse(MobileAds.appMuted);
        assertSame(ad, main.interstitialAd);
        RewardedAd.nextAd = new RewardedAd();
        main.loadRewardedAd();
        // Even with a rewarded ad queued, a pro user's load leaves rewardedAd null.
        assertNull(main.rewardedAd);
    }

    /** Opens the genre panel from the pads and swipes the carousel from POP to ROCK. */
    static GenreFragment openRock(MainActivity main) {
        PadFragment pads = (PadFragment) main.getSupportFragmentManager().findFragmentByTag("pad");
        pads.genrePanel.performClick();
        waitFor(() -> main.getFragment("genre").getView() != null);
        GenreFragment genre = (GenreFragment) main.getFragment("genre");
        GenreCardList cards = genre.genreCards;
        waitFor(() -> cards.laidOut);
        long t = SystemClock.uptimeMillis();
        float x = cards.getWidth() / 2f, y = cards.getHeight() / 2f;
        cards.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moving left by one card width within the same gesture switches the carousel to the next
        // genre, without any up event.
        cards.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, x - cards.cardWidth, y, 0));
        assertEquals("ROCK", cards.getGenreName());
        waitFor(() -> genre.songList.getChildCount() > 0);
        return genre;
    }

    @Test
    public void rewardUnlocksLockedSongsetInVtable() throws Exception {
        RewardedAd.nextAd = new RewardedAd();
        MainActivity main = Start.launch();
        assertTrue(main.isRewardedAdLoaded());
        GenreFragment genre = openRock(main);
        Songset rock1 = genre.info.songsets.get(0);
        assertFalse(rock1.unlocked);
        try {
            genre.songList.getChildAt(0).performClick();
            assertEquals(View.VISIBLE, main.findViewById(R.id.aditem).getVisibility());
            main.findViewById(R.id.aditem).performClick();
            // The reward unlocks only the tapped songset. Its name goes into the vtable, ROCK 2
            // stays absent, and the used ad is cleared.
            assertTrue(rock1.unlocked);
            assertTrue(new SongDatabaseHelper(main).containsVtableEntry("ROCK 1"));
            assertFalse(new SongDatabaseHelper(main).containsVtableEntry("ROCK 2"));
            assertNull(main.rewardedAd);
            // Reloading a saved ROCK song shows that the unlock is read back from the database,
            // not just held in memory.
            main.updateSongset(SongBase.save(main, "R", "ROCK", 120, "Intro", 1));
            assertTrue(main.songsetStore.songset.unlocked);
        } finally {
            // The reset sits in finally, so a failed assertion still leaves the songset locked for
            // later tests.
            rock1.unlocked = false;
        }
    }

    @Test
    public void lockedSongsetWithoutRewardedAdOffersOnlyPro() throws Exception {
        MainActivity main = Start.launch();
        GenreFragment genre = openRock(main);
        genre.songList.getChildAt(0).performClick();
        // With no rewarded ad loaded the ad item is hidden, leaving the subscribe item as the only
        // choice.
        assertEquals(View.GONE, main.findViewById(R.id.aditem).getVisibility());
        main.findViewById(R.id.subitem).performClick();
        assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("subscribe") != null));
        assertFalse(genre.info.songsets.get(0).unlocked);
    }
}
