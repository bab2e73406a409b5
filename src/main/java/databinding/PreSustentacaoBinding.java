/*
 * Inflates pre_sustentacao with a duration text and a start button; it observes nothing, so the
 * caller writes maxDurationText and handles the start click.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import androidx.annotation.NonNull;
import com.allelia.learnsing.R;

/** Binding of pre_sustentacao. */
public class PreSustentacaoBinding extends BaseBinding {
    /**
     * Shows whatever the layout defines until the caller sets the text.
     */
    @NonNull public final TextView maxDurationText;
    @NonNull public final View startButton;

    private PreSustentacaoBinding(@NonNull View root) {
        super(root);
        maxDurationText = root.findViewById(R.id.max_duration_text);
        startButton = root.findViewById(R.id.start_button);
    }

    @NonNull
    public static PreSustentacaoBinding inflate(@NonNull LayoutInflater inflater) {
        return new PreSustentacaoBinding(inflater.inflate(R.layout.pre_sustentacao, null, false));
    }
}
