/*
 * Drives the pad screen. It shows the current songset's name, drumset, tempo and signature from
 * the SongsetManager, changes tempo by buttons or tap timing, and toggles count-in and auto
 * accent. It opens genre and drumset pickers whose choices come back through onSongsetChosen and
 * onDrumsetSelected. Engine callbacks are posted with runOnUiThread and move the selection between
 * activePad and pendingPad. Each setting change is written to the store and saved at once, and
 * what onAttach registers is removed in onDestroy.
 */
package com.bravofen.beatstation;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;

import app.core.DisplayScaler;
import app.core.SongsetManager;
import app.core.PlayerCallback;

/**
 * Acts as the pad click listener, as an engine callback held in TAudioInterface.listeners, and as
 * the return path for GenreFragment and DrumsetFragment choices.
 */
public class PadFragment extends Fragment implements PadButton.OnPadClickListener, PlayerCallback, GenreFragment.SongsetListener, DrumsetFragment.OnDrumsetSelectedListener
{
	public View genrePanel;
	public View drumsetPanel;
	public View bpmPanel;
	public ImageButton decBpmButton;
	public ImageButton addBpmButton;
	public Button countInButton;
	public Button autoAccentButton;
	public SeekBar volumeSeekBar;
	public LinearLayout padsPanel;
	public TextView genreText;
	public TextView drumsetText; 
	public TextView bpmText;
	public TextView sigText;
	public AudioManager audioManager;
	/**
	 * Shared SongsetManager instance whose songset holds the values every handler reads and
	 * writes; saveState persists them after each change.
	 */
	public SongsetManager projectStore;
	public VolumeReceiver volumeReceiver;
	public SongInfoReceiver songInfoReceiver;
	
	/**
	 * Fits three pad rows into the container after the first layout pass. It gives up the panel's
	 * bottom margin first and only then shrinks the rows.
	 */
	public ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
	{
		@SuppressWarnings("deprecation")
        @Override
		public void onGlobalLayout()
		{
			View container = (View) padsPanel.getParent();
			int containerHeight = container.getHeight();
			View padButton = padsPanel.getChildAt(0);
			int rowHeight = padButton.getHeight();
			// Row height comes from the first child, so every row is taken to share that height.
			int totalHeight = rowHeight * 3;
			// Two split gaps are counted, one for each boundary between the three rows.
			int padSplitDiff = getResources().getDimensionPixelSize(R.dimen.pad_split_diff) * 2;
			int totalMargins = ((RelativeLayout.LayoutParams) padsPanel.getLayoutParams()).bottomMargin;
			
			// Example: container 1000, top 100, rows 3 x 300, split gaps 2 x 10 and margin 40 add
			// up to 1060, an overflow of 60.
			if (padsPanel.getTop() + totalHeight + padSplitDiff + totalMargins > containerHeight)
			{
				int panelHeight = padsPanel.getTop() + totalHeight + padSplitDiff + totalMargins - containerHeight;
				
				int panelTop;
				
				// With overflow 60 and margin 40, the margin becomes 0 and each row loses (60 -
				// 40) / 3 = 6 px, giving 294. With overflow 20, the margin becomes (40 - 20) / 2 =
				// 10 and the rows keep their height.
				if (panelHeight > totalMargins)
				{
					panelTop = 0;
					int diffHeight = (panelHeight - totalMargins) / 3;
					rowHeight -= diffHeight;
				} 
				else
				{ 
					panelTop = (totalMargins - panelHeight) / 2;
				}
				
				((RelativeLayout.LayoutParams) padsPanel.getLayoutParams()).bottomMargin = panelTop;
				
				// Only LinearLayout children are treated as rows; other children keep their
				// height.
				for (int i = 0; i < padsPanel.getChildCount(); ++i)
				{
					View groupView = padsPanel.getChildAt(i);
					if (groupView instanceof LinearLayout)
						((LinearLayout.LayoutParams) groupView.getLayoutParams()).height = rowHeight;
				}
				padsPanel.requestLayout();
			}
			
			// The listener removes itself even when nothing overflowed, so the fit runs once per
			// registration in onCreateView.
			padsPanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		}
	};
    
