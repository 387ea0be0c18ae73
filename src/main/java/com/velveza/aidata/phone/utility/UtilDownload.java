/*
 * Queues downloads of a remote selection from one of several storages (the Velveza file explorer
 * API, Dropbox, Google Drive, Box or FTP) as rows in the task database, then starts the download
 * helper. A caller gets the singleton, calls setCloudType, then setCommonParent, then
 * initialDownload. startDownload queues the selected files at once and starts an asynchronous
 * listing for each selected folder. Each listing's callback calls buildFolderTasks, which mirrors
 * subfolders locally, lists them in turn and queues their files. All of this reads the shared
 * fields mCloudType, mMember, mCommonParent and mLocalPath, and isInsideLocalPath guards the local
 * paths that files and folders are given.
 */
package com.velveza.aidata.phone.utility;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import as.arc.tools.des3.Des3;

import biz.mosil.webtools.WebUtils;

import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.RetAiDataError;
import com.velveza.aidata.phone.module.api.files.params.ParamAiDataFiles;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataGetList;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.api.files.aidata.AiDataGetFileListForDownload;
import com.velveza.aidata.phone.utility.api.files.boxnet.BoxnetGetFileList;
import com.velveza.aidata.phone.utility.api.files.dropbox.DropboxGetFileList;
import com.velveza.aidata.phone.utility.api.files.ftp.FTPGetFileList;
import com.velveza.aidata.phone.utility.api.files.googledrive.GoogleDriveGetFileList;
import com.velveza.aidata.phone.utility.helper.FileAdapter;
import com.velveza.aidata.phone.utility.helper.HelperAclPrivilegeChecker;
import com.velveza.aidata.phone.utility.helper.HelperLogin;
import com.velveza.aidata.phone.utility.helper.HelperSetting;
import com.velveza.drive_helpers.HelperBoxNet;
import com.velveza.drive_helpers.HelperDropbox;
import com.velveza.aidata.phone.utility.helper.HelperFTP;
import com.velveza.aidata.phone.utility.helper.HelperGoogleDrive;
import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.task.database.TaskDBHelper;
import com.velveza.ui.downloadhelper.DownloadHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UtilDownload {
    private static volatile UtilDownload instance = null;
    /**
     * Account set by setCloudType; it supplies credentials to the storage helpers and the host and
     * parameters to each folder listing.
     */
    private Member mMember = null;
    private Context context = null;
    private HelperSetting mSetting;
    /**
     * Root of all local output, defaulting to "NASdata" under external storage; each folder and
     * file is placed below it and checked against it by isInsideLocalPath.
     */
    private String mLocalPath = Environment.getExternalStorageDirectory() + "/NASdata";

    /**
     * Remote prefix removed from each item's path so the local tree starts below the folder the
     * selection was made in; "/" means nothing is removed.
     */
    private String mCommonParent = null;
    /**
     * Storage type name, matched case-insensitively against EnumMember.Type names to pick the
     * branch in each method; it stays null until setCloudType runs.
     */
    private String mCloudType = null;

    /**
     * The Dropbox, Google Drive and FTP helpers are fetched from their singletons and set up by
     * setCloudType.
     */
    private HelperDropbox mHelperDropbox;
    private HelperGoogleDrive mHelperGoogleDrive;
    private HelperBoxNet mBoxNet;
    private HelperFTP mFTP;


    /**
     * Double-checked locking on a volatile field. Each caller's context replaces the last, so
     * folder listings run on the screen now in use, not on a first one since destroyed.
     */
    public static UtilDownload getInstance(Context context) {


        if (instance == null)
            synchronized (UtilDownload.class) {
                if (instance == null)
                    instance = new UtilDownload(context);
            }
        instance.context = context;
        return instance;
    }

    /**
     * Must follow setCloudType, because mCloudType is read here. For Box and Google Drive the
     * storage's root segment is cut out, so "/Google Drive/Photos" becomes "/Photos";
     * String.replace removes every occurrence of that segment, not only a leading one.
     */
    public void setCommonParent(String commonParent) {
        mCommonParent = commonParent;
        if (mCloudType.equalsIgnoreCase(EnumMember.Type.BoxNet.name())) {
            mCommonParent = mCommonParent.replace("/" + "Box.Net", "");
        }
        if (mCloudType.equalsIgnoreCase(EnumMember.Type.GoogleDrive.name())) {
            mCommonParent = mCommonParent.replace("/" + "Google Drive", "");
        }

    }

    /**
     * Stores the account and type, then sets up only the helper that matches the type, from the
     * member's credentials; a Velveza type needs no setup here.
     */
    public void setCloudType(String cloudType, Member member) {
        mMember = member;
        mCloudType = cloudType;
        if (mCloudType.equalsIgnoreCase(EnumMember.Type.Velveza.name())) {
        }
        // Dropbox receives the member's account and sid as its access token pair.
        if (mCloudType.equalsIgnoreCase(EnumMember.Type.Dropbox.name())) {
            mHelperDropbox = HelperDropbox.getInstance(context);
            mHelperDropbox.setAccessTokenPair(
                    member.getAcct(), member.getSid());
            mHelperDropbox.isLogin();

        }
        if (mCloudType.equalsIgnoreCase(EnumMember.Type.GoogleDrive.name())) {
            mHelperGoogleDrive = HelperGoogleDrive.getInstance(context);
            mHelperGoogleDrive.setAccountName(member.getAcct());
        }
        if (mCloudType.equalsIgnoreCase(EnumMember.Type.BoxNet.name())) {
            // Two classes share the name HelperBoxNet: the imported drive helper receives the
            // static client held by the app's own helper of the same name.
            HelperBoxNet.setClient(com.velveza.aidata.phone.utility.helper.HelperBoxNet.mClient);
        }
        if (mCloudType.equalsIgnoreCase(EnumMember.Type.FTP.name())) {
            mFTP = HelperFTP.getInstance(context);
            // The stored password is decoded with Des3 before it is handed over; if anything here
            // throws, the trace is printed and the client is still attached below.
            try {
                mFTP.setParams(member.getHost(), String.valueOf(member.getPort()), member.getAcct(), Des3.decode(member.getPw()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            mFTP.setClient(HelperFTP.mClient);
        }
    }

    /**
     * Creates the default NASdata folder if it is absent. initialDownload later replaces
     * mLocalPath with the configured storage path.
     */
    public UtilDownload(Context context) {
        // mSetting is kept for the byte download size that startDownload records in the task
        // header.
        this.context = context;
        mSetting = new HelperSetting(context);
        if (!new File(mLocalPath).exists()) {
            new File(mLocalPath).mkdirs();
        }
    }

    private void buildTask(String mTaskId, ArrayList<FileData> list) {
        buildTask(mTaskId, list, 0 + "");
    }

    /**
     * Inserts the task header row. The count is that of the top-level selection only, so files
     * found later inside folders are not part of it, and the size is whatever string was passed.
     * Each time field is the current time in milliseconds when read.
     */
    private void buildTask(String mTaskId, ArrayList<FileData> list, String size) {
        TaskDBHelper.getInstance(context).insertTaskInfo(mTaskId,
                String.valueOf(list.size()),
                "true",
                String.valueOf(System.currentTimeMillis()),
                "0",
                String.valueOf(System.currentTimeMillis())
                , "",
                mCloudType, size);
    }


    /**
     * The storage setting is reread on every call and changes mLocalPath for all later path
     * checks.
     */
    public void initialDownload(Context context, ArrayList<FileData> mList) {
        HelperSetting helperSetting = new HelperSetting(context);
        mLocalPath = helperSetting.getStoragePath();
        startDownload(context, mList);
    }


    /**
     * Builds the query string for download.cgi. The folder part is the path with "/" plus the file
     * name removed: path "/home/docs/a.txt" and file "a.txt" give path "/home/docs".
     * String.replace drops every such occurrence, so a folder segment spelled like the file is
     * dropped too. Both values are URL-encoded through Utility.urlEncoder, and total is sent as
     * text.
     */
    public static final String getDownloadParam(Member member, String path, String file, int total) {

        String downPath = path.replace("/" + file, "");
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("act", "download");
        data.put("path", Utility.urlEncoder(downPath));
        data.put("file", Utility.urlEncoder(file));

        data.put("total", String.valueOf(total));

        return WebUtils.parseToQueryString(data);

    }

    private void startDownload(Context context, ArrayList<FileData> list) {
        int count_folder = 0;
        int count_files = 0;
        // One random id ties the header, every detail row and every later folder listing of this
        // batch together.
        String mTaskId = String.valueOf(UUID.randomUUID());
        // The header records the configured byte download size from the settings.
        buildTask(mTaskId, list, String.valueOf(mSetting.getByteDownloadSize()));
        for (int i = 0; i < list.size(); i++) {
            FileData item = list.get(i);
            // Selected folders get no row here; their listing runs asynchronously, and
            // buildFolderTasks queues its files under the same id.
            if (item.getKind().equals(EnumFile.Kind.Folder)) {
                count_folder++;
                getFolderFiles(context, item, mTaskId);
            } else {
                // A file whose name resolves outside mLocalPath is skipped and not counted.
                if (!isInsideLocalPath(new File(mLocalPath, item.getName()))) {
                    continue;
                }
                count_files++;
                // A per-row stamp made by appending the loop index to the current milliseconds as
                // text: 5000 ms and index 12 give "500012".
                String mTimeStamp = String.valueOf(System.currentTimeMillis()) + i;
                // Top-level files are written straight into mLocalPath under their remote names,
                // with no folder mirroring and no numbering of clashes.
                if (mCloudType.equalsIgnoreCase(EnumMember.Type.Velveza.name())) {
                    // For the Velveza type the source is a relative download.cgi URL whose path is
                    // the item id and whose total is 1, with the content type chosen by cvtType.
                    String mUrl = "/portal/apis/fileExplorer/download.cgi" + "?" + getDownloadParam(mMember, item.getId(), item.getName(), 1);
                    TaskDBHelper.getInstance(context).insertTaskDetailInfo(mTaskId,
                            "true",
                            cvtType(item, mUrl),
                            item.getName(),
                            mLocalPath,
                            "false",
                            "0"
                            , mTimeStamp
                            , ""
                            , mCloudType,
                            String.valueOf((long) item.getSize()));
                }


                // Dropbox, Box and FTP queue the item id as the source; their rows differ only in
                // the cloud type.
                if (mCloudType.equalsIgnoreCase(EnumMember.Type.Dropbox.name())) {
                    TaskDBHelper.getInstance(context).insertTaskDetailInfo(mTaskId,
                            "true",
                            item.getId(),
                            item.getName(),
                            mLocalPath, "false"
                            , "0"
                            , mTimeStamp
                            , ""
                            , mCloudType,
                            String.valueOf((long) item.getSize()));
                }
                if (mCloudType.equalsIgnoreCase(EnumMember.Type.BoxNet.name())) {
                    TaskDBHelper.getInstance(context).insertTaskDetailInfo(mTaskId,
                            "true",
                            item.getId(),
                            item.getName(),
                            mLocalPath, "false"
                            , "0"
                            , mTimeStamp
                            , ""
                            , mCloudType,
                            String.valueOf((long) item.getSize()));
                }
                if (mCloudType.equalsIgnoreCase(EnumMember.Type.FTP.name())) {
                    TaskDBHelper.getInstance(context).insertTaskDetailInfo(mTaskId,
                            "true",
                            item.getId(),
                            item.getName(),
                            mLocalPath, "false"
                            , "0"
                            , mTimeStamp
                            , ""
                            , mCloudType,
                            String.valueOf((long) item.getSize()));
                }
                // Google Drive queues the item's download link instead of its id.
                if (mCloudType.equalsIgnoreCase(EnumMember.Type.GoogleDrive.name())) {
                    TaskDBHelper.getInstance(context).insertTaskDetailInfo(mTaskId,
                            "true",
                            item.getDownloadLink(),
                            item.getName(),
                            mLocalPath, "false"
                            , "0"
                            , mTimeStamp
                            , ""
                            , mCloudType,
                            String.valueOf((long) item.getSize()));
                }

            }
        }

        // Runs once all top-level rows exist. buildFolderTasks repeats this pair after each folder
        // listing, so downloading may start before deeper folders have been listed.
        TaskDBHelper.getInstance(context).startTransaction();
        DownloadHelper.getInstance(context).initDownload();
    }

    /**
     * Appends mod_cntype=2 for Music and Video kinds and mod_cntype=1 for every other kind, so a
     * Video URL ends in "&mod_cntype=2".
     */
    private String cvtType(FileData item, String mUrl) {
        EnumFile.Kind kind = item.getKind();
        switch (kind) {

            case Music:
            case Video:
                mUrl = mUrl + "&mod_cntype=2";
                break;
            default:
                mUrl = mUrl + "&mod_cntype=1";
                break;
        }
        return mUrl;
    }

    /**
     * Finds a free name in mLocalPath. index is raised before its first use, so numbering starts
     * at 2: with "a.txt" and "a(2).txt" present, the result is "a(3).txt". It loops until a name
     * is free.
     */
    public String getValidFileName(String title, String extension) {
        String mFileName = title + extension;
        if (new File(mLocalPath + "/" + mFileName).exists()) {
            int index = 1;
            while (new File(mLocalPath + "/" + mFileName).exists()) {
                index++;
                mFileName = title + "(" + index + ")" + extension;
            }
        }
        return mFileName;
    }

    /**
     * Same numbering as above, but looked up under mLocalPath/parent.
     */
    public String getValidFileName(String title, String extension, String parent) {
        String mFileName = title + extension;
        // In buildFolderTasks, parent begins with "/", which gives a doubled separator that
        // java.io.File collapses when it normalizes the path.
        if (new File(mLocalPath + File.separator + parent + File.separator + mFileName).exists()) {
            int index = 1;
            while (new File(mLocalPath + File.separator + parent + File.separator + mFileName).exists()) {
                index++;
                mFileName = title + "(" + index + ")" + extension;
            }
        }
        return mFileName;
    }


    /**
     * Starts one asynchronous listing per folder on AbstractAsyncTask.THREAD_POOL_EXECUTOR, so
     * listings may run side by side and finish in any order; each one that finishes feeds
     * buildFolderTasks. The context passed in is cast to Activity for every type, so it must be
     * one.
     */
    private void getFolderFiles(Context context, FileData item, String taskId) {
        if (mCloudType.equalsIgnoreCase(EnumMember.Type.Velveza.name())) {
            // The Velveza listing asks the host from HelperLogin for the folder named by the item
            // id, sorted by the configured sort type.
            new TaskGetFolderFiles((Activity) context
                    , HelperLogin.getHost(mMember)
                    , ParamAiDataFiles.getFileList(
                    mMember, item.getId(),
                    0, 2000
                    , null, new HelperSetting(context).getSortType())
                    , taskId).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);

        }
        // Dropbox lists by the item id as a path; Box passes the id as a folder id and FTP as a
        // full path.
        if (mCloudType.equalsIgnoreCase(EnumMember.Type.Dropbox.name())) {
            new TaskGetDropboxFolderFiles(
                    (Activity) context, mMember, item.getId(), false, taskId
            ).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);

        }
        if (mCloudType.equalsIgnoreCase(EnumMember.Type.GoogleDrive.name())) {
            TaskGetGoogleFolderFiles task = new TaskGetGoogleFolderFiles(
                    (Activity) context, mMember, item.getId(), taskId
            );
            // Drive paths come from the screen's navigation path ("/Google Drive/..."), which the
            // common parent is compared without.
            task.mFolderPath = item.getFilePath().replace("/" + "Google Drive", "");
            task.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);

        }
        if (mCloudType.equalsIgnoreCase(EnumMember.Type.BoxNet.name())) {
            new TaskGetBoxnetFileList(
                    (Activity) context, mMember, item.getId() , taskId
            ).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);

        }
        if (mCloudType.equalsIgnoreCase(EnumMember.Type.FTP.name())) {
            new TaskGetFTPFileList(
                    (Activity) context, mMember, item.getId() , taskId
            ).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);

        }
    }

    /**
     * Parses the Velveza listing response JSON into RetAiDataGetList and queues its entries.
     */
    private class TaskGetFolderFiles extends AiDataGetFileListForDownload {
        String mTaskId;

        public TaskGetFolderFiles(Context context, String host, String param, String taskId) {
            super(context, host, param);
            mTaskId = taskId;
        }

        /**
         * A null or empty result makes Gson return null; then nothing is queued for this folder.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Gson gson = new Gson();
            Type type = new TypeToken<RetAiDataGetList>() {
            }.getType();
            RetAiDataGetList mRetAiDataGetList = gson.fromJson(result, type);
            if (mRetAiDataGetList == null) {
                return;
            }
            // FileAdapter turns the response data into FileData entries for buildFolderTasks.
            ArrayList<FileData> mList = FileAdapter.setListByAiDataFile(mRetAiDataGetList.getData());

            buildFolderTasks(mList, mTaskId);
        }
    }


    /**
     * On a successful listing the fetched list replaces the empty one and is queued; a failed
     * listing queues nothing for that folder and reports nothing here.
     */
    public class TaskGetFTPFileList extends FTPGetFileList {
        String mTaskId;
        ArrayList<FileData> mList = null;

        public TaskGetFTPFileList(Activity activity, Member member, String fullPath, String taskId) {
            super(activity, member, fullPath);
            mTaskId = taskId;
            mList = new ArrayList<>();
        }

        @Override
        protected void onPostExecute(RetAiDataError ret) {
            super.onPostExecute(ret);
            if (ret.isSuccess()) {
                mList = getFileList();
                buildFolderTasks(mList, mTaskId);
            }
        }
    }

    /**
     * Works as the FTP task does, with success given as a Boolean.
     */
    public class TaskGetBoxnetFileList extends BoxnetGetFileList {
        String mTaskId;
        ArrayList<FileData> mList = null;

        public TaskGetBoxnetFileList(Activity activity, Member member, String folderId, String taskId) {
            super(activity, member, folderId);
            mTaskId = taskId;
            mList = new ArrayList<>();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                mList = getFileList();
                buildFolderTasks(mList, mTaskId);
            }
        }
    }

    private class TaskGetGoogleFolderFiles extends GoogleDriveGetFileList {
        String mTaskId;
        ArrayList<FileData> mList = null;
        /** The listed folder's path; its entries get theirs from it as Box entries do. */
        String mFolderPath;

        public TaskGetGoogleFolderFiles(Activity activity, Member member, String path, String taskId) {
            super(activity, member, path);
            mTaskId = taskId;
            mList = new ArrayList<>();
        }

        public TaskGetGoogleFolderFiles(Activity activity, Member member, String taskId) {
            super(activity, member);
            mTaskId = taskId;
            mList = new ArrayList<>();
        }

        /**
         * The empty override stops the base class's onPreExecute from running; onPostExecute below
         * also calls no super.
         */
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                mList = getFileList();
                // The listing names each entry after the screen's path, not this folder's: a
                // folder's path is its own, a file's is its folder's.
                for (FileData entry : mList) {
                    // With mFolderPath "/Photos", a folder "Trips" gets "/Photos/Trips" and a file
                    // "a.jpg" gets "/Photos", which createParentFolderLocally then mirrors under
                    // mLocalPath.
                    entry.setFilePath(entry.getKind().equals(EnumFile.Kind.Folder)
                            ? mFolderPath + "/" + entry.getName() : mFolderPath);
                }
                buildFolderTasks(mList, mTaskId);
            }
        }
    }

    /**
     * Dropbox listing task; as with Google Drive, both the pre-execute and post-execute steps skip
     * the base class versions.
     */
    private class TaskGetDropboxFolderFiles extends DropboxGetFileList {
        String mTaskId;
        ArrayList<FileData> mList = null;

        public TaskGetDropboxFolderFiles(Activity activity, Member member, String path, boolean isJustPath, String taskId) {
            super(activity, member, path, isJustPath);
            mTaskId = taskId;
            mList = new ArrayList<>();
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                mList = getFileList();
                buildFolderTasks(mList, mTaskId);
            }
        }
    }

    /**
     * Handles one folder listing. Subfolders are mirrored locally and listed in turn, which
     * recurses through getFolderFiles and the task callbacks; files become detail rows under the
     * batch's task id.
     */
    private void buildFolderTasks(ArrayList<FileData> mList, String mTaskId) {

        for (int i = 0; i < mList.size(); i++) {
            FileData item = mList.get(i);

            if (item.getKind().equals(EnumFile.Kind.Folder)) {
                // build local folder
                String mParentPath = item.getId();
                if (mCloudType.equalsIgnoreCase(EnumMember.Type.BoxNet.name())) {
                    mParentPath = item.getFilePath();
                }
                if (mCloudType.equalsIgnoreCase(EnumMember.Type.GoogleDrive.name())) {
                    mParentPath = item.getFilePath();
                }
                // "/" is skipped because replacing it would strip every separator; any other
                // parent is removed wherever it occurs, not only at the start.
                if (!mCommonParent.equalsIgnoreCase("/")) {
                    mParentPath = mParentPath.replace(mCommonParent, "");
                }

                // There is no separator between the two parts, so mParentPath must begin with "/".
                // With mLocalPath "/sdcard/NASdata", common parent "/home" and id "/home/docs",
                // the result is "/sdcard/NASdata/docs".
                File mFolder = new File(mLocalPath + mParentPath);
                // A folder that resolves outside mLocalPath is neither created nor listed, so
                // nothing beneath it is queued.
                if (!isInsideLocalPath(mFolder)) {
                    continue;
                }
                // The folder is made before its listing, so it exists locally even when it turns
                // out to be empty.
                if (!mFolder.exists()) {
                    mFolder.mkdirs();
                }
                // get files
                getFolderFiles(context,
                        item, mTaskId
                );
            } else {


                // Each file has its own try, so an error skips only that file: an
                // IllegalArgumentException from a path check, a NumberFormatException from the ACL
                // value, or a StringIndexOutOfBoundsException when an id has no "/".
                try {
                    String mTimeStamp = String.valueOf(System.currentTimeMillis()) + i;
                    if (mCloudType.equalsIgnoreCase(EnumMember.Type.Velveza.name())) {
                        // Velveza files are queued only when the parsed ACL permission grants
                        // read-data-or-list-dir; all others are skipped silently.
                        boolean canRead = HelperAclPrivilegeChecker.checkAclPrivilege(Integer.parseInt(item.getAclPermission()), HelperAclPrivilegeChecker.ASACL_PERM_READ_DATA_OR_LIST_DIR);
                        if (canRead) {
                            // The parent is the id up to its last "/": id "/home/docs/a.txt" gives
                            // "/home/docs", and common parent "/home" turns it into "/docs".
                            String mParentPath = item.getId().substring(0, item.getId().lastIndexOf("/"));
                            if (!mCommonParent.equalsIgnoreCase("/")) {
                                mParentPath = mParentPath.replace(mCommonParent, "");
                            }
                            File mParentFolder = new File(mLocalPath + mParentPath);
                            // Both the folder and the final file are checked, so a file name
                            // cannot lead out of a folder that itself passes.
                            if (!isInsideLocalPath(mParentFolder)
                                    || !isInsideLocalPath(new File(mParentFolder, item.getName()))) {
                                throw new IllegalArgumentException(item.getId());
                            }
                            if (!mParentFolder.exists()) {
                                mParentFolder.mkdirs();
                            }
                            String mUrl = "/portal/apis/fileExplorer/download.cgi" + "?" + UtilDownload.getDownloadParam(mMember, item.getId(), item.getName(), 1);
                            // The suffix starts at the first dot of the name, so "b.tar.gz"
                            // gives ".tar.gz"; a name with no dot has none.
                            String extension = item.getName().indexOf(".") < 0 ? "" : item.getName().substring(item.getName().indexOf("."));
                            // When same-file handling is on, the remote name is kept as is.
                            // Otherwise a numbered free name is chosen ("b(2).txt").
                            String newName = new HelperSetting(context).isSameFileHandling() ?
                                    item.getName() :
                                    getValidFileName(
                                            item.getName().substring(0, item.getName().length() - extension.length()),
                                            extension,
                                            mParentPath
                                    );
                            // Velveza rows use the chosen name and the mirrored directory, and
                            // carry the URL in two fields where other types pass "" for the
                            // second.
                            TaskDBHelper.getInstance(context).insertTaskDetailInfo(mTaskId,
                                    "true",
                                    mUrl,
                                    newName,
                                    mLocalPath + mParentPath, "false"
                                    , "0"
                                    , mTimeStamp
                                    , mUrl,
                                    mCloudType,
                                    String.valueOf((long) item.getSize()));
                        }
                    }

                    // Dropbox, Box, FTP and Google Drive keep the remote name and take their
                    // directory from createParentFolderLocally, whose exception skips the row.
                    if (mCloudType.equalsIgnoreCase(EnumMember.Type.Dropbox.name())) {

                        TaskDBHelper.getInstance(context).insertTaskDetailInfo(mTaskId,
                                "true",
                                item.getId(),
                                item.getName(),
                                createParentFolderLocally(item), "false"
                                , "0"
                                , mTimeStamp
                                , ""
                                , mCloudType,
                                String.valueOf((long) item.getSize()));
                    }
                    if (mCloudType.equalsIgnoreCase(EnumMember.Type.BoxNet.name())) {
                        TaskDBHelper.getInstance(context).insertTaskDetailInfo(mTaskId,
                                "true",
                                item.getId(),
                                item.getName(),
                                createParentFolderLocally(item), "false"
                                , "0"
                                , mTimeStamp
                                , ""
                                , mCloudType,
                                String.valueOf((long) item.getSize()));
                    }
                    if (mCloudType.equalsIgnoreCase(EnumMember.Type.FTP.name())) {

                        TaskDBHelper.getInstance(context).insertTaskDetailInfo(mTaskId,
                                "true",
                                item.getId(),
                                item.getName(),
                                createParentFolderLocally(item), "false"
                                , "0"
                                , mTimeStamp
                                , ""
                                , mCloudType,
                                String.valueOf((long) item.getSize()));
                    }
                    // Google Drive again queues the download link, not the id.
                    if (mCloudType.equalsIgnoreCase(EnumMember.Type.GoogleDrive.name())) {
                        TaskDBHelper.getInstance(context).insertTaskDetailInfo(mTaskId,
                                "true",
                                item.getDownloadLink(),
                                item.getName(),
                                createParentFolderLocally(item), "false"
                                , "0"
                                , mTimeStamp
                                , ""
                                , mCloudType,
                                String.valueOf((long) item.getSize()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs after every listing, even one with no files or only subfolders.
        TaskDBHelper.getInstance(context).startTransaction();


        DownloadHelper.getInstance(context).initDownload();
    }

    /**
     * Returns the absolute local directory for the item, creating it when absent. It throws
     * IllegalArgumentException if the directory or the file would fall outside mLocalPath, and
     * callers catch it.
     */
    private String createParentFolderLocally(FileData item) {
        // Box and Google Drive carry the file's folder in its file path; other types derive the
        // folder from the id without its last segment.
        String mParentPath = "";

        if (mCloudType.equalsIgnoreCase(EnumMember.Type.BoxNet.name())||mCloudType.equalsIgnoreCase(EnumMember.Type.GoogleDrive.name())) {
            mParentPath = item.getFilePath();

        } else {
            mParentPath = item.getId().substring(0, item.getId().lastIndexOf("/"));
        }
        if (!mCommonParent.equalsIgnoreCase("/")) {
            mParentPath = mParentPath.replace(mCommonParent, "");
        }


        // Dropbox id "/Work/Notes/a.txt" with common parent "/Work" and mLocalPath
        // "/sdcard/NASdata" gives "/sdcard/NASdata/Notes".
        File mParentFolder = new File(mLocalPath + mParentPath);
        if (!isInsideLocalPath(mParentFolder)
                || !isInsideLocalPath(new File(mParentFolder, item.getName()))) {
            throw new IllegalArgumentException(item.getId());
        }
        if (!mParentFolder.exists()) {
            mParentFolder.mkdirs();
        }
        return mParentFolder.getPath();
    }

    /**
     * True when the canonical form of file lies inside the canonical mLocalPath. Remote names such
     * as "../x" resolve upward and fail the check. An IOException also counts as outside, so the
     * item is skipped.
     */
    private boolean isInsideLocalPath(File file) {
        try {
            // The base is recomputed on each call because mLocalPath can change between batches.
            String base = new File(mLocalPath).getCanonicalPath();
            String path = file.getCanonicalPath();
            // The trailing separator keeps a sibling such as "/sdcard/NASdata2" from passing as
            // inside "/sdcard/NASdata".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

}
