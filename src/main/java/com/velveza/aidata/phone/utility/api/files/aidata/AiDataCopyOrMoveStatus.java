/*
 * Polls the progress of a copy or move job. It sends a GET of the params to the file-explorer CGI,
 * or an HTTPS call with an empty body when isSSL is set. A 200 reply is parsed into
 * RetAiDataCopyAndMoveStatus, kept in mResult and returned. Another status leaves mResult as it
 * was, and any exception makes the task return null.
 */
package com.velveza.aidata.phone.utility.api.files.aidata;

import android.content.Context;
import android.os.AsyncTask;

import biz.mosil.webtools.WebTools;

import com.velveza.aidata.phone.module.api.files.result.RetAiDataCopyAndMoveStatus;
import com.velveza.nasdata.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.HttpURLConnection;

public class AiDataCopyOrMoveStatus extends AsyncTask<Void, Void, RetAiDataCopyAndMoveStatus> {

    private Context mContext;
    private String mHost;
    private RetAiDataCopyAndMoveStatus mResult;
    private String mParams;
    private String mPostData;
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

    public RetAiDataCopyAndMoveStatus getResult() {
        return mResult;
    }

    public AiDataCopyOrMoveStatus(Context context, String host, String params, String postData) {
        this.mContext = context;
        this.mHost = host;
        this.mParams = params;
        this.mPostData = postData;
    }

    /**
     * Only "true", ignoring case, selects HTTPS; a null string throws. The four-argument
     * constructor keeps HTTP.
     */
    public AiDataCopyOrMoveStatus(Context context, String host, String params, String postData, String isSSL) {
        this.mContext = context;
        this.mHost = host;
        this.mParams = params;
        this.mPostData = postData;
        this.isSSL = isSSL.equalsIgnoreCase("true");
    }

    @Override
    protected RetAiDataCopyAndMoveStatus doInBackground(Void... params) {
        try {
            WebTools web = new WebTools(mContext);

            // The status call carries no body: HTTPS gets an empty string and HTTP becomes a GET
            // of the params alone.
            if (this.isSSL)
                web.setUrl(mHost, "/portal/apis/fileExplorer/fileExplorer.cgi").actHttps("", mParams);
            else
                web.setUrl(mHost, "/portal/apis/fileExplorer/fileExplorer.cgi").actGet(mParams);

            // timeout
            if (web.getResponse() == null) {
                mResult.setSuccess(false);
                mResult.setErrMsg(mContext.getString(R.string.msg_connect_time_out));
            } else {
                // success
                if (web.getResponseStatus() == HttpURLConnection.HTTP_OK) {
                    String jsonString = web.getResponse();
                    Gson gson = new Gson();

                    // Gson returns null for an empty body, so a 200 reply can still leave mResult
                    // null.
                    mResult = gson.fromJson(jsonString, new TypeToken<RetAiDataCopyAndMoveStatus>() {
                    }.getType());
                }
            }
            return mResult;
        } catch (Exception e) {
            return null;
        }
    }
}
