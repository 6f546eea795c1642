/*
 * Holds fourteen loop buttons, a bar count display and four action buttons. Each loop button is
 * stored in buttonsByName under a loop name, and both the click handler and setLoop clear every
 * button before selecting one. A click also maps the button's id to its loop name and hands that
 * name to the listener's pending section, then redraws the section view.
 */
package com.bravofen.beatstation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

public class LoopPanelView extends LinearLayout {

    /**
     * Keys are the same fourteen names the click handler writes, so a name from a click can be
     * passed back to setLoop.
     */
    public HashMap<String, View> buttonsByName;
    /**
     * Shown in barText; setBars changes the field and the text together.
     */
    public int bars = 1;
    public LoopChangeListener listener;
    public TextView barText;
    /**
     * One instance handles all fourteen loop buttons.
     */
    public OnClickListener buttonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            for (View value : buttonsByName.values()) {
                value.setSelected(false);
            }
            // This value remains only when the clicked view's id matches none of the fourteen
            // buttons.
            String loop = "1234";
            switch (v.getId()) {
                case R.id.btn_fill_a1:
                    loop = "Fill_A1";
                    break;
                case R.id.btn_fill_a2:
                    loop = "Fill_A2";
                    break;
                case R.id.btn_fill_a3:
                    loop = "Fill_A3";
                    break;
                case R.id.btn_fill_b1:
                    loop = "Fill_B1";
                    break;
                case R.id.btn_fill_b2:
                    loop = "Fill_B2";
                    break;
                case R.id.btn_fill_b3:
                    loop = "Fill_B3";
                    break;
                case R.id.btn_main_a:
                    loop = "Main_A";
                    break;
                case R.id.btn_main_b:
                    loop = "Main_B";
                    break;
                case R.id.btn_outro:
                    loop = "Outro";
                    break;
                case R.id.btn_intro:
                    loop = "Intro";
                    break;
                case R.id.btn_empty:
                    loop = "Empty";
                    break;
                case R.id.btn_accent:
                    loop = "Accent";
                    break;
                case R.id.btn_transition_a:
                    loop = "Transition_A";
                    break;
                case R.id.btn_transition_b:
                    loop = "Transition_B";
                    break;
            }
            v.setSelected(true);
            // The listener must be a SongFragment, since it is cast to one. Nothing is loaded
            // while its pendingSection is null, though the clicked button stays selected.
            if (listener != null) {
                SongFragment fragment = (SongFragment) listener;
                if (fragment.pendingSection != null) {
                    fragment.pendingSection.loadLabel(fragment.requireContext(), loop);
                    fragment.sectionView.invalidate();
                }
            }
        }
    };

    public LoopPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflating with this as root attaches the panel's children to this layout and returns it,
        // so the lookups below search the panel.
        View view = inflate(getContext(), R.layout.view_loop_panel, this);
        buttonsByName = new HashMap();

        // Each button gets the shared click listener and is registered under the name the click
        // handler uses for its id.
        view.findViewById(R.id.btn_fill_a1).setOnClickListener(buttonClickListener);
        buttonsByName.put("Fill_A1", view.findViewById(R.id.btn_fill_a1));

        view.findViewById(R.id.btn_fill_a2).setOnClickListener(buttonClickListener);
        buttonsByName.put("Fill_A2", view.findViewById(R.id.btn_fill_a2));

        view.findViewById(R.id.btn_fill_a3).setOnClickListener(buttonClickListener);
        buttonsByName.put("Fill_A3", view.findViewById(R.id.btn_fill_a3));

        view.findViewById(R.id.btn_fill_b1).setOnClickListener(buttonClickListener);
        buttonsByName.put("Fill_B1", view.findViewById(R.id.btn_fill_b1));

        view.findViewById(R.id.btn_fill_b2).setOnClickListener(buttonClickListener);
        buttonsByName.put("Fill_B2", view.findViewById(R.id.btn_fill_b2));

        view.findViewById(R.id.btn_fill_b3).setOnClickListener(buttonClickListener);
        buttonsByName.put("Fill_B3", view.findViewById(R.id.btn_fill_b3));

        view.findViewById(R.id.btn_main_a).setOnClickListener(buttonClickListener);
        buttonsByName.put("Main_A", view.findViewById(R.id.btn_main_a));

        view.findViewById(R.id.btn_main_b).setOnClickListener(buttonClickListener);
        buttonsByName.put("Main_B", view.findViewById(R.id.btn_main_b));

        view.findViewById(R.id.btn_transition_a).setOnClickListener(buttonClickListener);
        buttonsByName.put("Transition_A", view.findViewById(R.id.btn_transition_a));

        view.findViewById(R.id.btn_transition_b).setOnClickListener(buttonClickListener);
        buttonsByName.put("Transition_B", view.findViewById(R.id.btn_transition_b));

        view.findViewById(R.id.btn_accent).setOnClickListener(buttonClickListener);
        buttonsByName.put("Accent", view.findViewById(R.id.btn_accent));

        view.findViewById(R.id.btn_empty).setOnClickListener(buttonClickListener);
        buttonsByName.put("Empty", view.findViewById(R.id.btn_empty));

        view.findViewById(R.id.btn_outro).setOnClickListener(buttonClickListener);
        buttonsByName.put("Outro", view.findViewById(R.id.btn_outro));

        view.findViewById(R.id.btn_intro).setOnClickListener(buttonClickListener);
        buttonsByName.put("Intro", view.findViewById(R.id.btn_intro));

        barText = view.findViewById(R.id.bar_txt);
        barText.setText("" + bars);

        ((ImageButton) view.findViewById(R.id.bar_dec_btn)).setOnClickListener(new DecrementClickListener(this));
        ((ImageButton) view.findViewById(R.id.bar_add_btn)).setOnClickListener(new IncrementClickListener(this));
        ((Button) view.findViewById(R.id.btn_delete)).setOnClickListener(new StartClickListener(this));
        ((Button) view.findViewById(R.id.btn_done)).setOnClickListener(new StopClickListener(this));
    }

    /**
     * Updates only the field and the display; nothing else is notified of the new count.
     */
    public void setBars(int bars) {
        this.bars = bars;
        barText.setText("" + bars);
    }

    public void setListener(LoopChangeListener listener) {
        this.listener = listener;
    }

    /**
     * loop must be one of the fourteen keys. Any other name makes get return null, and the call
     * then throws a NullPointerException after every button has already been cleared.
     */
    public void setLoop(String loop) {
        for (View value : buttonsByName.values()) {
            value.setSelected(false);
        }
        buttonsByName.get(loop).setSelected(true);
    }

    /**
     * Declares no methods; the click handler casts the listener to SongFragment to reach its
     * section.
     */
    public interface LoopChangeListener {
    }
}
