/*
 * Fetches a listing from fileExplorer.cgi for the host derived from a Member and decodes the reply
 * with Gson into a RetAiDataCompressList. Each entry of that list is then copied into an
 * ExtractionFile. onPreExecute shows a non-cancellable waiting dialog. The dialog field is
 * protected, and this class never dismisses it itself. doInBackground returns the built list, or
 * null when the request is skipped or fails before the list is created. The context must be an
 * Activity whose application is an AiDataApp.
 */
package com.velveza.aidata.phone.utility.api.files.aidata;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import biz.mosil.webtools.WebTools;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataCompressList;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataCompressListData;
import com.velveza.aidata.phone.utility.adapter.module.ExtractionFile;
import com.velveza.aidata.phone.utility.helper.HelperLogin;
import com.velveza.nasdata.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class AiDataExtractionList extends AsyncTask<String, String, ArrayList<ExtractionFile>> {

    private String mParams;
    private Context context;
    protected ProgressDialog mDialog;
    private String mHost;
    private WebTools mWeb;

    public AiDataExtractionList(Context context, Member member, String params) {
        super();
        this.context = context;
        // The host is derived from the member through HelperLogin.getHost rather than passed in
        // directly.
        mHost = HelperLogin.getHost(member);
        mParams = params;
        mDialog = new ProgressDialog(context);
        this.mDialog.setMessage(context.getString(R.string.msg_waiting));
    }

    @Override
    protected void onPreExecute() {
        if(mDialog != null && ! mDialog.isShowing()) {
            this.mDialog.show();
            // Cancelable is turned off right after show, so the user cannot back out of the dialog
            // while the listing loads.
            mDialog.setCancelable(false);
        }
        super.onPreExecute();
    }


    @Override
    protected ArrayList<ExtractionFile> doInBackground(String... params) {

        ArrayList<ExtractionFile> arrayList = null;
        String json_result = null;


        // The cast requires context to be an Activity; if the task is already cancelled or the
        // activity is finishing, no request is made and null is returned.
        if(!isCancelled() && !((Activity)context).isFinishing()){
            // Any Throwable inside this block is swallowed. If it happens before the list is
            // created the method returns null; if it happens partway through the loop, the entries
            // copied so far are returned.
            try{
                mWeb = new WebTools(context);
                if(((AiDataApp)context.getApplicationContext()).useSSLConnection ){
                    mWeb.setUrl(mHost,"/portal/apis/fileExplorer/fileExplorer.cgi")
                            .actHttps("",mParams);
                }else {
                    mWeb.setUrl(mHost, "/portal/apis/fileExplorer/fileExplorer.cgi").
                            actGet(mParams);
                }

                // On a non-200 status json_result stays null, Gson's fromJson returns null for it,
                // and the getData call below then throws, so the catch leaves arrayList null.
                if(mWeb.getResponseStatus() == HttpURLConnection.HTTP_OK){
                    json_result = mWeb.getResponse();
                }
                Gson gson = new Gson();
                RetAiDataCompressList retAiFileCompress = gson.fromJson(json_result, new TypeToken<RetAiDataCompressList>() {}.getType());

                arrayList = new ArrayList<>();
                for (RetAiDataCompressListData entry : retAiFileCompress.getData()){
                    ExtractionFile file = new ExtractionFile();
                    // Every entry starts out checked, so the whole listing is selected by default.
                    file.setChecked(true);
                    file.setAttributes(entry.getAttributes());//get Attributes
                    file.setDate(entry.getDate());// get Date
                    file.setEncrypted(entry.getEncrypted());//get Encrypted
                    file.setFileName(entry.getFilename());
                    file.setMethod(entry.getMethod());
                    file.setPackedsize(entry.getPackedsize());
                    file.setSize(entry.getSize());
                    file.setText(entry.getText());
                    arrayList.add(file);
                }
            }catch (Throwable e){

            }

        }else{
            if(mWeb != null && isCancelled()){
                mWeb.close();
            }
        }
        return arrayList;
    }
}
