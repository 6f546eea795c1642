package app.core;

import com.bravofen.beatstation.Songset;

/**
 * Songset associated with a genre.
 */
public class GenreSongset extends Songset
{

	// Genre name
	public String genre;

	public GenreSongset(String genre, String soundfont, int bpm, int sig1, int sig2, String song)
	{
		// The remaining arguments are passed to Songset in the same order.
		super(soundfont, bpm, sig1, sig2, song);
		this.genre = genre;
	}

}
