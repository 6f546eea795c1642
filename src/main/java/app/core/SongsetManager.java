/*
 * Holds the current selection (genre, songset, current saved song and its id, count-in and
 * auto-accent flags) as a process-wide singleton from getInstance. The constructor restores it
 * from the CurrentSet preferences, or on first launch takes the first songset of the first genre
 * config, saves a default song and writes the preferences. saveState writes the selection back to
 * preferences and to the song's SongList row. Song rows and sections go through
 * SongDatabaseHelper, with SoundPackInfo.bpm carrying the row id.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.bravofen.beatstation.R;
import com.bravofen.beatstation.Songset;
import com.bravofen.beatstation.SongsetInfo;
import com.bravofen.beatstation.TAudioInterface;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class SongsetManager
{
	public String genre;
	public Songset songset;
	public SoundPackInfo currentSong;
	public boolean countIn;
	public boolean autoAccent;
	/**
	 * Row id stored in preferences under songid; 0 matches no SongList row.
	 */
	public Integer songId;
	
	/**
	 * Set once by getInstance and never reset.
	 */
	public static SongsetManager instance;
	public static HashMap<Integer, String> padNames = new HashMap<>();
	static
	{
		padNames.put(1, "1234");
		padNames.put(2, "Accent");
		padNames.put(3, "Empty");
		padNames.put(4, "Fill_A1");
		padNames.put(5, "Fill_A2");
		padNames.put(6, "Fill_A3");
		padNames.put(7, "Fill_B1");
		padNames.put(8, "Fill_B2");
		padNames.put(9, "Fill_B3");
		padNames.put(10, "Intro");
		padNames.put(11, "Main_A");
		padNames.put(12, "Main_B");
		padNames.put(13, "Outro");
		padNames.put(14, "Transition_A");
		padNames.put(15, "Transition_B");
	}

	public SongsetManager(Context ctx)
	{
		SharedPreferences prefs = ctx.getSharedPreferences("CurrentSet",0);

		// Only first-time setup and saveState write soundfont, so its absence marks a first
		// launch.
		if (!prefs.contains("soundfont"))
		{
			// First-time setup
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			// Use first songset of first genre
			SongsetInfo genreConfig = TAudioInterface.genreConfigs.get(0);
			// Index 0 throws if genreConfigs or that genre's songsets list is empty, so configs
			// must be loaded before the first getInstance.
			Songset songset = genreConfig.songsets.get(0);
			
			genre = genreConfig.name;
			// A copy, so later setSongset edits change this object and not the genre config entry.
			this.songset = new Songset(
				songset.drumset,
				songset.bpm,
				songset.beatsPerBar,
				songset.beatUnit,
				songset.name);
			this.songset.unlocked = songset.unlocked;
			
			// Must follow the genre assignment, since createDefaultSong copies genre, countIn and
			// autoAccent from this manager.
			SoundPackInfo song = createDefaultSong(ctx, songset);
			// The default song's bpm holds its new row id; a failed save (null) or a non-positive id
			// leaves songId 0.
			if (song.bpm != null && song.bpm > 0)
			{
				songId = song.bpm;
				currentSong = song;
			}
			else
			{
				// 0 matches no row, so the next launch saves a default song again.
				songId = 0;
				currentSong = song;
			}
			
			prefsEditor.putString("genre",genre);
			prefsEditor.putString("soundfont",songset.drumset);
			prefsEditor.putString("song",songset.name);
			prefsEditor.putInt("bpm",songset.bpm);
			prefsEditor.putInt("sig1",songset.beatsPerBar);
			prefsEditor.putInt("sig2",songset.beatUnit);
			prefsEditor.putBoolean("countin",countIn);
			prefsEditor.putBoolean("autoaccent",autoAccent);
			prefsEditor.putInt("songid",songId);
			prefsEditor.apply();
		}
		else
		{
			genre = prefs.getString("genre","POP");
			countIn = prefs.getBoolean("countin",false);
			autoAccent = prefs.getBoolean("autoaccent",false);
			String soundpack = prefs.getString("soundfont","ACOUSTIC");
			String songName = prefs.getString("song","POP 1");
			int bpm = prefs.getInt("bpm",90);
			int sig1 = prefs.getInt("sig1",4);
			int sig2 = prefs.getInt("sig2",4);
			
			int songId = prefs.getInt("songid",0);
			this.songId = songId;
			SongDatabaseHelper db = new SongDatabaseHelper(ctx);
			String query = "SELECT * FROM SongList WHERE _id=" + songId;
			SQLiteDatabase readableDb = db.getReadableDatabase();
			SoundPackInfo song = null;
			synchronized (readableDb)
			{
				try
				{
					Cursor cursor = readableDb.rawQuery(query, null);
					if (cursor.moveToNext())
					{
						song = new SoundPackInfo();
						song.bpm = cursor.getInt(cursor.getColumnIndex("_id"));
						song.enabled = cursor.getInt(cursor.getColumnIndex("Autoaccent")) == 1;
						song.length = cursor.getInt(cursor.getColumnIndex("Bpm"));
						song.author = cursor.getString(cursor.getColumnIndex("Genre"));
						song.looped = cursor.getInt(cursor.getColumnIndex("Ready")) == 1;
						song.fileName = cursor.getString(cursor.getColumnIndex("Song"));
						song.name = cursor.getString(cursor.getColumnIndex("Title"));
						song.description = cursor.getString(cursor.getColumnIndex("Drumset"));
					}
					cursor.close();
				}
				catch (SQLiteException e)
				{
				}
			}
			// Closed before loadSections, which reopens the database through the same helper.
			readableDb.close();
			currentSong = song;
			// A stored id that matches no row, e.g. of a deleted song, gets a new default song, as
			// on first launch.
			if (currentSong == null)
			{
				currentSong = createDefaultSong(ctx, new Songset(soundpack, bpm, sig1, sig2, songName));
				songId = currentSong.bpm == null ? 0 : currentSong.bpm;
				this.songId = songId;
				prefs.edit().putInt("songid", songId).apply();
			}
			
			// Sections are read from SectionSet under songId, so a default song just created gets
			// back the parts saveSong stored.
			currentSong.parts = db.loadSections(songId);
			// The songset comes from the stored preferences, not from the song row's columns.
			songset = new Songset(soundpack, bpm, sig1, sig2, songName);
			// unlocked is true only if this song name was recorded through insertVtableEntry.
			songset.unlocked = db.containsVtableEntry(songset.name);
		}
	}

	/**
	 * Requires songset and currentSong to be non-null, which both constructor branches ensure;
	 * Title stays currentSong.name and SectionSet is not rewritten.
	 */
	public void saveState(Context ctx)
	{
		SharedPreferences prefs = ctx.getSharedPreferences("CurrentSet", 0);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putString("genre",genre);
		editor.putString("soundfont",songset.drumset);
		editor.putString("song",songset.name);
		editor.putInt("bpm",songset.bpm);
		editor.putInt("sig1",songset.beatsPerBar);
		editor.putInt("sig2",songset.beatUnit);
		editor.putInt("songid",songId);
		editor.putBoolean("countin",countIn);
		editor.putBoolean("autoaccent",autoAccent);
		editor.apply();
		
		// Same field mapping as SongDatabaseHelper.saveSong: length holds bpm, author the genre,
		// looped countIn, enabled autoAccent, fileName the song name, description the drumset.
		currentSong.enabled = autoAccent;
		currentSong.length = songset.bpm;
		currentSong.author = genre;
		currentSong.looped = countIn;
		currentSong.fileName = songset.name;
		currentSong.enabled = autoAccent;
		currentSong.description = songset.drumset;
		
		SongDatabaseHelper songDB = new SongDatabaseHelper(ctx);
		Object[] args = {
			currentSong.name,
			currentSong.author,
			currentSong.fileName,
			currentSong.description,
			currentSong.length,
			currentSong.looped ? 1 : 0,
			currentSong.enabled ? 1 : 0,
			new Date().getTime(),
			currentSong.bpm
		};
		SQLiteDatabase db = songDB.getWritableDatabase();
		synchronized (db)
		{
			try
			{
				// A null currentSong.bpm binds NULL, which matches no row, so nothing is updated.
				db.execSQL("update SongList set Title=?,Genre=?,Song=?,Drumset=?,Bpm=?,Ready=?,Autoaccent=?,Modifytime=? where _id=?",
					args);
			}
			catch (SQLiteException e)
			{
			}
		}
		db.close();
	}

	/**
	 * Builds a song titled by R.string.title_default from the songset and this manager's genre and
	 * flags, with six fixed sections at indexes 1, 2, 1, 2, 1, 1, and saves it with saveSong.
	 * After a successful insert, the returned bpm is the new row id.
	 */
	public SoundPackInfo createDefaultSong(Context ctx, Songset songset)
	{
		SoundPackInfo info = new SoundPackInfo();
		info.name = ctx.getResources().getString(R.string.title_default);
		info.description = songset.drumset;
		info.fileName = songset.name;
		info.looped = countIn;
		info.author = genre;
		info.length = songset.bpm;
		info.enabled = autoAccent;
		ArrayList<BeatLabel> parts = new ArrayList<>();
		
		BeatLabel b0 = new BeatLabel();
		b0.loadLabel(ctx, "Intro");
		b0.index = 1;
		parts.add(b0);
		
		BeatLabel b1 = new BeatLabel();
		b1.loadLabel(ctx,"Main_A");
		b1.index = 2;
		parts.add(b1);
		
		BeatLabel b2 = new BeatLabel();
		b2.loadLabel(ctx,"Transition_A");
		b2.index = 1;
		parts.add(b2);
		
		BeatLabel b3 = new BeatLabel();
		b3.loadLabel(ctx,"Main_B");
		b3.index = 2;
		parts.add(b3);
		
		BeatLabel b4 = new BeatLabel();
		b4.loadLabel(ctx,"Outro");
		b4.index = 1;
		parts.add(b4);
		
		BeatLabel b5 = new BeatLabel();
		b5.loadLabel(ctx,"Accent");
		b5.index = 1;
		parts.add(b5);
		
		info.parts = parts;
		SongDatabaseHelper sdh = new SongDatabaseHelper(ctx);
		info = sdh.saveSong(info);
		
		return info;
	}

	/**
	 * Copies values into the existing songset object instead of replacing it, so every holder of
	 * that reference sees the change; nothing is stored until saveState.
	 */
	public void setSongset(String genre_, Songset set_)
	{
		genre = genre_;
		songset.bpm = set_.bpm;
		songset.drumset = set_.drumset;
		songset.beatsPerBar = set_.beatsPerBar;
		songset.beatUnit = set_.beatUnit;
		songset.name = set_.name;
		songset.unlocked = set_.unlocked;
	}

	/**
	 * The class lock makes concurrent first calls build only one manager; the ctx passed to later
	 * calls is ignored.
	 */
	public static SongsetManager getInstance(Context ctx)
	{
		synchronized (SongsetManager.class)
		{
			if (instance == null) 
			{
				instance = new SongsetManager(ctx);
			}
		}

		return instance;
	}
	
	/**
	 * Returns null for any index outside 1 to 15.
	 */
	public String getPadName(int index)
	{
		return padNames.get(index);	
	}

}
