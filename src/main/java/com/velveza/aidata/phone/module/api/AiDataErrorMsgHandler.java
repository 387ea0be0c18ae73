package com.velveza.aidata.phone.module.api;

import android.content.Context;

import com.velveza.library.login.Define;
import com.velveza.nasdata.R;

/**
 * Error text for the recycle-bin actions: the generic text of the code, led by what failed.
 */
public class AiDataErrorMsgHandler {

    public static String getErrorMsg(Context context, Define.actErrorType type, int code) {
        String cause = RetAiDataErrorMsg.getErrorMsg(context, code);
        switch (type) {
            case recycle_empty:
                return context.getString(R.string.nas_error_recycle_empty, cause);
            case recycle_restore:
                return context.getString(R.string.nas_error_recycle_restore, cause);
            default:
                return cause;
        }
    }
}
