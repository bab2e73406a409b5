/*
 * Pitch detection, tested without Robolectric. A synthetic sine is fed straight into
 * FftProcessingThread and its tempo field is read back as a note index. PitchTable.findNoteIndex
 * is checked on exact, nearby and out-of-range frequencies. On this index scale, 0 is F2, 7 is C3,
 * 19 is C4, 28 is A4 and 36 is F5.
 */
package com.allelia

import app.singing.PitchTable
import com.allelia.learnsing.FftProcessingThread
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.PI
import kotlin.math.sin

class PitchDetectorTest {
    private fun detect(frequency: Double): Int {
        // The lock and its two conditions are only constructor arguments: processSamples runs
        // directly on the test thread.
        val lock = ReentrantLock()
        val detector = FftProcessingThread(lock, lock.newCondition(), lock.newCondition(), 1024, 8820)
        // 1024 samples at 8820 Hz is about 116 ms of a sine with amplitude 0.5.
        detector.processSamples(DoubleArray(1024) { 0.5 * sin(2 * PI * frequency * it / 8820.0) })
        return detector.tempo
    }

    @Test
    fun knownFrequenciesGiveTheirNotes() {
        assertEquals(7, detect(130.81))   // C3
        assertEquals(19, detect(261.63))  // C4
        assertEquals(28, detect(440.0))   // A4
        assertEquals(36, detect(698.46))  // F5
    }

    @Test
    fun tableHitsAndNeighboursShareTheScale() {
        assertEquals(0, PitchTable.findNoteIndex(87.3071))   // F2 exactly on the table
        assertEquals(28, PitchTable.findNoteIndex(440.0))    // A4 exactly on the table
        // 445 Hz lies nearer A4 (440) than the next semitone, while 460 lies nearer the next
        // semitone up, index 29.
        assertEquals(28, PitchTable.findNoteIndex(445.0))
        assertEquals(29, PitchTable.findNoteIndex(460.0))
        // Frequencies below or above the table give -1.
        assertEquals(-1, PitchTable.findNoteIndex(20.0))
        assertEquals(-1, PitchTable.findNoteIndex(3000.0))
    }
}
