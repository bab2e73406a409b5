/*
 * Prepares a chosen exercise or song before the singing screen starts. It shows the title,
 * description and star rating, lets the user step pitch, offset and speed, warns when no
 * headphones are connected, asks for the microphone permission and may show an interstitial ad.
 * All settings and the selected song live in an activity-scoped SongSelectionViewModel, so lyric,
 * note and duration strings written here stay on that shared song object. Holding one of the six
 * adjustment buttons starts a view-lifecycle coroutine that steps the value every 200 ms until the
 * finger lifts, and then applyAdjustments runs once. onViewCreated wires the listeners, fills the
 * content through updateExerciseContent and requests RECORD_AUDIO, and the start button navigates
 * only once that permission is granted.
 */
package com.allelia.learnsing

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
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.allelia.LearnToSingApplication
import databinding.FragmentPreExerciseBinding
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import viewmodel.SongSelectionViewModel
import viewmodel.SongSelectionViewModelFactory

/**
 * The fragment itself is the touch listener for all six adjustment buttons and the checked-change
 * listener for both audio switches, so each handler tells its source apart by comparing the view
 * against the binding's fields.
 */
class PreExerciseFragment : Fragment(), View.OnTouchListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Set in onCreateView and null before that, so nothing may read it earlier.
     */
    private var binding: FragmentPreExerciseBinding? = null
    /**
     * The !! turns any access while binding is null into a NullPointerException, so every caller
     * relies on the view already being inflated.
     */
    private val getBinding get() = binding!!

    /**
     * Scoped to the activity, so other fragments of the same activity that request
     * SongSelectionViewModel this way get this same instance and see the same selected song,
     * pitch, offset and speed.
     */
    private val viewModel: SongSelectionViewModel by activityViewModels {
        // The cast needs an attached activity whose application is LearnToSingApplication;
        // otherwise it throws the first time the view model is created.
        val app = activity?.application as LearnToSingApplication
        // The view model is built around the song DAO taken from the application's database.
        SongSelectionViewModelFactory(app.database.getSongDao())
    }

    /**
     * Kept so that a release or cancel event can stop the coroutine that ACTION_DOWN started.
     */
    private var repeatJob: Job? = null
    /**
     * Prevents a second coroutine from starting while one is already stepping a value for the
     * current press.
     */
    private var isTouching = false

    // Repeats the adjustment of the touched button every 200 ms until the job is cancelled
    private suspend fun repeatWhileTouched(v: View) {
        // The loop ends only through cancellation at the delay or through a break when a pitch or
        // offset limit is reached. The speed branches never break; at their limits they just stop
        // changing the value. After a break the job ends, but isTouching stays true until the
        // finger lifts.
        while (true) {
            when (v) {
                getBinding.pitchUpButton -> {
                    // A null pitch counts as 0 for the limit check. The update below goes through
                    // ?.plus, though, so a null value stays null and is never started from here.
                    val semitones = viewModel.pitchShift().value ?: 0
                    // The limit is tested before stepping: from 23 one more pass gives 24, and the
                    // following pass breaks out, so the pitch never goes above +24 semitones.
                    if (semitones >= 24) break
                    viewModel.pitchShift().value = viewModel.pitchShift().value?.plus(1);
                }

                getBinding.pitchDownButton -> {
                    // This mirrors the up branch: from -23 the value reaches -24, and the next
                    // pass exits the loop.
                    val semitones = viewModel.pitchShift().value ?: 0
                    if (semitones <= -24) break
                    viewModel.pitchShift().value = viewModel.pitchShift().value?.minus(1);
                }

                getBinding.offsetUpButton -> {
                    // Adds one per pass while held. As in the other branches, a null value is left
                    // untouched by the safe call.
                    viewModel.offset().value = viewModel.offset().value?.plus(1);
                }

                getBinding.offsetDownButton -> {
                    val offset = viewModel.offset().value ?: 0
                    // The check runs before the step, so the offset can reach -50 but never go
                    // below it.
                    if (offset <= -50) break
                    viewModel.offset().value = viewModel.offset().value?.minus(1);
                }

                getBinding.speedUpButton -> {
                    // Speed changes by doubling, not by adding: from 1.0 a held button gives 2.0
                    // and then 4.0. At 4.0 the test 4 < 4 fails, so the value stays while the loop
                    // keeps running.
                    val speed = viewModel.speed.value ?: 1.0f
                    if (speed < 4f) viewModel.speed.value = viewModel.speed.value?.times(2)
                }

                getBinding.speedDownButton -> {
                    // Halving from 1.0 gives 0.5 and then 0.25, where the test fails. Starting
                    // from 1.0, the two buttons therefore keep speed among 0.25, 0.5, 1, 2 and 4.
                    val speed = viewModel.speed.value ?: 1.0f
                    if (speed > 0.25f) viewModel.speed.value = viewModel.speed.value?.div(2)
                }
            }
            // The first step happens immediately on press and later ones every 200 ms. The delay
            // is also where cancel() from onTouch takes effect, so no step runs after the release.
            delay(200)
        }
    }

    /**
     * Positive-button handler for the rationale dialog. It ignores the dialog and button index and
     * only issues the record permission request through the activity, so the result goes to the
     * activity's permission callback.
     */
    private fun onRecordPermissionRationaleOk(di: DialogInterface, i: Int) {
        ActivityCompat.requestPermissions(
            requireActivity(),
            SongSelectionViewModel.permissions,
            SongSelectionViewModel.permissionRequestCode
        );
    }

    /**
     * Reacts only when a switch is turned on. Turning a switch off, or a change from any other
     * compound button, does nothing.
     */
    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            if (button == getBinding.firstAudioSwitch || button == getBinding.secondAudioSwitch) {
                // With no activity, or no audio service, the safe cast yields null and the
                // headphone check is skipped without a message.
                val audioManager = activity?.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
                if (audioManager != null) {
                    // Only output devices are listed. The loop accepts wired headphones, wired
                    // headsets and USB headsets, and only when the device also reports itself as a
                    // sink.
                    val outputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                    var headphoneFound = false

                    for (device in outputDevices) {
                        val type = device.type
                        val isSink = device.isSink
                        // A Bluetooth or other output of a type not listed here does not count as
                        // headphones, so the warning still appears with such a device connected.
                        if (type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                            type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                            type == AudioDeviceInfo.TYPE_USB_HEADSET
                        ) {
                            if (isSink) {
                                headphoneFound = true
                                // A single matching sink is enough, so the scan stops at the first
                                // one.
                                break
                            }
                        }
                    }
                    // The toast only informs the user; the switch stays checked whether or not
                    // headphones were found.
                    if (!headphoneFound) {
                        Toast.makeText(
                            requireContext(),
                            R.string.head_phone_not_connected,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

            }
        }
    }

    /**
     * A press starts the repeat job; a release or cancel stops it and calls applyAdjustments once,
     * after the last step instead of after each one. Other actions, such as ACTION_MOVE, change
     * nothing.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            // A second ACTION_DOWN while a job is active is ignored, so only one coroutine steps a
            // value at a time.
            if (!isTouching) {
                isTouching = true
                // Running in the view lifecycle scope also cancels the job when the fragment's
                // view is destroyed, even if no ACTION_UP arrives.
                repeatJob = viewLifecycleOwner.lifecycleScope.launch {
                    repeatWhileTouched(v)
                }
            }
        } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            // Clearing the flag lets the next press start a fresh job.
            isTouching = false
            // Cancelling before applyAdjustments ensures no further step lands after the
            // adjustments are applied.
            repeatJob?.cancel()
            viewModel.applyAdjustments()
        }
        // Returning false leaves the event unconsumed, so the button still handles it itself, for
        // example its pressed state.
        return false
    }

    /**
     * Navigates only when RECORD_AUDIO is already granted. Otherwise it shows the rationale or
     * requests the permission directly, and this method does not navigate afterwards, so the user
     * has to tap again once the permission is granted.
     */
    private fun onStartButtonClick(v: View) {
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // El usuario ya ha concedido el permiso, puedes proceder con la grabación
            viewModel.recordingEnabled = false
            // Both view model flags are set to false before navigating, so the next screen finds
            // them in that state.
            viewModel.playbackEnabled = false
            try {
                // Any exception from navigate, for example when the action is not available from
                // the current destination, is swallowed and the user stays on this screen.
                findNavController().navigate(R.id.action_preExerciseFragment_to_exerciseFragment)
            } catch (_: Exception) { }
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(
                requireActivity(),
                Manifest.permission.RECORD_AUDIO
            )
        ) {
            // El usuario ha rechazado el permiso anteriormente, muestra una explicación si es necesario
            showMessageDialog(getString(R.string.Sem_audio)) { _, _ ->
                ActivityCompat.requestPermissions(
                    requireActivity(),
                    SongSelectionViewModel.permissions,
                    SongSelectionViewModel.permissionRequestCode
                )
            }
        } else {
            // Solicita el permiso
            ActivityCompat.requestPermissions(
                requireActivity(),
                SongSelectionViewModel.permissions,
                SongSelectionViewModel.permissionRequestCode
            )
        }
    }

    /**
     * Shows a dialog with a single OK button. With a null listener, OK only dismisses the dialog.
     */
    private fun showMessageDialog(message: String, okListener: DialogInterface.OnClickListener?) {
        val builder = AlertDialog.Builder(requireContext())
        builder.setMessage(message)
            .setPositiveButton("OK", okListener)
            .create()
            .show()
    }

    /**
     * Keeps a loaded interstitial between resumes. The load callback sets it, and the next
     * qualifying resume reads it.
     */
    var interstitialAd: InterstitialAd? = null
    /**
     * Ad unit identifier passed to InterstitialAd.load in onResume.
     */
    private val adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Must run before any use of getBinding; onViewCreated and every handler depend on this
        // assignment.
        binding = FragmentPreExerciseBinding.inflate(inflater);
        // With a lifecycle owner set, LiveData used in binding expressions refreshes the views by
        // itself and stops when the view lifecycle ends.
        getBinding.lifecycleOwner = viewLifecycleOwner;
        // Gives the layout's data-binding variable the shared view model, so the layout's
        // expressions read the same values that the touch handlers change.
        getBinding.viewModel = viewModel;
        val root: View = getBinding.root
        return root
    }

    override fun onResume() {
        super.onResume()
        // No interstitial until adCount reaches 2, and none while getAdRequest returns null. On
        // the first such resume the ad is only loaded. An ad loaded here is shown only on a later
        // resume.
        if (viewModel.adCount >= 2) {
            val ad = SongSelectionViewModel.getAdRequest();
            if (ad != null) {
                // Showing an ad needs an instance stored by an earlier load. Otherwise this resume
                // only starts a load.
                if (interstitialAd != null) {
                    // The counter is set back before show, as the other screens do.
                    viewModel.adCount = 1;
                    // Shown over the host activity.
                    interstitialAd?.show(requireActivity())
                } else {
                    InterstitialAd.load(
                        requireContext(),
                        adUnitId,
                        ad,
                        object : InterstitialAdLoadCallback() {
                            // A failed load leaves the field null, so the next resume with adCount
                            // at 2 or more tries loading again.
                            override fun onAdFailedToLoad(adError: LoadAdError) {
                                interstitialAd = null
                            }

                            // The parameter shadows the field of the same name, so the qualified
                            // this@PreExerciseFragment is needed to store it on the fragment.
                            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                                this@PreExerciseFragment.interstitialAd = interstitialAd
                                // AdCloseCallback receives this fragment and is attached at load
                                // time, so it is already in place when show() is called on a later
                                // resume.
                                this@PreExerciseFragment.interstitialAd?.fullScreenContentCallback =
                                    AdCloseCallback(this@PreExerciseFragment);
                            }
                        })
                }
            }
        }
    }

    /**
     * Order matters here. Listeners are attached first, then the star image and the content are
     * filled from the selected song, and then the permission is requested and the start button
     * wired.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The shared view model's currentPosition is set back to 0 every time this view is
        // created.
        viewModel.currentPosition = 0
        // All six buttons report to this fragment's onTouch, and repeatWhileTouched picks the
        // branch by comparing the view with the binding.
        getBinding.pitchUpButton.setOnTouchListener(this);
        getBinding.pitchDownButton.setOnTouchListener(this);
        getBinding.offsetUpButton.setOnTouchListener(this);
        getBinding.offsetDownButton.setOnTouchListener(this);
        getBinding.speedUpButton.setOnTouchListener(this);
        getBinding.speedDownButton.setOnTouchListener(this);

        // Both switches report to onCheckedChanged. The callback fires only on a change, so a
        // switch that is already on when attached does not trigger the headphone check.
        getBinding.firstAudioSwitch.setOnCheckedChangeListener(this);
        getBinding.secondAudioSwitch.setOnCheckedChangeListener(this);

        // score is nullable; the range checks below treat null as outside every range.
        val score = viewModel.selectedSong.value?.songScore
        // All ranges are inclusive. For example 45 gives one star, 50 two, 65 three, 89 four and
        // 95 five, while null, anything below 30, anything above 100 and 20 through 29 all fall to
        // star0.
        if (score in 30..49) {
            getBinding.starsImage.setImageResource(R.drawable.star1);
        } else if (score in 50..59) {
            getBinding.starsImage.setImageResource(R.drawable.star2);
        } else if (score in 60..69) {
            getBinding.starsImage.setImageResource(R.drawable.star3);
        } else if (score in 70..89) {
            getBinding.starsImage.setImageResource(R.drawable.star4);
        } else if (score in 90..100) {
            getBinding.starsImage.setImageResource(R.drawable.star5);
        } else {
            getBinding.starsImage.setImageResource(R.drawable.star0);
        }

        // popBackStack does not stop this method. With no song, updateExerciseContent matches no
        // branch and the rest of the setup still runs.
        if (viewModel.selectedSong.value == null)
            findNavController().popBackStack();
        updateExerciseContent()

        // The permission is requested as soon as the screen appears, before any start tap. Any
        // exception from the check, the dialog or the request is swallowed.
        try {
            if (ContextCompat.checkSelfPermission(
                    requireContext(), Manifest.permission.RECORD_AUDIO
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // true when the user has denied the permission before without choosing not to be
                // asked again.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        requireActivity(), Manifest.permission.RECORD_AUDIO
                    )
                ) {
                    // On this path the request is sent only after the user presses OK.
                    showMessageDialog(getString(R.string.Sem_audio)) { di, i ->
                        onRecordPermissionRationaleOk(di, i)
                    }
                } else {
                    // When the user has chosen not to be asked again, the system returns a denial
                    // without showing any prompt.
                    ActivityCompat.requestPermissions(
                        requireActivity(),
                        SongSelectionViewModel.permissions,
                        SongSelectionViewModel.permissionRequestCode
                    )
                }
            }
        } catch (_: Exception) { }

        // onStartButtonClick checks the permission again on each tap, so a grant made after this
        // point is picked up on the next tap.
        getBinding.startButton.setOnClickListener { v: View -> onStartButtonClick(v) }

        // The banner is looked up in the activity's layout, not in this fragment's binding. If the
        // activity has no such view, nothing changes.
        val adView = activity?.findViewById<AdView?>(R.id.adView)
        if (adView != null) {
            adView.visibility = View.VISIBLE
        }
    }

    /**
     * Picks the branch by the song's exact name. Each branch sets the title and description views
     * and writes lyric, notes, durations, bpm or the siren flag straight into the selected song
     * object. These writes change the object held by the LiveData without assigning a new value,
     * so observers are not notified. A null song or an unknown name changes nothing.
     */
    private fun updateExerciseContent() {
        // Lyrics use one format: outer braces around comma-separated groups, each group in braces
        // holding comma-separated syllables, such as "{{a,b},{c}}".
        when (viewModel.selectedSong.value?.songName) {
            "Exercise01" -> {
                getBinding.exerciseTitle.text = getString(R.string.exercicio01)
                getBinding.exerciseDescription.text = getString(R.string.text_exercicio05)

                // Only the language code is compared, so any Portuguese or French region picks
                // these strings, and every other language gets the English set. Exercise01 has
                // four groups of four syllables in each language.
                if (Locale.getDefault().language == "pt") {
                    viewModel.selectedSong.value?.songLyric =
                        "{{i,i,é,ó},{e,ó,i,i},{i,i,ó,é},{ó,é,i,i}}"
                } else if (Locale.getDefault().language == "fr") {
                    viewModel.selectedSong.value?.songLyric =
                        "{{I,I,E,O},{E,O,I,I},{I,I,O,E},{O,E,I,I}}"
                } else {
                    viewModel.selectedSong.value?.songLyric =
                        "{{Ee,Ee,Eh,Oh},{Eh,Oh,Ee,Ee},{Ee,Ee,Oh,Eh},{Oh,Eh,Ee,Ee}}"
                }
            }

            "Exercise02" -> {
                getBinding.exerciseTitle.text = getString(R.string.exercicio02)
                getBinding.exerciseDescription.text = "  Do(C) Mi(E) Do(C) Mi(E) Do(C) Sol(G) Do(C) Sol(G)."
                if (Locale.getDefault().language == "pt") {
                    // Exercise02 is a single group of eight syllables, one for each note listed in
                    // its description.
                    viewModel.selectedSong.value?.songLyric =
                        "{{ja,jé,ja,jé,ja,jé,ja,jé}}"
                } else if (Locale.getDefault().language == "fr") {
                    viewModel.selectedSong.value?.songLyric =
                        "{{doux,doux,doux,doux,doux,doux,doux,doux}}"
                } else {
                    viewModel.selectedSong.value?.songLyric =
                        "{{go,goo,go,goo,goo,go,goo,go}}"
                }
            }

            "Exercise03" -> {
                getBinding.exerciseTitle.text = getString(R.string.exercicio03)
                getBinding.exerciseDescription.text =
                    "  Do(C) Re(D) Sol(G) Mi(E) | Re(D) Do(C) Mi(E) Sol(G) | Mi(E) Sol(G) Do(C) Re(D) | Sol(G) Mi(E) Do(C) Re(D)"
                if (Locale.getDefault().language == "pt") {
                    // Four groups of four syllables, matching the four bars separated by "|" in
                    // the description.
                    viewModel.selectedSong.value?.songLyric =
                        "{{ô,ô,é,i},{i,ó,é,a},{i,a,i,a},{é,ê,a,i}}"
                } else if (Locale.getDefault().language == "fr") {
                    viewModel.selectedSong.value?.songLyric =
                        "{{O,O,E,I},{I,O,E,A},{I,A,I,A},{E,E,A,I}}"
                } else {
                    viewModel.selectedSong.value?.songLyric =
                        "{{Oo,Oo,Eh,Ee},{Ee,Ee,Eh,Ah},{Oo,Ah,Oo,Ah},{Eh,Eh,Ah,Ee}}"
                }
            }

            "Exercise04" -> {
                getBinding.exerciseTitle.text = getString(R.string.exercicio04)
                getBinding.exerciseDescription.text =
                    "  Do(C) Mi(E) Sol(G) Do(C+1) Do(C+1) Do(C+1) Do(C+1) Sol(G) Mi(E) Do(C)"
                if (Locale.getDefault().language == "pt") {
                    // A single group of ten syllables for the ten notes in the description.
                    viewModel.selectedSong.value?.songLyric =
                        "{{mai,mai,mai,nai,nai,nai,nai,mai,mai,mai}}"
                } else if (Locale.getDefault().language == "fr") {
                    viewModel.selectedSong.value?.songLyric =
                        "{{mou,mou,mou,nous,nous,nous,nous,mou,mou,mou}}"
                } else {
                    viewModel.selectedSong.value?.songLyric =
                        "{{My,Nye,My,Nye,Nye,Nye,Nye,My,My,My}}"
                }
            }

            "Exercise05" -> {
                getBinding.exerciseTitle.text = getString(R.string.exercicio05)
                getBinding.exerciseDescription.text = "  Do(C) La(A) Do(C) La(A) La(A) Do(C) La(A) Do(C)."
                if (Locale.getDefault().language == "pt") {
                    viewModel.selectedSong.value?.songLyric =
                        "{{tá,té,tá,té,té,tá,té,tá}}"
                } else if (Locale.getDefault().language == "fr") {
                    viewModel.selectedSong.value?.songLyric =
                        "{{fait,fée,fait,fée,fée,fait,fée,fait}}"
                } else {
                    viewModel.selectedSong.value?.songLyric =
                        "{{Fa,Fee,Fa,Fee,Fee,Fa,Fee,Fa}}"
                }
            }
            "Exercise06" -> {
                getBinding.exerciseTitle.text = getString(R.string.exercicio06)
                getBinding.exerciseDescription.text = "  Do(C) Re(D) Mi(E) Mi(E) Re(D) Do(C) (7x ↑)."
                // Builds the lyric from a string array. The syllables are joined with commas, the
                // trailing comma is cut, and the group and outer braces are added: ["a","b"] gives
                // "{a,b," then "{a,b" then "{a,b}" and finally "{{a,b}}". An empty array gives
                // "{}", because the cut then removes the opening brace.
                val syllables: Array<String> =
                    resources.getStringArray(R.array.exercicio13)
                var genStr: String = "{"
                for (i in syllables.indices) {
                    //noinspection StringConcatenationInLoop
                    genStr += syllables[i] + ","
                } //end for loop
                //last comma removal
                genStr = genStr.substring(0, genStr.length - 1)
                genStr = "$genStr}"
                viewModel.selectedSong.value?.songLyric = "{$genStr}"
            }
            "Exercise07" -> {
                getBinding.exerciseTitle.text = getString(R.string.exercicio07)
                getBinding.exerciseDescription.text =
                    "  Si(B) Do#(C+1) Re#(D+1) Re#(D+1) Do#(C+1) Si(B) (8x ↓)."
                // Exercise07 builds its lyric from the same array, exercicio13, with the same
                // steps as Exercise06, so the two differ only in title and description.
                val syllables: Array<String> =
                    resources.getStringArray(R.array.exercicio13)
                var genStr: String = "{"
                for (i in syllables.indices) {
                    //noinspection StringConcatenationInLoop
                    genStr += syllables[i] + ","
                } //end for loop
                //last comma removal
                genStr = genStr.substring(0, genStr.length - 1)
                genStr = "$genStr}"
                viewModel.selectedSong.value?.songLyric = "{$genStr}"
            }

            "Exercise08" -> {
                getBinding.exerciseTitle.text = getString(R.string.exercicio08)
                getBinding.exerciseDescription.text =
                    "  Do(C) Re(D) Do(C) Mi(E) Do(C) Fa(F) Do(C) Sol(G) Do(C) La(A) Do(C) Si(B) Do(C) Do(C+1)."
                // defaultNote comes from the view model and is repeated fifteen times inside a
                // single group.
                val defaultNote: String = viewModel.defaultNote
                viewModel.selectedSong.value?.songLyric =
                    "{{" + defaultNote + "," + defaultNote + "," +
                            defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," +
                            defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," +
                            defaultNote + "," + defaultNote + "," + defaultNote + "}}"

            }

            "Exercise09" -> {
                getBinding.exerciseTitle.text = getString(R.string.exercicio09)
                getBinding.exerciseDescription.text = "Do(C), Re#(D#), Sol(G), Re#(D#), Do(C) (7x)."
                if (Locale.getDefault().language == "pt") {
                    // Seven groups of five identical syllables, one group per repetition.
                    viewModel.selectedSong.value?.songLyric =
                        "{{Ni,Ni,Ni,Ni,Ni},{Nê,Nê,Nê,Nê,Nê},{Né,Né,Né,Né,Né},{Na,Na,Na,Na,Na},{Nó,Nó,Nó,Nó,Nó},{Nô,Nô,Nô,Nô,Nô},{Nu,Nu,Nu,Nu,Nu}}"
                } else if (Locale.getDefault().language == "fr") {
                    viewModel.selectedSong.value?.songLyric =
                        "{{Na,Na,Na,Na,Na},{Née,Née,Née,Née,Née},{Ni,Ni,Ni,Ni,Ni},{No,No,No,No,No},{Nu,Nu,Nu,Nu,Nu},{Mo,Mo,Mo,Mo,Mo},{Mu,Mu,Mu,Mu,Mu}}"
                } else {
                    viewModel.selectedSong.value?.songLyric =
                        "{{Na,Na,Na,Na,Na},{Ne,Ne,Ne,Ne,Ne},{Nye,Nye,Nye,Nye,Nye},{No,No,No,No,No},{Nu,Nu,Nu,Nu,Nu},{Mo,Mo,Mo,Mo,Mo},{Mu,Mu,Mu,Mu,Mu}}"
                }
            }

            "Exercise10" -> {
                getBinding.exerciseTitle.text = getString(R.string.exercicio10)
                getBinding.exerciseDescription.text =
                    "Do(C), Re(D), Re#(D#), Sol(G) | Re(D), Do(C), Sol(G), Re#(D#), Mi(E) | Re#(D#), Sol(G), Re(D), Do(C) | Sol(G), Re#(D#), Re(D), Do(C)."
                if (Locale.getDefault().language == "pt") {
                    // Four groups whose sizes are 4, 5, 4 and 4, following the bars in the
                    // description.
                    viewModel.selectedSong.value?.songLyric =
                        "{{i,a,é,ó},{ê,ó,a,ê,é},{a,i,u,a},{ó,a,i,i}}"
                } else if (Locale.getDefault().language == "fr") {
                    viewModel.selectedSong.value?.songLyric =
                        "{{I,A,E,O},{E,O,A,E,E},{A,I,U,A},{O,A,I,I}}"
                } else {
                    viewModel.selectedSong.value?.songLyric =
                        "{{Ih,Ah,Ee,Oh},{Eh,Oh,Ah,Eh,Ee},{Ah,Ih,Uh,Ah},{Oh,Ah,Ih,Ih}}"
                }
            }

            "Exercise11" -> {
                getBinding.exerciseTitle.text = getString(R.string.exercicio11)
                getBinding.exerciseDescription.text =
                    "Do(C), Re#(D#), Do(C), Re#(D#), Mi(E), Do#(C#), Mi(E), Do#(C#). "
                if (Locale.getDefault().language == "pt") {
                    // A single group of eight syllables, with the same count in each language.
                    viewModel.selectedSong.value?.songLyric = "{{pi,pé,pi,pé,pu,pô,pu,pa}}"
                } else if (Locale.getDefault().language == "fr") {
                    viewModel.selectedSong.value?.songLyric = "{{Pi,Pe,Pi,Pe,Pur,Por,Pur,Par}}"
                } else {
                    viewModel.selectedSong.value?.songLyric =
                        "{{Pie,Pee,Pie,Pee,Poo,Po,Poo,Pa}}"
                }
            }

            "Exercise12" -> {
                getBinding.exerciseTitle.text = getString(R.string.exercicio12)
                getBinding.exerciseDescription.text =
                    "Do(C), Re(D), Sol(G), Re#(D#), Re#(D#) | Re(D), Do(C), Re#(D#), Sol(G), Sol(G) | Re#(D#), Sol(G), Do(C), Re,(D), Re(D) | Sol(G), Re#(D#), Do(C), Re(D), Re(D)."
                if (Locale.getDefault().language == "pt") {
                    // Four groups of five syllables each, one group per bar of the description.
                    viewModel.selectedSong.value?.songLyric =
                        "{{ê,a,é,u,ó},{a,ê,ó,ê,é},{u,é,ê,a,i},{é,ó,ê,a,ê}}"
                } else if (Locale.getDefault().language == "fr") {
                    viewModel.selectedSong.value?.songLyric =
                        "{{E,A,E,U,O},{A,E,O,E,I},{U,I,E,A,I},{I,O,E,A,E}}"
                } else {
                    viewModel.selectedSong.value?.songLyric =
                        "{{Eh,Ah,Ee,Oo,Oh},{Ah,Eh,Oh,Eh,Ee},{Oo,Ee,Eh,Ah,Ee},{Ee,Oh,Eh,Ah,Eh}}"
                }
            }

            "Exercise13" -> {
                getBinding.exerciseTitle.text = getString(R.string.exercicio13)
                getBinding.exerciseDescription.text =
                    "Do(C), Do(C+1), Re#(D#), La(A), Fa#(F#) (3x ↑). "
                if (Locale.getDefault().language == "pt") {
                    // Both branches set the same five-syllable group, so the locale has no effect
                    // for Exercise13.
                    viewModel.selectedSong.value?.songLyric = "{{da,da,da,da,da}}"
                } else {
                    viewModel.selectedSong.value?.songLyric = "{{da,da,da,da,da}}"
                }
            }

            "Exercise14" -> {
                getBinding.exerciseTitle.text = getString(R.string.exercicio14)
                getBinding.exerciseDescription.text =
                    "Do(C), Fa#(F#), Do(C), Fa#(F#), Fa#(F#), Do(C), Fa#(F#), Do(C). "
                if (Locale.getDefault().language == "pt") {
                    // A single group of eight syllables for the eight notes in the description.
                    viewModel.selectedSong.value?.songLyric =
                        "{{Pê,Pé,Pa,Pó,Tê,Té,Ta,Tó}}"
                } else if (Locale.getDefault().language == "fr") {
                    viewModel.selectedSong.value?.songLyric = "{{Pi,Pe,Pi,Pe,Pur,Por,Pur,Par}}"
                } else {
                    viewModel.selectedSong.value?.songLyric =
                        "{{Pe,Pee,Pa,Po,Go,Tee,Ta,Boo}}"
                }
            }

            "Exercise15" -> {
                getBinding.exerciseTitle.text = getString(R.string.exercicio15)
                getBinding.exerciseDescription.text =
                    "Do(C), Re(D), Re#(D#), Re#(D#), Re(D), Do(C) (6x ↑) "
                val defaultNote: String = viewModel.defaultNote
                // Six copies of defaultNote in one group. Exercise16 writes the same lyric and
                // differs only in title and description.
                viewModel.selectedSong.value?.songLyric =
                    "{{" + defaultNote + "," + defaultNote + "," +
                            defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "}}"

            }

            "Exercise16" -> {
                getBinding.exerciseTitle.text = getString(R.string.exercicio16)
                getBinding.exerciseDescription.text =
                    "Do(C+1), Re(D+1), Re#(D#+1), Re#(D#+1), Re(D+1), Do(C+1) (6x ↓) "
                val defaultNote: String = viewModel.defaultNote
                viewModel.selectedSong.value?.songLyric =
                    "{{" + defaultNote + "," + defaultNote + "," +
                            defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "}}"

            }

            "Exercise17" -> {
                getBinding.exerciseTitle.text = getString(R.string.exercicio17)
                getBinding.exerciseDescription.text =
                    "Do(C), Do#(C#), Do(C), Re(D), Do(C), Re#(D#), Do(C), Mi(E), Do(C), Fa(F)  Do(C), Fa#(F#) | Do(C), Sol(G), Do(C), Sol#(G#), Do(C), La(A), Do(C), La#(A#), Do(C), Si(B), Do(C), Do(C+1) "
                val defaultNote: String = viewModel.defaultNote
                // Twenty-six copies of defaultNote in one group.
                viewModel.selectedSong.value?.songLyric =
                    "{{" + defaultNote + "," + defaultNote + "," +
                            defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," +
                            defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," +
                            defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," +
                            defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "}}"

            }

            "Exercise18" -> {
                getBinding.exerciseTitle.text = getString(R.string.exercicio18)
                getBinding.exerciseDescription.text =
                    "Do#(C#), Mi(E), Do#(C#), Si(B-1), Sol#(G#-1) , Si(B-1),  Do#(C#)"
                val defaultNote: String = viewModel.defaultNote
                // Seven copies of defaultNote in one group, one for each note in the description.
                viewModel.selectedSong.value?.songLyric =
                    "{{" + defaultNote + "," + defaultNote + "," +
                            defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," +
                            defaultNote + "}}"

            }

            "Exercise19" -> {
                getBinding.exerciseTitle.text = getString(R.string.exercicio19)
                getBinding.exerciseDescription.text =
                    "Do(C), Mi(E), Sol(G), Fa(F), Re(D), Do#(C#), Do#(C#), Do#(C#), Do#(C#)"
                if (Locale.getDefault().language == "pt") {
                    // A single group of nine syllables in each language.
                    viewModel.selectedSong.value?.songLyric =
                        "{{Du,Bi,Du,Bi,Du,Di,Dé,Dó,Da}}"
                } else if (Locale.getDefault().language == "fr") {
                    viewModel.selectedSong.value?.songLyric =
                        "{{Du,Bi,Du,Bi,Du,Di,Di,Do,Da}}"
                } else {
                    viewModel.selectedSong.value?.songLyric =
                        "{{Du,By,Du,By,Du,By,Do,Do,Da}}"
                }
            }

            "Exercise20" -> {
                getBinding.exerciseTitle.text = getString(R.string.exercicio20)
                getBinding.exerciseDescription.text = "Re(D), Fa(F), La(A), Do(C+1), Si(B), La(A), Do(C+1)"
                if (Locale.getDefault().language == "pt") {
                    viewModel.selectedSong.value?.songLyric =
                        "{{Nó,Nó,Nó,Óh,Na,Na,Nó}}"
                } else if (Locale.getDefault().language == "fr") {
                    viewModel.selectedSong.value?.songLyric =
                        "{{No,No,No,O,Na,Na,No}}"
                } else {
                    viewModel.selectedSong.value?.songLyric =
                        "{{No,No,No,Oh,Na,Na,No}}"
                }
            }

            "Exercise21" -> {
                getBinding.exerciseTitle.text = getString(R.string.exercicio21)
                getBinding.exerciseDescription.text = "Do(C), Re#(D#), Sol(G), Do(C), Mi(E), Re(D), Do(C)"
                if (Locale.getDefault().language == "pt") {
                    viewModel.selectedSong.value?.songLyric =
                        "{{Za,Bu,Zu,Za,Bu,Za,Za}}"
                } else if (Locale.getDefault().language == "fr") {
                    viewModel.selectedSong.value?.songLyric =
                        "{{Za,Bu,Zu,Za,Bu,Za,Za}}"
                } else {
                    viewModel.selectedSong.value?.songLyric =
                        "{{Va,Vo,Voo,Va,Voo,Za,Za}}"
                }
            }

            "Exercise22" -> {
                getBinding.exerciseTitle.text = getString(R.string.exercicio22)
                getBinding.exerciseDescription.text = "Do(C), Sol(G), Do(C+1), Do(C), Sol(G), Si(B), Sol(G)"
                if (Locale.getDefault().language == "pt") {
                    viewModel.selectedSong.value?.songLyric =
                        "{{Ca,Já,i,Ca,Já,i,é}}"
                } else if (Locale.getDefault().language == "fr") {
                    viewModel.selectedSong.value?.songLyric =
                        "{{Ca,Lo,I,Ca,Lo,I,U}}"
                } else {
                    viewModel.selectedSong.value?.songLyric =
                        "{{Ca,Loo,Ee,Ca,Loo,Ee,Oo}}"
                }
            }

            "Exercise23" -> {
                getBinding.exerciseTitle.text = getString(R.string.exercicio23)
                getBinding.exerciseDescription.text = "Do(C), Fa(F), Do(C), La#(A#), Do(C), Re(D+1), La#(A#), Do(C)"
                if (Locale.getDefault().language == "pt") {
                    viewModel.selectedSong.value?.songLyric =
                        "{{Ma,Ni,Ma,Né,Ma,Nó,Ma,Nu}}"
                } else if (Locale.getDefault().language == "fr") {
                    viewModel.selectedSong.value?.songLyric =
                        "{{Ma,Ni,Ma,Ni,Ma,No,Ma,Nu}}"
                } else {
                    viewModel.selectedSong.value?.songLyric =
                        "{{Ma,Nye,Ma,Na,Ma,No,Ma,Nu}}"
                }
            }

            "Exercise24" -> {
                getBinding.exerciseTitle.text = getString(R.string.exercicio24)
                getBinding.exerciseDescription.text = "Do(C), Re#(D#), Sol(G), Fa(F), Fa(F), La(A), Re#(D#), Do(C)"
                if (Locale.getDefault().language == "pt") {
                    viewModel.selectedSong.value?.songLyric =
                        "{{ô,a,é,u, ô,a,é,u}}"
                } else if (Locale.getDefault().language == "fr") {
                    viewModel.selectedSong.value?.songLyric =
                        "{{O,A,I,U, O,A,I,U}}"
                } else {
                    viewModel.selectedSong.value?.songLyric =
                        "{{Oh,Ah,Ee,Oo,Oh,Ah,Ee,Oo}}"
                }
            }

            "Exercise25" -> {
                getBinding.exerciseTitle.text = getString(R.string.exercicio25)
                getBinding.exerciseDescription.text = "Sol(G), Re#(D#), Do(C) | Do(C), Sol(G), Do(C), Sol(G), La#(A#)"
                if (Locale.getDefault().language == "pt") {
                    // PAUSA is written as an ordinary syllable inside the group, so each language
                    // variant keeps ten entries.
                    viewModel.selectedSong.value?.songLyric =
                        "{{Né,Ni,Na,PAUSA,Na,Ni,Né,Nô,Nó,Nó}}"
                } else if (Locale.getDefault().language == "fr") {
                    viewModel.selectedSong.value?.songLyric =
                        "{{No,Ma,Ni,PAUSA,Nu,No,Ma,Ni,Nu,No}}"
                } else {
                    viewModel.selectedSong.value?.songLyric =
                        "{{Nye,Nee,Na,PAUSA,Na,Nee,Nye,No,No,No}}"
                }
            }

            "Exercise26" -> {
                getBinding.exerciseTitle.text = getString(R.string.exercicio26)
                getBinding.exerciseDescription.text =
                    "Do(C), Re(D), Mi(E), Fa#(F#),  Sol#(G#), La#(A#), Do(C+1),  Sol#(G#), Fa#(F#), Mi(E), Re(D), Do(C)"
                if (Locale.getDefault().language == "pt") {
                    viewModel.selectedSong.value?.songLyric =
                        "{{Pa,Pi,Ru,Ro,Ta,Tu,Ah,Oh,Uh,Nu,Pa,Pi,Ru}}"
                } else if (Locale.getDefault().language == "fr") {
                    viewModel.selectedSong.value?.songLyric =
                        "{{Par,Pi,U,O,Ta,Ti,A,O,U,Nu,Par,Pi,U}}"
                } else {
                    viewModel.selectedSong.value?.songLyric =
                        "{{Poo,Pa,Pa,Py,Ta,Tie,Ah,Oh,Oo,Noo,Poo,Pa,Pa}}"
                }
            }

            "Exercise27" -> {
                getBinding.exerciseTitle.text = getString(R.string.exercicio27)
                getBinding.exerciseDescription.text = "Do(C), Sol(G), Re(D), Mi(E) | Re(D), Sol(G), Mi(E), Do(C)"
                if (Locale.getDefault().language == "pt") {
                    // PAUSA appears with different capitalization across the language variants,
                    // and each variant holds nine entries.
                    viewModel.selectedSong.value?.songLyric = "{{ó,a,é,a,PAUSA,ô,a,ê,u}}"
                } else if (Locale.getDefault().language == "fr") {
                    viewModel.selectedSong.value?.songLyric = "{{O,A,E,I,Pausa,O,A,E,U}}"
                } else {
                    viewModel.selectedSong.value?.songLyric =
                        "{{Oh,Ah,Eh,Ee,Pausa,Oh,Ah,Eh,Oo}}"
                }
            }

            "Exercise28" -> {
                getBinding.exerciseTitle.text = getString(R.string.exercicio28)
                getBinding.exerciseDescription.text =
                    "Do#(C#+1), Re#(D#+1), Do#(C#+1), La#(A#), Do#(C#+1), La#(A#), Sol#(G#), La#(A#), Sol#(G#), Fa#(F#), Sol#(G#), Fa#(F#), Mi(E), Fa#(F#), Mi(E), Do#(C#)"
                val defaultNote: String = viewModel.defaultNote
                // Sixteen copies of defaultNote in one group, one for each note in the
                // description.
                viewModel.selectedSong.value?.songLyric =
                    "{{" + defaultNote + "," + defaultNote + "," +
                            defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," +
                            defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," +
                            defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," +
                            defaultNote + "," + defaultNote + "}}"

            }

            "Exercise29" -> {
                getBinding.exerciseTitle.text = getString(R.string.exercicio29)
                getBinding.exerciseDescription.text = "Do(C), Sol#(G#), Do(C), Do(C+1), Sol#(G#)"
                if (Locale.getDefault().language == "pt") {
                    viewModel.selectedSong.value?.songLyric = "{{i,u,i,u,ó}}"
                } else if (Locale.getDefault().language == "fr") {
                    viewModel.selectedSong.value?.songLyric = "{{I,U,I,U,O}}"
                } else {
                    viewModel.selectedSong.value?.songLyric =
                        "{{Ih,Oo,Ih,Oo,Oh}}"
                }
            }

            "Exercise30" -> {
                getBinding.exerciseTitle.text = getString(R.string.exercicio30)
                getBinding.exerciseDescription.text =
                    "Do(C), Re#(D#), Fa(F), La(A), Re#(D#), Fa(F), Re#(D#), Fa(F) | Re(D)"
                if (Locale.getDefault().language == "pt") {
                    // Ten entries, one of them PAUSA, in each language.
                    viewModel.selectedSong.value?.songLyric =
                        "{{u,a,ó,é,ô,a,i,é,PAUSA,a}}"
                } else if (Locale.getDefault().language == "fr") {
                    viewModel.selectedSong.value?.songLyric =
                        "{{U,A,O,E,U,A,I,E,PAUSA,A}}"
                } else {
                    viewModel.selectedSong.value?.songLyric =
                        "{{Oo,Ah,Oh,Eh,Oo,Ah,Ih,Eh,PAUSA,Ah}}"
                }
            }

            "Exercise31" -> {
                getBinding.exerciseTitle.text = getString(R.string.exercicio31)
                getBinding.exerciseDescription.text =
                    "Si(B-1), Do(C), Si(B-1), Do(C), La#(A#), Si(B), La#(A#), Si(B)"
                if (Locale.getDefault().language == "pt") {
                    viewModel.selectedSong.value?.songLyric =
                        "{{a,a,a,a,ô,ô,ô,ô}}"
                } else if (Locale.getDefault().language == "fr") {
                    viewModel.selectedSong.value?.songLyric =
                        "{{A,A,A,A,O,O,O,O}}"
                } else {
                    viewModel.selectedSong.value?.songLyric =
                        "{{Ah,Ah,Ah,Ah,Oh,Oh,Oh,Oh}}"
                }
            }

            "Exercise32" -> {
                getBinding.exerciseTitle.text = getString(R.string.exercicio32)
                getBinding.exerciseDescription.text =
                    "Do#(C#+1), Re(D+1), Do#(C#+1), Re(D+1), Re(D), Re#(D#), Re(D), Re#(D#)"
                if (Locale.getDefault().language == "pt") {
                    viewModel.selectedSong.value?.songLyric =
                        "{{a,a,a,a,ô,ô,ô,ô}}"
                } else if (Locale.getDefault().language == "fr") {
                    viewModel.selectedSong.value?.songLyric =
                        "{{A,A,A,A,O,O,O,O}}"
                } else {
                    viewModel.selectedSong.value?.songLyric =
                        "{{Ah,Ah,Ah,Ah,Oh,Oh,Oh,Oh}}"
                }
            }

            "Random" -> {
                getBinding.exerciseTitle.text = getString(R.string.aleatorio)
                getBinding.exerciseDescription.text = getString(R.string.boca_fechada)
                // Builds 13 single-note groups, each a random integer from 7 to 17 inclusive. The
                // groups are appended with no comma between them: "{" then "{12}" then "{9}" and
                // so on, closed with "}", giving "{{12}{9}...}". New values are drawn every time
                // this view is created.
                viewModel.selectedSong.value?.songNotes = "{"
                for (i in 1..13) {
                    viewModel.selectedSong.value?.songNotes += "{" + (7..17).random().toString() + "}"
                } //end for loop
                viewModel.selectedSong.value?.songNotes += "}"
                if (Locale.getDefault().language == "pt") {
                    // Thirteen single-syllable groups, matching the thirteen note groups generated
                    // above.
                    viewModel.selectedSong.value?.songLyric = "{{hum},{hum},{hum},{hum},{hum},{hum},{hum},{hum},{hum},{hum},{hum},{hum},{hum}}"
                } else {
                    viewModel.selectedSong.value?.songLyric = "{{Mmm},{Mmm},{Mmm},{Mmm},{Mmm},{Mmm},{Mmm},{Mmm},{Mmm},{Mmm},{Mmm},{Mmm},{Mmm}}"
                }
            }

            "Same Note" -> {
                getBinding.exerciseTitle.text = getString(R.string.salmonado)
                getBinding.exerciseDescription.text = "  Do(C) Re(D) Mi(E) Fa(F) Sol(G) La(A) Si(B) Do(C)."
                // Builds one group from the array with the join-and-trim steps and repeats it
                // eight times: ["a","b"] gives "{{a,b},{a,b},...}" with eight copies.
                val syllables: Array<String> =
                    resources.getStringArray(R.array.salmonado_execicio)
                var practice: String = "{"
                for (i in syllables.indices) {
                    practice += syllables[i] + ","
                } //end for loop
                //last comma removal
                practice = practice.substring(0, practice.length - 1)
                practice += "}"
                viewModel.selectedSong.value?.songLyric =
                    "{$practice,$practice,$practice,$practice,$practice,$practice,$practice,$practice}"
            }

            "Same Note2" -> {
                getBinding.exerciseTitle.text = getString(R.string.salmonado2)
                getBinding.exerciseDescription.text =
                    "Do(C), Do#(C#), Re(D), Re#(D#), Mi(E), Fa(F), Fa#(F#), Sol(G), Sol#(G), La(A), La#(A#), Si(B), Do(C+1). "
                // The same group as "Same Note", repeated thirteen times instead of eight.
                val syllables: Array<String> =
                    resources.getStringArray(R.array.salmonado_execicio)
                var practice: String = "{"
                for (i in syllables.indices) {
                    practice += syllables[i] + ","
                } //end for loop
                //last comma removal
                practice = practice.substring(0, practice.length - 1)
                practice += "}"
                viewModel.selectedSong.value?.songLyric =
                    "{$practice,$practice,$practice,$practice,$practice,$practice,$practice,$practice,$practice,$practice,$practice,$practice,$practice}"
            }

            "Notes" -> {
                getBinding.exerciseTitle.text = getString(R.string.notas)
                getBinding.exerciseDescription.text = getString(R.string.notas_explicacao)
                // Eight single-syllable groups, each holding defaultNote.
                val defaultNote: String = viewModel.defaultNote
                viewModel.selectedSong.value?.songLyric =
                    "{{" + defaultNote + "},{" + defaultNote + "},{" +
                            defaultNote + "},{" + defaultNote + "},{" +
                            defaultNote + "},{" + defaultNote + "},{" +
                            defaultNote + "},{" + defaultNote + "}}"
            }

            "Semitones" -> {
                getBinding.exerciseTitle.text = getString(R.string.semitons)
                getBinding.exerciseDescription.text =
                    "Do(C),Do#(C#), Re(D), Re#(D#), Mi(E), Fa(F),Fa#(F#), Sol(G), Sol#(G#), La(A), La#(A#), Se(B)."
                // Thirteen single-syllable groups, each holding defaultNote.
                val defaultNote: String = viewModel.defaultNote
                viewModel.selectedSong.value?.songLyric =
                    "{{" + defaultNote + "},{" + defaultNote + "},{" +
                            defaultNote + "},{" + defaultNote + "},{" +
                            defaultNote + "},{" + defaultNote + "},{" +
                            defaultNote + "},{" + defaultNote + "},{" +
                            defaultNote + "},{" + defaultNote + "},{" +
                            defaultNote + "},{" + defaultNote + "},{" + defaultNote + "}}"
            }

            
            "Song 1" -> {
                getBinding.exerciseTitle.text = getString(R.string.musica1)
                getBinding.exerciseDescription.text = getString(R.string.letramusica1_texto)
                // Each song builds three strings from resource arrays: the lyric as one group, and
                // the notes and durations each as "{{...}}". An int array [1,2] becomes "{{1,2,"
                // then "{{1,2" and finally "{{1,2}}". An empty int array gives "{}}", because the
                // cut removes one opening brace.
                var genStr: String = "{"
                var syllables: Array<String> =
                    resources.getStringArray(R.array.letramusica1)
                for (i in syllables.indices) {
                    genStr += syllables[i] + ","
                } //end for loop
                //last comma removal
                genStr = genStr.substring(0, genStr.length - 1)
                genStr = "$genStr}"
                viewModel.selectedSong.value?.songLyric = "{$genStr}"

                //Generate notes and intervals
                val notes: IntArray = resources.getIntArray(R.array.notas1)
                var notesStr: String = "{{"
                for (i in notes.indices) {
                    notesStr += notes[i].toString() + ","
                } //end for loop
                //last comma removal
                notesStr = notesStr.substring(0, notesStr.length - 1)
                notesStr = "$notesStr}}"
                // Overwrites the song's notes with the ones built from the resource array, so any
                // notes already on the song are replaced.
                viewModel.selectedSong.value?.songNotes = notesStr
                val intervals: IntArray = resources.getIntArray(R.array.intervalos1)
                var intStr: String = "{{"
                for (i in intervals.indices) {
                    intStr += intervals[i].toString() + ","
                } //end for loop
                //last comma removal
                intStr = intStr.substring(0, intStr.length - 1)
                intStr = "$intStr}}"
                // Durations are built from the intervalos1 array in the same way as the notes.
                viewModel.selectedSong.value?.songDurations = intStr
            }

            "Song 2" -> {
                getBinding.exerciseTitle.text = getString(R.string.musica2)
                getBinding.exerciseDescription.text = getString(R.string.letramusica2_texto)
                // The tempo depends on the language: 110 for French and 90 for every other
                // language.
                if (Locale.getDefault().language == "fr") {
                    viewModel.selectedSong.value?.bpm = 110;
                } else {
                    viewModel.selectedSong.value?.bpm = 90;
                }

                // Same three-string construction as "Song 1", using the second set of arrays.
                var genStr: String = "{"
                var syllables: Array<String> =
                    resources.getStringArray(R.array.letramusica2)
                for (i in syllables.indices) {
                    genStr += syllables[i] + ","
                } //end for loop
                //last comma removal
                genStr = genStr.substring(0, genStr.length - 1)
                genStr = "$genStr}"
                viewModel.selectedSong.value?.songLyric = "{$genStr}"

                //Generate notes and intervals
                val notes: IntArray = resources.getIntArray(R.array.notas2)
                var notesStr: String = "{{"
                for (i in notes.indices) {
                    notesStr += notes[i].toString() + ","
                } //end for loop
                //last comma removal
                notesStr = notesStr.substring(0, notesStr.length - 1)
                notesStr = "$notesStr}}"
                viewModel.selectedSong.value?.songNotes = notesStr
                val intervals: IntArray = resources.getIntArray(R.array.intervalos2)
                var intStr: String = "{{"
                for (i in intervals.indices) {
                    intStr += intervals[i].toString() + ","
                } //end for loop
                //last comma removal
                intStr = intStr.substring(0, intStr.length - 1)
                intStr = "$intStr}}"
                viewModel.selectedSong.value?.songDurations = intStr
            }

            "Song 3" -> {
                getBinding.exerciseTitle.text = getString(R.string.musica3)
                getBinding.exerciseDescription.text = getString(R.string.letramusica3_texto)
                // Same three-string construction as "Song 1", using the third set of arrays.
                var genStr: String = "{"
                val syllables: Array<String> =
                    resources.getStringArray(R.array.letramusica3)
                for (i in syllables.indices) {
                    genStr += syllables[i] + ","
                } //end for loop
                //last comma removal
                genStr = genStr.substring(0, genStr.length - 1)
                genStr = "$genStr}"
                viewModel.selectedSong.value?.songLyric = "{$genStr}"

                //Generate notes and intervals
                val notes: IntArray = resources.getIntArray(R.array.notas3)
                var notesStr: String = "{{"
                for (i in notes.indices) {
                    notesStr += notes[i].toString() + ","
                } //end for loop
                //last comma removal
                notesStr = notesStr.substring(0, notesStr.length - 1)
                notesStr = "$notesStr}}"
                viewModel.selectedSong.value?.songNotes = notesStr
                val intervals: IntArray = resources.getIntArray(R.array.intervalos3)
                var intStr: String = "{{"
                for (i in intervals.indices) {
                    intStr += intervals[i].toString() + ","
                } //end for loop
                //last comma removal
                intStr = intStr.substring(0, intStr.length - 1)
                intStr = "$intStr}}"
                viewModel.selectedSong.value?.songDurations = intStr
            }

            "Siren 1" -> {
                getBinding.exerciseTitle.text = getString(R.string.sirene1)
                getBinding.exerciseDescription.text = getString(R.string.text_sirene)
                // The siren entries set only the title, the siren flag and, for Siren 1, the
                // description. The song's lyric, notes and durations are left as they were.
                viewModel.selectedSong.value?.isSirene = true;
            }

            "Siren 2" -> {
                getBinding.exerciseTitle.text = getString(R.string.sirene2)
                viewModel.selectedSong.value?.isSirene = true;
            }

            "Siren 3" -> {
                getBinding.exerciseTitle.text = getString(R.string.sirene3)
                viewModel.selectedSong.value?.isSirene = true;
            }

            "Major Scale 1" -> {
                // Five groups of defaultNote, with sizes 1, 3, 5, 3 and 1.
                getBinding.exerciseTitle.text = getString(R.string.Escala_MaiorParte_1)
                getBinding.exerciseDescription.text = "  Do(C)  Re(D)  Mi(E)."
                val defaultNote: String = viewModel.defaultNote
                viewModel.selectedSong.value?.songLyric =
                    "{{" + defaultNote + "},{" + defaultNote + "," + defaultNote + "," + defaultNote + "},{" +
                            defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "},{" +
                            defaultNote + "," + defaultNote + "," + defaultNote + "},{" + defaultNote + "}}"
            }

            "Major Scale 2" -> {
                // Nine groups of defaultNote, with sizes 1, 3, 5, 7, 9, 7, 5, 3 and 1.
                getBinding.exerciseTitle.text = getString(R.string.Escala_MaiorParte_2)
                getBinding.exerciseDescription.text = "  Do(C) Re(D) Mi(E) Fa(F) Sol(G)."
                val defaultNote: String = viewModel.defaultNote
                viewModel.selectedSong.value?.songLyric =
                    "{{" + defaultNote + "},{" + defaultNote + "," + defaultNote + "," + defaultNote + "},{" +
                            defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "},{" +
                            defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "},{" +
                            defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," +
                            defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "},{" +
                            defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "},{" +
                            defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "},{" +
                            defaultNote + "," + defaultNote + "," + defaultNote + "},{" + defaultNote + "}}"
            }

            "Major Scale final" -> {
                // Thirteen groups of defaultNote. Their sizes rise by two from 1 to 13 and fall
                // back to 1: 1, 3, 5, 7, 9, 11, 13, 11, 9, 7, 5, 3, 1.
                getBinding.exerciseTitle.text = getString(R.string.Escala_MaiorParte_3)
                getBinding.exerciseDescription.text = "  Do(C)  Re(D)  Mi(E) Fa(F) Sol(G) La(A) Si(B)."
                val defaultNote: String = viewModel.defaultNote
                viewModel.selectedSong.value?.songLyric =
                    "{{" + defaultNote + "},{" + defaultNote + "," + defaultNote + "," + defaultNote + "},{" +
                            defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "},{" +
                            defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "},{" +
                            defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," +
                            defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "},{" +
                            defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," +
                            defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "},{" +
                            defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," +
                            defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "},{" +
                            defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," +
                            defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "},{" +
                            defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," +
                            defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "},{" +
                            defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "},{" +
                            defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "," + defaultNote + "},{" +
                            defaultNote + "," + defaultNote + "," + defaultNote + "},{" +
                            defaultNote + "}}"
            }
        }
    }
}
