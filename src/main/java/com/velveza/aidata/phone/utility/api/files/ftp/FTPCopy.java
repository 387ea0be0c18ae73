/*
 * Copies a batch of FTP items into one target folder on a background thread and reports the
 * outcome as a RetAiDataError. The constructor stores the target path and hands the items to the
 * base task's file list. doInBackground walks that list and calls the FTP client mFTP, which comes
 * from the base class. Any failed item or exception yields the fixed message "Copy Error." rather
 * than a reason for each item.
 */
package com.velveza.aidata.phone.utility.api.files.ftp;

import android.app.Activity;
import android.util.Log;

import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.RetAiDataError;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.api.FTPBaseTask;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;

public class FTPCopy extends FTPBaseTask<Void, Void, RetAiDataError> {
    private String mTargetPath;

    /**
     * A null target path or a null list is skipped, so the field and the base list keep whatever
     * they held before.
     */
    public FTPCopy(Activity activity, Member member, ArrayList<FileData> files, String targetPath) {
        super(activity, member);

        if (targetPath != null){
            mTargetPath = targetPath;
        }

        if (files != null) {
            setFileList(files);
        }
    }

    @Override
    protected RetAiDataError doInBackground(Void... params) {
        RetAiDataError result = new RetAiDataError();
        try {
            boolean isAllCopied = true;
            // Because &= always evaluates its right side, later items are still copied after one
            // returns false. A thrown exception instead ends the loop, and copies made before it
            // remain.
            for (FileData file : getFileList()) {
                Log.i("Ori Name", file.getId());
                Log.i("Target Name", mTargetPath + "/" + file.getName());
                // Folders go through createFolderForCopy and other kinds through copy. Each target
                // is the target path plus "/" plus the item's name, e.g. "/backup" and "a.txt"
                // give "/backup/a.txt". Success holds only when every item was copied; an exception
                // leaves it unset.
                if (file.getKind().equals(EnumFile.Kind.Folder)){
                    isAllCopied &= mFTP.createFolderForCopy(file.getId(), mTargetPath+"/"+file.getName());
                }else{
                    isAllCopied &= mFTP.copy(file.getId(), mTargetPath + "/" + file.getName());
                }
            }
            result.setSuccess(isAllCopied);
        }catch (NullPointerException ex){}
        catch (SocketException ex){
        }catch (IOException ex) {
        }

        if (!result.isSuccess()){
            result.setErrMsg("Copy Error.");
        }

        return result;
    }
}
