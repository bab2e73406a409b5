/*
 * Lists saved songs from a SongStore database through a SongCursorAdapter and opens the create,
 * share/download and MusicXML import screens. A picked document is parsed by MusicXmlImporter and
 * handed to Pre_exercicio_partitura through its static `scores` field before that activity starts.
 * A long-press context menu deletes the adapter's selected song and rebuilds the list. The
 * database helper is opened while the activity is active, then closed and set to null in onPause,
 * which makes onResume run initList again. The banner ad is shared with other screens through
 * LearnBasic.
 */
package com.allelia.criacao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.allelia.learnsing.LearnBasic;
import com.allelia.learnsing.R;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdSize;

import java.util.ArrayList;
import java.util.List;

import app.songlist.MusicXmlImporter;
import app.songlist.SongCursorAdapter;

public class Selecao_criacao extends Activity {
    /**
     * Null after onPause, which onResume and the delete handler take as the sign to rebuild the
     * list.
     */
    protected SongStore dbHelper;
    protected Cursor cursor;
    protected SongCursorAdapter adapter;
    protected Context context;
    /**
     * Column 1 of every row from getAllSongs, in cursor order, rebuilt whenever the list is
     * reloaded.
     */
    public static ArrayList<String> songNames;
    private ListView listView;

    /**
     * Opens a new store, closes any previous cursor and reads all song names. It then moves the
     * cursor before the first row and installs a new adapter, which also serves as the long-click
     * listener and supplies the id that delete uses.
     */
    private void initList() {
        registerForContextMenu(listView);
        dbHelper = new SongStore(this);
        dbHelper.openDatabase();
        // The old list's cursor is closed; its adapter is replaced below.
        if (cursor != null) cursor.close();
        cursor = dbHelper.getAllSongs();
        songNames = new ArrayList<String>();
        // With no rows, moveToFirst fails and isAfterLast is true, so the loop adds nothing.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            songNames.add(cursor.getString(1));
            cursor.moveToNext();
        }
        cursor.moveToFirst();
        // moveToFirst followed by moveToPrevious leaves the cursor before the first row for the
        // adapter.
        cursor.moveToPrevious();

        adapter = new SongCursorAdapter(this, cursor);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemLongClickListener(adapter);
    }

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
     * Shows the shared interstitial whenever it is present, once for each time the activity is
     * created.
     */
    private void releaseAds() {
        if (LearnBasic.interstitialAd != null)
            LearnBasic.interstitialAd.show(this);
    }

    protected void setupViews() {
        // Full Screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Removes title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.criacoes);
        listView = (ListView) findViewById(R.id.musicListViewGroup);
    }

    /**
     * Handles only request code 2, which the import button starts. A null parse result returns
     * without feedback. `scores` is set before startActivity because the next activity reads it in
     * onCreate.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 2
                && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                Uri uri = resultData.getData();

                List<Song> scores = MusicXmlImporter.parseScores(uri, this);
                if (scores == null)
                    return;

                Intent intent = new Intent(this, Pre_exercicio_partitura.class);
                Pre_exercicio_partitura.scores = scores;
                startActivity(intent);
            }

        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setupViews();
        releaseAds();
        // Clears the stored transposition that applyTranspose writes.
        LearnBasic.exerciseCountB = 0;

        initList();
    }

    /**
     * Any view not matched here passes its own id as "id_song", so song rows are expected to carry
     * their song id as the view id.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_criar:
                Intent intentCrie = new Intent(this, Crie.class);
                startActivity(intentCrie);
                break;

            case R.id.button_share_download:
                Intent intentShareDownload = new Intent(this, ShareDownload.class);
                startActivity(intentShareDownload);
                break;
            case R.id.button_import_music:
                // Opens the system document picker for any openable file, whatever its MIME type.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(intent, 2);
                break;
            default:
                Intent intentPreExercicio = new Intent(this,
                        Pre_exercicio_criado.class);
                intentPreExercicio.putExtra("id_song", v.getId());
                startActivity(intentPreExercicio);
                break;
        }
    }

    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        // Item 1 deletes and item 2 only closes the menu.
        MenuItem deletar = menu.add(Menu.NONE, 1, Menu.NONE, R.string.deletar);
        MenuItem cancelar = menu
                .add(Menu.NONE, 2, Menu.NONE, R.string.cancelar);

        deletar.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The helper is rebuilt first when onPause has cleared it, then the selected row
                // is deleted and the cursor, names and adapter are rebuilt in the same way as
                // initList.
                if (dbHelper == null) {
                    initList();
                }
                dbHelper.deleteById(
                        adapter.getSelectedId());

                if (dbHelper == null) {
                    initList();
                }

                cursor.close();
                cursor = dbHelper.getAllSongs();

                songNames = new ArrayList<String>();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    songNames.add(cursor.getString(1));
                    cursor.moveToNext();
                }
                cursor.moveToFirst();
                cursor.moveToPrevious();

                adapter = new SongCursorAdapter(context, cursor);
                listView.setAdapter(adapter);
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                listView.setOnItemLongClickListener(adapter);

                return false;
            }
        });

        cancelar.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return false;
            }
        });

    }

    /**
     * Closes the database and sets the helper to null, so the next onResume rebuilds the list with
     * a fresh helper.
     */
    protected void onPause() {
        super.onPause();
        dbHelper.close();
        dbHelper = null;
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
     * Clears the stored transposition and then calls openDatabase on the helper, which initList
     * has just rebuilt after a pause. The banner is handled as in
     * Pre_exercicio_partitura.onResume, swapped when its width no longer fits the orientation and
     * attached at the top when absent.
     */
    protected void onResume() {
        super.onResume();
        LearnBasic.exerciseCountB = 0;
        if (dbHelper == null) {
            initList();
        }
        dbHelper.openDatabase();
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
    }
}
