package com.velveza.aidata.phone.utility.api.files.ftp;

import android.app.Activity;

import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.RetAiDataError;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.api.FTPBaseTask;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;

/**
 * Deletes every listed FTP item and reports whether all of them went through.
 */
public class FTPDelete extends FTPBaseTask<Void, Void, RetAiDataError> {
    public FTPDelete(Activity activity, Member member, ArrayList<FileData> files) {
        super(activity, member);
        setFileList(files);
    }

    @Override
    protected RetAiDataError doInBackground(Void... params) {
        RetAiDataError result = new RetAiDataError();
        boolean isAllDeleted = true;
        // Each item is tried on its own, so one failure does not stop the rest. A delete the
        // server refuses, or a thrown exception, marks the batch as not fully deleted.
        for (FileData file : getFileList()) {
            try {
                if (file.getKind().equals(EnumFile.Kind.Folder)) isAllDeleted &= mFTP.deleteFolder(file.getId());
                else isAllDeleted &= mFTP.deleteFile(file.getId());
            } catch (NullPointerException ex) {
                isAllDeleted = false;
                continue;
            } catch (SocketException ex) {
                isAllDeleted = false;
                continue;
            } catch (IOException ex) {
                isAllDeleted = false;
            }
        }

        result.setSuccess(isAllDeleted);

        return result;
    }
}
