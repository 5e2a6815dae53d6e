/*
 * Keeps the learner's saved word flags and category progress in a local SQLite file with two
 * tables, and merges that saved state into word and category lists loaded elsewhere. The
 * constructor opens one writable connection and keeps it in db. Every query and write runs under a
 * lock on the class-wide TAG string. Each method returns -1, false or an empty list once db is
 * null, either because opening failed or because closeDatabase ran. Saving deletes any row with
 * the same id and type before inserting the new one, and the set and remove helpers read rows back
 * and match them to the caller's list by id and type.
 */
package com.mivavo.learningkorean.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivavo.learningkorean.entry.GeneralEntry;

import java.util.ArrayList;

public class BookMarkDB extends SQLiteOpenHelper implements DefDataName {
    /**
     * Serves as the lock for every database call; as a static final object it is the same for all
     * instances, so two helpers never touch the tables at once.
     */
    public static final String TAG = BookMarkDB.class.getName();

    public static final String DATABASE_NAME = "bookmark.db";
    /**
     * Raising this value makes the helper call onUpgrade on an older file, and onUpgrade drops
     * both tables, so saved flags and progress do not survive a version change.
     */
    public static final int DATABASE_VERSION = 2;

    SQLiteDatabase db = null;
    Context context;

    public BookMarkDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        synchronized (TAG){
            try {
                // An exception here is swallowed and leaves db null, which turns the later methods
                // into calls that return -1, false or empty lists.
                db = getWritableDatabase();
            }catch (Exception e){}
            // Called directly as well as by the helper itself; both statements use IF NOT EXISTS,
            // so on an existing file this has no effect, and with a null db onCreate returns at
            // once.
            onCreate(db);
        }
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
    	if(db == null){
    		return;
    	}
        synchronized (TAG){
            db.execSQL(STR_CREATE_REMIND_TABLE);
            db.execSQL(STR_CREATE_CATEGORY_TABLE);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	if(db == null){
    		return;
    	}
        synchronized (TAG){
            // Both tables are dropped before onCreate rebuilds them empty, so no rows from the old
            // version are kept.
            db.execSQL(STR_DROP_REMIND_TABLE);
            db.execSQL(STR_DROP_CATEGORY_TABLE);
        }
        onCreate(db);
    }
    
    public void closeDatabase(){
        synchronized (TAG){
            try {
                if(db != null) {
                    if (db.isOpen()) {
                        db.close();
                    }
                }
            }catch (Exception e){}
            // Cleared even when close throws, and only the constructor assigns db, so this
            // instance never reconnects; a new BookMarkDB is needed after this call.
            db = null;
        }
    }
    
    /**
     * Saves every field of a word entry as one row of the remind table. Returns the new row id, 0
     * for a null entry, -1 without a connection, or the -1 that insert gives on failure.
     */
    public long addBookmarkVocab(GeneralEntry entry) {
    	if(entry == null){
    		return 0;
    	}
        if(db == null){
            return -1;
        }
    	ContentValues cv = new ContentValues();
    	cv.put("word_id", entry.getId());
    	cv.put("name", entry.getKorean());
    	cv.put("trans", entry.getTranslate());
    	cv.put("pinyin", entry.getPinyin());
		cv.put("mp3", entry.getMp3());
		cv.put("image", entry.getImage());
		cv.put("star", entry.getStar());
		cv.put("is_remind", entry.isRemind());
		cv.put("is_remembered", entry.isRemembered());
		cv.put("type", entry.getType());
		long rowIndex = 0;
        synchronized (TAG){
            // Deleting the old row for the same word id and type keeps at most one row per pair.
            // The new row also gets a higher AUTOINCREMENT id, so a re-saved word sorts as the
            // newest.
            db.delete(REMIND_TABLE, "word_id = " + entry.getId() + " and type = " + entry.getType(), null);
            rowIndex = db.insert(REMIND_TABLE, null, cv);
        }

		return rowIndex;
    }
    
