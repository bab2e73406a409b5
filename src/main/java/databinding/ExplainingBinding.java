/*
 * Inflates the explaining layout and exposes its scroll view, image, title, content and two
 * navigation controls for the caller to fill and wire; it sets no listeners and observes nothing.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import com.allelia.learnsing.R;

/** Binding of explaining: the pages of an explanation section. */
public class ExplainingBinding extends BaseBinding {
    @NonNull public final ScrollView scrollView;
    @NonNull public final ImageView imageView;
    @NonNull public final TextView titleText;
    @NonNull public final TextView contentText;
    @NonNull public final Button nextButton;
    /**
     * Typed as plain View, so any view class in the layout may carry this id.
     */
    @NonNull public final View backButton;

    private ExplainingBinding(@NonNull View root) {
        super(root);
        scrollView = root.findViewById(R.id.scroll_view);
        imageView = root.findViewById(R.id.image_view);
        titleText = root.findViewById(R.id.title_text);
        contentText = root.findViewById(R.id.content_text);
        nextButton = root.findViewById(R.id.next_button);
        backButton = root.findViewById(R.id.back_button);
    }

    @NonNull
    public static ExplainingBinding inflate(@NonNull LayoutInflater inflater) {
        return new ExplainingBinding(inflater.inflate(R.layout.explaining, null, false));
    }
}
