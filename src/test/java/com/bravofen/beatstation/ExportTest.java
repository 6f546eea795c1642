/*
 * Exercises audio export end to end: a song is built through SongBase, the export button and a
 * format are tapped, and the resulting file is measured and its header parsed. Formats start
 * locked and open only after a rewarded ad stores the format key in the database, or after the key
 * is inserted directly. A locked format shows an overlay that offers the ad or a subscription.
 * RewardedAd.nextAd is a static hook, so it is cleared after every test.
 */
package com.bravofen.beatstation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.core.SongDatabaseHelper;

import com.google.android.gms.ads.rewarded.RewardedAd;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ExportTest extends SongBase {
    /**
     * Clears the static ad slot so that an ad armed by one test is not served in the next.
     */
    @After
    public void noAd() {
        RewardedAd.nextAd = null;
    }

    /**
     * Every export lands at BeatStation/S.<ext> on external storage, so one helper serves every
     * format.
     */
    File out(String ext) {
        return new File(Environment.getExternalStorageDirectory(), "BeatStation/S." + ext);
    }

    /** Taps the export button, then the format; returns what the format opened. */
    ExportDialog export(int format) {
        click(R.id.export_btn);
        top().findViewById(format).performClick();
        idle();
        // Null means the format was locked, so the overlay opened instead of the progress dialog.
        return ShadowDialog.getLatestDialog() instanceof ExportDialog ? (ExportDialog) ShadowDialog.getLatestDialog() : null;
    }

    /** Unlocks the format through the ad overlay's rewarded ad. */
    void watchAd(int format, String key) {
        // A locked format yields no dialog and has no stored key yet; clicking the visible ad item
        // must store the key.
        assertNull(export(format));
        assertFalse(new SongDatabaseHelper(m).containsVtableEntry(key));
        View ad = top().findViewById(R.id.aditem);
        assertEquals(View.VISIBLE, ad.getVisibility());
        ad.performClick();
        idle();
        assertTrue(new SongDatabaseHelper(m).containsVtableEntry(key));
    }

    ExportDialog done(ExportDialog d) {
        // Uses the long timeout because the dialog stays open until the export ends.
        assertTrue(waitLong(() -> !d.isShowing()));
        return d;
    }

    @Test
    public void wavAfterRewardedAd() throws Exception {
        RewardedAd.nextAd = new RewardedAd();
        song(120, "Intro", 1, "Main_A", 2);
        watchAd(R.id.btn_export_wav, "wav");
        // Showing the ad consumes it, leaving no loaded ad on the activity.
        assertNull(m.rewardedAd);
        ExportDialog d = done(export(R.id.btn_export_wav));
        // The progress bar counts bars: Intro 1 plus Main_A 2 gives 3.
        assertEquals(3, d.progressBar.getMax());
        assertEquals(3, d.progressBar.getProgress());
        File w = out("wav");
        long data = w.length() - 44;
        // Expected data size: 3 bars × 4 beats × 0.5 s at 120 bpm = 6 s, × 44100 frames × 4 bytes
        // = 1,058,400 bytes, within 8000.
        assertEquals(3 * 4 * 60 / 120.0 * 44100 * 4, data, 8000);
        RandomAccessFile r = new RandomAccessFile(w, "r");
        byte[] h = new byte[44];
        r.readFully(h);
        r.close();
        // The standard 44-byte RIFF/WAVE header holds the chunk size at offset 4 (data + 36), the
        // sample rate at 24 and the data size at 40.
        assertEquals("RIFF", new String(h, 0, 4));
        assertEquals("WAVEfmt ", new String(h, 8, 8));
        assertEquals("data", new String(h, 36, 4));
        assertEquals(data + 36, le(h, 4));
        assertEquals(data, le(h, 40));
        assertEquals(44100, le(h, 24));
        // The started activity carries the share intent as EXTRA_INTENT, and that intent's stream
        // must be the exported file's URI.
        Intent share = shadowOf(m).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(w), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Reads an unsigned little-endian 32-bit value. The top byte is widened to long before the
     * shift, so a byte of 0x80 or more does not make the result negative.
     */
    static long le(byte[] b, int i) {
        return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8 | (b[i + 2] & 0xff) << 16 | (long) (b[i + 3] & 0xff) << 24;
    }

    @Test
    public void mp3LockedOffersProThenAd() throws Exception {
        song(120, "Main_A", 4);
        assertNull(export(R.id.btn_export_mp3));
        // With no rewarded ad loaded, the ad item is hidden and only the subscription item is
        // offered; it opens the subscribe screen.
        assertEquals(View.GONE, top().findViewById(R.id.aditem).getVisibility());
        top().findViewById(R.id.subitem).performClick();
        idle();
        assertNotNull(m.getSupportFragmentManager().findFragmentByTag("subscribe"));
        RewardedAd.nextAd = new RewardedAd();
        m.loadRewardedAd();
        watchAd(R.id.btn_export_mp3, "mp3");
        // Unlocks are per format: watching the ad for mp3 does not unlock wav.
        assertFalse(new SongDatabaseHelper(m).containsVtableEntry("wav"));
        done(export(R.id.btn_export_mp3));
        byte[] h = new byte[2];
        RandomAccessFile r = new RandomAccessFile(out("mp3"), "r");
        r.readFully(h);
        // Expected size at 192 kbit/s: 4 bars × 4 beats × 0.5 s = 8 s × 24000 bytes/s = 192,000
        // bytes, within 4000.
        assertEquals(4 * 4 * 60 / 120.0 * 192000 / 8, r.length(), 4000);
        r.close();
        // The file must start either with an MPEG frame sync (0xFF, then a byte with its top three
        // bits set) or with an ID3 tag.
        assertTrue(h[0] == -1 && (h[1] & 0xe0) == 0xe0 || new String(h).equals("ID"));
        assertFalse(out("wav").exists());
    }

    @Test
    public void cancelAndEmptySong() throws Exception {
        // 300 bars at 300 bpm keep the export running long enough for the cancel to land part way
        // through.
        song(300, "Main_A", 300);
        new SongDatabaseHelper(m).insertVtableEntry("wav");
        ExportDialog d = export(R.id.btn_export_wav);
        d.findViewById(R.id.cancel_button).performClick();
        idle();
        // Cancelling closes the dialog and leaves no file, and progress stops short of the 300
        // bars.
        assertFalse(d.isShowing() || out("wav").exists());
        assertTrue(d.progressBar.getProgress() < 300);
        // A saved song with no parts replaces the current one; exporting it ends with the
        // blank-song toast and writes no file.
        m.updateSongset(save(m, "S", "POP", 120));
        idle();
        done(export(R.id.btn_export_wav));
        assertEquals(m.getString(R.string.blanksong), ShadowToast.getTextOfLatestToast());
        assertFalse(out("wav").exists());
    }

    @Test
    public void halfNoteSongsetOpensTapsAndExports() throws Exception {
        song(120, "Main_A", 2);
        f.onSongsetChosen("POP", new Songset("ACOUSTIC", 120, 2, 2, "POP 1")); // 2/2, as the browser hands it on
        // One tap a second ago plus the touch below give the tap-tempo code a single interval of
        // about 1000 ms; the test expects the tempo shown to be within 10 of 120.
        f.tapTimes.add(System.currentTimeMillis() - 1000);
        f.getView().findViewById(R.id.bpmPanel).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        int bpm = Integer.parseInt(((TextView) f.getView().findViewById(R.id.bpm_txt)).getText().toString());
        assertEquals(120, bpm, 10);
        new SongDatabaseHelper(m).insertVtableEntry("wav");
        done(export(R.id.btn_export_wav));
        // The length uses the measured tempo and four beats per bar. At 120 bpm that is 2 × 4 ×
        // 0.5 s = 4 s, × 44100 × 4 = 705,600 bytes.
        assertEquals(2 * 4 * 60.0 / bpm * 44100 * 4, out("wav").length() - 44, 8000);
    }
}
