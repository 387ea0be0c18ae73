/*
 * Sends one copy or move request, postData and params, to the file-explorer CGI over HTTPS or HTTP
 * depending on the isSSL flag, on a background thread. A 200 reply is parsed by Gson into
 * RetAiDataCopyAndMove, stored in mResult and returned. A reply with another status leaves mResult
 * unchanged. Any exception thrown during the request or parsing is caught and the task returns
 * null.
 */
package com.velveza.aidata.phone.utility.api.files.aidata;

import android.content.Context;
import android.os.AsyncTask;

import biz.mosil.webtools.WebTools;

import com.velveza.aidata.phone.module.api.files.result.RetAiDataCopyAndMove;
import com.velveza.nasdata.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.HttpURLConnection;

public class AiDataCopyOrMove extends AsyncTask<Void, Void, RetAiDataCopyAndMove> {

    private Context mContext;
    private RetAiDataCopyAndMove mResult;
    private String mParams;
    private String mPostData;
    private String mHost;
    private boolean isSSL;

    public Context getContext() {
        return mContext;
    }

    public void setParams(String params) {
        this.mParams = params;
    }

    public void setPostData(String postData) {
        this.mPostData = postData;
    }

    public RetAiDataCopyAndMove getResult() {
        return mResult;
    }

    public AiDataCopyOrMove(Context context, String host, String params, String postData) {
        this.mContext = context;
        this.mHost = host;
        this.mParams = params;
        this.mPostData = postData;
    }

    /**
     * The four-argument constructor keeps isSSL false. Here only "true", ignoring case, sets it,
     * and a null string throws.
     */
    public AiDataCopyOrMove(Context context, String host, String params, String postData, String isSSL) {
        this.mContext = context;
        this.mHost = host;
        this.mParams = params;
        this.mPostData = postData;
        this.isSSL = isSSL.equalsIgnoreCase("true");
    }

    @Override
    protected RetAiDataCopyAndMove doInBackground(Void... params) {
        try {
            WebTools web = new WebTools(mContext);

            // Both calls carry mPostData along with mParams, unlike the status task, which sends
            // no body.
            if (this.isSSL)
                web.setUrl(mHost, "/portal/apis/fileExplorer/fileExplorer.cgi").actHttps(mPostData, mParams);
            else
                web.setUrl(mHost, "/portal/apis/fileExplorer/fileExplorer.cgi").actHttp(mPostData, mParams);

            // timeout
            if (web.getResponse() == null) {
                mResult.setSuccess(false);
                mResult.setErrMsg(mContext.getString(R.string.msg_connect_time_out));
            } else {
                // success
                if (web.getResponseStatus() == HttpURLConnection.HTTP_OK) {
                    String jsonString = web.getResponse();
                    Gson gson = new Gson();

                    // Gson returns null for an empty body, so mResult can be null even after a
                    // 200.
                    mResult = gson.fromJson(jsonString, new TypeToken<RetAiDataCopyAndMove>() {
                    }.getType());
                }
            }
            return mResult;
        } catch (Exception e) {
            return null;
        }
    }
}
