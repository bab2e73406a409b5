/*
 * Shows a list of songs as full-width SongView rows, each first made with a blank Song. On bind,
 * each row gets the song at its position and a click listener that passes that song to onClick.
 */
package adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.songlist.SongView
import com.allelia.data.Song

/** My songs on the share screen: a SongView row each; a tap calls [onClick]. */
class CreatedSongsAdapter(private val onClick: (Song) -> Unit, private val songs: List<Song>) :
    RecyclerView.Adapter<CreatedSongsAdapter.SongHolder>() {
    class SongHolder(val songView: SongView) : RecyclerView.ViewHolder(songView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SongHolder(SongView(parent.context, Song()).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    })

    override fun onBindViewHolder(holder: SongHolder, position: Int) {
        val song = songs[position]
        holder.songView.setSong(song)
        // The listener is replaced on every bind, so a recycled row reports the song it now shows
        // rather than an earlier one.
        holder.songView.setOnClickListener { onClick(song) }
    }

    override fun getItemCount() = songs.size
}
