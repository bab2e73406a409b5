/*
 * Ignores modelClass and always returns a SongSelectionViewModel, built from the factory's
 * repository and the Application taken from the creation extras.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import dao.AppComponent

class SongSelectionViewModelFactory(private val repository: AppComponent) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // Throws when the extras carry no Application.
        val application = extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]!!
        return SongSelectionViewModel(repository, application) as T
    }
}
