/*
 * Fetches the FTP listing for the task's path in the background and reports success when the base
 * task holds a non-null file list afterward.
 */
package com.velveza.aidata.phone.utility.api.files.ftp;

import android.app.Activity;

import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.RetAiDataError;
import com.velveza.aidata.phone.utility.api.FTPBaseTask;

import java.io.IOException;

public class FTPGetFileList extends FTPBaseTask<Void, Void, RetAiDataError> {
    public FTPGetFileList(Activity activity, Member member, String path) {
        super(activity, member, path);
    }

    @Override
    protected RetAiDataError doInBackground(Void... params) {
        RetAiDataError result = new RetAiDataError();

        try {
            setFileList(mFTP.getFileList(getPath()));
        } catch (IOException e) {
            e.printStackTrace();
        }

        result.setSuccess(getFileList() != null);
        // -500 is the code on which the file list tells of a failed sign-in and closes.
        if (!result.isSuccess()) result.setErrCode(-500);
        return result;
    }
}
