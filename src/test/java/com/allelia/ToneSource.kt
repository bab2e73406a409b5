package com.allelia

import org.robolectric.shadows.ShadowAudioRecord
import kotlin.math.PI
import kotlin.math.sin

/**
 * The microphone of a run: sings each frequency for [framesEach] frames of 1024 samples at
 * 8820 Hz, paced like a real microphone, then stays silent.
 */
class ToneSource(private val frequencies: List<Double>, private val framesEach: Int = 6) :
    ShadowAudioRecord.AudioRecordSource {
    private var sample = 0L

    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        Thread.sleep(20)
        for (i in 0 until sizeInShorts) {
            val frequency = frequencies.getOrNull((sample / (1024 * framesEach)).toInt())
            audioData[offsetInShorts + i] =
                if (frequency == null) 0 else (16000 * sin(2 * PI * frequency * sample / 8820.0)).toInt().toShort()
            sample++
        }
        return sizeInShorts
    }

    companion object {
        /** Frequency of a note of the app's scale (0 = F2). */
        fun note(index: Int) = 87.3071 * Math.pow(2.0, index / 12.0)

        fun install(source: ToneSource) = ShadowAudioRecord.setSourceProvider { source }
    }
}
