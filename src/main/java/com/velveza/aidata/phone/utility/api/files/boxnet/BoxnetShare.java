/*
 * Collects share links for a list of Box files in the background, behind a waiting-to-share
 * progress dialog. doInBackground first checks the login, then walks the given files. It fetches a
 * link only for files whose link is empty and copies each file into mShareFiles. The FileData
 * objects belong to the caller, so fetched links are written back onto them. The returned
 * RetAiDataError reports success or carries the exception text.
 */
package com.velveza.aidata.phone.utility.api.files.boxnet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.RetAiDataError;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.helper.HelperBoxNet;
import com.velveza.nasdata.R;

import java.util.ArrayList;

public class BoxnetShare extends AsyncTask<Void, Void, RetAiDataError> {

	protected ArrayList<FileData> getShareFiles() {
		return mShareFiles;
	}

	private Activity mParentActivity;
	private Member mMember;
	private ArrayList<FileData> mShareFiles;
	private ArrayList<FileData> mFiles;
	private ProgressDialog mWaiting;
	private HelperBoxNet mBoxNet;

	public BoxnetShare(Activity activity, Member member,
			ArrayList<FileData> files) {
		mParentActivity = activity;
		mBoxNet = HelperBoxNet.getInstance(member);
		mMember = member;
		mFiles = files;
		mShareFiles = new ArrayList<>();
		mWaiting = new ProgressDialog(activity);
		mWaiting.setMessage(activity.getString(R.string.msg_waiting_share));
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
				if (mBoxNet.isLogin(mParentActivity, mMember)) {
					for (FileData file : mFiles) {
						// An existing non-empty link is reused without a request; a null link
						// would throw here and turn the whole result into a failure with the
						// exception text.
						if(file.getShareLink().equals("")) {
							file.setShareLink(mBoxNet.getShareLink(file.getId()));
						}
						mShareFiles.add(file);
					}
				} else {
					result.setSuccess(false);
					return result;
				}
				result.setSuccess(true);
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
