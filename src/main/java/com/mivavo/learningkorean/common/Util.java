/*
 * Static helpers used across the app: finding the phrase database in storage, tinting the status
 * bar on KitKat, shifting characters back in decryption, copying files, formatting seconds,
 * looking up drawables, scheduling the repeating reminder alarms, building keys, sizing views from
 * the screen width and opening the dictionary screen. Nothing is kept between calls. The alarm
 * methods read the reminder interval through ReferenceControl and replace any alarm they set
 * before.
 */
package com.mivavo.learningkorean.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.mivavo.learningkorean.controller.ReferenceControl;
import com.mivavo.learningkorean.receiver.AlarmLearnKoreanReceiver;
import com.mivavo.learningkorean.receiver.AlarmReceiver;
import com.mivavo.learningkorean.translate.DictionaryActivity;
import com.mivavo.library.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilLanguage;
import mivavo.lib.common.UtilStorage;
import mivavo.lib.common.UtilToast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Util {

	public static String getDatabaseCommunicateName() {
		return Def.SDCARD_DB_COMMUNICATE_NEW;
	}

	public static String getDatabaseCommunicatePath(Context context) {
		return getDatabasePath(context, Def.SDCARD_DB_COMMUNICATE_NEW);
	}

	/**
	 * Returns null when no storage directory is found for SDCARD_FOLDER with the 5 MB (5,242,880
	 * bytes) free-space argument. It also returns null when the database has not been copied there
	 * yet, so callers must handle null before opening it.
	 */
	public static String getDatabasePath(Context context, String dbName) {
		File file = UtilStorage.getStorageDirByMinFreeSpace(context,
				Def.SDCARD_FOLDER, 1024 * 1024 * 5, true);
		if (file == null)
			return null;

		File fileDB = new File(file, Def.SDCARD_DATA_FOLDER + File.separator
				+ dbName);
		// Neu khong copy duoc thi tra ve null
		if (!fileDB.exists())
			return null;
		return fileDB.getAbsolutePath();

	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void changeSystemStatusBar(int colorID,
			Activity activityForDialog) {
		// From Lollipop on this method does nothing. Below KitKat the translucent flag is not set,
		// but the tint manager is still created and applied.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window window = activityForDialog.getWindow();
			WindowManager.LayoutParams layoutParams = window
					.getAttributes();
			layoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			window.setAttributes(layoutParams);
		}
		SystemBarTintManager tintManager = new SystemBarTintManager(
				activityForDialog);
		// enable status bar tint
		tintManager.setStatusBarTintEnabled(true);
		// set a custom tint color for status bar
		tintManager.setStatusBarTintResource(colorID);

	}

	/**
	 * Shifts each character down by '1' (49) plus key % 10, and a result of 64 becomes a space
	 * (32). Example: key 13 gives a shift of 52, so 'h' (104) becomes '4' (52) and a character 116
	 * becomes a space. A negative key keeps its sign after %: -3 gives a shift of 46. Null or
	 * empty input returns an empty string.
	 */
	public static String decryption(String content, int key) {
		String result = "";
		if (content == null || content.equals(""))
			return result;
		key = key % 10;
		key = ((int) '1') + key;
		for (char ch : content.toCharArray()) {
			result += Character.toString((char) (((int) ch) - key == 64 ? 32
					: ((int) ch) - key));
		}
		return result;
	}

	/**
	 * Copy a file from one place to another.
	 * 
	 * @param source
	 * @param destination
	 * @throws IOException
	 */
	public static void copyFile(File source, File destination)
			throws IOException {
		if (destination == null || source == null || !source.exists()) {
			throw new IOException("Old location does not exist when transferring " +
					source.getPath() + " to " + destination.getPath());
		}

		if (!destination.exists()) {
			destination.createNewFile();
		}

		BufferedInputStream reader = new BufferedInputStream(
				new FileInputStream(source));
		BufferedOutputStream writer = null;
		try {
			// Append is false, so an existing destination file is overwritten from the start.
			writer = new BufferedOutputStream(
					new FileOutputStream(destination, false));
			byte[] buff = new byte[8192];
			int numChars;
			// Copies in 8 KB chunks until read returns -1 at the end of the source.
			while ((numChars = reader.read(buff, 0, buff.length)) != -1) {
				writer.write(buff, 0, numChars);
			}
		} catch (IOException ex) {
			// The rethrown exception keeps only the two paths, not the original cause.
			throw new IOException("IOException when transferring " +
					source.getPath() + " to " + destination.getPath());
		} finally {
			// The reader is closed either way, ignoring errors. Closing the writer flushes its
			// buffer, so an error there is thrown: the copy is incomplete.
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ex) {
			}
			if (writer != null) {
				writer.close();
			}
		}
	}

	/**
	 * Hiển thị thời gian theo mm:ss
	 * 
	 * @param timeNum
	 * @return mm:ss
	 */
	public static String toMinuteString(int timeNum) {
		// Minutes are not wrapped into hours: 125 gives 02:05 and 3725 gives 62:05.
		String musicTime = "";
		int iTemp = timeNum / 60;
		musicTime = String.format("%02d", iTemp) + ":";

		iTemp = timeNum % 60;
		musicTime = musicTime + String.format("%02d", iTemp);

		return musicTime;
	}

	/**
	 * Looks up a drawable by its resource name; Resources.getIdentifier returns 0 when no such
	 * drawable exists.
	 */
	public static int getImageId(Context context, String strImageId) {
		return context.getResources().getIdentifier(strImageId, "drawable",
				context.getPackageName());
	}

	/**
	 * Cancels, then reschedules. The PendingIntent for the same receiver and request code 0
	 * matches the earlier one, so a repeat call replaces the daily alarm instead of adding a
	 * second. With day 1 the period is 86,400,000 ms, and the first alarm fires one period from
	 * now.
	 */
	public static void setAlarmLearnDaily(Context context, int day) {
		
		Intent intent = new Intent(context, AlarmLearnKoreanReceiver.class);
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel( pIntent );
		
		long current = System.currentTimeMillis();
		
		long time = day * 24 * 60 * 60 * 1000L;
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, current + time , time, pIntent);
		
	}

	/**
	 * Follows the same replace-then-schedule pattern, with a period of the stored half-hour count
	 * times 30 minutes. The default count of 2 gives 3,600,000 ms, one hour.
	 */
	public static void setAlarmLearnWordFav(Context context) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel( pIntent );
		
		int interval = ReferenceControl.getIntervalHaftHourReminder(context);
		long time = interval * 30 * 60 * 1000L;
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time , time, pIntent);
		
		
	}
	
	/**
	 * Joins the two parts with a pipe: category "12" and word "apple" give "12|apple".
	 */
	public static String getPrimaryKey(String categoryID, String englishWord){
		return categoryID + "|" + englishWord;
	}

	/**
	 * get sreen width by percent will replace in view
	 * 
	 * @param context
	 * @param percent
	 */
	public static int getSreenWidth(Context context, double percent) {
		// percent is a fraction, not 0 to 100: 0.5 on a 1080 px wide screen gives 540, truncated
		// toward zero.
		int width = context.getResources().getDisplayMetrics().widthPixels;
		return (int) (width * percent);
	}
	
	@SuppressLint("InflateParams")
	public static void translate(Activity context, String content, String codeFrom) {
		
		// Without a connection a toast is shown and no screen opens.
		if(!UtilFunction.isOnline(context)){
			UtilToast.showMessage(context.getString(R.string.no_internet_connect_translate), context);
			return;
		}
		
		Intent intent = new Intent(context, DictionaryActivity.class);
		intent.putExtra(Def.EXTRA_WORD_TRANSLATE, content);	
		intent.putExtra(Def.EXTRA_FROM_TRANSLATE, codeFrom);
		// The target is the device language code from UtilLanguage; the source code is passed
		// through as given.
		intent.putExtra(Def.EXTRA_TO_TRANSLATE, UtilLanguage.getLanguageCode(context));
		context.startActivity(intent);
		// The transition must be requested right after startActivity to apply to this launch.
		context.overridePendingTransition(R.animator.zoom_enter, R.animator.zoom_exit);
				
	}
}
