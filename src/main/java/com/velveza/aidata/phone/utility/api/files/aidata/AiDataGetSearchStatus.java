/*
 * Queries fileExplorer.cgi with the caller's parameters and returns the raw response body for an
 * HTTP 200 reply. Any other status or a thrown Throwable gives null. No cancellation or activity
 * state is checked before the request. The dialog built in the constructor is exposed through
 * getDialog but not shown here. Because onPostExecute does nothing with the body, callers get it
 * from their own override or from AsyncTask.get.
 */
package com.velveza.aidata.phone.utility.api.files.aidata;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import biz.mosil.webtools.WebTools;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataGetListData;
import com.velveza.nasdata.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class AiDataGetSearchStatus extends AsyncTask<Void, Void,String> {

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


    /**
     * The activity's application context must be an AiDataApp, and the activity supplies the
     * dialog's message string.
     */
    public AiDataGetSearchStatus(Activity context, String host, String params) {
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
        // Every Throwable from building, sending or reading the request is absorbed here, leaving
        // result null.
        try{
            mWeb = new WebTools(mParentActivity);

            if(((AiDataApp)mParentActivity.getApplicationContext()).useSSLConnection ){
                mWeb.setUrl(mHost,"/portal/apis/fileExplorer/fileExplorer.cgi")
                        .actHttps("",mParams);
            }else {
                mWeb.setUrl(mHost, "/portal/apis/fileExplorer/fileExplorer.cgi").
                        actGet(mParams);
            }

            // Only status 200 copies the body into result; a reply with any other status is
            // discarded.
            if(mWeb.getResponseStatus() == HttpURLConnection.HTTP_OK){
                result = mWeb.getResponse();
            }
        }catch (Throwable e){
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        if(!mParentActivity.isFinishing()){

        }
    }
}
