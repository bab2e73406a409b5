/*
 * Room queries over the song table and the settings table; the Flow methods emit again whenever
 * Room sees their table change, and the suspend ones run once per call. The updates on
 * tbl_variavel have no WHERE clause, so they write every row, while its reads take the first row
 * with LIMIT 1.
 */
package dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.allelia.data.GeneralData
import com.allelia.data.Song
import kotlinx.coroutines.flow.Flow

/** The one DAO of AppDatabase, over tbl_songs_novas (Song) and tbl_variavel (GeneralData). */
@Dao
interface AppComponent {
    @Query("SELECT * FROM tbl_songs_novas ORDER BY _id")
    fun getAllSongs(): Flow<List<Song>>

    /** The sustain record: its score is the best number of seconds held. */
    @Query("SELECT * FROM tbl_songs_novas WHERE exercise_part = 4 LIMIT 1")
    fun getSustainRecord(): Flow<Song?>

    /**
     * Only raises the record: a stored 8 with seconds 6 changes nothing, while seconds 10 writes
     * 10 and the time; a NULL score is always replaced.
     */
    @Query("UPDATE tbl_songs_novas SET pontuacao = :seconds, time = :time WHERE exercise_part = 4 AND (pontuacao IS NULL OR pontuacao < :seconds)")
    suspend fun recordSustain(seconds: Int, time: Long)

    /**
     * A NULL score counts as 0 and the larger value stays, so a stored 7 with score 5 keeps 7, yet
     * time is written on every row with that name.
     */
    @Query("UPDATE tbl_songs_novas SET pontuacao = MAX(COALESCE(pontuacao, 0), :score), time = :time WHERE name = :name")
    suspend fun recordScore(name: String, score: Int, time: Long)

    @Query("SELECT * FROM tbl_variavel LIMIT 1")
    suspend fun getGeneralData(): GeneralData?

    @Query("UPDATE tbl_variavel SET tom = :tom, bpm = :bpm, metronome = :metronome")
    suspend fun setAdjustments(tom: Int, bpm: Int, metronome: Float)

    @Query("SELECT * FROM tbl_songs_novas WHERE exercise_part = 0 ORDER BY name")
    fun getCreatedSongs(): Flow<List<Song>>

    @Query("SELECT * FROM tbl_songs_novas WHERE name = :name LIMIT 1")
    suspend fun findSongByName(name: String): Song?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertSong(song: Song)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun replaceSong(song: Song)

    @Query("DELETE FROM tbl_songs_novas WHERE name = :name")
    suspend fun deleteSong(name: String)

    @Query("SELECT propaganda FROM tbl_variavel LIMIT 1")
    fun isAdsRemoved(): Flow<Boolean>

    @Query("UPDATE tbl_variavel SET propaganda = :removed")
    suspend fun setAdsRemoved(removed: Boolean)

    @Query("UPDATE tbl_variavel SET user_type = :type")
    suspend fun setUserType(type: String)

    /**
     * A null argument keeps the stored bound, so setVocalRange(null, 64) changes only max_tom.
     */
    @Query("UPDATE tbl_variavel SET min_tom = COALESCE(:min, min_tom), max_tom = COALESCE(:max, max_tom)")
    suspend fun setVocalRange(min: Int?, max: Int?)
}
