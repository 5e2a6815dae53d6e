package com.mivavo.learningkorean;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import stubserver.StubServer;

/** What the tests share: the stand-in server, the app's own start, and waiting on the main looper. */
public class TestSupport {

	public interface Condition {
		boolean holds();
	}

	/** Starts the stand-in server once per test run, on the port the server setting names. */
	public static void startServer() throws Exception {
		if (System.getProperty("stub.started") != null)
			return;
		String base = System.getProperty("server.base");
		StubServer.start(Integer.parseInt(base.substring(base.lastIndexOf(':') + 1)),
				new File(System.getProperty("stub.server.root")));
		System.setProperty("stub.started", "true");
	}

	/** Lets the main looper run until the condition holds (background tasks post to it). */
	public static void waitFor(Condition condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds())
				return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Every player gets a one-second clip, so MediaPlayer runs on the cached mp3 files. */
	public static void fakeMedia() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
	}

	/**
	 * The app's start: SplashActivity asks for storage, gets it, copies the database and opens
	 * HomeActivity, which is then shown with its categories loaded.
	 */
	public static ActivityController<HomeActivity> startApp() throws Exception {
		startServer();
		final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertNotNull(shadowOf(splash).getLastRequestedPermission());
		shadowOf(splash.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		splash.onRequestPermissionsResult(110, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		waitFor(new Condition() {
			public boolean holds() {
				return splash.isFinishing();
			}
		});
		Intent home = shadowOf(splash).getNextStartedActivity();
		final ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, home).setup();
		waitFor(new Condition() {
			public boolean holds() {
				return controller.get().findViewById(com.awabe.englishvocab3000.R.id.ln_voca) != null
						&& controller.get().findViewById(com.awabe.englishvocab3000.R.id.ln_voca).isShown();
			}
		});
		return controller;
	}
}
