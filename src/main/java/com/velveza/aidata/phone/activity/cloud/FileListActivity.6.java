package com.velveza.aidata.phone.activity.cloud;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.activity.CloudBaseActivity;
import com.velveza.aidata.phone.activity.cloud.actions.CreateFolderActivity;
import com.velveza.aidata.phone.activity.cloud.actions.UploadActivity;
import com.velveza.aidata.phone.activity.media.FotoGallery;
import com.velveza.aidata.phone.activity.media.MediaActivity;
import com.velveza.aidata.phone.enumeration.EnumAct;
import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.module.api.files.params.ParamAiDataFiles;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.helper.HelperAclPrivilegeChecker;
import com.velveza.aidata.phone.utility.helper.HelperDialog;
import com.velveza.aidata.phone.utility.helper.HelperDropbox;
import com.velveza.aidata.phone.utility.helper.HelperGoogleDrive;
import com.velveza.aidata.phone.utility.helper.HelperLogin;
import com.velveza.library.PermissionHelper;
import com.velveza.nasdata.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.util.ArrayList;

@SuppressLint({ "NewApi", "DefaultLocale", "InflateParams" })
public class FileListActivity extends CloudBaseActivity implements SearchView.OnQueryTextListener, MenuItemCompat.OnActionExpandListener
{
	private boolean mDebugMode = false;

	// This is the request code for UploadActivity results.
	private static int RESULT_UPLOAD = 9999;

	private Download mDownload;
	private BroadcastReceiver file_list_receiver;
	private BroadcastReceiver receiver;

	private HelperLogin mLogin;
	private String mFolderPath;
	private int mActionType;
	// This reference lets the anonymous listeners and inner tasks build intents with this activity
	// as the context.
	private final Activity mThisActivity = this;

	private ArrayList<FileData> mFileList;
	private PullToRefreshListView mLsvFiles;

	// The paging window is forwarded to the gallery: 100 items starting at 0.
	private int mLimit = 100;
	private int mStartPosition = 0;

	private String filter;

	// menu
	Menu menu;
	MenuItem menu_upload, menu_mail, menu_folder, menu_location, menu_copy, menu_overflow, menu_move, menu_delete, menu_download, menu_compress, menu_select_all, menu_recycle_restore, menu_recycle_empty, menu_sort, menu_rename,
			menu_action_search, menu_recyclebin_search;

	private MenuItem searchItem_container, searchItem_current, searchItem_all;
	private SearchView mSearchView_current, mSearchView_all;

	private String mSearchType;
	private int mCurrentAclPrivilege;
	private int mItemType;

	private boolean selectAll = false;
	boolean search_all = false;

	private ImageView btn_back;
	private RelativeLayout filterLayout;

