/*
 * Searches the FTP server under the task's path for a keyword, retrying as needed, and reports
 * success when the base task's file list is non-null.
 */
package com.velveza.aidata.phone.utility.api.files.ftp;

import android.app.Activity;

import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.RetAiDataError;
import com.velveza.aidata.phone.utility.api.FTPBaseTask;

public class FTPSearch extends FTPBaseTask<Void, Void, RetAiDataError> {
    private String mKeyword;
    private final String TAG = "FTPSearch";

    public FTPSearch(Activity activity, Member member, String path, String keyword) {
        super(activity, member, path);
        mKeyword = keyword;
    }

    @Override
    protected RetAiDataError doInBackground(Void... params) {
        RetAiDataError result = new RetAiDataError();
        // i runs from 0 through 3, so there are up to four attempts. A pass made while not signed
        // in is skipped at once with no wait.
        for (int i = 0; i <= 3; i++) {
            try {
                if (mFTP.isLogin()) {
                    setFileList(mFTP.search(getPath(), mKeyword));
                    if (getFileList() != null)
                        break;

                }
            } catch (Exception e) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                    result.setErrCode(-500);
                }
                // After an exception the task waits one second and sets -500. That code is not
                // cleared if a later attempt succeeds.
                result.setErrCode(-500);
            }
        }
        result.setSuccess(getFileList() != null);

        return result;
    }
}
