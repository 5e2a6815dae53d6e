/*
 * Names the two tables of the bookmark database and holds the SQL that creates and drops them;
 * BookMarkDB implements this interface so it can use the constants unqualified.
 */
package com.mivavo.learningkorean.database;

public interface DefDataName {
	
	public static final String CATEGORY_TABLE = "category_tbl_v0";
	
	public static final String REMIND_TABLE = "remind_tbl_v2";
	
	public static final String STR_CREATE_CATEGORY_TABLE = "CREATE TABLE IF NOT EXISTS " + CATEGORY_TABLE + "(id INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT, category_id INTEGER, name TEXT, trans TEXT, lang_code TEXT, star INTEGER, percent INTEGER, num_correct INTEGER, pos_passed INTEGER, is_passed INTEGER, type INTEGER);";

	/**
	 * Neither table puts a unique constraint on word_id or category_id together with type, so one
	 * row per pair depends on callers deleting before they insert.
	 */
	public static final String STR_CREATE_REMIND_TABLE = "CREATE TABLE IF NOT EXISTS " + REMIND_TABLE + "(id INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT, word_id INTEGER, name TEXT, trans TEXT, pinyin TEXT, lang_code TEXT, star INTEGER, is_remind INTEGER, is_record INTEGER, is_passed INTEGER, is_remembered INTEGER, type INTEGER, image TEXT, mp3 TEXT );";
	
	
	public static final String STR_DROP_CATEGORY_TABLE = "DROP TABLE IF EXISTS " + CATEGORY_TABLE;
	
	public static final String STR_DROP_REMIND_TABLE = "DROP TABLE IF EXISTS " + REMIND_TABLE;
}
