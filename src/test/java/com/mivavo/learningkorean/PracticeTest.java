/*
 * Robolectric tests for the speaking practice screen, opened either from a home category (random
 * phrase) or from the phrase list (phrases in order, starting at the first). Recognizer results
 * become a star count that is shown and saved as a bookmark; the favourite button saves a remind
 * entry, and the hand buttons move between phrases. Dictionary audio is fetched from the stub
 * server and played, or the phrase is spoken by text-to-speech when no file exists. Repeated
 * recognizer errors lead to the system speech recognition activity. The helpers open the screen,
 * start listening with the shadow recognizer, and read stars from the views and from BookMarkDB.
 */
package com.mivavo.learningkorean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.awabe.englishvocab3000.R;
import com.mivavo.learningkorean.database.BookMarkDB;
import com.mivavo.learningkorean.entry.GeneralEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import mivavo.lib.common.UtilStorage;

@RunWith(RobolectricTestRunner.class)
public class PracticeTest {

	/**
	 * The five phrases of the first category, used to check that a randomly drawn phrase belongs
	 * to it.
	 */
	private static final List<String> GREETINGS = Arrays.asList("안녕하세요", "감사합니다", "안녕히 가세요", "만나서 반갑습니다", "죄송합니다");

	/**
	 * Grants RECORD_AUDIO after setup so the later speaker taps can listen. The wait is needed
	 * because tvenglish exists only once the practice content is in place.
	 */
	private static PracticePhraseActivity open(Intent intent) throws Exception {
		final PracticePhraseActivity practice = Robolectric.buildActivity(PracticePhraseActivity.class, intent).setup().get();
		shadowOf(practice.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		TestSupport.waitFor(new TestSupport.Condition() {
			public boolean holds() {
				return practice.findViewById(R.id.tvenglish) != null;
			}
		});
		return practice;
	}

	private static String shown(Activity activity) {
		return ((TextView) activity.findViewById(R.id.tvenglish)).getText().toString();
	}

	/**
	 * Opens the phrase list for home's first category and taps its speaking checkbox. The practice
	 * screen is then built from the intent the list started, so its first phrase is 안녕하세요.
	 */
	private static PracticePhraseActivity openFromPhraseList() throws Exception {
		HomeActivity home = TestSupport.startApp().get();
		GeneralEntry greetings = (GeneralEntry) ((ListView) home.findViewById(R.id.listcategory)).getAdapter().getItem(0);
		final ListPharseActivity list = Robolectric.buildActivity(ListPharseActivity.class,
				new Intent(home, ListPharseActivity.class).putExtra("EXTRA_CATEFORY_ENTRY", greetings)).setup().get();
		TestSupport.waitFor(new TestSupport.Condition() {
			public boolean holds() {
				return list.lstPhrase != null;
			}
		});
		list.findViewById(R.id.cb_speaking).performClick();
		return open(shadowOf(list).getNextStartedActivity());
	}

	/**
	 * The speaker tap creates the recognizer asynchronously, so the helper waits for voice. It
	 * then signals ready for speech, as a real recognizer does before results or errors arrive.
	 */
	private static ShadowSpeechRecognizer speak(final PracticePhraseActivity practice) throws Exception {
		practice.findViewById(R.id.fr_speaker).performClick();
		TestSupport.waitFor(new TestSupport.Condition() {
			public boolean holds() {
				return practice.voice != null;
			}
		});
		ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		recognizer.triggerOnReadyForSpeech(new Bundle());
		return recognizer;
	}

	/**
	 * Builds the result bundle in the shape SpeechRecognizer delivers, with the candidates in the
	 * given order.
	 */
	private static Bundle heard(String... texts) {
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(texts)));
		return results;
	}

	/**
	 * Scans every bookmark for the Korean text and returns 0 when none matches, so a phrase that
	 * was never scored reads as zero stars.
	 */
	private static int savedStar(Activity activity, String korean) {
		for (GeneralEntry entry : new BookMarkDB(activity).getAllBookMarkEntry())
			if (entry.getKorean().equals(korean))
				return entry.getStar();
		return 0;
	}

	/**
	 * Counts how many of the five star views currently show the on drawable.
	 */
	private static int starsOn(Activity activity) {
		int on = 0;
		for (int id : new int[] { R.id.img_star1, R.id.img_star2, R.id.img_star3, R.id.img_star4, R.id.img_star5 })
			if (shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.ic_star_on)
				on++;
		return on;
	}

	// speaking practice
	@Test
	public void speakingPracticeFromHomeScoresSavesAndMoves() throws Exception {
		HomeActivity home = TestSupport.startApp().get();
		((ListView) home.findViewById(R.id.listcategory)).getChildAt(0).findViewById(R.id.cb_speaking).performClick();
		PracticePhraseActivity practice = open(shadowOf(home).getNextStartedActivity());
		String phrase = shown(practice);
		assertTrue(phrase, GREETINGS.contains(phrase));

		ShadowSpeechRecognizer recognizer = speak(practice);
		recognizer.triggerOnRmsChanged(5f);
		// The first candidate is a different phrase and the second adds a '!', yet the phrase gets
		// 5 stars. This shows a later candidate is considered and the trailing '!' costs nothing.
		recognizer.triggerOnResults(heard("뭐라고요", phrase + "!"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("5 star", ShadowToast.getTextOfLatestToast());
		assertEquals(5, starsOn(practice));
		assertEquals(5, savedStar(practice, phrase));

		practice.findViewById(R.id.img_fav).performClick();
		// The favourite button adds exactly the shown phrase as the only remind entry.
		assertEquals(1, new BookMarkDB(practice).getAllRemindEntry().size());
		assertEquals(phrase, new BookMarkDB(practice).getAllRemindEntry().get(0).getKorean());

		// From home the next phrase is drawn at random and may be the same one, so check that a new one was drawn.
		Object before = practice.getFragmentManager().findFragmentByTag("fragment");
		practice.findViewById(R.id.img_hand_right).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(before, practice.getFragmentManager().findFragmentByTag("fragment"));
		assertTrue(GREETINGS.contains(shown(practice)));
	}

	@Test
	public void dictionaryAudioIsDownloadedAndPlayedElseSpoken() throws Exception {
		TestSupport.fakeMedia();
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
		PracticePhraseActivity practice = openFromPhraseList();
		assertEquals("안녕하세요", shown(practice));
		practice.findViewById(R.id.iv_sound_uk).performClick();
		// Expected size of the dictionary file on the stub server. The wait needs the cached copy
		// to reach that length and the last created player to be playing.
		final long size = new File(System.getProperty("stub.server.root"), "appdata/app/dictionary/en/uk/안녕하세요.mp3").length();
		final Activity activity = practice;
		TestSupport.waitFor(new TestSupport.Condition() {
			public boolean holds() {
				File uk = UtilStorage.getCacheFile(activity, ".awabedictionary", "en/uk/안녕하세요.mp3");
				return !players.isEmpty() && players.get(players.size() - 1).isPlaying() && uk != null && uk.length() == size;
			}
		});

		// Going left from the first of five phrases wraps to the last one, 죄송합니다.
		practice.findViewById(R.id.img_hand_left).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("죄송합니다", shown(practice));
		// Makes UK and US available to the shadow text-to-speech and reports a successful init.
		// The US button then speaks this phrase, which has no dictionary file, in the US locale.
		ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		final ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		practice.findViewById(R.id.iv_sound_us).performClick();
		TestSupport.waitFor(new TestSupport.Condition() {
			public boolean holds() {
				return "죄송합니다".equals(tts.getLastSpokenText());
			}
		});
		assertEquals(Locale.US, tts.getCurrentLanguage());
	}

	@Test
	public void failingRecognizerRetriesThenSystemRecognizerTakesOver() throws Exception {
		PracticePhraseActivity practice = openFromPhraseList();
		ShadowSpeechRecognizer recognizer = speak(practice);
		// Four NO_MATCH errors show no retry toast; the fifth produces the "No match. TRY AGAIN"
		// toast.
		for (int i = 0; i < 4; i++) {
			recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
			assertFalse(ShadowToast.getTextOfLatestToast().contains("TRY AGAIN"));
		}
		recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		assertEquals("No match. TRY AGAIN", ShadowToast.getTextOfLatestToast());

		// After five more seconds the screen reports a general error. The next speaker tap then
		// launches the system recognizer for result, with a prompt ending in the phrase.
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		assertEquals("ERROR. TRY AGAIN", ShadowToast.getTextOfLatestToast());
		practice.findViewById(R.id.fr_speaker).performClick();
		Intent system = shadowOf(practice).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, system.getAction());
		assertTrue(system.getStringExtra(RecognizerIntent.EXTRA_PROMPT).endsWith("안녕하세요"));
		// Of the candidates 안녕 and 안녕하세요요, the score matches the second one (4 stars, as in the
		// threshold test), so the closer candidate counts here too.
		shadowOf(practice).receiveResult(system, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("안녕", "안녕하세요요"))));
		assertEquals(4, starsOn(practice));
		assertEquals(4, savedStar(practice, "안녕하세요"));
	}

	@Test
	public void similarityIntoStarsAtTheThresholds() throws Exception {
		PracticePhraseActivity practice = openFromPhraseList();
		ShadowSpeechRecognizer recognizer = speak(practice);
		// Each candidate moves one syllable further from 안녕하세요: one extra syllable, then the last
		// changed, then two changed, then three. The stars drop from 5 to 1, and each result
		// replaces the saved star of the same phrase.
		String[] heard = { "안녕하세요", "안녕하세요요", "안녕하세유", "안녕하가유", "안녕가가유" };
		int[] stars = { 5, 4, 3, 2, 1 };
		for (int i = 0; i < heard.length; i++) {
			recognizer.triggerOnResults(heard(heard[i]));
			assertEquals(heard[i], stars[i], starsOn(practice));
			assertEquals(heard[i], stars[i], savedStar(practice, "안녕하세요"));
		}
	}
}
