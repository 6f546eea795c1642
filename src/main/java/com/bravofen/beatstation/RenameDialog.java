/*
 * Asks for a new name for the current song, prefilled with the old one. On OK the name is written
 * through SongDatabaseHelper unless another song already has that title, and on a clash the dialog
 * stays open. Cancel and an empty name just close it.
 */
package com.bravofen.beatstation;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.core.DisplayScaler;
import app.core.SoundPackInfo;
import app.core.SongDatabaseHelper;

import base.BaseDialog;

public class RenameDialog extends BaseDialog
{
    public EditText nameEdit;
    public String oldName;
    public RenameTarget parent;
    
    public RenameDialog(Context context, String name, RenameTarget parentActivity)
	{
        super(context, R.style.ExportDialog);
		oldName = name;
		parent = parentActivity;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		DisplayScaler.applyDensity(getContext(), "width");
        setContentView(R.layout.dialog_input);
		// The dialog is not cancelable, so only its two buttons close it.
		setCancelable(false);
        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(View view)
            {
                dismiss();
            }
        });
        TextView txtTitle = (TextView) findViewById(R.id.title_txt);
        txtTitle.setText(getContext().getResources().getString(R.string.inputnewname));
        nameEdit = (EditText) findViewById(R.id.title_edit);
        nameEdit.setText(oldName);
        Button renameButton = (Button) findViewById(R.id.ok_button);
        renameButton.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(View view)
            {
				// The input is trimmed first, so an all-space entry counts as empty and simply
				// closes the dialog.
				String newName = nameEdit.getText().toString().trim();
				if (!newName.equals(""))
				{
					// The parent must be a SongFragment.RenameHandler; any other RenameTarget
					// fails this cast.
					SongFragment host = ((SongFragment.RenameHandler) parent).host;
					SongDatabaseHelper repository = new SongDatabaseHelper(host.requireContext());
					SoundPackInfo song = host.songData.currentSong;
					boolean renamed;
					// An unchanged name counts as success and closes the dialog without touching
					// the database.
					if (!song.name.equals(newName))
					{
						// The title check runs against the database before anything is changed, so
						// a clash leaves the song as it was.
						if (repository.songTitleExists(newName))
						{
							Toast.makeText(host.requireContext(), host.getResources().getString(R.string.nameexist), Toast.LENGTH_SHORT).show();
							renamed = false;
						}
						else
						{
							// The in-memory current song is renamed before the database update.
							// The activity title is refreshed when its bpm equals the current
							// song's.
							song.name = newName;
							repository.updateSongTitle(song);
							if (song.bpm.equals(host.songData.currentSong.bpm))
							{
								((MainActivity) host.getActivity()).titleView.setText(newName);
							}
							renamed = true;
						}
					}
					else
					{
						renamed = true;
					}
					// keep the dialog open so that another name can be entered
					if (!renamed)
					{
						nameEdit.requestFocus();
						return;
					}
				}
				dismiss();
            }
        });
    }
	
	/**
	 * Empty type for the dialog's owner; the dialog calls nothing through it.
	 */
	public interface RenameTarget
	{
    }
}
