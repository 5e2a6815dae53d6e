/*
 * Runs one local database request off the main thread and hands the result to a Handler. The
 * caller builds the task with a WebserviceMess whose messId picks the work, optionally calls
 * setProgressBar, then executes it. doInBackground switches on messId, and each helper wraps the
 * CommunicateDB result or a copy status in a new WebserviceMess with the same id. onPostExecute
 * then posts it to the handler with that id as Message.what and closes the progress dialog.
 */
package com.mivavo.learningkorean.controller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.mivavo.learningkorean.common.Def;
import com.mivavo.learningkorean.database.CommunicateDB;

import mivavo.lib.common.UtilStorage;
import mivavo.lib.common.WebserviceMess;

import java.io.File;

public class ServerDataController extends AsyncTask<Void, Void, Object> {
	/** TAG for log output messages */
	protected static final String TAG = "ServerDataController";

	/**
	 * class contain all information for callback
	 */
	private final Handler handler;
	private final Context context;

	/**
	 * class to store information for request
	 */
	private final WebserviceMess reqMessage;

	/**
	 * Created in onPreExecute; it stays null if construction failed, which dismissDialog checks.
	 */
	private ProgressDialog progress = null;

	private String progressTitle;
	private String progressContent;
	private Boolean showProgressBar;

	/**
	 * It will set a callback handler that will receive result
	 * 
	 * @param context
	 * @param handler
	 * @param reqMessage
	 */
	public ServerDataController(Context context, Handler handler,
			WebserviceMess reqMessage) {
		this.context = context;
		this.handler = handler;
		this.reqMessage = reqMessage;
		showProgressBar = false;
		System.gc();
	}

	/**
	 * Show progressbar with progresstitle and progresscontent
	 * 
	 * @param progressTitle
	 * @param progressContent
	 */
	public void setProgressBar(String progressTitle, String progressContent) {
		// Must be called before execute, because onPreExecute reads these fields once.
		this.showProgressBar = true;
		this.progressTitle = progressTitle;
		this.progressContent = progressContent;
	}

	/**
	 * Show progressbar with progress id in string in value folder
	 * 
	 * @param progressTitle
	 * @param progressContentId
	 */
	public void setProgressBar(String progressTitle, int progressContentId) {
		this.showProgressBar = true;
		this.progressTitle = progressTitle;
		this.progressContent = context.getString(progressContentId);
	}

