/*
 * Runs one singing exercise. A capture thread delivers microphone buffers to onAudioSamples, which
 * hands each one to an FFT processing thread through bufferLock and its two conditions. A render
 * thread draws notes on a transparent SurfaceView, driven by Choreographer frame callbacks. The
 * order of calls is: onCreate builds the Song and the audio threads; surfaceCreated builds the
 * render thread, shows the setup dialog and starts capture; the first audio buffer enables the
 * dialog buttons; either button starts rendering. The static flags paused, exerciseFinished and
 * audioState are each guarded by their own lock and are visible to other threads. Pausing stops
 * capture and processing, and showResultDialog scores and saves the result before the activity
 * finishes.
 */
package com.allelia.learnsing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Choreographer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.singing.MidiPlayer;
import app.singing.SingDataStore;

import com.allelia.criacao.Pre_exercicio_partitura;
import com.allelia.criacao.Song;
import com.allelia.criacao.SongStore;

import java.util.Objects;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

//Activity de execução dos exercícios
public class Exercicio extends Activity implements AudioCaptureThread.AudioCaptureListener, DialogInterface.OnDismissListener, View.OnTouchListener,
        Choreographer.FrameCallback, SurfaceHolder.Callback
{
	public static String TAG = "TAG_Exercicio";
    public AudioCaptureThread audioThread;
    /**
     * Shares bufferLock, consumerWaiting and bufferFilled with this activity; onAudioSamples feeds
     * it one buffer at a time.
     */
    public FftProcessingThread noteBuffer = null;
    /**
     * Created in surfaceCreated, started once by startRendering, stopped and set to null in
     * surfaceDestroyed.
     */
    public NoteRenderThread renderThread = null;
    private AlertDialog.Builder resultDialogBuilder;          //defaut AlertDialog Builder
    private AlertDialog.Builder setupDialogBuilder;          //defaut AlertDialog Builder
	private Context context;
    private Handler handler;
	/**
	 * Key under which the score is saved; the repeat button sets it to 1, which onDismiss checks.
	 */
	private int exerciseId;
    /**
     * toneVariation is added by transposeNotes; exerciseIndex picks the row of noteValues,
     * noteDurations and syllables.
     */
    public int toneVariation,
            repetitions,
			exerciseIndex;
    public int noteVectorSize;
	private int[][] noteValues,
            noteDurations;
    public static String[][] syllables;
    private double bpm;
    private String metronome;
    public Song song;
    private boolean isCreation;
    private TextView decibelText;
    /**
     * The loop condition of the decibel adjust thread; it is true while a decibel button is held.
     */
    private volatile boolean decibelButtonPressed = false;
    /**
     * onTouch starts a new adjust thread only when this count is zero.
     */
    private volatile int activeDecibelThreads = 0;
    private Object captureSync;

    /**
     * onAudioSamples waits on consumerWaiting until noteBuffer.waitingForConsumer is true, then
     * signals bufferFilled after submitting.
     */
    final Lock bufferLock = new ReentrantLock();
	final Condition consumerWaiting = bufferLock.newCondition(),
            bufferFilled = bufferLock.newCondition();

    public static final Lock finishedLock = new ReentrantLock();	
	/**
	 * Reset in onCreate and set by stopAudioAndRender and showResultDialog; showResultDialog
	 * returns early once it is set.
	 */
	public static boolean exerciseFinished;

    public static final Lock audioStateLock = new ReentrantLock();
	/**
	 * Set to -1 when a buffer arrives without waitForConsumer; every write here holds
	 * audioStateLock.
	 */
	public static int audioState;

    public static final Lock pausedLock = new ReentrantLock();
	/**
	 * Set false in onCreate and true in onPause; onAudioSamples, doFrame and onDismiss read it
	 * under pausedLock.
	 */
	public static boolean paused = false;
	private int orientation;

    /**
     * Static so the runnable posted from onAudioSamples can reach it; built in createSetupDialog
     * and shown in surfaceCreated.
     */
    public static AlertDialog setupDialog;
	/**
	 * While this is true, each audio buffer posts an update of the ambient level text; either
	 * setup button clears it.
	 */
	private boolean awaitingSetup = true;
	/**
	 * Ends as "partitura" whenever extras are present, so the getters and transposeNotes read the
	 * Song.
	 */
	private String exerciseType;
	
	//Ajustes Visuais
    private void setupWindow()
    {
        // Must come before setContentView, because the platform rejects feature requests after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);	
    	setContentView(R.layout.exercicio);
    	SurfaceView surfaceView = findViewById(R.id.framexe);
        surfaceView.setZOrderOnTop(true);   //Notas se sobrepõe a uma Surface
        surfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);//que a torna transparente
        // Makes this activity the SurfaceHolder.Callback, so surfaceCreated, surfaceChanged and
        // surfaceDestroyed run for this surface.
        surfaceView.getHolder().addCallback(this);
    }

    //botão do ajuste
    private void startDecibelAdjust(final View view)
    {
        // Counted on the main thread, so a press that comes before the thread runs sees it.
        activeDecibelThreads++;
        // While the button is held, steps LearnBasic.decibelLevel by 1 about every 200 ms within 0
        // to 100, so roughly five steps per second; for example, holding the plus button for one
        // second from 50 reaches about 55. The text update is posted to decibelText because views
        // must be changed on the main thread.
        Thread changeDecibels = new Thread(new Runnable() {
            public void run() {
                while(decibelButtonPressed)
                {
                    // The view id picks the direction; any other id just loops without changing
                    // the level.
                    int buttonId = view.getId();
                    if(buttonId ==  R.id.mais_decibeis)
                    {
                        if(LearnBasic.decibelLevel < 100) {
                            LearnBasic.decibelLevel += 1;
                            decibelText.post(new Runnable() {
                                public void run() {
                                    decibelText.setText(String.valueOf(LearnBasic.decibelLevel));
                                }
                            });
                        }
                    }
                    else if(buttonId ==  R.id.menos_decibeis)
                    {
                        if(LearnBasic.decibelLevel > 0) {
                            LearnBasic.decibelLevel -= 1;
                            decibelText.post(new Runnable() {
                                public void run() {
                                    decibelText.setText(String.valueOf(LearnBasic.decibelLevel));
                                }
                            });
                        }
                    }
                    // The sleep sets the step rate; an interrupt is swallowed, so only releasing
                    // the button ends the loop.
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }

                }
                // Lets onTouch start a new adjust thread on the next press.
                activeDecibelThreads--;
            }
        });
        changeDecibels.start();
    }

    //Resultados do exercício
    private void showResultDialog() {
    	// Creates the shared data store on first use; it is opened before star lookups and saving.
    	if (LearnBasic.dataStore == null) {
            LearnBasic.dataStore = new SingDataStore(this);
        }

    	LearnBasic.dataStore.open();

        // Returns without showing anything if the exercise is already marked finished; otherwise
        // the next block marks it.
        try
        {
        	finishedLock.lock();    	    
		    if (exerciseFinished){
        		return;
        	}        	
        }
        finally
        {
            finishedLock.unlock();  
        }
        
        try
        {
		    finishedLock.lock();
            exerciseFinished = true;
        }
        finally
        {
        	finishedLock.unlock(); 
        }
        
        this.stopAudioAndRender();
        // Score is integer percent, clamped to 0 to 100; for example, 7 correct of 9 gives 700 / 9
        // = 77. With no notes counted it stays 0.
        int pontos=0;
        if (LearnBasic.totalNotes > 0) 
        {
			pontos = ((LearnBasic.correctNotes * 100) / LearnBasic.totalNotes);
			if (pontos > 100) pontos=100;
			if (pontos < 0) pontos = 0;
		}
        if(!isCreation)
        {
        	// The switch handles star counts 0 to 5; any other value sets no title.
        	switch(LearnBasic.dataStore.getStars(pontos))
        	{
			case 0:resultDialogBuilder.setTitle(getString(R.string.exercicio_finalizado) + "\n");break;
			case 1:resultDialogBuilder.setTitle(getString(R.string.exercicio_finalizado) + "\n" + getString(R.string.exercicio_finalizado1));break;
			case 2:resultDialogBuilder.setTitle(getString(R.string.exercicio_finalizado) + "\n" + getString(R.string.exercicio_finalizado2));break;
			case 3:resultDialogBuilder.setTitle(getString(R.string.exercicio_finalizado) + "\n" + getString(R.string.exercicio_finalizado3));break;
			case 4:resultDialogBuilder.setTitle(getString(R.string.exercicio_finalizado) + "\n" + getString(R.string.exercicio_finalizado4));break;
			case 5:resultDialogBuilder.setTitle(getString(R.string.exercicio_finalizado) + "\n" + getString(R.string.exercicio_finalizado5));break;
            }
        	
        	if (LearnBasic.totalNotes > 0) 
        	{    	        
        		resultDialogBuilder.setMessage(getString(R.string.sua_pontuacao) + LearnBasic.dataStore.getStars(pontos) + getString(R.string.estrelas) + " (" + pontos + "%)");	            				
	            // Regular exercises save to SingDataStore, and only when notes were counted.
	            LearnBasic.dataStore.saveScore(exerciseId, pontos);
			}
        }
        else
        {
        	// For a creation, stars still come from SingDataStore, but the score is saved to a
        	// SongStore opened and closed here.
        	SongStore PStatement = new SongStore(this);
        	PStatement.open();           	
	    	switch(LearnBasic.dataStore.getStars(pontos))
	    	{
			case 0:resultDialogBuilder.setTitle(getString(R.string.exercicio_finalizado) + "\n");break;
			case 1:resultDialogBuilder.setTitle(getString(R.string.exercicio_finalizado) + "\n" + getString(R.string.exercicio_finalizado1));break;
			case 2:resultDialogBuilder.setTitle(getString(R.string.exercicio_finalizado) + "\n" + getString(R.string.exercicio_finalizado2));break;
			case 3:resultDialogBuilder.setTitle(getString(R.string.exercicio_finalizado) + "\n" + getString(R.string.exercicio_finalizado3));break;
			case 4:resultDialogBuilder.setTitle(getString(R.string.exercicio_finalizado) + "\n" + getString(R.string.exercicio_finalizado4));break;
			case 5:resultDialogBuilder.setTitle(getString(R.string.exercicio_finalizado) + "\n" + getString(R.string.exercicio_finalizado5));break;
	    	}	            	
	    	if (LearnBasic.totalNotes > 0) 
	    	{	
	    		resultDialogBuilder.setMessage(getString(R.string.sua_pontuacao) + LearnBasic.dataStore.getStars(pontos) + getString(R.string.estrelas) + " (" 
						+ pontos + "%)");	            				
	            PStatement.saveScore(exerciseId, pontos);
	    	}	
	    	PStatement.close();
        }
        // Only regular exercises get the repeat button.
        if(!isCreation)
        {
        	resultDialogBuilder.setPositiveButton(getString(R.string.repetir), new DialogInterface.OnClickListener() 
        	{
        		public void onClick(DialogInterface dialog, int which) 
        		{    
        			// Queues this exercise as the next one, then sets exerciseId to 1 so onDismiss
        			// does not overwrite nextExerciseId with -1.
        			Pre_exercicio.nextExerciseId = exerciseId;
        			exerciseId = 1;

        			handler.post(new Runnable() 
                    {@Override
        			public void run() 
                    {
        				finish();
        			}
        			});		                    	
        		}
        	});  
        }
        resultDialogBuilder.setNegativeButton(getString(R.string.finalizar), new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            { 		
            	// -1 queues no next exercise; context is this activity.
            	Pre_exercicio.nextExerciseId = -1;
                ((Activity) context).finish();
            }
        });
      
        // Builds and shows the dialog on the main thread, because onAudioSamples can call this
        // method from the capture callback.
        handler.post(new Runnable() 
        {@Override
        public void run()
        {            	            	
        	android.app.AlertDialog dialog = resultDialogBuilder.create();
        	dialog.show();  
        	// Dismissal goes to onDismiss on this activity.
        	dialog.setOnDismissListener((DialogInterface.OnDismissListener) context);	
        }
        });
        
    }	

    //dialog inicial do exercício
    @SuppressLint("InflateParams")
    private void createSetupDialog()
    {
        LayoutInflater inflater = this.getLayoutInflater();
        // The inflated layout holds the plus and minus decibel buttons and the level texts that
        // surfaceCreated and onAudioSamples look up.
        setupDialogBuilder.setView(inflater.inflate(R.layout.dialog_ini_exercicio, null));
        
        setupDialogBuilder.setMessage(getString(R.string.escutar_piano));

        // The "with piano" choice raises the music volume if it is low, passes true to
        // setUserTurn, locks the orientation and starts rendering.
        setupDialogBuilder.setPositiveButton(getString(R.string.com_piano),
                new DialogInterface.OnClickListener()
                {
                    public synchronized void onClick(DialogInterface dialog,int id)
                    {                    	  
                    	AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                    	if(am != null)
                    	{
                    		// A music stream volume below 3 is raised to exactly 3;
                    		// FLAG_PLAY_SOUND makes the change audible.
                    		if(am.getStreamVolume(AudioManager.STREAM_MUSIC) < 3)
                    		{
                    			am.setStreamVolume(AudioManager.STREAM_MUSIC, 3,AudioManager.FLAG_PLAY_SOUND);
                    		}
                    	}

                        renderThread.setUserTurn(true);
                        // Stops the ambient level updates from onAudioSamples.
                        awaitingSetup = false;
                        
                        //Travar orientação
                        int newOrientation = getResources().getConfiguration().orientation;

                        // Locks the current orientation, so a rotation, which would recreate the
                        // activity and end it through onPause, cannot happen mid-exercise. An
                        // undefined orientation leaves it unlocked.
                        orientation = newOrientation;
                        
                        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
                        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        }else if (orientation == Configuration.ORIENTATION_PORTRAIT){
                        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                        
                        startRendering();
                    }
                }
        );

        // The "without piano" choice passes false to setUserTurn and starts rendering, with no
        // volume change or orientation lock.
        setupDialogBuilder.setNegativeButton(getString(R.string.sem_piano),
                new DialogInterface.OnClickListener()
                {
                    public synchronized void onClick(DialogInterface dialog,int id)
                    {
                        renderThread.setUserTurn(false);
                        awaitingSetup = false;

                        startRendering();
                    }
                }
        );

        setupDialog = setupDialogBuilder.create();
        // Not cancelable, so only the two buttons close it; onPause also dismisses it.
        setupDialog.setCancelable(false);
        setupDialog.setCanceledOnTouchOutside(false);
    }

    //passa as notas para o tom de repetição
    public void transposeNotes()
    {
    	if (!exerciseType.contentEquals("partitura")) 
        {
	        // Adds toneVariation to each entry of the current row except -1 entries; for example,
	        // {60, -1, 62} with a variation of 2 becomes {62, -1, 64}.
	        for(int i = 0; i<noteDurations[exerciseIndex].length; i++)
	        {
	        	if(noteDurations[exerciseIndex][i] != -1)
	        	{
	        		noteDurations[exerciseIndex][i] += toneVariation;        								
	        	}
	        }
    	}
        else
        {
        	// Writes through the array that song.getNoteDurations() returns, calling the getter on
        	// each access.
        	for(int i = 0; i<song.getNoteDurations().length; i++)
	        {
	        	if(song.getNoteDurations()[i] != -1)
	        	{
	        		song.getNoteDurations()[i] += toneVariation;        								
	        	}
	        }
        	
        }
    }
    
    /**
     * Marks the exercise finished, stops capture and processing if they exist, and releases the
     * MIDI player; the render thread is stopped in surfaceDestroyed instead.
     */
    public void stopAudioAndRender()
    {
    	try
    	{
    		finishedLock.lock();
    		exerciseFinished = true;
		}
		finally
		{
    		finishedLock.unlock(); 
		}
		
		if(audioThread != null)
		{
			audioThread.stopCapture();
		}
        
        if(noteBuffer != null)
        {
            noteBuffer.stopProcessing();
		}
        
        MidiPlayer.releasePlayer();
	}
    
    /**
     * Receives each buffer through the listener set in onCreate. While setup is pending it posts
     * the ambient level to the dialog, shows the result dialog if paused, then either hands the
     * buffer to noteBuffer or records audioState -1.
     */
    public void onAudioSamples(final double[] buffer, int bufferSize, boolean waitForConsumer, final double level)
    {
        if(awaitingSetup)
        {
        	// The update goes through the main looper because dialog views may only be touched on
        	// the main thread.
        	Handler newH = new Handler(context.getMainLooper());

	        newH.post(new Runnable() {
	            public void run() {
	            	if(setupDialog != null && setupDialog.findViewById(R.id.append_texto_mais_db_ambiente) != null)
	            	{	
		            	if(context != null)
		            	{
		            		// The level is cut to four characters; for example, 42.73891 shows as
		            		// "42.7", and 5.0 stays "5.0".
		            		String aux = String.valueOf(level);
			                
			                if(aux.length() >= 4)
			                {
			                	aux = aux.substring(0,4);
			                }
			                
		            		String texto = context.getResources().getString(R.string.Som_ambiente);
		            		TextView text = setupDialog.findViewById(R.id.append_texto_mais_db_ambiente);
		            		text.setText(texto + ": "+ aux + "dB");
		            		// surfaceCreated disables both buttons, so the user can choose only
		            		// after the first ambient reading arrives.
		            		if(!setupDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled())
			            	{
		            			setupDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
		            			setupDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
			            	}
		            	}
	            	}
	            }
	        });
        }
        
        boolean isPaused;
        try
    	{
        	pausedLock.lock();
        	isPaused = paused;
		}finally
		{
			pausedLock.unlock(); 
		}
        
        if (isPaused) 
        {        		
        	// showResultDialog returns at once if exerciseFinished is already set.
        	showResultDialog();
		}
        
        // The caller blocks until the processing thread waits for input, then submits, clears the
        // flag and signals bufferFilled. An interrupt prints a trace and releases the lock without
        // submitting.
        if(waitForConsumer)
        {
            bufferLock.lock();
            try
            {
                // A while loop rather than an if guards against spurious wakeups of await.
                while(!noteBuffer.waitingForConsumer)
                {
                    consumerWaiting.await();
                }

                noteBuffer.submit(buffer);
                noteBuffer.waitingForConsumer = false;
                bufferFilled.signal();
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }
            finally
            {
                bufferLock.unlock(); 
            }
        }
        else
        {
        	try
        	{
        		audioStateLock.lock();
        		audioState = -1;
			}finally
			{
				audioStateLock.unlock();
			}        	
        }
    }

    /**
     * Each frame sends the frame time to the render handler and re-posts itself only while the
     * handler exists, the holder is present and the activity is not paused. Once it stops, only
     * startRendering or onResume posts the callback again.
     */
    public void doFrame(long frameTimeNanos)
    {
        if(renderThread != null)
        {
            NoteRenderThread.RenderHandler rh = renderThread.getHandler();

            boolean isPaused;
            try
        	{
        		pausedLock.lock();
        		isPaused = paused;
        	}
        	finally
        	{
        		pausedLock.unlock(); 
        	}

            if(((SurfaceView)findViewById(R.id.framexe)).getHolder() != null && rh != null && !isPaused)
            {
                Choreographer.getInstance().postFrameCallback(this);
                rh.postPosition(frameTimeNanos);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Handed to the capture thread's constructor.
        captureSync = new Object();

        // These flags are static and outlive earlier instances, so each new exercise resets them.
        try
		{
    		pausedLock.lock();
			paused = false;
		}
		finally
		{
    		pausedLock.unlock(); 
		}

    	Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);	
        
        
        try
    	{
    		finishedLock.lock();
    		exerciseFinished = false;
		}finally
		{
    		finishedLock.unlock();    
		}

        handler = new Handler();

        // Counts each exercise activity created.
        LearnBasic.exerciseCount += 1;

        //pega as informações passadas pelo Intent
        Bundle recebePrametro = this.getIntent().getExtras();    
        if(recebePrametro != null)
        {
            // Defaults apply when a key is missing: type "exercicios_normais", tone variation 0,
            // repetitions 0, vector size 1, creation false, 120 BPM, metronome "1e0".
            exerciseType = recebePrametro.getString("tipo_exercicio","exercicios_normais");
            exerciseId = recebePrametro.getInt("id_exercicio");
            toneVariation = recebePrametro.getInt("variacao_tom_repeticao", 0);
            repetitions = recebePrametro.getInt("n_repeticao", 0);
            noteVectorSize = recebePrametro.getInt("tam_vetor_nota", 1);
            isCreation = recebePrametro.getBoolean("criacao",false);
            bpm = recebePrametro.getDouble("BPM",120);
            metronome = recebePrametro.getString("metronomo","1e0");

            // Sheet-music exercises reuse the Song prepared by Pre_exercicio_partitura; others
            // build a Song from Pre_exercicio's arrays and the static syllables.
            if(exerciseType.contentEquals("partitura"))
            {            
                song = Pre_exercicio_partitura.song;
            }
            else        
            {
                noteValues = Pre_exercicio.noteValues;
                noteDurations = Pre_exercicio.noteDurations;

                song = new Song(Pre_exercicio.noteDurations,Pre_exercicio.noteValues,syllables, bpm, true);
            }

            // From here on the getters always read song.
            exerciseType = "partitura";
        }
        
        
        setupWindow();
        context = this;
        resultDialogBuilder = new AlertDialog.Builder(this);
        setupDialogBuilder = new AlertDialog.Builder(this);
        
        // Neither audio thread is started here; the capture thread starts in surfaceCreated.
        audioThread = new AudioCaptureThread(this,captureSync);
    	noteBuffer = new FftProcessingThread(bufferLock,consumerWaiting,bufferFilled);
        audioThread.setListener(this);

        // Built before the surface exists; surfaceCreated shows it.
        this.createSetupDialog();
    }

    /**
     * Handles dismissal of both the setup and result dialogs, and acts only when paused. Unless
     * the repeat button set exerciseId to 1, it clears nextExerciseId, then finishes.
     */
    public void onDismiss(DialogInterface dialog)
    {   
        boolean isPaused;
    	try
		{
    		pausedLock.lock();
    		isPaused = paused;
		}finally{
			pausedLock.unlock();
		}

		if(isPaused == true){
	    	if(exerciseId != 1){
	    		Pre_exercicio.nextExerciseId = -1;
	    	}
	    	
	    	
	    	handler.post(new Runnable() 
            {@Override
			public void run() 
            {
				finish();
			}
			});		                    	    		    		
	    }
    }

    /**
     * Any pause ends the exercise: it sets paused, stops audio, closes the setup dialog, ends the
     * frame loop and finishes the activity.
     */
    public void onPause()
    {
        super.onPause();
        
        try
		{
    		pausedLock.lock();
    		paused = true;
		}
		finally
		{
    		pausedLock.unlock(); 
		}
        
        this.stopAudioAndRender();
        
        if(setupDialog != null)
        {
            if(setupDialog.isShowing())
            {
                setupDialog.dismiss();
            }
        }

        Choreographer.getInstance().removeFrameCallback(this);
        
        finish();
    }

    public void onResume()
    {
        super.onResume();
        
        // Restarts the frame loop only if a render thread exists.
        if(renderThread != null)
        {
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    public void onStart()
    {
        super.onStart();
    }

    public void onStop()
    {
        super.onStop();
        
        try
        {
        	// Waits up to 4 s for the capture thread to end; requireNonNull turns a null thread
        	// into an exception that is ignored, so nothing is joined.
        	Thread ASD = audioThread;
        	Objects.requireNonNull(ASD);
            ASD.join(4000);
        }
        catch(InterruptedException ignored){} catch (NullPointerException e){}
    }

    public boolean onTouch(View view, MotionEvent event)
    {
        // A press starts one adjust thread only if none is held or running; release or cancel
        // clears the flag, which ends that thread's loop.
        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
            if(!decibelButtonPressed && activeDecibelThreads == 0)
            {
                decibelButtonPressed = true;
                startDecibelAdjust(view);
            }
        }
        else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            decibelButtonPressed = false;
        }
        
        // Returning false leaves the event unconsumed for the view's own handling.
        return false;
    }
    
   //ajustes da superfície 
   public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // Passes the new format and size on only once the render handler exists.
        if(renderThread != null)
        {
            NoteRenderThread.RenderHandler rh = renderThread.getHandler();

            if(rh != null)
            {
                rh.postNotes(format,width,height);
            }
        }
    }

    //cria a surfer
    public void surfaceCreated(SurfaceHolder holder)
    {
        SurfaceView surfaceView = findViewById(R.id.framexe);

        // The thread is created here but started only by startRendering, after a setup button is
        // chosen.
        renderThread = new NoteRenderThread(surfaceView.getHolder(), this,song,metronome);
        renderThread.setName("Render Thread");

        // The dialog must be shown before getButton and findViewById, because its views do not
        // exist until then.
        setupDialog.show();
    	setupDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        setupDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);

        final View maisdb = setupDialog.findViewById(R.id.mais_decibeis); //Mais decibeis
        maisdb.setOnTouchListener(this);//Listener

        final View menosdb = setupDialog.findViewById(R.id.menos_decibeis);
        menosdb.setOnTouchListener(this);

        decibelText = setupDialog.findViewById(R.id.mudanca_decibeis);
        decibelText.setText(String.valueOf(LearnBasic.decibelLevel));

        try
        {
            // A second surfaceCreated on the same activity would start the thread again; the
            // resulting IllegalThreadStateException is caught.
            audioThread.start();
        }
        catch(IllegalThreadStateException e)
        {
            e.printStackTrace();
        }

        setupDialog.setOnDismissListener(this); //Listener
    }

    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Posts a stop to the render thread, waits up to 4 s for it to end, then drops it and ends
        // the frame loop.
        if(renderThread != null)
        {
            NoteRenderThread.RenderHandler rh = renderThread.getHandler();

            if(rh != null)
            {
                rh.postStop();
                
                try
                {
                	Thread ASD = renderThread;
                	Objects.requireNonNull(ASD);
                	ASD.join(4000);
                }
                catch(InterruptedException ignored){} catch (NullPointerException e){}
            }
            renderThread = null;
        }

        Choreographer.getInstance().removeFrameCallback(this);
    }

    //pega os valores das notas
    public int[] getNoteValues()
    {
        // The "partitura" branch reads the Song; otherwise it reads the exerciseIndex row. The
        // same rule holds for getNoteDurations and getSyllables.
        if(exerciseType.contentEquals("partitura"))
        {
            return song.getNoteValues();
        }

        return noteValues[exerciseIndex];
    }

    public int[] getNoteDurations()
    {        
    	if(exerciseType.contentEquals("partitura"))
        {
            return song.getNoteDurations();
        }
    	
        return noteDurations[exerciseIndex];
    }

    //pega as letras
    public String[] getSyllables()
    {
    	if(exerciseType.contentEquals("partitura"))
        {
            return song.getSyllables();
        }

       return syllables[exerciseIndex];
    }
    
    public synchronized void startRendering()
    {
    	
    	// Runs only while the thread is still NEW, so a second call, such as from a repeated
    	// button tap, returns at once.
    	if(!renderThread.getState().toString().equalsIgnoreCase("NEW")){
    		return;
    	}
    	
    	renderThread.start();
        // Waits until the thread is ready, so getHandler returns its handler before the first
        // frame is posted.
        renderThread.awaitReady();
        
        NoteRenderThread.RenderHandler rh = renderThread.getHandler();
        if(rh != null)
        {
            rh.postFrame();
        }

        // Starts the doFrame loop, which keeps re-posting itself.
        Choreographer.getInstance().postFrameCallback(this);
    }
}
