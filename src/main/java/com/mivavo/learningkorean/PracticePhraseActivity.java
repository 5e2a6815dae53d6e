/*
 * Shows one phrase at a time in a fragment, lets the user step forward or back through the list,
 * and scores the user's spoken attempt at the phrase's Korean text as one to five stars, which
 * BookMarkDB stores. The list comes from intent extras, or from ServerDataController, whose result
 * reaches handler; handler then builds the first fragment and checks for cached audio. Speech is
 * checked in-app by NoPopupVoiceRecognizer, or by the system recognizer activity when
 * ReferenceControl.isSpeakerError is true. Navigation updates indexCurrent, then
 * phraseCurrentEntry, then curentFragment, and both scoring paths read the last two. Each finish
 * tries to show an interstitial ad loaded in onCreate.
 */
package com.mivavo.learningkorean;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.awabe.englishvocab3000.R;
import com.mivavo.learningkorean.common.Def;
import com.mivavo.learningkorean.common.DefMessage;
import com.mivavo.learningkorean.common.Util;
import com.mivavo.learningkorean.controller.ServerDataController;
import com.mivavo.learningkorean.database.BookMarkDB;
import com.mivavo.learningkorean.entry.GeneralEntry;
import com.mivavo.learningkorean.fragment.PracticePhraseFragment;
import com.mivavo.learningkorean.interfaceobject.OnClickPhrase;
import com.mivavo.learningkorean.voice.BaseVoiceRecognizer;
import com.mivavo.learningkorean.voice.NoPopupVoiceRecognizer;
import com.mivavo.learningkorean.voice.Speaker;
import com.mivavo.learningkorean.voice.VoiceRecognitionListener;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import mivavo.lib.common.AdsUtil;
import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilLanguage;
import mivavo.lib.common.UtilRandom;
import mivavo.lib.common.UtilStorage;
import mivavo.lib.common.UtilToast;
import mivavo.lib.common.WebserviceMess;
import com.mivavo.learningkorean.controller.ReferenceControl;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fragment calls back through OnClickPhrase; playSoundPhrase is the only callback implemented
 * here.
 */
public class PracticePhraseActivity extends Activity implements OnClickPhrase {

    /**
     * Sent with the system recognizer intent so that onActivityResult handles only its own result.
     */
    private final int SPEECH_RECOGNITION_CODE = 1111;
    ArrayList<GeneralEntry> data = new ArrayList<GeneralEntry>();

