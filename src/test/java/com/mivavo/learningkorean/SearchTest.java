/*
 * Drives the search screen under Robolectric. openSearch starts the app through TestSupport,
 * clicks the home search icon and builds SearchActivity from the Intent that click produced. shows
 * waits until the phrase list has settled on a given row count. The tests type into the search
 * field, then check the filtered rows, audio played through the shadowed MediaPlayer, and the
 * practice screen that a row opens.
 */
package com.mivavo.learningkorean;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.awabe.englishvocab3000.R;
import com.mivavo.learningkorean.common.Def;
import com.mivavo.learningkorean.entry.GeneralEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	static SearchActivity openSearch() throws Exception {
		HomeActivity home = TestSupport.startApp().get();
		final SearchActivity search = Robolectric
				.buildActivity(SearchActivity.class, LearnTest.click(home, home.findViewById(R.id.img_search), SearchActivity.class))
				.setup().get();
		// 17 is the unfiltered row count, as the one-character query below shows; waiting for it
		// makes sure the list is filled before a test types.
		shows(search, 17);
		return search;
	}

	static ListView shows(final SearchActivity search, final int count) throws Exception {
		final ListView list = (ListView) search.findViewById(R.id.listphrase);
		// The adapter must have reached the expected count and at least one child must be laid
		// out, but no more than count, so the child indices read afterwards belong to the filtered
		// rows.
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count
				&& list.getChildCount() > 0 && list.getChildCount() <= count);
		return list;
	}

	static String korean(ListView list, int row) {
		// getChildAt indexes laid-out children, so row is a visible child position; with the list
		// scrolled to the top this matches the adapter position.
		return ((TextView) list.getChildAt(row).findViewById(R.id.tvkorean)).getText().toString();
	}

	@Test
	public void searchFiltersPlaysAndPractises() throws Exception {
		TestSupport.fakeMedia();
		// With au_3.mp3 cached, the speaker click below starts playback at once, instead of
		// fetching the audio as the last test does.
		PhraseListTest.cache("au_3.mp3");
		SearchActivity search = openSearch();
		((EditText) search.findViewById(R.id.etsearch)).setText("안녕");
		ListView list = shows(search, 2);
		assertEquals("안녕하세요", korean(list, 0));
		assertEquals("안녕히 가세요", korean(list, 1));

		list.getChildAt(1).findViewById(R.id.ic_speak).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(search.mp).getState());

		// click returns the Intent that the row started, which is then built into the practice
		// screen; the wait lasts until its fragment tagged "fragment" is attached.
		Intent intent = LearnTest.click(search, list.getChildAt(1).findViewById(R.id.ln_item_phrase), PracticePhraseActivity.class);
		PracticePhraseActivity practice = Robolectric.buildActivity(PracticePhraseActivity.class, intent).setup().get();
		TestSupport.waitFor(() -> practice.getFragmentManager().findFragmentByTag("fragment") != null);
		assertEquals("안녕히 가세요", ((TextView) practice.findViewById(R.id.tvenglish)).getText().toString());
	}

	// filtering starts at two characters, on the Korean text and the translation
	@Test
	public void searchFiltersFromTwoCharactersOnTextAndTranslation() throws Exception {
		SearchActivity search = openSearch();
		EditText text = (EditText) search.findViewById(R.id.etsearch);
		text.setText("안녕");
		shows(search, 2);
		// A single character is below the filter threshold, so all 17 rows come back.
		text.setText("안");
		shows(search, 17);
		// A Latin query can match only the translations, and here it gives 7 rows.
		text.setText("TH");
		ListView list = shows(search, 7);
		assertEquals("감사합니다", korean(list, 0));
		assertEquals("이거 얼마예요", korean(list, 1));
	}

	// an uncached phrase fetches its category's audio, then plays it
	@Test
	public void searchFetchesCategoryAudioOfUncachedPhrase() throws Exception {
		TestSupport.fakeMedia();
		SearchActivity search = openSearch();
		ListView list = (ListView) search.findViewById(R.id.listphrase);
		// Without fakeMedia caching, row 1's audio is missing here, so the click starts a download
		// screen instead of playing.
		list.getChildAt(1).findViewById(R.id.ic_speak).performClick();
		TestSupport.waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
		Intent intent = shadowOf(search).getNextStartedActivity();
		// The download covers the whole category the phrase belongs to, here Greetings.
		assertEquals("Greetings", ((GeneralEntry) intent.getSerializableExtra(Def.EXTRA_CATEFORY_ENTRY)).getTitle());
		// PhraseListTest.download runs that screen against the stub server; it must finish with
		// RESULT_OK before the second click can play.
		assertEquals(Activity.RESULT_OK, shadowOf(PhraseListTest.download(intent)).getResultCode());
		list.getChildAt(1).findViewById(R.id.ic_speak).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(search.mp).getState());
	}
}
