/*
 * Sends a stop request for a running compress or extract job to the NAS file explorer endpoint and
 * parses the reply into a RetAiDataError. It has no progress dialog, so it runs without UI
 * feedback. Unlike the sibling tasks, it takes the HTTPS choice from a constructor argument
 * instead of the application flag. Any exception during the request or parsing is printed and
 * makes the task return null.
 */
package com.velveza.aidata.phone.utility.api.files.aidata;

import android.content.Context;
import android.os.AsyncTask;

import biz.mosil.webtools.WebTools;

import com.velveza.aidata.phone.module.api.RetAiDataError;
import com.velveza.nasdata.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.HttpURLConnection;

public class AiDataStopCompressOrExtract extends AsyncTask<Void, Void, RetAiDataError> {
    private Context mContext;
    private String mHost;
    private String mParams;
    private String mPostData;
    private RetAiDataError mResult;
    /**
     * True only when the five-argument constructor receives the text "true" in any letter case.
     * The four-argument constructor leaves it false, so those requests go out through actGet.
     */
    private boolean isSSL;

    public Context getContext() {
        return mContext;
    }

    public void setParams(String params) {
        mParams = params;
    }

    public void setPostData(String postData) {
        mPostData = postData;
    }

    public RetAiDataError getResult() {
        return mResult;
    }

    public AiDataStopCompressOrExtract(Context context, String host, String params, String postData) {
        mContext = context;
        mHost = host;
        mParams = params;
        mPostData = postData;
    }

    public AiDataStopCompressOrExtract(Context context, String host, String params, String postData, String isSSL) {
        mContext = context;
        mHost = host;
        mParams = params;
        mPostData = postData;
        // A null isSSL argument throws NullPointerException here, during construction.
        this.isSSL = isSSL.equalsIgnoreCase("true");
    }

    @Override
    protected RetAiDataError doInBackground(Void... voids) {
        String resultStr = "";
        try {
            WebTools web = new WebTools(mContext);
            if (isSSL) {
                web.setUrl(mHost, "/portal/apis/fileExplorer/fileExplorer.cgi").actHttps("", mParams);
            } else {
                web.setUrl(mHost, "/portal/apis/fileExplorer/fileExplorer.cgi").actGet(mParams);
            }

            // A null response body is treated as a time-out, whatever the status: the result is a
            // failure carrying the connect-time-out message.
            if(web.getResponse() == null) {
                if (mResult == null) {
                    mResult = new RetAiDataError();
                }
                mResult.setSuccess(false);
                mResult.setErrMsg(mContext.getString(R.string.msg_connect_time_out));
            } else if (web.getResponseStatus() == HttpURLConnection.HTTP_OK) {
                // Reached only for a non-null body with status 200. A non-null body with any other
                // status leaves mResult null, so null is returned.
                resultStr = web.getResponse();
                Gson gson = new Gson();
                // A body Gson cannot parse throws into the catch below, and the task returns null.
                // An empty body also parses to null.
                mResult = gson.fromJson(resultStr, new TypeToken<RetAiDataError>() {
                }.getType());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return mResult;
    }

    @Override
    protected void onPostExecute(RetAiDataError result) {
        super.onPostExecute(result);
    }
}
