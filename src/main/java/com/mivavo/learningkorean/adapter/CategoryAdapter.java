/*
 * Feeds a list widget with GeneralEntry rows, each showing a category image loaded from a URL, a
 * star rating and three tap targets that open other screens with the entry attached as an extra.
 * getView reuses recycled rows through a ViewHolder kept in the view's tag and rebinds every field
 * and listener on each call. Tapping the row body checks isPassed: entries not yet passed open
 * TestActivity, while passed ones first play their audio through playSound and then open
 * ListPharseActivity. playSound keeps one MediaPlayer in a field and reuses it across clicks from
 * any row.
 */
package com.mivavo.learningkorean.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import at.markushi.ui.CircleButton;

import com.mivavo.learningkorean.HomeActivity;
import com.mivavo.learningkorean.ListPharseActivity;
import com.mivavo.learningkorean.PracticePhraseActivity;
import com.mivavo.learningkorean.RecorderActivity;
import com.mivavo.learningkorean.TestActivity;
import com.mivavo.learningkorean.common.Def;
import com.mivavo.learningkorean.entry.GeneralEntry;
import com.mivavo.library.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import mivavo.lib.common.UtilStorage;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class CategoryAdapter extends BaseAdapter {

	/**
	 * Replaced by the constructor with the caller's list itself, not a copy, so later changes the
	 * caller makes to that list show up here.
	 */
	ArrayList<GeneralEntry> entries = new ArrayList<GeneralEntry>();
	Context mContext;
	public Resources res;
	/**
	 * Created on the first playSound call and reused after that; each later call resets it before
	 * loading a new file.
	 */
	MediaPlayer mp;
	/**
	 * Shows the same placeholder drawable while the image loads and when it fails, and caches
	 * results in memory and on disk.
	 */
	DisplayImageOptions optionsImage;

	public CategoryAdapter(Context context, ArrayList<GeneralEntry> data) {
		optionsImage  = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.ic_awabe)
				.showImageOnLoading(R.drawable.ic_awabe)
				.cacheInMemory(true)
				.considerExifParams(true)
				.cacheOnDisk(true)
				.build();
		mContext = context;
		this.entries = data;
	}
	
	public ArrayList<GeneralEntry> getData(){
		return entries;
	}
	
	/**
	 * Swaps the list without notifying observers, so the caller must trigger the refresh itself.
	 */
	public void setData(ArrayList<GeneralEntry> data){
		this.entries = data;
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(int position) {
		return entries.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the entry's own id rather than its position.
		return entries.get(position).getId();
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi=convertView;
		ViewHolder holder;
		// A null convertView means a fresh row: it is inflated without a parent and its child
		// views are looked up once into a holder, which later binds read back from the tag.
		if(convertView==null){
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi = inflater.inflate(com.awabe.englishvocab3000.R.layout.item_category, null);
			holder = new ViewHolder();
			holder.lnCategory = (LinearLayout) vi.findViewById(com.awabe.englishvocab3000.R.id.ln_category);
			holder.imgCategory = (ImageView) vi.findViewById(com.awabe.englishvocab3000.R.id.img_category);
			holder.cbSpeaking = (CircleButton) vi.findViewById(com.awabe.englishvocab3000.R.id.cb_speaking);
			holder.cbRecorder = (CircleButton) vi.findViewById(com.awabe.englishvocab3000.R.id.cb_recorder);
			holder.imgStar1 = (ImageView) vi.findViewById(com.awabe.englishvocab3000.R.id.img_star1);
			holder.imgStar2 = (ImageView) vi.findViewById(com.awabe.englishvocab3000.R.id.img_star2);
			holder.imgStar3 = (ImageView) vi.findViewById(com.awabe.englishvocab3000.R.id.img_star3);
			holder.imgStar4 = (ImageView) vi.findViewById(com.awabe.englishvocab3000.R.id.img_star4);
			holder.imgStar5 = (ImageView) vi.findViewById(com.awabe.englishvocab3000.R.id.img_star5);
			vi.setTag(holder);
		}else{
			holder=(ViewHolder)vi.getTag();
		}
		GeneralEntry entry = entries.get(position);
		//load image
		if(HomeActivity.imageloader != null){
			// The URL is the category prefix, then the entry title, then ".png"; for a title
			// "Food" it ends in "Food.png". Loading is skipped while the static loader is unset.
			HomeActivity.imageloader.displayImage(Def.URL_IMAGE_CATEGORY+entry.getTitle()+".png", holder.imgCategory,optionsImage);
		}

		// A rating of n lights the first n stars and dims the rest, so 3 gives stars 1 to 3 on and
		// 4 to 5 off. Every branch sets all five images because a recycled row still holds the
		// previous entry's stars. Zero, negatives and values above 5 fall to default and show all
		// five off.
		switch (entry.getStar()) {
		case 1:
			holder.imgStar1.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
			holder.imgStar2.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
			holder.imgStar3.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
			holder.imgStar4.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
			holder.imgStar5.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
			break;
		case 2:
			holder.imgStar1.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
			holder.imgStar2.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
			holder.imgStar3.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
			holder.imgStar4.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
			holder.imgStar5.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
			break;
		case 3:
			holder.imgStar1.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
			holder.imgStar2.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
			holder.imgStar3.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
			holder.imgStar4.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
			holder.imgStar5.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
			break;
			
		case 4:
			holder.imgStar1.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
			holder.imgStar2.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
			holder.imgStar3.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
			holder.imgStar4.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
			holder.imgStar5.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
			break;
		case 5:
			holder.imgStar1.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
			holder.imgStar2.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
			holder.imgStar3.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
			holder.imgStar4.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
			holder.imgStar5.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_on);
			break;
		default:
			holder.imgStar1.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
			holder.imgStar2.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
			holder.imgStar3.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
			holder.imgStar4.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
			holder.imgStar5.setImageResource(com.awabe.englishvocab3000.R.drawable.ic_star_off);
			break;
		}
        
		// The listener is replaced on every bind, so a recycled row never keeps the previous
		// position's click target. The entry is read from the list at click time, not at bind
		// time.
		holder.lnCategory.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// if do not pass levels , go to test screen
				Intent intent = new Intent(mContext, ListPharseActivity.class);
				// Defaults to the list screen and is swapped for the test screen only when the
				// entry is not passed; audio plays only on the passed branch.
				if (!entries.get(position).isPassed()) {
					intent = new Intent(mContext, TestActivity.class);
				}else{
					// The file name is the entry's mp3 name followed by the Def.TYPE_MP3_NAME
					// suffix.
					playSound(entries.get(position).getMp3()+Def.TYPE_MP3_NAME);
				}
				intent.putExtra(Def.EXTRA_CATEFORY_ENTRY, entries.get(position));
				mContext.startActivity(intent);
				
			}
		});
		
		// Opens the practice screen with the same extra key, whether or not the entry is passed.
		holder.cbSpeaking.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, PracticePhraseActivity.class);
				intent.putExtra(Def.EXTRA_CATEFORY_ENTRY, entries.get(position));
				mContext.startActivity(intent);
				
			}
		});
		
		// Opens the recorder screen in the same way.
		holder.cbRecorder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, RecorderActivity.class);
				intent.putExtra(Def.EXTRA_CATEFORY_ENTRY, entries.get(position));
				mContext.startActivity(intent);
				
			}
		});
		
		return vi;
	}
	
	static class ViewHolder{
		LinearLayout lnCategory;
		ImageView imgCategory, imgStar1,imgStar2,imgStar3,imgStar4,imgStar5;
		CircleButton cbSpeaking, cbRecorder;
	}
	
	/**
	 * Returns true once playback has started and false if any step throws; the caller ignores the
	 * result.
	 */
	protected boolean playSound(String name) {
        if (mp != null)
            mp.reset();
        else
            mp = new MediaPlayer();
        try {
            if (mp.isPlaying()) {
                mp.stop();
                mp.release();
                mp = new MediaPlayer();
            }
            // The folder comes from the first entry in the list, whatever row was tapped, so every
            // entry is assumed to share that entry's audio folder.
            File f = UtilStorage.getCacheFile(mContext,
            	    Def.SDCARD_FOLDER+File.separator
            		+entries.get(0).getSdcardAudioFolder(), name);
            // With no cached file, no data source is set; prepare is then reached without one, and
            // whatever it throws is caught below and turns into false.
            if (f != null) {
                FileInputStream fis = new FileInputStream(f);
                // MediaPlayer keeps its own reference to the descriptor, so the stream may be
                // closed as soon as setDataSource returns, or fails.
                try {
                    mp.setDataSource(fis.getFD());
                } finally {
                    fis.close();
                }
            }
            // prepare works synchronously, so it returns only once the file is ready to start.
            mp.prepare();
            mp.setVolume(1f, 1f);
            // Looping is off so each tap plays the clip exactly once.
            mp.setLooping(false);
            mp.start();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
