package com.bravofen.beatstation;

import app.core.SongDatabaseHelper;
import app.core.SubscribeFragment;

/**
 * Acts on the ad overlay's result for the locked MP3 export.
 */
public class Mp3UnlockCallback implements AdOverlay.AdListener
{
	public final SongFragment songFragment;

	public Mp3UnlockCallback(SongFragment songFragment)
	{
		this.songFragment = songFragment;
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
		MainActivity host = (MainActivity)songFragment.getActivity();
		// Runs once the reward is confirmed. It stores "mp3" in the vtable, which the export menu
		// checks, so MP3 exports from then on.
		MainActivity.ConfirmListener confirmListener = () -> {
			SongDatabaseHelper db1 = new SongDatabaseHelper(host);
			db1.insertVtableEntry("mp3");
		};
		// When no rewarded ad is loaded, tapping does nothing.
		if (host.rewardedAd != null) {
			AdRewardListener adRewardListener = new AdRewardListener(host, confirmListener);
			host.rewardedAd.show(host, adRewardListener);
		}
	}
}
