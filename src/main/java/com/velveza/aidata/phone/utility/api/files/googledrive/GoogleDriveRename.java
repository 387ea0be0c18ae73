/*
 * Renames one Google Drive file off the main thread while a progress dialog is shown. The
 * constructor binds the Drive helper to the member's account and stores the file id and the new
 * title. doInBackground calls the helper's rename and wraps the outcome in a RetAiDataError.
 * onPostExecute only closes the dialog, so callers read the outcome by overriding it.
 */
package com.velveza.aidata.phone.utility.api.files.googledrive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.RetAiDataError;
import com.velveza.aidata.phone.utility.helper.HelperGoogleDrive;
import com.velveza.nasdata.R;

public class GoogleDriveRename extends AsyncTask<Void, Void, RetAiDataError> {

    private HelperGoogleDrive mGoogleDrive;
    private ProgressDialog mWaiting;

    private String mFileId;
    private String mTargetName;
    /**
     * Lets subclasses read the requested new title.
     */
    protected String getTargetName()
    {
        return mTargetName;
    }

    public GoogleDriveRename(Activity activity, Member member, String fileId, String targetName)
    {
        mGoogleDrive = HelperGoogleDrive.getIntence(activity);
        mGoogleDrive.setAccountName( member.getAcct());

        mFileId = fileId;
        mTargetName = targetName;

        mWaiting = new ProgressDialog(activity);
        mWaiting.setMessage(activity.getString(R.string.msg_waiting_rename));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (!mWaiting.isShowing()){
            mWaiting.show();
        }
    }

    @Override
    protected RetAiDataError doInBackground(Void... params) {
        RetAiDataError result = new RetAiDataError();
        String error = "";

        try {

            try
            {
                // A thrown exception becomes a failed result whose message is the exception's
                // toString. A false return from rename gives a failure with no message.
                result.setSuccess(mGoogleDrive.rename(mFileId, mTargetName));

            }
            catch (Exception ex)
            {
                result.setSuccess(false);
                result.setErrMsg(ex.toString());
            }

            if (!error.equals(""))
            {
                result.setErrMsg(error);
            }

        } catch (Throwable e) {

        }

        return result;
    }

    @Override
    protected void onPostExecute(RetAiDataError result) {
        // An override that reads the result should call super so the dialog still closes.
        super.onPostExecute(result);

        if(mWaiting.isShowing()){
            mWaiting.dismiss();
        }
    }
}
