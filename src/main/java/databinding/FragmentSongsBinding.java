/*
 * Inflates the exercise list screen with a score text, a loading indicator, three lists and five
 * rows that setFragment routes to the fragment's onClick. The lists get no adapter here and the
 * score text is not bound to the view model, so the caller fills both.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import com.allelia.learnsing.R;
import com.allelia.learnsing.SelecaoExercicioFragment;

/** Binding of fragment_songs; its explanation and sustain rows call the fragment's onClick. */
public class FragmentSongsBinding extends BaseBinding {
    @NonNull public final TextView scoreText;
    /**
     * Typed as View, and showing or hiding it is up to the caller.
     */
    @NonNull public final View loadingIndicator;
    @NonNull public final RecyclerView firstExerciseList;
    @NonNull public final RecyclerView secondExerciseList;
    @NonNull public final RecyclerView thirdExerciseList;
    @NonNull public final View respiracao;
    @NonNull public final View corpo;
    @NonNull public final View dicas;
    @NonNull public final View vocalise;
    @NonNull public final View sustentacao;

    private FragmentSongsBinding(@NonNull View root) {
        super(root);
        scoreText = root.findViewById(R.id.score_text);
        loadingIndicator = root.findViewById(R.id.loading_indicator);
        firstExerciseList = root.findViewById(R.id.first_exercise_list);
        secondExerciseList = root.findViewById(R.id.second_exercise_list);
        thirdExerciseList = root.findViewById(R.id.third_exercise_list);
        respiracao = root.findViewById(R.id.respiracao);
        corpo = root.findViewById(R.id.corpo);
        dicas = root.findViewById(R.id.dicas);
        vocalise = root.findViewById(R.id.vocalise);
        sustentacao = root.findViewById(R.id.sustentacao);
    }

    @NonNull
    public static FragmentSongsBinding inflate(@NonNull LayoutInflater inflater) {
        return new FragmentSongsBinding(inflater.inflate(R.layout.fragment_songs, null, false));
    }

    @Nullable private SelecaoExercicioFragment fragment;

    @Nullable public SelecaoExercicioFragment getFragment() { return fragment; }

    /**
     * Only the five row views get listeners; the lists and the loading indicator are left
     * untouched.
     */
    public void setFragment(@Nullable SelecaoExercicioFragment fragment) {
        this.fragment = fragment;
        for (View view : new View[] {respiracao, corpo, dicas, vocalise, sustentacao}) {
            // A null fragment removes the listeners; because each method reference holds the
            // fragment, setFragment(null) also drops the views' references to it.
            view.setOnClickListener(fragment == null ? null : fragment::onClick);
        }
    }
}
