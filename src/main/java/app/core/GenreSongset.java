package app.core;

import com.bravofen.beatstation.Songset;

/**
 * Songset associated with a genre.
 */
public class GenreSongset extends Songset
{

	// Genre name
	public String genre;

	public GenreSongset(String genre, String drumset, int bpm, int beatsPerBar, int beatUnit, String name)
	{
		// The remaining arguments are passed to Songset in the same order.
		super(drumset, bpm, beatsPerBar, beatUnit, name);
		this.genre = genre;
	}

}
