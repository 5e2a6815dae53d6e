package mivavo.lib.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;

import com.mivavo.library.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The display language: one of R.array.language_codes, stored in the preferences. The code also
 * names the translation column of the phrase database.
 */
public class UtilLanguage {

	private static final String PREF_NAME = "LANGUAGE_REF";
	private static final String KEY_LANGUAGE_CODE = "LANGUAGE_CODE";
	private static final String DEFAULT_CODE = "en";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	private static List<String> getCodes(Context context) {
		return Arrays.asList(context.getResources().getStringArray(R.array.language_codes));
	}

	/** On first start stores the device language when supported, else English. */
	public static void setLanguageCode(Context context) {
		if (getPrefs(context).contains(KEY_LANGUAGE_CODE))
			return;
		String device = Resources.getSystem().getConfiguration().locale.getLanguage();
		String code = getCodes(context).contains(device) ? device : DEFAULT_CODE;
		getPrefs(context).edit().putString(KEY_LANGUAGE_CODE, code).commit();
	}

	public static String getLanguageCode(Context context) {
		return getPrefs(context).getString(KEY_LANGUAGE_CODE, DEFAULT_CODE);
	}

	/** The column of the phrase database that holds the translation. */
	public static String getLangCodeForDb(Context context) {
		return getLanguageCode(context);
	}

	public static boolean isVietnamese(Context context) {
		return "vi".equals(getLanguageCode(context));
	}

	/** The display name of the stored language. */
	public static String getLanguage(Context context) {
		int index = getCodes(context).indexOf(getLanguageCode(context));
		return context.getResources().getStringArray(R.array.language_names)[index];
	}

	/** Applies the stored language to the resources of the context. */
	public static void updateLanguage(Context context) {
		Resources res = context.getResources();
		Configuration config = res.getConfiguration();
		config.locale = new Locale(getLanguageCode(context));
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	/** A single-choice list of the languages: the choice is stored, then onChosen is called. */
	public static void chooseLanguage(final Activity activity, final View.OnClickListener onChosen,
			boolean cancelable) {
		final List<String> codes = getCodes(activity);
		String[] names = activity.getResources().getStringArray(R.array.language_names);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setSingleChoiceItems(names, codes.indexOf(getLanguageCode(activity)),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int item) {
						getPrefs(activity).edit().putString(KEY_LANGUAGE_CODE, codes.get(item))
								.commit();
						dialog.dismiss();
						onChosen.onClick(null);
					}
				});
		builder.setCancelable(cancelable);
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(cancelable);
		alert.show();
	}
}
