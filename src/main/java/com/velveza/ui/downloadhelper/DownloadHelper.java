/*
 * Runs file downloads one at a time from task rows in TaskDBHelper and reports their progress
 * through broadcasts. checkDownloadAvailable picks the first detail row whose completion flag is
 * neither "true" nor "error", prefixes the server URL and session id when needed, and starts a
 * DownloadTask thread that builds a DownloadService. Progress callbacks are posted as messages to
 * UIHandler. It broadcasts a percentage, writes the row and its parent task status back to the
 * database, and on completion copies out of a temp folder when needed and calls
 * checkDownloadAvailable again, which continues the chain. mService, mCurrentTaskInfo, list and
 * deleteComplete are shared between the worker threads and the handler.
 */
package com.velveza.ui.downloadhelper;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import com.velveza.drive_helpers.EnumMember;
import com.velveza.task.database.TaskDBHelper;
import com.velveza.task.define.TaskDefine;
import com.velveza.task.define.TaskInfo;
import com.velveza.task.initiator.UtilGetDocumentFile;
import com.velveza.ui.localhelper.LocalHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.cookie.Cookie;

/**
 * Reached through getInstance, so one helper serves the process; only the context passed on the
 * first call is kept.
 */
public class DownloadHelper {
	private DownloadService mService;
	private ArrayList<TaskInfo> list;
	/**
	 * The row last handed to startDownload; its path holds the full URL written by
	 * checkDownloadAvailable, so comparisons strip the URL and session id first.
	 */
	private TaskInfo mCurrentTaskInfo;
	private TaskDBHelper mTaskDBHelper;
	private Context context;
	private String TAG = DownloadHelper.class.getName();
	/**
	 * Created without a Looper argument, so it is bound to the looper of the thread that builds
	 * the helper; worker threads reach it only through messages.
	 */
	private Handler handler = new UIHandler();

	private static final int UPDATE_PROGRESS = 1;
	/**
	 * Static, so the session id, URL and cookie are shared by every caller and must be set before
	 * a queued row needs them.
	 */
	private static String mSid = "";
	private static String mUrl = "";
	private static Cookie mCookie;
	/**
	 * True when the last scan found no pending row; initDownload scans only in that state, so
	 * calling it while a download is pending starts nothing.
	 */
	private boolean taskComplete = true;
	/**
	 * False while deleteTaskDetailInfo runs; the progress callback and UIHandler drop updates
	 * then, so a row being deleted is not written back.
	 */
	private boolean deleteComplete = true;
	/** DownloadTasks inside run(): a service that finished or failed is no longer downloading. */
	private final AtomicInteger mRunning = new AtomicInteger();

    private DocumentFile mDocumentFile;

	
	//singleton
	private static volatile DownloadHelper instance = null;
	
	public DownloadHelper(  Context context){
		this.context = context;
	}
	

	/**
	 * Double-checked locking on the volatile field, so two threads calling at once still get one
	 * helper.
	 */
	public static DownloadHelper getInstance(Context context) {
		if(instance==null) {
			synchronized (DownloadHelper.class) {
				if(instance==null) {
					instance = new DownloadHelper(context);
				}
			}
		}
		return instance;
	}
	
	public static void setUrl(String url) {
		mUrl = url;
	}

	public static String getUrl() {
		return mUrl;
	}

	public static void setSessionId(String sid) {
		mSid = sid;
	}

	/**
	 * Returned with its query prefix so it can be appended to a URL or stripped from one: a
	 * session id of "42" gives "&sid=42".
	 */
	public static String getSessionId() {
		return "&sid=" + mSid;
	}
	public static void setCookie(Cookie cookie)
	{
		mCookie = cookie;
	}
	public static Cookie getCookie()
	{
		return mCookie;
	}

	public void initDownload() {
		if (taskComplete) {
			buildDownloadList();
			checkDownloadAvailable();
		}
	}

	public void buildDownloadList() {
		mTaskDBHelper = TaskDBHelper.getInstance(context);
		// Opens or creates the database before the rows are read.
		mTaskDBHelper.getWritableDatabase();
		list = mTaskDBHelper.getTaskDetailInfo(true);
	}

