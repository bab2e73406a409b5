/*
 * Shows a one- or two-page explanation chosen by the section string that the shared
 * SongSelectionViewModel returns: "corpo", "respiracao", "dicas" or "vocalise". A step counter
 * picks the page and is reset to 1 in onCreateView. The next and back buttons move the counter and
 * call updateContent, which rewrites the title, text, image and button labels. When the next
 * button shows the finish label, pressing it navigates to exercise selection instead of advancing.
 * The binding exists only between onCreateView and onDestroyView.
 */
package com.allelia.learnsing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import viewmodel.SongSelectionViewModel
import viewmodel.SongSelectionViewModelFactory
import com.allelia.LearnToSingApplication
import databinding.ExplainingBinding

class ExplainingFragment: Fragment() {

    @Suppress("PropertyName")
    private var _binding: ExplainingBinding? = null
    /**
     * Non-null view of _binding; it throws if read before onCreateView or after onDestroyView.
     */
    @Suppress("PropertyName")
    private val binding get() = _binding!!
    /**
     * Scoped to the activity, so this fragment gets the same instance as any other fragment of the
     * activity that uses activityViewModels; the factory takes the song DAO from the application's
     * database.
     */
    private val viewModel: SongSelectionViewModel by activityViewModels {
        SongSelectionViewModelFactory((activity?.application as LearnToSingApplication).database.getSongDao())
    }
    /**
     * Page within the current section, 1 or 2; the single-page sections never read it.
     */
    private var step = 1

    private fun onContinueClick(view: View) {
        // The button's current text, set by updateContent, decides between leaving and advancing:
        // the finish label marks the last page.
        if ((view as Button).text == getString(R.string.botao_fim)){
            try {
                findNavController().navigate(R.id.action_explainingFragment_to_selecaoExercicioFragment)
            }
            catch (e: Exception){
                // navigation errors are ignored
            }
        }
        else {
            // For example, on page 1 of respiracao the step becomes 2, and updateContent shows the
            // exhale image, the back button and the finish label.
            step += 1
            updateContent()
            binding.scrollView.scrollTo(0, 0)
        }
    }

    private fun onBackClick(view: View){
        // updateContent shows the back button only on step 2 of the two-page sections, so this
        // normally takes the step from 2 back to 1.
        step -= 1
        updateContent()
        binding.scrollView.scrollTo(0, 0)
    }

    /**
     * The section checks are separate ifs, and a section matching none leaves the layout as it is.
     * In corpo and vocalise the step is ignored and the next button gets the finish label at once.
     * In respiracao and dicas, step 1 gets the next label and step 2 the finish label.
     */
    private fun updateContent(){
        if (viewModel.getSection() == "corpo") {
            binding.imageView.visibility = View.GONE
            binding.titleText.text = getString(R.string.parte0_postura_titulo)
            binding.contentText.text = getString(R.string.parte0_postura)
            binding.nextButton.text = getString(R.string.botao_fim)

        }
        if (viewModel.getSection() == "respiracao") {
            binding.titleText.text = getString(R.string.parte0_respiracao_titulo)
            when (step) {
                1 -> {
                    binding.contentText.text = getString(R.string.parte0_respiracao_1)
                    binding.imageView.setImageResource(R.drawable.inspiracao)
                    binding.backButton.visibility = View.INVISIBLE
                    binding.nextButton.text = getString(R.string.botao_proximo)
                }
                2 -> {
                    binding.contentText.text = getString(R.string.parte0_respiracao_2)
                    binding.imageView.setImageResource(R.drawable.expiracao)
                    binding.backButton.visibility = View.VISIBLE
                    binding.nextButton.text = getString(R.string.botao_fim)
                }
            }
        }
        if (viewModel.getSection() == "dicas") {
            binding.imageView.visibility = View.GONE
            when(step){
                1 -> {
                    binding.titleText.text = getString(R.string.parte0_dicas_bom_titulo)
                    binding.contentText.text = getString(R.string.parte0_dicas_bom)
                    binding.backButton.visibility = View.INVISIBLE
                    binding.nextButton.text = getString(R.string.botao_proximo)
                }
                2 -> {
                    binding.titleText.text = getString(R.string.parte0_dicas_ruim_titulo)
                    binding.contentText.text = getString(R.string.parte0_dicas_ruim)
                    binding.backButton.visibility = View.VISIBLE
                    binding.nextButton.text = getString(R.string.botao_fim)
                }
            }
        }
        if (viewModel.getSection() == "vocalise") {
            binding.imageView.visibility = View.GONE
            binding.titleText.text = getString(R.string.parte0_vocalise_titulo)
            binding.contentText.text = getString(R.string.parte0_vocalise)
            binding.nextButton.text = getString(R.string.botao_fim)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The fragment instance can outlive its view on the back stack, so the step is reset here
        // and a rebuilt view starts again at page 1.
        step = 1
        _binding = ExplainingBinding.inflate(inflater)
        binding.lifecycleOwner = viewLifecycleOwner
        binding.viewModel = viewModel
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view is gone: the fragment on the back stack keeps none of it.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Initial Content
        updateContent()
        binding.nextButton.setOnClickListener { onContinueClick(it) }
        binding.backButton.setOnClickListener { onBackClick(it) }
    }



}
