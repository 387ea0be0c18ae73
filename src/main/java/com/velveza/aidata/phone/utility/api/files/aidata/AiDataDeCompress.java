/*
 * Sends one request to the file-explorer CGI while a ProgressDialog is shown, and returns the raw
 * JSON text of a 200 reply, unparsed, as its String result. The dialog is built in the
 * constructor, shown in onPreExecute and dismissed in onPostExecute, which then shows the timeout
 * toast for a null response. The request is skipped when the task is cancelled or the activity is
 * finishing. Any Throwable from the request is swallowed, giving null.
 */
package com.velveza.aidata.phone.utility.api.files.aidata;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import biz.mosil.webtools.WebTools;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataGetListData;
import com.velveza.aidata.phone.utility.helper.HelperDialog;
import com.velveza.nasdata.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class AiDataDeCompress extends AsyncTask<Void, Void, String> {

    private Activity mParentActivity;

    private String mHost;
    private String mParams;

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

    private WebTools mWeb;
    private ArrayList<RetAiDataGetListData> mResult;

    public ArrayList<RetAiDataGetListData> getResult() {
        return mResult;
    }

    public AiDataDeCompress(Activity context, String host, String params) {
        this.mParentActivity = context;
        this.mHost = host;
        this.mParams = params;
        this.mDialog = new ProgressDialog(context);
        this.mDialog.setMessage(mParentActivity.getString(R.string.msg_waiting));
    }

    @Override
    protected void onPreExecute() {
        //*************************************************
        // ProgressDialog
        //*************************************************
        if (mDialog != null) {
            if (!mDialog.isShowing()) {
                mDialog.show();
            }
        }
        // AsyncTask's own onPreExecute does nothing, so calling super after showing the dialog
        // changes nothing.
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        String result = null;

        if (!isCancelled() && !mParentActivity.isFinishing())
            try {
                mWeb = new WebTools(mParentActivity);
                // The scheme comes from the application's useSSLConnection flag, so the activity's
                // application must be an AiDataApp.
                boolean isSSL = ((AiDataApp) mParentActivity.getApplicationContext()).useSSLConnection;
                if (isSSL)
                    mWeb.setUrl(mHost, "/portal/apis/fileExplorer/fileExplorer.cgi").actHttps("", mParams);
                else
                    mWeb.setUrl(mHost, "/portal/apis/fileExplorer/fileExplorer.cgi").actGet(mParams);
                // For any status other than 200, result stays null.
                if (mWeb.getResponseStatus() == HttpURLConnection.HTTP_OK) {
                    String jsonString = mWeb.getResponse();
                    Log.e("CGI Result : ", jsonString);
                    result = jsonString;

                }
            } catch (Throwable e) {
            }
        else {
            if (mWeb != null && isCancelled())
                mWeb.close();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // A finishing activity skips both the dismiss and the toast.
        if (!mParentActivity.isFinishing()) {
            if (mDialog != null) {
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }

            // The test is on mWeb's response, not on result, so a non-200 reply that has a body
            // shows no toast.
            if (mWeb.getResponse() == null) {
                // timeout
                HelperDialog.toast(mParentActivity, mParentActivity.getString(R.string.msg_connect_time_out));
            }
        }
    }
}
