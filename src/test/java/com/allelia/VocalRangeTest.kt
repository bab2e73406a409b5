/*
 * Tests the vocal range screen with a ToneSource installed as the ShadowAudioRecord source in
 * place of the microphone. Each test reaches the screen through the first-start dialog's neutral
 * button. The tests check the shown range, the min_tom, max_tom and user_type stored in
 * tbl_variavel, the settings spinners, reset, the voice-type presets and the permission rationale.
 * Most tests install the source and grant the microphone before opening the screen.
 * grantingTheMicrophoneStartsListening grants it afterwards and delivers the permission result
 * itself.
 */
package com.allelia

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.allelia.learnsing.R
import com.allelia.learnsing.SettingsFragment
import com.allelia.learnsing.VocalRangeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import viewmodel.SongSelectionViewModel

@RunWith(RobolectricTestRunner::class)
class VocalRangeTest : AppTestSupport() {
    /**
     * Set by openVocalRange, which each test calls before it reads any view.
     */
    private lateinit var activity: MainActivity

    private fun rangeText() = activity.findViewById<TextView>(R.id.range_text).text.toString()

    /** From the main screen's singer-type dialog, "find". */
    private fun openVocalRange() {
        activity = launchMain().get()
        dismissFirstStartDialogs(DialogInterface.BUTTON_NEUTRAL)
        waitFor("vocal range") { currentFragment(activity) is VocalRangeFragment }
    }

    /**
     * Granted before the screen opens, the permission is already there when the screen checks for
     * it; granted later, the result must also be passed to the activity by hand.
     */
    private fun grantMicrophone() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

    /** C3 up to E4 and back down. */
    private val scale = ((7..23) + (23 downTo 7)).map { ToneSource.note(it) }

    @Test
    fun singingARunShowsAndSavesTheRange() {
        // Each note lasts 12 frames of 1024 samples, 12288 samples or about 1.39 s at 8820 Hz;
        // index 7 is F2 plus 7 semitones, about 130.8 Hz (C3), and index 23 is E4.
        ToneSource.install(ToneSource(scale, framesEach = 12))
        grantMicrophone()
        openVocalRange()
        waitFor("range", seconds = 40) { rangeText() == "C3 to E4" }

        activity.findViewById<View>(R.id.save_button).performClick()
        // The stored bounds are indices on the same scale as ToneSource.note, so C3 is 7 and E4 is
        // 23.
        waitFor("stored") { queryInt("SELECT min_tom FROM tbl_variavel") == 7 && queryInt("SELECT max_tom FROM tbl_variavel") == 23 }
        waitFor("main screen") { currentFragment(activity) !is VocalRangeFragment }
        activity.findViewById<View>(R.id.settings_button).performClick()
        waitFor("settings") { currentFragment(activity) is SettingsFragment }
        val min = activity.findViewById<Spinner>(R.id.spinner_min_note)
        val max = activity.findViewById<Spinner>(R.id.spinner_max_note)
        // The settings spinners turn the saved indices back into note names, so a wrong stored
        // index fails here.
        waitFor("spinners") { min.selectedItem == "C3" && max.selectedItem == "E4" }
    }

    @Test
    fun grantingTheMicrophoneStartsListening() {
        // One pitch only: 20 notes of index 19 at the default 6 frames each, 122880 samples or
        // about 13.9 s.
        ToneSource.install(ToneSource(List(20) { ToneSource.note(19) }))
        openVocalRange()
        grantMicrophone()
        // Sends the grant by hand with the view model's own request code and permissions, as the
        // system would answer the request.
        activity.onRequestPermissionsResult(SongSelectionViewModel.permissionRequestCode,
            SongSelectionViewModel.permissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // one note only: its deviation is 0, so the range shows once a second note is near
        waitFor("listening", seconds = 20) { SongSelectionViewModel.noteLiveData.value == 19 }
    }

    @Test
    fun resetForgetsTheRangeAndSilenceGivesNone() {
        ToneSource.install(ToneSource(scale, framesEach = 12))
        grantMicrophone()
        openVocalRange()
        waitFor("range", seconds = 40) { rangeText() == "C3 to E4" }
        // Reset clears the text at once, with no wait.
        activity.findViewById<View>(R.id.reset_button).performClick()
        assertEquals("_ to _", rangeText())
        // the run is over: only silence follows
        advance(1000)
        waitFor { true }
        assertEquals("_ to _", rangeText())
        activity.findViewById<View>(R.id.save_button).performClick()
        advance(500)
        // "find" stored no preset, and the range sung before the reset is not saved
        assertNull(queryInt("SELECT min_tom FROM tbl_variavel"))
        assertNull(queryInt("SELECT max_tom FROM tbl_variavel"))
    }

    @Test
    fun voiceTypeButtonsStoreTheirPresets() {
        openVocalRange()
        // The second voice type stores types[1] as user_type with the preset 19 to 36, which on
        // the ToneSource scale is C4 to F5.
        activity.findViewById<View>(R.id.second_voice_type_button).performClick()
        val types = app.resources.getStringArray(R.array.tipo_cantor)
        waitFor("stored") { queryString("SELECT user_type FROM tbl_variavel") == types[1] && queryInt("SELECT max_tom FROM tbl_variavel") == 36 }
        assertEquals(19, queryInt("SELECT min_tom FROM tbl_variavel"))
    }

    @Test
    fun deniedMicrophoneShowsTheRationale() {
        // The app's rationale check now answers true without the permission being granted, so
        // opening the screen shows the Sem_audio dialog.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        openVocalRange()
        waitFor("rationale") { latestDialog()?.isShowing == true }
        assertEquals(app.getString(R.string.Sem_audio),
            latestDialog()!!.findViewById<TextView>(android.R.id.message).text.toString())
    }
}
