/*
 * Provides the app's Room database as one shared instance and, when it is first created, carries
 * data over from two older SQLite files. getDatabase first runs loadSettings and loadNovaSongs.
 * These read the old files into the companion fields (user type, propaganda flag, bpm, tom, scores
 * and songs) and then delete the files. The database is then built from a bundled asset. When that
 * asset is first opened, its callback runs Migration1To2, which writes the saved settings, copies
 * the songs and attaches the old exercise scores to fixed song ids.
 */
package com.allelia.data.database

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.allelia.data.GeneralData
import com.allelia.data.Song
import dao.AppComponent

@Database(entities = [Song::class, GeneralData::class], version = 3, exportSchema = true)
abstract class AppDatabase : RoomDatabase() {

    /**
     * Room supplies the implementation of this abstract accessor when the database is built.
     */
    abstract fun getSongDao(): AppComponent

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * Each keeps its default (null or 0) unless loadSettings reads a value for it; propaganda
         * only ever becomes 1.
         */
        private var userType: String? = null
        private var propaganda = 0
        private var bpm = 0
        private var tom = 0
        private const val databaseName = "SingDatabase.db"
        private const val databaseVersion = 3
        private const val novaDatabaseName = "Song_novaListDatabase.db"
        private const val novaDatabaseVersion = 1
        /**
         * Filled by loadNovaSongs and only appended to; Migration1To2 inserts every entry into the
         * new database.
         */
        private val songs = ArrayList<Song>()
        /**
         * One row of the old tbl_pontuacao. Equality and hashing use all three fields.
         */
        class SongScore(val exerciseId: Int, val points: Int, val time: Long) {
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is SongScore) return false

                if (exerciseId != other.exerciseId) return false
                if (points != other.points) return false
                if (time != other.time) return false

