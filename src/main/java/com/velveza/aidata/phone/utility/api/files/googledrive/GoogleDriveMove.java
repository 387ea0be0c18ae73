/*
 * Moves a batch of Drive files into one folder on a background thread behind a waiting dialog, and
 * returns a RetAiDataError. Each file is moved by calling the helper's update with the file id and
 * the folder id. The constructor binds the helper to the member's account and sets the dialog's
 * message. onPreExecute shows the dialog and onPostExecute dismisses it.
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

public class GoogleDriveMove extends AsyncTask<Void, Void, RetAiDataError> {
    private HelperGoogleDrive mGoogleDrive;
    private String mFolderId;
    private ArrayList<FileData> mFiles;
    private ProgressDialog mWaiting;

    /**
     * Lets subclasses read the batch being moved.
     */
    protected ArrayList<FileData> getFileList() {
        return mFiles;
    }

    public GoogleDriveMove(Activity activity, Member member, ArrayList<FileData> files, String folderId) {
        mGoogleDrive = HelperGoogleDrive.getIntence(activity);
        mGoogleDrive.setAccountName(member.getAcct());
        mFiles = files;
        mFolderId = folderId;
        mWaiting = new ProgressDialog(activity);
        mWaiting.setMessage(activity.getString(R.string.msg_waiting_move));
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
                // &= evaluates update for every item, so one false does not stop the rest, and
                // success needs all of them true. An exception ends the loop and its text becomes
                // the message.
                done &= mGoogleDrive.update(file.getId(), mFolderId);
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
