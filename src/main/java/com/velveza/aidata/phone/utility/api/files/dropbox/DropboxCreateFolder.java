/*
 * Creates one Dropbox folder at a given path in the background and turns the outcome into a
 * RetAiDataCreateFolder.
 */
package com.velveza.aidata.phone.utility.api.files.dropbox;

import android.app.Activity;
import android.os.AsyncTask;

import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataCreateFolder;
import com.velveza.aidata.phone.utility.helper.HelperDropbox;
import com.dropbox.core.v2.files.FolderMetadata;

public class DropboxCreateFolder extends AsyncTask<Void, Void, RetAiDataCreateFolder> {

	private HelperDropbox mDropbox;
	private Member mMember;
	private String mPath;

	public DropboxCreateFolder(Activity activity, Member member,
			String path) {
		mDropbox = new HelperDropbox(activity);
		mMember = member;
		mPath = path;
	}

	@Override
	protected RetAiDataCreateFolder doInBackground(Void... params) {
		RetAiDataCreateFolder result = new RetAiDataCreateFolder();
		try {
			
			try {
				FolderMetadata data = null;
				if (mDropbox.isLogin()) {
					data = mDropbox.createFolder(mPath);
				}
				// Null metadata covers both a failed login check and a create that returned
				// nothing. Either way the message is the fixed text "Error", while a thrown
				// exception supplies its own text instead.
				if(data != null) {
					result.setSuccess(true);
				} else {
					result.setSuccess(false);
					result.setErrMsg("Error");
				}
			} catch (Exception ex) {
				result.setSuccess(false);
				result.setErrMsg(ex.toString());
			}
		} catch (Throwable e) {

		}
		return result;
	}
}
