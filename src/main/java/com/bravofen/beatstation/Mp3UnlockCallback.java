/*
 * Reuses WavUnlockCallback unchanged, passing only "mp3" as the format it unlocks.
 */
package com.bravofen.beatstation;

/**
 * Acts on the ad overlay's result for the locked MP3 export.
 */
public class Mp3UnlockCallback extends WavUnlockCallback
{
	public Mp3UnlockCallback(SongFragment songFragment)
	{
		super(songFragment, "mp3");
	}
}
