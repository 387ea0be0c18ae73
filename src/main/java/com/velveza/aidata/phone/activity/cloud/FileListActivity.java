package com.velveza.aidata.phone.activity.cloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import biz.mosil.webtools.WebTools;
import biz.mosil.webtools.WebUtils;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.activity.CloudActivity;
import com.velveza.aidata.phone.activity.CloudBaseActivity;
import com.velveza.aidata.phone.activity.cloud.actions.CreateFolderActivity;
import com.velveza.aidata.phone.activity.cloud.actions.RenameActivity;
import com.velveza.aidata.phone.activity.cloud.actions.UploadActivity;
import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.files.params.ParamAiDataFiles;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.api.files.boxnet.BoxnetGetFileList;
import com.velveza.aidata.phone.utility.api.files.dropbox.DropboxGetFileList;
import com.velveza.aidata.phone.utility.api.files.googledrive.GoogleDriveGetFileList;
import com.velveza.aidata.phone.utility.helper.HelperCompressExtract;
import com.velveza.aidata.phone.utility.helper.HelperDialog;
import com.velveza.aidata.phone.utility.helper.HelperLogin;
import com.velveza.nasdata.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import java.util.ArrayList;

@SuppressLint({"NewApi", "DefaultLocale", "InflateParams"})
public class FileListActivity extends CloudBaseActivity implements
        SearchView.OnQueryTextListener, MenuItemCompat.OnActionExpandListener {

    // Item types are distinct bit values, except the plain file type, which is 0 and so has no bit
    // to test. The share kinds use a separate range from 0x100 up, so they never overlap the file
    // and recycle-bin values.
    private static final int M_ITEM_TYPE_FILE_FILE = 0;
    private static final int M_ITEM_TYPE_FILE_FOLDER = 1;
    private static final int M_ITEM_TYPE_FILE_RECYCLED_FILE = 2;
    private static final int M_ITEM_TYPE_FILE_RECYCLED_FOLDER = 4;
    private static final int M_ITEM_TYPE_FILE_RECYCLED_BIN = 8;
    private static final int M_ITEM_TYPE_SHARE_GERNERAL = 0x100;
    private static final int M_ITEM_TYPE_SHARE_EXTERNAL = 0x200;
    private static final int M_ITEM_TYPE_SHARE_ISO = 0x400;
    private static final int M_ITEM_TYPE_SHARE_CDROM = 0x800;
    public static int RESULT_GO_LOCAL_FILES = 20136;

    private boolean mDebugMode = false;
    private String TAG = "FileListActivity";
    private final Activity mThisActivity = this;

    private ProgressDialog mDialogDelete;
    private ProgressDialog mDialogCancel;
    private ProgressDialog mCompressExtractDialog;

    private LinearLayout mActionLayout;
    private LinearLayout mItemCountLayout;
    private PullToRefreshListView mLsvFiles;
    private TextView mTxtFolderName;
    private TextView mTxtSelectedItemCount;
    private Button mBtnActionsUpload;
    private Button mBtnActionsFolder;
    private Button mBtnActionsRename;
    private Button mBtnActionsMove;
    private Button mBtnActionsCopy;
    private Button mBtnActionsRemove;
    private Button mBtnActionsEmail;
    private Button mBtnActionsDownload;
    private Button mBtnCancel;
    private Button mBtnGo;
    private ImageButton mImgBtnDone;
    private ImageButton mImgBtnEdit;
    private RelativeLayout footer_layout;

    private RelativeLayout filterLayout;

    private RelativeLayout mHeader;
    private EditText mFilter;
    private String filter;
    private CheckBox mChkSelectAll;
    private BroadcastReceiver mUploadReceiver;
    private BroadcastReceiver mDownloadReceiver;
    private BroadcastReceiver file_list_receiver;
    private BroadcastReceiver receiver;
    private BroadcastReceiver refresh_receiver;

    private static int RESULT_UPLOAD = 9999;
    private static int REQUEST_CODE_EZSYNC_IMPORT = 0x325;

    private boolean mIsContainFolder = false;
    private int mCheckedCount = 0;
    private int mListIndex = 0;
    private int mListTop = 0;
    private boolean mIsGoogleDriveAuthed = true;
    private WebTools mWebTools;
    private String mSearchType;
    private SearchView mSearchView_all;
    private SearchView mSearchView_current;

    private boolean mSearchMode = false;
    private boolean search_from_root = false;
    private int long_click_position = -1;
    private boolean load_more = false;
    private int mLimit = 100;
    private int mStartPosition = 0;
    private boolean selectAll = false;
    boolean search_all = false;

    private String mDownloadPropertiesPath = "";
    private String mDownloadParent = "";
    private boolean mRefreshMode = false;
    private HelperLogin mLogin;
    private HelperCompressExtract mHelperCompressExtract;
    private String mExtractDst;
    private Download mDownload;

    private String mFolderName;
    private String mFolderPath;
    private String mParentName;
    private int mItemType;
    private int mActionType;

    private ArrayList<FileData> mFileList;
    private MyFileListAdapter mAdapter;
    private PopupWindow mFileActionWindow;
    private PopupWindow mCloudWindow;
    private PopupWindow mPopupSortType;
    private PopupWindow mPopupSearchType;
    private ImageView btn_back;
    private ImageView btn_search_back;
    private DisplayImageOptions options;

    GetBoxnetFileList mBoxnetTask;
    GetDropboxFileList mDropboxTask;
    GetFileList mFileListTask;
    GetFTPFileList mFtpTask;
    GetGoogleDriveFileList mGoogleDriveTask;
    GetSearchAllFileList mSearchAllFileListTask;

    Menu menu;
    MenuItem menu_action_search;
    MenuItem menu_compress;
    MenuItem menu_copy;
    MenuItem menu_delete;
    MenuItem menu_download;
    MenuItem menu_folder;
    MenuItem menu_location;
    MenuItem menu_mail;
    MenuItem menu_move;
    MenuItem menu_overflow;
    MenuItem menu_recycle_empty;
    MenuItem menu_recycle_restore;
    MenuItem menu_recyclebin_search;
    MenuItem menu_rename;
    MenuItem menu_select_all;
    MenuItem menu_sort;
    MenuItem menu_upload;
    private MenuItem searchItem_all;
    private MenuItem searchItem_container;
    private MenuItem searchItem_current;

    // Sort type index
    static final int sort_name_asc = 0;
    static final int sort_type_asc = 1;
    static final int sort_size_asc = 2;
    static final int sort_date_asc = 3;
    // Each descending sort index is its ascending index plus 4. For example, sort_size_desc is 6,
    // which is sort_size_asc 2 plus 4.
    static final int sort_name_desc = 4;
    static final int sort_type_desc = 5;
    static final int sort_size_desc = 6;
    static final int sort_date_desc = 7;
    private ImageLoadingListener animateFirstDisplayListener;
    private RelativeLayout action_mask;
    private int mCurrentAclPrivilege;
    private Handler handler;
    private boolean isEditMode = false;

    // Back first undoes the innermost state: search results, then the filter bar, then edit mode.
    // Only after that does it leave the folder or offer sign-out at a cloud root.
    private android.view.View.OnClickListener nevigationBackListener = new android.view.View.OnClickListener() {
        public void onClick(android.view.View v) {

            boolean isBack = true;

            if (AiDataApp.share_bundle != null) {
                // The navigation path is popped before going back so the shared path stack stays
                // one entry per open folder.
                AiDataApp.popNaviPath();
                onBackPressed();

                overridePendingTransition(R.anim.activity_shift_right,
                        R.anim.activity_shift_right_hide);
            } else {
                // Search views are collapsed on every back press, so no expanded search field
                // survives into the folder being returned to.
                if (checkIsRecycled(mItemType)) {
                    menu_recyclebin_search.collapseActionView();
                    ((SearchView) menu_recyclebin_search.getActionView())
                            .onActionViewCollapsed();
                    mSearchType = "current";
                } else {
                    searchItem_all.collapseActionView();
                    searchItem_current.collapseActionView();
                }
                // Check for setting searched list
                if (mSearchMode) {
                    mSearchMode = false;
                    mTxtFolderName.setText(mFolderName);
                    isBack = false;
                    // Search from sub folder, not root
                    if (!search_from_root) {
                        setCustomActionBar();
                        parent.setOnClickListener(nevigationBackListener);
                        setNavigationText(mParentName, mFolderName);
                        setFileList(mSearchMode);
                    }
                }

                if (filterLayout.getVisibility() == View.VISIBLE) {
                    mTxtFolderName.setText(mFolderName);
                    mHeader.setVisibility(View.VISIBLE);
                    filterLayout.setVisibility(View.GONE);

                    isBack = false;
                }

                // A search started at the root always goes back, even if search results or the
                // filter bar were just dismissed above.
                if (search_from_root) {
                    isBack = true;
                }

                if (isBack) {
                    // Back leaves the folder only when nothing is checked and neither the action
                    // bar nor the count bar is visible. Otherwise it just leaves edit mode.
                    if ((mAdapter == null || !mAdapter.isOpenCheck())
                            && (mActionLayout.getVisibility() != View.VISIBLE && mItemCountLayout
                            .getVisibility() != View.VISIBLE)) {
                        if (_cloudType != EnumMember.Type.Velveza) {
                            boolean isDoLogout = false;
                            // At a cloud's top level, back asks to sign out instead of closing.
                            // Box marks its root with folder id "0"; the other clouds use an empty
                            // path.
                            if (_cloudType == EnumMember.Type.BoxNet && mFolderPath.equalsIgnoreCase("0"))
                                isDoLogout = true;

                            if (_cloudType == EnumMember.Type.GoogleDrive && mFolderPath.equalsIgnoreCase(""))
                                isDoLogout = true;

                            if (_cloudType == EnumMember.Type.Dropbox && mFolderPath.equalsIgnoreCase(""))
                                isDoLogout = true;

                            if (_cloudType == EnumMember.Type.FTP && mFolderPath.equalsIgnoreCase(""))
                                isDoLogout = true;

                            if (isDoLogout) {
                                showConfirmSignOutDialog(mThisActivity, _member);
                            } else {
                                AiDataApp.popNaviPath();
                                onBackPressed();

                                overridePendingTransition(
                                        R.anim.activity_shift_right,
                                        R.anim.activity_shift_right_hide);
                            }
                        } else {
                            AiDataApp.popNaviPath();
                            onBackPressed();

                            overridePendingTransition(
                                    R.anim.activity_shift_right,
                                    R.anim.activity_shift_right_hide);
                        }
                    } else {
                        setFileEdit(false);
                    }
                }
            }
        }
    };

    android.view.View.OnClickListener selectAllListener = new android.view.View.OnClickListener() {
        public void onClick(android.view.View v) {
            setFileChecked(-1, mChkSelectAll.isChecked());
        }
    };

    android.view.View.OnClickListener editListener = new android.view.View.OnClickListener() {
        public void onClick(android.view.View v) {
            setFileEdit(true);
        }
    };

    android.view.View.OnClickListener doneListener = new android.view.View.OnClickListener() {
        public void onClick(android.view.View v) {
            setFileEdit(false);
        }
    };

    android.view.View.OnClickListener createFolderListener = new android.view.View.OnClickListener() {
        public void onClick(android.view.View v) {
            Intent intent = new Intent(mThisActivity,
                    CreateFolderActivity.class);
            intent.putExtra("cloud_type", _cloudType.getValue());
            intent.putExtra("member", _member);
            intent.putExtra("folder_path", mFolderPath);
            // The cloud type value doubles as the request code for the create-folder result.
            startActivityForResult(intent, _cloudType.getValue());
        }
    };

    android.view.View.OnClickListener downloadListener = new android.view.View.OnClickListener() {
        public void onClick(android.view.View v) {
            // On a mobile connection with the 3G notice turned on, the download starts only from
            // the dialog's OK button. Cancelling downloads nothing.
            if (WebUtils.isMobile(getApplicationContext())) {
                if (_setting.is3GNotification()) {
                    HelperDialog dialog = new HelperDialog(
                            FileListActivity.this,
                            getString(R.string.three_g_notification),
                            getString(R.string.use_three_g));
                    dialog.setOkAndCancel(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    download();
                                }
                            });
                    dialog.getDialog().show();
                } else {
                    download();
                }
            } else {
                download();
            }
        }
    };

    android.view.View.OnClickListener uploadListener = new android.view.View.OnClickListener() {
        public void onClick(android.view.View v) {
            AiDataApp app = (AiDataApp) getApplication();
            // The current list goes to the upload screen through the application object, not in
            // the intent.
            app.setSelectedAndCurrentFiles(_cloudType, mFileList);

            Intent intent = new Intent(mThisActivity, UploadActivity.class);
            intent.putExtra("cloud_type", _cloudType.getValue());
            intent.putExtra("folder_path", mFolderPath);
            intent.putExtra("member", _member);

            startActivity(intent);
        }
    };

    android.view.View.OnClickListener copyListener = new android.view.View.OnClickListener() {
        public void onClick(android.view.View v) {
            doActions(EnumFile.Actions.Copy);
        }
    };

    android.view.View.OnClickListener moveListener = new android.view.View.OnClickListener() {
        public void onClick(android.view.View v) {
            doActions(EnumFile.Actions.Move);
        }
    };

    android.view.View.OnClickListener renameListener = new android.view.View.OnClickListener() {
        public void onClick(android.view.View v) {
            AiDataApp app = (AiDataApp) getApplication();
            app.setRenameFile(EnumMember.Type.FTP, mFileList);

            Intent intent = new Intent(mThisActivity, RenameActivity.class);
            intent.putExtra("cloud_type", _cloudType.getValue());
            intent.putExtra("member", _member);

            // Only the first checked file is renamed. If nothing is checked, no screen is opened.
            for (FileData file : mFileList) {
                if (file.isChecked()) {
                    startRename(intent, file);
                    break;
                }
            }
        }
    };

    android.view.View.OnClickListener removeListener = new android.view.View.OnClickListener() {
        public void onClick(android.view.View v) {
            // Deletion runs only after the user confirms this dialog.
            HelperDialog dialog = new HelperDialog(mThisActivity, "",
                    getString(R.string.msg_delete_selected));
            dialog.setOkAndCancel(deleteListener);
            dialog.getDialog().show();
        }
    };

    DialogInterface.OnClickListener lisReSigninCurrentVelvezaCloud = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            mLogin.init_loginExistedServer(_member);
        }
    };

    DialogInterface.OnClickListener lisBackCloudList = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The flag is set before the cloud activities are removed, and the cloud list is
            // reopened with CLEAR_TOP. Back then does not return into a removed screen.
            isRemoveAllCloudActivity = true;
            AiDataApp.removeAllCloudActivity();
            Intent i = new Intent(mThisActivity, CloudActivity.class);
            i.putExtra("from_launcher", true);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mThisActivity.startActivity(i);
            finish();
        }
    };

    public class GetDropboxFileList extends DropboxGetFileList {

        public GetDropboxFileList(Activity activity, Member member,
                                  String parent, boolean showHidden) {
            super(activity, member, parent, showHidden);
        }

        /**
         * The base pre-execute step is skipped during a pull-to-refresh. The pull-to-refresh
         * header is completed in onPostExecute whether the load succeeds or fails.
         */
        protected void onPreExecute() {
            if (!mRefreshMode) {
                super.onPreExecute();
            }
        }

        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Completed before the success check so the refresh header never stays spinning after
            // a failed load.
            mLsvFiles.onRefreshComplete();
            if (success) {
                // The list is replaced only on success. A failed load leaves the previous list
                // shown.
                mFileList = getFileList();
                setListView();
            }
        }
    }

    public class GetGoogleDriveFileList extends GoogleDriveGetFileList {

        public GetGoogleDriveFileList(Activity activity, Member member) {
            super(activity, member);
        }

        public GetGoogleDriveFileList(Activity activity, Member member,
                                      String folderId) {
            super(activity, member, folderId);
        }

        protected void onPreExecute() {
            if (!mRefreshMode) {
                super.onPreExecute();
            }
        }

        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            mLsvFiles.onRefreshComplete();
            if (success) {
                mFileList = getFileList();
                setListView();
            } else {
                // A failure that carries an authorization intent starts Google's consent screen
                // with request code 102. The activity is then marked as not authorized.
                if (getAuthIntent() != null) {
                    startActivityForResult(getAuthIntent(), 102);
                    mIsGoogleDriveAuthed = false;
                }
            }
        }
    }

    public class GetBoxnetFileList extends BoxnetGetFileList {

        public GetBoxnetFileList(Activity activity, Member member,
                                 String parentId) {
            super(activity, member, parentId);
        }

        protected void onPreExecute() {
            if (!mRefreshMode) {
                super.onPreExecute();
            }
        }

        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            mLsvFiles.onRefreshComplete();
            if (success) {
                mFileList = getFileList();
                setListView();
            }
        }
    }

    DialogInterface.OnClickListener mEmptyRecycleBinListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The member is read again from the launching intent and made current before the
            // request is built.
            _member = (Member) getIntent().getSerializableExtra("member");
            AiDataApp.setCurrentMember(_member);
            // The share name is the first segment of the folder path
            String tmp = mFolderPath.substring(1);
            String tmp1;
            if (tmp.contains("/")) {
                tmp1 = tmp.substring(0, tmp.indexOf("/"));
            } else {
                tmp1 = tmp;
            }
            new AiDataRecycleEmpty(FileListActivity.this, HelperLogin
                    .getHost(_member), ParamAiDataFiles.getRecycleEmptyParam(
                    _member, tmp1)).execute();
        }
    };

    Runnable run;
}
