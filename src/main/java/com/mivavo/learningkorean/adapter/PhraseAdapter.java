/*
 * Backs a list of phrase rows, each showing Korean text, pinyin, translation, an image, a star
 * rating and a remind toggle, with colour highlighting for a reminder row and a current row. Two
 * list references work together: entries is what the rows show and what every position indexes,
 * and it is swapped for filter results; lstfilter keeps the constructor's list and is what every
 * filter pass searches. Tapping the remind icon writes to BookMarkDB and redraws the row. Tapping
 * a row opens PracticePhraseActivity, and tapping speak hands the position to the OnClickPhrase
 * callback. playSound reuses one MediaPlayer and falls back to HomeActivity.speakUSLocale on any
 * failure.
 */
package com.mivavo.learningkorean.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.markushi.ui.CircleButton;

import com.mivavo.learningkorean.HomeActivity;
import com.mivavo.learningkorean.PracticePhraseActivity;
import com.mivavo.learningkorean.common.Def;
import com.mivavo.learningkorean.common.DefMessage;
import com.mivavo.learningkorean.common.Util;
import com.mivavo.learningkorean.database.BookMarkDB;
import com.mivavo.learningkorean.entry.GeneralEntry;
import com.mivavo.learningkorean.interfaceobject.OnClickPhrase;
import com.mivavo.library.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import mivavo.lib.common.UtilLanguage;
import mivavo.lib.common.UtilStorage;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Locale;

