package com.velveza.aidata.phone.activity.cloud;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.activity.CloudBaseActivity;
import com.velveza.aidata.phone.activity.cloud.actions.CreateShareLink;
import com.velveza.aidata.phone.activity.local.LocalFiles;
import com.velveza.aidata.phone.enumeration.EnumFile.Actions;
import com.velveza.aidata.phone.enumeration.EnumFile.Kind;
import com.velveza.aidata.phone.enumeration.EnumMember.Type;
import com.velveza.aidata.phone.module.ActionFilePath;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.files.params.ParamAiDataFiles;
import com.velveza.aidata.phone.utility.UtilDownloadProperties;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.helper.HelperAclPrivilegeChecker;
import com.velveza.aidata.phone.utility.helper.HelperDialog;
import com.velveza.aidata.phone.utility.helper.HelperDropbox;
import com.velveza.aidata.phone.utility.helper.HelperGoogleDrive;
import com.velveza.aidata.phone.utility.helper.HelperLogin;
import com.velveza.aidata.phone.utility.helper.db.DBMember;
import com.velveza.library.PermissionHelper;
import com.velveza.nasdata.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.util.ArrayList;
import java.util.Stack;

/**
 * Cloud file list screen with an edit mode for choosing files and then running an action on them,
 * such as rename, copy, move, remove, compress, decompress, download or mail. It also handles
 * search through the SearchView listeners.
 */
@SuppressLint({"NewApi", "DefaultLocale", "InflateParams"})
public class FileListActivity extends CloudBaseActivity implements SearchView.OnQueryTextListener, MenuItemCompat.OnActionExpandListener {
	private String TAG = FileListActivity.class.getSimpleName();

	private final Activity mThisActivity = this;

	/**
	 * Count the checked files.
	 */
	private int mCheckedCount = 0;

	// Used both as the request code for the local file picker and as its "request_code" extra.
	// Results for this screen can be matched by that number.
	public static int RESULT_GO_LOCAL_FILES = 20136;

	/**
	 * Enter edit mode.
	 */
	private boolean isEditMode = false;

	/**
	 * option menu for edit mode.
	 */
	MenuItem menu_select_all;

	private int mActionType;
	private MyFileListAdapter mAdapter;
	private Button mBtnGo;
	private CheckBox mChkSelectAll;
	private PopupWindow mFileActionWindow;
	private ArrayList<FileData> mFileList;
	private String mFolderPath;
	private ImageButton mImgBtnDone;
	private ImageButton mImgBtnEdit;
	private LinearLayout mItemCountLayout;
	private PullToRefreshListView mLsvFiles;
	private String mSearchType;
	private TextView mTxtSelectedItemCount;
	private boolean mIsContainFolder = false;
	private boolean mSearchMode = false;
	private String mDownloadPropertiesPath = "";
	private String mDownloadParent = "";

	// Leaving or entering edit mode always clears every check mark and disables Go. The checked
	// count is reset only when leaving edit mode. If the list is null, only the button and menu
	// state change. menu_select_all must already be set when isEdit is true.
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
				// Rename, location and search across all folders allow a single selection only, so
				// select-all is hidden for them. mSearchType must be non-null whenever mSearchMode
				// is true.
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
		// Folders are excluded from checking for select-all and decompress. For download they are
		// excluded too, unless the cloud type is one of the five listed below.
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
		// Single-select branch: it clears all checks and then checks one item. A position of -1 is
		// not valid here, so callers must pass a real index.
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

