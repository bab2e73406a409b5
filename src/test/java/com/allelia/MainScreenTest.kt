package com.allelia

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.allelia.learnsing.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTestSupport() {
    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun scoreSummaryFollowsTheSongsScores() {
        val activity = launchMain().get()
        // 46 seeded songs in parts 1-3, 5 points each
        waitFor("totals") { text(activity, R.id.max_score_text) == "230" }
        assertEquals("0", text(activity, R.id.sum_score_text))

        sql("UPDATE tbl_songs_novas SET pontuacao = 95 WHERE name = 'Exercise01'")
        sql("UPDATE tbl_songs_novas SET pontuacao = 65 WHERE name = 'Song 1'")
        app.database.invalidationTracker.refreshVersionsAsync()
        waitFor("new sum") { text(activity, R.id.sum_score_text) == "8" }
    }

    @Test
    fun scoreBandsGiveZeroToFivePoints() {
        // one song per band edge: 29 -> 0, 30 -> 1, 49 -> 1, 50 -> 2, 59 -> 2, 60 -> 3, 69 -> 3, 70 -> 4, 89 -> 4, 90 -> 5
        val scores = listOf(29, 30, 49, 50, 59, 60, 69, 70, 89, 90)
        scores.forEachIndexed { i, score ->
            sql("UPDATE tbl_songs_novas SET pontuacao = ? WHERE name = ?", score, "Exercise%02d".format(i + 1))
        }
        // the sustain record (part 4) never counts
        sql("UPDATE tbl_songs_novas SET pontuacao = 100 WHERE exercise_part = 4")
        val activity = launchMain().get()
        waitFor("sum") { text(activity, R.id.sum_score_text) == "25" }
        assertEquals("230", text(activity, R.id.max_score_text))
    }

    @Test
    @Config(qualifiers = "it")
    fun italianTotalLeavesOutTheTwoHiddenSongs() {
        val activity = launchMain().get()
        waitFor("totals") { text(activity, R.id.max_score_text) == "220" }
    }

    @Test
    fun firstStartAsksPrivacyThenSingerTypeAndRemembersBoth() {
        val controller = launchMain()
        dismissFirstStartDialogs(DialogInterface.BUTTON_NEGATIVE)
        val types = app.resources.getStringArray(R.array.tipo_cantor)
        waitFor("stored type") { queryString("SELECT user_type FROM tbl_variavel") == types[1] }
        assertEquals(19, queryInt("SELECT min_tom FROM tbl_variavel"))
        assertEquals(36, queryInt("SELECT max_tom FROM tbl_variavel"))

        ShadowAlertDialog.reset()
        controller.recreate()
        waitFor("main screen again") { controller.get().findViewById<View>(R.id.max_score_text) != null }
        advance(500)
        assertNull(latestDialog())
        assertEquals(types[1], queryString("SELECT user_type FROM tbl_variavel"))
    }

    @Test
    fun rateOpensTheStorePageAndThanks() {
        val activity = launchMain().get()
        activity.findViewById<View>(R.id.rating_button).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.allelia.learnsing", intent.dataString)
        assertEquals(activity.getString(R.string.obrigado), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun removeAdsShowsWhileUnpaid() {
        val activity = launchMain().get()
        waitFor("remove ads button") { activity.findViewById<View>(R.id.remove_ads_button).visibility == View.VISIBLE }
    }
}
