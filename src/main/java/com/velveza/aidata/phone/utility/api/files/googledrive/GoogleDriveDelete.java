/*
 * Removes a batch of Drive files on a background thread behind a waiting dialog and returns a
 * RetAiDataError. The constructor binds the Drive helper to the member's account. onPreExecute
 * shows the dialog and onPostExecute dismisses it once the result is ready.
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

public class GoogleDriveDelete extends AsyncTask<Void, Void, RetAiDataError> {
    private HelperGoogleDrive mGoogleDrive;
    private ArrayList<FileData> mFiles;
    private ProgressDialog mWaiting;

    public GoogleDriveDelete(Activity activity, Member member, ArrayList<FileData> files) {
        mGoogleDrive = HelperGoogleDrive.getIntence(activity);
        mGoogleDrive.setAccountName(member.getAcct());
        mFiles = files;
        mWaiting = new ProgressDialog(activity);
        mWaiting.setMessage(activity.getString(R.string.msg_waiting_delete));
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
                // &= runs remove for every item even after one returns false, so success is true
                // only when all removals report true. An exception stops the loop, and removals
                // made before it are kept.
                done &= mGoogleDrive.remove(file.getId());
            }
            result.setSuccess(done);
            if (!error.equals(""))
                result.setErrMsg(error);
        } catch (Exception ex) {
            // The exception's toString becomes the error message.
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
