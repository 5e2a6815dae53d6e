/*
 * Shows one phrase entry for practice (its text, a translation or translate button, an image, a
 * star rating and a remind toggle) and plays its pronunciation in two accents. onCreate takes the
 * entry from the arguments or saved state, starts the text-to-speech engine and, when online,
 * prefetches both accent mp3 files in the background. A tap on an accent button plays the cached
 * file through one shared MediaPlayer, or first downloads it with DownloadFile and plays it when
 * the task notifies its handler. When playback fails, that accent is spoken with text-to-speech
 * instead, and onDestroy releases the engine, the player and a pending playback download.
 */
package com.mivavo.learningkorean.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import at.markushi.ui.CircleButton;

import com.awabe.englishvocab3000.R;
import com.mivavo.learningkorean.HomeActivity;
import com.mivavo.learningkorean.common.Def;
import com.mivavo.learningkorean.common.DefMessage;
import com.mivavo.learningkorean.common.Util;
import com.mivavo.learningkorean.database.BookMarkDB;
import com.mivavo.learningkorean.entry.GeneralEntry;
import com.mivavo.learningkorean.interfaceobject.OnClickPhrase;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilStorage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class PracticePhraseFragment extends Fragment {
	private View fragment;
	private TextView tvEnglish;
	private TextView tvTranslate;
	private CircleButton cbPlaySound;
	private ImageView imgFav;
	private ImageView imgWord;
	private ImageView imgStar1, imgStar2, imgStar3, imgStar4, imgStar5;
	/**
	 * Set in onCreate and read by every view and sound method; addFav flips its remind flag.
	 * onCreateView dereferences it with no null check, so the fragment must be built through
	 * newInstance or restored from saved state.
	 */
	private GeneralEntry phraseEntry;
	/**
	 * Shows ic_image while the picture loads and when it fails, keeps decoded images in memory and
	 * honours EXIF orientation.
	 */
	DisplayImageOptions optionsImage = new DisplayImageOptions.Builder()
			.showImageOnFail(R.drawable.ic_image)
			.showImageOnLoading(R.drawable.ic_image).cacheInMemory(true)
			.considerExifParams(true)
			.build();
	/**
	 * Written only from the onInit callback, which arrives after the engine is constructed; until
	 * it reports SUCCESS both speakTTS methods do nothing.
	 */
	private boolean isTTSInitialized = false;
	private TextToSpeech tts = null;
	/**
	 * Receives taps on the play button; while null those taps do nothing.
	 */
	OnClickPhrase onClickPhrase;
	/**
	 * One player shared by both accent playback methods: reset before each use, and released and
	 * nulled on a playback error or in onDestroy.
	 */
	private MediaPlayer mp;

	public void setOnClickPhrase(OnClickPhrase onClickPhrase) {
		this.onClickPhrase = onClickPhrase;
	}

	/**
	 * The entry travels as a Serializable under EXTRA_PHRASE_ENTRY, the same key onCreate and
	 * onSaveInstanceState use.
	 */
	public static PracticePhraseFragment newInstance(GeneralEntry entry) {
		PracticePhraseFragment fragment = new PracticePhraseFragment();
		Bundle args = new Bundle();
		args.putSerializable(DefMessage.EXTRA_PHRASE_ENTRY, entry);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			phraseEntry = (GeneralEntry) bundle.getSerializable(DefMessage.EXTRA_PHRASE_ENTRY);
		}
		// Read after the arguments so that a saved entry, which may carry a changed remind flag,
		// wins over the original one.
		if (savedInstanceState != null) {
			phraseEntry = (GeneralEntry) savedInstanceState.getSerializable(DefMessage.EXTRA_PHRASE_ENTRY);
		}
		// Both run before any view exists and need only getActivity, which is attached by the time
		// onCreate is called.
		initializeTTS();
		downloadAudioUKUS();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(DefMessage.EXTRA_PHRASE_ENTRY, phraseEntry);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragment = inflater.inflate(R.layout.fragment_practice_phrase, container, false);
		tvEnglish = (TextView) fragment.findViewById(R.id.tvenglish);
		tvTranslate = (TextView) fragment.findViewById(R.id.tvtranslate);
		cbPlaySound = (CircleButton) fragment.findViewById(R.id.ic_speak);
		imgFav = (ImageView) fragment.findViewById(R.id.img_fav);

		imgWord = (ImageView) fragment.findViewById(R.id.img_word1);
		imgStar1 = (ImageView) fragment.findViewById(R.id.img_star1);
		imgStar2 = (ImageView) fragment.findViewById(R.id.img_star2);
		imgStar3 = (ImageView) fragment.findViewById(R.id.img_star3);
		imgStar4 = (ImageView) fragment.findViewById(R.id.img_star4);
		imgStar5 = (ImageView) fragment.findViewById(R.id.img_star5);
		tvEnglish.setText(phraseEntry.getKorean());

		// An empty translation hides the text and shows the translate button instead; the
		// translation must not be null, as equals is called on it.
		if (phraseEntry.getTranslate().equals("")) {
			tvTranslate.setVisibility(View.GONE);
			fragment.findViewById(R.id.img_translate).setVisibility(View.VISIBLE);
		} else {
			tvTranslate.setText(phraseEntry.getTranslate());
			fragment.findViewById(R.id.img_translate).setVisibility(View.GONE);
		}
		// The loader is a static on HomeActivity; when it is null the image view keeps whatever
		// its layout sets.
		if (HomeActivity.imageloader != null) {
			HomeActivity.imageloader.displayImage("assets://image/"
					+ phraseEntry.getImage(), imgWord, optionsImage);
		}
		// The image is made visible only for vocabulary entries, in portrait or on a tablet in
		// landscape; in every other case its visibility is left as the layout sets it.
		if (phraseEntry.getType() == Def.TYPE_VOCABULARY) {
			if (!UtilFunction.isLandScape(getActivity()))
				imgWord.setVisibility(View.VISIBLE);
			else {
				if (UtilFunction.isTablet(getActivity()))
					imgWord.setVisibility(View.VISIBLE);
			}
		}
		updateStar(phraseEntry.getStar());
		updateRemindUI();

		cbPlaySound.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onClickPhrase != null) {
					onClickPhrase.playSoundPhrase(-1);
				}
			}
		});

		imgFav.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				addFav();
			}
		});

		fragment.findViewById(R.id.img_translate).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Util.translate(getActivity(), phraseEntry.getKorean(),Def.LANG_CODE_LEARNING);
					}
				});
		fragment.findViewById(R.id.iv_sound_uk).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				speakUK();
			}
		});
		fragment.findViewById(R.id.iv_sound_us).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				speakUS();
			}
		});
		// The dictionary button is shown only when the app with this package name is installed.
		if (UtilFunction.isAppInstall(getActivity(), "com.awabe.dictionary")) {
			fragment.findViewById(R.id.img_dictionary).setVisibility(View.VISIBLE);
		} else {
			fragment.findViewById(R.id.img_dictionary).setVisibility(View.GONE);
		}
		fragment.findViewById(R.id.img_dictionary).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UtilFunction.transEnglishWithDict(getActivity(), phraseEntry.getKorean());
			}
		});
		return fragment;
	}

	/**
	 * Lights the first num stars and dims the rest, e.g. 3 turns stars 1 to 3 on and 4 and 5 off;
	 * 0, negative or values above 5 dim all five. The star views must already be assigned by
	 * onCreateView.
	 */
	public void updateStar(int num) {
		switch (num) {
			case 1:
				imgStar1.setImageResource(R.drawable.ic_star_on);
				imgStar2.setImageResource(R.drawable.ic_star_off);
				imgStar3.setImageResource(R.drawable.ic_star_off);
				imgStar4.setImageResource(R.drawable.ic_star_off);
				imgStar5.setImageResource(R.drawable.ic_star_off);
				break;
			case 2:
				imgStar1.setImageResource(R.drawable.ic_star_on);
				imgStar2.setImageResource(R.drawable.ic_star_on);
				imgStar3.setImageResource(R.drawable.ic_star_off);
				imgStar4.setImageResource(R.drawable.ic_star_off);
				imgStar5.setImageResource(R.drawable.ic_star_off);
				break;
			case 3:
				imgStar1.setImageResource(R.drawable.ic_star_on);
				imgStar2.setImageResource(R.drawable.ic_star_on);
				imgStar3.setImageResource(R.drawable.ic_star_on);
				imgStar4.setImageResource(R.drawable.ic_star_off);
				imgStar5.setImageResource(R.drawable.ic_star_off);
				break;
			case 4:
				imgStar1.setImageResource(R.drawable.ic_star_on);
				imgStar2.setImageResource(R.drawable.ic_star_on);
				imgStar3.setImageResource(R.drawable.ic_star_on);
				imgStar4.setImageResource(R.drawable.ic_star_on);
				imgStar5.setImageResource(R.drawable.ic_star_off);
				break;
			case 5:
				imgStar1.setImageResource(R.drawable.ic_star_on);
				imgStar2.setImageResource(R.drawable.ic_star_on);
				imgStar3.setImageResource(R.drawable.ic_star_on);
				imgStar4.setImageResource(R.drawable.ic_star_on);
				imgStar5.setImageResource(R.drawable.ic_star_on);
				break;
			default:
				imgStar1.setImageResource(R.drawable.ic_star_off);
				imgStar2.setImageResource(R.drawable.ic_star_off);
				imgStar3.setImageResource(R.drawable.ic_star_off);
				imgStar4.setImageResource(R.drawable.ic_star_off);
				imgStar5.setImageResource(R.drawable.ic_star_off);
		}
	}

	/**
	 * Toggles the remind state: flips the flag on the entry, mirrors the change in BookMarkDB,
	 * shows a toast and refreshes the icon. Because phraseEntry is saved in onSaveInstanceState,
	 * the flipped flag survives recreation of the fragment.
	 */
	private void addFav() {
		BookMarkDB mBookMarkDB = new BookMarkDB(getActivity());
		if (phraseEntry.isRemind()) {
			phraseEntry.setRemind(false);
			mBookMarkDB.removeRemindEntry(phraseEntry);
			Toast.makeText(getActivity(), R.string.delete_remind, Toast.LENGTH_LONG).show();
		} else {
			phraseEntry.setRemind(true);
			mBookMarkDB.addRemindEntry(phraseEntry);
			Toast.makeText(getActivity(), R.string.add_remind_sucessful, Toast.LENGTH_LONG).show();
		}
		updateRemindUI();
	}

	private void updateRemindUI() {
		if (phraseEntry.isRemind())
			imgFav.setImageResource(R.drawable.ic_favorate_on);
		else
			imgFav.setImageResource(R.drawable.ic_favorate_off);
	}

	// --------------------------TTS-------------------------------------
	@SuppressWarnings("deprecation")
	public void initializeTTS() {
		// Engine construction is asynchronous and its result arrives in onInit; if the constructor
		// throws, the error is only logged and tts stays null.
		try {
			tts = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {

				@Override
				public void onInit(int status) {
					if (status == TextToSpeech.SUCCESS) {
						isTTSInitialized = true;
					} else {
						isTTSInitialized = false;
						Log.d("TTS", "isTTSInitialized = false;");
					}
				}
			});
		} catch (Exception e) {
			Log.e("TTS", "initializeTTS : " + e.toString());
		}
	}
	/**
	 * Holds only the latest playback download started by speakUK or speakUS. Prefetch tasks from
	 * downloadAudioUKUS are not stored here, so they neither block taps nor are cancelled in
	 * onDestroy.
	 */
	DownloadFile download;
	/**
	 * Does nothing offline or without a storage directory; otherwise queues one DownloadFile per
	 * accent whose file is missing. Both accents use the same file name and differ only in folder
	 * and base URL.
	 */
	public void downloadAudioUKUS() {
		if (!UtilFunction.isOnline(getActivity())) {
			return;
		}
		// The same free space is asked for everywhere this directory is looked up. A null result
		// skips prefetching.
		File downloadDir = UtilStorage.getStorageDirByMinFreeSpace(getActivity(), Def.SDCARD_DICTIONARY_FOLDER,
				2 * 1024 * 1024, true);
		if (downloadDir == null) {
			return;
		}
		String folderPath = downloadDir.getAbsolutePath() + File.separator + Def.SDCARD_AUDIO_DICTIONARY_UK_FOLDER;
		// The audio name is derived from the entry text, lowercased, trimmed and with spaces
		// turned to underscores, e.g. " Good Morning " becomes "good_morning.mp3". speakUK,
		// speakUS and both playSoundSd methods must build it the same way or cached files are
		// missed. In the URL it is percent-encoded.
		String fileName = phraseEntry.getKorean().toLowerCase().trim()
				.replace(" ", "_") + Def.TYPE_MP3_NAME;
		File fileSave = new File(folderPath, fileName);
		// A file that exists counts as cached and skips the download, which holds because a
		// download is written to a partial file that is renamed only once complete.
		if (!fileSave.exists()) {
			// A null handler means the prefetch finishes silently without playing anything.
			new DownloadFile(null ,
					Def.URL_AUDIO_DICTIONARY_UK
							+ Uri.encode(fileName), fileSave.getAbsolutePath()).execute();
		}
		// Second pass, identical to the first but with the US folder and URL.
		folderPath = downloadDir.getAbsolutePath() + File.separator + Def.SDCARD_AUDIO_DICTIONARY_US_FOLDER;
		fileName = phraseEntry.getKorean().toLowerCase().trim().replace(" ", "_") + Def.TYPE_MP3_NAME;
		fileSave = new File(folderPath, fileName);
		if (!fileSave.exists()) {
			new DownloadFile(null ,
					Def.URL_AUDIO_DICTIONARY_US
							+ Uri.encode(fileName), fileSave.getAbsolutePath()).execute();
		}
	}

	/**
	 * Returns at once while a playback download runs, so repeated taps start no parallel
	 * downloads. A cached file is played directly; a missing file is downloaded first when online;
	 * with no storage directory nothing happens.
	 */
	public void speakUK() {
		if ( download != null && download.isDownloading()) return;

		File downloadDir = UtilStorage.getStorageDirByMinFreeSpace(getActivity(), Def.SDCARD_DICTIONARY_FOLDER,
				2 * 1024 * 1024, true);
		if (downloadDir != null) {
			String folderPath = downloadDir.getAbsolutePath() + File.separator + Def.SDCARD_AUDIO_DICTIONARY_UK_FOLDER;
			String fileName = phraseEntry.getKorean().toLowerCase().trim()
					.replace(" ", "_") + Def.TYPE_MP3_NAME;
			File fileSave = new File(folderPath, fileName);
			if (!fileSave.exists()) {
				// Offline with no cached file, playSoundSdUK fails to open the file and its catch
				// block falls back to text-to-speech.
				if (!UtilFunction.isOnline(getActivity())) {
					playSoundSdUK();
					return;
				}
				// The handler is built on the UI thread that handled the tap, so playback runs
				// there. onPostExecute notifies it whether the download worked or not; after a
				// failure the file is absent and playback falls back to text-to-speech.
				download = new DownloadFile(new Handler(new Handler.Callback() {

					@Override
					public boolean handleMessage(Message msg) {
						playSoundSdUK();
						return false;
					}
				}),
						Def.URL_AUDIO_DICTIONARY_UK
								+ Uri.encode(fileName), fileSave.getAbsolutePath());
				download.execute();
			} else {
				playSoundSdUK();
			}
		}
	}

	/**
	 * Speaks only after a successful init. The UK locale is set only when isLanguageAvailable
	 * returns a non-negative code, otherwise the current language stays. A rate of 0.6 is slower
	 * than the normal 1.0, and QUEUE_FLUSH drops anything still queued.
	 */
	public void speakTTSUK() {
		if (isTTSInitialized & tts != null) {
			try {
				if (tts.isLanguageAvailable(Locale.UK) >= 0) {
					tts.setLanguage(Locale.UK);
				}
				tts.setSpeechRate(0.6f);
				tts.speak(phraseEntry.getKorean().trim(), TextToSpeech.QUEUE_FLUSH, null);
			} catch (Exception e) {
				Log.e("TTS", "speakUSLocale: " + e.toString());
			}
		}
	}
	/**
	 * Same flow as speakUK, with the US folder, URL and playback method.
	 */
	public void speakUS() {
		if ( download != null && download.isDownloading()) return;
		File downloadDir = UtilStorage.getStorageDirByMinFreeSpace(getActivity(), Def.SDCARD_DICTIONARY_FOLDER,
				2 * 1024 * 1024, true);
		if (downloadDir != null) {
			String folderPath = downloadDir.getAbsolutePath() + File.separator + Def.SDCARD_AUDIO_DICTIONARY_US_FOLDER;
			String fileName = phraseEntry.getKorean().toLowerCase().trim().replace(" ", "_") + Def.TYPE_MP3_NAME;
			File fileSave = new File(folderPath, fileName);
			if (!fileSave.exists()) {
				if (!UtilFunction.isOnline(getActivity())) {
					playSoundSdUS();
					return;
				}
				download = new DownloadFile(new Handler(new Handler.Callback() {

					@Override
					public boolean handleMessage(Message msg) {
						playSoundSdUS();
						return false;
					}
				}),
						Def.URL_AUDIO_DICTIONARY_US
								+ Uri.encode(fileName), fileSave.getAbsolutePath());
				download.execute();
			} else {
				playSoundSdUS();
			}
		}
	}

	/**
	 * Same as speakTTSUK, with Locale.US.
	 */
	public void speakTTSUS() {
		if (isTTSInitialized & tts != null) {
			try {
				if (tts.isLanguageAvailable(Locale.US) >= 0) {
					tts.setLanguage(Locale.US);
				}
				tts.setSpeechRate(0.6f);
				tts.speak(phraseEntry.getKorean().trim(), TextToSpeech.QUEUE_FLUSH, null);
			} catch (Exception e) {
				Log.e("TTS", "speakUSLocale: " + e.toString());
			}
		}
	}
	/**
	 * Errors from shutdown are ignored; clearing tts makes both speakTTS methods skip from then
	 * on.
	 */
	public void shutdownTTS() {
		if (tts != null) {
			try {
				tts.shutdown();
			} catch (Exception e) {
			}
			tts = null;
		}
	}

	@Override
	public void onDestroy() {
		// Releases the text-to-speech engine and the media player when the fragment goes away,
		// and cancels a playback download so that it plays nothing afterwards.
		shutdownTTS();
		if (download != null)
			download.cancel(true);
		// Nulling the player makes a later playback call create a new one instead of resetting a
		// released instance.
		if (mp != null) {
			mp.release();
			mp = null;
		}
		super.onDestroy();
	}

	/**
	 * Plays the cached UK file and returns true once playback starts. It returns false, without
	 * speaking, when no storage directory is found, and false after speaking with text-to-speech
	 * when any step throws, e.g. the file is missing.
	 */
	protected boolean playSoundSdUK() {
		if (mp != null) {
			mp.reset();
		} else
			mp = new MediaPlayer();
		try {
			if (mp.isPlaying()) {
				mp.stop();
				mp.release();
			}
			File downloadDir = UtilStorage.getStorageDirByMinFreeSpace(getActivity(), Def.SDCARD_DICTIONARY_FOLDER,
					2 * 1024 * 1024, true);
			// This path leaves the player reset but not released, and it does not fall back to
			// text-to-speech.
			if (downloadDir == null) {
				return false;
			}
			String folderPath = downloadDir.getAbsolutePath() + File.separator + Def.SDCARD_AUDIO_DICTIONARY_UK_FOLDER;
			String fileName = phraseEntry.getKorean().toLowerCase().trim()
					.replace(" ", "_") + Def.TYPE_MP3_NAME;
			File fileSave = new File(folderPath, fileName);
			FileInputStream fis = new FileInputStream(fileSave);

			// MediaPlayer allows the descriptor to be closed as soon as setDataSource returns, so
			// the stream is closed right away, even if setDataSource throws.
			try {
				mp.setDataSource(fis.getFD());
			} finally {
				fis.close();
			}
			// prepare is synchronous and blocks the calling thread until the local file is ready.
			mp.prepare();
			mp.setVolume(1, 1);
			mp.setLooping(false);
			mp.start();
			return true;
		} catch (Exception e) {
			// Releasing and dropping the player forces a fresh MediaPlayer on the next call, after
			// which this accent is spoken with text-to-speech instead.
			mp.release();
			mp = null;
			speakTTSUK();
			return false;
		}

	}

	/**
	 * Same as playSoundSdUK, with the US folder and the US text-to-speech fallback.
	 */
	protected boolean playSoundSdUS() {
		if (mp != null) {
			mp.reset();
		} else
			mp = new MediaPlayer();
		try {
			if (mp.isPlaying()) {
				mp.stop();
				mp.release();
			}
			File downloadDir = UtilStorage.getStorageDirByMinFreeSpace(getActivity(), Def.SDCARD_DICTIONARY_FOLDER,
					2 * 1024 * 1024, true);
			if (downloadDir == null) {
				return false;
			}
			String folderPath = downloadDir.getAbsolutePath() + File.separator + Def.SDCARD_AUDIO_DICTIONARY_US_FOLDER;
			String fileName = phraseEntry.getKorean().toLowerCase().trim()
					.replace(" ", "_") + Def.TYPE_MP3_NAME;
			File fileSave = new File(folderPath, fileName);
			FileInputStream fis = new FileInputStream(fileSave);

			try {
				mp.setDataSource(fis.getFD());
			} finally {
				fis.close();
			}
			mp.prepare();
			mp.setVolume(1, 1);
			mp.setLooping(false);
			mp.start();
			return true;
		} catch (Exception e) {
			// On any failure the player is discarded and the US accent is spoken with
			// text-to-speech.
			mp.release();
			mp = null;
			speakTTSUS();
			return false;
		}

	}

	// ----------------------------Download Audio---------------------------------
	int fileLength;
	/**
	 * Both counters are fragment fields rather than task fields, so every DownloadFile instance
	 * reads and writes the same two values.
	 */
	long total = 0;

	/**
	 * Downloads urlAudio into desFile by way of a .part file and returns null on success or the
	 * error message. The URL and destination come from the constructor, so execute is called with
	 * no parameters.
	 */
	private class DownloadFile extends AsyncTask<String, Integer, String> {
		private Handler handler;
		private String urlAudio = "";
		private String desFile;
		private boolean isDownloading = false;
		/**
		 * handler may be null; it is notified only from onPostExecute.
		 */
		public DownloadFile(Handler handler, String url, String des) {
			this.handler = handler;
			urlAudio = url;
			desFile = des;
		}

		public boolean isDownloading() {
			return isDownloading;
		}

		@Override
		protected String doInBackground(String... sUrl) {
			// Creates the parent folders so the part file below can be opened.
			File audioFile = new File(desFile);
			if (!audioFile.getParentFile().exists())
				audioFile.getParentFile().mkdirs();
			InputStream input = null;
			String error = null;
			try {
				URL url = new URL(urlAudio);
				URLConnection connection = url.openConnection();
				// This connection is used only for the content length; url.openStream opens a
				// second connection for the body.
				connection.connect();
				// this will be useful so that you can show a typical 0-100%
				// progress bar
				fileLength = connection.getContentLength();
				// download the file
				input = new BufferedInputStream(url.openStream());
			} catch (Exception e) {
				isDownloading = false;
				error = e.getMessage();
			}
			// The partial file is the destination plus ".part", e.g. good_morning.mp3.part.
			File partFile = new File(desFile + ".part");
			if (input != null)
				try {
					// Output stream
					OutputStream output = new FileOutputStream(partFile);
					try {
						byte data[] = new byte[8192];
						int count;
						// Reads 8192-byte chunks until read returns -1; progress is
						// total*100/fileLength, e.g. 4096 of 16384 bytes gives 25.
						while ((count = input.read(data)) != -1) {
							total += count;
							// publishing the progress....
							publishProgress((int) (total * 100 / fileLength));
							output.write(data, 0, count);
						}
						output.flush();
					} finally {
						// Close streams, also when the read fails
						output.close();
						input.close();
					}
					// The final name appears only after the whole body is written and both streams
					// are closed.
					partFile.renameTo(audioFile);
				} catch (Exception e) {
					isDownloading = false;
					error = e.getMessage();
				}
			// drop a partial or failed download
			if (error != null) {
				partFile.delete();
			}
			// onPostExecute ignores this value and notifies the handler either way.
			return error;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set on the UI thread as the task is queued, so a tap meanwhile sees it; cleared on
			// error or in onPostExecute.
			isDownloading = true;
		}

		@Override
		@SuppressLint("NewApi")
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Cleared here so the next tap is not ignored; the empty message 0 then triggers the
			// playback callback.
			isDownloading = false;
			if (handler != null) {
				handler.sendEmptyMessage(0);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Progress values are published but only passed to super, so nothing in this class
			// shows them.
			super.onProgressUpdate(values);
		}
	}
}
