/*
 * Holds the settings screen's controls: two note spinners, a volume seek bar, buttons for vocal
 * range, reset, privacy policy and up/down steps of pitch, tempo offset and speed, plus three
 * value labels. The private constructor looks up each view once on the inflated root, and the
 * static inflate is the only way to get an instance. bind passes only the three labels, with the
 * lifecycle owner and view model, to BaseBinding's bindAdjustments.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import com.allelia.learnsing.R;
import viewmodel.SongSelectionViewModel;

/** Binding of settings: shows the pitch shift, the tempo (120 + offset) and the speed. */
public class SettingsBinding extends BaseBinding {
    @NonNull public final Spinner spinnerMinNote;
    @NonNull public final Spinner spinnerMaxNote;
    @NonNull public final SeekBar seekBarVolume;
    @NonNull public final View buttonVocalRange;
    @NonNull public final View buttonReset;
    @NonNull public final View buttonPrivacyPolicy;
    @NonNull public final View buttonPitchUp;
    @NonNull public final View buttonPitchDown;
    @NonNull public final View buttonOffsetUp;
    @NonNull public final View buttonOffsetDown;
    @NonNull public final View buttonSpeedUp;
    @NonNull public final View buttonSpeedDown;
    @NonNull public final TextView pitchText;
    @NonNull public final TextView tempoText;
    @NonNull public final TextView speedText;

    /**
     * Private, so only inflate builds one and the root is always the settings layout.
     */
    private SettingsBinding(@NonNull View root) {
        super(root);
        spinnerMinNote = root.findViewById(R.id.spinner_min_note);
        spinnerMaxNote = root.findViewById(R.id.spinner_max_note);
        seekBarVolume = root.findViewById(R.id.seek_bar_volume);
        buttonVocalRange = root.findViewById(R.id.button_vocal_range);
        buttonReset = root.findViewById(R.id.button_reset);
        buttonPrivacyPolicy = root.findViewById(R.id.button_privacy_policy);
        buttonPitchUp = root.findViewById(R.id.pitch_up_button);
        buttonPitchDown = root.findViewById(R.id.pitch_down_button);
        buttonOffsetUp = root.findViewById(R.id.offset_up_button);
        buttonOffsetDown = root.findViewById(R.id.offset_down_button);
        buttonSpeedUp = root.findViewById(R.id.speed_up_button);
        buttonSpeedDown = root.findViewById(R.id.speed_down_button);
        pitchText = root.findViewById(R.id.pitch_text);
        tempoText = root.findViewById(R.id.tempo_text);
        speedText = root.findViewById(R.id.speed_text);
    }

    @NonNull
    public static SettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent and attachToRoot false, the root is returned unattached, and the
        // caller must add it to a container itself.
        return new SettingsBinding(inflater.inflate(R.layout.settings, null, false));
    }

    @Override
    protected void bind(@NonNull LifecycleOwner owner, @NonNull SongSelectionViewModel viewModel) {
        // Nothing is attached here to the spinners, seek bar or buttons; only the pitch, tempo and
        // speed labels are bound.
        bindAdjustments(owner, viewModel, pitchText, tempoText, speedText);
    }
}
