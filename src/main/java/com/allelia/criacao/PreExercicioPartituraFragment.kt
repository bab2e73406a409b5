/*
 * Prepares a singing exercise: it lists the song parts held by an activity-scoped view model as
 * radio buttons, shows the chosen part's lyric, and lets the user change pitch, gain and speed by
 * holding buttons. It checks the RECORD_AUDIO permission before it navigates to the exercise
 * screen, and it warns with a toast when the monitor or playback toggle is switched on without a
 * wired or USB headset. On resume it may show an interstitial ad, depending on the view model's ad
 * counter. Anything that touches the binding must run between onCreateView and onDestroyView.
 */
package com.allelia.criacao

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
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

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import databinding.PreExercicioPartituraBinding

class PreExercicioPartituraFragment : Fragment(), View.OnTouchListener,
    CompoundButton.OnCheckedChangeListener {

    /**
     * The model is scoped to the activity, so other fragments of the same activity see the same
     * instance and state. The factory gets the song DAO from the application's database, which
     * needs the application to be a LearnToSingApplication.
     */
    private val viewModel: SongSelectionViewModel by activityViewModels {
        SongSelectionViewModelFactory(
            (activity?.application as LearnToSingApplication).database.getSongDao()
        )
    }
    private var _binding: PreExercicioPartituraBinding? = null
    /**
     * This is a non-null accessor that throws if it is used before onCreateView or after
     * onDestroyView has cleared _binding.
     */
    private val binding get() = _binding!!
    /**
     * Holds the radio button ids in the same order as songParts(), so an id's position in this
     * list is the index of its song part.
     */
    private var radioIds: ArrayList<Int>? = null
    /**
     * Kept between resumes after a load succeeds; InterstitialAdCallback sets it back to null when
     * the ad is dismissed or fails to show, so a later resume loads a new one.
     */
    private var interstitialAd: InterstitialAd? = null
    private val adUnitId = "YOUR_AD_UNIT_ID"
    /**
     * Set while a hold loop runs, so a second ACTION_DOWN cannot start a parallel loop.
     */
    private var holding = false
    private var holdJob: Job? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = PreExercicioPartituraBinding.inflate(inflater)
        // Resets the shared model's currentIndex to 0 every time this view is built.
        viewModel.currentIndex = 0
        // Setting the lifecycle owner lets LiveData expressions in the layout refresh while the
        // view is alive.
        binding.lifecycleOwner = viewLifecycleOwner
        binding.viewModel = viewModel
        return binding.root
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions:
        Array<String>, grantResults: IntArray
    ) {
        // Only reacts to the request code this fragment uses, and it checks only the first result.
        // A cancelled request returns an empty array and falls through to the dialog.
        if (requestCode == SongSelectionViewModel.permissionRequestCode) {
            if ((grantResults.isNotEmpty()) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            ) {
                try {
                    findNavController().navigate(
                        R.id.action_preExercicioPartituraFragment_to_exerciseFragment
                    )
                } catch (e: Exception) {
                    // Navigation failed
                }
            } else {
                // On denial it shows a message dialog whose OK button only closes it, and the user
                // stays on this screen.
                val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
                val msg = resources.getString(R.string.Sem_audio)
                dialogBuilder.setMessage(msg).setPositiveButton(
                    "OK",
                    { _, _ ->
                    }
                )
                val alert: AlertDialog = dialogBuilder.create()
                alert.show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Example: with adCount at 2 and no ad loaded, this resume only starts a load and shows
        // nothing. On a later resume with the ad loaded, adCount drops to 1 and the ad is shown.
        // If getAdRequest returns null, nothing happens.
        if (viewModel.adCount >= 2) {
            val adRequest = SongSelectionViewModel.getAdRequest()
            adRequest?.let {
                if (interstitialAd != null) {
                    viewModel.adCount = 1
                    interstitialAd?.show(requireActivity())
                } else {
                    InterstitialAd.load(requireContext(), adUnitId, it,
                        object : InterstitialAdLoadCallback() {
                            override fun onAdLoaded(ad: InterstitialAd) {
                                interstitialAd = ad
                                // Attaches the callback so the loaded ad is dropped after it has
                                // been used.
                                interstitialAd?.fullScreenContentCallback =
                                    InterstitialAdCallback(this@PreExercicioPartituraFragment)
                            }

                            override fun onAdFailedToLoad(adError: LoadAdError) {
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
        // The six adjustment buttons share onTouch and the two toggles share onCheckedChanged;
        // each handler tells the views apart by comparing them with the binding.
        binding.pitchUpButton.setOnTouchListener(this)
        binding.pitchDownButton.setOnTouchListener(this)
        binding.gainUpButton.setOnTouchListener(this)
        binding.gainDownButton.setOnTouchListener(this)
        binding.speedUpButton.setOnTouchListener(this)
        binding.speedDownButton.setOnTouchListener(this)
        binding.monitorToggle.setOnCheckedChangeListener(this)
        binding.playbackToggle.setOnCheckedChangeListener(this)
        // Asks for microphone access as soon as the screen appears. It shows the rationale dialog
        // first when the system says so, and the request is made from that dialog's OK button.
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
                val msg = resources.getString(R.string.Sem_audio)
                showMessageDialog(msg) { dialogInterface, i ->
                    ActivityCompat.requestPermissions(
                        requireActivity(),
                        SongSelectionViewModel.permissions, SongSelectionViewModel.permissionRequestCode
                    )
                }
            } else {
                ActivityCompat.requestPermissions(
                    requireActivity(),
                    SongSelectionViewModel.permissions, SongSelectionViewModel.permissionRequestCode
                )
            }
        }

        // With permission granted, the start button marks the exercise as started and not
        // finished, then navigates. Without it, the button asks again the same way as at view
        // creation.
        binding.startButton.setOnClickListener {
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.RECORD_AUDIO
                ) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                viewModel.exerciseStarted = true
                viewModel.exerciseFinished = false
                try {
                    findNavController().navigate(
                        R.id.action_preExercicioPartituraFragment_to_exerciseFragment
                    )
                } catch (e: Exception) {
                    // Navigation failed
                }
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        requireActivity(),
                        Manifest.permission.RECORD_AUDIO
                    )
                ) {
                    val msg = resources.getString(R.string.Sem_audio)
                    showMessageDialog(msg) { dialogInterface, i ->
                        ActivityCompat.requestPermissions(
                            requireActivity(),
                            SongSelectionViewModel.permissions, SongSelectionViewModel.permissionRequestCode
                        )
                    }
                } else {
                    ActivityCompat.requestPermissions(
                        requireActivity(),
                        SongSelectionViewModel.permissions, SongSelectionViewModel.permissionRequestCode
                    )
                }
            }
        }
        // The header takes its name and author from the first part. With an empty list, the header
        // keeps whatever the layout holds.
        if (viewModel.songParts().size > 0) {
            binding.songNameText.text = viewModel.songParts().get(0).songName
            binding.songAuthorText.text = viewModel.songParts().get(0).songAuthorName
        }

        // The button id is read after addView because RadioGroup gives a child without an id a
        // generated one when it is added.
        radioIds = ArrayList()
        var posicao = 0
        for (opcao in viewModel.songParts()) {
            val radioButton = RadioButton(requireContext())
            radioButton.text = opcao.songName
            binding.songRadioGroup.addView(radioButton)
            radioIds?.add(radioButton.id)
            // The first part is checked, its lyric shown and selectedSong set directly. This is
            // needed because the group listener is attached only after the loop, so this check
            // does not trigger it.
            if (posicao == 0) {
                binding.songRadioGroup.check(radioButton.id)
                binding.lyricText.text = opcao.songLyric
                viewModel.selectedSong.value = opcao
            }
            posicao++
        }
        // Example: checking the second button gives index 1, so songParts()[1] becomes
        // selectedSong and its lyric is shown.
        binding.songRadioGroup.setOnCheckedChangeListener { group, checkedId ->
            radioIds?.let { ids ->
                val index = ids.indexOf(checkedId)
                val opcaoSelecionada = viewModel.songParts().get(index)
                viewModel.selectedSong.value = opcaoSelecionada
                binding.lyricText.text = opcaoSelecionada.songLyric
            }
        }
        // Shows the activity's banner view if the activity's layout has one.
        if (activity?.findViewById<AdView>(R.id.adView) != null) {
            activity?.findViewById<AdView>(R.id.adView)?.visibility = View.VISIBLE
        }
    }


    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        // Runs only when a toggle is switched on, and the toggle stays on either way, since this
        // only warns. The loop stops at the first output that is a wired headset, wired headphones
        // or USB headset and is a sink. An empty device list shows the toast, but a null audio
        // manager shows nothing.
        if (isChecked && (button == binding.monitorToggle || button == binding.playbackToggle)) {
            val audioManager = activity?.getSystemService(Context.AUDIO_SERVICE)
                    as AudioManager?

            val devices: Array<AudioDeviceInfo>? = audioManager?.getDevices(
                AudioManager.GET_DEVICES_OUTPUTS
            )

            var headset = false
            if (devices != null) {
                for (device in devices) {
                    headset = ((device.type == AudioDeviceInfo.TYPE_WIRED_HEADSET) ||
                            (device.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) ||
                            (device.type == AudioDeviceInfo.TYPE_USB_HEADSET)) &&
                            device.isSink
                    if (headset) break
                }
                if (!headset) {
                    Toast.makeText(
                        requireContext(),
                        R.string.head_phone_not_connected, Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Holds a reference to the fragment so it can clear interstitialAd once the ad is finished
     * with, which makes the next qualifying onResume load a new ad.
     */
    class InterstitialAdCallback(val fragment: PreExercicioPartituraFragment) :
        FullScreenContentCallback() {
        override fun onAdClicked() {
            // Called when a click is recorded for an ad
        }

        override fun onAdDismissedFullScreenContent() {
            // Called when ad is dismissed
            fragment.interstitialAd = null
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            // Called when fullscreen content failed to show
            fragment.interstitialAd = null
        }

        override fun onAdImpression() {
            // Called when an impression is recorded for an ad
        }

        override fun onAdShowedFullScreenContent() {
            // Called when ad is shown
        }
    }

    /**
     * The given listener runs only when OK is pressed; dismissing the dialog any other way does
     * nothing.
     */
    private fun showMessageDialog(message: String, listener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(requireContext())
            .setMessage(message)
            .setPositiveButton("OK", listener)
            .create()
            .show()
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Touches on other views are ignored. Returning false leaves the event unconsumed, so the
        // buttons' own touch handling still runs.
        if (v == binding.speedDownButton || v == binding.speedUpButton || v == binding.gainDownButton || v == binding.gainUpButton || v == binding.pitchDownButton || v == binding.pitchUpButton) {
            when {
                event.action == MotionEvent.ACTION_DOWN -> {
                    if (!holding) {
                        holding = true
                        // Repeats the adjustment every 200 ms while the button is held
                        holdJob = viewLifecycleOwner.lifecycleScope.launch {
                            // Each pass applies one step right away and then waits 200 ms. Pitch
                            // stays within -24 to 24 and the job ends on reaching a limit: from
                            // 22, holding pitch up gives 23, then 24, then stops. The null checks
                            // treat a missing value as 0, but plus or minus on null leaves it
                            // null.
                            while (true) {
                                if (v == binding.pitchUpButton) {
                                    if ((viewModel.pitchShift().value
                                            ?: 0) >= 24
                                    ) {
                                        return@launch
                                    }
                                    viewModel.pitchShift().value = (viewModel.pitchShift().value?.plus(1))
                                } else if (v == binding.pitchDownButton) {
                                    if ((viewModel.pitchShift().value
                                            ?: 0) <= -24
                                    ) {
                                        return@launch
                                    }
                                    viewModel.pitchShift().value = (viewModel.pitchShift().value?.minus(1))
                                } else if (v == binding.gainUpButton) {
                                    // Gain up has no upper limit, while gain down ends the job
                                    // once the offset reaches -50.
                                    viewModel.offset().value = (viewModel.offset().value?.plus(1))
                                } else if (v == binding.gainDownButton) {
                                    if ((viewModel.offset().value
                                            ?: 0) <= -50
                                    ) {
                                        return@launch
                                    }
                                    viewModel.offset().value = (viewModel.offset().value?.minus(1))
                                } else if (v == binding.speedUpButton) {
                                    // Speed doubles only while below 4 and halves only while above
                                    // 0.25. From 1 it goes 1, 2, 4 or 1, 0.5, 0.25, and at a limit
                                    // the loop keeps ticking without change until release.
                                    if ((viewModel.speed.value
                                            ?: 1.0f) < 4.0f
                                    ) {
                                        viewModel.speed.value = (viewModel.speed.value?.times(2))
                                    }
                                } else if (v == binding.speedDownButton) {
                                    if ((viewModel.speed.value
                                            ?: 1.0f) > 0.25f
                                    ) {
                                        viewModel.speed.value = (viewModel.speed.value?.div(2))
                                    }
                                }
                                delay(200L)
                            }
                        }
                    }
                }

                // On release or cancel the loop is cancelled before applyAdjustments runs, so no
                // step lands after the values are applied. The values are applied once per hold,
                // not at each step.
                event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL -> {
                    holding = false
                    holdJob?.cancel()
                    viewModel.applyAdjustments()
                }
            }
        }
        return false
    }


}
