/*
 * Collects properties for a set of selected files, either from the Velveza server or by adding up
 * sizes through the Dropbox, Google Drive or FTP helpers. One shared instance holds the host,
 * cloud type and member. The two inner tasks read those values when they run, so set them before
 * executing a task. Neither task returns anything useful: callers read results from each task's
 * public fields after it finishes. TaskGetPropertiesProgress asks the Velveza server again and
 * totals the sizes once the server reports it is done.
 */
package com.velveza.aidata.phone.utility;

import android.app.Activity;
import android.content.Context;

import biz.mosil.webtools.WebTools;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.helper.HelperDropbox;
import com.velveza.aidata.phone.utility.helper.HelperFTP;
import com.velveza.aidata.phone.utility.helper.HelperGoogleDrive;
import com.velveza.library.login.AbstractAsyncTask;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UtilDownloadProperties {
	private static volatile UtilDownloadProperties instance = null;
	private Context context;
	
	/**
	 * Read by both inner tasks at run time. A null mCloudType makes TaskGetProperties throw a
	 * NullPointerException at its first comparison.
	 */
	private String mHost;
	private EnumMember.Type mCloudType;
	private Member mMember;

	/**
	 * Double-checked locking on the volatile field creates one shared instance, and only the first
	 * caller's context is kept. The constructor is public as well, so a separately built instance
	 * has its own host, type and member.
	 */
	public static UtilDownloadProperties getInstance(Context context){
		if(instance==null){
			synchronized(UtilDownloadProperties.class){
				if (instance == null) {
					instance = new UtilDownloadProperties(context);
		        } 
			}
		}
		return instance;
	}

	public UtilDownloadProperties(Context context){
		this.context = context;
	}
	
	public void setHost(String host){
		mHost = host;
	}
	
	public void setCloudType(EnumMember.Type type){
		mCloudType = type;
	}
	
	public void setMember(Member member){
		mMember = member;
	}
	
	/**
	 * doInBackground always returns null. Results are left in fields instead: success and mPid for
	 * the Velveza server, mSize and mList for the other types. Use the params constructor for
	 * Velveza and the list constructor for the others, since each constructor leaves the other
	 * branch's inputs unset.
	 */
	public class TaskGetProperties extends AbstractAsyncTask<Void, Void, String> {
		private Context context;
		private WebTools mWeb;
		private String mParams;
		public String mPid = "";
		
		public boolean success = false;
		public long mSize = 0;
		
		public ArrayList<FileData> mSelectedList;
		public ArrayList<FileData> mList;
			
		public TaskGetProperties(Context context, String params){
			this.context = context;
			this.mParams = params;
		}
		
		public TaskGetProperties(Context context, ArrayList<FileData> list){
			this.context = context;
			this.mSelectedList = list;
			this.mList = new ArrayList<FileData>();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			// One request to the file explorer API. success becomes true only on HTTP 200 with a
			// true "success" flag; a JSON parse error or any other status leaves it false and mPid
			// empty.
			if(mCloudType.equals(EnumMember.Type.Velveza)){
				mWeb = new WebTools(context);
				mWeb.setUrl(mHost, "/portal/apis/fileExplorer/fileExplorer.cgi");
				if(((AiDataApp) context.getApplicationContext()).useSSLConnection){
					mWeb.actHttps("", mParams);
				}else{
					mWeb.actGet(mParams);
				}
				if(mWeb.getResponseStatus()==HttpURLConnection.HTTP_OK){
					String jsonString = mWeb.getResponse();
					try {
						JSONObject mJson = new JSONObject(jsonString);
						success = mJson.optBoolean("success");
						if(success){
							mPid =  mJson.optString("pid");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}else if(mCloudType.equals(EnumMember.Type.Dropbox)){
				// While the Dropbox session is not logged in nothing is counted, so mSize stays 0.
				// Plain files add their own byte size. Folders are expanded into mList and summed
				// once after the loop, so a 100-byte file plus a folder the helper sizes at 900
				// gives 1000.
				HelperDropbox mDropbox = new HelperDropbox((Activity) context);
				if(mDropbox.isLogin()){
					for(FileData data : mSelectedList){
						if(data.getKind().equals(EnumFile.Kind.Folder)){
							String mPath = data.getId();
							mDropbox.getAllSubFileList(mList, mPath);	
						}else{
							mSize += data.getByteSize();
						}	
					}
					mSize += mDropbox.getAllSubFileSize(mList);
				}
			}else if(mCloudType.equals(EnumMember.Type.GoogleDrive)){
				HelperGoogleDrive mGoogleDrive = HelperGoogleDrive.getIntence((Activity) context);
				mGoogleDrive.setAccountName(mMember.getAcct());
				// An auth exception ends the loop early. mSize keeps the file sizes added before
				// it, and the folder total is never added.
				try {
					for(FileData data : mSelectedList){
						if(data.getKind().equals(EnumFile.Kind.Folder)){
							String mPath = data.getId();
							mGoogleDrive.getAllSubFileList(mList, mPath, false);	
						}else{
							mSize += data.getByteSize();
						}
					}
					mSize += mGoogleDrive.getAllSubFileSize(mList);
				} catch (UserRecoverableAuthIOException e) {
					e.printStackTrace();
				}

			}else if(mCloudType.equals(EnumMember.Type.FTP)){
				// Same pattern through the helper built from mMember. An IOException leaves a
				// partial total, as in the Google Drive branch.
				HelperFTP mFTP = HelperFTP.getIntence(mMember);
				try {
					for(FileData data : mSelectedList){
						if(data.getKind().equals(EnumFile.Kind.Folder)){
							String mPath = data.getId();
							mFTP.getAllSubFileList(mList, mPath);	
						}else{
							mSize += data.getByteSize();
						}
					}
					mSize += mFTP.getAllSubFileSize(mList);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Sends the given params to the file explorer API. Once the reply reports status "done", it
	 * adds the "file_size" of every entry in "files" to mSize. While isStatusDone is false, mSize
	 * stays 0.
	 */
	public class TaskGetPropertiesProgress extends AbstractAsyncTask<Void, Void, String> {
		private Context context;
		private WebTools mWeb;
		private String mParams = "";
		public String mPid;
		
		boolean success = false;
		public long mSize = 0;
		public boolean isStatusDone = false;

		public TaskGetPropertiesProgress (Context context, String params){
			this.context = context;
			this.mParams = params;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			mWeb = new WebTools(context);
			mWeb.setUrl(mHost, "/portal/apis/fileExplorer/fileExplorer.cgi");
			if(((AiDataApp) context.getApplicationContext()).useSSLConnection){
				mWeb.actHttps("", mParams);
			}else{
				mWeb.actGet(mParams);
			}
			if(mWeb.getResponseStatus()==HttpURLConnection.HTTP_OK){
				String jsonString = mWeb.getResponse();
				try {
					JSONObject mJson = new JSONObject(jsonString);
					success = mJson.optBoolean("success");
					if(success){
						// optString gives an empty string for a missing status, so only an
						// explicit "done", in any letter case, counts.
						isStatusDone = mJson.optString("status").equalsIgnoreCase("done");
						if(isStatusDone){
							JSONArray mJsonArray = mJson.optJSONArray("files");
							if(mJsonArray!=null){
								for (int i = 0; i < mJsonArray.length(); i++) {
									// optLong yields 0 for a missing size. A non-object array
									// element throws JSONException, which ends the loop and keeps
									// the partial sum.
									mSize += mJsonArray.getJSONObject(i).optLong("file_size");
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}
}
