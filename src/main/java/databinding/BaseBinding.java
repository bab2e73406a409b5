package databinding;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.viewbinding.ViewBinding;
import viewmodel.SongSelectionViewModel;

/**
 * What the hand-written bindings share, as generated data bindings have it: the root view, the
 * lifecycle owner and the view model. Once both are set, {@link #bind} runs on the main thread and
 * shows the view model's LiveData in the views (setViewModel may be called from any thread).
 */
abstract class BaseBinding implements ViewBinding {
    @NonNull protected final View rootView;
    @Nullable private LifecycleOwner lifecycleOwner;
    @Nullable private SongSelectionViewModel viewModel;
    private boolean bound;

    BaseBinding(@NonNull View root) {
        rootView = root;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @Nullable public LifecycleOwner getLifecycleOwner() { return lifecycleOwner; }

    public void setLifecycleOwner(@Nullable LifecycleOwner owner) {
        lifecycleOwner = owner;
        requestBind();
    }

    @Nullable public SongSelectionViewModel getViewModel() { return viewModel; }

    public void setViewModel(@Nullable SongSelectionViewModel viewModel) {
        this.viewModel = viewModel;
        requestBind();
    }

    private void requestBind() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!bound && lifecycleOwner != null && viewModel != null) {
                bound = true;
                bind(lifecycleOwner, viewModel);
            }
        });
    }

    /** Shows the pitch shift, the tempo (120 + offset) and the speed, as the settings screen does. */
    static void bindAdjustments(@NonNull LifecycleOwner owner, @NonNull SongSelectionViewModel viewModel,
                                @NonNull TextView pitchText, @NonNull TextView tempoText, @NonNull TextView speedText) {
        viewModel.pitchShift().observe(owner, value -> pitchText.setText(String.valueOf(value)));
        viewModel.offset().observe(owner, value -> tempoText.setText(String.valueOf(value + 120)));
        viewModel.getSpeed().observe(owner, value -> speedText.setText(String.valueOf(value)));
    }

    /** Observes what the layout shows; the default layout shows nothing of the view model. */
    protected void bind(@NonNull LifecycleOwner owner, @NonNull SongSelectionViewModel viewModel) {
    }
}
