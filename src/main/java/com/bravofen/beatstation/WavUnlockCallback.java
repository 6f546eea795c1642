/*
 * Connects the ad overlay to unlocking an export format. Dismissing the overlay opens the
 * subscribe screen. Tapping the ad shows the host activity's rewarded ad, and the reward
 * confirmation writes the format to the song database. Both paths cast the fragment's activity to
 * MainActivity.
 */
package com.bravofen.beatstation;

import app.core.SongDatabaseHelper;
import app.core.SubscribeFragment;

/**
 * Acts on the ad overlay's result for a locked export format ("wav" here, "mp3" in
 * Mp3UnlockCallback).
 */
public class WavUnlockCallback implements AdOverlay.AdListener
{
	public final SongFragment songFragment;
	public final String format;

	public WavUnlockCallback(SongFragment songFragment)
	{
		this(songFragment, "wav");
	}

	public WavUnlockCallback(SongFragment songFragment, String format)
	{
		this.songFragment = songFragment;
		this.format = format;
	}

	/**
	 * Closing without watching the ad leads to the subscribe screen.
	 */
	@Override
	public void onClose()
	{
		((MainActivity)songFragment.getActivity()).pushFragment(new SubscribeFragment(), "subscribe");
	}

	@Override
	public void onAdClick()
	{
		// The host is looked up when the tap happens, so the fragment must still be attached to a
		// MainActivity at that point.
		MainActivity host = (MainActivity)songFragment.getActivity();
		// Runs once the reward is confirmed. It stores the format in the vtable, which the export
		// menu checks, so that format exports from then on.
		MainActivity.ConfirmListener confirmListener = () -> {
			SongDatabaseHelper db1 = new SongDatabaseHelper(host);
			db1.insertVtableEntry(format);
		};
		// When no rewarded ad is loaded, tapping does nothing.
		if (host.rewardedAd != null) {
			AdRewardListener adRewardListener = new AdRewardListener(host, confirmListener);
			host.rewardedAd.show(host, adRewardListener);
		}
	}
}
