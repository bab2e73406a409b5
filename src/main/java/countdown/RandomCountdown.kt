package countdown

import android.content.Context
import kotlinx.coroutines.delay
import viewmodel.SongSelectionViewModel
import kotlin.random.Random

/**
 * The short wait before an exercise, while the screen shows it is loading: a random 0.5 to 1.5 s,
 * so that repeated runs do not start on the same beat.
 */
class RandomCountdown(context: Context, private val viewModel: SongSelectionViewModel) {
    suspend fun awaitCountdown() {
        viewModel.isLoading.postValue(true)
        delay(Random.nextLong(500, 1500))
        viewModel.isLoading.postValue(false)
    }
}
