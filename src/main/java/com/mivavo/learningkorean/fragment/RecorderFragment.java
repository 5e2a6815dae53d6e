/*
 * Shows one phrase entry (Korean text, translation, picture, star rating and remind toggle) and
 * lets the user record and replay their own pronunciation of it. newInstance puts the entry into
 * the arguments, onCreate reads it back (saved state wins), and onCreateView builds the whole UI
 * from it, so the entry must be present before the view is made. A tap on Record runs a
 * three-second count-down, then startRecorder starts a Recorder and a time-limit timer that ends
 * in stopRecorder. The countDown field holds whichever timer ran last, so stopRecorder and
 * onDestroy can cancel it.
 */
package com.mivavo.learningkorean.fragment;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.markushi.ui.CircleButton;

import com.awabe.englishvocab3000.R;
import com.mivavo.learningkorean.HomeActivity;
import com.mivavo.learningkorean.common.Def;
import com.mivavo.learningkorean.common.DefMessage;
import com.mivavo.learningkorean.database.BookMarkDB;
import com.mivavo.learningkorean.entry.GeneralEntry;
import com.mivavo.learningkorean.interfaceobject.OnClickPhrase;
import com.mivavo.learningkorean.object.Recorder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import mivavo.lib.common.UtilFunction;

public class RecorderFragment extends Fragment {
	private View fragment;
	private TextView tvEnglish, tvTranslate;
	private CircleButton cbPlaySound;
	private ImageView imgFav, imgWord, imgStar1, imgStar2, imgStar3, imgStar4,
			imgStar5;
	private LinearLayout lnBtnRecord, lnBtnStop, lnBtnListen;
	private TextView tvRecord, tvStop;
	/**
	 * Created in onCreateView only to check for an earlier recording and play it back;
	 * startRecorder replaces it with a fresh Recorder for the same Korean text, and the Listen
	 * button then plays that one.
	 */
	private Recorder recorder;
	private CountDownTimer countDown;
	private GeneralEntry phraseEntry;
	/**
	 * Supplied by the host through setOnClickPhrase; it must be set before onCreateView for the
	 * phrase to play on display, and while it is null the speak button does nothing.
	 */
	OnClickPhrase onClickPhrase;

	public void setOnClickPhrase(OnClickPhrase onClickPhrase) {
		this.onClickPhrase = onClickPhrase;
	}

	/**
	 * The entry travels as a Serializable in the arguments Bundle, so the system can hand it back
	 * when it recreates the fragment.
	 */
	public static RecorderFragment newInstance(GeneralEntry phraseEntry) {
		RecorderFragment fragment = new RecorderFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(DefMessage.EXTRA_PHRASE_ENTRY, phraseEntry);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			this.phraseEntry = (GeneralEntry) bundle
					.getSerializable(DefMessage.EXTRA_PHRASE_ENTRY);
		}

