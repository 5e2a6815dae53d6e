/*
 * Robolectric tests for the phrase list screen and the audio download screen. The first test opens
 * a passed category from home and covers row and grid taps, the favourite star, play-all advancing
 * and pausing, adding every phrase as a favourite, and the category star that the saved phrase
 * stars produce. The other tests cover an empty category on three screens, and a category without
 * cached audio that is spoken, downloaded and then played. The last test covers two download
 * failures. The helpers share the external storage cache under AUDIO and the main looper's clock,
 * which idle() advances to run delayed playback steps.
 */
package com.mivavo.learningkorean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.awabe.englishvocab3000.R;
import com.mivavo.learningkorean.common.Def;
import com.mivavo.learningkorean.database.BookMarkDB;
import com.mivavo.learningkorean.entry.GeneralEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mivavo.lib.common.UtilStorage;

@RunWith(RobolectricTestRunner.class)
public class PhraseListTest {

	/**
	 * Path under external storage where cached phrase mp3 files are written by cache() and looked
	 * up after a download, so it must match the folder the screens read.
	 */
	static final String AUDIO = ".awabe.3000englishvocabulary/audio/communicate";

	/**
	 * Saves progress for category id row + 1, because row is the zero-based list position and ids
	 * start at 1 (row 0 is category 1). It then opens the list screen from the intent home starts
	 * for that row. The wait is needed because the list fills its rows asynchronously after setup.
	 */
	static ActivityController<ListPharseActivity> openPassed(int row) throws Exception {
		LearnTest.saveCategory(row + 1, 9, true);
		HomeActivity home = TestSupport.startApp().get();
		final ActivityController<ListPharseActivity> controller = Robolectric
				.buildActivity(ListPharseActivity.class, LearnTest.tapCategory(home, row, ListPharseActivity.class)).setup();
		TestSupport.waitFor(() -> ((ListView) controller.get().findViewById(R.id.listtopic)).getChildCount() > 0);
		return controller;
	}

