-- Source of the prepackaged database asset migracao.db (built by src/build/android-prebuild.sh
-- with sqlite3). Both tables match the Room entities Song and GeneralData exactly.
CREATE TABLE `tbl_songs_novas` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL DEFAULT '', `lyric` TEXT NOT NULL DEFAULT '', `notes` TEXT NOT NULL DEFAULT '', `durations` TEXT NOT NULL DEFAULT '', `author` TEXT, `exercise_part` INTEGER NOT NULL DEFAULT 0, `standard_bpm` INTEGER NOT NULL DEFAULT 0, `number_repetition` INTEGER NOT NULL DEFAULT 0, `tone_variation_per_repetition` INTEGER NOT NULL DEFAULT 0, `time_beats` INTEGER NOT NULL DEFAULT 0, `time_beats_type` INTEGER NOT NULL DEFAULT 0, `time` INTEGER, `pontuacao` INTEGER);
CREATE UNIQUE INDEX `index_tbl_songs_novas_name` ON `tbl_songs_novas` (`name`);
CREATE TABLE `tbl_variavel` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `bpm` INTEGER NOT NULL DEFAULT 0, `tom` INTEGER NOT NULL DEFAULT 0, `metronome` REAL NOT NULL DEFAULT 1.0, `min_tom` INTEGER, `max_tom` INTEGER, `user_type` TEXT, `propaganda` INTEGER NOT NULL DEFAULT false);
INSERT INTO tbl_variavel DEFAULT VALUES;
-- Exercise songs: notes in the app's scale (0 = F2, 19 = C4), durations as codes (3 = a quarter note).
INSERT INTO tbl_songs_novas (name, lyric, notes, durations, exercise_part, standard_bpm, number_repetition, tone_variation_per_repetition, time_beats, time_beats_type) VALUES
('Exercise01', '{{a,a,a,a,a}}', '{{19,21,23,24,26}}', '{{3,3,3,3,3}}', 1, 120, 3, 1, 4, 4),
('Exercise02', '{{a,a,a,a,a}}', '{{19,23,26,23,19}}', '{{3,3,3,3,3}}', 1, 120, 3, 1, 4, 4),
('Exercise03', '{{a,a,a,a}}', '{{19,19,19,19}}', '{{3,3,3,3}}', 1, 120, 3, 1, 4, 4),
('Exercise04', '{{a,a,a,a,a}}', '{{19,21,23,21,19}}', '{{3,3,3,3,3}}', 1, 120, 3, 1, 4, 4),
('Exercise05', '{{a,a,a}}', '{{19,26,19}}', '{{3,3,3}}', 1, 120, 3, 1, 4, 4),
('Exercise06', '{{a,a,a,a,a}}', '{{19,20,21,22,23}}', '{{3,3,3,3,3}}', 1, 120, 3, 1, 4, 4),
('Exercise07', '{{a,a,a,a,a,a,a,a}}', '{{19,21,23,24,26,28,30,31}}', '{{3,3,3,3,3,3,3,3}}', 1, 120, 3, 1, 4, 4),
('Exercise08', '{{a,a,a,a,a}}', '{{19,21,23,24,26}}', '{{3,3,3,3,3}}', 1, 120, 3, 1, 4, 4),
('Exercise09', '{{a,a,a,a,a}}', '{{19,23,26,23,19}}', '{{3,3,3,3,3}}', 1, 120, 3, 1, 4, 4),
('Exercise10', '{{a,a,a,a}}', '{{19,19,19,19}}', '{{3,3,3,3}}', 1, 120, 3, 1, 4, 4),
('Exercise11', '{{a,a,a,a,a}}', '{{19,21,23,21,19}}', '{{3,3,3,3,3}}', 1, 120, 3, 1, 4, 4),
('Exercise12', '{{a,a,a}}', '{{19,26,19}}', '{{3,3,3}}', 1, 120, 3, 1, 4, 4),
('Exercise13', '{{a,a,a,a,a}}', '{{19,20,21,22,23}}', '{{3,3,3,3,3}}', 1, 120, 3, 1, 4, 4),
('Exercise14', '{{a,a,a,a,a,a,a,a}}', '{{19,21,23,24,26,28,30,31}}', '{{3,3,3,3,3,3,3,3}}', 1, 120, 3, 1, 4, 4),
('Exercise15', '{{a,a,a,a,a}}', '{{19,21,23,24,26}}', '{{3,3,3,3,3}}', 1, 120, 3, 1, 4, 4),
('Exercise16', '{{a,a,a,a,a}}', '{{19,23,26,23,19}}', '{{3,3,3,3,3}}', 1, 120, 3, 1, 4, 4),
('Random', '{{a,a,a,a}}', '{{19,19,19,19}}', '{{3,3,3,3}}', 1, 120, 3, 1, 4, 4),
('Same Note', '{{a,a,a,a,a}}', '{{19,21,23,21,19}}', '{{3,3,3,3,3}}', 1, 120, 3, 1, 4, 4),
('Same Note2', '{{a,a,a}}', '{{19,26,19}}', '{{3,3,3}}', 1, 120, 3, 1, 4, 4),
('Notes', '{{a,a,a,a,a}}', '{{19,20,21,22,23}}', '{{3,3,3,3,3}}', 1, 120, 3, 1, 4, 4),
('Semitones', '{{a,a,a,a,a,a,a,a}}', '{{19,21,23,24,26,28,30,31}}', '{{3,3,3,3,3,3,3,3}}', 1, 120, 3, 1, 4, 4),
('Exercise17', '{{a,a,a,a,a}}', '{{19,21,23,24,26}}', '{{3,3,3,3,3}}', 2, 120, 3, 1, 4, 4),
('Exercise18', '{{a,a,a,a,a}}', '{{19,23,26,23,19}}', '{{3,3,3,3,3}}', 2, 120, 3, 1, 4, 4),
('Exercise19', '{{a,a,a,a}}', '{{19,19,19,19}}', '{{3,3,3,3}}', 2, 120, 3, 1, 4, 4),
('Exercise20', '{{a,a,a,a,a}}', '{{19,21,23,21,19}}', '{{3,3,3,3,3}}', 2, 120, 3, 1, 4, 4),
('Exercise21', '{{a,a,a}}', '{{19,26,19}}', '{{3,3,3}}', 2, 120, 3, 1, 4, 4),
('Exercise22', '{{a,a,a,a,a}}', '{{19,20,21,22,23}}', '{{3,3,3,3,3}}', 2, 120, 3, 1, 4, 4),
('Exercise23', '{{a,a,a,a,a,a,a,a}}', '{{19,21,23,24,26,28,30,31}}', '{{3,3,3,3,3,3,3,3}}', 2, 120, 3, 1, 4, 4),
('Exercise24', '{{a,a,a,a,a}}', '{{19,21,23,24,26}}', '{{3,3,3,3,3}}', 2, 120, 3, 1, 4, 4),
('Exercise25', '{{a,a,a,a,a}}', '{{19,23,26,23,19}}', '{{3,3,3,3,3}}', 2, 120, 3, 1, 4, 4),
('Exercise26', '{{a,a,a,a}}', '{{19,19,19,19}}', '{{3,3,3,3}}', 2, 120, 3, 1, 4, 4),
('Exercise27', '{{a,a,a,a,a}}', '{{19,21,23,21,19}}', '{{3,3,3,3,3}}', 2, 120, 3, 1, 4, 4),
('Exercise28', '{{a,a,a}}', '{{19,26,19}}', '{{3,3,3}}', 2, 120, 3, 1, 4, 4),
('Exercise29', '{{a,a,a,a,a}}', '{{19,20,21,22,23}}', '{{3,3,3,3,3}}', 2, 120, 3, 1, 4, 4),
('Exercise30', '{{a,a,a,a,a,a,a,a}}', '{{19,21,23,24,26,28,30,31}}', '{{3,3,3,3,3,3,3,3}}', 2, 120, 3, 1, 4, 4),
('Exercise31', '{{a,a,a,a,a}}', '{{19,21,23,24,26}}', '{{3,3,3,3,3}}', 2, 120, 3, 1, 4, 4),
('Exercise32', '{{a,a,a,a,a}}', '{{19,23,26,23,19}}', '{{3,3,3,3,3}}', 2, 120, 3, 1, 4, 4),
('Siren 1', '{{a,a,a,a}}', '{{19,19,19,19}}', '{{3,3,3,3}}', 2, 120, 3, 1, 4, 4),
('Siren 2', '{{a,a,a,a,a}}', '{{19,21,23,21,19}}', '{{3,3,3,3,3}}', 2, 120, 3, 1, 4, 4),
('Siren 3', '{{a,a,a}}', '{{19,26,19}}', '{{3,3,3}}', 2, 120, 3, 1, 4, 4),
('Song 1', '{{a,a,a,a,a}}', '{{19,20,21,22,23}}', '{{3,3,3,3,3}}', 3, 120, 3, 1, 4, 4),
('Song 2', '{{a,a,a,a,a,a,a,a}}', '{{19,21,23,24,26,28,30,31}}', '{{3,3,3,3,3,3,3,3}}', 3, 120, 3, 1, 4, 4),
('Song 3', '{{a,a,a,a,a}}', '{{19,21,23,24,26}}', '{{3,3,3,3,3}}', 3, 120, 3, 1, 4, 4),
('Major Scale 1', '{{a,a,a,a,a}}', '{{19,23,26,23,19}}', '{{3,3,3,3,3}}', 3, 120, 3, 1, 4, 4),
('Major Scale 2', '{{a,a,a,a}}', '{{19,19,19,19}}', '{{3,3,3,3}}', 3, 120, 3, 1, 4, 4),
('Major Scale final', '{{a,a,a,a,a}}', '{{19,21,23,21,19}}', '{{3,3,3,3,3}}', 3, 120, 3, 1, 4, 4);
-- The sustain record: its score is the best number of seconds a note was held.
INSERT INTO tbl_songs_novas (name, exercise_part, pontuacao) VALUES ('Sustain', 4, 0);
PRAGMA user_version = 3;
