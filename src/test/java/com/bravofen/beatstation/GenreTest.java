/*
 * Tests the genre browser opened from the pad screen's genre panel. It covers a carousel of genre
 * cards swiped by synthetic touches, the songset list beneath it, favourites, and locked songsets
 * that open an overlay offering a rewarded ad or a subscription. A chosen songset must reach the
 * pad panels, the engine, the song screen and the saved state. Lock flags live on the static
 * TAudioInterface.genreConfigs, so they are reset before and after each test.
 */
package com.bravofen.beatstation;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.core.SongDatabaseHelper;
import app.core.SongsetManager;
import app.core.SubscribeFragment;

import com.google.android.gms.ads.rewarded.RewardedAd;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GenreTest extends PadScreen {
    GenreFragment g;

    /**
     * Leaves only POP songsets unlocked, so an unlock made by one test does not carry into
     * another.
     */
    @Before
    @After
    public void relock() {
        for (SongsetInfo i : TAudioInterface.genreConfigs) {
            for (Songset s : i.songsets) s.unlocked = i.name.equals("POP");
        }
    }

    void browse() throws Exception {
        open();
        p.genrePanel.performClick();
        idle();
        g = (GenreFragment) m.getFragment("genre");
    }

    /**
     * Sends down, move and up events half a second apart; a negative dx moves the finger left.
     */
    void swipe(float dx) {
        View c = g.genreCards;
        c.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 50, 0));
        c.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_MOVE, 200 + dx, 50, 0));
        c.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 200 + dx, 50, 0));
        idle();
    }

    String names() {
        RecyclerView.Adapter a = g.songList.getAdapter();
        String s = g.genreCards.getGenreName() + ":";
        for (int i = 0; i < a.getItemCount(); i++) s += " " + ((TextView) row(g.songList, i).findViewById(R.id.songname_txt)).getText();
        return s;
    }

    void fav(int i) {
        row(g.songList, i).findViewById(R.id.fav_img).performClick();
    }

    /**
     * The overlay is expected as the first child of the last view added to the content frame.
     */
    View overlayItem(int id) {
        ViewGroup c = m.findViewById(android.R.id.content);
        View v = ((ViewGroup) c.getChildAt(c.getChildCount() - 1)).getChildAt(0);
        assertTrue(v instanceof AdOverlay);
        return v.findViewById(id);
    }

    @Test
    public void carouselMovesAndChosenSongsetReachesScreensStoreAndEngine() throws Exception {
        browse();
        // A pad is tapped first so that choosing a songset can be seen to clear the active pad and
        // stop the engine.
        tap(pad(11));
        assertEquals("POP: POP 1 (4/4) POP 2 (4/4)", names());
        // From POP, a left drag shows ROCK, and two right drags from there reach JAZZ.
        swipe(-300);
        assertEquals("ROCK: ROCK 1 (4/4) ROCK 2 (4/4)", names());
        swipe(300);
        swipe(300);
        assertEquals("JAZZ: JAZZ 1 (3/4) JAZZ 2 (6/8)", names());
        swipe(-300);
        // Back on POP, choosing POP 2 hides the browser and carries its kit ELECTRO, tempo 110 and
        // 4/4 to the panels, the engine, the song screen and the saved songset.
        row(g.songList, 1).performClick();
        idle();
        assertTrue(g.isHidden());
        assertTrue(waitFor(() -> p.activePad == null));
        assertFalse(TAudioInterface.isEnginePlaying());
        assertEquals("POP 2 ELECTRO 110 4/4", p.genreText.getText() + " " + p.drumsetText.getText() + " " + p.bpmText.getText() + " " + p.sigText.getText());
        assertEquals("ELECTRO@110", engine());
        m.songPadButton.performClick();
        idle();
        Fragment song = m.getSupportFragmentManager().findFragmentByTag("song");
        assertEquals("POP 2", ((TextView) song.getView().findViewById(R.id.genre_txt)).getText().toString());
        SongsetManager s = saved();
        assertEquals("POP POP 2 ELECTRO 110", s.genre + " " + s.songset.name + " " + s.songset.drumset + " " + s.songset.bpm);
    }

    @Test
    public void favouritesAreAddedListedChosenWithTheirGenreAndRemoved() throws Exception {
        browse();
        // Favouriting POP 1, then POP 2, then POP 1 again toggles POP 1 off, leaving only POP 2.
        fav(0);
        fav(1);
        fav(0);
        swipe(-300);
        // The favourites filter lists POP 2 even while ROCK is the visible genre. Choosing it
        // switches the project genre to POP.
        g.favButton.performClick();
        assertEquals("ROCK: POP 2 (4/4)", names());
        assertTrue(row(g.songList, 0).findViewById(R.id.fav_img).isSelected());
        row(g.songList, 0).performClick();
        idle();
        assertEquals("POP", p.projectStore.genre);
        assertEquals("POP 2", p.genreText.getText().toString());
    }

    @Test
    public void lockedSongsetUnlocksByAdOrOffersSubscription() throws Exception {
        RewardedAd.nextAd = new RewardedAd();
        browse();
        // JAZZ 2 is locked, so tapping it leaves POP 1 selected and opens the overlay.
        swipe(300);
        row(g.songList, 1).performClick();
        assertEquals("POP 1", p.genreText.getText().toString());
        // The ad stores a JAZZ 2 entry. Tapping the row again then selects it with its 6/8
        // signature, sets sigCount 6 on pad 10 and saves the unlocked flag.
        overlayItem(R.id.aditem).performClick();
        idle();
        assertTrue(new SongDatabaseHelper(m).containsVtableEntry("JAZZ 2"));
        row(g.songList, 1).performClick();
        idle();
        assertEquals("JAZZ 2 6/8 6", p.genreText.getText() + " " + p.sigText.getText() + " " + pad(10).sigCount);
        assertEquals(7, TAudioInterface.getNotes("1234").size());
        assertTrue(saved().songset.unlocked);
        // The ad that was shown has been consumed.
        assertNull(m.rewardedAd);
        // JAZZ 1 is still locked and no ad is loaded, so the overlay hides the ad item. The
        // subscription item opens SubscribeFragment, and the selection stays on JAZZ 2.
        row(g.songList, 0).performClick();
        assertEquals(View.GONE, overlayItem(R.id.aditem).getVisibility());
        overlayItem(R.id.subitem).performClick();
        idle();
        assertTrue(m.getSupportFragmentManager().findFragmentByTag("subscribe") instanceof SubscribeFragment);
        assertEquals("JAZZ 2", p.genreText.getText().toString());
    }

    /**
     * Returns the bitmap behind a card's background image, or null when the card has no drawable.
     */
    Bitmap cover(int card) {
        BitmapDrawable d = (BitmapDrawable) ((ImageView) g.genreCards.cards[card].findViewById(R.id.genre_card_bg_img)).getDrawable();
        return d == null ? null : d.getBitmap();
    }

    @Test
    public void genreWithoutCoverAndCarouselAttachedAgain() throws Exception {
        open();
        SongsetInfo folk = new SongsetInfo(new ArrayList<>(), "FOLK"); // no Covers/FOLK.png
        // genreConfigs is static, so the extra genre is removed in finally whatever the outcome.
        TAudioInterface.genreConfigs.add(folk);
        try {
            p.genrePanel.performClick();
            idle();
            g = (GenreFragment) m.getFragment("genre");
            // The first card shows no image instead of failing.
            assertNull(cover(0));
            // Detaching the carousel, re-adding it at the same index and then nudging it must
            // leave card 1's cover bitmap unrecycled.
            ViewGroup parent = (ViewGroup) g.genreCards.getParent();
            int at = parent.indexOfChild(g.genreCards);
            parent.removeView(g.genreCards);
            parent.addView(g.genreCards, at);
            swipe(-10);
            assertFalse(cover(1).isRecycled());
        } finally {
            TAudioInterface.genreConfigs.remove(folk);
        }
    }
}