public class PhraseAdapter extends BaseAdapter implements Filterable {
	// ************FIELDS**************************
	Context mContext;
	public Resources res;
	/**
	 * List the rows are drawn from; every position passed to the adapter indexes into it, and
	 * publishResults replaces it with the filtered list.
	 */
	ArrayList<GeneralEntry> entries;
	/**
	 * Source list for filtering; setData does not touch it, so filters keep searching the list
	 * given to the constructor.
	 */
	private ArrayList<GeneralEntry> lstfilter;
	/**
	 * Created lazily by playSound and set back to null after a failed play, so the next call
	 * builds a fresh player.
	 */
	MediaPlayer mp;
	/**
	 * Row drawn in red; -1 matches no position, so no row is highlighted.
	 */
	private int posReminder = -1;
	/**
	 * Row drawn in the main colour, unless it equals posReminder, whose red styling wins.
	 */
	private int indexCurrent = -1;
	/**
	 * Read only by startSpeaking together with isFiltering to decide what the practice screen
	 * receives.
	 */
	private boolean isSearch = false; // mac dinh la ko phai dang search
	private boolean isFiltering = false; // mac dinh la ko phai dang filter
	/**
	 * One filter instance is reused for every getFilter call.
	 */
	PhraseFilter phrasefilter = new PhraseFilter();
	// config image loader
	DisplayImageOptions optionsImage = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.ic_awabe)
			.showImageOnLoading(R.drawable.ic_awabe).cacheInMemory(true).considerExifParams(true).cacheOnDisk(true).build();
	/**
	 * May be null, in which case tapping the speak button does nothing.
	 */
	OnClickPhrase onclickPhrase;

	/**
	 * Stored on each row view with setTag, so a recycled row reuses its looked-up views instead of
	 * calling findViewById again.
	 */
	static class ViewHolder {
		TextView tvkorean;
		TextView tvPinyin;
		TextView tvtranslate;
		ImageView img_fav;
		ImageButton imgTranslate;
		ImageView imgWord;
		CircleButton icspeak;
		LinearLayout lnItemPhrase;
		ImageView imgSound;
		LinearLayout lnStar;
		ImageView imgStar1;
		ImageView imgStar2;
		ImageView imgStar3;
		ImageView imgStar4;
		ImageView imgStar5;
	}

	// ************CONSTRUCT*****************
	public PhraseAdapter(Context mContext, ArrayList<GeneralEntry> entries, OnClickPhrase onclickPhrase) {
		super();
		this.mContext = mContext;
		this.entries = entries;
		// Both fields start as the same list object, so until a filter result arrives, edits to
		// one show in the other.
		this.lstfilter = entries;
		this.onclickPhrase = onclickPhrase;
	}

	// ************GETTERS********************
	public ArrayList<GeneralEntry> getData() {
		return entries;
	}

	// ************SETTERS********************
	public void setData(ArrayList<GeneralEntry> entries) {
		// Callers must call notifyDataSetChanged themselves; this only swaps the reference.
		this.entries = entries;
	}

	public void setPosReminder(int posReminder) {
		this.posReminder = posReminder;
	}

	public void setIndexCurrent(int indexCurrent) {
		this.indexCurrent = indexCurrent;
	}

	public void setFiltering(boolean isFiltering) {
		this.isFiltering = isFiltering;
	}

	/******************************************************************************************
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 ******************************************************************************************/
	@Override
	public int getCount() {
		// After filtering this is the size of the filtered list, not the full one.
		return entries.size();
	}

	/******************************************************************************************
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 ******************************************************************************************/
	@Override
	public Object getItem(int position) {
		return entries.get(position);
	}

	/******************************************************************************************
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 ******************************************************************************************/
	@Override
	public long getItemId(int position) {
		return entries.get(position).getId();
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder view;
		// Inflates and caches views only for a new row; a recycled row returns its ViewHolder from
		// the tag.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(com.awabe.englishvocab3000.R.layout.item_phrase, null);
			view = new ViewHolder();
			view.tvkorean = (TextView) convertView.findViewById(com.awabe.englishvocab3000.R.id.tvkorean);
			view.tvPinyin = (TextView) convertView.findViewById(com.awabe.englishvocab3000.R.id.tv_pinyin);
			view.tvtranslate = (TextView) convertView.findViewById(com.awabe.englishvocab3000.R.id.tvtranslate);
			view.img_fav = (ImageView) convertView.findViewById(com.awabe.englishvocab3000.R.id.img_fav);
			view.imgTranslate = (ImageButton) convertView.findViewById(com.awabe.englishvocab3000.R.id.img_translate);
			view.imgWord = (ImageView) convertView.findViewById(com.awabe.englishvocab3000.R.id.img_word);
			view.imgSound = (ImageView) convertView.findViewById(com.awabe.englishvocab3000.R.id.img_sound);
			view.icspeak = (CircleButton) convertView.findViewById(com.awabe.englishvocab3000.R.id.ic_speak);
			view.lnItemPhrase = (LinearLayout) convertView.findViewById(com.awabe.englishvocab3000.R.id.ln_item_phrase);
			view.lnStar = (LinearLayout) convertView.findViewById(com.awabe.englishvocab3000.R.id.ln_star);
			view.imgStar1 = (ImageView) convertView.findViewById(com.awabe.englishvocab3000.R.id.img_star1);
			view.imgStar2 = (ImageView) convertView.findViewById(com.awabe.englishvocab3000.R.id.img_star2);
			view.imgStar3 = (ImageView) convertView.findViewById(com.awabe.englishvocab3000.R.id.img_star3);
			view.imgStar4 = (ImageView) convertView.findViewById(com.awabe.englishvocab3000.R.id.img_star4);
			view.imgStar5 = (ImageView) convertView.findViewById(com.awabe.englishvocab3000.R.id.img_star5);
			convertView.setTag(view);
		} else {
			view = (ViewHolder) convertView.getTag();
		}
		final GeneralEntry entry = entries.get(position);

		// set translate
		view.tvtranslate.setText(entry.getTranslate());
		// set korean
		view.tvkorean.setText(entry.getKorean());
		// set pinyin
		view.tvPinyin.setText(entry.getPinyin());
		// set image for phrase
		if (HomeActivity.imageloader != null) {
			// The image URL is Def.URL_IMAGE_WORD plus the Korean text with spaces removed and
			// lowercased plus ".png"; for a text "Ab Cd" the name ends "abcd.png". If the shared
			// loader is null, the row keeps whatever image it had before.
			HomeActivity.imageloader
					.displayImage(
							Def.URL_IMAGE_WORD
									+ entry.getKorean().replace(" ", "").toLowerCase() + ".png", view.imgWord,
							optionsImage);
		}
		// An empty translation hides the text and shows a button that asks Util.translate for one
		// instead.
		if (entry.getTranslate().equals("")) {
			view.tvtranslate.setVisibility(View.GONE);
			view.imgTranslate.setVisibility(View.VISIBLE);
		} else {
			view.tvtranslate.setVisibility(View.VISIBLE);
			view.imgTranslate.setVisibility(View.GONE);
		}

		// Every branch sets text colour, button colour and icon filter, so a recycled row never
		// keeps a previous row's highlight.
		if (position == posReminder) {
			view.tvkorean.setTextColor(mContext.getResources().getColor(R.color.text_red_500_color));
			view.icspeak.setColor(mContext.getResources().getColor(R.color.background_red_500_color));
			view.imgSound.setColorFilter(0xfffffffe);
		} else if (position == indexCurrent) {
			view.tvkorean.setTextColor(mContext.getResources().getColor(R.color.main_awabe));
			view.icspeak.setColor(mContext.getResources().getColor(R.color.main_awabe));
			view.imgSound.setColorFilter(0xfffffffe);
		} else {
			view.tvkorean.setTextColor(mContext.getResources().getColor(R.color.text_grey_800_color));
			view.icspeak.setColor(mContext.getResources().getColor(R.color.text_grey_200_color));
			view.imgSound.setColorFilter(0xff616161);
		}
		// set star
		switch (entry.getStar()) {
		case 1:
			view.imgStar1.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
			view.imgStar2.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
			view.imgStar3.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
			view.imgStar4.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
			view.imgStar5.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
			break;
		case 2:
			view.imgStar1.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
			view.imgStar2.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
			view.imgStar3.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
			view.imgStar4.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
			view.imgStar5.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
			break;
		case 3:
			view.imgStar1.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
			view.imgStar2.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
			view.imgStar3.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
			view.imgStar4.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
			view.imgStar5.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
			break;
		case 4:
			view.imgStar1.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
			view.imgStar2.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
			view.imgStar3.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
			view.imgStar4.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
			view.imgStar5.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
			break;
		case 5:
			view.imgStar1.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
			view.imgStar2.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
			view.imgStar3.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
			view.imgStar4.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
			view.imgStar5.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
			break;
		default:
			view.imgStar1.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
			view.imgStar2.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
			view.imgStar3.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
			view.imgStar4.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
			view.imgStar5.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
			break;
		}
		// Listeners are set again on every bind so the captured position and entry belong to the
		// row now shown, not the one the view was first made for.
		view.img_fav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addFav(view.img_fav, position);
			}
		});
		view.icspeak.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onclickPhrase != null) {
					onclickPhrase.playSoundPhrase(position);
				}
			}
		});
		view.lnItemPhrase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSpeaking(position);
			}
		});
		view.imgTranslate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Casts the adapter's context to Activity, so the adapter must be built with an
				// Activity context for this button to work.
				Util.translate((Activity) mContext, entry.getKorean(), Def.LANG_CODE_LEARNING);
			}
		});
		// Sets the remind icon last, from the entry's current remind flag.
		updateRemindUI(view.img_fav, position);
		return convertView;
	}

	public void setSearch(boolean isSearch) {
		this.isSearch = isSearch;
	}

	/******************************************************************************************
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Filterable#getFilter()
	 ******************************************************************************************/
	@Override
	public Filter getFilter() {
		return phrasefilter;
	}

	/**
	 * Update Remind UI
	 * @param img_fav
	 * @param index
	 */
	private void updateRemindUI(ImageView img_fav, int index) {
		// Reads the flag by index from entries, so the index must be a position in the currently
		// shown list.
		if (entries.get(index).isRemind()) {
			img_fav.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_favorate_on);
		} else {
			img_fav.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_favorate_off);
		}
	}

	/**
	 * Remind a entry or cancel remind a entry
	 * @param img
	 * @param index
	 */
	private void addFav(ImageView img, int index) {
		// add to remind database
		BookMarkDB bmdb = new BookMarkDB(mContext);
		// Flips the in-memory flag first and then mirrors it in BookMarkDB, so the row icon and
		// the stored reminder change together.
		if (entries.get(index).isRemind()) {
			entries.get(index).setRemind(false);
			bmdb.removeRemindEntry(entries.get(index));
			Toast.makeText(mContext, com.awabe.englishvocab3000.R.string.delete_remind, Toast.LENGTH_LONG).show();
		} else {
			entries.get(index).setRemind(true);
			bmdb.addRemindEntry(entries.get(index));
			Toast.makeText(mContext, com.awabe.englishvocab3000.R.string.add_remind_sucessful, Toast.LENGTH_LONG).show();
		}
		// The list refresh redraws all rows, and the direct icon update changes the tapped view
		// right away as well.
		notifyDataSetChanged();
		updateRemindUI(img, index);
	}

	/**
	 * Play sound
	 * @param eng
	 * @param fileName
	 * @return
	 */
	protected boolean playSound(final GeneralEntry eng, String fileName) {
		// One player is kept; reset returns it to the idle state so a new data source can be set.
		if (mp != null) {
			mp.reset();
		} else {
			mp = new MediaPlayer();
		}
		try {
			if (mp.isPlaying()) {
				mp.stop();
				mp.release();
			}
			// The folder comes from the first entry of the shown list, whichever entry is played,
			// so entries must not be empty here.
			File audioFile = UtilStorage.getCacheFile(mContext, Def.SDCARD_FOLDER + File.separator
					+ entries.get(0).getSdcardAudioFolder(), fileName);
			// With no file, no data source is set, prepare throws in the idle state, and the catch
			// block speaks the text instead.
			if (audioFile != null) {
				FileInputStream fileInputStream = new FileInputStream(audioFile);
				// The stream may be closed once setDataSource has returned, or failed.
				try {
					mp.setDataSource(fileInputStream.getFD());
				} finally {
					fileInputStream.close();
				}
			}
			mp.prepare();
			mp.setVolume(1f, 1f);
			mp.setLooping(false);
			mp.start();
			// True only when the file was found, prepared and started.
			return true;
		} catch (Exception e) {
			// Releasing and dropping the player makes the next call build a fresh one rather than
			// reuse one in an error state.
			mp.release();
			mp = null;
			// Falls back to spoken text of the Korean string and reports false so callers can tell
			// the file was not played.
			HomeActivity.speakUSLocale(eng.getKorean());
			return false;
		}
	}

	/**
	 * excute practice phrase
	 * @param position
	 */
	protected void startSpeaking(int position) {
		Intent intent = new Intent(mContext, PracticePhraseActivity.class);
		intent.putExtra(DefMessage.EXTRA_POSITION_PHRASE_ENTRY, position);
		// A search that is not also a filter sends only a flag and no list; in every other case
		// the shown list travels with the intent. For example, isSearch true and isFiltering false
		// sends the flag, while both true sends entries.
		if (isSearch && !isFiltering) {
			intent.putExtra(DefMessage.EXTRA_PHRASE_OF_SEARCH, true);
		} else {
			// Sent as a serializable extra, so GeneralEntry objects must be serializable when the
			// intent is delivered.
			intent.putExtra(DefMessage.EXTRA_PHRASE_LIST_DATA, entries);
		}
		mContext.startActivity(intent);
	}

	/**
	 * filter phrase
	 *
	 */
	private class PhraseFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// The query and each row's text are both lowercased with the default locale, so a
			// query of "Hello" matches a row containing "hello".
			constraint = constraint.toString().toLowerCase(Locale.getDefault());
			FilterResults results = new FilterResults();
			ArrayList<GeneralEntry> filteredPhrases = new ArrayList<GeneralEntry>();
			for (int i = 0; i < lstfilter.size(); i++) {
				// Korean text and translation are joined with a space, so a query can match across
				// the two only at that space.
				String text = lstfilter.get(i).getKorean() + " " + lstfilter.get(i).getTranslate();
				// With a Vietnamese locale, the Vietnamese field is added to the searchable text
				// as well.
				if (UtilLanguage.isVietnamese(mContext)) {
					text = text + " " + lstfilter.get(i).getVi_();
				}
				// Plain substring test; an empty query matches every row, which gives back the
				// whole lstfilter list.
				if (text.toLowerCase(Locale.getDefault()).contains(constraint)) {
					filteredPhrases.add(lstfilter.get(i));
				}
			}
			results.count = filteredPhrases.size();
			// The new list is built fresh on each pass, so lstfilter itself is never changed by
			// filtering.
			results.values = filteredPhrases;
			return results;
		}

		@Override
		protected void publishResults(CharSequence contraint, FilterResults results) {
			// Replaces the shown list with the result; lstfilter stays as before, so narrowing or
			// widening the query later searches the full list again.
			entries = (ArrayList<GeneralEntry>) results.values;
			notifyDataSetChanged();
		}

	}
}
