/*
 * Inflates fragment_vocal_range and exposes one text and five buttons, all looked up once; no
 * listeners or observers are set, so the caller writes rangeText and handles every click.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import androidx.annotation.NonNull;
import com.allelia.learnsing.R;

/** Binding of fragment_vocal_range. */
public class FragmentVocalRangeBinding extends BaseBinding {
    @NonNull public final TextView rangeText;
    @NonNull public final View saveButton;
    @NonNull public final View resetButton;
    @NonNull public final View backButton;
    /**
     * The two voice type buttons differ only by their ids, and what each one does is decided by
     * the caller.
     */
    @NonNull public final View firstVoiceTypeButton;
    @NonNull public final View secondVoiceTypeButton;

    private FragmentVocalRangeBinding(@NonNull View root) {
        super(root);
        rangeText = root.findViewById(R.id.range_text);
        saveButton = root.findViewById(R.id.save_button);
        resetButton = root.findViewById(R.id.reset_button);
        backButton = root.findViewById(R.id.back_button);
        firstVoiceTypeButton = root.findViewById(R.id.first_voice_type_button);
        secondVoiceTypeButton = root.findViewById(R.id.second_voice_type_button);
    }

    @NonNull
    public static FragmentVocalRangeBinding inflate(@NonNull LayoutInflater inflater) {
        return new FragmentVocalRangeBinding(inflater.inflate(R.layout.fragment_vocal_range, null, false));
    }
}
