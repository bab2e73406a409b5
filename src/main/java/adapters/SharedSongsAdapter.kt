/*
 * Lists songs as DownloadSongView rows. On bind, each row gets its song, a listener on the child
 * view whose id is the song's serverId, and a download-button listener that calls onDownload.
 * Tapping the title stores that serverId in the shared DownloadSongView.selectedSongId and rebinds
 * every row.
 */
package adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.songlist.DownloadSongView
import com.allelia.data.Song
import com.allelia.learnsing.R
import viewmodel.SongSelectionViewModel

/** The server's songs: a DownloadSongView row each; its title opens the details, whose button downloads. */
class SharedSongsAdapter(
    private val onDownload: (Song) -> Unit,
    private val songs: List<Song>,
    viewModel: SongSelectionViewModel
) : RecyclerView.Adapter<SharedSongsAdapter.SongHolder>() {
    class SongHolder(val songView: DownloadSongView) : RecyclerView.ViewHolder(songView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SongHolder(DownloadSongView(parent.context, Song()).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    })

    override fun onBindViewHolder(holder: SongHolder, position: Int) {
        val song = songs[position]
        holder.songView.setSong(song)
        // the title button takes the song's server id
        holder.songView.findViewById<android.view.View>(song.serverId).setOnClickListener {
            // This is a single static field shared by all rows, so only one song is selected at a
            // time, and a new tap replaces the previous choice.
            DownloadSongView.selectedSongId = song.serverId
            // Every row is bound again, so rows that are not the one tapped also go through
            // setSong after the selection changes.
            notifyDataSetChanged()
        }
        holder.songView.findViewById<android.view.View>(R.id.botao_download).setOnClickListener { onDownload(song) }
    }

    override fun getItemCount() = songs.size
}
