/*
 * Copies each selected Dropbox item into a target folder in the background, without a dialog. The
 * returned RetAiDataError lists the names of copies that came back empty.
 */
package com.velveza.aidata.phone.utility.api.files.dropbox;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.RetAiDataError;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.helper.HelperDropbox;
import com.dropbox.core.v2.files.Metadata;

import java.util.ArrayList;

public class DropboxCopy extends AsyncTask<Void, Void, RetAiDataError> {
	protected ArrayList<FileData> getFileList() {
		return mFiles;
	}

	private HelperDropbox mDropbox;
	private Member mMember;
	private ArrayList<FileData> mFiles;
	private String mToPath;

	public DropboxCopy(Activity activity, Member member,
			ArrayList<FileData> files, String toPath) {
		mDropbox = new HelperDropbox(activity);
		mMember = member;
		mFiles = files;
		mToPath = toPath;
	}

	@Override
	protected RetAiDataError doInBackground(Void... params) {
		RetAiDataError result = new RetAiDataError();
		String error = "";
		try {
			
			try {
				for (FileData file : mFiles) {
					if (mDropbox.isLogin()) {
						Metadata metadata = mDropbox.copy(
								file.getId(), mToPath + "/" + file.getName());
						Log.i("COPY", "Path:" + file.getId() + ", ToPath:" + mToPath);
						if(metadata == null) {
							// Names are joined by newlines, so failing a.txt and then b.txt yields
							// "a.txt\nb.txt".
							error += error.equals("") ? "" : "\n";
							error += file.getName();
						}
					}
				}
				// Success stays true when some copies returned null or were skipped because the
				// login check failed; only an exception marks failure.
				result.setSuccess(true);
				if(!error.equals("")) {
					result.setErrMsg(error);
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
