/*
 * Builds and posts an ongoing notification for a long task, with an optional tap target and a
 * cancel action. The order of calls matters. setAclPrivilege must come before setPendingIntent.
 * The intent setters must come before the build overloads that read their fields. A build method
 * must come before setProgress, notifyNotification or cancelNotification, because the manager and
 * builder exist only after a build. The id given to notify and cancel names the notification, and
 * the intent setters use the same number as their request code.
 */
package com.velveza.aidata.phone.utility.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velveza.aidata.phone.activity.cloud.FileListActivity;
import com.velveza.aidata.phone.activity.cloud.actions.CancelNotificationReceiver;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.module.Member;
import com.velveza.nasdata.R;

public class HelperNotification
{
	private Context context;
	private NotificationManager mNotifyManager;
	private Notification.Builder mBuilder;
	private int mAclPrivilege;
	/**
	 * Set by setPendingIntent and setCancelPendingIntent, and read only by the build overloads
	 * that take no intents.
	 */
	private PendingIntent contentIntent = null;
	private PendingIntent cancelIntent = null;
	private static final String CHANNEL_ID = "compress_extract";
	/** From Android 12 a PendingIntent must say whether it may be changed. */
	private static final int IMMUTABLE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
	
	public HelperNotification(final Context context){
		this.context = context;
	}

	/** From Android 8 a notification is shown only in a channel. */
	private Notification.Builder newBuilder(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			mNotifyManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.notification_channel_tasks), NotificationManager.IMPORTANCE_LOW));
			return new Notification.Builder(context, CHANNEL_ID);
		}
		return new Notification.Builder(context);
	}
	
	/**
	 * Ongoing, so the user cannot swipe it away, and the time is hidden; it uses the stored
	 * intents, which stay null unless their setters ran.
	 */
	public void buildNotification(String title, String msg, int iconId){

	    mNotifyManager =
		        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    mBuilder = newBuilder();
	    mBuilder.setContentTitle(title)
	    	    .setContentText(msg)
	    	    .setSmallIcon(iconId)
	    	    .setOngoing(true)
	    	    .setContentIntent(contentIntent)
	    	    .setWhen(0)
	    	    .setShowWhen(false)
	    	    .addAction(R.drawable.notification_cancel, context.getString(R.string.CANCEL), cancelIntent);
	    
	}
	
	/**
	 * The intents passed in shadow the fields and are not stored.
	 */
	public void buildNotification(String title, String msg, int iconId, PendingIntent contentIntent, PendingIntent cancelIntent){

	    mNotifyManager =
		        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    mBuilder = newBuilder();
	    mBuilder.setContentTitle(title)
	    	    .setContentText(msg)
	    	    .setSmallIcon(iconId)
	    	    .setOngoing(true)
	    	    .setContentIntent(contentIntent)
	    	    .setWhen(0)
	    	    .setShowWhen(false)
	    	    .addAction(R.drawable.notification_cancel, context.getString(R.string.CANCEL), cancelIntent);
	    
	}
	/**
	 * Same as buildNotification, but with no cancel button.
	 */
	public void buildNotificationWithoutAction(String title, String msg, int iconId){

		mNotifyManager =
		        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    mBuilder = newBuilder();
	    mBuilder.setContentTitle(title)
		    .setContentText(msg) 
		    .setSmallIcon(iconId)
		    .setOngoing(true)
		    .setContentIntent(contentIntent)
		    .setWhen(0)
		    .setShowWhen(false);
	}
	public void buildNotificationWithoutAction(String title, String msg, int iconId, PendingIntent contentIntent){

		mNotifyManager =
		        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    mBuilder = newBuilder();
	    mBuilder.setContentTitle(title)
		    .setContentText(msg) 
		    .setSmallIcon(iconId)
		    .setOngoing(true)
		    .setContentIntent(contentIntent)
		    .setWhen(0)
		    .setShowWhen(false);
	}
	
	protected NotificationManager getManager() {
		return mNotifyManager;
	}

	protected Notification.Builder getBuilder() {
		return mBuilder;
	}
	
	/**
	 * Changes only the builder; the new progress shows after the next notifyNotification.
	 */
	public void setProgress(int total, int progress, boolean indeterminate){
		getBuilder().setProgress(total, progress, indeterminate);	
	}
	/**
	 * folder_name is the part after the last slash: "/share/photos" gives "photos", and a path
	 * with no slash is used whole. The ACL privilege is copied at this point, so a later
	 * setAclPrivilege does not change this intent. With FLAG_UPDATE_CURRENT, a second call with
	 * the same id replaces the extras of the earlier intent.
	 */
	public PendingIntent setPendingIntent(String dst, String folderName, Member member, int id){
		Intent intent = new Intent(context, FileListActivity.class);
		intent.putExtra("cloud_type", EnumMember.Type.Velveza.getValue());
		intent.putExtra("folder_name", dst.substring(dst.lastIndexOf("/")+1));
		intent.putExtra("folder_path", dst);
		intent.putExtra("parent_folder_name", folderName);
		intent.putExtra("member", member);
		intent.putExtra("acl_privilege", mAclPrivilege);
		contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | IMMUTABLE);
		return contentIntent;
	}
	/**
	 * The receiver gets the id under cancel_notify_id. Using the id as the request code keeps the
	 * cancel intents of different notifications apart.
	 */
	public PendingIntent setCancelPendingIntent(int id){
		Intent intent = new Intent(context, CancelNotificationReceiver.class);
		intent.putExtra("cancel_notify_id", id);
		cancelIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | IMMUTABLE);
		return cancelIntent;
	}
	public void notifyNotification(int id){
		getManager().notify(id, mBuilder.build());
	}
	public void cancelNotification(int id){
		getManager().cancel(id);
	}
	public void setAclPrivilege(int aclPrivilege){
		this.mAclPrivilege = aclPrivilege;
	}
}
