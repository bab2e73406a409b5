/*
 * Inflates the pre-exercise screen. After BaseBinding has both a lifecycle owner and a view model,
 * it shows the pitch shift, tempo and speed from the view model. The title, description, stars,
 * the three pairs of up and down buttons, the two audio switches and the start button are only
 * exposed, so callers fill and wire them.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import com.allelia.learnsing.R;
import viewmodel.SongSelectionViewModel;

/** Binding of fragment_pre_exercise: the exercise, its stars and the adjustments it will use. */
public class FragmentPreExerciseBinding extends BaseBinding {
    @NonNull public final TextView exerciseTitle;
    @NonNull public final TextView exerciseDescription;
    @NonNull public final ImageView starsImage;
    @NonNull public final View pitchUpButton;
    @NonNull public final View pitchDownButton;
    /**
     * tempoText shows the offset plus 120, so an offset of 15 reads 135; nothing in this class
     * links these buttons to the offset.
     */
    @NonNull public final View offsetUpButton;
    @NonNull public final View offsetDownButton;
    @NonNull public final View speedUpButton;
    @NonNull public final View speedDownButton;
    @NonNull public final TextView pitchText;
    @NonNull public final TextView tempoText;
    @NonNull public final TextView speedText;
    @NonNull public final CompoundButton firstAudioSwitch;
    @NonNull public final CompoundButton secondAudioSwitch;
    @NonNull public final View startButton;

    private FragmentPreExerciseBinding(@NonNull View root) {
        super(root);
        exerciseTitle = root.findViewById(R.id.exercise_title);
        exerciseDescription = root.findViewById(R.id.exercise_description);
        starsImage = root.findViewById(R.id.stars_image);
        pitchUpButton = root.findViewById(R.id.pitch_up_button);
        pitchDownButton = root.findViewById(R.id.pitch_down_button);
        offsetUpButton = root.findViewById(R.id.offset_up_button);
        offsetDownButton = root.findViewById(R.id.offset_down_button);
        speedUpButton = root.findViewById(R.id.speed_up_button);
        speedDownButton = root.findViewById(R.id.speed_down_button);
        pitchText = root.findViewById(R.id.pitch_text);
        tempoText = root.findViewById(R.id.tempo_text);
        speedText = root.findViewById(R.id.speed_text);
        firstAudioSwitch = root.findViewById(R.id.first_audio_switch);
        secondAudioSwitch = root.findViewById(R.id.second_audio_switch);
        startButton = root.findViewById(R.id.start_button);
    }

    @NonNull
    public static FragmentPreExerciseBinding inflate(@NonNull LayoutInflater inflater) {
        return new FragmentPreExerciseBinding(inflater.inflate(R.layout.fragment_pre_exercise, null, false));
    }

    /**
     * Called once per binding on the main thread; unlike the created-song screen, it observes no
     * selected song, so the title keeps whatever the caller wrote.
     */
    @Override
    protected void bind(@NonNull LifecycleOwner owner, @NonNull SongSelectionViewModel viewModel) {
        bindAdjustments(owner, viewModel, pitchText, tempoText, speedText);
    }
}
