/*
 * Inflates the creation layout and keeps the staff view, six palette buttons, their selected
 * variants and six ViewAnimators. setFragment is the one place listeners are set: it routes taps
 * on the six normal buttons, and on seven more controls looked up by id at that moment, to the
 * fragment's onClick. The selected variants and the animators get no listener here, so switching
 * them is left to callers.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ViewAnimator;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.allelia.criacao.CrieFragment;
import com.allelia.criacao.EditScoreView;
import com.allelia.learnsing.R;

/** Binding of fragment_crie: the staff, the six palette buttons (normal and selected) and the controls that call the fragment's onClick. */
public class FragmentCrieBinding extends BaseBinding {
    @NonNull public final EditScoreView scoreView;
    @NonNull public final View bNota1;
    @NonNull public final View bNota2;
    @NonNull public final View bNota3;
    @NonNull public final View bNota4;
    @NonNull public final View bNota5;
    @NonNull public final View bNota6;
    @NonNull public final View bNota1s;
    @NonNull public final View bNota2s;
    @NonNull public final View bNota3s;
    @NonNull public final View bNota4s;
    @NonNull public final View bNota5s;
    @NonNull public final View bNota6s;
    @NonNull public final ViewAnimator flipNota1;
    @NonNull public final ViewAnimator flipNota2;
    @NonNull public final ViewAnimator flipNota3;
    @NonNull public final ViewAnimator flipNota4;
    @NonNull public final ViewAnimator flipNota5;
    @NonNull public final ViewAnimator flipNota6;

    private FragmentCrieBinding(@NonNull View root) {
        super(root);
        scoreView = root.findViewById(R.id.score_view);
        bNota1 = root.findViewById(R.id.b_nota1);
        bNota2 = root.findViewById(R.id.b_nota2);
        bNota3 = root.findViewById(R.id.b_nota3);
        bNota4 = root.findViewById(R.id.b_nota4);
        bNota5 = root.findViewById(R.id.b_nota5);
        bNota6 = root.findViewById(R.id.b_nota6);
        bNota1s = root.findViewById(R.id.b_nota1s);
        bNota2s = root.findViewById(R.id.b_nota2s);
        bNota3s = root.findViewById(R.id.b_nota3s);
        bNota4s = root.findViewById(R.id.b_nota4s);
        bNota5s = root.findViewById(R.id.b_nota5s);
        bNota6s = root.findViewById(R.id.b_nota6s);
        flipNota1 = root.findViewById(R.id.flip_nota1);
        flipNota2 = root.findViewById(R.id.flip_nota2);
        flipNota3 = root.findViewById(R.id.flip_nota3);
        flipNota4 = root.findViewById(R.id.flip_nota4);
        flipNota5 = root.findViewById(R.id.flip_nota5);
        flipNota6 = root.findViewById(R.id.flip_nota6);
    }

    @NonNull
    public static FragmentCrieBinding inflate(@NonNull LayoutInflater inflater) {
        return new FragmentCrieBinding(inflater.inflate(R.layout.fragment_crie, null, false));
    }

    /**
     * Held so that getFragment can return it; the listeners set below reference the fragment
     * directly.
     */
    @Nullable private CrieFragment fragment;

    @Nullable public CrieFragment getFragment() { return fragment; }

    public void setFragment(@Nullable CrieFragment fragment) {
        this.fragment = fragment;
        // The last seven ids have no field and are looked up on each call, so each must exist in
        // fragment_crie or setOnClickListener throws a NullPointerException.
        int[] clickable = {R.id.b_nota1, R.id.b_nota2, R.id.b_nota3, R.id.b_nota4, R.id.b_nota5, R.id.b_nota6,
                R.id.mais, R.id.play, R.id.salvar, R.id.setas_cima, R.id.setas_baixo, R.id.setas_direita, R.id.setas_esquerda};
        for (int id : clickable) {
            // A null fragment clears all thirteen listeners, and a second call with another
            // fragment replaces each of them, since a view keeps one OnClickListener.
            rootView.findViewById(id).setOnClickListener(fragment == null ? null : fragment::onClick);
        }
    }
}
