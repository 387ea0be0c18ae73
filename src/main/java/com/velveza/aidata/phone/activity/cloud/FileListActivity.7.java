package com.velveza.aidata.phone.activity.cloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import biz.mosil.webtools.WebUtils;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.activity.CloudBaseActivity;
import com.velveza.aidata.phone.activity.cloud.actions.Compression;
import com.velveza.aidata.phone.activity.cloud.actions.Extraction;
import com.velveza.aidata.phone.activity.cloud.actions.RenameActivity;
import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.files.params.ParamAiDataFiles;
import com.velveza.aidata.phone.share.ShareFinish;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.api.files.boxnet.BoxnetSearch;
import com.velveza.aidata.phone.utility.api.files.dropbox.DropboxSearch;
import com.velveza.aidata.phone.utility.api.files.googledrive.GoogleDriveSearch;
import com.velveza.aidata.phone.utility.helper.HelperAclPrivilegeChecker;
import com.velveza.aidata.phone.utility.helper.HelperCompressExtract;
import com.velveza.aidata.phone.utility.helper.HelperDialog;
import com.velveza.aidata.phone.utility.helper.HelperDropbox;
import com.velveza.aidata.phone.utility.helper.HelperGoogleDrive;
import com.velveza.aidata.phone.utility.helper.HelperLogin;
import com.velveza.aidata.phone.utility.helper.HelperShare;
import com.velveza.nasdata.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.util.ArrayList;

