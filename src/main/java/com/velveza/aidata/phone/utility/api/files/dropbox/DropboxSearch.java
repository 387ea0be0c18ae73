/*
 * Searches Dropbox for a keyword under a folder in the background, behind a progress dialog. The
 * limit and the deleted-files flag are passed unchanged to HelperDropbox.search, and the list it
 * returns is kept in mFileList for getFileList. The Boolean result tells whether any list came
 * back. onPostExecute dismisses the dialog only while the activity is not finishing.
 */
package com.velveza.aidata.phone.utility.api.files.dropbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.helper.HelperDropbox;
import com.velveza.nasdata.R;

import java.util.ArrayList;

public class DropboxSearch extends AsyncTask<Void, Void, Boolean> {
	private final String TAG = "DropboxSearch";
	private ProgressDialog mDialog;
	private HelperDropbox mDropbox;
	private Activity mParentActivity;
	private Member mMember;
	private String mFolderPath;
	/**
	 * Remains null when the login check fails or the search returns null, so check the result
	 * before reading it.
	 */
	private ArrayList<FileData> mFileList = null;
	private String mKeyword;
	private int mLimit;
	private boolean mSearchDeletedFiles;

	public DropboxSearch(Activity activity, Member member,
			String folderPath,String keyword,int limit, boolean searchDeletedFiles) {
		mParentActivity = activity;
		mDropbox = new HelperDropbox(activity);
		mMember = member;
		mFolderPath = folderPath;
		mLimit = limit;
		mKeyword = keyword;
		mSearchDeletedFiles = searchDeletedFiles;
		mDialog = new ProgressDialog(activity);
		mDialog.setMessage(activity.getString(R.string.msg_waiting));
	}

	public ArrayList<FileData> getFileList() {
		return mFileList;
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
		if (!mDropbox.isLogin())
			return false;

		if (isCancelled() && mParentActivity.isFinishing()) {
			return false;
		}
		mFileList = mDropbox.search(mFolderPath, mKeyword, mLimit, mSearchDeletedFiles);
		// Since a size is never negative, a non-null but empty result still returns true.
		if (mFileList != null && mFileList.size() >= 0) {
			return true;
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		try {
			// The dismiss is skipped while the activity is finishing, and any exception from
			// dismiss is logged rather than thrown.
			if (mDialog != null && mDialog.isShowing() && !mParentActivity.isFinishing())
				mDialog.dismiss();
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}
	}
}
