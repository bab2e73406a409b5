/*
 * Runs a catalogue exercise end to end under Robolectric with native graphics, against a fake
 * screen and a fake microphone. BitmapSurfaceHolder receives the renderer's frames and counts
 * those that show note boxes. FollowingSinger fills recorder buffers with a sine at the pitch
 * RenderThread.currentPitch reports, so it follows whatever note the renderer is on. The test
 * opens the exercise and runs it through runWithPiano with a rule for which notes are sung. It
 * then checks the MIDI guide file, score, stars, end dialog, transposition and stored best score,
 * across a background round trip, a repeat and a weaker second run.
 */
package com.allelia

import android.Manifest
import app.singing.MidiPlayer
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.allelia.learnsing.ExerciseFragment
import com.allelia.learnsing.PreExerciseFragment
import com.allelia.learnsing.R
import com.allelia.learnsing.RenderThread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSurfaceView
import kotlin.math.PI
import kotlin.math.sin

/** The host's surface: a bitmap that keeps the renderer's last frame with notes drawn. */
class BitmapSurfaceHolder : ShadowSurfaceView.FakeSurfaceHolder() {
    /**
     * The kept copy of the last frame that had notes; frame below is the canvas target handed to
     * the renderer each time.
     */
    val bitmap: Bitmap = Bitmap.createBitmap(720, 1080, Bitmap.Config.ARGB_8888)
    private val frame: Bitmap = Bitmap.createBitmap(720, 1080, Bitmap.Config.ARGB_8888)
    /**
     * The surface reports itself as valid, so the renderer treats the holder as ready to draw.
     */
    private val surface = object : Surface(SurfaceTexture(0)) { override fun isValid() = true }
    /**
     * Written by the rendering thread in unlockCanvasAndPost and read by the test thread, hence
     * volatile.
     */
    @Volatile var framesWithNotes = 0

    override fun getSurface() = surface
    /**
     * Every frame is drawn into the same frame bitmap, so a frame keeps whatever the renderer does
     * not redraw.
     */
    override fun lockCanvas() = Canvas(frame)
    override fun unlockCanvasAndPost(canvas: Canvas) {
        // the note boxes are drawn in red
        if ((0 until 720 step 8).any { x -> (0 until 1080 step 8).any { y -> frame.getPixel(x, y) == Color.parseColor("#FF4444") } }) {
            // The check samples every 8th pixel in both directions, 90 × 135 points; only frames
            // with an exact colour match are counted and copied into bitmap.
            framesWithNotes++
            Canvas(bitmap).drawBitmap(frame, 0f, 0f, null)
        }
    }
}

/** A singer who sings the note on the centre line where [sings] says so, else keeps silent. */
class FollowingSinger(private val sings: (Int) -> Boolean, private val transposition: () -> Int) : ShadowAudioRecord.AudioRecordSource {
    /**
     * Counts samples across calls, so the sine wave stays continuous from one buffer to the next.
     */
    private var sample = 0L
    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        // Each read waits 15 ms before returning a full buffer.
        Thread.sleep(15)
        val note = RenderThread.currentPitch
        for (i in 0 until sizeInShorts) {
            // Gives silence while the renderer reports a negative pitch or the rule rejects the
            // note. Otherwise it gives a sine of amplitude 16000, inside the Short range, at the
            // frequency ToneSource gives for the note shifted by the current transposition.
            audioData[offsetInShorts + i] = if (note < 0 || !sings(note)) 0 else
                (16000 * sin(2 * PI * ToneSource.note(note + transposition()) * sample / 8820.0)).toInt().toShort()
            sample++
        }
        // Always reports the whole requested size as read.
        return sizeInShorts
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExerciseTest : AppTestSupport() {
    private lateinit var activity: MainActivity

    /**
     * The cast throws if another screen is current.
     */
    private fun exerciseFragment() = currentFragment(activity) as ExerciseFragment

    private fun openExercise(name: String) {
        activity.findViewById<View>(R.id.exercises_button).performClick()
        waitFor("catalogue") { (activity.findViewById<RecyclerView>(R.id.first_exercise_list)?.adapter?.itemCount ?: 0) > 0 }
        val list = activity.findViewById<RecyclerView>(R.id.first_exercise_list)
        // Scrolls to each position in turn so its view holder exists, then compares the first
        // child's text; first() throws if no title matches.
        val position = (0 until list.adapter!!.itemCount).first { position ->
            list.scrollToPosition(position)
            waitFor { true }
            ((list.findViewHolderForAdapterPosition(position)!!.itemView as ViewGroup).getChildAt(0) as TextView).text == name
        }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        waitFor("pre-exercise") { currentFragment(activity) is PreExerciseFragment }
        // Start is clicked on the pre-exercise screen; the caller waits for the run itself.
        activity.findViewById<View>(R.id.start_button).performClick()
    }

    private fun storedScore(name: String) = queryInt("SELECT pontuacao FROM tbl_songs_novas WHERE name = '$name'")

    /**
     * The resource id the star image was created from, to compare with entries of starImages.
     */
    private fun shownStars() = shadowOf(activity.findViewById<ImageView>(R.id.stars_image).drawable).createdFromResId

    @Test
    fun singingAlongScoresHighAndRepeatTransposes() {
        // the host's display: a frame each time the clock passes the next vsync
        ShadowChoreographer.setPaused(true)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 0) }
        // four rows, no repetitions, at four times the speed
        sql("UPDATE tbl_songs_novas SET number_repetition = 0 WHERE name = 'Exercise01'")
        sql("UPDATE tbl_variavel SET metronome = 4")
        val controller = launchMain()
        activity = controller.get()
        // the high voice, chosen at first start: the exercise is sung an octave up
        dismissFirstStartDialogs(DialogInterface.BUTTON_NEGATIVE)
        openExercise("Exercise01")
        // Sings every note, and returns the holder the renderer drew into.
        val holder = runWithPiano(activity) { true }

