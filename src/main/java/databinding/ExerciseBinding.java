/*
 * Inflates the exercise layout and keeps its SurfaceView, plus a fragment reference that callers
 * store and read back; no LiveData is observed, so BaseBinding's empty bind stays in force.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.allelia.learnsing.ExerciseFragment;
import com.allelia.learnsing.R;

/** Binding of exercise: the surface the renderer draws on. */
public class ExerciseBinding extends BaseBinding {
    @NonNull public final SurfaceView framexe;
    @Nullable private ExerciseFragment handler;

    private ExerciseBinding(@NonNull View root) {
        super(root);
        framexe = root.findViewById(R.id.framexe);
    }

    @NonNull
    public static ExerciseBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent, the root's layout_ attributes are ignored until the view is added to
        // a container.
        return new ExerciseBinding(inflater.inflate(R.layout.exercise, null, false));
    }

    @Nullable public ExerciseFragment getHandler() { return handler; }

    public void setHandler(@Nullable ExerciseFragment handler) { this.handler = handler; }
}
