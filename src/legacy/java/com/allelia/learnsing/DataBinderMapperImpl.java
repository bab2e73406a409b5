/*
 * Maps layout resource ids to data binding classes for sixteen layouts. layoutIds turns each
 * R.layout id into a local number from 1 to 16. getDataBinder(View) switches on that number,
 * checks the root view's tag string and builds the matching binding. An unmapped id gives 0 and
 * then null, which leaves that layout to other mappers such as the one returned by
 * collectDependencies. The View[] overload only checks the map and the tag of the first view, and
 * it returns null unless it throws.
 */
package com.allelia.learnsing;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

import databinding.ShareDownloadFragmentBinding;
import databinding.CrieFragmentBinding;
import databinding.SustentacaoFragmentBinding;
import databinding.VocalRangeBinding;
import databinding.ExerciseFragmentBinding;
import databinding.ExplainingFragmentBinding;
import databinding.MainScreenFragmentBinding;
import databinding.PreExercicioCriadoFragmentBinding;
import databinding.PreExercicioFragmentBinding;
import databinding.PreExercicioPartituraFragmentBinding;
import databinding.PreSustentacaoFragmentBinding;
import databinding.SelecaoCriacaoFragmentBinding;
import databinding.SelecaoExerciciosFragmentAntigoBinding;
import databinding.SelecaoExerciciosFragmentBinding;
import databinding.SettingsFragmentBinding;
import databinding.DialogIniExercicioBinding;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * The capacity of 16 matches the sixteen entries. SparseIntArray.get returns 0 for a missing
     * key, so the local numbers start at 1 and 0 means the layout is unknown.
     */
    private static final SparseIntArray layoutIds = new SparseIntArray(16);

    static {
        // Each number here is a case label in getDataBinder. For example,
        // R.layout.exercise_fragment maps to 3, and case 3 builds ExerciseFragmentBinding. A new
        // layout needs both an entry here and a matching case.
        layoutIds.put(R.layout.crie_fragment, 1);
        layoutIds.put(R.layout.dialog_ini_exercicio, 2);
        layoutIds.put(R.layout.exercise_fragment, 3);
        layoutIds.put(R.layout.explaining_fragment, 4);
        layoutIds.put(R.layout.main_screen_fragment, 5);
        layoutIds.put(R.layout.pre_exercicio_criado_fragment, 6);
        layoutIds.put(R.layout.pre_exercicio_fragment, 7);
        layoutIds.put(R.layout.pre_exercicio_partitura_fragment, 8);
        layoutIds.put(R.layout.pre_sustentacao_fragment, 9);
        layoutIds.put(R.layout.selecao_criacao_fragment, 10);
        layoutIds.put(R.layout.selecao_exercicios_fragment, 11);
        layoutIds.put(R.layout.selecao_exercicios_fragment_antigo, 12);
        layoutIds.put(R.layout.settings_fragment, 13);
        layoutIds.put(R.layout.share_download_fragment, 14);
        layoutIds.put(R.layout.sustentacao_fragment, 15);
        layoutIds.put(R.layout.vocal_range, 16);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<>(1);
        // The base adapters mapper from the data binding library is the single dependency, so its
        // bindings are consulted together with these.
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // For a layout id never put in the static block, get returns 0, the if is skipped and the
        // method returns null without reading the tag.
        int localizedLayoutId = layoutIds.get(layoutId);
        if (localizedLayoutId > 0) {
            // A mapped layout whose root view has no tag throws a RuntimeException instead of
            // returning null.
            Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch (localizedLayoutId) {
                // Each case accepts exactly one tag, the layout name followed by "_0". Any other
                // tag, such as one belonging to a different layout, throws an
                // IllegalArgumentException that names the expected layout and shows the tag
                // received.
                case 1:
                    if ("layout/crie_fragment_0".equals(tag)) {
                        return new CrieFragmentBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for crie_fragment is invalid. Received: " + tag);
                case 2:
                    if ("layout/dialog_ini_exercicio_0".equals(tag)) {
                        return new DialogIniExercicioBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for dialog_ini_exercicio is invalid. Received: " + tag);
                case 3:
                    if ("layout/exercise_fragment_0".equals(tag)) {
                        return new ExerciseFragmentBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for exercise_fragment is invalid. Received: " + tag);
                case 4:
                    if ("layout/explaining_fragment_0".equals(tag)) {
                        return new ExplainingFragmentBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for explaining_fragment is invalid. Received: " + tag);
                case 5:
                    if ("layout/main_screen_fragment_0".equals(tag)) {
                        return new MainScreenFragmentBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for main_screen_fragment is invalid. Received: " + tag);
                case 6:
                    if ("layout/pre_exercicio_criado_fragment_0".equals(tag)) {
                        return new PreExercicioCriadoFragmentBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for pre_exercicio_criado_fragment is invalid. Received: " + tag);
                case 7:
                    if ("layout/pre_exercicio_fragment_0".equals(tag)) {
                        return new PreExercicioFragmentBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for pre_exercicio_fragment is invalid. Received: " + tag);
                case 8:
                    if ("layout/pre_exercicio_partitura_fragment_0".equals(tag)) {
                        return new PreExercicioPartituraFragmentBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for pre_exercicio_partitura_fragment is invalid. Received: " + tag);
                case 9:
                    if ("layout/pre_sustentacao_fragment_0".equals(tag)) {
                        return new PreSustentacaoFragmentBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for pre_sustentacao_fragment is invalid. Received: " + tag);
                case 10:
                    if ("layout/selecao_criacao_fragment_0".equals(tag)) {
                        return new SelecaoCriacaoFragmentBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for selecao_criacao_fragment is invalid. Received: " + tag);
                case 11:
                    if ("layout/selecao_exercicios_fragment_0".equals(tag)) {
                        return new SelecaoExerciciosFragmentBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for selecao_exercicios_fragment is invalid. Received: " + tag);
                case 12:
                    if ("layout/selecao_exercicios_fragment_antigo_0".equals(tag)) {
                        return new SelecaoExerciciosFragmentAntigoBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for selecao_exercicios_fragment_antigo is invalid. Received: " + tag);
                case 13:
                    if ("layout/settings_fragment_0".equals(tag)) {
                        return new SettingsFragmentBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for settings_fragment is invalid. Received: " + tag);
                case 14:
                    if ("layout/share_download_fragment_0".equals(tag)) {
                        return new ShareDownloadFragmentBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for share_download_fragment is invalid. Received: " + tag);
                case 15:
                    if ("layout/sustentacao_fragment_0".equals(tag)) {
                        return new SustentacaoFragmentBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for sustentacao_fragment is invalid. Received: " + tag);
                case 16:
                    if ("layout/vocal_range_0".equals(tag)) {
                        return new VocalRangeBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for vocal_range is invalid. Received: " + tag);
            }
        }
        // Only layout ids that are not mapped reach this line, because every mapped case either
        // returns a binding or throws.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // A null or empty array skips every check, and null is returned.
        if (views != null && views.length != 0) {
            int localizedLayoutId = layoutIds.get(layoutId);
            // An unmapped layout id returns null here before any view is inspected.
            if (localizedLayoutId <= 0) {
                return null;
            }
            // Only the first view's tag is checked. A non-null tag passes this check but still
            // leads to null, because no case follows it.
            Object tag = views[0].getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }
}
