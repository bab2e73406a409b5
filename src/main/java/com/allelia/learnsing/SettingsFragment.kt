/*
 * Runs the settings screen: it binds a view model shared across the activity, keeps two note
 * spinners in step with that model's minimum and maximum positions, and reports each change as a
 * vocal range. While started, it polls the music stream volume once a second into a seek bar, and
 * it writes the bar's chosen volume back when the finger lifts. Six hold-to-repeat buttons step
 * pitch, offset and speed in the model and apply them on release. Other buttons reset those
 * values, open the vocal range screen or show a privacy dialog.
 */
package com.allelia.learnsing

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import viewmodel.SongSelectionViewModel
import viewmodel.SongSelectionViewModelFactory
import com.allelia.LearnToSingApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import databinding.SettingsBinding

class SettingsFragment : Fragment(),
    View.OnTouchListener,
    SeekBar.OnSeekBarChangeListener,
    AdapterView.OnItemSelectedListener {

    /**
     * Scoped to the activity, so other fragments of it share this instance. The factory takes the
     * song DAO from the application's database, and the cast requires the application to be
     * LearnToSingApplication.
     */
    private val viewModel: SongSelectionViewModel by activityViewModels {
        SongSelectionViewModelFactory((activity?.application as LearnToSingApplication).database.getSongDao())
    }


    private var _binding: SettingsBinding? = null
    /**
     * Only valid between onCreateView and onDestroyView; reading binding outside that window
     * throws because the backing field is null.
     */
    private val binding get() = _binding!!

    private var audioManager: AudioManager? = null
    /**
     * Target stream volume, in the stream's own steps. It is set while the seek bar moves and
     * applied on ACTION_UP or ACTION_CANCEL.
     */
    private var volume: Int = 0


    /**
     * Coroutine that repeats the held button's adjustment; isHolding stops a second ACTION_DOWN
     * from starting another one before release.
     */
    private var holdJob: Job? = null
    private var isHolding = false

    /**
     * Each flag lets its spinner take its position from the view model once per view. The observer
     * clears it after the first in-range value, so later model changes no longer move the spinner.
     */
    var canSyncMaxNote = true
    var canSyncMinNote = true

    /**
     * Last position onItemSelected acted on for each spinner, and a repeat of it is ignored. Both
     * start at 0, so a first selection of position 0 is skipped as well.
     */
    private var lastMinNotePosition = 0
    private var lastMaxNotePosition = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Reset for each new view so the fresh spinners get one sync from the model.
        canSyncMinNote = true
        canSyncMaxNote = true

        _binding = SettingsBinding.inflate(inflater).apply {
            lifecycleOwner = viewLifecycleOwner
        }
        // On each start this reloads the settings off the main thread.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                binding.viewModel = viewModel
                viewModel.loadSettings()
            }


        }
        return binding.root

    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        audioManager = activity?.getSystemService(Context.AUDIO_SERVICE) as AudioManager?

        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Runs on every start, before the spinner observers are attached.
                viewModel.resetSpinnerState(0)

                // LiveData.observe must be called on the main thread, so observers are registered
                // there rather than on IO. Those of an earlier start are removed first.
                withContext(Dispatchers.Main) {
                    //Sincronização do spinner
                    viewModel.maxNotePosition().removeObservers(viewLifecycleOwner)
                    viewModel.minNotePosition().removeObservers(viewLifecycleOwner)
                    viewModel.maxNotePosition()
                        .observe(viewLifecycleOwner){i ->
                            val position = i?.toInt()
                            if (position != null) {
                                // Positions outside 0..55 are ignored. Once this sets the spinner,
                                // canSyncMaxNote stays false for the life of the view, so only the
                                // first valid value is applied.
                                if (position >= 0 && position < 56 && canSyncMaxNote) {

                                    canSyncMaxNote = false
                                    binding.spinnerMaxNote.setSelection(position)

                                }
                            }

                        }

                    viewModel.minNotePosition()
                        .observe(viewLifecycleOwner){i ->
                            val position = i?.toInt()
                            if (position != null) {
                                // Same rule as the maximum spinner: one in-range sync per view.
                                if (position >=0 && position < 56 && canSyncMinNote) {
                                    canSyncMinNote = false
                                    binding.spinnerMinNote.setSelection(position)

                                }
                            }
                        }
                }

            }
        }



        // No dispatcher is given, so this loop runs on the main thread, where the seek bar can be
        // touched. It stops when the view leaves STARTED and begins again on the next start.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (isActive) {
                    audioManager?.let {
                        // This maps stream volume to 0..100 progress. Multiplying first keeps
                        // precision: with a maximum of 15, 15 * 100 / 15 = 100 and 7 * 100 / 15 = 46.
                        val seekBarProgress = it.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 /
                            it.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                        //Atualiza a barra com o valor da musica; a bar being dragged is left alone
                        if (!binding.seekBarVolume.isPressed) binding.seekBarVolume.setProgress(seekBarProgress)
                    }
                    delay(1000)
                }
            }
        }

        binding.buttonVocalRange.setOnClickListener { view ->
            openVocalRange(view)
        }

        binding.buttonReset.setOnClickListener { view ->
            resetSettings(view)
        }


        // Configurar o adaptador do spinner
        ArrayAdapter.createFromResource(
            requireContext(),
            R.array.musical_notes,
            android.R.layout.simple_spinner_item
        ).also { adapter ->
            //Dropdown de cada item
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            // Both spinners share this fragment as listener; onItemSelected tells them apart by
            // comparing parent with each binding view.
            binding.spinnerMinNote.adapter = adapter
            binding.spinnerMinNote.onItemSelectedListener = this@SettingsFragment
        }
        // Configurar o adaptador do spinner
        ArrayAdapter.createFromResource(
            requireContext(),
            R.array.musical_notes,
            android.R.layout.simple_spinner_item
        ).also { adapter ->
            //Dropdown de cada item
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            binding.spinnerMaxNote.adapter = adapter
            binding.spinnerMaxNote.onItemSelectedListener = this@SettingsFragment
        }

        binding.buttonPrivacyPolicy.setOnClickListener {view ->
            showPrivacyPolicy(view)
        }


        // All six step buttons and the seek bar go through onTouch, which tells them apart by
        // view.
        binding.buttonPitchUp.setOnTouchListener(this)
        binding.buttonPitchDown.setOnTouchListener(this)
        binding.buttonOffsetUp.setOnTouchListener(this)
        binding.buttonOffsetDown.setOnTouchListener(this)
        binding.buttonSpeedUp.setOnTouchListener(this)
        binding.buttonSpeedDown.setOnTouchListener(this)
        binding.seekBarVolume.setOnTouchListener(this)
        // Progress changes only compute volume; onTouch applies it.
        binding.seekBarVolume.setOnSeekBarChangeListener(this)

    }

    private fun openVocalRange(view: View) {
        try {
            findNavController().navigate(R.id.action_settingsFragment_to_vocalRange)
        } catch (e: Exception) {
            try {
                // Retry after a short delay once the view is started
                viewLifecycleOwner.lifecycleScope.launch {
                    viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                        delay(200)
                        // A failure of the delayed retry is dropped, so the user stays on this
                        // screen.
                        try { findNavController().navigate(R.id.action_settingsFragment_to_vocalRange) } catch (_: Exception) { }
                    }
                }
            } catch (e: Exception) {
                // Navigation is skipped if the retry cannot be started
            }
        }
    }


    /**
     * Writes the defaults straight into the model, then applies them at once, as a button release
     * does in onTouch.
     */
    private fun resetSettings(view: View) {
        // Reset pitch, offset and speed to their default values
        viewModel.pitchShift().value = 0
        viewModel.offset().value = 0
        viewModel.speed.value = 1f

        viewModel.applyAdjustments()
    }

