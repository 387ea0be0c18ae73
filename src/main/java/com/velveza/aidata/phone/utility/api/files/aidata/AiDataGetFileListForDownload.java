/*
 * Sends the same fileExplorer.cgi request as the listing task but works from a plain Context and
 * leaves the dialog alone. The ProgressDialog is built in the constructor and exposed through
 * getDialog, while onPreExecute and onPostExecute only defer to AsyncTask. doInBackground returns
 * the raw body on HTTP 200. It returns null on cancellation, another status or any thrown error.
 */
package com.velveza.aidata.phone.utility.api.files.aidata;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import biz.mosil.webtools.WebTools;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataGetListData;
import com.velveza.nasdata.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class AiDataGetFileListForDownload extends AsyncTask<Void, Void,String> {

    private ArrayList<RetAiDataGetListData> mResult;
    private String mParams;
    private Context mContext;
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
     * The context's application context must be an AiDataApp, and the context supplies the
     * dialog's message string.
     */
    public AiDataGetFileListForDownload(Context context, String host, String params) {
        this.mContext = context;
        this.mHost = host;
        this.mParams = params;
        this.mDialog = new ProgressDialog(context);
        this.mDialog.setMessage(mContext.getString(R.string.msg_waiting));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        String result = null;
        // Only cancellation is checked before the request; no activity lifecycle state is
        // consulted, since the task holds only a Context.
        if(!isCancelled()){
            // Ordinary exceptions are printed by the inner catch and Errors are swallowed by the
            // outer one; both leave result null.
            try{
                try{
                    mWeb = new WebTools(mContext);

                    if(((AiDataApp)mContext.getApplicationContext()).useSSLConnection ){
                        mWeb.setUrl(mHost,"/portal/apis/fileExplorer/fileExplorer.cgi")
                                .actHttps("",mParams);
                    }else {
                        mWeb.setUrl(mHost, "/portal/apis/fileExplorer/fileExplorer.cgi").
                                actGet(mParams);
                    }

                    if(mWeb.getResponseStatus() == HttpURLConnection.HTTP_OK){
                        result = mWeb.getResponse();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }catch (Throwable e){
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
        super.onPostExecute(result);
    }
}
