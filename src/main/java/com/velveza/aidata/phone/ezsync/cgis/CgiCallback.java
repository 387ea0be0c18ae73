package com.velveza.aidata.phone.ezsync.cgis;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Reads a JSON reply of the NAS CGIs: "success" true goes to onSuccess; otherwise onError gets the
 * reply's "error_code" (also from an HTTP error body), -1 when nothing came back or the request
 * failed, and -2 when the reply could not be read. A cancelled call reports nothing.
 */
public abstract class CgiCallback implements Callback<ResponseBody> {

    public abstract void onSuccess(JSONObject reply);

    public abstract void onError(int errorCode);

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        ResponseBody body = response.body() != null ? response.body() : response.errorBody();
        if (body == null) {
            onError(-1);
            return;
        }
        JSONObject reply;
        try {
            reply = new JSONObject(body.string());
        } catch (Exception e) {
            e.printStackTrace();
            onError(-2);
            return;
        }
        if (reply.optBoolean("success", false)) {
            onSuccess(reply);
        } else {
            onError(reply.optInt("error_code", -1));
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        if (!call.isCanceled()) {
            onError(-1);
        }
    }
}
