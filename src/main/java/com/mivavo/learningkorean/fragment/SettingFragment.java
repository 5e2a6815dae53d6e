/*
 * Settings screen with three rows: app language, reminder sound and reminder interval, each read
 * from and written to the stored settings. The sound setting is stored as a direct index into the
 * sound_remind labels. The interval is stored one-based, so each lookup subtracts one. A language
 * change updates the labels and then recreates the host activity.
 */
package com.mivavo.learningkorean.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.awabe.englishvocab3000.R;

import mivavo.lib.common.AdsUtil;
import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilLanguage;
import com.mivavo.learningkorean.controller.ReferenceControl;

public class SettingFragment extends Fragment implements View.OnClickListener {
	LinearLayout lnChooseLanguage;
	View fragment;
	Toolbar toolbar;
	TextView tvSoundRemind, tvIntervalReminder, tvLanguage, tvLanguageLearning;
	/**
	 * Filled in updateUI; both choice dialogs rely on these arrays already being loaded.
	 */
	String[] arrSoundRemind, arrIntervalRemind;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		fragment = inflater.inflate(R.layout.fragment_setting, container, false);

		toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
		// Sets the host activity's toolbar title.
		toolbar.setTitle(getString(com.mivavo.library.R.string.menu_setting));

		lnChooseLanguage = (LinearLayout) fragment.findViewById(R.id.ln_choose_language);
		tvLanguage = (TextView) fragment.findViewById(R.id.tv_language);
		tvSoundRemind = (TextView) fragment.findViewById(R.id.tv_sound_remind);
		tvIntervalReminder = (TextView) fragment.findViewById(R.id.tv_interval_remind);
		lnChooseLanguage.setOnClickListener(this);
		fragment.findViewById(R.id.ln_sound_remind).setOnClickListener(this);
		fragment.findViewById(R.id.ln_interval_remind).setOnClickListener(this);

		updateUI();
		UtilFunction.fadeInView(fragment, 400);

		ViewGroup vg = (ViewGroup) fragment.findViewById(R.id.lnAdmob);
		AdsUtil.addAdMod(getActivity(), vg);
		return fragment;
	}

	/**
	 * Reads each stored setting and shows its label. This runs on view creation and again after a
	 * language change.
	 */
	private void updateUI() {
		tvLanguage.setText(UtilLanguage.getLanguage(getActivity()));

		arrSoundRemind = getResources().getStringArray(com.mivavo.library.R.array.sound_remind);
		// The stored sound value is used directly as the array index.
		tvSoundRemind.setText(arrSoundRemind[ReferenceControl.getSoundRemind(getActivity())]);

		arrIntervalRemind = getResources().getStringArray(
				com.mivavo.library.R.array.interval_remind);
		// A stored interval of 1 shows the first label, arrIntervalRemind[0].
		tvIntervalReminder
				.setText(arrIntervalRemind[ReferenceControl.getIntervalHaftHourReminder(getActivity()) - 1]);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ln_choose_language:
			UtilLanguage.chooseLanguage(getActivity(), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					UtilLanguage.updateLanguage(getActivity());
					updateUI();

					// Recreating the activity applies the new language to every screen element,
					// not just these labels.
					getActivity().recreate();
				}
			}, true);
			break;
		case R.id.ln_sound_remind:
			chooseSoundRemind();
			break;
		case R.id.ln_interval_remind:
			chooseIntervalRemind();
			break;
		default:
			break;
		}

	}

	private void chooseSoundRemind() {
		AlertDialog.Builder builder = null;
		// Before API 11 the builder is created without the device-default light theme.
		if (Build.VERSION.SDK_INT < 11) {
			builder = new AlertDialog.Builder(getActivity());
		} else {
			builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		}
		builder.setTitle(com.mivavo.library.R.string.sound_remind);
		// The dialog opens with the stored sound index preselected.
		builder.setSingleChoiceItems(arrSoundRemind, ReferenceControl.getSoundRemind(getActivity()),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int item) {
						// The choice is saved as soon as it is tapped, and the dialog closes with
						// no confirm step.
						ReferenceControl.setSoundRemind(getActivity(), item);
						tvSoundRemind.setText(arrSoundRemind[item]);
						
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
		alert.setCanceledOnTouchOutside(true);
	}

	private void chooseIntervalRemind() {
		AlertDialog.Builder builder = null;
		if (Build.VERSION.SDK_INT < 11) {
			builder = new AlertDialog.Builder(getActivity());
		} else {
			builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		}
		builder.setTitle(com.mivavo.library.R.string.reminder_interval);
		builder.setSingleChoiceItems(arrIntervalRemind,
				ReferenceControl.getIntervalHaftHourReminder(getActivity()) - 1,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int item) {
						// The pre-increment turns the zero-based list position into the stored
						// value. Picking the third item (2) stores 3 and shows
						// arrIntervalRemind[2].
						ReferenceControl.setIntervalHaftHourReminder(getActivity(), ++item);
						tvIntervalReminder.setText(arrIntervalRemind[item - 1]);

						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
		// Tapping outside also dismisses the dialog, leaving the stored value unchanged.
		alert.setCanceledOnTouchOutside(true);
	}
}
