/*
 * Holds the app-wide constants the other classes read. Folder and database file names are combined
 * by Util and ServerDataController into storage paths. There are also server and translation base
 * URLs, request ids that ServerDataController switches on and returns as handler message codes,
 * result codes, intent extra keys, and timing and score numbers. Everything is static and final,
 * so each value is fixed once the class is loaded.
 */
package com.mivavo.learningkorean.common;

public class Def {

	// cau hinh khi ban len store

	public final static int MAX_TYPE = 4;
	/**
	 * ServerDataController looks for the database at SDCARD_FOLDER/SDCARD_DATA_FOLDER/<db name>.
	 * Util.getDatabasePath appends data/<db name> to the directory that the storage lookup returns
	 * for this folder.
	 */
	public static final String SDCARD_FOLDER = ".awabe.3000englishvocabulary";
	public static final String SDCARD_DATA_FOLDER = "data";
	public static final String SDCARD_DICTIONARY_FOLDER = ".awabedictionary";
	public static final String SDCARD_AUDIO_FOLDER = "audio";
	public static final String SDCARD_AUDIO_DICTIONARY_US_FOLDER = "en/us";
	public static final String SDCARD_AUDIO_DICTIONARY_UK_FOLDER = "en/uk";
	public static final String SDCARD_AUDIO_COMMUNICATE_FOLDER = "communicate";
	public static final String SDCARD_RECORD_FOLDER_NAME = "recorder";
	public static final String LANG_CODE_LEARNING = "en";
	
	// tau hinh url cho server: the system property server.base points them at another server
	public static final String URL_SERVER = System.getProperty("server.base", "http://203.0.113.10");
	/**
	 * These are built once, when Def is first loaded, so server.base must be set before any code
	 * touches Def; a later change to the property has no effect on them.
	 */
	public static final String URL_IMAGE_CATEGORY = URL_SERVER + "/appdata/app/3000englishvocabulary/img/";
	public static final String URL_IMAGE_WORD = URL_SERVER + "/appdata/app/3000englishvocabulary/imgword/";
	public static final String URL_AUDIO = URL_SERVER + "/appdata/app/3000englishvocabulary/mp3/";
	public static final String URL_AUDIO_DICTIONARY_US = URL_SERVER + "/appdata/app/dictionary/en/us/";
	public static final String URL_AUDIO_DICTIONARY_UK = URL_SERVER + "/appdata/app/dictionary/en/uk/";
	// the translation services, read the same way
	public static final String URL_TRANSLATE_GOOGLE = System.getProperty("translate.google.base", "https://translate.googleapis.com");
	public static final String URL_TRANSLATE_YANDEX = System.getProperty("translate.yandex.base", "https://translate.yandex.net");

	public final static int TYPE_TEST_LEARN_PHRASE = 100;
	/**
	 * homeCopyDB copies the new database from assets when it is missing and then deletes the old
	 * file, so Util only ever opens the new name.
	 */
	public static final String SDCARD_DB_COMMUNICATE_OLD = "3000vocabulary_v2.db";
	public static final String SDCARD_DB_COMMUNICATE_NEW = "3000vocabulary_v3.db";
	
	
	public static final String TYPE_MP3_NAME = ".mp3";
	
	public static final long DUR = 300;
	public static final long DUR_MEDIUM = 600;

	// begin variable for alarm
	public static final int NUM_DAY_ALARM_LEARN_DAILY = 1;

	public static final int TYPE_CHANGE_FRAGMENT_COMMUNICATE_LEVEL1 = 1;
	public static final int TYPE_CHANGE_FRAGMENT_COMMUNICATE_LEVEL2 = 2;
	public static final int TYPE_CHANGE_FRAGMENT_COMMUNICATE_LEVEL3 = 3;
	public static final int TYPE_CHANGE_FRAGMENT_FAVORITE = 4;
	public static final int TYPE_CHANGE_FRAGMENT_SETTING = 5;
	public static final int TYPE_CHANGE_OPEN_PRONUNCIATION = 6;
	public static final int TYPE_CHANGE_FRAGMENT_REMEMBERED = 7;

	public static final int RST_CODE_OK = 200;
	public static final int RST_CODE_CANCEL = 2;
	public static final int RST_CODE_FAIL = 1;
	public static final int RST_CODE_CONNECTION_FAIL = 4;
	public static final int RST_CODE_FAIL_SDCARD = 300;
	public static final int RST_CODE_FILE_DOWNLOAD_FAIL = 5;
	public static final long NUM_TIME_RECODER = 9020;
	
	//REQUEST FOR WEBSERVICE
	public static final int MESS_ID_CHECK_DB_ON_START_UP = 4;
	
	//request CommuniacteDatabase
	public static final int MESS_ID_GET_LIST_CATEGORY_COMMUNICATE = 5;
	/**
	 * These ids, together with TYPE_COMMUNICATE (0) and MESS_ID_CHECK_DB_ON_START_UP (4), are the
	 * cases of ServerDataController.doInBackground and come back as Message.what. A new request id
	 * needs a value none of them uses.
	 */
	public static final int MESS_ID_GET_ALL_LIST_PHRASE = 6;
	public static final int MESS_ID_GET_CATEGORY = 7;
		
	public static final String EXTRA_CATEFORY_ENTRY = "EXTRA_CATEFORY_ENTRY";
	public static final String EXTRA_CATEFORY_CHARACTER = "EXTRA_CATEFORY_CHARACTER";
	/**
	 * Same string as DefMessage.EXTRA_PHRASE_ENTRY_POS, so either constant reads the same extra.
	 */
	public static final String EXTRA_PHRASE_ENTRY_POS = "EXTRA_PHRASE_ENTRY_POS";
	
	public static final String AUDIO_ZIP_FILENAME = "audio";
	
	public static final int TYPE_VOCABULARY = 1;
	/**
	 * Also used as a request id: ServerDataController treats messId 0 as a request for one
	 * category's phrases.
	 */
	public static final int TYPE_COMMUNICATE = 0;
	
	/**
	 * Util.translate puts the text, the source language code and the device language code under
	 * these keys for DictionaryActivity.
	 */
	public static final String EXTRA_WORD_TRANSLATE = "EXTRA_WORD_TRANSLATE";
	public static final String EXTRA_FROM_TRANSLATE = "EXTRA_FROM_TRANSLATE";
	public static final String EXTRA_TO_TRANSLATE = "EXTRA_TO_TRANSLATE";
	
	public static final int NUM_SCORE_MINUS_DAILY = -2;
	public static final int NUM_SCORE_CORRECT = 5;
	public static final int NUMBER_SCORE_MAX = 500;
	
}