@SuppressLint({ "NewApi", "DefaultLocale", "InflateParams" })
public class FileListActivity extends CloudBaseActivity implements
        SearchView.OnQueryTextListener, MenuItemCompat.OnActionExpandListener {
    // Lets listeners and dialogs created inside this class refer to the activity.
    private final Activity mThisActivity = this;

    private LinearLayout mItemCountLayout;
    private PullToRefreshListView mLsvFiles;
    private LinearLayout mActionLayout;
    private Button mBtnGo;

    private ArrayList<FileData> mFileList;

    private String mFolderName;
    private String mFolderPath;

    private int mItemType;
    private HelperCompressExtract mHelperCompressExtract;
    private int mActionType;
    private PopupWindow mPopupSearchType;
    private PopupWindow mPopupSortType;

    private TextView mTxtFolderName;
    private EditText mFilter;

    private String mSearchType;

    // Set while search results are shown. goCancelSearch clears it.
    private boolean mSearchMode = false;

    MenuItem menu_recyclebin_search;
    MenuItem menu_move;
    MenuItem menu_copy;
    MenuItem menu_location;
    MenuItem menu_folder;
    MenuItem menu_select_all;
    MenuItem menu_mail;
    MenuItem menu_upload;
    private MenuItem searchItem_all;
    private MenuItem searchItem_current;
    private RelativeLayout footer_layout;
    private RelativeLayout mHeader;
    private RelativeLayout filterLayout;

    private int mCurrentAclPrivilege;

    // Dropbox search task whose results replace mFileList and refill the list view.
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
                // On failure the current list is emptied in place and pushed to the adapter, so
                // the view shows no results rather than stale ones.
                mFileList.clear();
                mAdapter.setContent(mFileList);
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPreExecute() {
            // The superclass pre-execute step runs only outside refresh mode. Pull-to-refresh
            // searches skip it.
            if (!mRefreshMode) {
                super.onPreExecute();
            }
        }

    }

    public class SearchBoxnet extends BoxnetSearch {

        public SearchBoxnet(Activity activity, Member member,
                String folderID, String keyword) {
            super(activity, member, folderID, keyword);
        }

        @Override
        protected void onPreExecute() {
            // Same rule as in SearchDropbox: the superclass pre-execute step is skipped in refresh
            // mode.
            if (!mRefreshMode) {
                super.onPreExecute();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Only success updates the list. A failed Box search leaves the previous entries on
            // screen.
            if (result) {
                mFileList = getFileList();
                setListView();
            }
        }

    }

    // Google Drive search task. A failure that carries an authorization intent starts Google
    // sign-in.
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
                // 102. The flag records that Drive access is not authorized for now.
                if (getAuthIntent() != null) {
                    startActivityForResult(getAuthIntent(), 102);
                    mIsGoogleDriveAuthed = false;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Same rule as the other search tasks: skipped in refresh mode.
            if (!mRefreshMode) {
                super.onPreExecute();
            }
        }

    }

    // Sets the action button label for mActionType and shows or hides the action footer. Rename,
    // location, 1234 and recycle-empty hide the item count. This method never shows the count
    // again. An unlisted mActionType keeps the old label but still toggles the footer.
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

    // Runs the action chosen by mActionType, which setActionLayout also labels. Unlisted types do
    // nothing.
    public void goAction(View acitonView) {
        switch (mActionType) {
        case R.id.action_download:
            // On a mobile connection with the 3G notification setting on, the download waits for
            // the user's OK. The return keeps the direct download() call below from also running.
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
            // Rename makes Select All visible again before leaving the list.
            menu_select_all.setVisible(true);
            AiDataApp app = (AiDataApp) getApplication();
            app.setRenameFile(EnumMember.Type.FTP, mFileList);
            Intent intent = new Intent(FileListActivity.this,
                    RenameActivity.class);
            // RenameActivity receives the cloud type and member. The file list itself is handed
            // over through AiDataApp.
            intent.putExtra("cloud_type", _cloudType.getValue());
            intent.putExtra("member", _member);
            // Only the first checked item is renamed or refused; the return ends the method after
            // it. Later checked items are ignored.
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
                    // "/a/b/c.txt", folderId is "/a/b" and the folder name is "b". An id without
                    // any "/" makes substring(0, -1) throw StringIndexOutOfBoundsException.
                    String folderId = file.getId().substring(
                            0,
                            file.getId()
                                    .lastIndexOf("/"));
                    Intent locationIntent = new Intent(FileListActivity.this,
                            FileListActivity.class);
                    locationIntent.putExtra("cloud_type", _cloudType.getValue());
                    locationIntent.putExtra("folder_name",
                            folderId.substring(folderId.lastIndexOf("/") + 1));
                    locationIntent.putExtra("folder_path", folderId);
                    locationIntent.putExtra("parent_folder_name", mFolderName);
                    locationIntent.putExtra("member", _member);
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
        // Hides the action footer before HelperShare takes over.
        case 1234:
            setActionLayout(false);
            new HelperShare(FileListActivity.this);
            break;
        case R.id.action_compress:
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
        case R.id.action_recycle_restore:
            // The member is reloaded from the launching intent and made current before the restore
            // request is built.
            _member = (Member) getIntent().getSerializableExtra("member");
            AiDataApp.setCurrentMember(_member);
            new AiDataRecycleRestore(FileListActivity.this,
                    HelperLogin.getHost(_member),
                    ParamAiDataFiles.getRecycleRestoreParam(_member, mFileList, 0)).execute();
            break;
        }
    }

    public void goCancel(View cancelView) {
        // While a share bundle is pending, cancel clears it and opens ShareFinish in a fresh task.
        // NEW_TASK with CLEAR_TASK drops the activities above it. Otherwise cancel only leaves
        // edit mode.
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

    // A null view means search-all. A view with any other id leaves mSearchType at its previous
    // value. The filter text is cleared before the header is swapped for the filter bar.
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

    // Runs a search with the text in mFilter on the backend for _cloudType. An empty filter only
    // changes menu visibility and starts no search. mSearchType must already be set, or
    // equalsIgnoreCase throws NullPointerException.
    public void initSearch(View searchView) {
        menu_location.setVisible(true);
        menu_upload.setVisible(false);
        menu_mail.setVisible(false);
        menu_folder.setVisible(false);
        menu_copy.setVisible(false);
        menu_move.setVisible(false);

        if (!mFilter.getText().toString().equalsIgnoreCase("")) {
            toggle_IME(false);
            // For the current folder, only Dropbox, BoxNet and Google Drive set mSearchMode. FTP
            // and Velveza leave it unchanged.
            if (mSearchType.equalsIgnoreCase("current")) {
                switch (_cloudType) {
                case FTP:
                    SearchFTP searchFtp = new SearchFTP(FileListActivity.this,
                            _member, mFolderPath, mFilter.getText().toString());
                    // From API 11 the tasks run on the shared thread pool instead of the default
                    // serial executor. A search then does not wait behind other AsyncTasks.
                    if (Build.VERSION.SDK_INT >= 11) {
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
                            _member, mFolderPath, mFilter.getText().toString(), 500, false);
                    if (Build.VERSION.SDK_INT >= 11) {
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
                    if (Build.VERSION.SDK_INT >= 11) {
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
                    if (Build.VERSION.SDK_INT >= 11) {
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
                switch (_cloudType) {
                case FTP:
                    SearchFTP searchFtp = new SearchFTP(FileListActivity.this,
                            _member, mFolderPath, mFilter.getText().toString());
                    if (Build.VERSION.SDK_INT >= 11) {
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
                    if (Build.VERSION.SDK_INT >= 11) {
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
                    if (Build.VERSION.SDK_INT >= 11) {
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
                    if (Build.VERSION.SDK_INT >= 11) {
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
                    // Without a folder argument, the Drive search is not limited to mFolderPath.
                    SearchGoogleDrive searchGoogleDrive = new SearchGoogleDrive(FileListActivity.this, 
                            _member);
                    searchGoogleDrive.setKeyword(mFilter.getText().toString());
                    if (Build.VERSION.SDK_INT >= 11) {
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

    // The recycle bin has a single search item, and cancelling there forces the scope back to
    // "current". Title, keyboard and header are restored only while the filter bar is showing.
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

    // Each sort pair differs by 4: 0 and 4 for name, 3 and 7 for date, 2 and 6 for size. Any other
    // view id only dismisses the popup and refreshes.
    public void goSort(View sortView) {
        switch (sortView.getId()) {
        case R.id.sort_name_az:
            sort_list(0);
            break;
        case R.id.sort_name_za:
            sort_list(4);
            break;
        case R.id.sort_date_ol:
            sort_list(3);
            break;
        case R.id.sort_date_lo:
            sort_list(7);
            break;
        case R.id.sort_size_sl:
            sort_list(2);
            break;
        case R.id.sort_size_ls:
            sort_list(6);
            break;
        }

        mPopupSortType.dismiss();
        // The list view hands back a HeaderViewListAdapter. The file adapter must be unwrapped
        // from it before it can be notified.
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) mLsvFiles
                .getRefreshableView().getAdapter();
        MyFileListAdapter myFileListAdapter = (MyFileListAdapter) adapter
                .getWrappedAdapter();
        myFileListAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    // Collapses the search action view, copies the query into mFilter and runs the search with the
    // current mSearchType. Returning false leaves SearchView's default submit handling in place.
    @Override
    public boolean onQueryTextSubmit(String query) {
        if (checkIsRecycled(mItemType)) {
            menu_recyclebin_search.collapseActionView();
            ((SearchView) menu_recyclebin_search.getActionView()).onActionViewCollapsed();
            // In the recycle bin a submitted query always searches the current folder. Elsewhere
            // the scope from the last goSearch is kept.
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
}
