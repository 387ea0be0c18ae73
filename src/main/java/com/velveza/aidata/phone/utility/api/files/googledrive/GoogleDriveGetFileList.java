/*
 * Loads a Drive folder listing, or the root listing, on a background thread while a dialog is
 * shown, and stores it for getFileList. Up to three attempts are made, and the first non-null list
 * ends them with true. If Drive asks for user consent, the task starts the consent screen from the
 * stored activity, keeps the intent for getAuthIntent, and returns false without a list. The
 * dialog is dismissed afterward unless the activity is finishing.
 */
package com.velveza.aidata.phone.utility.api.files.googledrive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.velveza.aidata.phone.activity.CloudBaseActivity;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.helper.HelperGoogleDrive;
import com.velveza.nasdata.R;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.io.IOException;
import java.util.ArrayList;

public class GoogleDriveGetFileList extends AsyncTask<Void, Void, Boolean> {
    private HelperGoogleDrive mGoogleDrive;
    private String mFolderPath;
    private ProgressDialog mDialog;
    private Intent mAuthIntent;
    private Activity mActivity;
    /**
     * Stays null until a load succeeds, so getFileList returns null after a failed run.
     */
    private ArrayList<FileData> mFileList = null;
    private final String TAG = "GoogleDriveGetFileList";

    protected Intent getAuthIntent() {
        return mAuthIntent;
    }

    public ArrayList<FileData> getFileList() {
        return mFileList;
    }

    /**
     * Without a path the task lists the root.
     */
    public GoogleDriveGetFileList(Activity activity, Member member) {
        init(activity, member);
    }

    public GoogleDriveGetFileList(Activity activity, Member member, String path) {
        mFolderPath = path;
        init(activity, member);
    }

    private void init(Activity activity, Member member) {
        mActivity = activity;
        mGoogleDrive = HelperGoogleDrive.getIntence(activity);
        mGoogleDrive.setAccountName(member.getAcct());
        mDialog = new ProgressDialog(activity);
        mDialog.setMessage(activity.getString(R.string.msg_waiting));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            if (mDialog != null) {
                if (!mDialog.isShowing())
                    mDialog.show();
            }
        }catch (Exception e){
            Log.e(TAG,e.toString());
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        for (int i = 0 ; i < 3 ; i++){
            try {
                // A null or empty path selects the root listing. Any other value is passed to the
                // helper with false as its second argument.
                if (mFolderPath != null && !mFolderPath.equals(""))
                    mFileList = mGoogleDrive.getFileList(mFolderPath, false);
                else
                    mFileList = mGoogleDrive.getRootList();
            } catch (UserRecoverableAuthIOException e) {
                // Drive needs user consent. The intent is kept for getAuthIntent and started with
                // request code 102, which the activity's result handler must match; the attempts
                // end there.
                try{
                    mAuthIntent = e.getIntent();
                    mActivity.startActivityForResult(mAuthIntent, CloudBaseActivity.REQUEST_GOOGLE_DRIVE_AUTH);
                    return false;
                }catch (NullPointerException ex){
                    // A NullPointerException while starting the consent screen moves on to the
                    // next attempt instead of returning.
                    if (i < 3 ){
                        continue;
                    }
                }

            }catch (IOException ex){
            }
            // An IOException is dropped and the loop tries again. Only a non-null list returns
            // true.
            if (mFileList != null){
                if (mFileList.size() >= 0) {
                    return true;
                }

            }
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        try {
            if (mDialog != null) {
                if (mDialog.isShowing()) {
                    // Dismissing is skipped while the activity is finishing, and any exception
                    // from the dialog is logged rather than thrown.
                    if (!mActivity.isFinishing())
                        mDialog.dismiss();
                }
            }
        }catch (Exception e){
            Log.e(TAG,e.toString());
        }

    }
}
