/*
 * Checks the favourites and remembered screens, which share one flow in useList. Each test seeds
 * BookMarkDB with five phrases from CommunicateDB, and useList opens the screen from its menu row.
 * It then checks the listed order, speaking one row, play-all with its category audio download and
 * the highlight moving on, and the hand-off to the speaking and recording practice screens.
 */
package com.mivavo.learningkorean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.Toolbar;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.awabe.englishvocab3000.R;
import com.mivavo.learningkorean.common.Def;
import com.mivavo.learningkorean.database.BookMarkDB;
import com.mivavo.learningkorean.database.CommunicateDB;
import com.mivavo.learningkorean.entry.GeneralEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mivavo.lib.common.UtilStorage;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

	@Test
	public void favouritesPlayAndPractiseTheReminderList() throws Exception {
		ActivityController<HomeActivity> home = TestSupport.startApp();
		// The first five phrases are added as reminders, which the favourites list is expected to
		// show.
		List<GeneralEntry> saved = new ArrayList<GeneralEntry>(new CommunicateDB(home.get()).getAllListPharse().subList(0, 5));
		for (GeneralEntry entry : saved)
			new BookMarkDB(home.get()).addRemindEntry(entry);
		useList(home, R.id.menu_fav, R.string.favorite, saved, 0);
	}

	@Test
	public void rememberedPlaysAndPractisesTheRememberedList() throws Exception {
		ActivityController<HomeActivity> home = TestSupport.startApp();
		// Phrases five to nine go through removeRemindEntry, and the remembered list is expected
		// to show them.
		List<GeneralEntry> saved = new ArrayList<GeneralEntry>(new CommunicateDB(home.get()).getAllListPharse().subList(5, 10));
		for (GeneralEntry entry : saved)
			new BookMarkDB(home.get()).removeRemindEntry(entry);
		// practiceRow is the row whose phrase the practice screens are expected to open with: 2
		// here, 0 for favourites.
		useList(home, R.id.menu_remembered, R.string.menu_remembered, saved, 2);
	}

	private void useList(ActivityController<HomeActivity> controller, int menuRow, int title, List<GeneralEntry> saved,
			int practiceRow) throws Exception {
		final HomeActivity home = controller.get();
		// The lists are expected newest first, so the insertion order is reversed before rows are
		// compared one by one.
		Collections.reverse(saved);
		home.findViewById(menuRow).performClick();
		// The list fragment is built after the menu click, so the test waits until list_fav exists
		// and has an adapter.
		TestSupport.waitFor(() -> home.findViewById(R.id.list_fav) != null
				&& ((ListView) home.findViewById(R.id.list_fav)).getAdapter() != null);
		ListView list = (ListView) home.findViewById(R.id.list_fav);
		ListAdapter adapter = list.getAdapter();
		assertEquals(home.getString(title), ((Toolbar) home.findViewById(R.id.toolbar)).getTitle());
		assertEquals(saved.size(), adapter.getCount());
		for (int i = 0; i < saved.size(); i++)
			assertEquals(saved.get(i).getKorean(), korean(list, i).getText().toString());

		ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// The shadow's init listener is called by hand with SUCCESS, so the speech engine counts
		// as ready before the speak button is pressed.
		speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// getView builds a fresh row for position 1, so clicking its speak button runs the
		// adapter's listener for that phrase.
		adapter.getView(1, null, list).findViewById(R.id.ic_speak).performClick();
		assertEquals(saved.get(1).getKorean(), speech.getLastSpokenText());

		// play-all from row 1, not cached: its phrase's category audio is downloaded, then play-all goes on
		TestSupport.fakeMedia();
		// Intents queued earlier are cleared, so nextStarted returns the one that play-all starts.
		shadowOf(home).clearNextStartedActivities();
		home.findViewById(R.id.ic_play_all_sound).performClick();
		Intent intent = HomeTest.nextStarted(home);
		String category = saved.get(1).getTitle();
		assertEquals(category, ((GeneralEntry) intent.getSerializableExtra(Def.EXTRA_CATEFORY_ENTRY)).getTitle());
		// The download screen, driven by PhraseListTest.download, must end with RESULT_OK, and
		// every phrase of that category must then have a non-empty mp3 in the audio cache.
		assertEquals(Activity.RESULT_OK, shadowOf(PhraseListTest.download(intent)).getResultCode());
		for (GeneralEntry entry : new CommunicateDB(home).getListPharse(category))
			assertTrue(UtilStorage.getCacheFile(home, PhraseListTest.AUDIO, entry.getMp3() + ".mp3").length() > 0);
		// Pausing and resuming brings the home screen back to the foreground, where play-all is
		// expected to go on from row 1 and colour it main_awabe.
		controller.pause().resume();
		int current = home.getResources().getColor(com.mivavo.library.R.color.main_awabe);
		assertEquals(current, korean(list, 1).getCurrentTextColor());
		// After 2600 ms of main-looper time, the highlight is expected to have moved to row 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
		assertEquals(current, korean(list, 2).getCurrentTextColor());

		assertTrue(home.findViewById(R.id.cb_speaking).isShown());
		home.findViewById(R.id.cb_speaking).performClick();
		assertEquals(saved.get(practiceRow).getKorean(), shownPhrase(PracticePhraseActivity.class, home));
		home.findViewById(R.id.cb_recorder).performClick();
		assertEquals(saved.get(practiceRow).getKorean(), shownPhrase(RecorderActivity.class, home));
	}

	/**
	 * Builds a new row view on each call, so its text colour shows the adapter's highlight state
	 * at that moment.
	 */
	private TextView korean(ListView list, int row) {
		return (TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.tvkorean);
	}

	/**
	 * Takes the next started intent, checks its target class, builds that activity from it, and
	 * returns the phrase on its card once tvenglish exists.
	 */
	private String shownPhrase(Class<? extends Activity> screen, HomeActivity home) throws Exception {
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		final Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		TestSupport.waitFor(() -> activity.findViewById(R.id.tvenglish) != null);
		return ((TextView) activity.findViewById(R.id.tvenglish)).getText().toString();
	}
}
