package viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import dao.AppComponent

class SongSelectionViewModelFactory(private val repository: AppComponent) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        val application = extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]!!
        val preferences = application.getSharedPreferences("settings", Context.MODE_PRIVATE)
        return SongSelectionViewModel(repository, preferences) as T
    }
}