    PracticePhraseFragment curentFragment;
    GeneralEntry phraseCurrentEntry = new GeneralEntry(), categoryEntry = new GeneralEntry();
    /**
     * Position of phraseCurrentEntry in data; navigation wraps it at both ends.
     */
    int indexCurrent = 0;
    MediaPlayer mp;
    Speaker speaker;
    /**
     * Last level drawn by the speaker view; onSpeeching moves it step by step toward each reported
     * level instead of jumping to it.
     */
    double levelsoundBefore = -2;
    NoPopupVoiceRecognizer voice;
    /**
     * Counts re-listens in the current attempt; handlerStartVoice resets it to 0 and
     * onErrorOfSpeech uses it to decide when to give up.
     */
    int countSpeech = 0;
    /**
     * Stays -1 when no category extra was passed; any other value also makes navigation pick
     * random indexes.
     */
    int categoryId = -1;
    /**
     * Set to true by the first sound level and never set back to false, so the 5-second check in
     * onStartOfSpeech can only fire before any level has ever arrived.
     */
    boolean isSuccessVoice = false;
    boolean isSearch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UtilLanguage.updateLanguage(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Util.changeSystemStatusBar(com.mivavo.library.R.color.main_awabe, this);
        setContentView(R.layout.activity_practice_phrase);

        // May be null when the extra is absent; every method that reads data checks for null or
        // empty first.
        data = (ArrayList<GeneralEntry>) getIntent().getSerializableExtra(DefMessage.EXTRA_PHRASE_LIST_DATA);
        isSearch = getIntent().getBooleanExtra(DefMessage.EXTRA_PHRASE_OF_SEARCH, false);
        indexCurrent = getIntent().getIntExtra(DefMessage.EXTRA_POSITION_PHRASE_ENTRY, 0);
        categoryEntry = (GeneralEntry) getIntent().getSerializableExtra(Def.EXTRA_CATEFORY_ENTRY);
        if (categoryEntry != null) categoryId = categoryEntry.getId();

        speaker = new Speaker(this, findViewById(R.id.fr_speaker));
        speaker.setColorDefault(0xfff44336);
        speaker.show();

        findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.img_hand_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextQuestion();
            }
        });

        findViewById(R.id.img_hand_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                previousQuestion();
            }
        });

        findViewById(R.id.fr_speaker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When permission is missing, this tap only asks for it, and listening starts on a
                // later tap.
                if (ActivityCompat.checkSelfPermission(PracticePhraseActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(PracticePhraseActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 10);
                } else {
                    if (!UtilFunction.isOnline(PracticePhraseActivity.this)) {
                        UtilToast.showMessage(com.mivavo.library.R.string.no_internet_connect, PracticePhraseActivity.this);
                    } else {
                        // Once an in-app attempt has timed out and set the error flag, taps go to
                        // the system recognizer activity instead.
                        if (ReferenceControl.isSpeakerError(PracticePhraseActivity.this)) {
                            startSpeakerGoogle();
                            return;
                        }
                        // While the speaker is already in voicing state, a tap re-listens and
                        // counts as a retry; voice is still null if startVoice has never run.
                        if (speaker.isVoicing()) {
                            if (voice != null) {
                                voice.listen(getNameSpeech());
                                countSpeech++;
                            }
                        } else {
                            speaker.moveUp(500);
                            Toast toast = Toast.makeText(PracticePhraseActivity.this, getString(com.mivavo.library.R.string.start_speaking) + ": " + phraseCurrentEntry.getKorean(), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            // The 500 ms delay matches moveUp(500). TimerTask runs on a background
                            // thread, so it only sends a message, and handlerStartVoice runs
                            // startVoice on the main thread where it was created. The timer and
                            // its thread end after that one task.
                            final Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    handlerStartVoice.sendEmptyMessage(0);
                                    timer.cancel();
                                }
                            }, 500);

                        }
                    }
                }
            }
        });

        initAds();
        // Search takes priority and loads every phrase from the server; a category loads that
        // category's list; otherwise the intent list is shown at once.
        if (isSearch) getAllData();
        else if (categoryId != -1) getData();
        else {
            UtilFunction.fadein(this, R.id.main_fragment, 1200);
            initSpeakPhrase();
        }
        // With a server fetch pending, data is still the intent list or null, so this may return
        // early; handler calls it again once the new list arrives.
        downloadAudio();
    }

    /**
     * Checks only the first phrase's mp3 in the category audio folder; a non-null cache file is
     * taken to mean the category's audio is already stored, otherwise DownloadAudioActivity is
     * opened when online.
     */
    private void downloadAudio() {
        if (categoryEntry == null || data == null || data.isEmpty()) {
            return;
        }
        File fAudio = UtilStorage.getCacheFile(PracticePhraseActivity.this, Def.SDCARD_FOLDER + File.separator + categoryEntry.getSdcardAudioFolder(), data.get(0).getMp3() + Def.TYPE_MP3_NAME);
        if (fAudio != null) {
            return;
        }
        if (!UtilFunction.isOnline(PracticePhraseActivity.this)) {
            UtilToast.showMessage(getString(com.mivavo.library.R.string.no_internet_connect_download_audio), PracticePhraseActivity.this);
        } else {
            Intent intent = new Intent(PracticePhraseActivity.this, DownloadAudioActivity.class);
            intent.putExtra(Def.EXTRA_CATEFORY_ENTRY, categoryEntry);
            startActivity(intent);
        }
    }

    /**
     * In category mode the starting index is replaced by UtilRandom.getRandomIndex, given the
     * current index and the bounds 0 and data.size() - 1.
     */
    private void initSpeakPhrase() {
        if (data == null || data.size() == 0) return;

        if (categoryId != -1) {
            indexCurrent = UtilRandom.getRandomIndex(indexCurrent, 0, data.size() - 1);
        }
        phraseCurrentEntry = data.get(indexCurrent);
        curentFragment = PracticePhraseFragment.newInstance(phraseCurrentEntry);
        curentFragment.setOnClickPhrase(this);
        changeFragment(curentFragment);
    }

    /**
     * The request id is the category type and the payload is its title; the reply arrives later on
     * handler.
     */
    private void getData() {
        WebserviceMess mess = new WebserviceMess();
        mess.setMessId(categoryEntry.getType());
        mess.setData(categoryEntry.getTitle());
        ServerDataController task = new ServerDataController(this, handler, mess);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void getAllData() {
        WebserviceMess mess = new WebserviceMess();
        mess.setMessId(Def.MESS_ID_GET_ALL_LIST_PHRASE);
        ServerDataController task = new ServerDataController(this, handler, mess);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The loading spinner stays visible until handler hides it.
        findViewById(R.id.prb_loading).setVisibility(View.VISIBLE);
    }

    protected void changeFragment(Fragment f) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.main_fragment, f, "fragment");
        // Server data may arrive after the activity state has been saved, so the commit allows
        // that state loss; any other failure is ignored and the phrase does not change.
        try {
            transaction.commitAllowingStateLoss();
        } catch (Exception ex) {

        }
    }

    /**
     * Uses commit rather than commitAllowingStateLoss, so a navigation tap after state is saved
     * throws, is ignored, and the phrase stays unchanged.
     */
    private void changeFragment(Fragment f, boolean isNext) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (isNext)
            transaction.setCustomAnimations(R.animator.slide_fragment_horizontal_right_in, R.animator.slide_fragment_horizontal_left_out);
        else
            transaction.setCustomAnimations(R.animator.slide_fragment_horizontal_left_in, R.animator.slide_fragment_horizontal_right_out);
        transaction.replace(R.id.main_fragment, f, "fragment");
        try {
            transaction.commit();
        } catch (Exception ex) {

        }
    }

    private void nextQuestion() {
        if (data == null || data.size() == 0) return;

        // Wraps forward: with five phrases, index 4 becomes 5 and then 0; in category mode the
        // random pick below replaces it.
        indexCurrent++;
        if (indexCurrent >= data.size()) indexCurrent = 0;
        if (categoryId != -1) {
            indexCurrent = UtilRandom.getRandomIndex(indexCurrent, 0, data.size() - 1);
        }

        phraseCurrentEntry = data.get(indexCurrent);
        curentFragment = PracticePhraseFragment.newInstance(phraseCurrentEntry);
        curentFragment.setOnClickPhrase(this);
        changeFragment(curentFragment, true);
    }

    private void previousQuestion() {
        if (data == null || data.size() == 0) return;
        // Wraps backward: with five phrases, index 0 becomes -1 and then 4.
        indexCurrent--;
        if (indexCurrent < 0) indexCurrent = data.size() - 1;
        if (categoryId != -1) {
            indexCurrent = UtilRandom.getRandomIndex(indexCurrent, 0, data.size() - 1);
        }

        phraseCurrentEntry = data.get(indexCurrent);
        curentFragment = PracticePhraseFragment.newInstance(phraseCurrentEntry);
        curentFragment.setOnClickPhrase(this);
        changeFragment(curentFragment, false);
    }

    /**
     * Created with the activity, so its callback runs on the main thread and can touch views; the
     * server task posts its WebserviceMess here.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            WebserviceMess res = (WebserviceMess) message.obj;
            if (res == null) {
                return false;
            }
            data = (ArrayList<GeneralEntry>) res.getData();

            //update bookmarks
            BookMarkDB db = new BookMarkDB(PracticePhraseActivity.this);
            // Bookmarks are applied to the new list before the finishing check, so this database
            // work runs even if the activity is closing.
            db.setBookmark(data);

            // After finish, the views are not updated and no fragment is committed.
            if (isFinishing()) return false;

            UtilFunction.fadein(PracticePhraseActivity.this, R.id.main_fragment, 500);
            findViewById(R.id.prb_loading).setVisibility(View.GONE);
            initSpeakPhrase();
            downloadAudio();
            return false;
        }
    });

    final Handler handlerStartVoice = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Each fresh attempt starts with a zero retry count.
            countSpeech = 0;
            startVoice();
            return false;
        }
    });

    /**
     * The recognizer and its listener are created on the first call and reused afterwards; each
     * call listens for the cleaned phrase text.
     */
    public void startVoice() {
        if (voice == null) {
            voice = new NoPopupVoiceRecognizer(this, new VoiceRecognitionListener() {
                @Override
                public void onStartOfSpeech() {
                    speaker.setVoicing(true);
                    levelsoundBefore = -2.5;
                    speaker.update(levelsoundBefore);
                    // Starts a 5-second check: if no sound level has ever arrived by then, the
                    // attempt is stopped and the error flag makes later taps use the system
                    // recognizer.
                    if (!isSuccessVoice) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isSuccessVoice) {
                                    Toast.makeText(PracticePhraseActivity.this, "ERROR. TRY AGAIN", Toast.LENGTH_SHORT).show();
                                    speaker.stop();
                                    speaker.moveDown(Def.DUR_MEDIUM);
                                    voice.stop();
                                    ReferenceControl.setSpeakerError(PracticePhraseActivity.this, true);
                                }
                            }
                        }, 5000);
                    }
                }

                @Override
                public void onSpeeching(double levelSound) {
                    double sound;
                    isSuccessVoice = true;
                    // Rises by 0.9 or falls by 0.4 per callback: from -2.5, a level of 3 gives
                    // -1.6, and a following level of -5 gives -2.0.
                    if (levelSound > levelsoundBefore) {
                        sound = levelsoundBefore + 0.9;
                    } else {
                        sound = levelsoundBefore - 0.4;
                    }
                    speaker.update(sound);
                    levelsoundBefore = sound;
                }

                @Override
                public void onResultOfSpeech(double score, String result) {
                    // Thresholds are strict, so 0.85 gives 4 stars, exactly 0.92 gives 4, and
                    // exactly 0.4 gives 1.
                    int star = 1;
                    if (score > 0.92) star = 5;
                    else if (score > 0.8) star = 4;
                    else if (score > 0.6) star = 3;
                    else if (score > 0.4) star = 2;
                    else star = 1;

                    // The star is set on the shared entry, saved through addBookmarkVocab, and
                    // shown in the fragment.
                    phraseCurrentEntry.setStar(star);
                    BookMarkDB db = new BookMarkDB(PracticePhraseActivity.this);
                    db.addBookmarkVocab(phraseCurrentEntry);
                    Toast.makeText(PracticePhraseActivity.this, star + " star", Toast.LENGTH_SHORT).show();
                    curentFragment.updateStar(star);

                    speaker.stop();
                    speaker.moveDown(Def.DUR_MEDIUM);
                    voice.stop();
                    countSpeech = 0;
                }

                @Override
                public void onErrorOfSpeech(String error) {
                    // countSpeech starts at 0, so errors at counts 0 to 3 re-listen four times,
                    // and the fifth error stops the attempt; it stops only while the speaker is
                    // voicing, and otherwise does nothing.
                    if (countSpeech > 3) {
                        if (speaker.isVoicing()) {
                            Toast.makeText(PracticePhraseActivity.this, error + ". TRY AGAIN", Toast.LENGTH_SHORT).show();
                            speaker.stop();
                            speaker.moveDown(Def.DUR_MEDIUM);
                            voice.stop();
                        }
                    } else {
                        voice.listen(getNameSpeech());
                        countSpeech++;
                    }
                }
            });
        }
        voice.listen(getNameSpeech());
    }

    /**
     * Expected text for both recognizers, with ? ' . , ! removed and the ends trimmed; "Hello,
     * world!" becomes "Hello world".
     */
    private String getNameSpeech() {
        return phraseCurrentEntry.getKorean().trim()
                .replace("?", "").trim()
                .replace("'", "").trim()
                .replace(".", "").trim()
                .replace(",", "").trim()
                .replace("!", "").trim();
    }


    /**
     * Asks for up to three en-US results and shows the phrase's Korean text as the prompt; the
     * reply comes back in onActivityResult.
     */
    private void startSpeakerGoogle() {
        Intent chatIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        chatIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        chatIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak now:" + "\n"
                + phraseCurrentEntry.getKorean().trim());
        chatIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en");
        chatIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
        chatIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        // Passes 20000 ms under this extra key as a silence length for the recognizer.
        chatIntent.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 20000);
        try {
            startActivityForResult(chatIntent, SPEECH_RECOGNITION_CODE);
        } catch (ActivityNotFoundException a) {
            Toast t = Toast.makeText(getApplicationContext(),
                    "Sorry! Speech recognition is not supported in this device.",
                    Toast.LENGTH_SHORT);
            t.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SPEECH_RECOGNITION_CODE) {
            if (resultCode == RESULT_OK && null != data) {
                ArrayList<String> text = data
                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // Keeps the best similarity among the returned results; starting at -1 means the
                // first result always replaces it, and an empty list leaves -1, which gives 1
                // star.
                double score = -1;
                double scoreData = 0;
                for (String result : text) {
                    scoreData = BaseVoiceRecognizer.similarity(getNameSpeech(), result);
                    if (scoreData > score) score = scoreData;
                }

                int star = 1;
                if (score > 0.92) star = 5;
                else if (score > 0.8) star = 4;
                else if (score > 0.6) star = 3;
                else if (score > 0.4) star = 2;
                else star = 1;

                phraseCurrentEntry.setStar(star);
                BookMarkDB db = new BookMarkDB(PracticePhraseActivity.this);
                db.addBookmarkVocab(phraseCurrentEntry);
                Toast.makeText(PracticePhraseActivity.this, star + " star", Toast.LENGTH_SHORT).show();
                curentFragment.updateStar(star);
            }
        }
    }


    /**
     * Reuses the player with reset when one exists; if no cached file is found, prepare runs
     * without a data source, throws, and the catch path speaks the text through HomeActivity
     * instead.
     */
    protected boolean playSound() {
        if (mp != null) {
            mp.reset();
        } else {
            mp = new MediaPlayer();
        }

        try {
            if (mp.isPlaying()) {
                mp.stop();
                mp.release();
            }
            File f = UtilStorage.getCacheFile(PracticePhraseActivity.this, Def.SDCARD_FOLDER + File.separator + Def.SDCARD_AUDIO_FOLDER + File.separator + Def.SDCARD_AUDIO_COMMUNICATE_FOLDER, phraseCurrentEntry.getMp3() + Def.TYPE_MP3_NAME);
            if (f != null) {
                // MediaPlayer may close its descriptor once setDataSource returns, so the stream
                // is closed straight after.
                FileInputStream fis = new FileInputStream(f);
                try {
                    mp.setDataSource(fis.getFD());
                } finally {
                    fis.close();
                }
            }
            mp.prepare();
            mp.setVolume(1f, 1f);
            mp.setLooping(false);
            mp.start();
            return true;
        } catch (Exception ex) {
            // Releasing and dropping the failed player makes the next call create a fresh one
            // instead of resetting this one.
            mp.release();
            mp = null;
            HomeActivity.speakUSLocale(phraseCurrentEntry.getKorean());
            return false;
        }
    }

    @Override
    public void playSoundPhrase(int index) {
        playSound();
    }

    @Override
    protected void onDestroy() {
        // Releases the player's native resources; a later playSound would create a new one.
        if (mp != null) {
            mp.release();
            mp = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void finish() {
        // Close button and back both go through finish, so each exit tries to show the
        // interstitial first.
        displayInterstitial();
        super.finish();
    }

    private InterstitialAd interstitial;

    protected void initAds() {
        // Offline, no ad is set up and interstitial stays null, which displayInterstitial checks.
        if (!UtilFunction.isOnline(PracticePhraseActivity.this)) {
            return;
        }
        AdsUtil.addAdMod(this, ((ViewGroup) findViewById(R.id.lnAdmob)));

        // Create the interstitial.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.admod_id_full));

        // Begin loading your interstitial.
        Bundle extras = new Bundle();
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

    /**
     * Shows the ad only when it is online and has finished loading; any error while showing is
     * ignored so that finish still completes.
     */
    public void displayInterstitial() {
        if (!UtilFunction.isOnline(PracticePhraseActivity.this)) {
            return;
        }

        try {
            if (interstitial != null && interstitial.isLoaded()) {
                interstitial.show();
            }
        } catch (Exception e) {
        }
    }
}
