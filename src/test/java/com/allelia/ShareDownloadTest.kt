/*
 * A single Robolectric test against a local SongServer on port 8787, which is started and filled
 * before each test and stopped after it. Before the test, 25 songs and two ratings are posted the
 * way another user's app would post them. The test then opens the share screen and checks
 * best-rated and newest-first order, pages of 20, search, repeated download with a renamed copy,
 * and upload of a local song. sharedNames is polled because each sort, page or search replaces the
 * list asynchronously.
 */
package com.allelia

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.allelia.criacao.SelecaoCriacaoFragment
import com.allelia.criacao.ShareDownloadFragment
import com.allelia.learnsing.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import songserver.SongServer
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class ShareDownloadTest : AppTestSupport() {
    private val server = SongServer(8787)
    private lateinit var activity: MainActivity

    /** What another user's app sends to the server. */
    private fun send(vararg form: Pair<String, String>): String {
        val connection = URL("http://127.0.0.1:8787/post_mysql.php").openConnection() as HttpURLConnection
        connection.doOutput = true
        // Keys go as they are and values are UTF-8 URL-encoded, so "Água" is sent as %C3%81gua.
        connection.outputStream.use { out -> out.write(form.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }.toByteArray()) }
        // Reading the response is what completes the request and returns its body.
        return connection.inputStream.use { it.reader().readText() }
    }

    @Before
    fun fill() {
        server.start()
        for (i in 1..25) {
            // Every fifth song is named ab5, ab10 and so on, the rest song1, song2 and so on; all
            // share the same notes.
            send("estado" to "insere_song", "nome" to (if (i % 5 == 0) "ab$i" else "song$i"), "notas" to "{{7,9}}",
                "intervalos" to "{{480,480}}", "letra" to "{{la,li}}", "author_name" to "'Bo'", "author_note" to "")
        }
        // Song 2 rated 5 and song 7 rated 3 put those two first when sorted by rating.
        send("estado" to "envio_comentario", "id_song" to "2", "nota" to "5")
        send("estado" to "envio_comentario", "id_song" to "7", "nota" to "3")
    }

    @After
    fun stopServer() {
        server.stop()
    }

    private fun shared() = activity.findViewById<RecyclerView>(R.id.shared_songs_list)

    /** The titles of the server's songs shown, or none while the list is being replaced. */
    private fun sharedNames(): List<String> = (0 until (shared().adapter?.itemCount ?: 0)).map {
        shared().scrollToPosition(it)
        waitFor { true }
        // A row that is not bound yet makes the whole result empty, so a caller polling for a list
        // simply tries again.
        val row = shared().findViewHolderForAdapterPosition(it)?.itemView as ViewGroup? ?: return emptyList()
        (((row.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) as Button).text.toString()
    }

    private fun search(text: String) {
        // Sort item 3 opens the search dialog; an empty search brings back the full list.
        activity.findViewById<Spinner>(R.id.sort_spinner).setSelection(3)
        waitFor("search dialog") { latestDialog()?.findViewById<EditText>(R.id.id_busca) != null && latestDialog()!!.isShowing }
        latestDialog()!!.findViewById<EditText>(R.id.id_busca).setText(text)
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun listsPagesSearchesDownloadsAndUploads() {
        // Inserted before launch, so it is among the local songs offered for upload.
        sql("INSERT INTO tbl_songs_novas (name, notes, durations, lyric) VALUES ('Água', '{{7}}', '{{480}}', '{{oh}}')")
        activity = launchPastFirstStart()
        activity.findViewById<View>(R.id.creation_button).performClick()
        waitFor("creation") { currentFragment(activity) is SelecaoCriacaoFragment }
        activity.findViewById<View>(R.id.share_button).performClick()
        // The first page holds 20 of the 25 songs.
        waitFor("best rated first") { currentFragment(activity) is ShareDownloadFragment && shared()?.adapter?.itemCount == 20 }
        assertEquals(listOf("song2", "song7", "song1"), sharedNames().take(3))

        activity.findViewById<Spinner>(R.id.sort_spinner).setSelection(2)
        waitFor("newest first") { sharedNames().firstOrNull() == "ab25" }
        activity.findViewById<View>(R.id.next_page_button).performClick()
        waitFor("second page") { shared().adapter?.itemCount == 5 }
        // The second page holds the remaining five, newest first.
        assertEquals(listOf("ab5", "song4", "song3", "song2", "song1"), sharedNames())
        activity.findViewById<View>(R.id.previous_page_button).performClick()
        waitFor("first page") { shared().adapter?.itemCount == 20 }

        search("ab")
        waitFor("found") { sharedNames() == listOf("ab5", "ab10", "ab15", "ab20", "ab25") }
        search("")
        waitFor("all again") { shared().adapter?.itemCount == 20 }

        // download the first one twice: the second copy gets a new name
        val name = sharedNames()[0]
        shared().scrollToPosition(0)
        waitFor { true }
        val row = shared().findViewHolderForAdapterPosition(0)!!.itemView as ViewGroup
        row.findViewById<View>(R.id.botao_download).performClick()
        waitFor("downloaded") { queryString("SELECT name FROM tbl_songs_novas WHERE name = '$name'") == name }
        row.findViewById<View>(R.id.botao_download).performClick()
        // The second download of the same song gets a 1 appended to its name, for example song2
        // becomes song21.
        waitFor("downloaded again") { queryString("SELECT name FROM tbl_songs_novas WHERE name = '${name}1'") == "${name}1" }

        // upload one of my songs with author and comment
        val mine = activity.findViewById<RecyclerView>(R.id.created_songs_list)
        // Three local songs are listed, one of them the inserted one.
        waitFor("my songs") { (mine.adapter?.itemCount ?: 0) == 3 }
        val position = (0 until 3).first { ((mine.findViewHolderForAdapterPosition(it)!!.itemView as ViewGroup).getChildAt(0) as Button).text == "Água" }
        mine.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        latestDialog()!!.findViewById<EditText>(R.id.edit_text_nome_autor).setText("Ana")
        latestDialog()!!.findViewById<EditText>(R.id.edit_text_comentarios_autor).setText("hi")
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The upload is checked by querying the server directly by name and finding the entered
        // author in its JSON.
        waitFor("uploaded") { send("estado" to "basica", "ordenacao" to "nome", "nome" to "Água", "offset" to "0").contains("\"author_name\":\"Ana\"") }
        search("Água")
        waitFor("listed") { sharedNames() == listOf("Água") }
    }
}
