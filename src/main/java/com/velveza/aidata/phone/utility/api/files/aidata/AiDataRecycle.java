/*
 * Runs one request to the NAS portal off the main thread and returns the raw response body as a
 * string. The request goes either to the recycle-bin settings endpoint or to the file explorer
 * endpoint. The constructor builds a waiting dialog; onPreExecute shows it and onPostExecute
 * dismisses it, so the task has to be created and executed where UI work is allowed. The
 * application-wide useSSLConnection flag picks the transport: actHttps for HTTPS, actGet for plain
 * HTTP.
 */
package com.velveza.aidata.phone.utility.api.files.aidata;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import biz.mosil.webtools.WebTools;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.module.api.RetAiDataError;
import com.velveza.nasdata.R;

public class AiDataRecycle extends AsyncTask<Void, Void, String> {
    private Context mContext;
    private String mHost;
    private String mParams;
    private ProgressDialog mDialog;
    private RetAiDataError mResult;
    /**
     * Chooses the endpoint: true sends the request to recyclebin.cgi, false to fileExplorer.cgi.
     */
    private boolean mEmpty;
    private String mSharedFolderId;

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

    public void setSharedFolderId(String sharedFolderId) {
        mSharedFolderId = sharedFolderId;
    }

    public AiDataRecycle(Context context, String host, String params, boolean isEmpty) {
        mContext = context;
        mHost = host;
        // Escapes '#' as %23 so it stays part of a value in the query string instead of starting a
        // URL fragment; for example "a#b" becomes "a%23b". setParams stores its argument as given,
        // without this escaping.
        mParams = params.replace("#", "%23");
        mDialog = new ProgressDialog(context);
        mDialog.setMessage(mContext.getString(R.string.msg_waiting));
        mEmpty = isEmpty;
    }

    @Override
    protected void onPreExecute() {
        // Show waiting
        if (!mDialog.isShowing())
            mDialog.show();

        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... voids) {
        String resultStr = "";

        WebTools web = new WebTools(mContext);
        // Casting the application context to AiDataApp requires the app to run with that
        // Application class; otherwise a ClassCastException ends the background work.
        if (((AiDataApp) mContext.getApplicationContext()).useSSLConnection) {
            web.setUrl(mHost, mEmpty ? "/portal/apis/settings/recyclebin.cgi" : "/portal/apis/fileExplorer/fileExplorer.cgi").actHttps("", mParams);
        } else {
            web.setUrl(mHost, mEmpty ? "/portal/apis/settings/recyclebin.cgi" : "/portal/apis/fileExplorer/fileExplorer.cgi").actGet(mParams);
        }

        resultStr = web.getResponse();

        return resultStr;
    }

    @Override
    protected void onPostExecute(String resultStr) {
        super.onPostExecute(resultStr);

        mDialog.dismiss();
    }
}
