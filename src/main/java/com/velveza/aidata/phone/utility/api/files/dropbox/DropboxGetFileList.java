/*
 * Lists the contents of one Dropbox folder in the background while a progress dialog is shown.
 * doInBackground checks the login, asks HelperDropbox for the list with the isJustPath flag, and
 * stores it in mFileList for getFileList. The Boolean result says whether a list came back.
 * onPostExecute dismisses the dialog only while the activity is not finishing.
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

public class DropboxGetFileList extends AsyncTask<Void, Void, Boolean> {
	private final String TAG = "DropboxGetFileList";
	private ProgressDialog mDialog;
	private HelperDropbox mDropbox;
	private Activity mParentActivity;
	private Member mMember;
	private String mFolderPath;
	/**
	 * Stays null until a listing is returned, so callers must check the result before reading it.
	 */
	private ArrayList<FileData> mFileList = null;
	private boolean mIsJustPath;

	public DropboxGetFileList(Activity activity, Member member,
			String folderPath, boolean isJustPath) {
		mParentActivity = activity;
		mDropbox = new HelperDropbox(activity);
		mMember = member;
		mFolderPath = folderPath;
		mIsJustPath = isJustPath;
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
		mFileList = mDropbox.getFileList(mFolderPath, mIsJustPath);
		// The size test always holds, so any non-null list counts as success, including the list
		// for an empty folder.
		if (mFileList != null && mFileList.size() >= 0) {
			return true;
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		try {
			if (mDialog != null && mDialog.isShowing() && !mParentActivity.isFinishing())
				mDialog.dismiss();
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}
	}
}
