/*
 * Queues files for upload in a task database and sends them one at a time from a background task.
 * The targets are a portal CGI endpoint, a photo-gallery multipart endpoint, Dropbox, Google
 * Drive, Box or FTP. addTaskList and addDetailList write parent-task and per-file rows.
 * startUpload reloads the pending file rows and starts an UploadTask if none is running, and each
 * task's onPostExecute calls checkNextUpload, so the queue drains one file after another. Every
 * progress step, completion and error is written back through updateDetailList, which also
 * recomputes the parent task's status, and is broadcast as an intent on TaskDefine.UPLOAD_HELPER.
 * Host, cookie and overwrite flag are static and shared by every instance, while the list caches,
 * sid and client and user ids belong to one instance.
 */
package com.velveza.ui.uploadhelper;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.drive_helpers.EnumMember;
import com.velveza.drive_helpers.HelperBoxNet;
import com.velveza.drive_helpers.HelperDropbox;
import com.velveza.aidata.phone.utility.helper.HelperFTP;
import com.velveza.aidata.phone.utility.helper.HelperGoogleDrive;
import com.velveza.task.database.TaskDBHelper;
import com.velveza.task.define.TaskDefine;
import com.velveza.task.define.TaskInfo;
import com.velveza.task.initiator.AbstractAsyncTask;
import com.box.boxjavalibv2.interfaces.IFileTransferListener;
import com.box.boxjavalibv2.requests.requestobjects.BoxFileUploadRequestObject;
import com.box.restclientv2.exceptions.BoxRestException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ParentReference;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.http.NameValuePair;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * getInstance gives a lazily created shared instance, but the constructor is also public; only the
 * static settings below are common to all instances.
 */
public class UploadHelper {
	
	public static final String PUT_UPLOADED_PHOTO = "/api/album/put";
	public static final String UPLOAD_PHOTO = "/api/upload/local_file";
	/**
	 * Appended to the host after "/photo-gallery" to form the endpoint that uploadFile posts to.
	 */
	public static final String IOS_UPLOAD_PHOTO = "/api/upload/ios_upload";
	
	private Context context;
	private UploadTask mUploadTask;
	/**
	 * Its value is sent as the PHPSESSID cookie by uploadFile and putFile; while it is null those
	 * methods write no request body at all.
	 */
	private static Cookie mCookie;
	private static volatile UploadHelper instance;
	/**
	 * Base URL for every portal and gallery request, and also the address that fileToByte probes
	 * before each chunk.
	 */
	private static String mHost = "";
	/**
	 * Sent as the overwrite query value in uploadToUrl and turned into a boolean (1 means true)
	 * for the Dropbox calls.
	 */
	private static int mOverWriteType = 1; // 0 : false, 1 : true
	private String mEzClientId;
	private String mEzUser;
	/**
	 * Raised by every isServerReachable call and reset to 0 when a chunk is written or when
	 * fileToByte ends; fileToByte gives up once it reaches 10.
	 */
	private int mConnectionCheckTime = 0;
	
	/**
	 * Cache of parent task rows, rebuilt from TaskDBHelper after each write rather than edited on
	 * its own.
	 */
	private ArrayList<TaskInfo> mTaskList;
	/**
	 * Cache of per-file rows; UploadTask picks its file from this list, so it must be reloaded
	 * before a task is created.
	 */
	private ArrayList<TaskInfo> mDetailList;
	
    private TaskDBHelper mTaskDBHelper;
	private UploadListener mUploadListener;
	
	/**
	 * Lists start empty, and the database helper comes from TaskDBHelper's shared instance for the
	 * same context.
	 */
	public UploadHelper(Context context) {
		this.context = context;
		mTaskList = new ArrayList<TaskInfo>();
		mDetailList = new ArrayList<TaskInfo>();
		mTaskDBHelper = TaskDBHelper.getInstance(context);
	}
	
	/**
	 * Double-checked locking on the volatile field creates one instance; the context passed on the
	 * first call is kept, and contexts passed later are ignored.
	 */
	public static UploadHelper getInstance(Context context) {
		if(instance == null){
			synchronized (UploadHelper.class) {
				 if (instance == null) instance = new UploadHelper(context);
			}
		}
		return instance;
	}
	
	public static void setOverWrite(boolean isOverWrite){
		if(isOverWrite){
			mOverWriteType = 1;
		}else{
			mOverWriteType = 0;
		}
	}
	
	public static void setHost(String host){
		mHost = host;
	}
	public static String getHost(){
		return mHost;
	}
	
	public static void setCookie(Cookie cookie){
		mCookie = cookie;
	}
	
	public static Cookie getCookie(){
		return mCookie;
	}
	
	/**
	 * Same as startUpload.
	 */
	public void initUpload(){
		startUpload();
	}
	
	/**
	 * Reloads the file rows first, so the guard and the new task both see the database's current
	 * state.
	 */
	public void startUpload() {
		mDetailList = getUploadList();
		// Nothing is started while a task is running and isUploading is set; that task's
		// onPostExecute will call startUpload again through checkNextUpload.
		if (mUploadTask != null && mUploadTask.getStatus().equals(AsyncTask.Status.RUNNING) && isUploading){
			
		}else{
			// With no rows at all no task is created; a list holding only finished or failed rows
			// still creates a task, whose constructor then cancels it.
			if(mDetailList != null && mDetailList.size() > 0){
				mUploadTask = new UploadTask();
				mUploadTask.execute();
			}
		}
	}
	
    /**
     * Inserts the parent row with the progress turned into a string, calls startTransaction as
     * every database write in this class does, then reloads mTaskList from the database.
     */
    public void addTaskList(TaskInfo detail){
    	if(mTaskList == null){
    		mTaskList = new ArrayList<TaskInfo>();
    	}
    	mTaskDBHelper.insertTaskInfo(detail.getTaskId(), detail.getChildCount(), detail.getIsDownload(), detail.getFileName(), String.valueOf(detail.getProgress()), detail.getMTime(), detail.getThumbnail(), detail.getCloudType(), detail.getFileSize());
    	mTaskDBHelper.startTransaction();
    	mTaskList = getTaskInfo();
    }
    /**
     * Inserts a file row in the waiting state and refreshes mDetailList; it does not start an
     * upload, so startUpload must be called afterwards.
     */
    public void addDetailList(TaskInfo detail){
		if (mDetailList == null){
			mDetailList = new ArrayList<TaskInfo>();
		}
		mTaskDBHelper.insertTaskDetailInfoWithStatus(detail.getTaskId(), detail.getIsDownload(), detail.getPath(), detail.getFileName(), detail.getTargetPath(), detail.getIsComplete(), String.valueOf(detail.getProgress()), detail.getMTime(), detail.getThumbnail(), detail.getCloudType(), detail.getFileSize(), TaskDefine.STATUS_WAITTING);
		mTaskDBHelper.startTransaction();
		mDetailList = getUploadList();
    }
    
    /**
     * Same insert as addDetailList, but with no startTransaction call and no reload, so many rows
     * can be added and then followed by one startTransaction call and one list reload.
     */
    public void addDetail(TaskInfo detail){
		if (mDetailList == null){
			mDetailList = new ArrayList<TaskInfo>();
		}
		mTaskDBHelper.insertTaskDetailInfoWithStatus(detail.getTaskId(), detail.getIsDownload(), detail.getPath(), detail.getFileName(), detail.getTargetPath(), detail.getIsComplete(), String.valueOf(detail.getProgress()), detail.getMTime(), detail.getThumbnail(), detail.getCloudType(), detail.getFileSize(), TaskDefine.STATUS_WAITTING);
    }
    
    public void startTransaction(){
    	mTaskDBHelper.startTransaction();
    }
    
