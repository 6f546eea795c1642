/*
 * Draws a horizontally scrolling strip of song sections. Each section spans `index` measures and
 * is drawn as a numbered header cell per measure, a rounded body, and small note bars from the
 * per-preset lists that reloadNotes fills. Dragging changes the shared `offset`. On release the
 * strip either flings through flingAnimator with the release velocity or is brought back into
 * range by settleOffset through offsetAnimator. A tap selects a section, sets a preview measure
 * (also writing playback start values into the SongFragment host) or inserts a new one-measure
 * section. While `locked` is set, touches are ignored and the headers show playback progress up to
 * playingIndex.
 */
package com.bravofen.beatstation;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.VectorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import androidx.core.content.res.ResourcesCompat;

import app.core.BeatLabel;
import app.core.SectionAnimationUpdater;
import app.core.SectionValueUpdater;
import app.core.SongsetManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Horizontally scrolling strip that displays the song's sections and their measures.
 */
public class SectionView extends ViewGroup {

    // beats per measure, previewed measure
    public float visibleBeats = 4;
    /**
     * Global measure number, counted across all sections, of the previewed measure, or -1 for
     * none; onDraw compares it with its running beatPosition to tint that header light blue.
     */
    public int previewIndex = -1;
    /**
     * Index into sections of the selected section, or -1 for none; that section gets a blue fill
     * with a white outline, and the insert icon on its last header cell.
     */
    public int selectedIndex = -1;

    /**
     * Note lists keyed by preset name, filled by reloadNotes; onDraw and the preview tap look up
     * each section's presetName here.
     */
    public HashMap<String, ArrayList<Noteinfo>> notesByName = new HashMap<>();
    
    // position played
    public double playbackPosition = 0;
    /**
     * Global measure number being played; read only while locked, where earlier measures get a
     * full progress bar and this one a partial bar.
     */
    public int playingIndex = 0;
    
    /**
     * When true, onTouchEvent returns false at once and onDraw draws the progress bars.
     */
    public boolean locked = false;
    
    /**
     * visibleBeats is the measure length in quarter beats, the unit note positions are divided by;
     * for example beatsPerBar 6 and beatUnit 8 give 6 * 4 / 8 = 3. The map is then cleared and
     * refilled for fifteen preset names.
     */
    public void reloadNotes() {
        Songset proj = SongsetManager.getInstance(getContext()).songset;
        visibleBeats = proj.beatsPerBar * 4f / proj.beatUnit;
        
        notesByName.clear();
        notesByName.put("1234", TAudioInterface.getNotes("1234"));
        notesByName.put("Accent", TAudioInterface.getNotes("Accent"));
        notesByName.put("Empty", TAudioInterface.getNotes("Empty"));
        notesByName.put("Fill_A1", TAudioInterface.getNotes("Fill_A1"));
        notesByName.put("Fill_A2", TAudioInterface.getNotes("Fill_A2"));
        notesByName.put("Fill_A3", TAudioInterface.getNotes("Fill_A3"));
        notesByName.put("Fill_B1", TAudioInterface.getNotes("Fill_B1"));
        notesByName.put("Fill_B2", TAudioInterface.getNotes("Fill_B2"));
        notesByName.put("Fill_B3", TAudioInterface.getNotes("Fill_B3"));
        notesByName.put("Intro", TAudioInterface.getNotes("Intro"));
        notesByName.put("Main_A", TAudioInterface.getNotes("Main_A"));
        notesByName.put("Main_B", TAudioInterface.getNotes("Main_B"));
        notesByName.put("Outro", TAudioInterface.getNotes("Outro"));
        notesByName.put("Transition_A", TAudioInterface.getNotes("Transition_A"));
        notesByName.put("Transition_B", TAudioInterface.getNotes("Transition_B"));
        
        invalidate();
    }
    
    /**
     * Marker interface with no methods; every place that uses the listener casts it to
     * SongFragment.
     */
    public interface SectionListener {}
    
    public SectionListener listener;
    
