/*
 * Estimates a low-to-high note range from a stream of integer notes and stores it in the
 * activity-scoped view model. onCreateView starts a pitch-collecting coroutine and asks the view
 * model to start listening. onViewCreated checks microphone permission and observes the shared
 * note LiveData. Each accepted note joins a history, the history is filtered to values within two
 * standard deviations of its mean, and the smallest and largest survivors are shown through
 * formatNote. Save stores that pair, the two voice-type buttons store fixed pairs, and all three
 * then navigate up.
 */
package com.allelia.learnsing

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import viewmodel.SongSelectionViewModel
import viewmodel.SongSelectionViewModelFactory
import com.allelia.LearnToSingApplication
import databinding.FragmentVocalRangeBinding
import kotlinx.coroutines.launch
import audio.PitchTracker
import kotlin.math.pow
import kotlin.math.sqrt

class VocalRangeFragment : Fragment() {
    /**
     * Because the view model is scoped to the activity, a range set here is visible to other
     * fragments of the same activity.
     */
    private val viewModel: SongSelectionViewModel by activityViewModels {
        SongSelectionViewModelFactory((activity?.application as LearnToSingApplication).database.getSongDao())
    }

    private var binding: FragmentVocalRangeBinding? = null
    /**
     * Throws if read while binding is null.
     */
    private val requireBinding get() = binding!!
    /**
     * Holds every accepted note since creation or the last reset, duplicates included, so the mean
     * and spread weight notes by how often they were heard.
     */
    private val notes = mutableListOf<Int>()
    private val inRangeNotes = mutableSetOf<Int>()
    private var modeCount = 0
    private var mode: Int? = null
    private var mean = 0.0
    private var stdDev = 0.0
    private var lowNote: Int? = null
    private var highNote: Int? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        stdDev = 0.0
        binding = FragmentVocalRangeBinding.inflate(inflater)
        requireBinding.lifecycleOwner = viewLifecycleOwner
        requireBinding.viewModel = viewModel

        // pollDelay is a shared static value, set to 30 while this screen is created and back to
        // 20 in onStop.
        SongSelectionViewModel.pollDelay = 30
        val pitchTracker = PitchTracker(requireContext(), viewModel)

