/*
 * Turns a list of local files and folders into upload task rows in the task database, then starts
 * the upload helper. Callers get the shared instance and call setUploadTarget and setCloudType to
 * fix the destination folder, account and storage type, then call initialUpload. startUpload reads
 * the member for the host and session and writes one detail row per file under a new task id,
 * using uploadFolder to walk folders recursively. It then writes a summary row with the file
 * count. The values set by the setters stay in the shared instance for every later upload until
 * they are changed.
 */
package com.velveza.aidata.phone.utility;

import android.content.Context;
import android.os.Environment;

import as.arc.tools.des3.Des3;

import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.helper.HelperFile;
import com.velveza.aidata.phone.utility.helper.HelperLogin;
import com.velveza.aidata.phone.utility.helper.HelperSetting;
import com.velveza.drive_helpers.HelperBoxNet;
import com.velveza.drive_helpers.HelperDropbox;
import com.velveza.aidata.phone.utility.helper.HelperFTP;
import com.velveza.aidata.phone.utility.helper.HelperGoogleDrive;
import com.velveza.task.database.TaskDBHelper;
import com.velveza.ui.uploadhelper.UploadHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public class UtilUpload {
	
	/**
	 * Created lazily by getInstance. The context passed on the first call is the one every later
	 * caller shares, whatever context they pass.
	 */
	private static volatile UtilUpload instance;
	private Context context;
	/**
	 * Fixed when the object is built. getValidFileName looks for name clashes only in this folder.
	 */
	private String LOCAL_PATH = Environment.getExternalStorageDirectory() + "/NASdata";
	
	/**
	 * Destination folder on the remote side. Files inside uploaded folders get it with their
	 * relative path appended.
	 */
	private String mTargetPath;
	/**
	 * Null until setCloudType runs, and startUpload calls equalsIgnoreCase on it, so setCloudType
	 * must come before initialUpload.
	 */
	private String mCloudType = null;
	
	private HelperDropbox mHelperDropbox;
	private HelperGoogleDrive mHelperGoogleDrive;
	private HelperBoxNet mBoxNet;
	private HelperFTP mFTP;

	private boolean isLaunch = false;

	private Member mMember;
	
	public UtilUpload(Context context) {
		this.context = context;
	}
	
	/**
	 * The unsynchronized check skips the lock once the instance exists. The second check inside
	 * the lock keeps two threads from each building one.
	 */
	public static UtilUpload getInstance(Context context) {
		if (instance == null) {
			synchronized (UtilUpload.class) {
				if (instance == null) instance = new UtilUpload(context);
			}
		}
		
		return instance;
	}
	
	public void setUploadTarget(String path) {
		mTargetPath = path;
	}
	
	/**
	 * Stores the member and type before any branch, so startUpload can read them whichever branch
	 * runs. Each branch compares the type, ignoring case, with an EnumMember.Type name and sets up
	 * that type's helper. A type that matches no branch is only stored.
	 */
	public void setCloudType(String type, Member member) {
		mMember = member;
		mCloudType = type;

		if (type.equalsIgnoreCase(EnumMember.Type.Velveza.name()))
		{

		}
		
		if (type.equalsIgnoreCase(EnumMember.Type.Dropbox.name()))
		{
			mHelperDropbox = HelperDropbox.getInstance(context);
			mHelperDropbox.setAccessTokenPair(mMember.getAcct(), mMember.getSid());
			mHelperDropbox.isLogin();
		}
			
		if (type.equalsIgnoreCase(EnumMember.Type.GoogleDrive.name()))
		{
			mHelperGoogleDrive = HelperGoogleDrive.getInstance(context);
			mHelperGoogleDrive.setAccountName(mMember.getAcct());
		}
		
		if (type.equalsIgnoreCase(EnumMember.Type.BoxNet.name()))
			HelperBoxNet.setClient(com.velveza.aidata.phone.utility.helper.HelperBoxNet.mClient);
		
		if (type.equalsIgnoreCase(EnumMember.Type.FTP.name())) {
			
			mFTP = HelperFTP.getInstance(context);
			String host;
			// The stored password goes through Des3.decode before it reaches the FTP helper. If
			// reading or decoding throws, the trace is printed and setParams is skipped.
			try {

				host = member.getHost(); // FTP connects to host and port apart
				mFTP.setParams(host, String.valueOf(member.getPort()), mMember.getAcct(), Des3.decode(mMember.getPw()));
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Runs even when setParams was skipped above.
			mFTP.setClient(HelperFTP.mClient);
		}
	}

	/**
	 * Called after all detail rows are written, so count is final. Both time columns get the
	 * current time, and the other columns start at "false", 0 or empty.
	 */
	private void buildTask(String taskId, int count) {
		// intial task database
		TaskDBHelper.getInstance(context)
				.insertTaskInfo(taskId,
						String.valueOf(count),
						"false",
						String.valueOf(System.currentTimeMillis()),
						String.valueOf(0),
						String.valueOf(System.currentTimeMillis()),
						"",
						mCloudType,
						String.valueOf(0));
	}
	
	public void initialUpload(Context context, ArrayList<FileData> uploadList) {
		startUpload(context, uploadList);
	}

	private void startUpload(Context context, ArrayList<FileData> uploadList) {
		String host;
		// Only the string "true", in any case, selects https. Any other value gives http, and
		// getSSLOnly must not return null.
		host = mMember.getSSLOnly().equalsIgnoreCase("true")? "https://":"http://";
		host += HelperLogin.getHost(mMember);
		
		UploadHelper.setHost(host);
		UploadHelper.getInstance(context).setSid(mMember.getSid());
		// The same-file handling setting decides whether UploadHelper overwrites files that
		// already exist.
		UploadHelper.setOverWrite(new HelperSetting(context).isSameFileHandling());
		
		// One random id groups the summary row and every detail row of this upload.
		String taskId = String.valueOf(UUID.randomUUID());
		int count = 0;

		for(int i=0;i<uploadList.size();i++) {
			FileData item = uploadList.get(i);
			// A folder adds the number of files found under it, and the folder itself gets no row.
			if (item.getKind().equals(EnumFile.Kind.Folder)) {
				count += uploadFolder(item.getId(), taskId, "/" + item.getName());
			} else {
				count++;

				// The current milliseconds followed by the list index, so files queued in the same
				// millisecond still get different ids. For example, a time ending in 500 with i 3
				// gives an id ending in 5003.
				String serialId = String.valueOf(System.currentTimeMillis()) + String.valueOf(i);

				// The five type branches write identical rows. A type not among them still counts
				// the file but writes no detail row. The size is cast to long, which drops any
				// fraction.
				if (mCloudType.equalsIgnoreCase(EnumMember.Type.Velveza.name())) {
					TaskDBHelper.getInstance(context).insertTaskDetailInfo(
							taskId,
							"false",
							item.getId(),
							item.getName(),
							mTargetPath,
							"false",
							"0",
							serialId,
							mTargetPath,
							mCloudType,
							String.valueOf((long)item.getSize()));
				}
				if (mCloudType.equalsIgnoreCase(EnumMember.Type.Dropbox.name())) {
					TaskDBHelper.getInstance(context).insertTaskDetailInfo(
							taskId,
							"false",
							item.getId(),
							item.getName(),
							mTargetPath,
							"false",
							"0",
							serialId,
							mTargetPath,
							mCloudType,
							String.valueOf((long)item.getSize()));
				}

				if (mCloudType.equalsIgnoreCase(EnumMember.Type.BoxNet.name())) {
					TaskDBHelper.getInstance(context).insertTaskDetailInfo(
							taskId,
							"false",
							item.getId(),
							item.getName(),
							mTargetPath,
							"false",
							"0",
							serialId,
							mTargetPath,
							mCloudType,
							String.valueOf((long)item.getSize()));
				}

				if (mCloudType.equalsIgnoreCase(EnumMember.Type.FTP.name())) {
					TaskDBHelper.getInstance(context).insertTaskDetailInfo(
							taskId,
							"false",
							item.getId(),
							item.getName(),
							mTargetPath,
							"false",
							"0",
							serialId,
							mTargetPath,
							mCloudType,
							String.valueOf((long)item.getSize()));
				}

				if (mCloudType.equalsIgnoreCase(EnumMember.Type.GoogleDrive.name())) {
					TaskDBHelper.getInstance(context).insertTaskDetailInfo(
							taskId,
							"false",
							item.getId(),
							item.getName(),
							mTargetPath,
							"false",
							"0",
							serialId,
							mTargetPath,
							mCloudType,
							String.valueOf((long)item.getSize()));
				}
			}
		}

		// The task row counts every file queued, those in folders too. An empty list still leaves
		// it, but no transaction or upload is started.
		buildTask(taskId, count);
		// This test uses the list size, not count. A list holding only empty folders still opens
		// the transaction and starts the helper, with no detail rows.
		if (uploadList.size() > 0) {
			TaskDBHelper.getInstance(context).startTransaction();
			UploadHelper.getInstance(context).initUpload();
		}
			
	}
	
	/**
	 * Returns the first free name under LOCAL_PATH. Numbering starts at 2: if "a.txt" exists, name
	 * "a" with extension ".txt" gives "a(2).txt", then "a(3).txt".
	 */
	public String getValidFileName(String name, String extension) {
		String fileName = name + extension;
		File file = new File(LOCAL_PATH + "/" + fileName);
		if (file.exists()) {
			// i starts at 1 and is increased before each try, which is why the first numbered name
			// is (2).
			int i=1;
			while(file .exists()) {
				i++;
				fileName = name + "(" + i + ")" + extension;
				file = new File(LOCAL_PATH + "/" + fileName);
			}
		}
		
		return fileName;
	}
	
	/**
	 * Recurses into subfolders; root is the folder's path below the target, "/Photos" for the
	 * chosen folder and "/Photos/sub" for its subfolder sub. Returns the number of files queued.
	 */
	private int uploadFolder(String path, String taskId, String root) {
		// The folder's id is used as the local path to list.
		ArrayList<FileData> list = HelperFile.getFileList(path);
		int count = 0;
		
		for (int i=0;i<list.size();i++) {
			FileData item = list.get(i);

			// Every item at this level shares root. mTargetPath + root is each file's destination,
			// while the later column keeps the bare mTargetPath.
			String addPath = root;
			
			if (!item.getKind().equals(EnumFile.Kind.Folder)) {
				count++;
				// Built the same way as in startUpload, from the time and this folder's own index.
				String serialId = String.valueOf(System.currentTimeMillis()) + String.valueOf(i);

				if (mCloudType.equalsIgnoreCase(EnumMember.Type.Velveza.name())) {
					TaskDBHelper.getInstance(context).insertTaskDetailInfo(
							taskId,
							"false",
							item.getId(),
							item.getName(),
							mTargetPath + addPath,
							"false",
							"0",
							serialId,
							mTargetPath,
							mCloudType,
							String.valueOf((long)item.getSize()));
				}
				if (mCloudType.equalsIgnoreCase(EnumMember.Type.Dropbox.name())) {
					TaskDBHelper.getInstance(context).insertTaskDetailInfo(
							taskId,
							"false",
							item.getId(),
							item.getName(),
							mTargetPath + addPath,
							"false",
							"0",
							serialId,
							mTargetPath,
							mCloudType,
							String.valueOf((long)item.getSize()));
				}
				if (mCloudType.equalsIgnoreCase(EnumMember.Type.BoxNet.name())) {
					TaskDBHelper.getInstance(context).insertTaskDetailInfo(
							taskId,
							"false",
							item.getId(),
							item.getName(),
							mTargetPath + addPath,
							"false",
							"0",
							serialId,
							mTargetPath,
							mCloudType,
							String.valueOf((long)item.getSize()));
				}
				if (mCloudType.equalsIgnoreCase(EnumMember.Type.FTP.name())) {
					TaskDBHelper.getInstance(context).insertTaskDetailInfo(
							taskId,
							"false",
							item.getId(),
							item.getName(),
							mTargetPath + addPath,
							"false",
							"0",
							serialId,
							mTargetPath,
							mCloudType,
							String.valueOf((long)item.getSize()));
				}
				if (mCloudType.equalsIgnoreCase(EnumMember.Type.GoogleDrive.name())) {
					TaskDBHelper.getInstance(context).insertTaskDetailInfo(
							taskId,
							"false",
							item.getId(),
							item.getName(),
							mTargetPath + addPath,
							"false",
							"0",
							serialId,
							mTargetPath,
							mCloudType,
							String.valueOf((long)item.getSize()));
				}
			} else {
				// Recursion follows the folder tree, and each subfolder's file count is added into
				// this folder's total.
				count += uploadFolder(item.getId(), taskId, root + "/" + item.getName());
			}
		}
		return count;
	}
}
