/*
 * Lists the top-level shared folders of one cloud server for the member passed in the launching
 * intent, and sends a tapped entry to either the sync screen or the folder listing. onCreate reads
 * the member and cloud type and sets up the action bar and drawer. setView then shows a progress
 * dialog and starts an asynchronous tree request. GetAiDataTree.onPostExecute fills mFolders and
 * builds the list adapter, or on failure offers to sign in again or return to the cloud list.
 * onResume registers a receiver that reloads the list on a "revive" broadcast, and onStop
 * unregisters it; while AiDataApp.share_bundle is non-null (share mode), back and sign-out instead
 * leave through ShareFinish.
 */
package com.velveza.aidata.phone.activity.cloud;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.activity.CloudActivity;
import com.velveza.aidata.phone.activity.CloudBaseActivity;
import com.velveza.aidata.phone.activity.LauncherActivity;
import com.velveza.aidata.phone.enumeration.EnumAct;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.ezsync.EzSyncMainActivity;
import com.velveza.aidata.phone.ezsync.model.EzSyncFile;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.files.params.ParamAiDataFiles;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataGetTreeData;
import com.velveza.aidata.phone.share.ShareFinish;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.api.files.aidata.AiDataGetTree;
import com.velveza.aidata.phone.utility.helper.FileAdapter;
import com.velveza.aidata.phone.utility.helper.HelperAclPrivilegeChecker;
import com.velveza.aidata.phone.utility.helper.HelperDialog;
import com.velveza.aidata.phone.utility.helper.HelperLogin;
import com.velveza.aidata.phone.utility.helper.db.DBMember;
import com.velveza.aidata.phone.utility.widget.adapter.ActionsIndexAdapter;
import com.velveza.nasdata.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

/**
 * Fields such as mLogin, _dbMember, mDialog, actionBar and mDrawerToggle, and the sign-out and
 * exit dialogs, are not declared here and come from CloudBaseActivity; the lint suppression covers
 * newer-API calls such as executeOnExecutor and SearchView.
 */
@SuppressLint("NewApi")
public class FileIndexActivity extends CloudBaseActivity implements SearchView.OnQueryTextListener {

	private ImageView btn_search_back;
	private ImageView btn_back;
	private TextView mTxtTitle;
	private PullToRefreshListView mLsvFolders;
	/**
	 * Holds entries in adapter order; every reload path clears it first, so onPostExecute builds
	 * it fresh instead of appending to stale rows.
	 */
	private ArrayList<FileData> mFolders;
	private EnumMember.Type mCloudType;
	private Member mMember;
	private LinearLayout action_layout;
	private Button btn_go;
	private Button btn_cancel;
	private SearchView mSearchView;
	private EditText mFilter;
	private RelativeLayout filterLayout;
	private RelativeLayout mHeader;
	MenuItem searchItem;
	private BroadcastReceiver receiver;

