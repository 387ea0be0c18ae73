/*
 * Deletes a batch of files on a background thread. For each popped FileData, the post data names
 * the member and the file's parent folder, and the params come from the file. These are sent over
 * HTTPS or HTTP, depending on the isSSL flag, through one WebTools reused for every request. The
 * stack is emptied as it goes, the last pushed file first. A successful task hands back the final
 * reply, which getResult also keeps.
 */
package com.velveza.aidata.phone.utility.api.files.aidata;

import android.content.Context;
import android.os.AsyncTask;

import biz.mosil.webtools.WebTools;

import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.files.params.ParamAiDataFiles;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataDelete;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.HttpURLConnection;
import java.util.Stack;

/**
 * Deletes each FileData popped from mStack with one request per file. The task succeeds only when
 * every delete did.
 */
public class AiDataDelete extends AsyncTask<Void, Void, RetAiDataDelete> {

    private Context mContext;
    private RetAiDataDelete mResult;
    private String mParams;
    private String mPostData;
    private String mHost;
    private WebTools web;
    private boolean isSSL;
    /**
     * A raw Stack of FileData. The task pops it until it is empty, so the caller's stack is
     * consumed.
     */
    private Stack mStack;
    private Member mMember;

    public Context getContext() {
        return mContext;
    }

    public void setParams(String params) {
        this.mParams = params;
    }

    public void setPostData(String postData) {
        this.mPostData = postData;
    }

    public RetAiDataDelete getResult() {
        return mResult;
    }

    public AiDataDelete(Context context, String host, String params, String postData, String isSSL, Stack stack, Member member) {
        // One WebTools is shared by all requests, so after the loop it still holds the last reply.
        web = new WebTools(context);

        this.mContext = context;
        this.mHost = host;
        this.mParams = params;
        this.mPostData = postData;
        this.mStack = stack;
        this.mMember = member;
        this.isSSL = isSSL.equalsIgnoreCase("true");
    }

    @Override
    protected RetAiDataDelete doInBackground(Void... params) {

        // Set by a delete with no 200 reply or a refusal, so one before the last is not lost.
        boolean failed = false;
        while (!mStack.isEmpty() && mStack.size() > 0) {
            FileData file = (FileData) mStack.pop();
            mPostData = ParamAiDataFiles.getDelete(
                    this.mMember,
                    file.getId().substring(0, file.getId().lastIndexOf("/")),
                    1);
            mParams = ParamAiDataFiles.getFileWithSplit(file);
            if (this.isSSL)
                web.setUrl(mHost, "/portal/apis/fileExplorer/fileExplorer.cgi").actHttps(mPostData, mParams);
            else
                web.setUrl(mHost, "/portal/apis/fileExplorer/fileExplorer.cgi").actHttp(mPostData, mParams);
            // The reply is parsed only when the status is 200, because || stops at the first true
            // test.
            if (web.getResponseStatus() != HttpURLConnection.HTTP_OK || !new Gson().fromJson(web.getResponse(), RetAiDataDelete.class).isSuccess())
                failed = true;
        }
        // The final request's reply is the result, unless an earlier delete failed.
        if (web.getResponseStatus() == HttpURLConnection.HTTP_OK) {
            String jsonString = web.getResponse();
            Gson gson = new Gson();
            RetAiDataDelete result = gson.fromJson(jsonString, new TypeToken<RetAiDataDelete>() {
            }.getType());
            if (result.isSuccess() && !failed) {
                mResult = result;
                return getResult();
            } else {
                return null;
            }
        }
        // A final status other than 200 also returns null and leaves mResult unset.
        return null;
    }
}
