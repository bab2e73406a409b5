// Stand-in for the song-sharing server (its PHP endpoint cannot be had): one form-POST endpoint
// that keeps the shared songs in memory. estado=basica lists 20 songs from `offset`, ordered by
// ordenacao (ordena_por_nota: best rated first; ordena_por_mais_novo: newest first; nome: names
// containing `nome`); estado=insere_song adds a song; estado=envio_comentario rates one (nota 0..5,
// kept as the average). Replies are JSON arrays with the names data.Song reads, in UTF-8 and say so.
// Start: SongServer(8787).start(), or run its main(); the app's server_url setting points at it.
package songserver

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

class SongServer(private val port: Int = 8787) {
    private class Shared(val id: Int, val fields: Map<String, String>) {
        val ratings = mutableListOf<Int>()
        val rating get() = if (ratings.isEmpty()) 0.0 else ratings.average()
    }

    private val songs = mutableListOf<Shared>()
    private val json = Moshi.Builder().build().adapter(List::class.java)
    private var server: HttpServer? = null

    fun start() = apply {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/post_mysql.php") { exchange ->
                val form = exchange.requestBody.reader().readText().split("&").filter { it.contains("=") }
                    .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
                val reply = synchronized(songs) { answer(form) }.toByteArray()
                exchange.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
                exchange.sendResponseHeaders(200, reply.size.toLong())
                exchange.responseBody.use { it.write(reply) }
            }
            start()
        }
    }

    fun stop() = server?.stop(0)

    private fun answer(form: Map<String, String>): String = when (form["estado"]) {
        "insere_song" -> {
            songs.add(Shared(songs.size + 1, form.mapValues { it.value.removeSurrounding("'") }))
            "ok"
        }
        "envio_comentario" -> {
            songs.find { it.id == form["id_song"]?.toIntOrNull() }?.ratings?.add(form["nota"]?.toIntOrNull() ?: 0)
            "ok"
        }
        "basica" -> {
            val listed = when (form["ordenacao"]) {
                "ordena_por_mais_novo" -> songs.sortedByDescending { it.id }
                "nome" -> songs.filter { it.fields["nome"].orEmpty().contains(form["nome"].orEmpty(), ignoreCase = true) }
                else -> songs.sortedByDescending { it.rating }
            }
            val offset = form["offset"]?.toIntOrNull() ?: 0
            json.toJson(listed.drop(offset).take(20).map { song ->
                mapOf("id_song" to song.id, "acum_rating" to song.rating) +
                    listOf("nome", "notas", "intervalos", "letra", "author_name", "author_note").associateWith { song.fields[it].orEmpty() }
            })
        }
        else -> ""
    }
}

fun main() {
    SongServer().start()
    println("song server on http://127.0.0.1:8787/post_mysql.php")
}
