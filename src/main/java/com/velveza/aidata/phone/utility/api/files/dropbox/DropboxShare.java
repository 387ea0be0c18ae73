/*
 * Creates Dropbox shared links for the given items in the background, behind a waiting-to-share
 * dialog. doInBackground asks HelperDropbox.share for a link for each item's id. It stores the URL
 * in mLinks, which getLinks returns once the task is done.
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
import com.dropbox.core.v2.sharing.SharedLinkMetadata;

import java.util.ArrayList;

public class DropboxShare extends AsyncTask<Void, Void, RetAiDataError> {

	public String getLinks() {
		return mLinks;
	}

	private HelperDropbox mDropbox;
	private Member mMember;
	private ArrayList<FileData> mFiles;
	private ProgressDialog mWaiting;
	private String mLinks;

	public DropboxShare(Activity activity, Member member,
			ArrayList<FileData> files) {
		mDropbox = new HelperDropbox(activity);
		mMember = member;
		mFiles = files;
		// Starts empty, so getLinks returns an empty string if no link was made, for example when
		// the login check fails.
		mLinks = "";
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
			SharedLinkMetadata metadata;
			try {
				for (FileData file : mFiles) {
					if (mDropbox.isLogin()) {
						metadata = mDropbox.share(file.getId());
						// mLinks is replaced on each pass, so with several items it ends up
						// holding only the last URL. A null metadata throws here and makes the
						// whole result a failure.
						mLinks = metadata.getUrl();
					}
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
