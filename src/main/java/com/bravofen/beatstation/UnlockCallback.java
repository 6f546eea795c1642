/*
 * Reacts to the ad overlay for a locked songset. Closing it opens the subscribe screen. Clicking
 * the ad plays the host's rewarded ad and gives AdRewardListener a ConfirmListener that marks the
 * songset unlocked, records its name with insertVtableEntry, and rebinds the fragment's list.
 */
package com.bravofen.beatstation;

import app.core.SongDatabaseHelper;
import app.core.SubscribeFragment;

public class UnlockCallback implements AdOverlay.AdListener
{
	public final GenreFragment genreFragment;
	public final Songset songset;
	
	public UnlockCallback(GenreFragment genreFragment, Songset songset)
	{
		this.genreFragment = genreFragment;
		this.songset = songset;
	}
	
	@Override
	public void onClose()
	{
		((MainActivity)genreFragment.getActivity()).pushFragment(new SubscribeFragment(), "subscribe");
	}
	
	@Override
	public void onAdClick()
	{
		MainActivity host = (MainActivity)genreFragment.getActivity();
		MainActivity.ConfirmListener confirmListener = () -> {
			songset.unlocked = true;
			SongDatabaseHelper db1 = new SongDatabaseHelper(genreFragment.requireContext());
			db1.insertVtableEntry(songset.name);
			if (genreFragment.songList != null) {
				if (genreFragment.songList.getAdapter() != null) {
					genreFragment.songList.getAdapter().notifyDataSetChanged();
				}
			}
		};
		// When no rewarded ad is loaded, clicking the ad does nothing.
		if (host.rewardedAd != null) {
			AdRewardListener adRewardListener = new AdRewardListener(host, confirmListener);
			host.rewardedAd.show(host, adRewardListener);
		}
	}
}