		// Read after the arguments so a saved entry overrides them; this keeps a remind flag
		// toggled by addFav across a rotation, since onSaveInstanceState writes the current
		// phraseEntry.
		if (savedInstanceState != null) {
			this.phraseEntry = (GeneralEntry) savedInstanceState
					.getSerializable(DefMessage.EXTRA_PHRASE_ENTRY);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(DefMessage.EXTRA_PHRASE_ENTRY, phraseEntry);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragment = inflater.inflate(R.layout.fragment_recorder, container,
				false);

		tvEnglish = (TextView) fragment.findViewById(R.id.tvenglish);
		tvTranslate = (TextView) fragment.findViewById(R.id.tvtranslate);
		cbPlaySound = (CircleButton) fragment.findViewById(R.id.ic_speak);
		imgFav = (ImageView) fragment.findViewById(R.id.img_fav);
		imgWord = (ImageView) fragment.findViewById(R.id.img_word1);
		imgStar1 = (ImageView) fragment.findViewById(R.id.img_star1);
		imgStar2 = (ImageView) fragment.findViewById(R.id.img_star2);
		imgStar3 = (ImageView) fragment.findViewById(R.id.img_star3);
		imgStar4 = (ImageView) fragment.findViewById(R.id.img_star4);
		imgStar5 = (ImageView) fragment.findViewById(R.id.img_star5);
		lnBtnRecord = (LinearLayout) fragment.findViewById(R.id.ln_btn_record);
		lnBtnStop = (LinearLayout) fragment.findViewById(R.id.ln_btn_stop);
		lnBtnListen = (LinearLayout) fragment.findViewById(R.id.ln_btn_listen);
		tvRecord = (TextView) fragment.findViewById(R.id.tv_record);
		tvStop = (TextView) fragment.findViewById(R.id.tv_stop);

		// phraseEntry stays null when neither arguments nor saved state held it, and every access
		// from here on would then throw.
		tvEnglish.setText(phraseEntry.getKorean());

		// neu translate rong thi an texview
		if (phraseEntry.getTranslate().equals("")) {
			tvTranslate.setVisibility(View.GONE);
		} else {
			tvTranslate.setText(phraseEntry.getTranslate());
		}

		// lay anh tu file assets
		if (HomeActivity.imageloader != null) {
			HomeActivity.imageloader.displayImage("assets://image/"
					+ phraseEntry.getImage(), imgWord, optionsImage);
		}

		// Only vocabulary entries change imgWord's visibility; for other types the layout's
		// setting stands. Portrait always shows it, landscape only on a tablet.
		if (phraseEntry.getType() == Def.TYPE_VOCABULARY) {
			// neu portrait thi hien anh
			if (!UtilFunction.isLandScape(getActivity())) {
				imgWord.setVisibility(View.VISIBLE);
			} else {
				// landscape: chi hien anh voi tablet
				if (UtilFunction.isTablet(getActivity())) {
					imgWord.setVisibility(View.VISIBLE);
				}
			}
		}

		// update star
		updateStar(phraseEntry.getStar());
		updateRemindUI();

		// check recorder
		recorder = new Recorder(getActivity(), phraseEntry.getKorean());
		if (recorder.isRecorded()) {
			lnBtnListen.setVisibility(View.VISIBLE);
		} else {
			lnBtnListen.setVisibility(View.GONE);
		}

		// phat am thanh ngay khi hien thi
		if (this.onClickPhrase != null)
			onClickPhrase.playSoundPhrase(-1);

		cbPlaySound.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onClickPhrase != null)
					onClickPhrase.playSoundPhrase(-1);
			}
		});

		// btn favorite
		imgFav.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addFav();
			}
		});

		lnBtnRecord.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without the microphone permission it only asks for it and returns before any
				// count-down starts, so the user must tap Record again after granting.
				if (ActivityCompat.checkSelfPermission(getActivity(),
						Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
					// Permission is not granted

					ActivityCompat.requestPermissions(getActivity(),
							new String[] { Manifest.permission.RECORD_AUDIO },
							10);
					return;
				}

				// Record and Listen stay unclickable through the count-down and the recording so a
				// second tap cannot start another timer; stopRecorder makes them clickable again.
				lnBtnRecord.setClickable(false);
				lnBtnListen.setClickable(false);
				// The extra 10 ms makes the first tick read 3 after integer division (3010 / 1000
				// = 3), so the label counts 3, 2, 1 before recording starts. It is kept in
				// countDown so that onDestroy can cancel it.
				countDown = new CountDownTimer(3010, 1000) {

					@Override
					public void onTick(long millisUntilFinished) {
						tvRecord.setText(millisUntilFinished / 1000 + "");
					}

					@Override
					public void onFinish() {
						tvRecord.setText(R.string.btn_recording);
						startRecorder();
					}
				}.start();
			}
		});

		lnBtnStop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				stopRecorder();
			}
		});

		lnBtnListen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				recorder.playSoundRecorded();
			}
		});

		if (UtilFunction.isAppInstall(getActivity(),
				"com.awabe.dictionary")) {
			fragment.findViewById(R.id.img_dictionary).setVisibility(
					View.VISIBLE);
		} else {
			fragment.findViewById(R.id.img_dictionary).setVisibility(
					View.GONE);
		}

		fragment.findViewById(R.id.img_dictionary).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						UtilFunction.transEnglishWithDict(
								getActivity(), phraseEntry.getKorean());
					}
				});

		return fragment;
	}

	/**
	 * The new Recorder starts at once, and a timer of Def.NUM_TIME_RECODER milliseconds caps the
	 * length, showing whole seconds left on tvStop. The Stop button appears only now, so
	 * stopRecorder never runs before a recording has started.
	 */
	private void startRecorder() {
		recorder = new Recorder(getActivity(), phraseEntry.getKorean());
		recorder.start();

		// Overwrites the count-down timer in countDown, so a later cancel targets this limit
		// timer.
		countDown = new CountDownTimer(Def.NUM_TIME_RECODER, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				tvStop.setText(millisUntilFinished / 1000 + "");
			}

			@Override
			public void onFinish() {
				stopRecorder();
			}
		};
		countDown.start();

		lnBtnStop.setVisibility(View.VISIBLE);
	}

	/**
	 * Leaving the phrase cancels a count-down still running, and stops and releases the recorder,
	 * so no recording starts or goes on without the screen.
	 */
	@Override
	public void onDestroy() {
		if (countDown != null)
			countDown.cancel();
		if (recorder != null) {
			if (recorder.isRecording())
				recorder.stop();
			recorder.release();
		}
		super.onDestroy();
	}

	/**
	 * Reached from the Stop button or from the limit timer's onFinish; it restores the buttons and
	 * the Record label, and shows Listen because a recording now exists. Cancelling at the end
	 * does nothing when the timer has already finished.
	 */
	private void stopRecorder() {
		recorder.stop();
		lnBtnStop.setVisibility(View.GONE);
		lnBtnRecord.setClickable(true);
		lnBtnListen.setClickable(true);
		tvRecord.setText(R.string.btn_record);
		lnBtnListen.setVisibility(View.VISIBLE);
		countDown.cancel();
	}

	/**
	 * Stars 1 to 5 light that many icons from the left; any other value, such as 0 or 6, turns all
	 * five off. It is public so a caller can refresh the rating shown.
	 */
	public void updateStar(int star) {
		switch (star) {
		case 1:
			imgStar1.setImageResource(R.drawable.ic_star_on);
			imgStar2.setImageResource(R.drawable.ic_star_off);
			imgStar3.setImageResource(R.drawable.ic_star_off);
			imgStar4.setImageResource(R.drawable.ic_star_off);
			imgStar5.setImageResource(R.drawable.ic_star_off);
			break;
		case 2:
			imgStar1.setImageResource(R.drawable.ic_star_on);
			imgStar2.setImageResource(R.drawable.ic_star_on);
			imgStar3.setImageResource(R.drawable.ic_star_off);
			imgStar4.setImageResource(R.drawable.ic_star_off);
			imgStar5.setImageResource(R.drawable.ic_star_off);
			break;
		case 3:
			imgStar1.setImageResource(R.drawable.ic_star_on);
			imgStar2.setImageResource(R.drawable.ic_star_on);
			imgStar3.setImageResource(R.drawable.ic_star_on);
			imgStar4.setImageResource(R.drawable.ic_star_off);
			imgStar5.setImageResource(R.drawable.ic_star_off);
			break;
		case 4:
			imgStar1.setImageResource(R.drawable.ic_star_on);
			imgStar2.setImageResource(R.drawable.ic_star_on);
			imgStar3.setImageResource(R.drawable.ic_star_on);
			imgStar4.setImageResource(R.drawable.ic_star_on);
			imgStar5.setImageResource(R.drawable.ic_star_off);
			break;
		case 5:
			imgStar1.setImageResource(R.drawable.ic_star_on);
			imgStar2.setImageResource(R.drawable.ic_star_on);
			imgStar3.setImageResource(R.drawable.ic_star_on);
			imgStar4.setImageResource(R.drawable.ic_star_on);
			imgStar5.setImageResource(R.drawable.ic_star_on);
			break;

		default:
			imgStar1.setImageResource(R.drawable.ic_star_off);
			imgStar2.setImageResource(R.drawable.ic_star_off);
			imgStar3.setImageResource(R.drawable.ic_star_off);
			imgStar4.setImageResource(R.drawable.ic_star_off);
			imgStar5.setImageResource(R.drawable.ic_star_off);
			break;
		}
	}

	/**
	 * Toggles the remind flag on the in-memory entry and mirrors it in the bookmark database:
	 * removed when it was set, added when it was not. A toast confirms the change, then the icon
	 * is redrawn from the new flag.
	 */
	private void addFav() {
		BookMarkDB bookDB = new BookMarkDB(getActivity());
		if (phraseEntry.isRemind()) {
			phraseEntry.setRemind(false);
			bookDB.removeRemindEntry(phraseEntry);
			Toast.makeText(getActivity(), R.string.delete_remind,
					Toast.LENGTH_LONG).show();
		} else {
			phraseEntry.setRemind(true);
			bookDB.addRemindEntry(phraseEntry);
			Toast.makeText(getActivity(), R.string.add_remind_sucessful,
					Toast.LENGTH_LONG).show();
		}
		updateRemindUI();
	}

	/**
	 * The favourite icon follows phraseEntry.isRemind(), so it must run after any change to that
	 * flag, as addFav and onCreateView do.
	 */
	private void updateRemindUI() {
		if (phraseEntry.isRemind()) {
			imgFav.setImageResource(R.drawable.ic_favorate_on);
		} else {
			imgFav.setImageResource(R.drawable.ic_favorate_off);
		}

	}

	/**
	 * Built when the fragment is constructed, so it is ready by onCreateView; ic_image shows while
	 * loading and on failure, images are cached in memory, and EXIF orientation is honoured.
	 */
	DisplayImageOptions optionsImage = new DisplayImageOptions.Builder()
			.showImageOnFail(R.drawable.ic_image)
			.showImageOnLoading(R.drawable.ic_image).cacheInMemory(true)
			.considerExifParams(true).build();
}
