/*
 * Lets the user upload songs they created and browse, sort, search, page through and download
 * songs others have shared. Both lists come from the activity-scoped SongSelectionViewModel:
 * created songs from its songs() flow and shared songs from its getSharedSongs() LiveData, and
 * each update rebuilds that list's adapter. Clicking a created song opens an upload dialog, and a
 * shared song's adapter callback calls downloadSong. The sort spinner, the search dialog and the
 * paging buttons share selectedSort, defaultSort and searchText, so that a page change repeats the
 * last query with the new page number.
 */
package com.allelia.criacao

import android.app.AlertDialog
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager

import com.allelia.LearnToSingApplication
import com.allelia.data.Song

import kotlinx.coroutines.launch

import adapters.CreatedSongsAdapter
import adapters.SharedSongsAdapter

import databinding.ShareDownloadBinding

import viewmodel.SongSelectionViewModel
import viewmodel.SongSelectionViewModelFactory

import com.allelia.learnsing.R

class ShareDownloadFragment: Fragment(), View.OnClickListener, AdapterView.OnItemSelectedListener {
    private var _binding: ShareDownloadBinding? = null
    private var uploadDialog: AlertDialog? = null
    private var searchDialog: AlertDialog? =null
    private var searchText: String? = null
    /**
     * Non-null view of _binding, valid only after onCreateView assigns it; reading it earlier
     * throws.
     */
    private val binding get() = _binding!!
    /**
     * Shared with the activity, so the page number and loaded lists are the same for every
     * fragment of that activity.
     */
    private val viewModel: SongSelectionViewModel by activityViewModels {
        SongSelectionViewModelFactory((activity?.application as LearnToSingApplication).database.getSongDao())
    }
    /**
     * Mirrors the spinner position: 1 is rating order, 2 is earliest order, 3 is search, and 0 is
     * the first entry that only showSearchDialog sets.
     */
    private var selectedSort: Int = 0
    /**
     * Only compared with 3; once showSearchDialog sets it to 3, spinner position 0 means the
     * search results.
     */
    private var defaultSort: Int = 1
    private val songClickListener: (Song) -> Unit = {
        songParam: Song ->
        showUploadDialog(clickedSong = songParam)
    }
    
    private fun showUploadDialog(clickedSong: Song) {
        val alertDialogBuilder = AlertDialog.Builder(requireContext())
        alertDialogBuilder.setView(layoutInflater.inflate(R.layout.upload_dialog, null))

        uploadDialog = alertDialogBuilder
            .setPositiveButton(getString(R.string.enviar)) { _, _ -> onUploadConfirmed(clickedSong) }
            .setNegativeButton(getString(R.string.cancelar)) { _, _ -> onUploadCancelled() }
            .create()
        uploadDialog?.show()

    }
    private fun onUploadConfirmed(
        clickedSong: Song
    ) {
        // Author name and comments are read from the dialog's own inflated view, so this must run
        // while uploadDialog still holds that dialog.
        viewModel.uploadSong(clickedSong, uploadDialog?.findViewById<EditText>(R.id.edit_text_nome_autor)?.text.toString(),
            uploadDialog?.findViewById<EditText>(R.id.edit_text_comentarios_autor)?.text.toString())
        Toast.makeText(
            requireContext(),
            requireContext().getString(R.string.enviado_com_sucesso),
            Toast.LENGTH_SHORT
        ).show()
    }
    private fun onUploadCancelled() {}
    private fun onHideListClick(v: View?) {
        binding.createdSongsList.visibility = View.GONE
        binding.collapsedListView.visibility = View.VISIBLE
    }
    private fun onShowListClick(view: View) {
        binding.createdSongsList.visibility = View.VISIBLE
        binding.collapsedListView.visibility = View.GONE
    }

    private fun onNextPageClick(view: View) {
        // The page is changed first, and then the current query is issued again for that page.
        viewModel.setPage(viewModel.getPage() + 1)

        when (selectedSort) {
            // After a search, selectedSort is 0 and defaultSort is 3, so the next page repeats
            // searchSongs with the stored searchText; otherwise position 0 falls back to rating
            // order.
            0 -> if (defaultSort == 3) {
                viewModel.searchSongs("name", searchText)
            } else {
                viewModel.loadSongs("order_by_rating")
            }

            1 -> viewModel.loadSongs("order_by_rating")
            2 -> viewModel.loadSongs("order_by_earliest")
            3 -> viewModel.searchSongs("name", searchText)
        }
    }

    private fun onPreviousPageClick(view: View) {
        // Page 0 is the lowest; at page 0 nothing is reloaded.
        if (viewModel.getPage() == 0) return
        viewModel.setPage(viewModel.getPage() - 1)

        when (selectedSort) {
            0 -> if (defaultSort == 3) {
                viewModel.searchSongs("name", searchText)
            } else {
                viewModel.loadSongs("order_by_rating")
            }

            1 -> viewModel.loadSongs("order_by_rating")
            2 -> viewModel.loadSongs("order_by_earliest")
            3 -> viewModel.searchSongs("name", searchText)
        }

    }

