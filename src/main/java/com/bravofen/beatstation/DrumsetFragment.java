/*
 * Shows the available drumset names in a vertical list, marks the one the song set currently uses,
 * and reports a tapped name to the host. The adapter holds the name list, the fragment and the
 * current name. Each view holder reaches back through the adapter to the fragment's public
 * listener, calls it with the tapped name, and then asks MainActivity to hide the fragment. The
 * close button hides the fragment without making a selection. The host must set listener, because
 * a tap with no listener does nothing and leaves the list open.
 */
package com.bravofen.beatstation;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.core.DisplayScaler;
import app.core.SongsetManager;

public class DrumsetFragment extends Fragment {
    /**
     * Set by the host before rows are tapped; it is read on every row click rather than captured,
     * so it can be replaced while the list is showing.
     */
    public OnDrumsetSelectedListener listener;

    public static interface OnDrumsetSelectedListener {
        public abstract void onDrumsetSelected(String drumset);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate, which the fragment lifecycle calls before onCreateView, so it comes
        // before every inflation below.
        DisplayScaler.applyDensity(getContext(), "width");
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_drumset, container, false);

        ImageButton close = root.findViewById(R.id.close_btn);
        // Both this button and a row tap go through MainActivity, so the fragment must be hosted
        // by that activity or the cast fails.
        close.setOnClickListener(v -> ((MainActivity)getActivity()).hideFragment(DrumsetFragment.this));

        RecyclerView list = root.findViewById(R.id.drumset_list);
        list.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        // The row equal to the song set's current drumset is shown as checked.
        list.setAdapter(new DrumsetAdapter(TAudioInterface.drumsetNames, this,
                SongsetManager.getInstance(getContext()).songset.drumset, getContext()));

        return root;
    }

    public static class DrumsetViewHolder extends RecyclerView.ViewHolder {
        public TextView label;
        public ImageView checkIcon;

        public DrumsetViewHolder(View layout, DrumsetAdapter adapter) {
            super(layout);
            label = layout.findViewById(R.id.drumset_txt);
            checkIcon = layout.findViewById(R.id.check_img);

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int adapterPosition = getAdapterPosition();
                    DrumsetFragment fragment = adapter.fragment;
                    // The position is read at click time, so the name matches the row's current
                    // place in the adapter's list.
                    String selected = adapter.tracks.get(adapterPosition);

                    OnDrumsetSelectedListener listener2 = fragment.listener;
                    // Without a listener the tap is ignored and the fragment stays visible; with
                    // one, the listener runs before the fragment is hidden.
                    if (listener2 != null) {
                        listener2.onDrumsetSelected(selected);
                        ((MainActivity)fragment.getActivity()).hideFragment(fragment);
                    }
                }
            });
        }
    }

    public static class DrumsetAdapter extends RecyclerView.Adapter {
        public ArrayList<String> tracks;
        public DrumsetFragment fragment;
        /**
         * Name of the drumset drawn as checked, compared with equals; a null value matches no row,
         * so every row is drawn unchecked.
         */
        public String selectedTrack;
        public int normalColor;
        public int selectedColor;

        public DrumsetAdapter(ArrayList<String> tracks, DrumsetFragment fragment,
                              String selectedTrack, Context ctx) {
            this.tracks = tracks;
            this.fragment = fragment;
            this.selectedTrack = selectedTrack;
            // Both colours are resolved once here from the context's resources, so binding a row
            // does no resource lookup.
            normalColor = ctx.getResources().getColor(R.color.White, null);
            selectedColor = ctx.getResources().getColor(R.color.LightBlue, null);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new DrumsetViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_drumset, null), this);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            DrumsetViewHolder d = (DrumsetViewHolder)holder;
            d.label.setText(tracks.get(position));

            // Both branches set the colour and the icon visibility, since a recycled holder keeps
            // whatever the previous row left; if a name appears twice, every copy is checked.
            if (tracks.get(position).equals(this.selectedTrack)) {
                d.label.setTextColor(selectedColor);
                d.checkIcon.setVisibility(View.VISIBLE);
            } else {
                d.label.setTextColor(normalColor);
                d.checkIcon.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
