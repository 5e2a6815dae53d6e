/*
 * Tests the settings fragment opened from the home menu. openSettings reaches it, text reads a
 * label, and choose clicks a settings row and picks an item in the AlertDialog that row shows. The
 * tests check that choices are stored through ReferenceControl and UtilLanguage, that a language
 * choice recreates HomeActivity in that locale, and that stored values come back both as labels
 * and as the dialog's checked item.
 */
package com.mivavo.learningkorean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.awabe.englishvocab3000.R;
import com.mivavo.learningkorean.controller.ReferenceControl;
import com.mivavo.learningkorean.entry.GeneralEntry;
import com.mivavo.learningkorean.fragment.SettingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import mivavo.lib.common.UtilLanguage;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	static View openSettings(HomeActivity home) throws Exception {
		HomeTest.clickMenuRow(home, R.id.menu_setting);
		HomeTest.waitFragment(home, home.getFragmentManager().findFragmentByTag("fragment"));
		// The fragment is looked up again after the wait and checked to be SettingFragment before
		// its view is used.
		Fragment settings = home.getFragmentManager().findFragmentByTag("fragment");
		assertTrue(settings instanceof SettingFragment);
		return settings.getView();
	}

	static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static AlertDialog choose(View screen, int row, int item) {
		screen.findViewById(row).performClick();
		// The dialog is taken as the latest AlertDialog, so choose relies on the row click opening
		// one synchronously.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
		return dialog;
	}

	@Test
	public void languageIsStoredAndScreenRecreatedInIt() throws Exception {
		final ActivityController<HomeActivity> controller = TestSupport.startApp();
		final HomeActivity home = controller.get();
		View screen = openSettings(home);
		assertEquals("English", text(screen, R.id.tv_language));
		// The engine is kept before the change so that, once the screen is recreated, the test can
		// check it was shut down.
		TextToSpeech engine = HomeActivity.tts;
		// Item 1 of the language list stores the code vi.
		choose(screen, R.id.ln_choose_language, 1);
		assertEquals("vi", UtilLanguage.getLanguageCode(home));
		// The controller holding a different activity proves the choice recreated the screen.
		TestSupport.waitFor(new TestSupport.Condition() {
			public boolean holds() {
				return controller.get() != home;
			}
		});
		final HomeActivity recreated = controller.get();
		// the recreated screen's engine replaces the old one, which is shut down
		assertTrue(shadowOf(engine).isShutdown());
		assertEquals("vi", recreated.getResources().getConfiguration().locale.getLanguage());
		TestSupport.waitFor(new TestSupport.Condition() {
			public boolean holds() {
				ListView list = (ListView) recreated.findViewById(R.id.listcategory);
				return list != null && list.getAdapter() != null;
			}
		});
		ListView list = (ListView) recreated.findViewById(R.id.listcategory);
		// The first category's translation is now Vietnamese, so the loaded data follows the new
		// language too.
		assertEquals("Chào hỏi", ((GeneralEntry) list.getAdapter().getItem(0)).getTranslate());
	}

	@Test
	public void soundAndIntervalAreStoredAndShown() throws Exception {
		HomeActivity home = TestSupport.startApp().get();
		View screen = openSettings(home);
		// A fresh start shows Default and 1 hour.
		assertEquals("Default", text(screen, R.id.tv_sound_remind));
		assertEquals("1 hour", text(screen, R.id.tv_interval_remind));
		// Picking a sound closes its dialog at once; item 2 is shown as Chime and stored as 2, the
		// index unchanged.
		assertFalse(choose(screen, R.id.ln_sound_remind, 2).isShowing());
		assertEquals("Chime", text(screen, R.id.tv_sound_remind));
		assertEquals(2, ReferenceControl.getSoundRemind(home));
		// Interval item 3 is stored as 4, its index plus one; the labels step by half an hour, so
		// stored 4 reads 2 hours and stored 8 reads 4 hours.
		choose(screen, R.id.ln_interval_remind, 3);
		assertEquals("2 hours", text(screen, R.id.tv_interval_remind));
		assertEquals(4, ReferenceControl.getIntervalHaftHourReminder(home));
	}

	// stored values are shown; the stored 1-based interval as element value-1
	@Test
	public void storedValuesAreShownIntervalAsElementValueMinusOne() throws Exception {
		// Stored before the app starts, so the settings screen reads them when it opens.
		ReferenceControl.setIntervalHaftHourReminder(RuntimeEnvironment.getApplication(), 8);
		ReferenceControl.setSoundRemind(RuntimeEnvironment.getApplication(), 3);
		HomeActivity home = TestSupport.startApp().get();
		View screen = openSettings(home);
		// Sound 3 is shown as Silent.
		assertEquals("Silent", text(screen, R.id.tv_sound_remind));
		assertEquals("4 hours", text(screen, R.id.tv_interval_remind));
		screen.findViewById(R.id.ln_interval_remind).performClick();
		ListView items = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
		// Stored 8 is checked as item 7, which undoes the plus one applied when storing.
		assertEquals(7, items.getCheckedItemPosition());
	}
}
