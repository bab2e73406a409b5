package com.allelia

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import com.allelia.learnsing.R
import org.robolectric.shadows.ShadowAlertDialog
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.allelia.data.database.AppDatabase
import com.allelia.learnsing.ExerciseFragment
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** What every test of the running program shares: the launch, waiting, and a fresh database. */
abstract class AppTestSupport {
    val app: LearnToSingApplication get() = ApplicationProvider.getApplicationContext()

    private var launched: ActivityController<MainActivity>? = null

    /** Starts MainActivity the way the launcher does. */
    fun launchMain(): ActivityController<MainActivity> =
        Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        ).setup().also { launched = it }

    /**
     * Runs the main looper, its clock keeping pace with real time, until [condition] holds (Room
     * and the microphone work on other threads).
     */
    fun waitFor(what: String = "condition", seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** Advances the main looper's clock by [millis] (hold-to-repeat buttons, timers). */
    fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** The screen the navigation graph shows now. */
    fun currentFragment(activity: MainActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.overviewFragment)!!.childFragmentManager.primaryNavigationFragment!!

    /** Launches MainActivity and dismisses the first-start dialogs (privacy policy, then singer type). */
    fun launchPastFirstStart(): MainActivity {
        val activity = launchMain().get()
        dismissFirstStartDialogs()
        return activity
    }

    fun dismissFirstStartDialogs(singerButton: Int = DialogInterface.BUTTON_POSITIVE) {
        waitFor("privacy dialog") { latestDialog()?.isShowing == true }
        val privacy = latestDialog()!!
        privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("singer type dialog") { latestDialog() !== privacy && latestDialog()?.isShowing == true }
        // a user reads the dialogs for longer than the stored settings take to load, which the choice then replaces
        launched?.get()?.let { activity -> waitFor("settings loaded") { activity.viewModels().minNotePosition().isInitialized } }
        latestDialog()!!.getButton(singerButton).performClick()
        waitFor { true }
    }

    fun latestDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    /** A touch that starts or ends holding a button. */
    fun touch(view: View, action: Int) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
    }

    /** Holds a hold-to-repeat button for [steps] steps of 200 ms and releases it. */
    fun hold(button: View, steps: Int) {
        touch(button, MotionEvent.ACTION_DOWN)
        advance(200L * (steps - 1) + 10)
        touch(button, MotionEvent.ACTION_UP)
        waitFor { true }
    }

    fun endDialog(): AlertDialog? =
        latestDialog()?.takeIf { it.isShowing && it.findViewById<View>(R.id.spinner) != null }

    /** Gives the exercise's surface to the renderer, as the window would. */
    fun createSurface(activity: MainActivity, previous: Any? = null): BitmapSurfaceHolder {
        waitFor("exercise") { currentFragment(activity).let { it is ExerciseFragment && it !== previous && it.view != null } }
        val holder = BitmapSurfaceHolder()
        val surfaceView = activity.findViewById<SurfaceView>(R.id.framexe)
        ReflectionHelpers.setField(shadowOf(surfaceView), "fakeSurfaceHolder", holder)
        (currentFragment(activity) as ExerciseFragment).surfaceCreated(holder)
        return holder
    }

    /** Starts the exercise shown with the piano, sung where [sings] says, and waits for its end dialog. */
    fun runWithPiano(activity: MainActivity, sings: (Int) -> Boolean): BitmapSurfaceHolder {
        ShadowAudioRecord.setSourceProvider { FollowingSinger(sings) { activity.viewModels().renderConfig.transposition } }
        val holder = createSurface(activity)
        waitFor("start dialog with the noise label") {
            latestDialog()?.findViewById<TextView>(R.id.append_texto_mais_db_ambiente)?.text?.isNotBlank() == true
        }
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("end dialog", seconds = 60) { endDialog() != null }
        return holder
    }

    val starImages = listOf(R.drawable.star0, R.drawable.star1, R.drawable.star2, R.drawable.star3, R.drawable.star4, R.drawable.star5)

    fun sql(statement: String, vararg args: Any?) =
        app.database.openHelper.writableDatabase.execSQL(statement, args)

    fun queryInt(query: String): Int? =
        app.database.openHelper.readableDatabase.query(query).use {
            it.moveToFirst()
            if (it.isNull(0)) null else it.getInt(0)
        }

    fun queryString(query: String): String? =
        app.database.openHelper.readableDatabase.query(query).use { if (it.moveToFirst()) it.getString(0) else null }

    /** The database is a process-wide singleton; each test starts from the seeded asset again, with a quiet microphone. */
    @After
    fun closeDatabase() {
        ShadowAudioRecord.clearSource()
        val field = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }
}
