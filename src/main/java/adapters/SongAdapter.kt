/*
 * Builds each row in code as a horizontal LinearLayout holding a SongView, a delete button and a
 * share button. The holder keeps all three children, and on bind their listeners are replaced for
 * the song at that position. A tap on the song goes to onClick, delete passes only the song's name
 * to onDelete, and share passes the song to onShare.
 */
package adapters

import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import app.songlist.SongView
import com.allelia.data.Song
import com.allelia.learnsing.R

/** My songs: a SongView row (title and stars; a tap calls [onClick]) with delete and share buttons. */
class SongAdapter(
    private val onClick: (Song) -> Unit,
    private val onDelete: (String) -> Unit,
    private val songs: List<Song>,
    private val onShare: (Song) -> Unit
) : RecyclerView.Adapter<SongAdapter.SongHolder>() {
    /**
     * The LinearLayout is the item view that RecyclerView manages. Its children are kept as
     * fields, so binding can reach them without looking them up.
     */
    class SongHolder(row: LinearLayout, val songView: SongView, val delete: Button, val share: Button) : RecyclerView.ViewHolder(row)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SongHolder {
        val context = parent.context
        val songView = SongView(context, Song())
        val delete = Button(context).apply { setText(R.string.deletar) }
        val share = Button(context).apply { setText(R.string.compartilhar) }
        val row = LinearLayout(context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Width 0 with weight 1 gives the SongView all the width the two buttons leave in the
            // default horizontal layout.
            addView(songView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(delete)
            addView(share)
        }
        return SongHolder(row, songView, delete, share)
    }

    override fun onBindViewHolder(holder: SongHolder, position: Int) {
        val song = songs[position]
        holder.songView.setSong(song)
        holder.songView.setOnClickListener { onClick(song) }
        // Only the name is passed, so the receiver must find the song to delete by its name alone.
        holder.delete.setOnClickListener { onDelete(song.songName) }
        holder.share.setOnClickListener { onShare(song) }
    }

    override fun getItemCount() = songs.size
}
