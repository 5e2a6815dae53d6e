/*
 * Drives HomeActivity under Robolectric. It covers the category list and grid with stars, the
 * flash card and what it writes to BookMarkDB, the side menu and the intents it sends, apps that
 * open when installed or else their store page, and the app-list download at start. The static
 * helpers here are also called from the other tests. They clear the intents left from launch, wait
 * for the next started intent or a new resumed fragment, and open the side menu before clicking a
 * row.
 */
package com.mivavo.learningkorean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.awabe.englishvocab3000.R;
import com.mivavo.learningkorean.common.Def;
import com.mivavo.learningkorean.common.Util;
import com.mivavo.learningkorean.database.BookMarkDB;
import com.mivavo.learningkorean.entry.GeneralEntry;
import com.mivavo.learningkorean.translate.DictionaryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import mivavo.lib.common.UtilStorage;
import mivavo.lib.materialdesign.menu.MaterialMenuDrawable;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * Clears the intents queued during start-up, so a later nextStarted sees only those the test
	 * itself triggers.
	 */
	static HomeActivity startHome() throws Exception {
		HomeActivity home = TestSupport.startApp().get();
		shadowOf(home).clearNextStartedActivities();
		return home;
	}

	/**
	 * Clicks every ImageButton child of the toolbar, which is how the navigation icon is reached;
	 * with a single such child, this toggles the side menu once.
	 */
	static void clickNavigation(Activity home) {
		Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
		for (int i = 0; i < toolbar.getChildCount(); i++)
			if (toolbar.getChildAt(i) instanceof ImageButton)
				toolbar.getChildAt(i).performClick();
	}

	/**
	 * Opens the side menu through the navigation icon, then clicks the row by its id.
	 */
	static void clickMenuRow(Activity home, int row) {
		clickNavigation(home);
		home.findViewById(row).performClick();
	}

	/**
	 * Waits with peek so the intent stays queued, then takes it with getNextStartedActivity, which
	 * removes it.
	 */
	static Intent nextStarted(final Activity activity) throws Exception {
		TestSupport.waitFor(new TestSupport.Condition() {
			public boolean holds() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Passes once the fragment tagged fragment exists, is resumed and differs from old; passing
	 * the current fragment as old waits for its replacement.
	 */
	static void waitFragment(final Activity home, final Fragment old) throws Exception {
		TestSupport.waitFor(new TestSupport.Condition() {
			public boolean holds() {
				Fragment now = home.getFragmentManager().findFragmentByTag("fragment");
				return now != old && now != null && now.isResumed();
			}
		});
	}

	/**
	 * Returns the resource id that the star ImageView's drawable was created from, as Robolectric
	 * records it.
	 */
	static int starRes(View row, int star) {
		return shadowOf(((ImageView) row.findViewById(star)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void categoriesShowStarsAndProgressAndMenuRowShowsThemAgain() throws Exception {
		// Category 1 is saved as passed with three stars before start, so its row should show star
		// three on and star four off, while the unsaved second row has star one off.
		GeneralEntry greetings = new GeneralEntry();
		greetings.setId(1);
		greetings.setStar(3);
		greetings.setPassed(true);
		new BookMarkDB(RuntimeEnvironment.getApplication()).addCategoryBookmark(greetings);
		final HomeActivity home = startHome();
		ListView list = (ListView) home.findViewById(R.id.listcategory);
		// The grid view holds the same four categories as the list.
		assertEquals(4, ((GridView) home.findViewById(R.id.gridview_category)).getAdapter().getCount());
		final ImageView image = (ImageView) list.getChildAt(0).findViewById(R.id.img_category);
		// Waits until the category image no longer comes from a resource, which
		// getCreatedFromResId reports as -1, so the image has replaced the drawable set from
		// resources.
		TestSupport.waitFor(new TestSupport.Condition() {
			public boolean holds() {
				return shadowOf(image.getDrawable()).getCreatedFromResId() == -1;
			}
		});
		View first = list.getAdapter().getView(0, null, list);
		assertEquals(R.drawable.ic_star_on, starRes(first, R.id.img_star3));
		assertEquals(R.drawable.ic_star_off, starRes(first, R.id.img_star4));
		View second = list.getAdapter().getView(1, null, list);
		assertEquals(R.drawable.ic_star_off, starRes(second, R.id.img_star1));
		// A passed category opens its phrase list, while a category not yet passed opens
		// TestActivity with the category in the extra.
		first.findViewById(R.id.ln_category).performClick();
		assertEquals(ListPharseActivity.class.getName(), nextStarted(home).getComponent().getClassName());
		second.findViewById(R.id.ln_category).performClick();
		Intent test = nextStarted(home);
		assertEquals(TestActivity.class.getName(), test.getComponent().getClassName());
		assertEquals("Shopping", ((GeneralEntry) test.getSerializableExtra(Def.EXTRA_CATEFORY_ENTRY)).getTitle());

		clickMenuRow(home, R.id.menu_setting);
		// Switching to settings and back to level 1 must bring back a fragment whose list has four
		// categories, with the side menu closed.
		waitFragment(home, home.getFragmentManager().findFragmentByTag("fragment"));
		Fragment settings = home.getFragmentManager().findFragmentByTag("fragment");
		clickMenuRow(home, R.id.menu_level1);
		waitFragment(home, settings);
		TestSupport.waitFor(new TestSupport.Condition() {
			public boolean holds() {
				ListView again = (ListView) home.findViewById(R.id.listcategory);
				return again != null && again.getAdapter() != null && again.getAdapter().getCount() == 4;
			}
		});
		assertEquals(View.GONE, home.findViewById(R.id.menu).getVisibility());
	}

	@Test
	public void cardAnswersWriteBookMarkAndDrawNextCard() throws Exception {
		HomeActivity home = startHome();
		TextView card = (TextView) home.findViewById(R.id.tvenglish);
		View remembered = home.findViewById(R.id.ln_btn_remembered);
		String first = card.getText().toString();
		// The answer disables the button at once, and it takes clicks again after 500 ms of looper
		// time; the phrase shown is stored as remembered, with no reminder.
		remembered.performClick();
		assertFalse(remembered.isClickable());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(remembered.isClickable());
		BookMarkDB db = new BookMarkDB(home);
		assertEquals(1, db.getAllRememberedEntry().size());
		assertEquals(first, db.getAllRememberedEntry().get(0).getKorean());
		assertEquals(0, db.getAllRemindEntry().size());

		// The card has moved on to a new phrase, so the not-remember answer stores this second
		// phrase as a reminder and shows a toast.
		String second = card.getText().toString();
		home.findViewById(R.id.ln_btn_not_remember).performClick();
		assertEquals(home.getString(R.string.add_remind_sucessful), ShadowToast.getTextOfLatestToast());
		assertFalse(remembered.isClickable());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(remembered.isClickable());
		assertEquals(second, db.getAllRemindEntry().get(0).getKorean());
	}

	// only phrases not yet remembered; a phrase without translation offers the translate button
	@Test
	public void cardSkipsRememberedAndOffersTranslate() throws Exception {
		BookMarkDB db = new BookMarkDB(RuntimeEnvironment.getApplication());
		// Phrase ids 1 to 16 go through removeRemindEntry before start, and the card is expected
		// to show a phrase that is not among them.
		for (int id = 1; id <= 16; id++) {
			GeneralEntry phrase = new GeneralEntry();
			phrase.setId(id);
			db.removeRemindEntry(phrase);
		}
		HomeActivity home = startHome();
		assertEquals("표 한 장 주세요", ((TextView) home.findViewById(R.id.tvenglish)).getText().toString());
		assertEquals("One ticket, please", ((TextView) home.findViewById(R.id.tvtranslate)).getText().toString());
		assertEquals(View.GONE, home.findViewById(R.id.img_translate).getVisibility());

		SQLiteDatabase words = SQLiteDatabase.openDatabase(Util.getDatabaseCommunicatePath(home), null, 0);
		// Blanking the en column of every row in words leaves the next HomeActivity with no
		// translation, so tvtranslate is hidden and the translate button is shown.
		words.execSQL("update words set en = ''");
		words.close();
		final HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
		TestSupport.waitFor(new TestSupport.Condition() {
			public boolean holds() {
				View button = again.findViewById(R.id.img_translate);
				return button != null && button.isShown();
			}
		});
		assertEquals(View.GONE, again.findViewById(R.id.tvtranslate).getVisibility());
		again.findViewById(R.id.img_translate).performClick();
		Intent translate = shadowOf(again).getNextStartedActivity();
		assertEquals(DictionaryActivity.class.getName(), translate.getComponent().getClassName());
		// The translate screen receives the phrase and the source code en.
		assertEquals("표 한 장 주세요", translate.getStringExtra(Def.EXTRA_WORD_TRANSLATE));
		assertEquals("en", translate.getStringExtra(Def.EXTRA_FROM_TRANSLATE));
	}

	@Test
	public void sideMenuAndItsHandOffs() throws Exception {
		HomeActivity home = startHome();
		View menu = home.findViewById(R.id.menu);
		Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
		// Two navigation clicks open and then close the menu, and the icon goes to ARROW and back
		// to BURGER.
		clickNavigation(home);
		assertEquals(View.VISIBLE, menu.getVisibility());
		assertEquals(MaterialMenuDrawable.IconState.ARROW, ((MaterialMenuDrawable) toolbar.getNavigationIcon()).getIconState());
		clickNavigation(home);
		assertEquals(View.GONE, menu.getVisibility());
		assertEquals(MaterialMenuDrawable.IconState.BURGER, ((MaterialMenuDrawable) toolbar.getNavigationIcon()).getIconState());

		// Choosing a row closes the menu; share sends a chooser that wraps an ACTION_SEND carrying
		// the app description.
		clickMenuRow(home, R.id.menu_share);
		assertEquals(View.GONE, menu.getVisibility());
		Intent share = nextStarted(home);
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(home.getString(R.string.app_des), send.getStringExtra(Intent.EXTRA_TEXT));

		clickMenuRow(home, R.id.menu_rating);
		// Rating opens the store entry for the app's own package.
		assertEquals("market://details?id=" + home.getPackageName(), nextStarted(home).getDataString());

		// Mail uses ACTION_SENDTO with mailto data, and the subject is the app name.
		clickMenuRow(home, R.id.menu_mail);
		Intent mail = nextStarted(home);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:developer@example.com", mail.getDataString());
		assertEquals(home.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));

		clickMenuRow(home, R.id.menu_channel);
		Intent channel = nextStarted(home);
		assertEquals(Intent.ACTION_VIEW, channel.getAction());
		assertTrue(channel.getDataString().startsWith("http://www.youtube.com/channel/"));
	}

	/**
	 * Registers a fake launcher activity, named as the package plus .Main, so lookups of a
	 * launcher activity for that package find it.
	 */
	static ComponentName install(String packageName) {
		ComponentName component = new ComponentName(packageName, packageName + ".Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, launcher);
		return component;
	}

	// pronunciation, translator and dictionary apps, or their store page
	@Test
	public void appsOpenWhenInstalledElseTheirStorePage() throws Exception {
		// The translator and dictionary apps are installed but pronunciation is not yet, and a
		// browser that handles https views lets the store link resolve.
		ComponentName translator = install("com.awabe.translate");
		ComponentName dictionary = install("com.awabe.dictionary");
		ComponentName browser = new ComponentName("com.browser", "com.browser.Main");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addDataScheme("https");
		web.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
		HomeActivity home = startHome();
		// With checkActivities on, starting an intent that no activity handles fails instead of
		// being queued silently.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// While pronunciation is missing, its menu row opens the store page; once it is installed,
		// the same row opens the app.
		clickMenuRow(home, R.id.menu_pronun);
		assertEquals("https://play.google.com/store/apps/details?id=com.awabe.pronunciation", nextStarted(home).getDataString());
		// The home dictionary icon opens the installed translator app.
		home.findViewById(R.id.img_dictionary).performClick();
		assertEquals(translator, shadowOf(home).getNextStartedActivity().getComponent());

		ComponentName pronunciation = install("com.awabe.pronunciation");
		clickMenuRow(home, R.id.menu_pronun);
		assertEquals(pronunciation, nextStarted(home).getComponent());

		ListView list = (ListView) home.findViewById(R.id.listcategory);
		list.getAdapter().getView(0, null, list).findViewById(R.id.ln_category).performClick();
		// The first category's row opens TestActivity, which is built from that intent so its own
		// dictionary button can be tried.
		final Activity test = Robolectric.buildActivity(TestActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		TestSupport.waitFor(new TestSupport.Condition() {
			public boolean holds() {
				View button = test.findViewById(R.id.img_dictionary);
				return button != null && button.isShown();
			}
		});
		String phrase = ((TextView) test.findViewById(R.id.tvenglish)).getText().toString();
		// Drops any intent the test screen started during setup, so the next read gets the
		// dictionary click.
		shadowOf(test).getNextStartedActivity();
		test.findViewById(R.id.img_dictionary).performClick();
		Intent dict = shadowOf(test).getNextStartedActivity();
		assertEquals(dictionary, dict.getComponent());
		// The dictionary app receives the phrase on the card as EXTRA_TEXT.
		assertEquals(phrase, dict.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void homeStartDownloadsAppList() throws Exception {
		final Context app = RuntimeEnvironment.getApplication();
		TestSupport.startApp();
		// The saved copy sits in the folder com.awabe on the first root with 2 MiB usable, under
		// the name from sdcard_awabe_db_new.
		final File saved = new File(UtilStorage.getStorageDirByMinFreeSpace(app, "com.awabe", 2 * 1024 * 1024, true),
				app.getString(R.string.sdcard_awabe_db_new));
		// The served copy is read from the stub server root, which is given in the system property
		// stub.server.root.
		final File served = new File(System.getProperty("stub.server.root"), "appdata/awabeapp/awabe_app.db");
		// Waits until the two lengths match, then compares the bytes, so a file of the same size
		// but different content still fails.
		TestSupport.waitFor(new TestSupport.Condition() {
			public boolean holds() {
				return saved.length() == served.length();
			}
		});
		assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(saved.toPath()));
	}
}
