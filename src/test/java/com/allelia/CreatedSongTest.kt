/*
 * Drives the main activity through songs saved in the creation table and through MusicXML files
 * handed in by a share intent, with Robolectric in place of a device. FilesProvider serves files
 * from the app's files folder under a content authority, so an ACTION_SEND intent can carry a
 * content URI whose display name is the file name. Each test registers the provider, grants the
 * microphone permission, and then seeds the database or writes a file. The test then moves screen
 * by screen, waiting with waitFor for the expected fragment and view state before each click. At
 * each stage it checks what reaches the view model, the database and the written files.
 */
package com.allelia

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.allelia.criacao.CrieFragment
import com.allelia.criacao.EditScoreView
import com.allelia.criacao.PreExercicioCriadoFragment
import com.allelia.criacao.PreExercicioPartituraFragment
import com.allelia.criacao.SelecaoCriacaoFragment
import com.allelia.learnsing.ExerciseFragment
import com.allelia.learnsing.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The host's document provider: files of the app's files folder, with their display names. */
class FilesProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Maps a URI to the file with the same last path segment in the files folder; the double bangs
     * throw if the provider has no context or the URI has no path.
     */
    private fun file(uri: Uri) = File(context!!.filesDir, uri.lastPathSegment!!)
    /**
     * Ignores the projection, selection and sort, and always answers one row whose only column is
     * the display name, taken from the URI's last segment, so a reader of a shared file can take
     * its name from there.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * Opens the real file with flags that parseMode builds from the mode string, so a missing file
     * fails here.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    /**
     * The provider is read-only: it gives no MIME type, and insert, delete and update change
     * nothing.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

    companion object {
        /**
         * Builds a URI under the same authority that each test passes to setupContentProvider; the
         * two strings must match or the URI will not resolve.
         */
        fun uri(name: String): Uri = Uri.parse("content://com.allelia.test.files/$name")
    }
}

@RunWith(RobolectricTestRunner::class)
class CreatedSongTest : AppTestSupport() {
    private lateinit var activity: MainActivity

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Builds one MusicXML part with one divisions unit per beat and two notes of the given step:
     * octave 3 for one unit, then octave 4 for two units, both with the same lyric. The two-part
     * test puts two of these side by side.
     */
    private fun part(name: String, lyric: String, step: String) = """<part id="$name"><measure number="1"><attributes><divisions>1</divisions></attributes>
        <note><pitch><step>$step</step><octave>3</octave></pitch><duration>1</duration><lyric><text>$lyric</text></lyric></note>
        <note><pitch><step>$step</step><octave>4</octave></pitch><duration>2</duration><lyric><text>$lyric</text></lyric></note></measure></part>"""

    @Test
    fun aCreatedSongOpensItsPreExerciseAndStartsEditsAndShares() {
        // Registered before the activity starts, so content URIs under this authority resolve to
        // FilesProvider.
        Robolectric.setupContentProvider(FilesProvider::class.java, "com.allelia.test.files")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Seeds one created song with a rest marked by -1 and an empty lyric in the same place,
        // plus a stored score of 55 that the star image is checked against below.
        sql("INSERT INTO tbl_songs_novas (name, notes, durations, lyric, pontuacao, time_beats, time_beats_type) VALUES ('Hum', '{{7,9,-1,19}}', '{{480,480,960,1920}}', '{{la,li,,lo}}', 55, 4, 4)")
        activity = launchPastFirstStart()
        activity.findViewById<View>(R.id.creation_button).performClick()
        val list = { activity.findViewById<RecyclerView>(R.id.song_list) }
        // The list is looked up again on each poll, because the fragment and its views are
        // replaced while the screen changes; the click below goes to the row's first child.
        waitFor("my songs") { currentFragment(activity) is SelecaoCriacaoFragment && (list()?.adapter?.itemCount ?: 0) == 1 }
        ((list().findViewHolderForAdapterPosition(0)!!.itemView as ViewGroup).getChildAt(0)).performClick()
        waitFor("pre-exercise") { currentFragment(activity) is PreExercicioCriadoFragment && text(R.id.song_name_text) == "Hum" }
        // The lyric entries are joined by a comma and a space, and the empty entry for the rest is
        // kept.
        assertEquals("la, li, , lo", text(R.id.lyrics_text))
        assertEquals(R.drawable.star2, shadowOf(activity.findViewById<ImageView>(R.id.star_image).drawable).createdFromResId)

        // Holding the button lowers the tempo; the test expects 118 on screen and -2 stored as bpm
        // in tbl_variavel, and polls for the stored value because it is written asynchronously.
        hold(activity.findViewById(R.id.volume_down_button), 2)
        assertEquals("118", text(R.id.tempo_text))
        waitFor("stored") { queryInt("SELECT bpm FROM tbl_variavel") == -2 }

        activity.findViewById<View>(R.id.start_button).performClick()
        // the screen's start resets its leave flags on another thread; back comes after that, as a user's would
        waitFor("exercise counting down") { currentFragment(activity) is ExerciseFragment && activity.viewModels().renderJob != null }
        // The exercise runs the stored notes unchanged.
        assertEquals("{{7,9,-1,19}}", activity.viewModels().selectedSong.value!!.songNotes)
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("back") { currentFragment(activity) is PreExercicioCriadoFragment }

        // Share first asks for a place to write. The started request is answered with a file URI
        // in the files folder, and one waitFor pass then lets the writing finish before the
        // chooser is checked.
        activity.findViewById<View>(R.id.share_button).performClick()
        val file = File(app.filesDir, "Hum.xml")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitFor { true }
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        // The last lyric of the seeded song reaches the written file as a MusicXML lyric element.
        assertTrue(file.readText().contains("<lyric><text>lo</text></lyric>"))

        activity.findViewById<View>(R.id.create_button).performClick()
        waitFor("editor") { currentFragment(activity) is CrieFragment }
        // The editor is loaded with the same notes, including the rest's -1.
        assertEquals(listOf(7, 9, -1, 19), activity.findViewById<EditScoreView>(R.id.score_view).get_notas())
    }

