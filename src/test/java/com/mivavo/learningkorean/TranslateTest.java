/*
 * Checks the home card's translate button after the app is switched to the third language in the
 * settings list. The click opens DictionaryActivity for the card's phrase, and its Google and
 * Yandex results must both equal the ja line for that phrase in the stub server's glossary.tsv.
 * With no active network, the same click shows a toast and starts nothing.
 */
package com.mivavo.learningkorean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.awabe.englishvocab3000.R;
import com.mivavo.learningkorean.translate.DictionaryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TranslateTest {

	// Japanese has no column in the phrase database, so the home card offers translation
	@Test
	public void homeCardTranslatesByGoogleAndYandexInALanguageWithoutAColumnAndOfflineOnlyAMessage() throws Exception {
		final ActivityController<HomeActivity> controller = TestSupport.startApp();
		final HomeActivity english = controller.get();
		SettingsTest.choose(SettingsTest.openSettings(english), R.id.ln_choose_language, 2);
		// Choosing a language recreates HomeActivity, so the wait needs a new activity whose
		// translate button is shown.
		TestSupport.waitFor(() -> controller.get() != english && controller.get().findViewById(R.id.img_translate) != null
				&& controller.get().findViewById(R.id.img_translate).isShown());
		HomeActivity home = controller.get();
		String phrase = text(home, R.id.tvenglish);
		// Clears earlier starts so the next read returns the translate click's Intent.
		shadowOf(home).clearNextStartedActivities();
		home.findViewById(R.id.img_translate).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		final DictionaryActivity dictionary = Robolectric.buildActivity(DictionaryActivity.class, intent).setup().get();
		// The results are ready once the search progress bar is gone.
		TestSupport.waitFor(() -> dictionary.findViewById(R.id.pb_dictionary_search).getVisibility() == View.GONE);
		assertEquals(phrase, text(dictionary, R.id.txt_example_title));
		String japanese = null;
		// Rows are language, phrase and translation separated by tabs; the last matching row wins,
		// and japanese stays null if none matches.
		for (String line : Files.readAllLines(new File(System.getProperty("stub.server.root"), "glossary.tsv").toPath(),
				StandardCharsets.UTF_8))
			if (line.startsWith("ja\t" + phrase + "\t"))
				japanese = line.split("\t")[2];
		assertEquals(japanese, text(dictionary, R.id.tv_result_google));
		assertEquals(japanese, text(dictionary, R.id.tv_result_yandex));

		// A null active network is how the shadow reports being offline.
		shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		home.findViewById(R.id.img_translate).performClick();
		assertEquals(home.getString(R.string.no_internet_connect_translate), ShadowToast.getTextOfLatestToast());
		// Null proves the offline click started no activity.
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	private String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
