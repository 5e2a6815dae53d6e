/*
 * Runs a spoken pronunciation quiz over one category's phrase list. The list comes from the
 * launching intent, or from the server through ServerDataController when the category title is not
 * empty. Each question is a new TestLearnPhraseFragment. Tapping the speaker checks permission and
 * connectivity, then starts NoPopupVoiceRecognizer after a 500 ms delay through handlerStartVoice.
 * The recognizer's result becomes a 1–5 star score, which is written to BookMarkDB before
 * nextQuestion moves on. Every exit goes through finish(), which first shows the interstitial ad
 * if one has loaded.
 */
package com.mivavo.learningkorean;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.mivavo.learningkorean.common.Def;
import com.mivavo.learningkorean.common.DefMessage;
import com.mivavo.learningkorean.common.Util;
import com.mivavo.learningkorean.controller.ServerDataController;
import com.mivavo.learningkorean.database.BookMarkDB;
import com.mivavo.learningkorean.entry.GeneralEntry;
import com.mivavo.learningkorean.fragment.TestLearnPhraseFragment;
import com.mivavo.learningkorean.interfaceobject.OnClickPhrase;
import com.mivavo.learningkorean.voice.NoPopupVoiceRecognizer;
import com.mivavo.learningkorean.voice.Speaker;
import com.mivavo.learningkorean.voice.VoiceRecognitionListener;
import com.mivavo.library.R;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import mivavo.lib.common.AdsUtil;
import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilLanguage;
import mivavo.lib.common.UtilRandom;
import mivavo.lib.common.UtilStorage;
import mivavo.lib.common.UtilToast;
import mivavo.lib.common.WebserviceMess;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TestActivity extends Activity implements OnClickPhrase{
	/**
	 * Phrase list for the quiz. It is replaced by the intent extra in onCreate, which may make it
	 * null, and later by the server response. Every method that reads it checks for null or empty
	 * first.
	 */
	ArrayList<GeneralEntry> data = new ArrayList<GeneralEntry>();
	GeneralEntry phraseCurrentEntry = new GeneralEntry();
	GeneralEntry categoryEntry = new GeneralEntry();

	/**
	 * indexCurrent and the three other indices are drawn through UtilRandom over 0..size-1.
	 * countPhrase counts the advances made by nextQuestion.
	 */
	int indexCurrent = 0, ran2 = 1, ran3 = 2, ran4 = 3, countPhrase = 0 ;
	TestLearnPhraseFragment curentFragment;
	Speaker speaker;
	NoPopupVoiceRecognizer voice;
	/**
	 * Counts listen attempts for the current phrase. handlerStartVoice resets it to 0, and
	 * onErrorOfSpeech stops retrying once it passes 3.
	 */
	int countSpeech = 0;
	ImageView imgTitle;
	DisplayImageOptions optionsImage = new DisplayImageOptions.Builder()
	.showImageOnFail(R.drawable.ic_awabe)
	.showImageOnLoading(R.drawable.ic_awabe)
	.cacheInMemory(true)
	.considerExifParams(true)
	.cacheOnDisk(true).build();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters here: categoryEntry must be read before the title image is loaded and
		// before the title check at the end, because both call getTitle() on it.
		super.onCreate(savedInstanceState);
		UtilLanguage.updateLanguage(this);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		Util.changeSystemStatusBar(R.color.background_grey_200_color, this);
		setContentView(com.awabe.englishvocab3000.R.layout.activity_test);
		imgTitle = (ImageView) findViewById(com.awabe.englishvocab3000.R.id.img_category);
		// If the extra is missing, data becomes null. The null checks in downloadAudio and
		// initSpeakPhrase then make both of them do nothing.
		data = (ArrayList<GeneralEntry>)getIntent().getSerializableExtra(DefMessage.EXTRA_PHRASE_LIST_DATA);
		indexCurrent = getIntent().getIntExtra(DefMessage.EXTRA_POSITION_PHRASE_ENTRY, 0);
		categoryEntry = (GeneralEntry)getIntent().getSerializableExtra(Def.EXTRA_CATEFORY_ENTRY);
		if(HomeActivity.imageloader != null)
			HomeActivity.imageloader.displayImage(Def.URL_IMAGE_CATEGORY + categoryEntry.getTitle() + ".png", imgTitle, optionsImage);
		speaker =new Speaker(this,findViewById(com.awabe.englishvocab3000.R.id.fr_speaker));
		speaker.setColorDefault(0xfff44336);
		
		findViewById(com.awabe.englishvocab3000.R.id.img_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(com.awabe.englishvocab3000.R.id.fr_speaker).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Past the last phrase there is no phrase to listen for.
				if (phraseCurrentEntry == null)
					return;
				// Without permission, the tap only asks for it (request code 10) and returns, so
				// listening can start only on a later tap.
				if (ActivityCompat.checkSelfPermission(TestActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(TestActivity.this, new String[]{Manifest.permission.RECORD_AUDIO},
							10);
					return;
				} 
				if (!UtilFunction.isOnline(TestActivity.this)) {
					UtilToast.showMessage(
							R.string.no_internet_connect,TestActivity.this);
					return;
				}
				// If the speaker is already in its voicing state, the tap listens again at once
				// and counts as another attempt. Otherwise the tap raises the speaker, shows the
				// phrase to say, and starts listening after the delay.
				if(speaker.isVoicing()){
					if(voice != null) {
						voice.listen(getNameSpeech());
						countSpeech ++;
					}
				}else{
					speaker.moveUp(500);
	
					Toast toast = Toast.makeText(TestActivity.this,getString(R.string.start_speaking)+": "+phraseCurrentEntry.getKorean(), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
	
					// Waits 500 ms, about as long as the moveUp animation, before listening
					// starts; the timer and its thread end after that one task.
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							handlerStartVoice.sendEmptyMessage(0);
							timer.cancel();
						}
					}, 500);
				}
			}
		});
		
		initAds();
		// A non-empty title means the phrase list must be fetched from the server, and getData
		// shows the first question when the list arrives. Otherwise the intent's list is shown
		// right away.
		if(!categoryEntry.getTitle().equals("")){
			getData();
		}else{
			UtilFunction.fadein(TestActivity.this, com.awabe.englishvocab3000.R.id.main_fragment, 1200);
			initSpeakPhrase();
		}
		downloadAudio();
	}
	/**
	 * Only the first phrase's mp3 is checked in the category's audio folder. If that file exists,
	 * the whole category counts as downloaded and DownloadAudioActivity is not opened.
	 */
	private void downloadAudio(){
		if(data == null || data.isEmpty())
			return;
		File file = UtilStorage.getCacheFile(TestActivity.this,
				Def.SDCARD_FOLDER
				+File.separator + categoryEntry.getSdcardAudioFolder() , data.get(0).getMp3() + Def.TYPE_MP3_NAME);
		if(file != null)
			return;
		if (!UtilFunction.isOnline(TestActivity.this)) {
			UtilToast.showMessage(getString(R.string.no_internet_connect_download_audio), this);
			return;
		}
		Intent intent = new Intent(TestActivity.this, DownloadAudioActivity.class);
		intent.putExtra(Def.EXTRA_CATEFORY_ENTRY, categoryEntry);
		startActivity(intent);
		
	}
	/**
	 * Picks a random current phrase and builds the first question. For an unpassed category,
	 * initCurrentFragment then replaces the phrase with the one after the saved position.
	 */
	public void initSpeakPhrase(){
		if(data == null || data.size() == 0)
			return;
		indexCurrent = UtilRandom.getRandomIndex(indexCurrent, 0, data.size()-1);
		ran2 = UtilRandom.getRandomIndex(indexCurrent, 0, data.size()-1);
		ran3 = UtilRandom.getRandomIndex(indexCurrent, ran2, 0, data.size()-1);
		ran4 = UtilRandom.getRandomIndex(indexCurrent, ran2, ran3, 0, data.size()-1);
		phraseCurrentEntry = data.get(indexCurrent);
		initCurrentFragment();
		changeFragment(curentFragment);
	}
	/**
	 * After a question is answered, shows the next one with a slide. countPhrase starts at 0 and
	 * reaches 9 after nine advances, so the tenth answered question opens the phrase list instead.
	 */
	public void nextQuestion(){
		if(data == null || data.size() == 0)
			return;
		if(countPhrase >= 9){
			Intent intent = new Intent(TestActivity.this, ListPharseActivity.class);
			intent.putExtra(Def.EXTRA_CATEFORY_ENTRY, categoryEntry);
			startActivity(intent);
			finish();
			return;
		}
		// An unpassed category moves its saved position forward by one and stores it. For example,
		// position 2 becomes 3, and initCurrentFragment then shows data[4]. A passed category
		// picks a new random phrase instead.
		if(!categoryEntry.isPassed()){
			categoryEntry.setPositionPassed(categoryEntry.getPositionPassed() + 1);
			new BookMarkDB(TestActivity.this).addCategoryBookmark(categoryEntry);
		}else{
			indexCurrent = UtilRandom.getRandomIndex(indexCurrent, 0, data.size()-1);
			ran2 = UtilRandom.getRandomIndex(indexCurrent, 0, data.size()-1);
			ran3 = UtilRandom.getRandomIndex(indexCurrent, ran2, 0, data.size()-1);
			ran4 = UtilRandom.getRandomIndex(indexCurrent, ran2, ran3, 0, data.size()-1);
			phraseCurrentEntry = data.get(indexCurrent);
		}
		countPhrase ++;
		initCurrentFragment();
		changeFragment(curentFragment, true);
	}
	/**
	 * Marks the category as passed and saves it. Then it reopens either this quiz or the phrase
	 * list for the same category, and finishes this instance, which shows the ad.
	 */
	public void updatePassedCategoryEntry(boolean showPhraseList){
		categoryEntry.setPassed(true);
		new BookMarkDB(TestActivity.this).addCategoryBookmark(categoryEntry);
		Intent intent = new Intent(TestActivity.this, TestActivity.class);
		if(showPhraseList)
			intent = new Intent(TestActivity.this, ListPharseActivity.class);
		intent.putExtra(Def.EXTRA_CATEFORY_ENTRY, categoryEntry);
		startActivity(intent);
		
		finish();
	}
	private void initCurrentFragment(){
		// random is a value from 0 to Def.MAX_TYPE. Only when it equals TYPE_TEST_LEARN_PHRASE, or
		// when the category is unpassed, does the saved position choose the phrase. For example,
		// with 5 phrases, position 3 gives data[4], and position 4 gives null.
		int random = UtilRandom.random(0, Def.MAX_TYPE);
		// An unpassed category shows the phrase after the saved position, or null once that
		// position reaches the end of the list. A passed one shows the phrase drawn at random.
		if(!categoryEntry.isPassed()){
			random = Def.TYPE_TEST_LEARN_PHRASE;
		}
		
		if(random == Def.TYPE_TEST_LEARN_PHRASE){
			if(categoryEntry.getPositionPassed() +1 >= data.size()){
				phraseCurrentEntry = null;
			}else
				phraseCurrentEntry = data.get(categoryEntry.getPositionPassed() +1);
		}
		// A new fragment is built for every question, and the activity registers as its click
		// target so playSoundPhrase gets the phrase taps.
		curentFragment = TestLearnPhraseFragment.newInstance(phraseCurrentEntry);
		curentFragment.setOnClickPhrase(this);
	}


	private void getData() {
		// The request carries the category type as the message id and the title as the data.
		WebserviceMess mess = new WebserviceMess();
		mess.setMessId(categoryEntry.getType());
		mess.setData(categoryEntry.getTitle());
		// The Handler is created on the main thread, so the callback can update views and
		// fragments directly. A null response leaves the current list and screen unchanged.
		new ServerDataController(TestActivity.this, new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				WebserviceMess res = (WebserviceMess) msg.obj;
				if(res == null)
					return false;
				// The server list replaces data before the first question is built. Audio is
				// checked again here because in onCreate the list may still have been null or
				// empty.
				data = (ArrayList<GeneralEntry>) res.getData();
				new BookMarkDB(TestActivity.this).setBookmark(data);
				UtilFunction.fadein(TestActivity.this, com.awabe.englishvocab3000.R.id.main_fragment, 500);
				initSpeakPhrase();
				downloadAudio();
				return false;
			}
		}), mess).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	/**
	 * The first question may come with server data after the activity state was saved, so the
	 * commit allows that state loss.
	 */
	protected void changeFragment(Fragment f) {
		try {
			getFragmentManager()
					.beginTransaction()
					.setCustomAnimations(R.animator.fade_in, R.animator.fade_out)
					.replace(com.awabe.englishvocab3000.R.id.main_fragment, f, "fragment")
					.commitAllowingStateLoss();
		} catch (Exception e) {
		}
	}
	/**
	 * Used by nextQuestion, which always passes true. The new question slides in from the right
	 * while the old one leaves to the left. With false, the directions are reversed.
	 */
	private void changeFragment(Fragment fragment, boolean rightDirection) {
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		int typeAnim = com.awabe.englishvocab3000.R.animator.slide_fragment_horizontal_left_in;
		if(rightDirection){
			typeAnim = com.awabe.englishvocab3000.R.animator.slide_fragment_horizontal_right_in;
			transaction.setCustomAnimations(typeAnim, com.awabe.englishvocab3000.R.animator.slide_fragment_horizontal_left_out);
		}else{
			transaction.setCustomAnimations(typeAnim, com.awabe.englishvocab3000.R.animator.slide_fragment_horizontal_right_out);
		}
		transaction.replace(com.awabe.englishvocab3000.R.id.main_fragment, fragment, "fragment");

		try {
			transaction.commit();
		} catch (Exception e) {
		}
	}
	public void updateScore(int score){
		// Adds the stars to the category's running score in memory. The database write runs on a
		// new thread so the UI thread does not wait for it.
		categoryEntry.setScore(categoryEntry.getScore() + score);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				new BookMarkDB(TestActivity.this).addCategoryBookmark(categoryEntry);
			}
		}).start();
	}
	/**
	 * Smoothed sound level that drives the speaker animation. It rises by 0.9 when the reported
	 * level is higher and falls by 0.4 otherwise. For example, it goes from -2 to -1.1, then -0.2,
	 * while the speaker gets louder.
	 */
	double levelsoundBefore = -2 ;
	public void startVoice() {
		// The recognizer and its listener are built once and then reused. getNameSpeech reads
		// phraseCurrentEntry at each call, so later phrases still get the right expected text.
		if(voice == null){
			voice = new NoPopupVoiceRecognizer(this, new VoiceRecognitionListener() {

				@Override
				public void onStartOfSpeech() {
					speaker.setVoicing(true);
					levelsoundBefore = -2;
					speaker.update(levelsoundBefore);
				}

				@Override
				public void onSpeeching(double level) {
					if(level>levelsoundBefore){
						levelsoundBefore = levelsoundBefore + 0.9;
					}else{
						levelsoundBefore = levelsoundBefore - 0.4;
					}
					speaker.update(levelsoundBefore);
				}

				@Override
				public void onResultOfSpeech(double countWord, String sentence) {
					// Maps the recognizer's match value to stars. For example, 0.95 gives 5 stars,
					// 0.85 gives 4, 0.5 gives 2, and 0.4 or less gives 1.
					int star= 0 ;
					if(countWord > 0.92){
						star = 5;
					}else if(countWord > 0.8){
						star = 4;
					}else if(countWord > 0.6){
						star = 3;
					}else if(countWord > 0.4){
						star = 2;
					}else
						star = 1;
					// The star rating is stored on the phrase. Recognition is then stopped and the
					// retry count cleared, and the next question follows after 1000 ms so the hide
					// animation can play.
					phraseCurrentEntry.setStar(star);
					new BookMarkDB(TestActivity.this).addBookmarkVocab(phraseCurrentEntry);
					speaker.stop();
					speaker.hideAnimation(900);
					voice.stop();
					countSpeech = 0;
					updateScore(star);
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							nextQuestion();
						}
					}, 1000);
				}

				@Override
				public void onErrorOfSpeech(String err) {
					// The first listen plus four retries are allowed, because countSpeech goes 0→4
					// before this branch is taken. After that, recognition stops, but only while
					// the speaker is still voicing.
					if(countSpeech > 3){	
						if(speaker.isVoicing()){
							Toast.makeText(TestActivity.this, err+". TRY AGAIN", Toast.LENGTH_SHORT).show();
							speaker.stop();
							speaker.moveDown(Def.DUR_MEDIUM);
							voice.stop();	
						}
					}else{
						voice.listen(getNameSpeech());
						countSpeech ++;
					}
					
				}
			});
		}
		voice.listen(getNameSpeech());
	}
	
	private String getNameSpeech(){
		// Builds the text the recognizer compares against by removing ? ' . , ! and trimming. For
		// example, " Hello, world! " becomes "Hello world".
		String nameSpeech = phraseCurrentEntry.getKorean().trim();
		nameSpeech = nameSpeech.replace("?", "");
		nameSpeech = nameSpeech.replace("'", "");
		nameSpeech = nameSpeech.trim();
		nameSpeech = nameSpeech.replace(".", "");
		nameSpeech = nameSpeech.trim();
		nameSpeech = nameSpeech.trim();
		nameSpeech = nameSpeech.replace(",", "");
		nameSpeech = nameSpeech.trim();
		nameSpeech = nameSpeech.trim();
		nameSpeech = nameSpeech.replace("!", "");
		nameSpeech = nameSpeech.trim();
		return nameSpeech;
	}
	
	/**
	 * The single player this activity owns. It is released and set to null on a play failure and
	 * in onDestroy.
	 */
	MediaPlayer mp ;
	/**
	 * One player is reused and reset for each call. If no cached file exists, prepare fails and
	 * the catch releases the player and falls back to text-to-speech.
	 */
	protected boolean playSound(){
		if(mp != null)
			mp.reset();
		else
			mp = new MediaPlayer();
		try {
			if(mp.isPlaying()){
				mp.stop();
				mp.release();
			}
			// The audio path is built from fixed folders, the same that every category's
			// getSdcardAudioFolder() names.
			File fileAudio = UtilStorage.getCacheFile(this, Def.SDCARD_FOLDER
					+File.separator+Def.SDCARD_AUDIO_FOLDER+File.separator+Def.SDCARD_AUDIO_COMMUNICATE_FOLDER , phraseCurrentEntry.getMp3()+Def.TYPE_MP3_NAME);
			if(fileAudio != null){
				FileInputStream fileInputStream = new FileInputStream(fileAudio);
				try {
					// The player does not need the descriptor to stay open after setDataSource
					// returns. The stream is closed in finally even if setDataSource throws.
					mp.setDataSource(fileInputStream.getFD());
				} finally {
					fileInputStream.close();
				}
			}
			mp.prepare();
			mp.setVolume(1.0f, 1.0f);
			mp.setLooping(false);

			mp.start();
			return true;
		} catch (Exception e) {
			// fall back to text-to-speech when the cached audio cannot be played
			mp.release();
			mp = null;
			HomeActivity.speakUSLocale(phraseCurrentEntry.getKorean());
		}
		return false;
	}
	
	@Override
	public void playSoundPhrase(int position) {
		playSound();
	}
	@Override
	protected void onDestroy() {
		// Releases the player so its native resources do not outlive the activity.
		if (mp != null) {
			mp.release();
			mp = null;
		}
		super.onDestroy();
	}
	/**
	 * This Handler is created while the activity is constructed on the main thread. The timer
	 * thread's message therefore runs startVoice on the main thread, after resetting the attempt
	 * count.
	 */
	final Handler handlerStartVoice = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			countSpeech = 0;
			startVoice();
			return false;
		}
	});
	@Override
	public void onBackPressed() {
		// Goes through finish() so that leaving with the back key can also show the interstitial.
		finish();
	}
	@Override
	public void finish() {
		// Every exit path calls finish(): the close button, back, the end of the quiz and
		// updatePassedCategoryEntry. The ad is therefore tried before the activity goes away.
		displayInterstitial();
		super.finish();
	}
	private InterstitialAd interstitial;
	protected void initAds(){
		// When offline, neither the banner nor the interstitial is set up. interstitial then stays
		// null, and displayInterstitial does nothing.
		if (!UtilFunction.isOnline(this)) {
			return;
		}
		AdsUtil.addAdMod(this, (ViewGroup) findViewById(com.awabe.englishvocab3000.R.id.lnAdmob));
		// Create the interstitial.
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(getString(com.awabe.englishvocab3000.R.string.admod_id_full));

		Bundle extras = new Bundle();

		// Create ad request.
		AdRequest adRequest = new AdRequest.Builder().tagForChildDirectedTreatment(false).addNetworkExtrasBundle(AdMobAdapter.class, extras).build();

		// Begin loading your interstitial.
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
			}
		});
		interstitial.loadAd(adRequest);
	}

	// Invoke displayInterstitial() when you are ready to display an
	// interstitial.
	public void displayInterstitial() {
		// Shows the ad only when online and only after it has finished loading. A failure to show
		// is ignored so that finishing goes on.
		if (!UtilFunction.isOnline(this)) {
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
