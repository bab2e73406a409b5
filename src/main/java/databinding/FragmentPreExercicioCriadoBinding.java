/*
 * Inflates the pre-exercise screen for a created song. Once BaseBinding has both a lifecycle owner
 * and a view model, it keeps pitchText, tempoText, speedText and songNameText in step with the
 * view model's LiveData. The stars, lyrics, buttons and switches are only exposed, and callers set
 * their content and listeners.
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

/** Binding of fragment_pre_exercicio_criado: a created song, its stars, lyrics and adjustments. */
public class FragmentPreExercicioCriadoBinding extends BaseBinding {
    @NonNull public final TextView songNameText;
    @NonNull public final ImageView starImage;
    @NonNull public final TextView lyricsText;
    @NonNull public final View pitchUpButton;
    @NonNull public final View pitchDownButton;
    @NonNull public final View volumeUpButton;
    @NonNull public final View volumeDownButton;
    @NonNull public final View speedUpButton;
    @NonNull public final View speedDownButton;
    @NonNull public final TextView pitchText;
    @NonNull public final TextView tempoText;
    @NonNull public final TextView speedText;
    /**
     * Typed as CompoundButton, so a Switch or a CheckBox in the layout both fit; their checked
     * state is not touched by this class.
     */
    @NonNull public final CompoundButton headphoneSwitch;
    @NonNull public final CompoundButton earphoneSwitch;
    @NonNull public final View startButton;
    @NonNull public final View createButton;
    @NonNull public final View shareButton;

    private FragmentPreExercicioCriadoBinding(@NonNull View root) {
        super(root);
        songNameText = root.findViewById(R.id.song_name_text);
        starImage = root.findViewById(R.id.star_image);
        lyricsText = root.findViewById(R.id.lyrics_text);
        pitchUpButton = root.findViewById(R.id.pitch_up_button);
        pitchDownButton = root.findViewById(R.id.pitch_down_button);
        volumeUpButton = root.findViewById(R.id.volume_up_button);
        volumeDownButton = root.findViewById(R.id.volume_down_button);
        speedUpButton = root.findViewById(R.id.speed_up_button);
        speedDownButton = root.findViewById(R.id.speed_down_button);
        pitchText = root.findViewById(R.id.pitch_text);
        tempoText = root.findViewById(R.id.tempo_text);
        speedText = root.findViewById(R.id.speed_text);
        headphoneSwitch = root.findViewById(R.id.headphone_switch);
        earphoneSwitch = root.findViewById(R.id.earphone_switch);
        startButton = root.findViewById(R.id.start_button);
        createButton = root.findViewById(R.id.create_button);
        shareButton = root.findViewById(R.id.share_button);
    }

    @NonNull
    public static FragmentPreExercicioCriadoBinding inflate(@NonNull LayoutInflater inflater) {
        return new FragmentPreExercicioCriadoBinding(inflater.inflate(R.layout.fragment_pre_exercicio_criado, null, false));
    }

    /**
     * BaseBinding posts this once per binding to the main thread after both setters have run; the
     * observers are removed when the owner is destroyed.
     */
    @Override
    protected void bind(@NonNull LifecycleOwner owner, @NonNull SongSelectionViewModel viewModel) {
        // Tempo shows the offset plus 120, so an offset of -20 reads 100.
        bindAdjustments(owner, viewModel, pitchText, tempoText, speedText);
        // A null selected song clears the name to an empty string rather than leaving the previous
        // name on screen.
        viewModel.getSelectedSong().observe(owner, song -> songNameText.setText(song == null ? "" : song.getSongName()));
    }
}
