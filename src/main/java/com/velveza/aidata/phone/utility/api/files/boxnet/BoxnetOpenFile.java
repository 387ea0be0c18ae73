/*
 * Downloads one Box file into the app's cache directory on a background thread while a progress
 * dialog covers the screen. The constructor fixes the target file from the item's kind and name,
 * onPreExecute shows the dialog, doInBackground checks the login and downloads by id, and
 * onPostExecute dismisses the dialog. Callers learn the outcome only from the Boolean passed to
 * onPostExecute and from the file at the cached path.
 */
package com.velveza.aidata.phone.utility.api.files.boxnet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.helper.HelperBoxNet;
import com.velveza.aidata.phone.utility.helper.HelperFile;
import com.velveza.nasdata.R;
import com.box.boxjavalibv2.dao.BoxFile;
import com.box.restclientv2.exceptions.BoxSDKException;

import java.io.File;
import java.io.IOException;

public class BoxnetOpenFile extends AsyncTask<Void, Void, Boolean> {
	private final String TAG = "BoxnetGetFileList";
	private ProgressDialog mDialog;
	private FileData mFile;
	private HelperBoxNet mBoxnetApi;
	private BoxFile mBnFile;
	private Activity mParentActivity;
	private Member mMember;
	private File mSaveFile;

	protected BoxFile getFile() {
		return mBnFile;
	}

	public BoxnetOpenFile(Activity activity, Member member, FileData file) {
		mParentActivity = activity;
		mBoxnetApi = HelperBoxNet.getInstance(member);
		mMember = member;
		mFile = file;
		mDialog = new ProgressDialog(activity);
		mDialog.setMessage(activity.getString(R.string.msg_waiting));
		// The cache subfolder is chosen by the item's kind, so files of different kinds land in
		// separate folders, and it is created on first use.
		File savePath = HelperFile
				.getCachePath(activity, file.getKind().toString());
		if (!savePath.exists())
			savePath.mkdirs();
		mSaveFile = new File(HelperFile.createFilePath(savePath, file.getName()));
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
		boolean result = false;
		try {
			// No download is tried when the login check fails, so result stays false.
			if(mBoxnetApi.isLogin(mParentActivity, mMember)) {
				// If this throws one of the caught exceptions, the next line is skipped and result
				// stays false.
				mBoxnetApi.getClient().getFilesManager().downloadFile(mFile.getId(),mSaveFile, null, null);
				result = true;
			}
		} catch (BoxSDKException | IllegalStateException | IOException | InterruptedException e) {

		}
		
		return result;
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
