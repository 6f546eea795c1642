/*
 * Owns the local SQLite schema and the song queries on it. SongList holds one row per song,
 * SectionSet holds each song's ordered sections keyed by its _id, and Vtable stores encoded song
 * names as a membership set. Songs travel as SoundPackInfo objects whose bpm field carries the
 * SongList _id and whose other fields map to columns as in saveSong and loadSongs. Each write
 * method opens the writable database, locks on it, catches SQLiteException and closes the database
 * afterwards.
 */
package app.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;
import android.util.Log;

import com.bravofen.beatstation.TAudioInterface;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;

public class SongDatabaseHelper extends SQLiteOpenHelper
{
    public Context context;

    public SongDatabaseHelper(Context con)
    {
        // The file is db.db at version 1; onCreate runs only when the file is first created, so
        // schema edits there do not reach existing databases while onUpgrade does nothing.
        super(con, "db.db", null, 1);
        context = con;
    }

    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS " +
            "FavList (Genre VARCHAR(50) NOT NULL," +
            "Song VARCHAR(50) NOT NULL,Drumset VARCHAR(50) NOT NULL," +
            "Bpm INTEGER NOT NULL,Sig1 INTEGER NOT NULL," +
            "Sig2 INTEGER NOT NULL);");
        // SongList maps to SoundPackInfo as Title=name, Genre=author, Song=fileName,
        // Drumset=description, Bpm=length, Ready=looped, Autoaccent=enabled, with _id held in bpm.
        db.execSQL("CREATE TABLE IF NOT EXISTS " +
            "SongList (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "Title VARCHAR(250) NOT NULL," +
            "Genre VARCHAR(50) NOT NULL," +
            "Song VARCHAR(50) NOT NULL," +
            "Drumset VARCHAR(50) NOT NULL,Bpm INTEGER NOT NULL," +
            "Ready INTEGER,Autoaccent INTEGER NOT NULL," +
            "Modifytime INTEGER NOT NULL);");
        // SectionSet rows point to SongList._id without a foreign key; Loop is a section's
        // presetName, Section its index and OrderNum its position in the parts list.
        db.execSQL("CREATE TABLE IF NOT EXISTS " +
            "SectionSet (_id INTEGER NOT NULL," +
            "Loop VARCHAR(50) NOT NULL,Section INTEGER NOT NULL," +
            "OrderNum INTEGER NOT NULL);");
        // SS is the primary key, so inserting the same encoded name twice raises a constraint
        // error, a subclass of SQLiteException that insertVtableEntry catches and ignores.
        db.execSQL("CREATE TABLE IF NOT EXISTS " +
            "Vtable (SS VARCHAR(50) PRIMARY KEY);");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer)
    {
    }

    /**
     * True when at least one SongList row has exactly this title; a query error is reported as
     * false.
     */
    public boolean songTitleExists(String title)
    {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor;
        boolean exists;
        try
        {
            cursor = db.rawQuery(
				"select _id from SongList where Title=?",
				new String[]{title});
            exists = cursor.moveToFirst();
            cursor.close();
        }
        catch (SQLiteException e)
        {
            return false;
        }
        return exists;
    }

    public boolean containsVtableEntry(String songName) 
	{
        byte[] bytes = songName.getBytes(StandardCharsets.UTF_8);
        // Transforms the bytes in place before they are encoded
        TAudioInterface.getvv(bytes, bytes.length);
        // Flag 0 is Base64.DEFAULT, which ends the text with a newline; stored keys include it, so
        // this method and insertVtableEntry must keep the same transform and flags or lookups stop
        // matching.
        String encoded = Base64.encodeToString(bytes, 0);
        SQLiteDatabase db = getReadableDatabase();
        boolean exists;
        try
        {
            Cursor cursor = db.rawQuery(
				"select * from Vtable where SS=?", new String[]{encoded});
			
            exists = cursor.moveToFirst();
            cursor.close();
        }
        catch (SQLiteException e)
        {
            return false;
        }
        return exists;
    }

    public void insertVtableEntry(String songName) 
	{
        byte[] bytes = songName.getBytes(StandardCharsets.UTF_8);
        // Transforms the bytes in place before they are encoded
        TAudioInterface.getvv(bytes, bytes.length);
        String encoded = Base64.encodeToString(bytes, 0);
        SQLiteDatabase db = getWritableDatabase();
        // The lock only serializes callers that hold this same database object; each new helper
        // instance opens its own object.
        synchronized (db)
        {
            try
            {
                db.execSQL(
					"insert into Vtable values(?)", new Object[]{encoded});
            }
            catch (SQLiteException e)
            {
            }
        }
        // Closing after each write means the next call on this helper reopens the database.
        db.close();
    }

    /**
     * Sets Title to song.name on the row whose _id is song.bpm; a null or unknown bpm matches no
     * row and changes nothing.
     */
    public void updateSongTitle(SoundPackInfo song) 
	{
        SQLiteDatabase db = getWritableDatabase();
        synchronized (db)
        {
            try
            {
                db.execSQL(
					"update SongList set Title=? where _id=?", 
					new Object[]{song.name, song.bpm});
            }
            catch (SQLiteException e)
            {
            }
        }
        db.close();
    }

    /**
     * Inserts a new SongList row when bpm is null or 0, else updates the row with _id=bpm. It then
     * replaces that id's SectionSet rows with the current parts in list order and returns the same
     * object, with bpm set to the new row id after an insert.
     */
    public SoundPackInfo saveSong(SoundPackInfo songInfo)
    {
        String sql;
        Object[] args;
        if ((songInfo.bpm == null) || (songInfo.bpm.intValue() == 0)) 
		{
            sql = "insert into SongList(Title,Genre,Song,Drumset,Bpm,"
				+ "Ready,Autoaccent,Modifytime) values(?,?,?,?,?,?,?,?)";
            args = new Object[] 
			{
				songInfo.name, 
				songInfo.author, 
				songInfo.fileName, 
				songInfo.description, 
				Integer.valueOf(songInfo.length), 
				Boolean.valueOf(songInfo.looped) ? 1 : 0, 
				Boolean.valueOf(songInfo.enabled) ? 1 : 0, 
				Long.valueOf(new Date().getTime())
			};
        }
        else 
		{
            sql = "update SongList set Title=?,Genre=?,Song=?," +
				"Drumset=?,Bpm=?,Ready=?,Autoaccent=?," +
				"Modifytime=? where _id=?";
            args = new Object[] 
			{
				songInfo.name, 
				songInfo.author,
				songInfo.fileName, 
				songInfo.description,
				Integer.valueOf(songInfo.length),
				Boolean.valueOf(songInfo.looped) ? 1 : 0, 
				Boolean.valueOf(songInfo.enabled) ? 1 : 0, 
				Long.valueOf(new Date().getTime()), songInfo.bpm
			};
        }
        SQLiteDatabase db = getWritableDatabase();
        synchronized (db)
        {
            try
            {
                db.execSQL(sql, args);
                // The same test as above, checked again before bpm is changed, picks the insert
                // case that needs the id SQLite just assigned.
                if ((songInfo.bpm == null) || (songInfo.bpm.intValue() == 0)) 
				{
                    // last_insert_rowid() belongs to the connection, so it must run on this db
                    // right after the insert; the FROM clause repeats the value once per row and
                    // moveToFirst reads the first.
                    Cursor soundfontCursor = db.
						rawQuery("select last_insert_rowid() from SongList", null);
                    if (soundfontCursor.moveToFirst()) 
					{
                        songInfo.bpm = Integer.valueOf(soundfontCursor.getInt(0));
                    }
                    soundfontCursor.close();
                }
                // Deleting before re-inserting keeps SectionSet equal to parts; with null parts
                // the song is left with no sections. A null bpm here makes the text "_id=null",
                // which matches no row.
                db.execSQL(
					"delete from SectionSet where _id="+songInfo.bpm);
                if (songInfo.parts != null) 
				{
                    for (int i = 0; i < songInfo.parts.size(); i++) 
					{
                        BeatLabel iSection = songInfo.parts.get(i);
                        // OrderNum is the list position i, which loadSections sorts on to restore
                        // the order.
                        db.execSQL(
							"insert into SectionSet values(?,?,?,?)",
							new Object[]{songInfo.bpm, iSection.presetName, Integer.valueOf(iSection.index), Integer.valueOf(i)});
                    }
                }
            }
            catch (SQLiteException e)
            {
                // On a SQLite error the message is logged, later statements are skipped, and
                // songInfo is still returned.
                Log.e("datahelper", e.getLocalizedMessage());
            }
        }
        db.close();
        return songInfo;
    }

    /**
     * Rebuilds a song's parts in OrderNum order: each row's Loop name goes to BeatLabel.loadLabel
     * and Section becomes index. An unknown id or an error gives an empty list.
     */
    public ArrayList<BeatLabel> loadSections(int id)
	{
        String query = "SELECT * FROM SectionSet where _id="
			+ id + " order by OrderNum";
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<BeatLabel> arrayList = new ArrayList<>();
        synchronized (db)
        {
            try
            {
                Cursor cursor = db.rawQuery(query, null);
                while (cursor.moveToNext())
                {
                    BeatLabel content = new BeatLabel();
                    content.loadLabel(context, cursor.getString(cursor.getColumnIndex("Loop")));
                    content.index = cursor.getInt(cursor.getColumnIndex("Section"));
                    arrayList.add(content);
                }
                cursor.close();
            }
            catch (SQLiteException e)
            {
            }
        }
        db.close();
        return arrayList;
    }

    /**
     * Removes the SongList row and its SectionSet rows for _id=song.bpm; Vtable is keyed by name
     * and is not touched.
     */
    public void deleteSong(SoundPackInfo song) 
	{
        SQLiteDatabase db = getWritableDatabase();
        synchronized (db)
        {
            try
            {
				db.execSQL("DELETE FROM SongList where _id="+song.bpm);
				db.execSQL("DELETE FROM SectionSet where _id="+song.bpm);
			}
            catch (SQLiteException e) {}
        }
        db.close();
    }

    /**
     * Newest first by _id; the mapping mirrors saveSong, and Ready and Autoaccent read as true
     * only when exactly 1.
     */
    public ArrayList<SoundPackInfo> loadSongs()
	{
        String query = "SELECT * FROM SongList order by _id desc";
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<SoundPackInfo> arrayList = new ArrayList<>();
        synchronized (db)
        {
            try
            {
                Cursor cursor = db.rawQuery(query, null);
                while (cursor.moveToNext())
                {
                    SoundPackInfo info = new SoundPackInfo();
                    info.bpm = Integer.valueOf(cursor.getInt(cursor.getColumnIndex("_id")));
                    info.enabled = cursor.getInt(cursor.getColumnIndex("Autoaccent")) == 1;
                    info.length = cursor.getInt(cursor.getColumnIndex("Bpm"));
                    info.author = cursor.getString(cursor.getColumnIndex("Genre"));
                    info.looped = cursor.getInt(cursor.getColumnIndex("Ready")) == 1;
                    info.fileName = cursor.getString(cursor.getColumnIndex("Song"));
                    info.name = cursor.getString(cursor.getColumnIndex("Title"));
                    info.description = cursor.getString(cursor.getColumnIndex("Drumset"));
                    arrayList.add(info);
                }
                cursor.close();
            }
            catch (SQLiteException e)
            {
            }
        }
        db.close();
        return arrayList;
    }
}
