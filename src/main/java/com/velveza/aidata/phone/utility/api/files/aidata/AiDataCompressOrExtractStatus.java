/*
 * Polls the status of a compress or extract job. It sends a GET to the file-explorer CGI, or an
 * HTTPS call with an empty body when isSSL is set, and maps the reply to a
 * RetAiDataCompressExtractStatus kept in mResult. Unlike the request task, it does not return null
 * on failure: a timeout or an exception yields a result marked unsuccessful, reusing mResult if
 * one exists. A refusal is given text looked up from its error code. A cancelled task returns
 * null.
 */
package com.velveza.aidata.phone.utility.api.files.aidata;

import android.content.Context;
import android.os.AsyncTask;

import biz.mosil.webtools.WebTools;

import com.velveza.aidata.phone.module.api.RetAiDataErrorMsg;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataCompressExtractStatus;
import com.velveza.nasdata.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.HttpURLConnection;

public class AiDataCompressOrExtractStatus extends AsyncTask<Void, Void, RetAiDataCompressExtractStatus> {

    private Context mContext;
    private RetAiDataCompressExtractStatus mResult;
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

    public RetAiDataCompressExtractStatus getResult() {
        return mResult;
    }

    public AiDataCompressOrExtractStatus(Context context, String host, String params, String postData) {
        this.mContext = context;
        this.mHost = host;
        this.mParams = params;
        this.mPostData = postData;
    }

    /**
     * isSSL must not be null. Only "true", in any case, turns HTTPS on; the four-argument
     * constructor keeps HTTP.
     */
    public AiDataCompressOrExtractStatus(Context context, String host, String params, String postData, String isSSL) {
        this.mContext = context;
        this.mHost = host;
        this.mParams = params;
        this.mPostData = postData;
        this.isSSL = isSSL.equalsIgnoreCase("true");
    }

    @Override
    protected RetAiDataCompressExtractStatus doInBackground(Void... params) {
        try {
            WebTools web = new WebTools(mContext);

            if (this.isSSL)
                web.setUrl(mHost, "/portal/apis/fileExplorer/fileExplorer.cgi").actHttps("", mParams);
            else
                web.setUrl(mHost, "/portal/apis/fileExplorer/fileExplorer.cgi").actGet(mParams);

            // timeout
            if (web.getResponse() == null) {
                // Created only when none exists, so the failure flags are always set on a non-null
                // object.
                if (mResult == null) {
                    mResult = new RetAiDataCompressExtractStatus();
                }
                mResult.setSuccess(false);
                mResult.setErrMsg(mContext.getString(R.string.msg_connect_time_out));
            } else {
                // success
                if (web.getResponseStatus() == HttpURLConnection.HTTP_OK) {
                    String jsonString = web.getResponse();
                    Gson gson = new Gson();

                    mResult = gson.fromJson(jsonString, new TypeToken<RetAiDataCompressExtractStatus>() {
                    }.getType());
                    // A refusal carries only its code: its text is what the notification shows.
                    if (mResult != null && !mResult.isSuccess() && mResult.getErrMsg() == null && mResult.getErrCode() != -1) {
                        mResult.setErrMsg(RetAiDataErrorMsg.getErrorMsg(mContext, mResult.getErrCode()));
                    }
                }
            }
            // Cancellation is checked after the request, so a task cancelled while waiting gives
            // null even if a reply was parsed.
            return this.isCancelled() ? null : mResult;
        } catch (Exception e) {
            if (mResult == null) {
                mResult = new RetAiDataCompressExtractStatus();
            }
            // Only the success flag changes here, so errMsg keeps whatever it held before the
            // exception.
            mResult.setSuccess(false);
            return mResult;
        }
    }
}
