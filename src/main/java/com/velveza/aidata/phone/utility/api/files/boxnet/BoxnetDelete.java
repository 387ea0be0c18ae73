/*
 * Deletes a list of Box files and folders in the background, with no dialog, and reports the
 * outcome as a RetAiDataError. It takes the HelperBoxNet instance for the given member, checks
 * login, then deletes each item by id, choosing the folder or file call from the item's kind. A
 * false return from either call marks the whole result as failed, but the loop goes on with the
 * remaining items.
 */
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

    @Override
    protected RetAiDataError doInBackground(Void... voids) {

        RetAiDataError retAiDataError = new RetAiDataError();
        try {
            // Uses the member-aware getInstance, while copy and move call the no-argument form.
            HelperBoxNet boxnet = HelperBoxNet.getInstance(mMember);
            if (boxnet.isLogin(mParentActivity, mMember)) {
                // Success holds only when every item was deleted. With no login, success is never
                // set here. An exception stops the loop, and earlier deletions remain.
                retAiDataError.setSuccess(true);
                for (FileData file : mFiles) {
                    // Folder items go to deleteFolder; every other kind goes to delete.
                    if (file.getKind().equals(EnumFile.Kind.Folder)) {
                        boolean result =  boxnet.deleteFolder(file.getId());
                        if (!result) retAiDataError.setSuccess(false);
                    } else {
                        boolean resultFile =  boxnet.delete(file.getId());
                        if (!resultFile) retAiDataError.setSuccess(false);
                    }
                }
            }
        } catch (Exception ex) {
            retAiDataError.setSuccess(false);
            // Only this path sets a message; a false return from a delete call leaves the message
            // unset.
            retAiDataError.setErrMsg(ex.toString());
        }
        return retAiDataError;
    }
}
