/*
 * Maps a NAS error code to localized text. Each known code gets its own string, codes 5009, 5015
 * and 5020 share one volume message, and any other code falls back to a generic string formatted
 * with the number. ErrCode names the codes that have their own string, but getErrorMsg switches on
 * raw integers and does not use it.
 */
package com.velveza.aidata.phone.module.api;

import android.content.Context;

import com.velveza.nasdata.R;

/**
 * Text for the NAS error codes a reply's "error_code" carries.
 */
public class RetAiDataErrorMsg {

    public enum ErrCode {
        LoginTimeOut(5000),
        AuthFail(5001),
        InvalidParam(5005),
        AlreadyExists(5008),
        NotFound(5011),
        IntoItself(5016),
        Stopped(5019),
        PermissionDenied(5025),
        Unsupported(5302),
        BadArchive(5602),
        ArchivePassword(5603),
        FolderExists(6008);

        private final int mValue;

        ErrCode(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * For example, 5015 picks the shared volume text, while 1234 reaches default and returns
     * nas_error_other with 1234 as its format argument. The -1 that RetAiDataError holds when a
     * reply had no code also lands in default.
     */
    public static String getErrorMsg(Context context, int code) {
        int res;
        switch (code) {
            case 5000: res = R.string.nas_error_5000; break;
            case 5001: res = R.string.nas_error_5001; break;
            case 5005: res = R.string.nas_error_5005; break;
            case 5008: res = R.string.nas_error_5008; break;
            case 5009:
            case 5015:
            case 5020: res = R.string.nas_error_volume; break;
            case 5011: res = R.string.nas_error_5011; break;
            case 5016: res = R.string.nas_error_5016; break;
            case 5019: res = R.string.nas_error_5019; break;
            case 5025: res = R.string.nas_error_5025; break;
            case 5302: res = R.string.nas_error_5302; break;
            case 5602: res = R.string.nas_error_5602; break;
            case 5603: res = R.string.nas_error_5603; break;
            case 6008: res = R.string.nas_error_6008; break;
            default:
                return context.getString(R.string.nas_error_other, code);
        }
        return context.getString(res);
    }
}