	protected void onPreExecute() {
		try {
			// If the dialog cannot be built from this context, the task still runs, just without a
			// dialog.
			progress = new ProgressDialog(context);
		} catch (Exception e) {
			return;
		}
		if (showProgressBar) {
			progress.setTitle(progressTitle);
			progress.setMessage(progressContent);
			progress.show();

			progress.setCancelable(false);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// kill the request, then no connection error is reported
					ServerDataController.this.cancel(true);
					dismissDialog();
				}
			});
		}

		super.onPreExecute();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	protected void onPostExecute(Object result) {
		super.onPostExecute(result);

		// if the request has been cancelled, no result will return to the main
		// thread.
		if (this.isCancelled()) {
			return;
		}

		// deliver the result to the handler
		if (handler != null) {
			// Message.what carries the request's messId, so one handler can tell several requests
			// apart; obj is the WebserviceMess built in doInBackground.
			Message callbackMessage = handler.obtainMessage(reqMessage
					.getMessId());
			callbackMessage.obj = result;
			callbackMessage.sendToTarget();
		}

		dismissDialog();
	}

	private void dismissDialog() {

		if (progress != null) {
			// because we move fragment fast, so this activity maybe destroied,
			// so if we call progess.dimiss it will be crash the apps

			if (context != null) {
				if (context instanceof Activity) {
					// The dialog of a finishing activity is left alone rather than dismissed.
					if (((Activity) context).isFinishing()) {
						return;
					}
				}
			}
			try {
				progress.dismiss();
			} catch (Exception ex) {
			}
		}

	}

	@Override
	protected Object doInBackground(Void... arg) {

		WebserviceMess message = new WebserviceMess();
		// An id with no matching case returns the WebserviceMess constructed above, which no
		// helper has filled in.
		switch (reqMessage.getMessId()) {

		// Def.TYPE_COMMUNICATE (0) doubles as the request id for the phrases of one category.
		case Def.TYPE_COMMUNICATE:
			message = getListPhraseCommunicate();
			break;

		case Def.MESS_ID_CHECK_DB_ON_START_UP:
			message = homeCopyDB();
			break;
		
			// request for CommunicateDatabase
		case Def.MESS_ID_GET_LIST_CATEGORY_COMMUNICATE:
			message = getListCategoryCommunicate();
			break;
		case Def.MESS_ID_GET_ALL_LIST_PHRASE:
			message = getAllListPharse();
			break;
		case Def.MESS_ID_GET_CATEGORY:
			message = getCategory();
			break;
		}
		return message;
	}

	private WebserviceMess getAllListPharse() {
		WebserviceMess message = new WebserviceMess();
		message.setMessId(reqMessage.getMessId());
		CommunicateDB communicateDB = new CommunicateDB(context);
		message.setData(communicateDB.getAllListPharse());
		return message;
	}

	private WebserviceMess getListPhraseCommunicate() {
		WebserviceMess message = new WebserviceMess();
		message.setMessId(reqMessage.getMessId());
		CommunicateDB communicateDB = new CommunicateDB(context);
		// For this request the data must be the category id as a String.
		String categoryID = (String) reqMessage.getData();
		message.setData(communicateDB.getListPharse(categoryID));
		return message;
	}

	private WebserviceMess getListCategoryCommunicate() {
		WebserviceMess message = new WebserviceMess();
		message.setMessId(reqMessage.getMessId());
		// For this request the data must be an Integer level. Other types fail the cast and null
		// fails unboxing, on the background thread.
		int categoryLevel = (int) reqMessage.getData();
		CommunicateDB communicateDB = new CommunicateDB(context);
		message.setData(communicateDB.getListCategory(categoryLevel));
		return message;
	}

	private WebserviceMess getCategory() {
		WebserviceMess message = new WebserviceMess();
		message.setMessId(reqMessage.getMessId());
		String categoryID = (String) reqMessage.getData();
		CommunicateDB communicateDB = new CommunicateDB(context);
		message.setData(communicateDB.getCategory(categoryID));
		return message;
	}

	private WebserviceMess homeCopyDB() {
		WebserviceMess message = new WebserviceMess();
		message.setMessId(reqMessage.getMessId());
		message.setErrorCode(Def.RST_CODE_OK);
		// If the new database is already found under SDCARD_FOLDER/data, the copy is skipped and
		// RST_CODE_OK is returned.
		File fileCache = UtilStorage.getCacheFile(context, Def.SDCARD_FOLDER
				+ File.separator + Def.SDCARD_DATA_FOLDER,
				Def.SDCARD_DB_COMMUNICATE_NEW);
		if (fileCache != null) {
			return message;
		}

		// The free-space argument here is 2 MB (2,097,152 bytes).
		File folderSave = UtilStorage.getStorageDirByMinFreeSpace(context,
				Def.SDCARD_FOLDER, 1024 * 1024 * 2, true);
		if (folderSave == null) {// no storage has enough free space
			message.setErrorCode(Def.RST_CODE_FAIL_SDCARD);
			return message;
		}

		// Copies the assets data folder into the chosen directory; the copy's outcome does not
		// change the error code, which stays RST_CODE_OK.
		UtilStorage.copyFileOrDir(context.getAssets(), context,
				Def.SDCARD_DATA_FOLDER, folderSave.getAbsolutePath());

		// The old database is removed only after the new one has been copied, and only on this
		// first-copy path.
		deleteDBOld();
		return message;
	}

	private void deleteDBOld() {
		File fileCache = UtilStorage.getCacheFile(context, Def.SDCARD_FOLDER
				+ File.separator + Def.SDCARD_DATA_FOLDER,
				Def.SDCARD_DB_COMMUNICATE_OLD);
		if (fileCache != null) {
			fileCache.delete();
		}
	}

}
