/*
 * Runs the song screen of a drum machine. It shows the current songset's genre, tempo, time
 * signature and drumset, and lets the user change the tempo with buttons or by tapping. It plays
 * the song's sections in order through TAudioInterface. Engine callbacks feed onProgress,
 * onPlaying and onPlaybackStopped, and these share the playback counters (sectionIndex, barsLeft,
 * repeatCount and the pending flags) with the play button handler. Edited sections are written to
 * SQLite, and settings go through the SongsetManager singleton. The fragment joins the engine's
 * listener set in onAttach and leaves it in onDetach.
 */
package com.bravofen.beatstation;

import app.core.DisplayScaler;
import app.core.HeightAnimatorListener;
import app.core.BeatLabel;
import app.core.SongsetManager;
import app.core.PurchaseManager;
import app.core.PlayerCallback;
import app.core.SoundPackInfo;
import app.core.SongDatabaseHelper;
import app.core.SubscribeFragment;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;

/**
 * Each picker or popup gets this fragment as its listener before it is shown, so its results come
 * back to the callbacks below.
 */
public class SongFragment extends Fragment implements
		PlayerCallback, 
		GenreFragment.SongsetListener,
		DrumsetFragment.OnDrumsetSelectedListener,
		SectionView.SectionListener,
		LoopPanelView.LoopChangeListener,
		ContextMenu.MenuItemListener,
		ExportDialog.ExportSource,
		ExportMenuLayout.ExportMenuListener {

	/**
	 * Position passed to seekTo when the play button starts a section; onPlaybackStopped resets it
	 * to 0.
	 */
	public double startOffset = 0;
	/**
	 * Index into sectionView.getSectionSets(); the value -1 marks the count-in bar, which
	 * onProgress replaces with 0 once that bar ends.
	 */
	public int sectionIndex = 0;
	/**
	 * Bars finished in the current pass over all sections. It is not reset when the song moves to
	 * the next section, only by restartPending. SectionView uses it as playingIndex to highlight
	 * and scroll to the current bar.
	 */
	public int repeatCount = 0;
	/**
	 * Bars still to play in the current section, loaded from the section's index field (the same
	 * value the loop panel shows as its bar count).
	 */
	public int barsLeft = 0;
	/**
	 * Section being edited in the loop panel; saveSectionSets(true) removes it from the section
	 * list.
	 */
	public BeatLabel pendingSection = null;
	private boolean loopPanelShown = false;
	/**
	 * Set at a bar's last beat so the next downbeat increments repeatCount.
	 */
	private boolean barPending = false;
	/**
	 * Set when playback starts or wraps to section 0; the next downbeat zeroes repeatCount and
	 * rewinds the section view.
	 */
	private boolean restartPending = false;
	/**
	 * Timestamp of the last UI refresh in onPlaying, used to limit refreshes to one per 30 ms or
	 * more.
	 */
	private long lastUpdateTime = 0;
	/**
	 * Beats played in earlier loop passes; onPlaying adds the rounded last position each time the
	 * engine position wraps back.
	 */
	public double elapsedBeforeLoop = 0.0;
	public double lastPosition = 0.0;

	@Override
	public void onSongsetChosen(String name, Songset songset) {
		if (TAudioInterface.isEnginePlaying()) TAudioInterface.stopPlayback();

		genreText.setText(songset.name);
		bpmText.setText(songset.bpm + "");
		signatureText.setText(songset.beatsPerBar + "/" + songset.beatUnit);
		if (!drumsetText.getText().equals(songset.drumset)) {
			drumsetText.setText(songset.drumset);
			TAudioInterface.loadDrumset(requireContext(), songset.drumset);
		}
		TAudioInterface.setSongInfo(requireContext(), name, songset.name, songset.bpm, songset.beatsPerBar, songset.beatUnit);

		songData.setSongset(name, songset);
		songData.saveState(requireContext());

		sectionView.reloadNotes();
	}

	/**
	 * The panel slides up from the bottom by the fragment view's height only on the first call;
	 * while it is shown, later calls just replace its bar count and loop. getView() must be
	 * non-null here.
	 */
	public void showLoopPanel(BeatLabel section) {
		pendingSection = section;
		if (!loopPanelShown) {
			if (loopPanel.getVisibility() != View.VISIBLE) loopPanel.setVisibility(View.VISIBLE);
			ObjectAnimator.ofFloat(loopPanel, "translationY", getView().getHeight(), 0)
					.setDuration(300)
					.start();
			loopPanelShown = true;
		}
		loopPanel.setBars(section.index);
		loopPanel.setLoop(section.presetName);
	}

	/**
	 * Both branches clear the selection and preview. The discard branch also removes the section
	 * still pending in the loop panel. The panel then slides back down, and loopPanelShown is
	 * cleared so the next showLoopPanel animates it in again.
	 */
	public void saveSectionSets(boolean discard) {

		// drop pendingSection when discarding, then clear the selection
		if (discard) {
			if (pendingSection != null) {
				sectionView.sections.remove(pendingSection);
				sectionView.selectedIndex = -1;
				sectionView.previewIndex = -1;
				sectionView.invalidate();
			}
		} else {
			sectionView.selectedIndex = -1;
			sectionView.previewIndex = -1;
			sectionView.invalidate();
		}

		// store the edited sections in the current song
		songData.currentSong.parts = sectionView.getSectionSets();

		// save into database
		SongDatabaseHelper dbHelper = new SongDatabaseHelper(requireContext());
		// SectionSet rows are keyed by currentSong.bpm, which is the same key loadSections uses
		// when a song is duplicated. Every row for that key is deleted, then each part is inserted
		// with its list position i as the last column, so the stored order matches the view.
		int songBpm = songData.currentSong.bpm;
		ArrayList<BeatLabel> parts = songData.currentSong.parts;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Locks the database object so other code that synchronizes on it cannot interleave with
		// the delete-and-insert sequence.
		synchronized (db) {
			try {
				db.execSQL("DELETE FROM SectionSet where _id=" + songBpm);
				for (int i = 0; i < parts.size(); ++i) {
					BeatLabel section = parts.get(i);
					db.execSQL("insert into SectionSet values(?,?,?,?)",
							new Object[]{songBpm, section.presetName, section.index, i});
				}
			} catch (SQLiteException e2) {
				Log.e("datahelper", e2.getLocalizedMessage());
			}
		}
		db.close();

		ObjectAnimator.ofFloat(loopPanel, "translationY", 0, getView().getHeight())
				.setDuration(300)
				.start();

		loopPanelShown = false;
	}

	private TextView genreText, bpmText, signatureText, drumsetText, timeText;
	private Button autoAccentButton, countInButton;
	private AudioManager audioManager;
	private SeekBar volumeSeekBar;
	public View genrePanel;
	private View drumsetPanel;
	private View bpmPanel;


	@Override
	public void onProgress(final int index) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				int i = index + 1;
				if (i % songData.songset.beatsPerBar == 0) {
					// count-in bar finished, start the first section
					if (sectionIndex == -1) {
						sectionIndex = 0;
						// Lists are never empty here, because the play button refuses to start
						// with no sections.
						barsLeft = sectionView.getSectionSets().get(sectionIndex).index;
						TAudioInterface.playLoop(sectionView.getSectionSets().get(sectionIndex).presetName);
						restartPending = true;
					} else {
						--barsLeft;
						barPending = true;
						if (barsLeft == 0) {
							sectionIndex++;
							if (sectionIndex == sectionView.getSectionSets().size()) {
								// At the end of the song, playback stops at the loop end unless
								// the loop button is selected. If it is, playback wraps to section
								// 0 with a fresh bar count.
								if (!loopButton.isSelected()) TAudioInterface.stopAtLoopEnd();
								else {
									sectionIndex = 0;
									restartPending = true;
									barsLeft = sectionView.getSectionSets().get(sectionIndex).index;
									TAudioInterface.playLoop(sectionView.getSectionSets().get(sectionIndex).presetName);
								}

							} else {
								barsLeft = sectionView.getSectionSets().get(sectionIndex).index;
								TAudioInterface.playLoop(sectionView.getSectionSets().get(sectionIndex).presetName);
							}
						}
					}
				}

				if (index % songData.songset.beatsPerBar == 0) {
					// The increment runs before the restart check, so on a wrap the restart's zero
					// wins and the new pass starts at bar 0.
					if (barPending) {
						repeatCount++;
						barPending = false;
					}
					if (restartPending) {
						repeatCount = 0;
						sectionView.lockAndReset();
						sectionView.setOffset(0);
						restartPending = false;
					}					
				}
			}
		});
	}

	public SongsetManager songData;
	public SectionView sectionView;
	private LoopPanelView loopPanel;
	private ImageButton loopButton, playButton, stopButton;
	private ImageButton decBpmButton, addBpmButton;

	@Override
	public void onAttach(Context context) {
		// The listeners set is cast to HashSet, so a second add of the same fragment has no
		// effect.
		super.onAttach(context);
		((HashSet<PlayerCallback>)TAudioInterface.listeners).add(this);

		// Hardware volume changes come as a system broadcast. Song info changes come through the
		// app-local broadcast manager. Each receiver is unregistered in onDetach with the same
		// manager.
		volumeReceiver = new VolumeReceiver(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
		requireContext().registerReceiver(volumeReceiver, intentFilter);

		songInfoReceiver = new SongInfoReceiver(this);
		LocalBroadcastManager.getInstance(requireContext()).registerReceiver(songInfoReceiver, new IntentFilter("com.bravofen.taudio.songinfochanged"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Density scaling is applied by width before any view is built. Its density is read again
		// in onCreateView to measure the screen height in dp.
		DisplayScaler.applyDensity(requireContext(), "width");
		songData = SongsetManager.getInstance(requireContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_song, container,
				false);

		audioManager = (AudioManager) requireContext().getSystemService(Context.AUDIO_SERVICE);

		sectionView = (SectionView) rootView.findViewById(R.id.sectionList);

		genrePanel = rootView.findViewById(R.id.genre_panel);
		drumsetPanel = rootView.findViewById(R.id.drumsetPanel);
		bpmPanel = rootView.findViewById(R.id.bpmPanel);
		decBpmButton = rootView.findViewById(R.id.btn_dec_bpm);
		addBpmButton = rootView.findViewById(R.id.btn_add_bpm);
		countInButton = rootView.findViewById(R.id.btn_count_in);
		autoAccentButton = rootView.findViewById(R.id.btn_auto_accent);
		volumeSeekBar = rootView.findViewById(R.id.seekbar_volume);

		bpmText = (TextView) rootView.findViewById(R.id.bpm_txt);
		genreText = (TextView) rootView.findViewById(R.id.genre_txt);
		drumsetText = (TextView) rootView.findViewById(R.id.drumset_txt);
		signatureText = (TextView) rootView.findViewById(R.id.sig_txt);

		loopPanel = rootView.findViewById(R.id.loopPanel);
		loopPanel.setListener(this);

		loopButton = (ImageButton) rootView.findViewById(R.id.btn_loop);
		loopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loopButton.setSelected(!loopButton.isSelected());
			}
		});

		timeText = (TextView) rootView.findViewById(R.id.timeTxt);

		playButton = (ImageButton) rootView.findViewById(R.id.playBtn);
		stopButton = (ImageButton) rootView.findViewById(R.id.stopBtn);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A selected play button means audio is running, so a click pauses it. A paused
				// engine still reports playing, so the next click goes to resumePlayback below
				// instead of starting over.
				if (playButton.isSelected()) {
					if (TAudioInterface.isEnginePlaying()) {
						TAudioInterface.pausePlayback();
						playButton.setSelected(false);
					}
					return;
				}

				if (!TAudioInterface.isEnginePlaying()) {

					// Songsets in genres other than POP need an active subscription or an unlocked
					// songset. Without one, the dialog offers the subscribe screen and nothing
					// plays.
					if (!songData.genre.equals("POP") && !PurchaseManager.getInstance(requireContext().getApplicationContext()).isProActive()
							&& !songData.songset.unlocked) {
						new ConfirmDialog(requireContext(), new ConfirmDialog.ConfirmListener() {
							public void onConfirm() {
								((MainActivity)getActivity()).pushFragment(new SubscribeFragment(), "subscribe");
							}
						}, getResources().getString(R.string.purchaseconfirm))
								.show();
						return;
					}

					if (sectionView.getSectionSets().size() <= 0) return;

					// The count-in bar plays only from the very start of the song. It plays pad 1
					// for one bar, and sectionIndex -1 tells onProgress to start section 0 when
					// that bar ends.
					if (sectionIndex == 0 && repeatCount == 0 && countInButton.isSelected()) {
						// count in, wait note from main loop
						sectionIndex = -1;
						sectionView.setOffset(0);
						TAudioInterface.playLoop(songData.getPadName(1));
					} else {
						TAudioInterface.playLoop(sectionView.getSectionSets().get(sectionIndex).presetName);
						TAudioInterface.seekTo(startOffset);
						// repeatCount 0 is a fresh start, so the section's bar count is reloaded.
						// Otherwise playback continues mid-song. It then plays an Accent hit when
						// a Main_A or Main_B section is at its first bar and the section before it
						// used a different preset.
						if (repeatCount == 0) {
							barsLeft = sectionView.getSectionSets().get(sectionIndex).index;
							sectionView.setOffset(0);
						} else {
							BeatLabel section = sectionView.getSectionSets().get(sectionIndex);
							if (barsLeft == section.index && sectionIndex > 0) {
								if (section.presetName.equals("Main_A") || section.presetName.equals("Main_B")) {
									if (!sectionView.getSectionSets().get(sectionIndex - 1).presetName.equals(section.presetName)) {
										TAudioInterface.playLoopNow("Accent");
									}
								}
							}
						}
						// onPlaying draws the playhead only while the section view is locked.
						sectionView.lockAndReset();
					}
				} else {
					TAudioInterface.resumePlayback();
				}
				playButton.setSelected(true);
			}
		});
		stopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TAudioInterface.isEnginePlaying()) {
					// When the engine reports playing but the button is unselected, playback is
					// paused; it is resumed before it is stopped. When nothing is playing, stop
					// only scrolls the section view back to the start.
					if (!playButton.isSelected()) TAudioInterface.resumePlayback();
					TAudioInterface.stopPlayback();
				} else {
					sectionView.setOffset(0);
				}
			}
		});

		// The section list is rebuilt from the current song's parts; null parts leave it empty.
		sectionView.getSectionSets().clear();

		ArrayList<BeatLabel> ls = songData.currentSong.parts;
		if (ls != null)
				sectionView.sections.addAll(ls);

		sectionView.reloadNotes();
		sectionView.setListener(this);

		// info panels
		genreText.setText(songData.songset.name);
		drumsetText.setText(songData.songset.drumset);
		bpmText.setText(songData.songset.bpm + "");
		signatureText.setText(songData.songset.beatsPerBar + "/" + songData.songset.beatUnit);

		addBpmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int t = songData.songset.bpm;
				// Adds one only while bpm is at most 300, so 300 becomes 301 and then stays there.
				// The decrement below works the same way, with 30 becoming 29.
				t =  t <= 300? t + 1 : t;
				songData.songset.bpm = t;
				bpmText.setText( t + "");
				TAudioInterface.setTempo(t);
				songData.saveState(requireContext());
			}
		});
		decBpmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int t = songData.songset.bpm;
				t =  t >= 30? t - 1 : t;
				songData.songset.bpm = t;
				bpmText.setText( t + "");
				TAudioInterface.setTempo(t);
				songData.saveState(requireContext());
			}
		});
		// Each touch-down records a timestamp. From the second tap on, every interval between taps
		// becomes a bpm of 60000 divided by the gap in ms. Two conditions end the run early: a
		// first interval slower than 30 bpm (a gap over 2 s), or any later interval more than 30
		// bpm away from the one before it. When that happens, the run restarts from the latest
		// tap. Taps at 0, 500 and 1000 ms give 120 and 120; their sum of 240 divided by 2 gives
		// 120.
		bpmPanel.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				int action = event.getAction();

				switch (action) {
					case MotionEvent.ACTION_DOWN:

						tapTimes.add(System.currentTimeMillis());

						if (tapTimes.size() - 1 > 0) {
							boolean breakMe = false;
							int tapsAvareged = 0;
							long lastBpm = 0;
							long lastPeriod = 0;

							for (int i = 0; i < tapTimes.size(); i++)
							{
								if (lastPeriod == 0)
								{
									lastPeriod = tapTimes.get(i);
								}
								else
								{

									// A 500 ms gap gives 60000 / 500 = 120 bpm.
									long curBpm = 60000 / (tapTimes.get(i) - lastPeriod);

									// Check any gap bigger than 30
									// stop accumlating
									if (lastBpm == 0)
									{
										if (curBpm < 30)
										{
											breakMe = true;
											break;
										}
									}
									else if (Math.abs(curBpm - lastBpm) > 30)
									{
										breakMe = true;
										break;
									}
									tapsAvareged += curBpm;
									lastBpm = curBpm;
									lastPeriod = tapTimes.get(i);
								}
							}

							if (breakMe){
								// make this tap the fresh start as we abort early
								Long curTap = tapTimes.get(tapTimes.size() - 1);
								tapTimes.clear();

								tapTimes.add(curTap);
								return false;
							}

							if (tapsAvareged > 0){
								int bpm;

								// The average covers taps.size() - 1 intervals. It is then scaled
								// by 4 / beatUnit and clamped to 30..300. With beatUnit 8, a
								// tapped 120 becomes 60.
								bpm = (tapsAvareged / (tapTimes.size() - 1 ));

								bpm = bpm * 4 / songData.songset.beatUnit; // correct tap to beat unit, e.g. 8 halves it
								bpm = bpm < 30 ? 30 : bpm > 300 ? 300 : bpm;

								songData.songset.bpm = bpm;
								bpmText.setText(bpm + "");
								TAudioInterface.setTempo(bpm);
								songData.saveState(requireContext());
							}
						}
						break;
				}
				// Returns false so the touch is not consumed.
				return false;
			}

		});

		// Restores both toggles from saved state and pushes auto accent to the engine so the
		// engine matches the button.
		countInButton.setSelected(songData.countIn);
		autoAccentButton.setSelected(songData.autoAccent);
		TAudioInterface.setAutoAccent(songData.autoAccent);

		countInButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				countInButton.setSelected(!countInButton.isSelected());
				songData.countIn = countInButton.isSelected();
				songData.saveState(requireContext());
			}
		});
		autoAccentButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				autoAccentButton.setSelected(!autoAccentButton.isSelected());
				songData.autoAccent = autoAccentButton.isSelected();
				songData.saveState(requireContext());
				TAudioInterface.setAutoAccent(autoAccentButton.isSelected());
			}
		});
		genrePanel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The genre picker is cached in the activity's fragments map and reused. Its
				// listener is set on every click so the choice reaches onSongsetChosen.
				GenreFragment fragment = (GenreFragment) ((MainActivity) getActivity()).getFragment("genre");
				if (fragment == null) {
					fragment = new GenreFragment();
					((MainActivity) getActivity()).fragments.put("genre", fragment);
				}
				fragment.listener = SongFragment.this;
				((MainActivity) getActivity()).showFragment(fragment, "genre");
			}
		});

		drumsetPanel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new drumset picker is built on each click; its choice returns through
				// onDrumsetSelected.
				DrumsetFragment drumsetFragment = new DrumsetFragment();
				drumsetFragment.listener = SongFragment.this;
				((MainActivity)getActivity()).showFragment(drumsetFragment, "drumset");
			}
		});


		// The seek bar uses the music stream's own range. Moving it sets the stream volume with no
		// sound or vibration, and VolumeReceiver moves it back into sync when the volume changes
		// elsewhere.
		volumeSeekBar.setMax(audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeSeekBar.setProgress(audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC));
		volumeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress,
						AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			}
		});
		// popup more
		moreMenu = new ContextMenu(requireContext(), this);
		exportPopup = new ExportMenuLayout(requireContext(), this);

		ImageButton moreButton = (ImageButton) rootView.findViewById(R.id.btn_more);
		moreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				moreMenu.showAt(v);
			}
		});
		// popup export
		ImageButton exportButton = (ImageButton) rootView.findViewById(R.id.export_btn);
		exportButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Export first ends playback, resuming a paused session before stopping it, as the
				// stop button does.
				if (TAudioInterface.isEnginePlaying()) {
					if (!playButton.isSelected()) TAudioInterface.resumePlayback();
					TAudioInterface.stopPlayback();
				}
				ViewGroup content = (ViewGroup) exportPopup.activity.getWindow().getDecorView().findViewById(android.R.id.content);
				int[] location = new int[2];
				v.getLocationInWindow(location);
				// keep the menu inside the content area
				if (location[0] + exportPopup.itemWidth > content.getWidth()) {
					location[0] = (int) (content.getWidth() - exportPopup.itemWidth - exportPopup.normalOffset);
				}
				if (location[1] + exportPopup.itemHeight > content.getHeight()) {
					location[1] = (int) (content.getHeight() - exportPopup.itemHeight - exportPopup.normalOffset);
				}
				exportPopup.setX(location[0]);
				exportPopup.setY(location[1]);
				content.addView(exportPopup.overlay);
				// The overlay grows from height 0 to itemHeight over 300 ms.
				ValueAnimator animator = ValueAnimator.ofInt(0, (int) exportPopup.itemHeight).setDuration(300);
				animator.addUpdateListener(new HeightAnimatorListener(exportPopup));
				animator.start();
			}
		});

		// layout screen density
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

		// Height in dp, rounded to nearest: 1920 px at density 3 is 640 dp, below 720, so the
		// volume row and clock are hidden. A hidden clock also skips time formatting in
		// onPlaying.
		int screenHeightInDp = (int) (metrics.heightPixels / DisplayScaler.displayMetrics.density + 0.5f);

		if (screenHeightInDp < 720) {
			rootView.findViewById(R.id.volume_layout)
					.setVisibility(View.GONE);
			timeText.setVisibility(View.GONE);
		}
		return rootView;
	}

	@Override
	public void onItemSelected(View view) {

		if (view.getId() == R.id.btn_rename) {
			new RenameDialog(requireContext(), songData.currentSong.name, new RenameHandler(this)).show();
		} else if (view.getId() == R.id.btn_deplicate) {
			// Stays 0 if the count query fails, which then allows the copy.
			int availableSlot = 0;
			SQLiteDatabase db = new SongDatabaseHelper(requireContext()).getReadableDatabase();
			try {
				Cursor c = db.rawQuery("select count(_id) from SongList", null);

				if (c.moveToFirst()) {
					availableSlot = c.getInt(0);
				}
				c.close();
			} catch (SQLiteException e2) {
			}
			db.close();

			boolean proActive = PurchaseManager.getInstance(requireContext()).isProActive();

			// Without a subscription, copying is allowed only while SongList holds at most 2 rows;
			// otherwise the subscribe screen is shown.
			if (proActive || availableSlot <= 2) {
				// clone current song
				SoundPackInfo newSong = songData.currentSong;

				SoundPackInfo song = new SoundPackInfo();
				song.description = newSong.description;
				song.enabled = newSong.enabled;
				song.length = newSong.length;
				song.author = newSong.author;
				song.looped = newSong.looped;
				song.fileName = newSong.fileName;
				int suffix = 2;
				// Tries the source name plus 2, then 3 and so on until the title is unused; if
				// Rock2 exists, the copy becomes Rock3.
				String title = newSong.name + "2";

				SongDatabaseHelper dbHelper = new SongDatabaseHelper(requireContext());
				while (dbHelper.songTitleExists(title)) {
					suffix++;
					title = newSong.name + suffix;
				}
				song.name = title;
				// The copy takes the sections stored under the source song's bpm key.
				song.parts = dbHelper.loadSections(newSong.bpm);
				dbHelper.saveSong(song);
				// The screen switches to the copy only when its bpm is positive after saveSong;
				// its parts are cleared first.
				if (song.bpm > 0) {
					song.parts = null;
					((MainActivity) getActivity()).updateSongset(song);
				}
			} else {
				((MainActivity) getActivity()).pushFragment(new SubscribeFragment(), "subscribe");
			}
		} else if (view.getId() == R.id.btn_delete) {
			SongDatabaseHelper dh = new SongDatabaseHelper(requireContext());
			dh.deleteSong(songData.currentSong);
			ArrayList<SoundPackInfo> models = dh.loadSongs();
			// Deleting the last song creates a default one from the first songset of the first
			// genre, so a song is always selected.
			if (models.size() > 0) {
				((MainActivity) getActivity()).updateSongset(models.get(0));
			} else {
				songData.genre = TAudioInterface.genreConfigs.get(0).name;
				SoundPackInfo song = songData.createDefaultSong(requireContext(), TAudioInterface.genreConfigs.get(0).songsets.get(0));
				models.add(song);

				((MainActivity) getActivity()).updateSongset(song);
			}
		}

		// The menu closes after any item, including ids none of the branches above handle.
		moreMenu.dismiss();
	}

	@Override
	public void onPlaying(final double position, final float loopLength) {

		// position counts beats within the loop. A smaller value than last time means the loop
		// wrapped, so the finished pass is added to elapsedBeforeLoop.
		if (lastPosition > position) elapsedBeforeLoop += Math.round(lastPosition);
		lastPosition = position;

		long now = System.currentTimeMillis();
		// Engine updates closer than 30 ms apart update the counters above but skip the redraw.
		if ((now - lastUpdateTime) > 30) {
			lastUpdateTime = now;
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if (sectionView.locked) {
						sectionView.playingIndex = repeatCount;
						sectionView.playbackPosition = position;
						// scroll so the current bar stays visible
						if ((sectionView.sectionWidth + sectionView.gap) * (repeatCount + 1) + sectionView.offset > sectionView.getWidth()) {
							sectionView.offset = -((sectionView.sectionWidth + sectionView.gap) * repeatCount);
						}
						sectionView.invalidate();
					}
					
					if (timeText.getVisibility() == View.VISIBLE){
						double totalPos = (elapsedBeforeLoop + position);
						// Beats are converted to seconds at the current tempo. At 120 bpm, 250
						// beats give 125 s, shown as 02:05.00.
						double time = totalPos / songData.songset.bpm * 60;
						int mm = (int)(time / 60);
						time = time - mm * 60;
						int ss = (int)time;
						int cs = (int)((time - ss) * 100);

						timeText.setText(String.format("%02d:%02d.%02d", mm, ss, cs));
					}
				}
			});
		}
	}

	@Override
	public void onPlaybackStopped() {
		// All playback counters and flags are reset, so the next play starts from section 0 with
		// count-in possible again. The section view is unlocked and the clock is zeroed. The
		// activity then shows its interstitial ad.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				startOffset = 0;
				sectionIndex = 0;
				repeatCount = 0;
				barPending = false;
				restartPending = false;
				sectionView.locked = false;
				sectionView.playbackPosition = 0;
				sectionView.playingIndex = 0;
				sectionView.invalidate();

				playButton.setSelected(false);
				if (timeText.getVisibility() == View.VISIBLE) {
					timeText.setText("00:00.00");
				}
				elapsedBeforeLoop = 0;
				lastPosition = 0;

				((MainActivity) getActivity()).showInterstitialAd();
			}
		});
	}

	@Override
	public void onLoopChanged(String loop) {
	}

	@Override
	public void onVolumeChanged(int index) {
	}

	@Override
	public void onDrumsetSelected(String name) {
		// Reloads and saves only when the chosen drumset differs from the one shown.
		if (!drumsetText.getText().equals(name)) {
			drumsetText.setText(name);
			TAudioInterface.loadDrumset(requireContext(), name);
			songData.songset.drumset = name;
			songData.saveState(requireContext());
		}
	}


	/**
	 * Tap timestamps in milliseconds for tap tempo. Only an aborted run trims the list, down to
	 * the latest tap.
	 */
	public ArrayList<Long> tapTimes = new ArrayList<Long>();


	private VolumeReceiver volumeReceiver;
	/**
	 * Holds the fragment weakly so the registration does not keep it alive. It updates the seek
	 * bar only while the bar is visible, and short screens hide it.
	 */
	public class VolumeReceiver extends BroadcastReceiver {

		private WeakReference<SongFragment> songFragment;

		public VolumeReceiver(SongFragment songFragment) {
			this.songFragment = new WeakReference<>(songFragment);
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			if ("android.media.VOLUME_CHANGED_ACTION".equals(
					intent.getAction()) && songFragment.get() != null)  {

				SongFragment activity = songFragment.get();
				if (activity.volumeSeekBar != null && activity.volumeSeekBar.getVisibility() == View.VISIBLE) {
					activity.volumeSeekBar.setProgress(activity.audioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC));
				}
			}
		}
	}

	private SongInfoReceiver songInfoReceiver;
	/**
	 * Refreshes every control from SongsetManager when the song info changes elsewhere. Playback
	 * stops first. The drumset label is compared to, and reloaded from, currentSong.description.
	 * requireNonNull throws if the fragment has been collected.
	 */
	public class SongInfoReceiver extends BroadcastReceiver {

		private WeakReference<SongFragment> songFragment;

		public SongInfoReceiver(SongFragment songFragment) {
			this.songFragment = new WeakReference<>(songFragment);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.bravofen.taudio.songinfochanged")) {
				SongFragment fragment = Objects.requireNonNull(songFragment.get());
				if (TAudioInterface.isEnginePlaying()) TAudioInterface.stopPlayback();

				// update all views
				fragment.countInButton.setSelected(fragment.songData.countIn);
				fragment.autoAccentButton.setSelected(fragment.songData.autoAccent);

				fragment.genreText.setText(fragment.songData.songset.name);
				fragment.bpmText.setText(fragment.songData.songset.bpm + "");
				fragment.signatureText.setText(fragment.songData.songset.beatsPerBar + "/" + fragment.songData.songset.beatUnit);
				if (!fragment.drumsetText.getText().equals(fragment.songData.currentSong.description)) {
					fragment.drumsetText.setText(fragment.songData.currentSong.description);
					TAudioInterface.loadDrumset(fragment.requireContext(), fragment.songData.currentSong.description);
				}
				TAudioInterface.setSongInfo(fragment.requireContext(), fragment.songData.genre, fragment.songData.songset.name, fragment.songData.songset.bpm,
						fragment.songData.songset.beatsPerBar, fragment.songData.songset.beatUnit);
				// refresh SectionView View
				fragment.sectionView.getSectionSets().clear();
				fragment.sectionView.sections.addAll(fragment.songData.currentSong.parts);
				fragment.sectionView.reloadNotes();
				fragment.sectionView.setOffset(0);
			}
		}
	}

	@Override
	public void onDetach() {
		((HashSet)TAudioInterface.listeners).remove(this);
		requireContext().unregisterReceiver(volumeReceiver);
		volumeReceiver = null;
		LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(songInfoReceiver);
		songInfoReceiver = null;
		super.onDetach();
	}

	private ContextMenu moreMenu;
	public ExportMenuLayout exportPopup;

	/**
	 * The rename dialog's target; the dialog reaches the song screen through host.
	 */
	public static class RenameHandler implements RenameDialog.RenameTarget {
		public final SongFragment host;

		public RenameHandler(SongFragment host) {
			this.host = host;
		}
	}
}