	/**
	 * Creates an empty file, enough for the screen to find the phrase's audio in its cache. The
	 * mkdirs call comes first because createNewFile throws an IOException when the parent folder
	 * does not exist.
	 */
	static void cache(String mp3) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), AUDIO + "/" + mp3);
		file.getParentFile().mkdirs();
		file.createNewFile();
	}

	/**
	 * Passes the row's child view, with position and id both set to the position, the same way a
	 * real tap reaches the item click listener.
	 */
	static void tap(ListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, position);
	}

	/**
	 * The null check covers the state before any phrase was tapped, when the screen has no player
	 * yet.
	 */
	static boolean playing(ListPharseActivity list) {
		return list.mp != null && shadowOf(list.mp).getState() == ShadowMediaPlayer.State.STARTED;
	}

	/**
	 * Returns the resource id the current drawable was created from, so icons can be compared with
	 * R.drawable constants.
	 */
	static int icon(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/**
	 * Moves the main looper's clock forward and runs every task that falls due, which drives the
	 * delayed play-all steps.
	 */
	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void phraseListPlaysFavouritesAndSavesStar() throws Exception {
		// All five phrases of category 1 (au_1 to au_5) are cached, so no download is started,
		// which the null check on the next started activity confirms.
		TestSupport.fakeMedia();
		for (int id = 1; id <= 5; id++)
			cache("au_" + id + ".mp3");
		ActivityController<ListPharseActivity> controller = openPassed(0);
		final ListPharseActivity activity = controller.get();
		ListView list = (ListView) activity.findViewById(R.id.listtopic);
		GridView grid = (GridView) activity.findViewById(R.id.gridview_topic);
		assertEquals(5, list.getAdapter().getCount());
		// The list and the grid show the same data through one shared adapter.
		assertSame(list.getAdapter(), grid.getAdapter());
		View row = list.getChildAt(1);
		assertEquals("감사합니다", ((TextView) row.findViewById(R.id.tvkorean)).getText().toString());
		assertEquals("Thank you", ((TextView) row.findViewById(R.id.tvtranslate)).getText().toString());
		assertNull(shadowOf(activity).getNextStartedActivity());

		tap(list, 1);
		assertTrue(playing(activity));
		// The grid click has no view, position 3 and id 4; indexCurrentEntry becoming 3 shows the
		// screen follows the position, not the id.
		grid.performItemClick(null, 3, 4);
		assertEquals(3, activity.indexCurrentEntry);
		assertTrue(playing(activity));

		BookMarkDB db = new BookMarkDB(activity);
		ImageView fav = (ImageView) list.getChildAt(0).findViewById(R.id.img_fav);
		// Tapping the star on the first row adds that phrase to the remind list and turns the icon
		// on; a second tap removes it and turns it off again.
		fav.performClick();
		assertEquals("안녕하세요", db.getAllRemindEntry().get(0).getKorean());
		assertEquals(R.drawable.ic_favorate_on, icon(fav));
		fav.performClick();
		assertEquals(0, db.getAllRemindEntry().size());
		assertEquals(R.drawable.ic_favorate_off, icon(fav));

		ImageView playAll = (ImageView) activity.findViewById(R.id.img_play_all_sound);
		activity.findViewById(R.id.ic_play_all_sound).performClick();
		assertEquals(R.drawable.ic_pause, icon(playAll));
		assertTrue(playing(activity));
		// Waits at most 50 steps of 100 ms (5 seconds) for play-all to move from entry 3 to 4,
		// stopping as soon as the index changes.
		for (int i = 0; i < 50 && activity.indexCurrentEntry == 3; i++)
			idle(100);
		assertEquals(4, activity.indexCurrentEntry);
		activity.findViewById(R.id.ic_play_all_sound).performClick();
		assertEquals(R.drawable.ic_play, icon(playAll));
		// Two idle periods of 5 seconds with an unchanged index show that pausing leaves no
		// pending advance behind.
		idle(5000);
		int stoppedAt = activity.indexCurrentEntry;
		idle(5000);
		assertEquals(stoppedAt, activity.indexCurrentEntry);
		assertFalse(playing(activity));

		activity.findViewById(R.id.img_favorite).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_ok).performClick();
		// Confirming the dialog adds all five phrases as remind entries off the main thread, so
		// the test polls with a fresh database helper.
		TestSupport.waitFor(() -> new BookMarkDB(activity).getAllRemindEntry().size() == 5);

		// Stars are indexed by phrase id minus 1, so ids 1 to 5 get 3, 4, 4, 5 and 5. Their mean
		// of 4.2 rounded down and their median are both 4, the category star checked below.
		int[] stars = { 3, 4, 4, 5, 5 };
		for (GeneralEntry phrase : db.getAllRemindEntry()) {
			phrase.setStar(stars[phrase.getId() - 1]);
			db.addBookmarkVocab(phrase);
		}
		// The test relies on the pause and resume cycle to store the category bookmark, with the
		// star taken from the saved phrase stars.
		controller.pause().resume();
		GeneralEntry category = db.getAllCategoryBookMark().get(0);
		assertEquals(1, category.getId());
		assertEquals(4, category.getStar());
	}

	// a category whose phrase list comes back empty opens each screen empty
	@Test
	public void categoryWithNoPhrasesOpensEveryScreenEmpty() throws Exception {
		// Id 5 with title Weather is built by hand and passed under the literal extra key, so each
		// screen loads phrases for that id alone.
		TestSupport.startApp();
		GeneralEntry empty = new GeneralEntry();
		empty.setId(5);
		empty.setTitle("Weather");
		Intent intent = new Intent().putExtra("EXTRA_CATEFORY_ENTRY", empty);
		final ListPharseActivity list = Robolectric.buildActivity(ListPharseActivity.class, intent).setup().get();
		final PracticePhraseActivity practice = Robolectric.buildActivity(PracticePhraseActivity.class, intent).setup().get();
		final RecorderActivity recorder = Robolectric.buildActivity(RecorderActivity.class, intent).setup().get();
		// Loading is asynchronous, so the wait needs all three lists to be set. A zero sum then
		// proves each list is empty, since sizes cannot be negative.
		TestSupport.waitFor(() -> list.lstPhrase != null && practice.data != null && recorder.data != null);
		assertEquals(0, list.lstPhrase.size() + practice.data.size() + recorder.data.size());
	}

	/**
	 * Waits until the download screen finishes itself, after which its result code and toast can
	 * be read.
	 */
	static DownloadAudioActivity download(Intent intent) throws Exception {
		final DownloadAudioActivity download = Robolectric.buildActivity(DownloadAudioActivity.class, intent).setup().get();
		TestSupport.waitFor(() -> download.isFinishing());
		return download;
	}

	@Test
	public void missingCategoryAudioIsDownloadedAndPlayed() throws Exception {
		TestSupport.fakeMedia();
		// Category 2 (row 1) has no cached audio. Initialising the shared text-to-speech instance
		// lets the screen speak the phrase instead.
		ListPharseActivity activity = openPassed(1).get();
		shadowOf(HomeActivity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		ListView list = (ListView) activity.findViewById(R.id.listtopic);
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Records every player created from here on, so players.get(0) is the one made for the
		// first tap.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		tap(list, 0);
		assertEquals("이거 얼마예요", shadowOf(HomeActivity.tts).getLastSpokenText());
		assertFalse(playing(activity));
		// the player that could not play is released
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

		// The same tap also started the download screen. Running it leaves non-empty files au_6 to
		// au_9 for category 2, and the downloaded zip is gone afterwards.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(DownloadAudioActivity.class.getName(), intent.getComponent().getClassName());
		DownloadAudioActivity download = download(intent);
		assertEquals(Activity.RESULT_OK, shadowOf(download).getResultCode());
		assertEquals(download.getString(R.string.download_audio_done), ShadowToast.getTextOfLatestToast());
		for (int id = 6; id <= 9; id++)
			assertTrue(UtilStorage.getCacheFile(activity, AUDIO, "au_" + id + ".mp3").length() > 0);
		assertNull(UtilStorage.getCacheFile(activity, Def.SDCARD_FOLDER, "audio.zip"));

		// Clearing the spoken text makes the later null check prove the fourth row played from the
		// file without any speech.
		shadowOf(HomeActivity.tts).clearLastSpokenText();
		tap(list, 3);
		assertTrue(playing(activity));
		assertNull(shadowOf(HomeActivity.tts).getLastSpokenText());
	}

	// error paths of the download: a missing zip and a file that is no zip
	@Test
	public void failedAudioDownloadReportsFailureAndLeavesNothing() throws Exception {
		// Starts the local stub server. The first URL has no file behind it, and the second is a
		// PNG image, so it cannot be read as a zip.
		TestSupport.startServer();
		for (String url : new String[] { Def.URL_AUDIO + "missing.zip", Def.URL_IMAGE_CATEGORY + "Travel.png" }) {
			GeneralEntry category = new GeneralEntry();
			category.setUrlAudio(url);
			Intent intent = new Intent().putExtra(Def.EXTRA_CATEFORY_ENTRY, category);
			DownloadAudioActivity download = download(intent);
			// Each failure must return the fail code, show the fail toast and leave no audio.zip
			// in the cache.
			assertEquals(Def.RST_CODE_FILE_DOWNLOAD_FAIL, shadowOf(download).getResultCode());
			assertEquals(download.getString(R.string.download_audio_fail), ShadowToast.getTextOfLatestToast());
			assertNull(UtilStorage.getCacheFile(download, Def.SDCARD_FOLDER, "audio.zip"));
		}
	}
}
