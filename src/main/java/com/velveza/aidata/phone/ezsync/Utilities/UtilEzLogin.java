package com.velveza.aidata.phone.ezsync.Utilities;

import android.os.Build;

import com.velveza.aidata.phone.ezsync.cgis.CgiCallback;
import com.velveza.aidata.phone.ezsync.cgis.CgiService;
import com.velveza.aidata.phone.ezsync.cgis.RetrofitFactory;
import com.velveza.aidata.phone.ezsync.model.DeviceInfo;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.utility.helper.HelperLogin;

import org.json.JSONObject;

/**
 * This device's EzSync sign-in. device_login trades the member's NAS sid for a client_id; the
 * other ezsync.cgi requests name mDeviceInfo's client_id and user. Until a sign-in succeeds both
 * are null, so those requests are refused by the NAS.
 */
public class UtilEzLogin {
    private static UtilEzLogin sInstance;

    public DeviceInfo mDeviceInfo = new DeviceInfo(null, null);
    /** The NAS session the current client_id was given for. */
    private String mSid;

    public interface OnLoginListener {
        void onLogin(DeviceInfo deviceInfo);

        void onError(int errorCode);
    }

    public static synchronized UtilEzLogin getInstance() {
        if (sInstance == null) {
            sInstance = new UtilEzLogin();
        }
        return sInstance;
    }

    /** The ezsync.cgi service of member's NAS, https when the member is SSL only. */
    public static CgiService getService(Member member) {
        String scheme = "true".equalsIgnoreCase(member.getSSLOnly()) ? "https://" : "http://";
        return RetrofitFactory.createRetrofit(scheme + HelperLogin.getHost(member), CgiService.class);
    }

    /** Signed in for member's present NAS session. */
    public boolean isLogin(Member member) {
        return mDeviceInfo.getClientID() != null && member.getSid() != null && member.getSid().equals(mSid);
    }

    public void login(final Member member, final OnLoginListener listener) {
        getService(member).deviceLogin(CgiService.ACT_DEVICE_LOGIN, member.getSid(), Build.MODEL, "android")
                .enqueue(new CgiCallback() {
                    @Override
                    public void onSuccess(JSONObject reply) {
                        mDeviceInfo = new DeviceInfo(reply.optString("client_id"), reply.optString("user", member.getAcct()));
                        mSid = member.getSid();
                        listener.onLogin(mDeviceInfo);
                    }

                    @Override
                    public void onError(int errorCode) {
                        listener.onError(errorCode);
                    }
                });
    }

    /** Ends the device's sign-in on the NAS; the reply is not waited for. */
    public void logout(Member member) {
        if (mDeviceInfo.getClientID() != null) {
            getService(member).deviceLogout(CgiService.ACT_DEVICE_LOGOUT, mDeviceInfo.getClientID(), mDeviceInfo.getUser())
                    .enqueue(new CgiCallback() {
                        @Override
                        public void onSuccess(JSONObject reply) {
                        }

                        @Override
                        public void onError(int errorCode) {
                        }
                    });
        }
        mDeviceInfo = new DeviceInfo(null, null);
        mSid = null;
    }
}
