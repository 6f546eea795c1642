/*
 * Shows the saved songs from SongDatabaseHelper in a RecyclerView and lets the user create,
 * rename, duplicate, delete or pick one. The adapter has two row types: a plain name row and an
 * editable name row. The editable row appears either as an extra top row in newFileMode, which
 * shifts every file one row down, or in place of the selected row while editingName is set. Edits
 * end in finishEdit, called from the Done and Cancel buttons or the keyboard's done key; it saves
 * or renames, then clears both modes. Picking a row passes the song to MainActivity.updateSongset
 * and hides the fragment.
 */
package com.bravofen.beatstation;

import app.core.DisplayScaler;
import app.core.PurchaseManager;
import app.core.SongDatabaseHelper;
import app.core.SongsetManager;
import app.core.SoundPackInfo;
import app.core.SubscribeFragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FileListFragment extends Fragment implements ActivityWatcher.Listener, ContextMenu.MenuItemListener
{
	public interface FileListener
	{
	}
	
	/**
	 * Set in onAttach to the host activity and cast back to MainActivity wherever a song is handed
	 * over.
	 */
	public FileListener listener;
	/**
	 * While true, row 0 is the blank name editor, so row n shows files[n - 1].
	 */
	public boolean newFileMode;
	public RecyclerView fileList;
	/**
	 * Loaded once in onCreate and then changed in place, so list indices and adapter rows stay in
	 * step without reloading.
	 */
	public ArrayList<SoundPackInfo> files;
	public SongDatabaseHelper db;
	public View rootView;
	public SongsetManager currentState;
	public ContextMenu fileMenu;
	/**
	 * Index into files, not a row number; the more button already subtracts the newFileMode
	 * offset.
	 */
	public int selectedPosition;
	public boolean editingName = false;
	/**
	 * Kept in sync by the editor's TextWatcher, trimmed, and read by finishEdit.
	 */
	public String editedName = "";
	public View editKeyPanel;
	public float normalOffset;
	
	/**
	 * The row count and view types depend on newFileMode, editingName and selectedPosition, so
	 * every change to these calls notifyDataSetChanged.
	 */
	public RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
		@Override
		public int getItemCount()
		{
			// With 3 files in newFileMode this gives 4 rows: the editor plus 3 names.
			return newFileMode ? files.size() + 1 : files.size();
		}
		
		@Override
		public int getItemViewType(int position)
		{
			// Type 1 is the editor row. In newFileMode only row 0 gets it, even if a rename was
			// pending; otherwise only the selected row does, while renaming.
			if (newFileMode) {
				if (position == 0) {
					return 1;
				}
			} else if (editingName && position == selectedPosition) {
				return 1;
			}
			return 0;
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			if (viewType == 1) {
				return new EditHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_edit, null));
			} else {
				return new FileHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file, null));
			}
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			// A FileHolder in newFileMode maps row 3 to files[2].
			if (holder instanceof FileHolder) {
				((FileHolder)holder).nameText.setText(files.get(newFileMode ? position - 1 : position).name);
			} else {
				final EditText nameEdit = ((EditHolder)holder).nameEdit;
				// Rename mode always has newFileMode false, so position here is the file index.
				// setText also fires the holder's TextWatcher, which resets editedName to this
				// text, so a stale name from an earlier edit never carries over.
				nameEdit.setText(editingName ? files.get(position).name : "");
				nameEdit.requestFocus();
				// show soft input panel
				Timer t = new Timer();
				// The soft keyboard is requested 300 ms later rather than right after
				// requestFocus.
				t.schedule(new TimerTask() {
					@Override
					public void run()
					{
						InputMethodManager imm = (InputMethodManager)requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(nameEdit, 0);
						// The timer's thread ends after its one task.
						t.cancel();
					}
				}, 300);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		DisplayScaler.applyDensity(requireContext(), "width");
		
		// db, files, currentState and fileMenu are created before onCreateView, whose listeners
		// use them.
		db = new SongDatabaseHelper(requireContext());
		files = db.loadSongs();
		currentState = SongsetManager.getInstance(requireContext());
		fileMenu = new ContextMenu(requireContext(), this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_file, container, false);
		ImageButton closeBtn = rootView.findViewById(R.id.close_btn);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				((MainActivity)getActivity()).hideFragment(FileListFragment.this);
			}
		});
		fileList = rootView.findViewById(R.id.file_list);
		fileList.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false));
		fileList.setAdapter(adapter);
		ImageButton btnNew = rootView.findViewById(R.id.new_btn);
		btnNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Free users may create a file only while at most 2 exist: with 2 files a third is
				// allowed, and with 3 the subscribe screen opens instead.
				boolean proActive = PurchaseManager.getInstance(requireContext()).isProActive();
				if (proActive || files.size() <= 2) {
					// Clears rename mode so that only one editor row exists at a time.
					if (editingName) editingName = false;
					if (!newFileMode) {
						newFileMode = true;
						adapter.notifyDataSetChanged();
						// The new editor is row 0, so the list scrolls there to show it.
						fileList.scrollToPosition(0);
					}
				} else {
					((MainActivity)getActivity()).pushFragment(new SubscribeFragment(), "subscribe");
				}
			}
		});
		new ActivityWatcher(getActivity()).listener = this;
		editKeyPanel = rootView.findViewById(R.id.edit_key_panel);
		Button cancelButton = rootView.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				finishEdit(false);
			}
		});
		Button doneButton = rootView.findViewById(R.id.done_button);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				finishEdit(true);
			}
		});
		normalOffset = getResources().getDimension(R.dimen.normal_offset);
		return rootView;
	}
	
	@Override
	public void onItemSelected(View menuItem)
	{
		if (menuItem.getId() == R.id.btn_rename) {
			// Leaving newFileMode removes the one-row offset, so selectedPosition becomes the row
			// that getItemViewType turns into the editor.
			if (newFileMode) {
				newFileMode = false;
			}
			editingName = true;
			adapter.notifyDataSetChanged();
		} else if (menuItem.getId() == R.id.btn_deplicate) {
			boolean proActive = PurchaseManager.getInstance(requireContext()).isProActive();
			// Duplicating follows the same limit as creating: it is refused once more than 2 files
			// exist and the user is not pro.
			if (!proActive && files.size() > 2)
				((MainActivity)getActivity()).pushFragment(new SubscribeFragment(), "subscribe");
			else {
				SoundPackInfo old = files.get(selectedPosition);
				SoundPackInfo item = new SoundPackInfo();
				item.description = old.description;
				item.enabled = old.enabled;
				item.length = old.length;
				item.author = old.author;
				item.looped = old.looped;
				item.fileName = old.fileName;
				// The copy's name is the old name with a counter appended, starting at 2: for
				// "Jam", "Jam2" is tried, then "Jam3" if "Jam2" is taken, and so on until the
				// title is free.
				int idx = 2;
				String name;
				while (true) {
					name = new StringBuilder().append(old.name).append(idx).toString();
					if (db.songTitleExists(name)) {
						idx++;
					} else {
						break;
					}
				}
				item.name = name;
				// The sections are read with the old song's bpm value as the key and stored with
				// the copy by saveSong.
				item.parts = db.loadSections(old.bpm);
				db.saveSong(item);
				// The copy is shown only if its bpm reads above zero after saveSong. It goes at
				// the top of the list, and its sections are not kept on the listed item.
				if (item.bpm > 0) {
					item.parts = null;
					files.add(0, item);
					adapter.notifyDataSetChanged();
				}
			}
		} else {
			if (menuItem.getId() == R.id.btn_delete) {
				SoundPackInfo old = files.get(selectedPosition);
				// The song is removed from the database and from the list before the adapter
				// refreshes, so the deleted row disappears at once.
				db.deleteSong(old);
				files.remove(old);
				// update ui
				adapter.notifyDataSetChanged();
				// Songs are compared by their bpm field. A replacement is chosen only when the
				// deleted song is the one currently loaded.
				if (old.bpm.equals(currentState.currentSong.bpm)) {
					SoundPackInfo newSong;
					if (files.size() > 0) {
						// The replacement is the song just above the removed one. Deleting index 2
						// picks the new index 1; deleting index 0 picks the new index 0, which was
						// index 1 before.
						int i = selectedPosition;
						if (selectedPosition > 0) {
							i--;
						}
						if (listener != null) {
							newSong = files.get(i);
							((MainActivity)listener).updateSongset(newSong);
						}
					} else {
						// createDefaultSong stores the current genre: the first genre's, as on first launch.
						currentState.genre = TAudioInterface.genreConfigs.get(0).name;
						// With no songs left, a default song is built from the first genre's first
						// songset.
						newSong = currentState.createDefaultSong(requireContext(), TAudioInterface.genreConfigs.get(0).songsets.get(0));
						if (listener != null) {
							((MainActivity)listener).updateSongset(newSong);
						}
					}
				}
			}
		}
		// The menu closes after every choice, including ones that only opened the subscribe
		// screen.
		fileMenu.dismiss();
	}
	
	/**
	 * With markDone false, nothing is saved: the keyboard hides and both edit modes reset. With
	 * markDone true, any validation failure shows a toast and returns early, leaving the editor
	 * open.
	 */
	private void finishEdit(boolean markDone)
	{
		if (markDone) {
			// A name that is empty or only whitespace is refused, since the watcher stores it
			// trimmed.
			if (editedName.equals("")) {
				Toast.makeText(requireContext(), getResources().getString(R.string.requiretext), Toast.LENGTH_SHORT).show();
				return;
			}
			// This duplicate check covers new files only; renames are checked further down.
			if (db.songTitleExists(editedName) && newFileMode) {
				Toast.makeText(requireContext(), getResources().getString(R.string.nameexist), Toast.LENGTH_SHORT).show();
				return;
			}
			if (newFileMode) {
				// The new record is filled from the current SongsetManager state: songset name,
				// count-in, genre, drumset, songset bpm and auto-accent, each placed in the
				// matching SoundPackInfo field below.
				SoundPackInfo newSong = new SoundPackInfo();
				newSong.name = editedName;
				newSong.fileName = currentState.songset.name;
				newSong.looped = currentState.countIn;
				newSong.author = currentState.genre;
				newSong.description = currentState.songset.drumset;
				newSong.length = currentState.songset.bpm;
				newSong.enabled = currentState.autoAccent;
				db.saveSong(newSong);
				// As with duplicates, the song is listed at the top only if its bpm reads above
				// zero after saving.
				if (newSong.bpm > 0) {
					files.add(0, newSong);
				}
			} else if (editingName) {
				SoundPackInfo foundSong = files.get(selectedPosition);
				// Saving an unchanged name is accepted without touching the database.
				if (foundSong.name.equals(editedName)) {
					// name is not changed
				} else {
					if (!db.songTitleExists(editedName)) {
						foundSong.name = editedName;
						db.updateSongTitle(foundSong);
						// If the renamed song is the one currently loaded, the host's title view
						// also shows the new name.
						if (foundSong.bpm.equals(currentState.currentSong.bpm)) {
							MainActivity host = (MainActivity)getActivity();
							host.titleView.setText(editedName);
						}
					} else {
						// error
						Toast.makeText(requireContext(), getResources().getString(R.string.nameexist), Toast.LENGTH_SHORT).show();
						return;
					}
				}
			}
		}
		// hide soft input panel
		InputMethodManager imm = (InputMethodManager)requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden before selectFile, which hides this fragment.
		imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
		// After a successful create, row 0 is selected, which is where a successfully saved new
		// song was inserted.
		if (newFileMode && markDone) {
			selectFile(0);
		}
		// Both modes are cleared and the list is rebound, so the editor row turns back into a
		// plain name row.
		editingName = false;
		newFileMode = false;
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// The cast requires the host to be MainActivity.
		listener = (MainActivity)context;
	}
	
	/**
	 * A plain name row. Tapping it selects the song; its more button opens the context menu for
	 * it.
	 */
	public class FileHolder extends RecyclerView.ViewHolder
	{
		public TextView nameText;
		
		public FileHolder(View v)
		{
			super(v);
			nameText = v.findViewById(R.id.title_txt);
			ImageButton moreBtn = v.findViewById(R.id.more_img);
			moreBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// Converts the adapter row to a files index by removing the editor offset, so
					// the menu actions index files directly.
					selectedPosition = getAdapterPosition() - (newFileMode ? 1 : 0);
					fileMenu.showAt(v);
				}
			});
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					selectFile(getAdapterPosition() - (newFileMode ? 1 : 0));
				}
			});
		}
	}
	
	/**
	 * The name editor row, used both for new files and for renames.
	 */
	public class EditHolder extends RecyclerView.ViewHolder
	{
		public EditText nameEdit;
		
		@SuppressLint("ClickableViewAccessibility")
		public EditHolder(View v)
		{
			super(v);
			nameEdit = v.findViewById(R.id.title_edit);
			nameEdit.setFocusableInTouchMode(true);
			nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					// Either a hardware Enter key or the IME done action commits the edit.
					// Returning true consumes the event, so the keyboard does not handle it as
					// well.
					if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
						finishEdit(true);
						return true;
					} else {
						return false;
					}
				}
			});
			nameEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}
				
				@Override
				public void afterTextChanged(Editable s)
				{
					// The name is stored trimmed, so "  Jam " is saved as "Jam".
					editedName = s.toString().trim();
				}
			});
		}
	}
	
	/**
	 * position is a files index. The song goes to MainActivity.updateSongset, and the fragment
	 * hides whether or not a listener is set.
	 */
	public final void selectFile(int position)
	{
		if (listener != null) {
			final SoundPackInfo song = files.get(position);
			((MainActivity)listener).updateSongset(song);
		}
		((MainActivity)getActivity()).hideFragment(this);
	}
}