        // Cancelling any leftover job stops two collectors from running at once. repeatOnLifecycle
        // then relaunches collection each time the view reaches STARTED, cancels it when the view
        // drops below, and stores the newest job back in the view model.
        viewModel.recordingJob?.cancel()
        viewModel.recordingJob = null
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.recordingJob = launch {
                    pitchTracker.collectPitch()
                }
            }
        }
        viewModel.startListening()
        return requireBinding.root
    }

    override fun onStop() {
        super.onStop()
        SongSelectionViewModel.pollDelay = 20
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The first value delivered after observing is skipped
        var ignoreNext = true
        // Without RECORD_AUDIO, the user sees either a rationale dialog whose OK requests it or a
        // direct request. The observer below is registered either way.
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    requireActivity(),
                    Manifest.permission.RECORD_AUDIO)
            ) {
                showMessageDialog(resources.getString(R.string.Sem_audio)) { _: DialogInterface, _: Int ->
                    onPermissionDialogOk()
                }
            } else {
                ActivityCompat.requestPermissions(
                    requireActivity(),
                    SongSelectionViewModel.permissions,
                    SongSelectionViewModel.permissionRequestCode)
            }
        }
        requireBinding.rangeText.text = "_ ${getString(R.string.to)} _"

        // LiveData hands a new observer its current value at once, so that first value may predate
        // this screen. Negative notes are never recorded.
        SongSelectionViewModel.noteLiveData.observe(viewLifecycleOwner) { note ->
            inRangeNotes.clear()
            if(note >= 0 && !ignoreNext) {
                notes.add(note)
                val count = notes.count{it == note}
                if(count > modeCount) {
                    mode = note
                }
                // This is the population standard deviation. For notes [0, 10] the mean is 5, the
                // squared deviations sum to 50, 50/2 = 25, and stdDev = 5, giving a window of (-5,
                // 15) that keeps both notes.
                mean = notes.average()
                stdDev = 0.0
                for(record in notes) {
                    stdDev += (record-mean).pow(2.0)
                }
                stdDev = sqrt(stdDev / notes.size)

                // Keep only the notes within two standard deviations of the mean
                for(record in notes) {
                    if(record.toDouble() > mean - 2*stdDev && record.toDouble() < mean + 2*stdDev) {
                        inRangeNotes.add(record)
                    }
                }

                // With one note or only identical notes, stdDev is 0, the strict bounds exclude
                // every note, and the displayed range stays as it was.
                if(inRangeNotes.isNotEmpty()) {
                    lowNote = inRangeNotes.minOrNull()
                    highNote = inRangeNotes.maxOrNull()
                    requireBinding.rangeText.text = formatNote(lowNote).
                    plus(" ${getString(R.string.to)} ").
                    plus(formatNote(highNote))
                }
            }
            ignoreNext = false
        }
        requireBinding.saveButton.setOnClickListener{onSaveClick()}
        requireBinding.resetButton.setOnClickListener{onResetClick()}
        requireBinding.backButton.setOnClickListener{onBackClick()}

        requireBinding.firstVoiceTypeButton.setOnClickListener{onSelectFirstVoiceType()}
        requireBinding.secondVoiceTypeButton.setOnClickListener{onSelectSecondVoiceType()}
    }

    private fun onPermissionDialogOk() {
        ActivityCompat.requestPermissions(
            requireActivity(),
            SongSelectionViewModel.permissions,
            SongSelectionViewModel.permissionRequestCode)
    }

    private fun onBackClick() {
        // Navigation errors are swallowed, so a failed navigateUp leaves the user on this screen.
        try {
            findNavController().navigateUp()
        } catch (_: Exception) {}
    }

    private fun onSaveClick() {
        // lowNote and highNote can still be null if no range has been shown since creation or the
        // last reset.
        viewModel.setVocalRange(lowNote, highNote)
        try {
            findNavController().navigateUp()
        } catch (_: Exception) {}
    }

    private fun onResetClick() {
        // mean and stdDev are left alone because the next accepted note recomputes them from the
        // emptied list.
        notes.clear()
        lowNote = null
        highNote = null
        requireBinding.rangeText.text = "_ ${getString(R.string.to)} _"
    }

    private fun onSelectFirstVoiceType() {
        viewModel.updateSingerType(resources.getStringArray(R.array.tipo_cantor)[0])
        // After subtracting 36, these indexes use formatNote's scale: 7 shows as C3 and 23 as E4.
        viewModel.setVocalRange(43 - 36, 59 - 36)
        try {
            findNavController().navigateUp()
        } catch (_: Exception) {}
    }

    private fun onSelectSecondVoiceType() {
        viewModel.updateSingerType(resources.getStringArray(R.array.tipo_cantor)[1])
        // On formatNote's scale, 19 shows as C4 and 36 as F5.
        viewModel.setVocalRange(55 - 36, 72 - 36)
        try {
            findNavController().navigateUp()
        } catch (_: Exception) {}
    }

    private fun showMessageDialog(
        message: String,
        messageListener: DialogInterface.OnClickListener
    ) {
        AlertDialog.Builder(requireContext())
            .setMessage(message)
            .setPositiveButton("OK", messageListener)
            .create()
            .show()
    }

    private fun formatNote(note: Int?) : String {
        // Null or negative notes format to an empty string.
        if(note == null || note < 0) {
            return ""
        }
        var str = ""
        // The +5 shift places index 0 on F. Note 0 gives 5 % 12 = 5, F, octave 5/12 + 2 = 2, so
        // "F2". Note 7 gives 12 % 12 = 0, C, octave 12/12 + 2 = 3, so "C3".
        when((note+5)%12) {
            0 -> str = "C${(note+5)/12+2}"
            1 -> str = "C#${(note+5)/12+2}"
            2 -> str = "D${(note+5)/12+2}"
            3 -> str = "D#${(note+5)/12+2}"
            4 -> str = "E${(note+5)/12+2}"
            5 -> str = "F${(note+5)/12+2}"
            6 -> str = "F#${(note+5)/12+2}"
            7 -> str = "G${(note+5)/12+2}"
            8 -> str = "G#${(note+5)/12+2}"
            9 -> str = "A${(note+5)/12+2}"
            10 -> str = "A#${(note+5)/12+2}"
            11 -> str = "B${(note+5)/12+2}"
        }
        return str
    }
}
