/*
 * Loads every phrase from the server and shows them through one PhraseAdapter bound to both a
 * ListView and a GridView, filtering that adapter as the user types. A tap on a phrase comes back
 * through playSoundPhrase, which takes the adapter's list and the tapped position, then playSound
 * plays that phrase's cached mp3. When the mp3 is missing and the device is online, the phrase's
 * title is sent to the server to look up its category, and handlerdownloadCategory opens
 * DownloadAudioActivity for it. Leaving goes through finish, which first shows an interstitial ad
 * if initAds loaded one.
 */
package com.mivavo.learningkorean;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.awabe.englishvocab3000.R;
import com.mivavo.learningkorean.adapter.PhraseAdapter;
import com.mivavo.learningkorean.common.Def;
import com.mivavo.learningkorean.common.Util;
import com.mivavo.learningkorean.controller.ServerDataController;
import com.mivavo.learningkorean.database.BookMarkDB;
import com.mivavo.learningkorean.entry.GeneralEntry;
import com.mivavo.learningkorean.interfaceobject.OnClickPhrase;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilLanguage;
import mivavo.lib.common.UtilStorage;
import mivavo.lib.common.UtilToast;
import mivavo.lib.common.WebserviceMess;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class SearchActivity extends Activity implements OnClickPhrase {

    ListView list;
    GridView gridView;
    EditText etsearch;
    /**
     * Phrases from the server, replaced by adapter.getData() on each tap. It is null until the
     * server replies.
     */
    ArrayList<GeneralEntry> lstphrase;

    ImageView img_delete;

    /**
     * Index of the tapped phrase in lstphrase, set by playSoundPhrase just before playSound reads
     * it.
     */
    int indexCurrentEntry = 0;

    /**
     * Shared by list and gridView. It is null until the server reply arrives, so each use below
     * checks for null.
     */
    PhraseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UtilLanguage.updateLanguage(this);
        Util.changeSystemStatusBar(R.color.main_awabe_status_bar, this);
        setContentView(R.layout.activity_search);
        list = (ListView) findViewById(R.id.listphrase);
        gridView = (GridView) findViewById(R.id.gridview_phrase);
        img_delete = (ImageView) findViewById(R.id.img_delete);

        // The reply arrives later through a Handler and only touches list and gridView, which are
        // already found above.
        getdata();

        img_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText fires onTextChanged, which turns filtering off and hides this button.
                etsearch.setText("");
            }
        });

        etsearch = (EditText) findViewById(R.id.etsearch);
        etsearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Done only hides the keyboard, because filtering already runs on each keystroke.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    UtilFunction.closeKeyboard(SearchActivity.this, etsearch);
                    return true;
                }
                return false;
            }

        });
        etsearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!etsearch.getText().toString().equals(""))
                    img_delete.setVisibility(View.VISIBLE);
                else
                    img_delete.setVisibility(View.GONE);


                // Filtering starts at two characters: "a" shows the full list, while "ab" filters
                // by "ab". Below that, filtering is switched off and an empty filter is applied.
                if (etsearch.getText().toString().length() > 1) {

                    if (adapter != null)
                        adapter.setFiltering(true);

                    if (adapter != null)
                        adapter.getFilter().filter(s.toString());

                } else {
                    if (adapter != null)
                        adapter.setFiltering(false);

                    if (adapter != null)
                        adapter.getFilter().filter("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        findViewById(R.id.img_back).setVisibility(View.VISIBLE);
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initAds();
    }

    private void getdata() {

        // get all phrases from server
        WebserviceMess webserviceMess = new WebserviceMess();
        webserviceMess.setMessId(Def.MESS_ID_GET_ALL_LIST_PHRASE);


        ServerDataController serverDataController = new ServerDataController(this, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // The views fade in even when the reply carries no message.
                UtilFunction.fadeInView(list, 500);
                UtilFunction.fadeInView(gridView, 500);

                WebserviceMess webserviceMess = (WebserviceMess)  msg.obj;
                if (webserviceMess == null)
                    return false;

                lstphrase = (ArrayList<GeneralEntry>) webserviceMess.getData();

                new BookMarkDB(SearchActivity.this).setBookmark(lstphrase);

                // One adapter in search mode feeds both the list and the grid, so the filter
                // applies to both.
                adapter = new PhraseAdapter(SearchActivity.this, lstphrase, SearchActivity.this);
                adapter.setSearch(true);

                list.setAdapter(adapter);

                gridView.setAdapter(adapter);

                return false;
            }
        }), webserviceMess);
        serverDataController.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    MediaPlayer mp;

    /**
     * Returns true only when a cached mp3 starts playing. A missing file leads to the offline
     * toast or to the category download, and any exception leads to the Korean text being spoken.
     */
    protected boolean playSound() {
        if (mp != null) {
            mp.reset();
        }
        else
            mp = new MediaPlayer();

        try {
            // if media player is still playing it from last time then release it
            if (mp.isPlaying()) {
                mp.stop();
                mp.release();
                mp = new MediaPlayer();
            }

            String folderAudio= Def.SDCARD_FOLDER + File.separator + Def.SDCARD_AUDIO_FOLDER + File.separator + Def.SDCARD_AUDIO_COMMUNICATE_FOLDER;
            // Reads the phrase at indexCurrentEntry in lstphrase, which playSoundPhrase has just
            // replaced with the adapter's list.
            File file= UtilStorage.getCacheFile(this,folderAudio,lstphrase.get(indexCurrentEntry).getMp3()+Def.TYPE_MP3_NAME);

            if (file != null) {
                FileInputStream fin = new FileInputStream(file);
                try {
                    mp.setDataSource(fin.getFD());
                } finally {
                    fin.close();
                }
            } else {
                // The file cannot be fetched offline, so the user is told and nothing plays.
                if (!UtilFunction.isOnline(SearchActivity.this)) {
                    UtilToast.showMessage(getString(com.mivavo.library.R.string.no_internet_connect_download_audio), SearchActivity.this);
                    return false;
                }

                // The phrase's category is sent with message 7 to find the category's audio. Nothing
                // plays on this tap; the download screen opens instead.
                downloadAudioCategory(lstphrase.get(indexCurrentEntry).getTitle());
                return false;
            }

            mp.prepare();
            mp.setVolume(1f, 1f);
            mp.setLooping(false);
            mp.start();

            return true;
        } catch (Exception e) {
            mp.release();
            mp = null;
            HomeActivity.speakUSLocale(lstphrase.get(indexCurrentEntry).getKorean());
            return false;
        }
    }

    /**
     * Opens the download screen for the category the server returned for that name.
     */
    Handler handlerdownloadCategory = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            WebserviceMess webserviceMess = (WebserviceMess) msg.obj;
            if (webserviceMess == null)
                return false;

            GeneralEntry categoryEntry = (GeneralEntry) webserviceMess.getData();

            Intent intentDownload = new Intent(SearchActivity.this, DownloadAudioActivity.class);
            intentDownload.putExtra(Def.EXTRA_CATEFORY_ENTRY, categoryEntry);
            startActivity(intentDownload);
            return false;
        }
    });

    /**
     * Asks the server for the category named categoryName, and the reply goes to
     * handlerdownloadCategory.
     */
    private void downloadAudioCategory(String categoryName) {
        WebserviceMess webserviceMess = new WebserviceMess();
        webserviceMess.setMessId(Def.MESS_ID_GET_CATEGORY);
        webserviceMess.setData(categoryName);
        ServerDataController serverDataController = new ServerDataController(SearchActivity.this, handlerdownloadCategory, webserviceMess);
        serverDataController.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void playSoundPhrase(int position) {
        indexCurrentEntry = position;

        // The adapter's list replaces lstphrase before indexing, so position is applied to the
        // list the adapter returns.
        if (adapter!= null)
            lstphrase = adapter.getData();

        playSound();
    }

    @Override
    protected void onDestroy() {
        if (mp != null) {
            mp.release();
            mp = null;
        }
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        // Back goes through finish, so the interstitial also shows on back.
        finish();
    }

    @Override
    public void finish() {
        // The ad is shown before the activity closes. Nothing shows when offline or when no ad has
        // loaded.
        displayInterstitial();
        super.finish();
    }

    private InterstitialAd interstitial;

    protected void initAds() {

        // When offline, no ad is created and interstitial stays null, which displayInterstitial
        // checks for.
        if (!UtilFunction.isOnline(this))
            return;

        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.admod_id_full));

        Bundle extras = new Bundle();

        // An empty extras bundle is passed to the AdMob adapter, with child-directed treatment set
        // to false.
        AdRequest adRequest = new AdRequest.Builder()
                .tagForChildDirectedTreatment(false)
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });
        interstitial.loadAd(adRequest);
    }

    public void displayInterstitial() {

        if (!UtilFunction.isOnline(this))
            return;
        try {
            // Any exception while showing is ignored, so finish still goes ahead.
            if (interstitial != null && interstitial.isLoaded()) {
                interstitial.show();
            }
        } catch (Exception e) {
        }
    }

}
