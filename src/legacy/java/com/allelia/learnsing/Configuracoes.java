/*
 * Settings screen that lets the user shift the exercise pitch in semitones, shift the exercise
 * speed, set the music-stream volume and pick a singer type, all kept in static fields of
 * LearnBasic. Holding one of the four plus/minus buttons makes onTouch start a background thread.
 * That thread steps the matching counter every 200 ms until the finger lifts, posting each new
 * value back to its TextView. The volume seek bar only computes a target level while it moves, and
 * onTouch applies that level to the audio stream when the touch ends. A banner AdView shared
 * through LearnBasic is attached to the layout in onResume and detached in onPause. The singer
 * type is read from and written to LearnBasic.starDatabase, which onResume opens before restoring
 * the spinner.
 */
package com.allelia.learnsing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.singing.SingDataStore;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class Configuracoes extends Activity implements AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener, View.OnTouchListener
{
    /**
     * mudancaDeSemitons shows the raw semitone offset; mudancaDeVelocidade shows the speed offset
     * plus 120, so an offset of 0 reads 120 and the range -50..310 reads 70..430.
     */
    private TextView mudancaDeVelocidade, mudancaDeSemitons;
    private Spinner spinner1;
    private SeekBar seekBarVolume;

    /**
     * True while a plus/minus button is held; written on the main thread by onTouch and polled by
     * the repeat thread, hence volatile.
     */
    private volatile boolean estaTocando = false;
    /**
     * trocasAtivas counts repeat threads still running, since a thread may still be sleeping after
     * release; volume is the level computed by onProgressChanged and applied only when the seek
     * bar touch ends.
     */
    private volatile int trocasAtivas = 0, volume = 0;
    private AudioManager audioManager;

    /**
     * Converts the display width from pixels to dp because the adaptive banner call takes dp; for
     * example 1080 px at density 2.75 gives 392 dp, truncated by the int cast.
     */
    private AdSize getAdSize()
    {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Ad size for the screen width in dp
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void initActivity()
    {
        // The window flag and the no-title feature are set before setContentView, as a window
        // feature has to be requested before content is added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.configuracao_ads);

        // Fills the singer-type spinner from the tipo_cantor string array; its listener is
        // attached later, in restoreSpinnerSelection.
        spinner1 = (Spinner) findViewById(R.id.spinner_tipo_cantor);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.tipo_cantor, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner1.setAdapter(adapter);
    }

    /**
     * Runs one step at once and then one step every 200 ms for as long as estaTocando stays true,
     * so holding a button for one second gives steps at 0, 200, 400, 600 and 800 ms, five in all.
     * Which counter changes depends on the id of the pressed view; any other id just loops without
     * changing anything.
     */
    private void repeticao(final View view)
    {
        // Counted on the main thread, so a press that comes before the thread runs sees it.
        trocasAtivas++;
        Thread thread = new Thread (new Runnable()
        {
            @Override
            public void run()
            {
                while(estaTocando)
                {
                    switch(view.getId())
                    {
                        case R.id.mais_semitons:
                            // Semitones stay within -24..24: a press at 24 changes nothing and
                            // posts no update.
                            if (LearnBasic.exerciseCountA < 24)
                            {
                                LearnBasic.exerciseCountA++;
                                // Views may only be touched on the main thread, so the new text is
                                // posted to the view's queue; the runnable reads the static field
                                // when it runs, which may already include later steps.
                                mudancaDeSemitons.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        mudancaDeSemitons.setText(String.valueOf(LearnBasic.exerciseCountA));
                                    }
                                });
                            }
                            break;
                        case R.id.mais_velocidade:
                            // The speed offset is kept within -50..310, as on the other screens.
                            if (LearnBasic.exerciseCountC >= 310) break;
                            LearnBasic.exerciseCountC++;
                            mudancaDeVelocidade.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    mudancaDeVelocidade.setText(String.valueOf(LearnBasic.exerciseCountC + 120));
                                }
                            });
                            break;
                        case R.id.menos_semitons:
                            if (LearnBasic.exerciseCountA > -24)
                            {
                                LearnBasic.exerciseCountA--;
                                mudancaDeSemitons.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        mudancaDeSemitons.setText(String.valueOf(LearnBasic.exerciseCountA));
                                    }
                                });
                            }
                            break;
                        case R.id.menos_velocidade:
                            if (LearnBasic.exerciseCountC > -50)
                            {
                                LearnBasic.exerciseCountC--;
                                mudancaDeVelocidade.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        mudancaDeVelocidade.setText(String.valueOf(LearnBasic.exerciseCountC + 120));
                                    }
                                });
                            }
                            break;
                    }
                    try
                    {
                        // The sleep sets the repeat rate; an interrupt only ends the wait early,
                        // and the loop then checks estaTocando again.
                        Thread.sleep(200);
                    }
                    catch (InterruptedException e){}
                }
                // Decremented only after the loop ends, so onTouch refuses a new press until this
                // thread has finished its last sleep.
                trocasAtivas--;
            }
        });
        thread.start();
    }

    /**
     * Shows the stored singer-type index, then attaches the listener whose onItemSelected writes
     * the choice back to LearnBasic and the database.
     */
    public void restoreSpinnerSelection() {
        spinner1.setSelection(LearnBasic.singerTypeIndex);
        spinner1.setOnItemSelectedListener(this);
    }

    @Override
    public void onClick(View view)
    {
        // The alarm button opens ConfiguraAlarme; the restore button puts both offsets back to 0
        // and redraws them, so semitones read 0 and speed reads 120.
        switch (view.getId())
        {
            case R.id.buttonConfiguraAlarme:
                Intent intent = new Intent(Configuracoes.this, ConfiguraAlarme.class);
                startActivity(intent);
                break;

            case R.id.restaura:
                LearnBasic.exerciseCountA = 0;
                mudancaDeSemitons.setText(String.valueOf(LearnBasic.exerciseCountA));
                mudancaDeSemitons.invalidate();
                LearnBasic.exerciseCountC = 0;
                mudancaDeVelocidade.setText(String.valueOf(LearnBasic.exerciseCountC + 120));
                mudancaDeVelocidade.invalidate();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        initActivity();

        seekBarVolume = (SeekBar) findViewById(R.id.seekBarSom);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int volumeAtual = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The seek bar is seeded with the current music volume times 20/3 using integer division,
        // so a stream volume of 15 starts it at 100 and 6 starts it at 40.
        seekBarVolume.setProgress(volumeAtual * 20 / 3);
        seekBarVolume.setOnSeekBarChangeListener(this);
        // The touch listener is what applies the volume, on release; see onTouch.
        seekBarVolume.setOnTouchListener(this);

        mudancaDeSemitons = (TextView) findViewById(R.id.mudanca_semitons);
        mudancaDeSemitons.setText(String.valueOf(LearnBasic.exerciseCountA));

        mudancaDeVelocidade = (TextView) findViewById(R.id.mudanca_velocidade);
        mudancaDeVelocidade.setText(String.valueOf(LearnBasic.exerciseCountC + 120));

        Button mais_semitons = (Button) findViewById(R.id.mais_semitons);
        Button menos_semitons = (Button) findViewById(R.id.menos_semitons);
        Button mais_velocidade = (Button) findViewById(R.id.mais_velocidade);
        Button menos_velocidade = (Button) findViewById(R.id.menos_velocidade);

        // Only touch listeners are set on these buttons: the press-and-hold repeat is driven by
        // ACTION_DOWN and ACTION_UP in onTouch.
        mais_semitons.setOnTouchListener(this);
        menos_semitons.setOnTouchListener(this);
        mais_velocidade.setOnTouchListener(this);
        menos_velocidade.setOnTouchListener(this);
   }

    @Override
    public void onPause()
    {
        // The banner is a static object shared with other screens, so it is paused and removed
        // from this layout, letting another activity attach it; a view can have only one parent.
        if(LearnBasic.bannerAdView!=null)
        {
            LearnBasic.bannerAdView.pause();
            if(findViewById(R.id.ll_principal).findViewById(R.id.adView)!=null)
                ((LinearLayout) findViewById(R.id.ll_principal)).removeView(LearnBasic.bannerAdView);
        }
        // Runs on every pause, after the banner is detached; starDatabase was created in onResume,
        // which always comes before this.
        LearnBasic.starDatabase.saveVariables();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(LearnBasic.bannerAdView!=null)
        {
            // When the shared banner's width no longer matches the width for the current
            // orientation, the primary and alternate banners are swapped so the one that fits is
            // shown, and the other is paused.
            if(LearnBasic.bannerAdView.getAdSize().getWidth()==getAdSize().getWidth())
                LearnBasic.bannerAdView.resume();
            else
            {
                AdView temp = LearnBasic.bannerAdView;
                LearnBasic.bannerAdView = LearnBasic.bannerAdViewAlt;
                LearnBasic.bannerAdViewAlt = temp;
                LearnBasic.bannerAdView.resume();
                LearnBasic.bannerAdViewAlt.pause();
            }
            // Inserted at index 0 so the banner sits at the top of ll_principal, and only when it
            // is not already there, since adding a view that already has a parent would throw.
            if(findViewById(R.id.ll_principal).findViewById(R.id.adView)==null)
                ((LinearLayout) findViewById(R.id.ll_principal)).addView(LearnBasic.bannerAdView, 0);
        }

        // The database is created if needed and opened before the singer type is read from it.
        if(LearnBasic.starDatabase ==null)
            LearnBasic. starDatabase = new SingDataStore(this);

        LearnBasic.starDatabase.ensureOpen();

        LearnBasic.singerType = LearnBasic.starDatabase.getUserType();

        // Runs after the database is opened, since the listener it attaches writes to that
        // database.
        restoreSpinnerSelection();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Maps 0..100 progress onto the stream's own range; with a maximum of 15, progress 50
        // gives 750 / 100 = 7.
        volume = (progress * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) / 100;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Every branch returns false, so the seek bar and buttons still get their normal touch
        // handling; this method only adds behaviour.
        if(v==seekBarVolume)
        {
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL  )
            {
                // The volume is set once, when the finger lifts or the gesture is cancelled, with
                // FLAG_PLAY_SOUND so the new level is heard; dragging alone changes nothing.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_PLAY_SOUND);
            }
        }
        else
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                // A repeat starts only if no press is active and the previous thread has ended, so
                // only one repeat thread runs at a time.
                if (!estaTocando && trocasAtivas==0)
                {
                    estaTocando = true;
                    repeticao(v);
                }
            }
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
            {
                // Clearing the flag stops the repeat thread after its current sleep.
                estaTocando = false;
            }
        }
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Uses the same null check and open as onResume before writing the choice.
        if (LearnBasic.starDatabase == null)
            LearnBasic. starDatabase = new SingDataStore(this);

        LearnBasic.starDatabase.ensureOpen();

        // Both the item text and its position are kept: the text is what gets saved, and the
        // position is what restoreSpinnerSelection shows next time.
        LearnBasic.singerType = (String) spinner1.getSelectedItem();
        LearnBasic.singerTypeIndex = spinner1.getSelectedItemPosition();
        LearnBasic.starDatabase.updateUserType(LearnBasic.singerType);
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {}

    @Override
    public void onStop()
    {
        super.onStop();
    }
}
