/*
 * Shows the pre-exercise screen for the song selected in the activity-wide SongSelectionViewModel:
 * a star rating from its score, its cleaned lyrics, hold-to-repeat buttons that change pitch,
 * volume offset and speed, and two switches that warn when no wired or USB headset output is
 * present. RECORD_AUDIO is requested when the view is created and again from the start button, and
 * once it is granted the start button navigates to the exercise screen. The share button writes
 * the song as MusicXML into a user-chosen document and offers it to other apps. On resume, once
 * the view model's ad counter reaches 2, a cached interstitial is shown or one is loaded for a
 * later resume.
 */
package com.allelia.criacao

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import viewmodel.SongSelectionViewModel
import viewmodel.SongSelectionViewModelFactory
import com.allelia.LearnToSingApplication
import com.allelia.learnsing.R
import databinding.FragmentPreExercicioCriadoBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Implements both touch and checked-change listeners itself, so every adjustment button and both
 * switches route into the two overrides below.
 */
class PreExercicioCriadoFragment : Fragment(), View.OnTouchListener,
    CompoundButton.OnCheckedChangeListener {

    private var _binding: FragmentPreExercicioCriadoBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; any access outside that window throws.
     */
    private val binding get() = _binding!!

    private var interstitialAd: InterstitialAd? = null
    private val adUnitId: String = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"

    /**
     * Scoped to the activity, so the selected song and the adjustment values are shared with the
     * other screens of the same activity; the factory requires the application to be a
     * LearnToSingApplication.
     */
    private val viewModel: SongSelectionViewModel by activityViewModels(
        factoryProducer = {
            val app = activity?.application as LearnToSingApplication
            SongSelectionViewModelFactory(repository = app.database.getSongDao())
        }
    )

    /**
     * Guards against launching a second hold loop if another ACTION_DOWN arrives before the
     * release.
     */
    private var isTouchHeld = false
    private var holdJob: Job? = null

    /**
     * Registered as a property initializer, since registration must happen before the fragment is
     * started; the callback gets a null uri when the user cancels the picker, and then nothing is
     * written or shared.
     */
    private val xmlExportLauncher =
        registerForActivityResult(ActivityResultContracts.CreateDocument("text/xml")) { uri ->
            viewModel.selectedSong.value?.let { song ->
                if (uri != null) {
                    MusicXmlWriter.write(song, requireContext(), uri)
                    Intent().apply {
                        action = Intent.ACTION_SEND
                        type = "application/xml"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        // Lets the app picked in the chooser read the document just written.
                        flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    }.also { intent ->
                        startActivity(Intent.createChooser(intent, song.songName))
                    }
                }
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentPreExercicioCriadoBinding.inflate(inflater)
        // Needed so LiveData expressions in the layout follow the view's lifecycle and update.
        binding.lifecycleOwner = viewLifecycleOwner
        binding.viewModel = viewModel
        return binding.root
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only results for the shared request code used by every permission request in this class
        // are handled.
        if (requestCode == SongSelectionViewModel.permissionRequestCode) {
            // An empty result array means the request was interrupted, so it is treated like a
            // denial; only the first requested permission is checked.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    // navigate throws when the current destination has no such action, for
                    // instance after already leaving this screen, and that case is ignored.
                    findNavController().navigate(R.id.action_preExercicioCriadoFragment_to_exerciseFragment)
                } catch (ignored: Exception) {
                }
            } else {
                AlertDialog.Builder(requireContext())
                    .setMessage(getString(R.string.Sem_audio))
                    .setPositiveButton("OK", DialogInterface.OnClickListener { di, i ->
                        ignoreDialog(
                            di,
                            i
                        )
                    })
                    .create()
                    .show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Example: with adCount 2 and nothing cached, a load starts and nothing is shown; the
        // loaded ad is only stored, so a later resume with adCount still at 2 shows it and drops
        // the counter to 1.
        if (viewModel.adCount >= 2) {
            // A null request skips ads entirely on this resume.
            val adRequest = SongSelectionViewModel.getAdRequest()
            if (adRequest != null) {
                if (interstitialAd != null) {
                    viewModel.adCount = 1
                    interstitialAd?.show(requireActivity())
                } else {
                    InterstitialAd.load(
                        requireContext(),
                        adUnitId,
                        adRequest,
                        object : InterstitialAdLoadCallback() {

                            override fun onAdLoaded(ad: InterstitialAd) {
                                interstitialAd = ad
                                // Both the dismissal and the show failure clear the cache, so the
                                // next qualifying resume loads a fresh interstitial instead of
                                // reusing this one.
                                interstitialAd?.fullScreenContentCallback =
                                    object : FullScreenContentCallback() {

                                        override fun onAdFailedToShowFullScreenContent(error: AdError) {
                                            interstitialAd = null
                                        }

                                        override fun onAdShowedFullScreenContent() { }

                                        override fun onAdDismissedFullScreenContent() {
                                            interstitialAd = null
                                        }

                                        override fun onAdImpression() { }

                                        override fun onAdClicked() { }
                                    }
                            }

                            override fun onAdFailedToLoad(error: LoadAdError) {
                                interstitialAd = null
                            }
                        }
                    )
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view is gone: the fragment on the back stack keeps none of it.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every new view starts playback position at the beginning of the song.
        viewModel.currentPosition = 0

        // All six buttons share onTouch; adjustOnHold tells them apart by comparing the view with
        // each binding field.
        binding.pitchUpButton.setOnTouchListener(this)
        binding.pitchDownButton.setOnTouchListener(this)
        binding.volumeUpButton.setOnTouchListener(this)
        binding.volumeDownButton.setOnTouchListener(this)
        binding.speedUpButton.setOnTouchListener(this)
        binding.speedDownButton.setOnTouchListener(this)

        binding.headphoneSwitch.setOnCheckedChangeListener(this)
        binding.earphoneSwitch.setOnCheckedChangeListener(this)

        val score = viewModel.selectedSong.value?.songScore

        // Example: 55 shows star2, 90 and 100 show star5, while null, anything below 30 or
        // anything above 100 falls to star0.
        when {
            score != null && score in 30 until 50 -> binding.starImage.setImageResource(R.drawable.star1)
            score != null && score in 50 until 60 -> binding.starImage.setImageResource(R.drawable.star2)
            score != null && score in 60 until 70 -> binding.starImage.setImageResource(R.drawable.star3)
            score != null && score in 70 until 90 -> binding.starImage.setImageResource(R.drawable.star4)
            score != null && score in 90..100 -> binding.starImage.setImageResource(R.drawable.star5)
            else -> binding.starImage.setImageResource(R.drawable.star0)
        }

        // Starts empty so a song without lyrics shows no text.
        binding.lyricsText.text = ""
        val songData = viewModel.selectedSong.value?.songLyric
        if (songData != null) {
            // Example: "{{la,le}}" becomes "la, le"; the braces are removed only when present at
            // the ends.
            binding.lyricsText.text =
                songData.removePrefix("{{").removeSuffix("}}").replace(",", ", ")
        }

        // When permission is missing, the rationale case explains first and requests on OK;
        // otherwise the system request is made straight away.
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    requireActivity(),
                    Manifest.permission.RECORD_AUDIO
                )
            ) {
                showAlert(getString(R.string.Sem_audio)) { di, i -> requestAudioPermission(di, i) }
            } else {
                ActivityCompat.requestPermissions(
                    requireActivity(),
                    SongSelectionViewModel.permissions,
                    SongSelectionViewModel.permissionRequestCode
                )
            }
        }

        binding.startButton.setOnClickListener { onStartClick(it) }
        binding.createButton.setOnClickListener { onCreateClick(it) }
        binding.shareButton.setOnClickListener { onShareClick(it) }

        // The banner lives in the activity layout and is made visible while this screen is shown.
        activity?.findViewById<AdView>(R.id.adView)?.visibility = View.VISIBLE
    }

    /**
     * Only switching one of the two switches on is checked; switching off does nothing.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked &&
            (buttonView == binding.headphoneSwitch || buttonView == binding.earphoneSwitch)
        ) {
            val audioManager =
                activity?.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
            val devices =
                audioManager?.getDevices(AudioManager.GET_DEVICES_OUTPUTS) ?: return
            for (deviceInfo in devices) {
                // The first wired headset, wired headphones or USB headset that is an output sink
                // ends the check; any other output, Bluetooth included, leads to the toast.
                if (deviceInfo.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                    deviceInfo.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                    deviceInfo.type == AudioDeviceInfo.TYPE_USB_HEADSET
                ) {
                    if (deviceInfo.isSink) {
                        return
                    }
                }
            }
            Toast.makeText(requireContext(), R.string.head_phone_not_connected, Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Returning false leaves the event unconsumed, so the button still gets its own pressed-state
     * and click handling.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            if (!isTouchHeld) {
                isTouchHeld = true
                // Runs in the view's lifecycle scope, so destroying the view also ends the loop;
                // the first step happens at once on press.
                holdJob = viewLifecycleOwner.lifecycleScope.launch {
                    adjustOnHold(v)
                }
            }
        } else if (event.action == MotionEvent.ACTION_UP ||
            event.action == MotionEvent.ACTION_CANCEL
        ) {
            isTouchHeld = false
            holdJob?.cancel()
            // Called on every release or cancel, even when the hold made no change.
            viewModel.applyAdjustments()
        }
        return false
    }

    // Repeats the adjustment every 200 ms while the button stays pressed
    private suspend fun adjustOnHold(v: View) {
        // Each pass makes one step then waits 200 ms; pitch stops at +24 or -24 and volume at -50
        // by returning, which ends the loop before release.
        while (true) {
            when {
                v == binding.pitchUpButton -> {
                    val currentPitch = viewModel.pitchShift().value ?: 0
                    if (currentPitch >= 24) return
                    viewModel.pitchShift().value = viewModel.pitchShift().value?.plus(1)
                }
                v == binding.pitchDownButton -> {
                    val currentPitch = viewModel.pitchShift().value ?: 0
                    if (currentPitch <= -24) return
                    viewModel.pitchShift().value = viewModel.pitchShift().value?.minus(1)
                }
                v == binding.volumeUpButton -> {
                    // Volume up adds one per tick for as long as the press lasts.
                    viewModel.offset().value = viewModel.offset().value?.plus(1)
                }
                v == binding.volumeDownButton -> {
                    val currentVolume = viewModel.offset().value ?: 0
                    if (currentVolume <= -50) return
                    viewModel.offset().value = viewModel.offset().value?.minus(1)
                }
                v == binding.speedUpButton -> {
                    // Speed doubles or halves per tick, so from 1.0 it goes 2.0, 4.0 or 0.5, 0.25;
                    // at a limit the loop keeps ticking without change until release.
                    val currentSpeed = viewModel.speed.value ?: 1.0f
                    if (currentSpeed < 4.0f) {
                        viewModel.speed.value = viewModel.speed.value?.times(2)
                    }
                }
                v == binding.speedDownButton -> {
                    val currentSpeed = viewModel.speed.value ?: 1.0f
                    if (currentSpeed > 0.25f) {
                        viewModel.speed.value = viewModel.speed.value?.div(2)
                    }
                }
            }
            // The delay is where holdJob.cancel from onTouch takes effect.
            delay(200L)
        }
    }

    /**
     * OK handler for the denial dialog; it only lets the dialog close.
     */
    private fun ignoreDialog(di: DialogInterface, i: Int) {}

    /**
     * Called from the rationale dialog's OK button at view creation, asking for the same
     * permissions with the shared code.
     */
    private fun requestAudioPermission(di: DialogInterface, i: Int) {
        ActivityCompat.requestPermissions(
            requireActivity(),
            SongSelectionViewModel.permissions,
            SongSelectionViewModel.permissionRequestCode
        )
    }

    /**
     * Granted: enables recording, disables playback and navigates; otherwise the same
     * rationale-or-request choice as at view creation.
     */
    private fun onStartClick(view: View) {
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Set before navigating so the exercise screen finds recording on and playback off.
            viewModel.recordingEnabled = true
            viewModel.playbackEnabled = false
            try {
                findNavController().navigate(R.id.action_preExercicioCriadoFragment_to_exerciseFragment)
            } catch (ignored: Exception) { }
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(
                requireActivity(),
                Manifest.permission.RECORD_AUDIO
            )
        ) {
            showAlert(getString(R.string.Sem_audio)) { di, i -> requestAudioPermissionToStart(di, i) }
        } else {
            ActivityCompat.requestPermissions(
                requireActivity(),
                SongSelectionViewModel.permissions,
                SongSelectionViewModel.permissionRequestCode
            )
        }
    }

    /**
     * Same request as requestAudioPermission, used by the start button's rationale dialog.
     */
    private fun requestAudioPermissionToStart(di: DialogInterface, i: Int) {
        ActivityCompat.requestPermissions(
            requireActivity(),
            SongSelectionViewModel.permissions,
            SongSelectionViewModel.permissionRequestCode
        )
    }

    /**
     * If the first navigate throws, a retry runs 200 ms after each time the view reaches STARTED,
     * until the view's lifecycle scope ends.
     */
    private fun onCreateClick(view: View) {
        try {
            findNavController().navigate(R.id.action_preExercicioCriadoFragment_to_crieFragment)
        } catch (ignored: Exception) {
            try {
                viewLifecycleOwner.lifecycleScope.launch {
                    viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                        delay(200L)
                        try { findNavController().navigate(R.id.action_preExercicioCriadoFragment_to_crieFragment) } catch (_: Exception) { }
                    }
                }
            } catch (ignored2: Exception) { }
        }
    }

    /**
     * Suggests a file name built from the song name; nothing happens when no song is selected.
     */
    private fun onShareClick(view: View) {
        viewModel.selectedSong.value?.let {
            xmlExportLauncher.launch("${it.songName}.xml")
        }
    }

    /**
     * One-button dialog whose OK runs the given listener.
     */
    private fun showAlert(message: String, listener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(requireContext())
            .setMessage(message)
            .setPositiveButton("OK", listener)
            .create()
            .show()
    }
}
