/*
 * Shows the user's bookmarked phrases in a list and a grid and plays their audio. BookMarkDB is
 * read on a background thread, and a main-thread Handler then builds or refreshes one shared
 * PhraseAdapter and switches the empty and practice panels. Tapping a phrase arrives through
 * OnClickPhrase and plays its cached mp3, speaking the text if playback fails. The play-all button
 * chains entries through the MediaPlayer completion listener. When an entry's audio file is
 * absent, a ServerDataController task fetches its category and opens DownloadAudioActivity. The
 * load, tap and play-all paths share entries, adapter, mp, indexCurrentEntry and
 * isPlayingAllSound.
 */
package com.mivavo.learningkorean.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.awabe.englishvocab3000.R;
import com.mivavo.learningkorean.DownloadAudioActivity;
import com.mivavo.learningkorean.HomeActivity;
import com.mivavo.learningkorean.PracticePhraseActivity;
import com.mivavo.learningkorean.RecorderActivity;
import com.mivavo.learningkorean.adapter.PhraseAdapter;
import com.mivavo.learningkorean.common.Def;
import com.mivavo.learningkorean.common.DefMessage;
import com.mivavo.learningkorean.controller.ServerDataController;
import com.mivavo.learningkorean.database.BookMarkDB;
import com.mivavo.learningkorean.database.CommunicateDB;
import com.mivavo.learningkorean.entry.GeneralEntry;
import com.mivavo.learningkorean.interfaceobject.OnClickPhrase;

import mivavo.lib.common.AdsUtil;
import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilStorage;
import mivavo.lib.common.UtilToast;
import mivavo.lib.common.WebserviceMess;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * Registers itself with PhraseAdapter as the OnClickPhrase receiver, so row taps come back into
 * playSoundPhrase.
 */
public class FavoriteFragment extends Fragment implements OnClickPhrase {
    ArrayList<GeneralEntry> entries;
    ListView list;
    GridView gridView;
    PhraseAdapter adapter;
    LinearLayout ln_empty;
    MediaPlayer mp;
    /**
     * When true and an adapter already exists, the next load result refreshes that adapter instead
     * of building a new one, and the handler clears the flag again.
     */
    boolean isResume = false;
    ImageView imgPlayAllSound;
    private View fragment;
    Toolbar toolbar;
    /**
     * Position from the arguments to scroll to and play once the list first loads; -1 means none.
     */
    int posReminder = -1;
    /*
     * Variable for play all sound
     */
    int indexCurrentEntry = 0;
    /**
     * Each link of the play-all chain checks this flag before playing, so clearing it stops the
     * chain after the sound in progress ends.
     */
    boolean isPlayingAllSound = false;
    public static FavoriteFragment newInstance(int posReminder) {
        FavoriteFragment fragment = new FavoriteFragment();
        Bundle bundle = new Bundle();
        // The int is boxed to an Integer when stored as a Serializable, which is why onCreate can
        // read it back with getInt.
        bundle.putSerializable(DefMessage.EXTRA_PHRASE_ENTRY_POS, posReminder);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Falls back to -1 when the key is absent, which skips the initial scroll-and-play in
            // the load handler.
            posReminder = bundle.getInt(DefMessage.EXTRA_PHRASE_ENTRY_POS, -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        fragment = inflater.inflate(R.layout.fragment_fav, container, false);
        ln_empty = (LinearLayout) fragment.findViewById(R.id.ln_empty);
        list = (ListView) fragment.findViewById(R.id.list_fav);
        gridView = (GridView) fragment.findViewById(R.id.gridview_fav);
        imgPlayAllSound = (ImageView) fragment.findViewById(R.id.img_play_all_sound);
        // The toolbar belongs to the hosting activity's layout, so it is looked up there rather
        // than in the inflated view.
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.favorite));


