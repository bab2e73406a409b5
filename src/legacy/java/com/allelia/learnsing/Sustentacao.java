/*
 * Runs a timed sustain exercise. The start button launches a CountdownThread on the two timer
 * views and plays one asset clip; when that clip ends, a second clip loops until the same button
 * is pressed again. Stopping releases the player and saves the thread's counted seconds as the
 * score through LearnBasic.starDatabase, then refreshes the best-score label and the attempt
 * counter. rodando decides which branch a click takes.
 */
package com.allelia.learnsing;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.singing.SingDataStore;

import java.io.IOException;

public class Sustentacao extends Activity implements View.OnClickListener, MediaPlayer.OnCompletionListener, CompoundButton.OnCheckedChangeListener {
	private					Button 				btnStart;
	private					CheckBox			checkBoxMute;
	private					TextView 			maxPont;
	private					MediaPlayer 		mp;
	private 				CountdownThread 	countingThread;
	private 				Boolean 			rodando 			= false;
	private					int 				resultado			= 0;
	private					int 				quantidadeTentativas= 0;

	/**
	 * Window flags and requestWindowFeature come before setContentView, because Android requires
	 * window features to be requested before content is set. A negative stored maximum is shown as
	 * 0s.
	 */
	private void loadFields(){
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
		);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sustentacao);
		btnStart     	= (Button)findViewById(R.id.botao_comecar);
		btnStart.setOnClickListener(this);
		maxPont 		= (TextView)findViewById(R.id.maxPontuation);
		TextView count 	= (TextView)findViewById(R.id.tempoText);
		checkBoxMute	= (CheckBox)findViewById(R.id.check_box_mute);
		checkBoxMute			.setChecked(false);
		checkBoxMute			.setOnCheckedChangeListener(this);
		int max = LearnBasic.starDatabase.getMaxScore	(R.id.sustentacao);
		if(max < 0)	maxPont.setText(getString(R.string.maximo) + "0s");
		else 		maxPont.setText(getString(R.string.maximo) + String.valueOf(max)+"s" );
	}

	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
		// With no live player the choice stays only in the checkbox, which onClick and
		// onCompletion read when they build the next player.
		if(mp != null){
			if(arg1)
				mp.setVolume(0,0);
			else
				mp.setVolume(1,1);
		}
	}

	@Override
	public void onClick(View arg0) {
		arg0.getId();
		if(!rodando){
			rodando = true;
			btnStart.setText(getString(R.string.parar));
			// A new thread is built for every attempt, because a Thread can be started only once.
			countingThread = new CountdownThread((TextView)findViewById(R.id.tempoText), (TextView)findViewById(R.id.Ss));
			countingThread.startCounting();
			try 
			{
				mp = new MediaPlayer();
				mp.setOnCompletionListener(this);
				AssetFileDescriptor afd = this.getAssets().openFd("5S.mp3");
				mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
				mp.prepare();
				if(checkBoxMute.isChecked()) mp.setVolume(0,0);
				else 						 mp.setVolume(1,1);
				mp.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			rodando = false;
			if(mp!=null){
				mp.release();
				mp = null;
			}
			// countedSeconds only grows from the seventh tick on, after the display has counted
			// down, so stopping during the countdown saves 0.
			resultado 	= countingThread.getCountedSeconds();
			btnStart.setText(getString(R.string.comecar));
			countingThread.stopCounting();
			LearnBasic.starDatabase.saveScore	(R.id.sustentacao, resultado);
			int max = LearnBasic.starDatabase.getMaxScore	(R.id.sustentacao);
			if(max < 0)	maxPont.setText(getString(R.string.maximo) + "0s");
			else 		maxPont.setText(getString(R.string.maximo) + String.valueOf(max)+"s" );
			quantidadeTentativas++;
			((TextView)findViewById(R.id.vezes_numero)).setText(Integer.toString(quantidadeTentativas));
		}
	}

	@Override
	public void onCompletion(MediaPlayer arg0) {
		try
		{
			// Replaces the finished first clip with a looping second clip; the new player gets no
			// completion listener, so this runs once per attempt.
			mp.release();
			mp = new MediaPlayer();
			AssetFileDescriptor afd = this.getAssets().openFd("Sss.ogg");
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			mp.prepare();
			if(checkBoxMute.isChecked()) mp.setVolume(0,0);
			else 						 mp.setVolume(1,1);
			mp.start();
			mp.setLooping(true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The store is shared through a static field and is opened before loadFields, which
		// queries the best score.
		if (LearnBasic.starDatabase == null)
			LearnBasic.starDatabase = new SingDataStore(this);
		LearnBasic.starDatabase.ensureOpen();
		loadFields();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// An attempt still counting when the screen goes is ended with it.
		if(countingThread != null) countingThread.stopCounting();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	 @Override
	 protected void onResume() {
	 	super.onResume();
	 	LearnBasic.pendingAdTrigger++;
	 }
	
	@Override
	public void onStop(){
		super.onStop();
		// Only the player is released here; a running CountdownThread keeps counting and rodando
		// stays true.
		if(mp != null){
			mp.release();
			mp = null;
		}
	}
}