    /**
     * Applies the same delete-then-insert replacement to a category's progress, keyed on category
     * id and type. Unlike addBookmarkVocab, this method reads entry without a null check.
     */
    public long addCategoryBookmark(GeneralEntry entry) {
        if(db == null){
            return -1;
        }
    	ContentValues cv = new ContentValues();
    	cv.put("category_id", entry.getId());
    	cv.put("num_correct", entry.getScore());
    	cv.put("star", entry.getStar());
    	cv.put("type", entry.getType());
    	cv.put("is_passed", entry.isPassed());
    	cv.put("pos_passed", entry.getPositionPassed());
        synchronized (TAG){
            db.delete(CATEGORY_TABLE, "category_id = " + entry.getId() + " and type = " + entry.getType(), null);
            return db.insert(CATEGORY_TABLE, null, cv);
        }
    }
    
    /**
     * Copies the stored remind flag and star onto matching entries of the caller's list, matched
     * by both id and type. For example, if the stored row for word 5, type 1 has is_remind 1 and
     * star 3, then a list with words 5 and 7 of type 1 gets word 5 reminded with star 3, while
     * word 7 is not reminded and keeps its star.
     */
    public void setBookmark(ArrayList<GeneralEntry> lstEntry){
    	if(lstEntry == null || lstEntry.size() == 0){
    		return;
    	}
    	
    	// get all bookmarked words
    	ArrayList<GeneralEntry> lstBookEntry = getAllBookMarkEntry();
    	// Reset first so an entry counts as reminded only when a stored row says so.
    	for(GeneralEntry enEntry : lstEntry){
    		enEntry.setRemind(false);
    	}
    	
    	int size = lstBookEntry.size();
    	for(int i=0; i<size ; i++){
    		GeneralEntry enSub = lstBookEntry.get(i);
    		for(GeneralEntry entry : lstEntry){
    			if(entry.getId() == enSub.getId() && entry.getType() == enSub.getType()){
    				entry.setRemind(enSub.isRemind());
    				entry.setStar(enSub.getStar());
    			}
    		}
    	}

    }

    /**
     * Deletes from the caller's list, in place, every entry whose id and type match a row stored
     * as remembered.
     */
    public void removeRemembered(ArrayList<GeneralEntry> lstEntry){
    	if(lstEntry == null || lstEntry.size() == 0){
    		return;
    	}
    	// get all remembered words
    	ArrayList<GeneralEntry> lstBookEntry = getAllRememberedEntry();
    	
    	int size = lstBookEntry.size();
    	for(int i=0; i<size ; i++){
    		GeneralEntry enSub = lstBookEntry.get(i);
        	for(int j=0; j<lstEntry.size() ; j++){
                GeneralEntry entry = lstEntry.get(j);
    			if(entry.getId() == enSub.getId() && entry.getType() == enSub.getType()){
    				lstEntry.remove(j);
                    // Steps back after a removal so the element that shifted into slot j is still
                    // checked against this stored row instead of being skipped.
                    j--;
    			}
    		}
    	}
    }
    
    /**
     * Copies the stored star, score, passed flag and passed position onto matching categories.
     * Unlike setBookmark, an entry with no stored row keeps its values instead of being reset.
     */
    public void setCategoryBookMark(ArrayList<GeneralEntry> lstEntry){   
    	if(lstEntry == null || lstEntry.size() == 0){
    		return;
    	}
    	// get all saved category progress
    	ArrayList<GeneralEntry> lstBookEntry = getAllCategoryBookMark();
    	
    	int size = lstBookEntry.size();
    	for(int i=0; i<size ; i++){
    		GeneralEntry enSub = lstBookEntry.get(i);
    		for(GeneralEntry entry : lstEntry){
    			if(entry.getId() == enSub.getId() && entry.getType() == enSub.getType()){
    				entry.setStar(enSub.getStar());
    				entry.setScore(enSub.getScore());
    				entry.setPassed(enSub.isPassed());
    				entry.setPositionPassed(enSub.getPositionPassed());
    			}
    		}
    	}
    }


