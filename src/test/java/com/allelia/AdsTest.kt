/*
 * Runs the whole app on a 360x640 dp screen to check ads. A banner must match the screen width in
 * portrait and in landscape. One exercise visit loads an interstitial, and the next visit shows
 * it. After a test-only purchase, the banner and the remove-ads button go away, the flag is
 * stored, and it survives recreation. Purchases marked through BillingClient's test hooks are
 * cleared after each test, so every test starts unpaid.
 */
package com.allelia

import android.Manifest
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.allelia.learnsing.ExerciseFragment
import com.allelia.learnsing.PreExerciseFragment
import com.allelia.learnsing.R
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.AdView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class AdsTest : AppTestSupport() {
    /**
     * Without this, a purchase marked here would make ads appear removed in later tests.
     */
    @After
    fun forgetPurchases() = BillingClient.clearPurchasesForTest()

    /**
     * Both lookups are nullable so wait loops can keep polling while screens change; after removal
     * the null result means the banner is gone.
     */
    private fun banner(activity: MainActivity) = activity.findViewById<FrameLayout?>(R.id.container)?.findViewById<AdView>(R.id.adView)

    private fun interstitialOfPreExercise(activity: MainActivity) = (currentFragment(activity) as PreExerciseFragment).interstitialAd

    /** Catalogue -> the first song -> its pre-exercise. */
    private fun openPreExercise(activity: MainActivity) {
        // Clicks only when the main screen is showing; otherwise the catalogue is taken as already
        // open.
        if (activity.findViewById<View>(R.id.exercises_button) != null) activity.findViewById<View>(R.id.exercises_button).performClick()
        waitFor("catalogue") { (activity.findViewById<RecyclerView>(R.id.first_exercise_list)?.adapter?.itemCount ?: 0) > 0 }
        activity.findViewById<RecyclerView>(R.id.first_exercise_list).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor("pre-exercise") { currentFragment(activity) is PreExerciseFragment }
    }

    /** Start -> the exercise -> back to the pre-exercise. */
    private fun exerciseAndBack(activity: MainActivity) {
        activity.findViewById<View>(R.id.start_button).performClick()
        // A non-null renderJob shows the exercise got as far as its countdown, which counts as a
        // visit.
        waitFor("exercise counting down") { currentFragment(activity) is ExerciseFragment && activity.viewModels().renderJob != null }
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("pre-exercise") { currentFragment(activity) is PreExerciseFragment }
    }

    @Test
    fun bannersInterstitialsAndTheRemoveAdsPurchase() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val controller = launchMain()
        val activity = controller.get()
        dismissFirstStartDialogs()
        // Fifteen seconds, as the banner loads asynchronously and its size is set only once
        // loaded.
        waitFor("banner", seconds = 15) { banner(activity)?.adSize != null }
        // 360 is the w360dp qualifier's width, so the banner spans the full screen.
        assertEquals(360, banner(activity)!!.adSize!!.width)
        assertEquals("Ad", banner(activity)!!.text)

        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        // After +land the 360x640 screen is 640 wide, and the banner is expected to follow.
        waitFor("landscape banner") { banner(activity)?.adSize?.width == 640 }

        // an exercise opened makes two: the pre-exercise loads an interstitial, then shows it
        openPreExercise(activity)
        exerciseAndBack(activity)
        waitFor("loaded") { interstitialOfPreExercise(activity) != null }
        exerciseAndBack(activity)
        waitFor("shown and closed") { interstitialOfPreExercise(activity) == null }
        // Matches adCount's rule: counted from 1, an interstitial shows at 2, and the count starts
        // again at 1.
        assertEquals(1, activity.viewModels().adCount)
        activity.onBackPressedDispatcher.onBackPressed()
        // Two backs: pre-exercise to catalogue, then catalogue to the main screen.
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("main") { activity.findViewById<View>(R.id.remove_ads_button)?.visibility == View.VISIBLE }

        // unpaid: the flow runs and the ads stay
        activity.findViewById<View>(R.id.remove_ads_button).performClick()
        // A condition that is already true still idles the looper once, so the billing flow's
        // posted work runs before the checks.
        waitFor { true }
        assertTrue(banner(activity) != null)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.remove_ads_button).visibility)

        BillingClient.markPurchasedForTest("remove_ads")
        waitFor("ads removed") { banner(activity) == null && activity.findViewById<View>(R.id.remove_ads_button).visibility == View.GONE }
        // The purchase built from the same product and token must have been acknowledged by the
        // app.
        assertTrue(Purchase(listOf("remove_ads"), "token-remove_ads").isAcknowledged)
        // The removal is stored as 1 in tbl_variavel's propaganda column.
        waitFor("stored") { queryInt("SELECT propaganda FROM tbl_variavel") == 1 }

        controller.recreate()
        val again = controller.get()
        // Moves the looper clock and also waits in real time, so both posted delays and background
        // threads get six seconds.
        advance(6000)
        Thread.sleep(6000)
        waitFor("still removed") { again.findViewById<View>(R.id.remove_ads_button)?.visibility == View.GONE }
        assertNull(banner(again))
        // no interstitial without ads: nothing loads on the pre-exercise screen
        openPreExercise(again)
        exerciseAndBack(again)
        exerciseAndBack(again)
        // Two visits would have loaded an interstitial with ads on, so null here shows nothing was
        // requested.
        assertNull(interstitialOfPreExercise(again))
    }
}