    /**
     * Replaces the cache with the database's task rows, queried with false as every task query in
     * this class is.
     */
    public ArrayList<TaskInfo> getTaskInfo(){
    	if(mTaskList == null){
    		mTaskList = new ArrayList<TaskInfo>();
    	}
    	mTaskList = mTaskDBHelper.getTaskInfo(false);
    	return mTaskList;
    }
    
    /**
     * Replaces the cache with all file rows from the database; UploadTask and deleteDetail depend
     * on this reload.
     */
    public ArrayList<TaskInfo> getUploadList(){
    	if (mDetailList == null){
    		mDetailList = new ArrayList<TaskInfo>();
    	}
    	mDetailList = mTaskDBHelper.getTaskDetailInfo(false);
    	return mDetailList;
    }
    
	/**
	 * Filters the cached list only, with no database read, matching the task id without regard to
	 * case; returns a new list, empty when nothing matches or the cache is null.
	 */
	public ArrayList<TaskInfo> getUploadList(String mTaskID){
		ArrayList<TaskInfo> mList = new ArrayList<TaskInfo>();
		if (mDetailList != null){
			for(int i=0;i<mDetailList.size();i++){
				if (mDetailList.get(i).getTaskId().equalsIgnoreCase(mTaskID)){
					mList.add(mDetailList.get(i));
				}
			}
		}
		return mList;
	}
	
	/**
	 * Removes one file row and decrements its parent's child count, deleting the parent when the
	 * count reaches 0. If the removed row was the one being uploaded, the running task is
	 * cancelled and the queue restarts after 2000 ms.
	 */
	public void deleteDetail(String taskId, String currentPath){
		boolean deleteCurrent = false;
		int currentIndex = 0;
		// Finds the first row whose isComplete is "false", which is the same rule UploadTask's
		// constructor uses to pick its file, so currentIndex marks the file in progress. It stays
		// 0 when no row is pending.
		mDetailList = getUploadList();
		for(int i=0;i<mDetailList.size();i++){
			if(mDetailList.get(i).getIsComplete().equalsIgnoreCase("false")){
				currentIndex = i;
				break;
			}
		}
		for(int i=0;i<mDetailList.size();i++){
			if (mDetailList.get(i).getTaskId().equalsIgnoreCase(taskId) && mDetailList.get(i).getPath().equalsIgnoreCase(currentPath)){
				// Removing inside the loop is followed by a break, so the shifted indexes are
				// never read again.
				mDetailList.remove(i);
				mTaskDBHelper.deleteTaskDetailInfo(currentPath, taskId);
				mTaskDBHelper.startTransaction();
				if(currentIndex == i){
					deleteCurrent = true;
				}
				for(int j=0; j<mTaskList.size();j++){
					if(mTaskList.get(j).getTaskId().equalsIgnoreCase(taskId)){
						// The child count is kept as a string: a parent holding "3" becomes "2",
						// and the parent row is deleted when it reaches "0".
						mTaskList.get(j).setChildCount(String.valueOf(Integer.parseInt(mTaskList.get(j).getChildCount())-1));
						if(mTaskList.get(j).getChildCount().equalsIgnoreCase("0")){
							mTaskList.remove(j);
							mTaskDBHelper.deleteTaskInfo(taskId);
							mTaskDBHelper.startTransaction();
						}
						break;
					}
				}
				// mTaskList is reloaded from the database, replacing the in-memory decrement
				// above.
				mTaskDBHelper.startTransaction();
				mTaskList = getTaskInfo();
				break;

			}
		}
		// Example: with rows [done, A pending, B pending], currentIndex is 1, and deleting A
		// cancels the upload of A.
		if(deleteCurrent){
			if(mUploadTask != null)
			mUploadTask.cancel(true);
			// The no-argument Handler binds to the calling thread's Looper, so deleteDetail must
			// run on a thread that has one. The delayed checkNextUpload clears isUploading and
			// lets the next pending file start.
			new Handler().postDelayed(new Runnable() {  
				
				  @Override
				  public void run() {    	
					  checkNextUpload();
				  }
			}, 2000);
		}
	}

	/**
	 * Copies the given fields into the matching cached row, matched by task id and path, then
	 * writes the file row with mStatus. It then rewrites the parent row with this file's progress
	 * and name, the current time and a parent status. Nothing is written when mDetailList is null.
	 */
	public void updateDetailList(TaskInfo detail, String mStatus){
		if (mDetailList != null){
			int size = mDetailList.size();
			for (int i=0;i<size;i++){
				if(detail.getTaskId() != null && detail.getPath() != null){
					if (detail.getTaskId().equalsIgnoreCase(mDetailList.get(i).getTaskId()) && detail.getPath().equalsIgnoreCase(mDetailList.get(i).getPath())){
						mDetailList.get(i).setChildCount(detail.getChildCount());
						mDetailList.get(i).setFileName(detail.getFileName());
						mDetailList.get(i).setIsComplete(detail.getIsComplete());
						mDetailList.get(i).setIsDownload(detail.getIsDownload());
						mDetailList.get(i).setMTime(detail.getMTime());
						mDetailList.get(i).setPath(detail.getPath());
						mDetailList.get(i).setTargetPath(detail.getTargetPath());
						mDetailList.get(i).setTaskId(detail.getTaskId());
						mDetailList.get(i).setProgress(detail.getProgress());
						break;
					}
				}else{
					// The null check sits inside the loop, so it only applies when the cache holds
					// at least one row; it then returns before any database write.
					return;
				}
			}
			mTaskDBHelper.insertTaskDetailInfoWithStatus(detail.getTaskId(), detail.getIsDownload(), detail.getPath(), detail.getFileName(), detail.getTargetPath(), detail.getIsComplete(), String.valueOf(detail.getProgress()), detail.getMTime(), detail.getThumbnail(), detail.getCloudType(), detail.getFileSize(), mStatus);
			mTaskDBHelper.startTransaction();
			String mTime = String.valueOf(System.currentTimeMillis());
			TaskInfo mTaskInfo = mTaskDBHelper.getSpecificTaskInfo(false, detail.getTaskId());
			if(mTaskInfo != null){
				String mTaskStatus = mStatus;
				// Only ERROR and COMPLETE recompute the parent from all its files; any other
				// status is copied onto the parent as it stands. Example: files [complete, error,
				// waiting] give PROGRESSING; once the waiting file completes they give ERROR.
				if ((mStatus.equalsIgnoreCase(TaskDefine.STATUS_ERROR) || mStatus.equalsIgnoreCase(TaskDefine.STATUS_COMPLETE))){
					mTaskStatus = assignTaskStatus(mTaskInfo);
				}
	    		mTaskDBHelper.insertTaskInfo(detail.getTaskId(), mTaskInfo.getChildCount(), mTaskInfo.getIsDownload(), mTaskInfo.getFileName(), String.valueOf(detail.getProgress()), mTime, mTaskInfo.getThumbnail(), mTaskInfo.getCloudType(), mTaskInfo.getFileSize(), mTaskInfo.getDownloadedSize(), detail.getFileName(), mTaskStatus);
	    		mTaskDBHelper.startTransaction();
			}

		}
	}
	

	

	/**
	 * Reads the task's file rows fresh from the database and counts ERROR and WAITTING statuses.
	 * While any row is waiting the task is PROGRESSING; after that it is ERROR if any row failed
	 * and COMPLETE otherwise. A null task gives ERROR.
	 */
	private String assignTaskStatus(TaskInfo mTask){
		String status = "";
		if(mTask == null){
			status = TaskDefine.STATUS_ERROR;
		}else{
			TaskDBHelper taskDBHelper = TaskDBHelper.getInstance(context);
			ArrayList<TaskInfo> detailList = taskDBHelper.getTaskDetailInfo(false, mTask.getTaskId());
			TaskInfo mDetail;
			int mCountWaiting = 0;
			int mCountError = 0;
			for (int i=0;i<detailList.size();i++){
				mDetail = detailList.get(i);
				if(mDetail.getStatus().equalsIgnoreCase(TaskDefine.STATUS_ERROR)){
					mCountError++;
				}
				if (mDetail.getStatus().equalsIgnoreCase(TaskDefine.STATUS_WAITTING)) {
					mCountWaiting++;
				} 
			}
			if(mCountWaiting == 0){
				if(mCountError>0){
					status = TaskDefine.STATUS_ERROR;
				}else{
					status = TaskDefine.STATUS_COMPLETE;
				}
			}else{
				status = TaskDefine.STATUS_PROGRESSING;
			}
		}
		return status;
	}	
	
