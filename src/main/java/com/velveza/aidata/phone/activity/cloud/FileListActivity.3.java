package com.velveza.aidata.phone.activity.cloud;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.provider.DocumentFile;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.activity.CloudBaseActivity;
import com.velveza.aidata.phone.enumeration.EnumAct;
import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.utility.UtilDownload;
import com.velveza.aidata.phone.utility.UtilSDAuthenticationHinter;
import com.velveza.aidata.phone.utility.Utility;
import com.velveza.aidata.phone.utility.helper.HelperCompressExtract;
import com.velveza.aidata.phone.utility.helper.HelperDialog;
import com.velveza.nasdata.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

@SuppressLint({ "NewApi", "DefaultLocale", "InflateParams" })
public class FileListActivity extends CloudBaseActivity implements SearchView.OnQueryTextListener,
        MenuItemCompat.OnActionExpandListener {

    private RelativeLayout mHeader;
    private RelativeLayout filterLayout;
    private EditText mFilter;
    private TextView mTxtFolderName;
    private ImageButton mImgBtnEdit, mImgBtnDone;
    private CheckBox mChkSelectAll;
    private PullToRefreshListView mLsvFiles;
    private ImageView btn_back;
    private ImageView btn_search_back;
    private MyFileListAdapter mAdapter;

    private TextView mTxtSelectedItemCount;
    private LinearLayout mItemCountLayout;
    private Button mBtnActionsDownload;
    private Button mBtnActionsUpload;
    private Button mBtnActionsFolder;
    private Button mBtnActionsEmail;
    private Button mBtnActionsCopy;
    private Button mBtnActionsMove;
    private Button mBtnActionsRename;
    private Button mBtnActionsRemove;

    private LinearLayout mActionLayout;
    private Button mBtnGo;
    private Button mBtnCancel;

    private RelativeLayout footer_layout;

    // Used as a request code when starting the local storage activity and matched in
    // onActivityResult.
    public static int RESULT_GO_LOCAL_FILES = 20136;
    private static int RESULT_UPLOAD = 9999;

    Runnable run;
    private Handler handler;
    private ProgressDialog mDialogDelete, mDialogCancel;
    private Download mDownload;

    private DisplayImageOptions options;
    private ImageLoadingListener animateFirstDisplayListener;
    private String filter;

    private String mFolderName;
    private String mFolderPath;
    private String mParentName;

    private boolean mDebugMode = false;
    private String TAG = "FileListActivity";
    private boolean mSearchMode = false;
    private boolean search_from_root = false;
    // Page size for listing; mStartPosition is the offset of the first item.
    private int mLimit = 100;
    private int mStartPosition = 0;
    private boolean mRefreshMode = false;
    boolean search_all = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result passes except a cancellation that carries data; a cancel with no data still
        // reaches the branches below, so each branch checks data itself where it needs it.
        if (data == null || resultCode != RESULT_CANCELED) {
            // Returning from an upload reloads the list in refresh mode.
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

                // The picked tree URI is stored as a string under "sd_path" in the private
                // "auth_sd" preferences; commit() writes synchronously.
                SharedPreferences pref = getSharedPreferences("auth_sd", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("sd_path", treeUri.toString());
                editor.commit();

                // Get read/write permission on the picked tree
                getContentResolver().takePersistableUriPermission(treeUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                long freeMB = Utility.getStorageFreeSize(_setting.getStoragePath());

                if (mDebugMode) {
                    Log.v(TAG, _setting.getStoragePath());
                    Log.v(TAG, "freeMB : " + freeMB);
                    Log.v(TAG, "download file(s) size : " + _setting.getDownloadSize());
                }

                // The download starts only when free space is strictly greater than the pending
                // download size and at least one action is queued. An empty queue therefore shows
                // the space warning even when there is room.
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
                    // Only these five cloud types start a download here; any other type returns
                    // with OK and nothing happens.
                    if (_cloudType.equals(EnumMember.Type.Velveza) ||
                            _cloudType.equals(EnumMember.Type.Dropbox) ||
                            _cloudType.equals(EnumMember.Type.BoxNet) ||
                            _cloudType.equals(EnumMember.Type.FTP) ||
                            _cloudType.equals(EnumMember.Type.GoogleDrive)) {

                        // SD authorization is asked for only when the hinter says it is needed and
                        // the storage path lies outside primary external storage; otherwise the
                        // same free-space check runs as in the authorization branch above.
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
                // Request 102 finishes this activity but still falls through to the action-result
                // handling below.
                if (requestCode == 102) {
                    finish();
                }

                // Actions result
                if (data != null && data.getExtras().getBoolean("actions_result")) {
                    // Create folder, copy/move and rename reload the view. A list built by
                    // search_all is rebuilt by running the search again rather than listing the
                    // folder.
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
                    // Without the intent extra, a copy or move result may instead be left on the
                    // application object. It is cleared before reloading so the same result is not
                    // applied again on a later return.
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press is handled; repeats from a held key are ignored.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            boolean isBack = true;
            // With a shared bundle present, back always leaves. It skips the download cancellation
            // and edit-mode handling below.
            if (AiDataApp.share_bundle != null) {
                isBack = true;
            } else {
                if (mDownload != null) {
                    if (!mDownload.isCancelled()) {
                        mDownload.cancel(true);
                    }
                }

                // && binds tighter than ||, so the null check guards only isOpenCheck. If edit
                // mode, the action bar or the selection count is showing, back leaves edit mode
                // instead of the screen.
                if (mAdapter != null && mAdapter.isOpenCheck() || mActionLayout.getVisibility() == View.VISIBLE || mItemCountLayout.getVisibility() == View.VISIBLE) {
                    setFileEdit(false);
                    isBack = false;
                }
            }

            // Back from a search restores the folder title. Outside a search started from the
            // root, it also restores the navigation bar and lists the folder again.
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

            // An open filter bar closes first and brings the header back.
            if(filterLayout.getVisibility()==View.VISIBLE){
                mTxtFolderName.setText(mFolderName);
                mHeader.setVisibility(View.VISIBLE);
                filterLayout.setVisibility(View.GONE);
                isBack = false;
            }

            // A search started from the root always leaves on back, overriding the cases above
            // that keep the screen.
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
                        // The navigation path is popped on every leave so it stays in step with
                        // the activities being closed.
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


    private void setBitmapOptions() {
        // Thumbnails decode at 50 dp square. The same file-type icon shows while loading, for an
        // empty URI and on failure.
        int mDefaultSize = Utility.convertDpToPixel(50, this);
        options = setBitmapOptions(mDefaultSize, mDefaultSize, true, true,
                R.drawable.ic_file_type_image, R.drawable.ic_file_type_image, R.drawable.ic_file_type_image);
    }

    // RGB_565 stores 2 bytes per pixel against 4 for ARGB_8888. For example, a 150x150 px
    // thumbnail takes 45,000 bytes instead of 90,000. EXACTLY_STRETCHED scales to the display size
    // even when upscaling, and EXIF orientation is applied.
    public DisplayImageOptions setBitmapOptions(int width, int height, boolean cacheInMemory, boolean cacheOnDisk,
                                                int emptyImageId, int failedImageId, int loadingImageId) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(loadingImageId)
                .showImageForEmptyUri(emptyImageId)
                .showImageOnFail(failedImageId)
                .cacheInMemory(cacheInMemory)
                .cacheOnDisk(cacheOnDisk)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .displayer(new SimpleBitmapDisplayer())
                .setDisplaySize(width, height)
                .build();

        return options;
    }

    private void setAnimateFirstDisplayListener() {
        animateFirstDisplayListener = new Utility.AnimateFirstDisplayListener();
    }

    private void setView() {
        // about action
        footer_layout = (RelativeLayout) findViewById(R.id.footer_layout);
        mActionLayout = (LinearLayout) findViewById(R.id.action_layout);
        mBtnGo = (Button) findViewById(R.id.btn_go);
        mBtnCancel = (Button) findViewById(R.id.btn_cancel);

        // Go starts disabled and stays so until something enables it.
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
                if (mLsvFiles.getRefreshableView().getCount() > 0)
                    mLimit = mLsvFiles.getRefreshableView().getCount();
                else
                    mLimit = 100;

                // Pull-to-refresh restarts paging from the first item with a page of 100.
                mStartPosition = 0;
                mLimit = 100;

                // In search mode nothing is reloaded; the refresh spinner is dismissed after one
                // second so it does not stay on screen.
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

    private void toggle_IME(boolean toggle) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (toggle)
            inputManager.hideSoftInputFromWindow(mFilter.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        else
            inputManager.hideSoftInputFromWindow(mFilter.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    TextView.OnEditorActionListener search_editor_action_listener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The search runs on the keyboard's Done action; returning false lets the editor also
            // carry out its default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                Log.i(TAG, "searching");
                initSearch(null);
            }
            return false;
        }
    };


}
