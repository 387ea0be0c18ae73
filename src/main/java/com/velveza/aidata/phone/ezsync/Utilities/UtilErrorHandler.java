/*
 * Turns a numeric error code into a localized message and shows it in an alert dialog on the
 * calling screen. Every overload falls through to the four-argument handleError, which fills in -1
 * for a missing code and null for missing listeners. That method picks the message text, then
 * passes it to showErrorDialog only while the activity is still alive. The context must be an
 * Activity, because the liveness check casts it.
 */
package com.velveza.aidata.phone.ezsync.Utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.nasdata.R;

public class UtilErrorHandler {


    /**
     * With no code given, -1 is used, so the caller gets the msg_connect_error text.
     */
    public static void handleError(Context context)
    {
        handleError(context,-1,null);
    }

    public static void handleError(Context context, int errorCode)
    {
        handleError(context, errorCode, null);
    }

    /**
     * The positive listener is passed on unchanged, and no negative listener is given, so the
     * dialog has only the OK button.
     */
    public static void handleError(Context context, int errorCode, DialogInterface.OnClickListener postiveListener)
    {
        handleError(context,errorCode,postiveListener,null);
    }

    public static void handleError(Context context, int errorCode, DialogInterface.OnClickListener postiveListener, DialogInterface.OnClickListener negativeListener)
    {
        // Any code not listed in the switch keeps this UNKNOWN_ERROR text. For example, 404 or 0
        // shows the generic message.
        String errorMsg = context.getString(R.string.UNKNOWN_ERROR);
        switch (errorCode)
        {
            case -1: //msg_connect_error
                errorMsg = context.getString(R.string.msg_connect_error);
                break;
            case 5000:
                errorMsg = context.getString(R.string.SESSION_TIMEOUT);
                break;
            case 5001:
                errorMsg = context.getString(R.string.AUTHEN_FAIL);
                break;
            case 5005:
                errorMsg = context.getString(R.string.err_msg_5005);
                break;
            case 5008:
                errorMsg = context.getString(R.string.msg_already_folder_or_file);
                break;
            case 5009:
                // Codes 5009, 5015 and 5020 all use the same volume message, formatted with the
                // server name of AiDataApp.currentMember. That member must be set before one of
                // these codes arrives.
                errorMsg = context.getString(R.string.ezsync_volume_problem, AiDataApp.currentMember.getServerName());
                break;
            case 5011:
                errorMsg = context.getString(R.string.err_msg_5011);
                break;
            case 5015:
                errorMsg = context.getString(R.string.ezsync_volume_problem, AiDataApp.currentMember.getServerName());
                break;
            case 5019:
                errorMsg = context.getString(R.string.err_msg_5019);
                break;
            case 5020:
                errorMsg = context.getString(R.string.ezsync_volume_problem, AiDataApp.currentMember.getServerName());
                break;
            case 5025:
                errorMsg = context.getString(R.string.msg_acl_deny_multi_file_action);
                break;
            case 5302:
                errorMsg = context.getString(R.string.err_msg_5302);
                break;
            case 5401: //CANNOT_APPLY
                errorMsg = context.getString(R.string.CANNOT_APPLY);
                break;
            case -3:
                // For -3 the message is built from two resources, with the ezsync_manager name
                // filled into the recycle_bin_not_enable text.
                String serviceName = context.getString(R.string.ezsync_manager);
                errorMsg = context.getString(R.string.recycle_bin_not_enable, serviceName);
                break;
        }
        // A dialog is only built for an activity that is neither destroyed nor finishing, so a
        // screen that is closing gets no window attached to it. In that case the error is dropped
        // silently.
        if (!((Activity) context).isDestroyed() && !((Activity) context).isFinishing()) {
            showErrorDialog(context, errorMsg, postiveListener, negativeListener);
        }
    }

    private static void showErrorDialog(Context context, String msg, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.CONFIRMATION));
        builder.setMessage(msg);
        // The OK button is always added. When positiveListener is null, the dialog simply closes
        // on tap. The Cancel button is added only when a negative listener is supplied.
        builder.setPositiveButton(R.string.ok,  positiveListener);
        if (negativeListener!=null)
        {
            builder.setNegativeButton(context.getString(R.string.cancel), negativeListener);
        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
