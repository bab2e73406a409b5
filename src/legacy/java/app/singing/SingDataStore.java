/*
 * Stores a singer's progress in a local SQLite database: the best score and a timestamp per
 * exercise, a user type, the current practice vowel, and two counters copied to and from
 * LearnBasic. Each public data method first calls ensureOpen, which opens a writable database
 * through the helper built in the constructor. Both database and helper are static, so all
 * instances share one connection, and the helper from the most recently built instance is used
 * whenever the connection must be reopened. Vowels are stored in a Portuguese form and translated
 * for the device language when read.
 */
package app.singing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.allelia.learnsing.LearnBasic;
import com.allelia.learnsing.Selecao_exercicio;

import java.util.Locale;

public class SingDataStore {
	
	 /**
	  * Shared connection. It stays null until the first ensureOpen call, and is reopened there if
	  * it has been closed.
	  */
	 private static SQLiteDatabase database;
     private static DatabaseHelper helper;
     /**
      * Full-table cursor over tbl_pontuacao, shared by getPointsForExercise and
      * getTimeForExercise. It is queried only while null and then reused, so it shows the rows
      * that existed when it was queried.
      */
     public static Cursor scoreCursor; 
	 
	/**
	 * Only builds the helper; no database is opened here. Version 3 makes an existing file at a
	 * lower version go through onUpgrade.
	 */
	public SingDataStore(Context context){
		helper = new DatabaseHelper(context, 
				                    "SingDatabase.db", 
				                    null, 
				                    3);
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table tbl_usuario (_id integer primary key autoincrement, tipo text not null, nivel integer not null); ");
			db.execSQL("create table tbl_pontuacao (_id integer primary key autoincrement, _idexercicio integer, pontos integer not null, time integer); ");
			db.execSQL("create table tbl_variaveis (_id integer primary key autoincrement, vogal text not null); ");
			db.execSQL("create table tbl_vale (_id integer primary key autoincrement, item text not null); ");
			db.execSQL("create table tbl_variavel (_id integer primary key autoincrement, bpm integer, tom integer); ");

			// Seeds the vowel table so a fresh install already has a current vowel, the first one
			// in the cycle used by saveVowel.
			ContentValues vogalInicial = new ContentValues();
			vogalInicial.put("vogal", "i");
			db.insert("tbl_variaveis", "nullColHack", vogalInicial);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {

			// Every upgrade creates tbl_variavel if it is absent. An upgrade from below version 3
			// also adds the time column, so a 2 to 3 upgrade gets both changes.
			if(newVersion > oldVersion) {
				db.execSQL("create table IF NOT EXISTS tbl_variavel (_id integer primary key autoincrement, bpm integer, tom integer); ");
			}

			if(newVersion >= 3){
				if(oldVersion < 3){
					db.execSQL("alter table tbl_pontuacao ADD time integer;");
				}
			}
		}
	}
	   
	
	/**
	 * Scans every row for the exercise and keeps the largest pontos, returning -1 when no row
	 * exists. Example: rows 40 and 75 give 75. Because score_max starts at 0, rows holding only
	 * negative scores give 0. saveScore uses the -1 result to decide whether to insert.
	 */
	public int getMaxScore(int id){
		
		int score_max = 0;
	
		String[] colunas = new String[]{"pontos"};
		
		ensureOpen();
		Cursor cursor = database.query("tbl_pontuacao", colunas, "_idexercicio = " + id, null, null, null, null);
		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			for(int i = 0; i < cursor.getCount(); i++){
				int score = cursor.getInt(0);
				if(score > score_max)
					score_max = score;
				cursor.moveToNext();
			}
			
			cursor.close();
			return score_max;
		}
		
