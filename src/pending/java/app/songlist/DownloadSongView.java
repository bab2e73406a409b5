package app.songlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allelia.criacao.ShareDownload;
import com.allelia.criacao.Song;
import com.allelia.learnsing.R;

@SuppressLint("ViewConstructor")
public class DownloadSongView extends RelativeLayout {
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

        String mInflater = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater) c.getSystemService(mInflater);
        li.inflate(R.layout.songview_download, this, true);

        titleButton = (Button) findViewById(R.id.song_created);
        ratingText = (TextView) findViewById(R.id.song_nota_media);

        starImage = (ImageView) findViewById(R.id.song_created_star);
        expandableLayout = (LinearLayout) findViewById(R.id.parte_expandivel);

        authorText1 = (TextView) findViewById(R.id.author_comentario1);
        commentText1 = (TextView) findViewById(R.id.comentario1);
        TextView authorText2 = (TextView) findViewById(R.id.author_comentario2);
        TextView commentText2 = (TextView) findViewById(R.id.comentario2);

        setSong(s);
    }

    public void setSong(Song s) {
        song = s;

        titleButton.setText(song.getName2());
        titleButton.setId(song.getSongId());

        // A rating of 0 hides the star and the number. INVISIBLE still keeps their layout space.
        if (song.getRating() != 0) {
            ratingText.setText(String.valueOf(song.getRating()));
            starImage.setVisibility(VISIBLE);
            ratingText.setVisibility(VISIBLE);
        } else {
            starImage.setVisibility(INVISIBLE);
            ratingText.setVisibility(INVISIBLE);
        }

        // Only the song whose id equals ShareDownload.selectedSongId shows its expanded part.
        // Every other song collapses, which matters when a view is reused for another row.
        if (ShareDownload.selectedSongId != titleButton.getId()) {
            expandableLayout.setVisibility(GONE);
        } else {
            expandableLayout.setVisibility(VISIBLE);
        }

        // Any author text containing "null", such as a stored literal "null", is shown blank.
        if (song.getAuthor() != null && !song.getAuthor().contains("null")) {
            authorText1.setText(song.getAuthor());
        } else {
            authorText1.setText("");
        }

        if (song.getDescription() != null && !song.getDescription().contains("null")) {
            commentText1.setText(song.getDescription());
        } else {
            commentText1.setText("");
        }
    }
}
