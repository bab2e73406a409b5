/*
 * Builds the Room database that holds two tables, tbl_songs_novas and tbl_variavel.
 * createOpenHelper wraps a RoomOpenHelper delegate for schema version 2. The delegate creates,
 * drops and validates both tables and passes lifecycle events to mCallbacks, and the
 * configuration's helper factory turns that delegate into the helper that is returned.
 * createInvalidationTracker registers both tables so that changes to them can be observed.
 * getSongDao creates one AppComponent_Impl on first use and hands that same instance to every
 * later caller, and the remaining overrides report converters, no auto-migration specs and no
 * auto-migrations.
 */
package com.allelia.data.database;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import dao.AppComponent;
import dao.AppComponent_Impl;

public final class AppDatabase_Impl extends AppDatabase {
    /**
     * The DAO is cached here. volatile makes the instance written inside the synchronized block in
     * getSongDao visible to threads that read it on the unlocked fast path.
     */
    private volatile AppComponent songDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 2 is the schema version. The first string after the delegate is the identity hash
        // that createAllTables writes into room_master_table, and RoomOpenHelper compares the
        // stored hash with the two strings when the database opens.
        RoomOpenHelper openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
            @Override // RoomOpenHelper.Delegate
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Every column except author, time and pontuacao is NOT NULL with a default. Any
                // change here must be matched by the expected column map in onValidateSchema, or
                // the check there fails on every open.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `tbl_songs_novas` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL DEFAULT '', `lyric` TEXT NOT NULL DEFAULT '', `notes` TEXT NOT NULL DEFAULT '', `durations` TEXT NOT NULL DEFAULT '', `author` TEXT, `exercise_part` INTEGER NOT NULL DEFAULT 0, `standard_bpm` INTEGER NOT NULL DEFAULT 0, `number_repetition` INTEGER NOT NULL DEFAULT 0, `tone_variation_per_repetition` INTEGER NOT NULL DEFAULT 0, `time_beats` INTEGER NOT NULL DEFAULT 0, `time_beats_type` INTEGER NOT NULL DEFAULT 0, `time` INTEGER, `pontuacao` INTEGER)");
                // This unique index means a second row with an existing name violates the
                // constraint. onValidateSchema expects the index under this exact name, on name,
                // ascending.
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_tbl_songs_novas_name` ON `tbl_songs_novas` (`name`)");
                // The propaganda default is written as false. onValidateSchema expects the default
                // text "false", so the two must change together.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `tbl_variavel` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `bpm` INTEGER NOT NULL DEFAULT 0, `tom` INTEGER NOT NULL DEFAULT 0, `metronome` REAL NOT NULL DEFAULT 1.0, `min_tom` INTEGER, `max_tom` INTEGER, `user_type` TEXT, `propaganda` INTEGER NOT NULL DEFAULT false)");
                // room_master_table keeps a single row under id 42. Because id is the primary key,
                // INSERT OR REPLACE overwrites that row instead of adding a second one when this
                // runs again.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This hash must be the same string as the first hash passed to RoomOpenHelper, or
                // the stored row will not match on later opens.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0bdf3e23df74e6a7b589c13f089ccc8b')");
            }

            @Override // RoomOpenHelper.Delegate
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Both tables are dropped before any callback in mCallbacks is notified, so each
                // onDestructiveMigration call sees the database without them.
                _db.execSQL("DROP TABLE IF EXISTS `tbl_songs_novas`");
                _db.execSQL("DROP TABLE IF EXISTS `tbl_variavel`");
                // mCallbacks may be null, so each loop here checks it before iterating.
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int _size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        AppDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override // RoomOpenHelper.Delegate
            public void onCreate(SupportSQLiteDatabase _db) {
                // The tables are not created here. RoomOpenHelper calls createAllTables before
                // this method, so the callbacks see a database that already has its schema.
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int _size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        AppDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override // RoomOpenHelper.Delegate
            public void onOpen(SupportSQLiteDatabase _db) {
                // The handle is stored in mDatabase first, then internalInitInvalidationTracker
                // runs, then each callback in mCallbacks gets onOpen, always in that order.
                AppDatabase_Impl.this.mDatabase = _db;
                AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int _size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        AppDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override // RoomOpenHelper.Delegate
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override // RoomOpenHelper.Delegate
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // onPostMigrate does nothing. onPreMigrate only drops the FTS sync triggers.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override // RoomOpenHelper.Delegate
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // onValidateSchema rebuilds the expected shape of each table and compares it with the one read
                // from the database. The capacity of 14 equals the column count.
                HashMap<String, TableInfo.Column> _columnsTblSongsNovas = new HashMap<>(14);
                // The arguments are the column name, type affinity, NOT NULL flag, primary key
                // position (1 for _id, 0 for every other column) and the default as SQL text. The
                // default "''" must equal the DEFAULT '' written in createAllTables. The final 1
                // is passed for every column.
                _columnsTblSongsNovas.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
                _columnsTblSongsNovas.put("name", new TableInfo.Column("name", "TEXT", true, 0, "''", 1));
                _columnsTblSongsNovas.put("lyric", new TableInfo.Column("lyric", "TEXT", true, 0, "''", 1));
                _columnsTblSongsNovas.put("notes", new TableInfo.Column("notes", "TEXT", true, 0, "''", 1));
                _columnsTblSongsNovas.put("durations", new TableInfo.Column("durations", "TEXT", true, 0, "''", 1));
                _columnsTblSongsNovas.put("author", new TableInfo.Column("author", "TEXT", false, 0, null, 1));
                _columnsTblSongsNovas.put("exercise_part", new TableInfo.Column("exercise_part", "INTEGER", true, 0, "0", 1));
                _columnsTblSongsNovas.put("standard_bpm", new TableInfo.Column("standard_bpm", "INTEGER", true, 0, "0", 1));
                _columnsTblSongsNovas.put("number_repetition", new TableInfo.Column("number_repetition", "INTEGER", true, 0, "0", 1));
                _columnsTblSongsNovas.put("tone_variation_per_repetition", new TableInfo.Column("tone_variation_per_repetition", "INTEGER", true, 0, "0", 1));
                _columnsTblSongsNovas.put("time_beats", new TableInfo.Column("time_beats", "INTEGER", true, 0, "0", 1));
                _columnsTblSongsNovas.put("time_beats_type", new TableInfo.Column("time_beats_type", "INTEGER", true, 0, "0", 1));
                _columnsTblSongsNovas.put("time", new TableInfo.Column("time", "INTEGER", false, 0, null, 1));
                _columnsTblSongsNovas.put("pontuacao", new TableInfo.Column("pontuacao", "INTEGER", false, 0, null, 1));
                // Neither table declares a foreign key, so the expected set is empty, and any
                // foreign key found in the database makes the comparison fail.
                HashSet _foreignKeysTblSongsNovas = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesTblSongsNovas = new HashSet<>(1);
                // The expected index is unique, named exactly as in createAllTables, covers only
                // name and is ascending, so a change to any of these must be made in both places.
                _indicesTblSongsNovas.add(new TableInfo.Index("index_tbl_songs_novas_name", true, Arrays.asList("name"), Arrays.asList("ASC")));
                TableInfo _infoTblSongsNovas = new TableInfo("tbl_songs_novas", _columnsTblSongsNovas, _foreignKeysTblSongsNovas, _indicesTblSongsNovas);
                // TableInfo.read reads the actual columns, foreign keys and indices of the table
                // from the open database, and equals compares them with the expected shape built
                // above.
                TableInfo _existingTblSongsNovas = TableInfo.read(_db, "tbl_songs_novas");
                if (!_infoTblSongsNovas.equals(_existingTblSongsNovas)) {
                    // The method returns on the first mismatch, so tbl_variavel is not checked
                    // when tbl_songs_novas already differs. The message includes both shapes so
                    // that the difference can be seen.
                    return new RoomOpenHelper.ValidationResult(false, "tbl_songs_novas(com.allelia.data.Song).\n Expected:\n" + _infoTblSongsNovas + "\n Found:\n" + _existingTblSongsNovas);
                }
                // tbl_variavel goes through the same steps with its eight columns and no indices.
                HashMap<String, TableInfo.Column> _columnsTblVariavel = new HashMap<>(8);
                _columnsTblVariavel.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
                _columnsTblVariavel.put("bpm", new TableInfo.Column("bpm", "INTEGER", true, 0, "0", 1));
                _columnsTblVariavel.put("tom", new TableInfo.Column("tom", "INTEGER", true, 0, "0", 1));
                _columnsTblVariavel.put("metronome", new TableInfo.Column("metronome", "REAL", true, 0, "1.0", 1));
                _columnsTblVariavel.put("min_tom", new TableInfo.Column("min_tom", "INTEGER", false, 0, null, 1));
                _columnsTblVariavel.put("max_tom", new TableInfo.Column("max_tom", "INTEGER", false, 0, null, 1));
                _columnsTblVariavel.put("user_type", new TableInfo.Column("user_type", "TEXT", false, 0, null, 1));
                // The default is compared as the text "false", the exact token used in the CREATE
                // TABLE statement, not as a number.
                _columnsTblVariavel.put("propaganda", new TableInfo.Column("propaganda", "INTEGER", true, 0, "false", 1));
                HashSet _foreignKeysTblVariavel = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesTblVariavel = new HashSet<>(0);
                TableInfo _infoTblVariavel = new TableInfo("tbl_variavel", _columnsTblVariavel, _foreignKeysTblVariavel, _indicesTblVariavel);
                TableInfo _existingTblVariavel = TableInfo.read(_db, "tbl_variavel");
                if (!_infoTblVariavel.equals(_existingTblVariavel)) {
                    return new RoomOpenHelper.ValidationResult(false, "tbl_variavel(com.allelia.data.GeneralData).\n Expected:\n" + _infoTblVariavel + "\n Found:\n" + _existingTblVariavel);
                }
                // The result is valid only when both tables have matched their expected shape.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "0bdf3e23df74e6a7b589c13f089ccc8b", "70b465c1e47e29a7034a04c725b97042");
        // The open callback is built into this config together with the context and the name.
        // The configuration's helper factory then produces the returned object.
        SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(openCallback).build();
        // The concrete SQLite helper depends on the factory held in the configuration, not on this
        // class.
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // With no shadow tables and no views, both maps stay empty, and the tracker watches only
        // the two table names passed in.
        HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "tbl_songs_novas", "tbl_variavel");
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
        // The converters AppComponent_Impl asks for are registered under the AppComponent key.
        _typeConvertersMap.put(AppComponent.class, AppComponent_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public Set getRequiredAutoMigrationSpecs() {
        // No auto-migration specs are declared, so an empty set is returned.
        Set _autoMigrationSpecsSet = new HashSet<>();
        return _autoMigrationSpecsSet;
    }

    @Override
    public List<Migration> getAutoMigrations(Map autoMigrationSpecs) {
        // Arrays.asList over an empty array gives a fixed-size empty list, and adding to it throws
        // UnsupportedOperationException.
        List<Migration> _autoMigrations = Arrays.asList(new Migration[0]);
        return _autoMigrations;
    }

    @Override // com.allelia.data.database.AppDatabase
    public AppComponent getSongDao() {
        AppComponent appComponent;
        if (this.songDao != null) {
            return this.songDao;
        }
        synchronized (this) {
            if (this.songDao == null) {
                this.songDao = new AppComponent_Impl(this);
            }
            appComponent = this.songDao;
        }
        return appComponent;
    }
}
