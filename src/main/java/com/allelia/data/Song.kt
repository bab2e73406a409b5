/*
 * Holds one song both as a Room row in tbl_songs_novas and as a Moshi JSON object, with separate
 * column and JSON names for most fields. The note, lyric and duration strings hold brace-nested
 * groups. parseNoteGroups and parseLyricGroups turn these into lists of lists, one inner list per
 * inner group. getDurationTicks reuses the number parser to turn small length codes into ticks.
 * getResolutionHex and getTimeSignatureHex build hex strings from the fixed resolution and the
 * time-signature fields.
 */
package com.allelia.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey
import com.squareup.moshi.Json
import kotlin.math.log10
import kotlin.math.pow

@Entity(tableName = "tbl_songs_novas", indices = [Index(value = ["name"], unique = true)])
data class Song @Ignore constructor(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "_id") val localId: Int = 0,
    @Ignore @Json(name = "id_song") val serverId: Int = 0,

    @ColumnInfo(name = "name", defaultValue = "''") @Json(name = "nome") var songName: String = "",
    @ColumnInfo(name = "lyric", defaultValue = "''") @Json(name = "letra") var songLyric: String = "",
    @ColumnInfo(name = "notes", defaultValue = "''") @Json(name = "notas") var songNotes: String = "",
    @ColumnInfo(name = "durations", defaultValue = "''") @Json(name = "intervalos") var songDurations: String = "",
    @ColumnInfo(name = "author") @Json(name = "author_name") val songAuthorName: String? = "",


    @ColumnInfo(name = "exercise_part", defaultValue = "0") @Json(ignore = true) val onlyExercise: Int = 0,

    /*
    Song Cycle Config:
     */
    @ColumnInfo(name = "standard_bpm", defaultValue = "0") @Json(ignore = true) var bpm: Int = 120,
    @ColumnInfo(name = "number_repetition", defaultValue = "0") @Json(ignore = true) val numberRepetition: Int = 0,
    @ColumnInfo(name = "tone_variation_per_repetition", defaultValue = "0") @Json(ignore = true) val toneVariationPerRepetition: Int = 0,
    @ColumnInfo(name = "time_beats", defaultValue = "0") @Json(ignore = true) val timeBeats: Int = 4,
    @ColumnInfo(name = "time_beats_type", defaultValue = "0") @Json(ignore = true) val timeBeatsType: Int = 4,
    @ColumnInfo(name = "time") @Json(ignore = true) val time: Long? = null,


    @Ignore @Json(name = "author_note") val songAuthorComment: String? = "",
    @Ignore @Json(name = "acum_rating") val songRating: Double? = 0.0,
    @ColumnInfo(name = "pontuacao") var songScore: Int? = 0,

    @Ignore @Json(ignore = true) var musica_atual: Int = 0,
    @Ignore @Json(ignore = true) var isSirene: Boolean = false
) {

    // Room's constructor. Fields that are not stored get fixed values: serverId 0, an empty author
    // comment, rating 0.0, musica_atual 0 and isSirene false.
    constructor(
        localId: Int,
        songName: String,
        songLyric: String,
        songNotes: String,
        songDurations: String,
        songAuthorName: String?,
        onlyExercise: Int,
        bpm: Int,
        numberRepetition: Int,
        toneVariationPerRepetition: Int,
        timeBeats: Int,
        timeBeatsType: Int,
        time: Long?,
        songScore: Int?
    ) : this(
        localId,
        0,
        songName,
        songLyric,
        songNotes,
        songDurations,
        songAuthorName,
        onlyExercise,
        bpm,
        numberRepetition,
        toneVariationPerRepetition,
        timeBeats,
        timeBeatsType,
        time,
        "",
        0.0,
        songScore,
        0,
        false
    )

    // Parses text such as {{1,2}{3,4}} into [[1,2],[3,4]]. Depth 1 is the outer list and depth 2
    // is an inner group. Each number token is converted with toInt when a comma or an inner
    // closing brace ends it.
    fun parseNoteGroups(string: String): ArrayList<ArrayList<Int>> {
        var groupDepth = 0
        // Works as a flag: it is non-zero once the current group has been opened, so the next
        // depth-2 brace knows to store that group first.
        var noteIndexInGroup = 0
        var token = ""
        var notes = ArrayList<Int>()
        var noteGroups = ArrayList<ArrayList<Int>>()
        for (i in string.indices) {
            when (string[i]) {
                '{' -> {
                    groupDepth++
                    if (groupDepth == 2) {
                        // The first inner group has nothing to store yet. Each later one pushes
                        // the finished group and starts a new list.
                        if (noteIndexInGroup != 0) {
                            noteGroups.add(notes)
                            notes = ArrayList()
                            noteIndexInGroup = 0
                        }
                        noteIndexInGroup++
                    }
                }
                '}' -> {
                    groupDepth--
                    if (groupDepth == 0) {
                        noteGroups.add(notes)
                        // Text after the outer closing brace is ignored. If that brace never
                        // appears, the last group is never added and empty input gives an empty
                        // list.
                        break
                    } else {
                        notes.add(token.toInt())
                        token = ""
                    }
                }
                ',' -> {
                    // Every comma, at any depth, converts the pending token, so that token has to
                    // hold an integer or toInt throws NumberFormatException.
                    noteIndexInGroup++
                    notes.add(token.toInt())
                    token = ""
                }
                else -> {
                    // Any other character, spaces included, is appended to the current token.
                    token += string[i]
                }
            }
        }

        return noteGroups
    }

    // Follows the same walk as parseNoteGroups, but tokens stay strings. An empty inner group, as
    // in {{}}, therefore yields [[""]].
    fun parseLyricGroups(string: String): ArrayList<ArrayList<String>> {
        var groupDepth = 0
        var noteIndexInGroup = 0
        var token = ""
        var notes = ArrayList<String>()
        var noteGroups = ArrayList<ArrayList<String>>()
        for (i in string.indices) {
            when (string[i]) {
                '{' -> {
                    groupDepth++
                    if (groupDepth == 2) {
                        if (noteIndexInGroup != 0) {
                            noteGroups.add(notes)
                            notes = ArrayList()
                            noteIndexInGroup = 0
                        }
                        noteIndexInGroup++
                    }
                }
                '}' -> {
                    groupDepth--
                    if (groupDepth == 0) {
                        noteGroups.add(notes)
                        break
                    } else {
                        notes.add(token)
                        token = ""
                    }
                }
                ',' -> {
                    // Only commas between inner-group items split entries; others are dropped
                    if (groupDepth == 2) {
                        noteIndexInGroup++
                        notes.add(token)
                        token = ""
                    }
                }
                else -> {
                    token += string[i]
                }
            }
        }

        return noteGroups
    }

    fun getLyricGroups(): ArrayList<ArrayList<String>> {
        return parseLyricGroups(songLyric)
    }

    fun getNoteGroups(): ArrayList<ArrayList<Int>> {
        return parseNoteGroups(songNotes)
    }

    fun getResolutionHex(): String {
        val minimumResolution = 480
        // Always returns "1e0", the hex form of 480, with no zero padding.
        return Integer.toHexString(minimumResolution)
    }

    fun getDurationTicks(): ArrayList<ArrayList<Int>> {
        val durationGroups: ArrayList<ArrayList<Int>> = parseNoteGroups(songDurations)
        durationGroups.forEachIndexed { k, group ->
            group.forEachIndexed { i, duration ->
                // Values up to 6 are note-length codes, converted to ticks
                if (duration <= 6) {
                    // Divides 1920 ticks by a power of two: code 1 gives 1920, 3 gives 480 and 6
                    // gives 60. Values above 6 are kept as they are. Replacing elements in place
                    // leaves the list sizes unchanged during iteration.
                    durationGroups[k][i] = (480 * 4 / (2.0.pow(duration - 1))).toInt()
                }
            }
        }
        return durationGroups
    }

    fun getTimeSignatureHex(): String {

        var signatureBeatsHex = Integer.toHexString(timeBeats)
        // Pads to two hex digits. Counts of 256 or more produce three digits.
        if (signatureBeatsHex.length == 1) signatureBeatsHex = "0$signatureBeatsHex"


        // Takes the base-2 logarithm of the denominator, the MIDI time-signature form in which 8
        // is stored as 3. Non-powers of two are truncated, so 6 becomes 2.
        val signatureType: Double =
            (log10(timeBeatsType.toDouble()) / log10(2.0))
        var signatureTypeHex = Integer.toHexString(signatureType.toInt())
        if (signatureTypeHex.length == 1) signatureTypeHex = "0$signatureTypeHex"

        // For example, 3/8 gives "03" and "03", returning "0303", and 4/4 returns "0402".
        return "$signatureBeatsHex$signatureTypeHex"
    }
}
