/*
 * Builds the exercise list, hiding music rows by device language, and sends the id of a tapped row
 * to Pre_exercicio. Each onResume moves LearnBasic's shared banner into this layout, swapping the
 * two banner views when the screen width has changed, and loads an interstitial when none is held.
 * Then, depending on LearnBasic.pendingAdTrigger and a stored switch, it opens the reminder
 * settings or shows the interstitial. Last, it redraws every star image and elapsed-time label
 * from LearnBasic.starDatabase. onCreate must set the content view before onResume looks up any
 * view, and onPause detaches the banner so the next screen can attach it.
 */
package com.allelia.learnsing;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.singing.SingDataStore;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Locale;

/**
 * Exercise list showing stars and the time since each exercise was last practiced. It shares
 * banner, interstitial and database state through LearnBasic's static fields.
 */
public class Selecao_exercicio extends Activity implements View.OnClickListener {

    /**
     * Holds the hour or day count as text between the branches of updateStars, which is the only
     * method that uses it.
     */
    private String timeText;
    /**
     * Reused within one pass: it first holds the stored timestamp in milliseconds, then is
     * overwritten with the elapsed whole hours.
     */
    private long lastPlayedTime;
    /**
     * Set in onClick just before openExercise reads it, so the initial 0 is not sent by the code
     * shown here.
     */
    public int selectedExerciseId = 0;
    /**
     * The three arrays are index-aligned and must stay in the same order and length. updateStars
     * loops to exerciseViewIds.length and indexes the other two with the same i.
     */
    public static int[] starViewIds = {
            R.id.star_notas, R.id.star_maior1, R.id.star_salmonado,
            R.id.star_livro05, R.id.star_livro06, R.id.star_livro07,
            R.id.star_livro10, R.id.star_maior2, R.id.star_livro11,
            R.id.star_livro13, R.id.star_livro14, R.id.star_aumentada,
            R.id.star_maior3, R.id.star_sirene, R.id.star_musica1,
            R.id.star_exercicio002, R.id.star_salmonado2, R.id.star_livro17,
            R.id.star_livro19, R.id.star_livro20, R.id.star_livro21,
            R.id.star_livro22, R.id.star_livro25, R.id.star_livro28,
            R.id.star_livro29, R.id.star_aumentada2, R.id.star_sirene2,
            R.id.star_musica2, R.id.star_livro35, R.id.star_livro36,
            R.id.star_livro37, R.id.star_livro40, R.id.star_livro41,
            R.id.star_livro44, R.id.star_livro47, R.id.star_livro49,
            R.id.star_livro50, R.id.star_livro51, R.id.star_melisma,
            R.id.star_livro53, R.id.star_livro55, R.id.star_livro56,
            R.id.star_livro57, R.id.star_aleatorio, R.id.star_sirene3,
            R.id.star_musica3
    };
    /**
     * The ids serve both as clickable rows and as keys for getPointsForExercise and
     * getTimeForExercise, 46 entries in all. The sustain exercise, R.id.sustentacao, is not in
     * this array and is handled after the loop in updateStars.
     */
    public static int[] exerciseViewIds = {
            R.id.notas, R.id.maior1, R.id.salmonado,
            R.id.livro05, R.id.livro06, R.id.livro07,
            R.id.livro10, R.id.maior2, R.id.livro11, R.id.livro13,
            R.id.livro14,R.id.aumentada, R.id.maior3, R.id.sirene,
            R.id.musica1, R.id.exercicio002, R.id.salmonado2,
            R.id.livro17, R.id.livro19, R.id.livro20, R.id.livro21,
            R.id.livro22, R.id.livro25, R.id.livro28, R.id.livro29,
            R.id.aumentada2, R.id.sirene2, R.id.musica2,
            R.id.livro35,R.id.livro36, R.id.livro37,
            R.id.livro40, R.id.livro41, R.id.livro44,
            R.id.livro47, R.id.livro49, R.id.livro50, R.id.livro51,
            R.id.melisma, R.id.livro53, R.id.livro55, R.id.livro56,
            R.id.livro57,R.id.exercicio_aleatorio, R.id.sirene3,
            R.id.musica3
    };