	// This fetches the Dropbox link off the UI thread, showing a waiting dialog, and opens the
	// file once the task finishes.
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
			// The dialog is shown only if it is not already showing.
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
			// The dialog is dismissed before the file is opened.
			if (mDialog.isShowing())
			{
				mDialog.dismiss();
			}
			openFile(file.getId(), file, file.getName(), file.getKind());
		}
	}

	private void getFileLink(FileData file)
	{
		switch (_cloudType)
		{
			case Velveza:
				String host = HelperLogin.getHost(_member);

				String link = host + "/portal/apis/fileExplorer/download.cgi?" + ParamAiDataFiles.getDownload(_member, file.getId(), file.getName(), 1);

				// Video and Music append mod_cntype=2; every other kind appends mod_cntype=1.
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

				// The link is built without a scheme and the scheme is prefixed last, after the
				// mod_cntype parameter. Only an SSL-only flag equal to "true", in any letter case,
				// gives https; every other value gives http.
				if (_member.getSSLOnly().equalsIgnoreCase("true"))
					link = "https://" + link;
				else
					link = "http://" + link;

				openFile(link, file, file.getName(), file.getKind());
				break;
			case Dropbox:
				// A fresh Dropbox helper is created for each open, and the link task runs
				// asynchronously.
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

	// This accepts either an extension String, mapped through getFileType, or an EnumFile.Kind.
	// Any other type is treated as Other. It is synchronized because it is reached both from the
	// UI and from the Dropbox link task's completion.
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

		// This is cleared on every call so a task from an earlier open is never started again.
		// Each branch below sets exactly one of mDownload or intent.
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
			// On the clouds not listed, Music plays in MediaActivity, with the stream link stored
			// as the file path.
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

		if (mDownload != null)
		{
			// From API 11 a plain execute() runs tasks one at a time, so the thread pool is used
			// to let a download start while another task is still running.
			if (android.os.Build.VERSION.SDK_INT >= 11)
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

	private Intent getMediaIntent(FileData file)
	{
		// The opened file is marked checked before it is passed to the media screen.
		file.setChecked(true);
		Intent intent = new Intent(mThisActivity, MediaActivity.class);
		intent.putExtra("file_data", file);
		intent.putExtra("file_path", mFolderPath);
		intent.putExtra("cloud_type", _cloudType.getValue());
		intent.putExtra("member", _member);
		intent.putExtra("actions_type", EnumAct.Cloud.getValue());
		return intent;
	}

	// Edit mode leaves only select-all visible. Normal mode hides upload, create-folder, rename
	// and mail inside the recycle bin, and always hides location.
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
			menu_mail.setVisible(checkIsRecycled(mItemType)?false:true);
		}
		
		
		// no mail on a local host below version 320
		
		if(HelperLogin.getHost(_member).contains("127.0.0.1"))
		{	
			if(Integer.parseInt(HelperLogin.getVersion()) < 320)
				menu_mail.setVisible(false);			
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The menu is built and the menu fields are assigned only when no share bundle is pending.
		// Otherwise the menu_* fields keep their previous values.
		if (AiDataApp.share_bundle == null)
		{
			MenuInflater inflater = new MenuInflater(this);

			inflater.inflate(R.menu.action_menu_online_search, menu);

			this.menu = menu;
			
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
			
			// The host check here runs only when both the member and the login helper are present.
			if(_member != null && mLogin != null)
			{
				String host = mLogin.getHost(_member);
				
				if(host.contains("127.0.0.1")) // no mail on a local host below version 320
				{	
					if(Integer.parseInt(HelperLogin.getVersion()) < 320)
						menu_mail.setVisible(false);
				}	
			}
						
			searchItem_container = menu.findItem(R.id.action_search);
			
			menu_recyclebin_search = menu.findItem(R.id.action_search_recyclebin);
			menu_recyclebin_search.setVisible(isInRecyclebin);
			
			searchItem_container.setVisible(!isInRecyclebin);
			
			// The recycle bin has a single search item. Elsewhere there are separate "current" and
			// "all" search views, and both report to this activity.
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

		// A keyword extra starts a search, and this runs after the search views above exist.
		if (getIntent() != null && getIntent().getStringExtra("keyword") != null)
		{
			initSearch(null);
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	private void setSearchTextColor(SearchView mSearchView, int mColor)
	{
		// The text field is looked up by its platform id name at runtime. If the platform has no
		// view with that id, textView is null.
		int id = mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
		TextView textView = (TextView) mSearchView.findViewById(id);
		textView.setTextColor(mColor);
	}

	private void showDenyActionDialog()
	{
		HelperDialog.getSimpleDialog(this, getString(R.string.warn), getString(R.string.msg_acl_deny_do_action)).create().show();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Both receivers share one try block, so a failure on the first (for example, not
		// registered) also skips the second.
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every item except select-all records the action and leaves edit mode before it is
		// handled. Select-all must keep the current edit state.
		if (item.getItemId() != R.id.action_select_all)
		{
			mActionType = item.getItemId();
			setFileEdit(false);
		}

		// Any open search is cancelled before the drawer toggle gets the chance to consume the
		// item.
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

			// Collapsing and then expanding resets the search view before it reopens. mSearchType
			// records which scope the query applies to.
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

			// Sorting is skipped on an empty list. The pull-to-refresh list wraps the adapter in a
			// HeaderViewListAdapter, so the wrapped adapter is the one notified. The paired sort
			// codes differ by 4 (0/4, 3/7, 2/6).
			case R.id.sort_name_az:
				if (mLsvFiles.getRefreshableView().getCount() != 0)
				{
					sort_list(0);
					((MyFileListAdapter) (((HeaderViewListAdapter) mLsvFiles.getRefreshableView().getAdapter()).getWrappedAdapter())).notifyDataSetChanged();
				}
				break;
			case R.id.sort_name_za:
				if (mLsvFiles.getRefreshableView().getCount() != 0)
				{
					sort_list(4);
					((MyFileListAdapter) (((HeaderViewListAdapter) mLsvFiles.getRefreshableView().getAdapter()).getWrappedAdapter())).notifyDataSetChanged();
				}
				break;
			case R.id.sort_date_ol:
				if (mLsvFiles.getRefreshableView().getCount() != 0)
				{
					sort_list(3);
					((MyFileListAdapter) (((HeaderViewListAdapter) mLsvFiles.getRefreshableView().getAdapter()).getWrappedAdapter())).notifyDataSetChanged();
				}
				break;
			case R.id.sort_date_lo:
				if (mLsvFiles.getRefreshableView().getCount() != 0)
				{
					sort_list(7);
					((MyFileListAdapter) (((HeaderViewListAdapter) mLsvFiles.getRefreshableView().getAdapter()).getWrappedAdapter())).notifyDataSetChanged();
				}
				break;
			case R.id.sort_size_sl:
				if (mLsvFiles.getRefreshableView().getCount() != 0)
				{
					sort_list(2);
					((MyFileListAdapter) (((HeaderViewListAdapter) mLsvFiles.getRefreshableView().getAdapter()).getWrappedAdapter())).notifyDataSetChanged();
				}
				break;
			case R.id.sort_size_ls:
				if (mLsvFiles.getRefreshableView().getCount() != 0)
				{
					sort_list(6);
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

			case R.id.action_select_all:
				if (mLsvFiles.getRefreshableView().getCount() != 0)
				{
					// Each tap flips the state and swaps the icon to match.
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
					// The request code is the cloud type value, which keeps it separate from
					// RESULT_UPLOAD.
					startActivityForResult(intent, _cloudType.getValue());
				}
				break;

			case R.id.action_upload:

				// Storage permissions are requested before the ACL check, and nothing happens if
				// they are denied.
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

										// The current listing is handed over through the
										// application object rather than the intent.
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

			case R.id.action_recycle_empty:

				// The recycle bin is emptied only from the OK button. Cancel does nothing.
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
}
