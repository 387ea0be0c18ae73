/*
 * Holds app-wide state that many screens share, mostly in static fields: the logged-in member and
 * session data, a stack of navigation path segments, and groups of registered activities that can
 * be finished together. onCreate has to run before any of this is used, because it builds the
 * navigation list, the image loader, the app lock, the login tool, the database loader and the
 * compress/extract task list. The instance methods record the checked files from a screen, along
 * with their total size and count, so later actions can read them. A two-second timer sets
 * wasInBackground unless the next screen stops it first.
 */
package com.velveza.aidata.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.multidex.MultiDexApplication;
import android.support.v4.provider.DocumentFile;

import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.helper.HelperCompressExtract;
import com.velveza.aidata.phone.utility.helper.db.DBLoader;
import com.velveza.aidata.phone.utility.widget.adapter.ActvitiesAdapter;
import com.velveza.library.login.LoginTool;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import org.wordpress.passcodelock.AppLockManager;

public class AiDataApp extends MultiDexApplication {

    public static final boolean DEBUG_MODE = true;
    public static boolean isLogin = false;
    public static String currentSID;
    public static Member currentMember;
    public static String currentOnlineFolder;
    public static boolean switchServer = false;
    public static Bundle share_bundle;
    public static Intent share_intent;
    public static int share_size;
    public static ArrayList<String> mShareUris;
    public DocumentFile mDocumentFile;
    public ActvitiesAdapter mDownloadAdapter;
    public ActvitiesAdapter mUploadAdapter;
    public Bundle mData;
    public boolean useSSLConnection = false;
    public boolean wasInBackground;
    public Stack activityStack;
    public static boolean mNeedCallbackedRefresh = false;
    public static String mAAEPort = "";
    //Zip function start
    public static int mCompressOrExtractTaskCount = 0;
    /**
     * Replaced by a new empty list on every onCreate, so tasks listed before then are dropped.
     */
    public static ArrayList<HelperCompressExtract.CompressOrExtract> mCompressOrExtractList;
    public static int ACTION_DO_SAVED_ACTION = 20137;
    public static boolean haveUpload = false;
    public static Member copyCurrentMember;
    /**
     * Kept in the order activities were added, so removeLastCloudActivity closes the most recently
     * opened one first.
     */
    private static LinkedList<Activity> mCloudActivity = new LinkedList<>();
    public static ArrayList<String> mNaviPathList;
    public static boolean isGoCloudActivity = false;
    LoginTool loginTool;
    /**
     * Boxed so that "never set" can be told apart from a real value; the getters report null as
     * -1.
     */
    private Long mCurrentMemberId;
    private Long mSelectedMemberId;
    private Integer mResultCode;
    private ArrayList<Activity> mActivityList;
    private ArrayList<Activity> mActionActivity;
    private ArrayList<Activity> mUploadActivity;
    /**
     * Starts at the external storage root, turned into a String by concatenating it with an empty
     * string.
     */
    private String currentLocalPath = Environment.getExternalStorageDirectory() + "";
    private ArrayList<FileData> mSelectedAction; // Selected file list
    private ArrayList<FileData> mCurrentFileList; // Current file list

    /**
     * Recalculated from scratch on every setActionFiles call; 0 also means "a folder was
     * selected".
     */
    private int mSelectedFileLength = 0;

    /**
     * Stays 0 for members other than Velveza, because setActionFiles only adds sizes for that
     * type.
     */
    private double mSelectedActionSize = 0;

    public static void setCopyCurrentMember(Member member) {
        copyCurrentMember = member;
    }

    public static Member getCopyCurrentMember() {
        return copyCurrentMember;
    }

    public static void setCurrentMember(Member member) {
        currentMember = member;
    }