    /**
     * Labels that receive the "hours ago" or "days ago" text for the exercise at the same index.
     */
    public static int[] starTextViewIds = {
            R.id.star_notast, R.id.star_maior1t, R.id.star_salmonadot,
            R.id.star_livro05t, R.id.star_livro06t, R.id.star_livro07t,
            R.id.star_livro10t, R.id.star_maior2t, R.id.star_livro11t,
            R.id.star_livro13t, R.id.star_livro14t,R.id.star_aumentadat, R.id.star_maior3t, R.id.star_sirenet,
            R.id.star_musica1t, R.id.star_exercicio002t, R.id.star_salmonado2t, R.id.star_livro17t,
            R.id.star_livro19t, R.id.star_livro20t, R.id.star_livro21t, R.id.star_livro22t,
            R.id.star_livro25t, R.id.star_livro28t, R.id.star_livro29t, R.id.star_aumentada2t,
            R.id.star_sirene2t, R.id.star_musica2t, R.id.star_livro35t,R.id.star_livro36t,
            R.id.star_livro37t, R.id.star_livro40t, R.id.star_livro41t, R.id.star_livro44t,
            R.id.star_livro47t, R.id.star_livro49t, R.id.star_livro50t, R.id.star_livro51t,
            R.id.star_melismat, R.id.star_livro53t, R.id.star_livro55t, R.id.star_livro56t,
            R.id.star_livro57t,R.id.star_aleatoriot, R.id.star_sirene3t, R.id.star_musica3t
    };

    /**
     * Called from onResume only after the store has been opened.
     */
    private void refreshStars() {
        updateStars();
    }

