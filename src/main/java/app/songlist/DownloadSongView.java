/*
 * Shows one downloadable song as a row: a title button, an average rating with a star, and an
 * expandable part with the author's name and comment. The constructor inflates the layout, keeps
 * its children and hands the song to setSong, which refills every child each time a row is reused.
 * The static selectedSongId is shared by all rows and, compared with the server id, decides which
 * row is expanded.
 */
package app.songlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allelia.data.Song;
import com.allelia.learnsing.R;

@SuppressLint("ViewConstructor")
public class DownloadSongView extends RelativeLayout {
    /** The server id of the song whose details are open. */
    public static int selectedSongId = -1;

    private Song song;

    private Button titleButton;
    private TextView ratingText;
    private ImageView starImage;
    private LinearLayout expandableLayout;
    private TextView authorText1;
    private TextView commentText1;

    public DownloadSongView(Context c, Song s) {
        super(c);

        song = s;

        LayoutInflater li = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with this as the root and attached, so the findViewById calls below search this
        // view's own children.
        li.inflate(R.layout.songview_download, this, true);

        titleButton = findViewById(R.id.song_created);
        ratingText = findViewById(R.id.song_nota_media);

        starImage = findViewById(R.id.song_created_star);
        expandableLayout = findViewById(R.id.parte_expandivel);

        authorText1 = findViewById(R.id.author_comentario1);
        commentText1 = findViewById(R.id.comentario1);

        setSong(s);
    }

    public void setSong(Song s) {
        song = s;

        titleButton.setText(song.getSongName());
        // The button's view id becomes the server id, so a later lookup by R.id.song_created no
        // longer finds it; the kept field is used instead, and the expand test below reads this
        // id.
        titleButton.setId(song.getServerId());

        // A rating of zero hides both star and number with INVISIBLE, which keeps their space in
        // the layout.
        if (song.getSongRating() != 0) {
            ratingText.setText(String.valueOf(song.getSongRating()));
            starImage.setVisibility(VISIBLE);
            ratingText.setVisibility(VISIBLE);
        } else {
            starImage.setVisibility(INVISIBLE);
            ratingText.setVisibility(INVISIBLE);
        }

        // Only the song whose id equals selectedSongId shows its expanded part.
        // Every other song collapses, which matters when a view is reused for another row.
        if (selectedSongId != titleButton.getId()) {
            expandableLayout.setVisibility(GONE);
        } else {
            expandableLayout.setVisibility(VISIBLE);
        }

        // A name that contains the substring "null" anywhere, not only one equal to it, is shown
        // as empty; the same holds for the comment below.
        if (song.getSongAuthorName() != null && !song.getSongAuthorName().contains("null")) {
            authorText1.setText(song.getSongAuthorName());
        } else {
            authorText1.setText("");
        }

        if (song.getSongAuthorComment() != null && !song.getSongAuthorComment().contains("null")) {
            commentText1.setText(song.getSongAuthorComment());
        } else {
            commentText1.setText("");
        }
    }
}
