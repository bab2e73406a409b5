package app.songs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import app.songlist.DownloadSongView;

import com.allelia.criacao.Song;

import java.util.List;

/**
 * The adapter holds the caller's list by reference, so changes to that list show after
 * notifyDataSetChanged.
 */
public class SongListAdapter extends BaseAdapter implements AdapterView.OnItemLongClickListener {

	private Context context;
	private List<Song> songs;

	//Construtor
	public SongListAdapter(Context context, List<Song> songs) {
		this.context = context;
		this.songs = songs;
	}

	//Retorna o item da posicao (position)
	@Override
	public Song getItem(int position) {
		return songs.get(position);
	}

	//Retorna o numero de itens
	@Override
	public int getCount() {
		return songs.size();
	}

	//Retorna o ID do item
	@Override
	public long getItemId(int position) {
		// The id is the row position, not the song's id.
		return position;
	}

	//Metodo principal que define o layout de cada musica
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if(convertView==null) {
			// A recycled view is cast to DownloadSongView, so every row this adapter builds must
			// be one.
			convertView = new DownloadSongView(context,songs.get(position));
		} else {
			((DownloadSongView) convertView).setSong(songs.get(position));
		}

		return convertView;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parentView, View childView,
			int position, long id) {
		// Returns false so the long click is not consumed.
		return false;
	}



}
