package app.songlist;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;

import com.allelia.criacao.SongStore;

/*
 * An adapter that acts as the bridge between the information
 * stored in the database (a Cursor) and the UI (SongView).
 */
public class SongCursorAdapter extends CursorAdapter implements
		AdapterView.OnItemLongClickListener {
	/**
	 * Integer.MIN_VALUE marks "nothing selected" until the first long click.
	 */
	private long selectedId = Integer.MIN_VALUE;
	private Context context;
	private SongView.OnSongChangeListener listener = null;

	public SongCursorAdapter(Context c, Cursor cursor) {
		super(c, cursor);
		context = c;
	}

	public long getSelectedId() {
		return selectedId;
	}

	@Override
	public void bindView(View v, Context reserved, Cursor c) {
		SongView sv = (SongView) v;

		sv.setSong(SongStore.cursorToSong(c));

		// listener is always null here. SongView ignores null, so a recycled view keeps any
		// listener it already had.
		sv.setOnSongChangeListener(listener);
	}

	@Override
	public View newView(Context reserved, Cursor c, ViewGroup parent) {
		SongView sv = new SongView(context, SongStore.cursorToSong(c));

		sv.setOnSongChangeListener(listener);

		return sv;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> av, View v, int position,
			long id) {

		// Records the row id so later handlers can read it through getSelectedId.
		selectedId = id;

		// returns "false", so the long click is not consumed
		return false;
	}

}
