/*
 * Renames one item inside the task's folder on the FTP server in the background and returns a
 * RetAiDataError that carries "Rename Error!" whenever the rename did not report success.
 */
package com.velveza.aidata.phone.utility.api.files.ftp;

import android.app.Activity;

import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.RetAiDataError;
import com.velveza.aidata.phone.utility.api.FTPBaseTask;

import java.io.IOException;
import java.net.SocketException;

public class FTPRename extends FTPBaseTask<Void, Void, RetAiDataError> {
    private String mCurrentName;
    private String mTargetName;

    /**
     * Lets subclasses read the requested new name.
     */
    protected String getTargetName() {
        return mTargetName;
    }

    public FTPRename(Activity activity, Member member, String path, String currentName, String targetName) {
        super(activity, member, path);
        mCurrentName = currentName;
        mTargetName = targetName;
    }

    @Override
    protected RetAiDataError doInBackground(Void... params) {
        RetAiDataError result = new RetAiDataError();
        try {
            // Both names are joined under the same folder, e.g. path "/docs" with "a.txt" and
            // "b.txt" renames "/docs/a.txt" to "/docs/b.txt".
            String currentPath = getPath() + "/" + mCurrentName;
            String targetPath = getPath() + "/" + mTargetName;
        result.setSuccess(mFTP.rename(currentPath, targetPath));
        }catch (NullPointerException ex){}
        catch (SocketException ex){
        }catch (IOException ex) {
        }

        if (!result.isSuccess()){
            result.setErrMsg("Rename Error!");
        }

        return result;
    }
}