    /**
     * Timestamps in ms of taps on the bpm panel since the last reset; a reset keeps only the
     * newest tap.
     */
    public ArrayList<Long> tapTimes = new ArrayList<>();
    public PadButton pendingPad = null;
    /**
     * activePad is the pad marked playing. pendingPad waits for the next onLoopChanged to replace
     * it.
     */
    public PadButton activePad = null;
	
	@Override
    public void onAttach(Context context)
	{
		// Every registration here is undone in onDestroy; keep the two lists matched.
		super.onAttach(context);
		((HashSet) TAudioInterface.listeners).add(this);
        volumeReceiver = new VolumeReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        // The volume receiver is registered on the context for the system volume broadcast.
        requireContext().registerReceiver(volumeReceiver, filter);
		songInfoReceiver = new SongInfoReceiver(this);
		// Song info changes arrive through LocalBroadcastManager, which delivers only broadcasts
		// sent inside this app.
		LocalBroadcastManager.getInstance(requireContext()).registerReceiver(songInfoReceiver, new IntentFilter("com.bravofen.taudio.songinfochanged"));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Runs before onCreateView inflates anything, so the views are built under the scaling
		// DisplayScaler sets.
		DisplayScaler.applyDensity(requireContext(), "width");
        projectStore = SongsetManager.getInstance(requireContext());
    }
	
	@SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		audioManager = (AudioManager) requireContext().getSystemService(Context.AUDIO_SERVICE);
		View view = inflater.inflate(R.layout.fragment_pad, container, false);
		
		genrePanel = view.findViewById(R.id.genre_panel);
		drumsetPanel = view.findViewById(R.id.drumsetPanel);
		bpmPanel = view.findViewById(R.id.bpmPanel);
		decBpmButton = (ImageButton) view.findViewById(R.id.btn_dec_bpm);
		addBpmButton = (ImageButton) view.findViewById(R.id.btn_add_bpm);
		countInButton = (Button) view.findViewById(R.id.btn_count_in);
		autoAccentButton = (Button) view.findViewById(R.id.btn_auto_accent);
		padsPanel = (LinearLayout) view.findViewById(R.id.padsPanel);
		volumeSeekBar = (SeekBar) view.findViewById(R.id.seekbar_volume);
		genreText = (TextView) view.findViewById(R.id.genre_txt);
		drumsetText = (TextView) view.findViewById(R.id.drumset_txt);
		bpmText = (TextView) view.findViewById(R.id.bpm_txt);
		sigText = (TextView) view.findViewById(R.id.sig_txt);
		
		// Pads sit one level down inside LinearLayout rows. Each one is wired to this fragment and
		// given the songset's beats per bar.
		for (int i = 0; i < padsPanel.getChildCount(); ++i)
		{
			View groupView = padsPanel.getChildAt(i);
			if (groupView instanceof LinearLayout)
			{
				for (int j = 0; j < ((LinearLayout) groupView).getChildCount(); ++j)
				{
					View padView = ((LinearLayout) groupView).getChildAt(j);
					if (padView instanceof PadButton)
					{
						((PadButton) padView).setOnPadClickListener(this);
						((PadButton) padView).setSigCount(projectStore.songset.beatsPerBar);
					}
				}
			}
		}
		
		genreText.setText(projectStore.songset.name);
		drumsetText.setText(projectStore.songset.drumset);
		bpmText.setText("" + projectStore.songset.bpm);
		sigText.setText(projectStore.songset.beatsPerBar + "/" + projectStore.songset.beatUnit);
		
		addBpmButton.setOnClickListener(new View.OnClickListener()
												  {
													  @Override
													  public void onClick(View view)
													  {
														  // Steps tempo by one within 30..300. At a bound the
														  // value stays, but it is still sent to the engine
														  // and saved.
														  int bpm = projectStore.songset.bpm;
														  if (bpm < 300)
															  bpm += 1;
														  projectStore.songset.bpm = bpm;
														  bpmText.setText("" + bpm);
														  TAudioInterface.setTempo(bpm);
														  projectStore.saveState(requireContext());
													  }
												  }
		);
		
