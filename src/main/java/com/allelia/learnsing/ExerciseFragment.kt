/*
 * Runs one singing exercise on a SurfaceView and shares its state with the activity-scoped
 * SongSelectionViewModel, which holds the transpose, renderJob, isRepeating and statusLiveData.
 * onCreateView resets the flags and, on each STARTED, launches the countdown as
 * viewModel.renderJob and moves state to running. surfaceCreated waits for that state and then
 * builds a RenderThread. It either shows the start dialog, whose buttons start the thread, or
 * starts the thread at once when repeating. doFrame then reposts itself through Choreographer
 * while renderJob is live. When statusLiveData turns true, the end dialog offers Repeat, which
 * navigates to this fragment again, or Finish, which pops back.
 */
package com.allelia.learnsing

import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.graphics.PixelFormat
import android.media.AudioManager
import android.os.Bundle
import android.view.Choreographer
import android.view.Gravity
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import com.allelia.LearnToSingApplication
import countdown.RandomCountdown
import databinding.ExerciseBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import viewmodel.SongSelectionViewModel
import viewmodel.SongSelectionViewModelFactory
import kotlin.math.abs
import kotlin.random.Random

class ExerciseFragment : Fragment(), Choreographer.FrameCallback, SurfaceHolder.Callback,
    AdapterView.OnItemSelectedListener {
    
    // State constants
    val stateIdle: Int  = 0
    /**
     * Exposed as a public constant; surfaceCreated compares state against it to decide whether a
     * RenderThread may be built.
     */
    val stateRunning: Int = 1
    /**
     * Set by onDestroyView, so a surfaceCreated coroutine still polling sees a state other than
     * idle or running and returns without building a thread.
     */
    private val stateFinished: Int = 2

    /**
     * Starts as idle, becomes running inside the STARTED block of onCreateView, and becomes
     * finished in onDestroyView.
     */
    private var state = stateIdle

    // Binding
    private var binding: ExerciseBinding? = null
    /**
     * Throws NullPointerException if read before onCreateView assigns binding.
     */
    private val requireBinding
        get() = binding!!

    // View model shared with the activity
    private val viewModel: SongSelectionViewModel by viewModels(
        ownerProducer = { requireActivity() },
        extrasProducer = {requireActivity().defaultViewModelCreationExtras},
        factoryProducer = {
            val application: Application? = activity?.application
            SongSelectionViewModelFactory((application as LearnToSingApplication).database.getSongDao())
        }
    )

    /**
     * Created in onCreateView and reused by showEndDialog, which adds the end layout and buttons
     * each time it runs.
     */
    private var dialogBuilder: AlertDialog.Builder? = null
    /**
     * The start dialog made by createIniDialog, shown by surfaceCreated only when the run is not a
     * repeat.
     */
    private var dialog: AlertDialog? = null
    private var endDialog: AlertDialog? = null

    // Render thread
    private var renderThread: RenderThread? = null
    /**
     * The loop that refreshes the noise label of the start dialog; either start-dialog button
     * cancels it.
     */
    private var noiseLabelJob: Job? = null

    // Navigation flags
    private var navigatingAway = false
    private var finishedByUser = false
    /**
     * Semitones that applyTranspose adds to the shared transpose; onDestroyView subtracts the same
     * amount so the value returns to where it was.
     */
    private var offset = 0
    /**
     * Set to 1 by Repeat and 2 by Finish in the end dialog.
     */
    private var nextAction = 3

    /**
     * Both buttons cancel the noise label loop, pass viewModel.renderConfig to the thread and
     * start it; they differ only in isExerciseRunning and the volume change. The dialog cannot be
     * cancelled or dismissed by an outside touch, so the user must pick one.
     */
    private fun createIniDialog(): AlertDialog {
        val builder = AlertDialog.Builder(requireContext())
        val inflater = requireActivity().layoutInflater
        builder.setView(inflater.inflate(R.layout.dialog_ini_exercicio, null))
            .setPositiveButton(R.string.sim, DialogInterface.OnClickListener { _, _ ->
                val audioManager = requireContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager?
                if (audioManager != null) {
                    // Raises music volume to 3 only when it is lower: a volume of 1 becomes 3,
                    // while 5 is left alone.
                    if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < 3) {
                        audioManager.setStreamVolume(
                            AudioManager.STREAM_MUSIC,3,AudioManager.FLAG_PLAY_SOUND) }
                }
                viewModel.isExerciseRunning=true
                noiseLabelJob?.cancel()
                // Does nothing if surfaceCreated has not yet built the thread, and
                // startRenderThread then returns early.
                renderThread?.configure(viewModel.renderConfig)
                startRenderThread()
            })
            .setNegativeButton(R.string.nao, DialogInterface.OnClickListener { _, _ ->
                viewModel.isExerciseRunning=false
                noiseLabelJob?.cancel()
                renderThread?.configure(viewModel.renderConfig)
                startRenderThread()
            })
        // Create the AlertDialog object and return it
        return builder.create().apply {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }
    }

    /**
     * Each stars value from 1 to 4 adds its own line under the finished header; 0 adds none, and
     * any other value uses the fifth line. Both branches of isDuplicatedSong build the same text.
     */
    private fun showEndDialog() {
        // Runs once for each end of the run, on the main thread, which inflates the dialog.
        viewLifecycleOwner.lifecycleScope.launch {
            val inflater = requireActivity().layoutInflater
            dialogBuilder?.setView(inflater.inflate(R.layout.dialog_fim_exercicio, null))
            var message = ""
            var scoreLine = ""
            if (!viewModel.isDuplicatedSong) {
                message = when (viewModel.stars) {
                    0 -> resources.getString(R.string.exercicio_finalizado) + "\n"
                    1 -> resources.getString(R.string.exercicio_finalizado) + "\n" +
                        getString(R.string.exercicio_finalizado1)
                    2 -> resources.getString(R.string.exercicio_finalizado) + "\n" +
                        getString(R.string.exercicio_finalizado2)
                    3 -> resources.getString(R.string.exercicio_finalizado) + "\n" +
                        getString(R.string.exercicio_finalizado3)
                    4 -> resources.getString(R.string.exercicio_finalizado) + "\n" +
                        getString(R.string.exercicio_finalizado4)
                    else -> resources.getString(R.string.exercicio_finalizado) + "\n" +
                        getString(R.string.exercicio_finalizado5)
                }
                // The score line is built and markScoreRecorded called only when score > 0; for 3
                // stars at 87% the line reads sua_pontuacao + "3" + estrelas + " (87%)".
                if (viewModel.score > 0) {
                    scoreLine = getString(R.string.sua_pontuacao) +
                        viewModel.stars +
                        getString(R.string.estrelas) +
                        " (" + viewModel.accuracyPercent + "%)"
                    viewModel.markScoreRecorded()
                }
            } else {
                message = when (viewModel.stars) {
                    0 -> resources.getString(R.string.exercicio_finalizado) + "\n"
                    1 -> resources.getString(R.string.exercicio_finalizado) + "\n" +
                        getString(R.string.exercicio_finalizado1)
                    2 -> resources.getString(R.string.exercicio_finalizado) + "\n" +
                        getString(R.string.exercicio_finalizado2)
                    3 -> resources.getString(R.string.exercicio_finalizado) + "\n" +
                        getString(R.string.exercicio_finalizado3)
                    4 -> resources.getString(R.string.exercicio_finalizado) + "\n" +
                        getString(R.string.exercicio_finalizado4)
                    else -> resources.getString(R.string.exercicio_finalizado) + "\n" +
                        getString(R.string.exercicio_finalizado5)
                }
                if (viewModel.score > 0) {
                    scoreLine = getString(R.string.sua_pontuacao) +
                        viewModel.stars +
                        getString(R.string.estrelas) +
                        " (" + viewModel.accuracyPercent + "%)"
                    viewModel.markScoreRecorded()
                }
            }

            // Repeat removes selectedTranspose from the shared transpose and sets isRepeating, so
            // the next instance's surfaceCreated skips the start dialog and starts at once.
            dialogBuilder?.setPositiveButton(getString(R.string.repetir),
                DialogInterface.OnClickListener { _, _ ->
                    viewModel.transposeLiveData.value =
                        viewModel.transposeLiveData.value?.minus(viewModel.selectedTranspose)
                    nextAction = 1
                    viewModel.isRepeating = true
                    findNavController().navigate(R.id.action_exerciseFragment_self2)
                })
            dialogBuilder?.setNegativeButton(getString(R.string.finalizar),
                DialogInterface.OnClickListener { _, _ ->
                    viewModel.isRepeating = false
                    nextAction = 2
                    // Tells onDestroyView that navigation already happened, so it does not pop a
                    // second time.
                    finishedByUser = true
                    findNavController().popBackStack()
                })
            // Waits 300 ms before and after removing the surface view, then builds and shows the
            // dialog.
            delay(300)
            // Detach the drawing surface so the dialog is not covered by it
            (requireBinding.framexe.parent as? ViewGroup)?.removeView(requireBinding.framexe)
            delay(300)
            endDialog = dialogBuilder?.create()
            endDialog?.setCancelable(false)
            endDialog?.setCanceledOnTouchOutside(false)
            endDialog?.show()
            // The title, message and spinner views are looked up only after show(), once the
            // dialog's content exists.
            if (endDialog?.isShowing == true) {
                endDialog?.findViewById<TextView>(R.id.title)?.text = message
                endDialog?.findViewById<TextView>(R.id.message)?.text = scoreLine
                val spinner = endDialog?.findViewById<Spinner>(R.id.spinner)
                spinner?.adapter = ArrayAdapter.createFromResource(
                    requireContext(), R.array.numbers,
                    android.R.layout.simple_spinner_dropdown_item
                ).also { it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
                spinner?.onItemSelectedListener = this@ExerciseFragment
                // Index 12 maps to a transpose of 0 through onItemSelected, since -(12 - 12) = 0.
                spinner?.setSelection(12)
            }
        }
    }

    /**
     * Synchronized so only one caller passes the NEW check. A null renderThread gives the string
     * "null", which is not NEW, so the method returns without starting anything.
     */
    @Synchronized
    fun startRenderThread() {
        // Only a thread that has not been started yet may be started
        if (!renderThread?.state.toString().equals("NEW", true)) {
            return
        }
        // Counters are reset before start so a new run does not carry over the previous tick and
        // note counts.
        viewModel.currentTick = 0
        viewModel.playedNotes = 0
        renderThread?.start()
        renderThread?.prepare()
        renderThread?.let {
            val listener = it.listener
            listener?.onStart()
        }
        // Posts the first frame callback; doFrame keeps the chain going afterwards.
        Choreographer.getInstance().postFrameCallback(this)
    }


    /**
     * Back press marks navigatingAway so onDestroyView skips its own popBackStack; any exception
     * from popBackStack is ignored.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val callback: OnBackPressedCallback = object :
            OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    navigatingAway = true
                    try {
                        findNavController().popBackStack()
                    } catch ( e: Exception) {

                    }
                }
        }
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }

    /**
     * Runs on each entry, including the self-navigation used by Repeat, so flags and the start
     * dialog are rebuilt every time.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        state = stateIdle
        // Resetting statusLiveData to false stops the observer in onViewCreated from showing an
        // end dialog left over from a previous run.
        viewModel.isLoading.value = false
        // A run that ended before must not show its end dialog again.
        viewModel.statusLiveData.value = false
        dialog = createIniDialog()
        dialogBuilder = AlertDialog.Builder(requireContext())

        // Trigger transposition
        if (!viewModel.isDuplicatedSong) {
            applyTranspose()
        }

        // Trigger countdown
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
            // Each time the view reaches STARTED, the flags are cleared, the previous renderJob is
            // cancelled and a new countdown job replaces it. state turns running as soon as that
            // launch returns, without waiting for the countdown to finish.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                finishedByUser = false
                navigatingAway = false
                val countdownTimerManager = RandomCountdown(requireContext(), viewModel)
                viewModel.renderJob?.cancel()
                viewModel.renderJob = null
                viewModel.renderJob = launch(Dispatchers.Default) {
                    countdownTimerManager.awaitCountdown()
                }
                state = stateRunning
            }
        }

        // Binding
        binding = ExerciseBinding.inflate(inflater)
        // Drawing on top with a transparent format lets the surface show above the window while
        // staying see-through; the holder callback sends surface events to this fragment.
        requireBinding.framexe.apply {
            setZOrderOnTop(true)
            holder.setFormat(PixelFormat.TRANSPARENT)
            holder.addCallback(this@ExerciseFragment)
        }
        // Lets the layout's bindings call back into this fragment.
        requireBinding.handler = this
        return requireBinding.root
    }

    /**
     * If minNotePosition has no value, nothing changes and offset stays at its previous value.
     */
    private fun applyTranspose() {
        viewModel.minNotePosition().value?.let { pitch ->
            // Shift by the octave whose reference is nearest to the detected pitch
            offset = if (abs(pitch - 7) <
                abs(pitch - 19)) 0 else if
                (abs(pitch - 19) < abs(pitch - 31)) 12 else 24
            viewModel.transposeLiveData.value = viewModel.transposeLiveData.value?.plus(offset)
        }
    }

    /**
     * Restores sensor orientation, which onResume had locked, and cancels both dialogs.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (!viewModel.isDuplicatedSong) {
            viewModel.transposeLiveData.value = viewModel.transposeLiveData.value?.minus(offset)
        }
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        dialog?.cancel()
        // Set to null to avoid leaks
        dialog = null
        endDialog?.cancel()
        endDialog = null
        state = stateFinished
        // Pops only when no Repeat, back press or Finish has already navigated.
        if (!viewModel.isRepeating && !navigatingAway && !finishedByUser) {
            findNavController().popBackStack()
        }
    }

    override fun onResume() {
        super.onResume()
        // Each exercise opened counts toward the next interstitial.
        viewModel.adCount++
        activity?.findViewById<View>(R.id.adView)?.visibility = View.GONE
        // Orientation stays locked while the exercise is visible.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
    }


    /**
     * The callback is reposted before onFrame runs, and only while renderJob is non-null and not
     * cancelled. Once onPause cancels and clears the job, the chain stops and only
     * startRenderThread posts a new one.
     */
    override fun doFrame(l: Long) {
        if (renderThread != null && requireBinding.framexe.holder != null) {
            val listener = renderThread?.listener
            if (listener != null) {
                val renderJob: Job? = viewModel.renderJob
                if (renderJob != null && !renderJob.isCancelled) {
                    Choreographer.getInstance().postFrameCallback(this)
                    listener.onFrame(l)
                }
            }
        }
    }

    /**
     * Cancelling renderJob stops the doFrame chain. Clearing renderThread means startRenderThread
     * and the dialog buttons do nothing until surfaceCreated builds a new thread. The noise
     * monitor is stopped on the IO dispatcher.
     */
    override fun onPause() {
        super.onPause()
        viewModel.repetitionIndex++
        viewModel.renderJob?.cancel()
        viewModel.renderJob = null
        val rt = renderThread
        if (rt != null && rt.isAlive) {
            rt.listener?.onStop()
        }
        renderThread = null
        Choreographer.getInstance().removeFrameCallback(this)
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            NoiseMonitor.stop()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.selectedSong.value?.let {
            // A song with bpm 0 is given 120.
            if (it.bpm == 0) it.bpm = 120
        }
        // A repeat has no start dialog, so neither the noise monitor nor the label loop is
        // started.
        if (!viewModel.isRepeating) {
            // Keep the ambient noise label of the start dialog up to date
            NoiseMonitor.start(viewModel)
            noiseLabelJob = viewLifecycleOwner.lifecycleScope.launch {
                viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    while (isActive) {
                        delay(300)
                        if (dialog?.isShowing == true) {
                            val tv = dialog?.findViewById<TextView>(R.id.append_texto_mais_db_ambiente)
                            val noiseLevel = viewModel.noiseLevel.value ?: 0
                            // A missing noise level counts as 0. A level of 45 shows barulhento,
                            // while 30 or less shows sem_barulho.
                            if (noiseLevel > 30) {
                                tv?.text = "  " + requireContext().resources.getString(R.string.barulhento)
                            } else {
                                tv?.text = "  " + requireContext().resources.getString(R.string.sem_barulho)
                            }
                            tv?.gravity = Gravity.CENTER
                        }
                    }
                }
            }
        }
        // A true value means the run ended, which shows the end dialog and clears the loading
        // flag.
        viewModel.statusLiveData.observe(viewLifecycleOwner) { b ->
            if (b) {
                showEndDialog()
                viewModel.isLoading.value = false
            }
        }
    }



    override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, pos: Int, id: Long) {
        // Spinner position maps to the transpose as 12 minus position: 0 gives +12, 12 gives 0,
        // and 20 gives -8.
        viewModel.setTranspose(-(pos - 12))
    }

    override fun onNothingSelected(adapterView: AdapterView<*>?) {}

    /**
     * Forwards size and format changes to the thread's listener; nothing happens before the thread
     * exists.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        val renderThread = this.renderThread
        if (renderThread != null) {
            renderThread.listener?.onSurfaceChanged(format, width, height)
        }
    }

    /**
     * Polls every 200 ms until state leaves idle and gives up unless it is running. After a
     * further 300 ms it builds the thread on the main thread, and the thread name gets a random
     * suffix from 0 to 99.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        // Runs once for each surface: a surface made again after the app returns gets its own.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
            while (state==stateIdle) {
                delay(200)
            }
            if (state != stateRunning) return@launch

                delay(300)
            withContext(Dispatchers.Main) {
                    // Create render thread
                renderThread = RenderThread(
                            requireContext(),
                            requireBinding.framexe,
                            viewModel,
                            resources
                        )
                        renderThread?.name = "Render Thread + " + Random.nextInt(0, 100)
                        if (!viewModel.isRepeating) {
                            dialog?.show()
                        } else {
                            // Repeating: start right away without the start dialog
                            renderThread?.configure(viewModel.renderConfig)
                            startRenderThread()
                        }
                    // Cleared after use so a later surface in this instance shows the start dialog
                    // again.
                    viewModel.isRepeating=false
            }
        }
    }

    /**
     * The thread is stopped and dropped only while alive; a thread that was never started keeps
     * its reference.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        val renderThread = this.renderThread
        if (renderThread != null && renderThread.isAlive) {
            renderThread.listener?.onStop()
            this.renderThread = null
        }
    }
}