    @Test
    fun aSharedTwoPartScoreOpensThePartPicker() {
        Robolectric.setupContentProvider(FilesProvider::class.java, "com.allelia.test.files")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Writes a compressed .mxl archive holding one duet.xml entry, with a part list of two
        // parts, each built by part().
        ZipOutputStream(File(app.filesDir, "duet.mxl").outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("duet.xml"))
            zip.write("""<?xml version="1.0"?><score-partwise><part-list><score-part id="P1"/><score-part id="P2"/></part-list>
                ${part("P1", "oh", "C")}${part("P2", "ah", "E")}</score-partwise>""".toByteArray())
            zip.closeEntry()
        }
        // The EXTRA_STREAM content URI resolves through FilesProvider, which reports duet.mxl as
        // the display name; the titles expected below are that name without its extension,
        // followed by _pt1 and _pt2.
        val intent = Intent(Intent.ACTION_SEND).setType("application/vnd.recordare.musicxml")
            .putExtra(Intent.EXTRA_STREAM, FilesProvider.uri("duet.mxl"))
        // Launching with the intent makes the activity open the shared file itself, before any
        // click.
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        waitFor("part picker") { currentFragment(activity) is PreExercicioPartituraFragment }
        val group = activity.findViewById<RadioGroup>(R.id.song_radio_group)
        assertEquals(listOf("duet_pt1", "duet_pt2"), (0 until group.childCount).map { (group.getChildAt(it) as RadioButton).text.toString() })
        // Choosing the second radio button shows that part's lyrics, one entry per note.
        group.check(group.getChildAt(1).id)
        assertEquals("{{ah,ah}}", text(R.id.lyric_text))
        activity.findViewById<View>(R.id.start_button).performClick()
        waitFor("exercise") { currentFragment(activity) is ExerciseFragment }
        // the second part: E3 and E4
        assertEquals("{{11,23}}", activity.viewModels().selectedSong.value!!.songNotes)
    }

    @Test
    fun aSharedOnePartScoreOpensItsPreExerciseAndIsScoredOnItsRow() {
        Robolectric.setupContentProvider(FilesProvider::class.java, "com.allelia.test.files")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Frames are produced only when the test advances the clock, and the media player reports
        // every file as lasting 60000 ms.
        ShadowChoreographer.setPaused(true)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 0) }
        val song = com.allelia.data.Song(songName = "Solo", songNotes = "{{7,9}}", songDurations = "{{480,480}}", songLyric = "{{do,re}}")
        // The score file is written with MusicXmlWriter, so the test reads back what the app
        // itself exports.
        com.allelia.criacao.MusicXmlWriter.write(song, app, Uri.fromFile(File(app.filesDir, "Solo.musicxml")))
        // A generic octet-stream type is still expected to be read as MusicXML.
        val intent = Intent(Intent.ACTION_SEND).setType("application/octet-stream")
            .putExtra(Intent.EXTRA_STREAM, FilesProvider.uri("Solo.musicxml"))
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        waitFor("pre-exercise") { currentFragment(activity) is PreExercicioCriadoFragment && text(R.id.song_name_text) == "Solo" }
        // Opening a shared one-part file stores it as a row named after the file; the test polls
        // for it because the insert does not land at once.
        waitFor("stored") { queryString("SELECT notes FROM tbl_songs_novas WHERE name = 'Solo'") == "{{7,9}}" }

        activity.findViewById<View>(R.id.start_button).performClick()
        // Sings every note, and the run ends with the end dialog.
        runWithPiano(activity) { true }
        val score = activity.viewModels().score
        // The score of the finished run is written to the shared song's own row.
        waitFor("scored on its row") { queryInt("SELECT pontuacao FROM tbl_songs_novas WHERE name = 'Solo'") == score }
        // The negative button ends the exercise and returns to the pre-exercise screen.
        endDialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor("finish returns") { currentFragment(activity) is PreExercicioCriadoFragment }
        // The star image now follows the run's star count through starImages.
        assertEquals(starImages[activity.viewModels().stars], shadowOf(activity.findViewById<ImageView>(R.id.star_image).drawable).createdFromResId)
    }
}
