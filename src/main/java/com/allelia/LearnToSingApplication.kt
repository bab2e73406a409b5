package com.allelia

import android.app.Application
import com.allelia.data.database.AppDatabase

/**
 * Custom Application class that provides app-wide singletons.
 *
 * The database is initialized lazily when [database] is first accessed.
 */
class LearnToSingApplication : Application() {

    /**
     * The Room database singleton, created on first access.
     */
    val database: AppDatabase by lazy {
        // Passes the Application itself as context; lazy's default lock runs this once.
        AppDatabase.getDatabase(this)
    }
}
