/*
 * Moves a batch of FTP items into one target folder by renaming each to the target path joined
 * with its name, and returns a RetAiDataError. Items come from the base task's list set in the
 * constructor. A failure of any item, or an exception, gives the fixed message "Rename Error!".
 */
package com.velveza.aidata.phone.utility.api.files.ftp;

import android.app.Activity;
import android.util.Log;

import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.RetAiDataError;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.api.FTPBaseTask;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;

public class FTPMove extends FTPBaseTask<Void, Void, RetAiDataError> {
    private String mTargetPath;

    public FTPMove(Activity activity, Member member, ArrayList<FileData> files, String targetPath) {
        super(activity, member);
        setFileList(files);
        mTargetPath = targetPath;
    }

    @Override
    protected RetAiDataError doInBackground(Void... params) {
        RetAiDataError result = new RetAiDataError();
        try {
            boolean isAllMoved = true;
            // Because &= always evaluates its right side, a false rename does not stop later
            // items. An exception does stop the loop, and items moved before it stay moved.
            for (FileData file : getFileList()) {
                Log.i("Ori Name", file.getId());
                Log.i("Target Name", mTargetPath + "/" + file.getName());
                // The target is the target path plus "/" plus the item's name, e.g. "/dst" and
                // "b.txt" give "/dst/b.txt". Success holds only when every item was moved; an
                // exception leaves it unset.
                isAllMoved &= mFTP.rename(file.getId(), mTargetPath + "/" + file.getName());
            }
            result.setSuccess(isAllMoved);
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