		cursor.close();
		return -1;
	}

	/**
	 * Returns pontos from the first row in the shared cursor whose exercise id matches; it is not
	 * the maximum. Returns -1 when nothing matches. Calling moveToFirst on each call makes the
	 * result independent of where an earlier scan left the cursor.
	 */
	public int getPointsForExercise(int idExercise){
		
		int fixedPoints;
		
		ensureOpen();
		if(scoreCursor == null){
			String[] colunas = new String[]{"_idexercicio", "pontos", "time"};
			scoreCursor = database.query("tbl_pontuacao", colunas, null, null, null, null, null);
		}
		
		if (scoreCursor.getCount() > 0){
			scoreCursor.moveToFirst();
			for(int i = 0; i < scoreCursor.getCount(); i++){
				int id = scoreCursor.getInt(0);
				if(id == idExercise){
					fixedPoints = scoreCursor.getInt(1);
					return fixedPoints;
				}
				else
					scoreCursor.moveToNext();
			}
		}
		
		return -1;
		
	}
	
	/**
	 * Same scan as getPointsForExercise over the same shared cursor, but it reads column 2 (time)
	 * as a long. Returns -1 when nothing matches.
	 */
	public long getTimeForExercise(int idExercise){
		
		long time;
		
		ensureOpen();
		if(scoreCursor == null){
			String[] colunas = new String[]{"_idexercicio", "pontos", "time"};
			scoreCursor = database.query("tbl_pontuacao", colunas, null, null, null, null, null);
		}
		
		if (scoreCursor.getCount() > 0){
			scoreCursor.moveToFirst();
			for(int i = 0; i < scoreCursor.getCount(); i++){
				int id = scoreCursor.getInt(0);
				if(id == idExercise){
					time = scoreCursor.getLong(2);
					return time;
				}
				else
					scoreCursor.moveToNext();
			}
		}
		
		return -1;
		
	}
	
	
	/**
	 * Reads tipo from the first row only. Returns null when no user has been inserted.
	 */
	public String getUserType(){
		
		String type = null;
		Cursor cursor;
		String[] colunas = new String[]{"tipo"};

		ensureOpen();
		cursor = database.query("tbl_usuario", colunas, null, null, null, null, null);
		if (cursor.getCount() > 0){
			cursor.moveToFirst();
			type = cursor.getString(0);
		}
		cursor.close();
			
		return type;
	}
	
	/**
	 * Turns a raw score into a 0 to 5 rating: below 25 gives 0, 25 to 49 gives 1, 50 to 59 gives
	 * 2, 60 to 69 gives 3, 70 to 89 gives 4, and 90 or more gives 5. Example: 65 gives 3.
	 */
	public int getRatingForScore(int score){
		
		if(score < 25)
			return 0;
		if(score < 50)
			return 1;
		if(score < 60)
			return 2;
		if(score < 70)
			return 3;
		if(score < 90)
			return 4;
		if(score >= 90)
			return 5;
		
		return 0;
	}
	
	/**
	 * Adds up ratings, not raw scores, for rows whose exercise id appears in
	 * Selecao_exercicio.exerciseIds; other rows are ignored. Example: rows (3, 64) and (99, 95)
	 * with only 3 listed give 3. An id listed twice still counts once, because add is only a flag.
	 * An empty table gives 0.
	 */
	public int getTotalPoints(){

		int points = 0, id;
		
		int[] selecao_exercicios = Selecao_exercicio.exerciseIds;

		String[] colunas = new String[]{"_idexercicio", "pontos"};
		
		ensureOpen();	 
		Cursor cursor = database.query("tbl_pontuacao", colunas, null, null, null, null, null);

		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			
			for(int i = 0; i < cursor.getCount(); i++){
				id = cursor.getInt(0);
				int score = cursor.getInt(1);
				
				Boolean add = false;
				for(int j=0; j< selecao_exercicios.length; j++) {

					if(selecao_exercicios[j] == id)
						add = true;
				}
				if(add)
					points = points + getRatingForScore(score);
				cursor.moveToNext();
			}

			cursor.close();
			return points;

		}
		
		cursor.close();
		return 0;
		
	}
	
	/**
	 * Reverses saveVariables: bpm goes into exerciseCountC and tom into exerciseCountA. Both
	 * fields keep their values when the table is empty.
	 */
	public void loadVariables(){
		 
		ensureOpen();
		String[] colunas = new String[]{"bpm", "tom"};
		Cursor cursor = database.query("tbl_variavel", colunas, null, null, null, null, null);
		
		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			LearnBasic.exerciseCountC = cursor.getInt(0);
			LearnBasic.exerciseCountA = cursor.getInt(1);
		}
		cursor.close();
	}
	
	/**
	 * Reads the stored vowel, or "i" if no row exists, and translates it for the device language.
	 * Russian, French/Italian and other non-Portuguese languages each have their own mapping.
	 * Example in English: stored "a" becomes "Oh", and stored "i" becomes "Ah". saveVowel accepts
	 * these translated forms back.
	 */
	public String getVowelSound(){
				
		String vogal = "i";

		ensureOpen();
		
		String[] vogal_vetor = new String[] {"vogal"};
		Cursor cursor = database.query("tbl_variaveis", vogal_vetor, null, null, null, null, null);
		
		if (cursor != null && cursor.moveToFirst()){
		    vogal_vetor[0] = cursor.getString(0);
		    vogal = vogal_vetor[0];
		}
		else
			vogal = "i";
		if (cursor != null)
			cursor.close();

		if(Locale.getDefault().getLanguage().equals("ru")) {
			if (vogal.equalsIgnoreCase("i"))
				vogal = "A";
			else if (vogal.equalsIgnoreCase("ê"))
				vogal = "E";
			else if (vogal.equalsIgnoreCase("é"))
				vogal = "Ë";
			else if (vogal.equalsIgnoreCase("a"))
				vogal = "O";
			else if (vogal.equalsIgnoreCase("ó"))
				vogal = "Y";
			else if (vogal.equalsIgnoreCase("ô"))
				vogal = "O";
			else if (vogal.equalsIgnoreCase("u"))
				vogal = "Y";
		}
		else if(Locale.getDefault().getLanguage().equals("fr") || Locale.getDefault().getLanguage().equals("it")){
			if (vogal.equalsIgnoreCase("i"))
				vogal = "A";
			else if (vogal.equalsIgnoreCase("ê"))
				vogal = "E";
			else if (vogal.equalsIgnoreCase("é"))
				vogal = "I";
			else if (vogal.equalsIgnoreCase("a"))
				vogal = "O";
			else if (vogal.equalsIgnoreCase("ó"))
				vogal = "U";
			else if (vogal.equalsIgnoreCase("ô"))
				vogal = "Hum";
			else if (vogal.equalsIgnoreCase("u"))
				vogal = "A";

		}
		//em português a vogal é retornada como está gravada
		else if(!Locale.getDefault().getLanguage().equals("pt")){
			if(!vogal.equalsIgnoreCase("i")) {
				if(vogal.equalsIgnoreCase("ê"))
					vogal = "Eh";
				else if(vogal.equalsIgnoreCase("é"))
					vogal = "Ee";
				else if(vogal.equalsIgnoreCase("a"))
					vogal = "Oh";
				else if(vogal.equalsIgnoreCase("ó"))
					vogal = "Oo";
				else if(vogal.equalsIgnoreCase("ô"))
					vogal = "Hum";
				else if(vogal.equalsIgnoreCase("u"))
					vogal = "Ah";
			}
			else
				vogal = "Ah";

		}
		
		return vogal;
	}
	
	/**
	 * If the new score is below the stored best, only the existing row's time is refreshed.
	 * Otherwise, including a tie or no prior row (getMaxScore gives -1), the exercise's rows are
	 * deleted and one new row is inserted. Example: best 80 and new 70 refreshes time only; new 85
	 * replaces the row.
	 */
	public void saveScore(int id, int score_max){
		
		ContentValues valores;
		String _idselect = "_idexercicio=" + id;
		
		ensureOpen();
		
		if(score_max < getMaxScore(id)){
			valores = new ContentValues();
			valores.put("time", System.currentTimeMillis());
			database.update("tbl_pontuacao", valores, _idselect, null);
		}
		else{
			database.delete("tbl_pontuacao", _idselect, null);
			valores = new ContentValues();
			valores.put("_idexercicio", id);
			valores.put("pontos", score_max);
			valores.put("time", System.currentTimeMillis());
			database.insert("tbl_pontuacao", "nullColHack", valores);
		}
	}
	
	/**
	 * Every user starts at nivel 0. Returns the new row id from insert, or -1 if the insert fails,
	 * not a count of affected rows.
	 */
	public long insertUser(String tipo){
		long linhas_afetadas;
		ContentValues valores;

		ensureOpen();
		valores = new ContentValues();
		valores.put("tipo", tipo);
		valores.put("nivel", 0);
		
		linhas_afetadas = database.insert("tbl_usuario", "nullColHack", valores);
	
		return linhas_afetadas;
	}
	
	
	
	public boolean isOpen(){
		if(database == null)
			return false;
		return database.isOpen();
	}
	
	/**
	 * helper is assigned only in the constructor, so an instance must have been built before any
	 * data method runs.
	 */
	public void ensureOpen(){
		if(database == null || !database.isOpen())
			database = helper.getWritableDatabase();
	}
	
	/**
	 * Advances to the next vowel in the cycle i, ê, é, a, ó, ô, u, i and stores it. The input may
	 * be a stored vowel or any translated form from getVowelSound. Later chains override earlier
	 * ones. Example: "Oh" sets nova_vogal to "ó", and because it matches no single letter,
	 * vogal_traduzida and vogal_valor both become "ó".
	 */
	public void saveVowel(String vogal) {

		String nova_vogal = new String();
		ensureOpen();

		// Deleting first keeps a single row, so the first-row read in getVowelSound always sees
		// the newest vowel.
		database.delete("tbl_variaveis", null, null);
		String vogal_valor;
		String vogal_traduzida = "u";
		// Descoberta da vogal seguinte
		if(vogal.contentEquals("i")){
			nova_vogal = "ê";
		}
		else if(vogal.contentEquals("ê")){
			nova_vogal = "é";
		}
		else if(vogal.contentEquals("é")){
			nova_vogal = "a";
		}
		else if(vogal.contentEquals("a")){
			nova_vogal = "ó";	
		}
		else if(vogal.contentEquals("ó")){
			nova_vogal = "ô";
		}
		else if(vogal.contentEquals("ô")){
			nova_vogal = "u";
		}
		else if(vogal.contentEquals("u")){
			nova_vogal = "i";
		}

		if(vogal.contentEquals("Ah")){
			nova_vogal = "ê";
		}
		else if(vogal.contentEquals("Eh")){
			nova_vogal = "é";

		}
		else if(vogal.contentEquals("Ee")){
			nova_vogal = "a";

		}
		else if(vogal.contentEquals("Oh")){
			nova_vogal = "ó";

		}
		else if(vogal.contentEquals("Oo")){
			nova_vogal = "ô";

		}
		else if(vogal.contentEquals("Hum")){
			nova_vogal = "u";

		}

		// Handles the single-letter forms from the French/Italian mapping. "Hum" keeps the default
		// "u", and every other input takes nova_vogal.
		if(vogal.contentEquals("A")){
			vogal_traduzida = "ê";
		}
		else if(vogal.contentEquals("E")){
			vogal_traduzida = "é";
		}
		else if(vogal.contentEquals("I")){
			vogal_traduzida = "a";
		}
		else if(vogal.contentEquals("O")){
			vogal_traduzida = "ó";
		}
		else if(vogal.contentEquals("U")){
			vogal_traduzida = "ô";
		}
		else if(!vogal.equalsIgnoreCase("Hum")){
			vogal_traduzida = nova_vogal;
		}

		// Handles the Russian forms, which take priority over vogal_traduzida. An input that no
		// branch matches leaves an empty string here.
		if(vogal.contentEquals("A"))
			vogal_valor = "ê";
		else if(vogal.contentEquals("E"))
			vogal_valor = "é";
		else if(vogal.contentEquals("Ë"))
			vogal_valor = "a";
		else if(vogal.contentEquals("O"))
			vogal_valor = "ó";
		else if(vogal.contentEquals("Y"))
			vogal_valor = "i";
		else{
			vogal_valor = vogal_traduzida;
		}

		// Empty input resets to "ê" whatever the earlier chains produced.
		if(vogal.isEmpty()){
			vogal_valor = "ê";
		}

		ContentValues valores = new ContentValues();

		valores.put("vogal", vogal_valor);
		database.insert("tbl_variaveis","nullColHack", valores);
		
	}
	
	/**
	 * Replaces the single tbl_variavel row with the current counters, exerciseCountC in bpm and
	 * exerciseCountA in tom.
	 */
	public void saveVariables(){
		
		int x, y;
		
		ensureOpen();
		database.delete("tbl_variavel", null, null);
		

		ContentValues valores = new ContentValues();
		x = LearnBasic.exerciseCountC;
		y = LearnBasic.exerciseCountA;
		valores.put("bpm", x);
		valores.put("tom", y);
		
		database.insert("tbl_variavel", "nullColHack", valores);
		
	}
	
	/**
	 * Updates tipo on every row. Returns false when the table is empty, so insertUser must have
	 * run once.
	 */
	public boolean updateUserType(String tipo){
		
		int linhas_afetadas;
		
		ContentValues valores = new ContentValues();
		ensureOpen();
		
		valores.put("tipo", tipo);
		
		linhas_afetadas = database.update("tbl_usuario", valores, null, null);		
		return linhas_afetadas > 0;
	}
}
