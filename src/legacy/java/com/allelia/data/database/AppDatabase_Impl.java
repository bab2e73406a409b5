package com.allelia.data.database;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import q0.q_2;
import q0.w_2;
import q0.y_2;

import u0.g_2;
import u0.h_2;

import dao.AppComponent;
import dao.SongDaoImpl;

/**
 * Holds the schema for two tables, tbl_songs_novas and tbl_variavel, and hands out one shared song
 * DAO per database instance.
 */
public final class AppDatabase_Impl extends AppDatabase {
    private volatile AppComponent songDao;

    @Override
    protected h_2 h(q0.h_2 configuration) {
        y_2 openCallback = new y_2(configuration, new y_2.b_2(2) {
            @Override // q0.y_2.b_2
            public void a(g_2 _db) {
                // Every column except author, time and pontuacao is NOT NULL with a default. Any
                // change here must be matched by the expected column map in g, or the check in g
                // fails on every open.
                _db.v("CREATE TABLE IF NOT EXISTS `tbl_songs_novas` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL DEFAULT '', `lyric` TEXT NOT NULL DEFAULT '', `notes` TEXT NOT NULL DEFAULT '', `durations` TEXT NOT NULL DEFAULT '', `author` TEXT, `exercise_part` INTEGER NOT NULL DEFAULT 0, `standard_bpm` INTEGER NOT NULL DEFAULT 0, `number_repetition` INTEGER NOT NULL DEFAULT 0, `tone_variation_per_repetition` INTEGER NOT NULL DEFAULT 0, `time_beats` INTEGER NOT NULL DEFAULT 0, `time_beats_type` INTEGER NOT NULL DEFAULT 0, `time` INTEGER, `pontuacao` INTEGER)");
                // This unique index means a second row with an existing name violates the
                // constraint. g expects the index under this exact name, on name, ascending.
                _db.v("CREATE UNIQUE INDEX IF NOT EXISTS `index_tbl_songs_novas_name` ON `tbl_songs_novas` (`name`)");
                // The propaganda default is written as false. g expects the default text "false",
                // so the two must change together.
                _db.v("CREATE TABLE IF NOT EXISTS `tbl_variavel` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `bpm` INTEGER NOT NULL DEFAULT 0, `tom` INTEGER NOT NULL DEFAULT 0, `metronome` REAL NOT NULL DEFAULT 1.0, `min_tom` INTEGER, `max_tom` INTEGER, `user_type` TEXT, `propaganda` INTEGER NOT NULL DEFAULT false)");
                _db.v("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The hash written here is the same first string passed to the callback below.
                // Both must change together when the schema changes.
                _db.v("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0bdf3e23df74e6a7b589c13f089ccc8b')");
            }

            @Override // q0.y_2.b_2
            public void b(g_2 _db) {
                // Both tables are dropped before any entry in h is notified, so each b call sees
                // the database without them.
                _db.v("DROP TABLE IF EXISTS `tbl_songs_novas`");
                _db.v("DROP TABLE IF EXISTS `tbl_variavel`");
                // h may be null, so each loop here checks it before iterating.
                if (AppDatabase_Impl.this.h != null) {
                    int _size = AppDatabase_Impl.this.h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((w_2.b_2) AppDatabase_Impl.this.h.get(_i)).b(_db);
                    }
                }
            }

            @Override // q0.y_2.b_2
            public void c(g_2 _db) {
                if (AppDatabase_Impl.this.h != null) {
                    int _size = AppDatabase_Impl.this.h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((w_2.b_2) AppDatabase_Impl.this.h.get(_i)).a(_db);
                    }
                }
            }

            @Override // q0.y_2.b_2
            public void d(g_2 _db) {
                // The handle is stored in a first, then w runs, then each entry in h gets c,
                // always in that order.
                AppDatabase_Impl.this.a = _db;
                AppDatabase_Impl.this.w(_db);
                if (AppDatabase_Impl.this.h != null) {
                    int _size = AppDatabase_Impl.this.h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((w_2.b_2) AppDatabase_Impl.this.h.get(_i)).c(_db);
                    }
                }
            }

            @Override // q0.y_2.b_2
            public void e(g_2 _db) {
            }

            @Override // q0.y_2.b_2
            public void f(g_2 _db) {
                // e does nothing. f only passes the handle on to s0.b_2.b.
                s0.b_2.b(_db);
            }

            @Override // q0.y_2.b_2
            public y_2.c_2 g(g_2 _db) {
                // g rebuilds the expected shape of each table and compares it with the one read
                // from the database. The capacity of 14 equals the column count.
                HashMap<String, s0.e_2.a_2> _columnsTblSongsNovas = new HashMap<>(14);
                _columnsTblSongsNovas.put("_id", new s0.e_2.a_2("_id", "INTEGER", true, 1, null, 1));
                _columnsTblSongsNovas.put("name", new s0.e_2.a_2("name", "TEXT", true, 0, "''", 1));
                _columnsTblSongsNovas.put("lyric", new s0.e_2.a_2("lyric", "TEXT", true, 0, "''", 1));
                _columnsTblSongsNovas.put("notes", new s0.e_2.a_2("notes", "TEXT", true, 0, "''", 1));
                _columnsTblSongsNovas.put("durations", new s0.e_2.a_2("durations", "TEXT", true, 0, "''", 1));
                _columnsTblSongsNovas.put("author", new s0.e_2.a_2("author", "TEXT", false, 0, null, 1));
                _columnsTblSongsNovas.put("exercise_part", new s0.e_2.a_2("exercise_part", "INTEGER", true, 0, "0", 1));
                _columnsTblSongsNovas.put("standard_bpm", new s0.e_2.a_2("standard_bpm", "INTEGER", true, 0, "0", 1));
                _columnsTblSongsNovas.put("number_repetition", new s0.e_2.a_2("number_repetition", "INTEGER", true, 0, "0", 1));
                _columnsTblSongsNovas.put("tone_variation_per_repetition", new s0.e_2.a_2("tone_variation_per_repetition", "INTEGER", true, 0, "0", 1));
                _columnsTblSongsNovas.put("time_beats", new s0.e_2.a_2("time_beats", "INTEGER", true, 0, "0", 1));
                _columnsTblSongsNovas.put("time_beats_type", new s0.e_2.a_2("time_beats_type", "INTEGER", true, 0, "0", 1));
                _columnsTblSongsNovas.put("time", new s0.e_2.a_2("time", "INTEGER", false, 0, null, 1));
                _columnsTblSongsNovas.put("pontuacao", new s0.e_2.a_2("pontuacao", "INTEGER", false, 0, null, 1));
                // Neither table has foreign keys, but the comparison still takes an empty set for
                // them.
                HashSet _foreignKeysTblSongsNovas = new HashSet<>(0);
                HashSet<s0.e_2.e_3> _indicesTblSongsNovas = new HashSet<>(1);
                _indicesTblSongsNovas.add(new s0.e_2.e_3("index_tbl_songs_novas_name", true, Arrays.asList("name"), Arrays.asList("ASC")));
                s0.e_2 _infoTblSongsNovas = new s0.e_2("tbl_songs_novas", _columnsTblSongsNovas, _foreignKeysTblSongsNovas, _indicesTblSongsNovas);
                s0.e_2 _existingTblSongsNovas = s0.e_2.a(_db, "tbl_songs_novas");
                // On a mismatch the method returns at once, and tbl_variavel is never checked. The
                // message carries both the expected and the found shape.
                if (!_infoTblSongsNovas.equals(_existingTblSongsNovas)) {
                    return new y_2.c_2(false, "tbl_songs_novas(com.allelia.data.Song).\n Expected:\n" + _infoTblSongsNovas + "\n Found:\n" + _existingTblSongsNovas);
                }
                HashMap<String, s0.e_2.a_2> _columnsTblVariavel = new HashMap<>(8);
                _columnsTblVariavel.put("_id", new s0.e_2.a_2("_id", "INTEGER", true, 1, null, 1));
                _columnsTblVariavel.put("bpm", new s0.e_2.a_2("bpm", "INTEGER", true, 0, "0", 1));
                _columnsTblVariavel.put("tom", new s0.e_2.a_2("tom", "INTEGER", true, 0, "0", 1));
                _columnsTblVariavel.put("metronome", new s0.e_2.a_2("metronome", "REAL", true, 0, "1.0", 1));
                _columnsTblVariavel.put("min_tom", new s0.e_2.a_2("min_tom", "INTEGER", false, 0, null, 1));
                _columnsTblVariavel.put("max_tom", new s0.e_2.a_2("max_tom", "INTEGER", false, 0, null, 1));
                _columnsTblVariavel.put("user_type", new s0.e_2.a_2("user_type", "TEXT", false, 0, null, 1));
                _columnsTblVariavel.put("propaganda", new s0.e_2.a_2("propaganda", "INTEGER", true, 0, "false", 1));
                HashSet _foreignKeysTblVariavel = new HashSet<>(0);
                HashSet<s0.e_2.e_3> _indicesTblVariavel = new HashSet<>(0);
                s0.e_2 _infoTblVariavel = new s0.e_2("tbl_variavel", _columnsTblVariavel, _foreignKeysTblVariavel, _indicesTblVariavel);
                s0.e_2 _existingTblVariavel = s0.e_2.a(_db, "tbl_variavel");
                if (!_infoTblVariavel.equals(_existingTblVariavel)) {
                    return new y_2.c_2(false, "tbl_variavel(com.allelia.data.GeneralData).\n Expected:\n" + _infoTblVariavel + "\n Found:\n" + _existingTblVariavel);
                }
                // This is reached only when both tables match what was read.
                return new y_2.c_2(true, null);
            }
        }, "0bdf3e23df74e6a7b589c13f089ccc8b", "70b465c1e47e29a7034a04c725b97042");
        // The open callback is built into this config together with configuration.a and
        // configuration.b. configuration.c then produces the returned object.
        h_2.b_2 _sqliteConfig = h_2.b_2.a(configuration.a).c(configuration.b).b(openCallback).a();
        return configuration.c.a(_sqliteConfig);
    }

    @Override
    protected q_2 g() {
        HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
        // Both table names are listed. There are no shadow tables or views, so both maps stay
        // empty.
        return new q_2(this, _shadowTablesMap, _viewTables, "tbl_songs_novas", "tbl_variavel");
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> q() {
        Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
        // The converters SongDaoImpl asks for are registered under the AppComponent key.
        _typeConvertersMap.put(AppComponent.class, SongDaoImpl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public Set p() {
        // There are no auto-migration specs, so callers always get a new empty set.
        Set _autoMigrationSpecsSet = new HashSet<>();
        return _autoMigrationSpecsSet;
    }

    @Override
    public List<r0.a_2> j(Map autoMigrationSpecs) {
        // The argument is ignored, and the list is always empty and fixed-size.
        List<r0.a_2> _autoMigrations = Arrays.asList(new r0.a_2[0]);
        return _autoMigrations;
    }

    @Override // com.allelia.data.database.AppDatabase
    public AppComponent getSongDao() {
        // This is double-checked locking. The volatile field lets the unlocked fast path see a
        // fully built instance. The second null check under the lock stops two threads from each
        // creating one.
        AppComponent appComponent;
        if (this.songDao != null) {
            return this.songDao;
        }
        synchronized (this) {
            if (this.songDao == null) {
                this.songDao = new SongDaoImpl(this);
            }
            appComponent = this.songDao;
        }
        return appComponent;
    }
}
