/*
 * Shows one phrase at a time in a RecorderFragment and lets the user step forward or back through
 * a phrase list and play each phrase's audio. The list comes from the intent. For a search or a
 * category it comes instead from a ServerDataController, whose result arrives on handler, replaces
 * data and builds the first page. indexCurrent and phraseCurrentEntry are the shared cursor: each
 * navigation method moves the index, then builds a new fragment for data.get(indexCurrent).
 * playSound plays the cached mp3 of phraseCurrentEntry and falls back to
 * HomeActivity.speakUSLocale of its Korean text when playback fails.
 */
package com.mivavo.learningkorean;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.awabe.englishvocab3000.R;
import com.mivavo.learningkorean.common.Def;
import com.mivavo.learningkorean.common.DefMessage;
import com.mivavo.learningkorean.common.Util;
import com.mivavo.learningkorean.controller.ServerDataController;
import com.mivavo.learningkorean.database.BookMarkDB;
import com.mivavo.learningkorean.entry.GeneralEntry;
import com.mivavo.learningkorean.fragment.RecorderFragment;
import com.mivavo.learningkorean.interfaceobject.OnClickPhrase;

import mivavo.lib.base.BaseActivity;
import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilLanguage;
import mivavo.lib.common.UtilRandom;
import mivavo.lib.common.UtilStorage;
import mivavo.lib.common.UtilToast;
import mivavo.lib.common.WebserviceMess;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class RecorderActivity extends BaseActivity implements OnClickPhrase {

    /**
     * Phrase list being browsed. It is replaced by the intent extra in onCreate and again by the
     * server result in handler, so it can be null.
     */
    ArrayList<GeneralEntry> data = new ArrayList<>();
    GeneralEntry phraseCurrentEntry = new GeneralEntry();
    GeneralEntry categoryEntry = new GeneralEntry();

    /**
     * Position of phraseCurrentEntry in data, kept in 0..data.size()-1 by the wrap-around in
     * nextQuestion and previousQuestion.
     */
    int indexCurrent = 0;
    RecorderFragment curentFragment;
    /**
     * -1 means no category came in the intent. Any other value makes onCreate load the category
     * from the server and switches navigation to random picks.
     */
    int categoryId = -1;
    boolean isSearch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UtilLanguage.updateLanguage(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Util.changeSystemStatusBar(com.mivavo.library.R.color.main_awabe, this);
        setContentView(R.layout.activity_recorder);

        // A missing extra leaves the list or category null.
        isSearch = getIntent().getBooleanExtra(DefMessage.EXTRA_PHRASE_OF_SEARCH, false);
        data = (ArrayList<GeneralEntry>) getIntent().getSerializableExtra(DefMessage.EXTRA_PHRASE_LIST_DATA);
        indexCurrent = getIntent().getIntExtra(DefMessage.EXTRA_POSITION_PHRASE_ENTRY, 0);
        categoryEntry = (GeneralEntry) getIntent().getSerializableExtra(Def.EXTRA_CATEFORY_ENTRY);

        if (categoryEntry != null)
            categoryId = categoryEntry.getId();

        findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.img_hand_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextQuestion();
            }
        });

        findViewById(R.id.img_hand_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousQuestion();
            }
        });

        initAds(true, true);

        // Only one source is used. A search loads all phrases, a category loads its phrases, and
        // otherwise the intent's list is shown at once. The two server paths render later, in
        // handler.
        if (isSearch)
            getAllData();
        else if (categoryId != -1)
            getData();
        else {
            UtilFunction.fadein(this, R.id.main_fragment, 1200);
            initSpeakPhrase();
        }

        // This runs before any server reply, so on the server paths data is still the intent's
        // list, or null. Handler calls it again once the loaded list arrives.
        downloadAudio();
    }

    /**
     * Opens DownloadAudioActivity for the category when its audio is not cached and the device is
     * online.
     */
    private void downloadAudio() {
        // Only a category knows its audio folder. Without one, or without phrases, nothing is
        // checked.
        if (categoryEntry == null || data == null || data.isEmpty())
            return;

        String folderAudioCache = Def.SDCARD_FOLDER + File.separator + categoryEntry.getSdcardAudioFolder();
        // Only the first phrase's mp3 is probed. If it is cached, the category's audio counts as
        // present and no download starts.
        File file = UtilStorage.getCacheFile(RecorderActivity.this, folderAudioCache, data.get(0).getMp3() + Def.TYPE_MP3_NAME);

        if (file != null)
            return;

        if (!UtilFunction.isOnline(this)) {
            UtilToast.showMessage(getString(com.mivavo.library.R.string.no_internet_connect_download_audio), RecorderActivity.this);
            return;
        }

        Intent intentDownload = new Intent(RecorderActivity.this, DownloadAudioActivity.class);
        intentDownload.putExtra(Def.EXTRA_CATEFORY_ENTRY, categoryEntry);
        startActivity(intentDownload);
    }

    //init question from data
    private void initSpeakPhrase() {
        if (data == null || data.size() == 0)
            return;

        // With a category, the starting phrase is chosen by UtilRandom over 0..size-1, given the
        // current index. Without one, the passed position is shown as is.
        if (categoryId != -1)
            indexCurrent = UtilRandom.getRandomIndex(indexCurrent, 0, data.size() - 1);

        phraseCurrentEntry = data.get(indexCurrent);
        curentFragment = RecorderFragment.newInstance(phraseCurrentEntry);
        // The fragment reports taps back through this listener, which lands in playSoundPhrase.
        curentFragment.setOnClickPhrase(this);

        changeFragment(curentFragment);
    }

    /**
     * Receives the ServerDataController result on the main thread for both getData and getAllData.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            WebserviceMess webserviceMess = (WebserviceMess) msg.obj;
            if (webserviceMess == null)
                return false;

            data = (ArrayList<GeneralEntry>) webserviceMess.getData();

            // setBookmark runs on the new list before the finishing check, so it runs even while
            // the screen is closing.
            new BookMarkDB(RecorderActivity.this).setBookmark(data);

            // A closing activity gets no new fragment and no download screen.
            if (isFinishing())
                return false;

            UtilFunction.fadein(RecorderActivity.this, R.id.main_fragment, 500);
            findViewById(R.id.prb_loading).setVisibility(View.GONE);

            initSpeakPhrase();

            downloadAudio();

            return false;
        }
    });

    private void getData() {
        // get data from server for this category
        WebserviceMess webserviceMess = new WebserviceMess();
        // The category's type serves as the server message id and its title as the request data.
        // This is only reached when categoryId != -1, which requires categoryEntry to be non-null.
        webserviceMess.setMessId(categoryEntry.getType());
        webserviceMess.setData(categoryEntry.getTitle());
        ServerDataController serverDataController = new ServerDataController(RecorderActivity.this, handler, webserviceMess);
        serverDataController.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void getAllData() {
        WebserviceMess webserviceMess = new WebserviceMess();
        webserviceMess.setMessId(Def.MESS_ID_GET_ALL_LIST_PHRASE);
        ServerDataController serverDataController = new ServerDataController(RecorderActivity.this, handler, webserviceMess);
        serverDataController.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The progress bar is shown only on this path, but handler hides it for both paths.
        findViewById(R.id.prb_loading).setVisibility(View.VISIBLE);
    }

    protected void changeFragment(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.replace(R.id.main_fragment, fragment, "fragment");

        // Server data may arrive after the activity state was saved, so the commit allows that
        // state loss. Any other failure is dropped and the previous phrase stays on screen.
        try {
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    /**
     * Animated variant used by navigation. When next is true the new page slides in from the
     * right, otherwise from the left. It uses plain commit, and any exception, such as committing
     * after state was saved, is swallowed, leaving the old page.
     */
    private void changeFragment(Fragment fragment, boolean next) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (next)
            transaction.setCustomAnimations(R.animator.slide_fragment_horizontal_right_in, R.animator.slide_fragment_horizontal_left_out);
        else
            transaction.setCustomAnimations(R.animator.slide_fragment_horizontal_left_in, R.animator.slide_fragment_horizontal_right_out);

        transaction.replace(R.id.main_fragment, fragment, "fragment");

        try {
            transaction.commit();
        } catch (Exception e) {
        }
    }


    /**
     * Without a category the index wraps: with 5 phrases, index 4 steps to 5 and becomes 0. With a
     * category, UtilRandom supplies the next index instead.
     */
    private void nextQuestion() {
        if (data == null || data.size() == 0)
            return;

        if (categoryId != -1) {
            indexCurrent = UtilRandom.getRandomIndex(indexCurrent, 0, data.size() - 1);
        } else {
            indexCurrent++;
            if (indexCurrent >= data.size())
                indexCurrent = 0;
        }

        phraseCurrentEntry = data.get(indexCurrent);
        curentFragment = RecorderFragment.newInstance(phraseCurrentEntry);
        curentFragment.setOnClickPhrase(this);

        changeFragment(curentFragment, true);
    }

    /**
     * Mirror of nextQuestion: with 5 phrases, index 0 steps to -1 and wraps to 4.
     */
    private void previousQuestion() {
        if (data == null || data.size() == 0)
            return;

        if (categoryId != -1) {
            indexCurrent = UtilRandom.getRandomIndex(indexCurrent, 0, data.size() - 1);
        } else {
            indexCurrent--;
            if (indexCurrent < 0)
                indexCurrent = data.size() - 1;
        }

        phraseCurrentEntry = data.get(indexCurrent);
        curentFragment = RecorderFragment.newInstance(phraseCurrentEntry);
        curentFragment.setOnClickPhrase(this);

        changeFragment(curentFragment, false);
    }



    /**
     * One player is reused across taps. It is reset on each play and released after a failure or
     * in onDestroy.
     */
    private MediaPlayer mp;

    /**
     * Returns true when the cached mp3 of phraseCurrentEntry starts playing. If anything throws,
     * it speaks the Korean text and returns false.
     */
    protected boolean playSound() {
        // play the sound for this word
        if (mp != null) {
            // reset puts the existing player back into the idle state so a new data source can be
            // set.
            mp.reset();
        }
        else
            mp = new MediaPlayer();

        try {
            // if media player is still playing it from last time then release it
            if (mp.isPlaying()) {
                mp.stop();
                mp.release();
            }

            // The folder every category's getSdcardAudioFolder() names, where downloadAudio's
            // download is unpacked.
            String folderAudio= Def.SDCARD_FOLDER + File.separator + Def.SDCARD_AUDIO_FOLDER + File.separator + Def.SDCARD_AUDIO_COMMUNICATE_FOLDER;
            File file = UtilStorage.getCacheFile(this, folderAudio, phraseCurrentEntry.getMp3() + Def.TYPE_MP3_NAME);

            // When the file is not cached no data source is set, so prepare below throws and the
            // catch falls back to speech.
            if (file!= null){
                FileInputStream fin = new FileInputStream(file);
                try {
                    mp.setDataSource(fin.getFD());
                } finally {
                    fin.close();
                }
            }

            mp.prepare();
            mp.setVolume(1f, 1f);
            mp.setLooping(false);
            mp.start();

            return true;

        } catch (Exception e) {
            // Releasing and dropping the player makes the next call create a fresh one.
            mp.release();
            mp = null;
            HomeActivity.speakUSLocale(phraseCurrentEntry.getKorean());
            return false;
        }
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
    public void playSoundPhrase(int position) {
        // position is ignored; the sound is always for phraseCurrentEntry, the phrase on screen.
        playSound();
    }
}
