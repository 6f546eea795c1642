/*
 * Lists songsets to pick from, either for the genre shown through setSongsetInfo or for the user's
 * favourites stored in the FavList table. Favourites are read in onCreate into songsets and
 * favoriteNames, which the favourite toggles then keep in step with the table. Tapping a row
 * either reports the choice to listener and hides the fragment, or, for a locked songset, shows an
 * AdOverlay whose UnlockCallback can unlock it. A local purchase broadcast refreshes the current
 * adapter's purchased flag.
 */
package com.bravofen.beatstation;

import app.core.DisplayScaler;
import app.core.ExpandUpdater;
import app.core.GenreSongset;
import app.core.PurchaseManager;
import app.core.SongDatabaseHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class GenreFragment extends Fragment implements GenreCardList.OnGenreChangeListener
{
	public interface SongsetListener
	{
		void onSongsetChosen(String genreName, Songset songset);
	}
	
	public SongsetListener listener;
	public ExpandLayout expandPanel;
	public GenreCardList genreCards;
	public RecyclerView songList;
	public SongDatabaseHelper db;
	/**
	 * The favourites list, not the genre list; the genre's songsets live in info.
	 */
	public ArrayList<Songset> songsets;
	public ImageButton favButton;
	/**
	 * Names of favourite songsets, checked when binding to set each heart icon's selected state.
	 */
	public Set<String> favoriteNames;
	public SongsetInfo info;
	
	/**
	 * If all songsets are unlocked
	 */
	public boolean purchased = false;
	
	/**
	 * The receiver changes only the current adapter's purchased flag and rebinds it. Adapters
	 * created later by the favourites button take the fragment's purchased field.
	 */
	public BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction() == "com.bravofen.beatstation.purchase.update") {
				if (songList != null) {
					SongsetAdapter adapter = (SongsetAdapter)songList.getAdapter();
					if (adapter != null) {
						adapter.purchased = PurchaseManager.getInstance(context).isProActive();
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		DisplayScaler.applyDensity(requireContext(), "width");
		
		db = new SongDatabaseHelper(requireContext());
		
		// read favorites list
		ArrayList<Songset> newFav = new ArrayList<>();
		// Any SQLiteException is swallowed, so favourites read before the failure are kept and the
		// rest are skipped, possibly leaving an empty list.
		SQLiteDatabase connection = db.getReadableDatabase();
		synchronized (connection) {
			try {
				Cursor cursor = connection.rawQuery("SELECT * FROM FavList order by Genre", null);
				while (cursor.moveToNext()) {
					String genre = cursor.getString(cursor.getColumnIndex("Genre"));
					String song = cursor.getString(cursor.getColumnIndex("Song"));
					// Each FavList row becomes a GenreSongset, so a favourite keeps its own genre.
					int bpm = cursor.getInt(cursor.getColumnIndex("Bpm"));
					String drumset = cursor.getString(cursor.getColumnIndex("Drumset"));
					int sig1 = cursor.getInt(cursor.getColumnIndex("Sig1"));
					int sig2 = cursor.getInt(cursor.getColumnIndex("Sig2"));
					newFav.add(new GenreSongset(genre, drumset, bpm, sig1, sig2, song));
				}
				cursor.close();
			}catch(SQLiteException ignored){}
		}
		connection.close();
		songsets = newFav;
		favoriteNames = new HashSet<>();
		for (Songset s : songsets) {
			favoriteNames.add(s.name);
			// A favourite counts as unlocked when the table checked by containsVtableEntry has its
			// name; UnlockCallback adds these entries after a rewarded ad.
			if (db.containsVtableEntry(s.name)) {
				s.unlocked = true;
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_genre, container, false);
		ImageButton closeBtn = rootView.findViewById(R.id.close_btn);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				((MainActivity)getActivity()).hideFragment(GenreFragment.this);
			}
		});
		favButton = rootView.findViewById(R.id.fav_check_btn);
		favButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Selected shows favourites with the panel collapsed; unselected expands the panel
				// and returns to the genre list, which needs info set earlier through
				// setSongsetInfo.
				favButton.setSelected(!favButton.isSelected());
				RecyclerView.Adapter adapter;
				if (favButton.isSelected()) {
					expandPanel.expanded = false;
					expandPanel.animateHeight(expandPanel.animationDuration);
					adapter = new SongsetAdapter(songsets, GenreFragment.this, purchased);
				} else {
					expandPanel.expanded = true;
					expandPanel.animateHeight(expandPanel.animationDuration);
					adapter = new SongsetAdapter(info.songsets, GenreFragment.this, purchased);
				}
				songList.setAdapter(adapter);
			}
		});
		expandPanel = rootView.findViewById(R.id.expand_panel);
		expandPanel.expanded = true;
		// ExpandUpdater is posted to the content view so that it runs after layout.
		expandPanel.contentView.post(new ExpandUpdater(expandPanel));
		genreCards = rootView.findViewById(R.id.genrecard_list);
		genreCards.setListener(this);
		songList = rootView.findViewById(R.id.song_list);
		songList.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false));
		// Read here, after the list exists, and passed to each adapter made later.
		purchased = PurchaseManager.getInstance(requireContext()).isProActive();
		return rootView;
	}
	
	/**
	 * songList is used directly, so this works only after onCreateView.
	 */
	public void setSongsetInfo(SongsetInfo info)
	{
		this.info = info;
		songList.setAdapter(new SongsetAdapter(info.songsets, this, purchased));
	}
	
	@Override
	public void onDestroy()
	{
		// Undoes the registration made in onAttach.
		LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(purchaseReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		
		LocalBroadcastManager.getInstance(context).registerReceiver(purchaseReceiver, new IntentFilter("com.bravofen.beatstation.purchase.update"));
	}
	
	public static class SongsetHolder extends RecyclerView.ViewHolder
	{
		public TextView nameText;
		public ImageButton favIcon;
		
		/**
		 * If a songset can be selected
		 */
		public boolean selectable = false;
		
		public SongsetHolder(View v, SongsetAdapter adapter)
		{
			super(v);
			nameText = v.findViewById(R.id.songname_txt);
			favIcon = v.findViewById(R.id.fav_img);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					int position = getAdapterPosition();
					GenreFragment owner = adapter.owner;
					Songset s = adapter.songsets.get(position);
					// Songs are free when the shown genre card is "POP", the user is pro, or the
					// songset is unlocked. For example, a locked song under another genre opens
					// the ad overlay, which also learns whether a rewarded ad is loaded.
					if (!owner.genreCards.getGenreName().equals("POP") && !owner.purchased && !s.unlocked) {
						boolean available = ((MainActivity)owner.getActivity()).isRewardedAdLoaded();
						AdOverlay adOverlay = new AdOverlay(owner.requireContext(), available,
								new UnlockCallback(owner, s));
						adOverlay.show();
					} else {
						if (owner.listener != null) {
							// A favourite reports its stored genre; other rows report the genre
							// card shown.
							String genre = s instanceof GenreSongset ? ((GenreSongset)s).genre : owner.genreCards.getGenreName();
							owner.listener.onSongsetChosen(genre, s);
							((MainActivity)owner.getActivity()).hideFragment(owner);
						}
					}
				}
			});
			favIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					if (!selectable) return;
					favIcon.setSelected(!favIcon.isSelected());
					int position = getAdapterPosition();
					boolean isFav = favIcon.isSelected();
					Songset s = adapter.songsets.get(position);
					GenreFragment owner = adapter.owner;
					GenreSongset gss;
					if (isFav) {
						// A plain Songset is wrapped in a GenreSongset under the current genre, so
						// the stored favourite keeps its genre and unlocked state.
						if (s instanceof GenreSongset) {
							gss = (GenreSongset)s;
						} else {
							gss = new GenreSongset(owner.genreCards.getGenreName(), s.drumset, s.bpm, s.beatsPerBar, s.beatUnit, s.name);
							gss.unlocked = s.unlocked;
						}
						// The in-memory list, the name set and the table are all updated, and a
						// failed SQL statement is ignored.
						owner.favoriteNames.add(gss.name);
						owner.songsets.add(gss);
						SQLiteDatabase connection = owner.db.getWritableDatabase();
						synchronized (connection) {
							try {
								connection.execSQL("INSERT INTO FavList(Genre,Song,Drumset,Bpm,Sig1,Sig2) VALUES(?,?,?,?,?,?)",
										new Object[]{gss.genre, gss.name, gss.drumset, gss.bpm, gss.beatsPerBar, gss.beatUnit});
							}catch(SQLiteException ignored){}
						}
						connection.close();
					} else {
						if (s instanceof GenreSongset) {
							gss = (GenreSongset)s;
						} else {
							gss = new GenreSongset(owner.genreCards.getGenreName(), s.drumset, s.bpm, s.beatsPerBar, s.beatUnit, s.name);
							gss.unlocked = s.unlocked;
						}
						owner.favoriteNames.remove(gss.name);
						owner.songsets.remove(gss);
						SQLiteDatabase connection = owner.db.getWritableDatabase();
						synchronized (connection) {
							try {
								// Rows are deleted by song name, so every favourite with that name
								// goes.
								connection.execSQL("DELETE FROM FavList where Song=?", new Object[]{gss.name});
							}catch(SQLiteException ignored){}
						}
						connection.close();
					}
					// A GenreSongset row may belong to the list that was just changed, so the
					// whole list is rebound. For other rows, the toggled icon already shows the
					// new state.
					if (s instanceof GenreSongset) {
						adapter.notifyDataSetChanged();
					}
				}
			});
		}
	}
	
	public static class SongsetAdapter extends RecyclerView.Adapter<SongsetHolder>
	{
		public ArrayList<Songset> songsets;
		public GenreFragment owner;
		
		public SongsetAdapter(ArrayList<Songset> collection, GenreFragment owner, boolean purchased)
		{
			this.songsets = collection;
			this.owner = owner;
			this.purchased = purchased;
		}
		
		@Override
		public void onBindViewHolder(@NonNull SongsetHolder holder, int position)
		{
			Songset item = songsets.get(position);
			// For example, "Shuffle (6/8)" for a songset with 6 beats per bar and beat unit 8.
			holder.nameText.setText(item.name +" ("+item.beatsPerBar+"/"+item.beatUnit+')');
			// Locked rows show the lock icon instead of a heart and cannot be favourited.
			holder.selectable = item.unlocked || purchased;
			if (holder.selectable) {
				holder.favIcon.setImageResource(R.drawable.selector_fav_img);
				holder.favIcon.setSelected(owner.favoriteNames.contains(item.name));
			} else {
				holder.favIcon.setImageResource(R.drawable.ic_list_icon_locked);
			}
		}
		
		@Override
		public int getItemCount()
		{
			return songsets.size();
		}
		
		/**
		 * Set from the constructor and updated by the fragment's purchase receiver.
		 */
		public boolean purchased = false;
		
		@NonNull
		@Override
		public SongsetHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
		{
			// The holder gets this adapter so its clicks can reach the owner fragment and the
			// current list.
			return new SongsetHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, null), this);
		}
	}
}
