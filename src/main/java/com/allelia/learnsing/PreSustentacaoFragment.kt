/*
 * Shows the maximum duration from the shared view model's durationFlow, along with a start button
 * that navigates to the sustentacao screen. While the view is at least STARTED, each emitted value
 * is written as the maximo label, its songScore and "s". If the first navigation throws, it is
 * retried in the view's lifecycle scope.
 */
package com.allelia.learnsing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import viewmodel.SongSelectionViewModel
import viewmodel.SongSelectionViewModelFactory
import com.allelia.LearnToSingApplication
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import databinding.PreSustentacaoBinding

class PreSustentacaoFragment: Fragment() {

    @Suppress("PropertyName")
    private var _binding: PreSustentacaoBinding? = null
    @Suppress("PropertyName")
    private val binding get() = _binding!!

    private val viewModel: SongSelectionViewModel by activityViewModels {
        SongSelectionViewModelFactory((activity?.application as LearnToSingApplication).database.getSongDao())
    }

    private fun onNavigateClick(view: View){
        try {
            findNavController().navigate(R.id.action_preSustentacaoFragment_to_sustentacaoFragment)
        }
        catch (e: Exception){
            try {
                // retry the navigation after a short delay once the view is started
                viewLifecycleOwner.lifecycleScope.launch {
                    // Each time the view reaches STARTED, this waits 200 ms and navigates again,
                    // swallowing any failure. The block stops when the view falls below STARTED
                    // and ends when the view is destroyed.
                    viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                        delay(200L)
                        try { findNavController().navigate(R.id.action_preSustentacaoFragment_to_sustentacaoFragment) } catch (_: Exception) { }
                    }
                }
            }
            catch (e: Exception){
                // errors of the retry are ignored
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = PreSustentacaoBinding.inflate(inflater)
        binding.lifecycleOwner = viewLifecycleOwner
        binding.viewModel = viewModel
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Update the UI
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops when the view drops below STARTED and restarts when it returns, so
            // the binding is only written while the view exists.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.durationFlow.collect {
                    binding.maxDurationText.text = getString(R.string.maximo) + it?.songScore + "s"
                }
            }
        }

        // Set the listeners
        binding.startButton.setOnClickListener { onNavigateClick(it) }
    }

}
