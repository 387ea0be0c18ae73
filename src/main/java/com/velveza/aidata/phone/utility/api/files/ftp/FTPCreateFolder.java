/*
 * Creates one named folder under the task's path on the FTP server in the background and returns a
 * RetAiDataError. The result starts as a failure carrying the generic create-failed text, and only
 * a server call that runs to completion can overwrite it.
 */
package com.velveza.aidata.phone.utility.api.files.ftp;

import android.app.Activity;

import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.RetAiDataError;
import com.velveza.aidata.phone.module.api.RetAiDataErrorMsg;
import com.velveza.aidata.phone.utility.api.FTPBaseTask;
import com.velveza.nasdata.R;

import java.io.IOException;
import java.net.SocketException;

public class FTPCreateFolder extends FTPBaseTask<Void, Void, RetAiDataError> {
    private Activity mActivity;
    private String mFileName;

    public FTPCreateFolder(Activity activity, Member member, String path, String fileName) {
        super(activity, member, path);
        mActivity = activity;
        mFileName = fileName;
    }

    @Override
    protected RetAiDataError doInBackground(Void... params) {
        RetAiDataError result = new RetAiDataError();
        // Presetting the failure means a null or empty name returns that failure without any
        // server call.
        setDefError(result);
        if (mFileName != null && !mFileName.equals("")) {
            try {
                result.setSuccess(mFTP.createFolder(getPath(), mFileName));
                if (!result.isSuccess()){
                    // A false return is reported with the folder-exists message, which replaces
                    // the generic text.
                    result.setErrMsg(RetAiDataErrorMsg.getErrorMsg(mActivity, RetAiDataErrorMsg.ErrCode.FolderExists.getValue()));
                }
            } catch (NullPointerException ex) {
                setDefError(result);
            } catch (SocketException ex) {
                setDefError(result);
            } catch (IOException ex) {
                setDefError(result);
            }
        }
        return result;
    }


    /**
     * Writes the localized create-failed text and false, reading resources through the stored
     * activity.
     */
    private void setDefError(RetAiDataError err) {
        err.setErrMsg(mActivity.getResources().getString(R.string.msg_create_fail));
        err.setSuccess(false);
    }

}
