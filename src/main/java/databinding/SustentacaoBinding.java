/*
 * Holds the views of the hold-a-note timer: tick, label, maximum-length and counter texts, a mute
 * switch and a play button. The constructor finds each one once on the inflated root, and inflate
 * returns it unattached. bind is not overridden.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import androidx.annotation.NonNull;
import com.allelia.learnsing.R;

/** Binding of sustentacao: the hold-a-note timer. */
public class SustentacaoBinding extends BaseBinding {
    @NonNull public final TextView ticksText;
    @NonNull public final TextView labelText;
    @NonNull public final TextView maxLengthText;
    @NonNull public final TextView counterText;
    /**
     * Typed as CompoundButton, so the layout may use any checkable button with the mute_switch id.
     */
    @NonNull public final CompoundButton muteSwitch;
    @NonNull public final Button playButton;

    private SustentacaoBinding(@NonNull View root) {
        super(root);
        ticksText = root.findViewById(R.id.ticks_text);
        labelText = root.findViewById(R.id.label_text);
        maxLengthText = root.findViewById(R.id.max_length_text);
        counterText = root.findViewById(R.id.counter_text);
        muteSwitch = root.findViewById(R.id.mute_switch);
        playButton = root.findViewById(R.id.play_button);
    }

    @NonNull
    public static SustentacaoBinding inflate(@NonNull LayoutInflater inflater) {
        return new SustentacaoBinding(inflater.inflate(R.layout.sustentacao, null, false));
    }
}