	/**
	 * Starts at most one download per call, the first pending row in list order, and broadcasts
	 * DOWNLOAD_EMPTY when no row is pending or the list is empty.
	 */
	public void checkDownloadAvailable() {
		taskComplete = true;
		// Read again each time, so rows deleted, failed or queued again since the last pick are seen.
		buildDownloadList();
		if (list != null && list.size() > 0) {
			taskComplete = true;
			for (int i = 0; i < list.size(); i++) {
				//fetch task info ,if task is not complete and error
				if (!list.get(i).getIsComplete().equalsIgnoreCase("true")
						&& !list.get(i).getIsComplete().equalsIgnoreCase("error")) {
					taskComplete = false;
					TaskInfo mTaskInfo = list.get(i);
					// The file already on its way is not started a second time.
					if (isDownloading() && mCurrentTaskInfo != null && mCurrentTaskInfo.getTaskId().equals(mTaskInfo.getTaskId())
							&& mCurrentTaskInfo.getPath().replace(getSessionId(), "").replace(getUrl(), "").equals(mTaskInfo.getPath())) {
						break;
					}
					setCurrentTaskInfo(mTaskInfo);
					System.out.println("mTaskInfo.getPath() : " + mTaskInfo.getPath());
					String path = mTaskInfo.getPath();
					//if task cloud type is velveza and source path is not internet path,concat sid and url
					if(mTaskInfo.getCloudType().equalsIgnoreCase(EnumMember.Type.Velveza.name()) && !path.startsWith("http")) {
						path = getUrl() + mTaskInfo.getPath() + getSessionId();
					}
					System.out.println("check path : " + path);
					// mTaskInfo is this same object, so mCurrentTaskInfo now carries the full URL
					// too, which is why the check above strips it.
					list.get(i).setPath(path);
					startDownload(list.get(i));
					break;
				} else {
					// Reached on the last index only when no row before it was pending, because
					// the loop breaks on the first pending row.
					if (i == list.size() - 1) {
						Intent intent = new Intent(TaskDefine.DOWNLOAD_HELPER);
						intent.putExtra(TaskDefine.ACTION,
								TaskDefine.DOWNLOAD_EMPTY);
						intent.putExtra("package", context.getPackageName());
						context.sendBroadcast(intent);
					}
				}
			}
		} else {
			Intent intent = new Intent(TaskDefine.DOWNLOAD_HELPER);
			intent.putExtra(TaskDefine.ACTION, TaskDefine.DOWNLOAD_EMPTY);
			intent.putExtra("package", context.getPackageName());
			context.sendBroadcast(intent);
		}
	}

	private void setCurrentTaskInfo(TaskInfo item) {
		mCurrentTaskInfo = item;
	}

	public TaskInfo getcurrentTaskInfo() {
		return mCurrentTaskInfo;
	}

