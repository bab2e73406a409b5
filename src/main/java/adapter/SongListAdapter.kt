/*
 * Binds a fixed list of songs to RecyclerView rows. onCreateViewHolder builds a full-width
 * SongView around a blank Song, and onBindViewHolder fills it with the song at that position and
 * wires its tap to onSongClick. getItemCount sets how many positions exist.
 */
package adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.songlist.SongView
import com.allelia.data.Song

/** A catalogue list: a SongView row (title and stars) per song; a tap calls [onSongClick]. */
class SongListAdapter(
    private val context: Context,
    private val onSongClick: (Song) -> Unit,
    private val songs: List<Song>
) : RecyclerView.Adapter<SongListAdapter.SongHolder>() {
    class SongHolder(val songView: SongView) : RecyclerView.ViewHolder(songView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SongHolder {
        /**
         * The real song is not known until binding, so the view starts with an empty Song and
         * receives its song in onBindViewHolder.
         */
        val view = SongView(context, Song())
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return SongHolder(view)
    }

    override fun onBindViewHolder(holder: SongHolder, position: Int) {
        val song = songs[position]
        holder.songView.setSong(song)
        holder.songView.setOnClickListener { onSongClick(song) }
    }

    override fun getItemCount() = songs.size
}
