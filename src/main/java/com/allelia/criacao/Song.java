/*
 * Holds one melody as three parallel matrices, with rows of pitches, rows of durations in ticks
 * and rows of lyric syllables, plus metadata such as tempo, time signature, rating and score. Each
 * constructor fills those matrices from a different source: parallel lists rescaled to a 480
 * resolution, power-of-two duration codes converted to ticks, or a copy of another Song. The
 * static encode/parse pairs turn a matrix into brace-delimited text and back, which lets the
 * matrices be stored as strings. The field `position` picks the row that the getCurrent* methods
 * return, and setScore keeps `difficulty` in step with `score`.
 */
package com.allelia.criacao;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Song {
    private int songId;
    String name;
    /**
     * Row i of notes lines up index by index with row i of intervals and text; every getCurrent*
     * accessor reads the same row index.
     */
    int[][] notes;
    int[][] intervals;
    String[][] text;
    public String author;
    private double rating;
    private int difficulty=0;
    private int score=0;

    String description;
    /**
     * Tick count that interval values are measured against; the list and power-of-two constructors
     * set it, and the copy constructor carries it over.
     */
    int resolution;
    int tempo=120;
    String source;
    //time signature
    int beatsPerBar=4;
    int beatUnit=4;

    /**
     * Row index for getCurrentNotes, getCurrentIntervals and getCurrentText; setPosition does not
     * check it against the number of rows.
     */
    int position=0;

    public Song(String name, int[][] notes, int[][] intervals, String[][] text, String author) {
        this.name = name;
        this.notes = notes;
        this.intervals = intervals;
        this.text = text;
        this.author=author;
        this.rating=0;
    }

    public Song(int songId, String name, double rating, int[][] notes, int[][] intervals, String[][] text,
                String author, String description) {
        this.songId = songId;
        this.name = name;
        this.notes = notes;
        this.intervals = intervals;
        this.text = text;
        this.author=author;
        this.rating=rating;
        this.description=description;
    }

    /**
     * Builds a single-row song from parallel lists and rescales each interval so that it is
     * expressed against a resolution of 480.
     */
    public Song(String name, int resolution, String source, List<Integer> noteList, List<Integer> intervalList, List<String> wordList, List<String[]> addTags,
                int numerator, int beats, int beatUnit, String version, int measures, int numerator2, String path) {
        super();
        //se menor que o padrão 480 atualiza proporcionalmente
        float scale;
        if(resolution<=480){
            // Low resolutions are scaled up, e.g. resolution 240 gives scale 2.0, so an interval
            // of 100 ticks becomes 200.
            scale = (float) 480/resolution;
            this.resolution=480;
        }else{
            // Above 480 the scale is a fixed 16.0, and the stored resolution is the input times
            // 16, e.g. 960 becomes 15360.
            scale = (float) 480/30;
            this.resolution=resolution*16;
        }
        this.name=name;
        this.source=source;
        this.beatsPerBar=beats;
        this.beatUnit=beatUnit;
        // If the sizes differ, notes, intervals and text stay null. wordList is not checked and
        // needs at least noteList.size() entries, or get throws.
        if(!(noteList.size()==intervalList.size() && intervalList.size() == noteList.size())){
            Log.e("ERRO", "esperado mesmo tamanho das listas");
        }else{
            notes = new int[1][noteList.size()];
            intervals = new int[1][intervalList.size()];
            text= new String[1][wordList.size()];
            for (int j = 0; j < noteList.size(); j++) {
                notes[0][j]= noteList.get(j);
                // The float product is truncated toward zero, e.g. resolution 7 gives a scale of
                // about 68.57, so an interval of 3 becomes 205.
                intervals[0][j]= (int) (intervalList.get(j)*scale);
                text[0][j]= wordList.get(j);
            }
        }
        // Assigns the field, because this constructor has no author parameter; each tag needs at
        // least two entries and adds a "key: value" line, e.g. {"Composer","X"} adds "Composer:
        // X\n".
        author="";
        for (int j = 0; j < addTags.size(); j++) {
            author+=addTags.get(j)[0]+": "+addTags.get(j)[1]+"\n";
        }
        this.rating=0;
    }
    //converte alturas e durações (em potências de 2) para a resolução padrão de 480
    public Song(int[][] pitch, int[][] duration, String[][] lyric, double bpm, boolean multiarray) {
        if(multiarray){
            beatsPerBar=4;
            beatUnit=4;
            resolution=480;
            notes = new int[pitch.length][];
            intervals = new int[duration.length][];
            for(int i=0;i<pitch.length;i++){
                notes[i] = new int[pitch[i].length];
                intervals[i] = new int[duration[i].length];
                for(int j=0;j<pitch[i].length;j++){
                    notes[i][j]= pitch[i][j];
                    // A duration code d becomes resolution*beatsPerBar/2^(d-1) ticks, e.g. d=1
                    // gives 1920, d=3 gives 480 and d=4 gives 240.
                    intervals[i][j]=(int) ((1.0/(Math.pow(2, duration[i][j]-1)))*resolution*beatsPerBar);
                }
            }
            // The lyric array is stored by reference, so later changes to the caller's array show
            // up in this song.
            text=lyric;
            rating=0;
            // The cast truncates a fractional bpm, e.g. 99.7 becomes 99.
            tempo=(int)bpm;
        }
    }
    /**
     * Leaves the matrices null; SongStore fills them through the string setters after building a
     * Song this way.
     */
    public Song() {
        this.author="";
        this.rating=1.0;
        this.songId=-1;
        this.notes=null;
        this.intervals=null;
        this.text=null;
        this.difficulty=0;
    }

    /**
     * Requires s.notes and s.intervals to be non-null, because their lengths are read straight
     * away; those two matrices are deep-copied row by row.
     */
    public Song(Song s) {
        this.name=s.name;
        notes=new int[s.notes.length][];
        for(int i=0;i<s.notes.length;i++){
            notes[i] = new int[s.notes[i].length];
            for(int j=0;j<s.notes[i].length;j++){
                notes[i][j]= s.notes[i][j];
            }
        }
        this.intervals=new int[s.intervals.length][];
        for(int i=0;i<s.intervals.length;i++){
            intervals[i] = new int[s.intervals[i].length];
            for(int j=0;j<s.intervals[i].length;j++){
                intervals[i][j]= s.intervals[i][j];
            }
        }
        // Only the outer text reference is copied, so both songs share the same syllable arrays.
        this.text=s.text;
        this.author=s.author;
        // rating is reset to 0, and songId, score and position are not copied, so the copy keeps
        // their defaults of 0.
        this.rating=0;
        this.description=s.description;
        this.resolution=s.resolution;
        this.tempo=s.tempo;
        this.difficulty=s.difficulty;
        this.source=s.source;
        this.beatUnit=s.beatUnit;
        this.beatsPerBar=s.beatsPerBar;
    }
    /**
     * Parses the encodeIntMatrix format, where rows follow one another without commas, e.g.
     * "{{1,2}{3}}" gives [[1,2],[3]]; "{}" gives zero rows.
     */
    public static int[][] parseIntMatrix(String encoded){
        String aux = new String();
        int x=0, y=0;
        ArrayList<Integer> ip = new ArrayList<Integer>();
        ArrayList<ArrayList<Integer>> ib = new ArrayList<ArrayList<Integer>>();
        int ind=0;
        for(int i=0;i<encoded.length();i++){
            if(encoded.charAt(i)=='{'){
                ind++;
                // Depth 2 opens a row: x counts rows, and y is non-zero only after a previous row
                // has begun, so that row is pushed before a new list starts.
                if(ind==2){
                    x++;
                    if(y!=0){
                        ib.add(ip);
                        ip= new ArrayList<>();
                        y=0;
                    }
                    y++;
                }
            }else if(encoded.charAt(i)=='}'){
                ind--;
                // Closing the outer brace pushes the last row and ends the scan, so any characters
                // after it are ignored.
                if(ind==0){
                    ib.add(ip);
                    break;
                }
                // Each value is taken when a comma or a row's closing brace is reached; an empty
                // token such as one from "{}" as a row, or any stray character such as a space,
                // makes Integer.valueOf throw.
                ip.add(Integer.valueOf(aux));
                aux="";
            }else if(encoded.charAt(i)==','){
                y++;
                ip.add(Integer.valueOf(aux));
                aux="";
            }else{
                aux=aux.concat(String.valueOf(encoded.charAt(i)));
            }
        }
        int[][] a = new int[x][];
        for (int j=0; j<x;j++){
            a[j]= new int[ib.get(j).size()];
            for (int k=0; k<ib.get(j).size();k++){
                a[j][k]=ib.get(j).get(k);
            }
        }
        return a;
    }
    /**
     * Same scan as parseIntMatrix but keeps tokens as text, so a row written as "{}" yields one
     * empty string, and a syllable containing ',', '{' or '}' splits or shifts the rows.
     */
    public static String[][] parseStringMatrix(String encoded){
        String aux = new String();
        int x=0, y=0;
        ArrayList<String> ip = new ArrayList<String>();
        ArrayList<ArrayList<String>> ib = new ArrayList<ArrayList<String>>();
        int ind=0;
        for(int i=0;i<encoded.length();i++){
            if(encoded.charAt(i)=='{'){
                ind++;
                if(ind==2){
                    x++;
                    if(y!=0){
                        ib.add(ip);
                        ip= new ArrayList<>();
                        y=0;
                    }
                    y++;
                }
            }else if(encoded.charAt(i)=='}'){
                ind--;
                if(ind==0){
                    ib.add(ip);
                    break;
                }
                ip.add(aux);
                aux="";
            }else if(encoded.charAt(i)==','){
                y++;
                ip.add(aux);
                aux="";
            }else{
                aux=aux.concat(String.valueOf(encoded.charAt(i)));
            }
        }
        String[][] a = new String[x][];
        for (int j=0; j<x;j++){
            a[j]= new String[ib.get(j).size()];
            for (int k=0; k<ib.get(j).size();k++){
                a[j][k]=ib.get(j).get(k);
            }
        }
        return a;
    }
    /**
     * Writes rows back to back with no separator, e.g. [[1,2],[3]] becomes "{{1,2}{3}}", the exact
     * form that parseIntMatrix expects.
     */
    public static String encodeIntMatrix(int a[][]){
        String encoded = new String();
        encoded=encoded.concat("{");
        for (int j=0; j<a.length;j++){
            encoded=encoded.concat("{"); 
            for (int k=0; k<a[j].length;k++){
                if(k+1<a[j].length){
                    encoded=encoded.concat(String.valueOf(a[j][k])+",");
                }else{
                    encoded=encoded.concat(String.valueOf(a[j][k]));
                }
            }
            encoded=encoded.concat("}");
        }
        encoded=encoded.concat("}");
        return encoded;
    }
    /**
     * Null entries are written as the text "null", because both concatenation and String.valueOf
     * turn a null reference into that word.
     */
    public static String encodeStringMatrix(String a[][]){
        String encoded = "";
        encoded=encoded.concat("{");
        for (int j=0; j<a.length;j++){
            encoded=encoded.concat("{");
            for (int k=0; k<a[j].length;k++){
                if(k+1<a[j].length){
                    encoded=encoded.concat(a[j][k]+",");
                }else{
                    encoded=encoded.concat(String.valueOf(a[j][k]));
                }
            }
            encoded=encoded.concat("}");
        }
        encoded=encoded.concat("}");
        return encoded;
    }
    public void setNotes(String nota) {
        this.notes = parseIntMatrix(nota);
    }
    /**
     * The only setter that changes difficulty, which it derives from the new score through
     * updateDifficulty.
     */
    public void setScore(int s) {
        this.score=s;
        updateDifficulty(s);
    }
    public void setRating(double rating) {
        this.rating = rating;
    }
    public void setText(String text) {
        this.text = parseStringMatrix(text);
    }
    public String getAuthor() {
        return author;
    }
    public String getDescription() {
        return description;
    }
    public double getTempo() {
        return tempo;
    }
    public int getResolution() {
        return resolution;
    }
    public int getDifficulty() {
        return difficulty;
    }
    /**
     * Equality rests only on songId, so two songs built with the no-argument constructor, both
     * with id -1, compare as equal.
     */
    @Override
    public boolean equals(Object ob){
        if(ob==null)
            return false;
        if(!(ob instanceof Song))
            return false;
        if(((Song)ob).getSongId() == this.getSongId())
            return true;
        return false;
    }
    public String getResolutionHex() {
        return Integer.toHexString(resolution);
    }

    public int getSongId() {
        return songId;
    }
    public String getIntervalsString() {
        return encodeIntMatrix(intervals);
    }
    /**
     * Returns the internal row itself, not a copy, and throws if position is outside the matrix or
     * intervals is null.
     */
    public int[] getCurrentIntervals(){
            return this.intervals[position];
    }
    public String[] getCurrentText(){
            return this.text[position];
    }
    public int getPosition() {
        return position;
    }
    public String getName() {
        return name;
    }
    public String getNotesString() {
        return encodeIntMatrix(notes);
    }
    public int[] getCurrentNotes(){
            return this.notes[position];
    }
    public int getScore() {
        return score;
    }
    public double getRating() {
        return rating;
    }
    public String getTextString() {
        return encodeStringMatrix(text);
    }
    /**
     * Gives two hex digits for beats per bar followed by two for the base-2 exponent of the beat
     * unit, e.g. beatsPerBar 12 gives "0c".
     */
    public String getTimeSignatureCode() {
        String s1= Integer.toHexString(beatsPerBar);
        if(s1.length()==1)
            s1="0"+s1;
        // The cast truncates, so a beat unit that is not a power of two rounds down, e.g. 6 gives
        // log2 of about 2.58 and so 2.
        String s2= Integer.toHexString((int) ((Math.log10(beatUnit)/Math.log10(2))));
        if(s2.length()==1)
            s2="0"+s2;
        return s1+s2;
    }
    public void setAuthor(String author) {
        this.author = author;
    }
    /**
     * Maps a score to bands 0 to 5: below 30, 30 to 49, 50 to 59, 60 to 69, 70 to 89, and 90 or
     * more; e.g. 65 gives 3, and negative scores give 0.
     */
    public void updateDifficulty(int score) {
        if(score<30){
            difficulty=0;
        }else if(score<50){
            difficulty=1;
        }else if(score<60){
            difficulty=2;
        }else if(score<70){
            difficulty=3;
        }else if(score<90){
            difficulty=4;
        }else if(score>=90){
            difficulty=5;
        }
    }
    public void setSongId(int songId) {
        this.songId = songId;
    }
    public void setIntervals(String interval) {
        this.intervals = parseIntMatrix(interval);
    }
    public void setPosition(int position) {
        this.position = position;
    }
    public void setName(String name) {
        this.name = name;
    }
}
