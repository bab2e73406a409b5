/*
 * Samples the microphone level every 300 ms on a background coroutine and posts it to the view
 * model's noiseLevel in decibels; start turns on listening and replaces any running loop, stop
 * cancels the loop.
 */
package com.allelia.learnsing

import audio.microphoneLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import viewmodel.SongSelectionViewModel
import kotlin.math.log10

/** The ambient noise that the exercise's start dialog shows: the microphone's level in dB, every 300 ms. */
object NoiseMonitor {
    private var job: Job? = null

    fun start(viewModel: SongSelectionViewModel) {
        viewModel.startListening()
        // Cancelling first keeps a repeated start from leaving two loops posting.
        job?.cancel()
        job = CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            while (isActive) {
                // Scaled by 32768 and floored at 1, so log10 never sees zero: level 0.5 gives
                // 16384, about 84 dB, and silence gives 0.
                viewModel.noiseLevel.postValue((20 * log10(maxOf(microphoneLevel * 32768, 1.0))).toInt())
                delay(300)
            }
        }
    }

    fun stop() {
        // Only the loop stops; listening stays on.
        job?.cancel()
    }
}
