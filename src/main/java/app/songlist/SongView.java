/*
 * Shows one locally stored song as a title button and a star image graded by its score, and
 * reports every song it is given to an optional listener. setSong sets the title, writes the local
 * id into the button's view id, redraws the stars and notifies the listener.
 */
package app.songlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.allelia.data.Song;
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

		LayoutInflater li = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.songview, this, true);

		titleButton = findViewById(R.id.song_created);

		starImage = findViewById(R.id.song_created_star);

		// setSong notifies through notifyListener, which returns early here because the listener
		// field is still null during construction.
		setSong(s);

		listener = null;
	}

	private void notifyListener() {
		if (listener == null) {
			return;
		}

		listener.onSongChanged(this, song);
	}

	/** Stars by score: under 30 none, 30-49 one, 50-59 two, 60-69 three, 70-89 four, 90 and up five. */
	public static int starCount(Integer score) {
		// A null score counts as 0 and gets no stars. For 65, s < 30, s < 50 and s < 60 are false
		// and s < 70 is true, giving 3.
		int s = score == null ? 0 : score;
		return s < 30 ? 0 : s < 50 ? 1 : s < 60 ? 2 : s < 70 ? 3 : s < 90 ? 4 : 5;
	}

	public void updateStars() {
		switch (starCount(song.getSongScore())) {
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
	 * A null argument is ignored, so once a listener is set it cannot be cleared through this
	 * method.
	 */
	public void setOnSongChangeListener(OnSongChangeListener listener) {
		if (listener == null) {
			return;
		}

		this.listener = listener;
	}

	public void setSong(Song s) {
		song = s;

		titleButton.setText(song.getSongName());
		titleButton.setId(song.getLocalId());

		updateStars();

		notifyListener();
	}

}
