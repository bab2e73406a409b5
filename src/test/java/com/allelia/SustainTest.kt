/*
 * Drives the sustain exercise through its screens. Setup seeds a best time of 1 s for
 * exercise_part 4, then goes from the exercises catalogue to the pre-sustain screen and on to the
 * sustain screen, which it leaves open in activity. The test starts and stops holds with the play
 * button, then checks the hold counter, the stored pontuacao and the shown best.
 */
package com.allelia

import android.view.View
import android.widget.TextView
import com.allelia.learnsing.PreSustentacaoFragment
import com.allelia.learnsing.R
import com.allelia.learnsing.SustentacaoFragment
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class SustainTest : AppTestSupport() {
    /**
     * Set by openPreSustain before each test, and read by text() and every lookup.
     */
    private lateinit var activity: MainActivity

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Before
    fun openPreSustain() {
        // the host's media: each asset plays for 5 s
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5000, 0) }
        // The seeded 1 s is what the pre-sustain screen must show as "Best: 1s", and the 2 s hold
        // below has to beat it.
        sql("UPDATE tbl_songs_novas SET pontuacao = 1 WHERE exercise_part = 4")
        activity = launchPastFirstStart()
        activity.findViewById<View>(R.id.exercises_button).performClick()
        waitFor("catalogue") { activity.findViewById<View>(R.id.sustentacao) != null }
        activity.findViewById<View>(R.id.sustentacao).performClick()
        waitFor("best time") { currentFragment(activity) is PreSustentacaoFragment && text(R.id.max_duration_text) == "Best: 1s" }
        activity.findViewById<View>(R.id.start_button).performClick()
        waitFor("sustain") { currentFragment(activity) is SustentacaoFragment }
    }

    @Test
    fun aLongerHoldBecomesTheBestAndAShorterOneDoesNot() {
        val play = activity.findViewById<View>(R.id.play_button)
        play.performClick()
        // 5 countdown ticks of 500 ms, 0 for a second, then a counted second each
        waitFor("countdown over", seconds = 15) { text(R.id.ticks_text) == "0" }
        waitFor("two seconds held", seconds = 15) { text(R.id.ticks_text) == "2" }
        // Stopping at tick 2 ends the first hold: the counter goes to 1 and 2 s replaces the
        // seeded best, both in the table and on screen.
        play.performClick()
        assertEquals("1", text(R.id.counter_text))
        waitFor("stored") { queryInt("SELECT pontuacao FROM tbl_songs_novas WHERE exercise_part = 4") == 2 }
        waitFor("shown") { text(R.id.max_length_text) == "Best: 2s" }

        // An immediate start and stop makes a hold of about 0 s: it still counts as a hold
        // (counter 2), but the best stays 2.
        play.performClick()
        play.performClick()
        assertEquals("2", text(R.id.counter_text))
        waitFor { true }
        assertEquals(2, queryInt("SELECT pontuacao FROM tbl_songs_novas WHERE exercise_part = 4"))

        // leaving while the timer runs
        play.performClick()
        // The pre-sustain screen must again show 2 s, so the hold that was running when the user
        // left does not change the best.
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("best time again") { currentFragment(activity) is PreSustentacaoFragment && text(R.id.max_duration_text) == "Best: 2s" }
    }
}