    /**
     * Ordered sections of the strip; each BeatLabel's `index` field is used as its measure count,
     * so the strip's total measure count is the sum of these.
     */
    public ArrayList<BeatLabel> sections;
    /**
     * Horizontal scroll in pixels: 0 puts the first measure at the left edge and negative values
     * scroll toward later measures; settleOffset pulls it back into [-(total measures) *
     * (sectionWidth + gap), 0].
     */
    public float offset;
    
    /**
     * Reads all sizes, colors, icons and the font from resources once, and builds the paints and
     * both animators that drawing and touch handling reuse.
     */
    public SectionView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        setClickable(true);
        
        sections = new ArrayList<>();
        
        offset = 0;
        
        addIconSize = getResources().getDimensionPixelSize(R.dimen.section_icon_add_size);
        insertIconSize = getResources().getDimensionPixelSize(R.dimen.section_icon_insert_size);
        
        addIcon = (VectorDrawable)getResources().getDrawable(R.drawable.ic_track_icon_addbar, null);
        insertIcon = (VectorDrawable)getResources().getDrawable(R.drawable.ic_track_icon_insertbar, null);

        sectionWidth = getResources().getDimension(R.dimen.section_width);
        headerHeight = getResources().getDimension(R.dimen.section_header_height);
        bodyHeight = getResources().getDimension(R.dimen.section_body_height);
        
        // gap between measures
        gap = getResources().getDimension(R.dimen.section_diff);
        
        noteTop = getResources().getDimensionPixelSize(R.dimen.section_note_top);
        notePanelHeight = getResources().getDimensionPixelSize(R.dimen.section_note_panel_height);
        
        clickDistance = getResources().getDimension(R.dimen.touch_click_distance);
        
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        // The selected section's outline is exactly as thick as the gap between measures.
        strokePaint.setStrokeWidth(gap);
        strokePaint.setColor(getResources().getColor(R.color.White, null));
        
        cornerRadius = getResources().getDimensionPixelSize(R.dimen.corner_radius);

        midBlueColor = getResources().getColor(R.color.MidBlue, null);
        blueColor = getResources().getColor(R.color.Blue, null);
        lightBlueColor = getResources().getColor(R.color.LightBlue, null);

        accentEmptyColor = getResources().getColor(R.color.AccentEmpty, null);
        fillAColor = getResources().getColor(R.color.FillA, null);
        fillBColor = getResources().getColor(R.color.FillB, null);
        inOutroColor = getResources().getColor(R.color.InOutro, null);
        transitionColor = getResources().getColor(R.color.Transition, null);
        mainAColor = getResources().getColor(R.color.MainA, null);
        mainBColor = getResources().getColor(R.color.MainB, null);

        setBackgroundColor(getResources().getColor(R.color.UltraDarkBlue, null));
        
