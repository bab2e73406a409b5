/*
 * Robolectric tests for the singing guide and scoring. The first writes a two-note melody through
 * MidiPlayer and compares the saved file, byte for byte as hex, with a hand-built expected file.
 * The second drives RenderThread's hit-state update frame by frame and reads tick, note, score and
 * star counts from the shared SongSelectionViewModel. The third draws the pitch path onto a bitmap
 * canvas and checks where its segments start. The render tests read and write private fields and
 * methods by reflection, so they depend on those member names staying as they are.
 */
package com.allelia

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Path
import android.view.SurfaceView
import app.singing.MidiPlayer
import com.allelia.data.Song
import com.allelia.learnsing.RenderThread
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import viewmodel.RenderConfig
import viewmodel.SongSelectionViewModel
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GuideAndScoringTest : AppTestSupport() {
    /**
     * Built on first use from the app's song DAO, with Exercise01 already selected, so MidiPlayer
     * and every RenderThread in one test share this same instance and its counters.
     */
    private val viewModel by lazy {
        SongSelectionViewModel(app.database.getSongDao(), app).apply { selectedSong.value = Song(songName = "Exercise01") }
    }

    @Test
    fun guideMelodyIsWrittenAsMidi() {
        // Gives every data source a duration of 1000 ms and no preparation delay, so the shadow
        // media player has media info for the file that playMidi sets up.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // C3 for a quarter note, then D3 for 16384 ticks (a three-byte delta), at 120 bpm
        MidiPlayer.playMidi(app, intArrayOf(7, 9), intArrayOf(480, 16384), 120.0, "1e0", "0402", "1e0", false, viewModel, 0)
        // The expected track body, kept as separate hex pieces and joined; its byte length is
        // derived from this string below rather than written out.
        val track = "00ff510307a120" + "00ff580404020008" + "00c000" + "00c900" + "8629" + "90" +
            "306f" + "8360" + "30" + "0000" + "326f" + "818000" + "32" + "00" + "78ff2f00"
        // The expected file is a header chunk followed by one track chunk. The track length is hex
        // characters divided by two, printed as eight hex digits, so a 30-character track gives 15
        // bytes and 0000000f.
        val expected = "4d546864" + "00000006" + "0000" + "0001" + "01e0" + "4d54726b" +
            "%08x".format(track.length / 2) + track
        // Each Byte becomes two lowercase hex digits; a negative byte such as -1 still formats as
        // ff, because the formatter adds 2^8 to negative values.
        val written = File(app.filesDir, "arquivo.mid").readBytes().joinToString("") { "%02x".format(it) }
        assertEquals(expected, written)
    }

    @Test
    fun eachFrameScoresOnTheCentreNote() {
        // The thread is never started: every frame below is a direct reflective call on the test
        // thread.
        val thread = RenderThread(app, SurfaceView(app), viewModel, app.resources)
        thread.configure(RenderConfig(false, 0))
        // Sets the target on RenderThread.currentPitch, which is shared and not per instance, and
        // the sung note on this instance's private currentNote, then runs one hit-state update.
        fun frame(target: Int, sung: Int) {
            RenderThread.currentPitch = target
            ReflectionHelpers.setField(thread, "currentNote", sung)
            ReflectionHelpers.callInstanceMethod<Any>(thread, "updateHitState")
        }
        // four frames in tune (one more credit for getting there), four off (one for leaving)
        repeat(4) { frame(7, 7) }
        repeat(4) { frame(7, 9) }
        // Each frame advances the tick, so eight frames give 8. The six credits are four in-tune
        // frames, one for getting into tune and one for leaving it. Six of eight gives 75, which
        // maps to four stars.
        assertEquals(8, viewModel.currentTick)
        assertEquals(6, viewModel.playedNotes)
        assertEquals(75, viewModel.score)
        assertEquals(4, viewModel.stars)
        // a rest needs no voice
        frame(-1, -1)
        // The rest frame (-1, -1) adds one credit, taking 6 to 7.
        assertEquals(7, viewModel.playedNotes)
        // swapping in and out of tune earns more credits than frames: the score stays at 100
        repeat(20) { frame(7, if (it % 2 == 0) 7 else 9) }
        assertEquals(100, viewModel.score)
        // A capped score of 100 maps to five stars, as 75 mapped to four.
        assertEquals(5, viewModel.stars)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theSirensBandHasBothEdgesAtTheNotesStarts() {
        val thread = RenderThread(app, SurfaceView(app), viewModel, app.resources)
        // notes of unequal length: each starts at 0, 240, 720 and 840 px (half a pixel a tick)
        ReflectionHelpers.setField(thread, "pitches", intArrayOf(7, 9, 14, 11, 7))
        // Starts in ticks are 0, 480, 1440 and 1680, the running sum of the durations. At 0.5 px
        // per tick these become the 0, 240, 720 and 840 px of the comment above.
        ReflectionHelpers.setField(thread, "durations", intArrayOf(480, 960, 240, 480, 480))
        ReflectionHelpers.setField(thread, "pixelsPerBeat", 0.5)
        ReflectionHelpers.setField(thread, "height", 250)
        ReflectionHelpers.setField(thread, "pathAmplitude", 30f)
        ReflectionHelpers.setField(thread, "needsReset", true)
        ReflectionHelpers.setField(thread, "noteIndex", 10)
        ReflectionHelpers.callInstanceMethod<Any>(thread, "drawPitchPath",
            ClassParameter.from(Canvas::class.java, Canvas(Bitmap.createBitmap(1000, 250, Bitmap.Config.ARGB_8888))))
        // Path.approximate returns triples of (fraction, x, y) per point, so the indices with
        // remainder 1 are the x coordinates.
        val points = ReflectionHelpers.getField<Path>(thread, "pitchPath").approximate(0.5f)
        val xs = points.indices.filter { it % 3 == 1 }.map { points[it] }
        // Subtracting the smallest x makes the check independent of where the path begins on the
        // canvas. The set merges repeated x values, which is where both edges of the band meet at
        // a note's start.
        assertEquals(setOf(0f, 240f, 720f, 840f), xs.map { it - xs.min() }.toSet())
    }
}
