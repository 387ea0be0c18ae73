/*
 * Copies a batch of Drive files into one folder on a background thread while a waiting dialog is
 * shown, and returns a RetAiDataError. The constructor binds the Drive helper to the member's
 * account and builds the dialog. onPreExecute shows the dialog and onPostExecute hides it, so it
 * covers the whole run.
 */
package com.velveza.aidata.phone.utility.api.files.googledrive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.RetAiDataError;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.helper.HelperGoogleDrive;
import com.velveza.nasdata.R;

import java.util.ArrayList;

public class GoogleDriveCopy extends AsyncTask<Void, Void, RetAiDataError> {
    private HelperGoogleDrive mGoogleDrive;
    /**
     * Identifier of the destination folder passed to each copy call.
     */
    private String mFolderId;
    private ArrayList<FileData> mFiles;
    private ProgressDialog mWaiting;

    /**
     * Lets subclasses read the batch being copied.
     */
    protected ArrayList<FileData> getFileList() {
        return mFiles;
    }

    public GoogleDriveCopy(Activity activity, Member member, ArrayList<FileData> files, String folderId) {
        mGoogleDrive = HelperGoogleDrive.getIntence(activity);
        mGoogleDrive.setAccountName(member.getAcct());
        mFiles = files;
        mFolderId = folderId;
        mWaiting = new ProgressDialog(activity);
        mWaiting.setMessage(activity.getString(R.string.msg_waiting_copy));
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
        String error = "";
        try {
            boolean done = true;
            for (FileData file : mFiles) {
                // &= still runs every copy after one returns false. A thrown exception ends the
                // loop, keeps the earlier copies, and its text becomes the error message.
                done &= mGoogleDrive.copy(file.getId(), mFolderId);
            }
            result.setSuccess(done);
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
    protected void onPostExecute(RetAiDataError result) {
        super.onPostExecute(result);
        if (mWaiting.isShowing()) {
            mWaiting.dismiss();
        }
    }
}
