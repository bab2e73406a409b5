/*
 * Main menu screen of the singing app. On creation it goes fullscreen, starts the ad SDK and an
 * interstitial load, and builds two banner views once per process. It also opens the data store,
 * derives a screen scale, asks for microphone permission and schedules weekly reminder alarms from
 * saved settings. Clicks open the exercise, settings or creation screens, but only once a singer
 * type is known; otherwise a dialog asks for the type, stores it, and then opens the screen
 * remembered from the click. onResume swaps the banner views if the orientation changed, puts back
 * the banner that onPause removed, reloads the interstitial when needed and refreshes the star
 * count.
 */
package com.allelia.learnsing;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.allelia.criacao.Selecao_criacao;

import app.singing.SingDataStore;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Calendar;

/**
 * Acts as its own click listener, so onClick must handle every button wired to this activity, the
 * rate button included.
 */
public class LearnBasic extends Activity implements View.OnClickListener {

    public static int appCode = 8820;
    public static String cachedText;
    public static int fullscreenFlag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
    public static float screenScale;
    private TextView starCountView;
    public static AdView bannerAdView;
    public static AdView bannerAdViewAlt;
    public static int pendingAdTrigger = 1;
    public static AdSize bannerAdSize;
    public static AdSize bannerAdSizeAlt;
    private boolean adLoading = false;
    private int clickedViewId;
    /**
     * Passed to requestPermissions with request code 200; the result comes back in
     * onRequestPermissionsResult under that same code.
     */
    private String[] permissions = { "android.permission.RECORD_AUDIO"};
    public static InterstitialAd interstitialAd;
    public static Calendar calendar;
    /**
     * Set once, when the class is first initialized, not each time the activity is created,
     * because the field is static.
     */
    public static long startTimeMillis = System.currentTimeMillis();
    public static SingDataStore starDatabase;
    private int screenWidth;
    int screenHeight;
    public static float refreshRate;
    public static String singerType = null;
    public static int singerTypeIndex = 0;
    public static int extraCounter = 0;
    public static int retryCount = 0;
    public static int exerciseCountA = 0;
    public static int exerciseCountB = 0;
    public static int exerciseCountC = 0;
    public static boolean isPaused = false;
    public static boolean isStarted = false;
    public static boolean isEnabled = false;
    public static int maxLimit = 20;
    public static boolean audioPermissionGranted = false;
    public static String notificationChannelId = "NotificationRoutine";

    // Check if singer type is set, prompt dialog if not
    private boolean checkSingerType(){
        // A null type means none is stored yet. The dialog's button handlers set the type and call
        // this method again, so the second call takes the else branch.
        if (singerType == null) {
            showSingerDialog();
            return false;
        } else {
            String[] singerArray = getResources().getStringArray(R.array.tipo_cantor);
            // Sets the index by exact match against the first two entries of the singer type
            // array. A value matching neither keeps the previous index, yet the method still
            // returns true.
            if (singerType.compareTo(singerArray[0]) == 0) {
                singerTypeIndex = 0;
            }
            else if (singerType.compareTo(singerArray[1]) == 0) {
                singerTypeIndex = 1;
            }
            return true;
        }
    }