    private fun showSearchDialog() {
        val titleView = TextView(requireContext())
        titleView.text = titleView.resources.getString(R.string.buscar)

        titleView.textSize = 20f
        titleView.setTypeface(null, Typeface.BOLD)
        titleView.gravity = Gravity.CENTER

        titleView.setTextColor(resources.getColor(R.color.white, requireContext().theme))

        val alertDialogBuilder = AlertDialog.Builder(requireContext())
        searchDialog = alertDialogBuilder.setCustomTitle(titleView)
            .setView(layoutInflater.inflate(R.layout.busca_dialog, null))
            .setPositiveButton(getString(R.string.enviar)) { _, _ -> onSearchConfirmed() }
            .setNegativeButton(getString(R.string.cancelar)) { _ , _ -> onSearchCancelled() }
            .create()
        searchDialog?.show()

        // Paging keeps using the search results while the spinner shows its first entry
        selectedSort = 0
        // Set before setSelection(0) below, so the listener fired by that call sees selectedSort
        // equal to 0 and returns early instead of restoring position 3.
        defaultSort = 3

        binding.sortSpinner.setSelection(0)

    }

    private fun onSearchConfirmed() {
        // Stored so that the paging buttons can repeat the same search later.
        searchText = searchDialog?.findViewById<EditText>(R.id.id_busca)?.text.toString()
        viewModel.searchSongs("name", searchText)
    }
    private fun onSearchCancelled() {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = ShareDownloadBinding.inflate(inflater)

        binding.lifecycleOwner = viewLifecycleOwner
        binding.viewModel = viewModel

        // Each new view starts from page 0, even though the view model outlives the view.
        viewModel.setPage(0)

        return binding.root
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each emission replaces the layout manager and the adapter and hides the loading
        // indicator, which stays visible until the first list arrives.
        viewModel.getSharedSongs().observe(viewLifecycleOwner) { songs: List<Song> ->
            binding.sharedSongsList.layoutManager = LinearLayoutManager(requireContext())
            binding.sharedSongsList.adapter = SharedSongsAdapter(
                {
                    song -> viewModel.downloadSong(song)
                },
                songs, viewModel
            )

            binding.loadingIndicator.visibility = View.GONE
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {

                // Collected only while the view is at least STARTED; collection stops below that
                // state and restarts when the view is started again.
                viewModel.songs().collect { songs ->
                    binding.createdSongsList.layoutManager = LinearLayoutManager(requireContext())
                    binding.createdSongsList.adapter = CreatedSongsAdapter(
                        songClickListener,
                        songs
                    )
                }
            }
        }

        binding.hideListButton.setOnClickListener(::onHideListClick)
        binding.showListButton.setOnClickListener(::onShowListClick)

        ArrayAdapter.createFromResource(
            requireContext(),
            R.array.ordenacao_spinner,
            android.R.layout.simple_spinner_item

        ).also {adapter ->
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            binding.sortSpinner.adapter = adapter
        }

        // Set after the adapter. An initial callback at position 0 returns early because
        // selectedSort starts at 0.
        binding.sortSpinner.onItemSelectedListener = this
        binding.nextPageButton.setOnClickListener(::onNextPageClick)
        binding.previousPageButton.setOnClickListener(::onPreviousPageClick)

        // The first load uses rating order at page 0.
        viewModel.loadSongs("order_by_rating")
    }
    override fun onClick(view: View) = when(view.id) {
        R.id.song_created -> {
            // Looks the expandable section up in the activity's layout, not in this fragment's
            // binding.
            requireActivity().findViewById<LinearLayout>(R.id.parte_expandivel).visibility = View.VISIBLE
        }
        else -> {}
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Picking the same rating or earliest entry again does nothing. Position 3 is not filtered
        // here, so it always reopens the search dialog.
        if (selectedSort == position && (position == 1 || position == 2 || position == 0)) return

        // The first entry cannot be chosen directly; restore the previous choice
        if (position == 0) {
            // For example, with selectedSort at 2, choosing position 0 moves the spinner back to
            // 2. That callback then returns at the first check.
            binding.sortSpinner.setSelection(selectedSort)
            return
        }

        selectedSort = position

        when (position) {
            1 ->
            {
                // Any new sort or search starts again from page 0.
                viewModel.setPage(0)
                viewModel.loadSongs("order_by_rating")
            }
            2 ->
            {
                viewModel.setPage(0)
                viewModel.loadSongs("order_by_earliest")
            }
            3 ->
            {
                viewModel.setPage(0)
                showSearchDialog()
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        TODO("Not yet implemented")
    }

}
