package com.velveza.aidata.phone.activity.cloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.activity.CloudBaseActivity;
import com.velveza.aidata.phone.activity.LauncherActivity;
import com.velveza.aidata.phone.activity.login.AccountChooser;
import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.RetAiDataError;
import com.velveza.aidata.phone.module.api.files.params.ParamAiDataFiles;
import com.velveza.aidata.phone.utility.UtilDownload;
import com.velveza.aidata.phone.utility.adapter.module.CloudListItem;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.api.files.ftp.FTPDelete;
import com.velveza.aidata.phone.utility.helper.HelperAclPrivilegeChecker;
import com.velveza.aidata.phone.utility.helper.HelperDialog;
import com.velveza.aidata.phone.utility.helper.HelperLogin;
import com.velveza.aidata.phone.utility.helper.db.DBMember;
import com.velveza.nasdata.R;
import com.velveza.task.define.TaskDefine;
import com.velveza.ui.downloadhelper.DownloadHelper;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.util.ArrayList;

@SuppressLint({ "NewApi", "DefaultLocale", "InflateParams" })
public class FileListActivity extends CloudBaseActivity implements SearchView.OnQueryTextListener,
        MenuItemCompat.OnActionExpandListener {
    private boolean mDebugMode = false; // for log control
    private String TAG = "FileListActivity";

    // View component
    private TextView mTxtFolderName;
    private PullToRefreshListView mLsvFiles;
    private EditText mFilter;

    private Button mBtnGo;

    private ArrayList<FileData> mFileList;

    // Cloud component
    private HelperLogin mLogin;

    private String filter;

    private MyFileListAdapter mAdapter;

    private String mFolderName;
    private String mFolderPath;
    private String mParentName;
    private int mCurrentAclPrivilege;
    private int mItemType;

    // UI component
    private Handler handler;
    private PopupWindow mCloudWindow;
    private PopupWindow mFileActionWindow;
    private ProgressDialog mDialogCancel;
    private Download mDownload;

    private final Activity mThisActivity = FileListActivity.this;

    private String mSearchType;

    // Variable
    private int mActionType;
    private int mListIndex = 0;
    private int mListTop = 0;
    private boolean mIsGoogleDriveAuthed = true;
    private boolean mSearchMode = false;
    private boolean search_from_root = false;
    private boolean load_more = false;
    private int mLimit = 100;
    private int mStartPosition = 0;

    private boolean mRefreshMode = false;

    private BroadcastReceiver refresh_receiver;
    private BroadcastReceiver file_list_receiver;
    private BroadcastReceiver receiver;
    private BroadcastReceiver mUploadReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_list);

        handler = new Handler();

        // Cloud init
        mLogin = new HelperLogin(this, true);

        // Variable init
        if (mFileList != null && mFileList.size() > 0)
            mFileList.clear();


        // Receive intent data
        if (getIntent() == null) {
            finish();
        } else {
            addSelf();

            _cloudType = EnumMember.Type.getKey(getIntent().getIntExtra("cloud_type", EnumMember.Type.Velveza.getValue()));
            _member = (Member) getIntent().getSerializableExtra("member");

            mFolderName = getIntent().getStringExtra("folder_name");
            mFolderPath = getIntent().getStringExtra("folder_path");

            mCurrentAclPrivilege = getIntent().getIntExtra("acl_privilege", 0);

            mParentName = getIntent().getStringExtra("parent_folder_name");
            mItemType = getIntent().getIntExtra("item_type", 0);
            AiDataApp.putNaviPath(mFolderName);

            // Set cloud type for downloads
            String cloud_type = _cloudType.name();
            if (cloud_type.equalsIgnoreCase(EnumMember.Type.BoxNet.name()) ||
                    cloud_type.equalsIgnoreCase(EnumMember.Type.GoogleDrive.name())) {
                UtilDownload.getInstance(this).setCloudType(cloud_type, _member);
            } else {
                UtilDownload.getInstance(this).setCloudType(cloud_type, _member);
            }

            if (_cloudType.name().equalsIgnoreCase(EnumMember.Type.Velveza.name())) {
                String mHost = HelperLogin.getHost(_member);
                DownloadHelper.setUrl((_member.getSSLOnly().equalsIgnoreCase("true") ? "https://" : "http://") + mHost);
                DownloadHelper.setSessionId(_member.getSid());
            }

            setView();
            setDrawer(_member, false);
            setActionBar(_member);
            setNavigationText(mParentName, mFolderName);
            parent.setOnClickListener(nevigationBackListener);

            if (getIntent() != null && getIntent().getStringExtra("keyword") != null) {
                mFilter.setText(getIntent().getStringExtra("keyword"));
                mSearchMode = true;
                mSearchType = "all";
                mTxtFolderName.setText(getString(R.string.SEARCH));
            }
        }

        setBitmapOptions();
        setAnimateFirstDisplayListener();

        if (AiDataApp.share_bundle != null) {
            mBtnGo.setEnabled(true);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setNavigationMode(0);
            mActionType = 1234;
            setActionLayout(true);
        }

        if (mSearchMode) {
            search_from_root = true;
            setNavigationText("/", getString(R.string.SEARCH));
        } else {
            if (mIsGoogleDriveAuthed) {
                setFileList(false);
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!mIsGoogleDriveAuthed)
            finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mDebugMode) {
            Log.v(TAG, "navPath : " + AiDataApp.getNaviPath());
        }
        
        // Set common parent
        if (_cloudType.equals(EnumMember.Type.Velveza)
                || _cloudType.equals(EnumMember.Type.Dropbox)
                || _cloudType.equals(EnumMember.Type.FTP)) {
            UtilDownload.getInstance(this).setCommonParent(mFolderPath);
        } else {
            UtilDownload.getInstance(this).setCommonParent(AiDataApp.getNaviPath());
        }

        _member = AiDataApp.getCurrentMember();
        if (_member == null) {
            AiDataApp.removeAllCloudActivity();
            isRemoveAllCloudActivity = true;
            Intent intent = new Intent(mThisActivity, LauncherActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mThisActivity.startActivity(intent);
            finish();
        } else {
            if (mAdapter != null) {
                if (mAdapter.isOpenCheck()) {
                    setFileEdit(false);
                }
            }

            // Don't show duplicate dialogs
            if (mFileActionWindow != null && mFileActionWindow.isShowing()) {
                mFileActionWindow.dismiss();
            }

            if (mCloudWindow != null && mCloudWindow.isShowing()) {
                mCloudWindow.dismiss();
            }

            if (AiDataApp.mNeedCallbackedRefresh) {
                setFileList(mSearchMode);
            }

            setupReceivers();
        }
    }

    private void setupReceivers() {
        IntentFilter refresh_list = new IntentFilter("refresh_list");
        refresh_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra("action");
                if (action.equalsIgnoreCase("refresh_list")) {
                    setFileList(mSearchMode);
                }
            }
        };
        registerReceiver(refresh_receiver, refresh_list);

        IntentFilter filter_file_list = new IntentFilter("filter_file_list");
        file_list_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra("action");
                if (action.equalsIgnoreCase("load_more")) {
                    load_more = true;
                    mStartPosition = intent.getIntExtra("position", 0) - 1;
                    mLimit = 100;
                    setFileList(mSearchMode);
                }
            }
        };
        registerReceiver(file_list_receiver, filter_file_list);

        IntentFilter filter = new IntentFilter("server_list_filter");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra("action");
                if (action.equalsIgnoreCase("server_action")) {
                    if (mCloudWindow != null) {
                        int position = intent.getIntExtra("position", 0);
                        AiDataApp app = (AiDataApp) getApplication();
                        ArrayList<CloudListItem> clouds = CloudListItem.adapter(
                                mThisActivity, _dbMember.getMembers(), true);
                        DBMember dbMember = new DBMember(mThisActivity);
                        Member member = dbMember.getMember(clouds.get(position)
                                .getId());
                        app.setSelectedMemberId(clouds.get(position).getId());
                        if (member.getMemType().equals(EnumMember.Type.Velveza) &&
                                dbMember.getMemberAccounts(member.getHostId()).size() > 1) {
                            mCloudWindow.dismiss();
                            Intent account_chooser_intent = new Intent(FileListActivity.this, AccountChooser.class);
                            account_chooser_intent.putExtra(AccountChooser.SERVER_DESCRIPTION, member.getDescription());
                            account_chooser_intent.putExtra(AccountChooser.SERVER_HOST_ID, member.getHostId());
                            account_chooser_intent.putExtra(AccountChooser.SERVER_EDIT_MODE, false);
                            account_chooser_intent.putExtra(AccountChooser.SERVER_NAME, member.getServerName());
                            account_chooser_intent.putExtra(AccountChooser.SERVER_PRE_MEMBER, member);
                            account_chooser_intent.putExtra(AccountChooser.SERVER_FOLDER_PATH, member.getServerName());
                            account_chooser_intent.putExtra(AccountChooser.SERVER_CURRENT_MEMBER, _member);
                            startActivity(account_chooser_intent);
                        } else {
                            goLoginAndAction(clouds.get(position).getId(), EnumFile.Actions.Copy);
                            mCloudWindow.dismiss();
                        }
                    }
                }
                if (action.equalsIgnoreCase("revive")) {
                    _member = (Member) intent.getSerializableExtra("member");
                    AiDataApp.setCurrentMember(_member);

                    String host = HelperLogin.getHost(_member);
                    GetFileList fileListTask = new GetFileList(FileListActivity.this, host,
                            ParamAiDataFiles.getFileList(_member, mFolderPath, 0, 2000,
                                    filter, _setting.getSortType()));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        fileListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        fileListTask.execute();
                    }
                    mFilter.setText("");
                }
            }
        };
        registerReceiver(receiver, filter);

        IntentFilter mUploadFilter = new IntentFilter(TaskDefine.UPLOAD_HELPER);
        mUploadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String mPackage = intent.getStringExtra("package");
                if (mPackage == null) return;
                if (!mPackage.equalsIgnoreCase(context.getPackageName())) return;
                String action = intent.getStringExtra(TaskDefine.ACTION);
                ArrayList<FileData> result = new ArrayList<FileData>();
                if (action.equalsIgnoreCase(TaskDefine.UPLOAD_UPDATE)) {
                    String mTargetPath = intent.getStringExtra(TaskDefine.TARGET_PATH);
                    if (mFolderPath.equalsIgnoreCase(mTargetPath)) {
                        int progress = intent.getIntExtra(TaskDefine.PROGRESS, 0);
                        // Refresh the list once an upload into this folder completes
                        if (progress == 100) {
                            mRefreshMode = true;
                            setFileList(mSearchMode);
                        }
                    }
                }
            }
        };
        registerReceiver(mUploadReceiver, mUploadFilter);
    }

    private void removeEditMode() {
        if (mAdapter != null) {
            if (mAdapter.isOpenCheck()) {
                setFileEdit(false);
            }
        }

        // Don't show duplicate dialogs
        if (mFileActionWindow != null && mFileActionWindow.isShowing()) {
            mFileActionWindow.dismiss();
        }

        if (mCloudWindow != null && mCloudWindow.isShowing()) {
            mCloudWindow.dismiss();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mFileList != null && mFileList.size() > 0) {
            mListIndex = mLsvFiles.getRefreshableView().getFirstVisiblePosition();
            View v = mLsvFiles.getRefreshableView().getChildAt(0);
            mListTop = (v == null) ? 0 : v.getTop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            unregisterReceiver(mUploadReceiver);
            unregisterReceiver(receiver);
            unregisterReceiver(file_list_receiver);
            unregisterReceiver(refresh_receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            final AiDataApp app = (AiDataApp) getApplication();
            app.setSelectedAndCurrentFiles(_cloudType, mFileList);

            switch (_cloudType) {
                case Velveza: {
                    boolean some_cannot_delete = false;
                    ArrayList<FileData> tmp = new ArrayList<FileData>();
                    for (int i = 0; i < app.getSelectedAction().size(); i++) {
                        FileData file = new FileData();
                        file = (FileData) app.getSelectedAction().get(i);
                        boolean mAclPass = HelperAclPrivilegeChecker.checkAclPrivilege(Integer
                                .parseInt(file.getAclPermission()), HelperAclPrivilegeChecker.ASACL_PERM_DELETE);
                        boolean mParentAclPass = HelperAclPrivilegeChecker.checkAclPrivilege(mCurrentAclPrivilege,
                                HelperAclPrivilegeChecker.ASACL_PERM_DELETE);

                        // Only NAS type need ACL checker...
                        if ((!mAclPass || !mParentAclPass) &&
                                _cloudType.equals(EnumMember.Type.Velveza)) {
                            some_cannot_delete = true;
                        } else {
                            tmp.add(file);
                        }
                    }

                    if (some_cannot_delete) {
                        HelperDialog dialog_delete = new HelperDialog(FileListActivity.this, getString(R.string.warn),
                                getString(R.string.msg_acl_deny_multi_file_action));
                        dialog_delete.setPositive(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (app.getSelectedAction().size() > 0) {
                                    startDelete();
                                }
                            }
                        });
                        dialog_delete.getDialog().show();
                    } else {
                        startDelete();
                    }
                    break;
                }

                case Dropbox: {
                    new DelDropboxFiles(mThisActivity, _member, app.getSelectedAction()).execute();
                    break;
                }
                case BoxNet: {
                    new DelBoxnetFiles(_member, app.getSelectedAction()).execute();
                    break;
                }
                case GoogleDrive: {
                    new DelGoogleDriveFiles(mThisActivity, _member, app.getSelectedAction()).execute();
                    break;
                }
                case FTP: {
                    new DelFTPFiles(FileListActivity.this, _member, app.getSelectedAction()).execute();
                    break;
                }

                default:
                    break;

            }

            dialog.dismiss();
        }
    };

    private DialogInterface.OnDismissListener lisDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (mThisActivity.isFinishing())
                return;
            if (mDownload != null) {
                if (mDownload.getStatus() != AsyncTask.Status.FINISHED) {
                    if (!mDialogCancel.isShowing()) {
                        mDialogCancel.show();
                        if (mDebugMode) {
                            Log.i("Async Stop", "Cancel Dialog Show!!");
                        }
                    }
                    mDownload.cancel();
                }
            }
        }
    };

    View.OnClickListener emailListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goEmailCheck();
        }
    };

    TextView.OnEditorActionListener search_editor_action_listener = (new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                Log.i(TAG, "searching");
                initSearch(null);
            }
            return false;
        }
    });

    public class DelFTPFiles extends FTPDelete {
        public DelFTPFiles(Activity context, Member member, ArrayList<FileData> files) {
            super(context, member, files);
        }

        @Override
        protected void onPostExecute(RetAiDataError result) {
            super.onPostExecute(result);

            if (result.isSuccess()) {
                AiDataApp app = (AiDataApp) getApplication();
                mFileList.removeAll(app.getSelectedAction());

                setFileList(mSearchMode);
                removeEditMode();
            }
        }
    }
}
