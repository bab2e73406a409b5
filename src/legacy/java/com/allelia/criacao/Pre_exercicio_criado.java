/*
 * Shows a user-created song before practice. It loads the song by id from SongStore, displays its
 * name and difficulty stars, and lets the user change the transposition and speed counters held as
 * LearnBasic statics, a local metronome multiplier and two checkbox flags. Holding a plus or minus
 * button runs one background loop that steps a counter every 200 ms until release, posting label
 * updates to the UI thread. The follow button first obtains audio recording permission, then
 * transposes the notes, hands them over through static fields of Pre_exercicio and Exercicio, and
 * starts Exercicio. onResume reattaches the shared banner and reopens the database that onPause
 * closes.
 */
package com.allelia.criacao;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allelia.learnsing.Exercicio;
import com.allelia.learnsing.LearnBasic;
import com.allelia.learnsing.Pre_exercicio;
import com.allelia.learnsing.R;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import androidx.core.app.ActivityCompat;

public class Pre_exercicio_criado extends Activity implements View.OnTouchListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener{
	
	private TextView semitons_text, velocidade_text, bpm,title;
	private ImageView star;
	private CheckBox check_box_metronomo, check_box_headphone;
	private Button mais_metronomo,menos_metronomo;
	private Button more_semitone;
	private Button less_semitone;
	private Button more_velocity;
	private Button less_velocity;
	private Button song_edit;
	/**
	 * Stays 0 when the launching intent carries no extras.
	 */
	private int id_song;
	private SongStore db;
	private Song exercicio;
	private String metronomo;
	/**
	 * Passed to requestPermissions with request code 200, which onRequestPermissionsResult
	 * matches.
	 */
	private String[] permissions = new String[] {Manifest.permission.RECORD_AUDIO};
	/**
	 * Metronome multiplier applied to the displayed BPM. Starting from 1, onClick only doubles or
	 * halves it, so its only reachable values are 0.25, 0.5, 1, 2 and 4.
	 */
	private double bpm_relacao=1;
		
	private void inicializarElementos(){
		// Window flags and requestWindowFeature are set before setContentView, because Android
		// rejects feature requests once content has been added.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pre_exercicio_criado);
		song_edit=(Button)findViewById(R.id.song_edicao);
		title=(TextView)findViewById(R.id.titulo);
		star=(ImageView)findViewById(R.id.star);
		semitons_text = (TextView) findViewById(R.id.mudanca_semitons);
		semitons_text.setText(String.valueOf(LearnBasic.exerciseCountA));
		velocidade_text = (TextView) findViewById(R.id.mudanca_velocidade);
		// The speed counter is shown offset by 120, so a count of 0 displays 120 and a count of
		// -50 displays 70.
		velocidade_text.setText(String.valueOf(LearnBasic.exerciseCountC+120));
		more_semitone = (Button) findViewById(R.id.mais_semitons);
		less_semitone = (Button) findViewById(R.id.menos_semitons);
		more_velocity = (Button) findViewById(R.id.mais_velocidade);
		less_velocity = (Button) findViewById(R.id.menos_velocidade);
		more_semitone.setOnTouchListener(this);
		less_semitone.setOnTouchListener(this);
		more_velocity.setOnTouchListener(this);
		less_velocity.setOnTouchListener(this);
		bpm=(TextView)findViewById(R.id.songMetronomoBPM);
		mais_metronomo=(Button)findViewById(R.id.mais_metronomo);
		mais_metronomo.setOnClickListener(this);
		menos_metronomo=(Button)findViewById(R.id.menos_metronomo);
		menos_metronomo.setOnClickListener(this);
		check_box_headphone = (CheckBox) findViewById(R.id.check_box_head_phone);
		check_box_headphone.setChecked(LearnBasic.isPaused);
		check_box_headphone.setOnCheckedChangeListener(this);
		check_box_metronomo=(CheckBox)findViewById(R.id.check_box_metronomo);
		check_box_metronomo.setChecked(LearnBasic.isStarted);
		check_box_metronomo.setOnCheckedChangeListener(this);
		
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			id_song = extra.getInt("id_song");
		}
		
		if(db==null)
			db = new SongStore(this);
		db.openDatabase();
		