	/**
	 * Each call starts a new thread with no queue of its own; if the DownloadTask constructor
	 * throws, the error is printed and nothing starts.
	 */
	public void startDownload(TaskInfo item) {

		try {
			Runnable task= new DownloadTask(item);
			new Thread(task).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rows are read before the delete, so the first row still flagged "false" is the one that was
	 * being downloaded; only a match on its path (ignoring case) pauses the service and moves on
	 * to the next row.
	 */
	public void deleteTaskDetailInfo(Context context, String taskId, String path) {
		try {
			deleteComplete = false;

			if (mTaskDBHelper == null) {
				mTaskDBHelper = TaskDBHelper.getInstance(context);
			}
			ArrayList<TaskInfo> details = mTaskDBHelper.getTaskDetailInfo(true);
			mTaskDBHelper.deleteTaskDetailInfo(path, taskId);
			mTaskDBHelper.startTransaction();
			TaskInfo tmp = null;
		    for(int i=0;i<details.size();i++) {
		    	// Only "false" counts here, unlike checkDownloadAvailable, which treats anything
		    	// other than "true" or "error" as pending.
		    	if( details.get(i).getIsComplete().equalsIgnoreCase("false")) {
		    		tmp = details.get(i);
		    		break;
		    	}
		    }
		    //if deleted file is not in downloading status, will not notify service to stop downloading
			if ((tmp != null) && (tmp.getPath().equalsIgnoreCase(path))) {
				pauseDownload();
				mService.deleteDownloading();
				list = mTaskDBHelper.getTaskDetailInfo(true);
				checkDownloadAvailable();
			}
			
		} catch (Exception e) {
			// Reset on both paths so progress updates are not blocked for good after a failed
			// delete.
			deleteComplete = true;
			e.printStackTrace();
		}
		deleteComplete = true;
	}

	public void pauseDownload() {
		if(mService != null) {
			// Progress callbacks see this flag and stop posting updates, and isDownloading then
			// reports false.
			mService.isPause = true;
		}
	}

	public boolean isDownloading(){
		// All three must hold: a service exists, it is not paused, and some DownloadTask is still
		// inside run().
		if(mService!=null && !mService.isPause && mRunning.get() > 0) {
			return true;
		}else {
			return false;
		}
	}

	private void setSrcDocumentFile(DocumentFile file) {
		this.mDocumentFile = file;
	}

	private DocumentFile getSrcDocumentFile() {
		return this.mDocumentFile;
	}

	/**
	 * Resolves where one row's file is written, then in run() drives a DownloadService for it and
	 * records a failure in the database.
	 */
	private final class DownloadTask implements Runnable {
		TaskInfo item;
		File destinationFile;
		String target;
		String taskId;
		String fileName;

		public DownloadTask(TaskInfo item) throws Exception {
			this.item = item;
			this.target = item.getTargetPath();
			this.taskId = item.getTaskId();
			this.fileName = item.getFileName();

			//targets the app cannot write to directly (removable storage) are downloaded to a temp directory first
			if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && !isWritableFolder(target)) {
				// For one package the target is read as a tree URI and handed to LocalHelper,
				// whose document tree copyFile later creates the file under.
				if(context.getPackageName().equalsIgnoreCase("aimusics.main")) {
					DocumentFile documentFile = DocumentFile.fromTreeUri(context, Uri.parse(target));
					LocalHelper.getInstance(context).setDocumentFile(documentFile, Uri.parse(target));
				}
				// The same folder that clearTmpFile empties after each copy.
				target = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName()
						+ "/.temp"; //.temp is the cache directory for these downloads
			}
			destinationFile = new File(this.target);
			destinationFile.mkdirs();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// One field on the helper, overwritten by every task; the handler copies from
				// whatever the latest task set.
				DocumentFile file = DocumentFile.fromFile(new File(target, fileName));
				setSrcDocumentFile(file);
			}
		}

		public void run() {
			// Counted for the whole of run(), so isDownloading is true only while some thread is
			// in here; the finally block undoes it.
			mRunning.incrementAndGet();
			try {
				// Each run replaces the shared service, so pauseDownload and deleteTaskDetailInfo
				// act on the newest one.
				mService = new DownloadService(context.getApplicationContext(),
						1, destinationFile, item);
				mService.isPause = false;
				mService.download(new DownloadListener() {
					@Override
					public void onProgressUpdate(long downloaded_size,
							long fileSize, TaskInfo item) {
						if(mService == null)
							return;
						if((mService.isPause) || (!deleteComplete))
							return;
						// The values travel in the message bundle so the handler thread does its
						// database writes and broadcasts from copies.
						Message message = new Message();
						message.what = UPDATE_PROGRESS;
						message.getData().putLong("size", downloaded_size);
						message.getData().putLong("fileSize", fileSize);
						message.getData().putString("taskId", item.getTaskId());
						message.getData()
								.putString(
										"downloadPath",
										item.getPath()
												.replace(
														DownloadHelper
																.getSessionId(),
														"")
												.replace(
														DownloadHelper
																.getUrl(),
														""));
						message.getData().putString("mFileName",
								item.getFileName());
						message.getData().putString("mTime", item.getMTime());
						message.getData().putString("mTargetPath",
								item.getTargetPath());
						message.getData().putString("mThumbnail",
								item.getThumbnail());
						message.getData().putString("mCloudType",
								item.getCloudType());
						message.getData().putString("mSize", item.getFileSize());

						handler.sendMessage(message);
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
				// On any failure the row is stored with completion "error" and progress "0", so
				// the next scan skips it instead of retrying.
				String mTime = String.valueOf(System.currentTimeMillis());
				item.setIsComplete("error");
				// The stored rows hold the bare path, so the URL and session id are stripped to
				// match them.
				String path = item
						.getPath()
						.replace(DownloadHelper.getSessionId(), "")
						.replace(DownloadHelper.getUrl(), "");
				mTaskDBHelper.insertTaskDetailInfoWithStatus(item.getTaskId(), "true", path, item.getFileName(),
						item.getTargetPath(), item.getIsComplete(), "0", mTime,
						item.getThumbnail(), item.getCloudType(), item.getFileSize(), TaskDefine.STATUS_ERROR);
				mTaskDBHelper.startTransaction();
				TaskInfo mTaskInfo = mTaskDBHelper.getSpecificTaskInfo(true,
						item.getTaskId());
				if (mTaskInfo != null) {
					// The parent task's status is derived from all of its detail rows after this
					// row became an error.
					String mTaskStatus = assignTaskStatus(mTaskInfo);
					mTaskDBHelper.insertTaskInfo(item.getTaskId(), mTaskInfo.getChildCount(),
							mTaskInfo.getIsDownload(),
							mTaskInfo.getFileName(), "0",
							mTime, mTaskInfo.getThumbnail(),
							mTaskInfo.getCloudType(), mTaskInfo.getFileSize(), mTaskInfo
							.getDownloadedSize(), item.getFileName(), mTaskStatus);
					mTaskDBHelper.startTransaction();

					Intent intent_complete = new Intent(
							TaskDefine.DOWNLOAD_HELPER);
					intent_complete.putExtra("package", context.getPackageName());
					intent_complete.putExtra(TaskDefine.ACTION,
							TaskDefine.DOWNLOAD_UPDATE);
					intent_complete.putExtra(TaskDefine.TASK_ID,
							item.getTaskId());
					intent_complete.putExtra(TaskDefine.PROGRESS,
							0);
					intent_complete.putExtra(TaskDefine.PATH,
							item.getPath());
					intent_complete.putExtra(TaskDefine.FILE_NAME,
							item.getFileName());
					context.sendBroadcast(intent_complete);
				}
				// Goes on to the next pending row, so one failure does not stop the queue.
				checkDownloadAvailable();

			} finally {
				mRunning.decrementAndGet();
			}
		}
	}

	// copies a downloaded file from the temp directory to its document file target
	public static boolean copyFile(Context context, DocumentFile srcFileItem) {
		return copyFile(context, srcFileItem, null);
	}
	/**
	 * Returns true once the bytes are copied and the temp folder is cleared; returns false when
	 * the source does not exist or an IOException occurs.
	 */
	public static boolean copyFile(Context context, DocumentFile srcFileItem, String mTargetPath) {

		boolean result = false;

		try {
			if(srcFileItem.exists()) {

				ContentResolver resolver = context.getContentResolver();

				// The extension is dropped for the new file: "song.mp3" gives "song"; the full
				// name is restored by renameTo after the copy.
				String fileName = srcFileItem.getName().lastIndexOf(".") < 0 ? srcFileItem.getName() : srcFileItem.getName().substring(0, srcFileItem.getName().lastIndexOf("."));
				DocumentFile destfile = null;
					
				// For these packages, this app's among them, a given target path is resolved through
				// UtilGetDocumentFile. Otherwise the file is created under LocalHelper's document
				// tree.
				if((context.getPackageName().equalsIgnoreCase("com.velveza.aifoto") || context.getPackageName().equalsIgnoreCase("com.velveza.aidata.phone") || context.getPackageName().equalsIgnoreCase("com.velveza.nasdata")) && mTargetPath != null) {
					destfile = UtilGetDocumentFile.getInstance(context).getDocumentFile(new File(mTargetPath + File.separator + fileName), false, false);
					
				}else{
					destfile = LocalHelper.getInstance(context).getDocumentFile().createFile(srcFileItem.getType(), fileName);
				}
				
				InputStream in = resolver.openInputStream(srcFileItem.getUri());
				OutputStream out = resolver.openOutputStream(destfile.getUri());
				
				byte[] buf = new byte[8192];
				int len;
				// read returns -1 at end of stream, which ends the loop; a zero-length read also
				// ends it.
				while((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();
				out.close();			
				destfile.renameTo(srcFileItem.getName());
				// Clears every file in the temp folder, not only this one.
				clearTmpFile(context);//clear cache by each file complete

				return true;
			}
		}catch (IOException e) {
			e.printStackTrace();

		}

		return result;
	}

	private static void clearTmpFile(Context context){
		File tmpFolder = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName()
				+ "/.temp");
		for(int i = 0; i<tmpFolder.listFiles().length; i++){
			tmpFolder.listFiles()[i].delete() ;
		}
	}

	/**
	 * True for a folder java.io can write to, made first when missing; removable storage is not.
	 */
	private static boolean isWritableFolder(String path) {
		File folder = new File(path);
		folder.mkdirs();
		return folder.canWrite();
	}

	public static void notifyMediaAdd(Context context, File file) {
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				Uri.parse("file://" + file.getPath())));
	}

	/**
	 * Returns the smaller of the free bytes at path and on external storage: 2 GB free at path and
	 * 5 GB external gives 2 GB.
	 */
	public static long getStorageFreeSize(String path) {

		StatFs stat = new StatFs(path);
		long bytesAvailable = stat.getBlockSizeLong()
				* stat.getAvailableBlocksLong();

		stat = new StatFs(Environment.getExternalStorageDirectory().toString());
		long bytesAvailableInternal = stat.getBlockSizeLong()
				* stat.getAvailableBlocksLong();

		if (bytesAvailable >= bytesAvailableInternal)
			return bytesAvailableInternal;

		return bytesAvailable;
	}

	/**
	 * Turns progress messages into broadcasts and database writes; on completion it also copies
	 * the file out, requests a media scan and starts the next row.
	 */
	private final class UIHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_PROGRESS:
				if (deleteComplete) {
					long downloaded_size = msg.getData().getLong("size");
					String mTaskId = msg.getData().getString("taskId");
					String downloadPath = msg.getData().getString(
							"downloadPath");
					long mFileSize = msg.getData().getLong("fileSize");
					String mFileName = msg.getData().getString("mFileName");
					String mTime = msg.getData().getString("mTime");
					String mTargetPath = msg.getData().getString("mTargetPath");
					String mThumbnail = msg.getData().getString("mThumbnail");
					String mCloudType = msg.getData().getString("mCloudType");
					String mSize = msg.getData().getString("mSize");
					// A size of -1 is treated as the whole file, so the update reports 100 and
					// takes the completion path.
					if(downloaded_size == -1)
						downloaded_size = mFileSize;

					Intent intent_update = new Intent(
							TaskDefine.DOWNLOAD_HELPER);
					intent_update.putExtra("package", context.getPackageName());
					intent_update.putExtra(TaskDefine.ACTION,
							TaskDefine.DOWNLOAD_UPDATE);
					intent_update.putExtra(TaskDefine.TASK_ID, mTaskId);
					intent_update.putExtra(TaskDefine.PROGRESS,
							mFileSize > 0 ? (int) (((100 * downloaded_size) / mFileSize)) : 100);
					intent_update.putExtra(TaskDefine.PATH, downloadPath);
					intent_update.putExtra(TaskDefine.FILE_NAME, mFileName);
					context.sendBroadcast(intent_update);

					// The callback already stripped these, so stripping again leaves the path
					// unchanged.
					downloadPath = downloadPath.replace(
							DownloadHelper.getSessionId(), "");
					downloadPath = downloadPath
							.replace(DownloadHelper.getUrl(), "");

					// Reaching or passing the file size counts as done, even if the total
					// overshoots.
					if (downloaded_size >= mFileSize) {
						String mEndTime = String.valueOf(System
								.currentTimeMillis());
						// The row is marked complete with progress "100" and the end time as its
						// time.
						mTaskDBHelper.insertTaskDetailInfoWithStatus(mTaskId,
								"true", downloadPath, mFileName, mTargetPath,
								"true", "100", mEndTime, mThumbnail,
								mCloudType, mSize, TaskDefine.STATUS_COMPLETE);
						mTaskDBHelper.startTransaction();

						TaskInfo mTaskInfo = mTaskDBHelper.getSpecificTaskInfo(
								true, mTaskId);
						if (mTaskInfo != null) {
							String mTaskStatus = assignTaskStatus(mTaskInfo);
							mTaskDBHelper.insertTaskInfo(mTaskId, mTaskInfo.getChildCount(),
									mTaskInfo.getIsDownload(),
									mTaskInfo.getFileName(), String.valueOf(100),
									mEndTime, mTaskInfo.getThumbnail(),
									mTaskInfo.getCloudType(), mTaskInfo.getFileSize(),
									mTaskInfo.getDownloadedSize(),
									mFileName, mTaskStatus);
							mTaskDBHelper.startTransaction();

							list = mTaskDBHelper.getTaskDetailInfo(true);

							Log.e("123",list.get(0).getPath());
							Intent intent_complete = new Intent(
									TaskDefine.DOWNLOAD_HELPER);
							intent_complete.putExtra("package", context.getPackageName());
							intent_complete.putExtra(TaskDefine.ACTION,
									TaskDefine.DOWNLOAD_UPDATE);
							intent_complete.putExtra(TaskDefine.TASK_ID,
									mTaskId);
							intent_complete.putExtra(TaskDefine.PROGRESS, 100);
							intent_complete.putExtra(TaskDefine.PATH,
									downloadPath);
							intent_complete.putExtra(TaskDefine.FILE_NAME,
									mFileName);
							context.sendBroadcast(intent_complete);

							// copy the file from the temp directory if the target folder could not be written directly
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
									&& !isWritableFolder(mTargetPath)) {
								copyFile(context, getSrcDocumentFile(), mTargetPath);
							}
							notifyMediaAdd(context, new File(mTargetPath, mFileName));
									
						} else {
							Log.e(TAG,
									"mTaskInfo gets null.  download_size = "
											+ downloaded_size + " fileSize = "
											+ mFileSize);
						}
						// Called in both branches, so the queue moves on even when the parent task
						// row is missing.
						checkDownloadAvailable();
					} else {
						// Only a row that still exists is updated, so progress for a deleted row
						// does not bring it back.
						if (mTaskDBHelper.getTaskDetailInfoItem(true, mTaskId,
								downloadPath) != null) {
							mTaskDBHelper.insertTaskDetailInfoWithStatus(mTaskId,
									"true", downloadPath, mFileName,
									mTargetPath, "false", String.valueOf(
											(100 * downloaded_size ) / mFileSize), mTime,
									mThumbnail, mCloudType, mSize, TaskDefine.STATUS_PROGRESSING);
							mTaskDBHelper.startTransaction();
							TaskInfo mTaskInfo = mTaskDBHelper
									.getSpecificTaskInfo(true, mTaskId);

							if (mTaskInfo != null) {
								mTaskDBHelper.insertTaskInfo(mTaskId, mTaskInfo.getChildCount(),
										mTaskInfo.getIsDownload(),
										mTaskInfo.getFileName(), String.valueOf(
										(int) ((100 * downloaded_size ) / mFileSize)),
										mTime, mTaskInfo.getThumbnail(),
										mTaskInfo.getCloudType(), mTaskInfo.getFileSize(),
										mTaskInfo.getDownloadedSize(), mFileName, TaskDefine.STATUS_PROGRESSING);
								mTaskDBHelper.startTransaction();
							}
						}

					}
				}

				break;
			default:
				break;
			}
		}
	}


	/**
	 * Any waiting row keeps the task in progress; with none waiting, a single error makes it an
	 * error, otherwise it is complete. An empty row list gives complete, and a null task gives
	 * error.
	 */
	private String assignTaskStatus(TaskInfo mTask) {
		String status = null;
		if(mTask == null) {
			status = TaskDefine.STATUS_ERROR;

		}else {
			String mTaskId = mTask.getTaskId();
			ArrayList<TaskInfo> mDetailList = TaskDBHelper.getInstance(context)
					.getTaskDetailInfo(true, mTaskId);
			int mCountWaiting = 0, mCountError =0;
			for(int i=0;i<mDetailList.size();i++) {
				TaskInfo mDetail = mDetailList.get(i);
				if(mDetail.getStatus().equalsIgnoreCase(TaskDefine.STATUS_ERROR)) {
					mCountError++;
				}
				if(mDetail.getStatus().equalsIgnoreCase(TaskDefine.STATUS_WAITTING)) {
					mCountWaiting++;
				}
			}
			if(mCountWaiting == 0) {
				if(mCountError > 0) {
					status = TaskDefine.STATUS_ERROR;
				}else {
					status = TaskDefine.STATUS_COMPLETE;
				}
			}else {
				status = TaskDefine.STATUS_PROGRESSING;
			}
		}
		return status;
	}
}
