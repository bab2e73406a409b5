/*
 * Runs the exercise catalogue against the seeded database. It checks that the three lists hold 21,
 * 19 and 6 rows and that each row's star image follows its stored score. It also checks that the
 * score label shows the sustain record, that tapping a row, even one scrolled into view, selects
 * that song in the shared view model, and that the explanation pages step forward and back. Scores
 * are written with SQL before launch, so the screen reads them on first load. The viewModels
 * extension at the end fetches the activity-scoped view model the way the screens do.
 */
package com.allelia

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.allelia.learnsing.ExplainingFragment
import com.allelia.learnsing.R
import com.allelia.learnsing.SelecaoExercicioFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import viewmodel.SongSelectionViewModel

@RunWith(RobolectricTestRunner::class)
class CatalogueTest : AppTestSupport() {
    /**
     * Set by openCatalogue, which every test calls first.
     */
    private lateinit var activity: MainActivity

    private fun list(id: Int) = activity.findViewById<RecyclerView>(id)

    private fun openCatalogue(): SelecaoExercicioFragment {
        activity = launchPastFirstStart()
        activity.findViewById<View>(R.id.exercises_button).performClick()
        // The third list having rows is taken as the sign that all three lists are filled.
        waitFor("lists") { (list(R.id.third_exercise_list)?.adapter?.itemCount ?: 0) > 0 }
        return currentFragment(activity) as SelecaoExercicioFragment
    }

    /** The title and star image of a row. */
    private fun row(listId: Int, position: Int): Pair<String, Int> {
        // The holder is null for a row not laid out, so the !! fails when the asked-for row was
        // never bound.
        val view = list(listId).findViewHolderForAdapterPosition(position)!!.itemView as ViewGroup
        // the title button takes the song's id
        val title = (view.getChildAt(0) as Button).text.toString()
        // createdFromResId tells which star drawable the row was given, so it can be compared with
        // the star resource ids.
        val star = shadowOf(view.findViewById<ImageView>(R.id.song_created_star).drawable).createdFromResId
        return title to star
    }

    @Test
    fun listsSongsByPartWithStarsAndTheSustainRecord() {
        // A score of 95 must give five stars (star5). Exercise02, left untouched, must give star0.
        sql("UPDATE tbl_songs_novas SET pontuacao = 95 WHERE name = 'Exercise01'")
        // A score of 55 must give star2 on the first row of the second list.
        sql("UPDATE tbl_songs_novas SET pontuacao = 55 WHERE name = 'Exercise17'")
        // Part 4 rows hold the sustain record, which the score label shows as 12s.
        sql("UPDATE tbl_songs_novas SET pontuacao = 12 WHERE exercise_part = 4")
        openCatalogue()
        // Row counts of the first, second and third lists, in that order.
        assertEquals(listOf(21, 19, 6), listOf(R.id.first_exercise_list, R.id.second_exercise_list, R.id.third_exercise_list).map { list(it).adapter!!.itemCount })
        assertEquals("Exercise01" to R.drawable.star5, row(R.id.first_exercise_list, 0))
        assertEquals("Exercise02" to R.drawable.star0, row(R.id.first_exercise_list, 1))
        assertEquals("Exercise17" to R.drawable.star2, row(R.id.second_exercise_list, 0))
        assertEquals("Song 1" to R.drawable.star0, row(R.id.third_exercise_list, 0))
        assertEquals("12s", activity.findViewById<TextView>(R.id.score_text).text.toString())
    }

    @Test
    fun tappingASongSelectsIt() {
        openCatalogue()
        // Position 1 of the third list is Song 2.
        list(R.id.third_exercise_list).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val viewModel = activity.viewModels()
        assertEquals("Song 2", viewModel.selectedSong.value!!.songName)
        // the screen, not the list, scrolls down to the first list's last row
        val first = list(R.id.first_exercise_list)
        // Position 20 is the last of the first list's 21 rows. Its holder exists before scrolling,
        // so all rows are laid out inside the scroll view.
        val last = first.findViewHolderForAdapterPosition(20)!!.itemView
        (first.parent.parent as NestedScrollView).scrollTo(0, first.top + last.top)
        waitFor { true }
        // The row must be on screen after the scroll, so the click below acts as a user's tap
        // would.
        assertTrue(last.getGlobalVisibleRect(Rect()))
        last.performClick()
        assertEquals("Semitones", viewModel.selectedSong.value!!.songName)
    }

    @Test
    fun explanationPagesGoNextBackAndFinish() {
        openCatalogue()
        activity.findViewById<View>(R.id.respiracao).performClick()
        waitFor("pages") { currentFragment(activity) is ExplainingFragment }
        val content = activity.findViewById<TextView>(R.id.content_text)
        val next = activity.findViewById<Button>(R.id.next_button)
        val back = activity.findViewById<View>(R.id.back_button)
        assertEquals(activity.getString(R.string.parte0_respiracao_1), content.text.toString())
        // The first page hides the back button rather than removing it, so the layout keeps its
        // place.
        assertEquals(View.INVISIBLE, back.visibility)
        next.performClick()
        assertEquals(activity.getString(R.string.parte0_respiracao_2), content.text.toString())
        // On the second and last breathing page, the next button reads as the finish label.
        assertEquals(activity.getString(R.string.botao_fim), next.text.toString())
        back.performClick()
        assertEquals(activity.getString(R.string.parte0_respiracao_1), content.text.toString())
        next.performClick()
        // The first click returns to page two, and the second finishes the pages.
        next.performClick()
        waitFor("catalogue") { currentFragment(activity) is SelecaoExercicioFragment }
        // the finish pops back to the catalogue rather than stacking another one
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("main screen") { activity.findViewById<View>(R.id.exercises_button) != null }
    }

    @Test
    fun eachSectionShowsItsOwnPages() {
        openCatalogue()
        // Each section button is paired with the title its first page must show.
        val sections = mapOf(R.id.corpo to R.string.parte0_postura_titulo, R.id.dicas to R.string.parte0_dicas_bom_titulo,
            R.id.vocalise to R.string.parte0_vocalise_titulo)
        for ((button, title) in sections) {
            activity.findViewById<View>(button).performClick()
            waitFor("pages") { currentFragment(activity) is ExplainingFragment }
            assertEquals(activity.getString(title), activity.findViewById<TextView>(R.id.title_text).text.toString())
            activity.onBackPressedDispatcher.onBackPressed()
            // The fragment type alone can hold before the catalogue's views return, so this also
            // waits for the corpo button.
            waitFor("catalogue") { currentFragment(activity) is SelecaoExercicioFragment && activity.findViewById<View>(R.id.corpo) != null }
        }
    }
}

/** The activity-scoped view model, as every screen gets it. */
fun MainActivity.viewModels(): SongSelectionViewModel =
    androidx.lifecycle.ViewModelProvider(this)[SongSelectionViewModel::class.java]