    /**
     * Must produce the same kind of size as LearnBasic.getWidthAdSize, because onResume compares
     * the two.
     */
    private AdSize getBannerAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        float screenWidth = displayMetrics.widthPixels;
        float density = displayMetrics.density;
        // The cast truncates, so 1080 px at density 2.625 gives 411.43 and becomes 411 dp.
        int adWidth = ((int) (screenWidth / density));
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    // Set up the layout and hide music rows depending on the language
    private void hideMusicRows() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Must run before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Every findViewById in this class depends on this call, which is why hideMusicRows must
        // run from onCreate before onResume.
        setContentView(R.layout.selecao_exercicios_fake);
        // Any other language code matches no case, and all three music rows stay visible.
        switch (Locale.getDefault().getLanguage()) {
            case "it": // Italian: remove 2 music rows
                findViewById(R.id.RLmusica2).setVisibility(View.GONE);
                findViewById(R.id.RLmusica3).setVisibility(View.GONE);
                findViewById(R.id.maior3).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                break;
            case "ru": // Russian: remove 3 music rows
                findViewById(R.id.RLmusica1).setVisibility(View.GONE);
                findViewById(R.id.RLmusica2).setVisibility(View.GONE);
                findViewById(R.id.RLmusica3).setVisibility(View.GONE);
                // The Russian layout also sets four other rows to WRAP_CONTENT, not only maior3.
                findViewById(R.id.sustentacao).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                findViewById(R.id.maior1).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                findViewById(R.id.maior2).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                findViewById(R.id.maior3).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                break;
            case "fr": // French: remove 1 music row
                findViewById(R.id.RLmusica3).setVisibility(View.GONE);
                break;
        }
        // Repeats the hides done in the switch. Setting GONE again has no further effect.
        if (Locale.getDefault().getLanguage().equals("ru")) {
            findViewById(R.id.RLmusica1).setVisibility(View.GONE);
            findViewById(R.id.RLmusica2).setVisibility(View.GONE);
            findViewById(R.id.RLmusica3).setVisibility(View.GONE);
        }
        if (Locale.getDefault().getLanguage().equals("it")) {
            findViewById(R.id.RLmusica2).setVisibility(View.GONE);
            findViewById(R.id.RLmusica3).setVisibility(View.GONE);
        }
        if (Locale.getDefault().getLanguage().equals("fr")) {
            findViewById(R.id.RLmusica3).setVisibility(View.GONE);
        }
    }

    /**
     * Pre_exercicio receives the clicked view id under the extra key "id_exercicio".
     */
    private void openExercise() {
        Intent intent = new Intent(this, Pre_exercicio.class);
        intent.putExtra("id_exercicio", selectedExerciseId);
        startActivity(intent);
    }

    public void updateStars() {
        // The static cursor is cleared before the reads below; the close at the end of this method
        // closes whatever cursor those reads leave here.
        SingDataStore.scoreCursor = null;
        // Reopens the shared store if another screen closed it.
        if ((LearnBasic.starDatabase == null) || (!LearnBasic.starDatabase.isOpen())) {
            // A new store is opened at once, so the loop below reads from an open store.
            LearnBasic.starDatabase = new SingDataStore(this);
            LearnBasic.starDatabase.ensureOpen();
        }
        // Set star images and the time since each exercise was last practiced
        for (int i = 0; i < exerciseViewIds.length; i++) {
            ImageView starImageView = findViewById(starViewIds[i]);
            // Scores are looked up by the row's view id, not by the array index.
            int score = LearnBasic.starDatabase.getPointsForExercise(exerciseViewIds[i]);
            // Score bands: 0–29 gives star0, 30–49 star1, 50–59 star2, 60–69 star3, 70–89 star4,
            // and 90 or more star5.
            if (score < 30) {
                starImageView.setImageResource(R.drawable.star0);
            }else if (score < 50) {
                starImageView.setImageResource(R.drawable.star1);
            } else if (score < 60) {
                starImageView.setImageResource(R.drawable.star2);
            } else if (score < 70) {
                starImageView.setImageResource(R.drawable.star3);
            } else if (score < 90) {
                starImageView.setImageResource(R.drawable.star4);
            } else if (score >= 90) {
                // This last test holds for every score the earlier branches let through, so one
                // image is always set.
                starImageView.setImageResource(R.drawable.star5);
            }
            TextView textView = findViewById(starTextViewIds[i]);
            // A stored time in milliseconds since the epoch, compared against the current clock
            // below.
            lastPlayedTime = LearnBasic.starDatabase.getTimeForExercise(exerciseViewIds[i]);
            // Zero or less means never practiced, and the text is left as it is.
            if (lastPlayedTime > 0) {
                // Elapsed whole hours. For example, 90,000,000 ms / 3,600,000 = 25.
                lastPlayedTime = (System.currentTimeMillis() - lastPlayedTime) / 3600000L;
                // Under one day the label shows hours. For example, 5 elapsed hours shows 5 with
                // the hour suffix.
                if (lastPlayedTime < 24) {
                    // Below 24, the number has at most two digits, so the substring is the whole
                    // number.
                    if (String.valueOf(lastPlayedTime).length() < 2) {
                        timeText = String.valueOf(lastPlayedTime).substring(0, 1);
                    } else {
                        timeText = String.valueOf(lastPlayedTime).substring(0, 2);
                    }
                    textView.setText(timeText + getString(R.string.horaAtras));
                } else if ((lastPlayedTime / 24) < 99) {
                    // Whole days by integer division. For example, 50 hours / 24 = 2 days.
                    if (String.valueOf(lastPlayedTime / 24).length() < 2) {
                        timeText = String.valueOf(lastPlayedTime / 24).substring(0, 1);
                    } else {
                        timeText = String.valueOf(lastPlayedTime / 24).substring(0, 2);
                    }
                    textView.setText(timeText + getString(R.string.diaAtras));
                } else if ((lastPlayedTime / 24) >= 99) {
                    // Ninety-nine days or more clears the label. For example, 2400 hours / 24 =
                    // 100.
                    textView.setText("");
                }
            }
        }
        // Sustained
        TextView textoS = findViewById(R.id.segundosS);
        // Get sustained time
        int score = LearnBasic.starDatabase.getPointsForExercise(R.id.sustentacao);
        // -1 is shown as a maximum of 0 seconds.
        if (score == -1) {
            textoS.setText(getString(R.string.maximo) + "0s");
        } else {
            // For this exercise the stored points are shown as the longest sustained time in
            // seconds.
            textoS.setText(getString(R.string.maximo) + score + "s");
            // Get time
            TextView textView = findViewById(R.id.segundosSt);
            // Unlike the loop, there is no check for a time of zero here. A stored 0 yields
            // hundreds of thousands of elapsed hours, so the last branch clears the label.
            lastPlayedTime = LearnBasic.starDatabase.getTimeForExercise(R.id.sustentacao);
            // Same hour and day rules as the loop above.
            lastPlayedTime = (System.currentTimeMillis() - lastPlayedTime) / 3600000L;
            if (lastPlayedTime < 24) {
                if (String.valueOf(lastPlayedTime).length() < 2) {
                    timeText = String.valueOf(lastPlayedTime).substring(0, 1);
                } else {
                    timeText = String.valueOf(lastPlayedTime).substring(0, 2);
                }
                textView.setText(timeText + getString(R.string.horaAtras));
            } else if ((lastPlayedTime / 24) < 99) {
                if (String.valueOf(lastPlayedTime / 24).length() < 2) {
                    timeText = String.valueOf(lastPlayedTime / 24).substring(0, 1);
                } else {
                    timeText = String.valueOf(lastPlayedTime / 24).substring(0, 2);
                }
                textView.setText(timeText + getString(R.string.diaAtras));
            } else if ((lastPlayedTime / 24) >= 99) {
                textView.setText("");
            }
        }
        // Closes the cursor the store reads above left in the shared static.
        SingDataStore.scoreCursor.close();
    }

    /**
     * Stores into LearnBasic.interstitialAd but does not touch LearnBasic's adLoading flag.
     */
    protected void loadInterstitialAd() {
        // The load finishes asynchronously. The callbacks write LearnBasic's static field, so the
        // home screen sees the same ad.
        InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID",
                new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        // A failed load leaves no ad, so the next onResume here tries again.
                        LearnBasic.interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd interstitial) {
                        LearnBasic.interstitialAd = interstitial;
                        interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Clearing the shared field after the ad closes lets the next
                                // onResume on either screen load a fresh one.
                                LearnBasic.interstitialAd = null;
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                            }
                        });
                    }
                });
    }

    @Override
    public void onClick(View view) {
        // The clicked view id itself is passed on as the exercise id, so view ids act as exercise
        // keys.
        selectedExerciseId = view.getId();
        // Every row registered with this listener starts an exercise, with no check on which view
        // was tapped.
        openExercise();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Also sets the window flags and the content view, so it has to come first.
        hideMusicRows();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The banner is detached before super.onPause.
        if (LearnBasic.bannerAdView != null) {
            // The shared view is paused before it is detached, so it does not keep refreshing off
            // screen.
            LearnBasic.bannerAdView.pause();
            // Both banner views use R.id.adView, so this finds either one if it is attached.
            if (findViewById(R.id.ll_principal).findViewById(R.id.adView) != null) {
                LinearLayout mainLayout = findViewById(R.id.ll_principal);
                // A view can have only one parent, so the shared banner must leave this layout
                // before another activity can add it.
                mainLayout.removeView(LearnBasic.bannerAdView);
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (LearnBasic.bannerAdView != null) {
            // The size the current view was loaded with, compared against the width derived now.
            AdSize adSizeValue = LearnBasic.bannerAdView.getAdSize();
            // Same swap rule as in LearnBasic.onResume.
            if (adSizeValue.getWidth() == getBannerAdSize().getWidth()) {
                LearnBasic.bannerAdView.resume();
            } else {
                // The views trade places in the static fields, so LearnBasic sees the new roles
                // too.
                AdView bannerAdAux = LearnBasic.bannerAdView;
                LearnBasic.bannerAdView = LearnBasic.bannerAdViewAlt;
                LearnBasic.bannerAdViewAlt = bannerAdAux;
                LearnBasic.bannerAdView.resume();
                LearnBasic.bannerAdViewAlt.pause();
            }
            if (findViewById(R.id.ll_principal).findViewById(R.id.adView) == null) {
                LinearLayout mainLayout = findViewById(R.id.ll_principal);
                // Index 0 puts the banner at the top of the main layout.
                mainLayout.addView(LearnBasic.bannerAdView, 0);
            }
        }
        // Reloads whenever no ad is held, even if LearnBasic started a load that has not finished.
        if (LearnBasic.interstitialAd == null) {
            loadInterstitialAd();
        }

        // The same preferences file LearnBasic reads for its alarms.
        SharedPreferences prefs = this.getSharedPreferences(getString(R.string.configuracoesNotificacoes), MODE_PRIVATE);
        // Open the reminder settings when enabled, otherwise show the interstitial when due
        if (prefs.getBoolean("3", true) && (LearnBasic.pendingAdTrigger > 1)) {
            // Resetting to 1 keeps the settings screen from opening again on the next resume.
            LearnBasic.pendingAdTrigger = 1;
            Intent intent = new Intent(this, ConfiguraAlarme.class);
            startActivity(intent);
        } else if ((LearnBasic.pendingAdTrigger >= 2) && (LearnBasic.interstitialAd != null)) {
            LearnBasic.pendingAdTrigger = 0;
            // Shows over this activity; the dismiss callback then clears
            // LearnBasic.interstitialAd.
            LearnBasic.interstitialAd.show(this);
        }

        if (LearnBasic.starDatabase == null) {
            LearnBasic.starDatabase = new SingDataStore(this);
        }

        // Called on every resume, whether or not the store was just created, so refreshStars reads
        // from an open store.
        LearnBasic.starDatabase.ensureOpen();
        // Runs after ensureOpen, so the scores are read from an open store.
        refreshStars();
    }

}
