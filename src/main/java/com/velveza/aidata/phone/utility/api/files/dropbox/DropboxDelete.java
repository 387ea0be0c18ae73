package com.velveza.aidata.phone.utility.api.files.dropbox;

import android.app.Activity;
import android.os.AsyncTask;

import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.RetAiDataError;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.helper.HelperDropbox;

import java.util.ArrayList;

/**
 * Deletes each file by its id. Success is taken from whether every delete returned metadata.
 */
public class DropboxDelete extends AsyncTask<Void, Void, RetAiDataError> {

	private HelperDropbox mDropbox;
	private Member mMember;
	private ArrayList<FileData> mFiles;

	public DropboxDelete(Activity activity, Member member,
			ArrayList<FileData> files) {
		mDropbox = new HelperDropbox(activity);
		mMember = member;
		mFiles = files;
	}

	@Override
	protected RetAiDataError doInBackground(Void... params) {
		RetAiDataError result = new RetAiDataError();
		try {
			
			try {
				boolean failed = false;
				for (FileData file : mFiles) {
					if (mDropbox.isLogin()) {
						// A later delete that succeeds does not hide an earlier one that failed.
						failed |= mDropbox.delete(file.getId()) == null;
						result.setSuccess(!failed);
					}
				}
			} catch (Exception ex) {
				// An exception stops the loop. Files before it stay deleted, and errMsg gets the
				// exception text.
				result.setSuccess(false);
				result.setErrMsg(ex.toString());
			}
		} catch (Throwable e) {

		}
		return result;
	}
}
