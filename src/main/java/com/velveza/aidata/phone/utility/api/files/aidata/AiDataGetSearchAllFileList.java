/*
 * Sends a request to fileExplorer.cgi and returns only the string under the reply's "pid" key, not
 * the full body. The request is skipped, and null returned, when the task is cancelled or the
 * parent activity is finishing. A non-200 status also yields null. So does a body that is not JSON
 * or lacks the key, because the catch resets result. The dialog built in the constructor is
 * exposed through getDialog but never shown by this class.
 */
package com.velveza.aidata.phone.utility.api.files.aidata;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import biz.mosil.webtools.WebTools;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataGetListData;
import com.velveza.nasdata.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

public class AiDataGetSearchAllFileList extends AsyncTask<Void, Void,String> {

    private ArrayList<RetAiDataGetListData> mResult;
    private String mParams;
    private Activity mParentActivity;
    private String mHost;
    private WebTools mWeb;
    private ProgressDialog mDialog;

    public WebTools getWeb() {
        return mWeb;
    }

    public void setParams(String params) {
        this.mParams = params;
    }

    public ProgressDialog getDialog() {
        return mDialog;
    }

    public ArrayList<RetAiDataGetListData> getResult() {
        return mResult;
    }


    public AiDataGetSearchAllFileList(Activity context, String host, String params) {
        this.mParentActivity = context;
        this.mHost = host;
        this.mParams = params;
        this.mDialog = new ProgressDialog(context);
        this.mDialog.setMessage(mParentActivity.getString(R.string.msg_waiting));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        String result = null;
        // Both the cancellation flag and the activity's finishing state are checked once, before
        // the request; neither is rechecked after it.
        if(!isCancelled() && !mParentActivity.isFinishing()){
            try{
                mWeb = new WebTools(mParentActivity);

                if(((AiDataApp)mParentActivity.getApplicationContext()).useSSLConnection ){
                    mWeb.setUrl(mHost,"/portal/apis/fileExplorer/fileExplorer.cgi")
                            .actHttps("",mParams);
                }else {
                    mWeb.setUrl(mHost, "/portal/apis/fileExplorer/fileExplorer.cgi").
                            actGet(mParams);
                }

                if(mWeb.getResponseStatus() == HttpURLConnection.HTTP_OK){
                    result = mWeb.getResponse();
                    // Each 200 reply is written in full to the error log under the tag "CGI Result
                    // : " before it is parsed.
                    Log.e("CGI Result : ",result);

                    // If the body is not JSON or has no "pid", this throws and the catch drops the
                    // raw body, so the caller gets null, not the whole reply as a pid.
                    JSONObject jsonResponse = new JSONObject(result);
                    result = jsonResponse.getString("pid");


                }
            }catch (Throwable e){
                result = null;
            }
        }else{
            if(mWeb != null && isCancelled()){
                mWeb.close();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // onPostExecute leaves the pid untouched, so callers read it through a subclass override
        // or AsyncTask.get.
        if(!mParentActivity.isFinishing()){

        }
    }
}
