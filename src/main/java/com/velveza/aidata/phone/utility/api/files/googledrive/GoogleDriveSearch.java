/*
 * Runs a Google Drive keyword search in the background, optionally limited to a folder path, while
 * a progress dialog is shown. Both constructors go through init, which binds the Drive helper to
 * the member's account and builds the dialog. setKeyword must be called before execute, and
 * getFileList is read once the task has finished.
 */
package com.velveza.aidata.phone.utility.api.files.googledrive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.helper.HelperGoogleDrive;
import com.velveza.nasdata.R;

import java.util.ArrayList;

public class GoogleDriveSearch extends AsyncTask<Void, Void, Boolean> {

    private final String TAG = "GoogleDriveSearch";

    private ProgressDialog mDialog;
    private Activity mActivity;

    private HelperGoogleDrive mGoogleDrive;

    private String mKeyword;

    /**
     * Null until doInBackground has run, and it stays null if search returns null.
     */
    private ArrayList<FileData> mFileList = null;

    /**
     * Null when built with the two-argument constructor, and passed to search unchanged.
     */
    private String mFolderPath = null;

    private Intent mAuthIntent;
    protected Intent getAuthIntent()
    {
        return mAuthIntent;
    }
    public ArrayList<FileData> getFileList()
    {
        return mFileList;
    }

    /**
     * doInBackground reads this value, so it must be set before execute or a null keyword is
     * searched.
     */
    public void setKeyword(String keyword)
    {
        this.mKeyword = keyword;
    }

    public GoogleDriveSearch(Activity activity, Member member) {
        init(activity, member);
    }

    public GoogleDriveSearch(Activity activity, Member member, String folderPath) {
        this.mFolderPath = folderPath;
        init(activity, member);
    }

    private void init(Activity activity, Member member) {
        this.mActivity = activity;

        mGoogleDrive = HelperGoogleDrive.getIntence(activity);
        mGoogleDrive.setAccountName( member.getAcct());

        mDialog = new ProgressDialog(activity);
        mDialog.setMessage(activity.getString(R.string.msg_waiting));

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Showing the dialog can throw if the activity's window is already gone, so the error is
        // logged instead of crashing.
        try {
            if (mDialog != null && !mDialog.isShowing()) {
                mDialog.show();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        Boolean result = false;

        mFileList = mGoogleDrive.search(mKeyword, mFolderPath);

        // The result is true whenever search returned a list, empty or not.
        if (mFileList != null && mFileList.size() >= 0) {
            result = true;
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        try {
            // The dialog is left alone when the activity is finishing.
            if (mDialog != null && mDialog.isShowing() && !mActivity.isFinishing()) {
                mDialog.dismiss();
            }

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

    }
}
