/*
 * Fetches data from fileExplorer.cgi and decodes the reply with Gson into a RetAiDataGetTree. When
 * the reply's success flag is set, its data list is stored in mResult and returned. Every other
 * path returns null with no message. No dialog is shown and onPostExecute is empty, so callers
 * receive the list through a subclass override or AsyncTask.get. The request runs as soon as the
 * task executes, with no cancellation or activity checks.
 */
package com.velveza.aidata.phone.utility.api.files.aidata;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import biz.mosil.webtools.WebTools;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.module.api.RetAiDataErrorMsg;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataGetTree;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataGetTreeData;
import com.velveza.nasdata.R;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class AiDataGetTree extends AsyncTask<Void, Void,ArrayList<RetAiDataGetTreeData>> {

    private ArrayList<RetAiDataGetTreeData> mResult;
    private Activity mParentActivity;
    private String mHost;
    private String mParams;
    private String mType;
    protected ProgressDialog mDialog;

    public ProgressDialog getDialog() {
        return mDialog;
    }

    public void setParams(String params) {
        this.mParams = params;
    }

    public ArrayList<RetAiDataGetTreeData> getResult() {
        return mResult;
    }


    /**
     * The activity's application context must be an AiDataApp; type is stored in mType.
     */
    public AiDataGetTree(Activity context, String host,String params, String type ) {
        this.mParentActivity = context;
        this.mHost = host;
        this.mParams = params;
        this.mType = type;
        this.mDialog = new ProgressDialog(context);
        this.mDialog.setMessage(mParentActivity.getString(R.string.msg_waiting));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(ArrayList<RetAiDataGetTreeData> result) {
    }

    @Override
    protected ArrayList<RetAiDataGetTreeData> doInBackground(Void... params) {
        // No cancellation or lifecycle check precedes the request, so it is sent even if the
        // activity is finishing.
        WebTools web = new WebTools(mParentActivity);
        if(((AiDataApp)mParentActivity.getApplicationContext()).useSSLConnection){
            web.setUrl(mHost,"/portal/apis/fileExplorer/fileExplorer.cgi")
            .actHttps("",mParams);
        }else{
            web.setUrl(mHost,"/portal/apis/fileExplorer/fileExplorer.cgi").
            actGet(mParams);
        }

        // A missing, empty or malformed body and a non-200 status all return null without any
        // message.
        if(web.getResponse() != null && web.getResponseStatus() == HttpURLConnection.HTTP_OK){
            String jsonString = web.getResponse();
            Gson gson = new Gson();
            try {
                // Only JsonParseException is caught around decoding, so a malformed body ends in
                // the null return instead of an exception.
                RetAiDataGetTree result = gson.fromJson(jsonString, new TypeToken<RetAiDataGetTree>() {}.getType());
                // Gson returns null for an empty body, hence the null check before isSuccess; a
                // reply without the success flag returns null.
                if(result != null && result.isSuccess()){
                    mResult = result.getData();
                    return getResult();
                }else{
                    if(result != null && result.getErrCode() == RetAiDataErrorMsg.ErrCode.LoginTimeOut.getValue()){
                    }
                }
            } catch (JsonParseException e) {}
        }
        return null;
    }
}