private fun showPrivacyPolicy(view: View){
    val builder: AlertDialog.Builder = AlertDialog.Builder(context)
    val inflater = layoutInflater
    val dialogView = inflater.inflate(R.layout.privacy_policy, null)
    builder.setView(dialogView)


    // From API 24 the framework's Html.fromHtml takes a mode flag; older versions go through
    // HtmlCompat, where 0 is its legacy mode.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        dialogView.findViewById<TextView>(R.id.politica_de_privacidade).text =
            Html.fromHtml(getString(R.string.politica_de_privacidade), Html.FROM_HTML_MODE_COMPACT)
    } else {
        dialogView.findViewById<TextView>(R.id.politica_de_privacidade).text =
            HtmlCompat.fromHtml(getString(R.string.politica_de_privacidade), 0)
    }

    // Make the text color black
    dialogView.findViewById<TextView>(R.id.politica_de_privacidade).setTextColor(Color.BLACK)

    // The OK handler does no work; AlertDialog closes itself when a button is pressed.
    builder
        .setPositiveButton(R.string.ok) { dialog, id ->
            onPrivacyDialogOk(dialog, id)
        }
    builder.create()
    builder.show()
}

    // User clicked OK button
    private fun onPrivacyDialogOk(dialog: DialogInterface, id: Int) {
    }




    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {


        // Returns early when a spinner reports the position it last handled, such as an observer's
        // setSelection of the current value.
        if (parent == binding.spinnerMaxNote && lastMaxNotePosition == position){
            return
        }

        if (parent == binding.spinnerMinNote && lastMinNotePosition == position){
            return
        }

        //Quando spinnerMaxNote selecionado
        if (parent == binding.spinnerMaxNote ) {
            lastMaxNotePosition = position

            viewModel.maxNotePosition().value = position
            val compareSpinner = binding.spinnerMinNote.selectedItemPosition
            // The range never ends up inverted: a maximum below the current minimum drags the
            // minimum down to it. For example, with minimum 10 and maximum chosen as 8, both
            // become 8 and setVocalRange(8, 8) is sent. Otherwise only the maximum is passed, with
            // null for the minimum.
            if (position < compareSpinner) {
              viewModel.minNotePosition().value = position
              binding.spinnerMinNote.setSelection(position)
              viewModel.setVocalRange(position, position)
            } else {
                viewModel.setVocalRange(null, position)
            }
        }

        if (parent == binding.spinnerMinNote) {
            lastMinNotePosition = position

            viewModel.minNotePosition().value = position
            val compareSpinner = binding.spinnerMaxNote.selectedItemPosition

            // Mirror of the maximum case: a minimum above the maximum lifts the maximum to it. For
            // example, with maximum 20 and minimum chosen as 25, setVocalRange(25, 25) is sent.
            if (position > compareSpinner) {
                viewModel.maxNotePosition().value = position
                binding.spinnerMaxNote.setSelection(position)
                viewModel.setVocalRange(position, position)
            } else {
                viewModel.setVocalRange(position, null)
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>) {
    }

    // Métodos de callback do SeekBar
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Quando o usuário mover o SeekBar, alterar o volume

        audioManager?.let {
            val maxVolume = it.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // This only stores the target volume. It is applied when the finger lifts. It is
            // rounded, so the bar's own progress gives its volume back: progress 46 with max 15
            // gives (690 + 50) / 100 = 7.
            volume = (progress * maxVolume + 50) / 100 // Ajuste do progresso para o volume máximo
        }

    }


    /**
     * Dragging is tracked in onTouch instead, so both tracking callbacks are empty.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }


    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // For the seek bar, the volume computed in onProgressChanged is written to the music
        // stream with FLAG_PLAY_SOUND when the touch ends. Returning false leaves the touch to the
        // seek bar so it still drags.
        if (v == binding.seekBarVolume) {
            //liberar o botão
            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                audioManager?.let {
                    it.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_PLAY_SOUND)
                }
            }
            return false
        }

        // For the step buttons, a press starts the repeat loop, and a release or cancel stops it
        // and then applies the values once. The audio is therefore adjusted one time per hold, not
        // once per step.
        if (event.action == MotionEvent.ACTION_DOWN) {
            if (!isHolding) {
                isHolding = true
                // Executa a ação imediatamente e começa a repetir com delay
                holdJob = viewLifecycleOwner.lifecycleScope.launch {
                    runRepeatedAdjust(v)
                }
            }
        } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            isHolding = false
            holdJob?.cancel()  // Cancela a ação quando o botão for solto
            viewModel.applyAdjustments()
        }

        // Returning false lets each view's own touch handling run as well.
        return false
    }

    // Função que executa as ações repetidas
    private suspend fun runRepeatedAdjust(v: View) {
        // Each step runs at once and then every 200 ms, until holdJob is cancelled or a limit
        // makes it return. The values only change in the model here; onTouch applies them on
        // release.
        while (true) {
            when (v) {
                binding.buttonPitchUp -> {
                    // Pitch stays within -24..24: at 23 one step gives 24, and the next pass
                    // returns. A null value stays null, since plus is only called on a non-null
                    // value.
                    if ((viewModel.pitchShift().value ?: 0) >= 24) return
                    viewModel.pitchShift().value = viewModel.pitchShift().value?.plus(1)
                }
                binding.buttonPitchDown -> {
                    if ((viewModel.pitchShift().value ?: 0) <= -24) return
                    viewModel.pitchShift().value = viewModel.pitchShift().value?.minus(1)
                }
                binding.buttonOffsetUp -> viewModel.offset().value = viewModel.offset().value?.plus(1)
                binding.buttonOffsetDown -> {
                    // Offset stops at -50 on the way down.
                    if ((viewModel.offset().value ?: 0) <= -50) return
                    viewModel.offset().value = viewModel.offset().value?.minus(1)
                }
                binding.buttonSpeedUp -> {
                    // Speed doubles while below 4 and halves while above 0.25, so from 1 it
                    // reaches 2 then 4, or 0.5 then 0.25. At a limit the loop keeps running
                    // without changing it.
                    if ((viewModel.speed.value ?: 1f) < 4f) viewModel.speed.value =
                        viewModel.speed.value?.times(2)
                }
                binding.buttonSpeedDown -> {
                    if ((viewModel.speed.value ?: 1f) > 0.25f) viewModel.speed.value =
                        viewModel.speed.value?.div(2)
                }
            }

            delay(200)// Delay definido para repetir a ação
        }
    }
}