	/**
	 * mSid is sent as the session id in uploadToUrl's upload URL and in createFolder's createdir
	 * requests; it starts out empty.
	 */
	public void setSid(String mSid){
		this.mSid = mSid;
	}
	
	private String mSid = "";
	
	/**
	 * Used only in the EZSYNC upload URL built by uploadToUrl, together with mEzUser.
	 */
	public void setEzClientId(String clientId){
		mEzClientId = clientId;
	}
	public void setEzUser(String account){
		mEzUser = account;
	}
	
	class SSLSocketFactoryEx extends SSLSocketFactory {  
	    
	    SSLContext sslContext = SSLContext.getInstance("TLS");  
	    
	    public SSLSocketFactoryEx(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {  
	        super(truststore);    
	        TrustManager tm = new X509TrustManager() {    
	            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {    
	            }    
	        
	            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {    
	            }    
	        
	            public X509Certificate[] getAcceptedIssuers() {    
	                return null;    
	            }    
	        };    
	        
	        sslContext.init(null, new TrustManager[] { tm }, null);    
	    }    
	    
	    @Override  
	    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {  
	        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);    
	    }    
	    
	    @Override  
	    public Socket createSocket() throws IOException {    
	        return sslContext.getSocketFactory().createSocket();  
	    }   
	}	
	
	/**
	 * Clears isUploading first so that the guard in startUpload lets a new task be created.
	 */
	public void checkNextUpload(){
		isUploading = false;
		startUpload();
	}
	/**
	 * Set by UploadTask's constructor and cleared when that constructor finds no pending file or
	 * when checkNextUpload runs.
	 */
	private boolean isUploading = false;
	
	public boolean isUploading(){
		return isUploading;
	}
	
		
	/**
	 * Uploads one file per instance. The constructor runs on the caller's thread and picks the
	 * first cached row whose isComplete is exactly "false". Rows marked "true" or "error" are
	 * skipped, so a failed file is not retried by this queue.
	 */
	private class UploadTask extends AbstractAsyncTask<String, String, String> {
		TaskInfo mDetail = null;
		public UploadTask() {
			isUploading = true;
			for (int i=0;i<mDetailList.size();i++){
				if(mDetailList.get(i).getIsComplete().equalsIgnoreCase("false")){
					mDetail = mDetailList.get(i);
					break;
				}
			}
			if(mDetail == null){
				isUploading = false;
				// A task cancelled before execute still gets executed, but doInBackground checks
				// isCancelled first and does nothing.
				this.cancel(true);
			}
		}
		
		@Override
		protected String doInBackground(String... params) {
			if(!isCancelled()){
				// Stored in the outer field because every upload method reports through
				// mUploadListener; it is replaced for each task.
				mUploadListener = new UploadListener() {
					
					@Override
					public void onProgressUpdate(long uploaded_size, long fileSize,
							TaskInfo item) {
						// An empty file is done when it has been sent.
						int progress = fileSize > 0 ? (int)((uploaded_size * 100 )/fileSize) : 100;
						// Example: 512 of 2048 bytes gives (512*100)/2048 = 25. The product is
						// computed in long, so large byte counts do not overflow before the
						// division.
						Intent intent_update = new Intent(TaskDefine.UPLOAD_HELPER);
						intent_update.putExtra("package", context.getPackageName());
						intent_update.putExtra(TaskDefine.ACTION, TaskDefine.UPLOAD_UPDATE);
						intent_update.putExtra(TaskDefine.TASK_ID, item.getTaskId());
						intent_update.putExtra(TaskDefine.PROGRESS, progress);
						intent_update.putExtra(TaskDefine.PATH, item.getPath());
						intent_update.putExtra(TaskDefine.FILE_NAME, item.getFileName());
						context.sendBroadcast(intent_update);

						// Only isComplete and progress change here; the other setters write back
						// the values the item already holds.
						item.setChildCount(item.getChildCount());
						item.setFileName(item.getFileName());
						item.setIsComplete("false");
						item.setIsDownload(item.getIsDownload());
						item.setMTime(item.getMTime());
						item.setPath(item.getPath());
						item.setTargetPath(item.getTargetPath());
						item.setTaskId(item.getTaskId());
						item.setProgress(progress);
						
						// Each progress step writes the file and parent rows and sends a
						// broadcast, all from the uploading thread.
						updateDetailList(item, TaskDefine.STATUS_PROGRESSING);
					}
				};
				String result = null;
				try{
					// When the app's package name matches this one fixed value, every file goes to
					// the gallery endpoint whatever its cloud type.
					if(context.getPackageName().equalsIgnoreCase("com.velveza.aifoto")){
						String uriAPI = getHost() + "/photo-gallery" + IOS_UPLOAD_PHOTO;
						
							Log.d("", "uriAPI : " + uriAPI);
							Log.d("", "uploadFile");
							result = uploadFile(uriAPI, mDetail);
							
							
					}else{
						
							Log.d("", "uploadToUrl");
							// The cloud type is tested by separate ifs. A type matching none of
							// them leaves result null, which is reported as an error. The
							// share_tmp folder is cleared after every portal or EZSYNC upload,
							// whether it succeeded or not.
							if(mDetail.getCloudType().equalsIgnoreCase(EnumMember.Type.Velveza.name()) || mDetail.getCloudType().equalsIgnoreCase(EnumMember.Type.EZSYNC.name())){
								result = uploadToUrl(mDetail);
					        	clearTmpFolder(Environment.getExternalStorageDirectory()+"/NASdata/share_tmp/");
							}
							if(mDetail.getCloudType().equalsIgnoreCase(EnumMember.Type.Dropbox.name())){
								result = uploadToDropbox(mDetail);
							}
							if(mDetail.getCloudType().equalsIgnoreCase(EnumMember.Type.GoogleDrive.name())){
								result = uploadToGoogle(mDetail);
							}
							if(mDetail.getCloudType().equalsIgnoreCase(EnumMember.Type.BoxNet.name())){
								result = uploadToBoxnet(mDetail);
							}
							if(mDetail.getCloudType().equalsIgnoreCase(EnumMember.Type.FTP.name())){
								result = uploadToFTP(mDetail);
							}
					}
					// A cancelled task skips all reporting; deleteDetail has already removed its
					// row.
					if(!isCancelled()){
						Log.d("", "result : " + result);
						if(result == null){
							// Progress 0 of 1 resets the shown progress to 0 and broadcasts it
							// before the error is recorded.
							mUploadListener.onProgressUpdate(0, 1, mDetail);
							reportError(mDetail);
						}else{
							if(result.equalsIgnoreCase("false")){
								mUploadListener.onProgressUpdate(0, 1, mDetail);
								reportError(mDetail);
							}else if (result.equalsIgnoreCase("true") || new JSONObject(result).optBoolean("success")){
								mDetail.setChildCount(mDetail.getChildCount());
								mDetail.setFileName(mDetail.getFileName());
								mDetail.setIsComplete("true");
								mDetail.setIsDownload(mDetail.getIsDownload());
								mDetail.setMTime(String.valueOf(System.currentTimeMillis()));
								mDetail.setPath(mDetail.getPath());
								mDetail.setTargetPath(mDetail.getTargetPath());
								mDetail.setTaskId(mDetail.getTaskId());
								mDetail.setProgress(100);
								
								// Marks the file COMPLETE with progress 100, which may also finish
								// the parent task, and then announces completion with the target
								// path included.
								updateDetailList(mDetail, TaskDefine.STATUS_COMPLETE);
								
								Intent intent_update = new Intent(TaskDefine.UPLOAD_HELPER);
								intent_update.putExtra("package", context.getPackageName());
								intent_update.putExtra(TaskDefine.ACTION, TaskDefine.UPLOAD_UPDATE);
								intent_update.putExtra(TaskDefine.TASK_ID, mDetail.getTaskId());
								intent_update.putExtra(TaskDefine.PROGRESS, 100);
								intent_update.putExtra(TaskDefine.PATH, mDetail.getPath());
								intent_update.putExtra(TaskDefine.TARGET_PATH, mDetail.getTargetPath());
								intent_update.putExtra(TaskDefine.FILE_NAME, mDetail.getFileName());
								context.sendBroadcast(intent_update);
							}else{
								mUploadListener.onProgressUpdate(0, 1, mDetail);
								reportError(mDetail);
							}
						}
					}
				}catch(Exception e) {
					// Any exception, including a JSON parse error or an unchecked one raised by a
					// helper, marks the file as failed.
					e.printStackTrace();
					reportError(mDetail);
				}
			}
			return null;
		}
		