    /**
     * Reads every saved category row in insertion order; because saving deletes and re-inserts,
     * the most recently saved category comes last.
     */
    public ArrayList<GeneralEntry> getAllCategoryBookMark() {
		ArrayList<GeneralEntry> lstEntry = new ArrayList<GeneralEntry>();
        if(db == null){
            return lstEntry;
        }
        synchronized (TAG){
            String str = "select * from " + CATEGORY_TABLE + " order by id ASC";
            Cursor cursor = db.rawQuery(str, null);
            if (null != cursor && cursor.moveToFirst()) {
                do {
                    GeneralEntry entry = new GeneralEntry();
                    entry.setId(cursor.getInt(cursor.getColumnIndex("category_id")));
                    entry.setStar(cursor.getInt(cursor.getColumnIndex("star")));
                    entry.setScore(cursor.getInt(cursor.getColumnIndex("num_correct")));
                    entry.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    entry.setPositionPassed(cursor.getInt(cursor.getColumnIndex("pos_passed")));
                    if (cursor.getInt(cursor.getColumnIndex("is_passed")) == 1) {
                        entry.setPassed(true);
                    } else {
                        entry.setPassed(false);
                    }

                    lstEntry.add(entry);
                } while (cursor.moveToNext());
            }
            if (null != cursor && !cursor.isClosed())
                cursor.close();
        }

		return lstEntry;
    }

    /**
     * Returns only words flagged to remind, lowest star first and, within one star, the most
     * recently saved first. Remind is set to true outright because the WHERE clause guarantees it.
     */
    public ArrayList<GeneralEntry> getAllRemindEntry() {
		ArrayList<GeneralEntry> lstEntry = new ArrayList<GeneralEntry>();
        if(db == null){
            return lstEntry;
        }
        synchronized (TAG){
            String str = "select * from " + REMIND_TABLE + " where is_remind=1 order by star ASC, id DESC";
            Cursor cursor = db.rawQuery(str, null);
            if (null != cursor && cursor.moveToFirst()) {
                do {
                    GeneralEntry entry = new GeneralEntry();
                    entry.setId(cursor.getInt(cursor.getColumnIndex("word_id")));
                    entry.setKorean(cursor.getString(cursor.getColumnIndex("name")));
                    entry.setTranslate(cursor.getString(cursor.getColumnIndex("trans")));
                    entry.setPinyin(cursor.getString(cursor.getColumnIndex("pinyin")));
                    entry.setMp3(cursor.getString(cursor.getColumnIndex("mp3")));
                    entry.setImage(cursor.getString(cursor.getColumnIndex("image")));
                    entry.setStar(cursor.getInt(cursor.getColumnIndex("star")));
                    entry.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    if(cursor.getInt(cursor.getColumnIndex("is_remembered")) == 1){
                    	entry.setRemembered(true);
                    }else{
        				entry.setRemembered(false);
                    }
                    
        			entry.setRemind(true);
                    lstEntry.add(entry);
                } while (cursor.moveToNext());
            }
            if (null != cursor && !cursor.isClosed())
                cursor.close();
        }
		return lstEntry;
    }


