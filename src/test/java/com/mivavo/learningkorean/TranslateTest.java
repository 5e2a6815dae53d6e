package com.mivavo.learningkorean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.awabe.englishvocab3000.R;
import com.mivavo.learningkorean.common.Util;
import com.mivavo.learningkorean.translate.DictionaryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TranslateTest {

	// Job 15
	@Test
	public void translateShowsGoogleAndYandexAndOfflineOnlyAMessage() throws Exception {
		HomeActivity home = TestSupport.startApp().get();
		Util.translate(home, "감사합니다", "en");
		Intent intent = shadowOf(home).getNextStartedActivity();
		final DictionaryActivity dictionary = Robolectric.buildActivity(DictionaryActivity.class, intent).setup().get();
		TestSupport.waitFor(() -> dictionary.findViewById(R.id.pb_dictionary_search).getVisibility() == View.GONE);
		assertEquals("감사합니다", text(dictionary, R.id.txt_example_title));
		assertEquals("Thank you", text(dictionary, R.id.tv_result_google));
		assertEquals("Thank you", text(dictionary, R.id.tv_result_yandex));

		shadowOf(home).clearNextStartedActivities();
		shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Util.translate(home, "감사합니다", "en");
		assertEquals(home.getString(R.string.no_internet_connect_translate), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	private String text(DictionaryActivity dictionary, int id) {
		return ((TextView) dictionary.findViewById(id)).getText().toString();
	}
}
