/*
 * Robolectric tests for the recording practice screen, opened from the recorder checkbox on home's
 * first category. A record tap asks for the microphone when needed. It then counts down 3, 2, 1 at
 * one second per step, records into a file named after the phrase, and shows a stop button
 * counting down from 9. Stopping, by hand or when the count runs out, reveals a listen button that
 * plays the recording. Moving to another phrase hides that button and cancels a pending
 * count-down. The tests advance the main looper's clock to step through these timers.
 */
package com.mivavo.learningkorean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.awabe.englishvocab3000.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mivavo.lib.common.UtilStorage;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

	/**
	 * Fakes media playback, taps the recorder checkbox on home's first row and builds the screen
	 * from the started intent. It waits for tvenglish because the content appears after setup.
	 */
	private static RecorderActivity openFromHome() throws Exception {
		TestSupport.fakeMedia();
		HomeActivity home = TestSupport.startApp().get();
		((ListView) home.findViewById(R.id.listcategory)).getChildAt(0).findViewById(R.id.cb_recorder).performClick();
		final RecorderActivity recorder = Robolectric.buildActivity(RecorderActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		TestSupport.waitFor(new TestSupport.Condition() {
			public boolean holds() {
				return recorder.findViewById(R.id.tvenglish) != null;
			}
		});
		return recorder;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * True only for VISIBLE, so both INVISIBLE and GONE count as hidden.
	 */
	private static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static ShadowLooper looper() {
		return shadowOf(Looper.getMainLooper());
	}

	// recording practice
	@Test
	public void recordingCountsDownRecordsStopsListensAndMoves() throws Exception {
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
		RecorderActivity activity = openFromHome();
		// The permission is granted after the screen opened but before the record tap, so
		// recording can start.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		String phrase = text(activity, R.id.tvenglish);
		// The recording file is named after the phrase with spaces replaced, so 안녕히 가세요 becomes
		// 안녕히_가세요.
		String file = phrase.replace(" ", "_");
		assertFalse(shown(activity, R.id.ln_btn_listen));

		activity.findViewById(R.id.ln_btn_record).performClick();
		// Running the tasks already due shows the first count-down value before any time passes.
		looper().idle();
		assertEquals("3", text(activity, R.id.tv_record));
		looper().idleFor(1, TimeUnit.SECONDS);
		assertEquals("2", text(activity, R.id.tv_record));
		looper().idleFor(1, TimeUnit.SECONDS);
		assertEquals("1", text(activity, R.id.tv_record));
		assertFalse(shown(activity, R.id.ln_btn_stop));
		// The third second ends the count-down: the label switches to recording, the stop button
		// appears at 9 and the file exists in the recorder folder.
		looper().idleFor(1, TimeUnit.SECONDS);
		assertEquals(activity.getString(R.string.btn_recording), text(activity, R.id.tv_record));
		assertTrue(shown(activity, R.id.ln_btn_stop));
		assertEquals("9", text(activity, R.id.tv_stop));
		assertNotNull(UtilStorage.getCacheFile(activity, ".awabe.3000englishvocabulary/recorder", file));

		// Stopping hides the stop button, shows listen and restores the record label; listening
		// starts the last created player.
		activity.findViewById(R.id.ln_btn_stop).performClick();
		assertFalse(shown(activity, R.id.ln_btn_stop));
		assertTrue(shown(activity, R.id.ln_btn_listen));
		assertEquals(activity.getString(R.string.btn_record), text(activity, R.id.tv_record));
		activity.findViewById(R.id.ln_btn_listen).performClick();
		assertTrue(players.get(players.size() - 1).isPlaying());

		// Moving to the next phrase changes the text and hides listen, since the recording
		// belonged to the previous phrase.
		activity.findViewById(R.id.img_hand_right).performClick();
		looper().idle();
		assertNotEquals(phrase, text(activity, R.id.tvenglish));
		assertFalse(shown(activity, R.id.ln_btn_listen));

		// moving on during the count-down leaves nothing to start recording
		activity.findViewById(R.id.ln_btn_record).performClick();
		activity.findViewById(R.id.img_hand_left).performClick();
		// Four seconds covers the whole three-second count-down, so a stop button would have
		// appeared had the count-down survived.
		looper().idleFor(4, TimeUnit.SECONDS);
		assertFalse(shown(activity, R.id.ln_btn_stop));
	}

	@Test
	public void recordAsksForTheMicrophoneThenStopsItselfAfterNineSeconds() throws Exception {
		RecorderActivity activity = openFromHome();
		// Without the permission, the tap requests RECORD_AUDIO. Four seconds later the label is
		// still the record text and no file was made.
		activity.findViewById(R.id.ln_btn_record).performClick();
		assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		looper().idleFor(4, TimeUnit.SECONDS);
		assertEquals(activity.getString(R.string.btn_record), text(activity, R.id.tv_record));
		assertNull(UtilStorage.getCacheFile(activity, ".awabe.3000englishvocabulary/recorder", text(activity, R.id.tvenglish).replace(" ", "_")));

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		activity.findViewById(R.id.ln_btn_record).performClick();
		// 3.1 seconds passes the three-second count-down. Four more seconds bring the stop count
		// from 9 to 5, and six more pass nine seconds, so recording stops by itself and listen
		// appears.
		looper().idleFor(3100, TimeUnit.MILLISECONDS);
		assertTrue(shown(activity, R.id.ln_btn_stop));
		looper().idleFor(4, TimeUnit.SECONDS);
		assertEquals("5", text(activity, R.id.tv_stop));
		looper().idleFor(6, TimeUnit.SECONDS);
		assertFalse(shown(activity, R.id.ln_btn_stop));
		assertTrue(shown(activity, R.id.ln_btn_listen));
	}
}
