/*
 * Moves or renames Dropbox items in the background behind a progress dialog whose message depends
 * on which of the two is asked for. In move mode each file goes into the folder mTo under its own
 * name. Otherwise the single path mFrom is moved to mTo, which acts as a rename. The returned
 * RetAiDataError is marked successful when metadata came back, and getTargetName exposes mTo to
 * subclasses and the package.
 */
package com.velveza.aidata.phone.utility.api.files.dropbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.RetAiDataError;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.helper.HelperDropbox;
import com.velveza.nasdata.R;
import com.dropbox.core.v2.files.Metadata;

import java.util.ArrayList;

public class DropboxMove extends AsyncTask<Void, Void, RetAiDataError> {

	public ArrayList<FileData> getFileList() {
		return mFiles;
	}

	protected String getTargetName() {
		return mTo;
	}

	private HelperDropbox mDropbox;
	private Member mMember;
	private ArrayList<FileData> mFiles;
	private ProgressDialog mWaiting;
	private String mFrom;
	private String mTo;
	private boolean mIsMove;

	public DropboxMove(Activity activity, Member member,
			ArrayList<FileData> files, String from, String to, boolean isMove) {
		mDropbox = new HelperDropbox(activity);
		mMember = member;
		mFiles = files;
		mFrom = from;
		mTo = to;
		mWaiting = new ProgressDialog(activity);
		mIsMove = isMove;
		if (isMove)
			mWaiting.setMessage(activity
					.getString(R.string.msg_waiting_move));
		else
			mWaiting.setMessage(activity
					.getString(R.string.msg_waiting_rename));
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (!mWaiting.isShowing())
			mWaiting.show();
	}

	@Override
	protected RetAiDataError doInBackground(Void... params) {
		RetAiDataError result = new RetAiDataError();
		try {

			try {
				Metadata data = null;
				if (mDropbox.isLogin()) {
					// An empty or null file list in move mode falls back to the single move from
					// mFrom to mTo.
					if (mIsMove && mFiles != null && mFiles.size() > 0) {
						for (FileData file : mFiles) {
							// data is overwritten on each pass, so success is judged by the last
							// file's move alone.
							data = mDropbox.move(file.getId(),
									mTo + "/" + file.getName());
						}
					} else {
						data = mDropbox.move(mFrom, mTo);
					}
				}
				// If no metadata came back, including when the login check failed, success is left
				// as the new RetAiDataError set it.
				if(data != null) {
					result.setSuccess(true);
				}
			} catch (Exception ex) {
				result.setSuccess(false);
				result.setErrMsg(ex.toString());
			}
		} catch (Throwable e) {

		}
		return result;
	}

	@Override
	protected void onPostExecute(RetAiDataError result) {
		super.onPostExecute(result);
		if (mWaiting.isShowing())
			mWaiting.dismiss();
	}
}
