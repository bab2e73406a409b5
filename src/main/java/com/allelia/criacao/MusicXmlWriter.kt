/*
 * Serialises a stored song as MusicXML text and writes it to a content URI. The note, tick and
 * lyric groups are flattened into parallel lists, and each note is emitted as one or more note
 * elements. A running count of ticks in the current bar decides when a measure closes and how much
 * of a note fits, and ties join the pieces. Pitch ids are turned back into step, alter and octave
 * using the same numbering that MusicXmlReader.stepToSemitone produces.
 */
package com.allelia.criacao

import android.content.Context
import android.net.Uri
import com.allelia.data.Song

/**
 * Writes a song as a one-part MusicXML score (score-partwise) that MusicXmlReader reads back to the
 * same notes, durations and lyrics: 480 divisions a quarter note, bars from the song's time
 * signature, a note that crosses a bar split and tied.
 */
object MusicXmlWriter {
    /**
     * The list is indexed by (note + 5) % 12. The reader gives C an offset of -5, so adding 5 puts
     * C at index 0, and black keys are written as sharps.
     */
    private val steps = listOf("C" to 0, "C" to 1, "D" to 0, "D" to 1, "E" to 0, "F" to 0, "F" to 1, "G" to 0, "G" to 1, "A" to 0, "A" to 1, "B" to 0)

    fun write(song: Song, context: Context, uri: Uri) {
        val notes = song.getNoteGroups().flatten()
        val ticks = song.getDurationTicks().flatten()
        val lyrics = song.getLyricGroups().flatten()
        // songs stored without a time signature (0/0) are in 4/4
        val beats = song.timeBeats.takeIf { it > 0 } ?: 4
        val beatType = song.timeBeatsType.takeIf { it > 0 } ?: 4
        // This is the bar length in ticks, with 480 per quarter note: 4/4 gives 1920, and both 3/4
        // and 6/8 give 1440.
        val bar = 4 * 480 * beats / beatType
        val xml = StringBuilder("""<?xml version="1.0" encoding="UTF-8"?>
<score-partwise version="3.1">
<work><work-title>${escape(song.songName)}</work-title></work>
""")
        if (!song.songAuthorName.isNullOrEmpty()) {
            xml.append("<identification><creator type=\"composer\">${escape(song.songAuthorName)}</creator></identification>\n")
        }
        xml.append("<part-list><score-part id=\"P1\"><part-name>${escape(song.songName)}</part-name></score-part></part-list>\n<part id=\"P1\">\n")
        var measure = 1
        var filled = 0
        xml.append("<measure number=\"1\"><attributes><divisions>480</divisions><key><fifths>0</fifths></key>")
        xml.append("<time><beats>$beats</beats><beat-type>$beatType</beat-type></time><clef><sign>G</sign><line>2</line></clef></attributes>\n")
        notes.forEachIndexed { i, note ->
            var left = ticks.getOrElse(i) { 480 }
            var first = true
            while (left > 0) {
                // A measure opens only when more ticks are still to be written, so the score never
                // ends with an empty measure.
                if (filled == bar) {
                    xml.append("</measure>\n<measure number=\"${++measure}\">\n")
                    filled = 0
                }
                // For example, in 4/4 (bar 1920) with 1440 already filled, a 960-tick note writes
                // 480 ticks here, tied, and the other 480 in the next measure.
                val part = minOf(left, bar - filled)
                left -= part
                filled += part
                xml.append("<note>")
                if (note < 0) {
                    xml.append("<rest/>")
                } else {
                    // This is the inverse of the reader's numbering: note 29 gives index 34 % 12 =
                    // 10, which is A with alter 1, and octave 34 / 12 + 2 = 4.
                    val (step, alter) = steps[(note + 5) % 12]
                    xml.append("<pitch><step>$step</step>${if (alter != 0) "<alter>$alter</alter>" else ""}<octave>${(note + 5) / 12 + 2}</octave></pitch>")
                }
                xml.append("<duration>$part</duration>")
                // Only pitched pieces get ties. Any piece after the first stops a tie, and a piece
                // with ticks still left starts one, so a middle piece carries both.
                if (note >= 0 && !first) xml.append("<tie type=\"stop\"/>")
                if (note >= 0 && left > 0) xml.append("<tie type=\"start\"/>")
                val lyric = lyrics.getOrElse(i) { "" }.trim()
                // The lyric goes only on the last piece, because the reader keeps the lyric of the
                // note that ends a tie chain.
                if (left == 0 && lyric.isNotEmpty()) xml.append("<lyric><text>${escape(lyric)}</text></lyric>")
                xml.append("</note>\n")
                first = false
            }
        }
        xml.append("</measure>\n</part>\n</score-partwise>\n")
        // Nothing is written if the resolver returns no stream. The text is encoded as UTF-8,
        // which matches the encoding declared in the header.
        context.contentResolver.openOutputStream(uri)?.use { it.write(xml.toString().toByteArray()) }
    }

    /**
     * The ampersand is replaced first, so the & inside the later entities is not escaped again; a
     * null text becomes empty.
     */
    private fun escape(text: String?) = text.orEmpty().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