		decBpmButton.setOnClickListener(new View.OnClickListener()
												  {
													  @Override
													  public void onClick(View view)
													  {
														  int bpm = projectStore.songset.bpm;
														  if (bpm > 30)
															  bpm -= 1;
														  projectStore.songset.bpm = bpm;
														  bpmText.setText("" + bpm);
														  TAudioInterface.setTempo(bpm);
														  projectStore.saveState(requireContext());
													  }
												  }
		);
		
		// tap tempo: averages the intervals between taps on the bpm panel
		bpmPanel.setOnTouchListener(new View.OnTouchListener()
												  {
													  @Override
													  public boolean onTouch(View view, MotionEvent event)
													  {
														  if (event.getAction() == MotionEvent.ACTION_DOWN)
														  {
															  // Example: taps at 0, 500 and 1000 ms give intervals
															  // of 120 and 120 bpm, averaging 120. With beatUnit 8,
															  // the integer division by 8/4 gives 60.
															  tapTimes.add(System.currentTimeMillis());
															  
															  // prev is the number of intervals, so averaging
															  // needs at least two taps.
															  int prev = Integer.valueOf(tapTimes.size() - 1);
															  if (prev > 0)
															  {
																  long num = 0;
																  int prev2 = 0;
																  int sum = 0;
																  boolean outLimit = false;
																  
																  // num holds the previous tap time; the first pass
																  // only seeds it with the oldest tap.
																  for (int i = 0; i < tapTimes.size(); ++i)
																  {
																	  if (num == 0)
																		  num = tapTimes.get(i);
																	  else
																	  {
																		  // An interval becomes bpm as 60000 / ms, so 500 ms
																		  // gives 120.
																		  long bpm = 60000 / (tapTimes.get(i) - num);
																		  // From the second interval on, a change of more than
																		  // 30 bpm rejects the run. For example, 500 then 300
																		  // ms gives 120 then 200, a jump of 80.
																		  if (prev2 != 0)
																		  {
																			  long delta = bpm - prev2;
																			  if (Math.abs(delta) > 30)
																			  {
																				  outLimit = true;
																				  break;
																			  }
																		  }
																		  else if (bpm < 30)
																		  {
																			  // A first interval longer than 2000 ms gives under
																			  // 30 bpm and also rejects the run.
																			  outLimit = true;
																			  break;
																		  }
																		  num = tapTimes.get(i);
																		  prev2 = (int) bpm;
																		  sum += bpm;
																	  }
																  }
																  
																  // On rejection only the newest tap is kept to start
																  // a new run, and the tempo is left unchanged.
																  if (outLimit)
																  {
																	  long last = tapTimes.get(tapTimes.size() - 1);
																	  tapTimes.clear();
																	  tapTimes.add(last);
																  }
																  else
																  {
																	  if (sum > 0)
																	  {
																		  // The sum is averaged over the intervals, scaled by
																		  // 4 / beatUnit and clamped to 30..300, then stored,
																		  // sent to the engine and saved.
																		  int bpm2 = sum / (tapTimes.size() - 1);
																		  bpm2 = bpm2 * 4 / projectStore.songset.beatUnit;
																		  if (bpm2 < 30)
																			  bpm2 = 30;
																		  else if (bpm2 > 300)
																			  bpm2 = 300;
																		  projectStore.songset.bpm = bpm2;
																		  bpmText.setText("" + bpm2);
																		  TAudioInterface.setTempo(bpm2);
																		  projectStore.saveState(requireContext());
																	  }
																  }
															  }
														  }
														  // Returning false leaves the touch unconsumed, so
														  // the panel's own touch handling still runs.
														  return false;
													  }
												  }
		);
		
		// Button states mirror the stored flags. Only auto accent is also pushed to the engine
		// here.
		countInButton.setSelected(projectStore.countIn);
		autoAccentButton.setSelected(projectStore.autoAccent);
		TAudioInterface.setAutoAccent(projectStore.autoAccent);
		
		// Count-in is only stored and saved; the engine is not told here.
		countInButton.setOnClickListener(new View.OnClickListener()
		{	
		    @Override
		    public void onClick(View view)
		    {
				countInButton.setSelected(!countInButton.isSelected());
				projectStore.countIn = countInButton.isSelected();
				projectStore.saveState(requireContext());
		    }
		});
		
