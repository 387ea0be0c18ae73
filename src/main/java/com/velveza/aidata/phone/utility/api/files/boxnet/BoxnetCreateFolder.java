/*
 * Creates a folder named by path under the given parent folder id on Box, in the background and
 * without a dialog. The result's success flag is the helper's return value. An exception turns the
 * result into a failure carrying the exception text.
 */
package com.velveza.aidata.phone.utility.api.files.boxnet;

import android.app.Activity;
import android.os.AsyncTask;

import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataCreateFolder;
import com.velveza.aidata.phone.utility.helper.HelperBoxNet;
import com.velveza.nasdata.R;

public class BoxnetCreateFolder extends AsyncTask<Void, Void, RetAiDataCreateFolder> {
    private Activity mParentActivity;
    private Member mMember;
    private String mParentId;
    private String mPath;

    public BoxnetCreateFolder(Activity parentActivity, Member member, String parentId, String path) {
        mParentActivity = parentActivity;
        mMember = member;
        mParentId = parentId;
        mPath = path;
    }

    @Override
    protected RetAiDataCreateFolder doInBackground(Void... voids) {

        // Returned unchanged when isLogin fails, so success keeps its default value in that case.
        RetAiDataCreateFolder retAiDataCreateFolder = new RetAiDataCreateFolder();
        try {
            HelperBoxNet boxnet = HelperBoxNet.getInstance();
            if (boxnet.isLogin(mParentActivity,mMember)) {
                boolean result =  boxnet.createFolder(mParentId, mPath);
                retAiDataCreateFolder.setSuccess(result);
                // The create-failure message is set on both outcomes; only the success flag tells
                // them apart.
                retAiDataCreateFolder.setErrMsg(mParentActivity.getString(R.string.msg_create_fail));
            }
        } catch (Exception ex) {
            retAiDataCreateFolder.setSuccess(false);
            retAiDataCreateFolder.setErrMsg(ex.toString());
        }
        return retAiDataCreateFolder;
    }
}
