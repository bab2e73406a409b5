/*
 * Robolectric tests of the pre-exercise screen reached from the song catalogue. openPreExercise
 * launches MainActivity past the first start once per test, opens the catalogue if needed, scrolls
 * three lists to find a row by title, taps it and returns the selected song. The tests check the
 * title, description, stars and stored pitch adjustment, the settings screen showing that pitch,
 * the note, duration and lyric groups of several songs, and the microphone rationale. Between
 * songs, back() must land on the catalogue again.
 */
package com.allelia

import android.Manifest
import android.view.MotionEvent
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.allelia.data.Song
import com.allelia.learnsing.PreExerciseFragment
import com.allelia.learnsing.R
import com.allelia.learnsing.SelecaoExercicioFragment
import com.allelia.learnsing.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PreExerciseTest : AppTestSupport() {
    /**
     * Set on the first openPreExercise and reused by later calls in the same test.
     */
    private lateinit var activity: MainActivity

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** From the catalogue, taps the song named [name]. */
    private fun openPreExercise(name: String): Song {
        if (!::activity.isInitialized) activity = launchPastFirstStart()
        if (currentFragment(activity) !is SelecaoExercicioFragment) {
            activity.findViewById<View>(R.id.exercises_button).performClick()
        }
        val lists = listOf(R.id.first_exercise_list, R.id.second_exercise_list, R.id.third_exercise_list)
        // Only the third list is awaited, as the sign that the catalogue's data has been bound.
        waitFor("lists") { (activity.findViewById<RecyclerView>(R.id.third_exercise_list)?.adapter?.itemCount ?: 0) > 0 }
        // firstNotNullOf throws NoSuchElementException when no list holds a row with that title.
        val row = lists.map { activity.findViewById<RecyclerView>(it) }.firstNotNullOf { list ->
            (0 until list.adapter!!.itemCount).firstNotNullOfOrNull { position ->
                list.scrollToPosition(position)
                // RecyclerView binds only visible rows, so each position is scrolled into view and
                // the looper run before its holder is read; the title is the row's first child.
                waitFor { true }
                list.findViewHolderForAdapterPosition(position)!!.itemView
                    .takeIf { ((it as android.view.ViewGroup).getChildAt(0) as TextView).text == name }
            }
        }
        row.performClick()
        waitFor("pre-exercise") { currentFragment(activity) is PreExerciseFragment && text(R.id.exercise_title).isNotEmpty() }
        // The tap stores the chosen song in the activity's shared view model, and that copy is
        // returned.
        return activity.viewModels().selectedSong.value!!
    }

    private fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("catalogue") { currentFragment(activity) is SelecaoExercicioFragment }
    }

    @Test
    fun showsTheExerciseAndItsAdjustmentsAreTheStoredSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        sql("UPDATE tbl_songs_novas SET pontuacao = 75 WHERE name = 'Exercise05'")
        openPreExercise("Exercise05")
        assertEquals(activity.getString(R.string.exercicio05), text(R.id.exercise_title))
        assertEquals("  Do(C) La(A) Do(C) La(A) La(A) Do(C) La(A) Do(C).", text(R.id.exercise_description))
        // A stored score of 75 shows the star4 image.
        assertEquals(R.drawable.star4, shadowOf(activity.findViewById<ImageView>(R.id.stars_image).drawable).createdFromResId)

        hold(activity.findViewById(R.id.pitch_up_button), 2)
        assertEquals("2", text(R.id.pitch_text))
        // The shown value changes at once, but the database write is asynchronous, so it is
        // polled.
        waitFor("stored") { queryInt("SELECT tom FROM tbl_variavel") == 2 }

        activity.findViewById<CompoundButton>(R.id.first_audio_switch).isChecked = true
        // Turning on the first audio switch without headphones shows this toast.
        assertEquals(activity.getString(R.string.head_phone_not_connected), ShadowToast.getTextOfLatestToast())

        back()
        // The first back returns to the catalogue and the second to the main screen, where the
        // settings button exists.
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("main") { activity.findViewById<View>(R.id.settings_button) != null }
        activity.findViewById<View>(R.id.settings_button).performClick()
        waitFor("settings shows it") { currentFragment(activity) is SettingsFragment && text(R.id.pitch_text) == "2" }
    }

    @Test
    fun randomNotesStayInRangeAndSongsHaveOneNotePerSyllable() {
        val random = openPreExercise("Random")
        val groups = random.getNoteGroups()
        // Random has 13 single-note groups, each note within 7..17.
        assertEquals(13, groups.size)
        assertTrue(groups.all { it.size == 1 && it[0] in 7..17 })
        back()
        for (name in listOf("Song 1", "Song 2", "Song 3")) {
            val song = openPreExercise(name)
            // The title resource is found by name, for example "Song 2" gives R.string.musica2.
            assertEquals(activity.getString(R.string::class.java.getField("musica" + name.last()).getInt(null)), text(R.id.exercise_title))
            // Each song has exactly one group, and notes, durations and lyrics must have the same
            // length.
            val sizes = listOf(song.getNoteGroups(), song.getDurationTicks(), song.getLyricGroups()).map { it.single().size }
            assertEquals(1, sizes.toSet().size)
            back()
        }
        // a PAUSA syllable is a rest
        for (name in listOf("Exercise25", "Exercise27", "Exercise30")) {
            val song = openPreExercise(name)
            // The note at the first lyric equal to "pausa", case ignored, must be -1. If no such
            // lyric exists, indexOfFirst gives -1 and the lookup throws.
            assertEquals(-1, song.getNoteGroups().single()[song.getLyricGroups().single().indexOfFirst { it.equals("pausa", true) }])
            back()
        }
    }

    @Test
    fun aDeniedMicrophoneShowsTheRationale() {
        // With the rationale flag set, opening a song shows a dialog whose message is Sem_audio.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        openPreExercise("Siren 1")
        assertEquals(app.getString(R.string.Sem_audio),
            latestDialog()!!.findViewById<TextView>(android.R.id.message).text.toString())
        assertTrue(activity.viewModels().selectedSong.value!!.isSirene)
    }
}
