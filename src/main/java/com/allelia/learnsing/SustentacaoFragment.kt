/*
 * Runs a sustained-sound exercise screen: one button starts and stops a timer and an audio prompt,
 * and the number of seconds held is passed to a view model shared with the activity. Starting
 * launches playTimerLoop in the view's lifecycle scope and plays the "5S.mp3" asset. When that
 * asset finishes, onCompletion swaps in "Sss.ogg" on loop. Stopping releases the player, cancels
 * the timer and records the counter. A mute switch sets the volume on whichever player is current.
 */
package com.allelia.learnsing

import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import viewmodel.SongSelectionViewModel
import viewmodel.SongSelectionViewModelFactory
import com.allelia.LearnToSingApplication
import databinding.SustentacaoBinding
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SustentacaoFragment : Fragment(), MediaPlayer.OnCompletionListener {
    /**
     * Seconds held after the countdown ends; the timer writes it on Dispatchers.Default and the
     * stop tap reads it on the main thread.
     */
    private val counter: AtomicInteger = AtomicInteger(0)
    /**
     * The instance is shared with the host activity and built from the application's song DAO, so
     * the activity's application must be a LearnToSingApplication.
     */
    private val viewModel: SongSelectionViewModel by activityViewModels {
        SongSelectionViewModelFactory((activity?.application as LearnToSingApplication).database.getSongDao())
    }

    private var binding: SustentacaoBinding? = null
    private val requireBinding get() =binding!!
    private val getViewModel get() = viewModel

    /**
     * Picks the start or stop branch of the play button.
     */
    private var playing = false
    private var player: MediaPlayer? = null
    /**
     * Number of stop taps for this fragment instance, shown in counterText.
     */
    private var attempts = 0
    private var timerJob : Job? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = SustentacaoBinding.inflate(inflater)
        requireBinding.lifecycleOwner = viewLifecycleOwner
        requireBinding.viewModel = getViewModel
        return requireBinding.root
    }

    // Counts down during the first six ticks, then counts up once per second while the sound is held
    suspend fun playTimerLoop() {
        withContext(Dispatchers.Default) {
            // Reset so each run records only its own held seconds.
            counter.set(0)
            var ticks = 6
            val TIMER_DELAY = 1000
            var seconds = 0
            val SPARE_TIME_DELAY = 500
            // Holds the scheduled end of the current tick; adding each delay to it instead of
            // rereading the clock keeps lateness from building up across ticks.
            var time: Long = 0
            while(isActive) {
                if(seconds == 0) {
                    time = System.currentTimeMillis()
                }

                // Trace: ticks 1 to 5 show 5, 4, 3, 2, 1 at 500 ms each, tick 6 shows 0 for 1000
                // ms, tick 7 shows 1 with counter at 1, and so on.
                var delay = TIMER_DELAY
                seconds++
                if(seconds < 6) {
                    ticks--
                    delay = SPARE_TIME_DELAY
                }
                else if(seconds == 6)
                    ticks--
                else {
                    counter.incrementAndGet()
                    ticks++
                }

                // View writes must run on the main thread.
                withContext(Dispatchers.Main) {
                    requireBinding.ticksText.text = ticks.toString()
                    requireBinding.labelText.text = ("S")
                }

                time += delay
                try {
                    // Waits only if the scheduled time is still ahead; if the loop is late, the
                    // next tick runs at once.
                    if (System.currentTimeMillis() - time < 0) {
                        if(seconds < 6) {
                            // During the countdown the digit shows for half the remaining time and
                            // is then blanked, so it blinks.
                            delay(( Math.abs(System.currentTimeMillis() - time) / 2))
                            withContext(Dispatchers.Main) {
                                requireBinding.ticksText.text = ("")
                                requireBinding.labelText.text = ("")
                            }
                            delay(Math.abs(System.currentTimeMillis() - time))
                        } else
                            delay(Math.abs(System.currentTimeMillis() - time))
                    }
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        player?.release()
        player = null
        // The timer ends with the view.
        playing = false
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops below STARTED and restarts on each return to it.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                getViewModel.durationFlow.collect { song ->
                    requireBinding.maxLengthText.text = (getString(R.string.maximo) + song?.songScore.toString() + "s")
                }
            }
        }

        // Affects only the current player; new players read the switch when they are created.
        requireBinding.muteSwitch.setOnCheckedChangeListener { compoundButton, b ->
            if (b) {
                player?.setVolume(0f, 0f)
            } else {
                player?.setVolume(1f, 1f)
            }
        }

        requireBinding.playButton.setOnClickListener { view ->
            if (!playing) {
                playing = true
                requireBinding.playButton.text = (getString(R.string.parar))

                // The job belongs to the view's lifecycle scope, so destroying the view also
                // cancels it.
                timerJob =
                    viewLifecycleOwner.lifecycleScope.launch {
                        // Here we are in a coroutine context
                        playTimerLoop()
                    }

                // On IOException, playing stays true and the timer runs with no sound, so the next
                // tap still takes the stop branch.
                try {
                    player = MediaPlayer()
                    player?.setOnCompletionListener(this@SustentacaoFragment)
                    val fd = requireContext().assets.openFd("5S.mp3")
                    player?.setDataSource(
                        fd.fileDescriptor, fd.startOffset,
                        fd.length
                    )
                    // The player has taken the descriptor in setDataSource, so it is closed here.
                    fd.close()
                    // prepare is synchronous and runs on the main thread.
                    player?.prepare()
                    if (requireBinding.muteSwitch.isChecked) {
                        player?.setVolume(0f, 0f)
                    } else {
                        player?.setVolume(1f, 1f)
                    }

                    player?.start()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            } else {
                playing = false
                player?.release()
                player = null
                requireBinding.playButton.text = (getString(R.string.comecar))
                timerJob?.cancel()
                attempts++
                requireBinding.counterText.text = (attempts.toString())
                // Passes the held seconds from the counter, not the attempt count.
                getViewModel.recordAttempts(counter.get())
            }
        }
    }

    /**
     * Returns the live counter, so callers see later updates.
     */
    fun getCounter(): AtomicInteger {
        return counter
    }

    /**
     * Registered only on the first player. It replaces that player with a looping one that stays
     * on until a stop tap or onDestroyView releases it.
     */
    override fun onCompletion(mediaPlayer: MediaPlayer) {
        try {
            player?.release()
            val fd = requireContext().assets.openFd("Sss.ogg")
            player = MediaPlayer()
            player?.setDataSource(
                fd.fileDescriptor, fd.startOffset,
                fd.length
            )
            fd.close()
            player?.prepare()
            if (requireBinding.muteSwitch.isChecked) {
                player?.setVolume(0f, 0f)
            } else {
                player?.setVolume(1f, 1f)
            }

            player?.start()
            // With looping on, this player does not reach completion.
            player?.isLooping = true
        } catch (e: IOException) {
            e.printStackTrace()
        }


    }
}
