/*
 * Starts the app through TestSupport.startApp, prints the home screen's category rows and its
 * vocabulary card to standard output, then checks the category count, one known category and the
 * card text.
 */
package com.mivavo.learningkorean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.awabe.englishvocab3000.R;
import com.mivavo.learningkorean.entry.GeneralEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start: the app from its launcher to the home screen, printed. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startShowsHomeScreen() throws Exception {
		HomeActivity home = TestSupport.startApp().get();
		ListView list = (ListView) home.findViewById(R.id.listcategory);
		StringBuilder screen = new StringBuilder("Categories:\n");
		// Rows are read from the adapter, not from child views, so rows that are not laid out yet
		// are still printed.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			GeneralEntry category = (GeneralEntry) list.getAdapter().getItem(i);
			screen.append("  ").append(category.getTitle()).append(" - ").append(category.getTranslate()).append('\n');
		}
		String korean = ((TextView) home.findViewById(R.id.tvenglish)).getText().toString();
		String translation = ((TextView) home.findViewById(R.id.tvtranslate)).getText().toString();
		screen.append("Vocabulary card: ").append(korean).append(" - ").append(translation);
		System.out.println(screen);

		// The bundled data is expected to hold four categories, one of which lists Greetings as
		// both title and translation.
		assertEquals(4, list.getAdapter().getCount());
		assertTrue(screen.toString().contains("Greetings - Greetings"));
		// The card's phrase must be Hangul syllables (U+AC00 to U+D7A3) and spaces only, and its
		// translation must not be empty.
		assertTrue(korean.matches("[\\uAC00-\\uD7A3 ]+"));
		assertTrue(translation.length() > 0);
	}
}
