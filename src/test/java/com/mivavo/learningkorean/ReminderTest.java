/*
 * Robolectric tests for the two repeating alarms home schedules: a daily reminder to study and an
 * hourly reminder for a favourite phrase. The helper fire() finds the alarm aimed at a given
 * receiver, checks its interval, fires it and waits for the single notification it posts. The
 * daily alarm must lower every saved category score by 2 while keeping stars. The favourite
 * alarm's notification names a phrase, and its tap intent opens home on the favourites list at
 * that phrase's position. There the row is shown in red and the phrase is spoken.
 */
package com.mivavo.learningkorean;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;
import android.widget.TextView;

import com.awabe.englishvocab3000.R;
import com.mivavo.learningkorean.database.BookMarkDB;
import com.mivavo.learningkorean.database.CommunicateDB;
import com.mivavo.learningkorean.entry.GeneralEntry;
import com.mivavo.learningkorean.receiver.AlarmLearnKoreanReceiver;
import com.mivavo.learningkorean.receiver.AlarmReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

	@Test
	public void dailyReminderNotifiesAndLowersEveryScoreByTwo() throws Exception {
		HomeActivity home = TestSupport.startApp().get();
		// Saves two passed categories with scores 10 and 20 and three stars, so after the daily
		// alarm the scores must be 8 and 18.
		for (int id = 1; id <= 2; id++) {
			GeneralEntry category = new GeneralEntry();
			category.setId(id);
			category.setScore(id * 10);
			category.setStar(3);
			category.setPassed(true);
			new BookMarkDB(home).addCategoryBookmark(category);
		}
		Notification notification = fire(home, AlarmLearnKoreanReceiver.class, AlarmManager.INTERVAL_DAY);
		assertEquals(home.getString(R.string.alarm_learn_korean), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		ArrayList<GeneralEntry> saved = new BookMarkDB(home).getAllCategoryBookMark();
		assertEquals(2, saved.size());
		for (GeneralEntry category : saved) {
			assertEquals(category.getId() * 10 - 2, category.getScore());
			assertEquals(3, category.getStar());
		}
	}

	@Test
	public void favouriteReminderOpensFavouritesAtItsPhrase() throws Exception {
		HomeActivity home = TestSupport.startApp().get();
		// Reports a successful text-to-speech init so the phrase spoken later is recorded.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// The first three phrases become remind entries, giving the favourite alarm phrases to
		// choose from.
		for (GeneralEntry entry : new CommunicateDB(home).getAllListPharse().subList(0, 3))
			new BookMarkDB(home).addRemindEntry(entry);
		Notification notification = fire(home, AlarmReceiver.class, AlarmManager.INTERVAL_HOUR);
		String phrase = notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
		// The last saved intent of the notification's tap action is the one that opens home; its
		// position extra reads -1 when absent.
		Intent[] tap = shadowOf(notification.contentIntent).getSavedIntents();
		int pos = tap[tap.length - 1].getIntExtra("EXTRA_PHRASE_ENTRY_POS", -1);

		final HomeActivity opened = Robolectric.buildActivity(HomeActivity.class, tap[tap.length - 1]).setup().get();
		// The favourites list and its adapter appear asynchronously after setup.
		TestSupport.waitFor(() -> opened.findViewById(R.id.list_fav) != null
				&& ((ListView) opened.findViewById(R.id.list_fav)).getAdapter() != null);
		// Lets posted work due within 400 ms run before the row colour and the spoken text are
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		ListView list = (ListView) opened.findViewById(R.id.list_fav);
		TextView row = (TextView) list.getAdapter().getView(pos, null, list).findViewById(R.id.tvkorean);
		assertEquals(phrase, row.getText().toString());
		assertEquals(opened.getResources().getColor(com.mivavo.library.R.color.text_red_500_color), row.getCurrentTextColor());
		assertEquals(phrase, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
	}

	/**
	 * Takes the last scheduled alarm whose PendingIntent targets the given receiver class and
	 * checks that it repeats at the expected interval before firing it.
	 */
	private Notification fire(Context home, Class<?> receiver, long interval) throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = null;
		for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms.getScheduledAlarms())
			if (shadowOf(scheduled.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName()))
				alarm = scheduled;
		assertEquals(interval, alarm.getIntervalMs());
		alarms.fireAlarm(alarm);
		final ShadowNotificationManager notifications = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE));
		// Receivers may post their notification asynchronously, so the helper waits for exactly
		// one before returning it.
		TestSupport.waitFor(() -> notifications.size() == 1);
		return notifications.getAllNotifications().get(0);
	}
}
