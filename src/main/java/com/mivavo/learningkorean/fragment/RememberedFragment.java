/*
 * Lists the user's remembered phrases in a ListView and a GridView that share one PhraseAdapter,
 * and plays their audio. The phrases are read from BookMarkDB on a background thread, which then
 * signals `handler` to show them or show the empty view. Tapping a phrase plays its cached mp3
 * once. The play-all toggle instead chains through the entries, advancing indexCurrentEntry after
 * each clip ends. If a phrase's audio is not cached and the device is online, its category is
 * requested from the server and DownloadAudioActivity is opened with the reply. Both playback
 * paths share the single MediaPlayer `mp`, which onDetach releases.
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

public class RememberedFragment extends Fragment implements OnClickPhrase {
	ListView list;
	GridView gridView;
	PhraseAdapter adapter;
	private View fragment;
	LinearLayout ln_empty;
	Toolbar toolbar;
	boolean isResume = false;
	ArrayList<GeneralEntry> entries;
	MediaPlayer mp;
	/**
	 * Phrase position passed through newInstance, or -1 for none. When set, the views scroll to
	 * that phrase once the list loads, and it is played and marked in the adapter.
	 */
	int posReminder = -1;
	/**
	 * Entry being played and highlighted. Single play, play-all, and the recorder and practice
	 * buttons all share it, so the other screens open at the last phrase heard.
	 */
	int indexCurrentEntry = 0;
	ImageView imgPlayAllSound;
	/**
	 * Play-all switch. Single play, the recorder and practice buttons, pausePlayAllSound and
	 * onDetach all clear it. Each completion callback checks it before scheduling the next clip.
	 */
	boolean isPlayingAllSound = false;

	/**
	 * handler get data in database
	 */
	Handler handler = new Handler(new Handler.Callback() {

		// The Handler is created along with the fragment, so this callback runs on that thread's
		// looper. That lets it touch views after the background read in getListRemembered.
		@Override
		public boolean handleMessage(Message msg) {
			UtilFunction.fadeInView(list, 400);
			UtilFunction.fadeInView(gridView, 400);
			// Runs after getListRemembered's background read. With no entries the practice bar is
			// hidden, and the empty view replaces the list.
			if (entries == null || entries.size() == 0) {
				ln_empty.setVisibility(View.VISIBLE);
				fragment.findViewById(R.id.ln_practice).setVisibility(View.GONE);
				fragment.findViewById(R.id.line_practice).setVisibility(View.GONE);

				// The existing adapter is refreshed in place only when isResume is set and an
				// adapter exists. The flag is then cleared, so the next load builds a new adapter.
				if (isResume && adapter != null) {
					adapter.setData(entries);
					adapter.notifyDataSetChanged();
					isResume = false;
				}
				return false;
			}
			ln_empty.setVisibility(View.GONE);
			// The practice bar needs at least five phrases: with 4 it stays hidden, with 5 it is
			// shown.
			if (entries.size() > 4) {
				fragment.findViewById(R.id.ln_practice).setVisibility(View.VISIBLE);
				fragment.findViewById(R.id.line_practice).setVisibility(View.VISIBLE);
			} else {
				fragment.findViewById(R.id.ln_practice).setVisibility(View.GONE);
				fragment.findViewById(R.id.line_practice).setVisibility(View.GONE);
			}

			if (isResume && adapter != null) {
				adapter.setData(entries);
				adapter.notifyDataSetChanged();
				isResume = false;
			} else {
				// The same adapter instance backs both the list and the grid, so a highlight or
				// index change shows in both.
				adapter = new PhraseAdapter(getActivity(), entries, RememberedFragment.this);
				list.setAdapter(adapter);
				gridView.setAdapter(adapter);
				if (posReminder != -1) {
					// The scroll-and-play waits the same 400 ms as the fade-in started above.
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
			return false;
		}
	});

	Handler handlerdownloadCategory = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Reply from ServerDataController. A null reply means no category came back, and
			// nothing is opened.
			WebserviceMess entryRet = (WebserviceMess) msg.obj;
			if (entryRet == null) {
				return false;
			}
			// The reply's data is treated as the category GeneralEntry and passed to the download
			// screen.
			GeneralEntry catgoryEntry = (GeneralEntry) entryRet.getData();
			Intent itDownload = new Intent(getActivity(), DownloadAudioActivity.class);
			itDownload.putExtra(Def.EXTRA_CATEFORY_ENTRY, catgoryEntry);
			startActivity(itDownload);
			return false;
		}
	});

	/**
	 * The position is stored with putSerializable, boxed as an Integer, and read back in onCreate
	 * with getInt. If the argument is absent, -1 is used.
	 */
	public static RememberedFragment newInstance(int posReminder) {
		RememberedFragment fragment = new RememberedFragment();
		Bundle bundleStart = new Bundle();
		bundleStart.putSerializable(DefMessage.EXTRA_PHRASE_ENTRY_POS, posReminder);
		fragment.setArguments(bundleStart);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bd = getArguments();
		if (bd != null) {
			posReminder = bd.getInt(DefMessage.EXTRA_PHRASE_ENTRY_POS, -1);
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

		// The toolbar belongs to the host activity, so this title stays until another screen sets
		// its own.
		toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
		toolbar.setTitle(getString(R.string.menu_remembered));

		fragment.findViewById(R.id.cb_recorder).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isPlayingAllSound = false;
				imgPlayAllSound.setImageResource(R.drawable.ic_play);
				Intent itRecorder = new Intent(getActivity(), RecorderActivity.class);

				// The recorder receives the whole phrase list plus the current index.
				itRecorder.putExtra(DefMessage.EXTRA_POSITION_PHRASE_ENTRY, indexCurrentEntry);
				itRecorder.putExtra(DefMessage.EXTRA_PHRASE_LIST_DATA, entries);
				startActivity(itRecorder);
			}
		});
		fragment.findViewById(R.id.cb_speaking).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isPlayingAllSound = false;
				imgPlayAllSound.setImageResource(R.drawable.ic_play);

				Intent itPractice = new Intent(getActivity(), PracticePhraseActivity.class);
				itPractice.putExtra(DefMessage.EXTRA_POSITION_PHRASE_ENTRY, indexCurrentEntry);
				itPractice.putExtra(DefMessage.EXTRA_PHRASE_LIST_DATA, entries);
				startActivity(itPractice);

			}
		});
		fragment.findViewById(R.id.ic_play_all_sound).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isPlayingAllSound = !isPlayingAllSound;
				if (!isPlayingAllSound) {
					imgPlayAllSound.setImageResource(R.drawable.ic_play);
				} else {
					// Keeps the starting index from being negative before the first clip is looked
					// up.
					if (indexCurrentEntry < 0) {
						indexCurrentEntry = 0;
					}
					imgPlayAllSound.setImageResource(R.drawable.ic_pause);
					playAllSound();
				}
			}
		});
		// Loading starts only after the views are bound, because the handler callback uses
		// ln_empty, list and gridView.
		getListRemembered();

		// The banner ad is added only in portrait.
		if (!UtilFunction.isLandScape(getActivity())) {
			ViewGroup vg = (ViewGroup) fragment.findViewById(R.id.lnAdmob);
			AdsUtil.addAdMod(getActivity(), vg);
		}

		return fragment;
	}

	private void getListRemembered() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Runs off the main thread. `entries` is assigned here and read by the handler
				// only after the message below is sent.
				BookMarkDB bkmDB = new BookMarkDB(getActivity());
				entries = bkmDB.getAllRememberedEntry();
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	/**
	 * Plays the entry at indexCurrentEntry and schedules the next one on completion. It returns
	 * false when play-all is off, the file is not cached, or any step throws, which also switches
	 * play-all off.
	 */
	protected boolean playAllSound() {
		if (!isPlayingAllSound) {
			return false;
		}
		boolean isSuccess = false;
		if (mp != null) {
			try {
				// Errors from resetting the old player are ignored so playback can still be
				// attempted.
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
			// The row is highlighted before the file lookup, so it stays marked even when the
			// audio has to be downloaded.
			adapter.setIndexCurrent(indexCurrentEntry);
			adapter.notifyDataSetChanged();
			// Path is Def.SDCARD_FOLDER, a separator, then the entry's audio folder. The file name
			// is the entry's mp3 name plus Def.TYPE_MP3_NAME.
			File audioFile = UtilStorage.getCacheFile(getActivity(), Def.SDCARD_FOLDER
					+ File.separator + entries.get(indexCurrentEntry).getSdcardAudioFolder(), entries
					.get(indexCurrentEntry).getMp3() + Def.TYPE_MP3_NAME);
			if (audioFile != null) {
				FileInputStream fis = new FileInputStream(audioFile);
				try {
					// The stream is closed once setDataSource returns; the player has its own hold
					// on the descriptor.
					mp.setDataSource(fis.getFD());
				} finally {
					fis.close();
				}
			} else {
				// With no cached file, nothing plays. Offline shows a message; online asks for the
				// phrase's own category, looked up by its id.
				if (!UtilFunction.isOnline(getActivity())) {
					UtilToast.showMessage(getActivity().getString(
							com.mivavo.library.R.string.no_internet_connect_download_audio),
							getActivity());
					return false;
				}
				// No completion listener is set on this path, so the play-all chain stops here
				// even though the flag stays on.
				downloadAudioCategory(new CommunicateDB(getActivity()).getCategoryOfPharse(entries.get(indexCurrentEntry).getId()));
				return false;
			}
			mp.prepare();
			mp.setVolume(1f, 1f);
			mp.setLooping(false);

			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer player) {
					if (isPlayingAllSound) {
						// Waits 1.5 s between clips, then moves to the next index, wrapping at the
						// end. With 3 entries, index 2 wraps to 0.
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								indexCurrentEntry++;
								if (indexCurrentEntry > entries.size() - 1) {
									indexCurrentEntry = 0;
								}
								list.smoothScrollToPositionFromTop(indexCurrentEntry, 0, 500);
								gridView.smoothScrollToPositionFromTop(indexCurrentEntry, 0, 500);
								playAllSound();
							}
						}, 1500);
					}
				}
			});
			mp.start();
			isSuccess = true;
		} catch (Exception e) {
			// The chain stops here, so play-all is switched off and its button shows play again.
			isPlayingAllSound = false;
			imgPlayAllSound.setImageResource(R.drawable.ic_play);
		}
		return isSuccess;
	}

	/**
	* download category audio file
	*/
	private void downloadAudioCategory(String keyCategory) {
		// Server request for the category, keyed by the id returned from CommunicateDB. The reply
		// arrives in handlerdownloadCategory.
		WebserviceMess message = new WebserviceMess();
		message.setMessId(Def.MESS_ID_GET_CATEGORY);
		message.setData(keyCategory);

		// Runs on the thread-pool executor, so it does not queue behind other AsyncTasks on the
		// serial executor.
		new ServerDataController(getActivity(), handlerdownloadCategory, message).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * The folder comes from the entry at indexCurrentEntry, not from mp3. If the file is missing,
	 * prepare runs without a source and throws. Any failure releases and drops the player and
	 * speaks the entry's Korean text instead.
	 */
	protected boolean playSound(String mp3) {
		boolean isSuccess = false;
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
			File audioFile = UtilStorage.getCacheFile(getActivity(), Def.SDCARD_FOLDER
					+ File.separator + entries.get(indexCurrentEntry).getSdcardAudioFolder(), mp3);
			if (audioFile != null) {
				FileInputStream fis = new FileInputStream(audioFile);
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
			isSuccess = true;
		} catch (Exception e) {
			mp.release();
			mp = null;
			HomeActivity.speakUSLocale(entries.get(indexCurrentEntry).getKorean());
			isSuccess = false;
		}
		return isSuccess;
	}

	@Override
	public void playSoundPhrase(int indexCurrentEntry) {
		// The parameter shadows the field, so the field is set through `this` and the rest of the
		// method reads the parameter.
		this.indexCurrentEntry = indexCurrentEntry;
		adapter.setIndexCurrent(this.indexCurrentEntry);
		adapter.notifyDataSetChanged();
		// A single tap ends play-all and resets its button before playing just this phrase.
		isPlayingAllSound = false;
		imgPlayAllSound.setImageResource(R.drawable.ic_play);
		playSound(entries.get(indexCurrentEntry).getMp3() + Def.TYPE_MP3_NAME);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The loaded entries are passed to BookMarkDB.setBookmark and handed back to the adapter.
		// The list is not re-read with getAllRememberedEntry here.
		if (adapter != null && entries != null) {
			// update bookmark status
			BookMarkDB bkmDB = new BookMarkDB(getActivity());
			bkmDB.setBookmark(entries);

			adapter.setData(entries);
			adapter.notifyDataSetChanged();
		}
		// If play-all was on when the fragment was paused, playback restarts at indexCurrentEntry.
		if (isPlayingAllSound) {
			imgPlayAllSound.setImageResource(R.drawable.ic_pause);
			playAllSound();
		} else {
			imgPlayAllSound.setImageResource(R.drawable.ic_play);
		}
	}

	@Override
	public void onDetach() {
		// The flag is cleared before releasing the player, so any delayed next-clip runnable
		// returns at playAllSound's first check.
		isPlayingAllSound = false;
		if (mp != null) {
			mp.release();
		}
		super.onDetach();
	}

	/**
	 * Only the flag is cleared: the current clip finishes, no next one is scheduled, and the
	 * button image is left unchanged.
	 */
	public void pausePlayAllSound() {
		isPlayingAllSound = false;
	}
}
