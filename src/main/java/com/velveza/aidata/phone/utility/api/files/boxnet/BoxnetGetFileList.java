/*
 * Lists the items in one Box folder in the background and converts them to FileData entries, with
 * a waiting dialog shown around the work. doInBackground makes up to three tries. Each try checks
 * login through the HelperBoxNet singleton, requests the folder items with a fixed set of extra
 * fields, and returns true on the first success after storing the converted list. Box REST, server
 * and fatal-auth exceptions are swallowed and lead to the next try.
 */
package com.velveza.aidata.phone.utility.api.files.boxnet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.helper.HelperBoxNet;
import com.velveza.nasdata.R;
import com.box.boxandroidlibv2.dao.BoxAndroidCollection;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.requests.requestobjects.BoxFolderRequestObject;
import com.box.restclientv2.exceptions.BoxRestException;

import java.util.ArrayList;

public class BoxnetGetFileList extends AsyncTask<Void, Void, Boolean> {
    private final String TAG = "BoxnetGetFileList";
    private Activity mParentActivity;
    /**
     * Replaced by the constructor argument; it is passed both as the request object's id and to
     * getFolderItems.
     */
    private String mFolderId = "0";
    /**
     * Starts as an empty list, so getFileList returns an empty list rather than null until a try
     * succeeds.
     */
    private ArrayList<FileData> mAllFiles = new ArrayList<>();
    private Member mMember;

    protected ArrayList<FileData> getFileList() {
        return mAllFiles;
    }

    private ProgressDialog mDialog;

    public BoxnetGetFileList(Activity activity, Member boxMember, String folderId) {
        mParentActivity = activity;
        mMember = boxMember;
        mFolderId = folderId;
        mDialog = new ProgressDialog(activity);
        mDialog.setMessage(activity.getString(R.string.msg_waiting));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            // Show waiting
            if (mDialog != null && !mDialog.isShowing())
                mDialog.show();
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The three tries have no pause between them. A failed login check also uses up a try, so
        // three failed checks end the task with false.
        final int retryCount = 3;

        HelperBoxNet boxnet = HelperBoxNet.getInstance();

        // The loop also stops early when the task is cancelled or the activity is finishing,
        // returning false without making another request.
        for (int i = 0; i < retryCount && !isCancelled() && !mParentActivity.isFinishing(); i++) {

            if (boxnet.isLogin(mParentActivity,mMember)) {
                // The folder-items result is cast to BoxAndroidCollection. A ClassCastException is
                // not among the exceptions caught below, so it would escape doInBackground.
                try {
                    //request the items of the current folder
                    BoxFolderRequestObject requestObj = BoxFolderRequestObject.createFolderRequestObject("boxFolderRequest", mFolderId);
                    //adds any optional fields to the query
                    requestObj.addField("path_collection");
                    requestObj.addField("parent");
                    requestObj.addField("name");
                    requestObj.addField("description");
                    requestObj.addField("etag");
                    requestObj.addField("created_at");
                    requestObj.addField("created_by");
                    requestObj.addField("size");
                    //retrieves the folder items
                    BoxAndroidCollection boxCollection = (BoxAndroidCollection)boxnet.getClient().getFoldersManager().getFolderItems(mFolderId, requestObj);

                    // The list is replaced only after the request has returned, so a failed try
                    // leaves the previous list in place.
                    mAllFiles = boxnet.getFileList(boxCollection);
                    return true;

                } catch (BoxRestException ex) {
                } catch (BoxServerException ex) {
                } catch (AuthFatalFailureException ex) {
                }
            }
        }

        // Reached after three failed tries, on cancellation, or when the activity is finishing.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        try {
            // Hide waiting
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }
}
