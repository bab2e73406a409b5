/*
 * Tests the song-creation screens (the staff editor, saving under a name, listing, deleting,
 * sharing and importing) and also calls MusicXmlReader and MusicXmlWriter directly. openCreation
 * launches the main activity, clears the first-start dialogs and opens the creation list. The
 * click helper and the nested tap helpers follow each action with a waitFor pass, so posted work
 * runs before the next step. listedNames reads each list row's title button, and the database is
 * checked with SQL after each save or import. The editor tests draw the staff before tapping it,
 * as the host would.
 */
package com.allelia

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.allelia.criacao.CrieFragment
import com.allelia.criacao.EditScoreView
import com.allelia.criacao.MusicXmlReader
import com.allelia.criacao.MusicXmlWriter
import com.allelia.criacao.SelecaoCriacaoFragment
import com.allelia.data.Song
import com.allelia.learnsing.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CreationTest : AppTestSupport() {
    private lateinit var activity: MainActivity

    /**
     * Returns the activity controller, so a test can later drive it through pause, stop, restart
     * and resume.
     */
    private fun openCreation() = launchMain().also {
        activity = it.get()
        dismissFirstStartDialogs()
        activity.findViewById<View>(R.id.creation_button).performClick()
        waitFor("creation") { currentFragment(activity) is SelecaoCriacaoFragment }
    }

    /**
     * In each row, the first child is a group whose first child is the title button; view holders
     * exist only for rows that are laid out, so a row off screen would fail the double bang.
     */
    private fun listedNames(): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.song_list)
        return (0 until (list.adapter?.itemCount ?: 0)).map {
            ((list.findViewHolderForAdapterPosition(it)!!.itemView as ViewGroup).getChildAt(0) as ViewGroup)
                .getChildAt(0).let { title -> (title as Button).text.toString() }
        }
    }

    /**
     * One waitFor pass with an always-true condition lets the click's posted work run.
     */
    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        waitFor { true }
    }

    @Test
    fun theEditorPlacesNotesAndSavesTheSong() {
        openCreation()
        click(R.id.create_button)
        waitFor("editor") { currentFragment(activity) is CrieFragment }
        val staff = activity.findViewById<EditScoreView>(R.id.score_view)
        // the host draws the staff once: 10 rows of 100 px, the centre at x = 500
        staff.draw(Canvas(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888)))
        // Taps 5 px below the top of the given 100 px row, at the given x.
        fun tap(x: Int, row: Int) {
            staff.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x.toFloat(), row * 100f + 5, 0))
            waitFor { true }
        }
        click(R.id.b_nota3)                       // quarter notes
        // Places four quarter notes one after another, each 480 px further right, on rows 9 down
        // to 6.
        listOf(9, 8, 7, 6).forEachIndexed { i, row -> tap(510 + 480 * i, row) }
        click(R.id.mais)                           // rests
        click(R.id.b_nota3)
        // A rest after the four quarters, 4 × 480 = 1920 px past the first note.
        tap(510 + 1920, 5)
        click(R.id.mais)                           // tools: lyric on the first note
        click(R.id.b_nota1)
        // In lyric mode, tapping the first note selects it and opens the name dialog, which is
        // reused here to enter the lyric.
        tap(510, 9)
        latestDialog()!!.findViewById<EditText>(R.id.nome_salvar).setText("la")
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        click(R.id.b_nota5)                        // a dot on the selected note
        click(R.id.b_nota2)                        // delete the second note
        // After the dot, the first note lasts 720, so the second note starts 720 px on; deleting
        // it leaves three notes and the rest.
        tap(510 + 720, 8)
        // The last entry, -11, is the rest, and the dotted first note's 720 = 480 × 1.5 leads the
        // durations.
        assertEquals(listOf(7, 9, 10, -11), staff.get_notas())
        assertEquals(listOf(720, 480, 480, 480), staff.get_intervalos())

        fun save(name: String) {
            click(R.id.salvar)
            latestDialog()!!.findViewById<EditText>(R.id.nome_salvar).setText(name)
            latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitFor { true }
        }
        // An empty name is not saved, and only a toast reports it.
        save("")
        assertEquals(activity.getString(R.string.nao_salvo), ShadowToast.getTextOfLatestToast())
        save("My tune")
        // The saved row keeps one inner group per list; the lyric is on the first note only, with
        // empty entries after it.
        waitFor("stored") { queryString("SELECT notes FROM tbl_songs_novas WHERE name = 'My tune'") == "{{7,9,10,-11}}" }
        assertEquals("{{720,480,480,480}}", queryString("SELECT durations FROM tbl_songs_novas WHERE name = 'My tune'"))
        assertEquals("{{la,,,}}", queryString("SELECT lyric FROM tbl_songs_novas WHERE name = 'My tune'"))
        // Saving again under a name already taken asks whether to overwrite. The title is looked
        // for both in the AppCompat dialog title view and in the shadow's title, so either dialog
        // class passes; the negative answer below keeps the row.
        save("My tune")
        waitFor("overwrite question") { latestDialog()?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == activity.getString(R.string.sobrescrever) ||
            shadowOf(latestDialog()).title == activity.getString(R.string.sobrescrever) }

        latestDialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()

        // Play starts an exercise, which needs the microphone permission.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        click(R.id.play)
        waitFor("exercise counting down") { currentFragment(activity) is com.allelia.learnsing.ExerciseFragment && activity.viewModels().renderJob != null }
        assertEquals("{{7,9,10,-11}}", activity.viewModels().selectedSong.value!!.songNotes)
        // Two backs: the first goes from the exercise to the editor, the second to the list, which
        // now shows the saved song.
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("editor") { currentFragment(activity) is CrieFragment }
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("listed") { currentFragment(activity) is SelecaoCriacaoFragment && listedNames() == listOf("My tune") }
    }

    /**
     * Runs at a fixed 360 dp by 640 dp xxhdpi screen, so tapAt's pixel arithmetic works on a known
     * staff size.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun everyNotePlacedComesIntoViewAtAStepOfTheArrows() {
        openCreation()
        click(R.id.create_button)
        waitFor("editor") { currentFragment(activity) is CrieFragment }
        val staff = activity.findViewById<EditScoreView>(R.id.score_view)
        // the staff's x = 0 is at its middle, and each arrow step moves 960 px
        fun tapAt(scoreX: Int) {
            // Picks the first arrow step, from 0 to 9, that brings the score position on screen.
            // For example, on a staff 1080 px wide, scoreX 965 lands at 540 + 965 = 1505 at step
            // 0, which is off screen, and at 545 at step 1, so step 1 is chosen.
            val step = (0..9).first { staff.width / 2 + scoreX - 960 * it in 0 until staff.width }
            // Clicks the arrows one step at a time, in either direction, until the staff's
            // horizontal position equals that step.
            while (staff.posicao_horizontal < step) click(R.id.setas_direita)
            while (staff.posicao_horizontal > step) click(R.id.setas_esquerda)
            // Redraws at the new position before tapping, as the host would.
            staff.draw(Canvas(Bitmap.createBitmap(staff.width, staff.height, Bitmap.Config.ARGB_8888)))
            val x = staff.width / 2 + scoreX - 960 * step
            // Taps at 85% of the staff's height, the same row for every note.
            staff.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x.toFloat(), staff.height * 0.85f, 0))
            waitFor { true }
        }
        click(R.id.b_nota4)                        // five eighth notes, each just past the last
        // Eighth notes are 240 long, so note i starts at 240 × i; the extra 5 px keeps each tap
        // just inside its note.
        for (i in 0 until 5) tapAt(240 * i + 5)
        click(R.id.mais)
        click(R.id.mais)                           // tools: a lyric on each
        click(R.id.b_nota1)
        for (i in 0 until 5) {
            // Each lyric tap hits the middle of a note, 120 px in, and fills the dialog with n0 to
            // n4 in turn.
            tapAt(240 * i + 120)
            latestDialog()!!.findViewById<EditText>(R.id.nome_salvar).setText("n$i")
            latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitFor { true }
        }
        // Every note, including those reached only after arrow steps, got its own lyric, in order.
        assertEquals(listOf("n0", "n1", "n2", "n3", "n4"), staff.get_text())
    }

    @Test
    fun aSharedFileThatIsNotMusicXmlIsRefused() {
        // A PNG type with content that is not a score: the shared intent is refused with a toast,
        // and the activity stays on the creation list.
        val file = File(app.filesDir, "photo.png").apply { writeText("not a score") }
        val intent = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
        activity = org.robolectric.Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        waitFor("refused") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.fileFormatMusicXML) }
        assertTrue(currentFragment(activity) is SelecaoCriacaoFragment)
    }

    @Test
    fun shareWritesMusicXmlThatImportReadsBack() {
        // Seeds one song with no score column set, so it is listed under the name Hum.
        sql("INSERT INTO tbl_songs_novas (name, notes, durations, lyric) VALUES ('Hum', '{{7,9,-1,19}}', '{{480,480,960,1920}}', '{{la,li,,lo}}')")
        val controller = openCreation()
        waitFor("listed") { listedNames() == listOf("Hum") }
        val row = activity.findViewById<RecyclerView>(R.id.song_list).findViewHolderForAdapterPosition(0)!!.itemView as ViewGroup
        (row.getChildAt(2) as Button).performClick()
        val file = File(app.filesDir, "Hum.xml")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitFor { true }
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        // The written file is a partwise MusicXML score.
        assertTrue(file.readText().contains("<score-partwise"))

        // the same file back through the picker: stored again under the file's name
        (row.getChildAt(1) as Button).performClick()
        waitFor("deleted") { listedNames().isEmpty() }
        // The picker request started by the select button is answered with the same file, which is
        // imported as a new row.
        click(R.id.select_file_button)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitFor("imported") { listedNames().size == 1 }
        // Imported rows carry exercise_part 0, and their notes match the exported ones exactly.
        assertEquals("{{7,9,-1,19}}", queryString("SELECT notes FROM tbl_songs_novas WHERE exercise_part = 0"))

        // deleted again, then the app goes to the background and back: the picked file is not read again
        (activity.findViewById<RecyclerView>(R.id.song_list).findViewHolderForAdapterPosition(0)!!.itemView as ViewGroup)
            .getChildAt(1).performClick()
        waitFor("deleted") { listedNames().isEmpty() }
        // Toasts are counted before the activity is cycled, so a toast from reading the picked
        // file again would raise the count.
        val toasts = ShadowToast.shownToastCount()
        // Cycles the activity through pause, stop, restart and resume, then pumps the looper 25
        // times with 20 ms sleeps so any delayed work can run.
        controller.pause().stop().restart().resume()
        repeat(25) { waitFor { true }; Thread.sleep(20) }
        assertEquals(toasts, ShadowToast.shownToastCount())
        // No row came back from the earlier pick.
        assertEquals(0, queryInt("SELECT COUNT(*) FROM tbl_songs_novas WHERE exercise_part = 0"))
    }

    @Test
    fun readerAndWriterRoundTrip() {
        // Two inner groups; reading the file back is expected to merge them into one.
        val song = Song(songName = "Round", songNotes = "{{7,8,-1,31}{12}}", songDurations = "{{480,720,240,2400}{1920}}",
            songLyric = "{{do,re,,mi},{fa}}", songAuthorName = "Me")
        val file = File(app.filesDir, "round.xml")
        MusicXmlWriter.write(song, app, Uri.fromFile(file))
        // single() requires the reader to return exactly one song, named after the file name
        // without its extension.
        val read = MusicXmlReader.read(Uri.fromFile(file), app, "round.xml")!!.single()
        assertEquals("round", read.songName)
        assertEquals("{{7,8,-1,31,12}}", read.songNotes)
        assertEquals("{{480,720,240,2400,1920}}", read.songDurations)
        assertEquals("{{do,re,,mi,fa}}", read.songLyric)
        // A plain text file named notes.txt reads as null rather than as an empty list.
        assertEquals(null, MusicXmlReader.read(Uri.fromFile(File(app.filesDir, "notes.txt").apply { writeText("no") }), app, "notes.txt"))
        // with no file name given, a URI with no encoded separators keeps its whole text as the title
        assertEquals(Uri.fromFile(file).toString(), MusicXmlReader.read(Uri.fromFile(file), app, null)!!.single().songName)
    }

    @Test
    fun aTieIntoAnotherPitchKeepsThatNoteOnce() {
        // Builds one note in octave 3, with an optional tie element inside it.
        fun note(step: String, duration: Int, tie: String = "") =
            "<note><pitch><step>$step</step><octave>3</octave></pitch><duration>$duration</duration>$tie</note>"
        val file = File(app.filesDir, "tied.xml").apply {
            // One division per beat: C lasting 1 and starting a tie, D lasting 2, then E lasting
            // 1.
            writeText("<score-partwise><part id=\"P1\"><measure><attributes><divisions>1</divisions></attributes>" +
                note("C", 1, "<tie type=\"start\"/>") + note("D", 2) + note("E", 1) + "</measure></part></score-partwise>")
        }
        val read = MusicXmlReader.read(Uri.fromFile(file), app, "tied.xml")!!.single()
        // the held C's length goes to the D that ends the tie
        assertEquals("{{9,11}}", read.songNotes)
        // Durations scale by 480 per division: C's 1 plus D's 2 gives 3 × 480 = 1440 for the kept
        // D, and E's 1 gives 480.
        assertEquals("{{1440,480}}", read.songDurations)
    }
}
