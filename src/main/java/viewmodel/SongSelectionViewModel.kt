package viewmodel

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import app.songlist.SongView
import app.songs.HttpRequester
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.allelia.learnsing.R
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import audio.capturePitch
import com.allelia.data.Song
import com.google.android.gms.ads.AdRequest
import dao.AppComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

/** The settings of a run of the renderer: whether the piano plays each phrase first, and the semitones the song is shifted by. */
data class RenderConfig(val withPiano: Boolean, val transposition: Int)

/** The activity-scoped state that every screen shares; settings and songs live in Room. */
class SongSelectionViewModel(
    private val repository: AppComponent,
    private val application: Application
) : ViewModel() {
    private val preferences = application.getSharedPreferences("settings", Context.MODE_PRIVATE)

    private val pitchShift = MutableLiveData(0)
    private val offset = MutableLiveData(0)
    private val minNotePosition = MutableLiveData<Int>()
    private val maxNotePosition = MutableLiveData<Int>()

    /** Playback speed multiplier, 0.25 to 4 (tbl_variavel.metronome). */
    val speed = MutableLiveData(1f)

    /** The parts of an imported score, as the creation screen collected them. */
    private val songParts = mutableListOf<Song>()

    fun songParts() = songParts

    /** The songs the user made or imported (exercise_part 0). */
    fun songs(): Flow<List<Song>> = repository.getCreatedSongs()

    fun removeSong(songName: String) {
        viewModelScope.launch(Dispatchers.IO) { repository.deleteSong(songName) }
    }

    /** Stores a song; one with the same name is replaced only when [overwrite] is set. */
    fun saveSong(song: Song, overwrite: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            if (overwrite) repository.replaceSong(song) else repository.insertSong(song)
        }
    }

    /** The songs of the latest import. */
    fun updateSongs(songs: List<Song>) {
        songParts.clear()
        songParts.addAll(songs)
    }

    suspend fun findSongByName(name: String): Song? = repository.findSongByName(name)

    private val sharedSongs = MutableLiveData<List<Song>>()
    private var page = 0

    /** The page of the server's list, 20 songs each. */
    fun setPage(page: Int) {
        this.page = page
    }

    fun getPage() = page

    fun getSharedSongs(): LiveData<List<Song>> = sharedSongs

    /** The server's songs, "order_by_rating" (best rated first) or "order_by_earliest" (newest first). */
    fun loadSongs(order: String) = listShared(if (order == "order_by_earliest") "ordena_por_mais_novo" else "ordena_por_nota", null)

    /** The server's songs whose name ([field] "name") contains [query]. */
    fun searchSongs(field: String, query: String?) = listShared("nome", query.orEmpty())

    private fun listShared(order: String, name: String?) {
        val form = mutableListOf<NameValuePair>(BasicNameValuePair("estado", "basica"), BasicNameValuePair("ordenacao", order),
            BasicNameValuePair("offset", "${page * 20}"))
        if (name != null) form.add(BasicNameValuePair("nome", name))
        viewModelScope.launch(Dispatchers.IO) {
            val reply = HttpRequester(application.getString(R.string.server_url)).post("", form) ?: return@launch
            sharedSongs.postValue(serverSongs.fromJson(reply).orEmpty())
        }
    }

    /** Stores a server song in my songs; a name already there gets a number appended. */
    fun downloadSong(song: Song) {
        viewModelScope.launch(Dispatchers.IO) {
            var name = song.songName
            var number = 1
            while (repository.findSongByName(name) != null) name = song.songName + number++
            repository.insertSong(song.copy(localId = 0, songName = name))
        }
    }

    fun uploadSong(song: Song, authorName: String, authorComment: String) {
        val quoted = { text: String -> if (text.isEmpty()) "" else "'$text'" }
        viewModelScope.launch(Dispatchers.IO) {
            HttpRequester(application.getString(R.string.server_url)).post("", listOf("estado" to "insere_song",
                "nome" to song.songName, "notas" to song.songNotes, "intervalos" to song.songDurations, "letra" to song.songLyric,
                "author_name" to quoted(authorName), "author_note" to quoted(authorComment)).map { BasicNameValuePair(it.first, it.second) })
        }
    }


    /** The exercise starts with recording and playback stopped, at the start of the song. */
    var recordingEnabled = false
    var playbackEnabled = false
    var currentPosition = 0

    /** The part of an imported score being sung, and the part picker's run flags. */
    var currentIndex = 0
    var exerciseStarted = false
    var exerciseFinished = false

    /** Exercise screens opened since the last interstitial (counted from 1); at 2 one shows. */
    var adCount = 1

    /** The syllable of exercises that sing every note on one vowel. */
    val defaultNote = "Ah"

    /** The exercise: with the piano first (the start dialog's yes), repeating, its scored frames and in-tune credits. */
    var isExerciseRunning = false
    var isDuplicatedSong = false
    var isRepeating = false
    var currentTick = 0
    var playedNotes = 0
    var repetitionIndex = 0

    /** The countdown job; the exercise's frames run while it is not cancelled. */
    var renderJob: Job? = null
    val isLoading = MutableLiveData(false)

    /** Ambient noise in dB, from NoiseMonitor. */
    val noiseLevel = MutableLiveData<Int>()

    /** true when the run has ended. */
    val statusLiveData = MutableLiveData(false)

    /** Octaves for the singer's range and the transposition chosen for a repeat, in semitones. */
    val transposeLiveData = MutableLiveData(0)
    var selectedTranspose = 0

    fun setTranspose(semitones: Int) {
        selectedTranspose = semitones
    }

    val renderConfig get() = RenderConfig(isExerciseRunning, (pitchShift.value ?: 0) + (transposeLiveData.value ?: 0))

    /** The run's in-tune share of its scored frames; score keeps it within 0..100, stars are its band. */
    val accuracyPercent get() = if (currentTick > 0) playedNotes * 100 / currentTick else 0
    val score get() = accuracyPercent.coerceIn(0, 100)
    val stars get() = SongView.starCount(score)

    /** Stores the run's score and time on the song's row (by its unique name), keeping the best. */
    fun markScoreRecorded() {
        val song = selectedSong.value ?: return
        val points = score
        if (points > (song.songScore ?: 0)) song.songScore = points
        viewModelScope.launch(Dispatchers.IO) { repository.recordScore(song.songName, points, System.currentTimeMillis()) }
    }

    /** The job of the screen that collects pitch from PitchTracker. */
    var recordingJob: Job? = null
    private var listeningJob: Job? = null

    /** true once the remove-ads purchase is stored (tbl_variavel.propaganda). */
    fun isAdsRemoved(): Flow<Boolean> = repository.isAdsRemoved()

    /** Called with true when ads are removed, false when no purchase was found. */
    fun setAdVisible(removed: Boolean) {
        viewModelScope.launch(Dispatchers.IO) { repository.setAdsRemoved(removed) }
    }

    val songs: Flow<List<Song>> = repository.getAllSongs()

    /** The song chosen for the pre-exercise and exercise screens. */
    val selectedSong = MutableLiveData<Song?>()

    private var section: String? = null

    /** The explanation pages to show: "respiracao", "corpo", "dicas" or "vocalise". */
    fun selectExplanation(section: String?) {
        this.section = section
    }

    fun getSection() = section

    /** The sustain record row. */
    val durationFlow: Flow<Song?> = repository.getSustainRecord()

    /** Keeps [seconds] held as the sustain record when it beats the stored one. */
    fun recordAttempts(seconds: Int) {
        viewModelScope.launch(Dispatchers.IO) { repository.recordSustain(seconds, System.currentTimeMillis()) }
    }

    /** null until the privacy policy has been dismissed once. */
    suspend fun getPrivacyPolicyAccepted(): Boolean? =
        true.takeIf { preferences.getBoolean(PRIVACY_POLICY_ACCEPTED, false) }

    fun savePrivacyPolicyAccepted() {
        preferences.edit().putBoolean(PRIVACY_POLICY_ACCEPTED, true).apply()
    }

    fun updateSingerType(type: String) {
        viewModelScope.launch(Dispatchers.IO) { repository.setUserType(type) }
    }

    /** Stores the vocal range (0 = F2) and shows it to the screens; a null end keeps the stored one. */
    fun setVocalRange(min: Int?, max: Int?) {
        min?.let { minNotePosition.value = it }
        max?.let { maxNotePosition.value = it }
        viewModelScope.launch(Dispatchers.IO) { repository.setVocalRange(min, max) }
    }

    init {
        viewModelScope.launch(Dispatchers.IO) { loadSettings() }
    }

    /** Semitones added to every exercise, -24 to 24 (tbl_variavel.tom). */
    fun pitchShift() = pitchShift

    /** Beats per minute added to the tempo of 120, at least -50 (tbl_variavel.bpm). */
    fun offset() = offset

    /** Lowest note of the vocal range, as a position of R.array.musical_notes. */
    fun minNotePosition() = minNotePosition

    /** Highest note of the vocal range. */
    fun maxNotePosition() = maxNotePosition

    /** Reads the stored settings; called off the main thread. */
    suspend fun loadSettings() {
        val settings = repository.getGeneralData() ?: return
        pitchShift.postValue(settings.tom)
        offset.postValue(settings.bpm)
        speed.postValue(settings.metronome)
        minNotePosition.postValue(settings.minTom)
        maxNotePosition.postValue(settings.maxTom)
    }

    /** Sets both spinners to the stored range again, [position] where none is stored. */
    suspend fun resetSpinnerState(position: Int) {
        val settings = repository.getGeneralData()
        minNotePosition.postValue(settings?.minTom ?: position)
        maxNotePosition.postValue(settings?.maxTom ?: position)
    }

    /** Stores the pitch shift, tempo offset and speed shown now. */
    fun applyAdjustments() {
        val tom = pitchShift.value ?: 0
        val bpm = offset.value ?: 0
        val metronome = speed.value ?: 1f
        viewModelScope.launch(Dispatchers.IO) { repository.setAdjustments(tom, bpm, metronome) }
    }

    /** Starts the microphone and the pitch detector, once the microphone is granted. */
    fun startListening() {
        if (listeningJob?.isActive == true) return
        if (ContextCompat.checkSelfPermission(application, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) return
        listeningJob = viewModelScope.launch { capturePitch() }
    }

    fun stopListening() {
        listeningJob?.cancel()
    }

    companion object {
        private const val PRIVACY_POLICY_ACCEPTED = "privacy_policy_accepted"

        private val serverSongs = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            .adapter<List<Song>>(Types.newParameterizedType(List::class.java, Song::class.java))

        /** The smaller screen side in units of 240 px, and the display refresh rate. */
        var screenScale = 0
        var refreshRate = 0f

        /** Milliseconds between two notes that PitchTracker posts. */
        var pollDelay = 20

        /** The latest sung note (0 = F2), -1 for none, as PitchTracker posts it. */
        val noteLiveData = MutableLiveData(-1)

        /** The detector's latest note, written under [resultLock]. */
        @JvmField val resultLock: Lock = ReentrantLock()
        @JvmField var resultCode = -1

        val permissions = arrayOf(Manifest.permission.RECORD_AUDIO)
        const val permissionRequestCode = 1

        /** Whether the exercise's score is to be kept; the editor's unsaved songs clear it. */
        private var saveNeeded = true

        fun setSaveNeeded(needed: Boolean) {
            saveNeeded = needed
        }

        private var adRequest: AdRequest? = null

        fun getAdRequest(): AdRequest? = adRequest

        fun setAdRequest(request: AdRequest?) {
            adRequest = request
        }
    }
}
