/*
 * Runs a looper thread that, once per display frame, advances the scrolling exercise, reads the
 * pitch detected from the microphone, scores it into SongSelectionViewModel and draws the frame
 * onto a SurfaceView. The code expects configure() before the first onStart, because the phrase
 * arrays it fills are read by reloadExercise, and prepare() before getListener()/getHandler(),
 * because the handler is only created inside run(). On each frame, renderFrame reads the detected
 * pitch, advanceExercise handles a phrase end (currentPitch == -10) by replaying, transposing,
 * moving to the next phrase or pausing, and drawFrame draws either note boxes or a siren glide
 * band plus the dotted pitch trail. Once paused, the next frame posts true to the status LiveData
 * and quits the looper, after which run() stops listening and releases the MIDI player.
 */
package com.allelia.learnsing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.content.res.Resources;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import app.singing.MidiPlayer;
import com.allelia.data.Song;
import viewmodel.RenderConfig;
import viewmodel.SongSelectionViewModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Draws the exercise on the surface: the note boxes scrolling past the centre line with their
 * syllables (or the siren's glide band), the sung pitch as a ball with its trail, and the note name;
 * scores each frame into the view model and plays each phrase's guide melody.
 */
public class RenderThread extends Thread {

    /** What ExerciseFragment drives: the renderer's handler messages. */
    public interface Listener {
        /**
         * Each implementation in RenderHandler only posts a message, so the work runs later on the
         * render thread's looper, not on the caller's thread.
         */
        void onStart();
        void onFrame(long frameTimeNanos);
        void onStop();
        void onSurfaceChanged(int format, int width, int height);
    }


    /**
     * Set by resetState; the next drawNoteBoxes or drawPitchPath re-initialises the scroll
     * position (and, for the siren, rebuilds the band), then clears it.
     */
    boolean needsReset;
    /**
     * How far, in pixels, the leading note has scrolled: a negative value puts it right of the
     * screen origin, and advanceScroll adds pixelsPerTick each step.
     */
    double scrollOffset;
    /**
     * Pixels per tick of note duration: a duration in ticks times this gives a box's width;
     * recomputed in drawFrame whenever the canvas size changes.
     */
    private double pixelsPerBeat;
    /**
     * Pixels the view scrolls on each advanceScroll, which is also the horizontal spacing between
     * trail entries in drawHistory.
     */
    private double pixelsPerTick;
    Song exerciseSetup;
    double tempo;
    private String exerciseKey;
    /**
     * Target pitch at the centre line, set by the draw methods: -2 means no note there, -1 a rest,
     * -10 that the phrase has ended; any other value is an untransposed pitch.
     */
    public static int currentPitch = -2;
    /**
     * Detected pitch with the transposition removed, or a negative detector code; in MODE_USER
     * advanceExercise overwrites it with the target so the ball follows the melody.
     */
    private int currentNote;
    Path pitchPath;
    private boolean userTurn;
    Paint pitchPaint;
    Paint accentPaint;
    Paint centerLinePaint;
    Paint boxFillPaint;
    private Paint textPaint;
    public int noteIndex;
    int noteCursor;
    public int[] pitches;
    private float noteSize;
    private float boxTop;
    private float boxBottom;
    private float labelY;
    private float labelBaseline;
    private Paint titlePaint;
    private int width;
    private int height;
    private Bitmap ballBitmap;
    /**
     * Never assigned, so it holds 0, which keeps it distinct from MODE_WAIT's 1.
     */
    public static int MODE_USER;
    private int mode;
    public static int MODE_WAIT = 1;
    Paint labelPaint;
    float titleSize;
    private String noteName;
    private float currentBoxOffset;
    int ballRadius;
    Paint ballPaint;
    /**
     * Trail of sung pitches, one entry per scroll step; the newest is last, and -2 entries are
     * gaps that are not drawn.
     */
    List<Integer> history;
    float pitchStep;
    float stepPerFrame;
    public float pitchCursor;
    float pathAmplitude;
    Boolean finished;
    private Context exercise;
    private final SongSelectionViewModel viewModel;
    private final boolean siren;
    private final Lock pausedLock = new ReentrantLock();
    private boolean paused;
    /** Semitones the song's notes are shifted by; the screen and the scoring show them unshifted. */
    private int transposition;
    /**
     * Repetitions still to play; each one is consumed by a transposeNotes call before the phrase
     * is replayed.
     */
    private int repeatCount;
    private int currentIndex;
    private int noteVectorSize;
    /**
     * Per-phrase pitches, durations and syllables built by configure; currentIndex selects the
     * phrase that setupNotes loads.
     */
    private int[][] notes;
    private int[][] ticks;
    private String[][] lyrics;
    /**
     * Whether the previous scored frame was on pitch; a change of this flag adds an extra point in
     * updateHitState and picks the note name's colour.
     */
    private boolean inTune = false;
    int frameCounter = 0;
    /**
     * Zero means the next frame restarts timing; advanceExercise zeroes it together with
     * frameCounter when a new phrase starts.
     */
    long startTime = 0;
    double mTicks = 0;
    double frameInterval;
    public String[] syllables;
    public int[] durations;
    int scrollCount = 0;
    private int lowestPitch;
    private double xCursor;
    float xPos;
    /**
     * Alternates on every advanceScroll so that only every other trail entry holds a pitch, which
     * makes the trail dotted.
     */
    boolean dotToggle = false;
    private volatile RenderHandler handler;
    private final Object stateLock = new Object();
    /**
     * Guarded by stateLock; true from when run() has created the handler until the looper quits.
     */
    private boolean ready;
    private volatile SurfaceHolder surface;
    /**
     * Reads the selected song from the view model (its value is dereferenced, so it must be set)
     * and the display refresh rate, and builds the paints; scroll geometry waits for the first
     * canvas in drawFrame.
     */
    public RenderThread(Context exer, SurfaceView surfaceView, SongSelectionViewModel viewModel, Resources resources) {
        super("RenderThread");
        SurfaceHolder surf = surfaceView.getHolder();
        Song setup = viewModel.getSelectedSong().getValue();
        this.viewModel = viewModel;
        siren = setup.isSirene();
        String exerciseKey = setup.getResolutionHex();
        width = 0;
        labelPaint = new Paint();
        finished = false;
        ready = false;
        lowestPitch = 0;
        xCursor = 0;
        xPos = 0;
        height = 0;
        noteName = new String();
        ballBitmap = null;
        surface = surf;
        // Example: 100 bpm with an offset of 20 and a speed of 0.5 gives a tempo of (100 + 20) ×
        // 0.5 = 60.
        this.tempo = (setup.getBpm() + viewModel.offset().getValue()) * viewModel.getSpeed().getValue();
        this.exerciseSetup = setup;
        this.exerciseKey = exerciseKey;
        currentNote = 0;
        viewModel.setCurrentTick(0);
        viewModel.setPlayedNotes(0);
        exercise = exer;
        WindowManager wm = (WindowManager) exer.getSystemService(Context.WINDOW_SERVICE);
            Display vr = wm.getDefaultDisplay();

            float rate = (float) vr.getRefreshRate();

        // nanoseconds per display frame
        frameInterval = 1000000000f / rate;

        history = new ArrayList<Integer>();
        pitchPaint = new Paint();
        accentPaint = new Paint();
        centerLinePaint = new Paint();
        boxFillPaint = new Paint();
        textPaint = new Paint();
        titlePaint = new Paint();
        ballPaint = new Paint();
        titlePaint.setTextSize(titleSize = 50 * exercise.getResources().getDisplayMetrics().scaledDensity);
        labelPaint.setTextSize(20 * exercise.getResources().getDisplayMetrics().scaledDensity);
        labelPaint.setColor(Color.BLACK);
        labelPaint.setAlpha(150);
        ballPaint.setColor(0xFF00FF00);
    }

    /**
     * Called once per scored frame; playedNotes gains 1 on every on-pitch frame, 1 more when the
     * singer enters the target, and 1 when they leave it, while currentTick counts the frames.
     */
    private void updateHitState() {
        viewModel.setCurrentTick(viewModel.getCurrentTick() + 1);

        // A rest at the centre line counts as played whatever is sung.
        if (currentPitch == -1) {
            viewModel.setPlayedNotes(viewModel.getPlayedNotes() + 1);
            return;
        }

        if (siren) {

            // The siren accepts anything within three steps either side; for example, a target of
            // 10 is hit by sung values 7 to 13.
            if (currentPitch <= currentNote + 3 && currentPitch >= currentNote - 3) {

                viewModel.setPlayedNotes(viewModel.getPlayedNotes() + 1);
                if (!inTune) {
                    viewModel.setPlayedNotes(viewModel.getPlayedNotes() + 1);
                }
                inTune = true;
                return;
            }
            if (currentPitch > currentNote + 3) {
                if (inTune) {
                    viewModel.setPlayedNotes(viewModel.getPlayedNotes() + 1);
                }
                inTune = false;
            } else if (currentPitch < (currentNote - 3)) {
                if (inTune) {
                    viewModel.setPlayedNotes(viewModel.getPlayedNotes() + 1);
                }
                inTune = false;
            }
            return;
        }

        // Note boxes need an exact match of the untransposed pitch.
        if (currentPitch == currentNote) {
            viewModel.setPlayedNotes(viewModel.getPlayedNotes() + 1);
            if (!inTune) {
                viewModel.setPlayedNotes(viewModel.getPlayedNotes() + 1);
            }
            inTune = true;
        } else if (currentPitch > currentNote) {
            if (inTune) {
                viewModel.setPlayedNotes(viewModel.getPlayedNotes() + 1);
            }
            inTune = false;
        } else if (currentPitch < currentNote) {
            if (inTune) {
                viewModel.setPlayedNotes(viewModel.getPlayedNotes() + 1);
            }
            inTune = false;
        }
    }

    /**
     * Runs on message 2 for each display frame; ts is passed on to advanceExercise.
     */
    private void renderFrame(long ts) {
        pausedLock.lock();
        try {
            // The pause check comes first, so the frame after a pause only reports the status and
            // stops the loop without drawing.
            if (paused) {
                viewModel.getStatusLiveData().postValue(true);
                quitLooper();
                return;
            }
        } finally { pausedLock.unlock(); }

        // wait until playback has actually started before scrolling
        MidiPlayer.playerLock.lock();
        // The hold only applies before the first frame of a phrase (startTime == 0); the player
        // lock is released on both paths, so MidiPlayer can keep using it.
        if (MidiPlayer.player != null && MidiPlayer.player.isPlaying() && MidiPlayer.player.getCurrentPosition() == 0 && startTime == 0) {
            MidiPlayer.playerLock.unlock();
            return;
        }
        MidiPlayer.playerLock.unlock();

        frameCounter++;
        if (startTime == 0) {
            startTime = System.nanoTime();
        } else {
            // catch up when frames were skipped
            mTicks = ((System.nanoTime() - startTime) / frameInterval) + 1;
            // Example at 60 Hz (about 16.7 ms per frame): 50 ms after the start, mTicks is 3 + 1 =
            // 4; if frameCounter has only reached 2, one extra scroll step runs. At most one step
            // is caught up per frame.
            if (mTicks - frameCounter > 1) {
                frameCounter++;
                advanceScroll();
                scrollCount++;
            }
        }

        SongSelectionViewModel.resultLock.lock();
        try {
            // Negative detector codes pass through unchanged; a real pitch has the transposition
            // removed so it compares with the untransposed pitches array.
            currentNote = SongSelectionViewModel.resultCode < 0 ? SongSelectionViewModel.resultCode : SongSelectionViewModel.resultCode - transposition;
        }
        finally { SongSelectionViewModel.resultLock.unlock(); }
        advanceExercise(ts);
        drawFrame();
    }

    private void drawFrame() {
        // The surface may be missing or destroyed between frames, in which case the frame is
        // skipped, although timing and scoring above have already run.
        if (surface == null || !surface.getSurface().isValid()) {
            return;
        }
        Canvas canvas = surface.lockCanvas();
        if (canvas == null) {
            return;
        }
        canvas.save();
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        // Geometry depends only on the canvas size, so it is rebuilt only when the size changes,
        // including on the first frame, when width and height are still 0.
        if (height != canvas.getHeight() || width != canvas.getWidth()) {
            height = canvas.getHeight();
            width = canvas.getWidth();
            if (siren) {
                // Example: width 1200, tempo 120 and a 60 Hz refresh give 1200 / 1920 = 0.625 px
                // per tick and 1 × 20 × 0.5 = 10 px per frame, or 600 px/s. A 480-tick beat (300
                // px) then takes 0.5 s, matching 120 bpm; the note-box branch scales both by 1.5,
                // so the match still holds.
                pixelsPerBeat = canvas.getWidth() / (double) (4 * RESOLUTION);
                pixelsPerTick = (tempo / 120d) * (width / 60d) * (30f / SongSelectionViewModel.Companion.getRefreshRate());
            } else {
                pixelsPerBeat = canvas.getWidth() * 1.5 / (double) (4 * RESOLUTION);
                pixelsPerTick = (tempo / 120d) * 1.5 * (width / 60d) * (30f / SongSelectionViewModel.Companion.getRefreshRate());
            }
            pathAmplitude = (height * 3) / 25f;
            noteSize = height / 25f;
            // Shrinks the row height so the value in lowestPitch fits in five sixths of the
            // screen. Example: height 1000 gives noteSize 40; with lowestPitch 30, 1200 > 833.3,
            // so noteSize becomes about 27.8.
            if ((lowestPitch * noteSize) > (height - height / 6f)) {
                noteSize = (height - height / 6f) / lowestPitch;
            }
            // A pitch p occupies the band from height − (p + 2)·noteSize to height − p·noteSize;
            // labelY is the midline of that band, where the lower filled half starts.
            boxTop = height - noteSize * 2;
            boxBottom = height - noteSize + noteSize;
            labelY = height - noteSize + noteSize / 2f;
            labelBaseline = height - noteSize * 2 - 2;
            ballRadius = (int) noteSize;
            // The ball is decoded and rescaled on every size change, to a square twice ballRadius
            // wide.
            ballBitmap = BitmapFactory.decodeResource(exercise.getResources(), R.drawable.ball);
            ballBitmap = Bitmap.createScaledBitmap(ballBitmap, ballRadius * 2, ballRadius * 2, false);
        }

        if (siren) {
            drawPitchPath(canvas);
        } else {
            drawNoteBoxes(canvas);
        }
        drawHistory(canvas);

        // Each drawn frame scrolls one step after drawing, on top of any catch-up step in
        // renderFrame.
        advanceScroll();

        if (inTune) {
            titlePaint.setColor(Color.BLUE);
        } else {
            titlePaint.setColor(Color.RED);
        }

        canvas.drawText(noteName, 0, titleSize, titlePaint);

        // Picks the piano label when exactly one of user mode and finished holds, and the suaVez
        // label otherwise.
        if ((isUserMode() && !finished) || (!isUserMode() && finished)) {
            canvas.drawText(exercise.getString(R.string.piano), 0, (float) (titleSize * 1.5), labelPaint);
        } else {
            canvas.drawText(exercise.getString(R.string.suaVez), 0, (float) (titleSize * 1.5), labelPaint);
        }


        canvas.save();
        canvas.restore();
        surface.unlockCanvasAndPost(canvas);
    }

    /**
     * Looper.myLooper() returns the calling thread's looper, so this only stops the render loop
     * when it runs on the render thread, which both of its callers do.
     */
    private void quitLooper() {
        if (Looper.myLooper() != null) {
            Objects.requireNonNull(Looper.myLooper()).quit();
        }
    }

    /**
     * Siren mode: one closed band follows the melody and scrolls left, while the target pitch
     * glides linearly from each note to the next.
     */
    private void drawPitchPath(Canvas canvas) {

        if (needsReset) {
            needsReset = false;
            // For the siren, 1920 × pixelsPerBeat equals the canvas width, so the band starts
            // exactly one screen width to the right, at the right edge.
            scrollOffset = (int) ((4 * RESOLUTION) * -pixelsPerBeat);
            pitchPaint.setStrokeWidth(ballRadius);
            pitchPaint.setStyle(Paint.Style.FILL);
            xPos = 0;
            // closed band around the melody: upper edge forwards, lower edge backwards
            pitchPath = new Path();
            pitchPath.moveTo(0, height - pitches[0] * height / 25f + pathAmplitude);
            pitchPath.lineTo(0, height - pitches[0] * height / 25f - pathAmplitude);
            noteCursor=1;
            // Walks the upper edge left to right; each point sits at the start of a note, after
            // the durations of the notes before it. The last entry of durations is never reached.
            for (; noteCursor < durations.length-1; ++noteCursor) {
                xPos += pixelsPerBeat * durations[noteCursor-1];
                pitchPath.lineTo(xPos, height - pitches[noteCursor] * height / 25f - pathAmplitude);
            }
            noteCursor = noteCursor - 1;
            pitchPath.lineTo(xPos, height - pitches[noteCursor] * height / 25f + pathAmplitude);
            noteCursor = noteCursor - 1;
            for (; noteCursor > 0; --noteCursor) {
                xPos -= pixelsPerBeat * durations[noteCursor];
                pitchPath.lineTo(xPos, height - pitches[noteCursor] * height / 25f + pathAmplitude);
            }
            pitchPath.lineTo(0, height - pitches[noteCursor] * height / 25f + pathAmplitude);

            // The glide needs at least two pitches. stepPerFrame is the number of frames a note
            // takes to pass: for example, a 960-tick note at 0.625 px per tick is 600 px, which at
            // 10 px per frame is 60 frames, so a 4-step interval climbs 4/60 per frame.
            pitchStep = pitches[1] - pitches[0];
            stepPerFrame = (float) (pixelsPerBeat * durations[0] / pixelsPerTick);
            pitchCursor = pitches[0];
            pitchPath.offset((float) -scrollOffset, 0);
        }

        // The last two entries only close the band, so the glide stops once noteIndex reaches
        // them.
        if (noteIndex >= pitches.length - 2) {
            return;
        }

        // The glide only runs once the band's start has reached the centre line, half a screen in.
        if (scrollOffset > -(pixelsPerBeat * (4 * RESOLUTION)) / 2) {
            // The cast truncates, so the target moves in whole steps while pitchCursor keeps the
            // fraction.
            currentPitch = (int) (pitchCursor += pitchStep / stepPerFrame);
        }

        canvas.drawPath(pitchPath, pitchPaint);

        // When the current note has passed the centre (within one step), the offset is re-anchored
        // at minus half a screen so that the next note's glide starts from there.
        if ((scrollOffset + pixelsPerBeat * (4 * RESOLUTION) / 2) > pixelsPerBeat * durations[noteIndex] - pixelsPerTick) {
            noteIndex++;
            scrollOffset = -(pixelsPerBeat * (4 * RESOLUTION)) / 2;

            pitchStep = pitches[noteIndex + 1] - pitches[noteIndex];
            stepPerFrame = (float) (pixelsPerBeat * durations[noteIndex] / pixelsPerTick);

            if (noteIndex >= pitches.length - 2) {
                currentPitch = -10;
            }
        }
    }

    /**
     * Box mode: lays notes end to end from the leading note, draws the ones that fit on screen,
     * and finds the note under the centre line.
     */
    private void drawNoteBoxes(Canvas canvas) {
        canvas.drawLine(width / 2f, 0, width / 2f, height, centerLinePaint);

        if (needsReset) {
            needsReset = false;
            // With 1920 × pixelsPerBeat = 1.5 × width, the lead-in is 1.25 × width (1600 ticks),
            // so the first note enters a quarter of a screen after the right edge.
            scrollOffset = (-(pixelsPerBeat * (4 * RESOLUTION)) / 1.2);
        }

        if (noteIndex >= pitches.length) {
            return;
        }

        noteCursor = noteIndex;
        xCursor = -scrollOffset;
        currentPitch = -2;
        // currentPitch starts at -2 each frame, so it stays -2 when no note spans the centre line.
        for (; xCursor < width && noteCursor < pitches.length; noteCursor++) {
            // the note crossing the center line is the one to sing
            if (xCursor <= width / 2d && xCursor + durations[noteCursor] * pixelsPerBeat > width / 2d) {
                currentPitch = pitches[noteCursor];
            }
            // A rest still takes up its width and can become the centre note (-1), but no box is
            // drawn for it.
            if (pitches[noteCursor] == -1) {
                xCursor += durations[noteCursor] * pixelsPerBeat;
                continue;
            }
            // Higher pitches are drawn higher, by one noteSize per step.
            currentBoxOffset = (pitches[noteCursor] * noteSize);

            canvas.drawRect((float) xCursor, boxTop - currentBoxOffset, (float) (xCursor + durations[noteCursor] * pixelsPerBeat), boxBottom - currentBoxOffset, pitchPaint);
            canvas.drawRect((float) xCursor, labelY - currentBoxOffset, (float) (xCursor + durations[noteCursor] * pixelsPerBeat), boxBottom - currentBoxOffset, boxFillPaint);
            canvas.drawLine((float) xCursor, boxTop - currentBoxOffset - 2, (float) (xCursor + durations[noteCursor] * pixelsPerBeat), boxTop - currentBoxOffset - 2, accentPaint);
            canvas.drawLine((float) xCursor, boxBottom - currentBoxOffset + 2, (float) (xCursor + durations[noteCursor] * pixelsPerBeat), boxBottom - currentBoxOffset + 2, accentPaint);
            // A syllable is drawn only once its box has its left edge on screen, and only when the
            // phrase has a syllable at that index; the lyrics may be shorter or empty.
            if (xCursor > 0 && noteCursor < syllables.length) {
                canvas.drawText(syllables[noteCursor], (float) (xCursor + 10), labelBaseline - currentBoxOffset - 5, textPaint);
            }
            xCursor += durations[noteCursor] * pixelsPerBeat;
        }

        // Set only when every remaining note fitted and the end of the phrase is already left of
        // the centre line during a piano run.
        if (noteCursor == pitches.length && xCursor < (width / 2d) && userTurn) {
            finished = true;
        } else {
            finished = false;
        }

        // Once the leading note has scrolled past its own width, it is dropped and its width
        // subtracted, so the next note becomes the leading one without a jump.
        if (scrollOffset > durations[noteIndex] * pixelsPerBeat - pixelsPerTick) {
            scrollOffset -= durations[noteIndex] * pixelsPerBeat;
            noteIndex++;

            if (noteIndex >= pitches.length) {
                currentPitch = -10;
            }
        }
    }

    /**
     * Runs after the detector read; it handles the phrase end, then scores the frame or mirrors
     * the target, then updates the note name.
     */
    private void advanceExercise(long ts) {

        // -10 marks the end of the current exercise
        if (currentPitch == -10) {
            finished = false;
            if (userTurn) {
                // With the piano, a phrase is first played in MODE_USER, then replayed from the
                // start in MODE_WAIT for the singer to repeat, with no new MIDI and no change of
                // phrase.
                if (mode == MODE_USER) {
                    mode = MODE_WAIT;
                    resetState();
                } else if (mode == MODE_WAIT) {
                    // Repetitions of the current phrase are used up, each shifted by
                    // transposeNotes, before moving to the next phrase; the run pauses after the
                    // last phrase's last repetition.
                    if (repeatCount > 0) {
                        --repeatCount;
                        transposeNotes();
                        setupNotes(getNoteDurations(), getNoteValues(), getSyllables());
                        MidiPlayer.playMidi(exercise, pitches, durations, tempo, exerciseKey, exerciseSetup.getTimeSignatureHex(), exerciseSetup.getResolutionHex(), userTurn, viewModel, transposition);
                        mode = MODE_USER;
                    } else {
                        if (currentIndex < noteVectorSize - 1) {
                            currentIndex++;
                            setupNotes(getNoteDurations(), getNoteValues(), getSyllables());
                            MidiPlayer.playMidi(exercise, pitches, durations, tempo, exerciseKey, exerciseSetup.getTimeSignatureHex(), exerciseSetup.getResolutionHex(), userTurn, viewModel, transposition);
                            mode = MODE_USER;
                        } else {
                            pausedLock.lock();
                            try {
                                paused = true;
                            } finally { pausedLock.unlock(); }
                        }
                    }
                    // Restarts timing so renderFrame waits for the new playback to begin before
                    // scrolling.
                    frameCounter = 0;
                    startTime = 0;
                }
            } else {
                // Without the piano, all phrases are played in order first; repetitions only start
                // at the last phrase and shift that phrase.
                if (currentIndex < noteVectorSize - 1) {
                    currentIndex++;
                    setupNotes(getNoteDurations(), getNoteValues(), getSyllables());
                    if (viewModel.getPlaybackEnabled()) {
                        MidiPlayer.playMidi(exercise, pitches, durations, tempo, exerciseKey, exerciseSetup.getTimeSignatureHex(), exerciseSetup.getResolutionHex(), userTurn, viewModel, transposition);
                    } else if (viewModel.getRecordingEnabled()) {
                        MidiPlayer.playMidi(exercise, null, durations, tempo, exerciseKey, exerciseSetup.getTimeSignatureHex(), exerciseSetup.getResolutionHex(), userTurn, viewModel, transposition);
                    }
                } else if (repeatCount > 0) {
                    --repeatCount;
                    transposeNotes();
                    setupNotes(getNoteDurations(), getNoteValues(), getSyllables());
                    MidiPlayer.playMidi(exercise, pitches, durations, tempo, exerciseKey, exerciseSetup.getTimeSignatureHex(), exerciseSetup.getResolutionHex(), userTurn, viewModel, transposition);
                } else {
                    pausedLock.lock();
                    try {
                        paused = true;
                    } finally { pausedLock.unlock(); }
                }

                frameCounter = 0;
                startTime = 0;
            }
        }

        // In MODE_USER nothing is scored; the ball and name show the target and are drawn as in
        // tune.
        if (mode == MODE_USER) {
            currentNote = currentPitch;
            inTune = true;
        } else if (currentPitch != -2 && currentPitch != -10) {
            updateHitState();
        }

        updateNoteName(currentNote);
    }



    /**
     * The newest entry is drawn at the centre, with each older one a further pixelsPerTick to the
     * left, so the trail moves with the boxes.
     */
    public void drawHistory(Canvas canvas) {
        for (int i = 0; i < history.size(); i++) {
            if (history.get(i) >= 0) {
                // Entries are drawn at the midline of their pitch's box: height − pitch × noteSize
                // − noteSize.
                canvas.drawCircle((float)(width/2 - pixelsPerTick*(history.size()-1-i)), height - history.get(i)*noteSize - noteSize, ballRadius, ballPaint);
            }
        }
        if (history.size()>=1 && currentNote >= 0) {
            canvas.drawBitmap(ballBitmap, width / 2f - ballRadius, height - currentNote * noteSize - ballRadius - noteSize, null);
        }
        // Keeps about enough entries to reach from the centre to the left edge; at most one is
        // removed per call.
        if (history.size() > 1 && history.size() >= width / (pixelsPerTick * 2)) {
            history.remove(0);
        }
    }

    public RenderHandler getHandler() {
        return handler;
    }



    /**
     * Loads one phrase into pitches and durations (intervals must be at least as long as
     * noteVector) and resets the scroll state; called on reload, on each repetition and at each
     * phrase change.
     */
    public void setupNotes(int[] noteVector, int[] intervals, String[] syllables) {
        float totalBeats = 0;
        for (int i = 0; i < noteVector.length; i++) {
            totalBeats += (float) intervals[i];
        }

        // append a rest when the exercise does not fill a whole number of bars
        boolean isPartialNote = (totalBeats + 4 * RESOLUTION / 1.2) % (4 * RESOLUTION) != 0 && !siren;
        // Example: 1920 ticks of notes plus the 1600-tick lead-in leave (1920 + 1600) mod 1920 =
        // 1600, so a 320-tick rest is appended and the total becomes 3840, two whole bars. The
        // siren is never padded.
        if (isPartialNote) {
            pitches = new int[noteVector.length + 1];
            durations = new int[noteVector.length + 1];
        } else {
            pitches = new int[noteVector.length];
            durations = new int[noteVector.length];
        }

        int currentNoteOffset = 0;
        // Despite the comparison, this keeps the largest untransposed value, which drawFrame uses
        // to shrink the rows.
        lowestPitch = noteVector[0] - transposition;

        for (currentNoteOffset = 0; currentNoteOffset < noteVector.length; currentNoteOffset++) {
            if (lowestPitch < (noteVector[currentNoteOffset] - transposition)) {
                lowestPitch = (noteVector[currentNoteOffset] - transposition);
            }
            durations[currentNoteOffset] = intervals[currentNoteOffset];
            // Negative values, such as -1 for a rest, are kept as they are; real pitches lose the
            // transposition that configure added.
            if (noteVector[currentNoteOffset] < 0) {
                pitches[currentNoteOffset] = noteVector[currentNoteOffset];
            } else {
                pitches[currentNoteOffset] = noteVector[currentNoteOffset] - transposition;
            }
        }

        if (isPartialNote) {
            durations[currentNoteOffset] = RESOLUTION*4 - (int) ((totalBeats + 4 * RESOLUTION / 1.2) % (4 * RESOLUTION));
            pitches[currentNoteOffset] = -1;
        }
        this.syllables = syllables;

        pitchPaint.setColor(Color.parseColor("#FF4444"));
        boxFillPaint.setColor(Color.parseColor("#FF0000"));
        accentPaint.setStrokeWidth(5);
        accentPaint.setColor(Color.parseColor("#8B0000"));
        centerLinePaint.setColor(Color.GRAY);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(20 * SongSelectionViewModel.Companion.getScreenScale());
        resetState();
    }

    public boolean isUserMode() {
        return mode == MODE_USER;
    }

    /**
     * Advances the scroll, moves the siren band left by the same amount, and appends one trail
     * entry; renderFrame may call it twice in one frame.
     */
    public void advanceScroll() {
        scrollOffset += pixelsPerTick;
        if (siren) {
            pitchPath.offset((float) -pixelsPerTick, 0);
        }
        if (dotToggle) {
            history.add(-2);
        } else {
            history.add(currentNote);
        }

        dotToggle = !dotToggle;
    }

    /**
     * Example: a value of 7 with no transposition becomes 12, which gives C and octave 12 / 12 + 2
     * = 3, so "C3"; a value of 0 gives "F2".
     */
    public void updateNoteName(int currentStep) {
        currentStep = currentStep + transposition;

        // A negative result (no note or a detector code) clears the name.
        if (currentStep < 0) {
            noteName = "";
            return;
        }
        currentStep = currentStep + 5;

        switch (currentStep % 12) {
            case 0:
                noteName = "C";
                break;
            case 1:
                noteName = "C#";
                break;
            case 2:
                noteName = "D";
                break;
            case 3:
                noteName = "D#";
                break;
            case 4:
                noteName = "E";
                break;
            case 5:
                noteName = "F";
                break;
            case 6:
                noteName = "F#";
                break;
            case 7:
                noteName = "G";
                break;
            case 8:
                noteName = "G#";
                break;
            case 9:
                noteName = "A";
                break;
            case 10:
                noteName = "A#";
                break;
            case 11:
                noteName = "B";
                break;
        }

        noteName = noteName + (currentStep / 12 + 2);
    }

    /**
     * Makes the next draw restart the phrase from its lead-in; the trail and the target are
     * cleared at once.
     */
    public void resetState() {
        needsReset = true;
        currentPitch = -2;
        scrollOffset = 0;
        noteIndex = 0;
        xCursor = 0;
        noteCursor = 0;
        history.clear();
    }

    /**
     * Piano runs start in MODE_USER; without the piano, the mode stays MODE_WAIT and each frame is
     * scored.
     */
    public void setUserTurn(boolean turn) {
        userTurn = turn;
        if (turn) {
            mode = MODE_USER;
        } else {
            mode = MODE_WAIT;
        }
    }

    /**
     * Handled for message 0 (onStart). With the piano, the guide always plays; otherwise it plays
     * only if playback is enabled, or, if recording is enabled, playMidi gets null in place of the
     * pitches.
     */
    public void reloadExercise() {
        setupNotes(getNoteDurations(), getNoteValues(), getSyllables());
        if (userTurn) {
            MidiPlayer.playMidi(exercise, pitches, durations, tempo, exerciseKey, exerciseSetup.getTimeSignatureHex(), exerciseSetup.getResolutionHex(), userTurn, viewModel, transposition);
        } else {
            if (viewModel.getPlaybackEnabled()) {
                MidiPlayer.playMidi(exercise, pitches, durations, tempo, exerciseKey, exerciseSetup.getTimeSignatureHex(), exerciseSetup.getResolutionHex(), userTurn, viewModel, transposition);
            } else if (viewModel.getRecordingEnabled()) {
                MidiPlayer.playMidi(exercise, null, durations, tempo, exerciseKey, exerciseSetup.getTimeSignatureHex(), exerciseSetup.getResolutionHex(), userTurn, viewModel, transposition);
            }
        }
    }


    /**
     * 4 × RESOLUTION = 1920 ticks is the span treated as one bar when padding, and as one screen
     * width for the siren.
     */
    private static final int RESOLUTION = 480;

    /** Takes the settings of a run, before the thread starts, and starts the microphone's pitch detection. */
    public void configure(RenderConfig config) {
        // Fills the per-phrase arrays and the repetition count that setupNotes and advanceExercise
        // read, so it must run before the first onStart.
        viewModel.startListening();
        setUserTurn(config.getWithPiano());
        transposition = config.getTransposition();
        List<ArrayList<Integer>> noteGroups = exerciseSetup.getNoteGroups();
        List<ArrayList<Integer>> tickGroups = exerciseSetup.getDurationTicks();
        List<ArrayList<String>> lyricGroups = exerciseSetup.getLyricGroups();
        noteVectorSize = noteGroups.size();
        notes = new int[noteVectorSize][];
        ticks = new int[noteVectorSize][];
        lyrics = new String[noteVectorSize][];
        for (int i = 0; i < noteVectorSize; i++) {
            // The transposition is added here and removed again in setupNotes, so the arrays sent
            // to MIDI differ from the drawn ones only by that offset, and negative codes are left
            // alone.
            notes[i] = noteGroups.get(i).stream().mapToInt(n -> n < 0 ? n : n + transposition).toArray();
            ticks[i] = tickGroups.get(i).stream().mapToInt(Integer::intValue).toArray();
            // A phrase without a lyric group gets an empty syllable array.
            lyrics[i] = i < lyricGroups.size() ? lyricGroups.get(i).toArray(new String[0]) : new String[0];
        }
        currentIndex = 0;
        repeatCount = exerciseSetup.getNumberRepetition();
    }

    /** Shifts the current phrase by the song's tone variation for its next repetition. */
    private void transposeNotes() {
        // Only -1 is skipped, so other values, including other negative codes, are shifted too;
        // the shift builds up across repetitions.
        for (int i = 0; i < notes[currentIndex].length; i++) {
            if (notes[currentIndex][i] != -1) {
                notes[currentIndex][i] += exerciseSetup.getToneVariationPerRepetition();
            }
        }
    }

    /** The pitches of the current phrase (the old exercise's name for them). */
    private int[] getNoteDurations() { return notes[currentIndex]; }

    /** The durations of the current phrase, in ticks. */
    private int[] getNoteValues() { return ticks[currentIndex]; }

    private String[] getSyllables() { return lyrics[currentIndex]; }

    /**
     * Returns null until run() has created the handler; prepare() waits for that.
     */
    public Listener getListener() { return handler; }

    /**
     * Message codes: 0 loads the phrase and starts playback, 1 carries the surface size, 2 renders
     * a frame, 5 quits the looper.
     */
    public static class RenderHandler extends Handler implements Listener {
        /**
         * A weak reference, so the pending messages do not keep the thread object reachable.
         */
        private WeakReference<RenderThread> mWeakRenderThread;

        public RenderHandler(RenderThread rt) {
            mWeakRenderThread = new WeakReference<RenderThread>(rt);
        }

        @Override public void onStart() { postFrame(); }

        @Override public void onFrame(long frameTimeNanos) { postPosition(frameTimeNanos); }

        @Override public void onStop() { postStop(); }

        @Override public void onSurfaceChanged(int format, int width, int height) { postNotes(format, width, height); }

        // the long is split into two int message arguments
        public void postPosition(long millis) {
            // Example: 0x0000000100000005 is sent as arg1 = 1 and arg2 = 5.
            sendMessage(obtainMessage(2,
                    (int) (millis >> 32), (int) millis));
        }

        public void postStop() {
            sendMessage(obtainMessage(5));
        }

        /**
         * The format argument is dropped; only the width and height go to onSetPosition.
         */
        public void postNotes(int previous, int notes, int intervals) {
            sendMessage(obtainMessage(1, notes, intervals));
        }

        public void postFrame() {
            sendMessage(obtainMessage(0));
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            RenderThread renderThread = mWeakRenderThread.get();
            // If the thread object has been collected, the message is logged and dropped.
            if (renderThread == null) {
                Log.w("RenderThread", "RenderHandler.handleMessage: weak ref is null");
                return;
            }

            switch (what) {
                case 0:
                    renderThread.reloadExercise();
                    break;
                case 1:
                    renderThread.onSetPosition(msg.arg1, msg.arg2);
                    break;
                case 2:
                    // The low half is masked, because a negative arg2 would otherwise sign-extend
                    // over the high 32 bits.
                    renderThread.renderFrame(
                        (((long) msg.arg1) << 32) |
                        (((long) msg.arg2) & 0xffffffffL));
                    break;
                case 5:
                    renderThread.quitLooper();
                    break;
                default:
                    // Any other code throws on the render thread.
                    throw new RuntimeException("unknown message " + what);
            }
        }
    }

    private void onSetPosition(int previous, int notes) {  }


    @Override
    public void run() {
        // prepare() must come before the handler is created, so that the handler binds to this
        // thread's looper.
        Looper.prepare();
        // The handler is assigned before ready is set, so getHandler() never returns null after
        // prepare() returns.
        handler = new RenderThread.RenderHandler(this);
        synchronized (stateLock) {
            ready = true;
            stateLock.notify();
        }

        // Blocks until quitLooper runs, from message 5 or from a paused frame.
        Looper.loop();

        synchronized (stateLock) {
            ready = false;
        }
        // Cleanup runs on this thread after the loop ends, so microphone listening and MIDI
        // playback stop with the renderer.
        viewModel.stopListening();
        MidiPlayer.releasePlayer();
    }

    /**
     * Blocks the caller until run() has created the handler.
     */
    public void prepare() {
        synchronized (stateLock) {
            while (!ready) {
                try {
                    // An interrupt is swallowed and the wait repeats, so this returns only once
                    // ready is true.
                    stateLock.wait();
                } catch (InterruptedException ie) { }
            }
        }
    }
}
