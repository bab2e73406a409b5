package app.songlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.allelia.criacao.Song;
import com.allelia.learnsing.R;

@SuppressLint("ViewConstructor")
public class SongView extends RelativeLayout {

	public interface OnSongChangeListener {
		void onSongChanged(SongView songView, Song song);
	}

	private Song song;

	private Button titleButton;
	private ImageView starImage;

	private OnSongChangeListener listener;

	public SongView(Context c, Song s) {
		super(c);

		song = s;

		String mInflater = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) c.getSystemService(mInflater);
		li.inflate(R.layout.songview, this, true);

		titleButton = (Button) findViewById(R.id.song_created);

		starImage = (ImageView) findViewById(R.id.song_created_star);

		setSong(s);

		// Set after setSong, so setSong inside the constructor never notifies a listener.
		listener = null;
	}

	private void notifyListener() {
		if (listener == null) {
			return;
		}

		listener.onSongChanged(this, song);
	}

	public void updateStars() {
		// Only difficulties 0 to 5 have an image. Other values leave the previous image, which on
		// a recycled view belongs to another song.
		switch (song.getDifficulty()) {
			case 0:
				starImage.setImageResource(R.drawable.star0);
				break;

			case 1:
				starImage.setImageResource(R.drawable.star1);
				break;

			case 2:
				starImage.setImageResource(R.drawable.star2);
				break;

			case 3:
				starImage.setImageResource(R.drawable.star3);
				break;

			case 4:
				starImage.setImageResource(R.drawable.star4);
				break;

			case 5:
				starImage.setImageResource(R.drawable.star5);
				break;
		}
	}

	/**
	 * Null is ignored, so once a listener is set it cannot be cleared.
	 */
	public void setOnSongChangeListener(OnSongChangeListener listener) {
		if (listener == null) {
			return;
		}

		this.listener = listener;
	}

	public void setSong(Song s) {
		song = s;

		titleButton.setText(song.getName2());
		// The button id follows the song id. DownloadSongView compares this id against the
		// selected song.
		titleButton.setId(song.getSongId());

		updateStars();

		notifyListener();
	}

}