        // The guide is written as a standard MIDI file, which begins with the MThd header chunk.
        val midi = java.io.File(app.filesDir, "arquivo.mid").readBytes()
        assertEquals("MThd", String(midi, 0, 4))
        assertTrue(holder.framesWithNotes > 10)
        val viewModel = activity.viewModels()
        assertTrue("score ${viewModel.score}", viewModel.score >= 70)
        val message = endDialog()!!.findViewById<TextView>(R.id.message).text.toString()
        assertTrue(message, message.contains("${viewModel.stars} stars (${viewModel.accuracyPercent}%)"))
        // The high voice raises the exercise by 12 semitones.
        assertEquals(12, viewModel.renderConfig.transposition)
        val best = viewModel.score
        val bestStars = starImages[viewModel.stars]
        // The score is written asynchronously, so the stored value is polled.
        waitFor("stored") { storedScore("Exercise01") == best }

        // to the background and back with the end dialog up: that dialog alone, the same octave
        val ended = endDialog()
        // Cycles the activity, then pumps the looper 75 times with 20 ms sleeps, so any extra
        // dialog or restarted run would show by the check below.
        controller.pause().stop().restart().resume()
        repeat(75) { waitFor { true }; Thread.sleep(20) }
        assertEquals(listOf(ended), ShadowDialog.getShownDialogs().filter { it.isShowing })
        assertEquals(12, viewModel.transposeLiveData.value)

        // repeat two semitones higher: no start dialog this time
        endDialog()!!.findViewById<Spinner>(R.id.spinner).setSelection(14)
        waitFor { true }
        // Kept before the repeat, so createSurface hands a new surface holder to the fragment that
        // ran the exercise.
        val finished = exerciseFragment()
        endDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val repeated = createSurface(activity, finished)
        waitFor("running again") { repeated.framesWithNotes > 0 }
        // The new transposition took effect for the repeat.
        assertEquals(14, viewModel.transposeLiveData.value)
        assertEquals(null, endDialog())
        // leaving the run stops the guide; the screen returned to shows the stored score
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("pre-exercise") { currentFragment(activity) is PreExerciseFragment }
        // Polls until MidiPlayer.player is cleared.
        waitFor("guide stopped") { MidiPlayer.player == null }
        assertEquals(bestStars, shownStars())

        // sung again, only its C and D: the lower score leaves the best stored
        activity.onBackPressedDispatcher.onBackPressed()
        // Two backs lead from the pre-exercise screen, through the catalogue, to the main screen.
        waitFor { currentFragment(activity) !is PreExerciseFragment }
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("main") { activity.findViewById<View>(R.id.exercises_button) != null }
        openExercise("Exercise01")
        // The time column changes on each finished run, so a change from its old value shows that
        // the second run has been stored.
        val sungAt = queryString("SELECT time FROM tbl_songs_novas WHERE name = 'Exercise01'")
        runWithPiano(activity) { it == 7 || it == 9 }
        // With only some notes sung, the score is positive but below the best.
        assertTrue("score ${viewModel.score}", viewModel.score in 1 until best)
        waitFor("sung again") { queryString("SELECT time FROM tbl_songs_novas WHERE name = 'Exercise01'") != sungAt }
        // The stored score keeps the higher best rather than the latest run.
        assertEquals(best, storedScore("Exercise01"))
        endDialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor("finish returns") { currentFragment(activity) is PreExerciseFragment }
        waitFor("guide stopped") { MidiPlayer.player == null }
        // The pre-exercise screen still shows the best run's stars.
        assertEquals(bestStars, shownStars())
    }
}
