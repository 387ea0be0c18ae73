/*
 * Shows one folder of a signed-in cloud account and runs file actions on it. onCreate reads the
 * folder, member, ACL value and item type from the intent, and setFileList starts the backend's
 * list or search task. Each task's onPostExecute replaces mFileList and calls setListView, which
 * builds or refreshes MyFileListAdapter and wires taps to open subfolders as new instances of this
 * activity, or to open files through getFileLink, openFile and the Download task. A menu action or
 * long press sets mActionType, setFileEdit opens the checkboxes, setFileChecked keeps
 * mCheckedCount, and goAction runs the action on the checked rows, handing the selection to other
 * screens through AiDataApp. Results come back through onActivityResult and the receivers
 * registered in onResume, which reload the list.
 */
package com.velveza.aidata.phone.activity.cloud;

import android.Manifest;
import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;
import biz.mosil.webtools.WebConf;
import biz.mosil.webtools.WebUtils;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.activity.CloudActivity;
import com.velveza.aidata.phone.activity.CloudBaseActivity;
import com.velveza.aidata.phone.activity.LauncherActivity;
import com.velveza.aidata.phone.activity.cloud.actions.Compression;
import com.velveza.aidata.phone.activity.cloud.actions.CreateFolderActivity;
import com.velveza.aidata.phone.activity.cloud.actions.CreateShareLink;
import com.velveza.aidata.phone.activity.cloud.actions.Extraction;
import com.velveza.aidata.phone.activity.cloud.actions.RenameActivity;
import com.velveza.aidata.phone.activity.cloud.actions.UploadActivity;
import com.velveza.aidata.phone.activity.local.AlphanumComparator;
import com.velveza.aidata.phone.activity.local.LocalFiles;
import com.velveza.aidata.phone.activity.login.AccountChooser;
import com.velveza.aidata.phone.activity.media.FotoGallery;
import com.velveza.aidata.phone.activity.media.MediaActivity;
import com.velveza.aidata.phone.activity.media.fullscreen.FullScreenActivity;
import com.velveza.aidata.phone.enumeration.EnumAct;
import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.enumeration.EnumFile.Actions;
import com.velveza.aidata.phone.enumeration.EnumFile.Kind;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.enumeration.EnumMember.Type;
import com.velveza.aidata.phone.module.ActionFilePath;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.AiDataErrorMsgHandler;
import com.velveza.aidata.phone.module.api.RetAiDataError;
import com.velveza.aidata.phone.module.api.RetAiDataErrorMsg;
import com.velveza.aidata.phone.module.api.files.params.ParamAiDataFiles;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataDelete;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataGetList;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataGetListSearchComplete;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataShareLink;
import com.velveza.aidata.phone.share.ShareFinish;
import com.velveza.aidata.phone.utility.UtilDownload;
import com.velveza.aidata.phone.utility.UtilDownloadProperties;
import com.velveza.aidata.phone.utility.UtilSDAuthenticationHinter;
import com.velveza.aidata.phone.utility.Utility;
import com.velveza.aidata.phone.utility.adapter.module.CloudListItem;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.api.files.aidata.AiDataDelete;
import com.velveza.aidata.phone.utility.api.files.aidata.AiDataGetFileList;
import com.velveza.aidata.phone.utility.api.files.aidata.AiDataGetListSearch;
import com.velveza.aidata.phone.utility.api.files.aidata.AiDataGetSearchAllFileList;
import com.velveza.aidata.phone.utility.api.files.aidata.AiDataGetSearchStatus;
import com.velveza.aidata.phone.utility.api.files.aidata.AiDataRecycle;
import com.velveza.aidata.phone.utility.api.files.aidata.AiDataShareLink;
import com.velveza.aidata.phone.utility.api.files.boxnet.BoxnetDelete;
import com.velveza.aidata.phone.utility.api.files.boxnet.BoxnetGetFile;
import com.velveza.aidata.phone.utility.api.files.boxnet.BoxnetGetFileList;
import com.velveza.aidata.phone.utility.api.files.boxnet.BoxnetSearch;
import com.velveza.aidata.phone.utility.api.files.dropbox.DropboxDelete;
import com.velveza.aidata.phone.utility.api.files.dropbox.DropboxGetFileList;
import com.velveza.aidata.phone.utility.api.files.dropbox.DropboxSearch;
import com.velveza.aidata.phone.utility.api.files.dropbox.DropboxShare;
import com.velveza.aidata.phone.utility.api.files.ftp.FTPDelete;
import com.velveza.aidata.phone.utility.api.files.ftp.FTPGetFileList;
import com.velveza.aidata.phone.utility.api.files.ftp.FTPSearch;
import com.velveza.aidata.phone.utility.api.files.googledrive.GoogleDriveDelete;
import com.velveza.aidata.phone.utility.api.files.googledrive.GoogleDriveGetFileList;
import com.velveza.aidata.phone.utility.api.files.googledrive.GoogleDriveSearch;
import com.velveza.aidata.phone.utility.helper.FileAdapter;
import com.velveza.aidata.phone.utility.helper.HelperAclPrivilegeChecker;
import com.velveza.aidata.phone.utility.helper.HelperBoxNet;
import com.velveza.aidata.phone.utility.helper.HelperCompressExtract;
import com.velveza.aidata.phone.utility.helper.HelperDialog;
import com.velveza.aidata.phone.utility.helper.HelperDropbox;
import com.velveza.aidata.phone.utility.helper.HelperFTP;
import com.velveza.aidata.phone.utility.helper.HelperFile;
import com.velveza.aidata.phone.utility.helper.HelperGoogleDrive;
import com.velveza.aidata.phone.utility.helper.HelperLogin;
import com.velveza.aidata.phone.utility.helper.HelperShare;
import com.velveza.aidata.phone.utility.helper.HelperTimer;
import com.velveza.aidata.phone.utility.helper.db.DBMember;
import com.velveza.library.PermissionHelper;
import com.velveza.library.login.Define;
import com.velveza.nasdata.R;
import com.velveza.task.define.TaskDefine;
import com.velveza.ui.downloadhelper.DownloadHelper;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists one folder of a signed-in cloud member (Velveza, Dropbox, Google Drive, Box, FTP) and opens
 * folders, media or file links from it. Each inner task subclass takes its backend's result and
 * loads it into mFileList and the list view.
 *
 * An edit mode chooses files and then runs an action on them, such as rename, copy, move, remove,
 * compress, decompress, download or mail; a long press builds a per-item action menu and runs the
 * chosen action on that single item. Searches run through the SearchView listeners, and the
 * recycle bin's empty and restore replies are handled here.
 */
