/*
 * Runs a keyword search against Box in the background and keeps the matches as FileData for the
 * caller. A progress dialog is shown in onPreExecute and dismissed in onPostExecute. Between them,
 * doInBackground retries the search several times and stops early on cancellation or when the
 * activity is finishing. On success mAllFiles is replaced by the converted result, which
 * getFileList returns.
 */
package com.velveza.aidata.phone.utility.api.files.boxnet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.helper.HelperBoxNet;
import com.velveza.nasdata.R;
import com.box.boxandroidlibv2.dao.BoxAndroidCollection;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.restclientv2.exceptions.BoxRestException;

import java.util.ArrayList;

public class BoxnetSearch extends AsyncTask<Void, Void, Boolean> {
	private final String TAG = "BoxnetSearch";
	private ProgressDialog mDialog;
	private Activity mParentActivity;
	private Member mMember;
	private String mFolderId = "0";
	/**
	 * Starts as an empty list, so a search that never succeeds leaves getFileList returning an
	 * empty list rather than null.
	 */
	private ArrayList<FileData> mAllFiles = new ArrayList<FileData>();
	private String mKeyword;

	protected ArrayList<FileData> getFileList() {
		return mAllFiles;
	}

	public BoxnetSearch(Activity activity, Member member, String folderId,
			String keyword) {
		mParentActivity = activity;
		mMember = member;
		mFolderId = folderId;
		mKeyword = keyword;
		mDialog = new ProgressDialog(activity);
		mDialog.setMessage(activity.getString(R.string.msg_waiting));
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		try {
			if (mDialog != null && !mDialog.isShowing())
				mDialog.show();
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		HelperBoxNet boxnet = HelperBoxNet.getInstance();

		// Try the search up to three times
		for (int i = 0; i < 3; i++) {
			// Checked at the start of every attempt, so a cancel or a closing activity ends the
			// loop before the next network call.
			if (isCancelled() || mParentActivity.isFinishing()) {
				return false;
			}
			// A failed login check uses up one of the three attempts without searching, and three
			// failed checks end with false.
			if (!boxnet.isLogin(mParentActivity, mMember))
				continue;
			BoxAndroidCollection boxCollection = null;
			try {
				boxCollection = (BoxAndroidCollection) boxnet.getClient()
						.getSearchManager().search(mKeyword, null);
				// The collection is converted only after the cast to BoxAndroidCollection; a
				// caught Box exception falls through to the next attempt.
				mAllFiles = boxnet.getFileList(boxCollection);
				return true;
			} catch (BoxRestException | BoxServerException
					| AuthFatalFailureException e) {

			}
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		try {
			if (mDialog != null && mDialog.isShowing())
				mDialog.dismiss();
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}
	}
}
