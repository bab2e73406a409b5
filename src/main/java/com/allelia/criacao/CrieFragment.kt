/*
 * Lets the user build a score by touch on a staff view and then save it as a Song or sing it as an
 * exercise. Six note buttons choose a value with selectNote, and toggleMenu cycles their meaning
 * through modes 0, 1 and 2. Touches on the staff are passed to the staff view together with that
 * value and mode. Saving and playing both turn the staff's notes, intervals and text into the same
 * brace-wrapped strings. Saving goes through the activity-scoped view model; playing puts the Song
 * into selectedSong and navigates to the exercise screen. menuMode, selectedNote and flipPending
 * are shared by selectNote and toggleMenu and are reset whenever a new view is created.
 */
package com.allelia.criacao

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import com.allelia.LearnToSingApplication
import com.allelia.data.Song
import databinding.FragmentCrieBinding
import com.allelia.learnsing.R
import viewmodel.SongSelectionViewModel
import viewmodel.SongSelectionViewModelFactory
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CrieFragment : Fragment(), View.OnTouchListener {
    private var binding: FragmentCrieBinding? = null
    /**
     * Cycles 0 → 1 → 2 → 0 in toggleMenu. In modes 0 and 1 a touch adds a note; in mode 2 it goes
     * to onTap. The value is also passed to set_menu and applyEdit.
     */
    private var menuMode: Int = 0
    /**
     * Holds 1 to 6 for a chosen button. It is 0 before the first choice and -1 after toggleMenu,
     * so the "undo previous flip" step in selectNote then matches no flipper.
     */
    private var selectedNote: Int = 0
    /**
     * Set by selectNote and cleared by toggleMenu. It tells toggleMenu that the selected button's
     * flipper was advanced and must be advanced once more.
     */
    private var flipPending: Boolean = false
    private var songName: String? = null
    /**
     * Copied from the loaded song and reused as localId when playing, with 0 when it is null.
     */
    private var songId: Int? = null
    /**
     * Assigned only after the save dialog is shown, and read by onSaveConfirmed.
     */
    private var nameEditText: EditText? = null

    /**
     * The view model is shared with the other fragments of the same activity. Its factory gets the
     * song DAO from the application's database.
     */
    private val viewModel: SongSelectionViewModel by activityViewModels {
        val database = (activity?.application as LearnToSingApplication).database
        SongSelectionViewModelFactory(database.getSongDao())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentCrieBinding.inflate(inflater)
        binding?.run {
            lifecycleOwner = viewLifecycleOwner
            viewModel = this@CrieFragment.viewModel
            fragment = this@CrieFragment
            scoreView.setOnTouchListener(this@CrieFragment)
        }
        // The fragment object can outlive its view, so every field is reset here to keep old
        // selection or menu state from leaking into the new view.
        menuMode = 0
        selectedNote = 0
        flipPending = false
        songName = null
        songId = null
        nameEditText = null
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // loadSong reports failure by returning false, and a null binding counts the same way;
        // both show the warning toast. The name and id are kept even when loading fails.
        viewModel.selectedSong.value?.let { song ->
            if (!(binding?.scoreView?.loadSong(song) ?: false)) {
                Toast.makeText(requireContext(), R.string.conversao_nao_perfeita, Toast.LENGTH_LONG).show()
            }
            songName = song.songName
            songId = song.localId
        }

        // Normal note
        onClick(binding!!.bNota1)

        // ads
        activity?.findViewById<View?>(R.id.adView)?.visibility = View.VISIBLE
    }

    /**
     * Dispatches by view id and does nothing once the binding is gone. The arrow buttons move the
     * staff cursor and redraw it only when the position changes.
     */
    fun onClick(v: View) {
        val binding = binding ?: return
        when (v.id) {
            R.id.b_nota1 -> selectNote(1)
            R.id.b_nota2 -> selectNote(2)
            R.id.b_nota3 -> selectNote(3)
            R.id.b_nota4 -> selectNote(4)
            R.id.b_nota5 -> selectNote(5)
            R.id.b_nota6 -> selectNote(6)
            R.id.mais -> toggleMenu()
            R.id.play -> playExercise()
            R.id.salvar -> showSaveDialog()
            R.id.setas_cima -> {
                // Keeps posicao_vertical within -1..50. For example, from 0 a press goes to -1,
                // and the next press is ignored.
                if (binding.scoreView.posicao_vertical > -1) {
                    binding.scoreView.posicao_vertical--
                    binding.scoreView.invalidate()
                }
            }
            R.id.setas_baixo -> {
                if (binding.scoreView.posicao_vertical < 50) {
                    binding.scoreView.posicao_vertical++
                    binding.scoreView.invalidate()
                }
            }
            // Moving right has no upper bound, while moving left stops at 0.
            R.id.setas_direita -> {
                binding.scoreView.posicao_horizontal++
                binding.scoreView.invalidate()
            }
            R.id.setas_esquerda -> {
                if (binding.scoreView.posicao_horizontal > 0) {
                    binding.scoreView.posicao_horizontal--
                    binding.scoreView.invalidate()
                }
            }
        }
    }

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        // Acts only for the staff view, and on every event action delivered, not just
        // presses. Returning false leaves the event unconsumed.
        if (view.id == R.id.score_view) {
            val x = event.x
            val y = event.y

            binding?.run {
                // Modes 0 and 1 share addNote and differ only by the mode passed in. Any other
                // mode only redraws.
                when (menuMode) {
                    0, 1 -> {
                        scoreView.addNote(x, y, selectedNote, menuMode)
                    }
                    2 -> {
                        scoreView.onTap(x, y, selectedNote)
                    }
                }
                scoreView.invalidate()
            }
        }

        return false
    }

    /**
     * First undoes the selected button's flip so no flipper is left advanced. It then clears the
     * selection in both the fragment and the staff, and swaps all twelve button backgrounds to the
     * next mode's drawables.
     */
    private fun toggleMenu() {
        binding?.run {
            if (this@CrieFragment.flipPending) {
                when (selectedNote) {
                    1 -> flipNota1.showNext()
                    2 -> flipNota2.showNext()
                    3 -> flipNota3.showNext()
                    4 -> flipNota4.showNext()
                    5 -> flipNota5.showNext()
                    6 -> flipNota6.showNext()
                }
            }
            flipPending = false
            selectedNote = -1
            scoreView.posicao_selecionada = -1
            when (this@CrieFragment.menuMode) {
                0 -> {
                    bNota1.setBackgroundResource(R.drawable.pausa1)
                    bNota1s.setBackgroundResource(R.drawable.pausa1_s)
                    bNota2.setBackgroundResource(R.drawable.pausa2)
                    bNota2s.setBackgroundResource(R.drawable.pausa2_s)
                    bNota3.setBackgroundResource(R.drawable.pausa3)
                    bNota3s.setBackgroundResource(R.drawable.pausa3_s)
                    bNota4.setBackgroundResource(R.drawable.pausa4)
                    bNota4s.setBackgroundResource(R.drawable.pausa4_s)
                    bNota5.setBackgroundResource(R.drawable.pausa5)
                    bNota5s.setBackgroundResource(R.drawable.pausa5_s)
                    bNota6.setBackgroundResource(R.drawable.pausa6)
                    bNota6s.setBackgroundResource(R.drawable.pausa6_s)
                    menuMode = 1
                }
                1 -> {
                    bNota1.setBackgroundResource(R.drawable.texto)
                    bNota1s.setBackgroundResource(R.drawable.texto_s)
                    bNota2.setBackgroundResource(R.drawable.delete)
                    bNota2s.setBackgroundResource(R.drawable.delete_s)
                    bNota3.setBackgroundResource(R.drawable.novo)
                    bNota3s.setBackgroundResource(R.drawable.novo_s)
                    bNota4.setBackgroundResource(R.drawable.edit)
                    bNota4s.setBackgroundResource(R.drawable.edit_s)
                    bNota5.setBackgroundResource(R.drawable.ponto)
                    bNota5s.setBackgroundResource(R.drawable.ponto_s)
                    bNota6.setBackgroundResource(R.drawable.duvida)
                    bNota6s.setBackgroundResource(R.drawable.duvida)
                    menuMode = 2
                }
                2 -> {
                    bNota1.setBackgroundResource(R.drawable.nota1)
                    bNota1s.setBackgroundResource(R.drawable.nota1_s)
                    bNota2.setBackgroundResource(R.drawable.nota2)
                    bNota2s.setBackgroundResource(R.drawable.nota2_s)
                    bNota3.setBackgroundResource(R.drawable.nota3)
                    bNota3s.setBackgroundResource(R.drawable.nota3_s)
                    bNota4.setBackgroundResource(R.drawable.nota4)
                    bNota4s.setBackgroundResource(R.drawable.nota4_s)
                    bNota5.setBackgroundResource(R.drawable.nota5)
                    bNota5s.setBackgroundResource(R.drawable.nota5_s)
                    bNota6.setBackgroundResource(R.drawable.nota6)
                    bNota6s.setBackgroundResource(R.drawable.nota6_s)
                    menuMode = 0
                }
            }
            // Runs after menuMode has been updated, so the staff gets the new mode, not the old
            // one.
            scoreView.set_menu(menuMode)
            scoreView.invalidate()
        }
    }

    private fun showSaveDialog() {
        val dialogBuilder = AlertDialog.Builder(requireContext())
        // Inflated without a parent because the dialog owns the view.
        val dialogView = layoutInflater.inflate(R.layout.salvando, null)
        dialogBuilder.setView(dialogView)

        dialogBuilder.setPositiveButton(R.string.salvar) { di, i ->
            onSaveConfirmed(di, i)
        }
        dialogBuilder.setNegativeButton(getString(R.string.cancelar)) { dialog, which ->
            onSaveCancelled(dialog, which)
        }

        val alert = dialogBuilder.create()
        alert.show()

        // Looked up through the dialog after show(), once its content view exists, and prefilled
        // with the loaded song's name.
        nameEditText = alert.findViewById(R.id.nome_salvar)
        nameEditText?.setText(songName)
    }

    private fun onSaveConfirmed(dialog: DialogInterface, which: Int) {
        val songName = nameEditText?.text.toString()
        val binding = binding
        // Nothing is saved without a name, a binding and at least one note; the toast is the only
        // feedback.
        if (songName.isEmpty() || binding == null || binding.scoreView.get_notas().isEmpty()) {
            Toast.makeText(requireContext(), R.string.nao_salvo, Toast.LENGTH_LONG).show()
            return
        }

        val scoreView = binding.scoreView
        // The list is wrapped in "{{" and "}}" and joined with commas, then every bracket and
        // space is removed. For example, elements printing as "[1, 2]" and "[3]" give "{{[1,
        // 2],[3]}}" and then "{{1,2,3}}".
        val notas = scoreView.get_notas().joinToString(",", "{{", "}}").replace("[", "").replace("]", "").replace(" ", "")
        val intervalos = scoreView.get_intervalos().joinToString(",", "{{", "}}").replace("[", "").replace("]", "").replace(" ", "")
        val text = scoreView.get_text().joinToString(",", "{{", "}}").replace("[", "").replace("]", "").replace(" ", "")
        val track = Song(songName = songName, songNotes = notas, songDurations = intervalos, songLyric = text)
        // Runs in the view's lifecycle scope, so the lookup is cancelled if the view is destroyed
        // first.
        viewLifecycleOwner.lifecycleScope.launch {
            // If a song with this name exists, saving waits for a yes in the overwrite dialog and
            // then passes true. No leaves the database untouched.
            if (viewModel.findSongByName(nameEditText?.text.toString()) != null) {
                val builder = AlertDialog.Builder(requireContext())
                builder.setTitle(R.string.sobrescrever)
                builder.setPositiveButton(R.string.sim) { _, _ -> viewModel.saveSong(track, true) }
                builder.setNegativeButton(R.string.nao) { _, _ -> }
                val alert = builder.create()
                alert.show()
            } else {
                viewModel.saveSong(track, false)
            }
        }
    }

    /**
     * Cancel needs no work, because the dialog's buttons dismiss it.
     */
    private fun onSaveCancelled(dialog: DialogInterface, which: Int) {}

    /**
     * Advances the previous button's flipper and then the new one's. Choosing 3 after 1 advances
     * flipper 1 and then flipper 3. Choosing the same button twice advances its flipper twice.
     */
    private fun selectNote(note: Int) {
        binding?.run {

            // unselect the previously selected note
            this@CrieFragment.flipPending = true
            when (selectedNote) {
                1 -> flipNota1.showNext()
                2 -> flipNota2.showNext()
                3 -> flipNota3.showNext()
                4 -> flipNota4.showNext()
                5 -> flipNota5.showNext()
                6 -> flipNota6.showNext()
            }

            this@CrieFragment.selectedNote = note

            when (selectedNote) {
                1 -> flipNota1.showNext()
                2 -> flipNota2.showNext()
                3 -> flipNota3.showNext()
                4 -> flipNota4.showNext()
                5 -> flipNota5.showNext()
                6 -> flipNota6.showNext()
            }
            // In mode 2, button 6 opens an external page with ACTION_VIEW and skips applyEdit.
            if (selectedNote == 6 && menuMode == 2) {
                val viewIntent =
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/7cb6OUZxAuQ"))
                startActivity(viewIntent)
                return@run
            }

            // Passes the chosen button and mode to the staff after the flippers have been updated.
            scoreView.applyEdit(selectedNote, menuMode)
        }
    }

    /**
     * The listener runs when OK is pressed.
     */
    private fun showMessage(message: String, listener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(requireContext())
            .setMessage(message)
            .setPositiveButton("OK", listener)
            .create()
            .show()
    }

    private fun playExercise() {
        // Does nothing without a binding or notes, so no permission prompt appears for an empty
        // score.
        val scoreView = (binding ?: return).scoreView
        // return if no notes to sing
        if (scoreView.get_notas().isEmpty())
            return

        // get audio permission
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            // set audio inputs
            viewModel.recordingEnabled = true
            // Turns recording on and playback off before the exercise starts.
            viewModel.playbackEnabled = false

            // set exercise to play
            viewModel.selectedSong.value = Song(
                localId = songId ?: 0,
                songName = songName ?: "",
                songNotes = scoreView.get_notas().joinToString(",", "{{", "}}").replace("[", "").replace("]", "").replace(" ", ""),
                songDurations = scoreView.get_intervalos().joinToString(",", "{{", "}}").replace("[", "").replace("]", "").replace(" ", ""),
                songLyric = scoreView.get_text().joinToString(",", "{{", "}}").replace("[", "").replace("]", "").replace(" ", ""))
            // Clears the shared save flag and rewinds to position 0 before navigating, so the
            // exercise starts from the first note.
            SongSelectionViewModel.setSaveNeeded(false)
            viewModel.currentPosition = 0

            // open audio exercise
            try {
                // If navigation throws, a retry is launched once the view is STARTED.
                // repeatOnLifecycle reruns that block every time the view reaches STARTED again,
                // and each attempt swallows its own failure.
                findNavController().navigate(R.id.action_crieFragment_to_exerciseFragment)
            } catch (e: Exception) {
                // retry the navigation after a short delay once the view is started
                try {
                    viewLifecycleOwner.lifecycleScope.launch {
                        viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                            delay(200)
                            try { findNavController().navigate(R.id.action_crieFragment_to_exerciseFragment) } catch (_: Exception) { }
                        }
                    }
                } catch (_: Exception) {
                    // ignore repeated failures
                }
            }
        }

        // if there is no audio permission, request it
        else {
            // The rationale dialog is shown only when the platform says it is needed; otherwise
            // permission is requested at once. The request goes through the activity, so the
            // result reaches the activity's callback.
            if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.RECORD_AUDIO)) {
                val requestAudioMessage = resources.getString(R.string.Sem_audio)
                showMessage(requestAudioMessage) { _, _ -> onAudioRationaleConfirmed() }
            } else {
                ActivityCompat.requestPermissions(requireActivity(), SongSelectionViewModel.permissions, SongSelectionViewModel.permissionRequestCode)
            }
        }
    }

    private fun onAudioRationaleConfirmed() {
        // Uses the same permission list and request code as the direct request in playExercise.
        ActivityCompat.requestPermissions(requireActivity(), SongSelectionViewModel.permissions, SongSelectionViewModel.permissionRequestCode)
    }
}
