/*
 * Re-sends a login request to login.cgi with the member's stored session id and reports whether
 * the server accepted it. HTTPS is used when the app-wide SSL flag is set or when the member's
 * SSL-only setting equals "true" in any letter case. A null member, a null reply, an unsuccessful
 * reply or a failed parse all give false.
 */
package com.velveza.aidata.phone.utility.api.files.aidata;

import android.app.Activity;
import android.os.AsyncTask;

import biz.mosil.webtools.WebTools;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.login.params.ParamAiDataLogin;
import com.velveza.aidata.phone.module.api.login.result.RetAiDataLogin;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

public class AiDataLoginRevive extends AsyncTask<Void, Void, Boolean> {
    
    private WebTools mWeb;
    private Member mMember;
    protected Activity mParentActivity;

    public Member getMember() {
        return mMember;
    }

    public AiDataLoginRevive(Activity activity, Member member) {
        mParentActivity = activity;
        mMember = member;
        // The WebTools instance is created once here and reused by doInBackground for the single
        // request this task sends.
        mWeb = new WebTools(mParentActivity);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if(mMember != null){
            mWeb.setUrl(mMember.getHost(),"/portal/apis/login.cgi");
            // getSSLOnly is called with equalsIgnoreCase on it, so it must not be null; "TRUE"
            // forces HTTPS just as "true" does.
            if(((AiDataApp)mParentActivity.getApplicationContext()).useSSLConnection
                    || mMember.getSSLOnly().equalsIgnoreCase("true")){
                mWeb.actHttps("",ParamAiDataLogin.getAiCloudReviveParam(mMember.getSid()));
            }else{
                mWeb.actGet(ParamAiDataLogin.getAiCloudReviveParam(mMember.getSid()));
            }

            // The fresh RetAiDataLogin gives the catch an object to mark unsuccessful, so a parse
            // failure still reaches the false return below.
            RetAiDataLogin result = new RetAiDataLogin();

            try{
                String jsonString = mWeb.getResponse();
                Gson gson = new Gson();
                result = gson.fromJson(jsonString, new TypeToken<RetAiDataLogin>() {}.getType());
            }catch(JsonParseException e){
                result.setSuccess(false);
            }

            // Gson returns null for a null or empty response body, which this check maps to false.
            if(result == null){
                return false;
            }else if(result.isSuccess()){
                return true;
            }
        }
        return false;
    }
}
