/*
 * Shows a set of imported scores as radio buttons, lets the user adjust transposition, speed and
 * metronome, and then starts Exercicio on a copy of the chosen score. The caller fills the static
 * `scores` before starting this activity, and onCreate builds `currentScore` from the first entry
 * before init() reads it. Hold-to-repeat buttons run a background thread that changes the
 * LearnBasic counters and posts display updates back to the UI thread. On the proceed button, the
 * score is transposed, its tempo is shifted and the metronome value is encoded in hex before
 * launching. Checkbox states, counters and the shared banner ad live in LearnBasic statics.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.allelia.learnsing.Exercicio;
import com.allelia.learnsing.LearnBasic;
import com.allelia.learnsing.R;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdSize;

import java.util.List;

import androidx.core.app.ActivityCompat;

public class Pre_exercicio_partitura extends Activity implements View.OnTouchListener,
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    /**
     * Set by the caller before launch, and onCreate finishes at once if it is null or empty. Its
     * element order matches the radio buttons, because views are looked up by child index.
     */
    public static List<Song> scores;
    /**
     * Rebuilt with new Song from the checked entry in onCreate, onRadioButtonClicked and onResume,
     * and changed in place by applyTranspose and the tempo shift before launching.
     */
    public static Song currentScore;

    private TextView title, semitones, speed, metronomo, letra, tituloLetra;
    private Button plus, minus, mais, menos, plusMetronomo, menosMetronomo;
    private CheckBox checkBoxHeadPhone, checkBoxMetronome;
    private String metronomoValor;
    private RadioGroup trilhas;
    private String[] permissoes = {
            Manifest.permission.RECORD_AUDIO
    };
    /**
     * Metronome multiplier, kept to powers of two from 0.25 to 4. The shown BPM is (exerciseCountC
     * + 120) * fator, truncated to an int.
     */
    private double fator = 1;

    /**
     * Written by onTouch on the main thread and read by the repeat thread. Being volatile lets a
     * release stop the loop.
     */
    private volatile boolean pressed = false;
    /**
     * Number of repeat threads that have been started and not yet finished. onTouch starts a new
     * one only when this is zero.
     */
    private volatile int nRepitions = 0;

    /**
     * Converts the screen width from pixels to dp (for example 1080 px at density 3.0 gives 360
     * dp) and returns the anchored adaptive banner size for that width. onResume compares its
     * width with the current banner.
     */
    private AdSize computeAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int widthPixels = displayMetrics.widthPixels;
        float density = displayMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Requires `scores` and `currentScore` to be set already. The window flags and the no-title
     * feature are applied before setContentView, because window features must be requested before
     * content is added.
     */
    private void init() {

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pre_exercicio_partitura);

        title = (TextView) findViewById(R.id.titulo);

        ImageView star = (ImageView) findViewById(R.id.star);

        semitones = (TextView) findViewById(R.id.mudanca_semitons);
        // Transposition is shown as the raw semitone count. Speed is shown as the offset plus 120,
        // so an offset of 0 reads 120.
        semitones.setText(String.valueOf(LearnBasic.exerciseCountA));
        speed = (TextView) findViewById(R.id.mudanca_velocidade);
        speed.setText(String.valueOf(LearnBasic.exerciseCountC + 120));

        plus = (Button) findViewById(R.id.mais_semitons);
        minus = (Button) findViewById(R.id.menos_semitons);
        mais = (Button) findViewById(R.id.mais_velocidade);
        menos = (Button) findViewById(R.id.menos_velocidade);

        // Touch listeners rather than click listeners, so that holding a button keeps changing the
        // value.
        plus.setOnTouchListener(this);
        minus.setOnTouchListener(this);
        mais.setOnTouchListener(this);
        menos.setOnTouchListener(this);

        metronomo = (TextView) findViewById(R.id.songMetronomoBPM);
        plusMetronomo = (Button) findViewById(R.id.mais_metronomo);
        menosMetronomo = (Button) findViewById(R.id.menos_metronomo);
        plusMetronomo.setOnClickListener(this);
        menosMetronomo.setOnClickListener(this);

        checkBoxHeadPhone = (CheckBox) findViewById(R.id.check_box_head_phone);
        // The headphone checkbox mirrors LearnBasic.isPaused and the metronome checkbox mirrors
        // isStarted. onCheckedChanged writes each change back.
        checkBoxHeadPhone.setChecked(LearnBasic.isPaused);
        checkBoxHeadPhone.setOnCheckedChangeListener(this);

        checkBoxMetronome = (CheckBox) findViewById(R.id.check_box_metronomo);
        checkBoxMetronome.setChecked(LearnBasic.isStarted);
        checkBoxMetronome.setOnCheckedChangeListener(this);

        letra = (TextView) findViewById(R.id.letra);
        tituloLetra = (TextView) findViewById(R.id.tituloLetra);

        TextView autores = (TextView) findViewById(R.id.autores);
        // The author line is taken from the first score only.
        if (scores.size() > 0) {
            autores.setText(scores.get(0).author);
        }

        trilhas = (RadioGroup) findViewById(R.id.trilhas);
        // One radio button per score, added in list order so that child index equals index in
        // `scores`. The first button starts checked.
        for (int i = 0; i < scores.size(); i++) {
            RadioButton radioButton = new RadioButton(this);
            radioButton.setText(scores.get(i).source);
            radioButton.setOnClickListener(this::onRadioButtonClicked);
            trilhas.addView(radioButton);
            if (i == 0) {
                trilhas.check(radioButton.getId());
            }
        }

        title.setText(currentScore.getName());

        // Joins every word of every line with "-" and puts nothing extra between lines, so lines
        // {"a","b"} and {"c"} give "a-b-c". With no words the lyrics heading is cleared.
        String text = "";

        for (String[] line : currentScore.text) {

            for (String word : line) {
                if (text.length() != 0)
                    text += "-";
                text += word;
            }

        }

        letra.setText(text);
        if (text.isEmpty())
            tituloLetra.setText("");
        else
            tituloLetra.setText(R.string.letra);
    }

    /**
     * Stores the chosen shift in exerciseCountB, then adds exerciseCountA to each non-negative
     * note and leaves negative values as they are. A shift of zero returns right after storing it.
     * onResume rebuilds currentScore, so coming back does not stack the shift.
     */
    private void applyTranspose() {
        //Alterando notas partitura
        LearnBasic.exerciseCountB = LearnBasic.exerciseCountA;
        if (LearnBasic.exerciseCountA == 0) {
            return;
        }
        for (int i = 0; i < currentScore.notes.length; i++) {
            for (int j = 0; j < currentScore.notes[i].length; j++) {
                if (currentScore.notes[i][j] >= 0) {
                    currentScore.notes[i][j] += LearnBasic.exerciseCountA;
                }
            }
        }
    }

    private void showDialog(String msg, DialogInterface.OnClickListener onClick) {
        AlertDialog alertDialog = new AlertDialog.Builder(Pre_exercicio_partitura.this).setMessage(msg)
                .setPositiveButton("OK", onClick)
                .create();
        alertDialog.show();
    }

    /**
     * The thread acts at once on press and then every 200 ms while `pressed` holds, so holding for
     * one second gives about five or six steps. Each change is shown through View.post because
     * views may only be touched on the UI thread.
     */
    private void startRepeat(final View view) {
        // Counted on the main thread, so a press that comes before the thread runs sees it.
        nRepitions += 1;
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {

                while (pressed) {
                    switch (view.getId()) {
                        case R.id.mais_semitons:
                            // Transposition is kept within -24..24 semitones. At a limit the loop
                            // keeps running but changes nothing.
                            if (LearnBasic.exerciseCountA < 24) {
                                LearnBasic.exerciseCountA += 1;
                                semitones.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        semitones.setText(String.valueOf(LearnBasic.exerciseCountA));
                                    }
                                });
                            }
                            break;
                        case R.id.menos_semitons:
                            if (LearnBasic.exerciseCountA > -24) {
                                LearnBasic.exerciseCountA -= 1;
                                semitones.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        semitones.setText(String.valueOf(LearnBasic.exerciseCountA));
                                    }
                                });
                            }

                            break;
                        case R.id.mais_velocidade:
                            // The speed offset is kept within -50..310, so the shown speed runs
                            // from 70 to 430.
                            if (LearnBasic.exerciseCountC < 310) {
                                LearnBasic.exerciseCountC += 1;
                                speed.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        speed.setText(String.valueOf(LearnBasic.exerciseCountC + 120));
                                        // The metronome reading follows the speed, scaled by the
                                        // current multiplier.
                                        metronomo.setText(String.valueOf((int) ((LearnBasic.exerciseCountC + 120)
                                                * fator)));

                                    }
                                });
                            }
                            break;
                        case R.id.menos_velocidade:
                            if (LearnBasic.exerciseCountC > -50) {
                                LearnBasic.exerciseCountC -= 1;
                                speed.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        speed.setText(String.valueOf(LearnBasic.exerciseCountC + 120));
                                        metronomo.setText(String.valueOf((int) ((LearnBasic.exerciseCountC + 120)
                                                * fator)));
                                    }
                                });
                            }
                            break;
                    }
                    // An interrupt only cuts the pause short. The loop then checks `pressed`
                    // again.
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                }

                // Lets onTouch start a new repeat thread once this one has ended.
                nRepitions -= 1;
            }
        });
        task.start();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Writes checkbox states back to the shared LearnBasic flags that init read them from.
        if (buttonView == checkBoxMetronome) {
            LearnBasic.isStarted = buttonView.isChecked();
        } else if (buttonView == checkBoxHeadPhone) {
            LearnBasic.isPaused = buttonView.isChecked();
        }
    }

    @Override
    public void onClick(View v) {
        // Doubling from 1 stops at 4 (1, 2, 4) and halving stops at 0.25 (1, 0.5, 0.25). The shown
        // BPM is recomputed each time.
        if (v == plusMetronomo) {
            if (fator < 4) {
                fator *= 2;
                this.metronomo.setText(String.valueOf((int) ((LearnBasic.exerciseCountC + 120) * fator)));
            }
        } else if (v == menosMetronomo) {
            if (fator > 0.25) {
                fator /= 2;
                this.metronomo.setText(String.valueOf((int) ((LearnBasic.exerciseCountC + 120) * fator)));
            }
        }

        // On API 23 and later, without the recording permission, this asks for RECORD_AUDIO with
        // request code 200 and returns. The user has to tap again once the permission is granted.
        if (v.getId() == R.id.botao_seguir) {

            if (Build.VERSION.SDK_INT >= 23) {
                if (!LearnBasic.audioPermissionGranted) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.RECORD_AUDIO)) {
                        ActivityCompat.requestPermissions(this, permissoes,
                                200);
                    } else {
                        ActivityCompat.requestPermissions(this, permissoes,
                                200);
                    }
                    return;
                }
            }

            LearnBasic.cachedText = "Padrao";

            // Transposition and then the tempo offset are applied to currentScore before its data
            // goes out with the intent.
            applyTranspose();
            currentScore.tempo += LearnBasic.exerciseCountC;

            Intent intent = new Intent(this, Exercicio.class);
            intent.putExtra("tipo_exercicio", "partitura");
            intent.putExtra("variacao_tom_repeticao", 0);
            intent.putExtra("n_repeticao", 0);
            intent.putExtra("id_exercicio", currentScore.getSongId());
            intent.putExtra("tam_vetor_nota", 1);
            intent.putExtra("criacao", true);

            // fator * 4 maps 0.25..4 to 1, 2, 4, 8 or 16, and the hex resolution is scaled
            // inversely. For example, resolution "1e0" (480) with fator 2 gives f = 8, so 240 and
            // "f0". With fator 0.5, f = 2 gives 960, so "3c0".
            int f = (int) (fator * 4);
            switch (f) {
                case 16: {
                    metronomoValor = Integer.toHexString(Integer.parseInt(currentScore.getResolutionHex(), 16) / 4);
                    break;
                }
                case 8: {
                    metronomoValor = Integer.toHexString(Integer.parseInt(currentScore.getResolutionHex(), 16) / 2);
                    break;
                }
                case 4: {
                    metronomoValor = currentScore.getResolutionHex();
                    break;
                }
                case 2: {
                    metronomoValor = Integer.toHexString(Integer.parseInt(currentScore.getResolutionHex(), 16) * 2);
                    break;
                }
                case 1: {
                    metronomoValor = Integer.toHexString(Integer.parseInt(currentScore.getResolutionHex(), 16) * 4);
                    break;
                }
            }

            intent.putExtra("metronomo", metronomoValor);

            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Copies the first score before init(), because init() reads currentScore. With no scores
        // the activity finishes without building its views.
        super.onCreate(savedInstanceState);
        if (scores != null && scores.size() > 0)
            currentScore = new Song(scores.get(0));
        else {
            finish();
            return;
        }
        init();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (LearnBasic.starDatabase != null)
            LearnBasic.starDatabase.saveVariables();
        if (LearnBasic.bannerAdView != null) {
            LearnBasic.bannerAdView.pause();
            View rootView = findViewById(R.id.ll_principal);
            View adView = rootView.findViewById(R.id.adView);
            if (adView != null) {
                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll_principal);
                linearLayout.removeView(LearnBasic.bannerAdView);
            }
        }
    }

    /**
     * Maps the checked button's child index to the same index in `scores`, replaces currentScore
     * with a new Song built from it and rebuilds the lyrics in the same way as init().
     */
    public void onRadioButtonClicked(View view) {
        // Obtén el ID del botón de opción seleccionado
        RadioGroup radioGroup = trilhas;
        // Verifica qué botón de opción fue seleccionado
        int selectedRadioButtonIndex = radioGroup.indexOfChild(
                radioGroup.findViewById(radioGroup.getCheckedRadioButtonId())
        );

        Song copy = new Song(scores.get(selectedRadioButtonIndex));

        currentScore = copy;

        String text = "";

        for (String[] line : currentScore.text) {

            for (String word : line) {
                if (text.length() != 0)
                    text += "-";
                text += word;
            }

        }

        letra.setText(text);
        if (text.isEmpty())
            tituloLetra.setText("");
        else
            tituloLetra.setText(R.string.letra);
    }

    /**
     * Only code 200, the audio request made in onClick, is handled. A grant sets the shared flag.
     * A denial or an empty result shows a message whose OK button does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 200) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LearnBasic.audioPermissionGranted = true;
            } else {
                showDialog(getResources().getString(R.string.Sem_audio),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
            }
        }
    }

    /**
     * If the banner width no longer matches the current orientation, the main and alternate
     * banners are swapped and the one not in use is paused. The active banner is put at the top of
     * the layout when no ad view is present.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (LearnBasic.bannerAdView != null) {
            if (LearnBasic.bannerAdView.getAdSize().getWidth() == computeAdSize().getWidth()) {
                LearnBasic.bannerAdView.resume();
            } else {
                AdView aux = LearnBasic.bannerAdView;
                LearnBasic.bannerAdView = LearnBasic.bannerAdViewAlt;
                LearnBasic.bannerAdViewAlt = aux;

                LearnBasic.bannerAdView.resume();
                LearnBasic.bannerAdViewAlt.pause();
            }
            View rootView = findViewById(R.id.ll_principal);
            View adView = rootView.findViewById(R.id.adView);
            if (adView == null) {
                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll_principal);
                linearLayout.addView(LearnBasic.bannerAdView, 0);
            }
        }
        LearnBasic.isEnabled = true;

        // Rebuilds currentScore from the checked entry, so the transposed and tempo-shifted copy
        // sent to Exercicio does not carry over to the next run.
        if (scores != null && scores.size() > 0) {
            RadioGroup radioGroup = trilhas;
            // Verifica qual é o RadioButton selecionado
            int selectedRadioButtonIndex = radioGroup.indexOfChild(
                    radioGroup.findViewById(radioGroup.getCheckedRadioButtonId())
            );
            Song copy = new Song(scores.get(selectedRadioButtonIndex));
            currentScore = copy;
        } else
            finish();

        // The metronome text is reset to the plain speed only when the multiplier is 1.
        if (fator == 1)
            metronomo.setText(String.valueOf(LearnBasic.exerciseCountC + 120));
    }

    /**
     * A press starts a repeat thread only if none is held or still running. Release or cancel
     * clears `pressed`. Returning false leaves the button's own touch handling in place.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (pressed == false && nRepitions == 0) {
                pressed = true;
                startRepeat(view);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            pressed = false;
        }

        return false;
    }
}
