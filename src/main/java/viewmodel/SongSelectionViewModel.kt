package viewmodel

import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.allelia.data.Song
import com.google.android.gms.ads.AdRequest
import dao.AppComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/** The activity-scoped state that every screen shares; settings and songs live in Room. */
class SongSelectionViewModel(
    private val repository: AppComponent,
    private val preferences: SharedPreferences
) : ViewModel() {

    /** true once the remove-ads purchase is stored (tbl_variavel.propaganda). */
    fun isAdsRemoved(): Flow<Boolean> = repository.isAdsRemoved()

    /** Called with true when ads are removed, false when no purchase was found. */
    fun setAdVisible(removed: Boolean) {
        viewModelScope.launch(Dispatchers.IO) { repository.setAdsRemoved(removed) }
    }

    fun getAllSongs(): Flow<List<Song>> = repository.getAllSongs()

    /** null until the privacy policy has been dismissed once. */
    suspend fun getPrivacyPolicyAccepted(): Boolean? =
        true.takeIf { preferences.getBoolean(PRIVACY_POLICY_ACCEPTED, false) }

    fun savePrivacyPolicyAccepted() {
        preferences.edit().putBoolean(PRIVACY_POLICY_ACCEPTED, true).apply()
    }

    fun updateSingerType(type: String) {
        viewModelScope.launch(Dispatchers.IO) { repository.setUserType(type) }
    }

    /** Stores the vocal range (0 = F2); a null end keeps the stored one. */
    fun setVocalRange(min: Int?, max: Int?) {
        viewModelScope.launch(Dispatchers.IO) { repository.setVocalRange(min, max) }
    }

    companion object {
        private const val PRIVACY_POLICY_ACCEPTED = "privacy_policy_accepted"

        /** The smaller screen side in units of 240 px, and the display refresh rate. */
        var screenScale = 0
        var refreshRate = 0f

        private var adRequest: AdRequest? = null

        fun getAdRequest(): AdRequest? = adRequest

        fun setAdRequest(request: AdRequest?) {
            adRequest = request
        }
    }
}
