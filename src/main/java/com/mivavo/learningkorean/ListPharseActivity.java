/*
 * Shows the phrases of one category that arrives as an intent extra and plays their audio. The
 * phrase list is fetched by ServerDataController and delivered to handler, which binds one
 * PhraseAdapter to both a ListView and a GridView. A row tap, or the adapter's playSoundPhrase
 * callback, sets indexCurrentEntry and plays that phrase's cached mp3 through the single shared
 * MediaPlayer, with text-to-speech when playback fails. Play-all chains clips from the completion
 * listener and wraps to the first phrase. Bookmark flags and the category's average star are
 * refreshed from BookMarkDB on resume, and all phrases can be marked as reminders on a background
 * thread.
 */
package com.mivavo.learningkorean;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavo.learningkorean.adapter.PhraseAdapter;
import com.mivavo.learningkorean.common.Def;
import com.mivavo.learningkorean.common.DefMessage;
import com.mivavo.learningkorean.common.Util;
import com.mivavo.learningkorean.controller.ServerDataController;
import com.mivavo.learningkorean.database.BookMarkDB;
import com.mivavo.learningkorean.entry.GeneralEntry;
import com.mivavo.learningkorean.interfaceobject.OnClickPhrase;
import com.mivavo.library.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import mivavo.lib.base.BaseActivity;
import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilLanguage;
import mivavo.lib.common.UtilStorage;
import mivavo.lib.common.UtilToast;
import mivavo.lib.common.WebserviceMess;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class ListPharseActivity extends BaseActivity implements OnClickPhrase {
    GridView gridView;
    ListView listView;
    MediaPlayer mp;
    PhraseAdapter adapter;
    /**
     * Index into lstPhrase of the phrase being played or highlighted. Taps and the adapter
     * callback set it, the play-all chain advances it, and the recorder and practice screens
     * receive it.
     */
    int indexCurrentEntry = 0;
    ImageView imgPlayAllSound;
    /**
     * Checked before each clip and again in the completion listener, so clearing it lets the
     * current clip finish but schedules no next one. The play-all button, taps, opening another
     * screen, finish and a failed clip all clear it.
     */
    boolean isPlayingAllSound = false;
    /**
     * Replaced in onCreate by the serialized extra. Its title, type and audio folder build the
     * image URL, the server request and every audio file path.
     */
    GeneralEntry categoryEntry = new GeneralEntry();
    ImageView imgTitle;
    /**
     * Stays null until handler receives the server response. The same list object is given to the
     * adapter, BookMarkDB and the intents.
     */
    ArrayList<GeneralEntry> lstPhrase;

    /**
     * The same placeholder drawable is shown while loading and on failure, and results are cached
     * both in memory and on disk.
     */
    DisplayImageOptions optionsImage = new DisplayImageOptions.Builder()
            .showImageOnFail(R.drawable.ic_awabe)
            .showImageOnLoading(R.drawable.ic_awabe).cacheInMemory(true)
            .considerExifParams(true).cacheOnDisk(true).build();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UtilLanguage.updateLanguage(this);
        Util.changeSystemStatusBar(R.color.text_grey_200_color, this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(com.awabe.englishvocab3000.R.layout.activity_list_phrase);
        categoryEntry = (GeneralEntry) getIntent().getSerializableExtra(Def.EXTRA_CATEFORY_ENTRY);
        imgTitle = (ImageView) findViewById(com.awabe.englishvocab3000.R.id.img_category);
        imgPlayAllSound = (ImageView) findViewById(com.awabe.englishvocab3000.R.id.img_play_all_sound);

        // The title image URL is the category base URL plus the title plus ".png", so a title
        // "Food" loads base + "Food.png". It is skipped when HomeActivity has no loader.
        if (HomeActivity.imageloader != null)
            HomeActivity.imageloader.displayImage(
                    Def.URL_IMAGE_CATEGORY + categoryEntry.getTitle() + ".png", imgTitle,
                    optionsImage);
        listView = (ListView) findViewById(com.awabe.englishvocab3000.R.id.listtopic);
        // List and grid share one adapter, so a position from either view indexes the same
        // lstPhrase.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                indexCurrentEntry = position;
                playSound();
            }
        });
        gridView = (GridView) findViewById(com.awabe.englishvocab3000.R.id.gridview_topic);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                indexCurrentEntry = position;
                playSound();
            }
        });

        findViewById(com.awabe.englishvocab3000.R.id.img_back).setVisibility(View.VISIBLE);
        findViewById(com.awabe.englishvocab3000.R.id.img_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(com.awabe.englishvocab3000.R.id.img_favorite).setVisibility(View.VISIBLE);
        findViewById(com.awabe.englishvocab3000.R.id.img_favorite).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessageAddFav();
            }
        });
        // Opening the recorder clears the play-all flag so the completion listener schedules
        // nothing more, and resets the icon. The current index and the whole list travel as
        // extras.
        findViewById(com.awabe.englishvocab3000.R.id.cb_recorder).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                isPlayingAllSound = false;
                imgPlayAllSound.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_play);
                Intent intent = new Intent(ListPharseActivity.this, RecorderActivity.class);
                intent.putExtra(DefMessage.EXTRA_POSITION_PHRASE_ENTRY, indexCurrentEntry);
                intent.putExtra(DefMessage.EXTRA_PHRASE_LIST_DATA, lstPhrase);
                ListPharseActivity.this.startActivity(intent);
            }

        });
        findViewById(com.awabe.englishvocab3000.R.id.cb_speaking).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                isPlayingAllSound = false;
                imgPlayAllSound.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_play);
                Intent intent = new Intent(ListPharseActivity.this, PracticePhraseActivity.class);
                intent.putExtra(DefMessage.EXTRA_POSITION_PHRASE_ENTRY, indexCurrentEntry);
                intent.putExtra(DefMessage.EXTRA_PHRASE_LIST_DATA, lstPhrase);
                ListPharseActivity.this.startActivity(intent);
            }

        });
        // Toggles play-all. Turning it on clamps a negative index to 0 and starts the chain.
        // Turning it off changes only the flag and icon, so the clip already playing runs to its
        // end.
        findViewById(com.awabe.englishvocab3000.R.id.ic_play_all_sound).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                isPlayingAllSound = !isPlayingAllSound;
                if (isPlayingAllSound) {
                    if (indexCurrentEntry < 0)
                        indexCurrentEntry = 0;
                    imgPlayAllSound.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_pause);
                    playAllSound();
                } else {
                    imgPlayAllSound.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_play);
                }
            }
        });
        getData();
        initAds(true, false);
    }

    // Opens the download screen when the category's audio is not cached yet
    private void downloadAudio() {
        // Only the first phrase's file is checked as a marker for the whole category; a category
        // with no phrases has nothing to download.
        if (lstPhrase.isEmpty())
            return;
        // The cache path is SDCARD_FOLDER/audio-folder/mp3-name + TYPE_MP3_NAME. A null result
        // means not cached: offline shows a toast, online opens DownloadAudioActivity with the
        // category.
        File file = UtilStorage.getCacheFile(this, Def.SDCARD_FOLDER + File.separator + categoryEntry.getSdcardAudioFolder(), lstPhrase.get(0).getMp3() + Def.TYPE_MP3_NAME);
        if (file == null) {
            if (!UtilFunction.isOnline(this))
                UtilToast.showMessage(getString(R.string.no_internet_connect_download_audio), ListPharseActivity.this);
            else {
                Intent intent = new Intent(this, DownloadAudioActivity.class);
                intent.putExtra(Def.EXTRA_CATEFORY_ENTRY, categoryEntry);
                startActivity(intent);
            }
        }
    }

    /**
     * Reuses the shared player, resetting it or creating it, then loads the cached file, prepares
     * synchronously and starts. Returns true once playback has started. If no file is cached, no
     * data source is set, prepare throws, and control reaches the speech fallback.
     */
    protected boolean playSound() {
        if (mp != null) {
            // reset returns an existing player to the idle state so a new data source can be set.
            mp.reset();
        } else {
            mp = new MediaPlayer();
        }
        try {
            if (mp.isPlaying()) {
                mp.stop();
                mp.release();
            }
            File file = UtilStorage.getCacheFile(this, Def.SDCARD_FOLDER + File.separator + categoryEntry.getSdcardAudioFolder(), lstPhrase.get(indexCurrentEntry).getMp3() + Def.TYPE_MP3_NAME);
            if (file != null) {
                // The stream is closed in finally as soon as setDataSource returns, which
                // MediaPlayer allows. This also closes it when setDataSource throws.
                FileInputStream fis = new FileInputStream(file);
                try {
                    mp.setDataSource(fis.getFD());
                } finally {
                    fis.close();
                }
            }
            // prepare blocks the calling thread until the local file is ready.
            mp.prepare();
            mp.setVolume(1f, 1f);
            mp.setLooping(false);
            mp.start();
            return true;
        } catch (Exception e) {
            // Releasing and dropping the player makes the next call build a fresh one rather than
            // reuse one left in an error state.
            mp.release();
            mp = null;
            // Fall back to text-to-speech when the audio file can't be played
            HomeActivity.speakUSLocale(this.lstPhrase.get(indexCurrentEntry).getKorean());
            return false;
        }
    }

    /**
     * Plays entries one after another by re-entering from the completion listener. Returns false
     * and breaks the chain once isPlayingAllSound is cleared, or when an entry fails to play,
     * which also clears it, because only a completed clip schedules the next one.
     */
    protected boolean playAllSound() {
        // Ends the chain when play-all was switched off while a delay was pending.
        if (!isPlayingAllSound)
            return false;
        if (mp != null) {
            try {
                // A failure in reset is ignored here. Any later failure of the player is caught
                // below and stops the chain.
                mp.reset();
            } catch (Exception e) {

            }
        } else {
            mp = new MediaPlayer();
        }
        try {
            if (mp.isPlaying()) {
                mp.stop();
                mp.release();
            }
            // The row is highlighted before the audio is loaded, so the highlight moves even when
            // this clip then fails.
            adapter.setIndexCurrent(indexCurrentEntry);
            adapter.notifyDataSetChanged();
            File file = UtilStorage.getCacheFile(this, Def.SDCARD_FOLDER + File.separator + categoryEntry.getSdcardAudioFolder(), lstPhrase.get(indexCurrentEntry).getMp3() + Def.TYPE_MP3_NAME);
            if (file != null) {
                FileInputStream fis = new FileInputStream(file);
                try {
                    mp.setDataSource(fis.getFD());
                } finally {
                    fis.close();
                }
            }
            mp.prepare();
            mp.setVolume(1f, 1f);
            mp.setLooping(false);
            // Each call installs a fresh listener on the shared player. Because the flag is
            // checked inside it, the listener does nothing once play-all is off.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (isPlayingAllSound) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Advance with wrap-around: with 5 phrases, index 4 becomes 5,
                                // which is above 4, so it returns to 0. This runs 1500 ms after
                                // the clip ends, even if play-all was stopped during the delay.
                                // The index and scroll still change, but playAllSound then plays
                                // nothing.
                                indexCurrentEntry++;
                                if (indexCurrentEntry > lstPhrase.size() - 1) {
                                    indexCurrentEntry = 0;
                                }
                                // Both views scroll over 500 ms so the new phrase sits at the top
                                // of whichever view is visible.
                                listView.smoothScrollToPositionFromTop(indexCurrentEntry, 0, 500);
                                gridView.smoothScrollToPositionFromTop(indexCurrentEntry, 0, 500);

                                playAllSound();
                            }
                        }, 1500);
                    }
                }
            });
            mp.start();
            return true;
        } catch (Exception e) {
            // The chain stops here, so play-all is switched off and its button shows play again.
            isPlayingAllSound = false;
            imgPlayAllSound.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_play);
            return false;
        }
    }

    /**
     * The request id is the category type and its data is the category title. The thread-pool
     * executor lets this task run alongside other AsyncTasks instead of waiting in the default
     * serial queue.
     */
    private void getData() {
        WebserviceMess mess = new WebserviceMess();
        mess.setMessId(categoryEntry.getType());
        mess.setData(categoryEntry.getTitle());
        new ServerDataController(this, handler, mess).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Receives the server result on the thread that created this activity. The views fade in even
     * when the result is null, and in that case lstPhrase stays null and nothing is bound.
     */
    Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            UtilFunction.fadeInView(listView, 500);
            UtilFunction.fadeInView(gridView, 500);
            WebserviceMess mess = (WebserviceMess) msg.obj;
            if (mess == null)
                return false;
            // The list's bookmark flags are applied before the adapter is built, so the first
            // display already shows them. downloadAudio runs only after lstPhrase is set, because
            // it reads the first phrase.
            lstPhrase = (ArrayList<GeneralEntry>) mess.getData();
            BookMarkDB bookMarkDB = new BookMarkDB(ListPharseActivity.this);
            bookMarkDB.setBookmark(lstPhrase);
            adapter = new PhraseAdapter(ListPharseActivity.this, lstPhrase,
                    ListPharseActivity.this);
            listView.setAdapter(adapter);
            gridView.setAdapter(adapter);

            downloadAudio();
            return false;
        }
    });

    /**
     * Clearing the flag first makes any pending play-all step return without playing, before the
     * player is released. The transition animation is applied after super.finish.
     */
    @Override
    public void finish() {
        isPlayingAllSound = false;
        if (mp != null)
            mp.release();
        super.finish();
        overridePendingTransition(R.animator.open_main,R.animator.close_next);
    }

    /**
     * Asks for confirmation before marking every phrase as a reminder. A failure while showing the
     * dialog is ignored.
     */
    private void showMessageAddFav() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View convertView = inflater.inflate(com.awabe.englishvocab3000.R.layout.alert_dialog_general, null);
        builder.setView(convertView);
        TextView tvMessage = (TextView) convertView.findViewById(com.awabe.englishvocab3000.R.id.tv_message);
        TextView tvCancel = (TextView) convertView.findViewById(com.awabe.englishvocab3000.R.id.tv_cancel);
        TextView tvOk = (TextView) convertView.findViewById(com.awabe.englishvocab3000.R.id.tv_ok);
        tvMessage.setText(R.string.add_all_favorite);
        final AlertDialog alertDialog = builder.create();
        try {
            alertDialog.show();
            alertDialog.setCanceledOnTouchOutside(true);
        } catch (Exception e) {

        }
        tvOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The database writes run off the main thread, and the dialog is dismissed without
                // waiting for them. With a null or empty list the thread returns without sending a
                // message, so no toast appears.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (lstPhrase == null || lstPhrase.size() == 0)
                            return;
                        BookMarkDB db = new BookMarkDB(getBaseContext());
                        for (GeneralEntry entry : lstPhrase) {
                            entry.setRemind(true);
                            db.addRemindEntry(entry);
                        }

                        handlerAddAllRemind.sendEmptyMessage(0);
                    }
                }).start();
                alertDialog.dismiss();
            }
        });
        tvCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                alertDialog.dismiss();
            }
        });

    }

    /**
     * Runs after the background writes finish. It shows the toast, reloads bookmark flags into
     * lstPhrase and redraws the adapter.
     */
    Handler handlerAddAllRemind = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Toast.makeText(getBaseContext(), com.awabe.englishvocab3000.R.string.add_remind_sucessful, Toast.LENGTH_SHORT).show();
            new BookMarkDB(getBaseContext()).setBookmark(lstPhrase);
            adapter.setData(lstPhrase);
            adapter.notifyDataSetChanged();
            return false;
        }
    });

    /**
     * Skipped until the data has loaded. Afterwards each resume reloads bookmark flags, redraws
     * the views, and stores the category with its recomputed average star.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null && lstPhrase != null) {
            BookMarkDB db = new BookMarkDB(this);
            db.setBookmark(lstPhrase);
            adapter.setData(lstPhrase);
            adapter.notifyDataSetChanged();

            categoryEntry.setStar(getStar());
            db.addCategoryBookmark(categoryEntry);
        }
    }

    /**
     * Integer average of the phrase stars, truncated toward zero: stars 3, 4 and 4 give 11 / 3 =
     * 3. A null or empty list returns 0 before any division by zero.
     */
    private int getStar() {
        if (lstPhrase == null || lstPhrase.size() == 0)
            return 0;
        int totalStar = 0;
        for (GeneralEntry entry : lstPhrase)
            totalStar += entry.getStar();

        return totalStar / lstPhrase.size();
    }

    @Override
    public void playSoundPhrase(int indexCurrentEntry) {
        this.indexCurrentEntry = indexCurrentEntry;
        adapter.setIndexCurrent(this.indexCurrentEntry);
        adapter.notifyDataSetChanged();
        isPlayingAllSound = false;
        imgPlayAllSound.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_play);
        playSound();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mp != null) {
            mp.release();
            mp = null;
        }
        super.onDestroy();
    }
}