		autoAccentButton.setOnClickListener(new View.OnClickListener()
        {
    		@Override
		    public void onClick(View view)
            {
				autoAccentButton.setSelected(!autoAccentButton.isSelected());
				projectStore.autoAccent = autoAccentButton.isSelected();
				projectStore.saveState(requireContext());
				TAudioInterface.setAutoAccent(autoAccentButton.isSelected());
		    }
		});
		
		genrePanel.setOnClickListener(new View.OnClickListener()
		{	    
		    @Override
		    public void onClick(View view)
		    {
				// The GenreFragment is cached in MainActivity.fragments under "genre" and reused.
				// Its listener is reset to this fragment on every open.
				GenreFragment genreFragment = (GenreFragment) ((MainActivity) getActivity()).getFragment("genre");
				if (genreFragment == null)
				{
					genreFragment = new GenreFragment();
					((MainActivity) getActivity()).fragments.put("genre", genreFragment);
				}
				genreFragment.listener = PadFragment.this;
				((MainActivity) getActivity()).showFragment(genreFragment, "genre");
		    }
		});
		
		drumsetPanel.setOnClickListener(new View.OnClickListener()
		{	    
		    @Override
		    public void onClick(View view)
		    {
		        // A new DrumsetFragment is created on every open.
		        DrumsetFragment drumsetFragment = new DrumsetFragment();
		        drumsetFragment.listener = PadFragment.this;
		        ((MainActivity) getActivity()).showFragment(drumsetFragment, "drumset");
		    }
		});
		
