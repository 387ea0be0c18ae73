/*
 * Renames one Box item, or moves a list of Box items into one folder, in the background with a
 * waiting dialog. Both constructors go through init, which picks the mode from isMove and sets the
 * matching dialog text. In move mode the target folder id arrives in the from argument and the to
 * argument is not used. In rename mode, from and to go unchanged to the helper's rename call.
 * doInBackground checks login through the HelperBoxNet singleton and reports the outcome as a
 * RetAiDataError.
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

public class BoxnetMove extends AsyncTask<Void, Void, RetAiDataError> {
    private Activity mParentActivity;
    private Member mMember;
    private ArrayList<FileData> mFiles;

    private String mFrom;
    private String mTo;

    /**
     * Set only by the single-item constructor; the list constructor leaves it false.
     */
    private boolean mIsFolder;
    private boolean mIsMove;

    protected ArrayList<FileData> getFileList() {
        return mFiles;
    }

    /**
     * Holds the target folder id in move mode and the to argument in rename mode.
     */
    protected String getTargetName() {
        return mTo;
    }

    private ProgressDialog mWaiting;

    public BoxnetMove(Activity activity, Member boxMember, String from, String to, boolean isFolder) {
        mIsFolder = isFolder;
        // This constructor always selects rename mode, because it passes false for isMove.
        init(activity, boxMember, from, to, false);
    }

    public BoxnetMove(Activity activity, Member boxMember, ArrayList<FileData> files, String from, String to, boolean isMove) {
        mFiles = files;
        init(activity, boxMember, from, to, isMove);
    }

    private void init(Activity activity, Member boxMember, String from, String to, boolean isMove) {
        mParentActivity = activity;
        mMember = boxMember;
        mIsMove = isMove;

        mWaiting = new ProgressDialog(activity);
        if (isMove) {
            // The target folder id is taken from the from argument; to is ignored and mFrom stays
            // null.
            mTo = from;
            mWaiting.setMessage(activity.getString(R.string.msg_waiting_move));
        } else {
            mFrom = from;
            mTo = to;
            mWaiting.setMessage(activity.getString(R.string.msg_waiting_rename));
        }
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
        RetAiDataError retAiDataError = new RetAiDataError();
        try {

            HelperBoxNet boxnet = HelperBoxNet.getInstance();

            if (boxnet.isLogin(mParentActivity,mMember)) {
                if (mIsMove && mFiles != null && mFiles.size() > 0) {
                    for (FileData file : mFiles){
                        // An empty target id becomes "0", the Box root folder id. Items are moved
                        // one by one in list order, each with a folder flag taken from its kind.
                        boxnet.move(file.getKind().equals(EnumFile.Kind.Folder), file.getId(), "".equals(mTo) ? "0" : mTo);
                    }
                } else {
                    // Passes mIsFolder together with the stored from and to values.
                    boxnet.rename(mIsFolder, mFrom, mTo);
                }
                // Success is not reported when isLogin fails. An exception stops the remaining
                // items, and items already moved stay moved.
                retAiDataError.setSuccess(true);
            }
        } catch (Exception ex) {
            retAiDataError.setSuccess(false);
            // The message is the exception's toString, not a localized text.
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
