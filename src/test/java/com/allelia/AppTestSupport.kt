package com.allelia

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import com.allelia.learnsing.R
import org.robolectric.shadows.ShadowAlertDialog
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.allelia.data.database.AppDatabase
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** What every test of the running program shares: the launch, waiting, and a fresh database. */
abstract class AppTestSupport {
    val app: LearnToSingApplication get() = ApplicationProvider.getApplicationContext()

    /** Starts MainActivity the way the launcher does. */
    fun launchMain(): ActivityController<MainActivity> =
        Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        ).setup()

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

    fun sql(statement: String, vararg args: Any?) =
        app.database.openHelper.writableDatabase.execSQL(statement, args)

    fun queryInt(query: String): Int? =
        app.database.openHelper.readableDatabase.query(query).use {
            it.moveToFirst()
            if (it.isNull(0)) null else it.getInt(0)
        }

    fun queryString(query: String): String? =
        app.database.openHelper.readableDatabase.query(query).use { if (it.moveToFirst()) it.getString(0) else null }

    /** The database is a process-wide singleton; each test starts from the seeded asset again. */
    @After
    fun closeDatabase() {
        val field = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }
}
