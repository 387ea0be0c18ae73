package com.velveza.aidata.phone.utility.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.velveza.nasdata.R;

/**
 * Message dialogs and toasts. An empty or null title shows no title.
 */
public class HelperDialog {
    private final Context mContext;
    private final AlertDialog.Builder mBuilder;

    public HelperDialog(Context context, String title, String message) {
        mContext = context;
        mBuilder = getSimpleDialog(context, title, message);
    }

    public HelperDialog setPositive(String text, DialogInterface.OnClickListener listener) {
        mBuilder.setPositiveButton(text, listener);
        return this;
    }

    public HelperDialog setNegative(String text, DialogInterface.OnClickListener listener) {
        mBuilder.setNegativeButton(text, listener);
        return this;
    }

    /** The given OK button, and a Cancel button that only closes the dialog. */
    public HelperDialog setOkAndCancel(String okText, DialogInterface.OnClickListener okListener) {
        setPositive(okText, okListener);
        return setNegative(mContext.getString(R.string.cancel), doNothing());
    }

    public HelperDialog setOkAndCancel(DialogInterface.OnClickListener okListener) {
        return setOkAndCancel(mContext.getString(R.string.ok), okListener);
    }

    public AlertDialog getDialog() {
        return mBuilder.create();
    }

    /** A dialog with an OK button that closes it; callers may set their own buttons instead. */
    public static AlertDialog.Builder getSimpleDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(context.getString(R.string.ok), doNothing());
        return builder;
    }

    public static DialogInterface.OnClickListener doNothing() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
    }

    /** Shows a short toast; may be called from any thread (tasks call it in doInBackground). */
    public static void toast(final Context context, final String message) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