        textPaint = new Paint();

        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.pad_text_size));
        textPaint.setColor(getResources().getColor(R.color.White, null));
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(ResourcesCompat.getFont(getContext(), R.font.roboto_medium));
        
        markerPaint = new Paint();
        markerPaint.setStyle(Paint.Style.FILL);
        markerPaint.setColor(getResources().getColor(R.color.White, null));

        padTextOffset = getResources().getDimensionPixelOffset(R.dimen.pad_top_text_offset);

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // fontMetrics.top is negative (the distance above the baseline), so subtracting it puts
        // the tops of glyphs padTextOffset below the reference y; for example top -20 and offset 8
        // give a baseline of 28.
        textBaseline = padTextOffset-fontMetrics.top;

        // Runs for 300 ms from the release velocity down to 0; each frame goes to
        // SectionAnimationUpdater.
        flingAnimator = ValueAnimator.ofFloat(0);
        flingAnimator.setDuration(300);
        flingAnimator.addUpdateListener(new SectionAnimationUpdater(this));

        // Animates from the current offset to a scroll bound set in settleOffset; the
        // ElasticInterpolator makes it overshoot and swing before stopping, and each frame goes to
        // SectionValueUpdater.
        offsetAnimator = ValueAnimator.ofFloat(0);
        offsetAnimator.setDuration(300);
        offsetAnimator.setInterpolator(new ElasticInterpolator(0.5f));
        offsetAnimator.addUpdateListener(new SectionValueUpdater(this));
    }
    
    /**
     * Inserts a one-measure Main_A section at index, which must lie in 0..sections.size() or
     * ArrayList.add throws, then selects it and shows its loop panel.
     */
    public final void insertSection(int index) {
        BeatLabel _set = new BeatLabel();
        _set.index = 1; // one measure
        _set.loadLabel(getContext(), "Main_A");
        sections.add(index, _set);
        // Selection moves to the new section so it is drawn outlined, with the insert icon on its
        // header.
        selectedIndex = index;
        // The listener must be a SongFragment; any other SectionListener throws
        // ClassCastException on this cast.
        if (listener != null) {
            ((SongFragment) listener).showLoopPanel(_set);
        }
        invalidate();
    }

    /**
     * Stops both scroll animations so offset freezes where it is, blocks touch input and clears
     * selection and preview.
     */
    public void lockAndReset() {
        if (flingAnimator.isRunning()) flingAnimator.cancel();
        if (offsetAnimator.isRunning()) offsetAnimator.cancel();
        locked = true;
        selectedIndex = previewIndex = -1;
        invalidate();
    }

    public void setListener(SectionListener sectionListener) {
        this.listener = sectionListener;
    }

    @Override
    public void onDetachedFromWindow() {
        // The tracker exists only after a first touch, hence the null check.
        if (velocityTracker != null) velocityTracker.recycle();
        // Cleared so that a touch after the view is attached again obtains a new tracker.
        velocityTracker = null;
        super.onDetachedFromWindow();
    }
    
    /**
     * If scrolled before the start (offset > 0), animates back to 0. Otherwise it sums the measure
     * count mdx and, past the end, animates to -mdx * (sectionWidth + gap), which leaves the
     * trailing add cell at the left edge; for 3 measures with width 100 and gap 4 the bound is
     * -312, so an offset of -400 moves to -312. Offsets within range are left alone. A running
     * fling is cancelled first so the two animations never run together.
     */
    public final void settleOffset() {
        if (offset > 0) {
            if (flingAnimator.isRunning()) flingAnimator.cancel();
            offsetAnimator.setFloatValues(offset, 0);
            offsetAnimator.start();
        } else {
            int mdx = 0;
            for (BeatLabel set : sections) {
                mdx += set.index;
            }
            if (offset < -mdx * (sectionWidth + gap)) {
                if (flingAnimator.isRunning()) flingAnimator.cancel();
                offsetAnimator.setFloatValues(offset, -mdx * (sectionWidth + gap));
                offsetAnimator.start();
            }
        }
    }

    public float cornerRadius;
    public int midBlueColor;
    public int blueColor;

    public int lightBlueColor;
    public Paint textPaint;
    public Paint fillPaint;
    public Paint strokePaint;
    public Paint markerPaint;
    
    public float gap; // gap between measures
    public float insertIconSize, addIconSize;

    public int accentEmptyColor;
    public int fillAColor;
    public int fillBColor;
    public int inOutroColor;
    public int transitionColor;
    public int mainAColor;
    public int mainBColor;
    
    // icon
    public VectorDrawable insertIcon;
    public VectorDrawable addIcon;
    
    // top pad text position
    public int padTextOffset;
    // y position top pad text
    public float textBaseline;
    
    // measure width, header and body heights
    public float sectionWidth, headerHeight, bodyHeight;

    // note panel geometry
    public float notePanelHeight, noteTop;
    
    /**
     * Nothing is positioned here; all content is painted in onDraw.
     */
    @Override
    public void onLayout(boolean b, int i, int i1, int i2, int i3) {
    }

    // Draws the measure headers, the section bodies and their notes
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Screen x of the current section's left edge, starting at the scroll offset.
        float xPos = offset;

        // Global measure number of the measure being drawn; it keeps counting through skipped
        // sections so measure numbers and preview/playing comparisons stay right.
        int beatPosition = 0;

        for (int i = 0; i < sections.size(); i++) {
            final BeatLabel track = sections.get(i);

            // skip sections that end left of the screen
            if (xPos + track.index * (sectionWidth + gap) < 0) {
                // Skipped sections still advance the x position and measure count so later
                // sections land in the right place.
                xPos += (sectionWidth + gap) * track.index;
                beatPosition += track.index;
                continue;
            }

            // The body spans n cells and the n - 1 gaps between them, so it lines up with its
            // header cells: with n 3, width 100 and gap 4 it is 308 wide.
            if (selectedIndex == i) {
                fillPaint.setColor(blueColor);
                canvas.drawRoundRect(
                        xPos,
                        headerHeight + gap,
                        xPos + sectionWidth * track.index + gap * (track.index-1),
                        headerHeight + gap + bodyHeight,
                        cornerRadius,
                        cornerRadius,
                        fillPaint);
                // The white stroke is drawn over the same rectangle after the fill.
                canvas.drawRoundRect(
                        xPos,
                        headerHeight + gap,
                        xPos + sectionWidth * track.index + gap * (track.index-1),
                        headerHeight + gap + bodyHeight,
                        cornerRadius,
                        cornerRadius,
                        strokePaint);
            } else {
                fillPaint.setColor(midBlueColor);
                canvas.drawRoundRect(
                        xPos,
                        headerHeight + gap,
                        xPos + sectionWidth * track.index + gap * (track.index-1),
                        headerHeight + gap + bodyHeight,
                        cornerRadius,
                        cornerRadius,
                        fillPaint);
            }

            // preset name
            canvas.drawText(track.label, xPos + padTextOffset, headerHeight + gap + textBaseline, textPaint);

            // The notes drawn in this section come from its preset's pattern.
            ArrayList<Noteinfo> notes = notesByName.get(track.presetName);

            float xPosInSection = xPos;

            // Both carry across the section's measures: noteIndex is the next note to draw and
            // noteOffset the pattern beat where the current measure begins.
            int noteIndex = 0;
            float noteOffset = 0;
            for (int mi = 0; mi < track.index; mi++, beatPosition++) {

                // 0: normal, 1: played, 2: playing
                int state = 0;
                if (beatPosition == previewIndex) {
                    fillPaint.setColor(lightBlueColor); // preview
                } else {
                    fillPaint.setColor(blueColor);
                }
                // Header cell of this measure, light blue when it is the preview measure.
                canvas.drawRect(xPosInSection, 0, xPosInSection + sectionWidth, headerHeight, fillPaint);

                // measure number
                canvas.drawText((beatPosition+1) + "", xPosInSection + padTextOffset,
                        (headerHeight + padTextOffset) / 2f, textPaint);

                if (locked) {
                    // Progress bars are a strip one gap tall at the bottom of the header cell.
                    if (beatPosition < playingIndex) {
                        state = 1;  // all played
                        // add white bar
                        canvas.drawRect(xPosInSection, headerHeight-gap, xPosInSection + sectionWidth, headerHeight, markerPaint);

                    } else if (beatPosition == playingIndex) {
                        state = 2;  // current played
                        // calc white bar
                        canvas.drawRect(xPosInSection, headerHeight-gap,
                                xPosInSection + ((float) playbackPosition - noteOffset) / visibleBeats * sectionWidth, headerHeight, markerPaint);
                    }
                }

                // The icon sits vertically centred, its right edge two gaps inside the cell's
                // right edge.
                if (selectedIndex == i && mi == track.index - 1) {   // last measure of the selected section
                    insertIcon.setBounds((int) (xPosInSection + sectionWidth - gap * 2 - insertIconSize), (int) ((headerHeight - insertIconSize) / 2),
                        (int) (xPosInSection + sectionWidth - gap * 2), (int) ((headerHeight - insertIconSize) / 2 + insertIconSize));
                    insertIcon.draw(canvas);
                }

                // note color by preset
                switch (track.presetName) {
                    case "Fill_A1":
                    case "Fill_A2":
                    case "Fill_A3":
                        fillPaint.setColor(fillAColor);
                        break;
                    case "Fill_B1":
                    case "Fill_B2":
                    case "Fill_B3":
                        fillPaint.setColor(fillBColor);
                        break;
                    case "Transition_A":
                    case "Transition_B":
                        fillPaint.setColor(transitionColor);
                        break;
                    case "Main_A":
                        fillPaint.setColor(mainAColor);
                        break;
                    case "Main_B":
                        fillPaint.setColor(mainBColor);
                        break;
                    case "Intro":
                    case "Outro":
                        fillPaint.setColor(inOutroColor);
                        break;
                    case "1234":
                    case "Accent":
                    case "Empty":
                        fillPaint.setColor(accentEmptyColor);
                        break;
                    default:
                        fillPaint.setColor(0);
                        break;
                }

                // Played and playing measures draw their notes at alpha 150 of 255; others are
                // opaque.
                switch (state) {
                    case 2:
                    case 1:
                        fillPaint.setAlpha(150);
                        break;
                    case 0:
                        fillPaint.setAlpha(255);
                        break;
                }

                // Draws every note positioned before the end of this measure in pattern beats, so
                // notes must be sorted by position: the loop stops at the first note beyond the
                // measure.
                if (notes.size() > 0) {
                    Noteinfo note = notes.get(noteIndex);
                    while (note.position < noteOffset + visibleBeats) {
                        // In the playing measure, notes after the playback position go back to
                        // full opacity; since positions ascend, every later note in the measure
                        // stays opaque.
                        if (state == 2 && note.position > playbackPosition) {
                            // not yet played
                            fillPaint.setAlpha(255);
                        }

                        // Example: position 1, noteOffset 0, visibleBeats 4 and width 100 put the
                        // note 25 px past the measure start plus one gap.
                        float noteLeft = (note.position - noteOffset) / visibleBeats * sectionWidth + xPosInSection + gap;
                        // Pitch 30 maps to the bottom of the note panel and 60 to its top; pitch
                        // 45 sits half the panel height below headerHeight + gap + noteTop. Each
                        // bar is two gaps tall and as long as its duration scaled to the measure,
                        // less one gap.
                        float noteY = (1 - (note.note - 30) / 30f) * notePanelHeight + (headerHeight + gap + noteTop);
                        canvas.drawRect(
                                noteLeft,
                                noteY,
                                note.duration / visibleBeats * sectionWidth + noteLeft - gap,
                                gap * 2 + noteY, fillPaint);

                        noteIndex++;
                        // After the last note the measure loop ends; the wrap below then restarts
                        // the pattern.
                        if (noteIndex >= notes.size()) {
                            break;
                        }
                        note = notes.get(noteIndex);
                    }
                }

                // the pattern repeats once all of its notes were drawn
                if (noteIndex < notes.size()) {
                    // Notes remain, so the next measure continues the pattern one measure further
                    // on.
                    noteOffset += visibleBeats;
                } else {
                    // With an 8-beat pattern whose last note is at 7.5 and visibleBeats 4, measure
                    // one draws notes before 4, measure two the rest, and measure three starts
                    // again from note 0.
                    noteOffset = 0;
                    noteIndex = 0;
                }

                xPosInSection += sectionWidth + gap;
            }

            // xPos now sits one gap past this section's right edge, the left edge of the next
            // section.
            xPos += (sectionWidth + gap) * track.index;

            // Sections past the right edge of the view are not drawn.
            if (xPos > getWidth()) {
                break;
            }
        }

        // When the strip ends on screen, a header cell numbered one past the last measure is drawn
        // with the add icon centred in the body area below; a tap on that body appends a section.
        if (xPos < getWidth()) {
            fillPaint.setColor(blueColor);
            canvas.drawRect(xPos, 0, xPos + sectionWidth, headerHeight, fillPaint);
            canvas.drawText((beatPosition+1)+"", xPos + padTextOffset, (headerHeight + padTextOffset) / 2f, textPaint);

            fillPaint.setColor(midBlueColor);
            addIcon.setBounds((int) (xPos + (sectionWidth - addIconSize) / 2), (int) (headerHeight + gap + (bodyHeight - addIconSize) / 2),
                    (int) (xPos + (sectionWidth - addIconSize) / 2 + addIconSize),
                    (int) (headerHeight + gap + (bodyHeight - addIconSize) / 2 + addIconSize));
            addIcon.draw(canvas);
        }

    }

    // move
    public float lastTouchX, touchDownX;

    /**
     * Largest horizontal travel from down to up that still counts as a tap rather than a drag.
     */
    public float clickDistance;

    // velocity
    public VelocityTracker velocityTracker;

    /**
     * Returns 2^(-10x) * sin((x - 0.125) * 4π) + 1, which is 0 at x = 0, overshoots past 1, and
     * ends near 1 - 1/1024 at x = 1, giving the settle animation its bounce.
     */
    public class ElasticInterpolator implements Interpolator {
        public ElasticInterpolator(float elastic) {
        }

        @Override
        public float getInterpolation(float x) {
            return (float) (Math.pow(2,-10 * x) * Math.sin((x - 0.5f / 4) * (2 * Math.PI) / 0.5f ) + 1);
        }
    }

    public long flingTime;
    public ValueAnimator flingAnimator;
    public ValueAnimator offsetAnimator;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning false leaves the event unconsumed, so no further events of that gesture reach
        // this view.
        if (locked) return false;

        // Created on the first touch and then fed every event, so the release velocity covers the
        // whole gesture.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:

                // The finger takes over the scroll at once instead of fighting a running
                // animation.
                if (flingAnimator.isRunning()) flingAnimator.cancel();
                if (offsetAnimator.isRunning()) offsetAnimator.cancel();

                lastTouchX = touchDownX = event.getX();

                break;
            case MotionEvent.ACTION_MOVE:

                // Dragging moves the strip by the finger's movement since the last event,
                // unclamped; settleOffset or a fling takes over on release.
                offset += event.getX() - lastTouchX;
                lastTouchX = event.getX();

                invalidate();

                break;
            case MotionEvent.ACTION_UP:

                // A release within clickDistance of the down point is handled as a tap at
                // touchDownX.
                if (Math.abs(event.getX() - touchDownX) < clickDistance && !locked) {

                    boolean madeChoice = false;

                    // measure index
                    int beatPosition = 0;
                    // right edge of the current section
                    float xPos = 0;
                    // xPos here is in content coordinates, without offset, and becomes each
                    // section's right edge once its width is added.
                    sectionMeasureLoop: for (int i = 0; i < sections.size(); i++) {
                        BeatLabel track = sections.get(i);
                        xPos += (sectionWidth + gap) * track.index;

                        // Hit test: the down point must lie strictly between the section's left
                        // and right edges on screen, the right edge including the trailing gap.
                        if (xPos + offset > touchDownX && touchDownX >xPos + offset -
                                (sectionWidth + gap) * track.index) {

                            // Every tap on a section clears selection and preview first, so a
                            // header tap leaves nothing selected.
                            selectedIndex = -1;
                            previewIndex = -1;

                            if (event.getY() < headerHeight) {

                                // Taps within insertIconSize plus two gaps of the section's right
                                // edge insert a new section directly after it.
                                if (touchDownX > offset + xPos - gap * 2 - insertIconSize) {
                                    insertSection(i+1);
                                } else {

                                    // position in section
                                    int previewIndex = (int) ((touchDownX - 
                                            (xPos - (sectionWidth + gap) * track.index + offset)) / (sectionWidth + gap)
                                            + beatPosition);

                                    // changed preview
                                    if (SectionView.this.previewIndex != previewIndex) {
                                        SectionView.this.previewIndex = previewIndex;
                                        if (listener != null) {
                                            SongFragment host = (SongFragment) listener;

                                            // find the section holding the previewed measure
                                            int measureEnd = 0;
                                            for (int sectionIdx = 0; sectionIdx < host.sectionView.getSectionSets().size(); sectionIdx++) {
                                                measureEnd += host.sectionView.getSectionSets().get(sectionIdx).index;
                                                if (previewIndex < measureEnd) {
                                                    host.sectionIndex = sectionIdx;
                                                    host.barsLeft = measureEnd - previewIndex;
                                                    break;
                                                }
                                            }

                                            Songset songset = host.songData.songset;
                                            // beatsPerBar / (beatUnit / 4) equals visibleBeats, so
                                            // this is the quarter-beat start of the previewed
                                            // measure; in 3/4 time measure 7 starts at 21.
                                            host.elapsedBeforeLoop = songset.beatsPerBar / (songset.beatUnit / 4.0) * (double) previewIndex;

                                            // Measure number within its section; loopOffset is
                                            // that measure's beat offset from the section start.
                                            double measureInSection = previewIndex
                                                    - (measureEnd - host.sectionView.getSectionSets().get(host.sectionIndex).index);
                                            double loopOffset = songset.beatsPerBar / (songset.beatUnit / 4.0) * measureInSection;
                                            host.lastPosition = loopOffset;

                                            // wrap the offset into the section's pattern length
                                            BeatLabel previewSection = host.sectionView.sections.get(host.sectionIndex);
                                            ArrayList<Noteinfo> previewNotes = host.sectionView.notesByName.get(previewSection.presetName);
                                            // Pattern length is taken as the last note's position,
                                            // rounded, so the list must not be empty. The offset
                                            // is wrapped into it: loopLength 8 and loopOffset 12
                                            // give 12 - 1 * 8 = 4.
                                            double loopLength = Math.round(previewNotes.get(previewNotes.size() - 1).position);
                                            if (loopOffset >= loopLength) {
                                                loopOffset -= (int) (loopOffset / loopLength) * loopLength;
                                            }
                                            host.lastPosition = loopOffset;
                                            // Subtracting the wrapped offset keeps
                                            // elapsedBeforeLoop + startOffset equal to the
                                            // absolute beat where the preview measure would begin
                                            // if the pattern did not repeat.
                                            host.elapsedBeforeLoop -= loopOffset;
                                            host.startOffset = loopOffset;
                                            host.repeatCount = previewIndex;
                                        }
                                    }
                                }
                            } else {
                                // selectedIndex was reset to -1 above, so this always holds and
                                // every body tap selects the section and shows its loop panel.
                                if (selectedIndex != i) {
                                    selectedIndex = i;
                                    if (listener != null)
                                        ((SongFragment) listener).showLoopPanel(track);
                                }
                            }
                            invalidate();

                            madeChoice = true;
                            break sectionMeasureLoop;
                        }

                        // Counts the measures of the sections passed so far for the preview
                        // calculation.
                        beatPosition += track.index;
                    }



                    // A tap past every section, on the add cell's body below the header, appends a
                    // section at the end.
                    if (!madeChoice && touchDownX > xPos + offset && touchDownX < xPos + offset + sectionWidth &&
                            event.getY() > headerHeight + gap) {
                        insertSection(sections.size());
                        return true;
                    }
                } else {
                    // Velocity in pixels per millisecond; above 1 px/ms (1000 px/s) the strip
                    // flings from that velocity down to 0, and slower releases only settle the
                    // offset into range.
                    velocityTracker.computeCurrentVelocity(1);
                    if (Math.abs(velocityTracker.getXVelocity()) > 1) {
                        flingAnimator.setFloatValues(velocityTracker.getXVelocity(), 0);
                        flingTime = flingAnimator.getCurrentPlayTime();
                        flingAnimator.start();
                    } else {
                        settleOffset();
                    }
                }

                break;
        }

        return true;
    }

    /**
     * Sets the scroll position unclamped and redraws.
     */
    public void setOffset(float offset) {
        this.offset = offset;
        invalidate();
    }

    /**
     * Returns the same list object held in sections, so changes made through it change the strip.
     */
    public ArrayList<BeatLabel> getSectionSets() {
        return sections;
    }
}
