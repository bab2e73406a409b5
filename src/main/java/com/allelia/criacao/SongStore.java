/*
 * Persists Song objects as rows of one SQLite table; the notes, intervals and lyrics are stored as
 * the brace-encoded strings that Song produces and are parsed back on load. openDatabase must be
 * called before any query, insert, update or delete, because `database` stays null until then;
 * close releases it. findById rebuilds a full Song, while cursorToSong reads only id, name,
 * author, rating and score from a row that the caller has already positioned. replaceSongByName
 * relies on the unique song name to find the old row, deletes it and inserts the new one.
 */
package com.allelia.criacao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SongStore {

    /**
     * Null until openDatabase runs; every other method dereferences it without checking.
     */
    private SQLiteDatabase database;
    private SongDbHelper helper;

    public SongStore(Context context) {
        helper = new SongDbHelper(context, "Song_novaListDatabase.db", null,
                1);
    }

    /**
     * Throws if openDatabase was never called, because database is still null.
     */
    public void close() {
        database.close();
    }

    public Cursor getAllSongs() {
        return queryByRating(null);
    }

    /**
     * A null rating gives every row; otherwise the value is bound as a text argument and compared
     * with the rating column.
     */
    public Cursor queryByRating(String rating) {
        Cursor cursor;

        String whereClause = null;
        String[] whereArgs = null;
        if (rating != null) {
            whereClause = "rating=?";
            whereArgs = new String[]{rating};
        }

        // findById and cursorToSong read these columns by position, so reordering this list breaks
        // those index numbers.
        String[] columns = new String[]{
                "_id",
                "song_nome",
                "song_text",
                "song_nota",
                "song_intervalo",
                "rating",
                "author",
                "pontuacao"
        };

        cursor = database.query(
                "tbl_songs_novas", // Table to
                // query
                columns, // Columns to return
                whereClause, // Columns for the WHERE clause
                whereArgs, // Values for the WHERE clause
                null, // don't group the rows
                null, // don't filter by row groups
                null // The sort order
        );

        return cursor;
    }
    public Song findById(long songId) {
        String[] columns = new String[]{
                "_id",
                "song_nome",
                "song_text",
                "song_nota",
                "song_intervalo",
                "rating",
                "author",
                "pontuacao"
        };
        // songId is a long, so only digits end up in the concatenated clause.
        String whereClause = "_id=" + songId;
        Cursor cursor = database.query("tbl_songs_novas",
                columns, whereClause, null, null, null, null);
        // If no row has this id, moveToFirst fails and the getString calls that follow throw.
        cursor.moveToFirst();
        Song song=new Song();
        song.setName(cursor.getString(1));
        song.setAuthor(cursor.getString(6));
        // rating is read as text and parsed as an integer, unlike cursorToSong, which parses it as
        // a double.
        song.setRating(Integer.valueOf(cursor.getString(5)));
        song.setSongId(Integer.valueOf(cursor.getString(0)));
        // Only a string stored by encodeStringMatrix/encodeIntMatrix parses back correctly here.
        song.setText(cursor.getString(2));
        song.setNotes(cursor.getString(3));
        song.setIntervals(cursor.getString(4));
        song.setScore(cursor.getInt(7));
        cursor.close();
        return song;
    }
    /**
     * Reads whatever row the cursor currently points at, so the caller must move it first; notes,
     * intervals and text stay null on the result.
     */
    public static Song cursorToSong(Cursor cursor) {
        if (cursor == null)
            return null;

        if (cursor.getCount() == 0)
            return null;

        Song song = new Song();
        song.setName(cursor.getString(1));
        song.setAuthor(cursor.getString(6));
        song.setRating(Double.valueOf(cursor.getString(5)));
        song.setSongId(Integer.valueOf(cursor.getString(0)));
        song.setScore(cursor.getInt(7));
        return song;
    }
    /**
     * Song.getTextString, getNotesString and getIntervalsString need non-null matrices; per
     * SQLiteDatabase.insert, the result is the new row id or -1, e.g. when the unique song_nome
     * already exists.
     */
    public long insertSong(Song song) {

        ContentValues values = new ContentValues();
        values.put("song_text",
                song.getTextString());
        values.put(
                "rating",
                song.getRating());
        values.put(
                "author",
                song.getAuthor());
        values.put(
                "song_nome",
                song.getName());
        values.put(
                "song_nota",
                song.getNotesString());
        values.put("song_intervalo",
                song.getIntervalsString());
        values.put(
                "pontuacao",
                song.getScore());

        return database.insert("tbl_songs_novas",
        // If ContentValues values is empty then ensure a NULL is inserted into
        // this column, otherwise SQL throws an exception
                "nullColHack", values);

    }
    /**
     * Reuses an open handle and obtains a new writable one only when there is none or it was
     * closed.
     */
    public void openDatabase() {

        if (database == null) {
            database = helper.getWritableDatabase();
        } else if (!database.isOpen()) {
            database = helper.getWritableDatabase();
        }
    }
    public boolean deleteById(long songId) {
        String whereClause = "_id=" + songId;
        int deletedCount = database.delete("tbl_songs_novas",
                whereClause, null);
        return deletedCount > 0;
    }
    /**
     * Changes only the score column; difficulty is not stored and comes back from setScore when a
     * row is loaded.
     */
    public boolean updateScore(int songId, int score) {
        ContentValues values = new ContentValues();
        values.put(
                "pontuacao", score);
        // songId is an int, so the concatenated clause holds only a number.
        String whereClause = "_id=" + songId;
        int updatedCount = database.update("tbl_songs_novas", values,
                whereClause, null);

        return updatedCount > 0;
    }
    /**
     * Requires a row with s.name to exist, since the first result is read without a check; the
     * reinserted row gets a new autoincrement _id, so the old id no longer finds it.
     */
    public long replaceSongByName(Song s) {
        String[] columns = new String[]{
                "_id"
        };
        String whereClause = "song_nome= ?";
        Cursor cursor = database.query("tbl_songs_novas",
                columns, whereClause, new String[]{s.name}, null, null, null);
        cursor.moveToFirst();
        deleteById(Integer.valueOf(cursor.getString(0)));
        cursor.close();
        return insertSong(s);
    }

    /**
     * Creates the table at version 1, with song_nome unique and the three matrix columns not null,
     * the constraints that insertSong runs into.
     */
    private static class SongDbHelper extends SQLiteOpenHelper {

        // This string is used to create the database
        private static final String SQL_CREATE_DATABASE = "create table tbl_songs_novas (_id integer primary key autoincrement, song_nome text not null unique, song_text text not null, song_nota text not null, song_intervalo text not null, rating integer, author text, pontuacao integer);";

        // This string is used to drop the database
        private static final String SQL_DROP_DATABASE = "drop table if exists tbl_songs_novas";

        public SongDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                            int version) {
            super(context, name, factory, version);
        }

        // Called only once, first time the DB is created.
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_DATABASE);
        }

        // Called whenever newVersion != oldVersion
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Dropping the table discards every saved song before the empty schema is recreated.
            db.execSQL(SQL_DROP_DATABASE);
            // Create a new one.
            onCreate(db);
        }
    }

}