@SuppressLint({"NewApi", "DefaultLocale", "InflateParams"})
public class FileListActivity extends CloudBaseActivity implements
        SearchView.OnQueryTextListener, MenuItemCompat.OnActionExpandListener {

    // Item types arrive in the intent and in each FileData as bit sets. checkIsRecycled tests the
    // 2, 4 and 8 bits, and checkIsRecycleBin tests only the 8 bit. The file and folder values are
    // 0 and 1, and the 0x100 to 0x800 share values are single bits above them, all within the 12
    // bits that checkItemTypeGroup inspects.
    private static final int M_ITEM_TYPE_FILE_FILE = 0;
    private static final int M_ITEM_TYPE_FILE_FOLDER = 1;
    private static final int M_ITEM_TYPE_FILE_RECYCLED_FILE = 2;
    private static final int M_ITEM_TYPE_FILE_RECYCLED_FOLDER = 4;
    private static final int M_ITEM_TYPE_FILE_RECYCLED_BIN = 8;
    private static final int M_ITEM_TYPE_SHARE_GERNERAL = 0x100;
    private static final int M_ITEM_TYPE_SHARE_EXTERNAL = 0x200;
    private static final int M_ITEM_TYPE_SHARE_ISO = 0x400;
    private static final int M_ITEM_TYPE_SHARE_CDROM = 0x800;
    // Request code for the LocalFiles folder picker that startDownload opens; onActivityResult
    // uses it to start the download into the chosen storage.
    public static int RESULT_GO_LOCAL_FILES = 20136;

    private boolean mDebugMode = false;
    private String TAG = "FileListActivity";
    // Lets anonymous listeners and inner tasks refer to this activity without qualifying
    // FileListActivity.this.
    private final Activity mThisActivity = this;

    // Progress dialog that DelFiles, DelDropboxFiles and DelBoxnetFiles show before they run;
    // those tasks and DelGoogleDriveFiles dismiss it when their result arrives.
    private ProgressDialog mDialogDelete;
    // Shown by lisDismissListener while an unfinished Download is being cancelled;
    // Download.onCancelled and onPostExecute dismiss it again.
    private ProgressDialog mDialogCancel;
    private ProgressDialog mCompressExtractDialog;

    // Visible while an action is pending. Together with mItemCountLayout, its visibility tells the
    // back handlers that edit mode is on.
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

    // Search row that replaces mHeader while goSearch's text filter is open; the back handlers
    // close it before they leave the activity.
    private RelativeLayout filterLayout;

    private RelativeLayout mHeader;
    // Holds the search keyword. initSearch, setFileList and the search tasks read it, which is why
    // onQueryTextSubmit copies the SearchView query into it.
    private EditText mFilter;
    // Keyword sent with the Velveza list request. setFileList sets it from mFilter in search mode
    // and to null otherwise, and getFotoMediaIntent forwards it to the gallery.
    private String filter;
    private CheckBox mChkSelectAll;
    // setupReceivers creates and registers these receivers again on every onResume, and onPause
    // unregisters them.
    private BroadcastReceiver mUploadReceiver;
    private BroadcastReceiver mDownloadReceiver;
    private BroadcastReceiver file_list_receiver;
    private BroadcastReceiver receiver;
    private BroadcastReceiver refresh_receiver;

    // Request code for UploadActivity started from the upload menu item; its result reloads the
    // list in refresh mode.
    private static int RESULT_UPLOAD = 9999;
    private static int REQUEST_CODE_EZSYNC_IMPORT = 0x325;

    // True when any checked item is a folder. setFileChecked recomputes it, and setActionsMenu
    // uses it to disable download, mail and Google Drive copy.
    private boolean mIsContainFolder = false;
    // Number of checked items. setFileChecked keeps it in step with FileData.isChecked, and it
    // resets to 0 when edit mode ends.
    private int mCheckedCount = 0;
    // Scroll position saved in onStop. setListView restores it when it builds a new adapter,
    // provided the index still falls inside the list.
    private int mListIndex = 0;
    private int mListTop = 0;
    // Cleared when a Google Drive task asks for authorization; onStart then finishes this
    // activity.
    private boolean mIsGoogleDriveAuthed = true;
    // Either "current" (this folder) or "all" (whole account). It chooses the search scope in
    // setFileList and initSearch, and the single-select rule in setFileChecked.
    private String mSearchType;
    private SearchView mSearchView_all;
    private SearchView mSearchView_current;

    // True while the list shows search results. The back handlers leave search mode first and
    // reload the folder instead of closing the activity.
    private boolean mSearchMode = false;
    // Set when this activity was opened with a keyword. Back then closes the activity, because
    // there is no folder listing to return to.
    private boolean search_from_root = false;
    private int long_click_position = -1;
    // Set by the load_more broadcast so that GetFileList appends the next page instead of
    // replacing the list. GetFileList clears it after appending.
    private boolean load_more = false;
    // Paging window for the Velveza list request: mStartPosition is the first item and mLimit the
    // item count. Pull-to-refresh and a server-side sort change reset them to 0 and 100, and the
    // load_more broadcast moves the start.
    private int mLimit = 100;
    private int mStartPosition = 0;
    // Toggled by the select-all menu item. The new value is applied to every eligible row and
    // picks the menu icon.
    private boolean selectAll = false;
    // Set by GetSearchAllFileList before it runs. After a create, copy, move or rename,
    // onActivityResult then re-runs initSearch instead of reloading the folder.
    boolean search_all = false;

    // Built by download() for Velveza: the selected ids joined by "///", and the parent path of
    // the last selected item. Both go into the properties request and are reset to empty at the
    // end of each download() run.
    private String mDownloadPropertiesPath = "";
    private String mDownloadParent = "";
    // When true, the list tasks skip their base onPreExecute, and setListView gives the new list
    // to the existing adapter instead of building a new one. setListView clears the flag.
    private boolean mRefreshMode = false;
    private HelperLogin mLogin;
    private HelperCompressExtract mHelperCompressExtract;
    private String mExtractDst;
    // The running file-open Download, kept so that back presses and the progress dialog's dismiss
    // can cancel it. openFile replaces it, and the task clears it when done.
    private Download mDownload;

    private String mFolderName;
    // Id or path of the listed folder, taken from the intent. The back handlers treat "0" as Box's
    // root and an empty value as the root of the other non-Velveza clouds.
    private String mFolderPath;
    private String mParentName;
    // Item-type bits of the listed folder. When they mark a recycled item, the menus switch to
    // restore and empty, and search uses the recycle-bin search view.
    private int mItemType;
    // Menu id of the action picked before entering edit mode, or 1234 in share mode.
    // setActionLayout labels the Go button from it, and goAction runs it.
    private int mActionType;

    // Rows of the current listing. List tasks replace the reference, while sorting and deletes
    // change it in place. MyFileListAdapter holds a reference too, so after a replacement
    // setListView or setContent must run.
    private ArrayList<FileData> mFileList;
    private MyFileListAdapter mAdapter;
    private PopupWindow mFileActionWindow;
    private PopupWindow mCloudWindow;
    private PopupWindow mPopupSortType;
    private PopupWindow mPopupSearchType;
    private ImageView btn_back;
    private ImageView btn_search_back;
    private DisplayImageOptions options;

    // Last started list task for each cloud type. setFileList skips a new request while the same
    // kind of task is still RUNNING.
    GetBoxnetFileList mBoxnetTask;
    GetDropboxFileList mDropboxTask;
    GetFileList mFileListTask;
    GetFTPFileList mFtpTask;
    GetGoogleDriveFileList mGoogleDriveTask;
    GetSearchAllFileList mSearchAllFileListTask;

    // Menu items found in onCreateOptionsMenu. They stay null until the menu is built, and in
    // share mode, where no menu is inflated; setEditMenuButtons, initSearch and goCancelSearch
    // touch them.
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
    // Ascending sorts are 0 to 3, and each descending form adds 4. _setting stores the chosen
    // value, and AlphanumComparator receives it as well.
    static final int sort_type_asc = 1;
    static final int sort_size_asc = 2;
    static final int sort_date_asc = 3;
    static final int sort_name_desc = 4;
    static final int sort_type_desc = 5;
    static final int sort_size_desc = 6;
    static final int sort_date_desc = 7;
    private ImageLoadingListener animateFirstDisplayListener;
    private RelativeLayout action_mask;
    // ACL bits of the listed folder, from the intent with 0 as the default. The create-folder,
    // upload, list, delete and rename checks test its bits through HelperAclPrivilegeChecker.
    private int mCurrentAclPrivilege;
    // Runs the delayed search-status polls and the one-second refresh stop on the main thread.
    private Handler handler;
    // Blocks the long-press action dialog while checkboxes are open.
    private boolean isEditMode = false;

    // Shared by the action-bar parent view and both back images. It unwinds the innermost state
    // first: share mode leaves at once; otherwise search mode and then the filter row are cleared,
    // and edit mode ends before the activity is popped.
    private View.OnClickListener nevigationBackListener = new View.OnClickListener() {
        public void onClick(View v) {

            boolean isBack = true;

            // While sharing into the app, back only pops the navigation path and leaves; no search
            // or edit state is unwound.
            if (AiDataApp.share_bundle != null) {
                AiDataApp.popNaviPath();
                onBackPressed();

                overridePendingTransition(R.anim.activity_shift_right,
                        R.anim.activity_shift_right_hide);
            } else {
                // Collapses whichever search views exist for this folder type. The recycle-bin
                // view also resets the scope to the current folder.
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

                // An activity opened as a keyword search leaves on back, even after its search
                // state is cleared.
                if (search_from_root) {
                    isBack = true;
                }

                if (isBack) {
                    // Leaving needs edit mode off: no open checkboxes, and neither the action bar
                    // nor the count bar shown. Otherwise back only ends edit mode.
                    if ((mAdapter == null || !mAdapter.isOpenCheck())
                            && (mActionLayout.getVisibility() != View.VISIBLE && mItemCountLayout
                            .getVisibility() != View.VISIBLE)) {
                        // Velveza folders leave directly. The other clouds at their root ask to
                        // sign out first; here Box's root is "0" and the others' root is an empty
                        // path.
                        if (_cloudType != EnumMember.Type.Velveza) {
                            boolean isDoLogout = false;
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

    // Starts CreateFolderActivity with the cloud type's value as the request code;
    // onActivityResult reloads when the result reports a finished action.
    View.OnClickListener createFolderListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(mThisActivity,
                    CreateFolderActivity.class);
            intent.putExtra("cloud_type", _cloudType.getValue());
            intent.putExtra("member", _member);
            intent.putExtra("folder_path", mFolderPath);
            startActivityForResult(intent, _cloudType.getValue());
        }
    };

    // On a mobile data connection with the 3G notice enabled, download() waits for the user's OK;
    // otherwise it runs at once.
    View.OnClickListener downloadListener = new View.OnClickListener() {
        public void onClick(View v) {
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

    // Stores the current and selected files in AiDataApp before UploadActivity starts, because the
    // intent carries only the cloud type, folder and member.
    View.OnClickListener uploadListener = new View.OnClickListener() {
        public void onClick(View v) {
            AiDataApp app = (AiDataApp) getApplication();
            app.setSelectedAndCurrentFiles(_cloudType, mFileList);

            Intent intent = new Intent(mThisActivity, UploadActivity.class);
            intent.putExtra("cloud_type", _cloudType.getValue());
            intent.putExtra("folder_path", mFolderPath);
            intent.putExtra("member", _member);

            startActivity(intent);
        }
    };

    // Hands mFileList to AiDataApp, then starts RenameActivity for the first checked item only.
    // With nothing checked, no activity starts.
    View.OnClickListener renameListener = new View.OnClickListener() {
        public void onClick(View v) {
            AiDataApp app = (AiDataApp) getApplication();
            app.setRenameFile(EnumMember.Type.FTP, mFileList);

            Intent intent = new Intent(mThisActivity, RenameActivity.class);
            intent.putExtra("cloud_type", _cloudType.getValue());
            intent.putExtra("member", _member);

            for (FileData file : mFileList) {
                if (file.isChecked()) {
                    startRename(intent, file);
                    break;
                }
            }
        }
    };

    // Asks for confirmation first; deleteListener then does the ACL filtering and the backend
    // delete.
    View.OnClickListener removeListener = new View.OnClickListener() {
        public void onClick(View v) {
            HelperDialog dialog = new HelperDialog(mThisActivity, "",
                    getString(R.string.msg_delete_selected));
            dialog.setOkAndCancel(deleteListener);
            dialog.getDialog().show();
        }
    };

    // Closes every cloud activity and returns to CloudActivity. isRemoveAllCloudActivity is set
    // first, then the clear-top intent starts and this activity finishes.
    DialogInterface.OnClickListener lisBackCloudList = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            isRemoveAllCloudActivity = true;
            AiDataApp.removeAllCloudActivity();
            Intent i = new Intent(mThisActivity, CloudActivity.class);
            i.putExtra("from_launcher", true);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mThisActivity.startActivity(i);
            finish();
        }
    };

    DialogInterface.OnClickListener mEmptyRecycleBinListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Reloads the member from the launching intent and makes it current before the
            // request.
            _member = (Member) getIntent().getSerializableExtra("member");
            AiDataApp.setCurrentMember(_member);
            // The share name is the first segment of the folder path
            String relativePath = mFolderPath.substring(1);
            String shareName;
            // mFolderPath must have at least one character. "/share1/sub" gives "share1", and
            // "/share1" with no further separator also gives "share1".
            if (relativePath.contains("/")) {
                shareName = relativePath.substring(0, relativePath.indexOf("/"));
            } else {
                shareName = relativePath;
            }
            new AiDataRecycleEmpty(FileListActivity.this, HelperLogin
                    .getHost(_member), ParamAiDataFiles.getRecycleEmptyParam(
                    _member, shareName)).execute();
        }
    };

    // Holds the latest delayed search-status poll posted on handler.
    Runnable run;

    // Reads the folder, member and ACL extras, records the folder on the navigation path and
    // builds the views. It then loads the list, unless the intent carries a search keyword.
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

            // The cloud type arrives as its numeric value and defaults to Velveza.
            _cloudType = EnumMember.Type.getKey(getIntent().getIntExtra("cloud_type", EnumMember.Type.Velveza.getValue()));
            _member = (Member) getIntent().getSerializableExtra("member");

            mFolderName = getIntent().getStringExtra("folder_name");
            mFolderPath = getIntent().getStringExtra("folder_path");

            mCurrentAclPrivilege = getIntent().getIntExtra("acl_privilege", 0);

            mParentName = getIntent().getStringExtra("parent_folder_name");
            mItemType = getIntent().getIntExtra("item_type", 0);
            // Each FileListActivity pushes its folder name onto AiDataApp's navigation path; the
            // back handlers pop it before they leave.
            AiDataApp.putNaviPath(mFolderName);

            // Set cloud type for downloads
            String cloud_type = _cloudType.name();
            if (cloud_type.equalsIgnoreCase(EnumMember.Type.BoxNet.name()) ||
                    cloud_type.equalsIgnoreCase(EnumMember.Type.GoogleDrive.name())) {
                UtilDownload.getInstance(this).setCloudType(cloud_type, _member);
            } else {
                UtilDownload.getInstance(this).setCloudType(cloud_type, _member);
            }

            // For Velveza, DownloadHelper gets the base URL and the session id. The URL uses https
            // when the member is SSL-only and http otherwise.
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

            // A keyword extra opens this activity as a whole-account search. The filter is
            // prefilled and the title set, but the search itself starts from onCreateOptionsMenu,
            // once the menu items it touches exist.
            if (getIntent() != null && getIntent().getStringExtra("keyword") != null) {
                mFilter.setText(getIntent().getStringExtra("keyword"));
                mSearchMode = true;
                mSearchType = "all";
                mTxtFolderName.setText(getString(R.string.SEARCH));
            }
        }

        setBitmapOptions();
        setAnimateFirstDisplayListener();

        // Share mode: the Go button stays enabled and confirms the share target through the 1234
        // action, and the home button is disabled.
        if (AiDataApp.share_bundle != null) {
            mBtnGo.setEnabled(true);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            mActionType = 1234;
            setActionLayout(true);
        }

        // A keyword search skips the folder load. Otherwise the folder is listed, unless Google
        // Drive authorization is pending.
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

    // Finishes this activity once a Google Drive task has asked for authorization.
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

        // The current member lives in AiDataApp. When it is gone, every cloud activity closes and
        // the launcher opens.
        _member = AiDataApp.getCurrentMember();
        if (_member == null) {
            AiDataApp.removeAllCloudActivity();
            isRemoveAllCloudActivity = true;
            Intent intent = new Intent(mThisActivity, LauncherActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mThisActivity.startActivity(intent);
            finish();
        } else {
            // Returning to this screen drops edit mode and closes any open action or cloud popup.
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

            // A pending callback refresh reloads the list, in search mode too.
            if (AiDataApp.mNeedCallbackedRefresh) {
                setFileList(mSearchMode);
            }

            // Receivers are registered here and unregistered in onPause, so broadcasts are handled
            // only while the activity is in the foreground.
            setupReceivers();
        }
    }

    // Registers four receivers: list refresh, load-more paging, server actions and upload
    // progress. Each reads its command from the intent's action extra; the upload receiver uses
    // TaskDefine.ACTION instead.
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
        registerAppReceiver(refresh_receiver, refresh_list);

        IntentFilter filter_file_list = new IntentFilter("filter_file_list");
        file_list_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra("action");
                // The broadcast position minus one becomes the next start, with a window of 100.
                // Example: position 101 requests items from 100 on, and GetFileList appends them
                // because load_more is set.
                if (action.equalsIgnoreCase("load_more")) {
                    load_more = true;
                    mStartPosition = intent.getIntExtra("position", 0) - 1;
                    mLimit = 100;
                    setFileList(mSearchMode);
                }
            }
        };
        registerAppReceiver(file_list_receiver, filter_file_list);

        IntentFilter filter = new IntentFilter("server_list_filter");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra("action");
                // A cloud was picked from the server popup as a copy target, and the position is
                // looked up in a list rebuilt from the stored members. A Velveza host with more
                // than one stored account opens AccountChooser; any other member goes to
                // goLoginAndAction with the copy action.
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
                // revive swaps in the member from the broadcast and reloads the first 2000 items
                // with the current filter and sort type. This request bypasses the mFileListTask
                // running check.
                if (action.equalsIgnoreCase("revive")) {
                    _member = (Member) intent.getSerializableExtra("member");
                    AiDataApp.setCurrentMember(_member);

                    String host = HelperLogin.getHost(_member);
                    GetFileList fileListTask = new GetFileList(FileListActivity.this, host,
                            ParamAiDataFiles.getFileList(_member, mFolderPath, 0, 2000,
                                    FileListActivity.this.filter, _setting.getSortType()));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        fileListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        fileListTask.execute();
                    }
                    mFilter.setText("");
                }
            }
        };
        registerAppReceiver(receiver, filter);

        IntentFilter mUploadFilter = new IntentFilter(TaskDefine.UPLOAD_HELPER);
        mUploadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts from other packages are ignored.
                String mPackage = intent.getStringExtra("package");
                if (mPackage == null) return;
                if (!mPackage.equalsIgnoreCase(context.getPackageName())) return;
                String action = intent.getStringExtra(TaskDefine.ACTION);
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
        registerAppReceiver(mUploadReceiver, mUploadFilter);
    }

    // Runs after a successful delete: ends edit mode and closes any open popup.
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

    // Saves the first visible row and its pixel offset, so that setListView can restore the scroll
    // position when the list is rebuilt.
    @Override
    protected void onStop() {
        super.onStop();

        if (mFileList != null && mFileList.size() > 0) {
            mListIndex = mLsvFiles.getRefreshableView().getFirstVisiblePosition();
            View v = mLsvFiles.getRefreshableView().getChildAt(0);
            mListTop = (v == null) ? 0 : v.getTop();
        }
    }

    // Unregisters the receivers that setupReceivers made; exceptions from unregistering are
    // printed and ignored.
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
                    // For Velveza, each file needs the delete bit on itself, and the folder needs
                    // it too. Because the folder check is the same for every file, a folder
                    // without the bit rules out the whole selection.
                    boolean some_cannot_delete = false;
                    ArrayList<FileData> deletable = new ArrayList<FileData>();
                    for (int i = 0; i < app.getSelectedAction().size(); i++) {
                        FileData file = app.getSelectedAction().get(i);
                        boolean mAclPass = HelperAclPrivilegeChecker.checkAclPrivilege(Integer
                                .parseInt(file.getAclPermission()), HelperAclPrivilegeChecker.ASACL_PERM_DELETE);
                        boolean mParentAclPass = HelperAclPrivilegeChecker.checkAclPrivilege(mCurrentAclPrivilege,
                                HelperAclPrivilegeChecker.ASACL_PERM_DELETE);

                        // Only NAS type need ACL checker...
                        if ((!mAclPass || !mParentAclPass) &&
                                _cloudType.equals(EnumMember.Type.Velveza)) {
                            some_cannot_delete = true;
                        } else {
                            deletable.add(file);
                        }
                    }

                    // When some files fail the check, the warning's OK narrows the shared
                    // selection to the deletable ones and deletes only if any remain. Closing the
                    // dialog any other way deletes nothing.
                    if (some_cannot_delete) {
                        HelperDialog dialog_delete = new HelperDialog(FileListActivity.this, getString(R.string.warn),
                                getString(R.string.msg_acl_deny_multi_file_action));
                        dialog_delete.setPositive(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                app.getSelectedAction().retainAll(deletable);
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

                // Other clouds skip the ACL check and pass the whole selection to their own delete
                // task.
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

    // Attached to each Download's progress dialog. Dismissing that dialog before the task finishes
    // shows the cancel dialog and cancels the task; Download.onCancelled dismisses it again.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Proceeds when there is no data or the result is not a cancel. A cancel that carries data
        // is ignored; a cancel without data is still handled.
        if (data == null || resultCode != RESULT_CANCELED) {
            if (requestCode == RESULT_UPLOAD) {
                mRefreshMode = true;
                setFileList(mSearchMode);
            } else if (requestCode == HelperCompressExtract.REQUEST_COMPRESS || requestCode == HelperCompressExtract.REQUEST_EXTRACT) {
                setFileList(mSearchMode);
            } else if (requestCode == AiDataApp.ACTION_DO_SAVED_ACTION) {
                if (mDebugMode) {
                    Log.v(TAG, "Action return the External SD authentication.");
                }

                // No tree was picked
                if (data == null || data.getData() == null) {
                    return;
                }

                AiDataApp app = (AiDataApp) this.getApplicationContext();
                Uri treeUri = data.getData();
                DocumentFile pickedDir = DocumentFile.fromTreeUri(this, treeUri);

                // Save the document in Application
                app.setDocumentFile(pickedDir);

                // The tree URI is stored as text under sd_path in the private auth_sd preferences.
                SharedPreferences pref = getSharedPreferences("auth_sd", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("sd_path", treeUri.toString());
                editor.commit();

                // Get read/write permission on the picked tree
                getContentResolver().takePersistableUriPermission(treeUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // Sizes are in MB. The download starts only if free space exceeds the selection
                // size that download() stored and something is selected; otherwise a space warning
                // shows.
                long freeMB = Utility.getStorageFreeSize(_setting.getStoragePath());

                if (mDebugMode) {
                    Log.v(TAG, _setting.getStoragePath());
                    Log.v(TAG, "freeMB : " + freeMB);
                    Log.v(TAG, "download file(s) size : " + _setting.getDownloadSize());
                }

                if (freeMB > _setting.getDownloadSize() &&
                        app.getSelectedAction().size() > 0) {
                    UtilDownload.getInstance(this).initialDownload(this, app.getSelectedAction());
                } else {
                    AlertDialog dialog = HelperDialog.getSimpleDialog(this,
                            getString(R.string.warn),
                            getString(R.string.msg_over_device_space)).create();
                    dialog.show();
                }

            } else if (requestCode == RESULT_GO_LOCAL_FILES) { // Back from the local storage activity with a selected directory
                if (resultCode == RESULT_OK) {
                    Log.v(TAG, "Cloud Type : " + _cloudType.name());
                    // Every listed cloud type takes this path; any other type ignores the picked
                    // folder.
                    if (_cloudType.equals(EnumMember.Type.Velveza) ||
                            _cloudType.equals(EnumMember.Type.Dropbox) ||
                            _cloudType.equals(EnumMember.Type.BoxNet) ||
                            _cloudType.equals(EnumMember.Type.FTP) ||
                            _cloudType.equals(EnumMember.Type.GoogleDrive)) {

                        // A storage path outside the primary external storage first needs SD
                        // authorization when the hinter reports it missing. The download then
                        // continues from the ACTION_DO_SAVED_ACTION result.
                        if ((UtilSDAuthenticationHinter.getInstance(this)).isNeededToGetAuthorization() &&
                                !_setting.getStoragePath().startsWith(Environment.getExternalStorageDirectory().toString())) {

                            // Ask for the external SD authorization
                            UtilSDAuthenticationHinter mUtilSDAuthenticationHinter =
                                    new UtilSDAuthenticationHinter(this);
                            mUtilSDAuthenticationHinter.getAuthorization();
                        } else {
                            long freeMB = Utility.getStorageFreeSize(_setting.getStoragePath());

                            if (mDebugMode) {
                                Log.v(TAG, _setting.getStoragePath());
                                Log.v(TAG, "freeMB : " + freeMB);
                                Log.v(TAG, "download file(s) size : " + _setting.getDownloadSize());
                            }

                            if (freeMB > _setting.getDownloadSize() &&
                                    ((AiDataApp) this.getApplication()).getSelectedAction().size() > 0) {
                                UtilDownload.getInstance(this).initialDownload(this,
                                        ((AiDataApp) this.getApplication()).getSelectedAction());
                            } else {
                                AlertDialog dialog = HelperDialog.getSimpleDialog(this,
                                        getString(R.string.warn),
                                        getString(R.string.msg_over_device_space)).create();
                                dialog.show();
                            }
                        }
                    }
                }
            } else {
                // The Google Drive authorization request finishes this activity but still falls
                // through to the action-result handling below.
                if (requestCode == REQUEST_GOOGLE_DRIVE_AUTH) {
                    finish();
                }

                // Actions result
                if (data != null && data.getExtras().getBoolean("actions_result")) {
                    // Here the result code carries an EnumAct value rather than RESULT_OK. Create,
                    // copy/move and rename refresh the search results after a whole-account
                    // search, and the folder otherwise.
                    switch (EnumAct.getKey(resultCode)) {
                        case ActionsCreateFolder:
                        case ActionsCopyOrMove:
                        case ActionsRename:
                            if(search_all) {
                                initSearch(null);
                            } else {
                                setFileList(mSearchMode);
                            }

                            break;
                        default:
                            break;
                    }
                } else {
                    // Without actions_result extras, a copy or move result may be parked in
                    // AiDataApp. It is cleared before the reload, so it is applied only once.
                    AiDataApp app = (AiDataApp) this.getApplication();
                    if (app.getData() != null) {
                        switch (EnumAct.getKey(app.getResultCode())) {
                            case ActionsCopyOrMove:
                                if (app.getData().getBoolean("actions_result")) {
                                    // Reset the value after previous actions complete
                                    app.setData(null);
                                    app.setResultCode(null);

                                    setFileList(mSearchMode);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    // Handles the back key on its first press, not on repeats. It cancels any running Download,
    // then ends edit mode, search mode or the filter row. Only when none of these was active, or
    // the screen is a keyword search, does it leave or ask to sign out. It returns false in every
    // case.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            boolean isBack = true;
            // In share mode the edit and download checks are skipped, but the search and filter
            // checks below still apply.
            if (AiDataApp.share_bundle != null) {
                isBack = true;
            } else {
                if (mDownload != null) {
                    if (!mDownload.isCancelled()) {
                        mDownload.cancel(true);
                    }
                }

                if (mAdapter != null && mAdapter.isOpenCheck() || mActionLayout.getVisibility() == View.VISIBLE || mItemCountLayout.getVisibility() == View.VISIBLE) {
                    setFileEdit(false);
                    isBack = false;
                }
            }

            // Search results return to the folder listing; a search opened from the root leaves
            // instead.
            if(mSearchMode) {
                mSearchMode = false;
                mTxtFolderName.setText(mFolderName);
                isBack = false;
                if (!search_from_root) {
                    setCustomActionBar();
                    parent.setOnClickListener(nevigationBackListener);
                    setNavigationText(mParentName, mFolderName);

                    setFileList(mSearchMode);
                }
            }

            if(filterLayout.getVisibility()==View.VISIBLE){
                mTxtFolderName.setText(mFolderName);
                mHeader.setVisibility(View.VISIBLE);
                filterLayout.setVisibility(View.GONE);
                isBack = false;
            }

            if(search_from_root)
                isBack = true;

            if (isBack) {
                // For non-Velveza clouds, back at the service's root path asks to sign out instead
                // of leaving: "0" for Box, "" for Google Drive and FTP, "/" for Dropbox.
                if (_cloudType != EnumMember.Type.Velveza) {
                    boolean showLogoutDialog = false;

                    if (_cloudType == EnumMember.Type.BoxNet && mFolderPath.equalsIgnoreCase("0")) {
                        showLogoutDialog = true;
                    }

                    if (_cloudType == EnumMember.Type.GoogleDrive && mFolderPath.equalsIgnoreCase("")) {
                        showLogoutDialog = true;
                    }

                    if (_cloudType == EnumMember.Type.Dropbox && mFolderPath.equalsIgnoreCase("/")) {
                        showLogoutDialog = true;
                    }

                    if (_cloudType == EnumMember.Type.FTP && mFolderPath.equalsIgnoreCase("")) {
                        showLogoutDialog = true;
                    }

                    if (showLogoutDialog) {
                        showConfirmSignOutDialog(this, _member);
                    } else {
                        AiDataApp.popNaviPath();

                        super.onBackPressed();
                        overridePendingTransition(R.anim.activity_shift_right, R.anim.activity_shift_right_hide);
                    }
                } else {
                    AiDataApp.popNaviPath();

                    super.onBackPressed();
                    overridePendingTransition(R.anim.activity_shift_right, R.anim.activity_shift_right_hide);
                }
            }
        }

        return false;
    }


    // Thumbnails use a 50 dp placeholder size, and loading, empty and failed states all show the
    // generic image icon.
    private void setBitmapOptions() {
        int mDefaultSize = Utility.convertDpToPixel(50, this);
        options = setBitmapOptions(mDefaultSize, mDefaultSize, true, true,
                R.drawable.ic_file_type_image, R.drawable.ic_file_type_image, R.drawable.ic_file_type_image);
    }

    // Builds image-loader options: memory and disk caching as requested, RGB_565 bitmaps, EXIF
    // orientation honoured, and images stretched to fill the view.
    public DisplayImageOptions setBitmapOptions(int width, int height, boolean cacheInMemory, boolean cacheOnDisk,
                                                int emptyImageId, int failedImageId, int loadingImageId) {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(loadingImageId)
                .showImageForEmptyUri(emptyImageId)
                .showImageOnFail(failedImageId)
                .cacheInMemory(cacheInMemory)
                .cacheOnDisk(cacheOnDisk)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .displayer(new SimpleBitmapDisplayer())
                .build();
    }

    private void setAnimateFirstDisplayListener() {
        animateFirstDisplayListener = new Utility.AnimateFirstDisplayListener();
    }

    // Binds every view, hooks the buttons to their listeners and creates the delete and cancel
    // progress dialogs. The Go button starts disabled until something is checked or share mode
    // enables it.
    private void setView() {
        // about action
        footer_layout = (RelativeLayout) findViewById(R.id.footer_layout);
        mActionLayout = (LinearLayout) findViewById(R.id.action_layout);
        mBtnGo = (Button) findViewById(R.id.btn_go);
        mBtnCancel = (Button) findViewById(R.id.btn_cancel);

        mBtnGo.setEnabled(false);

        mHeader = (RelativeLayout) findViewById(R.id.header);
        filterLayout = (RelativeLayout) findViewById(R.id.filterLayout);
        mFilter = (EditText) findViewById(R.id.filter);
        mFilter.setOnEditorActionListener(search_editor_action_listener);
        mTxtFolderName = (TextView) findViewById(R.id.txt_header_title);
        mImgBtnEdit = (ImageButton) findViewById(R.id.imgbtn_edit);
        mChkSelectAll = (CheckBox) findViewById(R.id.chk_select_all);
        mImgBtnDone = (ImageButton) findViewById(R.id.btn_done);

        btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(nevigationBackListener);

        btn_search_back = (ImageView) findViewById(R.id.btn_search_back);
        btn_search_back.setOnClickListener(nevigationBackListener);

        mLsvFiles = (PullToRefreshListView) findViewById(R.id.lsv_file_list);

        mLsvFiles.getRefreshableView().setOnScrollListener(scrollListener);

        mLsvFiles.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-to-refresh reloads from the first item with a window of 100. In search mode
                // nothing reloads; the refresh animation just stops after one second.
                if (mLsvFiles.getRefreshableView().getCount() > 0)
                    mLimit = mLsvFiles.getRefreshableView().getCount();
                else
                    mLimit = 100;

                mStartPosition = 0;
                mLimit = 100;

                if (!mSearchMode) {
                    setFileList(mSearchMode);
                } else {
                    Runnable run = new Runnable() {
                        @Override
                        public void run() {
                            mLsvFiles.onRefreshComplete();
                        }
                    };

                    handler.postDelayed(run, 1000);
                }
            }
        });

        mTxtSelectedItemCount = (TextView) findViewById(R.id.txt_selected_item_count);
        mItemCountLayout = (LinearLayout) findViewById(R.id.item_count_layout);
        mBtnActionsDownload = (Button) findViewById(R.id.btn_actions_download);
        mBtnActionsUpload = (Button) findViewById(R.id.btn_actions_upload);
        mBtnActionsFolder = (Button) findViewById(R.id.btn_actions_folder);
        mBtnActionsEmail = (Button) findViewById(R.id.btn_actions_email);
        mBtnActionsCopy = (Button) findViewById(R.id.btn_actions_copy);
        mBtnActionsMove = (Button) findViewById(R.id.btn_actions_move);
        mBtnActionsRename = (Button) findViewById(R.id.btn_actions_rename);
        mBtnActionsRemove = (Button) findViewById(R.id.btn_actions_remove);

        mTxtFolderName.setText(mFolderName);
        mChkSelectAll.setVisibility(View.GONE);
        mChkSelectAll.setOnClickListener(selectAllListener);
        mImgBtnEdit.setVisibility(View.GONE);
        mImgBtnEdit.setOnClickListener(editListener);
        mImgBtnDone.setOnClickListener(doneListener);
        mBtnActionsDownload.setOnClickListener(downloadListener);
        mBtnActionsUpload.setOnClickListener(uploadListener);
        mBtnActionsFolder.setOnClickListener(createFolderListener);
        mBtnActionsEmail.setOnClickListener(emailListener);
        mBtnActionsCopy.setOnClickListener(copyListener);
        mBtnActionsMove.setOnClickListener(moveListener);
        mBtnActionsRename.setOnClickListener(renameListener);
        mBtnActionsRemove.setOnClickListener(removeListener);

        // Initialize Progress Bar
        mDialogDelete = new ProgressDialog(this);
        mDialogDelete.setMessage(getString(R.string.msg_waiting_delete));
        mDialogCancel = new ProgressDialog(this);
        mDialogCancel.setMessage(getString(R.string.msg_cacnel_and_waiting));
    }

    // Position -1 in setFileChecked means every eligible row.
    View.OnClickListener selectAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setFileChecked(-1, mChkSelectAll.isChecked());
        }
    };

    View.OnClickListener editListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setFileEdit(true);
        }
    };

    View.OnClickListener doneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setFileEdit(false);
        }
    };

    View.OnClickListener copyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doActions(EnumFile.Actions.Copy);
        }
    };

    View.OnClickListener moveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doActions(EnumFile.Actions.Move);
        }
    };

    View.OnClickListener emailListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goEmailCheck();
        }
    };

    // Both branches hide the keyboard. true uses HIDE_IMPLICIT_ONLY, which leaves a keyboard the
    // user opened explicitly, and false uses HIDE_NOT_ALWAYS.
    private void toggle_IME(boolean toggle) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (toggle)
            inputManager.hideSoftInputFromWindow(mFilter.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        else
            inputManager.hideSoftInputFromWindow(mFilter.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    // The keyboard's Done action runs the search; returning false lets the editor's default
    // handling continue.
    TextView.OnEditorActionListener search_editor_action_listener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                Log.i(TAG, "searching");
                initSearch(null);
            }
            return false;
        }
    };

	/**
	 * Loads the file list for the current cloud type.
	 *
	 */
	private void setFileList(boolean searchMode)
	{
		// Records the mode for the back handlers and the result tasks. The Velveza filter is the
		// keyword in search mode and null otherwise.
		mSearchMode = searchMode;

		// init search filter
		filter = null;
		if (searchMode)
		{
			filter = mFilter.getText().toString();
		}

		switch (_cloudType)
		{
		case Velveza:
			// check privilege
			if (!searchMode)
			{
				// A Velveza folder needs the read-or-list bit in its ACL; without it a warning
				// shows and nothing loads. Search mode skips this check.
				if (!HelperAclPrivilegeChecker.checkAclPrivilege(
						mCurrentAclPrivilege,
						HelperAclPrivilegeChecker.ASACL_PERM_READ_DATA_OR_LIST_DIR))
				{
					String msg = getString(R.string.msg_acl_deny_access_list);
					AlertDialog dialog = HelperDialog.getSimpleDialog(this,
							getString(R.string.warn), msg).create();
					dialog.show();
					break;
				}
			}
			String host = HelperLogin.getHost(_member);
			if (searchMode)
			{
				// At most one request of each kind runs at a time. A call while the previous task
				// is RUNNING does nothing, and that task's result stands.
				if (mSearchAllFileListTask != null
						&& mSearchAllFileListTask.getStatus().equals(
								AsyncTask.Status.RUNNING))
				{
					break;
				}

				String searchParams = null;
				// "all" searches the whole account; any other scope adds the folder path.
				if (mSearchType.equalsIgnoreCase("all"))
				{
					searchParams = ParamAiDataFiles.getSearchAllFileList(
							_member, mFilter.getText().toString());
				}
				else
				{
					searchParams = ParamAiDataFiles.getSearchAllFileList(
							_member, mFilter.getText().toString(), mFolderPath);
				}

				mSearchAllFileListTask = new GetSearchAllFileList(this, host,
						searchParams);
				mSearchAllFileListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
			{
				if (mFileListTask != null
						&& mFileListTask.getStatus().equals(
								AsyncTask.Status.RUNNING))
				{
					break;
				}

				String params = ParamAiDataFiles.getFileList(_member,
						mFolderPath, mStartPosition, mLimit, filter,
						_setting.getSortType());
				mFileListTask = new GetFileList(this, host, params);

				// From Honeycomb on, the thread pool executor keeps list loads off AsyncTask's
				// default serial executor.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					mFileListTask.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR);
				else
					mFileListTask.execute();
			}
			break;
		case Dropbox:
			if (mDropboxTask != null
					&& mDropboxTask.getStatus().equals(
							AsyncTask.Status.RUNNING))
			{
				break;
			}

			mDropboxTask = new GetDropboxFileList(this, _member, mFolderPath,
					false);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				mDropboxTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			else
				mDropboxTask.execute();
			break;
		case GoogleDrive:
			if (mGoogleDriveTask != null
					&& mGoogleDriveTask.getStatus().equals(
							AsyncTask.Status.RUNNING))
				break;
			mGoogleDriveTask = null;
			// An empty path means the Drive root and uses the constructor without a folder id.
			if (mFolderPath.equals(""))
				mGoogleDriveTask = new GetGoogleDriveFileList(this, _member);
			else
				mGoogleDriveTask = new GetGoogleDriveFileList(this, _member,
						mFolderPath);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				mGoogleDriveTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			else
				mGoogleDriveTask.execute();
			break;
		case BoxNet:
			if (mBoxnetTask != null
					&& mBoxnetTask.getStatus().equals(AsyncTask.Status.RUNNING))
				break;
			mBoxnetTask = new GetBoxnetFileList(this, _member, mFolderPath);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				mBoxnetTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			else
				mBoxnetTask.execute();
			break;
		case FTP:

			if (mFtpTask != null
					&& mFtpTask.getStatus().equals(AsyncTask.Status.RUNNING))
				break;
			mFtpTask = new GetFTPFileList(this, _member, mFolderPath);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				mFtpTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			else
				mFtpTask.execute();
			break;
		default:
			break;
		}
	}

	// ******************
	// * Sorting list *
	// ******************
	private void sort_list(int sort_type)
	{

		// Velveza sorts on the server: a new sort type is stored, paging restarts and the list
		// reloads, while the same type does nothing. Other clouds sort the loaded list locally on
		// every call, and their sort type is not stored.
		if (sort_type == _setting.getSortType()
				|| _cloudType != EnumMember.Type.Velveza)
		{
			if (_cloudType != EnumMember.Type.Velveza)
			{
				// Folders and files are split, keeping their order. Each group is sorted
				// separately, and the two are joined with every folder before every file.
				ArrayList<FileData> sort_folder = new ArrayList<FileData>();
				ArrayList<FileData> sort_file = new ArrayList<FileData>();
				ArrayList<FileData> compare_list = new ArrayList<FileData>();

				int list_size = mFileList.size();
				for (int i = 0; i < list_size; i++)
				{
					if (mFileList.get(i).getKind().equals(EnumFile.Kind.Folder))
					{
						sort_folder.add(mFileList.get(i));
						compare_list.add(mFileList.get(i));
					}
				}

				for (int i = 0; i < list_size; i++)
				{
					if (!mFileList.get(i).getKind()
							.equals(EnumFile.Kind.Folder))
					{
						sort_file.add(mFileList.get(i));
					}
				}
				// Date sorts use these inline comparators, which compare modify-time strings as
				// lowercase text. Every other sort type goes through AlphanumComparator with the
				// same sort index.
				if (sort_type == sort_date_asc || sort_type == sort_date_desc)
				{// sorting by modification time

					Collections.sort(sort_folder, new Comparator<FileData>() {
						@Override
						public int compare(FileData f1, FileData f2)
						{
							int order = 0;
							switch (sort_type)
							{
							case sort_name_asc:
								order = f1.getName().toLowerCase()
										.compareTo(f2.getName().toLowerCase());
								break;
							case sort_type_asc:
								order = f1
										.getName()
										.substring(
												f1.getName().lastIndexOf(".") + 1)
										.toLowerCase()
										.compareTo(
												f2.getName()
														.substring(
																f2.getName()
																		.lastIndexOf(
																				".") + 1)
														.toLowerCase());
								break;

							case sort_size_asc:
							case sort_size_desc:
								break;
							case sort_date_asc:
								order = f1.getModifyTime().toLowerCase()
										.compareTo(f2.getModifyTime().toLowerCase());

								break;
							case sort_name_desc:
								order = f2.getName().toLowerCase()
										.compareTo(f1.getName().toLowerCase());
								break;
							case sort_type_desc:
								order = f2
										.getName()
										.substring(
												f2.getName().lastIndexOf(".") + 1)
										.toLowerCase()
										.compareTo(
												f1.getName()
														.substring(
																f1.getName()
																		.lastIndexOf(
																				".") + 1)
														.toLowerCase());
								break;
							case sort_date_desc:
								order = f2.getModifyTime().toLowerCase()
										.compareTo(f1.getModifyTime().toLowerCase());

								break;
							default:// case 0
								order = f1.getName().toLowerCase()
										.compareTo(f2.getName().toLowerCase());
								break;
							}

							return order;
						}
					});

					Collections.sort(sort_file, new Comparator<FileData>() {
						@Override
						public int compare(FileData f1, FileData f2)
						{
							int order = 1;
							Double f1_file_size = convertToByteTypeString(f1
									.getFileSize());
							Double f2_file_size = convertToByteTypeString(f2
									.getFileSize());
							if (mDebugMode)
							{
								Log.v(TAG,
										" f1 mod time : " + f1.getModifyTime());
								Log.v(TAG,
										" f2 mod time : " + f2.getModifyTime());
							}
							switch (sort_type)
							{
							case sort_name_asc:
								order = f1.getName().toLowerCase()
										.compareTo(f2.getName().toLowerCase());
								break;
							case sort_type_asc:
								order = f1
										.getName()
										.substring(
												f1.getName().lastIndexOf(".") + 1)
										.toLowerCase()
										.compareTo(
												f2.getName()
														.substring(
																f2.getName()
																		.lastIndexOf(
																				".") + 1)
														.toLowerCase());
								break;

							case sort_size_asc:
								if (f2_file_size > f1_file_size)
									order = 1;
								else
									order = -1;
								break;
							case sort_date_asc:
								order = f1.getModifyTime().toLowerCase()
										.compareTo(f2.getModifyTime().toLowerCase());

								break;
							case sort_name_desc:
								order = f2.getName().toLowerCase()
										.compareTo(f1.getName().toLowerCase());
								break;
							case sort_type_desc:
								order = f2
										.getName()
										.substring(
												f2.getName().lastIndexOf(".") + 1)
										.toLowerCase()
										.compareTo(
												f1.getName()
														.substring(
																f1.getName()
																		.lastIndexOf(
																				".") + 1)
														.toLowerCase());
								break;
							case sort_size_desc:
								if (f1_file_size > f2_file_size)
									order = 1;
								else
									order = -1;
								break;
							case sort_date_desc:
								// modify time

								order = f2.getModifyTime().toLowerCase()
										.compareTo(f1.getModifyTime().toLowerCase());

								break;
							default:
								order = f1.getName().toLowerCase()
										.compareTo(f2.getName().toLowerCase());
								break;
							}

							return order;
						}
					});

				}
				else
				{
					Collections.sort(sort_folder, new AlphanumComparator(sort_type));
					Collections.sort(sort_file, new AlphanumComparator(sort_type));
				}

				// The list is refilled in place, so the adapter holding this same list shows the
				// new order after notifyDataSetChanged.
				mFileList.clear();
				sort_folder.addAll(sort_file);
				mFileList.addAll(sort_folder);

			}

			return;
		}

		mStartPosition = 0;
		mLimit = 100;
		_setting.setSortType(sort_type);
		setFileList(mSearchMode);
	}

	// Turns a display size into bytes: the unit picks the power of 1024, and commas are dropped.
	// "1.5 MB" gives 1.5 × 1048576 = 1572864, and "1,024 KB" gives 1048576. A string with no known
	// unit is parsed as bytes, and one that is not a number throws NumberFormatException.
	private Double convertToByteTypeString(String s)
	{
		int power = 0;
		if (s.contains(" Bytes"))
		{
			s = s.replace(" Bytes", "");
			power = 0;
		}
		else if (s.contains(" KB"))
		{
			s = s.replace(" KB", "");
			power = 1;
		}
		else if (s.contains(" MB"))
		{
			s = s.replace(" MB", "");
			power = 2;
		}
		else if (s.contains(" GB"))
		{
			s = s.replace(" GB", "");
			power = 3;
		}
		else if (s.contains(" TB"))
		{
			s = s.replace(" TB", "");
			power = 4;
		}
		s = s.replace(",", "");
		return Math.pow(1024, power) * Double.parseDouble(s);
	}

	// *****************
	// * Set list view *
	// *****************
	private void setListView()
	{
		// Shows mFileList. In refresh mode with an adapter present, the adapter just takes the new
		// list; otherwise a new adapter is built, the saved scroll position restored and the click
		// handlers attached.
		mLsvFiles.getRefreshableView().setFastScrollEnabled(true);

		mLsvFiles.getRefreshableView().setOnScrollListener(scrollListener);

		mChkSelectAll.setVisibility(View.GONE);

		if (mAdapter != null)
		{
			// Refresh mode keeps the adapter, its check state and the scroll position, and returns
			// before the handlers are attached again.
			if (mRefreshMode)
			{
				mRefreshMode = false;
				mAdapter.setContent(mFileList);
				mAdapter.notifyDataSetChanged();
				return;
			}
		}
		else
		{
			// Without an adapter, refresh mode is cleared and a full build follows.
			mRefreshMode = false;
		}

		mAdapter = new MyFileListAdapter(this, mFileList, _cloudType);
		mLsvFiles.getRefreshableView().setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();

		// Index 0 needs no restore, and an index past the end of a shorter list is skipped.
		if (mListIndex > 0 && mListIndex < mFileList.size())
		{
			mLsvFiles.getRefreshableView().setSelectionFromTop(mListIndex,
					mListTop);
		}

		// Long click to open actions dialog
		mLsvFiles
				.getRefreshableView()
				.setOnItemLongClickListener(
						new AdapterView.OnItemLongClickListener() {
							@Override
							public boolean onItemLongClick(
									AdapterView<?> parent, View view,
									int position, long id)
							{
								// No action dialog opens while checkboxes are open or while
								// sharing; returning false leaves the long press unconsumed.
								if (isEditMode)
									return false;
								if (AiDataApp.share_bundle != null)
								{
									return false;
								}
								// The pull-to-refresh list wraps the adapter with a header row, so
								// list positions are one above the mFileList indices.
								FileData file = mFileList.get(position - 1);
								showActionListDialog(file, position - 1);
								return true;
							}

						});
		mLsvFiles.getRefreshableView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id)
					{
						// Taps are ignored while the action popup is showing.
						if (mFileActionWindow == null
								|| !mFileActionWindow.isShowing())
						{
							FileData file = mFileList.get(position - 1);
							if (mDebugMode)
							{
								Log.i(TAG, "File Type: " + file.getKind());
							}
							// In edit mode a tap toggles the row's checkbox. The exception is the
							// recycle-bin row, which cannot be checked for remove, rename,
							// compress or mail.
							if (mAdapter.isOpenCheck())
							{
								if (!checkIsRecycleBin(file.getItemType())
										|| !(mActionType == R.id.action_remove
												|| mActionType == R.id.action_rename
												|| mActionType == R.id.action_compress || mActionType == R.id.action_mail))
								{
									MyFileListAdapter.ItemHolder fileView = (MyFileListAdapter.ItemHolder) view
											.getTag();
									fileView.checkBox.toggle();
									setFileChecked(position - 1,
											fileView.checkBox.isChecked());
								}
								return;
							}

							if (file.getKind().equals(EnumFile.Kind.Folder))
							{
								// getAclPermission is parsed for every cloud type and must be
								// numeric, but a denied result only blocks Velveza; other clouds
								// always open the folder.
								boolean aclPass = HelperAclPrivilegeChecker.checkAclPrivilege(
										Integer.parseInt(file.getAclPermission()),
										HelperAclPrivilegeChecker.ASACL_PERM_EXECUTE_OR_TRAVERSE);
								if (!aclPass
										&& _cloudType
												.equals(EnumMember.Type.Velveza))
								{
									String msg = getString(R.string.msg_acl_deny_access_folder);
									AlertDialog dialog = HelperDialog
											.getSimpleDialog(
													FileListActivity.this,
													getString(R.string.warn),
													msg).create();
									dialog.show();
								}
								else
								{
									// A subfolder opens as a new FileListActivity on top. It gets
									// the folder's id as its path, the folder's own ACL value and
									// item type, and this folder's name as its parent name.
									AiDataApp.currentOnlineFolder = file
											.getId();

									Intent intent = new Intent(mThisActivity,
											FileListActivity.class);
									intent.putExtra("cloud_type",
											_cloudType.getValue());
									intent.putExtra("folder_name",
											file.getName());
									intent.putExtra("folder_path", file.getId());
									intent.putExtra("parent_folder_name",
											mFolderName);
									intent.putExtra("member", _member);
									intent.putExtra("acl_privilege",
											Integer.parseInt(file
													.getAclPermission()));
									intent.putExtra("item_type",
											file.getItemType());

									startActivity(intent);
									overridePendingTransition(
											R.anim.activity_shift_left_hide,
											R.anim.activity_shift_left);
								}
							}
							else
							{
								boolean aclPass = HelperAclPrivilegeChecker.checkAclPrivilege(
										Integer.parseInt(file.getAclPermission()),
										HelperAclPrivilegeChecker.ASACL_PERM_READ_DATA_OR_LIST_DIR);
								if (!aclPass
										&& _cloudType
												.equals(EnumMember.Type.Velveza))
								{
									String msg = getString(R.string.msg_acl_deny_access_file);
									AlertDialog dialog = HelperDialog
											.getSimpleDialog(
													FileListActivity.this,
													getString(R.string.warn),
													msg).create();
									dialog.show();
								}
								else if (_cloudType
										.equals(EnumMember.Type.Velveza)
										&& (mFileList
												.get(position == 0 ? 0
														: position - 1)
												.getKind()
												.equals(EnumFile.Kind.Image) || mFileList
												.get(position == 0 ? 0
														: position - 1)
												.getKind()
												.equals(EnumFile.Kind.Video))
										&& Integer.parseInt(HelperLogin
												.getVersion()) >= 322)
								{
									// set file list as static to send into
									// FullScreenActivity
									FullScreenActivity.setFileList(mFileList);

									Intent intent = new Intent(
											FileListActivity.this,
											FullScreenActivity.class);
									intent.putExtra("member", _member);
									intent.putExtra("cloud_type",
											_cloudType.getValue());
									intent.putExtra("actions_type",
											EnumAct.Cloud.getValue());
									intent.putExtra("folder_path", mFolderPath);
									intent.putExtra(
											"currentPosition",
											(position == 0 ? 0
													: (position
															- (mFileList
																	.get(position - 1))
																	.getOffset() - 1)));

									startActivity(intent);
								}
								else
								{
									// Everything else, including media on other clouds, goes
									// through getFileLink, which builds the cloud's link and then
									// opens or downloads the file.
									getFileLink(file);
								}
							}
						}
					}
				});
		mAdapter.notifyDataSetChanged();
		mLsvFiles.getRefreshableView().invalidate();

	}

	// Enables the action buttons from the selection. With nothing checked, only upload and create
	// folder are on. With a selection, upload turns off, download needs no folder, mail needs one
	// file and no folder, and rename needs a single item. Copy depends on the cloud: off for FTP,
	// off for Google Drive when a folder is checked, and on for the rest.
	@Deprecated
	private void setActionsMenu()
	{
		mBtnActionsUpload.setEnabled(true);
		mBtnActionsFolder.setEnabled(true);

		if (mCheckedCount == 0)
		{
			mBtnActionsDownload.setEnabled(false);
			mBtnActionsUpload.setEnabled(true);

			mBtnActionsEmail.setEnabled(false);

			mBtnActionsCopy.setEnabled(false);
			mBtnActionsMove.setEnabled(false);
			mBtnActionsRename.setEnabled(false);
			mBtnActionsRemove.setEnabled(false);
		}
		else
		{
			mBtnActionsDownload.setEnabled(!mIsContainFolder);
			mBtnActionsUpload.setEnabled(false);

			mBtnActionsEmail.setEnabled(mCheckedCount <= 1 && !mIsContainFolder);

			switch (_cloudType)
			{
			case FTP:
				mBtnActionsCopy.setEnabled(false);// not supported
				break;
			case GoogleDrive:
				mBtnActionsCopy.setEnabled(!mIsContainFolder);
				break;
			default:
				mBtnActionsCopy.setEnabled(true);
				break;

			}

			mBtnActionsMove.setEnabled(true);
			mBtnActionsRename.setEnabled(mCheckedCount <= 1);
			mBtnActionsRemove.setEnabled(true);
		}

	}

	// Turns checkbox mode on or off. Either way it clears every check, disables Go and updates the
	// menu and the action bar. Entering shows the select-all control unless the action allows only
	// one item; leaving resets the count and the folder flag.
	private void setFileEdit(boolean isEdit) {
		mBtnGo.setEnabled(false);
		isEditMode = isEdit;
		setEditMenuButtons(isEdit);
		setActionLayout(isEdit);
		if (mFileList != null) {
			for (FileData file : mFileList) {
				if (file.isChecked()) {
					file.setChecked(false);
				}
			}
			if (isEdit) {
				// Rename, show-location and whole-account search results allow only one item, so
				// select-all is hidden.
				if (mActionType == R.id.action_rename || mActionType == R.id.action_location || (mSearchMode && mSearchType.equalsIgnoreCase("all"))) {
					menu_select_all.setVisible(false);
					mChkSelectAll.setVisibility(View.GONE);
				} else {
					menu_select_all.setVisible(true);
					mChkSelectAll.setVisibility(View.VISIBLE);
				}
				// Disable pull-to-refresh (drop-down refresh).
				mLsvFiles.setMode(PullToRefreshBase.Mode.DISABLED);
				mImgBtnDone.setVisibility(View.GONE);
				mImgBtnEdit.setVisibility(View.GONE);
				mItemCountLayout.setVisibility(View.VISIBLE);
				mTxtSelectedItemCount.setText(getString(R.string.selected_items, mCheckedCount));
				setActionsMenu();
			} else {
				// Enable pull-to-refresh (drop-down refresh).
				mLsvFiles.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				mChkSelectAll.setVisibility(View.GONE);
				mImgBtnDone.setVisibility(View.GONE);
				mImgBtnEdit.setVisibility(View.GONE);
				mItemCountLayout.setVisibility(View.GONE);
				mCheckedCount = 0;
				mIsContainFolder = false;
			}
			if (mAdapter != null) {
				mAdapter.setOpenCheck(isEdit);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Updates the checked state of the file at position, or of all files when position is -1.
	 * 
	 * @param position
	 */
	void setFileChecked(final int position, Boolean isChecked) {
		// is_filter_folder decides whether folders can be checked. Decompress and select-all
		// exclude folders here, and so does download on a cloud type outside the five listed;
		// every other action accepts them.
		boolean is_filter_folder = false;
		switch (mActionType) {
			case R.id.action_rename:
				is_filter_folder = false;
				break;
			case R.id.action_select_all:
				is_filter_folder = true;
				break;
			case R.id.action_compress:
				is_filter_folder = false;
				break;
			case R.id.action_decompress:
				is_filter_folder = true;
				break;
			case R.id.action_remove:
				is_filter_folder = false;
				break;
			case R.id.action_copy:
				is_filter_folder = false;
				break;
			case R.id.action_move:
				is_filter_folder = false;
				break;
			case R.id.action_download:
				if (_cloudType.equals(Type.Velveza) || _cloudType.equals(Type.Dropbox) || _cloudType.equals(Type.FTP) || _cloudType.equals(Type.GoogleDrive)
				|| _cloudType.equals(Type.BoxNet)) {
					is_filter_folder = false;
				} else {
					is_filter_folder = true;
				}
				break;
			case R.id.action_mail:
				is_filter_folder = false;
				break;
			default:
				break;
		}
		// Single-select modes: every check is cleared and only the tapped row takes the new state,
		// so the count ends at 1 or 0. These modes need a real row position, not -1.
		if (mActionType == R.id.action_rename || mActionType == R.id.action_location || (mSearchMode && mSearchType.equalsIgnoreCase("all"))) {
			for (FileData file : mFileList) {
				// set all files unselected
				file.setChecked(false);
				mCheckedCount = 0;
			}
			FileData fileData = mFileList.get(position);
			fileData.setChecked(isChecked);

			mCheckedCount = isChecked ? 1 : 0;
			mTxtSelectedItemCount.setText(getString(R.string.selected_items, mCheckedCount));
			mAdapter.notifyDataSetChanged();
			setActionsMenu();
			if (mCheckedCount > 0) {
				mBtnGo.setEnabled(true);
			} else {
				mBtnGo.setEnabled(false);
			}
		} else if (mActionType == R.id.action_decompress) {
			for (FileData file : mFileList) {
				// set all files unselected
				file.setChecked(false);
				mCheckedCount = 0;
			}
			FileData fileData = mFileList.get(position);
			if (fileData.getKind().equals(Kind.Compress)) {
				fileData.setChecked(isChecked);
			}

			mCheckedCount = fileData.isChecked() ? 1 : 0;
			mTxtSelectedItemCount.setText(getString(R.string.selected_items, mCheckedCount));
			mAdapter.notifyDataSetChanged();
			setActionsMenu();
			if (mCheckedCount > 0) {
				mBtnGo.setEnabled(true);
			} else {
				mBtnGo.setEnabled(false);
			}
		} else {
			// count_size is the number of rows that can be checked: files only when folders are
			// excluded, all rows otherwise. When the count reaches it, the select-all box shows as
			// checked. Example: 3 files and 2 folders under remove give 5, so checking all five
			// sets the box.
			int count_size = 0;
			for (FileData file : mFileList) {
				if (!file.getKind().equals(Kind.Folder)) {
					count_size++;
				}
			}
			mIsContainFolder = false;
			// -1 applies the state to every eligible row and recounts from 0, so applying it twice
			// gives the same count.
			if (position == -1) {
				mCheckedCount = 0;
				for (FileData file : mFileList) {
					if (is_filter_folder) {
						if (!file.getKind().equals(Kind.Folder)) {
							file.setChecked(isChecked);
							if (isChecked) {
								mCheckedCount++;
							}
						}
					} else {
						count_size = mFileList.size();
						file.setChecked(isChecked);
						if (isChecked) {
							mCheckedCount++;
						}
					}
				}
			} else {
				// The caller toggles the row first, so the count moves by one in the direction of
				// the new state.
				FileData fileData = mFileList.get(position);
				if (is_filter_folder) {
					if (!fileData.getKind().equals(Kind.Folder)) {
						fileData.setChecked(isChecked);
						if (isChecked) {
							mCheckedCount++;
						} else {
							mCheckedCount--;
						}
					}
				} else {
					count_size = mFileList.size();
					fileData.setChecked(isChecked);
					if (isChecked) {
						mCheckedCount++;
					} else {
						mCheckedCount--;
					}
				}
			}
			// Any checked folder sets mIsContainFolder, which setActionsMenu then reads.
			for (FileData file : mFileList) {
				if (file.getKind().equals(Kind.Folder)) {
					if (file.isChecked()) {
						mIsContainFolder = true;
						break;
					}
				}
			}

			// logic for select all
			if (mCheckedCount == count_size) {
				mChkSelectAll.setChecked(true);
				mChkSelectAll.setButtonDrawable(R.drawable.ic_action_view_diselect_all);
			} else {
				mChkSelectAll.setChecked(false);
				mChkSelectAll.setButtonDrawable(R.drawable.ic_action_select_all);
			}
			mTxtSelectedItemCount.setText(getString(R.string.selected_items, mCheckedCount));
			mAdapter.notifyDataSetChanged();
			setActionsMenu();
			if (mCheckedCount > 0) {
				mBtnGo.setEnabled(true);
			} else {
				mBtnGo.setEnabled(false);
			}
			return;
		}
	}

	// Needs storage permissions. It then filters the selection by ACL, records the selection size
	// in MB and requests file properties before the folder picker opens. Box skips the properties
	// request and goes straight to startDownload.
	private void download() {
		String[] permissions = new String[] { permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE };
		checkPermission(permissions, new PermissionHelper.OnCheckPermissionDonListener() {
			@Override
			public void done(boolean success) {
				if (success) {
					final AiDataApp app = ((AiDataApp) getApplication());
					app.setSelectedAndCurrentFiles(_cloudType, mFileList);

					ArrayList<FileData> permitted = new ArrayList<FileData>();
					boolean some_cannot_download = false;
					// For Velveza, files whose ACL does not grant read or list are dropped from
					// the selection. Every file's ACL string is parsed as an integer, whatever the
					// cloud type.
					for (int i = 0; i < app.getSelectedAction().size(); i++) {
						FileData file = app.getSelectedAction().get(i);
						boolean mAclPass = HelperAclPrivilegeChecker.checkAclPrivilege(Integer.parseInt(file.getAclPermission()), HelperAclPrivilegeChecker.ASACL_PERM_READ_DATA_OR_LIST_DIR);
						if (!mAclPass && _cloudType.equals(Type.Velveza)) {
							some_cannot_download = true;
							continue;
						}
						permitted.add(file);
					}
					app.getSelectedAction().clear();
					for (int i = 0; i < permitted.size(); i++) {
						FileData file = permitted.get(i);
						app.getSelectedAction().add(file);
					}
					// Size is summed in whole MB per file, truncated, and a total of 0 is raised
					// to 1. Example: 3.7 MB and 0.5 MB give 3 + 0 = 3, stored as 3 MB and 3145728
					// bytes.
					long size = 0;
					for (int i = 0; i < app.getSelectedAction().size(); i++) {
						FileData file = app.getSelectedAction().get(i);
						size += Long.parseLong(String.valueOf((int) (file.getSize() / 1024.0 / 1024.0)));
						if (_cloudType.equals(Type.Velveza)) {
							// Velveza ids are joined with "///": "/a/x.txt" and "/a/y.txt" give
							// "/a/x.txt////a/y.txt". The parent comes from the last selected item,
							// whose id has "/name" removed: "/a/y.txt" gives "/a".
							if (i == 0) {
								mDownloadPropertiesPath = app.getSelectedAction().get(i).getId();
							} else {
								mDownloadPropertiesPath = mDownloadPropertiesPath + "///" + app.getSelectedAction().get(i).getId();
							}
							mDownloadParent = app.getSelectedAction().get(i).getId().replace("/" + app.getSelectedAction().get(i).getName(), ""); // parent
						}
					}
					if (size == 0) {
						size = 1;
					}
					_setting.setDownloadSize(size);
					_setting.setByteDownloadSize(size * 1024 * 1024);
					if (some_cannot_download) {
						// The fields are cleared below before the dialog is confirmed.
						final String propertiesPath = mDownloadPropertiesPath;
						final String propertiesParent = mDownloadParent;
						final HelperDialog dialog = new HelperDialog(FileListActivity.this, getString(R.string.warn), getString(R.string.msg_acl_deny_multi_file_action));
						dialog.setPositive(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (app.getSelectedAction().size() > 0) {
									UtilDownloadProperties.getInstance(FileListActivity.this).setMember(_member);
									UtilDownloadProperties.getInstance(FileListActivity.this).setCloudType(_cloudType);
									UtilDownloadProperties.getInstance(FileListActivity.this).setHost(HelperLogin.getHost(_member));

									if (_cloudType.equals(Type.Velveza)) {
										new TaskGetProperties(UtilDownloadProperties.getInstance(FileListActivity.this), ParamAiDataFiles.getFilePropertiesParam(_member,
												propertiesPath, propertiesParent, app.getSelectedAction().size())).execute();
									} else if (_cloudType.equals(Type.BoxNet)) {
										startDownload();
									} else {
										new TaskGetProperties(UtilDownloadProperties.getInstance(FileListActivity.this), app.getSelectedAction()).execute();
									}
								}
							}
						});
						dialog.getDialog().show();
					} else {
						UtilDownloadProperties.getInstance(FileListActivity.this).setMember(_member);
						UtilDownloadProperties.getInstance(FileListActivity.this).setCloudType(_cloudType);
						UtilDownloadProperties.getInstance(FileListActivity.this).setHost(HelperLogin.getHost(_member));

						if (_cloudType.equals(Type.Velveza)) {
							new TaskGetProperties(UtilDownloadProperties.getInstance(FileListActivity.this), ParamAiDataFiles.getFilePropertiesParam(_member,
									mDownloadPropertiesPath, mDownloadParent, app.getSelectedAction().size())).execute();
						} else if (_cloudType.equals(Type.BoxNet)) {
							startDownload();
						} else {
							new TaskGetProperties(UtilDownloadProperties.getInstance(FileListActivity.this), app.getSelectedAction()).execute();
						}
					}
					mDownloadPropertiesPath = "";
					mDownloadParent = "";
				}
			}
		});
	}

	// Opens LocalFiles at the primary external storage to pick a download folder. The choice
	// returns through RESULT_GO_LOCAL_FILES in onActivityResult, which starts transferring
	// AiDataApp's selection.
	private void startDownload() {
		Intent intent_upload_local = new Intent(FileListActivity.this, LocalFiles.class);
		intent_upload_local.putExtra("path", Environment.getExternalStorageDirectory().toString());
		intent_upload_local.putExtra("preActivity", "BaseActicity");
		intent_upload_local.putExtra("loop_jump", true);
		intent_upload_local.putExtra("request_code", RESULT_GO_LOCAL_FILES);
		intent_upload_local.putExtra("download", true);
		intent_upload_local.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(intent_upload_local, RESULT_GO_LOCAL_FILES);
	}

	/*
	 * store the selected files and open the action screen for them
	 */
	@SuppressLint("InflateParams")
	private void doActions(Actions actions) {
		if (mFileActionWindow != null && mFileActionWindow.isShowing()) {
			mFileActionWindow.dismiss();
		}
		// The selection is stored in AiDataApp for FileActionActivity, and member id -1 marks a
		// copy or move within this account. Nothing happens when nothing is selected.
		final AiDataApp app = ((AiDataApp) getApplication());
		app.setSelectedAndCurrentFiles(_cloudType, mFileList);
		boolean isOpenCrossCloudWindow = false;
		if (app.getSelectedAction().size() > 0 && !isOpenCrossCloudWindow) {
			app.setSelectedMemberId(-1);
			goCopyOrMoveActions(actions);
		}
	}

	/**
	 * cross account action
	 * 
	 * @param actions
	 */
	private void goLoginAndAction(Long id, Actions actions) {
		// -1 means no target account. Each target type is prepared before FileActionActivity
		// opens: Dropbox signs in through ActDropboxAction first, Box and FTP record this member
		// as current, Google Drive sets the account name, and Velveza and any other type go
		// through HelperLogin.
		if (id != -1) {
			DBMember dbMember = new DBMember(mThisActivity);
			Member member = dbMember.getMember(id);
			HelperLogin login = new HelperLogin(mThisActivity);
			switch (member.getMemType()) {
				case Dropbox:
					if (dropboxApi == null) {
						dropboxApi = new HelperDropbox(this);
					}
					new ActDropboxAction(member, dropboxApi, actions).execute();
					break;
				case BoxNet:
				case FTP:
					AiDataApp app = (AiDataApp) getApplication();
					app.setCurrentMemberId(_member.getId());
					goCopyOrMoveActions(actions);
					break;
				case GoogleDrive:
					googleDriveApi = HelperGoogleDrive.getIntence(this);
					googleDriveApi.setAccountName(member.getAcct());
					goCopyOrMoveActions(actions);
					break;
				default:
					login.init_loginExistedServer(member, true, actions, mFolderPath, _member);
					break;
			}
		}
	}

	// Falls back to the generic login error text when no message is given.
	private void showLoginError(String errorMsg) {
		Toast.makeText(mThisActivity, (errorMsg == null ? getString(R.string.msg_login_error) : errorMsg), Toast.LENGTH_LONG).show();
	}

	/*
	 * go action for multi-selected files
	 * 
	 * @param actions
	 */
	private void goCopyOrMoveActions(Actions actions) {
		Intent intent = new Intent(mThisActivity, FileActionActivity.class);
		intent.putExtra("cloud_type", _cloudType.getValue());
		intent.putExtra("actions_type", actions.getValue());
		// Search-all results come from many folders, so the source folder is taken from the first
		// selected item rather than from mFolderPath.
		intent.putExtra("actions_folder_path", (mSearchMode && mSearchType.equalsIgnoreCase("all")) ? new ActionFilePath(getSelectedHeadPath()) : new ActionFilePath(mFolderPath));
		intent.putExtra("member", _member);
		startActivityForResult(intent, _cloudType.getValue());
	}

	/**
	 * Parent path of the first selected file, used when searching all folders.
	 */
	private String getSelectedHeadPath() {
		AiDataApp app = ((AiDataApp) getApplication());
		// Needs at least one selected item whose id contains "/". "/share/a/b.txt" gives
		// "/share/a", and "/b.txt" gives an empty string.
		String mFilePath = app.getSelectedAction().get(0).getId();
		return mFilePath.substring(0, mFilePath.lastIndexOf("/"));
	}

	// For Box, the actions_folder_path extra is a boolean telling whether the item is a folder,
	// and Box and Google Drive also pass the item id. folder_path is the id up to its last "/", or
	// the whole id when it has none: "/a/b/c.txt" gives "/a/b".
	private void startRename(Intent intent, FileData file) {

		if (_cloudType.equals(Type.BoxNet)) {
			intent.putExtra("actions_folder_path", file.getKind().equals(Kind.Folder));
			intent.putExtra("actions_id", file.getId());
		}
		if (_cloudType.equals(Type.GoogleDrive)) {
			intent.putExtra("actions_id", file.getId());
		}

		if (file.getId().lastIndexOf("/") >= 0) {
			intent.putExtra("folder_path", file.getId().substring(0, file.getId().lastIndexOf("/")));
		} else {
			intent.putExtra("folder_path", file.getId());
		}
		intent.putExtra("current_name", file.getName());

		startActivityForResult(intent, _cloudType.getValue());
	}

	// Copies the selection onto a stack, so the last selected item is on top, and hands the stack
	// to DelFiles for the Velveza host.
	private void startDelete() {
		AiDataApp app = ((AiDataApp) getApplication());
		Stack delete_stack = new Stack();
		for (int i = 0; i < app.getSelectedAction().size(); i++) {
			delete_stack.push(app.getSelectedAction().get(i));
		}
		new DelFiles(mThisActivity, HelperLogin.getHost(_member), "", "", delete_stack).execute();
	}

	// The parcelable list holds one element, the selection list itself. CreateShareLink receives
	// it together with the folder, cloud type and member.
	private void createShareLinkIntent() {
		ArrayList list = new ArrayList();
		list.add(((AiDataApp) getApplication()).getSelectedAction());
		Intent intent = new Intent(FileListActivity.this, CreateShareLink.class);
		intent.putExtra("folder_path", mFolderPath);
		intent.putParcelableArrayListExtra("list", list);
		intent.putExtra("cloud_type", _cloudType.getValue());
		intent.putExtra("member", _member);
		startActivity(intent);
	}

	/**
	 * Check for create the share link by email.
	 */
	private void goEmailCheck() {
		AiDataApp app = ((AiDataApp) getApplication());
		app.setSelectedAndCurrentFiles(_cloudType, mFileList);
		// Only the first selected file's ACL is checked, and only Velveza acts on a denial. At
		// least one file must be selected.
		boolean mAclPass = HelperAclPrivilegeChecker.checkAclPrivilege(Integer.parseInt(app.getSelectedAction().get(0).getAclPermission()), HelperAclPrivilegeChecker.ASACL_PERM_READ_DATA_OR_LIST_DIR);
		if (!mAclPass && _cloudType.equals(Type.Velveza)) {
			showDenyActionDialog();
		} else {
			createShareLinkIntent();
		}
	}

	/**
	 * Builds an email with the share link and opens the email chooser.
	 * 
	 * @param links
	 */
	private void sendEmail(final String links) {
		// Velveza, Box, Google Drive and FTP send one HTML link. Any other cloud sends the text
		// with line breaks turned into <br />. The body is passed as the Spanned result of
		// Html.fromHtml.
		String share_link = getString(R.string.email_share_message, links).replace("{$link}", links);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/html");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_share_link));
		String contents = getString(R.string.share_link) + " : <a href=\"" + links + "\">" + links + "</a><br />";
		Log.e(TAG, contents);
		switch (_cloudType) {
			case Velveza:
				intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(contents));
				break;
			case BoxNet:
				intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(contents));
				break;
			case GoogleDrive:
				intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(contents));
				break;
			case FTP:
				intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(contents));
				break;
			default:
				intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(links.replace("\n", "<br />")));
				break;
		}
		startActivity(Intent.createChooser(intent, getString(R.string.msg_choose_email_client)));
	}

	/**
	 * Builds an email with the share links of the files and opens the email chooser.
	 * 
	 * @param links
	 */
	private void sendEmail(final ArrayList<FileData> links) {
		// One line per file, its name followed by a link to its share URL, all joined into a
		// single HTML body.
		String contents = "";
		for (FileData file : links) {
			contents += file.getName() + ": <a href=\"" + file.getShareLink() + "\">" + file.getShareLink() + "</a><br />";
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/html");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_share_link));
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(contents));
		startActivity(Intent.createChooser(intent, getString(R.string.msg_choose_email_client)));
	}

	// Builds the cloud's link for a tapped file and hands it to openFile. Dropbox first fetches a
	// link in the background through getDropBoxLink.
	private void getFileLink(FileData file)
	{
		switch (_cloudType)
		{
			case Velveza:
				String host = HelperLogin.getHost(_member);

				// Velveza streams through download.cgi, with mod_cntype 2 for video and music and
				// 1 for everything else; the scheme follows the member's SSL-only flag.
				String link = host + "/portal/apis/fileExplorer/download.cgi?" + ParamAiDataFiles.getDownload(_member, file.getId(), file.getName(), 1);

				switch (file.getKind())
				{
					case Video:
					case Music:
						link += "&mod_cntype=2";
						break;
					default:
						link += "&mod_cntype=1";
						break;
				}

				if (_member.getSSLOnly().equalsIgnoreCase("true"))
					link = "https://" + link;
				else
					link = "http://" + link;

				openFile(link, file, file.getName(), file.getKind());
				break;
			case Dropbox:
				// A fresh HelperDropbox for this member is stored before the task runs, because
				// getDropBoxLink and Download both read dropboxApi.
				dropboxApi = new HelperDropbox(this);
				dropboxApi.setMember(_member);

				new getDropBoxLink(file).execute();
				break;
			case BoxNet:
				openFile(file.getId(), file, file.getName(), file.getKind());
				break;
			case GoogleDrive:
				googleDriveApi = HelperGoogleDrive.getIntence(this);
				googleDriveApi.setAccountName(_member.getAcct());
				openFile(file.getDownloadLink(), file, file.getName(), file.getKind());
				break;
			case FTP:
				openFile(file.getId(), file, file.getName(), file.getKind());
				break;
			default:
				break;
		}
	}

	// Chooses between streaming and download-then-open by kind and cloud. fileExtension may be a
	// file-type String, mapped through getFileType, or a Kind; anything else counts as Other.
	// Google Drive, FTP and Box download media first. Other clouds stream video and audio by URL
	// and hand music to MediaActivity.
	private synchronized void openFile(String link, FileData file, String fileName, Object fileExtension)
	{
		EnumFile.Kind kind = EnumFile.Kind.Other;

		if (fileExtension instanceof String)
		{
			kind = EnumFile.Kind.getFileType(fileExtension.toString());
		}
		else if (fileExtension instanceof EnumFile.Kind)
		{
			kind = (EnumFile.Kind) fileExtension;
		}

		if (mDebugMode)
		{
			Log.i("File Link", link);
			Log.i("Open File", fileName);
		}
		Intent intent = null;

		// Clearing mDownload first keeps back presses and the dismiss listener from acting on a
		// previous task.
		mDownload = null;

		switch (kind)
		{
			case Video:
			case Audio:
				if (_cloudType.equals(EnumMember.Type.GoogleDrive) || _cloudType.equals(EnumMember.Type.FTP) || _cloudType.equals(EnumMember.Type.BoxNet))
				{
					mDownload = new Download(link, file, fileName, kind);
				}
				else
				{
					intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(link), "video/*");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				}
				break;
			case Music:
				if (_cloudType.equals(EnumMember.Type.GoogleDrive) || _cloudType.equals(EnumMember.Type.FTP) || _cloudType.equals(EnumMember.Type.BoxNet))
				{
					mDownload = new Download(link, file, fileName, kind);
				}
				else
				{
					file.setFilePath(link);
					intent = getMediaIntent(file);
				}
				break;
			case Graph:
			case Image:
			case Text:
				mDownload = new Download(link, file, fileName, kind);
				break;
			case Document:
				mDownload = new Download(link, file, fileName, kind);
				break;
			default:
				mDownload = new Download(link, file, fileName, EnumFile.Kind.Other);
				break;
		}

		// The Download task opens the file itself when it is done; only the streaming paths start
		// an activity here.
		if (mDownload != null)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				mDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
			{
				mDownload.execute();
			}
		}

		if (intent != null)
		{
			startActivity(intent);
		}
	}

	// For Velveza, the gallery receives the same paging window (start, limit) and filter as this
	// listing. Other clouds fall back to MediaActivity.
	private Intent getFotoMediaIntent(FileData file)
	{
		Intent intent;
		if (_cloudType == EnumMember.Type.Velveza)
		{
			// Marks the file as checked before passing it to the gallery, along with this
			// listing's paging window and filter.
			file.setChecked(true);
			intent = new Intent(mThisActivity, FotoGallery.class);
			intent.putExtra("file_data", file);
			intent.putExtra("start", mStartPosition);
			intent.putExtra("limit", mLimit);
			intent.putExtra("filter", filter);
			intent.putExtra("file_path", mFolderPath);
			intent.putExtra("cloud_type", _cloudType.getValue());
			intent.putExtra("member", _member);
			intent.putExtra("actions_type", EnumAct.Cloud.getValue());
		}
		else
		{
			intent = getMediaIntent(file);
		}

		return intent;
	}

	// Marks the file as checked and passes it, with this folder, cloud type and member, to
	// MediaActivity.
	private Intent getMediaIntent(FileData file)
	{
		file.setChecked(true);
		Intent intent = new Intent(mThisActivity, MediaActivity.class);
		intent.putExtra("file_data", file);
		intent.putExtra("file_path", mFolderPath);
		intent.putExtra("cloud_type", _cloudType.getValue());
		intent.putExtra("member", _member);
		intent.putExtra("actions_type", EnumAct.Cloud.getValue());
		return intent;
	}

	// Edit mode hides every file action and shows only select-all. Leaving edit mode restores
	// them, but hides upload, create folder, rename and mail inside the recycle areas. The menu
	// must already be built, since these items are fields set in onCreateOptionsMenu.
	private void setEditMenuButtons(boolean isEdit)
	{
		if (isEdit)
		{
			menu_upload.setVisible(false);
			menu_mail.setVisible(false);
			menu_folder.setVisible(false);
			menu_location.setVisible(false);
			menu_copy.setVisible(false);
			menu_move.setVisible(false);
			menu_overflow.setVisible(false);
			menu_delete.setVisible(false);
			menu_download.setVisible(false);
			menu_sort.setVisible(false);
			menu_rename.setVisible(false);
			menu_action_search.setVisible(false);

			menu_select_all.setVisible(true);
		}
		else
		{
			menu_upload.setVisible(!checkIsRecycled(mItemType));
			menu_folder.setVisible(!checkIsRecycled(mItemType));
			menu_location.setVisible(false);
			menu_copy.setVisible(true);
			menu_move.setVisible(true);
			menu_overflow.setVisible(true);
			menu_delete.setVisible(true);
			menu_download.setVisible(true);

			menu_sort.setVisible(true);
			menu_rename.setVisible(!checkIsRecycled(mItemType));
			menu_action_search.setVisible(true);

			menu_select_all.setVisible(false);
			menu_mail.setVisible(!checkIsRecycled(mItemType));
		}
		
		
		// no mail on a local host below version 320
		
		if(HelperLogin.getHost(_member).contains("127.0.0.1"))
		{	
			if(Integer.parseInt(HelperLogin.getVersion()) < 320)
				menu_mail.setVisible(false);			
		}
	}

	// In share mode no menu is inflated, so the menu fields stay null.
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if (AiDataApp.share_bundle == null)
		{
			MenuInflater inflater = new MenuInflater(this);

			inflater.inflate(R.menu.action_menu_online_search, menu);

			this.menu = menu;
			
			// Non-Velveza clouds get a sign-out item.
			if(_cloudType != EnumMember.Type.Velveza)
			{
				menu.findItem(R.id.action_logout).setVisible(true);
			}

			menu.findItem(R.id.sort_name_az).setTitle(getString(R.string.sort_name) + "(a-z)");
			menu.findItem(R.id.sort_name_za).setTitle(getString(R.string.sort_name) + "(z-a)");
			menu_upload = menu.findItem(R.id.action_upload);
			menu_mail = menu.findItem(R.id.action_mail);
			menu_folder = menu.findItem(R.id.action_create_folder);
			menu_location = menu.findItem(R.id.action_location);
			menu_copy = menu.findItem(R.id.action_copy);
			menu_move = menu.findItem(R.id.action_move);
			menu_overflow = menu.findItem(R.id.action_overflow);
			menu_delete = menu.findItem(R.id.action_remove);
			menu_download = menu.findItem(R.id.action_download);
			menu_sort = menu.findItem(R.id.action_sort);
			menu_rename = menu.findItem(R.id.action_rename);
			menu_action_search = menu.findItem(R.id.action_download);
			menu_select_all = menu.findItem(R.id.action_select_all);
			menu_select_all.setVisible(false);

			menu_compress = menu.findItem(R.id.action_compress);
			menu_recycle_restore = menu.findItem(R.id.action_recycle_restore);			
			menu_recycle_empty = menu.findItem(R.id.action_recycle_empty);
			
			// Recycled folders show restore and empty in place of mail, compress, rename, upload
			// and create folder, and only Velveza has them. Other clouds show mail and hide
			// compress and both recycle items.
			boolean isInRecyclebin = checkIsRecycled(mItemType);
						
			if (_cloudType.equals(EnumMember.Type.Velveza))
			{				
				menu_mail.setVisible(!isInRecyclebin);
				menu_compress.setVisible(!isInRecyclebin);						
				
				menu_recycle_restore.setVisible(isInRecyclebin);				
				menu_recycle_empty.setVisible(isInRecyclebin);

				menu_rename.setVisible(!isInRecyclebin);
				menu_upload.setVisible(!isInRecyclebin);
				menu_folder.setVisible(!isInRecyclebin);
			}
			else
			{
				menu_mail.setVisible(true);
				menu_compress.setVisible(false);
				menu_recycle_restore.setVisible(false);
				menu_recycle_empty.setVisible(false);
			}
			
			if(_member != null && mLogin != null)
			{
				String host = mLogin.getHost(_member);
				
				if(host.contains("127.0.0.1")) // no mail on a local host below version 320
				{	
					if(Integer.parseInt(HelperLogin.getVersion()) < 320)
						menu_mail.setVisible(false);
				}	
			}
						
			// A recycled folder gets its own search view. Elsewhere, the current-folder and
			// whole-account views share this activity as their query and expand listener. Search
			// text is drawn white.
			searchItem_container = menu.findItem(R.id.action_search);
			
			menu_recyclebin_search = menu.findItem(R.id.action_search_recyclebin);
			menu_recyclebin_search.setVisible(isInRecyclebin);
			
			searchItem_container.setVisible(!isInRecyclebin);
			
			if(isInRecyclebin)
			{
				SearchView recycleSearchView = (SearchView) menu_recyclebin_search.getActionView();
				recycleSearchView.setOnQueryTextListener(this);
				MenuItemCompat.setOnActionExpandListener(menu_recyclebin_search, this);
				setSearchTextColor(recycleSearchView, Color.WHITE);
			}
			else 
			{		
				searchItem_current = menu.findItem(R.id.search_current);
				mSearchView_current = (SearchView) searchItem_current.getActionView();
				mSearchView_current.setOnQueryTextListener(this);
				MenuItemCompat.setOnActionExpandListener(searchItem_current, this);
				setSearchTextColor(mSearchView_current, Color.WHITE);
				
				searchItem_all = menu.findItem(R.id.search_all);
				mSearchView_all = (SearchView) searchItem_all.getActionView();
				mSearchView_all.setOnQueryTextListener(this);
				MenuItemCompat.setOnActionExpandListener(searchItem_all, this);
				setSearchTextColor(mSearchView_all, Color.WHITE);
			}
		}

		// A keyword search requested in onCreate starts here, because initSearch changes menu
		// items, which exist only after inflation.
		if (getIntent() != null && getIntent().getStringExtra("keyword") != null)
		{
			initSearch(null);
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	// Finds the SearchView's internal text field by the platform id name search_src_text and
	// recolors it.
	private void setSearchTextColor(SearchView mSearchView, int mColor)
	{
		int id = mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
		TextView textView = (TextView) mSearchView.findViewById(id);
		textView.setTextColor(mColor);
	}

	// Warning shown when a Velveza ACL check fails.
	private void showDenyActionDialog()
	{
		HelperDialog.getSimpleDialog(this, getString(R.string.warn), getString(R.string.msg_acl_deny_do_action)).create().show();
	}

	// Unregisters two receivers; exceptions from unregistering are printed and ignored.
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		try
		{
			unregisterReceiver(receiver);
			unregisterReceiver(file_list_receiver);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// Any item other than select-all becomes the pending action and first ends edit mode, which
	// clears all checks. Every item also closes the search UI, and the drawer toggle gets the
	// first claim. Most file actions then just re-enter edit mode for the new action, and the Go
	// button later runs goAction.
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() != R.id.action_select_all)
		{
			mActionType = item.getItemId();
			setFileEdit(false);
		}

		goCancelSearch(null);

		if (mDrawerToggle.onOptionsItemSelected(item))
		{
			return true;
		}

		switch (item.getItemId())
		{
			case android.R.id.home:// back button
				btn_back.performClick();
				break;

			case R.id.search_current:
				toggle_IME(true);
				mSearchType = "current";
				mSearchView_current.onActionViewCollapsed();
				mSearchView_current.onActionViewExpanded();
				break;

			case R.id.search_all:
				toggle_IME(true);
				mSearchType = "all";
				mSearchView_all.onActionViewCollapsed();
				mSearchView_all.onActionViewExpanded();
				break;

			// Sorting needs at least one row. The ListView's adapter is the header wrapper, so the
			// wrapped MyFileListAdapter is the one notified.
			case R.id.sort_name_az:
				if (mLsvFiles.getRefreshableView().getCount() != 0)
				{
					sort_list(sort_name_asc);
					((MyFileListAdapter) (((HeaderViewListAdapter) mLsvFiles.getRefreshableView().getAdapter()).getWrappedAdapter())).notifyDataSetChanged();
				}
				break;
			case R.id.sort_name_za:
				if (mLsvFiles.getRefreshableView().getCount() != 0)
				{
					sort_list(sort_name_desc);
					((MyFileListAdapter) (((HeaderViewListAdapter) mLsvFiles.getRefreshableView().getAdapter()).getWrappedAdapter())).notifyDataSetChanged();
				}
				break;
			case R.id.sort_date_ol:
				if (mLsvFiles.getRefreshableView().getCount() != 0)
				{
					sort_list(sort_date_asc);
					((MyFileListAdapter) (((HeaderViewListAdapter) mLsvFiles.getRefreshableView().getAdapter()).getWrappedAdapter())).notifyDataSetChanged();
				}
				break;
			case R.id.sort_date_lo:
				if (mLsvFiles.getRefreshableView().getCount() != 0)
				{
					sort_list(sort_date_desc);
					((MyFileListAdapter) (((HeaderViewListAdapter) mLsvFiles.getRefreshableView().getAdapter()).getWrappedAdapter())).notifyDataSetChanged();
				}
				break;
			case R.id.sort_size_sl:
				if (mLsvFiles.getRefreshableView().getCount() != 0)
				{
					sort_list(sort_size_asc);
					((MyFileListAdapter) (((HeaderViewListAdapter) mLsvFiles.getRefreshableView().getAdapter()).getWrappedAdapter())).notifyDataSetChanged();
				}
				break;
			case R.id.sort_size_ls:
				if (mLsvFiles.getRefreshableView().getCount() != 0)
				{
					sort_list(sort_size_desc);
					((MyFileListAdapter) (((HeaderViewListAdapter) mLsvFiles.getRefreshableView().getAdapter()).getWrappedAdapter())).notifyDataSetChanged();
				}
				break;
			case R.id.action_search:
				if (filterLayout.getVisibility() == View.VISIBLE)
				{
					goCancelSearch(null);
				}
				break;

			case R.id.action_compress:
				setFileEdit(true);
				break;// compress

			case R.id.action_decompress:
				setFileEdit(true);
				menu_select_all.setVisible(false);
				break;// decompress

			// Select-all keeps the pending action and flips between all checked and none checked.
			case R.id.action_select_all:
				if (mLsvFiles.getRefreshableView().getCount() != 0)
				{
					selectAll = !selectAll;
					setFileChecked(-1, selectAll);
					if (selectAll)
					{
						menu_select_all.setIcon(getResources().getDrawable(R.drawable.ic_action_view_diselect_all));
					}
					else
					{
						menu_select_all.setIcon(getResources().getDrawable(R.drawable.ic_action_select_all));
					}
				}
				break;

			case R.id.action_create_folder:

				// The ACL result blocks the action only for Velveza members. Other clouds always
				// proceed.
				boolean mAclPass = HelperAclPrivilegeChecker.checkAclPrivilege(mCurrentAclPrivilege, HelperAclPrivilegeChecker.ASACL_PERM_APPEND_DATA_OR_ADD_DIR);

				if (!mAclPass && _cloudType.equals(EnumMember.Type.Velveza))
				{
					showDenyActionDialog();
				}
				else
				{
					Intent intent = new Intent(mThisActivity, CreateFolderActivity.class);
					intent.putExtra("cloud_type", _cloudType.getValue());
					intent.putExtra("member", _member);
					intent.putExtra("folder_path", mFolderPath);
					startActivityForResult(intent, _cloudType.getValue());
				}
				break;

			case R.id.action_upload:

				// Upload needs storage permission, and then Velveza needs the write-or-add-file
				// bit on the folder. The selection is stored in AiDataApp, and the RESULT_UPLOAD
				// result brings the reload.
				checkPermission(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE },
						new PermissionHelper.OnCheckPermissionDonListener()
						{
							@Override
							public void done(boolean success)
							{
								if (success)
								{
									boolean mAclPass = HelperAclPrivilegeChecker.checkAclPrivilege(mCurrentAclPrivilege, HelperAclPrivilegeChecker.ASACL_PERM_WRITE_DATA_OR_ADD_FILE);
									if (!mAclPass && _cloudType.equals(EnumMember.Type.Velveza))
									{
										showDenyActionDialog();
									}
									else
									{

										AiDataApp app = (AiDataApp) getApplication();
										app.setSelectedAndCurrentFiles(_cloudType, mFileList);

										Intent intent = new Intent(mThisActivity, UploadActivity.class);
										intent.putExtra("cloud_type", _cloudType.getValue());
										intent.putExtra("folder_path", mFolderPath);
										intent.putExtra("member", _member);
										startActivityForResult(intent, RESULT_UPLOAD);
									}
								}
							}
						});
				break;
				
			case R.id.action_download:
				setFileEdit(true);
				break;

			case R.id.action_logout:

				showConfirmSignOutDialog(this, _member);
				break;

			case R.id.action_remove:
				setFileEdit(true);
				break;

			case R.id.action_rename:
				setFileEdit(true);
				menu_select_all.setVisible(false);
				break;

			case R.id.action_overflow:
				if (menu != null)
				{
					menu.close();
				}
				break;

			case R.id.action_recycle_restore:
				setFileEdit(true);
				break;

			// Emptying the bin asks for confirmation; mEmptyRecycleBinListener sends the request.
			case R.id.action_recycle_empty:

				AlertDialog.Builder dialog = HelperDialog.getSimpleDialog(mThisActivity, null, getString(R.string.RECYCLE_EMPTY_CONFIRM));
				dialog.setTitle(getString(R.string.CONFIRMATION));
				dialog.setPositiveButton(getString(R.string.ok), mEmptyRecycleBinListener);

				dialog.setNegativeButton(getString(R.string.cancel), null);

				dialog.show();

				break;

			case R.id.action_mail:
				setFileEdit(true);
				break;

			case R.id.action_copy:
				setFileEdit(true);
				break;

			case R.id.action_move:
				setFileEdit(true);
				break;
			case R.id.action_location:
				setFileEdit(true);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

    // Labels the Go button for the pending action. Single-item actions, share mode and empty-bin
    // hide the selected-count bar. Both the footer and the action bar follow isActionMode.
    private void setActionLayout(boolean isActionMode) {
        switch (mActionType) {
        case R.id.action_download:
            mBtnGo.setText(getString(R.string.actions_download));
            break;
        case R.id.action_copy:
            mBtnGo.setText(getString(R.string.actions_copy));
            break;
        case R.id.action_move:
            mBtnGo.setText(getString(R.string.actions_move));
            break;
        case R.id.action_rename:
            mItemCountLayout.setVisibility(View.GONE);
            mBtnGo.setText(getString(R.string.actions_rename));
            break;
        case R.id.action_remove:
            mBtnGo.setText(getString(R.string.actions_remove));
            break;
        case R.id.action_location:
            mItemCountLayout.setVisibility(View.GONE);
            mBtnGo.setText(getString(R.string.actions_location));
            break;
        case R.id.action_mail:
            mBtnGo.setText(getString(R.string.CREATE_SHARE_LINK));
            break;
        case 1234:
            mItemCountLayout.setVisibility(View.GONE);
            mBtnGo.setText(getString(R.string.ok));
            break;
        case R.id.action_compress:
            mBtnGo.setText(getString(R.string.COMPRESS));
            break;
        case R.id.action_decompress:
            mBtnGo.setText(getString(R.string.EXTRACT));
            break;
        case R.id.action_recycle_restore:
            mBtnGo.setText(getString(R.string.RECYCLE_RESTORE));
            break;
        case R.id.action_recycle_empty:
            mItemCountLayout.setVisibility(View.GONE);
            mBtnGo.setText(getString(R.string.RECYCLE_EMPTY));
            break;
        }
        footer_layout.setVisibility(isActionMode ? View.VISIBLE : View.GONE);
        mActionLayout.setVisibility(isActionMode ? View.VISIBLE : View.GONE);
    }

    // Runs the pending action on the checked items. It is called when Go is pressed, or from
    // actionMenuClickEvent with one item checked.
    public void goAction(View actionView) {
        switch (mActionType) {
        case R.id.action_download:
            // On mobile data with the 3G notice on, download waits for the user's OK.
            if (WebUtils.isMobile(getApplicationContext())
                    && _setting.is3GNotification()) {
                HelperDialog helperDialog = new HelperDialog(FileListActivity.this,
                        getString(R.string.three_g_notification),
                        getString(R.string.use_three_g));
                helperDialog.setOkAndCancel(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                download();
                            }

                        });
                helperDialog.getDialog().show();
                return;
            }
            download();
            break;
        case R.id.action_copy:
            doActions(EnumFile.Actions.Copy);
            break;
        case R.id.action_move:
            doActions(EnumFile.Actions.Move);
            break;
        case R.id.action_rename:
            // Only the first checked item is renamed, and the method then returns; with nothing
            // checked it does nothing.
            menu_select_all.setVisible(true);
            AiDataApp app = (AiDataApp) getApplication();
            app.setRenameFile(EnumMember.Type.FTP, mFileList);
            Intent intent = new Intent(FileListActivity.this,
                    RenameActivity.class);
            intent.putExtra("cloud_type", _cloudType.getValue());
            intent.putExtra("member", _member);
            for (final FileData file : mFileList) {
                if (file.isChecked()) {
                    // The item's ACL string is parsed for every cloud type, before the Velveza
                    // check below. A non-numeric value throws NumberFormatException even where the
                    // result is never used.
                    boolean current_item = HelperAclPrivilegeChecker.checkAclPrivilege(Integer
                            .parseInt(file.getAclPermission()),
                            HelperAclPrivilegeChecker.ASACL_PERM_DELETE);
                    if (file.getKind().equals(EnumFile.Kind.Folder)) {
                        boolean current_folder = HelperAclPrivilegeChecker.checkAclPrivilege(
                                mCurrentAclPrivilege,
                                HelperAclPrivilegeChecker.ASACL_PERM_APPEND_DATA_OR_ADD_DIR);
                        // A folder needs delete permission on itself and add-directory permission
                        // on the current folder. Clouds other than Velveza skip both checks.
                        if ((current_item && current_folder) || !_cloudType.equals(EnumMember.Type.Velveza)){
                            startRename(intent, file);
                        } else {
                            HelperDialog.getSimpleDialog(FileListActivity.this,
                                    getString(R.string.warn),
                                    getString(R.string.msg_acl_deny_access_folder)).create().show();
                        }
                    } else {
                        boolean current_folder = HelperAclPrivilegeChecker.checkAclPrivilege(
                                mCurrentAclPrivilege,
                                HelperAclPrivilegeChecker.ASACL_PERM_WRITE_DATA_OR_ADD_FILE);
                        // A file needs delete permission on itself and add-file permission on the
                        // current folder. As with folders, only Velveza enforces this.
                        if ((current_item && current_folder) || !_cloudType.equals(EnumMember.Type.Velveza)){
                            startRename(intent, file);
                        } else {
                            HelperDialog.getSimpleDialog(FileListActivity.this,
                                    getString(R.string.warn),
                                    getString(R.string.msg_acl_deny_access_file)).create().show();
                        }
                    }
                    return;
                }
            }
            break;
        case R.id.action_remove:
            HelperDialog deleteDialog = new HelperDialog(mThisActivity, "",
                    getString(R.string.msg_delete_selected));
            deleteDialog.setOkAndCancel(deleteListener);
            deleteDialog.getDialog().show();
            break;
        case R.id.action_location:
            for (FileData file : mFileList) {
                if (file.isChecked()) {
                    // Opens the parent folder of the first checked item. For an id of
                    // "/a/b/c.txt", folderId is "/a/b" and the folder name is "b". Box and Google
                    // Drive ids carry no "/": a Box item names its parent (its path collection), as
                    // does a Google Drive result of a whole-drive search; a Google Drive result of
                    // this folder's search opens this folder.
                    String folderId = file.getId().substring(
                            0,
                            Math.max(0, file.getId()
                                    .lastIndexOf("/")));
                    String folderName = folderId.substring(folderId.lastIndexOf("/") + 1);
                    if (file.getParentId() != null) {
                        folderId = file.getParentId();
                        folderName = file.getParentName();
                    } else if (_cloudType.equals(Type.GoogleDrive)) {
                        folderId = mFolderPath;
                        folderName = mFolderName;
                    }
                    Intent locationIntent = new Intent(FileListActivity.this,
                            FileListActivity.class);
                    locationIntent.putExtra("cloud_type", _cloudType.getValue());
                    locationIntent.putExtra("folder_name", folderName);
                    locationIntent.putExtra("folder_path", folderId);
                    locationIntent.putExtra("parent_folder_name", mFolderName);
                    locationIntent.putExtra("member", _member);
                    locationIntent.putExtra("acl_privilege", mCurrentAclPrivilege);
                    startActivity(locationIntent);
                    overridePendingTransition(R.anim.activity_shift_left_hide,
                            R.anim.activity_shift_left);
                    return;
                }
            }
            break;
        case R.id.action_mail:
            goEmailCheck();
            break;
        // Share mode confirms this folder as the share target: the bar closes and a HelperShare is
        // created for this activity.
        case 1234:
            setActionLayout(false);
            new HelperShare(FileListActivity.this);
            break;
        case R.id.action_compress:
            // The whole list is sent inside a one-element list. The result comes back through
            // REQUEST_COMPRESS and reloads the folder.
            ArrayList compress_list = new ArrayList<>();
            compress_list.add(mFileList);
            Intent compress_intent = new Intent(FileListActivity.this, Compression.class);
            compress_intent.putExtra("member", _member);
            compress_intent.putExtra("folder_name", mFolderName);
            compress_intent.putExtra("folder_path", mFolderPath);
            compress_intent.putExtra("acl_privilege", mCurrentAclPrivilege);
            compress_intent.putParcelableArrayListExtra("file_list", compress_list);
            startActivityForResult(compress_intent, HelperCompressExtract.REQUEST_COMPRESS);
            break;
        // Compresses at once through HelperCompressExtract, passing null and -1 for every option.
        case R.id.action_compress_now:
            mHelperCompressExtract = new HelperCompressExtract(FileListActivity.this,
                    _member, mFileList, mFolderPath, mFolderName);
            mHelperCompressExtract.doCompress(null, null, -1, -1, null, null);
            break;
        case R.id.action_decompress:
            menu_select_all.setVisible(true);
            ArrayList extract_list = new ArrayList<>();
            extract_list.add(mFileList);
            Intent extract_intent = new Intent(FileListActivity.this, Extraction.class);
            extract_intent.putExtra("member", _member);
            extract_intent.putExtra("folder_name", mFolderName);
            extract_intent.putExtra("folder_path", mFolderPath);
            extract_intent.putExtra("acl_privilege", mCurrentAclPrivilege);
            extract_intent.putParcelableArrayListExtra("file_list", extract_list);
            startActivityForResult(extract_intent, HelperCompressExtract.REQUEST_EXTRACT);
            break;
        // Re-enters onOptionsItemSelected with the empty-bin item. That call also makes it the
        // pending action and ends edit mode before asking for confirmation.
        case R.id.action_recycle_empty:
            onOptionsItemSelected(menu_recycle_empty);
            break;
        // Restores with mode 0, built from mFileList. An AlreadyExists reply asks whether to skip,
        // overwrite or rename, and then retries.
        case R.id.action_recycle_restore:
            _member = (Member) getIntent().getSerializableExtra("member");
            AiDataApp.setCurrentMember(_member);
            new AiDataRecycleRestore(FileListActivity.this,
                    HelperLogin.getHost(_member),
                    ParamAiDataFiles.getRecycleRestoreParam(_member, mFileList, 0)).execute();
            break;
        }
    }

    // In share mode, cancel ends the share: the bundle is cleared and ShareFinish starts in a
    // fresh task. Otherwise cancel leaves edit mode.
    public void goCancel(View cancelView) {
        if (AiDataApp.share_bundle != null) {
            AiDataApp.share_bundle = null;
            Intent start_share_finish = new Intent(FileListActivity.this,
                    ShareFinish.class);
            start_share_finish
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(start_share_finish);
        } else {
            setFileEdit(false);
        }
       
    }

    // Swaps the header for the filter row and clears the keyword. The tapped view's id picks the
    // scope, and a null view means a whole-account search.
    public void goSearch(View searchView) {    
        mTxtFolderName.setText(getString(R.string.SEARCH));
        if (mPopupSearchType != null && mPopupSearchType.isShowing())
            mPopupSearchType.dismiss();
        mFilter.requestFocus();
        mFilter.setText("");
        mHeader.setVisibility(View.INVISIBLE);
        filterLayout.setVisibility(View.VISIBLE);
        toggle_IME(true);
        if (searchView != null) {
            switch (searchView.getId()) {
                case R.id.search_current:
                    mSearchType = "current";
                    break;
                case R.id.search_all:
                    mSearchType = "all";
                    break;
            }
        } else {
            mSearchType = "all";
        }
    }

    // Shows the show-location item and hides upload, mail, create folder, copy and move, then
    // starts a search scoped to the folder or the account for this cloud. An empty keyword changes
    // only the menu.
    public void initSearch(View searchView) {
        menu_location.setVisible(true);
        menu_upload.setVisible(false);
        menu_mail.setVisible(false);
        menu_folder.setVisible(false);
        menu_copy.setVisible(false);
        menu_move.setVisible(false);

        if (!mFilter.getText().toString().equalsIgnoreCase("")) {
            toggle_IME(false);
            // For the current folder, Velveza sets mSearchMode through setFileList(true); the
            // other clouds set it here, so Back first returns to the whole folder.
            if (mSearchType.equalsIgnoreCase("current")) {
                switch (_cloudType) {
                case FTP:
                    mSearchMode = true;
                    SearchFTP searchFtp = new SearchFTP(FileListActivity.this,
                            _member, mFolderPath, mFilter.getText().toString());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        searchFtp.executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                new Void[0]);
                    } else {
                        searchFtp.execute();
                    }
                    break;
                case Dropbox:
                    mSearchMode = true;
                    dropboxApi = new HelperDropbox(this);
                    dropboxApi.setMember(_member);
                    // Dropbox search passes 500 as type_limit and false for include_deleted.
                    SearchDropbox searchDropBox = new SearchDropbox(FileListActivity.this,
                            _member, mFolderPath, mFilter.getText().toString(), 500, false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        searchDropBox.executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                new Void[0]);
                    } else {
                        searchDropBox.execute();
                    }
                    break;
                case BoxNet:
                    mSearchMode = true;
                    SearchBoxnet boxnetTask = new SearchBoxnet(FileListActivity.this, _member,
                            mFolderPath, mFilter.getText().toString());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        boxnetTask.executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                new Void[0]);
                    } else {
                        boxnetTask.execute();
                    }
                    break;
                // Velveza current-folder search goes through setFileList(true) instead of a
                // separate search task.
                case Velveza:
                    setFileList(true);
                    break;
                case GoogleDrive:
                    mSearchMode = true;
                    googleDriveApi = HelperGoogleDrive.getIntence(FileListActivity.this);
                    googleDriveApi.setAccountName(_member.getAcct());
                    SearchGoogleDrive searchGoogleDrive = new SearchGoogleDrive(FileListActivity.this, 
                            _member, mFolderPath);
                    searchGoogleDrive.setKeyword(mFilter.getText().toString());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        searchGoogleDrive.executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                new Void[0]);
                    } else {
                        searchGoogleDrive.execute();
                    }
                    break;
                }
            } else {
                // search All
                mSearchMode = true;
                // Whole-account search: Dropbox starts from "/" and Google Drive from no folder,
                // while FTP and Box pass this folder's path as a folder search does.
                switch (_cloudType) {
                case FTP:
                    SearchFTP searchFtp = new SearchFTP(FileListActivity.this,
                            _member, mFolderPath, mFilter.getText().toString());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        searchFtp.executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                new Void[0]);
                    } else {
                        searchFtp.execute();
                    }
                    break;
                case Dropbox:
                    mSearchMode = true;
                    dropboxApi = new HelperDropbox(this);
                    dropboxApi.setMember(_member);
                    SearchDropbox searchDropBox = new SearchDropbox(FileListActivity.this,
                            _member, "/", mFilter.getText().toString(), 500, false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        searchDropBox.executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                new Void[0]);
                    } else {
                        searchDropBox.execute();
                    }
                    break;
                case BoxNet:
                    mSearchMode = true;
                    SearchBoxnet boxnetTask = new SearchBoxnet(FileListActivity.this, _member,
                            mFolderPath, mFilter.getText().toString());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        boxnetTask.executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                new Void[0]);
                    } else {
                        boxnetTask.execute();
                    }
                    break;
                // Search-all on Velveza is a server-side query built from the member and keyword
                // only, with no folder path.
                case Velveza:
                    String host = HelperLogin.getHost(_member);
                    GetSearchAllFileList fileListTask = new GetSearchAllFileList(
                            FileListActivity.this, host, ParamAiDataFiles
                                    .getSearchAllFileList(_member, mFilter.getText().toString()));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        fileListTask.executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                new Void[0]);
                    } else {
                        fileListTask.execute();
                    }
                    break;
                case GoogleDrive:
                    mSearchMode = true;
                    googleDriveApi = HelperGoogleDrive.getIntence(FileListActivity.this);
                    googleDriveApi.setAccountName(_member.getAcct());
                    SearchGoogleDrive searchGoogleDrive = new SearchGoogleDrive(FileListActivity.this, 
                            _member);
                    searchGoogleDrive.setKeyword(mFilter.getText().toString());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        searchGoogleDrive.executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                new Void[0]);
                    } else {
                        searchGoogleDrive.execute();
                    }
                    break;
                }
            }
        }
    }

    // Collapses the search views. If the filter row is open, it also restores the header, hides
    // the keyboard and leaves search mode. The menu must already be built, since this touches the
    // menu fields.
    public void goCancelSearch(View goCancelSearchView) {
        if (checkIsRecycled(mItemType)) {
            menu_recyclebin_search.collapseActionView();
            ((SearchView) menu_recyclebin_search.getActionView()).onActionViewCollapsed();
            mSearchType = "current";
        } else {
            searchItem_all.collapseActionView();
            searchItem_current.collapseActionView();
        }

        if (filterLayout.getVisibility() == View.VISIBLE) {
            mTxtFolderName.setText(mFolderName);
            toggle_IME(false);
            mSearchMode = false;
            mHeader.setVisibility(View.VISIBLE);
            filterLayout.setVisibility(View.GONE);
        }
    }

    // Handles the sort buttons in the sort popup. mPopupSortType must be the open popup, and the
    // wrapped adapter is refreshed after sorting.
    public void goSort(View sortView) {
        switch (sortView.getId()) {
        case R.id.sort_name_az:
            sort_list(sort_name_asc);
            break;
        case R.id.sort_name_za:
            sort_list(sort_name_desc);
            break;
        case R.id.sort_date_ol:
            sort_list(sort_date_asc);
            break;
        case R.id.sort_date_lo:
            sort_list(sort_date_desc);
            break;
        case R.id.sort_size_sl:
            sort_list(sort_size_asc);
            break;
        case R.id.sort_size_ls:
            sort_list(sort_size_desc);
            break;
        }

        mPopupSortType.dismiss();
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) mLsvFiles
                .getRefreshableView().getAdapter();
        MyFileListAdapter myFileListAdapter = (MyFileListAdapter) adapter
                .getWrappedAdapter();
        myFileListAdapter.notifyDataSetChanged();
    }

    // Typing alone does not start a search.
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    // Collapses the search view, copies the query into mFilter, where the search code reads it,
    // and starts the search. The navigation shows this folder as the parent of a search level.
    // Returns false so the SearchView also handles the submit.
    @Override
    public boolean onQueryTextSubmit(String query) {
        if (checkIsRecycled(mItemType)) {
            menu_recyclebin_search.collapseActionView();
            ((SearchView) menu_recyclebin_search.getActionView()).onActionViewCollapsed();
            mSearchType = "current";
        } else {
            searchItem_all.collapseActionView();
            searchItem_current.collapseActionView();
        }
        mFilter.setText(query);
        initSearch(null);
        setNavigationText(mFolderName, getString(R.string.SEARCH));
        return false;
    }

	// Builds the long-press action list for one item. The recycle bin offers only emptying. A
	// recycled item offers restore, remove, download, copy and move. Any other item adds mail
	// (except on a local host below version 320) and rename, and on Velveza outside the recycle
	// areas also compress, plus extract for compressed files.
	private void showActionListDialog(FileData file, final int index) {
		LinearLayout linearLayoutMain = new LinearLayout(this);
		linearLayoutMain.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

		final ListView listView = new ListView(this);
		listView.setFadingEdgeLength(0);

		ArrayList<Integer> list = new ArrayList<>();

		if (checkIsRecycleBin(file.getItemType())) {
			list.add(R.id.action_recycle_empty);
		} else {
			if (checkIsRecycled(file.getItemType())) {
				list.add(R.id.action_recycle_restore);
			} else {
				if (!HelperLogin.getHost(_member).contains("127.0.0.1")
						|| Integer.parseInt(HelperLogin.getVersion()) >= 320) {
					list.add(R.id.action_mail);
				}

				list.add(R.id.action_rename);
			}

			list.add(R.id.action_remove);

			// For the five listed clouds, download is offered on every item; another cloud type
			// offers it only on files.
			if (!file.getKind().equals(EnumFile.Kind.Folder)
					|| _cloudType.equals(EnumMember.Type.Velveza)
					|| _cloudType.equals(EnumMember.Type.Dropbox)
					|| _cloudType.equals(EnumMember.Type.GoogleDrive)
					|| _cloudType.equals(EnumMember.Type.BoxNet)
					|| _cloudType.equals(EnumMember.Type.FTP))
				list.add(R.id.action_download);

			list.add(R.id.action_copy);
			list.add(R.id.action_move);

			if (_cloudType.equals(EnumMember.Type.Velveza)
					&& !checkIsRecycled(file.getItemType())
					&& !checkIsRecycled(mItemType)) {
				if (file.getKind().equals(EnumFile.Kind.Compress)) {
					list.add(R.id.action_decompress);
				}

				list.add(R.id.action_compress);
			}
		}

		ActionListAdapter adapter = new ActionListAdapter(list, file);
		listView.setAdapter(adapter);
		linearLayoutMain.addView(listView);

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setView(linearLayoutMain).setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		// Picking an action makes it pending and runs it on this item through
		// actionMenuClickEvent.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				dialog.dismiss();

				ArrayList<Integer> list = ((ActionListAdapter) listView.getAdapter()).getList();
				mActionType = list.get(position);
				actionMenuClickEvent(index);
			}
		});

	}

	// Checks only the given item, sets the count to 1 and runs goAction as if Go were pressed.
	// Errors are printed and ignored, so a bad index leaves every check cleared.
	private void actionMenuClickEvent(int position) {
		try {
			for (int i = 0; i < mFileList.size(); i++) {
				mFileList.get(i).setChecked(false);
			}

			mFileList.get(position).setChecked(true);
			mCheckedCount = 1;

			mTxtSelectedItemCount.setText(getString(R.string.selected_items,
					mCheckedCount));

			goAction(null);
			menu_select_all.setVisible(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// True for the recycle bin itself and for recycled files and folders, tested by their bits.
	private boolean checkIsRecycled(int type) {
		if (checkItemTypeGroup(type, M_ITEM_TYPE_FILE_RECYCLED_BIN)
				|| checkItemTypeGroup(type, M_ITEM_TYPE_FILE_RECYCLED_FOLDER)
				|| checkItemTypeGroup(type, M_ITEM_TYPE_FILE_RECYCLED_FILE)) {
			return true;
		}

		return false;
	}

	private boolean checkIsRecycleBin(int type) {
		return checkItemTypeGroup(type, M_ITEM_TYPE_FILE_RECYCLED_BIN);
	}

	// Pads both values to 12-bit binary strings and reports whether they share a set bit
	private boolean checkItemTypeGroup(int type, int group) {
		// 0 against 0 counts as a match. Otherwise the test gives the same result as a bitwise AND
		// for values under 4096: type 10 (1010) against group 8 (1000) shares the top bit and
		// matches, while type 1 against 8 does not.
		if (type == 0 && group == 0) {
			return true;
		}

		String mBinType = Integer.toBinaryString(type);
		String mBinGroupType = Integer.toBinaryString(group);

		if (mBinType.length() < 12) {
			for (int i = mBinType.length(); i < 12; i++) {
				mBinType = "0" + mBinType;
			}
		}

		if (mBinGroupType.length() < 12) {
			for (int i = mBinGroupType.length(); i < 12; i++) {
				mBinGroupType = "0" + mBinGroupType;
			}
		}

		for (int i = 0; i < 12; i++) {
			if (mBinType.charAt(i) == '1'
					&& mBinType.charAt(i) == mBinGroupType.charAt(i)) {
				return true;
			}
		}

		return false;
	}

	// While a search view is expanded, the menu's search container item is hidden. Collapsing
	// shows it again and hides the keyboard.
	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		searchItem_container.setVisible(false);

		return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		searchItem_container.setVisible(true);
		toggle_IME(false);

		return true;
	}

	// Builds the download.cgi thumbnail URL for an item from the session id, the URL-encoded path,
	// a short side of le256 and whether to wait for generation. The scheme follows the app's
	// useSSLConnection flag rather than the member's SSL-only flag.
	private String createDisplayLink(Context context, Member member,
			FileData item, String host, boolean forceGenerate) {
		Map<String, Object> data = new HashMap<String, Object>();

		data.put("act", "thumbnail");
		data.put("sid", member.getSid());
		data.put("path",
				Utility.urlEncoder(item.getId()));
		data.put("preferred_short_side_length", "le256");
		data.put("wait_for_generating", forceGenerate);

		String param = WebUtils.parseToQueryString(data);

		String link = host + "/portal/apis/fileExplorer/download.cgi?" + param;
		link = ((AiDataApp) context.getApplicationContext()).useSSLConnection ? "https://"
				+ link : "http://" + link;

		return link;
	}

	// Polls the Velveza properties job by its pid. While the job is not done, it starts the next
	// poll at once, with no delay. When it is done, it stores the size divided by 1048576 as MB
	// and the raw size as bytes, closes the loading dialog and opens the folder picker.
	private class TaskGetPropertiesProgress extends
			UtilDownloadProperties.TaskGetPropertiesProgress {

		private ProgressDialog mDialog;

		public TaskGetPropertiesProgress(UtilDownloadProperties util,
				String param, ProgressDialog dialog) {
			util.super(FileListActivity.this, param);
			mDialog = dialog;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (isStatusDone) {
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}

				_setting.setDownloadSize(mSize / (1024 * 1024));
				_setting.setByteDownloadSize(mSize);

				startDownload();
			} else {
				new TaskGetPropertiesProgress(
						UtilDownloadProperties.getInstance(FileListActivity.this),
						ParamAiDataFiles.getFilePropertiesProgressParam(
								_member, mPid), mDialog)
						.execute();
			}
		}
	}

	// Shows a loading dialog for the properties request, then continues by cloud type. Velveza
	// hands the dialog to TaskGetPropertiesProgress; other clouds store the returned size and open
	// the folder picker.
	private class TaskGetProperties extends UtilDownloadProperties.TaskGetProperties {

		private ProgressDialog mDialog;

		/**
		 * Velveza form: the request carries the query built from the selected ids and parent.
		 */
		public TaskGetProperties(UtilDownloadProperties util, String param) {
			util.super(FileListActivity.this, param);
		}

		/**
		 * List form, used for clouds other than Velveza and Box.
		 */
		public TaskGetProperties(UtilDownloadProperties util,
				ArrayList<FileData> list) {
			util.super(FileListActivity.this, list);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mDialog = ProgressDialog.show(FileListActivity.this, "",
					getString(R.string.LOADING));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// For Velveza the size arrives through the progress poll. If the first request fails,
			// the download still starts with sizes of 0.
			if (_cloudType.equals(EnumMember.Type.Velveza)) {
				if (success) {
					new TaskGetPropertiesProgress(
							UtilDownloadProperties
									.getInstance(FileListActivity.this),
							ParamAiDataFiles.getFilePropertiesProgressParam(
									_member, mPid), mDialog).execute();
				} else {
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}

					_setting.setDownloadSize(0);
					_setting.setByteDownloadSize(0);

					startDownload();
				}
			} else {
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}

				_setting.setDownloadSize(mSize / (1024 * 1024));
				_setting.setByteDownloadSize(mSize);

				startDownload();
			}
		}
	}

	// Empties the recycle bin of the share named by the first segment of mFolderPath. A null reply
	// offers a retry with the same host and params. A session timeout offers to sign in again or
	// to return to the cloud list. Success broadcasts refresh_list, which the list receiver turns
	// into a reload, and ends edit mode.
	private class AiDataRecycleEmpty extends AiDataRecycle {
		Context mContext;
		String host;
		String params;

		public AiDataRecycleEmpty(Context context, String host, String params) {
			super(context, host, params, true);
			mContext = context;
			this.host = host;
			this.params = params;
		}

		@Override
		protected void onPreExecute() {
			// mFolderPath "/share1/bin" gives share id "share1"; the id is set before the base
			// task's onPreExecute runs.
			String relativePath = mFolderPath.substring(1);
			String mSharedFolderId = relativePath.contains("/") ? relativePath.substring(0,
					relativePath.indexOf("/")) : relativePath;

			setSharedFolderId(mSharedFolderId);

			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (!FileListActivity.this.isFinishing()) {
				if (result == null) {
					AlertDialog.Builder mBuilder = new AlertDialog.Builder(
							FileListActivity.this);
					mBuilder.setTitle(R.string.CONFIRMATION);
					mBuilder.setMessage(getString(R.string.msg_connect_time_out));

					mBuilder.setNegativeButton(R.string.cancel, null);
					mBuilder.setPositiveButton(R.string.RETRY,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									new AiDataRecycleEmpty(FileListActivity.this,
											host, params).execute();
								}
							});
					mBuilder.create().show();
				} else {
					try {
						JSONObject json = new JSONObject(result);

						// success is read as text; only "false" counts as failure, and error_code
						// then gives the reason.
						if (json.getString("success")
								.equalsIgnoreCase("false")) {
							int error_code = json
									.getInt("error_code");

							if (error_code == RetAiDataErrorMsg.ErrCode.LoginTimeOut.getValue()) {
								AlertDialog.Builder dialog = HelperDialog
										.getSimpleDialog(
												mContext,
												null,
												getString(R.string.msg_connect_time_out));
								dialog.setPositiveButton(
										getString(R.string.ok),
										lisReSigninCurrentVelvezaCloud);
								dialog.setNegativeButton(
										getString(R.string.cancel),
										lisBackCloudList);
								dialog.show();
							} else {
								String error = AiDataErrorMsgHandler.getErrorMsg(
										FileListActivity.this,
										Define.actErrorType.recycle_empty,
										error_code);

								new AlertDialog.Builder(mContext)
										.setTitle(R.string.CONFIRMATION)
										.setMessage("\n" + error + "\n")
										.setPositiveButton(
												R.string.OK,
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														dialog.dismiss();
													}
												}).show();
							}
						} else {
							Intent intent_refresh = new Intent(
									"refresh_list");
							intent_refresh.putExtra("action", "refresh_list");
							sendBroadcast(intent_refresh);

							setFileEdit(false);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	// Restores the checked recycled items and reports the outcome. Timeouts and session expiry are
	// handled as in AiDataRecycleEmpty. An AlreadyExists reply lets the user pick a conflict mode
	// and retries. Other errors build a message from the code and error_met, and success
	// broadcasts refresh_list and ends edit mode.
	private class AiDataRecycleRestore extends AiDataRecycle {
		Context mContext;
		String host;
		String params;

		public AiDataRecycleRestore(Context context, String host, String params) {
			super(context, host, params, false);
			mContext = context;
			this.host = host;
			this.params = params;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			Log.d(TAG, "result : " + result);
			if (!FileListActivity.this.isFinishing()) {
				if (result == null) {
					// connection problem
					AlertDialog.Builder mBuilder = new AlertDialog.Builder(
							FileListActivity.this);
					mBuilder.setTitle(R.string.CONFIRMATION);
					mBuilder.setMessage(getString(R.string.msg_connect_time_out));
					mBuilder.setNegativeButton(R.string.cancel, null);
					mBuilder.setPositiveButton(R.string.RETRY, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new AiDataRecycleRestore(FileListActivity.this, host, params).execute();
						}
					});
					mBuilder.create().show();
				} else {
					try {
						JSONObject json = new JSONObject(result);

						if (json.getString("success")
								.equalsIgnoreCase("false")) {
							int error_code = json
									.getInt("error_code");

							if (error_code == RetAiDataErrorMsg.ErrCode.LoginTimeOut.getValue()) {
								AlertDialog.Builder dialog = HelperDialog
										.getSimpleDialog(
												mContext,
												null,
												getString(R.string.msg_connect_time_out));
								dialog.setPositiveButton(
										getString(R.string.ok),
										lisReSigninCurrentVelvezaCloud);
								dialog.setNegativeButton(
										getString(R.string.cancel),
										lisBackCloudList);
								dialog.show();
							}
							// Let the user choose to skip, overwrite or rename, then restore again
							else if (error_code == RetAiDataErrorMsg.ErrCode.AlreadyExists.getValue()) {
										AlertDialog.Builder builder = new AlertDialog.Builder(
												mContext);
										View view = getLayoutInflater().inflate(
												getResources().getLayout(R.layout.dialog_recycle_restore),
												null);
										builder.setView(view);
										builder.setTitle(R.string.CONFIRMATION);

										RadioGroup rb_group = (RadioGroup) view
												.findViewById(R.id.rb_group);
										// The radio choice rewrites params with restore mode 1
										// (skip), 2 (overwrite) or 4 (rename). The listener is set
										// before skip is checked, so params start at mode 1.
										rb_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

													@Override
													public void onCheckedChanged(
															RadioGroup group,
															int checkedId) {
														switch (checkedId) {
														case R.id.rb_skip:
															params = ParamAiDataFiles.getRecycleRestoreParam(
																	_member,
																	mFileList,
																	1);
															break;
														case R.id.rb_overwrite:
															params = ParamAiDataFiles.getRecycleRestoreParam(
																	_member,
																	mFileList,
																	2);
															break;
														case R.id.rb_rename:
															params = ParamAiDataFiles.getRecycleRestoreParam(
																	_member,
																	mFileList,
																	4);
															break;
														default:
															break;
														}
													}
												});

										((RadioButton) view.findViewById(R.id.rb_skip)).setChecked(true);

										builder.setPositiveButton(R.string.OK,
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														dialog.dismiss();
														new AiDataRecycleRestore(mContext, host, params).execute();
													}
												});
										builder.setNegativeButton(
												R.string.CANCEL,
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														dialog.dismiss();
													}
												});
										builder.create().show();

								// Returning here keeps the generic error dialog below from showing
								// as well.
								return;
							}

							String errors = "";
							String cause_of_error = "";
							int error_met = -1;
							int mRestoreCount = 0;
							// error_met is read only when the reply text contains that key.
							if (result.contains("error_met")) {
								error_met = json
										.getInt("error_met");
							}

							// Counts checked items but stops at 2, since the count only chooses
							// between the single-item and multi-item wording.
							for (int i = 0; i < mFileList.size(); i++) {
								if (mFileList.get(i).isChecked()) {
									mRestoreCount++;
								}

								if (mRestoreCount >= 2) {
									break;
								}
							}

							// Some codes take their text from AiDataErrorMsgHandler, 5016 has a
							// fixed text, and 5034 and 5035 list causes from error_met. For any
							// other code, or when no cause applies, the number itself is shown.
							switch (error_code) {
							case 5005:
							case 5017:
							case 5025:
							case 5302:
							case 5602:
								cause_of_error = AiDataErrorMsgHandler
										.getErrorMsg(FileListActivity.this,
												Define.actErrorType.recycle_restore, error_code);
								break;

							case 5016:
								cause_of_error = getString(R.string.RESTORE_FLAG_EBADTYPE);
								break;

							case 5034:
							case 5035:
								String[] mErrorMessages = {
										getResources().getString(
												R.string.RESTORE_FLAG_OTHER),
										getResources()
												.getString(
														R.string.RESTORE_FLAG_ENAMETOOLONG),
										getResources().getString(
												R.string.RESTORE_FLAG_EBADTYPE),
										getResources()
												.getString(
														R.string.RESTORE_FLAG_EOVERLIMIT),
										getResources().getString(
												R.string.RESTORE_FLAG_EPERM) };
								if (error_met != -1) {
									// Each of the 5 bits of error_met selects one message
									String errCodes = Integer
											.toBinaryString(error_met);

									// error_met 5 is "101", padded to "00101", so causes 3 and 5
									// are listed: "3. " with the bad-type text and "5. " with the
									// permission text, each on its own line.
									if (errCodes.length() < 5) {
										for (int i = errCodes.length(); i < 5; i++) {
											errCodes = "0" + errCodes;
										}
									}

									for (int i = 0; i < 5; i++) {
										if (errCodes.charAt(i) == '1') {
											cause_of_error = cause_of_error
													+ String.valueOf(i + 1)
													+ ". "
													+ mErrorMessages[i] + "\n";
										}
									}
								}
								break;
							}

							if (mRestoreCount >= 2) {
								errors = getString(R.string.UNABLE_RESTORE_FILE_FOLDER)
										+ "\n"
										+ getString(R.string.CAUSE_OF_ERROR)
										+ ": \n"
										+ (cause_of_error
												.equalsIgnoreCase("") ? error_code
												: cause_of_error);
							} else {
								errors = getString(R.string.FILE_CANNOT_RESTORE)
										+ " \n"
										+ (cause_of_error
												.equalsIgnoreCase("") ? error_code
												: cause_of_error);
							}

							new AlertDialog.Builder(mContext)
									.setTitle(R.string.CONFIRMATION)
									.setMessage("\n" + errors + "\n")
									.setPositiveButton(
											R.string.OK,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													dialog.dismiss();
												}
											}).show();
						} else {
							Intent intent_refresh = new Intent(
									"refresh_list");
							intent_refresh.putExtra("action", "refresh_list");
							sendBroadcast(intent_refresh);

							setFileEdit(false);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	// Adapter for the list of file actions
	private class ActionListAdapter extends BaseAdapter{
		ArrayList<Integer> list;
		FileData file;
		public ActionListAdapter(ArrayList<Integer> list, FileData file){
			this.list = list;
			this.file = file;
		}
		/**
		 * The dialog's click handler reads the action id at the clicked position from this same
		 * list.
		 */
		public ArrayList<Integer> getList(){
			return this.list;
		}
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemsHolder holder = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.list_item_actions, null);
				holder = new ItemsHolder();
				holder.mActionIcon = (ImageView) convertView
						.findViewById(R.id.img_kind);
				holder.mActionName = (TextView) convertView
						.findViewById(R.id.txt_file_name);
				convertView.setTag(holder);
			} else {
				holder = (ItemsHolder) convertView.getTag();
			}

			final int actionID = list.get(position);

			// Depending on the action, set the proper icon and name.
			switch(actionID){
			case R.id.action_move:

				holder.mActionIcon.setImageResource(R.drawable.ic_action_move);
				holder.mActionName.setText(R.string.actions_move);

				break;

			case R.id.action_rename:

				holder.mActionIcon.setImageResource(R.drawable.ic_action_rename);
				holder.mActionName.setText(R.string.actions_rename);

				break;


			case R.id.action_remove:

				holder.mActionIcon.setImageResource(R.drawable.ic_action_remove);
				holder.mActionName.setText(R.string.actions_remove);

				break;


			case R.id.action_download:

				holder.mActionIcon.setImageResource(R.drawable.ic_action_download_disable);
				holder.mActionName.setText(R.string.actions_download);

				break;

			case R.id.action_copy:

				holder.mActionIcon.setImageResource(R.drawable.ic_action_copy);
				holder.mActionName.setText(R.string.actions_copy);

				break;

			case R.id.action_compress:

				holder.mActionIcon.setImageResource(R.drawable.ic_action_compress);
				holder.mActionName.setText(R.string.COMPRESS);

				break;

			case R.id.action_decompress:

				holder.mActionIcon.setImageResource(R.drawable.ic_action_extraction);
				holder.mActionName.setText(R.string.EXTRACT);

				break;

			case R.id.action_mail:

				holder.mActionIcon.setImageResource(R.drawable.icon_sharelink);
				holder.mActionName.setText(R.string.CREATE_SHARE_LINK);

				break;

			case R.id.action_recycle_restore:

				holder.mActionIcon.setImageResource(R.drawable.recycle_restore);
				holder.mActionName.setText(R.string.RECYCLE_RESTORE);

				break;

			case R.id.action_recycle_empty:

				holder.mActionIcon.setImageResource(R.drawable.recycle_empty);
				holder.mActionName.setText(R.string.RECYCLE_EMPTY);

				break;

			}

			return convertView;
		}

		public class ItemsHolder {
			ImageView 	mActionIcon;
			TextView 	mActionName;
		}
	}

	// Fetches a file into the app cache behind a horizontal progress dialog, then opens it with a
	// matching app. mFileSize is the expected length used for the progress percentage.
	public class Download extends AsyncTask<Void, Double, Boolean>{

		private String mUrl;
		private FileData mFile;
		private EnumFile.Kind mFileType;
		private String mFileName;
		private File mSaveFile;
		ProgressDialog waiting;
		private double mDownloadedSize = 0;
		private String error_msg = "";
		private int error_msg_code = 0;
		private double mFileSize;
		private boolean mIsCancel;

		public Download(String url, FileData file, String fileName, EnumFile.Kind fileType) {
			mUrl = url;
			mFile = file;
			mFileName = fileName;
			mFileType = fileType;
			mIsCancel = false;
		}

		/**
		 * Sets both cancellation flags; the FTP and Velveza copy loops stop only when both are
		 * set, or when the activity finishes or the stream ends.
		 */
		public void cancel(){
			mIsCancel = true;
			this.cancel(true);
		}
		/**
		 * Closes the cancel dialog once the task stops, unless the activity is finishing.
		 */
		@Override
		protected void onCancelled(Boolean result) 
		{
			super.onCancelled(result);

			if(mDialogCancel.isShowing() && !mThisActivity.isFinishing())
			{	
				mDialogCancel.dismiss();
	    		if(mDebugMode)
	    			Log.i("Async Stop","Cancel Dialog Show!!");
			}
		}
		/**
		 * Each run creates a new progress dialog. Its dismissal triggers lisDismissListener, which
		 * can cancel this task.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			waiting = new ProgressDialog(FileListActivity.this);

			waiting.setMessage(FileListActivity.this.getString(R.string.msg_waiting));
			waiting.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			waiting.setOnDismissListener(lisDismissListener);

			if(!waiting.isShowing())
				waiting.show();
		}

		/**
		 * Percent of the expected size: 512 KB of 2048 KB gives 25. With an expected size of 0,
		 * the division gives NaN or infinity, which intValue turns into 0 or the largest int.
		 */
		@Override
		protected void onProgressUpdate(Double... values) 
		{
			super.onProgressUpdate(values);

			Double rate = (values[0] / mFileSize) * 100;
			waiting.setProgress(rate.intValue());
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			InputStream 			inputStream;
			HttpURLConnection 		localHttpURLConnection;
			URL 					localUrl = null;
			FileOutputStream 		fileOutput;

			try {
				// A URL object is built only for Google Drive and Velveza; Dropbox, FTP and Box
				// pass the id or link to their helpers.
				if(!_member.getMemType().equals(EnumMember.Type.Dropbox) && !_member.getMemType().equals(EnumMember.Type.FTP) && 
						!_member.getMemType().equals(EnumMember.Type.BoxNet))
				{
					// URL transform
					localUrl = new URL(mUrl);
				}
				// create storage directory
				File cacheDir = HelperFile.getCachePath(mThisActivity, mFileType.toString());
				// Files go in a cache folder per kind, created when missing, and
				// HelperFile.createFilePath picks the file's path inside it.
				if(!cacheDir.exists())
					cacheDir.mkdirs();

				// if created then to set path of file storage. 
				String saveFilePath = HelperFile.createFilePath(cacheDir, mFileName);
				mSaveFile = new File(saveFilePath);

				if(mDebugMode)
				{
					Log.w("Download" , mUrl);
					Log.w("Download" , mSaveFile.getAbsolutePath());
				}

				// Dropbox downloads in a single call through dropboxApi, which getFileLink set up;
				// no progress is published.
				if(_member.getMemType().equals(EnumMember.Type.Dropbox))
				{
					dropboxApi.download(mSaveFile, mFile.getId());
				}
				// For Google Drive download file.
				else if(_member.getMemType().equals(EnumMember.Type.GoogleDrive))
				{
					// Google Drive copies 1 KB chunks until read returns 0 or less, publishing the
					// running total after each chunk.
					mFileSize = mFile.getSize();
					inputStream = HelperGoogleDrive.download(googleDriveApi.getDriveService(), mUrl);

					byte[] buffer = new byte[1024];
					int bufferLength = 0;
					fileOutput = new FileOutputStream(mSaveFile);

					while((bufferLength = inputStream.read(buffer)) > 0)
					{
						fileOutput.write(buffer, 0, bufferLength);
						mDownloadedSize += bufferLength;

						publishProgress(mDownloadedSize);						
					}
					fileOutput.close();
					inputStream.close();
				}
				else if(_member.getMemType().equals(EnumMember.Type.BoxNet))
				{
					mFileSize = mFile.getSize();
					inputStream = HelperBoxNet.download(mUrl);

					byte[] buffer = new byte[1024];
					int bufferLength = 0;
					fileOutput = new FileOutputStream(mSaveFile);

					// Box also stops when the task is cancelled or the activity is finishing.
					while(!this.isCancelled() && !mThisActivity.isFinishing())
					{
						if((bufferLength = inputStream.read(buffer)) <= 0)
							break;

						fileOutput.write(buffer, 0, bufferLength);
						mDownloadedSize += bufferLength;

						publishProgress(mDownloadedSize);						
					}
					fileOutput.close();
					inputStream.close();
				}
				else if(_member.getMemType().equals(EnumMember.Type.FTP))
				{
					mFileSize = mFile.getSize();
					inputStream = HelperFTP.download(mUrl);

					byte[] buffer = new byte[1024];
					int bufferLength = 0;
					fileOutput = new FileOutputStream(mSaveFile);

					if(inputStream == null && mDebugMode)
						Log.i("IS is null", "FTP InputStream is null");
					
					// FTP keeps reading while either cancel flag is clear, and stops when the
					// activity finishes or the stream ends. It then completes the transfer command
					// and disconnects.
					while(!mIsCancel || !this.isCancelled())
					{
						if(mThisActivity.isFinishing())
							break;
						
						if((bufferLength = inputStream.read(buffer)) <= 0)
							break;

						fileOutput.write(buffer, 0, bufferLength);
						mDownloadedSize += bufferLength;

						publishProgress(mDownloadedSize);						
					}
					fileOutput.close();
					inputStream.close();
					HelperFTP.completCommand();
					HelperFTP.disConnected();
				}
				// For VELVEZA
				else
				{
					// Velveza uses the app-wide SSL flag to choose the connection type.
					if(((AiDataApp)getApplicationContext()).useSSLConnection)
					{
						HttpsURLConnection https = (HttpsURLConnection ) localUrl.openConnection();
						localHttpURLConnection = https;
					}
					else
					{
						localHttpURLConnection = 
								(HttpURLConnection)localUrl.openConnection();
					}

					localHttpURLConnection.setConnectTimeout(WebConf.CONNECT_TIME);
					localHttpURLConnection.setRequestMethod("GET");

					// Add HTTP Headers;
					localHttpURLConnection
					.setRequestProperty("Accept", WebConf.HEADER_ACCEPT_LOAD);
					localHttpURLConnection.setRequestProperty("Referer", mUrl);
					localHttpURLConnection.setRequestProperty("Accept-Charse", "utf-8");
					localHttpURLConnection.setRequestProperty("Connection", "Keep-Alive");
					// Connect;
					int statusCode = localHttpURLConnection.getResponseCode();

					// Follow a redirect over HTTPS
					if(statusCode/100 == 3){
						String location =
								localHttpURLConnection.getHeaderField("Location");
						localUrl = new URL(location);
						HttpsURLConnection https = (HttpsURLConnection ) localUrl.openConnection();
						localHttpURLConnection = https;
					}

					int retCode = localHttpURLConnection.getResponseCode();

					// Only 200 and 206 continue; any other code returns false.
					if(retCode != HttpURLConnection.HTTP_OK && retCode != HttpURLConnection.HTTP_PARTIAL){
						return false;
					}

					// Get content length;
					mFileSize = localHttpURLConnection.getContentLength();

					// An unknown length returns null, which onPostExecute treats like a failure.
					if(mFileSize == -1)
						return null;

					fileOutput = new FileOutputStream(mSaveFile);
					inputStream = new BufferedInputStream(localHttpURLConnection.getInputStream(), 8192);

					byte[] buffer = new byte[1024];
					int bufferLength = 0;

					while(!mIsCancel || !this.isCancelled())
					{
						if(mThisActivity.isFinishing())
							break;

						if((bufferLength = inputStream.read(buffer)) <= 0)
							break;

						fileOutput.write(buffer, 0, bufferLength);
						mDownloadedSize += bufferLength;

						publishProgress(mDownloadedSize);
					}

					fileOutput.flush();
					fileOutput.close();
					inputStream.close();
				}
				return true;

			} catch (MalformedURLException e) {
				if(mDebugMode)
					Log.e("Download", e.toString());
			} catch (IOException e) {
				if(mDebugMode)
					Log.e("Download", e.toString());
			} catch (NullPointerException e) {
				if(mDebugMode)
					e.printStackTrace();
			}

			// URL, I/O and null-pointer failures end up here; other exceptions are not caught in
			// this method.
			return false;

		}

		/**
		 * Closes the dialogs, then opens the saved file on success. On failure, Velveza shows an
		 * error toast. mDownload is cleared either way.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if(!mThisActivity.isFinishing())
			{
				if(waiting.isShowing())
					waiting.dismiss();

				if(mDialogCancel.isShowing())
					mDialogCancel.dismiss();
			}
			
			if(result != null && result)
			{
				mFile.setFilePath(mSaveFile.getAbsolutePath());
				mFile.setDownloadLink(mUrl);

				Intent intent = new Intent(Intent.ACTION_VIEW);
				
				if(mDebugMode)
					Log.i(TAG, this.mFileType.toString());
				
				boolean isOverThenM = false;
				Uri uri = null;
				
				// From Android M on, the file is shared through the app's FileProvider with a read
				// grant instead of a file URI.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					isOverThenM = true;

				// Open file with user selected app		
				uri = Uri.fromFile(mSaveFile);
				
				if(isOverThenM)
				{
					uri = FileProvider.getUriForFile(FileListActivity.this, "com.velveza.nasdata.provider", mSaveFile);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				
				switch(this.mFileType)
				{
				case Video:
				case Audio:
					intent.setDataAndType(uri, "video/*");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
					break;
				case Graph:
					intent.setDataAndType(uri, "image/*");
					break;
				case Document:

					// Document types are chosen by substring of the URI. ".docx" also contains
					// ".doc", and ".xlsx" contains ".xls", so each pair lands in its first branch.
					if(uri.toString().contains(".doc") || uri.toString().contains(".docx")) {
						// Word document
						intent.setDataAndType(uri, "application/msword");
					} else if(uri.toString().contains(".pdf")) {
						// PDF file
						intent.setDataAndType(uri, "application/pdf");
					} else if(uri.toString().contains(".ppt") || uri.toString().contains(".pptx")) {
						// Powerpoint file
						intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
					} else if(uri.toString().contains(".xls") || uri.toString().contains(".xlsx")) {
						// Excel file
						intent.setDataAndType(uri, "application/vnd.ms-excel");
					} else {
						intent.setDataAndType(uri, "application/*");
					}    

					break;
				// Music, images and text open in MediaActivity, which receives the file with the
				// local path set above.
				case Music:
				case Image:
				case Text:
					intent = getMediaIntent(mFile);
					break;			
				case APK:
					intent.setDataAndType(uri, "application/vnd.android.package-archive");
					break;
				case VCard:
					intent.setDataAndType(uri, "text/x-vcard");
					break;
				default:					
					intent.setDataAndType(uri, "application/*");
					break;
				}				

				// Check is there exist any intent which could handle this action
				if (intent != null && intent.resolveActivity(getPackageManager()) != null) {

					// Start a new activity to handle this intent
					startActivity(intent);
				} else {
					// Without an app to handle the intent, a warning shows instead.
					AlertDialog dialog = HelperDialog.getSimpleDialog(FileListActivity.this, getString(R.string.warn), getString(R.string.No_Activity_found_to_handle_Intent)).create();
					dialog.show();
				}

			} else {
				if(_cloudType == EnumMember.Type.Velveza)
					HelperDialog.toast(mThisActivity, RetAiDataErrorMsg.getErrorMsg(mThisActivity, error_msg_code));
			}

			mDownload = null;
		}

	}

	// Row adapter over the file list. mIsOpenCheck means edit mode; in it, each row's checkbox
	// visibility follows mActionType and the item, animating only when the visibility changes.
	// Rows show a kind icon or thumbnail, and files also get a size and date line.
	class MyFileListAdapter extends BaseAdapter{
		private Activity mActivity;
		private ArrayList<FileData> mFiles;
		private EnumMember.Type mType = EnumMember.Type.Velveza;
		private boolean mIsOpenCheck = false;

		public MyFileListAdapter(Activity activity, ArrayList<FileData> filelist, EnumMember.Type type){
			mActivity = activity;
			mFiles = filelist;
			mType = type;
		}

		public void setOpenCheck(boolean open){

			mIsOpenCheck = open;
		}

		public boolean isOpenCheck(){

			return mIsOpenCheck;
		}

		@Override
		public int getCount() {

			return mFiles.size();
		}

		@Override
		public Object getItem(int position) {

			return mFiles.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		/**
		 * Replaces the list reference without notifying; callers then call notifyDataSetChanged.
		 */
		public void setContent(ArrayList<FileData> filelist){
			mFiles = filelist;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ItemHolder holder;
			if(convertView == null){
				convertView = mActivity.getLayoutInflater().inflate(R.layout.list_item_files, null);
				holder = new ItemHolder();
				holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.rlv_file_item);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.chk_selected);
				holder.imgIcon = (ImageView) convertView.findViewById(R.id.img_kind);
				holder.fileName = (TextView) convertView.findViewById(R.id.txt_file_name);
				holder.fileLayout = (RelativeLayout) convertView.findViewById(R.id.llv_file_data);
				holder.fileSize = (TextView) convertView.findViewById(R.id.txt_file_size);
				holder.fileModTime = (TextView) convertView.findViewById(R.id.txt_file_modify_time);
				convertView.setTag(holder);
			}else{
				holder = (ItemHolder) convertView.getTag();
			}

			FileData file = mFiles.get(position);


			// Mail, compress, rename and remove show checkboxes on every row except the recycle
			// bin. Download on the five listed clouds shows them on all rows, and decompress only
			// on compressed files.
			if(isOpenCheck()){
				switch(mActionType){
				case R.id.action_mail:
				case R.id.action_compress:
				case R.id.action_rename:
				case R.id.action_remove:

					//recycle Bin can not use it.
					if(checkIsRecycleBin(file.getItemType())){

						holder.checkBox.setVisibility(View.GONE);

						break;
					}
					if(holder.checkBox.getVisibility() == View.GONE){
						holder.checkBox.setVisibility(View.VISIBLE);
						holder.itemLayout.setAnimation(AnimationUtils.loadAnimation(FileListActivity.this, R.anim.anim_checkbox_open));
					}
					break;

				case R.id.action_create_folder:
				case R.id.action_upload:
				case R.id.action_sort:
				case R.id.action_select_all:
					if(holder.checkBox.getVisibility() == View.VISIBLE){
						holder.checkBox.setVisibility(View.GONE);
						holder.itemLayout.setAnimation(AnimationUtils.loadAnimation(FileListActivity.this, R.anim.anim_checkbox_close));
					}
					break;

				case R.id.action_copy:
				case R.id.action_move:
					if(holder.checkBox.getVisibility() == View.GONE){
						holder.checkBox.setVisibility(View.VISIBLE);
						holder.itemLayout.setAnimation(AnimationUtils.loadAnimation(FileListActivity.this, R.anim.anim_checkbox_open));
					}
					break;
				case R.id.action_download:
					if (!file.getKind().equals(EnumFile.Kind.Folder)
							|| _cloudType.equals(EnumMember.Type.Velveza)
							|| _cloudType.equals(EnumMember.Type.Dropbox)
							|| _cloudType.equals(EnumMember.Type.FTP)
							|| _cloudType.equals(EnumMember.Type.GoogleDrive)
							|| _cloudType.equals(EnumMember.Type.BoxNet)) {
						if (holder.checkBox.getVisibility() == View.GONE) {
							holder.checkBox.setVisibility(View.VISIBLE);
							holder.itemLayout.setAnimation(AnimationUtils.loadAnimation(FileListActivity.this, R.anim.anim_checkbox_open));
						}
					} else {
						if (holder.checkBox.getVisibility() == View.VISIBLE) {
							holder.checkBox.setVisibility(View.GONE);
							holder.itemLayout.setAnimation(AnimationUtils.loadAnimation(FileListActivity.this, R.anim.anim_checkbox_close));
						}
					}
					break;

				case R.id.action_decompress:
					if(file.getKind().equals(EnumFile.Kind.Compress)){
						if(holder.checkBox.getVisibility() == View.GONE){
							holder.checkBox.setVisibility(View.VISIBLE);
							holder.itemLayout.setAnimation(AnimationUtils.loadAnimation(FileListActivity.this, R.anim.anim_checkbox_open));
						}
					}else{
						if(holder.checkBox.getVisibility() == View.VISIBLE){
							holder.checkBox.setVisibility(View.GONE);
							holder.itemLayout.setAnimation(AnimationUtils.loadAnimation(FileListActivity.this, R.anim.anim_checkbox_close));
						}
					}
					break;

				case R.id.action_recycle_restore:
				case R.id.action_location:

					if(holder.checkBox.getVisibility() == View.GONE){
						holder.checkBox.setVisibility(View.VISIBLE);
						holder.itemLayout.setAnimation(AnimationUtils.loadAnimation(FileListActivity.this, R.anim.anim_checkbox_open));
					}
					break;

				default:
					break;

				}
			}else{
				if(holder.checkBox.getVisibility() == View.VISIBLE){
					holder.checkBox.setVisibility(View.GONE);
					holder.itemLayout.setAnimation(AnimationUtils.loadAnimation(FileListActivity.this, R.anim.anim_checkbox_close));
				}
			}
			holder.checkBox.setChecked(file.isChecked());
			holder.fileName.setText(file.getName());
			holder.fileLayout.setVisibility(View.GONE);


			String host = HelperLogin.getHost(_member);


			String link = null;
			// Servers at version 322 or above use the thumbnail API. Older servers use the preview
			// parameters, with the app's SSL flag choosing the scheme. Google Drive rows use the
			// file's own thumbnail path instead.
			if (Integer.parseInt(HelperLogin.getVersion()) >= 322)
				link = createDisplayLink(FileListActivity.this, _member, file, host, false);
			else {
				link = host;
				link += "/portal/apis/fileExplorer/download.cgi?";
				link += ParamAiDataFiles.getPreviewFileParam(_member, file.getId(), file.getName());

				if (((AiDataApp) mActivity.getApplicationContext()).useSSLConnection) {
					link = "https://" + link;
				} else {
					link = "http://" + link;
				}
			}

			LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(Utility.convertDpToPixel(45, FileListActivity.this), Utility.convertDpToPixel(45, FileListActivity.this));

			holder.imgIcon.setLayoutParams(para);
			if(_cloudType.equals(EnumMember.Type.GoogleDrive)){
				link = file.getThumbnailPath();
			}

			if (!file.getKind().equals(EnumFile.Kind.Folder)) {
				//set image
				switch(file.getKind()){
				case Compress:
					holder.imgIcon.setImageResource(R.drawable.ic_file_type_compress);
					break;

				case Video:
					holder.imgIcon.setImageResource(R.drawable.ic_file_type_video);
					break;

				case Music:
				case Audio:
					holder.imgIcon.setImageResource(R.drawable.ic_file_type_music);
					break;

				case Image:
				case Graph:
					holder.imgIcon.setImageResource(R.drawable.ic_file_type_image);
					holder.imgIcon.setLayoutParams(new LinearLayout.LayoutParams(Utility.convertDpToPixel(50, FileListActivity.this), Utility.convertDpToPixel(50, FileListActivity.this)));

					// Dropbox and Box load thumbnails through their helpers by file id; other
					// clouds load the link built above.
					if(_cloudType.equals(EnumMember.Type.Dropbox)){
						if(dropboxApi == null){
							dropboxApi = new HelperDropbox(FileListActivity.this);
						}
						dropboxApi.displayThumbnail(holder.imgIcon, file.getId(), imageLoader, options);
					}else if(_cloudType.equals(EnumMember.Type.BoxNet)){
						HelperBoxNet.displayThumbnail(holder.imgIcon, file.getId(), imageLoader, options);
					}else{
						imageLoader.displayImage(link, holder.imgIcon, options, animateFirstDisplayListener);
					}
					break;

				default:
					holder.imgIcon.setImageResource(R.drawable.ic_file_type_other);
					break;
				}

				//set Txt
				holder.fileLayout.setVisibility(View.VISIBLE);

				// Velveza and Box show the size with a unified timestamp. Google Drive does the
				// same but hides the line for size 0. Dropbox and the rest show the raw modify
				// time.
				String date = HelperTimer.unifiedTimeStamp(FileListActivity.this, file.getModifyTime(), mType);
				switch(mType){
					case Velveza:
					case BoxNet:
						holder.fileSize.setText(file.getFileSize() + " - " + date);
						break;

					case Dropbox:
						holder.fileSize.setText(file.getFileSize() + " - " + file.getModifyTime());
						break;

					case GoogleDrive:
						holder.fileSize.setVisibility(file.getSize() == 0 ? View.GONE : View.VISIBLE);
						holder.fileSize.setText(file.getFileSize() + " - " + date);
						break;

					default:
						holder.fileSize.setText(file.getFileSize() + " - " + file.getModifyTime());
						break;
				}

				holder.fileModTime.setText("");
			} else {
				//recycle bin
				if (checkIsRecycleBin(file.getItemType())) {
					// Folder rows keep the size line hidden; the recycle bin gets its own icon.
					holder.imgIcon.setImageResource(R.drawable.ic_recycle_bin);
				} else {
					holder.imgIcon.setImageResource(R.drawable.ic_file_type_folder);
				}
			}

			return convertView;
		}



		public class ItemHolder{
			RelativeLayout itemLayout;
			CheckBox checkBox;
			ImageView imgIcon;
			TextView fileName;
			RelativeLayout fileLayout;
			TextView fileSize;
			TextView fileModTime;
		}
	}

	// After the Box file details load, opens the file by its shared-link URL. The FileData passed
	// to the second constructor supplies the name and kind.
	public class GetBoxnetFile extends BoxnetGetFile {
		private FileData mFile;

		public GetBoxnetFile(Activity activity, Member member, String fileId) {
			super(activity, member, fileId);
		}

		public GetBoxnetFile(Activity activity, Member member, String fileId, FileData file) {
			super(activity, member, fileId);
			mFile = file;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			openFile(getFile().getSharedLink().getUrl(), mFile, mFile.getName(), mFile.getKind());
		}
	}

	// Fetches a Dropbox link for the file in the background behind a waiting dialog, then passes
	// it to openFile.
	public class getDropBoxLink extends AsyncTask<FileData, Void, String>
	{
		FileData file;
		ProgressDialog mDialog;

		public getDropBoxLink(FileData file)
		{
			this.file = file;
			mDialog = new ProgressDialog(FileListActivity.this);
			mDialog.setMessage(getString(R.string.msg_waiting));
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if (mDialog != null && !mDialog.isShowing())
			{
				mDialog.show();
			}
		}

		@Override
		protected String doInBackground(FileData... params)
		{
			return dropboxApi.getLink(file);
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if (mDialog.isShowing())
			{
				mDialog.dismiss();
			}
			openFile(result, file, file.getName(), file.getKind());
		}
	}

	// On success, mails every link the share task collected; on failure, toasts the task's error.
	private class GetDropboxShareLink extends DropboxShare {

		public GetDropboxShareLink(Activity activity, Member member, ArrayList<FileData> files) {
			super(activity, member, files);
		}

		@Override
		protected void onPostExecute(RetAiDataError result) {
			super.onPostExecute(result);
			if (result != null && result.isSuccess()) {
				sendEmail(getLinks());
			} else {
				HelperDialog.toast(mThisActivity, result.getErrMsg());
			}
		}
	}

	// Mails the first returned link. A failure shows the server's error text, and a null result
	// does nothing.
	private class GetShareLink extends AiDataShareLink{

		public GetShareLink(Context context, String host, String params, String postData) {
			super(context, host, params, postData);
		}

		@Override
		protected void onPostExecute(RetAiDataShareLink result) {
			super.onPostExecute(result);
			if(result != null){
				if(result.isSuccess() && result.getDatas().size() > 0){
					sendEmail(result.getDatas().get(0).getLink());
				}else{
					HelperDialog.toast(mThisActivity, RetAiDataErrorMsg.getErrorMsg(mThisActivity, result.getErrCode()));
				}
			}
		}
	}

	// Signs in to the target Dropbox account for a cross-account copy or move. On success, when a
	// target member was chosen (id not -1), it records this member as the target and opens
	// FileActionActivity. On failure it shows the login error.
	private class ActDropboxAction extends GetDropbox{
		private EnumFile.Actions mActions;
		public ActDropboxAction(Member member, HelperDropbox api, EnumFile.Actions actions) {
			super(member, api);
			mActions = actions;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (FileListActivity.this.mDialog.isShowing()) {
				FileListActivity.this.mDialog.dismiss();
			}

			if(result){
				AiDataApp app = (AiDataApp)getApplication();
				if(app.getSelectedMemberId() != -1){
					app.setSelectedMemberId(mMember.getId());

					goCopyOrMoveActions(mActions);
				}
			}else{
				showLoginError(null);
			}
		}
	}

	// After a successful delete, the deleted items leave mFileList at once, the folder reloads and
	// edit mode ends. An error shows the server's message.
	public class DelDropboxFiles extends DropboxDelete {

		public DelDropboxFiles(Activity activity, Member member, ArrayList<FileData> files) {
			super(activity, member, files);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!mDialogDelete.isShowing()) {
				mDialogDelete.show();
			}
		}

		@Override
		protected void onPostExecute(RetAiDataError result) {
			super.onPostExecute(result);
			if(mDialogDelete.isShowing()){
				mDialogDelete.dismiss();
			}
			if(result != null){
				if(result.isSuccess()){
					AiDataApp app = (AiDataApp)getApplication();
					mFileList.removeAll(app.getSelectedAction());
					setFileList(mSearchMode);
					removeEditMode();
				}else{
					HelperDialog.toast(mThisActivity, RetAiDataErrorMsg.getErrorMsg(mThisActivity, result.getErrCode()));
				}
			}
		}
	}

	// Same flow as the Dropbox delete, for Box.
	public class DelBoxnetFiles extends BoxnetDelete {

		public DelBoxnetFiles(Member member, ArrayList<FileData> files) {
			super(FileListActivity.this, member, files);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!mDialogDelete.isShowing()) {
				mDialogDelete.show();
			}
		}

		@Override
		protected void onPostExecute(RetAiDataError result) {
			super.onPostExecute(result);
			if(mDialogDelete.isShowing()){
				mDialogDelete.dismiss();
			}
			if(result != null){
				if(result.isSuccess()){
					AiDataApp app = (AiDataApp)getApplication();
					mFileList.removeAll(app.getSelectedAction());
					setFileList(mSearchMode);
					removeEditMode();
				}else{
					HelperDialog.toast(mThisActivity, RetAiDataErrorMsg.getErrorMsg(mThisActivity, result.getErrCode()));
				}
			}
		}
	}

	// Google Drive delete: dismisses the shared delete dialog if it is showing, then follows the
	// same success and error handling.
	public class DelGoogleDriveFiles extends GoogleDriveDelete {

		public DelGoogleDriveFiles(Activity activity, Member member, ArrayList<FileData> files) {
			super(activity, member, files);
		}

		@Override
		protected void onPostExecute(RetAiDataError result) {
			super.onPostExecute(result);
			if(mDialogDelete.isShowing()){
				mDialogDelete.dismiss();
			}
			if(result != null){
				if(result.isSuccess()){
					AiDataApp app = (AiDataApp)getApplication();
					mFileList.removeAll(app.getSelectedAction());
					setFileList(mSearchMode);
					removeEditMode();
				}else{
					HelperDialog.toast(mThisActivity, RetAiDataErrorMsg.getErrorMsg(mThisActivity, result.getErrCode()));
				}
			}
		}
	}

	// FTP delete acts only on success: the list is trimmed, the folder reloads and edit mode ends.
	public class DelFTPFiles extends FTPDelete{
		public DelFTPFiles(Activity activity, Member member, ArrayList<FileData> files) {
			super(activity, member, files);
		}

		@Override
		protected void onPostExecute(RetAiDataError result) {
			super.onPostExecute(result);
			if(result.isSuccess()){
				AiDataApp app = (AiDataApp)getApplication();
				mFileList.removeAll(app.getSelectedAction());
				FileListActivity.this.setFileList(mSearchMode);
				removeEditMode();
			}
		}
	}

	// Velveza delete over the item stack, passing the member's SSL-only flag. A null result is
	// reported as a connection timeout.
	private class DelFiles extends AiDataDelete{

		public DelFiles(Context context, String host, String params, String postData, Stack stack) {
			super(context, host, params, postData, _member.getSSLOnly(), stack, _member);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(!mDialogDelete.isShowing()){
				mDialogDelete.show();
			}
		}

		@Override
		protected void onPostExecute(RetAiDataDelete result) {
			super.onPostExecute(result);
			if(mDialogDelete.isShowing()){
				mDialogDelete.dismiss();
			}
			if(result != null){
				if(result.isSuccess()){
					AiDataApp app = (AiDataApp)getApplication();
					mFileList.removeAll(app.getSelectedAction());
					setFileList(mSearchMode);
					removeEditMode();
				}else{
					HelperDialog.toast(FileListActivity.this, RetAiDataErrorMsg.getErrorMsg(FileListActivity.this, result.getErrCode()));
				}
			}else{
				HelperDialog.toast(FileListActivity.this, getString(R.string.msg_connect_time_out));
			}
		}
	}

	// Shows FTP search results. Error code -500 is reported as a login failure: the FTP client
	// disconnects and the activity finishes.
	public class SearchFTP extends FTPSearch{
		public SearchFTP(Activity activity, Member member, String path, String condition) {
			super(activity, member, path, condition);
		}

		/**
		 * Refresh mode skips the base task's onPreExecute; the other list and search tasks below
		 * do the same.
		 */
		@Override
		protected void onPreExecute() {
			if(!mRefreshMode){
				super.onPreExecute();
			}
		}

		@Override
		protected void onPostExecute(RetAiDataError result) {
			super.onPostExecute(result);

			if (result.isSuccess()) {
				FileListActivity.this.mFileList = getFileList();
				setListView();
			}else{
				if (result.getErrCode() == -500){
					Toast.makeText(FileListActivity.this, getString(R.string.msg_login_error), Toast.LENGTH_LONG).show();
					if(mFTP != null && mFTP.getClient() != null){
						try {
							mFTP.getClient().disconnect();
						} catch (IOException e) {
							if(mDebugMode ){
								e.printStackTrace();
							}
						}
					}
					finish();
				}
			}
		}
	}

    // Signs in again to the current server
    DialogInterface.OnClickListener lisReSigninCurrentVelvezaCloud = new DialogInterface.OnClickListener() {
        // Used by the session-timeout dialogs: signs in again to the current member's server.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            mLogin.init_loginExistedServer(_member);
        }
    };

    // Replaces the list with the Box search results; a failure leaves the list as it was.
    public class SearchBoxnet extends BoxnetSearch {

        public SearchBoxnet(Activity activity, Member member,
                String folderID, String keyword) {
            super(activity, member, folderID, keyword);
        }

        @Override
        protected void onPreExecute() {
            if (!mRefreshMode) {
                super.onPreExecute();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                mFileList = getFileList();
                setListView();
            }
        }

    }

    // Ends the pull-to-refresh animation whatever the outcome, then shows the folder on success.
    public class GetBoxnetFileList extends BoxnetGetFileList {
        public GetBoxnetFileList(Activity activity, Member member,
                String folder_id) {
            super(activity, member, folder_id);
        }

        @Override
        protected void onPreExecute() {
            if (!mRefreshMode)
                super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);

            mLsvFiles.onRefreshComplete();
            if (isSuccess) {
                mFileList = getFileList();
                setListView();
            }
        }
    }

    // Replaces the list with the Google Drive search results.
    public class SearchGoogleDrive extends GoogleDriveSearch {

        public SearchGoogleDrive(Activity activity, Member member) {
            super(activity, member);
        }

        public SearchGoogleDrive(Activity activity, Member member, String currentFolder) {
            super(activity, member, currentFolder);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                mFileList = getFileList();
                setListView();
            } else {
                // A failure that carries an authorization intent launches it with request code
                // REQUEST_GOOGLE_DRIVE_AUTH. The flag records that Drive access is not authorized
                // for now.
                if (getAuthIntent() != null) {
                    startActivityForResult(getAuthIntent(), REQUEST_GOOGLE_DRIVE_AUTH);
                    mIsGoogleDriveAuthed = false;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            if (!mRefreshMode) {
                super.onPreExecute();
            }
        }

    }

	// *********************
	// * Google Drive *
	// *********************
	public class GetGoogleDriveFileList extends GoogleDriveGetFileList
	{

		/**
		 * This form lists the Drive root; the form with an id lists that folder.
		 */
		public GetGoogleDriveFileList(Activity a, Member m)
		{
			super(a, m);
		}

		public GetGoogleDriveFileList(Activity a, Member m, String id)
		{
			super(a, m, id);
		}

		@Override
		protected void onPreExecute()
		{
			if (!mRefreshMode)
				super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);

			mLsvFiles.onRefreshComplete();

			if (result)
			{
				mFileList = getFileList();
				setListView();
			}
			else
			{
				// On failure with an auth intent, the user is sent to authorise (request code
				// REQUEST_GOOGLE_DRIVE_AUTH) and the account is marked unauthorised until that
				// returns.
				if (getAuthIntent() != null)
				{
					startActivityForResult(getAuthIntent(), REQUEST_GOOGLE_DRIVE_AUTH);
					mIsGoogleDriveAuthed = false;
				}
			}
		}
	};

    // Ends the refresh animation and shows the folder on success. A -500 login failure disconnects
    // and finishes the activity, as in SearchFTP.
    public class GetFTPFileList extends FTPGetFileList {
        public GetFTPFileList(Activity activity, Member member, String path) {
            super(activity, member, path);
        }

        @Override
        protected void onPreExecute() {
            if (!mRefreshMode)
                super.onPreExecute();
        }

        @Override
        protected void onPostExecute(RetAiDataError error) {
            super.onPostExecute(error);

            mLsvFiles.onRefreshComplete();

            if (error.isSuccess()) {
                mFileList = getFileList();
                setListView();
            } else {
                if (error.getErrCode() == -500) {
                    Toast.makeText(FileListActivity.this,
                            getString(R.string.msg_login_error),
                            Toast.LENGTH_LONG).show();
                    if (mFTP != null && mFTP.getClient() != null) {
                        try {
                            mFTP.getClient().disconnect();
                        } catch (IOException e) {
                            if (mDebugMode) e.printStackTrace();
                        }
                    }
                    finish();
                }
            }
        }
    }

    // A failed search empties the list in place and notifies the adapter, so an adapter must
    // already exist.
    public class SearchDropbox extends DropboxSearch {

        public SearchDropbox(Activity activity, Member member,
                String path, String keyword, int type_limit, boolean include_deleted) {
            super(activity, member, path, keyword, type_limit, include_deleted);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                mFileList = getFileList();
                setListView();
            } else {
                mFileList.clear();
                mAdapter.setContent(mFileList);
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPreExecute() {
            if (!mRefreshMode) {
                super.onPreExecute();
            }
        }

    }

    // Ends the refresh animation and shows the listing on success.
    public class GetDropboxFileList extends DropboxGetFileList {

        public GetDropboxFileList(Activity activity, Member member,
                                  String parent, boolean showHidden) {
            super(activity, member, parent, showHidden);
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

    // Fetches the finished Velveza search results, replaces the list and closes the search dialog.
    // overlimit 1 adds a notice that passes the count 500. A null reply offers a retry with the
    // same arguments.
    private class GetListSearch extends AiDataGetListSearch{
        int overlimit ;
        String host;
        String params;
        public GetListSearch(Activity context, String host, String params,int overlimit) {
            super(context, host, params);
            this.overlimit = overlimit;
            this.host = host;
            this.params = params;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String json_result) {
            super.onPostExecute(json_result);
            if(isFinishing())return;

            if (json_result == null) {
                if (mDialog != null && mDialog.isShowing())
                    mDialog.dismiss();
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(FileListActivity.this);
                mBuilder.setTitle(R.string.CONFIRMATION);
                mBuilder.setMessage(getString(R.string.msg_connect_time_out));
                mBuilder.setNegativeButton(R.string.cancel, null);
                mBuilder.setPositiveButton(R.string.RETRY,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                new GetListSearch(FileListActivity.this, host, params,overlimit).execute();
                            }
                        });
                mBuilder.create().show();
                return;
            }
            try {
                Gson gson = new Gson();

                RetAiDataGetListSearchComplete result = gson.fromJson(json_result,
                        new TypeToken<RetAiDataGetListSearchComplete>(){}.getType());
                JSONObject json = new JSONObject(json_result);
                if(json.getBoolean("success")){
                    mFileList = FileAdapter.setListByAiDataFileSearch(result.getData());

                    if(mFileList.size()<=0) {
                        mFileList.clear();
                    }
                    setListView();

                    if (mDialog != null && mDialog.isShowing())
                        mDialog.dismiss();
                    if(overlimit==1)
                        showErrorMessageDialog(getString(R.string.msg_search_overlimit, "500"));

                }else{
                    if (mDialog != null && mDialog.isShowing())
                        mDialog.dismiss();
                    HelperDialog.toast(mThisActivity,
                            RetAiDataErrorMsg.getErrorMsg(mThisActivity, json.getInt("error_code")));
                }



            }catch (JsonSyntaxException e) {
                if (mDialog != null && mDialog.isShowing())
                    mDialog.dismiss();
                HelperDialog.toast(mThisActivity, e.getMessage());
                e.printStackTrace();
            }catch (JSONException e) {
                if (mDialog != null && mDialog.isShowing())
                    mDialog.dismiss();
                HelperDialog.toast(mThisActivity, e.getMessage());
                e.printStackTrace();
            }

        }
    }

    // Polls a Velveza search by pid. A non-empty searchlist means the results are ready, and
    // GetListSearch fetches them with the current sort. An empty one shows the partial data and,
    // while the search dialog is still open, polls again after one second.
    private class GetSearchStatus extends AiDataGetSearchStatus{
        String pid;
        String host;
        String params;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }



        public GetSearchStatus(FileListActivity context, String host, String params,
                               String pid) {
            super(context,host,params);
            this.pid = pid;
            this.host = host;
            this.params = params;
        }

        @Override
        protected void onPostExecute(String json_result) {
            super.onPostExecute(json_result);
            if(isFinishing())return;

            if (json_result == null) {
                if (mDialog != null && mDialog.isShowing())
                    mDialog.dismiss();
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(FileListActivity.this);
                mBuilder.setTitle(R.string.CONFIRMATION);
                mBuilder.setMessage(getString(R.string.msg_connect_time_out));
                mBuilder.setNegativeButton(R.string.cancel, null);
                mBuilder.setPositiveButton(R.string.RETRY,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                new GetSearchStatus(FileListActivity.this, host, params, pid).execute();
                            }
                        });
                mBuilder.create().show();
                return;
            }
            try {
                JSONObject json = new JSONObject(json_result);
                if(json.getBoolean("success")){
                    String searchlist = json.getString("searchlist");


                    // Closing the search dialog stops the polling, because the next poll is posted
                    // only while the dialog shows.
                    if(!(searchlist.equalsIgnoreCase(""))){
                        int overlimit = json.getInt("overlimit");
                        GetListSearch listSearchTask = new GetListSearch(FileListActivity.this, HelperLogin.getHost(_member), ParamAiDataFiles.getSearchList(_member,searchlist, _setting.getSortType()),overlimit);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            listSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            listSearchTask.execute();
                        }

                    }else{
                        Gson gson = new Gson();

                        RetAiDataGetListSearchComplete result = gson.fromJson(json_result,
                                new TypeToken<RetAiDataGetListSearchComplete>(){}.getType());
                        JSONObject json1 = new JSONObject(json_result);
                        if(json1.getBoolean("success")){
                            mFileList = FileAdapter.setListByAiDataFileSearch(result.getData());

                            if(mFileList.size()<=0) {
                                mFileList.clear();
                            }
                            setListView();
                        }else{
                            if (mDialog != null && mDialog.isShowing())
                                mDialog.dismiss();
                            HelperDialog.toast(mThisActivity,
                                    RetAiDataErrorMsg.getErrorMsg(mThisActivity, json1.getInt("error_code")));
                        }



                        if(mDialog != null && mDialog.isShowing()) {
                            run = new Runnable() {
                                @Override
                                public void run() {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        new GetSearchStatus(FileListActivity.this, HelperLogin.getHost(_member), ParamAiDataFiles.getSearchStatus(_member,pid), pid)
                                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        new GetSearchStatus(FileListActivity.this, HelperLogin.getHost(_member), ParamAiDataFiles.getSearchStatus(_member,pid), pid).execute();
                                    }

                                }
                            };
                            handler.postDelayed(run, 1000);
                        }
                    }
                }else{
                    if (mDialog != null && mDialog.isShowing())
                        mDialog.dismiss();
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    // Starts a Velveza search whose reply is the search id; one second later GetSearchStatus
    // starts polling it. Refresh mode skips the dialog and the search_all flag.
    private class GetSearchAllFileList extends AiDataGetSearchAllFileList{



        private String host;
        private String params;

        @Override
        protected void onPreExecute() {
            if (!mRefreshMode) {
                super.onPreExecute();
                if (mDialog != null && !mDialog.isShowing())
                    mDialog.show();
                search_all = true;
            }
        }

        public GetSearchAllFileList(FileListActivity context, String host, String params) {
            super(context,host,params);
            this.host = host;
            this.params = params;
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            if(isFinishing())return;

            if(result == null) {
                if (mDialog != null && mDialog.isShowing())
                    mDialog.dismiss();

                AlertDialog.Builder mBuilder = new AlertDialog.Builder(FileListActivity.this);
                mBuilder.setTitle(R.string.CONFIRMATION);
                mBuilder.setMessage(getString(R.string.msg_connect_time_out));
                mBuilder.setNegativeButton(R.string.cancel, null);
                mBuilder.setPositiveButton(R.string.RETRY,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                new GetSearchAllFileList(FileListActivity.this, host, params).execute();
                            }
                        });
                mBuilder.create().show();
            }else{
                run = new Runnable() {
                    @Override
                    public void run() {
                        String host = HelperLogin.getHost(_member);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            new GetSearchStatus(FileListActivity.this,host, ParamAiDataFiles.getSearchStatus(_member,result), result)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            new GetSearchStatus(FileListActivity.this,host, ParamAiDataFiles.getSearchStatus(_member,result), result).execute();
                        }
                    }
                };
                handler.postDelayed(run, 1000);
            }

        }
    }

    //ai data get file list
    private class GetFileList extends AiDataGetFileList{

        private String host;
        private String params;

        /**
         * Host and params are kept so the retry dialog can send the same request.
         */
        public GetFileList(FileListActivity context, String host,
                           String params) {
            super(context, host, params);
            this.host = host;
            this.params = params;
        }

        @Override
        protected void onPreExecute() {
            if (!mRefreshMode)
                super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result_string) {
            super.onPostExecute(result_string);

            mLsvFiles.onRefreshComplete(); // 让 刷新完成 重新设置刷新时间同时把 刷新箭头头 方向设置往下；
            // The refresh animation ends first, and then nothing more happens if the activity is
            // closing.
            if(isFinishing()) return;
            if(result_string == null) {

                AlertDialog.Builder mBuilder = new AlertDialog.Builder(FileListActivity.this);
                mBuilder.setTitle(R.string.CONFIRMATION);
                mBuilder.setMessage(getString(R.string.msg_connect_time_out));
                mBuilder.setNegativeButton(R.string.cancel, null);
                mBuilder.setPositiveButton(R.string.RETRY,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                new GetFileList(FileListActivity.this, host, params).execute();
                            }
                        });
                mBuilder.create().show();
            }else{
                try {
                    JSONObject json = new JSONObject(result_string);
                    // The flag is read as text, so only a value whose text is "false" counts as
                    // failure. A body that is not a NAS reply (no JSON or no flag) is shown as an
                    // error, and the list is kept.
                    if (json.getString("success").equalsIgnoreCase("false")){
                        int error_code = json.getInt("error_code");
                        if (error_code == RetAiDataErrorMsg.ErrCode.LoginTimeOut.getValue()){
                            AlertDialog.Builder dialog = HelperDialog.getSimpleDialog(FileListActivity.this,null,getString(R.string.msg_connect_time_out));
                            dialog.setPositiveButton(getString(R.string.ok), lisReSigninCurrentVelvezaCloud);
                            dialog.setNegativeButton(getString(R.string.cancel), lisBackCloudList);
                            dialog.show();
                            return;
                        }else{
                            HelperDialog.toast(FileListActivity.this,RetAiDataErrorMsg.getErrorMsg(FileListActivity.this,error_code));
                            return;
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    HelperDialog.toast(FileListActivity.this, getString(R.string.UNKNOWN_ERROR));
                    return;
                }

                Gson gson = new Gson();

                // A first page replaces the list. An empty reply clears it and still rebuilds the
                // view; a non-empty one is shown only if it yields rows. Later pages are appended
                // when load_more is set; otherwise the view is rebuilt from the current list.
                RetAiDataGetList result = gson.fromJson(result_string,
                        new TypeToken<RetAiDataGetList>(){}.getType());
                if(mStartPosition == 0){
                    if(result.getData() == null || result.getData().size()==0){
                        if(mFileList==null){
                            mFileList = new ArrayList<FileData>();
                        }else{
                            mFileList.clear();
                        }
                        setListView();
                    }else{
                        if (result != null && result.getData() != null) {
                            if (result.isSuccess()){
                                mFileList = FileAdapter.setListByAiDataFile(result.getData());
                                if(mFileList.size()>0)
                                    setListView();
                            }else{
                                Toast.makeText(FileListActivity.this, result.getErrCode(), Toast.LENGTH_SHORT).show();
                            }

                        }else if(result != null && !result.isSuccess()){
                            AlertDialog.Builder dialog = HelperDialog.getSimpleDialog(FileListActivity.this,null,getString(R.string.msg_nas_idle_time_out));
                            dialog.setPositiveButton(getString(R.string.ok), lisBackCloudList);
                            dialog.show();
                        }
                    }
                }else{

                    if(load_more){
                        load_more = false;
                        mFileList.addAll(FileAdapter.setListByAiDataFile(result.getData()));
                        mAdapter.notifyDataSetChanged();
                    }else{
                        setListView();
                    }

                }

            }


        }
    }
}
