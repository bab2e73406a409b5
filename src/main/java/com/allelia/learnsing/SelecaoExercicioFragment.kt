/*
 * Shows the exercise-selection screen. It inflates a data-bound layout and observes the song list
 * from a view model shared with the host activity. It splits the songs by their onlyExercise value
 * into three lists plus one score entry. Collection runs on the IO dispatcher while the view is at
 * least STARTED, and each emission switches to the main thread to rebuild all three adapters.
 * Tapping a song stores it as the view model's selected song before navigating, while onClick
 * routes the fixed buttons to their screens.
 */
package com.allelia.learnsing

import adapter.SongListAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.Navigation
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.allelia.LearnToSingApplication
import databinding.FragmentSongsBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import viewmodel.SongSelectionViewModel
import viewmodel.SongSelectionViewModelFactory

/**
 * A simple [Fragment] subclass.
 */
class SelecaoExercicioFragment : Fragment() {
    /**
     * Set in onCreateView; requireBinding throws if it is read while this is still null.
     */
    private var binding: FragmentSongsBinding? = null
    private val requireBinding: FragmentSongsBinding
        get() = binding!!

    /**
     * Scoped to the host activity, so the same instance outlives this fragment's view and is
     * shared with fragments of that activity that request it the same way; it is built from the
     * song DAO of the application's database.
     */
    private val viewModel: SongSelectionViewModel by activityViewModels {
        val appComponent = (activity?.application as LearnToSingApplication).database.getSongDao()
        SongSelectionViewModelFactory(appComponent)
    }
    private val requireViewModel: SongSelectionViewModel
        get() {
            return viewModel
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding= FragmentSongsBinding.inflate(inflater)
        requireBinding.lifecycleOwner = viewLifecycleOwner

        // repeatOnLifecycle runs the block each time the view reaches STARTED and cancels it when
        // the view drops below that state.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                requireBinding.viewModel = requireViewModel
            }
        }

        // Exposes the fragment to the layout so its binding expressions can call onClick.
        requireBinding.fragment = this

        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {

                // Every emission recomputes the groups and replaces all adapters. For example,
                // songs with onlyExercise values 1, 1, 2 and 4 give two rows in the first list,
                // one in the second, none in the third, and the score comes from the song with
                // value 4.
                requireViewModel.songs.collect{ songs ->

                    val firstListSongs = songs.filter { song ->
                        song.onlyExercise == 1
                    }
                    val secondListSongs = songs.filter { song ->
                        song.onlyExercise == 2
                    }
                    val thirdListSongs = songs.filter { song ->
                        song.onlyExercise == 3
                    }
                    withContext(Dispatchers.Main){
                        // Shows the score of the first song whose onlyExercise is 4, suffixed with
                        // "s", so a songScore of 12 reads "12s".
                        requireBinding.scoreText.text = "${songs.filter {song -> song.onlyExercise == 4 }[0].songScore}s"

                        requireBinding.loadingIndicator.visibility=View.GONE

                        requireBinding.firstExerciseList.layoutManager = LinearLayoutManager(requireContext())
                        // The click callback writes the tapped song into selectedSong before
                        // navigating, so the next screen can read it from the shared view model.
                        requireBinding.firstExerciseList.adapter = SongListAdapter (
                            requireContext(),
                            { song ->
                                requireViewModel.selectedSong.value = song
                                try {
                                    // Navigation errors, such as an action that is not available
                                    // from the current destination, are caught and ignored.
                                    view?.let { Navigation.findNavController(it)?.navigate(R.id.action_selecaoExercicioFragment_to_preExerciseFragment)
                                    }
                                } catch (e:Exception) {}
                            },
                            firstListSongs
                        )

                        // Vertical scrolling is turned off here and for the third list, so these
                        // lists never scroll by themselves; the first list keeps the default
                        // behaviour.
                        requireBinding.secondExerciseList.layoutManager = object:LinearLayoutManager(requireContext()) {
                            override fun canScrollVertically(): Boolean {
                                return false
                            }
                        }
                        requireBinding.secondExerciseList.adapter = SongListAdapter (
                            requireContext(),
                            { song ->
                                requireViewModel.selectedSong.value = song
                                try {
                                    view?.let { Navigation.findNavController(it)?.navigate(R.id.action_selecaoExercicioFragment_to_preExerciseFragment)
                                    }
                                } catch (e:Exception) {}
                            },
                            secondListSongs
                        )

                        requireBinding.thirdExerciseList.layoutManager = object:LinearLayoutManager(requireContext()) {
                            override fun canScrollVertically(): Boolean {
                                return false
                            }
                        }
                        requireBinding.thirdExerciseList.adapter = SongListAdapter (
                            requireContext(),
                            { song ->
                                requireViewModel.selectedSong.value = song
                                try {
                                    view?.let { Navigation.findNavController(it)?.navigate(R.id.action_selecaoExercicioFragment_to_preExerciseFragment)
                                    }
                                } catch (e:Exception) {}
                            },
                            thirdListSongs
                        )
                    }
                }
            }
        }
        return requireBinding.root
    }

    fun onClick(view: View) {
        // Only these four ids select an explanation, so the null branch below is never taken from
        // here.
        if (view.id==R.id.respiracao||view.id==R.id.corpo||view.id==R.id.dicas||view.id==R.id.vocalise) {
            requireViewModel.selectExplanation(
                when (view.id) {
                    R.id.respiracao -> "respiracao"
                    R.id.corpo -> "corpo"
                    R.id.dicas -> "dicas"
                    R.id.vocalise -> "vocalise"
                    else -> null
                }
            )
            // If navigation throws, the click is retried once from a coroutine that waits 200 ms
            // after the view is STARTED; the retry also swallows failures.
            try {
                findNavController().navigate(R.id.action_selecaoExercicioFragment_to_explainingFragment)
            } catch (e:Exception) {
                try {
                    viewLifecycleOwner.lifecycleScope.launch {
                        viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                            delay(200)
                            try { findNavController().navigate(R.id.action_selecaoExercicioFragment_to_explainingFragment) } catch (_: Exception) { }
                        }
                    }
                } catch (e:Exception){}
            }
        } else if(view.id==R.id.sustentacao) {
            // The sustain button has its own destination and sets no explanation key.
            try {
                findNavController().navigate(R.id.action_selecaoExercicioFragment_to_preSustentacaoFragment)
            } catch (e:Exception) {
                try {
                    viewLifecycleOwner.lifecycleScope.launch {
                        viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                            delay(200)
                            try { findNavController().navigate(R.id.action_selecaoExercicioFragment_to_preSustentacaoFragment) } catch (_: Exception) { }
                        }
                    }
                } catch (e:Exception){}
            }
        }else {
            // Any other clicked view goes to the pre-exercise screen with whatever song is already
            // selected, using the same delayed retry.
            try {
                findNavController().navigate(R.id.action_selecaoExercicioFragment_to_preExerciseFragment)
            } catch (e:Exception) {
                try {
                    viewLifecycleOwner.lifecycleScope.launch {
                        viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                            delay(200)
                            try { findNavController().navigate(R.id.action_selecaoExercicioFragment_to_preExerciseFragment) } catch (_: Exception) { }
                        }
                    }
                } catch (e:Exception){}
            }
        }
    }
}
