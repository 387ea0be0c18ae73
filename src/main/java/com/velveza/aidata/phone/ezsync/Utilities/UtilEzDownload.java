/*
 * Fetches files from the sync server in two ways. The first is an immediate single-file download
 * through Retrofit, with progress, error and completion callbacks; its body is written to disk by
 * TaskWriteData. The second queues whole selections as rows in TaskDBHelper so that DownloadHelper
 * can process them later. On that queued path, TaskInsertDownloadJobs records the files and holds
 * back folders. Each folder is then expanded through downloadSubFiles, which asks the folder-list
 * or recycle-bin helpers for its parents and children, creates the matching local folder under the
 * storage path, and calls downloadFiles again with the same task id.
 */
package com.velveza.aidata.phone.ezsync.Utilities;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.ezsync.EzSyncMainActivity;
import com.velveza.aidata.phone.ezsync.cgis.CgiService;
import com.velveza.aidata.phone.ezsync.cgis.ProgressResponseBodyDownload;
import com.velveza.aidata.phone.ezsync.cgis.RetrofitFactory;
import com.velveza.aidata.phone.ezsync.model.EzSyncFile;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.utility.helper.HelperLogin;
import com.velveza.aidata.phone.utility.helper.HelperSetting;
import com.velveza.task.database.TaskDBHelper;
import com.velveza.ui.downloadhelper.DownloadHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UtilEzDownload
{
	/**
	 * This holds the Retrofit call of the most recent single-file download. It is the state that
	 * isCancelled and cancel look at, and it is null until downloadFile has gone to the network.
	 */
	private Call<ResponseBody> mCall;
	private Member mMember;
	private String mTargetPath;
	private Context mContext;
	/**
	 * This is the writer of the last response body. It is kept so that onFailure can cancel it
	 * while it is still running.
	 */
	private TaskWriteData mTaskWriteData;

	public UtilEzDownload(Context context, Member member)
	{
		mMember = member;
		mContext = context;
	}

	public boolean isCancelled()
	{
		// This also reports true when no network call has been started yet, including when the
		// file was already present locally.
		return mCall == null || mCall.isCanceled();
	}

	/**
	 * Returns false when there is no call to cancel. Otherwise it cancels the call and returns
	 * true, even if that call had already finished.
	 */
	public boolean cancel()
	{
		boolean isCanceled = false;
		if (mCall != null)
		{
			mCall.cancel();
			isCanceled = true;
		}
		return isCanceled;
	}

	public String getTargetPath()
	{
		return mTargetPath;
	}

	public static void removeTmpFile(Context context)
	{
		// The cache folder is emptied by removeFile first and only then deleted, because
		// File.delete does not remove a directory that still has contents.
		File tmpFile = new File(context.getExternalCacheDir().getPath() + File.separator + "tmpDownlaodedFiles");
		if (tmpFile.exists())
		{
			removeFile(tmpFile);
			tmpFile.delete();
		}
	}

	/**
	 * For a directory, this deletes everything inside it, depth first, but leaves the directory
	 * itself, so the caller has to delete it. A plain file is deleted directly.
	 */
	private static void removeFile(File file)
	{
		if (file.exists())
		{
			if (file.isDirectory())
			{
				File[] tmpFiles = file.listFiles();
				for (File tmpFile : tmpFiles)
				{
					if (tmpFile.isDirectory())
					{
						removeFile(tmpFile);
					}
					tmpFile.delete();
				}
			} else
			{
				file.delete();
			}
		}
	}

	/**
	 * Builds the full GET URL. For example, uid 42 at version 3 gives the CGI URL followed by
	 * "?act=download&uid=42&version=3&download=true&recycle_bin=false&client_id=...&user=...".
	 */
	public String getDownloadLink(EzSyncFile ezSyncFile)
	{
		return getUrl() + getDownloadParams(ezSyncFile) + "&" + getParamSid();
	}

	private String getUrl()
	{
		// The scheme is https only when the member's SSL-only flag equals "true", ignoring case.
		// Any other value gives http.
		return (mMember.getSSLOnly().equalsIgnoreCase("true") ? "https://" : "http://")
				+ HelperLogin.getHost(mMember) + CgiService.EZ_SYNC_CGI;
	}

	private String getParamSid()
	{
		// The client id and user come from the UtilEzLogin singleton, so a login must have filled
		// in its device info before any URL or request is built.
		String clientId = UtilEzLogin.getInstance().mDeviceInfo.getClientID();
		String user = UtilEzLogin.getInstance().mDeviceInfo.getUser();
		return "client_id=" + clientId + "&" + "user=" + user;
	}

	private static String getDownloadParams(EzSyncFile ezSyncFile)
	{
		return getDownloadParams(ezSyncFile, "false");
	}

	private static String getDownloadParams(EzSyncFile ezSyncFile, String isFromRecycleBin)
	{
		// This query string is also what queued jobs store in the task database, so the queued
		// path and the direct-link path use the same parameters.
		return	"?act=download&uid=" + ezSyncFile.getUid() + "&version=" + ezSyncFile.getVersion() + "&download=true" + "&recycle_bin=" + isFromRecycleBin;
	}

	public void downloadFiles(final ArrayList<EzSyncFile> ezSyncFiles, String rootUid,String taskId, String targetPath, OnInsertDownloadJobListener listener)
	{
		this.downloadFiles(ezSyncFiles,rootUid,taskId,targetPath,false, listener);
	}
	public void downloadFiles(final ArrayList<EzSyncFile> ezSyncFiles,String rootUid,String taskId, String targetPath, boolean isFromRecycleBin, OnInsertDownloadJobListener listener)
	{
		// A null task id gets a fresh random UUID. Recursive calls for subfolders pass the id they
		// were given, so all nested files join one task.
		taskId = (taskId == null)?UUID.randomUUID().toString():taskId;
		// DownloadHelper is configured through static setters before the insert task runs, so the
		// session id and base URL in use are those of the most recent call.
		DownloadHelper.setSessionId(mMember.getSid());
		DownloadHelper.setUrl(getUrl());
		new TaskInsertDownloadJobs(rootUid,taskId,ezSyncFiles, DownloadHelper.getInstance(mContext), TaskDBHelper.getInstance(mContext),targetPath,isFromRecycleBin,listener).execute();
	}
	public void downloadFile(final EzSyncFile ezSyncFile, OnDownloadListener listener)
	{
		this.downloadFile(ezSyncFile,false,listener);
	}
	public void downloadFile(final EzSyncFile ezSyncFile, boolean isFromRecycleBin, OnDownloadListener listener)
	{
		// Single files without a given path go into a shared cache folder. Each is named by its
		// uid plus extension, so a second request for the same uid and extension finds the
		// existing file and skips the network.
		final File cacheFolder = new File(mContext.getExternalCacheDir().getPath() + File.separator + "tmpDownlaodedFiles");
		cacheFolder.mkdirs();
		mTargetPath = cacheFolder.getPath() + File.separator + ezSyncFile.getUid() + ezSyncFile.getExtension();
		this.downloadFile(ezSyncFile,mTargetPath,isFromRecycleBin,listener);
	}
	public void downloadFile(final EzSyncFile file,String path, boolean isFromRecycleBin, final OnDownloadListener listener)
	{
		mTargetPath = path;
		File targetFile = new File(mTargetPath);
		// A file already at the target path counts as finished: onDownloaded and then onComplete
		// are called right away, with no progress updates and no call stored.
		if (targetFile.exists())
		{
			listener.onDownloaded(file);
			listener.onComplete(file);
		}
		else
		{
			String host = HelperLogin.getHost(mMember);
			String clientId = UtilEzLogin.getInstance().mDeviceInfo.getClientID();
			String user = UtilEzLogin.getInstance().mDeviceInfo.getUser();

			CgiService cgiService = RetrofitFactory.createRetrofit((mMember.getSSLOnly().equalsIgnoreCase("true") ? "https://" : "http://") + host, CgiService.class,
				RetrofitFactory.defineProgressDownloadClient(new ProgressResponseBodyDownload.OnProgressListener()
				{
					@Override
					public void onProgress(long progress, long total, boolean done)
					{
						// The progress client reports done once the whole body has been read,
						// which triggers onDownloaded. onComplete comes later, from TaskWriteData,
						// after the bytes are on disk.
						if (done)
						{
							listener.onDownloaded(file);
						} else
						{
							// The multiplication happens in long before the division and the cast.
							// For example, 512 of 2048 bytes gives 100*512/2048 = 25 percent.
							int percent = (int) (100 * progress / total);
							listener.onProgressUpdate(percent);
						}
					}
				}));
			// The version string is parsed to an int here, so it must hold a decimal number.
			mCall = cgiService.downloadFile(CgiService.ACT_DOWNLOAD, clientId, user, file.getUid(), Integer.parseInt(file.getVersion()), false, isFromRecycleBin);
			mCall.enqueue(new Callback<ResponseBody>()
			{
				@Override
				public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
				{
					ResponseBody body = response.body();
					// A missing body means the server answered with an error. The code is read
					// from the error_code field of the JSON error body, and optInt gives 0 if that
					// field is absent. With no error body at all the code is -1, and a failure to
					// read or parse it gives -2.
					if (body == null)
					{
						try
						{
							body = response.errorBody();
							if (body != null)
							{
								JSONObject jObj = new JSONObject(body.string());
								int errorCode = jObj.optInt("error_code");
								listener.onError(errorCode);
							}
							else
							{
								listener.onError(-1);
							}
						} catch (Exception e)
						{
							e.printStackTrace();
							listener.onError(-2);
						}
					}
					else
					{
						// Writing the stream to disk is handed to a background AsyncTask, so the
						// callback thread does not copy the file. The writer is kept in
						// mTaskWriteData so that a later failure can cancel it.
						mTaskWriteData = new TaskWriteData(file, path, body, listener);
						mTaskWriteData.execute();
					}
				}

				@Override
				public void onFailure(Call<ResponseBody> call, Throwable t)
				{
					Log.v(EzSyncMainActivity.class.getSimpleName(), "download failed : " + t.getMessage());
					listener.onError(-1);

					// A transport failure reports -1 and also stops a writer that has not
					// finished.
					if (mTaskWriteData != null && !mTaskWriteData.getStatus().equals(AsyncTask.Status.FINISHED))
					{
						mTaskWriteData.cancel(true);
					}
				}
			});
		}
	}

	/**
	 * Copies one response body to mPath on a background thread. On the main thread it reports -1
	 * through the progress callback before it starts, then calls onComplete or onError(-1) when it
	 * ends.
	 */
	private static class TaskWriteData extends AsyncTask<Void,Integer,Boolean>
	{
		ResponseBody mBody;
		OnDownloadListener mListener;
		EzSyncFile mFile;
		String mPath;

		private TaskWriteData(EzSyncFile file,String path,ResponseBody body,OnDownloadListener listener)
		{
			super();
			mBody = body;
			mListener = listener;
			mFile = file;
			mPath = path;
		}
		@Override
		protected void onCancelled(Boolean isSuccess)
		{
			super.onCancelled(isSuccess);
			// On cancellation, this removes the partly written file only when the background
			// result was true.
			if (isSuccess)
				removeFile(new File(mPath));
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The -1 sent here reaches the listener's onProgressUpdate ahead of any real
			// percentage, which is always between 0 and 100.
			publishProgress(-1);
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			super.onProgressUpdate(values);
			mListener.onProgressUpdate(values[0]);
		}
		@Override
		protected void onPostExecute(Boolean isSuccess)
		{
			super.onPostExecute(isSuccess);
			if (isSuccess)
				mListener.onComplete(mFile);
			else
				mListener.onError(-1);
		}

		@Override
		protected Boolean doInBackground(Void... voids)
		{
			boolean isWriteSuccess = false;
			try
			{

				InputStream inputStream = mBody.byteStream();
				File localPath = new File(mPath);

				OutputStream outputStream = new FileOutputStream(localPath);

				int read = 0;
				// The body is copied in 8192-byte chunks until read returns -1 at end of stream.
				// The result becomes true only after both streams have been closed without an
				// exception.
				byte[] bytes = new byte[8192];
				while ((read = inputStream.read(bytes, 0, bytes.length)) != -1) {
					outputStream.write(bytes, 0, read);
				}
				outputStream.close();
				inputStream.close();
				isWriteSuccess = true;
			}catch (Exception e)
			{
				e.printStackTrace();
				// A part left behind would later count as downloaded.
				removeFile(new File(mPath));
			}
			return isWriteSuccess;
		}
	}
	/**
	 * On a successful network download the calls come in this order: onProgressUpdate during
	 * transfer, onDownloaded when the body has been read, onProgressUpdate(-1) when writing
	 * starts, and onComplete once the file is written. Every failure goes through onError with a
	 * server code, -1 or -2.
	 */
	public interface OnDownloadListener
	{
		abstract void onComplete(EzSyncFile targetFile);
		abstract void onDownloaded(EzSyncFile targetFile);
		abstract void onProgressUpdate(int percentage);
		abstract void onError(int errorCode);
	}
	public interface OnInsertDownloadJobListener
	{

		abstract void onComplete();
	}
	/**
	 * Queues one level of a selection. doInBackground writes database rows for plain files and
	 * holds back folders. onPostExecute, on the main thread, expands each held folder, starts
	 * DownloadHelper and notifies the listener.
	 */
	private class TaskInsertDownloadJobs extends AsyncTask<Void,EzSyncFile,Void>
	{
		final ArrayList<EzSyncFile> files;
		ArrayList<EzSyncFile> folders;
		DownloadHelper mDownloadHelper;
		TaskDBHelper mTaskDBHelper;
		OnInsertDownloadJobListener listener;
		String mTargetPath,mTaskId,mRootId;
		boolean isRecycleBin;

		private TaskInsertDownloadJobs(String rootId, String taskId,ArrayList<EzSyncFile> files,DownloadHelper downloadHelper, TaskDBHelper taskDBHelper, String targetPath,boolean isFromRecycleBin,OnInsertDownloadJobListener listener)
		{
			super();
			isRecycleBin = isFromRecycleBin;
			mRootId = rootId;
			mTargetPath = targetPath;
			mTaskId = taskId;
			this.files = files;
			this.listener = listener;
			mDownloadHelper = downloadHelper;
			mTaskDBHelper = taskDBHelper;
			folders = new ArrayList<>();
		}

		@Override
		protected void onPostExecute(Void aVoid)
		{
			super.onPostExecute(aVoid);
			if (folders != null && folders.size()>0)
			{
				for (EzSyncFile folder : folders)
				{
					downloadSubFiles(folder, mTaskId, mRootId,isRecycleBin);
				}
			}
			mDownloadHelper.initDownload();
			if (listener!=null)
				listener.onComplete();
		}

		@Override
		protected Void doInBackground(Void... voids)
		{
			boolean hasQueuedFile=false;
			int timeOffset =0;
			for (EzSyncFile file : files)
			{
				// Folders are not queued themselves. They are kept for onPostExecute, and they
				// still advance timeOffset, so the numbering of later files is shifted by their
				// position.
				if (file.getType().equalsIgnoreCase(EzSyncFile.TYPE_FOLDER))
				{
					folders.add(file);
					timeOffset++;
					continue;
				}
				hasQueuedFile=true;

				// Each file becomes a detail row that stores the download query string, the name,
				// the local target folder and the size truncated to a whole number.
				mTaskDBHelper.insertTaskDetailInfo(
						mTaskId,
						"true",
						getDownloadParams(file,isRecycleBin?"true":"false"),
						file.getName(),
						mTargetPath,
						"false",
						"0",
						String.valueOf(System.currentTimeMillis()) + timeOffset,
						"",
						EnumMember.Type.Velveza.name(),
						String.valueOf((long)file.getSize()));
				timeOffset++;
			}
			// The task header row is written only when at least one plain file was queued. Its
			// count is files.size(), which includes any folders in the list.
			if (hasQueuedFile)
			{
				mTaskDBHelper.insertTaskInfo(
						mTaskId,
						String.valueOf(files.size()),
						"true",
						String.valueOf(System.currentTimeMillis()),
						"0",
						String.valueOf(System.currentTimeMillis()),
						"",
						EnumMember.Type.Velveza.name(),
						"0");
				mTaskDBHelper.startTransaction();
			}

			return null;
		}
	}
	/**
	 * Expands one folder into queued downloads. First the folder's parent chain is fetched, a
	 * relative path is built from it, and that path is placed under the configured storage folder.
	 * Then up to 1000 children are listed, sorted by name ascending, and passed to downloadFiles
	 * with the same task and root ids, so deeper folders recurse through TaskInsertDownloadJobs.
	 * Both branches do the same work, through the recycle-bin helper or the normal folder-list
	 * helper.
	 */
	private void downloadSubFiles(final EzSyncFile file,final String taskId,final String rootParentId,boolean isFromRecycleBin)
	{
		if (isFromRecycleBin)
		{
			UtilEzRecyclebin.getInstance().getParentList(mMember, file, new UtilEzRecyclebin.OnGetListCompleteListener()
			{
				@Override
				public void onComplete(final ArrayList<EzSyncFile> files, int totalCount, boolean isMore)
				{
					String path = buildParentPath(file, files, rootParentId);
					String storagePath = new HelperSetting(mContext).getStoragePath();
					path = storagePath + File.separator + path;
					File localFolder = new File(path);
					// Folder names come from the server, so a path that resolves outside the
					// storage folder is dropped and nothing is created or queued for that folder.
					if (!isInsideFolder(storagePath, localFolder))
					{
						return;
					}
					if (!localFolder.exists())
					{
						localFolder.mkdirs();
					}
					UtilEzRecyclebin.getInstance().getFolderList(mMember, file.getUid(), 0, 1000, false, "name", "ASC", null, null, new UtilEzRecyclebin.OnGetListCompleteListener()
					{
						@Override
						public void onComplete(final ArrayList<EzSyncFile> files, int totalCount, boolean isMore)
						{
							if (files.size()>0)
								downloadFiles(files,rootParentId,taskId, localFolder.getPath(),true, null);
						}

						@Override
						public void onError(int errorCode)
						{
							Log.v("",""+errorCode);
						}
					});
				}
				@Override
				public void onError(int errorCode)
				{

				}
			});
		}
		else
		{
			UtilGetFolderList.getInstance().getParentList(mMember, file, new UtilGetFolderList.OnGetListCompleteListener()
			{
				@Override
				public void onComplete(final ArrayList<EzSyncFile> files, int totalCount, boolean isMore)
				{
					String path = buildParentPath(file, files, rootParentId);
					String storagePath = new HelperSetting(mContext).getStoragePath();
					path = storagePath + File.separator + path;
					File localFolder = new File(path);
					if (!isInsideFolder(storagePath, localFolder))
					{
						return;
					}
					if (!localFolder.exists())
					{
						localFolder.mkdirs();
					}
					UtilGetFolderList.getInstance().getFolderList(mMember, file.getUid(), 0, 1000, false, "name", "ASC", null, null, new UtilGetFolderList.OnGetListCompleteListener()
					{
						@Override
						public void onComplete(final ArrayList<EzSyncFile> files, int totalCount, boolean isMore)
						{
							if (files.size()>0)
								downloadFiles(files,rootParentId,taskId, localFolder.getPath(), null);
						}

						@Override
						public void onError(int errorCode)
						{
							Log.v("",""+errorCode);
						}
					});
				}
				@Override
				public void onError(int errorCode)
				{

				}
			});
		}
	}
	/**
	 * Compares canonical paths, which resolves ".." and symbolic links. A separator is added to
	 * the base before the prefix test, so "/data/b" accepts "/data/b" and "/data/b/c" but not
	 * "/data/bc". Any IOException counts as outside.
	 */
	private static boolean isInsideFolder(String basePath, File file)
	{
		try
		{
			String base = new File(basePath + File.separator).getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e)
		{
			return false;
		}
	}
	/**
	 * Walks up the parent chain at most parentList.size() times, putting each parent's name in
	 * front of the path. For example, C inside B inside root A, with rootId A, gives "B/C". The
	 * walk also stops when no parent with the needed uid is in the list.
	 */
	private String buildParentPath(@NonNull EzSyncFile folder, @NonNull ArrayList<EzSyncFile> parentList,String rootId)
	{
		EzSyncFile tmpFile=folder;
		StringBuilder path = new StringBuilder(tmpFile.getName());
		for (int i = 0; i < parentList.size(); i++)
		{
			tmpFile = getParentFile(tmpFile, parentList);
			if (tmpFile != null)
			{
				// 遇到 rootId 的 folder 就不用增加該folder的名稱，結束遍歷 folder
				if (tmpFile.getUid().equalsIgnoreCase(rootId))
					break;
				path.insert(0, File.separator);
				path.insert(0, tmpFile.getName());
			}
			else
			{
				break;
			}
		}
		return path.toString();
	}
	/**
	 * Returns the first list entry whose uid matches the child's parent uid, ignoring case, or
	 * null when there is none.
	 */
	private EzSyncFile getParentFile(@NonNull EzSyncFile child, @NonNull ArrayList<EzSyncFile> parents)
	{
		EzSyncFile ret = null;
		for (EzSyncFile tmpFile : parents)
		{
			if (tmpFile.getUid().equalsIgnoreCase(child.getParent()))
			{
				ret = tmpFile;
				break;
			}
		}
		return ret;
	}

}
