/*
 * Base for AsyncTasks that show a waiting ProgressDialog while they run. init builds the dialog
 * from the activity and keeps the member. onPreExecute shows the dialog on the UI thread and
 * onPostExecute dismisses it. A subclass must call one of the init overloads before execute, or
 * mDialog stays null and both hooks skip the dialog. A file list is held for subclasses through
 * getFileList and setFileList.
 */
package com.velveza.aidata.phone.utility.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.nasdata.R;

import java.util.ArrayList;

public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private final String TAG = BaseAsyncTask.class.getSimpleName();
    protected Member mMember;
    protected ProgressDialog mDialog;
    protected String mFolderPath;
    private ArrayList<FileData> mFileList = null;

    /**
     * The path argument is not stored at this level. A null member leaves any earlier mMember in
     * place.
     */
    protected void init(Activity activity, Member member, String path) {
        mDialog = new ProgressDialog(activity);
        mDialog.setMessage(activity.getString(R.string.msg_waiting));
        if (member != null) {
            mMember = member;
        }
    }

    protected void init(Activity activity, Member member) {
        init(activity, member, "");
    }

    protected void init(Activity activity) {
        init(activity, null, "");
    }

    protected ArrayList<FileData> getFileList() {
        return mFileList;
    }

    protected void setFileList(ArrayList<FileData> fileList) {
        this.mFileList = fileList;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Any exception from showing the dialog is swallowed, so the background work still runs.
        try {
            if (mDialog != null) {
                if (!mDialog.isShowing()) {
                    mDialog.show();
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        try {
            if (mDialog != null) {
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
        } catch (Exception e) {
        }
    }
}
