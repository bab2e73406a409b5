/*
 * Inflates the screen shown before singing an imported score: its name, author, a radio group of
 * parts, lyrics, three pairs of adjustment buttons, two toggles and a start button. Once
 * BaseBinding holds a lifecycle owner and a view model, only the pitch, tempo and speed texts
 * follow the view model; the radio buttons, the other texts and all listeners are left to the
 * caller.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import com.allelia.learnsing.R;
import viewmodel.SongSelectionViewModel;

/** Binding of pre_exercicio_partitura: the parts of an imported score to choose from, and the adjustments. */
public class PreExercicioPartituraBinding extends BaseBinding {
    @NonNull public final TextView songNameText;
    @NonNull public final TextView songAuthorText;
    /**
     * No radio buttons are added or checked here; the group holds only what the layout or the
     * caller puts in it.
     */
    @NonNull public final RadioGroup songRadioGroup;
    @NonNull public final TextView lyricText;
    @NonNull public final View pitchUpButton;
    @NonNull public final View pitchDownButton;
    @NonNull public final View gainUpButton;
    @NonNull public final View gainDownButton;
    @NonNull public final View speedUpButton;
    @NonNull public final View speedDownButton;
    @NonNull public final TextView pitchText;
    @NonNull public final TextView tempoText;
    @NonNull public final TextView speedText;
    /**
     * CompoundButton covers a Switch, ToggleButton or CheckBox in the layout; the checked state of
     * these toggles is neither set nor observed here.
     */
    @NonNull public final CompoundButton monitorToggle;
    @NonNull public final CompoundButton playbackToggle;
    @NonNull public final View startButton;

    private PreExercicioPartituraBinding(@NonNull View root) {
        super(root);
        songNameText = root.findViewById(R.id.song_name_text);
        songAuthorText = root.findViewById(R.id.song_author_text);
        songRadioGroup = root.findViewById(R.id.song_radio_group);
        lyricText = root.findViewById(R.id.lyric_text);
        pitchUpButton = root.findViewById(R.id.pitch_up_button);
        pitchDownButton = root.findViewById(R.id.pitch_down_button);
        gainUpButton = root.findViewById(R.id.gain_up_button);
        gainDownButton = root.findViewById(R.id.gain_down_button);
        speedUpButton = root.findViewById(R.id.speed_up_button);
        speedDownButton = root.findViewById(R.id.speed_down_button);
        pitchText = root.findViewById(R.id.pitch_text);
        tempoText = root.findViewById(R.id.tempo_text);
        speedText = root.findViewById(R.id.speed_text);
        monitorToggle = root.findViewById(R.id.monitor_toggle);
        playbackToggle = root.findViewById(R.id.playback_toggle);
        startButton = root.findViewById(R.id.start_button);
    }

    @NonNull
    public static PreExercicioPartituraBinding inflate(@NonNull LayoutInflater inflater) {
        return new PreExercicioPartituraBinding(inflater.inflate(R.layout.pre_exercicio_partitura, null, false));
    }

    /**
     * These are the same adjustment observers as on the other pre-exercise screens, so an offset
     * of 0 shows a tempo of 120.
     */
    @Override
    protected void bind(@NonNull LifecycleOwner owner, @NonNull SongSelectionViewModel viewModel) {
        bindAdjustments(owner, viewModel, pitchText, tempoText, speedText);
    }
}
