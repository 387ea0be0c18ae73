package com.velveza.aidata.phone.activity.cloud.actions;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.utility.helper.HelperCompressExtract;

import java.util.ArrayList;

/**
 * The cancel action of a compress or extract notification. The notification's id is recorded in
 * mNotificationIdList: a job still waiting in the queue is dropped here, and a running job is
 * stopped on the NAS (AiDataStopCompressOrExtract) by its status poll, which checks this list.
 */
public class CancelNotificationReceiver extends BroadcastReceiver {

	public static ArrayList<Integer> mNotificationIdList;

	@Override
	public void onReceive(Context context, Intent intent) {
		int id = intent.getIntExtra("cancel_notify_id", -1);
		if (id == -1) {
			return;
		}

		if (mNotificationIdList == null) {
			mNotificationIdList = new ArrayList<Integer>();
		}
		if (!mNotificationIdList.contains(id)) {
			mNotificationIdList.add(id);
		}

		// A queued job has not been sent yet: it leaves the queue and never starts.
		if (AiDataApp.mCompressOrExtractList != null) {
			for (int i = AiDataApp.mCompressOrExtractList.size() - 1; i >= 0; i--) {
				HelperCompressExtract.CompressOrExtract task = AiDataApp.mCompressOrExtractList.get(i);
				if (task.getNotificationID() == id) {
					AiDataApp.mCompressOrExtractList.remove(i);
				}
			}
		}

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(id);
	}
}
