/*
 * Copies a list of Box files and folders into one target folder in the background, through the
 * HelperBoxNet singleton, while a waiting dialog is shown. Items are copied in list order, each
 * with a flag telling the helper whether it is a folder. The outcome is a RetAiDataError: success
 * after the loop, or failure with the exception text if any call throws.
 */
package com.velveza.aidata.phone.utility.api.files.boxnet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.RetAiDataError;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.helper.HelperBoxNet;
import com.velveza.nasdata.R;

import java.util.ArrayList;

public class BoxnetCopy extends AsyncTask<Void, Void, RetAiDataError> {
    private Activity mParentActivity;
    private Member mMember;
    private ArrayList<FileData> mFiles;

    private String mTargetId;

    protected ArrayList<FileData> getFileList() {
        return mFiles;
    }

    private ProgressDialog mWaiting;

    public BoxnetCopy(Activity activity, Member boxMember, ArrayList<FileData> files, String targetId) {
        mParentActivity = activity;
        mMember = boxMember;
        mFiles = files;

        // An empty target id becomes "0", the Box root folder id. A null id passes through
        // unchanged, because "".equals(null) is false.
        mTargetId = "".equals(targetId) ? "0" : targetId;
        mWaiting = new ProgressDialog(activity);
        mWaiting.setMessage(activity.getString(R.string.msg_waiting_copy));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Show waiting
        if (!mWaiting.isShowing())
            mWaiting.show();
    }

    @Override
    protected RetAiDataError doInBackground(Void... params) {
        // Created before the try so that a result object is returned on every path, including
        // after an exception.
        RetAiDataError retAiDataError = new RetAiDataError();

        try {

            HelperBoxNet boxnet = HelperBoxNet.getInstance();
            if (boxnet.isLogin(mParentActivity, mMember)) {
                for (FileData file : mFiles) {
                    // A null kind on any item throws NullPointerException. That ends the loop and
                    // is reported as a failure, and items copied before it stay copied.
                    boxnet.copy(file.getKind().equals(EnumFile.Kind.Folder),mTargetId, file.getId());
                }
                // Success is reported also for an empty list; when isLogin fails it is not.
                retAiDataError.setSuccess(true);
            }

        } catch (Exception ex) {
            retAiDataError.setSuccess(false);
            // The message is the exception's toString, class name included, not a localized text.
            retAiDataError.setErrMsg(ex.toString());
        }

        return retAiDataError;
    }

    @Override
    protected void onPostExecute(RetAiDataError result) {
        super.onPostExecute(result);

        // Hide waiting
        if (mWaiting.isShowing()) {
            mWaiting.dismiss();
        }
    }
}
