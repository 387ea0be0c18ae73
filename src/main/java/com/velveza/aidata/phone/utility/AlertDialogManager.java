/*
 * Shows a confirmation dialog on the held activity; only OK starts the given intent, with the
 * caller's request code, and Cancel just closes the dialog.
 */
package com.velveza.aidata.phone.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.velveza.nasdata.R;

/**
 * Confirmation dialogs that start the next screen only when the user agrees.
 */
public class AlertDialogManager {
	private final Activity mActivity;

	public AlertDialogManager(Activity activity) {
		mActivity = activity;
	}

	public void showDisableAppLockerDialog(final Intent intent, final int requestCode) {
		new AlertDialog.Builder(mActivity)
				.setTitle(R.string.CONFIRMATION)
				.setMessage(R.string.msg_disable_app_locker)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Started for a result, so the answer comes back to this same activity's
						// onActivityResult under requestCode.
						mActivity.startActivityForResult(intent, requestCode);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}
}
