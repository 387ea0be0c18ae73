/*
 * Calls the server's fileExplorer download.cgi endpoint on a background thread and decodes the
 * JSON reply with Gson into a RetAiDataDelete. The constructor builds a waiting dialog.
 * onPreExecute shows it and onPostExecute dismisses it, so it stays up for the whole request.
 * doInBackground picks HTTPS or plain GET from the application's useSSLConnection flag, then
 * stores a successful reply in mResult and returns it. Any other outcome returns null. A missing
 * reply, or a server error code other than login time-out, also raises a toast. setParams can
 * replace the parameters before execute, because mParams is read only when doInBackground runs.
 */
package com.velveza.aidata.phone.utility.api.files.aidata;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import biz.mosil.webtools.WebTools;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.module.api.RetAiDataErrorMsg;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataDelete;
import com.velveza.aidata.phone.utility.helper.HelperDialog;
import com.velveza.nasdata.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.HttpURLConnection;

public class AiDataDownload extends AsyncTask<Void, Void,RetAiDataDelete> {

    private Context mContext;
    private ProgressDialog mDialog;
    private RetAiDataDelete mResult;
    private String mHost;
    private String mParams;
    /**
     * Stored by setPostData and returned by getPostData; the request itself sends mParams, not
     * this value.
     */
    private String mPostData;

    public Context getContext() {
        return mContext;
    }

    public void setParams(String params) {
        this.mParams = params;
    }

    public void setPostData(String params) {
        this.mPostData = params;
    }

    public String getPostData() {
        return mPostData;
    }

    public ProgressDialog getDialog() {
        return mDialog;
    }

    public RetAiDataDelete getResult() {
        return mResult;
    }


    /**
     * The context must be able to host a ProgressDialog, and its application context must be an
     * AiDataApp because doInBackground casts it to read the SSL flag.
     */
    public AiDataDownload(Context context, String host, String params) {
        this.mContext = context;
        this.mHost = host;
        this.mParams = params;
        this.mDialog = new ProgressDialog(context);
        this.mDialog.setMessage(mContext.getString(R.string.msg_waiting));
    }

    @Override
    protected void onPreExecute() {
        if (! mDialog.isShowing() ){
            mDialog.show();
        }
        super.onPreExecute();
    }

    @Override
    protected RetAiDataDelete doInBackground(Void... params) {
        WebTools web = new WebTools(mContext);
        // With useSSLConnection true the request goes through actHttps with an empty first
        // argument and mParams; otherwise mParams goes through actGet.
        if(((AiDataApp)mContext.getApplicationContext()).useSSLConnection){
            web.setUrl(mHost,"/portal/apis/fileExplorer/download.cgi")
                    .actHttps("",mParams);
        }else{
            web.setUrl(mHost,"/portal/apis/fileExplorer/download.cgi").
                    actGet(mParams);
        }

        // A null response is reported as a connection time-out; a non-null response with any
        // status other than 200 falls through without a message to the null return.
        if(web.getResponse() == null){
            HelperDialog.toast(mContext,mContext.getString(R.string.msg_connect_time_out));
        }else if(web.getResponseStatus() == HttpURLConnection.HTTP_OK){
            String jsonString = web.getResponse();
            Gson gson = new Gson();
            RetAiDataDelete result = gson.fromJson(jsonString, new TypeToken<RetAiDataDelete>() {}.getType());
            // Only a reply whose success flag is set is kept; on failure mResult keeps whatever it
            // held before.
            if(result.isSuccess()){
                mResult = result;
                return getResult();
            }else{
                // A login time-out error gets no toast, so in that case the caller sees only the
                // null result.
                if (result.getErrCode() != RetAiDataErrorMsg.ErrCode.LoginTimeOut.getValue()){
                    HelperDialog.toast(mContext, RetAiDataErrorMsg.getErrorMsg(mContext,result.getErrCode()));
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(RetAiDataDelete result) {
        super.onPostExecute(result);
        mDialog.dismiss();
    }
}
