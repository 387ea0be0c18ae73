/*
 * Requests a file listing from the server's fileExplorer.cgi on a background thread and hands back
 * the raw response body as a String, leaving parsing to the caller. A waiting dialog is shown in
 * onPreExecute and dismissed in onPostExecute. Both steps are guarded by the parent activity's
 * lifecycle state. The body is returned only for an HTTP 200 reply. Cancellation, a finishing
 * activity, another status or any thrown error give null. getWeb exposes the WebTools instance
 * once doInBackground has created it.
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

public class AiDataGetFileList extends AsyncTask<Void, Void,String> {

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
     * The activity owns the dialog and supplies the application context, which must be an
     * AiDataApp for the SSL flag lookup.
     */
    public AiDataGetFileList(Activity context, String host, String params) {
        this.mParentActivity = context;
        this.mHost = host;
        this.mParams = params;
        this.mDialog = new ProgressDialog(context);
        this.mDialog.setMessage(mParentActivity.getString(R.string.msg_waiting));
    }

    @Override
    protected void onPreExecute() {
        if(mDialog != null && ! mDialog.isShowing()) {
            // isDestroyed is checked as well as isFinishing because showing a dialog on a
            // destroyed activity can throw.
            if(!mParentActivity.isFinishing() &&
                    !mParentActivity.isDestroyed()){
                this.mDialog.show();
            }
        }
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        String result = null;
        // A cancelled task or a finishing activity skips the request entirely and null is
        // returned.
        if(!isCancelled() && !mParentActivity.isFinishing()){
            try{
                // The inner catch prints ordinary exceptions; the outer one absorbs Errors, which
                // are Throwables but not Exceptions; either way result stays null.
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
        // When the activity is finishing the dialog is left as it is rather than dismissed.
        if(!mParentActivity.isFinishing()){
            if(mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
    }
}
