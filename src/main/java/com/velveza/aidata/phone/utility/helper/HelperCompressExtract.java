/*
 * Starts archive compression and extraction jobs on the server for the checked items of a file
 * list, and shows each job's progress in a notification. doCompress and doExtract build request
 * parameters and pass them to executeCompressOrExtractTask, which posts a notification and appends
 * a CompressOrExtract task to the app-wide queue AiDataApp.mCompressOrExtractList.
 * startTaskFromQueue runs the oldest queued task only while the shared counter
 * AiDataApp.mCompressOrExtractTaskCount is below one. A started job returns a pid, and
 * CompressOrExtractStatus polls that pid every two seconds until it reports completion, failure or
 * a cancel from the notification. Every path that ends a job must decrement the counter before
 * calling startTaskFromQueue, or the queue stalls.
 */
package com.velveza.aidata.phone.utility.helper;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.activity.cloud.actions.CancelNotificationReceiver;
import com.velveza.aidata.phone.activity.cloud.actions.Extraction;
import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.RetAiDataError;
import com.velveza.aidata.phone.module.api.RetAiDataErrorMsg;
import com.velveza.aidata.phone.module.api.files.params.ParamAiDataFiles;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataCompressExtract;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataCompressExtractStatus;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.api.files.aidata.AiDataCompressOrExtract;
import com.velveza.aidata.phone.utility.api.files.aidata.AiDataCompressOrExtractStatus;
import com.velveza.aidata.phone.utility.api.files.aidata.AiDataStopCompressOrExtract;
import com.velveza.nasdata.R;

import java.util.ArrayList;

public class HelperCompressExtract { 

	private Context context;
	private ArrayList<FileData> mFileList;
	private CompressOrExtract compressOrExtractTask;
	private Handler handler;  
	/**
	 * Public and static, and reassigned by every poll, so it holds only the most recent status
	 * task created by any helper instance.
	 */
	public static CompressOrExtractStatus compressOrExtractStatus;
    /**
     * The pending two-second re-poll, posted on handler and removed when a job completes.
     */
    private Runnable compressOrExtractStatusRun;
    private ProgressDialog mCompressExtractDialog;
    private int mAclPrivilege;
    /**
     * mExtractDst is null for a compress job and set for an extraction, which decides whether
     * completion sends the extraction_finish broadcast. mExtractType and mPartialExtractList are
     * kept so the password dialog can retry the same extraction.
     */
    private String mFolderPath, mFolderName, mExtractDst, mExtractType;
    private ArrayList<String> mPartialExtractList;
    public static int REQUEST_COMPRESS=0;
    public static int REQUEST_EXTRACT=1;
    /**
     * Compared with the app-wide running counter, so only one compress or extract job runs at a
     * time across all helpers.
     */
    private int mMaxExecutingCompressOrExtractTask = 1;
    private HelperNotification mHelperNotification;
    private String mDst, mCompressExtractStatus;
    private Member mMember;
    
    /**
     * Named values for the positional boolean arguments of buildNotificationWithIntent, so each
     * call shows which flag it sets.
     */
    private boolean ON_GOING = true;
    private boolean NOT_ON_GOING = false;
    private boolean AUTO_CANCEL = true;
    private boolean NOT_AUTO_CANCEL = false;
    private boolean NEED_ACTION = true;
    private boolean NOT_NEED_ACTION = false;
    private boolean INDETERMINATE = true;
    private boolean NOT_INDETERMINATE = false;
    
	/**
	 * fileList is kept by reference and read again at each doCompress or doExtract call, so the
	 * checked state at call time is what counts. new Handler() binds to the calling thread's
	 * Looper, and the status re-polls run on that thread.
	 */
	public HelperCompressExtract(Context context, Member member, ArrayList<FileData> fileList, String folderPath, String folderName)
	{
		this.context = context;
		mMember = member;
		mFileList = fileList;
		mFolderPath = folderPath;
		mFolderName = folderName;
		handler = new Handler();
		mHelperNotification = new HelperNotification(context);
	}
	
