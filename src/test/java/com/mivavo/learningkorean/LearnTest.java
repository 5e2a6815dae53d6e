/*
 * Walks TestActivity, the per-category learning test. A category tapped in the home list opens it,
 * and each answer on the card fragment leads to the next phrase after 600 ms of looper time. The
 * outcome is read back from BookMarkDB as score, passed flag, saved position, reminders and
 * remembered phrases. The static helpers are shared with other tests.
 */
package com.mivavo.learningkorean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.awabe.englishvocab3000.R;
import com.mivavo.learningkorean.database.BookMarkDB;
import com.mivavo.learningkorean.entry.GeneralEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LearnTest {

	/**
	 * Drains every queued started intent first, so the one read after the click is the click's
	 * own; its target class is then checked.
	 */
	static Intent click(Activity activity, View view, Class<?> opened) {
		while (shadowOf(activity).getNextStartedActivity() != null)
			;
		view.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(opened.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static Intent tapCategory(Activity home, int row, Class<?> opened) {
		ListView list = (ListView) home.findViewById(R.id.listcategory);
		// Uses the child view that is already laid out, so the row must be on screen.
		return click(home, list.getChildAt(row).findViewById(R.id.ln_category), opened);
	}

	/**
	 * Waits until the fragment tagged fragment has a view, then returns it; callers fetch the card
	 * again after each answer instead of keeping the old view.
	 */
	static View card(final TestActivity test) throws Exception {
		TestSupport.waitFor(() -> test.getFragmentManager().findFragmentByTag("fragment") != null
				&& test.getFragmentManager().findFragmentByTag("fragment").getView() != null);
		return test.getFragmentManager().findFragmentByTag("fragment").getView();
	}

	static View answer(TestActivity test, View card, int button) throws Exception {
		card.findViewById(button).performClick();
		// 600 ms of main-looper time lets the delayed step after an answer run before the next
		// card is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		return card(test);
	}

	/**
	 * positionPassed is the index of the last phrase answered: saved as 2, the test resumes at
	 * index 3.
	 */
	static void saveCategory(int id, int positionPassed, boolean passed) {
		GeneralEntry category = new GeneralEntry();
		category.setId(id);
		category.setPositionPassed(positionPassed);
		category.setPassed(passed);
		new BookMarkDB(RuntimeEnvironment.getApplication()).addCategoryBookmark(category);
	}

	static String korean(View card) {
		return ((TextView) card.findViewById(R.id.tvenglish)).getText().toString();
	}

	@Test
	public void learnTestWalksNewCategoryAndPassesIt() throws Exception {
		HomeActivity home = TestSupport.startApp().get();
		TestActivity test = Robolectric.buildActivity(TestActivity.class, tapCategory(home, 0, TestActivity.class)).setup().get();
		// Category 1's phrases in their expected order; the second is answered as not remembered
		// and the other four as remembered.
		String[] phrases = { "안녕하세요", "감사합니다", "안녕히 가세요", "만나서 반갑습니다", "죄송합니다" };
		View card = card(test);
		for (int i = 0; i < phrases.length; i++) {
			assertEquals(phrases[i], korean(card));
			View tapped = card.findViewById(i == 1 ? R.id.ln_btn_not_remember : R.id.ln_btn_remembered);
			card = answer(test, card, tapped.getId());
			// a second quick tap on the same button cannot answer again
			assertFalse(tapped.isClickable());
		}
		// After the fifth answer the phrase frame is hidden.
		assertEquals(View.GONE, card.findViewById(R.id.fr_learn_phrase).getVisibility());
		// past the last phrase the speaker has nothing to listen for
		shadowOf(test.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		test.findViewById(R.id.fr_speaker).performClick();
		// Start lesson opens the phrase list for Greetings and finishes the test screen.
		Intent list = click(test, card.findViewById(R.id.cb_start_lesson), ListPharseActivity.class);
		assertEquals("Greetings", ((GeneralEntry) list.getSerializableExtra("EXTRA_CATEFORY_ENTRY")).getTitle());
		assertTrue(test.isFinishing());
		BookMarkDB db = new BookMarkDB(test);
		GeneralEntry saved = db.getAllCategoryBookMark().get(0);
		assertEquals(1, saved.getId());
		// With four of the five phrases remembered, the category is saved with score 20 and marked
		// passed, and the one phrase not remembered is the only reminder.
		assertEquals(20, saved.getScore());
		assertTrue(saved.isPassed());
		ArrayList<GeneralEntry> reminders = db.getAllRemindEntry();
		assertEquals(1, reminders.size());
		assertEquals("감사합니다", reminders.get(0).getKorean());
		assertEquals(4, db.getAllRememberedEntry().size());
	}

	// progress through positionPassed, and the passed category
	@Test
	public void learnTestResumesAfterSavedPositionAndPassedCategoryOpensList() throws Exception {
		// Category 1 is left at position 2 and not passed, while category 2 is passed with
		// position -1.
		saveCategory(1, 2, false);
		saveCategory(2, -1, true);
		HomeActivity home = TestSupport.startApp().get();
		TestActivity test = Robolectric.buildActivity(TestActivity.class, tapCategory(home, 0, TestActivity.class)).setup().get();
		View card = card(test);
		// The test resumes at the fourth phrase, and one answer moves the saved position from 2 to
		// 3.
		assertEquals("만나서 반갑습니다", korean(card));
		card = answer(test, card, R.id.ln_btn_remembered);
		assertEquals("죄송합니다", korean(card));
		// The bookmark for category 1 is read at index 1 of the list.
		GeneralEntry saved = new BookMarkDB(test).getAllCategoryBookMark().get(1);
		assertEquals(1, saved.getId());
		assertEquals(3, saved.getPositionPassed());

		// The passed Shopping category opens its phrase list instead of the test.
		Intent list = tapCategory(home, 1, ListPharseActivity.class);
		GeneralEntry shopping = (GeneralEntry) list.getSerializableExtra("EXTRA_CATEFORY_ENTRY");
		assertEquals("Shopping", shopping.getTitle());
		// the test of a passed category draws its phrases too
		test = Robolectric.buildActivity(TestActivity.class, new Intent().putExtra("EXTRA_CATEFORY_ENTRY", shopping)).setup().get();
		// phraseCurrentEntry and data are read straight from the activity: the card shows the
		// current entry, and that entry is one of the drawn phrases.
		assertEquals(test.phraseCurrentEntry.getKorean(), korean(card(test)));
		assertTrue(test.data.contains(test.phraseCurrentEntry));
	}
}
