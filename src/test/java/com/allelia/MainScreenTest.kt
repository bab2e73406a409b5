/*
 * Robolectric tests of MainActivity's main screen. Each test edits the seeded tbl_songs_novas and
 * tbl_variavel rows with raw SQL, launches the activity, and polls with waitFor until totals,
 * stored settings or dialogs match. A song's score becomes 0 to 5 points by bands, and the maximum
 * counts 5 for each song that counts. Other tests cover the first-start privacy and singer-type
 * dialogs, the copy from an older SingDatabase.db and its deletion, the rate button and the
 * remove-ads button.
 */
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import com.allelia.data.database.AppDatabase
import org.junit.Assert.assertFalse

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTestSupport() {
    /**
     * Reads a TextView's current text by id, for comparing totals as strings.
     */
    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun scoreSummaryFollowsTheSongsScores() {
        val activity = launchMain().get()
        // 46 seeded songs in parts 1-3, 5 points each
        waitFor("totals") { text(activity, R.id.max_score_text) == "230" }
        // A fresh install has no scores, so the sum starts at zero.
        assertEquals("0", text(activity, R.id.sum_score_text))

        sql("UPDATE tbl_songs_novas SET pontuacao = 95 WHERE name = 'Exercise01'")
        sql("UPDATE tbl_songs_novas SET pontuacao = 65 WHERE name = 'Song 1'")
        // The updates above bypass Room's DAO, so the invalidation tracker is refreshed to make
        // observers of the table recompute the totals.
        app.database.invalidationTracker.refreshVersionsAsync()
        // 95 falls in the top band for 5 points and 65 in the 60-69 band for 3 points, giving 8.
        waitFor("new sum") { text(activity, R.id.sum_score_text) == "8" }
    }

    @Test
    fun scoreBandsGiveZeroToFivePoints() {
        // one song per band edge: 29 -> 0, 30 -> 1, 49 -> 1, 50 -> 2, 59 -> 2, 60 -> 3, 69 -> 3, 70 -> 4, 89 -> 4, 90 -> 5
        val scores = listOf(29, 30, 49, 50, 59, 60, 69, 70, 89, 90)
        // Exercise01 to Exercise10 get the ten scores in order. Their points are
        // 0+1+1+2+2+3+3+4+4+5 = 25.
        scores.forEachIndexed { i, score ->
            sql("UPDATE tbl_songs_novas SET pontuacao = ? WHERE name = ?", score, "Exercise%02d".format(i + 1))
        }
        // the sustain record (part 4) never counts
        sql("UPDATE tbl_songs_novas SET pontuacao = 100 WHERE exercise_part = 4")
        val activity = launchMain().get()
        waitFor("sum") { text(activity, R.id.sum_score_text) == "25" }
        // The maximum stays at 230, so the part-4 record is left out of the maximum as well as the
        // sum.
        assertEquals("230", text(activity, R.id.max_score_text))
    }

    @Test
    @Config(qualifiers = "it")
    fun italianTotalLeavesOutTheTwoHiddenSongs() {
        val activity = launchMain().get()
        // 220 is 230 less two songs at 5 points each.
        waitFor("totals") { text(activity, R.id.max_score_text) == "220" }
    }

    @Test
    fun firstStartAsksPrivacyThenSingerTypeAndRemembersBoth() {
        val controller = launchMain()
        // Both first-start dialogs are answered with the negative button. The stored type is then
        // expected to be the second entry of tipo_cantor, with range 19..36.
        dismissFirstStartDialogs(DialogInterface.BUTTON_NEGATIVE)
        val types = app.resources.getStringArray(R.array.tipo_cantor)
        // the type and the range are stored by two writes of their own
        waitFor("stored type and range") { queryString("SELECT user_type FROM tbl_variavel") == types[1] &&
            queryInt("SELECT min_tom FROM tbl_variavel") == 19 && queryInt("SELECT max_tom FROM tbl_variavel") == 36 }

        // Clearing the recorded dialogs lets latestDialog see only what appears after recreation.
        ShadowAlertDialog.reset()
        controller.recreate()
        waitFor("main screen again") { controller.get().findViewById<View>(R.id.max_score_text) != null }
        // Half a second of looper time gives any delayed first-start dialog a chance to show
        // before asserting that none did.
        advance(500)
        assertNull(latestDialog())
        assertEquals(types[1], queryString("SELECT user_type FROM tbl_variavel"))
    }

    @Test
    fun anOldInstallsSingerTypeAndScoresAreCopiedIn() {
        // the old version's database: its singer type, its settings, exercises 1 to 3 scored and the sustain record
        app.openOrCreateDatabase("SingDatabase.db", 0, null).use { old ->
            old.execSQL("CREATE TABLE tbl_usuario (_id INTEGER PRIMARY KEY, tipo TEXT, nivel INTEGER)")
            old.execSQL("INSERT INTO tbl_usuario (tipo, nivel) VALUES ('Soprano (C4-F5)', 0)")
            old.execSQL("CREATE TABLE tbl_vale (item TEXT)")
            old.execSQL("CREATE TABLE tbl_variavel (bpm INTEGER, tom INTEGER)")
            old.execSQL("INSERT INTO tbl_variavel VALUES (-10, 2)")
            old.execSQL("CREATE TABLE tbl_pontuacao (_id INTEGER PRIMARY KEY, _idexercicio INTEGER, pontos INTEGER, time INTEGER)")
            // Four old score rows. In the sum below, 95 gives 5, 65 gives 3, 45 gives 1 and the
            // fourth row adds nothing, for 9.
            for ((exercise, points) in listOf(3 to 45, 1 to 95, 2131230000 to 12, 2 to 65))
                old.execSQL("INSERT INTO tbl_pontuacao (_idexercicio, pontos, time) VALUES (?, ?, 1)", arrayOf(exercise, points))
        }
        try {
            val activity = launchMain().get()
            waitFor("copied scores counted") { text(activity, R.id.sum_score_text) == "9" }
            // exercises 1, 2 and 3 of the old version are the songs 12, 26 and 16
            assertEquals(listOf(95, 65, 45), listOf(12, 26, 16).map { queryInt("SELECT pontuacao FROM tbl_songs_novas WHERE _id = $it") })
            // min_tom and max_tom come from the old singer type, while bpm and tom are copied
            // unchanged from the old tbl_variavel.
            assertEquals(listOf(19, 36, -10, 2), listOf("min_tom", "max_tom", "bpm", "tom").map { queryInt("SELECT $it FROM tbl_variavel") })
            // Once copied, the old database file is deleted.
            assertFalse(app.getDatabasePath("SingDatabase.db").exists())
        } finally {
            // the old data stays in memory for the process; the next test starts without it
            listOf("userType" to null, "bpm" to 0, "tom" to 0).forEach { (name, value) ->
                AppDatabase::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
            }
            (AppDatabase::class.java.getDeclaredField("scores").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
        }
    }

    @Test
    fun thePrivacyPolicyShowsOnceAcrossARestart() {
        val controller = launchMain()
        waitFor("privacy dialog") { latestDialog()?.isShowing == true }
        // Goes through stop and restart without recreating the activity, so the same instance must
        // not show the policy again.
        controller.pause().stop().restart().resume()
        // About one second of looper runs and short sleeps, so any dialog from background work has
        // time to show before counting.
        repeat(50) { waitFor { true }; Thread.sleep(20) }
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })
    }

    @Test
    fun rateOpensTheStorePageAndThanks() {
        val activity = launchMain().get()
        activity.findViewById<View>(R.id.rating_button).performClick()
        // The click's started intent is read from the shadow activity without leaving the test.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.allelia.learnsing", intent.dataString)
        // The thanks toast is shown along with the store intent.
        assertEquals(activity.getString(R.string.obrigado), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun removeAdsShowsWhileUnpaid() {
        val activity = launchMain().get()
        waitFor("remove ads button") { activity.findViewById<View>(R.id.remove_ads_button).visibility == View.VISIBLE }
    }
}
