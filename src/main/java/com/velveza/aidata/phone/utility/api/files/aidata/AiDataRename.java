/*
 * Sends a rename request to the NAS file explorer endpoint in the background and turns the JSON
 * reply into a RetAiDataError. A waiting dialog built in the constructor is shown before the
 * request and dismissed afterwards. The parsed result is both returned and kept for getResult.
 * Only an HTTP 200 reply is parsed; any other status, or a body Gson rejects, gives null.
 */
package com.velveza.aidata.phone.utility.api.files.aidata;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import biz.mosil.webtools.WebTools;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.module.api.RetAiDataError;
import com.velveza.aidata.phone.module.api.RetAiDataErrorMsg;
import com.velveza.nasdata.R;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.net.HttpURLConnection;

public class AiDataRename extends AsyncTask<Void, Void, RetAiDataError> {
    private Context mContext;
    private String mHost;
    private String mParams;
    private ProgressDialog mDialog;
    private RetAiDataError mResult;

    public Context getContext() {
        return mContext;
    }

    public void setParams(String params) {
        mParams = params;
    }

    public ProgressDialog getDialog() {
        return mDialog;
    }

    public RetAiDataError getResult() {
        return mResult;
    }

    public AiDataRename(Context context, String host, String params) {
        mContext = context;
        mHost = host;
        // The parameters are used exactly as given; unlike the recycle task, a raw '#' is not
        // escaped here.
        mParams = params;
        mDialog = new ProgressDialog(context);
        mDialog.setMessage(mContext.getString(R.string.msg_waiting));
    }

    @Override
    protected void onPreExecute() {
        // Show waiting
        if (!mDialog.isShowing())
            mDialog.show();

        super.onPreExecute();
    }

    @Override
    protected RetAiDataError doInBackground(Void... arg0) {
        String resultStr = "";

        WebTools web = new WebTools(mContext);
        if (((AiDataApp) mContext.getApplicationContext()).useSSLConnection) {
            web.setUrl(mHost, "/portal/apis/fileExplorer/fileExplorer.cgi").actHttps("", mParams);
        } else {
            web.setUrl(mHost, "/portal/apis/fileExplorer/fileExplorer.cgi").actGet(mParams);
        }

        // Any status other than 200 skips parsing, leaves mResult unset and returns null.
        if (web.getResponseStatus() == HttpURLConnection.HTTP_OK) {
            resultStr = web.getResponse();
            Gson gson = new Gson();
            try {
                // An empty body makes Gson return null, which is returned as is, because the
                // message fill-in below checks for null first.
                mResult = gson.fromJson(resultStr, new TypeToken<RetAiDataError>() {}.getType());
                // A refusal carries only its code; RenameActivity shows the text.
                if (mResult != null && !mResult.isSuccess() && mResult.getErrMsg() == null) {
                    // A localized text looked up from the error code is filled in only when the
                    // server sent no message, so a message from the server is kept.
                    mResult.setErrMsg(RetAiDataErrorMsg.getErrorMsg(mContext, mResult.getErrCode()));
                }
                return mResult;
            } catch (JsonParseException e) {}
        }

        // Also reached when parsing throws JsonParseException, which is swallowed without logging.
        return null;
    }

    @Override
    protected void onPostExecute(RetAiDataError result) {
        super.onPostExecute(result);

        mDialog.dismiss();
    }
}
