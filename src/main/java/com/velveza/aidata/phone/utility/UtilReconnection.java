/*
 * Keeps an existing login session alive. checkConnectionValid starts a TaskRevive, which posts a
 * revive request built from the member's session id to the login API. Each failed attempt
 * schedules another, and once ten retries are used up the app is sent back to LauncherActivity
 * with its task cleared. The running revive task sits in a static field so overlapping calls do
 * not start a second one. The retry count lives in the instance that owns the tasks, and
 * cancelDialog dismisses the alert dialog the instance holds.
 */
package com.velveza.aidata.phone.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import biz.mosil.webtools.WebTools;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.activity.CloudActivity;
import com.velveza.aidata.phone.activity.LauncherActivity;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.login.params.ParamAiDataLogin;
import com.velveza.aidata.phone.utility.helper.HelperLogin;
import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.library.login.VelvezaX509TrustManager;
import com.velveza.nasdata.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class UtilReconnection {
	private static volatile UtilReconnection instance = null;
	private Context context;
	private static TaskCheckConnectionValid mTaskCheckConnectionValid;
	/**
	 * Static, so the one-at-a-time check in checkConnectionValid spans every UtilReconnection
	 * object, not only the shared one.
	 */
	private static TaskRevive mTaskRevive;
	private AlertDialog mDialog;
	/**
	 * Counts consecutive failed revive attempts and returns to 0 on success or cancellation.
	 * TaskRevive is an inner class, so every revive task of one instance updates this same
	 * counter.
	 */
	int mTryCount = 0;
	
	/**
	 * Double-checked locking on the volatile field; the context from the first call is the one
	 * kept.
	 */
	public static UtilReconnection getInstance(Context context){
		if(instance==null){
			synchronized(UtilReconnection.class){
				if (instance == null) {
					instance = new UtilReconnection(context);
		        } 
			}
		}
		return instance;
	}
	
	public UtilReconnection(Context context){
		this.context = context;
	}
	
	/**
	 * Does nothing while AiDataApp.isLogin is false. A new revive starts only when none exists or
	 * the stored one is no longer RUNNING, so calls made during a revive are dropped.
	 */
	public void checkConnectionValid(Context context, Member member){
		if(AiDataApp.isLogin){
			if(mTaskRevive == null || !mTaskRevive.getStatus().equals(AbstractAsyncTask.Status.RUNNING)){
				mTaskRevive = new TaskRevive(context,member);
				mTaskRevive.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}
	
	@SuppressLint("TrulyRandom")
	public final static void trustAllHosts() {
        try {
			// Install VelvezaX509TrustManager as the default for HttpsURLConnection
			final TrustManager[] trustAllCerts = new TrustManager[] { new VelvezaX509TrustManager(null) };
			final SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustAllCerts, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	private class TaskCheckConnectionValid extends AsyncTask<Void, Void, Boolean>{
		private Context context;
		private Member mMember;
		
		public TaskCheckConnectionValid(Context context, Member member){
			this.context = context;
			this.mMember = member;
		}
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			try{
				if(mMember==null){
					return true;
				}
				URL url = new URL((mMember.getSSLOnly().equalsIgnoreCase("true") ? "https://" : "http://") + HelperLogin.getHost(mMember));
				HttpURLConnection conn ;
				if(mMember.getSSLOnly().equalsIgnoreCase("true")){
					trustAllHosts();
					HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
					https.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
					conn = https;
				}else{
					conn = (HttpURLConnection) url.openConnection();
				}
				conn.setConnectTimeout(10000); 
		        conn.setRequestMethod("GET");
		        if(conn.getResponseCode() != HttpURLConnection.HTTP_OK){
		        	return false;
		        }
		        return true;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (ProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return false;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(!result){
				Intent intent = new Intent((Activity) context,LauncherActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				context.startActivity(intent);
			}
		}
	}

	/**
	 * Makes one revive request against the login API. Its onPostExecute decides whether to retry,
	 * give up or reset the counter.
	 */
	public class TaskRevive extends AbstractAsyncTask<Void, Void, Boolean>{
		private boolean isSameNetwork = true;
		private Context context;
		private Member mMember;
		
		public TaskRevive(Context context, Member member){
			this.context = context;
			this.mMember = member;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			if(!isSameNetwork){
				return false;
			}
			
			String currentHost = HelperLogin.getHost(mMember);
			// The target host and the request parameters both come from the member: the host
			// through HelperLogin, the parameters from the session id.
			String mParams = ParamAiDataLogin.getAiCloudReviveParam(mMember.getSid());
			
			try{
				WebTools mWeb = new WebTools(context, 5000);
				if(((AiDataApp) context.getApplicationContext()).useSSLConnection){
					mWeb.setUrl(currentHost, "/portal/apis/login.cgi").actHttps("", mParams);
				}else{
					mWeb.setUrl(currentHost, "/portal/apis/login.cgi").actHttp("", mParams);
				}
				// Both 200 and 301 count as a live session. Any other status or any exception
				// returns false and leads to the retry path.
				if(mWeb.getResponseStatus()==HttpURLConnection.HTTP_OK || mWeb.getResponseStatus()==HttpURLConnection.HTTP_MOVED_PERM){
					return true;
				}
			}catch (ExceptionInInitializerError e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A cancelled task neither retries nor redirects; it only clears the counter.
			if(isCancelled()){
				mTryCount = 0;
			}else{
				// The counter starts at 0 and each failure below 10 adds one and launches a fresh
				// task. The first attempt and ten retries can all fail, and the eleventh failure,
				// seen at count 10, sends the user to LauncherActivity.
				if(!result){
					// Retry up to 10 times before returning to the launcher
					if(mTryCount < 10){
						mTryCount++;
						mTaskRevive = new TaskRevive(context, mMember);
						mTaskRevive.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
					}else{
						// CLEAR_TASK together with NEW_TASK starts LauncherActivity in a cleared
						// task, so the screens that were above it are gone.
						Intent intent = new Intent((Activity) context, LauncherActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
						context.startActivity(intent);
					}	
				}else{
					mTryCount = 0;
				}
			}
		}
	}
	
	private void showReconnectionDialog(final Context context, String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(null);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent((Activity)context, CloudActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				context.startActivity(intent);
			}
        });
        if(mDialog!=null && mDialog.isShowing()){
        	mDialog.dismiss();
        }
        builder.setCancelable(false);
        mDialog = builder.create();
        mDialog.show();
	}
	
	/**
	 * Dismisses the dialog stored in mDialog only when one exists and is still showing; otherwise
	 * it does nothing.
	 */
	public void cancelDialog(){
		if(mDialog!=null && mDialog.isShowing()){
			mDialog.dismiss();
		}
	}
}
