/*
 * Turns each cursor row into a SongItemView. SongStore.cursorToSong reads the row at the cursor's
 * current position; newView builds a view around that song, and bindView puts the row's song into
 * a recycled view. Every view gets the same listener field. Long clicks pass through unhandled.
 */
package app.songlist;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;

import com.allelia.criacao.SongStore;

public class DownloadCursorAdapter extends CursorAdapter implements AdapterView.OnItemLongClickListener {
    private SongItemView.OnSongChangeListener listener = null;
    private Context context;

    public DownloadCursorAdapter(Context c, Cursor cursor) {
        super(c, cursor);
        context = c;
    }

    @Override
    public void bindView(View v, Context reserved, Cursor c) {
        // The cast holds because this adapter's newView only creates SongItemView instances, so
        // every recycled view reaching here is one.
        SongItemView sv = (SongItemView) v;

        sv.setSong(SongStore.cursorToSong(c));

        sv.setOnSongChangeListener(listener);
    }

    @Override
    public View newView(Context reserved, Cursor c, ViewGroup parent) {
        SongItemView sv = new SongItemView(context, SongStore.cursorToSong(c));

        sv.setOnSongChangeListener(listener);

        return sv;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> av, View v, int position,
                                   long id) {
        // returns "false", so the long click is not consumed
        return false;
    }

}