	/**
	 * Must be set before doCompress or doExtract, because the value is copied into the task when
	 * it is created. It is also pushed into the notification helper on every notification update.
	 */
	public void setAclPrivilege(int aclPrivilege) {
		mAclPrivilege = aclPrivilege;
	}
	
	/**
	 * Sends a stop request for the server pid. The counter is not decremented here; the reply
	 * handler refreshes the list and tries the next queued job.
	 */
	public void doStopCompressExtract(int pid){
    	Log.v("HelperCompressExtract", "stop compressing or extraction");
    	
    	String host = HelperLogin.getHost(mMember);
    	
    	StopCompressOrExtract stopCompressOrExtract = new StopCompressOrExtract(context, host, ParamAiDataFiles.getStopCompressExtract(mMember, String.valueOf(pid)), null);
    	
    	// On newer SDKs the task runs on the thread pool, so it does not wait behind other
    	// AsyncTasks on the default serial executor.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
		    	
			stopCompressOrExtract.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				
		}else{
				
			stopCompressOrExtract.execute();
		}
    }
	
	/**
	 * Defaults: a null type becomes "7z", a null dst becomes "-1", and an encrypt of -1 becomes 1.
	 * When file_name is null, at least one item must be checked, because files.get(0) is read
	 * without a check.
	 */
	public void doCompress(String type, String dst, int speed, int encrypt, String password, String file_name){
		
		// Marks this helper's current job as a compression, so its completion does not send the
		// extraction finished broadcast.
		mExtractDst = null;
		
		String _type = (type==null)?"7z":type;
		String _dst = (dst==null)?"-1":dst;
		int _speed = (speed==-1)?-1:speed;
		int _encrypt = (encrypt==-1)?1:encrypt;
		
		String host = HelperLogin.getHost(mMember);
		
		ArrayList<FileData> files = new ArrayList<FileData>();
		
		for(int i=0;i<mFileList.size();i++){
			
			if(mFileList.get(i).isChecked()){
				
				files.add(mFileList.get(i));
			}
		}
		
		String compress_file_name="";
		
		if(file_name==null){
			
			// Derived name: one folder "Photos" gives "Photos.7z"; one file "report.pdf" gives
			// "report.7z" and one without a dot, "notes", gives "notes.7z"; several items give
			// mFolderName+".7z".
			if(files.get(0).getKind().equals(EnumFile.Kind.Folder)){
				
				if(files.size()==1)
					compress_file_name = files.get(0).getName()+".7z";
				else
					compress_file_name = mFolderName+".7z";
				
			}else{
				
				if(files.size()==1)
					compress_file_name = files.get(0).getName().replaceFirst("\\.[^.]*$", "")+".7z";
				else
					compress_file_name = mFolderName+".7z";
			}
		}else{
			
			compress_file_name = file_name;
		}
		
		// The request carries the checked items as split post data and isCompress true. The
		// archive name is also used as the notification title.
		executeCompressOrExtractTask(host, ParamAiDataFiles.getCompressFile(mMember, compress_file_name, files, _type, _dst, _speed, _encrypt, password), ParamAiDataFiles.getFileListWithSplit(files), true, _dst, mAclPrivilege, compress_file_name);
	}
	
	/**
	 * The last checked item in list order is taken as the archive, and all checked items go into
	 * the post data. The arguments are stored first so that a password retry can call this method
	 * again with the same values.
	 */
	public void doExtract(final String dst, final String password, String type, final ArrayList<String> partialExtractList) {
		
		mExtractDst = dst;
		mPartialExtractList = partialExtractList; 
		
		ArrayList<FileData> files = new ArrayList<FileData>();
		FileData file = null;
		for(int i=0;i<mFileList.size();i++){
			if(mFileList.get(i).isChecked()){
				files.add(mFileList.get(i));
				file = mFileList.get(i);
			}
		}
		
		// With no checked item, nothing is sent.
		if(file!=null){
		
			// A null dst extracts into the current folder. "--" extracts into a subfolder named
			// after the archive without its extension: folder "/Public" and archive "data.zip"
			// give "/Public/data". The archive name must contain a dot for this case and for a
			// null type, otherwise substring gets -1.
			String _dst = dst==null?(mFolderPath):dst;
			
			if(dst!=null && dst.equalsIgnoreCase("--")){
			
				_dst = mFolderPath+"/"+file.getName().substring(0, file.getName().lastIndexOf("."));
			}
			
			String _password = (password==null)?"-1":password;
			// A null type takes the extension including its dot, for example ".zip".
			mExtractType = (type==null)?(file.getName().substring(file.getName().lastIndexOf("."))):type;
			String host = HelperLogin.getHost(mMember);
			String postData = ParamAiDataFiles.getFileListWithSplit(files);
			String updatePath = mFolderPath+"/"+file.getName();
			
			// A partial extraction sends the chosen entries joined with "///", so
			// ["a.txt","b/c.txt"] gives "a.txt///b/c.txt", and no update path is sent.
			if(partialExtractList!=null && partialExtractList.size()>0){
				
				updatePath=null;
				
				for(int i=0;i<partialExtractList.size();i++){
					
					if(i==0){
					
						postData=partialExtractList.get(i);
						
					}else{
						
						postData = postData+"///"+partialExtractList.get(i);
					}
				}
			}
			
			executeCompressOrExtractTask(host, ParamAiDataFiles.getExtractFile(mMember, mFolderPath, file.getName(), mExtractType, _dst, file.getSize(), updatePath, _password, partialExtractList), postData, false, _dst, mAclPrivilege, file.getName());
		}
	}
	
	/**
	 * Builds the job and its notification and queues it. The notification id is the current
	 * millisecond count modulo Integer.MAX_VALUE, so it is never negative, but two jobs created in
	 * the same millisecond share an id.
	 */
	private void executeCompressOrExtractTask(String host, String params, String postData, boolean isCompress, String dst, int aclPrivilege, String file_name){
		
		int notificationId = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
		
		// This helper tracks only one job, so a new request cancels the previous one if it has not
		// finished.
		if(compressOrExtractTask!=null && !compressOrExtractTask.getStatus().equals(AsyncTask.Status.FINISHED)){
			
			compressOrExtractTask.cancel(true);
		}
		
		compressOrExtractTask = new CompressOrExtract(context, host, params, postData, isCompress, dst, aclPrivilege, file_name, notificationId);
		
		// Posted at once, as an indeterminate ongoing notification with a cancel action, so a job
		// that is waiting in the queue is visible.
		buildNotificationWithIntent(isCompress, "", 100, 0, INDETERMINATE, NOT_AUTO_CANCEL, ON_GOING, notificationId, NEED_ACTION, file_name, null, mHelperNotification.setCancelPendingIntent(notificationId));
		
		AiDataApp.mCompressOrExtractList.add(compressOrExtractTask);
		
		startTaskFromQueue();
	}
	
	/**
	 * Asks for the archive password. OK retries doExtract with the stored destination, type and
	 * partial list as a new job. Cancel only closes the dialog, because the failed job has already
	 * freed its slot.
	 */
	private void showPasswordDialog(){
		
		LinearLayout linearLayoutMain = new LinearLayout(context);
		linearLayoutMain.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		
		final EditText et_pw = new EditText(context);
		et_pw.setFadingEdgeLength(0);
		et_pw.setHint(context.getString(R.string.PASSWORD));
		et_pw.setTransformationMethod(PasswordTransformationMethod.getInstance());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(context.getResources().getDimensionPixelSize(R.dimen.list_margin_horizontal), 
				context.getResources().getDimensionPixelSize(R.dimen.list_margin_horizontal),
				context.getResources().getDimensionPixelSize(R.dimen.list_margin_horizontal),
				context.getResources().getDimensionPixelSize(R.dimen.list_margin_horizontal));
		et_pw.setLayoutParams(params);
		linearLayoutMain.addView(et_pw);
			
		AlertDialog dialog = new AlertDialog.Builder(context).setView(linearLayoutMain)
			.setTitle(context.getString(R.string.PWD_EMPTY)).setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
	
			}).setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
		
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						doExtract(mExtractDst, et_pw.getText().toString(), mExtractType, mPartialExtractList);
					}
		
			}).create();
		
				// Touching outside does not close the dialog, so only the two buttons end it.
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
	}
	
	private void buildNotification(boolean isCompress, String msg, int total, int progress, boolean indeterminate, boolean autoCancel, boolean onGoing, int id, boolean needAction, String file_name){
		
		mHelperNotification.setAclPrivilege(mAclPrivilege);
		if(needAction)
			mHelperNotification.buildNotification(file_name+" "+(isCompress?context.getString(R.string.COMPRESSING):context.getString(R.string.EXTRACTING)), msg, (isCompress?R.drawable.notification_compress:R.drawable.notification_extract));
		else
			mHelperNotification.buildNotificationWithoutAction(file_name+" "+(isCompress?context.getString(R.string.COMPRESS):context.getString(R.string.EXTRACT)), msg, (isCompress?R.drawable.notification_compress:R.drawable.notification_extract));
		
		mHelperNotification.setProgress(total, progress, indeterminate);
		mHelperNotification.getBuilder().setAutoCancel(autoCancel);
		mHelperNotification.getBuilder().setOngoing(onGoing);
		
		mHelperNotification.notifyNotification(id);
	}
	
	/**
	 * Replaces the notification with the same id. With needAction the title uses the "compressing"
	 * or "extracting" text and includes the cancel intent. Without it the title uses the
	 * "compress" or "extract" word and cancelIntent is not used.
	 */
	private void buildNotificationWithIntent(boolean isCompress, String msg, int total, int progress, boolean indeterminate, boolean autoCancel, boolean onGoing, int id, boolean needAction, String file_name, PendingIntent contentIntent, PendingIntent cancelIntent){
		
		mHelperNotification.setAclPrivilege(mAclPrivilege);
		if(needAction)
			mHelperNotification.buildNotification(file_name+" "+(isCompress?context.getString(R.string.COMPRESSING):context.getString(R.string.EXTRACTING)), msg, (isCompress?R.drawable.notification_compress:R.drawable.notification_extract), contentIntent, cancelIntent);
		else
			mHelperNotification.buildNotificationWithoutAction(file_name+" "+(isCompress?context.getString(R.string.COMPRESS):context.getString(R.string.EXTRACT)), msg, (isCompress?R.drawable.notification_compress:R.drawable.notification_extract), contentIntent);
		
		mHelperNotification.setProgress(total, progress, indeterminate);
		mHelperNotification.getBuilder().setAutoCancel(autoCancel);
		mHelperNotification.getBuilder().setOngoing(onGoing);
		
		mHelperNotification.notifyNotification(id);
	}
	
	/**
	 * Starts at most one job per call, always the oldest in the queue. Example: count 0 and queue
	 * [A,B] start A, leaving count 1 and queue [B]. B waits until an ending path decrements the
	 * count and calls this method again.
	 */
	private void startTaskFromQueue(){
		
		// Clamps the counter back to zero if more decrements than increments have happened.
		if(AiDataApp.mCompressOrExtractTaskCount < 0)
			AiDataApp.mCompressOrExtractTaskCount = 0;
		
		if(AiDataApp.mCompressOrExtractTaskCount < mMaxExecutingCompressOrExtractTask && AiDataApp.mCompressOrExtractList.size()>0){
			
			Log.v("HelperCompressExtract", "start compressing or extraction");
			
			// The slot is counted before the task starts, and the task leaves the queue only after
			// execute has been called on it.
			AiDataApp.mCompressOrExtractTaskCount++;
			
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
				
				AiDataApp.mCompressOrExtractList.get(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else{
				
				AiDataApp.mCompressOrExtractList.get(0).execute();
			}
			
			AiDataApp.mCompressOrExtractList.remove(0);
		}
	}
	
	/**
	 * Sends the request that starts one job on the server. Its reply carries the pid that the
	 * status polls use, and its fields are per-job copies of the helper's values.
	 */
	public class CompressOrExtract extends AiDataCompressOrExtract {
		
		boolean isCompress = true;
		int mNotificationId, mAclPrivilege;
		String mDst, file_name;

		public CompressOrExtract(Context context, String host, String params, String postData, boolean isCompress, String dst, int aclPrivilege, String file_name, int notificationId) {
			
			super(context, host, params, postData, mMember.getSSLOnly());
			mNotificationId = notificationId;
			this.mAclPrivilege = aclPrivilege;
			this.mDst = dst;
			this.isCompress = isCompress;
			this.file_name = file_name;
			// Overwrites the helper-wide status text with this job's kind.
			mCompressExtractStatus = isCompress?context.getString(R.string.COMPRESSING):context.getString(R.string.EXTRACTING);
		}
		
		public int getNotificationID(){
			return mNotificationId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			HelperDialog.toast(context, context.getString(isCompress?R.string.COMPRESSING:R.string.EXTRACTING));
			// Posts the same notification id again, now that the job has actually started.
			buildNotificationWithIntent(isCompress, "", 100, 0, INDETERMINATE, NOT_AUTO_CANCEL, ON_GOING, mNotificationId, NEED_ACTION, file_name, null, mHelperNotification.setCancelPendingIntent(mNotificationId));
		}

		@Override
		protected void onPostExecute(RetAiDataCompressExtract result) {
			super.onPostExecute(result);
			
			// No reply: the notification is dropped, a timeout dialog is shown and the slot is
			// freed.
			if(result==null){
				
				mHelperNotification.cancelNotification(mNotificationId);
				HelperDialog.getSimpleDialog(context, "", context.getString(R.string.TIMEOUT_INFO)).show();
				AiDataApp.mCompressOrExtractTaskCount--;
				startTaskFromQueue();
			}else if(result!=null){
			
				// On success the slot stays held; the status polls free it once the job ends.
				if(result.isSuccess()){
					
					String host = HelperLogin.getHost(mMember);
				    compressOrExtractStatus = new CompressOrExtractStatus(context, host, ParamAiDataFiles.getCompressFileStatus(mMember, String.valueOf(result.getPid())), String.valueOf(result.getPid()), isCompress, mNotificationId, mDst, mAclPrivilege, file_name);
				
				    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){

				    	compressOrExtractStatus.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				    }else{

				    	compressOrExtractStatus.execute();
				    }
					
				}else{
					
					// A refused start frees its slot and drops its notification, so the queue goes on.
					mHelperNotification.cancelNotification(mNotificationId);
					AiDataApp.mCompressOrExtractTaskCount--;
					startTaskFromQueue();
					if(result.getErrCode()!=-1)
						HelperDialog.toast(context, RetAiDataErrorMsg.getErrorMsg(context, result.getErrCode()));
					else
						HelperDialog.toast(context, result.getErrMsg());
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			
			// Replaced by the next job from this helper: a queued one leaves the queue, a started
			// one frees its slot, and its notification goes, so the queue goes on.
			mHelperNotification.cancelNotification(mNotificationId);
			if(!AiDataApp.mCompressOrExtractList.remove(this))
				AiDataApp.mCompressOrExtractTaskCount--;
			startTaskFromQueue();
		}
	}
	
	private class StopCompressOrExtract extends AiDataStopCompressOrExtract {

		public StopCompressOrExtract(Context context, String host,
				String params, String postData) {
			super(context, host, params, postData, mMember.getSSLOnly());
		}

		@Override
		protected void onPostExecute(RetAiDataError result) {
			super.onPostExecute(result);
			
			Log.v("HelperCompressExtract", "try start a new compressing or extraction");
			
			Intent intent = new Intent("refresh_list");
			intent.putExtra("action", "refresh_list");
			context.sendBroadcast(intent);
			
			startTaskFromQueue();
		}
	}
	
	public class CompressOrExtractStatus extends AiDataCompressOrExtractStatus{

		boolean isCompress = false;
		String mPid;
		int mAclPrivilege;
		int mNotificationId;
		String mDst, file_name;

		public CompressOrExtractStatus(Context context, String host, String params, String pid, boolean isCompress, int notificationId, String dst, int aclPrivilege, String file_name) {
			super(context, host, params, null, mMember.getSSLOnly());

			mPid = pid;
			this.mAclPrivilege = aclPrivilege;
			this.isCompress = isCompress;
			this.mNotificationId = notificationId;
			this.mDst = dst;
			this.file_name = file_name;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}

		@Override
		protected void onPostExecute(RetAiDataCompressExtractStatus result) {
			super.onPostExecute(result);

			// A cancel from the notification is detected here by its id, before the result is
			// read. A cancelled job is not polled again.
			if(CancelNotificationReceiver.mNotificationIdList!=null){
				
				boolean isCanceled = false;
			
				for(int i=0;i<CancelNotificationReceiver.mNotificationIdList.size();i++){
					
					if(CancelNotificationReceiver.mNotificationIdList.get(i)==mNotificationId){
						
						isCanceled = true;
						break;
					}
				}
				
				if(isCanceled){
					
					// The stop's reply starts the next queued job, so this job's slot is freed first.
					AiDataApp.mCompressOrExtractTaskCount--;
					// mPid came from String.valueOf of an int pid, so parsing it back is exact.
					doStopCompressExtract(Integer.parseInt(mPid));
					return;
				}
			}
			
			// No status at all (a reply other than 200, or an empty one) is a failure without a
			// message: the job ends as timed out below and frees its slot.
			if(result==null)
				result = new RetAiDataCompressExtractStatus();
			
			if(result!=null){

				if(result.isSuccess()){

					// Only compression updates the progress bar. Extraction keeps the
					// indeterminate notification posted when the job started.
					if(isCompress){
						
						int progress = result.getPercent();
						// A percent of -1 shows an indeterminate bar. Any other value is shown out
						// of 100, with the current file name appended to the message.
						if(progress==-1)
							buildNotificationWithIntent(isCompress, "", 0, 0, INDETERMINATE, NOT_AUTO_CANCEL, ON_GOING, mNotificationId, NEED_ACTION, file_name, null, mHelperNotification.setCancelPendingIntent(mNotificationId));
						else
							buildNotificationWithIntent(isCompress, (result.getFile()==null?"":(" "+result.getFile())), 100, progress, NOT_INDETERMINATE, NOT_AUTO_CANCEL, ON_GOING, mNotificationId, NEED_ACTION, file_name, null, mHelperNotification.setCancelPendingIntent(mNotificationId));
					}
					
					// The job is still running unless percent is 100 or the state is "ending". For
					// example, percent 40 with any other state schedules another poll.
					if(result.getPercent()!=100 && !result.getState().equalsIgnoreCase("ending")){

						compressOrExtractStatusRun = new Runnable() {

							@Override
							public void run() {
								
								String host = HelperLogin.getHost(mMember);
									
							    compressOrExtractStatus = new CompressOrExtractStatus(context, host, ParamAiDataFiles.getCompressFileStatus(mMember, mPid), mPid, isCompress, mNotificationId, mDst, mAclPrivilege, file_name);
								
								if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
									
									compressOrExtractStatus.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								
								}else{
									
									compressOrExtractStatus.execute();
								}
							}
						};
						
						// Each poll is a new task, because an AsyncTask runs only once. The delay
						// is 2000 ms on the handler created in the constructor.
						handler.postDelayed(compressOrExtractStatusRun, 2000);
						
					}else{

						// Completion frees the slot and starts the next queued job before the
						// final notification is posted.
						AiDataApp.mCompressOrExtractTaskCount--;
						startTaskFromQueue();
						
						
						// "-1" is the default destination doCompress sends when none was given.
						// Here it becomes the current folder, e.g. "/Public/Photos", for the
						// notification's open intent.
						if(mDst.equalsIgnoreCase("-1"))
							mDst=mFolderPath;
						
						// The final notification can be dismissed, is not ongoing and has no
						// progress bar. Its content intent opens mDst.
						buildNotificationWithIntent(isCompress, context.getString(R.string.EXTRACT_COMPLETE_TITLE), 0, 0, false, true, false, mNotificationId, false, file_name, mHelperNotification.setPendingIntent(mDst, mFolderName, mMember, mNotificationId), mHelperNotification.setCancelPendingIntent(mNotificationId));
						
						handler.removeCallbacks(compressOrExtractStatusRun);
						
						cancel(true);
						
							Intent intent = new Intent("refresh_list");
							intent.putExtra("action", "refresh_list");
							context.sendBroadcast(intent);
							
							// Sent only for extractions. show_dialog is true when the destination
							// differs from the current folder: mExtractDst "/Public/data" against
							// "/Public" gives true, and so does "--".
							if(mExtractDst!=null){
								
								Intent extraction_intent = new Intent(Extraction.EXTRACTION_INTENT_FILTER);
								extraction_intent.putExtra("action", "extraction_finish");
								extraction_intent.putExtra("show_dialog", !mExtractDst.equalsIgnoreCase(mFolderPath));
								context.sendBroadcast(extraction_intent);
							}
					}
					
				}else{
					
					// Every failure frees the slot first, so the queue goes on whatever message
					// follows.
					AiDataApp.mCompressOrExtractTaskCount--;
					startTaskFromQueue();
					
					if(result.getErrMsg() == null){
						
						buildNotificationWithIntent(isCompress, context.getString(R.string.TIMEOUT_INFO), 0, 0, NOT_INDETERMINATE, AUTO_CANCEL, NOT_ON_GOING, mNotificationId, NOT_NEED_ACTION, file_name, null, mHelperNotification.setCancelPendingIntent(mNotificationId));
					}else{
					
						// An error code of -1 means the server's own message text is shown; any
						// other code is mapped to a local string.
						if(result.getErrCode()!=-1){
							
							// archive needs a password: ask for it and retry the extraction
							if(result.getErrCode()==RetAiDataErrorMsg.ErrCode.ArchivePassword.getValue()){
								// The failed job's notification is removed, and the retry from the
								// dialog posts a new one under a new id.
								mHelperNotification.cancelNotification(mNotificationId);
								showPasswordDialog();
							}else
								buildNotificationWithIntent(isCompress, RetAiDataErrorMsg.getErrorMsg(context, result.getErrCode()), 0, 0, NOT_INDETERMINATE, AUTO_CANCEL, NOT_ON_GOING, mNotificationId, NOT_NEED_ACTION, file_name, null, mHelperNotification.setCancelPendingIntent(mNotificationId));
						
						}else
							buildNotificationWithIntent(isCompress, result.getErrMsg(), 0, 0, NOT_INDETERMINATE, AUTO_CANCEL, NOT_ON_GOING, mNotificationId, NOT_NEED_ACTION, file_name, null, mHelperNotification.setCancelPendingIntent(mNotificationId));
					}
				}
			}
		}
	}
}