			mCheckedCount = isChecked ? 1 : 0;
			mTxtSelectedItemCount.setText(getString(R.string.selected_items, mCheckedCount));
			mAdapter.notifyDataSetChanged();
			setActionsMenu();
			if (mCheckedCount > 0) {
				mBtnGo.setEnabled(true);
			} else {
				mBtnGo.setEnabled(false);
			}
		} else {
			// count_size is the number of items that can be checked. When folders are filtered it
			// counts non-folders only, otherwise it counts the whole list. With 3 files and 2
			// folders and filtering on, select-all checks 3 items, so the select-all box shows as
			// checked.
			int count_size = 0;
			for (FileData file : mFileList) {
				if (file.getKind().equals(Kind.Folder) == false) {
					count_size++;
				}
			}
			mIsContainFolder = false;
			// A position of -1 means the whole list is set to isChecked. In that case the count is
			// rebuilt from zero instead of adjusted by one.
			if (position == -1) {
				mCheckedCount = 0;
				for (FileData file : mFileList) {
					if (is_filter_folder) {
						if (file.getKind().equals(Kind.Folder) == false) {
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
				FileData fileData = mFileList.get(position);
				if (is_filter_folder) {
					if (fileData.getKind().equals(Kind.Folder) == false) {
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
			// The folder flag is recomputed from scratch after every change, so unchecking the
			// last folder clears it.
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

	private void download() {
		String[] permissions = new String[] { permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE };
		checkPermission(permissions, new PermissionHelper.OnCheckPermissionDonListener() {
			@Override
			public void done(boolean success) {
				if (success) {
					final AiDataApp app = ((AiDataApp) getApplication());
					app.setSelectedAndCurrentFiles(_cloudType, mFileList);

					ArrayList<FileData> tmp = new ArrayList<FileData>();
					boolean some_cannot_download = false;
					// For Velveza, files whose ACL does not grant read or list are dropped from
					// the selection. Every file's ACL string is parsed as an integer, whatever the
					// cloud type.
					for (int i = 0; i < app.getSelectedAction().size(); i++) {
						FileData file = new FileData();
						file = app.getSelectedAction().get(i);
						boolean mAclPass = HelperAclPrivilegeChecker.checkAclPrivilege(Integer.parseInt(file.getAclPermission()), HelperAclPrivilegeChecker.ASACL_PERM_READ_DATA_OR_LIST_DIR);
						if (!mAclPass && _cloudType.equals(Type.Velveza)) {
							some_cannot_download = true;
							continue;
						}
						tmp.add(file);
					}
					// The app-level selection list is refilled in place, so other holders of that
					// list see only the permitted files.
					app.getSelectedAction().clear();
					for (int i = 0; i < tmp.size(); i++) {
						FileData file = new FileData();
						file = tmp.get(i);
						app.getSelectedAction().add(file);
					}
					long size = 0;
					for (int i = 0; i < app.getSelectedAction().size(); i++) {
						FileData file = new FileData();
						file = app.getSelectedAction().get(i);
						// Each file adds its size in whole MB, truncated. A 1.9 MB file adds 1 and
						// a 0.5 MB file adds 0.
						size += Long.parseLong(String.valueOf((int) (file.getSize() / 1024.0 / 1024.0)));
						if (_cloudType.equals(Type.Velveza)) {
							if (i == 0) {
								// Ids are joined with "///" in selection order to build one
								// properties request for all files.
								mDownloadPropertiesPath = app.getSelectedAction().get(i).getId();
							} else {
								mDownloadPropertiesPath = mDownloadPropertiesPath + "///" + app.getSelectedAction().get(i).getId();
							}
							// The parent is the id with "/name" removed, for example
							// "/share/docs/a.txt" becomes "/share/docs". Only the last file's
							// parent is kept.
							mDownloadParent = app.getSelectedAction().get(i).getId().replace("/" + app.getSelectedAction().get(i).getName(), ""); // parent
						}
					}
					// The total is never 0, so the byte size is at least 1 * 1024 * 1024 =
					// 1048576.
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
								// If every file was denied, the selection is empty and OK only
								// closes the dialog.
								if (app.getSelectedAction().size() > 0) {
									UtilDownloadProperties.getInstance(FileListActivity.this).setMember(_member);
									UtilDownloadProperties.getInstance(FileListActivity.this).setCloudType(_cloudType);
									UtilDownloadProperties.getInstance(FileListActivity.this).setHost(HelperLogin.getHost(_member));

									if (_cloudType.equals(Type.Velveza)) {
										new TaskGetProperties(UtilDownloadProperties.getInstance(FileListActivity.this), ParamAiDataFiles.getFilePropertiesParam(_member,
												propertiesPath, propertiesParent, app.getSelectedAction().size())).execute();
									} else if (_cloudType.equals(Type.BoxNet)) {
										// Box goes straight to the local folder picker without a
										// properties request.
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
					// Reset so the next download builds its paths from empty. The dialog path uses
					// the copies taken above.
					mDownloadPropertiesPath = "";
					mDownloadParent = "";
				}
			}
		});
	}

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
		final AiDataApp app = ((AiDataApp) getApplication());
		app.setSelectedAndCurrentFiles(_cloudType, mFileList);
		boolean isOpenCrossCloudWindow = false;
		// An id of -1 marks that no other account is the action target.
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
		// An id of -1 means no account was chosen, and nothing happens. BoxNet and FTP keep the
		// current member as the active one.
		if (id != -1) {
			DBMember dbMember = new DBMember(mThisActivity);
			Member member = null;
			member = dbMember.getMember(id);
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
		// When searching all folders, the action folder is the parent of the first selected file
		// rather than the folder being shown.
		intent.putExtra("actions_folder_path", (mSearchMode && mSearchType.equalsIgnoreCase("all")) ? new ActionFilePath(getSelectedHeadPath()) : new ActionFilePath(mFolderPath));
		intent.putExtra("member", _member);
		// The cloud type value doubles as the request code for action results.
		startActivityForResult(intent, _cloudType.getValue());
	}

	/**
	 * Parent path of the first selected file, used when searching all folders.
	 */
	private String getSelectedHeadPath() {
		AiDataApp app = ((AiDataApp) getApplication());
		// This needs at least one selected file whose id contains "/". For example
		// "/share/docs/a.txt" gives "/share/docs", and "/a.txt" gives "".
		String mFilePath = app.getSelectedAction().get(0).getId();
		return mFilePath.substring(0, mFilePath.lastIndexOf("/"));
	}

	private void startRename(Intent intent, FileData file) {

		if (_cloudType.equals(Type.BoxNet)) {
			// For Box this extra carries whether the file is a folder, not a path.
			intent.putExtra("actions_folder_path", file.getKind().equals(Kind.Folder));
			intent.putExtra("actions_id", file.getId());
		}
		if (_cloudType.equals(Type.GoogleDrive)) {
			intent.putExtra("actions_id", file.getId());
		}

		// The parent of the id is sent as the folder. An id with no "/" is sent whole.
		if (file.getId().lastIndexOf("/") >= 0) {
			intent.putExtra("folder_path", file.getId().substring(0, file.getId().lastIndexOf("/")));
		} else {
			intent.putExtra("folder_path", file.getId());
		}
		intent.putExtra("current_name", file.getName());

		startActivityForResult(intent, _cloudType.getValue());
	}

	private void startDelete() {
		AiDataApp app = ((AiDataApp) getApplication());
		// Files are pushed in selection order, so the last selected is on top of the stack.
		Stack delete_stack = new Stack();
		for (int i = 0; i < app.getSelectedAction().size(); i++) {
			delete_stack.push(app.getSelectedAction().get(i));
		}
		new DelFiles(mThisActivity, HelperLogin.getHost(_member), "", "", delete_stack).execute();
	}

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
		String share_link = getString(R.string.email_share_message, links).replace("{$link}", links);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/html");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_share_link));
		String contents = getString(R.string.share_link) + " : <a href=\"" + links + "\">" + links + "</a><br />";
		Log.e(TAG, contents);
		// The listed cloud types send a single HTML anchor. Other types send the raw links with
		// line breaks turned into <br />.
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
		String contents = "";
		for (FileData file : links) {
			// One line per file in the form "name: link", each followed by <br />.
			contents += file.getName() + ": <a href=\"" + file.getShareLink() + "\">" + file.getShareLink() + "</a><br />";
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/html");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_share_link));
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(contents));
		startActivity(Intent.createChooser(intent, getString(R.string.msg_choose_email_client)));
	}

	private class ActDropboxAction extends GetDropbox {

		private Actions mActions;

		public ActDropboxAction(Member member, HelperDropbox dropboxApi, Actions actions) {
			super(member, dropboxApi);
			this.mActions = actions;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			if (result) {
				AiDataApp app = (AiDataApp) getApplication();
				// The logged-in Dropbox member replaces the target only when a target member had
				// already been chosen.
				if (app.getSelectedMemberId() != -1) {
					app.setSelectedMemberId(mMember.getId());
					goCopyOrMoveActions(mActions);
				}
			} else {
				showLoginError(null);
			}
		}

	}

}
