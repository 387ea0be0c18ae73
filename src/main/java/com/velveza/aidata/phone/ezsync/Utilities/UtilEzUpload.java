/*
 * Queues a batch of local files for upload as rows in the task database and then starts
 * UploadHelper. startUpload runs UploadTask in the background. That task configures UploadHelper
 * with the host, session and login details, writes one header row through buildTask and one detail
 * row per file, and on the main thread starts the upload only if any detail row was written.
 * setCloudType should be called before startUpload, because mCloudType is stored in every row.
 */
package com.velveza.aidata.phone.ezsync.Utilities;

import android.content.Context;
import android.os.AsyncTask;

import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.helper.HelperLogin;
import com.velveza.aidata.phone.utility.helper.HelperSetting;
import com.velveza.task.database.TaskDBHelper;
import com.velveza.ui.uploadhelper.UploadHelper;

import java.util.ArrayList;
import java.util.UUID;

public class UtilEzUpload {
    private Member mMember;
    private String mCloudType;
    private Context mContext;

    public UtilEzUpload(Context context, Member member) {
        mContext = context;
        mMember = member;
    }

    public void setCloudType(String cloudType) {
        mCloudType = cloudType;
    }

    /**
     * The header row marks the task as not a download: the third value is "false", where
     * UtilEzDownload passes "true". The row also records the file count and the cloud type.
     */
    private void buildTask(String taskId, ArrayList<FileData> uploadList) {
        TaskDBHelper.getInstance(mContext).insertTaskInfo(
                taskId,
                String.valueOf(uploadList.size()),
                "false",
                String.valueOf(System.currentTimeMillis()),
                "0",
                String.valueOf(System.currentTimeMillis()),
                "",
                mCloudType,
                "0");
    }

    public void startUpload(ArrayList<FileData> uploadList) {
        UploadTask uploadTask = new UploadTask(uploadList);
        uploadTask.execute();
    }

    private class UploadTask extends AsyncTask<Void, Void, Boolean> {
        ArrayList<FileData> mUploadList;

        UploadTask(ArrayList<FileData> data) {
            super();

            mUploadList = data;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean isNeedBuildTask = false;
            String ezClientId = UtilEzLogin.getInstance().mDeviceInfo.getClientID();
            String ezUser = UtilEzLogin.getInstance().mDeviceInfo.getUser();
            // UploadHelper is configured through static and singleton setters, so these values
            // also apply to any upload it is already handling. The overwrite setting comes from
            // the same-file-handling preference.
            UploadHelper.setHost((mMember.getSSLOnly().equalsIgnoreCase("true") ? "https://" : "http://") + HelperLogin.getHost(mMember));
            UploadHelper.getInstance(mContext).setSid(mMember.getSid());
            UploadHelper.getInstance(mContext).setEzClientId(ezClientId);
            UploadHelper.getInstance(mContext).setEzUser(ezUser);
            UploadHelper.setOverWrite(new HelperSetting(mContext).isSameFileHandling());

            String taskId = String.valueOf(UUID.randomUUID());
            // The header row is written before the loop, so it exists even for an empty list. Only
            // the loop sets isNeedBuildTask, so an empty list skips startTransaction and
            // initUpload.
            buildTask(taskId,mUploadList);
            for (int i = 0; i < mUploadList.size(); i++) {
                FileData item = mUploadList.get(i);
                // The index is appended as text to the millisecond string. For example, "1000"
                // with i = 12 gives "100012", which keeps rows inserted in the same millisecond
                // distinct.
                String timeStamp = String.valueOf(System.currentTimeMillis()) + i;
                TaskDBHelper.getInstance(mContext).insertTaskDetailInfo(
                        taskId,
                        "false",
                        item.getId(),
                        item.getName(),
                        item.getEzSyncUid(),
                        "false",
                        "0",
                        timeStamp,
                        item.getEzSyncUid(),
                        mCloudType,
                        "");
                isNeedBuildTask = true;
            }
            if (isNeedBuildTask)
            {

                TaskDBHelper.getInstance(mContext).startTransaction();
            }
            return isNeedBuildTask;
        }

        @Override
        protected void onPostExecute(Boolean isNeedTask) {
            super.onPostExecute(isNeedTask);
            // initUpload is called on the main thread only after every row has been inserted, so
            // the upload never starts on a partly written task.
            if (isNeedTask)
                UploadHelper.getInstance(mContext).initUpload();
        }
    }
}