                return true
            }

            override fun hashCode(): Int {
                var result = exerciseId
                result = 31 * result + points
                result = 31 * result + time.hashCode()
                return result
            }

            override fun toString(): String {
                return "scoreSongs(idexercicio=$exerciseId, pontuacao=$points, time=$time)"
            }
        }
        /**
         * Filled by loadSettings in cursor order; the migration sorts it in place before using it.
         */
        private val scores = ArrayList<SongScore>()
        /**
         * Opens the old files through the plain SQLite API. onCreate and onUpgrade do nothing, so
         * a missing file is created empty and the loaders' first query on it throws
         * SQLiteException, which they catch.
         */
        private class DatabaseOpenHelper(
            context: Context,
            factory: SQLiteDatabase.CursorFactory?,
            nameDB: String,
            version: Int
        ) : SQLiteOpenHelper(
                context,
                nameDB,
                factory,
                version) {

            override fun onCreate(db: SQLiteDatabase) {
                return
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
                return
            }
        }
        private class Migration1To2 : Migration(1,2) {
            /**
             * Compares by exercise id only; sortWith is stable, so scores with the same id keep
             * their read order.
             */
            private class ScoreComparator:Comparator<SongScore> {
                override fun compare(first: SongScore, second: SongScore): Int {
                    return first.exerciseId.compareTo(second.exerciseId)
                }
            }

            /**
             * Works in three stages: settings into tbl_variavel, the old songs appended to
             * tbl_songs_novas, then the sorted scores applied to fixed song ids.
             */
            override fun migrate(database: SupportSQLiteDatabase) {
                val oldExerciseSongIds = listOf(12,26,16,44,4,5,6,7,9,10,11,18,19,20,21,22,23,24,25,29,30,31,32,33,34,35,36,37,38,40,41,42,43,2,8,13,39,15,28,46,1,3,17,14,27,45,47) // Song ids that receive the old scores
                val didExist = MutableList(47) { false } // Marks which of these ids receive a score
                if(userType?.contains("(C4-F5)") == true) { // Set the same settings the user was using
                    // The UPDATE has no WHERE clause, so every row of tbl_variavel gets these
                    // values. The C4-F5 check comes first, so a type containing both markers takes
                    // this branch.
                    database.execSQL(
                        "UPDATE tbl_variavel " +
                                "SET propaganda=$propaganda, bpm=$bpm, tom=$tom, min_tom=19, " +
                                "max_tom=36, user_type=\"(C4-F5)\""
                    )
                }
                else if(userType?.contains("(C3-E4)") == true)
                    // This branch and the fallback both use the range 7 to 23. Only the fallback
                    // leaves user_type untouched, for example when userType is null because no
                    // tbl_usuario row was read.
                    database.execSQL(
                        "UPDATE tbl_variavel " +
                                "SET propaganda=$propaganda, bpm=$bpm, tom=$tom, min_tom=7," +
                                "max_tom=23, user_type=\"(C3-E4)\""
                    )
                else
                    database.execSQL(
                        "UPDATE tbl_variavel " +
                                "SET propaganda=$propaganda, bpm=$bpm, tom=$tom, min_tom=7," +
                                "max_tom=23"
                    )
                for(song in songs) {
                    // Clamps to 0..100 and keeps null: 130 becomes 100, -5 becomes 0, 57 stays 57,
                    // and a null score is bound as SQL NULL.
                    var score = song.songScore
                    if(score != null && score > 100)
                        score = 100
                    else if (score != null && score < 0)
                        score = 0
                    if(song.songAuthorName != null) // Copy the old songs into tbl_songs_novas
                        // Values are bound through placeholders and standard_bpm is fixed at 120.
                        // The null-author branch writes NULL as a literal and binds one fewer
                        // value.
                        database.execSQL("INSERT INTO tbl_songs_novas(name, lyric, notes, durations, author, pontuacao, standard_bpm) " +
                                "values(?,?,?,?,?," +
                                "?, 120)",
                            arrayOf(song.songName, song.songLyric, song.songNotes, song.songDurations, song.songAuthorName, score))
                    else
                        database.execSQL("INSERT INTO tbl_songs_novas(name, lyric, notes, durations, author, pontuacao, standard_bpm) " +
                                "values(?,?,?,?,null," +
                                "?, 120)",
                            arrayOf(song.songName, song.songLyric, song.songNotes, song.songDurations, score))
                }
                // Position j of oldExerciseSongIds is old exercise j + 1. Ids outside 1..47 (the
                // sustain record) have no song here, and they sort after the exercises.
                for(score in scores) // Mark the position of each exercise that has a score
                    if(score.exerciseId in 1..47) didExist[score.exerciseId - 1] = true
                if(scores.size > 1) // Order the scores by exercise id
                    scores.sortWith(ScoreComparator())
                var k = 0
                // The k-th marked position in list order takes the k-th sorted score. With scores
                // for exercises 1, 2 and 3, song ids 12, 26 and 16 get them.
                for((j,songId) in oldExerciseSongIds.withIndex()) { // Copy the old scores to the marked songs
                    if(!didExist[j]) continue
                    else {
                        // Each marked position comes from one score, so there are never more marks
                        // than scores and scores[k] stays in range.
                        val oldScore = scores[k]
                        k++
                        if(songId != 0)
                            // A failed update is swallowed, so the remaining songs still get their
                            // scores.
                            try {
                                database.execSQL("UPDATE tbl_songs_novas SET pontuacao = ${oldScore.points}, time =${oldScore.time} WHERE _id=$songId")
                            } catch (_: SQLException) {
                            }
                    }
                }
            }
        }
        /**
         * One instance shared by the asset callback and Room's migration list.
         */
        private val migration1To2= Migration1To2()


        /**
         * Reads the old settings file into the companion fields, table by table. A SQLiteException
         * stops reading at that table and keeps the values already read. The finally block closes
         * and deletes the file whether or not reading succeeded, so its data is read at most once.
         */
        private fun loadSettings(context: Context){
            var dbSource : SQLiteDatabase? = null
            try {
                val dbHelper = DatabaseOpenHelper(
                    context,
                    null,
                    databaseName,
                    databaseVersion
                )
                dbSource = dbHelper.readableDatabase
                var cursor = dbSource.query("tbl_usuario", arrayOf("tipo"), null, null, null, null, null)
                if (cursor.count > 0) {
                    cursor.moveToFirst()
                    // Only the first row is used.
                    userType = cursor.getString(0)
                }
                cursor.close()
                cursor = dbSource.query("tbl_vale", arrayOf("item"), null, null, null, null, null)
                // Only the row count matters: any row sets propaganda to 1.
                if (cursor.count > 0) propaganda = 1
                cursor.close()
                cursor = dbSource.query("tbl_variavel", arrayOf("bpm", "tom"), null, null, null, null, null)
                if(cursor.count > 0) {
                    cursor.moveToFirst()
                    // bpm and tom come from the first row; with no row they stay 0.
                    bpm = cursor.getInt(0)
                    tom = cursor.getInt(1)
                }
                cursor.close()
                // Every row becomes a SongScore appended to scores.
                cursor = dbSource.query("tbl_pontuacao", arrayOf("_idexercicio","pontos","time"), null, null, null, null, null)
                if(cursor.count > 0){
                    cursor.moveToFirst()
                    while(!cursor.isAfterLast) {
                        val score = SongScore(
                            cursor.getInt(0),
                            cursor.getInt(1),
                            cursor.getLong(2)
                        )
                        scores.add(score)
                        cursor.moveToNext()
                    }
                }
                cursor.close()
            }
            catch (_: SQLiteException){
            }
            finally {
                dbSource?.close()
                context.deleteDatabase(databaseName)
            }
        }

        /**
         * Reads every row of the old song file's tbl_songs_novas into songs, then deletes the file
         * in finally. A failure is handled the same way as in loadSettings.
         */
        private fun loadNovaSongs(context: Context){
            var dbSource : SQLiteDatabase? = null
            try {
                val dbHelper = DatabaseOpenHelper(
                    context,
                    null,
                    novaDatabaseName,
                    novaDatabaseVersion
                )
                dbSource = dbHelper.readableDatabase
                val cursor = dbSource.query(
                    "tbl_songs_novas",
                    arrayOf("_id", "song_nome", "song_text", "song_nota", "song_intervalo", "rating", "author", "pontuacao"),
                    null,
                    null,
                    null,
                    null,
                    null
                )
                if (cursor.count > 0){
                    cursor.moveToFirst()
                    while(!cursor.isAfterLast) {
                        val nome = cursor.getString(1)
                        val lyric = cursor.getString(2)
                        val nota = cursor.getString(3)
                        val intervalo =cursor.getString(4)
                        // A NULL rating or score stays null rather than being read as 0; the
                        // rating is widened to Double for Song.
                        val rating = if(!cursor.isNull(5)) cursor.getInt(5) else null
                        val author = cursor.getString(6)
                        val score = if(!cursor.isNull(7)) cursor.getInt(7) else null
                        val song = Song(
                            songName = nome,
                            songLyric = lyric,
                            songNotes = nota,
                            songDurations = intervalo,
                            songAuthorName = author,
                            songRating = rating?.toDouble(),
                            songScore = score
                        )
                        songs.add(song)
                        cursor.moveToNext()
                    }
                }
                cursor.close()
            }
            catch (_: SQLiteException){
            }
            finally {
                dbSource?.close()
                context.deleteDatabase(novaDatabaseName)
            }
        }

        /**
         * Returns the shared instance and builds it on the first call. The second check inside the
         * lock returns a database that another thread built while this one waited, so only one
         * thread runs the loaders and the build.
         */
        fun getDatabase(context: Context): AppDatabase {
            return instance ?: synchronized(this){
                instance?.let { return it }
                loadSettings(context)
                loadNovaSongs(context)
                // Both loaders run before the build so the companion fields are filled when
                // migration1To2 reads them. Each loader deletes its source file afterwards, so the
                // old data exists only in memory from then on. The asset is already at version 3,
                // so Room runs no migration on it: the old data is copied in when it is first
                // opened.
                return Room.databaseBuilder(
                    context,
                    AppDatabase::class.java,
                    "MainDatabase.db"
                )
                    .createFromAsset("migracao.db", object : PrepackagedDatabaseCallback() {
                        // Room calls this after copying the asset into a new database file. Later
                        // starts open the existing file and do not call it again.
                        override fun onOpenPrepackagedDatabase(db: SupportSQLiteDatabase) {
                            // Only an old install has data to copy.
                            if (userType != null || propaganda != 0 || bpm != 0 || tom != 0 || songs.isNotEmpty() || scores.isNotEmpty())
                                migration1To2.migrate(db)
                        }
                    })
                    .addMigrations(migration1To2)
                    .build().also { instance = it }
            }
        }
    }

}