    public static Member getCurrentMember() {
        return currentMember;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here and nowhere else, so putNaviPath and getNaviPath depend on the Application
        // having been created.
        mNaviPathList = new ArrayList<>();
        activityStack = new Stack();
        initImageLoader(getApplicationContext());
        // The app lock is only set up on Honeycomb (API 11) or later; on older versions no lock is
        // enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            AppLockManager.getInstance().enableDefaultAppLockIfAvailable(this);
            // LauncherActivity is exempt from the app lock
            String[] disableAct = {"LauncherActivity"};
            AppLockManager.getInstance().getCurrentAppLock().setDisabledActivities(disableAct);
        }
        setLoginTool(new LoginTool(this));
        // Init database
        new DBLoader(getApplicationContext());
        mCompressOrExtractList = new ArrayList<>();
    }

    public void setLoginTool(LoginTool loginTool) {
        this.loginTool = loginTool;
    }

    public LoginTool getLoginTool() {
        return loginTool;
    }

    public long getCurrentMemberId() {
        return mCurrentMemberId == null ? -1 : mCurrentMemberId.longValue();
    }

    public void setCurrentMemberId(long memberId) {
        mCurrentMemberId = memberId;
    }

    public long getSelectedMemberId() {
        return mSelectedMemberId == null ? -1 : mSelectedMemberId.longValue();
    }

    public void setSelectedMemberId(long memberId) {
        mSelectedMemberId = memberId;
    }

    public void setDocumentFile(DocumentFile documentFile) {
        mDocumentFile = documentFile;
    }

    public DocumentFile getDocumentFile() {
        return mDocumentFile;
    }

    public int getResultCode() {
        // Passing null to setResultCode puts this back into the -1 "unset" state.
        return mResultCode == null ? -1 : mResultCode.intValue();
    }

    public void setResultCode(Integer resultCode) {
        mResultCode = resultCode;
    }

    public Bundle getData() {
        return mData;
    }

    public void setData(Bundle data) {
        this.mData = data;
    }

    public static LinkedList<Activity> getCloudActivity() {
        return mCloudActivity;
    }

    public static void addCloudActivity(Activity sActivity) {
        mCloudActivity.add(sActivity);
    }

    /**
     * position must be a valid index, or get throws IndexOutOfBoundsException. The activity is
     * finished, unless it is already finishing, before its reference is dropped.
     */
    public static void removeCloudActivity(int position) {
        if (mCloudActivity != null) {
            if (!mCloudActivity.get(position).isFinishing()) {
                mCloudActivity.get(position).finish();
            }
            mCloudActivity.remove(position);
        }
    }

    public static void removeAllCloudActivity() {
        if (mCloudActivity != null) {
            for (Activity sActivity : mCloudActivity) {
                if (!sActivity.isFinishing()) {
                    sActivity.finish();
                }
            }
            mCloudActivity.clear();
        }
    }

    /**
     * Does nothing on an empty list, so calling it repeatedly is harmless once every tracked
     * activity is closed.
     */
    public static void removeLastCloudActivity() {
        if (mCloudActivity != null) {
            if (mCloudActivity.size() > 0) {
                if (!mCloudActivity.getLast().isFinishing()) {
                    mCloudActivity.getLast().finish();
                }
                mCloudActivity.removeLast();
            }
        }
    }

    public static int getCloudActivityCount() {
        return mCloudActivity != null ? mCloudActivity.size() : 0;
    }

    /**
     * The list is created on first use; the same activity added twice is stored twice.
     */
    public void addActionActivity(Activity activity) {
        if (mActionActivity == null) {
            mActionActivity = new ArrayList<>();
        }
        mActionActivity.add(activity);
    }

    /**
     * Finishes every registered activity and empties the list.
     */
    public void doFinishAllActionActivity() {
        if (mActionActivity != null) {
            for (Activity activity : mActionActivity) {
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
            mActionActivity.clear();
        }
    }

    public void addUploadActivity(Activity activity) {
        if (mUploadActivity == null) {
            mUploadActivity = new ArrayList<>();
        }
        mUploadActivity.add(activity);
    }

    /**
     * Same pattern as the action group: finish each live upload activity, then clear the list so
     * the next flow starts empty.
     */
    public void doFinishAllUploadActivity() {
        if (mUploadActivity != null) {
            for (Activity activity : mUploadActivity) {
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
            mUploadActivity.clear();
        }
    }

    public ArrayList<FileData> getSelectedAction() {
        return mSelectedAction;
    }

    /**
     * Clears the existing list instead of replacing it, so any caller still holding it from
     * getSelectedAction sees it empty.
     */
    private void initSelectedAction() {
        if (mSelectedAction == null) {
            mSelectedAction = new ArrayList<>();
        } else {
            mSelectedAction.clear();
        }
    }

    public ArrayList<FileData> getCurrentFileList() {
        return mCurrentFileList;
    }

    private void initCurrentFileList() {
        if (mCurrentFileList == null) {
            mCurrentFileList = new ArrayList<>();
        } else {
            mCurrentFileList.clear();
        }
    }

    /**
     * Changes only the selection; the current file list is left as it was.
     */
    public void setSelectedFiles(EnumMember.Type type, ArrayList<FileData> fileList) {
        setActionFiles(type, fileList, false, false);
    }

    /**
     * Also rebuilds the current file list, with every non-folder item whether or not it is
     * checked.
     */
    public void setSelectedAndCurrentFiles(EnumMember.Type type, ArrayList<FileData> fileList) {
        setActionFiles(type, fileList, true, false);
    }

    /**
     * Rebuilds the current file list with every item, folders included.
     */
    public void setRenameFile(EnumMember.Type type, ArrayList<FileData> fileList) {
        setActionFiles(type, fileList, true, true);
    }

    /**
     * Rebuilds the selection from the checked items in fileList. The size is summed only for
     * Velveza members. The file count is forced to 0 as soon as any checked item is a folder.
     * Example: checked files of 10, 20 and 5 on Velveza give size 35 and count 3. Adding one
     * checked folder gives count 0.
     */
    private void setActionFiles(EnumMember.Type type, ArrayList<FileData> fileList, boolean setCurrentFiles, boolean iscontainFolder) {
        // Runs even when fileList is null, so a null list leaves an empty selection with size 0
        // and count 0.
        initSelectedAction();

        if (setCurrentFiles) {
            initCurrentFileList();
        }

        boolean haveFolder = false;
        mSelectedActionSize = 0;
        mSelectedFileLength = 0;
        if (fileList != null) {
            for (FileData file : fileList) {
                if (file.isChecked()) {
                    mSelectedAction.add(file);
                    if (type.equals(EnumMember.Type.Velveza)) {
                        mSelectedActionSize += file.getSize();
                    }
                    if (!file.getKind().equals(EnumFile.Kind.Folder)) {
                        mSelectedFileLength += 1;
                    } else {
                        haveFolder = true;
                    }
                }

                // With iscontainFolder true, each item is added whatever its kind or checked
                // state. Example: one checked folder plus two unchecked files put all three into
                // the current list.
                if ((setCurrentFiles && !file.getKind().equals(EnumFile.Kind.Folder)) || iscontainFolder) {
                    mCurrentFileList.add(file);
                }
            }
            if (haveFolder) {
                mSelectedFileLength = 0;
            }
        }
    }

    public double getSelectedActionSize() {
        return mSelectedActionSize;
    }

    /**
     * An int count, returned widened to double.
     */
    public double getSelectedActionFileLength() {
        return mSelectedFileLength;
    }

    public void addActivity(Activity activity) {
        if (mActivityList == null) {
            mActivityList = new ArrayList<>();
        }
        mActivityList.add(activity);
    }

    public void doFinishAllActivity() {
        if (mActivityList != null) {
            for (Activity activity : mActivityList) {
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
            mActivityList.clear();
        }
    }

    public void setCurrentLocalPath(String path) {
        this.currentLocalPath = path;
    }

    public String getCurrentLocalPath() {
        return currentLocalPath;
    }

    public static void initImageLoader(Context context) {
        // Runs image loading below normal thread priority and keeps one size per image in memory.
        // Disk cache files are named by MD5 hash, and LIFO order loads the most recently requested
        // images first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs() // Remove for release app
                .build();
        ImageLoader.getInstance().init(config);
    }

    public static void showDebugMsg(String parentTag, String message) {
    }

    // Detects whether the app went to the background between activity transitions
    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

    /**
     * Each call makes a new Timer whose task sets wasInBackground after 2000 ms. Calling
     * stopActivityTransitionTimer before that prevents the flag from being set.
     */
    public void startActivityTransitionTimer() {
        this.mActivityTransitionTimer = new Timer();
        this.mActivityTransitionTimerTask = new TimerTask() {
            public void run() {
                AiDataApp.this.wasInBackground = true;
            }
        };
        this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
                MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * Both fields are null-checked, so this works even if no timer was ever started. The flag is
     * reset whether or not the task had already run.
     */
    public void stopActivityTransitionTimer() {
        if (this.mActivityTransitionTimerTask != null) {
            this.mActivityTransitionTimerTask.cancel();
        }

        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer.cancel();
        }

        this.wasInBackground = false;
    }

    /**
     * A stored "sd_path" value is parsed as a URI and its read and write grant is taken again. An
     * empty value means nothing was saved, and the method returns false.
     * takePersistableUriPermission throws SecurityException if no persisted grant exists for that
     * URI.
     */
    public boolean retainAuthSD() {
        String filePath;
        SharedPreferences appPrefs = getSharedPreferences("auth_sd", MODE_PRIVATE);
        filePath = appPrefs.getString("sd_path", "");
        if (!filePath.equalsIgnoreCase("")) {
            this.getContentResolver().takePersistableUriPermission(Uri.parse(filePath),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Appends one segment to the end; getNaviPath joins the segments in the order they were added.
     */
    public static void putNaviPath(String mPath) {
        mNaviPathList.add(mPath);
    }

    public static void popNaviPath() {
        // Never removes the first segment; with one entry or fewer, nothing happens.
        if (mNaviPathList != null && mNaviPathList.size() > 1) {
            mNaviPathList.remove(mNaviPathList.size() - 1);
        }
    }

    /**
     * Prefixes each segment with the separator. Example: ["root", "docs"] with "/" gives
     * "/root/docs"; an empty list gives an empty string.
     */
    public static String getNaviPath() {
        StringBuilder mBuilder = new StringBuilder();
        mBuilder.append("");
        for (int i = 0; i < mNaviPathList.size(); i++) {
            mBuilder.append(File.separator + mNaviPathList.get(i));
        }
        return mBuilder.toString();
    }
}
