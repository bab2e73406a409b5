package com.allelia.criacao

import adapters.SongAdapter
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.allelia.LearnToSingApplication
import com.allelia.data.Song
import com.allelia.learnsing.R
import databinding.FragmentSelecaoCriacaoBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import viewmodel.SongSelectionViewModel
import viewmodel.SongSelectionViewModelFactory

/**
 * Criação
 */
class SelecaoCriacaoFragment : Fragment() {

    private var _binding: FragmentSelecaoCriacaoBinding? = null
    private var pendingJob: Job? = null
    private var handlingIntent = false

    /**
     * Scoped to the activity, so the selection and the song parts persist across navigation
     * between fragments of the same activity.
     */
    private val viewModel: SongSelectionViewModel by activityViewModels {
        SongSelectionViewModelFactory(
            (activity?.application as LearnToSingApplication).database.getSongDao()
        )
    }

    /**
     * The song is selected first because handleSelectedFile reads the selection once the document
     * has been created.
     */
    private val songCallback: (Song) -> Unit = {
        viewModel.selectedSong.value = it
        xmlExportLauncher.launch(it.songName + ".xml")
    }

    /**
     * The name passed to launch is only a suggestion. A cancelled picker yields a null uri, which
     * handleSelectedFile ignores.
     */
    private val xmlExportLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("text/xml")
    ) { uri -> handleSelectedFile(uri) }

    private val pickFileLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        handlePickedUri(uri)
    }

    /**
     * Executa recursos de inicialização para este fragmento.
     * preparando o layout e inflando-o
     *
     * @param inflater O objeto LayoutInflater que pode ser usado para inflar
     * quaisquer visualizações no fragmento.
     *
     * @param savedInstanceState Se não for nulo, este fragmento está sendo recriado a partir
     * de um estado anterior salvo.
     *
     * @return A nova visualização a ser prestada a partir deste fragmento.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Runs before the binding exists and only reads the activity intent. Its job is launched
        // on viewLifecycleOwner's scope, so it is cancelled if the view is destroyed first.
        checkIncomingIntent()
        _binding = FragmentSelecaoCriacaoBinding.inflate(inflater)

        binding.lifecycleOwner = viewLifecycleOwner
        binding.viewModel = viewModel
        return binding.root
    }

    /**
     * Chamado imediatamente após onCreateView
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (handlingIntent) {
            // Wait for intent processing to finish before setting up the listeners
            viewLifecycleOwner.lifecycleScope.launch {
                pendingJob?.join()
                // A successful import leaves handlingIntent true and navigates away, so
                // listeners are set up here only when the import failed or was rejected.
                if (!handlingIntent) setupListeners()
            }
        } else {
            setupListeners()
        }
    }

    fun setupListeners() {
        binding.createButton.setOnClickListener { onCreateButtonClick(it) }
        binding.shareButton.setOnClickListener { onShareButtonClick(it) }
        binding.selectFileButton.setOnClickListener { onSelectFileClick(it) }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.songs().collect { list ->
                    binding.progressBar.visibility = View.GONE
                    // The layout manager and adapter are rebuilt on every emission of the list.
                    binding.songList.layoutManager = LinearLayoutManager(requireContext())
                    binding.songList.adapter = SongAdapter(
                        { song: Song ->
                            viewModel.selectedSong.value = song
                            try {
                                // A navigation failure is swallowed, so the tap then has no
                                // effect.
                                view?.findNavController()
                                    ?.navigate(R.id.action_selecaoCriacaoFragment_to_preExercicioCriadoFragment)
                            } catch (_: Exception) {}
                        },
                        { songName: String -> viewModel.removeSong(songName) },
                        list,
                        songCallback
                    )
                }
            }
        }
    }

    /**
     * Chama o fragmento de criação de exercício de canto.
     * @param view   A visualização do fragmento.
     */
    private fun onCreateButtonClick(view: View) {
        viewModel.selectedSong.value = null
        try {
            // If navigation throws, it is tried once more after 200 ms, once the view is at least
            // STARTED.
            findNavController().navigate(R.id.action_selecaoCriacaoFragment_to_crieFragment)
        } catch (_: Exception) {
            try {
                viewLifecycleOwner.lifecycleScope.launch {
                    viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                        delay(200)
                        try { findNavController().navigate(R.id.action_selecaoCriacaoFragment_to_crieFragment) } catch (_: Exception) { }
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    private fun onShareButtonClick(view: View) {
        try {
            findNavController().navigate(R.id.action_selecaoCriacaoFragment_to_shareDownloadFragment)
        } catch (_: Exception) {
            try {
                viewLifecycleOwner.lifecycleScope.launch {
                    viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                        delay(200)
                        try { findNavController().navigate(R.id.action_selecaoCriacaoFragment_to_shareDownloadFragment) } catch (_: Exception) { }
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Chama o seletor de arquivos para selecionar o arquivo musicxml para o exercício
     * @param view   A visualização do fragmento.
     */
    private fun onSelectFileClick(view: View) {
        // Any type is accepted because the reader also takes .mxl and .zip files, not only XML.
        pickFileLauncher.launch("*/*")
    }

    /**
     * Grava o exercício selecionado no arquivo criado e o compartilha.
     * @param uri    O arquivo criado.
     */
    private fun handleSelectedFile(uri: Uri?) {
        val song = viewModel.selectedSong.value
        if (song != null && uri != null) {
            MusicXmlWriter.write(song, this.requireContext(), uri)
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.type = "application/xml"
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the app chosen in the chooser read the created document through its uri.
            sendIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            startActivity(
                Intent.createChooser(
                    sendIntent, song.songName
                )
            )
        }
    }

    /**
     * Valid only after onCreateView has assigned _binding.
     */
    private val binding get() = _binding!!

    /**
     * Lê o arquivo escolhido, salva os exercícios encontrados nele
     * (um por parte, quando houver várias) e atualiza a lista.
     */
    private fun handlePickedUri(uri: Uri?) {
        if (uri == null) return
        val filename = try {
            this.requireContext().contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME).also { cursor.moveToFirst() }
                    .let { cursor.getString(it) }
            }
        } catch (_: Exception) { null }
        // The picked file is read once; a later restart of the screen does not read it again.
        viewLifecycleOwner.lifecycleScope.launch {
            val songs = withContext(Dispatchers.IO) {
                MusicXmlReader.read(uri, requireContext(), filename)
            }
            // An unreadable file returns without a toast or any list update.
            if (songs == null) return@launch
            if (songs.size == 1) {
                viewModel.saveSong(songs[0], false)
            } else {
                // With several parts, each is renamed with a "_pt" suffix so the parts do not
                // share one name.
                var count = 1
                for (s in songs) {
                    s.songName = s.songName + "_pt" + (count++)
                    viewModel.saveSong(s, false)
                }
            }
            // An empty list shows no toast but is still passed to updateSongs.
            if (songs.isNotEmpty()) {
                Toast.makeText(requireContext(), "$filename " + getString(R.string.baixado), Toast.LENGTH_SHORT).show()
            }
            viewModel.updateSongs(songs)
        }
    }

    /**
     * Verifica se a activity foi aberta com um arquivo (ACTION_SEND ou ACTION_VIEW)
     * e, nesse caso, inicia a importação dele.
     */
    private fun checkIncomingIntent() {
        if (activity?.intent?.action != Intent.ACTION_SEND &&
            activity?.intent?.action != Intent.ACTION_VIEW
        ) {
            handlingIntent = false
            return
        }
        activity?.intent?.type ?: run {
            handlingIntent = false
            return
        }
        handlingIntent = true
        pendingJob = viewLifecycleOwner.lifecycleScope.launch {
            processIncomingIntent()
            // Clearing the type makes the type check above return early, so a recreated fragment does
            // not import the same intent again.
            activity?.intent?.type = null
        }
    }

    /**
     * Importa o arquivo recebido pela intent e navega para o exercício
     * (ou para a partitura, quando o arquivo tiver várias partes).
     */
    private suspend fun processIncomingIntent() {
        val filename = try {
            (activity?.intent?.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri ?: activity?.intent?.data)?.let {
                this@SelecaoCriacaoFragment.requireContext().contentResolver.query(it, null, null, null, null)
                    ?.use { cursor ->
                        cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME).also { cursor.moveToFirst() }
                            .let { cursor.getString(it) }
                    }
            }
        } catch (e: Exception) { handlingIntent = false; null }

        // A MIME type other than XML falls back to the file extension. A null filename matches no
        // extension and is rejected.
        if (activity?.intent?.type != "text/xml" && activity?.intent?.type != "application/xml") {
            if (listOf(".mxl", ".zip", ".musicxml", ".xml").none { filename?.endsWith(it) == true }) {
                handlingIntent = false
                Toast.makeText(context, R.string.fileFormatMusicXML, Toast.LENGTH_LONG).show()
                return
            }
        }
        // ACTION_SEND carries the file in EXTRA_STREAM and ACTION_VIEW carries it in data. If
        // neither holds a Uri, the method returns without a message and the screen works as usual.
        val uri = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            activity?.intent?.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        else
            @Suppress("DEPRECATION") (activity?.intent?.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri))
            ?: activity?.intent?.data ?: run { handlingIntent = false; return }
        val songs = withContext(Dispatchers.IO) {
            MusicXmlReader.read(uri, this@SelecaoCriacaoFragment.requireContext(), filename)
        }
        // A null result means the file could not be read as MusicXML, while an empty list means it
        // was read but held no exercises.
        if (songs == null) {
            handlingIntent = false
            Toast.makeText(context, R.string.fileFormatMusicXML, Toast.LENGTH_LONG).show()
            return
        }
        if (songs.size == 1) {
            viewModel.saveSong(songs[0], false)
            // Selected before navigating, so the next screen, which shares this activity-scoped
            // view model, opens on this song.
            viewModel.selectedSong.value = songs[0]
            activity?.intent?.type = null
            navigateWithRetry(R.id.action_selecaoCriacaoFragment_to_preExercicioCriadoFragment)
        } else {
            var count = 1
            for (s in songs) {
                // Each part gets a numbered suffix, so a song "Aria" with three parts is saved as
                // "Aria_pt1", "Aria_pt2" and "Aria_pt3". This changes the Song objects before they
                // are saved.
                s.songName = s.songName + "_pt" + (count++)
                viewModel.saveSong(s, false)
                viewModel.songParts().add(s)
            }
            activity?.intent?.type = null
            navigateWithRetry(R.id.action_selecaoCriacaoFragment_to_preExercicioPartituraFragment)
        }
    }

    private fun navigateWithRetry(actionId: Int) {
        try {
            findNavController().navigate(actionId)
        } catch (_: Exception) {
            try {
                viewLifecycleOwner.lifecycleScope.launch {
                    viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                        delay(200)
                        try { findNavController().navigate(actionId) } catch (_: Exception) { handlingIntent = false }
                    }
                }
            } catch (_: Exception) {
                // Reached only if launching the retry coroutine itself throws.
                handlingIntent = false
            }
        }
    }
}
