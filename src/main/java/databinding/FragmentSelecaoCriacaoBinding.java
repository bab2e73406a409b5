/*
 * Inflates fragment_selecao_criacao and exposes its three action buttons, a progress indicator and
 * the song list; it attaches no adapter, listener or observer, so the caller sets all of them.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import com.allelia.learnsing.R;

/** Binding of fragment_selecao_criacao: my songs, new, share/download and import. */
public class FragmentSelecaoCriacaoBinding extends BaseBinding {
    @NonNull public final View createButton;
    @NonNull public final View shareButton;
    @NonNull public final View selectFileButton;
    /**
     * Typed as View, so only visibility and other plain View calls apply without a cast to the
     * layout's actual class.
     */
    @NonNull public final View progressBar;
    @NonNull public final RecyclerView songList;

    private FragmentSelecaoCriacaoBinding(@NonNull View root) {
        super(root);
        createButton = root.findViewById(R.id.create_button);
        shareButton = root.findViewById(R.id.share_button);
        selectFileButton = root.findViewById(R.id.select_file_button);
        progressBar = root.findViewById(R.id.progress_bar);
        songList = root.findViewById(R.id.song_list);
    }

    @NonNull
    public static FragmentSelecaoCriacaoBinding inflate(@NonNull LayoutInflater inflater) {
        return new FragmentSelecaoCriacaoBinding(inflater.inflate(R.layout.fragment_selecao_criacao, null, false));
    }
}
