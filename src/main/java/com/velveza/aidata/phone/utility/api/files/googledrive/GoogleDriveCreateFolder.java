/*
 * Creates a Drive folder with a given title inside a parent folder on a background thread, showing
 * a dialog while it runs, and returns a RetAiDataCreateFolder. The constructor binds the helper to
 * the member's account. Success means the helper returned a non-null folder.
 */
package com.velveza.aidata.phone.utility.api.files.googledrive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataCreateFolder;
import com.velveza.aidata.phone.utility.helper.HelperGoogleDrive;

public class GoogleDriveCreateFolder extends AsyncTask<Void, Void, RetAiDataCreateFolder> {
    private HelperGoogleDrive mGoogleDrive;
    private String mFolderTitle;
    private String mFolderId;
    private ProgressDialog mWaiting;

    public GoogleDriveCreateFolder(Activity activity, Member member, String folderId, String title) {
        mGoogleDrive = HelperGoogleDrive.getIntence(activity);
        mGoogleDrive.setAccountName(member.getAcct());
        mFolderId = folderId;
        mFolderTitle = title;
        // The dialog is created with no message text, unlike the other Drive tasks.
        mWaiting = new ProgressDialog(activity);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (!mWaiting.isShowing())
            mWaiting.show();
    }

    @Override
    protected RetAiDataCreateFolder doInBackground(Void... params) {
        RetAiDataCreateFolder result = new RetAiDataCreateFolder();
        String error = "";
        try {
            // An empty parent id means the root, so the root id is fetched and stored back into
            // the field. A null id throws here and is reported as a failure with the exception's
            // text.
            if (mFolderId.equals(""))
                mFolderId = mGoogleDrive.getRootId();
            result.setSuccess(mGoogleDrive.createFolder(mFolderId, mFolderTitle) != null);
            if (!error.equals(""))
                result.setErrMsg(error);
        } catch (Exception ex) {
            result.setSuccess(false);
            result.setErrMsg(ex.toString());
        }finally {
        }
        return result;
    }

    @Override
    protected void onPostExecute(RetAiDataCreateFolder result) {
        super.onPostExecute(result);
        if (mWaiting.isShowing()) {
            mWaiting.dismiss();
        }
    }
}