		exercicio=db.findById(id_song);
		
		// Difficulty 0 to 5 selects the matching star drawable; any other value leaves the
		// layout's own image in place.
		switch (exercicio.getDifficulty()) {
		case 0:
			star.setImageResource(R.drawable.star0);break;
		case 1:
			star.setImageResource(R.drawable.star1);break;
		case 2:
			star.setImageResource(R.drawable.star2);break;
		case 3:
			star.setImageResource(R.drawable.star3);break;
		case 4:
			star.setImageResource(R.drawable.star4);break;
		case 5:
			star.setImageResource(R.drawable.star5);break;
		}
		title.setText(exercicio.getName());
	}
	
	 /**
	  * Converts the screen width from pixels to density-independent units for the adaptive banner,
	  * e.g. 1080 px at density 3.0 gives a width of 360.
	  */
	 private AdSize adSize() {
	        // Determine the screen width (less decorations) to use for the ad width.
	        Display display = getWindowManager().getDefaultDisplay();
	        DisplayMetrics outMetrics = new DisplayMetrics();
	        display.getMetrics(outMetrics);

	        float widthPixels = outMetrics.widthPixels;
	        float density = outMetrics.density;

	        int adWidth = (int) (widthPixels / density);

	        // Get the banner size for the given screen width.
	        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	    } 

	/**
	 * Reuses the shared banner when its width matches the current screen; otherwise it swaps in
	 * the alternate banner and pauses the one swapped out.
	 */
	private void inicializarElementosOnResume(){
		if (LearnBasic.bannerAdView != null) {
			if(LearnBasic.bannerAdView.getAdSize()!=null){
		        // This is the current width of the AdView.
		        if (LearnBasic.bannerAdView.getAdSize().getWidth() == adSize().getWidth()) {
		            // The current AdSize is valid to use. You can leave the ad untouched and allow the AdView
		            // to reload it.
		        	LearnBasic.bannerAdView.resume();
		        } else {
		            // The size has changed: swap the banners, resume the new one and pause the other one
		               AdView tempAdView=LearnBasic.bannerAdView;
		               LearnBasic.bannerAdView=LearnBasic.bannerAdViewAlt;
		               LearnBasic.bannerAdViewAlt=tempAdView;
		               LearnBasic.bannerAdView.resume();
		               LearnBasic.bannerAdViewAlt.pause();
		        }

				// Inserts the banner at index 0, the top of the layout, only when no view with the
				// adView id is already present.
				if (findViewById(R.id.ll_principal).findViewById(R.id.adView) == null) {
					LinearLayout ll = (LinearLayout) findViewById(R.id.ll_principal);
					ll.addView(LearnBasic.bannerAdView, 0);
				}
			}
		}
		LearnBasic.isEnabled=true;
		if(db==null)
			db = new SongStore(this);
		db.openDatabase();
		
		// onPause sets db to null, so the store is recreated and the song reloaded on every
		// resume.
		exercicio=db.findById(id_song);
		
		switch (exercicio.getDifficulty()) {
		case 0:
			star.setImageResource(R.drawable.star0);break;
		case 1:
			star.setImageResource(R.drawable.star1);break;
		case 2:
			star.setImageResource(R.drawable.star2);break;
		case 3:
			star.setImageResource(R.drawable.star3);break;
		case 4:
			star.setImageResource(R.drawable.star4);break;
		case 5:
			star.setImageResource(R.drawable.star5);break;
		}
		// The BPM label is reset to the base speed only when no multiplier is active; otherwise it
		// keeps the multiplied value already written by onClick or the repeat loop.
		if(bpm_relacao==1)
			bpm.setText(String.valueOf(LearnBasic.exerciseCountC+120));
	}
	
	/**
	 * Volatile because onTouch writes it on the UI thread while the repeat loop reads it on a
	 * worker thread.
	 */
	private volatile boolean pressing = false;
	/**
	 * Number of repeat loops still running; onTouch starts a new loop only when this is 0.
	 */
	private volatile int actualThreads=0;

	private void repetir(final View v) {
		// Counted here, on the main thread, so onTouch sees it before the thread runs: it starts a
		// new loop only while this count is 0, so one press drives one thread.
		Pre_exercicio_criado.this.actualThreads++;

		new Thread(new Runnable() {// inicia o contador para atualizar
					// automaticamente

					@Override
					public void run() {
						// Each pass applies one step and then sleeps, so the first step is
						// immediate and holding for one second gives about five steps.
						while (pressing) {
							switch (v.getId()) {
							case (R.id.mais_semitons):
								// Transposition is kept within -24 to +24 semitones.
								if (LearnBasic.exerciseCountA < 24) {
									LearnBasic.exerciseCountA++;
									semitons_text.post(new Runnable() {

										@Override
										public void run() {
											semitons_text
													.setText(String.valueOf(LearnBasic.exerciseCountA));

										}
									});
								}
								break;
							case (R.id.menos_semitons):
								if (LearnBasic.exerciseCountA > -24) {
									LearnBasic.exerciseCountA--;
									semitons_text.post(new Runnable() {

										@Override
										public void run() {
											semitons_text
													.setText(String.valueOf(LearnBasic.exerciseCountA));

										}
									});
								}
								break;
							case (R.id.mais_velocidade):
								// The speed counter is kept within -50 to 310, which displays as
								// 70 to 430.
								if (LearnBasic.exerciseCountC < 310) {
									LearnBasic.exerciseCountC++;
									velocidade_text.post(new Runnable() {

										@Override
										public void run() {
											velocidade_text
													.setText(String.valueOf(LearnBasic.exerciseCountC + 120));
											// BPM is the displayed speed times the multiplier,
											// truncated; e.g. count 10 with multiplier 0.5 gives
											// (130 * 0.5) = 65.
											bpm.setText(String.valueOf((int)((LearnBasic.exerciseCountC + 120)*bpm_relacao)));
										}
									});
								}
								break;
							case (R.id.menos_velocidade):
								if (LearnBasic.exerciseCountC > -50) {
									LearnBasic.exerciseCountC--;
									velocidade_text.post(new Runnable() {

										@Override
										public void run() {
											velocidade_text
													.setText(String.valueOf(LearnBasic.exerciseCountC + 120));
											bpm.setText(String.valueOf((int)((LearnBasic.exerciseCountC + 120)*bpm_relacao)));
										}
									});
								}
								break;

							}
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
							}
						}
						// Lets the next ACTION_DOWN start a new loop once this one has ended.
						Pre_exercicio_criado.this.actualThreads--;

					}
				}).start();

	}
	/**
	 * Records the applied shift in exerciseCountB, then adds exerciseCountA to every non-negative
	 * note in place. Negative entries are left unchanged, and with a shift of 0 the notes are not
	 * touched.
	 */
	private void transposicao() {
		LearnBasic.exerciseCountB = LearnBasic.exerciseCountA;
		if (LearnBasic.exerciseCountA != 0) {
			for (int i = 0; i < exercicio.notes.length; i++)
				for (int j = 0; j < exercicio.notes[i].length; j++) {
					int nota = exercicio.notes[i][j];
					if (nota >= 0) {
						exercicio.notes[i][j] = exercicio.notes[i][j]
								+ LearnBasic.exerciseCountA;

					}
				}
		}
	}
	
	@Override
	public void onClick(View v) {	
		// Doubling stops once the multiplier reaches 4, and halving stops at 0.25, which keeps it
		// within the five values used by the metronome table.
		if(v==mais_metronomo){
			if(bpm_relacao<4){
				final double bpm_relacao_temp=bpm_relacao*2;
				this.bpm_relacao=bpm_relacao_temp;
				bpm.setText(String.valueOf((int) ((LearnBasic.exerciseCountC + 120) * bpm_relacao_temp)));
			}
		}else
		if(v==menos_metronomo){
			if(bpm_relacao>0.25){
				final double bpm_relacao_temp=bpm_relacao/2;
				this.bpm_relacao=bpm_relacao_temp;
				bpm.setText(String.valueOf((int) ((LearnBasic.exerciseCountC + 120) * bpm_relacao_temp)));
			}	
		}
		// Runs after the multiplier checks; the multiplier buttons match neither case and fall
		// through.
		switch(v.getId()){
		case(R.id.song_edicao):
			// Opens the editor for this song and finishes this screen.
			final Intent intent=new Intent(this,Crie.class);
			intent.putExtra("id_exercicio", exercicio.getSongId());
			startActivity(intent);	
			finish();
			break;
		case(R.id.botao_seguir):
			// From Android 6 on, the permission is checked at runtime. Without it the method
			// returns after requesting it, so the user must tap again once permission is granted.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				if(LearnBasic.audioPermissionGranted==false){
					// Both branches make the same request.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.RECORD_AUDIO)) {
						ActivityCompat.requestPermissions(this, permissions, 200);
					} else {
						ActivityCompat.requestPermissions(this, permissions, 200);
					}
					return;
				}
			}
			
			LearnBasic.cachedText="Padrao";
			transposicao();
			// Multipliers 0.25, 0.5, 1, 2 and 4 give 1, 2, 4, 8 and 16 here, and each maps to a
			// fixed metronome code sent as an extra.
			int metro = (int) (bpm_relacao * 4);
			if(metro!=0){
				switch(metro){
				case 1:metronomo="780";break;
				case 2:metronomo="3c0";break;
				case 4:metronomo="1e0";break;
				case 8:metronomo="f0";break;
				case 16:metronomo="78";break;
				}
			}
			
			// These statics must be filled before startActivity, because Exercicio is given the
			// notes and text only through them.
			Pre_exercicio.notes=exercicio.notes;
			Pre_exercicio.intervals=exercicio.intervals;
			Pre_exercicio.idExercicio=exercicio.getSongId();
			Exercicio.exerciseText=exercicio.text;
			final Intent in=new Intent(this,Exercicio.class);
			in.putExtra("variacao_tom_repeticao", 0);
			in.putExtra("n_repeticao", 0);
			in.putExtra("id_exercicio", exercicio.getSongId());
			in.putExtra("tam_vetor_nota", 1);
			in.putExtra("criacao", true);
			// Sends the base speed as a double, without the metronome multiplier.
			in.putExtra("BPM", LearnBasic.exerciseCountC+120.0);
			in.putExtra("metronomo", metronomo);
			startActivity(in);
		
			break;
		}
		
	}
	
	   @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
		    inicializarElementos();
	    }
	   
	
	@Override
	protected void onPause() {
		super.onPause();
		// Persists shared state each time the screen loses focus.
		if (LearnBasic.starDatabase != null)
			LearnBasic.starDatabase.saveVariables();
		if (LearnBasic.bannerAdView != null) {

			LearnBasic.bannerAdView.pause();
			// The shared banner is detached here because an Android view can have only one parent,
			// and the next screen's onResume adds it to its own layout.
			if (findViewById(R.id.ll_principal).findViewById(R.id.adView) != null) {
				LinearLayout ll = (LinearLayout) findViewById(R.id.ll_principal);
				ll.removeView(LearnBasic.bannerAdView);
			}
		}
		// Closed and nulled so that inicializarElementosOnResume creates and opens a new store.
		if (db != null) {
			db.close();
			db = null;
		}

		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case 200: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Once granted, this flag lets the next tap on the follow button skip the
				// permission request.
				LearnBasic.audioPermissionGranted=true;
			} else {
				// On denial the user gets an explanation with a no-op OK button, and the exercise
				// is not started.
				showMessage(
						getResources().getString(R.string.Sem_audio),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
			}
			return;
		}
		}
	}
	/**
	 * Shows a one-button dialog with the given message and click handler.
	 */
	private void showMessage(String message,DialogInterface.OnClickListener click) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton("OK", click)
				.create().show();
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		inicializarElementosOnResume();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Ignores a new press while a loop is still running or a press is already active, so
			// overlapping touches cannot start a second stepping thread.
			if (actualThreads == 0 && pressing == false) {
				pressing = true;
				repetir(v);
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			pressing = false;
		}
		// Returns false so the button still gets its normal touch handling.
		return false;
	}

	/**
	 * Writes each checkbox state back into the shared LearnBasic flags that inicializarElementos
	 * reads when it restores the boxes.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == check_box_metronomo) {
			LearnBasic.isStarted = check_box_metronomo.isChecked();
		} else if (buttonView == check_box_headphone) {
			LearnBasic.isPaused = check_box_headphone.isChecked();
		}
	}
}
