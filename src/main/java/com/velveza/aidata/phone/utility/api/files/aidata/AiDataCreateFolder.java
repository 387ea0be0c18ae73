/*
 * Creates a folder through the file-explorer CGI and returns a RetAiDataCreateFolder. The scheme
 * comes from the application's useSSLConnection flag rather than a constructor argument. A failed
 * reply gets a localised message looked up from its error code, with an already-exists code
 * reported as the folder-exists message. A timeout shows a toast and leaves the result null.
 */
package com.velveza.aidata.phone.utility.api.files.aidata;

import android.content.Context;
import android.os.AsyncTask;

import biz.mosil.webtools.WebTools;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.module.api.RetAiDataErrorMsg;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataCreateFolder;
import com.velveza.aidata.phone.utility.helper.HelperDialog;
import com.velveza.nasdata.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.HttpURLConnection;

public class AiDataCreateFolder extends AsyncTask<Void, Void, RetAiDataCreateFolder> {

    private RetAiDataCreateFolder mResult;

    private String mHost;
    private Context mContext;
    private String mParams;

    public Context getContext() {
        return mContext;
    }

    public void setParams(String params) {
        this.mParams = params;
    }

    public RetAiDataCreateFolder getResult() {
        return mResult;
    }

    public AiDataCreateFolder(Context context, String host, String params) {
        this.mContext = context;
        this.mHost = host;
        this.mParams = params;
    }

    @Override
    protected RetAiDataCreateFolder doInBackground(Void... params) {
        WebTools web = new WebTools(mContext);
        RetAiDataCreateFolder result = null;
        // The cast throws ClassCastException unless the context's application is an AiDataApp. It
        // runs outside the try, so that failure is not caught here.
        boolean isSSL = ((AiDataApp) mContext.getApplicationContext()).useSSLConnection;
        // The request runs before the try, so only the response handling below is guarded.
        if (isSSL)
            web.setUrl(mHost, "/portal/apis/fileExplorer/fileExplorer.cgi").actHttps("", mParams);
        else
            web.setUrl(mHost, "/portal/apis/fileExplorer/fileExplorer.cgi").actGet(mParams);
        try {
            // timeout
            if (web.getResponse() == null) {
                HelperDialog.toast(mContext, mContext.getString(R.string.msg_connect_time_out));
                // success
            } else if (web.getResponseStatus() == HttpURLConnection.HTTP_OK) {
                String jsonString = web.getResponse();
                Gson gson = new Gson();

                result = gson.fromJson(jsonString, new TypeToken<RetAiDataCreateFolder>() {
                }.getType());
                if (result != null) {
                    mResult = result;
                    if (!mResult.isSuccess()) {
                        // An already-exists code is replaced by FolderExists before the lookup, so
                        // the message names a folder. Every other code is looked up as it came.
                        if (mResult.getErrCode() == RetAiDataErrorMsg.ErrCode.AlreadyExists.getValue()) {
                            mResult.setErrMsg(RetAiDataErrorMsg.getErrorMsg(mContext, RetAiDataErrorMsg.ErrCode.FolderExists.getValue()));
                        } else {
                            mResult.setErrMsg(RetAiDataErrorMsg.getErrorMsg(mContext, mResult.getErrCode()));

                        }
                    }
                }
            }
        } catch (Exception e) {
            // A parse or lookup failure yields an empty result object rather than null.
            mResult = new RetAiDataCreateFolder();
        }
        return getResult();
    }
}
