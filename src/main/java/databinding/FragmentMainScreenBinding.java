/*
 * Looks up the main screen's five buttons and two score texts once at inflation; it sets no
 * listeners and keeps the default empty bind, so callers attach the clicks and write maxScoreText
 * and sumScoreText themselves.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import androidx.annotation.NonNull;
import com.allelia.learnsing.R;

/** Binding of fragment_main_screen, written as the data binding compiler would name it. */
public class FragmentMainScreenBinding extends BaseBinding {
    /**
     * The buttons are typed as View, so any view class in the layout can carry these ids; without
     * a cast, only plain View calls such as click listeners and visibility are available.
     */
    @NonNull public final View ratingButton;
    @NonNull public final View exercisesButton;
    @NonNull public final View settingsButton;
    @NonNull public final View creationButton;
    @NonNull public final View removeAdsButton;
    @NonNull public final TextView maxScoreText;
    @NonNull public final TextView sumScoreText;

    private FragmentMainScreenBinding(@NonNull View root) {
        super(root);
        ratingButton = root.findViewById(R.id.rating_button);
        exercisesButton = root.findViewById(R.id.exercises_button);
        settingsButton = root.findViewById(R.id.settings_button);
        creationButton = root.findViewById(R.id.creation_button);
        removeAdsButton = root.findViewById(R.id.remove_ads_button);
        maxScoreText = root.findViewById(R.id.max_score_text);
        sumScoreText = root.findViewById(R.id.sum_score_text);
    }

    @NonNull
    public static FragmentMainScreenBinding inflate(@NonNull LayoutInflater inflater) {
        return new FragmentMainScreenBinding(inflater.inflate(R.layout.fragment_main_screen, null, false));
    }
}
