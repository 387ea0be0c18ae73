package com.velveza.aidata.phone.activity.cloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SearchView;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.activity.CloudBaseActivity;
import com.velveza.aidata.phone.activity.local.AlphanumComparator;
import com.velveza.aidata.phone.activity.media.fullscreen.FullScreenActivity;
import com.velveza.aidata.phone.enumeration.EnumAct;
import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.files.params.ParamAiDataFiles;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.api.files.boxnet.BoxnetGetFileList;
import com.velveza.aidata.phone.utility.api.files.dropbox.DropboxGetFileList;
import com.velveza.aidata.phone.utility.api.files.googledrive.GoogleDriveGetFileList;
import com.velveza.aidata.phone.utility.helper.HelperAclPrivilegeChecker;
import com.velveza.aidata.phone.utility.helper.HelperDialog;
import com.velveza.aidata.phone.utility.helper.HelperLogin;
import com.velveza.nasdata.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists one folder of a cloud member (Velveza, Dropbox, Google Drive, Box, FTP) and opens folders,
 * media or file links from it.
 */
@SuppressLint({ "NewApi", "DefaultLocale", "InflateParams" })
public class FileListActivity extends CloudBaseActivity implements
		SearchView.OnQueryTextListener, MenuItemCompat.OnActionExpandListener
{
	private boolean mDebugMode = false;
	private String TAG = "FileListActivity";

	private final Activity mThisActivity = this;

	private boolean mIsContainFolder = false;// check actions : download, email
	private int mCheckedCount = 0;// check actions
	private int mCurrentAclPrivilege;// Velveza NAS
	private int mActionType;

	// Folder path
	private String mFolderPath;
	private String mFolderName;

	// List scroll position
	private int mListIndex = 0;
	private int mListTop = 0;

	private boolean mSearchMode = false;

	// Page size for Velveza listing; mStartPosition is the first item requested.
	private int mLimit = 100;
	private int mStartPosition = 0;

	private boolean mRefreshMode = false;
	private boolean isEditMode = false;

	// UI
	private PullToRefreshListView mLsvFiles;
	private PopupWindow mFileActionWindow;
	private EditText mFilter;

	// Actions menu
	private Button mBtnActionsEmail;
	private Button mBtnActionsDownload;
	private Button mBtnActionsUpload;
	private Button mBtnActionsCopy;
	private Button mBtnActionsMove;
	private Button mBtnActionsRename;
	private Button mBtnActionsRemove;
	private Button mBtnActionsFolder;
	// Check All
	private CheckBox mChkSelectAll;
	// Adapter
	private MyFileListAdapter mAdapter;
	// Data
	private ArrayList<FileData> mFileList;

	private String mSearchType;

	// Loading tasks
	GetBoxnetFileList mBoxnetTask;
	GetDropboxFileList mDropboxTask;
	GetFTPFileList mFtpTask;
	GetGoogleDriveFileList mGoogleDriveTask;

	// *********************
	// * Google Drive *
	// *********************
	public class GetGoogleDriveFileList extends GoogleDriveGetFileList
	{

		public GetGoogleDriveFileList(Activity a, Member m)
		{
			super(a, m);
		}

		public GetGoogleDriveFileList(Activity a, Member m, String id)
		{
			super(a, m, id);
		}

		/**
		 * During pull-to-refresh the base pre-execute step is skipped, because the list's own
		 * refresh header is already showing.
		 */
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

			// Called on success and failure alike so the refresh header is always cleared.
			mLsvFiles.onRefreshComplete();

			if (result)
			{
				mFileList = getFileList();
				setListView();
			}
			else
			{
				// On failure with an auth intent, the user is sent to authorise (request code 102)
				// and the account is marked unauthorised until that returns.
				if (getAuthIntent() != null)
				{
					startActivityForResult(getAuthIntent(), 102);
					mIsGoogleDriveAuthed = false;
				}
			}
		}
	};

	// *********************
	// * Dropbox *
	// *********************
	public class GetDropboxFileList extends DropboxGetFileList
	{

		public GetDropboxFileList(Activity thisActivity, Member member,
				String path, boolean isJustPath)
		{
			super(thisActivity, member, path, isJustPath);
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
		}
	};

	GetFileList mFileListTask;
	/** query search task **/
	GetSearchAllFileList mSearchAllFileListTask;
	private String filter;

	public class GetBoxnetFileList extends BoxnetGetFileList
	{

		public GetBoxnetFileList(Activity thisActivity, Member member,
				String folder_id)
		{
			super(thisActivity, member, folder_id);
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
		}
	};

	/**
	 * Loads the file list for the current cloud type.
	 *
	 */
	private void setFileList(boolean searchMode)
	{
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
				if (mSearchAllFileListTask != null
						&& mSearchAllFileListTask.getStatus().equals(
								AsyncTask.Status.RUNNING))
				{
					break;
				}

				String requeString = null;
				// mSearchType must be set before a search: "all" searches the whole member, any
				// other value limits the search to mFolderPath.
				if (mSearchType.equalsIgnoreCase("all"))
				{
					requeString = ParamAiDataFiles.getSearchAllFileList(
							_member, mFilter.getText().toString());
				}
				else
				{
					requeString = ParamAiDataFiles.getSearchAllFileList(
							_member, mFilter.getText().toString(), mFolderPath);
				}

				mSearchAllFileListTask = new GetSearchAllFileList(this, host,
						requeString);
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
			// An empty path uses the constructor without an id; any other path is passed as the
			// folder id.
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

		if (sort_type == _setting.getSortType()
				|| _cloudType != EnumMember.Type.Velveza)
		{
			if (_cloudType != EnumMember.Type.Velveza)
			{
				ArrayList<FileData> sort_folder = new ArrayList<FileData>();
				ArrayList<FileData> sort_file = new ArrayList<FileData>();
				ArrayList<FileData> compare_list = new ArrayList<FileData>();

				int list_size = 0;
				list_size = mFileList.size();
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
				// Types 3 and 7 (modify time ascending and descending) use the comparators below;
				// every other type goes to AlphanumComparator. Times compare as lowercase strings,
				// so the order is chronological only when the time text orders that way.
				if (sort_type == 3 || sort_type == 7)
				{// sorting by modification time

					Collections.sort(sort_folder, new Comparator<FileData>() {
						@Override
						public int compare(FileData f1, FileData f2)
						{
							int order = 0;
							switch (sort_type)
							{
							case 0:
								order = f1.getName().toLowerCase()
										.compareTo(f2.getName().toLowerCase());
								break;
							case 1:
								// The extension is the text after the last dot, e.g. "a.tar.gz"
								// gives "gz"; a name without a dot compares whole.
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

							case 2:
							case 6:
								break;
							case 3:
								order = f1.getModifyTime().toLowerCase()
										.compareTo(f2.getModifyTime().toLowerCase());

								break;
							case 4:
								order = f2.getName().toLowerCase()
										.compareTo(f1.getName().toLowerCase());
								break;
							case 5:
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
							case 7:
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
							case 0:
								order = f1.getName().toLowerCase()
										.compareTo(f2.getName().toLowerCase());
								break;
							case 1:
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

							case 2:
								if (f2_file_size > f1_file_size)
									order = 1;
								else
									order = -1;
								break;
							case 3:
								order = f1.getModifyTime().toLowerCase()
										.compareTo(f2.getModifyTime().toLowerCase());

								break;
							case 4:
								order = f2.getName().toLowerCase()
										.compareTo(f1.getName().toLowerCase());
								break;
							case 5:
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
							case 6:
								if (f1_file_size > f2_file_size)
									order = 1;
								else
									order = -1;
								break;
							case 7:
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

	// Turns a size label into bytes using powers of 1024 and dropping thousands commas, e.g.
	// "1,536 KB" gives 1536 * 1024 = 1572864.0. Text without a known unit is read as plain bytes,
	// and text that still isn't a number throws NumberFormatException.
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
		mLsvFiles.getRefreshableView().setFastScrollEnabled(true);

		mLsvFiles.getRefreshableView().setOnScrollListener(scrollListener);

		mChkSelectAll.setVisibility(View.GONE);

		// A refresh with an existing adapter only swaps its content and returns, leaving the
		// listeners and scroll position as they are. Otherwise a new adapter is built, and
		// mRefreshMode is reset when none existed yet.
		if (mAdapter != null)
		{
			if (mRefreshMode == true)
			{
				mRefreshMode = false;
				mAdapter.setContent(mFileList);
				mAdapter.notifyDataSetChanged();
				return;
			}
		}
		else
		{
			mRefreshMode = false;
		}

		mAdapter = new MyFileListAdapter(this, mFileList, _cloudType);
		mLsvFiles.getRefreshableView().setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();

		// Scroll is restored only for an index inside (0, size), so a shorter list after reload
		// starts at the top.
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
								// Long click is not consumed in edit mode or while a share bundle
								// is pending, so no action dialog opens then.
								if (isEditMode)
									return false;
								if (AiDataApp.share_bundle != null)
								{
									return false;
								}
								// The pull-to-refresh list puts one row ahead of the data, so a
								// list position maps to mFileList index position - 1; every lookup
								// in these listeners relies on that offset.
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
						// Clicks are ignored while the file action popup is showing.
						if (mFileActionWindow == null
								|| mFileActionWindow.isShowing() == false)
						{
							FileData file = mFileList.get(position - 1);
							if (mDebugMode)
							{
								Log.i(TAG, "File Type: " + file.getKind());
							}
							if (mAdapter.isOpenCheck())
							{
								// In check mode a recycle-bin item can't be toggled while the
								// pending action is remove, rename, compress or mail; any other
								// item or action toggles and records the checkbox state.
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
									// The folder's id becomes both the app-wide current folder and
									// the new screen's folder_path; its permission is passed on as
									// that screen's acl_privilege.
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
									// The start index handed to FullScreenActivity is the clicked
									// position minus the item's offset minus the header row, e.g.
									// position 5 with offset 2 gives index 2.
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
									getFileLink(file);
								}
							}
						}
					}
				});
		mAdapter.notifyDataSetChanged();
		mLsvFiles.getRefreshableView().invalidate();

	}

	// Button rules: with nothing checked, only upload and new folder are on. With a selection,
	// upload is off; download needs no folders; email needs one non-folder item; rename needs one
	// item. Copy is off on FTP and, on Google Drive, needs no folders.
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

}