    /**
     * Works like getAllRemindEntry but filters on is_remembered; removeRemindEntry writes the rows
     * that this query returns.
     */
    public ArrayList<GeneralEntry> getAllRememberedEntry() {
		ArrayList<GeneralEntry> lstEntry = new ArrayList<GeneralEntry>();
        if(db == null){
            return lstEntry;
        }
        synchronized (TAG){
            String str = "select * from " + REMIND_TABLE + " where is_remembered=1 order by star ASC, id DESC";
            Cursor cursor = db.rawQuery(str, null);
            if (null != cursor && cursor.moveToFirst()) {
                do {
                    GeneralEntry entry = new GeneralEntry();
                    entry.setId(cursor.getInt(cursor.getColumnIndex("word_id")));
                    entry.setKorean(cursor.getString(cursor.getColumnIndex("name")));
                    entry.setTranslate(cursor.getString(cursor.getColumnIndex("trans")));
                    entry.setPinyin(cursor.getString(cursor.getColumnIndex("pinyin")));
                    entry.setMp3(cursor.getString(cursor.getColumnIndex("mp3")));
                    entry.setImage(cursor.getString(cursor.getColumnIndex("image")));
                    entry.setStar(cursor.getInt(cursor.getColumnIndex("star")));
                    entry.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    if(cursor.getInt(cursor.getColumnIndex("is_remind")) == 1){
                    	entry.setRemind(true);
                    }else{
        				entry.setRemind(false);
                    }
                    
        			entry.setRemembered(true);
                    lstEntry.add(entry);
                } while (cursor.moveToNext());
            }
            if (null != cursor && !cursor.isClosed())
                cursor.close();
        }
		return lstEntry;
    }
    
    /**
     * Reads all rows with no filter for setBookmark's matching; pinyin and is_remembered are not
     * read, so those fields are left unset on the returned entries.
     */
    public ArrayList<GeneralEntry> getAllBookMarkEntry(){
		ArrayList<GeneralEntry> lstEntry = new ArrayList<GeneralEntry>();
        if(db == null){
            return lstEntry;
        }
        synchronized (TAG){
            String str = "select * from " + REMIND_TABLE + " order by id ASC";
            Cursor cursor = db.rawQuery(str, null);
            if (null != cursor && cursor.moveToFirst()) {
                do {
                    GeneralEntry entry = new GeneralEntry();
                    entry.setId(cursor.getInt(cursor.getColumnIndex("word_id")));
                    entry.setKorean(cursor.getString(cursor.getColumnIndex("name")));
                    entry.setTranslate(cursor.getString(cursor.getColumnIndex("trans")));
                    entry.setMp3(cursor.getString(cursor.getColumnIndex("mp3")));
                    entry.setImage(cursor.getString(cursor.getColumnIndex("image")));
                    entry.setStar(cursor.getInt(cursor.getColumnIndex("star")));
                    entry.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    if(cursor.getInt(cursor.getColumnIndex("is_remind")) == 1){
                    	entry.setRemind(true);
                    }else{
        				entry.setRemind(false);
                    }
                    
                    lstEntry.add(entry);
                } while (cursor.moveToNext());
            }
            if (null != cursor && !cursor.isClosed())
                cursor.close();
        }

		return lstEntry;
    }
    
	/**
	 * Keeps the word's row but rewrites it as not reminded and remembered through
	 * addBookmarkVocab; the caller's entry object is changed as well.
	 */
	public long removeRemindEntry(GeneralEntry entry) {  
		if(entry == null){
			return 0;
		}
		entry.setRemind(false);
		entry.setRemembered(true);
        return addBookmarkVocab(entry);
    }

    /**
     * Marks the entry reminded and not remembered and saves it, replacing any row for the same
     * word id and type.
     */
    public long addRemindEntry(GeneralEntry entry) {
        if(entry == null){
            return 0;
        }
        entry.setRemind(true);
        entry.setRemembered(false);
        return addBookmarkVocab(entry);
    }
    
    /**
     * Returns true when any row exists for this word id, whatever its type or flags; a query error
     * or a missing connection gives false.
     */
    public boolean isRemind(int wordId){
        if(db == null){
            return false;
        }
    	boolean result = false;
        synchronized (TAG){
            try {
                String str = String.format("select 1 from " + REMIND_TABLE + " where word_id=%d", wordId);
                Cursor cursor = db.rawQuery(str, null);
                if (cursor != null) {
                    result = cursor.moveToFirst();
                    cursor.close();
                }
            }catch (Exception e){}
        }

    	return result;
    }

	public int getCurrentVertion() {
		return DATABASE_VERSION;
	}
    

}
