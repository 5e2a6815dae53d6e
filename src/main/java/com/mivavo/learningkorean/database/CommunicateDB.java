/*
 * Reads categories and phrases from a prebuilt SQLite file whose path comes from Util, and turns
 * each row into a GeneralEntry of the communicate type. Every public query opens its own
 * connection through getWritableDatabase and runs under a lock on the object returned by
 * Util.getDatabaseCommunicateName(). Each query closes its cursor and connection before returning,
 * so no connection outlives a call. When the path is null, the file is missing or opening fails,
 * the queries return an empty list, an empty entry or "". Translations come from a column chosen
 * by the device language, with a fallback when that column cannot be read.
 */
package com.mivavo.learningkorean.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivavo.learningkorean.common.Def;
import com.mivavo.learningkorean.common.Util;
import com.mivavo.learningkorean.entry.GeneralEntry;

import mivavo.lib.common.UtilLanguage;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class CommunicateDB {
	protected String filePath;
	protected SQLiteDatabase sqlLiteDB = null;
	protected Context context;
	
	public CommunicateDB(Context context){
		filePath = Util.getDatabaseCommunicatePath(context);
		this.context = context;
	}
		
	/**
	 * Opens the file afresh on each call and returns null rather than throwing when the path is
	 * null, the file is missing or SQLite cannot open it. NO_LOCALIZED_COLLATORS skips the locale
	 * collator setup, and with no read-only flag the connection opens read-write.
	 */
	private SQLiteDatabase getWritableDatabase() {
		if (filePath == null) {
            return null;
        }
        File mfile = new File(filePath);
        boolean mResult = false;
        try {
            // exists() can throw a SecurityException, and that case is handled like a missing
            // file.
            mResult = mfile.exists();
        }
        catch (Exception e1) {}
        
        if (!mResult) {
            return null;
        }
        SQLiteDatabase db = null;
        synchronized (Util.getDatabaseCommunicateName()){
            try {
                db = SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            }
            catch (Exception e) {
                db = null;
            }
        }

        return db;
    }
	
	/**
	 * Lists every category in _id order, each with a trimmed title, an audio URL and a translation
	 * for the device language.
	 */
	public ArrayList<GeneralEntry> getListCategory(int page){
		ArrayList<GeneralEntry> lstCategoryEntry = new ArrayList<GeneralEntry>();
		SQLiteDatabase db = getWritableDatabase();
		if(db == null){
			return lstCategoryEntry;
		}
		String sql = String.format(Locale.ENGLISH, "SELECT * FROM category  order by _id asc"); 
        Cursor mCursor = null;
        synchronized (Util.getDatabaseCommunicateName()){
            try {
                mCursor = db.rawQuery(sql, null);
            }
            catch (Exception e) {
                mCursor = null;
            }
            if (null != mCursor) {
                while (mCursor.moveToNext()) {
                    GeneralEntry entry = new GeneralEntry();
                    entry.setId(mCursor.getInt(mCursor.getColumnIndex("_id")));
                    entry.setTitle(mCursor.getString(mCursor.getColumnIndex("category")).trim());
                    // The audio URL is Def.URL_AUDIO followed by the row's link value.
                    entry.setUrlAudio(Def.URL_AUDIO + mCursor.getString(mCursor.getColumnIndex("link")));
                    entry.setType(Def.TYPE_COMMUNICATE);
                    try {
                        // A language code with no matching column makes getColumnIndex return -1
                        // and getString throw, so the catch falls back to the untranslated
                        // category text.
                        entry.setTranslate(mCursor.getString(mCursor.getColumnIndex(UtilLanguage.getLanguageCode(context))));
                    }catch (Exception e){
                        entry.setTranslate(mCursor.getString(mCursor.getColumnIndex("category")));
                    }
                    lstCategoryEntry.add(entry);
                }
            }
            if(mCursor != null){
                try {
                    mCursor.close();
                }catch (Exception e){}
            }
            // The connection is closed here because getWritableDatabase opens a new one for each
            // call; without this, every query would leave one open.
            try {
                db.close();
            }catch (Exception e){}
        }


		return  lstCategoryEntry;
	}
	
	/**
	 * Looks up one category by its exact text through a bound parameter. Only the first matching
	 * row is used, and with no match the method returns a new, unfilled entry rather than null.
	 */
	public GeneralEntry getCategory(String category){
	    GeneralEntry entry = new GeneralEntry();
		SQLiteDatabase db = getWritableDatabase();
		if(db == null){
			return entry;
		}
		String sql = "SELECT * FROM category WHERE category = ?";
        Cursor mCursor = null;
        synchronized (Util.getDatabaseCommunicateName()){
            try {
                mCursor = db.rawQuery(sql, new String[]{category});
            }
            catch (Exception e) {
                mCursor = null;
            }
            if (null != mCursor){
                if (mCursor.moveToNext()) {
                    entry.setId(mCursor.getInt(mCursor.getColumnIndex("_id")));
                    entry.setTitle(mCursor.getString(mCursor.getColumnIndex("category")).trim());
                    entry.setUrlAudio(Def.URL_AUDIO + mCursor.getString(mCursor.getColumnIndex("link")));
                    entry.setType(Def.TYPE_COMMUNICATE);
                    try {
                        entry.setTranslate(mCursor.getString(mCursor.getColumnIndex(UtilLanguage.getLanguageCode(context))));
                    }catch (Exception e){
                        entry.setTranslate(mCursor.getString(mCursor.getColumnIndex("category")));
                    }
                }
            }
            if(mCursor != null){
                try {
                    mCursor.close();
                }catch (Exception e){}
            }
            try {
                db.close();
            }catch (Exception e){}
        }
		
		return entry;
	}

	/**
	 * Looks up the category text of a phrase by its id through a bound parameter. Returns "" when
	 * nothing matches or the file is unavailable.
	 */
	public String getCategoryOfPharse(int id){
		String category = "";
		SQLiteDatabase db = getWritableDatabase();
		if(db == null){
			return category;
		}
		String sql = "SELECT category FROM words WHERE _id = ?";
        Cursor mCursor = null;
        synchronized (Util.getDatabaseCommunicateName()){
            try {
                mCursor = db.rawQuery(sql, new String[]{String.valueOf(id)});
            }
            catch (Exception e) {
                mCursor = null;
            }
            if (null != mCursor){
                if (mCursor.moveToNext()) {
                    category = mCursor.getString(0);
                }
                try {
                    mCursor.close();
                }catch (Exception e){}
            }
            try {
                db.close();
            }catch (Exception e){}
        }

		return category;
	}
    
	/**
	 * Lists the phrases of one category in _id order; the category text is bound as a parameter,
	 * not joined into the SQL.
	 */
	public ArrayList<GeneralEntry> getListPharse(String category){
		ArrayList<GeneralEntry> lstPharseEntry = new ArrayList<GeneralEntry>();
		SQLiteDatabase db = getWritableDatabase();
		if(db == null){
			return lstPharseEntry;
		}
		String sql = "SELECT * FROM words WHERE category = ? order by _id asc";
        Cursor mCursor = null;
        synchronized (Util.getDatabaseCommunicateName()){
            try {
                mCursor = db.rawQuery(sql, new String[]{category});
            }
            catch (Exception e) {
                mCursor = null;
            }
            if (null != mCursor) {
                while (mCursor.moveToNext()) {
                    GeneralEntry entry = new GeneralEntry();
                    entry.setId(mCursor.getInt(mCursor.getColumnIndex("_id")));
                    // Util.decryption receives the stored english column together with the row id,
                    // so the id must be set first, as it is on the line above.
                    entry.setKorean(Util.decryption(mCursor.getString(mCursor.getColumnIndex("english")),entry.getId()));
                    // Joins the pronunciation and the type column with one space; a row with pro
                    // "abc" and type "n" gives "abc n".
                    entry.setPinyin(mCursor.getString(mCursor.getColumnIndex("pro")) + " " + mCursor.getString(mCursor.getColumnIndex("type")));
                    // Audio names come from the id alone, so row 42 maps to "au_42".
                    entry.setMp3("au_"+entry.getId());
                    entry.setType(Def.TYPE_COMMUNICATE);
                    try {
                        // The column comes from getLangCodeForDb, not the getLanguageCode used for
                        // categories; a missing column leaves the translation empty instead of
                        // falling back to another text.
                        entry.setTranslate(mCursor.getString(mCursor.getColumnIndex(UtilLanguage.getLangCodeForDb(context))));
                    }catch (Exception e){
                        entry.setTranslate("");
                    }
                    lstPharseEntry.add(entry);
                }
            }
            if(mCursor != null){
                try {
                    mCursor.close();
                }catch (Exception e){}
            }
            try {
                db.close();
            }catch (Exception e){}
        }

		return  lstPharseEntry;
	}
	
	/**
	 * Maps every phrase in the file the same way getListPharse does, and also keeps each phrase's
	 * category text in the title.
	 */
	public ArrayList<GeneralEntry> getAllListPharse(){
		ArrayList<GeneralEntry> lstPharseEntry = new ArrayList<GeneralEntry>();
		SQLiteDatabase db = getWritableDatabase();
		if(db == null){
			return lstPharseEntry;
		}
		String sql = String.format(Locale.ENGLISH, "SELECT * FROM words order by _id asc"); 
        Cursor mCursor = null;
        synchronized (Util.getDatabaseCommunicateName()){
            try {
                mCursor = db.rawQuery(sql, null);
            }
            catch (Exception e) {
                mCursor = null;
            }
            if (null != mCursor) {
                while (mCursor.moveToNext()) {
                    GeneralEntry entry = new GeneralEntry();
                    entry.setId(mCursor.getInt(mCursor.getColumnIndex("_id")));
                    entry.setKorean(Util.decryption(mCursor.getString(mCursor.getColumnIndex("english")),entry.getId()));
                    // the phrase's category, which the search sends to find the category's audio
                    entry.setTitle(mCursor.getString(mCursor.getColumnIndex("category")));
                    entry.setPinyin(mCursor.getString(mCursor.getColumnIndex("pro")) + " " + mCursor.getString(mCursor.getColumnIndex("type")));
                    entry.setMp3("au_"+entry.getId());
                    entry.setType(Def.TYPE_COMMUNICATE);
                    try {
                        entry.setTranslate(mCursor.getString(mCursor.getColumnIndex(UtilLanguage.getLangCodeForDb(context))));
                    }catch (Exception e){
                        entry.setTranslate("");
                    }
                    lstPharseEntry.add(entry);
                }
            }
            if(mCursor != null){
                try {
                    mCursor.close();
                }catch (Exception e){}
            }
            try {
                db.close();
            }catch (Exception e){}
        }


        return  lstPharseEntry;
	}
}