	/**
	 * Static and public, so it holds the server name of the most recently created instance, where
	 * other classes can read it.
	 */
	static public String serverName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_index);

		mLogin = new HelperLogin(this, true);
		_dbMember = new DBMember(this);

		// Set before the checks below, so it is true even when the activity finishes straight
		// away.
		AiDataApp.isLogin = true;

		// set action bar
		if ((getIntent() == null) || (AiDataApp.getCurrentMember() == null)) {
			// Without an intent or a signed-in member there is nothing to list, so the activity
			// closes before any view is set up.
			FileIndexActivity.this.finish();
		} else {
			mFolders = new ArrayList<FileData>();

			addSelf();

			// get cloud type
			mCloudType = EnumMember.Type.getKey(getIntent().getIntExtra(
					"cloud_type", EnumMember.Type.Velveza.getValue()));

			// The member arrives serialized in the intent, separate from
			// AiDataApp.getCurrentMember(); onResume later replaces it with the current member.
			mMember = (Member) getIntent().getSerializableExtra("member");

			// set drawer
			setDrawer(mMember, true);

			serverName = mMember.getServerName();
			actionBar.setTitle(mMember.getServerName());

			if (mMember.getDescription().equalsIgnoreCase("")) {
				actionBar.setSubtitle(mMember.getHost());
			} else {
				if (mMember.getDescription().equalsIgnoreCase("127.0.0.1")) {
					actionBar.setSubtitle(null);
				} else {
					actionBar.setSubtitle(mMember.getDescription());
				}
			}

			setActionBar(mMember);

			// set views
			setView();

			// record current sid
			AiDataApp.currentSID = mMember.getSid();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-read on every resume, so a member cleared while this screen was in the background
		// sends the user to the launcher after all cloud activities are removed.
		mMember = AiDataApp.getCurrentMember();

		if (mMember == null) {
			AiDataApp.removeAllCloudActivity();
			isRemoveAllCloudActivity = true;
			Intent i = new Intent(FileIndexActivity.this, LauncherActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			this.finish();
		} else {

			action_layout = (LinearLayout) findViewById(R.id.action_layout);
			// action_layout is hidden in both branches, so the OK and cancel buttons set up here
			// are configured but not shown; OK gets a label but no click handler and stays
			// disabled.
			if (AiDataApp.share_bundle != null) {
				// share mode
				// hide navigation back button
				action_layout.setVisibility(View.GONE);

				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				actionBar.setDisplayHomeAsUpEnabled(false);
				actionBar.setHomeButtonEnabled(false);

				// show action buttons
				btn_go = (Button) findViewById(R.id.btn_go);
				btn_go.setText(getString(R.string.ok));
				btn_go.setEnabled(false);

				btn_cancel = (Button) findViewById(R.id.btn_cancel);
				btn_cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clearing share_bundle ends share mode before ShareFinish starts, and
						// NEW_TASK with CLEAR_TASK removes every activity from the current task.
						AiDataApp.share_bundle = null;
						Intent i = new Intent(FileIndexActivity.this,
								ShareFinish.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(i);
					}
				});
			} else {
				// normal mode
				// turn on navigation back button
				action_layout.setVisibility(View.GONE);

				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setHomeButtonEnabled(true);
			}

			// A new receiver is created and registered on each resume and unregistered in onStop,
			// so at most one is active while the screen is visible.
			IntentFilter filter = new IntentFilter("server_list_filter");
			receiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					// Only the "revive" action reloads: the broadcast's member replaces mMember,
					// and the list is emptied first so the response rebuilds it.
					if (intent.getStringExtra("action").equalsIgnoreCase("revive")) {
						mMember = (Member) intent.getSerializableExtra("member");
						mFolders.clear();
						getTree("share_folders");
					}
				}
			};
			registerAppReceiver(receiver, filter);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// If no receiver was registered since the last stop, for example after the launcher branch
		// in onResume, the unregister exception is caught and only logged.
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setView() {
		setMenuView(FileIndexActivity.this, EnumAct.Cloud);

		// get header
		btn_search_back = (ImageView) findViewById(R.id.btn_search_back);
		btn_search_back.setOnClickListener(nevigationBackListener);
		mHeader = (RelativeLayout) findViewById(R.id.header);
		filterLayout = (RelativeLayout) findViewById(R.id.filterLayout);
		mFilter = (EditText) findViewById(R.id.filter);
		mFilter.setOnEditorActionListener(search_editor_action_listener);

		btn_back = (ImageView) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(nevigationBackListener);
		mTxtTitle = (TextView) findViewById(R.id.txt_header_title);
		mLsvFolders = (PullToRefreshListView) findViewById(R.id.lsv_folders);
		mLsvFolders.getRefreshableView().setFastScrollEnabled(true);
		mLsvFolders.setOnScrollListener(scrollListener);
		// Pull-to-refresh empties the list before fetching, so the response replaces the old rows
		// instead of being appended after them.
		mLsvFolders.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (mFolders != null) {
					mFolders.clear();
					getTree("share_folders");
				}
			}
		});

		switch (mCloudType) {
		case Velveza:
			mTxtTitle.setText(getString(R.string.title_velveza));
			break;
		}

		// The progress dialog appears only on this first load; later reloads rely on the
		// pull-to-refresh indicator, and onPostExecute dismisses the dialog only when a result
		// arrives.
		showLoadingDialog();
		getTree("share_folders");
	}

	private void showLoadingDialog() {
		mDialog = new ProgressDialog(FileIndexActivity.this);
		mDialog.setMessage(getString(R.string.msg_waiting));
		mDialog.show();
	}

	private void getTree(String type) {
		// Builds the request from the member's host and the parameters for the given type; from
		// Honeycomb on, the task runs on the thread pool so it is not queued behind other
		// AsyncTasks on the default serial executor.
		String mHost = HelperLogin.getHost(mMember);
		GetAiDataTree doGetTreeTask = new GetAiDataTree(FileIndexActivity.this,
				mHost, ParamAiDataFiles.getAiCloudParam(mMember, type), type);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			doGetTreeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			doGetTreeTask.execute();
		}
	}

	private void setFileList() {
		// A new adapter is built on each load, so the list always reflects the current contents of
		// mFolders.
		ActionsIndexAdapter adapter = new ActionsIndexAdapter(
				FileIndexActivity.this, mFolders, R.layout.list_item_files);
		mLsvFolders.getRefreshableView().setAdapter(adapter);
		mLsvFolders.getRefreshableView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						boolean mAclPass = true;
						// PullToRefreshListView places a header row at index 0, so the click
						// position is one ahead of the data index; tapping position 3 reads
						// mFolders.get(2).
						position -= 1;
						// Sync folders open only outside share mode; in share mode tapping one
						// does nothing.
						if (mFolders.get(position) instanceof EzSyncFile) {
							if(AiDataApp.share_bundle == null){
								Intent i_ezsync = new Intent(FileIndexActivity.this, EzSyncMainActivity.class);
								i_ezsync.putExtra("cloud_type", mCloudType.getValue());
								i_ezsync.putExtra("folder_name", mFolders.get(position).getName());
								i_ezsync.putExtra("folder_path", mFolders.get(position).getId());
								i_ezsync.putExtra("parent_folder_name", " / ");
								i_ezsync.putExtra("member", mMember);
								i_ezsync.putExtra("item_type", mFolders.get(position).getItemType());
								startActivity(i_ezsync);
								overridePendingTransition(R.anim.activity_shift_left_hide, R.anim.activity_shift_left);
							}
						} else {

							// The folder's ACL arrives as a numeric string; only folders that
							// grant execute or traverse can be opened.
							mAclPass = HelperAclPrivilegeChecker
									.checkAclPrivilege(
											Integer.parseInt(mFolders.get(
													position).getAclPermission()),
											HelperAclPrivilegeChecker.ASACL_PERM_EXECUTE_OR_TRAVERSE);

							if (mAclPass) {
								// Records the chosen folder id globally before the listing screen
								// starts.
								AiDataApp.currentOnlineFolder = mFolders.get(position).getId();
								Intent i = new Intent(FileIndexActivity.this, FileListActivity.class);
								i.putExtra("cloud_type", mCloudType.getValue());
								i.putExtra("folder_name", mFolders.get(position).getName());
								i.putExtra("folder_path", mFolders.get(position).getId());
								// " / " marks the root as the parent of every top-level folder.
								i.putExtra("parent_folder_name", " / ");
								i.putExtra("member", mMember);
								i.putExtra("acl_privilege", Integer.parseInt(mFolders.get(position).getAclPermission()));
								i.putExtra("item_type", mFolders.get(position).getItemType());
								startActivity(i);
								overridePendingTransition(R.anim.activity_shift_left_hide,
										R.anim.activity_shift_left);
							} else {
								AlertDialog dialog = HelperDialog.getSimpleDialog(
										FileIndexActivity.this,
										getString(R.string.warn),
										getString(R.string.msg_acl_deny_access_folder))
										.create();
								dialog.show();
							}
						}

					}
				});
	}

	@Override
	protected void onDestroy() {
		// Dropping the reference means a late onPostExecute sees a null dialog and skips
		// dismissing it.
		mDialog = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Navigation back button
		if (filterLayout.getVisibility() == View.VISIBLE) {
			goCancelSearch(null);
		} else {
			if (AiDataApp.share_bundle != null) {
				// share mode
				AiDataApp.share_bundle = null;
				Intent i = new Intent(FileIndexActivity.this, ShareFinish.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
			} else {
				showConfirmExitDialog(FileIndexActivity.this, mMember);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this);
		// Only the Velveza cloud type gets the menu that has a search item; for other types
		// searchItem is null and the search setup is skipped.
		if (mCloudType == EnumMember.Type.Velveza) {
			inflater.inflate(R.menu.action_menu_logout_search, menu);
		} else {
			inflater.inflate(R.menu.action_menu_logout, menu);
		}

		searchItem = menu.findItem(R.id.action_search);
		if (searchItem != null) {
			mSearchView = (SearchView) searchItem.getActionView();
			mSearchView.setOnQueryTextListener(this);

			// The text colour is changed to white so the query text shows in the search view.
			setSearchTextColor(mSearchView, Color.WHITE);

			MenuItemCompat.setOnActionExpandListener(searchItem,
					new MenuItemCompat.OnActionExpandListener() {

						@Override
						public boolean onMenuItemActionExpand(MenuItem item) {
							return true;
						}

						@Override
						public boolean onMenuItemActionCollapse(MenuItem item) {
							// Collapsing the search action hides the soft keyboard; returning true
							// allows the collapse.
							FileIndexActivity.this.toggle_IME(false);
							return true;
						}
					});
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	private void setSearchTextColor(SearchView mSearchView, int mColor){
		// The search view's inner text field has no public accessor, so its framework id is looked
		// up by name and the view found with it.
		int id = mSearchView.getContext().getResources()
		        .getIdentifier("android:id/search_src_text", null, null);
		TextView textView = (TextView) mSearchView.findViewById(id);
		textView.setTextColor(mColor);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle gets the item first; if it handles the item, the switch below is
		// skipped.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		} else {
			switch (item.getItemId()) {
			case R.id.action_search:
				// Collapsing before expanding makes the search field open fresh each time the item
				// is chosen.
				mSearchView.onActionViewCollapsed();
				mSearchView.onActionViewExpanded();
				break;
			case R.id.action_logout:
				if (AiDataApp.share_bundle != null) {
					// share mode
					AiDataApp.share_bundle = null;
					Intent i = new Intent(FileIndexActivity.this,
							ShareFinish.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(i);
				} else {
					// Unlike hardware back, which asks to exit, the menu item asks to sign out of
					// this member.
					showConfirmSignOutDialog(FileIndexActivity.this, mMember);
				}
				break;
			}
		}
		// super is called even for items handled above.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The true branch of toggle_IME is used here; both branches only hide the keyboard.
	 */
	public void goSearch() {
		toggle_IME(true);
	}

	private void toggle_IME(boolean toggle) {
		// Both branches hide the keyboard: HIDE_IMPLICIT_ONLY hides it only if it was shown
		// implicitly, and HIDE_NOT_ALWAYS hides it unless it was forced open.
		InputMethodManager inputManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (toggle) {
			inputManager.hideSoftInputFromWindow(mFilter.getWindowToken(),
					InputMethodManager.HIDE_IMPLICIT_ONLY);
		} else {
			inputManager.hideSoftInputFromWindow(mFilter.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public void goCancelSearch(View v) {
		// searchItem is set in onCreateOptionsMenu, so this needs the options menu to have been
		// created first.
		searchItem.collapseActionView();
		if (filterLayout.getVisibility() == View.VISIBLE) {
			// Leaving search restores the cloud title and hides both the header and the filter
			// bar.
			mTxtTitle.setText(getString(R.string.title_velveza));
			toggle_IME(false);
			mHeader.setVisibility(View.GONE);
			filterLayout.setVisibility(View.GONE);
		}
	}

	public void initSearch(View v) {
		// An empty filter does nothing; any other text starts a keyword search in
		// FileListActivity.
		if (!mFilter.getText().toString().equalsIgnoreCase("")) {
			toggle_IME(false);
			mHeader.setVisibility(View.GONE);
			filterLayout.setVisibility(View.GONE);

			Intent i = new Intent();
			i.setClass(FileIndexActivity.this, FileListActivity.class);
			i.putExtra("keyword", mFilter.getText().toString());
			i.putExtra("member", mMember);
			i.putExtra("cloud_type", mCloudType.getValue());
			i.putExtra("folder_name", "");
			i.putExtra("folder_path", "");
			i.putExtra("parent_folder_name", " / ");
			// A keyword search has no folder, so the folder name and path are empty and a fixed
			// privilege value is sent instead of a folder's parsed ACL.
			i.putExtra("acl_privilege", 8191);
			FileIndexActivity.this.startActivity(i);
		}
	}

	TextView.OnEditorActionListener search_editor_action_listener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only the Done action starts the search; returning false leaves the event unconsumed,
			// so the default editor handling still runs.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				initSearch(null);
			}
			return false;
		}
	};

	/**
	 * Shared by both back arrows: with the filter bar hidden, share mode leaves through
	 * ShareFinish and normal mode asks to sign out, and the right-slide transition is applied in
	 * either case.
	 */
	View.OnClickListener nevigationBackListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// close search mode menu
			if (filterLayout.getVisibility() == View.VISIBLE) {
				goCancelSearch(null);
			} else {
				if (filterLayout.getVisibility() == View.VISIBLE) {
					goCancelSearch(null);
				} else {
					if (AiDataApp.share_bundle != null) {
						// share mode
						AiDataApp.share_bundle = null;
						Intent i = new Intent(FileIndexActivity.this,
								ShareFinish.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(i);
					} else {
						showConfirmSignOutDialog(FileIndexActivity.this,
								mMember);
					}
				}
				overridePendingTransition(R.anim.activity_shift_right,
						R.anim.activity_shift_right_hide);
			}
		}
	};

	DialogInterface.OnClickListener lisReSigninCurrentVelvezaCloud = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Signs in again to the current member's server after a timeout.
			mLogin.init_loginExistedServer(mMember);
		}
	};

	DialogInterface.OnClickListener lisBackCloudList = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			// Every cloud activity is removed and CloudActivity is brought forward with CLEAR_TOP
			// before this screen closes.
			isRemoveAllCloudActivity = true;
			AiDataApp.removeAllCloudActivity();
			Intent intent = new Intent(FileIndexActivity.this,
					CloudActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			FileIndexActivity.this.finish();
		}
	};

	// Implement SearchView.OnQueryTextListener
	@Override
	public boolean onQueryTextChange(String filter_string) {

		// Typing does not filter the list; returning false lets the SearchView apply its default
		// behaviour.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String filter_string) {
		// The query is copied into mFilter because initSearch reads its keyword from that field,
		// not from the SearchView.
		searchItem.collapseActionView();
		mFilter.setText(filter_string);
		goSearch();
		initSearch(null);
		return false;
	}

	private class GetAiDataTree extends AiDataGetTree {

		public GetAiDataTree(Activity activity, String host, String postData,
				String type) {
			super(activity, host, postData, type);
		}

		@Override
		protected void onPostExecute(ArrayList<RetAiDataGetTreeData> result) {
			// The parent class's post-processing runs before this screen updates its views.
			super.onPostExecute(result);

			// The refresh indicator stops whether the request succeeded or failed.
			mLsvFolders.onRefreshComplete();
			if (result != null) {
				// An empty or null list is replaced by the converted result, and a non-empty one
				// is appended to; for example, 5 entries already present plus 3 returned gives 8.
				if ((mFolders == null) || (mFolders.size() == 0)) {
					mFolders = FileAdapter.setListByAiDataTree(result);
				} else {
					mFolders.addAll(FileAdapter.setListByAiDataTree(result));
				}

				if ((mDialog != null) && (mDialog.isShowing())) {
					mDialog.dismiss();
				}
				// The adapter is rebuilt only after the progress dialog is dismissed and mFolders
				// holds the new entries.
				setFileList();
			} else {
				// A null result is treated as a connection timeout: OK tries to sign in to the
				// same server again, and Cancel returns to the cloud list.
				AlertDialog.Builder dialog = HelperDialog.getSimpleDialog(
						FileIndexActivity.this, null,
						FileIndexActivity.this
								.getString(R.string.msg_connect_time_out));
				dialog.setPositiveButton(
						FileIndexActivity.this.getString(R.string.ok),
						FileIndexActivity.this.lisReSigninCurrentVelvezaCloud);
				dialog.setNegativeButton(
						FileIndexActivity.this.getString(R.string.cancel),
						FileIndexActivity.this.lisBackCloudList);
				dialog.show();
			}
		}
	}
}
