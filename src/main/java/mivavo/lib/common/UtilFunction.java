package mivavo.lib.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;

import com.mivavo.library.R;

public class UtilFunction {

	private static final String PACKAGE_DICTIONARY = "com.awabe.dictionary";

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isLandScape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/** A large screen or bigger. */
	public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static void fadein(Activity activity, int viewId, int duration) {
		fadeInView(activity.findViewById(viewId), duration);
	}

	public static void fadeInView(View view, int duration) {
		AlphaAnimation animation = new AlphaAnimation(0f, 1f);
		animation.setDuration(duration);
		view.startAnimation(animation);
	}

	public static void closeKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static boolean isAppInstall(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void share(Context context, String subject, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(Intent.createChooser(intent, subject));
	}

	/** The store page of the package: the market app, or the web page when no market app answers. */
	public static void gotoAppMarket(Context context, String packageName) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		}
	}

	/** A mail to email with the subject; nothing happens when no mail app answers. */
	public static void sendFeedback(Context context, String subject, String email) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}

	/** Opens the dictionary app with the text, or its store page when it is not installed. */
	public static void transEnglishWithDict(Context context, String text) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(PACKAGE_DICTIONARY);
		if (intent == null) {
			gotoAppMarket(context, PACKAGE_DICTIONARY);
			return;
		}
		intent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(intent);
	}

	public static void startComboTranslate(Context context) {
		startApp(context, context.getString(R.string.package_translate));
	}

	public static void startPronunciation(Context context) {
		startApp(context, context.getString(R.string.package_pronunciation));
	}

	/** The app when installed, else its store page. */
	private static void startApp(Context context, String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			gotoAppMarket(context, packageName);
			return;
		}
		context.startActivity(intent);
	}
}
