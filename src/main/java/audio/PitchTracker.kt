/*
 * Two loops share one note value through SongSelectionViewModel. capturePitch reads microphone
 * frames and measures their level; it publishes -1 for silence or hands the frame to an
 * FftProcessingThread and waits for it. PitchTracker.collectPitch copies the latest resultCode
 * into noteLiveData every pollDelay milliseconds. resultLock guards resultCode between publish and
 * that poller. Both loops run until cancelled and clean up in finally: capture releases the
 * recorder and publishes -1, and the poller calls stopListening.
 */
package audio

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.allelia.learnsing.FftProcessingThread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import viewmodel.SongSelectionViewModel
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.sqrt

private const val SAMPLE_RATE = 8820
private const val FRAME_SIZE = 1024

/** A frame quieter than this (RMS, full scale = 1) has no pitch. */
private const val SILENCE = 0.01

/** Posts the detected note to [SongSelectionViewModel.noteLiveData] every pollDelay ms. */
class PitchTracker(context: Context, private val viewModel: SongSelectionViewModel) {
    /**
     * Setting LiveData.value has to happen on the main thread, so this is meant to run in a
     * main-thread coroutine; delay suspends without blocking that thread.
     */
    suspend fun collectPitch() {
        try {
            while (true) {
                SongSelectionViewModel.noteLiveData.value =
                    SongSelectionViewModel.resultLock.withLock { SongSelectionViewModel.resultCode }
                delay(SongSelectionViewModel.pollDelay.toLong())
            }
        } finally {
            viewModel.stopListening()
        }
    }
}

/** The RMS level of the latest microphone frame, full scale = 1. */
@Volatile var microphoneLevel = 0.0

private fun publish(note: Int) = SongSelectionViewModel.resultLock.withLock { SongSelectionViewModel.resultCode = note }

/**
 * Reads the microphone in frames of 1024 samples at 8820 Hz and hands each frame to the detector,
 * which publishes its note; a silent frame publishes -1. Runs until cancelled.
 */
internal suspend fun capturePitch() = withContext(Dispatchers.IO) {
    val bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
    val record = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT, maxOf(bufferSize, FRAME_SIZE * 2))
    // This check comes before try, so a recorder that failed to initialise is released and the
    // capture returns without the finally block and without publishing.
    if (record.state != AudioRecord.STATE_INITIALIZED) {
        record.release()
        return@withContext
    }
    val lock = ReentrantLock()
    val resultReady = lock.newCondition()
    val inputReady = lock.newCondition()
    val detector = FftProcessingThread(lock, resultReady, inputReady, FRAME_SIZE, SAMPLE_RATE)
    val frame = ShortArray(FRAME_SIZE)
    record.startRecording()
    try {
        while (isActive) {
            var read = 0
            // read may deliver fewer samples than asked for, so this loop repeats until the frame
            // is full. A zero or negative count ends the capture, and the finally block still
            // runs.
            while (read < FRAME_SIZE) {
                val count = record.read(frame, read, FRAME_SIZE - read)
                if (count <= 0) return@withContext
                read += count
            }
            // Scales 16-bit samples to about [-1, 1); for example, 16384 becomes 0.5.
            val samples = DoubleArray(FRAME_SIZE) { frame[it] / 32768.0 }
            // A root mean square level, for example a frame at a constant ±0.5 gives sqrt(0.25) =
            // 0.5, while a level below 0.01 is treated as silence.
            microphoneLevel = sqrt(samples.sumOf { it * it } / FRAME_SIZE)
            if (microphoneLevel < SILENCE) {
                publish(-1)
                continue
            }
            // This is a handshake with the detector thread. The frame is submitted and the flag
            // cleared under the lock, inputReady wakes the detector, and this IO thread blocks
            // until waitingForConsumer is true again. As a result, only one frame is in flight at
            // a time.
            lock.withLock {
                detector.submit(samples)
                detector.waitingForConsumer = false
                inputReady.signal()
                while (!detector.waitingForConsumer) resultReady.await()
            }
        }
    } finally {
        // This runs both on cancellation and after a failed read. It stops the detector thread and
        // publishes -1, so listeners never keep a stale note.
        record.stop()
        record.release()
        detector.stopProcessing()
        detector.interrupt()
        publish(-1)
    }
}