		// The seek bar's range and position follow the music stream. Dragging sets that stream's
		// volume without sound or vibration.
		volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
	        @Override
	        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
			{

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
			{

            }
        });
		
		padsPanel.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
		// Screen height in dp, rounded: 2400 px at density 3.0 gives 800, so the volume layout
		// stays. Below 720 it is hidden.
		int screenHeight = (int) ((float) displayMetrics.heightPixels / DisplayScaler.displayMetrics.density + 0.5f);
		if (screenHeight < 720)
	        view.findViewById(R.id.volume_layout).setVisibility(View.GONE);

	    return view;
    }
    
    @Override
	public void onDestroy()
	{
		((HashSet) TAudioInterface.listeners).remove(this);
		requireContext().unregisterReceiver(volumeReceiver);
		volumeReceiver = null;
		LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(songInfoReceiver);
		songInfoReceiver = null;
		super.onDestroy();
	}
	
	@Override
	public void onSongsetChosen(String genre, Songset songset)
	{
		// Playback is stopped before the songset changes.
		if (TAudioInterface.isEnginePlaying())
		{
			TAudioInterface.stopPlayback();
		}
		genreText.setText(songset.name);
		bpmText.setText("" + songset.bpm);
		sigText.setText(songset.beatsPerBar + "/" + songset.beatUnit);
		// The drumset is reloaded only when its name differs from the label, which avoids a reload
		// for the same kit.
		if (!drumsetText.getText().equals(songset.drumset))
		{
			drumsetText.setText(songset.drumset);
			TAudioInterface.loadDrumset(requireContext(), songset.drumset);
		}
		// The engine receives genre, name, tempo and signature before the pads are given the new
		// beats per bar.
		TAudioInterface.setSongInfo(requireContext(), genre, songset.name, songset.bpm, songset.beatsPerBar, songset.beatUnit);
		for (int i = 0; i < padsPanel.getChildCount(); ++i)
		{
			View groupView = padsPanel.getChildAt(i);
			if (groupView instanceof LinearLayout)
			{
				for (int j = 0; j < ((LinearLayout) groupView).getChildCount(); ++j)
				{
					View padView = ((LinearLayout) groupView).getChildAt(j);
					if (padView instanceof PadButton)
					{
						((PadButton) padView).setSigCount(songset.beatsPerBar);
					}
				}
			}
		}
		// The store is updated only after the views and the engine, then saved.
		projectStore.setSongset(genre, songset);
		projectStore.saveState(requireContext());
	}
	
	@Override
	public void onDrumsetSelected(String drumset)
	{
		// Reloads and saves only when the name differs from the label, so picking the current
		// drumset does nothing.
		if (!drumsetText.getText().equals(drumset))
		{
			drumsetText.setText(drumset);
			TAudioInterface.loadDrumset(requireContext(), drumset);
			projectStore.songset.drumset = drumset;
			projectStore.saveState(requireContext());
		}
	}

    @Override
    public void onLoopChanged(String loop)
    {
        // Engine callbacks are posted to the UI thread before any pad is touched.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // On the first call after a pad starts, the active pad is marked selected. Later
                // calls hand over to a queued pad, deselecting and deactivating the old one.
                if (activePad != null && !activePad.isSelected())
                {
                    activePad.setSelected(true);
                }
                else
                {
                    if (pendingPad != null)
                    {
                        activePad.setSelected(false);
                        activePad.setActive(false);
                        activePad = pendingPad;
                        activePad.setSelected(true);
                        pendingPad = null;
                    }
                }
            }
        });
    }

	@Override
	public void onVolumeChanged(int volume)
	{

	}

	@Override
	public void onProgress(final int progress)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (activePad != null)
					activePad.animateSelection(progress, 60000 / projectStore.songset.bpm);
				if (pendingPad != null)
					pendingPad.animateSelection(progress, 60000 / projectStore.songset.bpm);
			}
		});
	}

	@Override
	public void onPlaybackStopped()
	{
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// A stop may come while no pad is active, as the other callbacks allow for.
				if (activePad != null)
				{
					activePad.setSelected(false);
					activePad.setActive(false);
				}
				// Both pad slots are cleared, and MainActivity is asked to show an interstitial ad
				// after each stop.
				activePad = null;
				pendingPad = null;
				((MainActivity) getActivity()).showInterstitialAd();
			}
		});
	}

	@Override
	public void onPlaying(double position, float loopLength)
	{

	}
	
	/**
	 * Holds the fragment through a WeakReference, so the registered receiver does not keep it
	 * reachable. The seek bar is synced only while it is visible.
	 */
	public class VolumeReceiver extends BroadcastReceiver
	{
		public WeakReference<PadFragment> fragmentRef;
		
		public VolumeReceiver(PadFragment fragment)
		{
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ("android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction()))
			{
				PadFragment fragment = fragmentRef.get();
				if (fragment != null)
				{
					if (fragment.volumeSeekBar != null && fragment.volumeSeekBar.getVisibility() == View.VISIBLE)
						fragment.volumeSeekBar.setProgress(fragment.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
				}
			}
		}
	}

	/**
	 * On a song info broadcast, stops playback and reloads every displayed value from the store.
	 * The drumset is compared with and loaded from currentSong.description, then the engine gets
	 * the new song info.
	 */
	public class SongInfoReceiver extends BroadcastReceiver
	{
		public WeakReference<PadFragment> fragmentRef;

		public SongInfoReceiver(PadFragment fragment)
		{
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("com.bravofen.taudio.songinfochanged"))
			{
				PadFragment fragment = fragmentRef.get();
				if (fragment != null)
				{
					fragment.stopPlayings();
					fragment.countInButton.setSelected(fragment.projectStore.countIn);
					fragment.autoAccentButton.setSelected(fragment.projectStore.autoAccent);
					fragment.genreText.setText(fragment.projectStore.songset.name);
					fragment.bpmText.setText("" + fragment.projectStore.songset.bpm);
					fragment.sigText.setText(fragment.projectStore.songset.beatsPerBar + "/" + fragment.projectStore.songset.beatUnit);
					if (!fragment.drumsetText.getText().equals(fragment.projectStore.currentSong.description))
					{
						fragment.drumsetText.setText(fragment.projectStore.currentSong.description);
						TAudioInterface.loadDrumset(fragment.requireContext(), fragment.projectStore.currentSong.description);
					}
					TAudioInterface.setSongInfo(fragment.requireContext(), fragment.projectStore.genre, fragment.projectStore.songset.name, fragment.projectStore.songset.bpm, fragment.projectStore.songset.beatsPerBar, fragment.projectStore.songset.beatUnit);
				}
			}
		}
	}

	/**
	 * Stops playback only when the engine reports that it is playing.
	 */
	private void stopPlayings()
	{
		if (TAudioInterface.isEnginePlaying())
		{
			TAudioInterface.stopPlayback();
		}
	}
}