		@Override
        protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs after every uncancelled task and is what moves the queue on to the next pending
			// file.
			checkNextUpload();
        }
	}
	
	/**
	 * Setting isComplete to "error" keeps UploadTask's constructor from picking the file again.
	 * The broadcast carries the last recorded progress.
	 */
	private void reportError(TaskInfo mDetail){

		mDetail.setIsComplete("error");
		updateDetailList(mDetail, TaskDefine.STATUS_ERROR);
		Intent intent_update = new Intent(TaskDefine.UPLOAD_HELPER);
		intent_update.putExtra("package", context.getPackageName());
		intent_update.putExtra(TaskDefine.ACTION, TaskDefine.UPLOAD_ERROR);
		intent_update.putExtra(TaskDefine.TASK_ID, mDetail.getTaskId());
		intent_update.putExtra(TaskDefine.PROGRESS, mDetail.getProgress());
		intent_update.putExtra(TaskDefine.PATH, mDetail.getPath());
		intent_update.putExtra(TaskDefine.FILE_NAME, mDetail.getFileName());
		context.sendBroadcast(intent_update);
	}
	
	/**
	 * Delegates to ConnectionDetector using the application context.
	 */
	public boolean haveInternet(){
		ConnectionDetector cd = new ConnectionDetector(context.getApplicationContext());
		return cd.isConnectingToInternet();
	}
	
	/**
	 * Posts one file as multipart form data with the fields userfile, album_id (taken from the
	 * target path) and a random uuid. The body is written only while a cookie is set; without one
	 * the request is sent with an empty body. The raw server reply is returned, or null when it
	 * cannot be read.
	 */
	public String uploadFile(String uriAPI, TaskInfo info) throws Exception {

    	URL url;
    	HttpURLConnection conn;

    	String lineEnd = "\r\n";
    	String twoHyphens = "--";
    	String boundary = "*****";

    	File file = new File(info.getPath());
    	url  = new URL(uriAPI);
    	conn = (HttpURLConnection) url.openConnection();
    	
    	// The test is "contains" rather than a prefix match, and the connection is opened again as
    	// HttpsURLConnection.
    	if(uriAPI.contains("https")){
			url  = new URL(uriAPI);
			HttpsURLConnection https = (HttpsURLConnection) url.openConnection(); 
			conn = https;
		}

    	setConnectionProperty(conn);

    	// Chunked streaming sends the body in 8192-byte chunks, so the length never has to be
    	// known in advance.
    	conn.setChunkedStreamingMode(mChunkLength);
    	if(getCookie() != null){
    		conn.setRequestProperty("Cookie", "PHPSESSID=" + getCookie().getValue());

    		DataOutputStream request = new DataOutputStream(conn.getOutputStream());

            request.writeBytes(twoHyphens + boundary + lineEnd);
            request.writeBytes("Content-Disposition: form-data; name=\"userfile\";filename=\"");
        	request.write(info.getFileName().getBytes("UTF-8"));
        	request.writeBytes("\"" + lineEnd);
        	// Video names get a multipart/form-data part type and all other names image/jpeg, as
        	// decided by isVideo's suffix list.
        	if(isVideo(info.getFileName())){
        		request.writeBytes("Content-Type: multipart/form-data;" + lineEnd);
        	}else{
        		request.writeBytes("Content-Type: image/jpeg;" + lineEnd);
        	}
        	request.writeBytes(lineEnd);
				
    		// fileToByte streams the file with a reachability check before every chunk; it returns
    		// false on cancel, on a socket error, on running out of memory or after 10 failed
    		// checks.
    		if(!fileToByte(file, info, request)){
    			// The request is dropped, not completed, so the server keeps no cut-off file.
    			conn.disconnect();
    			return "false";
    		}
			
			request.writeBytes(lineEnd);
			request.writeBytes(twoHyphens + boundary + lineEnd);
			request.writeBytes("Content-Disposition: form-data; name=\"album_id\"" + lineEnd);
			request.writeBytes(lineEnd);
			request.writeBytes(String.valueOf(info.getTargetPath()));
			request.writeBytes(lineEnd);

			request.writeBytes(twoHyphens + boundary + lineEnd);
			request.writeBytes("Content-Disposition: form-data; name=\"uuid\"" + lineEnd);
			request.writeBytes(lineEnd);
			request.writeBytes(String.valueOf(UUID.randomUUID()));
			request.writeBytes(lineEnd);
			
			request.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			request.flush();
			request.close();
    	}
    	// The request body is already closed, so this only makes sure the connection is open
    	// before getResult reads the reply.
    	conn.connect();
    	return getResult(conn);
    }
	
	private String uploadTest(String uriAPI, TaskInfo info){
		
		String lineEnd = "\r\n";
    	String twoHyphens = "--";
    	String boundary = "*****";
    	HttpURLConnection conn = null;
		try {
			URL url = new URL("http://172.16.13.53:80/photo-gallery/api/upload/ios_upload");

	        conn = (HttpURLConnection)url.openConnection();
	        conn.setDoInput(true);
	        conn.setDoOutput(true);
	        conn.setRequestMethod("POST");
	        conn.setUseCaches(false);
	        conn.setChunkedStreamingMode(0);
	        conn.setRequestProperty("Cookie", "PHPSESSID=YOUR_SESSION_ID");
	        Log.v("============", "PHPSESSID set");

	        conn.setRequestProperty("Connection", "Keep-Alive");

	        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

	        DataOutputStream request = new DataOutputStream(conn.getOutputStream());

	        request.writeBytes(twoHyphens + boundary + lineEnd);
	        request.writeBytes("Content-Disposition: form-data; name=\"userfile\";filename=\"");
        	request.write("upload.jpg".getBytes("UTF-8"));
	        request.writeBytes("\"" + lineEnd);
	        request.writeBytes("Content-Type: image/jpeg;" + lineEnd);

	        request.writeBytes(lineEnd);
	        
	        String mCacheDir = Environment.getExternalStorageDirectory().getAbsolutePath();
	        String file = mCacheDir + "/Download/2379610.jpg";
	        FileInputStream fileInputStream = new FileInputStream(file);
	        BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
	        byte[] buffer = new byte[1024];

	        long totalSize = new File(file).length();
	        int uploadedSize = 0;
	        
	        while (true)
	        {
	        	int len = bufferedInputStream.read(buffer);
		        if(len > 0){
		        	request.write(buffer, 0, len);

		        	uploadedSize += len;
		        	Log.i("======================", uploadedSize+"/"+totalSize+" bytes");
		        	
		        }else{
		        	break;
		        }
	        }
	        bufferedInputStream.close();
	        fileInputStream.close();
				
			request.writeBytes(lineEnd);
			request.writeBytes(twoHyphens + boundary + lineEnd);
			request.writeBytes("Content-Disposition: form-data; name=\"album_id\"" + lineEnd);
			request.writeBytes(lineEnd);
			String albumId = "7995425";
			request.writeBytes(albumId);
			Log.i("======================","albumId : " + albumId);
			request.writeBytes(lineEnd);

			request.writeBytes(twoHyphens + boundary + lineEnd);
			request.writeBytes("Content-Disposition: form-data; name=\"uuid\"" + lineEnd);
			request.writeBytes(lineEnd);
			String uuid = String.valueOf((int) (Math.random()*(Math.pow(10, 8))));
			request.writeBytes(uuid);
			Log.i("======================","uuid : " + uuid);	
			request.writeBytes(lineEnd);
			
			request.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			request.flush();
			request.close();
		}catch (Exception e) {
			Log.e("======================", Log.getStackTraceString(e));
		}
		return getResult(conn);
	}
	
    /**
     * The remote path is the target folder plus the file name: target "/" gives "/name", and
     * target "/a" gives "/a/name". The Dropbox helpers report success as a boolean, which is
     * turned into "true" or "false" here.
     */
    private String uploadToDropbox(TaskInfo info){
    	String mTarget = info.getTargetPath();
    	String mResult = "true";
    	try {
			FileInputStream mInputStream = new FileInputStream(new File(info.getPath()));
			String path;
			if(mTarget.equals("/")){
				path = "/" + info.getFileName();
			}else{
				path = mTarget + "/" + info.getFileName();
			}
			
			File file = new File(info.getPath());
			boolean isUploadComplete = false;
			// files of 4 MB and more go through the chunked upload
			if(file.length() < 4194304L){
				// 4194304 is 4 × 1024 × 1024. Smaller files are sent in a single call with their
				// length, and larger ones go through the chunked call given the File.
				isUploadComplete = HelperDropbox.getInstance(context).upload(mOverWriteType == 1, path, mInputStream, file.length());
			}else{
				isUploadComplete = HelperDropbox.getInstance(context).chunkedUploadFile(mOverWriteType == 1, mInputStream, path, file);
			}
			if(!isUploadComplete){
				mResult = "false";
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			mResult = "false";
		}
    	return mResult;
    }
	
	/**
	 * createFolder makes the target's folder chain and returns the last Box folder id, which
	 * becomes the upload parent. Progress comes from the library's transfer callbacks against the
	 * stored file size. Only BoxRestException and a missing file turn the result to "false".
	 */
	private String uploadToBoxnet(TaskInfo info){
		String mTarget = info.getTargetPath();
		String mTargetID = createFolder(info.getCloudType(), info.getThumbnail(), mTarget);
		String mResult = "true";
		try {
			// With an empty target, createFolder splits "" into one empty segment, makes no folder
			// and returns the root value, so the upload parent is forced to Box's root id "0"
			// instead.
			if(mTarget.equals("")){
				mTargetID = "0";
			}
			FileInputStream mInputStream = new FileInputStream(new File(info.getPath()));

			BoxFileUploadRequestObject mRequest = BoxFileUploadRequestObject.uploadFileRequestObject(mTargetID, info.getFileName(), mInputStream).setListener(new IFileTransferListener() {
				
				@Override
				public void onProgress(long bytes) {
					// The total comes from the stored file size string, so it must hold a plain
					// number; otherwise parseLong throws.
					mUploadListener.onProgressUpdate(bytes, Long.parseLong(info.getFileSize()), info);
				}
				
				@Override
				public void onIOException(IOException e) {
					
				}
				
				@Override
				public void onComplete(String response) {
					mUploadListener.onProgressUpdate(Long.parseLong(info.getFileSize()), Long.parseLong(info.getFileSize()), info);
				}
				
				@Override
				public void onCanceled() {
					
				}
			});
			
			HelperBoxNet.upload(mRequest);

		} catch (BoxRestException e) {
			e.printStackTrace();
			mResult = "false";
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			mResult = "false";
		}
		return mResult;

	}
	
	/**
	 * Creates the folder chain, opens a store stream on a transfer connection and copies the file
	 * in 2 MB reads, reporting progress after each. The command is then completed and the
	 * connection closed.
	 */
	private String uploadToFTP(TaskInfo info){
		String mTarget = info.getTargetPath();
		createFolder(info.getCloudType(), info.getThumbnail(), mTarget);
		String mResult = "true";
		try {
			long mUploadSize = 0;
			FileInputStream mInputStream = new FileInputStream(new File(info.getPath()));
			// A connection of its own: the open file list refreshes over HelperFTP's client meanwhile.
			FTPClient mClient = HelperFTP.getInstance(context).connectTransfer(30 * 60000);
			// The path is passed through HelperFTP.transferPath for this client. If the server
			// refuses, commons-net returns a null stream here, and the write below then throws an
			// exception that this method does not catch, so it reaches doInBackground's handler.
			OutputStream mOutStream = mClient.storeFileStream(HelperFTP.transferPath(mClient, info.getTargetPath() + "/" + info.getFileName()));
			
			byte[] buffer = new byte[2 * 1024 * 1024];
			int readSize = 0;
			
			while ((readSize = mInputStream.read(buffer)) != -1) {
				
				mOutStream.write(buffer, 0, readSize);
				mUploadSize += readSize;
				
				mUploadListener.onProgressUpdate(mUploadSize, Long.parseLong(info.getFileSize()), info);
								
			}
					
			mInputStream.close();
			mOutStream.close();
			// commons-net requires completePendingCommand after the store stream is closed, to
			// read the server's final reply for the transfer.
			mClient.completePendingCommand();
			mClient.disconnect();
					
		} catch (IOException e) {
			e.printStackTrace();
			mResult = "false";
		}
		return mResult;
	}
	
	/**
	 * Builds a Drive file body with the local name, guessed MIME type and local modification time,
	 * places it under the folder id from createFolder and runs a resumable insert. Any
	 * IOException, including an auth error the user could resolve, gives "false".
	 */
	private String uploadToGoogle(TaskInfo info){
		String mTarget = info.getTargetPath();
    	String mTargetID = createFolder(info.getCloudType(), info.getThumbnail(), mTarget);
    	String mResult = "true";
	    try{
			
			File file = new File(info.getPath());
		    
			FileInputStream mInputStream = new FileInputStream(file);
		    
		    
		    // The MIME type is guessed from the file name only and may be null when the extension
		    // is not known.
		    String mimeType = URLConnection.guessContentTypeFromName(file.getName());
		    InputStreamContent mediaContent = new InputStreamContent(mimeType, new BufferedInputStream(mInputStream));
		    		    
		    mediaContent.setLength(file.length());
		 
		    com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
			body.setTitle(info.getFileName());
		    body.setMimeType(mimeType);
		    body.setModifiedDate(new DateTime(file.lastModified()));
		    
		    String mFolderID = mTargetID;
		    
		    // As with Box, an empty target makes createFolder return the root value, so the
		    // account's real root id is used as the parent instead.
		    if(mTarget.equals("")){
		    	mFolderID = HelperGoogleDrive.getInstance(context).getRootId();
		    }
		    
		    body.setParents(Arrays.asList(new ParentReference().setId(mFolderID)));
		    Drive.Files.Insert uploadfile = HelperGoogleDrive.getInstance(context).getDriveService().files().insert(body, mediaContent);

		    MediaHttpUploader uploader = uploadfile.getMediaHttpUploader();
		    // Turning off direct upload makes the insert resumable and sent in chunks of the
		    // library's minimum size, so progress callbacks arrive between chunks.
		    uploader.setDirectUploadEnabled(false);
		    uploader.setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE);
		    uploader.setProgressListener(new MediaHttpUploaderProgressListener(){

				@Override
				public void progressChanged(MediaHttpUploader uploader) throws IOException {
					switch (uploader.getUploadState()) {
				        case INITIATION_STARTED:
				          break;
				        case INITIATION_COMPLETE:
				          break;
				        case MEDIA_IN_PROGRESS:
				        	// getProgress is a fraction of the media sent, so a 10,000,000-byte
				        	// file at 0.25 reports 2,500,000 bytes.
				        	double receivedSize = file.length() * uploader.getProgress();
				          	mUploadListener.onProgressUpdate((long)receivedSize, file.length(), info);
				          break;
				        case MEDIA_COMPLETE:
				          break;
				        case NOT_STARTED:
				          break;
				      }
				}
		    	
		    });
		    uploadfile.execute();
	    }catch(UserRecoverableAuthIOException e) {
	    	mResult = "false";
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			mResult = "false";
		} catch (IOException e) {
			e.printStackTrace();
			mResult = "false";
		}
	    return mResult;
	}
	
    /**
     * Probes the host first and follows one redirect by hand, then builds the EZSYNC or
     * file-explorer upload URL. It sends the file as a fixed-length multipart POST with a single
     * uploadedfile part and returns the server's reply, or "false" on failure.
     */
    private String uploadToUrl(TaskInfo info) {
    	String mTarget = info.getTargetPath();
    	// For EZSYNC no branch of createFolder matches, so folders are only made for the Velveza
    	// type here.
    	createFolder(info.getCloudType(), info.getThumbnail(), mTarget);

    	String uriAPI = null;
    	String mLink = null;
    	String host = getHost();
    	mLink = host;
    	try {
			URL mUrl = new URL(mLink);
	    	HttpURLConnection mConn  = (HttpURLConnection) mUrl.openConnection();
	    	
	    	
	    	if(mLink.startsWith("https")){
		        HttpsURLConnection https = (HttpsURLConnection) mUrl.openConnection(); 
				mConn = https;

			}

	    	// Redirects are not followed, so a 3xx reply can be caught and its Location used as
	    	// the new base.
	    	mConn.setInstanceFollowRedirects(false);
	    	mConn.setReadTimeout(5000);
	    	mConn.setConnectTimeout(5000);
	    	mConn.connect();
	    	
	    	int statusCode = mConn.getResponseCode();
	    	// Any 3xx status replaces the host with the Location header, and the upload URL below
	    	// is then built on it. When the probe fails the original host is kept.
	    	if(statusCode/100 == 3){
	    		String location = mConn.getHeaderField("Location");
	    		host = location;
	    	}
	    	mConn.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

    	
        if(info.getCloudType().equalsIgnoreCase(EnumMember.Type.EZSYNC.name())){
        	try {
				uriAPI = host + "/portal/apis/backupRestore/ezsync_upload.cgi?act=ui_upload&client_id=" + mEzClientId 
																	  	  + "&user=" + mEzUser
																	  	  + "&type=auto&parent=" + info.getTargetPath()
																	  	  + "&name=" + URLEncoder.encode(info.getFileName(), "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}else{
	        try {
				// The target path is URL-encoded here; if UTF-8 is reported as unsupported, the
				// fallback URL uses the fixed path %2FPublic.
				uriAPI = host + "/portal/apis/fileExplorer/upload.cgi?act=upload&overwrite=" + mOverWriteType 
						  			+ "&sid=" + mSid
						  			+ "&path=" + URLEncoder.encode(mTarget, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				uriAPI = host + "/portal/apis/fileExplorer/upload.cgi?act=upload&overwrite=" + mOverWriteType 
						+ "&path=%2FPublic"
						+ "&sid=" + mSid;
			}
		}
    	String fileName = info.getFileName();

        FileInputStream fileInputStream = null;
        try {
			fileInputStream = new FileInputStream(new File(info.getPath()) );
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "false";
		}
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary =  "*****";
        long maxBufferSize = 2 * 1024 * 1024;

        
        try
        {
        	String link = uriAPI;
        	URL url = new URL(link);
        	HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        	if(link.startsWith("https")){
        		HttpsURLConnection https = (HttpsURLConnection) url.openConnection(); 
        		conn = https;

        	}
		    conn.setInstanceFollowRedirects(false);
			conn.setReadTimeout(30000);
			conn.setConnectTimeout(30000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", "utf-8");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("ENCTYPE", "multipart/form-data");

			conn.setRequestProperty("Content-Type","multipart/form-data;boundary=" + boundary);
			
			// Must equal the exact number of bytes written below, or the fixed-length stream
			// fails. The fixed parts total 9+62+3+2+2+11 = 89 bytes, so a 1000-byte file named
			// "a.jpg" (5 bytes) gives 1094.
			long contentLength =
					twoHyphens.length() + boundary.length() + lineEnd.length() +
					("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"").length() +
					fileName.getBytes("UTF-8").length + ("\"" + lineEnd).length()
					+ lineEnd.length()
					+ lineEnd.length()
					+ (twoHyphens + boundary + twoHyphens + lineEnd).length()
					;
			contentLength+=fileInputStream.getChannel().size();
			// Before API 19 only the int overload of setFixedLengthStreamingMode exists, so the
			// length is cast there.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
				conn.setFixedLengthStreamingMode((int)contentLength);
			}else{
				conn.setFixedLengthStreamingMode(contentLength);
			}
			conn.connect();

			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"");
			dos.write(fileName.getBytes("UTF-8"));
			dos.writeBytes("\"" + lineEnd);
			dos.writeBytes(lineEnd);

			// The read size is capped at 2 MB. A 3 MB file is read as 2 MB, then 1 MB, then -1,
			// which ends the loop; an empty file reads 0 and skips the loop.
			int bufferSize = (int)Math.min(fileInputStream.getChannel().size(), maxBufferSize);
			byte[] buffer = new byte[bufferSize];

			int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			long fileBytes = fileInputStream.getChannel().size();
			long mReadSize = 0;
			while (bytesRead > 0)
			{
				mReadSize += bytesRead;
				try{
					dos.write(buffer, 0, bytesRead);
					dos.flush();
					long mFileNonReadSize = fileBytes - bytesRead;
					bufferSize = (int)Math.min(mFileNonReadSize, maxBufferSize);
					buffer = new byte[bufferSize];
					bytesRead = fileInputStream.read(buffer, 0, bufferSize);

					mUploadListener.onProgressUpdate(mReadSize, (int)fileBytes, info);
				}catch(SocketException e) {
		    		// A socket error or running out of memory during a chunk ends the upload with
		    		// "false", which doInBackground reports as an error.
		    		fileInputStream.close();
		    		dos.flush();
		    		dos.close();
		    		return "false";
		    	}catch(OutOfMemoryError e) {
		    		fileInputStream.close();
		    		dos.flush();
		    		dos.close();
		    		System.gc();
		    		return "false";
		    	}
			}
			// Progress is reported as full once every byte is written, which also covers an empty
			// file.
			mUploadListener.onProgressUpdate((int)fileBytes, (int)fileBytes, info);
			dos.writeBytes(lineEnd);
			dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			fileInputStream.close();
			dos.flush();
			dos.close();
			// The closing boundary must be written before the reply is read, because the stream's
			// fixed length counts it.
			return getResult(conn);
		}catch (Exception e) {
			e.printStackTrace();
			return "false";
		}
    }
	
    /**
     * Posts each map entry as a text part, taking the value through toString, with the same
     * chunked multipart setup as uploadFile. As there, the body is written only while a cookie is
     * set.
     */
    public String putFile(String uriAPI, Map<String, Object> params) throws Exception {

    	URL url;
    	HttpURLConnection conn;

    	String lineEnd = "\r\n";
    	String twoHyphens = "--";
    	String boundary = "*****";
    	
    	url  = new URL(uriAPI);
    	conn = (HttpURLConnection) url.openConnection();
    	
    	if(uriAPI.contains("https")){
			url  = new URL(uriAPI);
			HttpsURLConnection https = (HttpsURLConnection) url.openConnection(); 
			conn = https;
		}

    	setConnectionProperty(conn);
    	conn.setChunkedStreamingMode(mChunkLength);

    	if(getCookie() != null){
    		conn.setRequestProperty("Cookie", "PHPSESSID=" + getCookie().getValue());

    		DataOutputStream request = new DataOutputStream(conn.getOutputStream());
				
            for (Map.Entry<String, Object> entry : params.entrySet()) {
    			request.writeBytes(twoHyphens + boundary + lineEnd);
    			request.writeBytes("Content-Disposition: form-data; name=\""+entry.getKey().toString()+"\"" + lineEnd);
    			request.writeBytes(lineEnd);
    			request.writeBytes(entry.getValue().toString());
    			request.writeBytes(lineEnd);
            }

			
			request.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			request.flush();
			request.close();
    	}
    	conn.connect();
    	return getResult(conn);
    }
    
    /**
     * Shared setup for uploadFile and putFile: a POST with a 600000 ms (10 minute) read timeout
     * and a 30000 ms connect timeout. The boundary must stay "*****" to match the one the callers
     * write into the body.
     */
    private void setConnectionProperty(HttpURLConnection conn){
    	String boundary =  "*****";
        try {

        	conn.setReadTimeout(600000);
        	conn.setConnectTimeout(30000);
			conn.setUseCaches(false);
	        conn.setDoInput(true);
	        conn.setDoOutput(true);
        	conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", "utf-8");
	        conn.setRequestProperty("Connection", "Keep-Alive");
    		conn.setRequestProperty("Cache-Control", "no-cache");
    		conn.setRequestProperty("Content-Type","multipart/form-data;boundary=" + boundary);
		} catch (ProtocolException e) {
			e.printStackTrace();
		}


    }

	/**
	 * Reads the whole reply line by line, adding "\n" after each line, so even a one-line reply
	 * ends with a newline. HttpURLConnection throws on error statuses when the body is read, so a
	 * 4xx or 5xx reply returns null here.
	 */
	public static String getResult(HttpURLConnection conn){
		String result = null;
		try {
			InputStream is = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
			StringBuffer mStringBuffer = new StringBuffer();
			String str;
			while((str = reader.readLine()) != null){
				mStringBuffer.append(str).append("\n");
			}
			result = mStringBuffer.toString();
			// The text is encoded with the platform default charset and decoded as UTF-8; on
			// Android, whose default charset is UTF-8, this leaves it unchanged.
			result = new String(result.getBytes(), "UTF-8");
			is.close();
			conn.disconnect();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
    /**
     * Streams the file in 64 KB chunks and probes the host before each one. A chunk is written
     * only when the probe succeeds, and a failed probe repeats the check for the same chunk.
     * Example: a 153600-byte file goes out as 65536, 65536 and 22528 bytes, with three probes when
     * the host keeps answering.
     */
    private boolean fileToByte(File file, TaskInfo info, DataOutputStream out)
    {
    	long fileLength = file.length();
    	long maxBufferSize = 64 * 1024;
        
    	int bufferSize = (int)Math.min(fileLength, maxBufferSize);
        byte[] buffer = new byte[bufferSize];
        
        FileInputStream fileInputStream;
		try {
			fileInputStream = new FileInputStream(file);

		// For an empty file the buffer has size 0 and the read returns 0, so the loop is skipped
		// and true is returned.
		int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
	    int uploaded_size = 0;
	    // gives up after 10 consecutive failed reachability checks
	    while(bytesRead > 0 && !mUploadTask.isCancelled() && mConnectionCheckTime < 10){
	    	try {
				// isServerReachable raises mConnectionCheckTime on every call, so only a run of
				// failures with no successful chunk between them can reach 10.
				if(isServerReachable(context, getHost())){
			    	mConnectionCheckTime = 0;
					out.write(buffer, 0, bytesRead);
					out.flush();
					uploaded_size += bytesRead;

			    	// fileLength counts the bytes not yet read, so the last read asks for exactly
			    	// what is left.
			    	fileLength = fileLength - bytesRead;
			
			    	bufferSize = (int)Math.min(fileLength, maxBufferSize);
			    	buffer = new byte[bufferSize];
			    	bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			    	mUploadListener.onProgressUpdate(uploaded_size, file.length(), info);
				}
			    }catch(SocketException e) {
			    	if(isServerReachable(context, getHost())){
			    		out.write(buffer, 0, bytesRead);
			    		out.flush();
			    	}
			    	fileInputStream.close();
			    	return false;
			    }catch(OutOfMemoryError e) {
			    	if(isServerReachable(context, getHost())){
				    	out.write(buffer, 0, bytesRead);
			    		out.flush();
			    		System.gc();
			    	}
			    	fileInputStream.close();
			    	return false;
			    }

	    }
	    	// The counter is reset so the next file starts with a full ten checks.
	    	mConnectionCheckTime = 0;
	    	fileInputStream.close();
	    	mUploadListener.onProgressUpdate(uploaded_size, file.length(), info);
	    	// false when the loop stopped before the end of the file
	    	return bytesRead <= 0;
		} catch (Exception e) {
			e.printStackTrace();
		    return false;
		}

    }
	
	/**
	 * True only when there is a connected active network and a GET to the given URL answers 200
	 * within the 5000 ms timeouts. Every call counts toward fileToByte's limit, whatever the
	 * result.
	 */
	public boolean isServerReachable(Context context, String uriAPI){
		mConnectionCheckTime++;
		boolean isReachable = false;
	      ConnectivityManager connMan = (ConnectivityManager) context
	                .getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo netInfo = connMan.getActiveNetworkInfo();
	        if (netInfo != null && netInfo.isConnected()) {
	        	try {
	                URL urlServer = new URL(uriAPI);
	                HttpURLConnection urlConn = (HttpURLConnection) urlServer.openConnection();
	                urlConn.setUseCaches(false);
	                
	                if(uriAPI.startsWith("https")){
	        			HttpsURLConnection https = (HttpsURLConnection) urlServer.openConnection(); 
	        			urlConn = https;
	        		}else{
	        			urlConn = (HttpURLConnection) urlServer.openConnection();
	        		}

	    			urlConn.setConnectTimeout(5000);
	    			urlConn.setReadTimeout(5000);
	                
	                urlConn.connect();

	                if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
	                    isReachable = true;
	                }
	            } catch (MalformedURLException e1) {
	            	e1.printStackTrace();
	            } catch (IOException e) {
	               e.printStackTrace();
	            }
	        } else {
	        	if(netInfo == null)
	        		Log.v("isServerReachable", "netInfo is null with " + uriAPI );
	        	else if (!netInfo.isConnected()){
	        		Log.v("isServerReachable", "netInfo is not connected with " + uriAPI );
	        	}
	        	 isReachable = false;
	        }
	   return isReachable;
	}
	
    /**
     * Chunk size for the chunked streaming mode of uploadFile and putFile.
     */
    private int mChunkLength = 8192;
    /**
     * Lowercases the name and matches on the bare suffix, so "Clip.MP4" counts, and so does any
     * name ending in these letters, with or without a dot.
     */
    public boolean isVideo(String url){
    	url = url.toLowerCase();
    	if (url.endsWith("mp4") ||
    		url.endsWith("mkv") ||
    		url.endsWith("aiff") ||
    		url.endsWith("3gp") ||
    		url.endsWith("mov") ||
    		url.endsWith("mpg") ||
    		url.endsWith("mpeg") ||
    		url.endsWith("m4v") ||
    		url.endsWith("avi") ||
    		url.endsWith("flv") ||
    		url.endsWith("dat") ||
    		url.endsWith("asf") ||
    		url.endsWith("3g2") ||
    		url.endsWith("divx") ||
    		url.endsWith("iso") ||
    		url.endsWith("m2t") ||
    		url.endsWith("m2ts") ||		
    		url.endsWith("m2v") ||
    		url.endsWith("mpe") ||
    		url.endsWith("mts") ||
    		url.endsWith("trp") ||
    		url.endsWith("qt") ||
    		url.endsWith("rmvb") ||
    		url.endsWith("swf") ||
    		url.endsWith("tp") ||
    		url.endsWith("ts") ||
    		url.endsWith("vdr") ||
    		url.endsWith("vob") ||
    		url.endsWith("wmv") ||
    		url.endsWith("VOB"))
    		return true;
    	else
    		return false;
    }

	/**
	 * Creates the target folder chain for a cloud type and returns where to upload. The Velveza
	 * and Dropbox branches return mParent unchanged; Box and Google Drive return the id of the
	 * last folder; FTP returns the joined path. Any other type creates nothing and returns
	 * mParent.
	 */
	public String createFolder(String mType, String mRoot, String mParent){	
		Log.v("=============", "mRoot : " + mRoot);
		Log.v("=============", "mParent : " + mParent);
		if(mType.equalsIgnoreCase(EnumMember.Type.Velveza.name())){
			String mPath = mRoot;
			// Example: root "/share" and parent "/share/a/b" give "/a/b", which splits into ["",
			// "a", "b"]. The loop then creates "a" under "/share" and "b" under "/share/a",
			// ignoring each reply.
			String[] mAppendPathArray = mParent.replace(mRoot, "").split("/");
			for(int i=0; i<mAppendPathArray.length-1; i++){
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("act", "createdir");
				data.put("sid", mSid);
				data.put("dest_path", mPath);
				data.put("dest_folder", mAppendPathArray[i+1]);
				String mUrl = getHost() + "/portal/apis/fileExplorer/fileExplorer.cgi?";
				getResult(getConnection(mUrl, data));
				mPath = mPath + File.separator + mAppendPathArray[i+1];
			}

		}else if(mType.equalsIgnoreCase(EnumMember.Type.Dropbox.name())){
        	// The whole parent path is passed to the helper in one call.
        	HelperDropbox.getInstance(context).createFolder(mParent);
		}else if(mType.equalsIgnoreCase(EnumMember.Type.BoxNet.name())){
			
			String mPath = mRoot;
			String[] mAppendPathArray = mParent.replace(mRoot, "").split("/");
			for(int i=0; i<mAppendPathArray.length-1; i++){
				// Each level's new folder id becomes the parent for the next level, so the ids
				// chain from the root id.
				String mFolderID = HelperBoxNet.createFolder(mPath, mAppendPathArray[i+1]);
				mPath = mFolderID;
			}
			mParent = mPath;
			
		}else if(mType.equalsIgnoreCase(EnumMember.Type.GoogleDrive.name())){
			
			String mPath = mRoot;
			String[] mAppendPathArray = mParent.replace(mRoot, "").split("/");
			for(int i=0; i<mAppendPathArray.length-1; i++){
				// Drive makes a second folder of a name in use, so the one an earlier file of the
				// folder made is taken.
				String mFolderID = null;
				try {
					for(FileData mFolder : HelperGoogleDrive.getInstance(context).getFileList(mPath, mPath.equals(""))){
						if(mFolder.getKind().equals(EnumFile.Kind.Folder) && mFolder.getName().equals(mAppendPathArray[i+1])){
							mFolderID = mFolder.getId();
						}
					}
				} catch (UserRecoverableAuthIOException e) {
					e.printStackTrace();
				}
				// If the lookup throws the auth error, mFolderID stays null and a new folder is
				// created. When several folders have the name, the last one listed is used.
				mPath = mFolderID != null ? mFolderID : HelperGoogleDrive.getInstance(context).createFolder(mPath, mAppendPathArray[i+1]).getId();
			}
			mParent = mPath;
			
		}else if(mType.equalsIgnoreCase(EnumMember.Type.FTP.name())){
			
			String mPath = mRoot;
			String[] mAppendPathArray = mParent.replace(mRoot, "").split("/");
			for(int i=0; i<mAppendPathArray.length-1; i++){
				try {
					// A failure at one level is printed and the loop moves on to the next level,
					// building the path as if the folder exists.
					HelperFTP.getInstance(context).createFolder(mPath, mAppendPathArray[i+1]);
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (SocketException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mPath = mPath + File.separator + mAppendPathArray[i+1];
			}
			mParent = mPath;
			
		}
		return mParent;
	}
	

	
	/**
	 * Joins the pairs as name=value separated by "&" without encoding them; getConnection encodes
	 * the values before calling it.
	 */
	public static String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
	{
	    StringBuilder result = new StringBuilder();
	    boolean first = true;

	    for (NameValuePair pair : params)
	    {
	        if (first)
	            first = false;
	        else
	            result.append("&");

	        result.append(pair.getName());
	        result.append("=");
	        result.append(pair.getValue());
	    }

	    return result.toString();
	}
	
	/**
	 * Sends the map as a form-encoded POST with 10000 ms timeouts and returns the connection for
	 * getResult to read. Errors are only printed, so the connection is returned as far as it was
	 * set up, and it is null if the URL was malformed.
	 */
	public static HttpURLConnection getConnection(String mUrl, Map<String, Object> map){
		HttpURLConnection conn = null;
		try {
			URL url = new URL(mUrl);

			conn = (HttpURLConnection) url.openConnection();

			if(mUrl.startsWith("https")){
				url  = new URL(mUrl);
				HttpsURLConnection https = (HttpsURLConnection) url.openConnection(); 
				conn = https;
			}
			
			
			conn.setReadTimeout(10000 /* milliseconds */);
			conn.setConnectTimeout(10000 /* milliseconds */);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			
			List<NameValuePair> post_params = new ArrayList<NameValuePair>();
			
            for (Map.Entry<String, Object> entry : map.entrySet()) {
            	String key = entry.getKey().toString();
            	// Spaces become %20 rather than "+", so "my photos" is sent as my%20photos; keys
            	// are not encoded.
            	String value = URLEncoder.encode(entry.getValue().toString(),"UTF-8").replace("+", "%20");
            	NameValuePair param = new BasicNameValuePair(key, value);
            	post_params.add(param);
            }
            
			// Opening the output stream connects implicitly, so the body is sent before the
			// explicit connect below.
			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
			        new OutputStreamWriter(os, "UTF-8"));
			writer.write(getQuery(post_params));
			writer.flush();
			writer.close();
			os.close();

			conn.connect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return conn;
	}
	
    /**
     * Deletes the folder's files and subfolders depth-first, since File.delete cannot remove a
     * directory that still has entries, and then the folder itself. A missing or empty folder just
     * gets a delete call that does nothing.
     */
    private void clearTmpFolder(String folderPath){
    	File tmpFolder = new File(folderPath);
    	File[] files = tmpFolder.listFiles();
    	if(files != null && files.length != 0){
	    	for(File file:files){
	    		if(file.isDirectory()){
	    			clearTmpFolder(file.getPath());
	    		}else{
	    			file.delete();
	    		}
	    	}
	    	tmpFolder.delete();
    	}else{
    		tmpFolder.delete();
    	}
    }
	
}
