package com.velveza.aidata.phone.utility.api.files.boxnet;

import android.app.Activity;
import android.os.AsyncTask;

import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.RetAiDataError;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.helper.HelperBoxNet;

import java.util.ArrayList;

/**
 * 刪除檔案或資料夾
 */
public class BoxnetDelete extends AsyncTask<Void, Void, RetAiDataError> {
    private Activity mParentActivity;
    private Member mMember;
    private ArrayList<FileData> mFiles;


    public BoxnetDelete(Activity activity, Member boxMember, ArrayList<FileData> files) {
        mParentActivity = activity;
        mMember = boxMember;
        mFiles = files;

    }

    /**
     * Deletes each item with the folder or file call that matches its kind.
     */
    @Override
    protected RetAiDataError doInBackground(Void... voids) {

        RetAiDataError retAiDataError = new RetAiDataError();
        try {
            HelperBoxNet boxnet = HelperBoxNet.getInstance(mMember);
            if (boxnet.isLogin(mParentActivity, mMember)) {
                // Success is overwritten for each item, so it reflects only the last one and an
                // earlier failure is hidden. With no login or an empty list, success is never set
                // here. An exception stops the loop, and earlier deletions remain.
                for (FileData file : mFiles) {
                    if (file.getKind().equals(EnumFile.Kind.Folder)) {
                        boolean result =  boxnet.deleteFolder(file.getId());
                        retAiDataError.setSuccess(result);
                    } else {
                        boolean resultFile =  boxnet.delete(file.getId());
                        retAiDataError.setSuccess(resultFile);
                    }
                }
            }
        } catch (Exception ex) {
            retAiDataError.setSuccess(false);
            retAiDataError.setErrMsg(ex.toString());
        }
        return retAiDataError;
    }
}
