package com.allelia

import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.allelia.data.database.AppDatabase
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** What every test of the running program shares: the launch, waiting, and a fresh database. */
abstract class AppTestSupport {
    val app: LearnToSingApplication get() = ApplicationProvider.getApplicationContext()

    /** Starts MainActivity the way the launcher does. */
    fun launchMain(): ActivityController<MainActivity> =
        Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        ).setup()

    /** Runs the main looper until [condition] holds (Room and the screens work on other threads). */
    fun waitFor(what: String = "condition", seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    fun sql(statement: String, vararg args: Any?) =
        app.database.openHelper.writableDatabase.execSQL(statement, args)

    fun queryInt(query: String): Int? =
        app.database.openHelper.readableDatabase.query(query).use {
            it.moveToFirst()
            if (it.isNull(0)) null else it.getInt(0)
        }

    fun queryString(query: String): String? =
        app.database.openHelper.readableDatabase.query(query).use { it.moveToFirst(); it.getString(0) }

    /** The database is a process-wide singleton; each test starts from the seeded asset again. */
    @After
    fun closeDatabase() {
        val field = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }
}
