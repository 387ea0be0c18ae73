package com.velveza.aidata.phone.module.api;

/**
 * The common part of every NAS reply: "success" and, on failure, "error_code". The field names
 * are the JSON keys Gson binds. error_msg is filled by the client from the code (or left null).
 */
public class RetAiDataError {
    private boolean success;
    /** -1 when the reply carried no code. */
    private int error_code = -1;
    private String error_msg;

    public RetAiDataError() {
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getErrCode() {
        return error_code;
    }

    public void setErrCode(int errCode) {
        this.error_code = errCode;
    }

    public String getErrMsg() {
        return error_msg;
    }

    public void setErrMsg(String errMsg) {
        this.error_msg = errMsg;
    }
}
