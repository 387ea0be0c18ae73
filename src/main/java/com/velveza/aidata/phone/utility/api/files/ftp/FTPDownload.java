/*
 * Prepares a download of one file. It shows a horizontal progress dialog, then in the background
 * makes sure a cache folder for the file's kind exists and fixes the local file the data will go
 * to. doInBackground returns null, so the save location is read through getSaveFile rather than
 * from the result.
 */
package com.velveza.aidata.phone.utility.api.files.ftp;

import android.app.Activity;
import android.app.ProgressDialog;

import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.RetAiDataError;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.api.FTPBaseTask;
import com.velveza.aidata.phone.utility.helper.HelperFile;
import com.velveza.nasdata.R;

import java.io.File;

public class FTPDownload extends FTPBaseTask<Void, Void, RetAiDataError> {
    private FileData mFile;
    private File mSaveFile;
    private String mSavePath;
    private Activity mActivity;
    /**
     * Amount received so far, compared against the file's size. Progress shows only once this is
     * above zero.
     */
    private Double mLength = 0D;

    public FTPDownload(Activity activity, Member member, FileData file) {
        super(activity, member);
        mActivity = activity;
        mFile = file;
    }

    public void setSavePath(String path) {
        mSavePath = path;
    }

    protected File getSaveFile() {
        return mSaveFile;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mDialog = new ProgressDialog(mActivity);
        mDialog.setMessage(mActivity.getString(R.string.msg_waiting));
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        if (!mDialog.isShowing()) mDialog.show();
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        if (mLength > 0D) {
            // Percent done as a double, e.g. a length of 512 against a size of 2048 gives 25.0,
            // which is cut to 25 for the dialog.
            Double prog = (mLength / mFile.getSize()) * 100;
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.setProgress(prog.intValue());
            }
        }
    }

    @Override
    protected RetAiDataError doInBackground(Void... params) {
        //cache Path
        File cachePath = HelperFile.getCachePath(mActivity, mFile.getKind().toString());
        // mkdirs also builds any missing parent folders, and its result is not checked.
        if( !cachePath.exists() ) cachePath.mkdirs();

        mSaveFile = new File(HelperFile.createFilePath(cachePath, mFile.getName()));

        return null;
    }
}