        fragment.findViewById(R.id.cb_recorder).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the flag stops the completion listener from queuing the next entry
                // while the other activity is in front; the icon is reset to match.
                isPlayingAllSound = false;
                imgPlayAllSound.setImageResource(R.drawable.ic_play);
                Intent recorder = new Intent(getActivity(),
                        RecorderActivity.class);
                recorder.putExtra(DefMessage.EXTRA_PHRASE_LIST_DATA, entries);
                startActivity(recorder);
            }
        });
        fragment.findViewById(R.id.cb_speaking).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        isPlayingAllSound = false;
                        imgPlayAllSound.setImageResource(R.drawable.ic_play);
                        Intent practice = new Intent(getActivity(),
                                PracticePhraseActivity.class);
                        practice.putExtra(DefMessage.EXTRA_PHRASE_LIST_DATA, entries);
                        startActivity(practice);
                    }
                });
        fragment.findViewById(R.id.ic_play_all_sound).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning play-all off does not stop the sound in progress; it only keeps the next
                // entry from starting.
                isPlayingAllSound = !isPlayingAllSound;
                if (isPlayingAllSound) {
                    // Keeps the start index from being negative before the chain begins.
                    if (indexCurrentEntry < 0) {
                        indexCurrentEntry = 0;
                    }
                    imgPlayAllSound.setImageResource(R.drawable.ic_pause);
                    playAllSound();
                } else {
                    imgPlayAllSound.setImageResource(R.drawable.ic_play);
                }
            }
        });

        // The views are already found above, so the handler that receives the load result can fill
        // them directly.
        getListFav();
        // The ad banner is added only in portrait.
        if (!UtilFunction.isLandScape(getActivity())) {
            ViewGroup lnAdmob = (ViewGroup) fragment.findViewById(R.id.lnAdmob);
            AdsUtil.addAdMod(getActivity(), lnAdmob);
        }

        return fragment;
    }


    private void getListFav() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BookMarkDB bookmark = new BookMarkDB(getActivity());
                // The entries field is written on this worker thread and read by the handler after
                // the empty message arrives on the main thread.
                entries = bookmark.getAllRemindEntry();
                handler.sendEmptyMessage(0);

            }
        }).start();
    }

    /**
     * Created when the fragment is constructed, so it runs on the looper of the constructing
     * thread and receives the load result from getListFav.
     */
    Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            UtilFunction.fadeInView(list, 400);
            UtilFunction.fadeInView(gridView, 400);
            // With nothing bookmarked, the practice panel is hidden, and on a resume the adapter
            // is given the empty or null list so old rows disappear.
            if (entries == null || entries.size() == 0) {
                ln_empty.setVisibility(View.VISIBLE);
                fragment.findViewById(R.id.ln_practice).setVisibility(View.GONE);
                fragment.findViewById(R.id.line_practice).setVisibility(
                        View.GONE);
                if (isResume && adapter != null) {
                    adapter.setData(entries);
                    adapter.notifyDataSetChanged();
                    isResume = false;
                }
            } else {
                ln_empty.setVisibility(View.GONE);
                // The practice panel needs more than four favourites: five entries show it, four
                // hide it.
                if (entries.size() > 4) {
                    fragment.findViewById(R.id.ln_practice).setVisibility(View.VISIBLE);
                    fragment.findViewById(R.id.line_practice).setVisibility(
                            View.VISIBLE);
                } else {
                    fragment.findViewById(R.id.ln_practice).setVisibility(View.GONE);
                    fragment.findViewById(R.id.line_practice).setVisibility(
                            View.GONE);
                }
                if (isResume && adapter != null) {
                    adapter.setData(entries);
                    adapter.notifyDataSetChanged();
                    isResume = false;
                } else {
                    // One adapter backs both the list and the grid, so index and highlight changes
                    // reach both views.
                    adapter = new PhraseAdapter(getActivity(), entries, FavoriteFragment.this);
                    list.setAdapter(adapter);
                    gridView.setAdapter(adapter);
                    // Bounds check on the requested position: 3 with ten entries scrolls to and
                    // plays entry 3, while 12 is ignored.
                    if (posReminder > -1 && posReminder < entries.size()) {
                        // Posted 400 ms later, the same length as the fade-in started above, so
                        // scrolling and playback begin after the views appear.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                list.smoothScrollToPositionFromTop(posReminder, 0, 500);
                                gridView.smoothScrollToPositionFromTop(posReminder, 0, 500);
                                playSoundPhrase(posReminder);
                                adapter.setPosReminder(posReminder);
                                adapter.notifyDataSetChanged();
                            }
                        }, 400);
                    }
                }
            }

            return false;
        }
    });

    /**
     * Plays entries[indexCurrentEntry], then chains to the next one. Returns false when play-all
     * is off, the file is missing or playback fails; a failure also switches play-all off.
     */
    protected boolean playAllSound() {
        if (!isPlayingAllSound) return false;
        // An existing player is reset back to idle so it accepts a new data source; errors from
        // reset are ignored.
        if (mp != null) {
            try {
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
            // Highlights the row being played in both views.
            adapter.setIndexCurrent(indexCurrentEntry);
            adapter.notifyDataSetChanged();

            // The file is looked up as SDCARD_FOLDER/<entry's audio folder>/<mp3 name +
            // TYPE_MP3_NAME>; a null result means it is not cached.
            File audioFile = UtilStorage.getCacheFile(getActivity(), Def.SDCARD_FOLDER + File.separator + entries.get(indexCurrentEntry).getSdcardAudioFolder(), entries.get(indexCurrentEntry).getMp3() + Def.TYPE_MP3_NAME);
            // A missing file returns false without scheduling the next entry: offline shows a
            // toast, online starts the category download.
            if (audioFile == null) {
                if (!UtilFunction.isOnline(getActivity())) {
                    UtilToast.showMessage(getActivity().getString(com.mivavo.library.R.string.no_internet_connect_download_audio), getActivity());
                    return false;
                }
                // The category is the phrase's own, looked up by its id.
                downloadAudioCategory(new CommunicateDB(getActivity()).getCategoryOfPharse(entries.get(indexCurrentEntry).getId()));
                return false;
            } else {
                // The player keeps its own reference to the descriptor, so the stream is closed in
                // finally once setDataSource returns.
                FileInputStream sdfile = new FileInputStream(audioFile);
                try {
                    mp.setDataSource(sdfile.getFD());
                } finally {
                    sdfile.close();
                }
            }
            mp.prepare();
            mp.setVolume(1f, 1f);
            mp.setLooping(false);
            // After each sound, if play-all is still on, the next entry is played 1.5 seconds
            // later, after both views scroll to it.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (isPlayingAllSound) {
                        new Handler().postDelayed(new Runnable() {
                                                      @Override
                                                      public void run() {
                                                          indexCurrentEntry++;
                                                          // Wraps to the start: with three entries, index 2 is
                                                          // followed by 0, so the loop repeats until the flag
                                                          // is cleared.
                                                          if(indexCurrentEntry > (entries.size()-1)){
                                                              indexCurrentEntry = 0;
                                                          }
                                                          list.smoothScrollToPositionFromTop(indexCurrentEntry, 0, 500);
                                                          gridView.smoothScrollToPositionFromTop(indexCurrentEntry, 0, 500);
                                                          playAllSound();
                                                      }
                                                  }
                                , 1500);
                    }
                }
            });
            mp.start();
            return true;
        } catch (Exception e) {
            // The chain stops here, so play-all is switched off and its button shows play again.
            isPlayingAllSound = false;
            imgPlayAllSound.setImageResource(R.drawable.ic_play);
            return false;
        }
    }

    /* Requests the audio download for the given category */
    private void downloadAudioCategory(String categoryName) {

        WebserviceMess messwebservice = new WebserviceMess();
        // The request asks the server for the category by name; the reply is delivered to
        // handlerdownloadCategory.
        messwebservice.setMessId(Def.MESS_ID_GET_CATEGORY);
        messwebservice.setData(categoryName);

        ServerDataController downloadAudioTask = new ServerDataController(this.getActivity(), handlerdownloadCategory,
                messwebservice);

        // Runs on the thread pool executor, so this task does not wait behind other AsyncTasks on
        // the default serial executor.
        downloadAudioTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    Handler handlerdownloadCategory = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // A reply without a message object is ignored; otherwise its data is taken as the
            // category entry handed to DownloadAudioActivity.
            WebserviceMess messweb = (WebserviceMess) msg.obj;
            if (messweb == null) return false;

            GeneralEntry categoryEntry = (GeneralEntry) messweb.getData();
            Intent intent = new Intent(getActivity(), DownloadAudioActivity.class);
            intent.putExtra(Def.EXTRA_CATEFORY_ENTRY, categoryEntry);
            startActivity(intent);
            return false;
        }

    });

    /**********
     * Plays the given audio file of the current entry, falling back to speech
     */
    protected boolean playSound(String mp3) {
        // Unlike playAllSound, errors from reset are not caught here, so they propagate to the
        // caller.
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

            // The folder comes from entries[indexCurrentEntry], so callers must set the index
            // first, as playSoundPhrase does.
            File audioFile = UtilStorage
                    .getCacheFile(getActivity(), Def.SDCARD_FOLDER
                            + File.separator
                            + entries.get(indexCurrentEntry)
                            .getSdcardAudioFolder(), mp3);
            // With no cached file no data source is set, so prepare fails and the catch block
            // speaks the phrase instead.
            if (audioFile != null) {
                FileInputStream sdfile = new FileInputStream(audioFile);
                try {
                    mp.setDataSource(sdfile.getFD());
                } finally {
                    sdfile.close();
                }

            }

            mp.prepare();
            mp.setVolume(1f, 1f);
            mp.setLooping(false);
            mp.start();
            return true;
        } catch (Exception e) {
            // The player is released and dropped after a failure, so the next call creates a new
            // one.
            mp.release();
            mp = null;
            // Speech fallback: reads the entry's Korean text through HomeActivity.speakUSLocale.
            HomeActivity.speakUSLocale(entries.get(indexCurrentEntry)
                    .getKorean());
            return false;
        }
    }

    @Override
    public void playSoundPhrase(int pos) {
        // A manual tap moves the highlight to the tapped row and switches play-all off before
        // playing that single entry.
        indexCurrentEntry = pos;
        adapter.setIndexCurrent(indexCurrentEntry);
        adapter.notifyDataSetChanged();
        isPlayingAllSound = false;
        imgPlayAllSound.setImageResource(R.drawable.ic_play);
        playSound(entries.get(indexCurrentEntry).getMp3() + Def.TYPE_MP3_NAME);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Writes the in-memory entries back with setBookmark and redraws the rows; this only runs
        // after the first load has built the adapter.
        if (adapter != null && entries != null) {
            BookMarkDB bookmark = new BookMarkDB(getActivity());
            bookmark.setBookmark(entries);
            adapter.setData(entries);
            adapter.notifyDataSetChanged();
        }

        // Resuming with play-all still on restarts playback from the current entry and shows the
        // pause icon.
        if (isPlayingAllSound) {
            imgPlayAllSound.setImageResource(R.drawable.ic_pause);
            playAllSound();
        } else {
            imgPlayAllSound.setImageResource(R.drawable.ic_play);
        }
    }

    @Override
    public void onDetach() {
        // Clearing the flag keeps a pending completion callback from chaining again before the
        // player is released.
        isPlayingAllSound = false;
        /* Release the media player */
        if (mp != null) {
            mp.release();
        }
        super.onDetach();
    }

    /**
     * Stops the play-all loop after the current sound
     */
    public void pausePlayAllSound() {
        // Only the flag changes, so the current sound finishes and the icon is left as it was.
        isPlayingAllSound = false;
    }


}