    /**
     * Guarded to API 26 and up, where NotificationChannel exists. The channel id is
     * notificationChannelId.
     */
    private void createNotificationChannel2() {
        // Create the notification channel (required for Android 8.0+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(notificationChannelId, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Converts the width from pixels to dp before asking for an adaptive banner. For example, 1080
     * px at density 2.75 gives 392 dp.
     */
    private AdSize getWidthAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Passes the height as the banner width, which gives the size the banner would need after a
     * rotation. The alternate view is sized this way so onResume can swap it in when the width no
     * longer matches.
     */
    private AdSize getHeightAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float heightPixels = outMetrics.heightPixels;
        float density = outMetrics.density;
        int adHeight = ((int) (heightPixels / density));
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adHeight);
    }

    /**
     * Fills screenWidth and screenHeight, which onCreate reads right afterwards to compute
     * screenScale.
     */
    private void measureScreen() {
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        screenWidth = screenSize.x;
        screenHeight = screenSize.y;
    }

    /**
     * Each view gets its own request. Only the alternate view is paused after loading.
     */
    private void loadBannerAds() {
        AdRequest banner1 = new AdRequest.Builder().build();
        AdRequest banner2 = new AdRequest.Builder().build();
        bannerAdSize = getWidthAdSize();
        bannerAdSizeAlt = getHeightAdSize();
        bannerAdView.setAdSize(bannerAdSize);
        // Each view keeps the size computed for its orientation. onResume compares only the main
        // view's width against a fresh width-based size.
        bannerAdViewAlt.setAdSize(bannerAdSizeAlt);
        bannerAdView.loadAd(banner1);
        bannerAdViewAlt.loadAd(banner2);
        bannerAdViewAlt.pause();
    }

    /**
     * The listener is attached to the only button, labelled OK.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener onClickNo) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", onClickNo)
                .create()
                .show();
    }

    /**
     * Relies on clickedViewId being saved by onClick, because the singer dialog answers after
     * onClick has already returned. Any other id starts nothing.
     */
    public void openSelectedActivity() {
        if (clickedViewId == R.id.exercicio) {
            startActivity(new Intent(this, Selecao_exercicio.class));
        } else if (clickedViewId == R.id.configuracoes) {
            startActivity(new Intent(this, Configuracoes.class));
        } else if (clickedViewId == R.id.create) {
            startActivity(new Intent(this, Selecao_criacao.class));
        }
    }

    protected void loadInterstitialAd() {
        // Cleared in the dismissed callback and on a failed load below. onResume reloads only when no ad
        // is held and this flag is false.
        adLoading = true;
        InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID",
                new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        // Clearing the reference lets onResume's null check start a new load.
                        interstitialAd = null;
                        adLoading = false;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd interstitial) {
                        // Stored in a static field. The full-screen callback below clears the
                        // reference and the flag once the ad is dismissed.
                        interstitialAd = interstitial;
                        interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                interstitialAd = null;
                                adLoading = false;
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
        // The rate button is handled before the store check, so it works even when the store is
        // closed.
        if (view.getId() == R.id.rate) {
            Toast.makeText(getApplicationContext(), R.string.obrigado, Toast.LENGTH_LONG).show();
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.allelia.learnsing")));
            return;
        }
        // The other buttons do nothing until the store exists and is open, because the singer type
        // check may write to it.
        if (starDatabase == null || !starDatabase.isOpen()) {
            return;
        }

        // Saved before checkSingerType, so that openSelectedActivity can act on it later if the
        // dialog has to be shown first.
        clickedViewId = view.getId();

        if (checkSingerType()) {

            if (view.getId() == R.id.exercicio) {
                startActivity(new Intent(this, Selecao_exercicio.class));
            } else if (view.getId() == R.id.configuracoes) {
                startActivity(new Intent(this, Configuracoes.class));
            } else if (view.getId() == R.id.create) {
                startActivity(new Intent(this, Selecao_criacao.class));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature has to come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_learn_basic_ads);

        // AdMob SDK Initialization
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });

        // Load for interstitial ads
        loadInterstitialAd();

        // The views are static, so they are built and loaded only on the first creation in a
        // process. Later instances rely on onResume to put the banner back into their layout.
        if ((bannerAdView == null) || (bannerAdViewAlt == null)) {
            // Create banner ad views
            bannerAdView = new AdView(this);
            bannerAdViewAlt = new AdView(this);

            // Both banner views share the adView id
            bannerAdView.setId(R.id.adView);
            bannerAdViewAlt.setId(R.id.adView);

            bannerAdView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            bannerAdViewAlt.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");

            // Add the banner ad view to the layout
            LinearLayout mainLayout = findViewById(R.id.ll_principal);
            // Index 0 places the banner at the top of the layout. Only the main view is added
            // here; the alternate view joins the layout only after onResume swaps the two.
            mainLayout.addView(bannerAdView, 0);

            // Load banner ads
            loadBannerAds();
        }

        // Open or create the database
        starDatabase = new SingDataStore(this);
        // Opened before the reads below that use the store, the user type lookup among them.
        starDatabase.ensureOpen();
        starCountView = findViewById(R.id.atual_estrelas);
        TextView totalStars = findViewById(R.id.total_estrelas);
        // The maximum is five stars per entry in starViewIds, so 12 entries show 60.
        totalStars.setText(String.valueOf(Selecao_exercicio.starViewIds.length * 5));

        // Get the screen size
        measureScreen();
        // A null result leaves singerType unset, so the first menu click opens the singer dialog.
        singerType = starDatabase.getUserType();
        // Takes the smaller screen dimension, which does not change with rotation. For example,
        // 1080x2340 gives 1080, and 1080 / 240 = 4.5.
        if (screenHeight < screenWidth) {
            screenScale = screenHeight;
        } else {
            screenScale = screenWidth;
        }

        // Screen size divided by reference size (240)
        screenScale = screenScale / 240.0F;
        // Get refresh rate
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        refreshRate = display.getRefreshRate();

        // Check permissions (Android 6.0+)
        if ((Build.VERSION.SDK_INT >= 23) && (!audioPermissionGranted)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(LearnBasic.this, android.Manifest.permission.RECORD_AUDIO)) {
                ActivityCompat.requestPermissions(LearnBasic.this, permissions, 200);
            } else {
                ActivityCompat.requestPermissions(LearnBasic.this, permissions, 200);
            }
        }

        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        createNotificationChannel2();

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, BroadcastReceiverAlarm.class);
        // Check for alarms for any of the 7 days
        for (int i = 1; i <= 7; i++) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, i, intent, PendingIntent.FLAG_NO_CREATE);
            if (pendingIntent != null) {
                // An alarm is already scheduled, nothing more to set up
                if (alarmManager != null) return;
            }
        }

        // Get saved settings from SharedPreferences
        SharedPreferences prefs = this.getSharedPreferences(getString(R.string.configuracoesNotificacoes), MODE_PRIVATE);
        // Both values are stored as strings and parsed with Integer.parseInt below, so a
        // non-numeric value would throw NumberFormatException. The defaults give 19:00.
        String minutes = prefs.getString("1", "00");
        String hours = prefs.getString("2", "19");

        // Set repeating alarms for each enabled day
        for (int day = 1; day <= 7; day++) {
            // The key is "3" followed by the day number, for example "35" for day 5.
            if (prefs.getBoolean("3" + day, false)) {
                // The day number is the request code, so each weekday gets its own PendingIntent,
                // matching the lookups above.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, day, intent, 0);
                Calendar calendar1 = Calendar.getInstance();
                calendar1.setTimeInMillis(System.currentTimeMillis());
                calendar1.set(Calendar.SECOND, 0);
                calendar1.set(Calendar.MINUTE, Integer.parseInt(minutes));
                calendar1.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hours));
                // Calendar numbers Sunday as 1 and Saturday as 7, and setting the weekday moves
                // the date within the current week.
                calendar1.set(Calendar.DAY_OF_WEEK, day);
                // A time already past moves one week ahead. For example, on Wednesday at 20:00, a
                // Wednesday (day 4) alarm at 19:00 first fires the following Wednesday.
                if (calendar1.getTimeInMillis() < System.currentTimeMillis()) {
                    calendar1.add(Calendar.DAY_OF_YEAR, 7);
                }
                // RTC_WAKEUP uses wall-clock time and wakes the device. The alarm then repeats
                // every week.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar1.getTimeInMillis(),
                        DateUtils.WEEK_IN_MILLIS, pendingIntent);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (bannerAdView != null) {
            bannerAdView.pause();
            // The banner is removed on pause so that onResume can add back whichever view is
            // current, which may be the other view after a swap.
            if (findViewById(R.id.ll_principal).findViewById(R.id.adView) != null) {
                LinearLayout mainLayout = findViewById(R.id.ll_principal);
                mainLayout.removeView(bannerAdView);
            }
        }
    }

    // Handle permissions
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 200: // CODE_REQUEST_AUDIO_PERMISSION :
                // An empty result array, as from a cancelled request, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    audioPermissionGranted = true;
                } else {
                    // Show a dialog box explaining there will be no audio
                    showMessageDialog(getResources().getString(R.string.Sem_audio), new DialogInterface.OnClickListener() {
                        // The handler is empty, so OK only closes the dialog.
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bannerAdView != null) {
            AdSize currentAdSize = bannerAdView.getAdSize();
            // A width that differs from the fresh width-based size means the orientation changed
            // since loading. The two views then trade roles, so the view sized for the new
            // orientation is resumed and shown.
            if (currentAdSize.getWidth() == getWidthAdSize().getWidth()) {
                bannerAdView.resume();
            } else {
                AdView bannerAdAux = bannerAdView;
                bannerAdView = bannerAdViewAlt;
                bannerAdViewAlt = bannerAdAux;
                bannerAdView.resume();
                bannerAdViewAlt.pause();
            }
            // Adds the current banner only if no view with the adView id is already in the layout,
            // which avoids adding it twice.
            if (findViewById(R.id.ll_principal).findViewById(R.id.adView) == null) {
                LinearLayout mainLayout = findViewById(R.id.ll_principal);
                mainLayout.addView(bannerAdView, 0);
            }
        }
        // Starts a new load only when no ad is held and none is in flight, using the flag set in
        // loadInterstitialAd.
        if ((interstitialAd == null) && (!adLoading)) {
            loadInterstitialAd();
        }

        // Rebuilt if the static reference is null, then opened, before it is read.
        if (starDatabase == null) {
            starDatabase = new SingDataStore(this);
        }

        starDatabase.ensureOpen();
        // Refreshed on every resume, so points earned on other screens show up on return.
        starCountView.setText(String.valueOf(starDatabase.getTotalPoints()));
        starDatabase.loadVariables();
    }

    @Override
    public void onStart() {
        // Only calls the superclass method.
        super.onStart();
    }

    @Override
    public void onStop() {
        // Only calls the superclass method.
        super.onStop();
    }

    // Dialog to choose singer type
    public void showSingerDialog() {
        // The positive button picks the first singer type and the negative button the second. Both
        // labels come from the same array that checkSingerType compares against.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getResources().getString(R.string.dialog_sexo_titulo));
        dialogBuilder.setMessage(getResources().getString(R.string.dialog_sexo_mensagem));
        dialogBuilder.setPositiveButton(getResources().getStringArray(R.array.tipo_cantor)[0], new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                singerType = getResources().getStringArray(R.array.tipo_cantor)[0];
                // The choice is saved first, then checkSingerType recomputes singerTypeIndex, and
                // then the screen from the original click is opened.
                starDatabase.insertUser(singerType);
                checkSingerType();
                openSelectedActivity();
            }
        });
        dialogBuilder.setNegativeButton(getResources().getStringArray(R.array.tipo_cantor)[1], new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                singerType = getResources().getStringArray(R.array.tipo_cantor)[1];
                starDatabase.insertUser(singerType);
                checkSingerType();
                openSelectedActivity();
            }
        });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }
}
