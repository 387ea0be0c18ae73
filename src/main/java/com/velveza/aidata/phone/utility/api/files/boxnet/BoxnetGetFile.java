/*
 * Fetches one Box file's metadata by id in the background, with a waiting dialog shown around the
 * call. The helper instance for the member is taken in the constructor and used both for the login
 * check and for the Box client's files manager. The Boolean result is true only when the login
 * check passed and the fetch returned without a BoxSDKException; only then is the fetched file
 * meant to be read through getFile.
 */
package com.velveza.aidata.phone.utility.api.files.boxnet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.utility.helper.HelperBoxNet;
import com.velveza.nasdata.R;
import com.box.boxjavalibv2.dao.BoxFile;
import com.box.restclientv2.exceptions.BoxSDKException;

public class BoxnetGetFile extends AsyncTask<Void, Void, Boolean> {
    /**
     * The tag reads BoxnetGetFileList, so log lines from this class appear under that name.
     */
    private final String TAG = "BoxnetGetFileList";
    private Activity mParentActivity;
    /**
     * Defaults to "0", but the constructor always replaces it with its argument.
     */
    private String mFileId = "0";
    private BoxFile mBnFile;
    private HelperBoxNet mBoxnetApi;
    private Member mMember;

    protected BoxFile getFile() {
        return mBnFile;
    }

    private ProgressDialog mDialog;

    public BoxnetGetFile(Activity activity,Member member,String fileId) {
        mParentActivity = activity;
        mBoxnetApi = HelperBoxNet.getInstance(member);
        mMember = member;
        mFileId = fileId;
        mDialog = new ProgressDialog(activity);
        mDialog.setMessage(activity.getString(R.string.msg_waiting));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Showing the dialog is wrapped so that any exception it throws is logged instead of
        // propagating out of onPreExecute.
        try {
            // Show waiting
            if (mDialog != null && !mDialog.isShowing())
                mDialog.show();
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean result = false;
        try {
            if (mBoxnetApi.isLogin(mParentActivity,mMember)) {
                // On a BoxSDKException this assignment does not complete, result stays false and
                // mBnFile keeps its previous value.
                mBnFile = mBoxnetApi.getClient().getFilesManager().getFile(mFileId, null);
                result = true;
            }
        } catch (BoxSDKException ex) {
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        try {
            // Hide waiting
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }
}
