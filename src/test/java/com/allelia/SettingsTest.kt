/*
 * Robolectric tests of SettingsFragment. Each test starts with MainActivity launched past the
 * first start and settings open. It then holds buttons, picks spinner items or moves the volume
 * bar, and checks the shown text, tbl_variavel rows or AudioManager volume. Stored values load
 * asynchronously, so openSettings waits before any input, and database checks are polled with
 * waitFor.
 */
package com.allelia

import android.content.Context
import android.media.AudioManager
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import com.allelia.learnsing.R
import com.allelia.learnsing.SettingsFragment
import com.allelia.learnsing.VocalRangeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTestSupport() {
    private lateinit var activity: MainActivity

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Overload that looks up the view by id before holding it.
     */
    private fun hold(id: Int, steps: Int) = hold(activity.findViewById<View>(id), steps)

    private fun openSettings() {
        activity.findViewById<View>(R.id.settings_button).performClick()
        waitFor("settings") { currentFragment(activity) is SettingsFragment && text(R.id.tempo_text).isNotEmpty() }
        // the stored settings arrive from the database before the user touches anything
        Thread.sleep(300)
        // Runs the main looper once more, so values posted during the sleep reach the views.
        waitFor { true }
    }

    @Before
    fun start() {
        activity = launchPastFirstStart()
        openSettings()
    }

    @Test
    fun pitchIsStoredAndShownOnReturn() {
        hold(R.id.pitch_up_button, 3)
        assertEquals("3", text(R.id.pitch_text))
        waitFor("stored pitch") { queryInt("SELECT tom FROM tbl_variavel") == 3 }
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("main screen") { activity.findViewById<View>(R.id.settings_button) != null }
        openSettings()
        waitFor("stored pitch shown") { text(R.id.pitch_text) == "3" }
    }

    @Test
    fun buttonsKeepTheirBoundsAndResetRestores() {
        // Held far past each limit, the values stop at their bounds: tempo at 70, speed at 4.0 and
        // 0.25, and pitch at -24.
        hold(R.id.offset_down_button, 60)
        assertEquals("70", text(R.id.tempo_text))
        hold(R.id.speed_up_button, 5)
        assertEquals("4.0", text(R.id.speed_text))
        hold(R.id.speed_down_button, 8)
        assertEquals("0.25", text(R.id.speed_text))
        hold(R.id.pitch_down_button, 30)
        assertEquals("-24", text(R.id.pitch_text))

        activity.findViewById<View>(R.id.button_reset).performClick()
        waitFor { true }
        // Reset restores pitch 0, tempo 120 and speed 1.0.
        assertEquals(listOf("0", "120", "1.0"), listOf(text(R.id.pitch_text), text(R.id.tempo_text), text(R.id.speed_text)))
        // The bpm column holds 0 after reset while the screen shows 120.
        waitFor("stored reset") { queryInt("SELECT bpm FROM tbl_variavel") == 0 }
    }

    @Test
    fun aMaxBelowTheMinPullsTheMinDown() {
        val min = activity.findViewById<Spinner>(R.id.spinner_min_note)
        val max = activity.findViewById<Spinner>(R.id.spinner_max_note)
        // the first start's singer type stored 7..23
        waitFor("stored range shown") { min.selectedItemPosition == 7 && max.selectedItemPosition == 23 }
        // 4 is below the stored minimum of 7, so the minimum is pulled down to 4 and both are
        // stored.
        max.setSelection(4)
        waitFor("min follows") { min.selectedItemPosition == 4 }
        waitFor("both stored") { queryInt("SELECT min_tom FROM tbl_variavel") == 4 && queryInt("SELECT max_tom FROM tbl_variavel") == 4 }
        // Raising the maximum again leaves the minimum where it was pulled.
        max.setSelection(30)
        waitFor("max alone stored") { queryInt("SELECT max_tom FROM tbl_variavel") == 30 }
        assertEquals(4, min.selectedItemPosition)
        assertEquals(4, queryInt("SELECT min_tom FROM tbl_variavel"))
    }

    @Test
    fun volumeBarSetsTheMusicVolumeOnRelease() {
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val bar = activity.findViewById<SeekBar>(R.id.seek_bar_volume)
        // Setting progress alone does not change the volume; only the release below applies it.
        bar.progress = 100
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) < audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
        touch(bar, MotionEvent.ACTION_UP)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        // a drag held past the bar's next refresh is not undone by it
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        advance(1000)
        // The bar refreshes from the stream volume: 7 of 15 steps gives 7*100/15 = 46 in integer
        // division.
        assertEquals(46, bar.progress)
        // Touch events at the bar's vertical middle, with x as a fraction of its width.
        fun drag(action: Int, x: Float) = bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.height / 2f, 0))
        drag(MotionEvent.ACTION_DOWN, bar.width * 0.2f)
        drag(MotionEvent.ACTION_MOVE, bar.width * 0.8f)
        val dragged = bar.progress
        assertTrue("dragged to $dragged", dragged > 60)
        advance(1500)
        // While the finger is down, the refresh leaves the dragged progress alone.
        assertEquals(dragged, bar.progress)
        drag(MotionEvent.ACTION_UP, bar.width * 0.8f)
        // On release the volume is at least progress times 15/100, for example progress 80 gives
        // at least 12.
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) >= dragged * 15 / 100)

        // a device with 30 steps: half of them fill half the bar
        shadowOf(audio).setStreamMaxVolume(30)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0)
        advance(1000)
        // With 30 steps, volume 15 gives 15*100/30 = 50.
        assertEquals(50, bar.progress)
    }

    @Test
    fun privacyAndVocalRangeButtons() {
        activity.findViewById<View>(R.id.button_privacy_policy).performClick()
        waitFor { true }
        // The policy dialog's text mentions the microphone.
        assertTrue(latestDialog()!!.findViewById<TextView>(R.id.politica_de_privacidade).text.contains("microphone"))
        latestDialog()!!.dismiss()
        activity.findViewById<View>(R.id.button_vocal_range).performClick()
        waitFor("vocal range") { currentFragment(activity) is VocalRangeFragment }
    }
}
