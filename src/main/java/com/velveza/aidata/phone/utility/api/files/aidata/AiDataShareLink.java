/*
 * Asks the NAS file explorer endpoint for a share link in the background and parses the JSON reply
 * into a RetAiDataShareLink. The constructor prepares a waiting dialog that onPreExecute shows and
 * onPostExecute dismisses. A parsed reply is stored and returned only when it reports success;
 * every other outcome returns null and leaves mResult unset. File name and extension are held with
 * getters and setters, but the request itself uses only the host and the parameter string.
 */
package com.velveza.aidata.phone.utility.api.files.aidata;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import biz.mosil.webtools.WebTools;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataShareLink;
import com.velveza.nasdata.R;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.net.HttpURLConnection;

public class AiDataShareLink extends AsyncTask<Void, Void, RetAiDataShareLink> {
    private Context mContext;
    private String mHost;
    /**
     * Starts as an empty string, but the constructor overwrites it with its argument, which may be
     * null.
     */
    private String mFileName = "";
    /**
     * Stays empty unless setFileExt is called; the constructor does not set it.
     */
    private String mFileExt = "";
    private String mParams;
    private ProgressDialog mDialog;
    private RetAiDataShareLink mResult;

    public Context getContext() {
        return mContext;
    }

    public AiDataShareLink(Context context, String host, String fileName, String params) {
        mContext = context;
        mHost = host;
        mFileName = fileName;
        mParams = params;
        mDialog = new ProgressDialog(context);
        mDialog.setMessage(mContext.getString(R.string.msg_waiting));
    }

    public void setFileName(String filename) {
        mFileName = filename;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileExt(String fileext) {
        mFileExt = fileext;
    }

    public String getFileExt() {
        return mFileExt;
    }

    public void setParams(String params) {
        mParams = params;
    }

    public ProgressDialog getDialog() {
        return mDialog;
    }

    public RetAiDataShareLink getResult() {
        return mResult;
    }

    @Override
    protected void onPreExecute() {
        // Show waiting
        if (!mDialog.isShowing())
            mDialog.show();

        super.onPreExecute();
    }

    @Override
    protected RetAiDataShareLink doInBackground(Void... voids) {
        String resultStr = "";

        WebTools web = new WebTools(mContext);
        if (((AiDataApp) mContext.getApplicationContext()).useSSLConnection) {
            web.setUrl(mHost, "/portal/apis/fileExplorer/fileExplorer.cgi").actHttps("", mParams);
        } else {
            web.setUrl(mHost, "/portal/apis/fileExplorer/fileExplorer.cgi").actGet(mParams);
        }

        // Any status other than 200 skips parsing and yields null, and the body is not logged in
        // that case. An empty or malformed body yields null too.
        if (web.getResponseStatus() == HttpURLConnection.HTTP_OK) {
            resultStr = web.getResponse();
            // Every 200 reply body is logged before parsing, whatever it contains.
            Log.i("ShareLink", resultStr);
            Gson gson = new Gson();
            try {
                // Parsed into a local first so that mResult is assigned only for a reply that
                // reports success.
                RetAiDataShareLink result = gson.fromJson(resultStr, new TypeToken<RetAiDataShareLink>() {}.getType());
                if (result != null && result.isSuccess()) {
                    mResult = result;
                    return getResult();
                } else {
                    // A reply that reports failure is logged a second time and falls through to
                    // return null.
                    Log.i("ShareLink", resultStr);
                }
            } catch (JsonParseException e) {}
        }

        return null;
    }

    @Override
    protected void onPostExecute(RetAiDataShareLink result) {
        super.onPostExecute(result);

        mDialog.dismiss();
    }
}
