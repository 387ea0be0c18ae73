/*
 * Base activity for screens that browse saved storage servers. It loads the saved server members,
 * opens a chosen server by its cloud type and handles sign-out and exit. Velveza servers go
 * through the login helper or an account chooser. Dropbox and Box are checked for login in the
 * background, and Google Drive and FTP go straight to the file list. Every move into a server
 * passes through goCloud(Intent), which clears the app's list of registered cloud activities
 * first. One ProgressDialog made in onCreate is shared by the async tasks, and static Dropbox and
 * Google Drive helpers outlive any one instance.
 */
package com.velveza.aidata.phone.activity;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import biz.mosil.webtools.WebTools;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.activity.cloud.FileIndexActivity;
import com.velveza.aidata.phone.activity.cloud.FileListActivity;
import com.velveza.aidata.phone.activity.login.AccountChooser;
import com.velveza.aidata.phone.activity.login.LoginByCloudIdActivity;
import com.velveza.aidata.phone.activity.login.LoginByHostIpActivity;
import com.velveza.aidata.phone.activity.setting.SettingsActivity;
import com.velveza.aidata.phone.enumeration.EnumAct;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.login.params.ParamAiDataLogin;
import com.velveza.aidata.phone.task.TaskUIContainer;
import com.velveza.aidata.phone.utility.adapter.module.CloudListItem;
import com.velveza.aidata.phone.utility.api.files.aidata.AiDataLoginRevive;
import com.velveza.aidata.phone.utility.helper.HelperBoxNet;
import com.velveza.aidata.phone.utility.helper.HelperDialog;
import com.velveza.aidata.phone.utility.helper.HelperDropbox;
import com.velveza.aidata.phone.utility.helper.HelperFTP;
import com.velveza.aidata.phone.utility.helper.HelperGoogleDrive;
import com.velveza.aidata.phone.utility.helper.HelperLogin;
import com.velveza.aidata.phone.utility.widget.adapter.ExpandableServerListAdapter;
import com.velveza.feedback.MailSenderActivity;
import com.velveza.feedback.NasProperties;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.User;
import com.velveza.nasdata.R;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class CloudBaseActivity extends BaseActivity {
	/**
	 * Server list used by getCurrentServer; it is only filled by setCloudListItem, so lookups need
	 * that call first.
	 */
	protected ArrayList<CloudListItem> server_item;
	/**
	 * Set only by addSelf; onDestroy pops the app's cloud-activity list only for an activity that
	 * registered itself.
	 */
	private boolean isAddSelf = false;
	/**
	 * Saved members read in onCreate through resetMember; goEdit and goCloud look up the tapped
	 * item's member here by id.
	 */
	protected ArrayList<Member> members;
	private boolean isFirstTime = true;
	/**
	 * Request code for the account chooser that goEdit starts with startActivityForResult.
	 */
	public final static int REQUEST_ACCOUNT_DIALOG = 103;

	protected HelperLogin mLogin;
	/**
	 * Shared waiting dialog; each task below shows it only if it is not already showing and
	 * dismisses it only if it is, so overlapping tasks don't stack dialogs.
	 */
	protected ProgressDialog mDialog;
	/**
	 * Set by goCloud(Intent) after it has already cleared every registered cloud activity, so
	 * onDestroy does not remove an entry a second time.
	 */
	protected boolean isRemoveAllCloudActivity = false;
	protected int lastExpandPosition = -1;

	protected LinearLayout navigationLayout;
	protected TextView parent;
	protected TextView current;

	/**
	 * Static so a Dropbox helper made on the first Dropbox open is reused on later opens and by
	 * server_logout, even from another activity.
	 */
	protected static HelperDropbox dropboxApi;
	/**
	 * Static Google Drive helper, shared the same way; onActivityResult uses it for the picker and
	 * auth replies.
	 */
	protected static HelperGoogleDrive googleDriveApi;

	/**
	 * get the saved server list
	 * 
	 * @return return server list
	 */
	protected ArrayList<CloudListItem> getCloudListItem() {
		return server_item;
	}

	/**
	 * Copies the elements into a fresh list, so later adding to or removing from the caller's list
	 * leaves server_item as it was; the items themselves are shared.
	 */
	protected void setCloudListItem(ArrayList<CloudListItem> clouds) {
		this.server_item = new ArrayList<CloudListItem>();
		for (int i = 0; i < clouds.size(); i++) {
			this.server_item.add(clouds.get(i));
		}
	}

	/**
	 * Linear search for the first item whose host id and account both match the member, ignoring
	 * case; returns null when nothing matches or the list is empty.
	 */
	protected CloudListItem getCurrentServer(Member member) {
		CloudListItem item = null;
		for (int i = 0; i < server_item.size(); i++) {
			if (server_item.get(i).getHostId().equalsIgnoreCase(member.getHostId()) && server_item.get(i).getAccount().equalsIgnoreCase(member.getAcct())) {
				item = server_item.get(i);
				break;
			}
		}
		return item;
	}

	public final static int REQUEST_GOOGLE_DRIVE_PICKER = 101;
	public final static int REQUEST_GOOGLE_DRIVE_AUTH = 102;
	public final static int REQUEST_BOXNET_PICKER = 201;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Members are loaded before anything else so the click handlers can resolve ids right
		// away.
		resetMember();
		mDialog = new ProgressDialog(this);
		mDialog.setMessage(getString(R.string.msg_waiting));
		mLogin = new HelperLogin(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Clears the app-wide go-cloud flag each time the activity comes back from the stopped
		// state.
		if (AiDataApp.isGoCloudActivity) {
			AiDataApp.isGoCloudActivity = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pops only when this activity registered itself and goCloud has not already emptied the
		// whole list.
		if (isAddSelf && (!isRemoveAllCloudActivity)) {
			AiDataApp.removeLastCloudActivity();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Branches on the result code first: an OK result handles the two picker replies, and any
		// other result only retries the Google Drive login.
		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case REQUEST_GOOGLE_DRIVE_PICKER:
				// The Google Drive picker returns the chosen account name under the AccountManager
				// key.
				String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				googleDriveApi.setLogin(accountName);
				break;
			case REQUEST_BOXNET_PICKER:
				HelperBoxNet boxnet = HelperBoxNet.getInstance(new Member(EnumMember.Type.BoxNet));
				// Box returns its OAuth data as a parcelable extra, which is handed to a Box
				// helper built for a fresh Box member.
				boxnet.setLogin(this, (BoxAndroidOAuthData) data.getParcelableExtra("boxAndroidClient_oauth"));
				break;
			default:
				break;
			}
			break;
		default:
			switch (requestCode) {
			// A non-OK reply to the Google Drive auth request starts the login again.
			case REQUEST_GOOGLE_DRIVE_AUTH:
				googleDriveApi.login();
				break;
			default:
				break;
			}
			break;
		}
	}

	/**
	 * Call this from a subclass to have the activity tracked in the app's cloud-activity list and
	 * popped again in onDestroy.
	 */
	protected void addSelf() {
		isAddSelf = true;
		AiDataApp.addCloudActivity(this);
	}

	protected void resetMember() {
		members = _dbMember.getMembers();
	}

	/**
	 * Edits a saved server, and only Velveza servers are handled. When the host id has more than
	 * one saved account, the account chooser opens in edit mode for a result. Otherwise it opens
	 * the matching login screen with the member attached.
	 */
	protected void goEdit(ArrayList<CloudListItem> clouds, int position) {
		final CloudListItem cloud = clouds.get(position);
		AiDataApp app = (AiDataApp) getApplication();
		// The app's current member id is set before any screen is started, so the next screen can
		// read it.
		app.setCurrentMemberId(cloud.getId());
		final Member member = Member.find(members, cloud.getId());
		Intent intent;
		switch (cloud.getCloudType()) {
		case Velveza: {
			if (_dbMember.getMemberAccounts(member.getHostId()).size() > 1) {
				Intent account_chooser_intent = new Intent(this, AccountChooser.class);
				account_chooser_intent.putExtra(AccountChooser.SERVER_DESCRIPTION, member.getDescription());
				account_chooser_intent.putExtra(AccountChooser.SERVER_HOST_ID, member.getHostId());
				account_chooser_intent.putExtra(AccountChooser.SERVER_EDIT_MODE, true);
				account_chooser_intent.putExtra(AccountChooser.SERVER_NAME, member.getServerName());
				startActivityForResult(account_chooser_intent, REQUEST_ACCOUNT_DIALOG);
			} else {
				if (member.getHost().contains(".") && (!member.getHost().contains("127.0.0.1"))) {
					intent = new Intent(this, LoginByHostIpActivity.class);
				} else {
					intent = new Intent(this, LoginByCloudIdActivity.class);
				}
				intent.putExtra("anywhere_door", EnumAct.CloudFromVelveza.getValue());
				intent.putExtra("member", member);
				if (intent != null) {
					goCloud(intent);
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Opens the tapped server. Without an active, available network it only shows a connection
	 * error dialog. Otherwise it sets the current member on the app and dispatches on the cloud
	 * type.
	 */
	protected void goCloud(ArrayList<CloudListItem> clouds, int position) {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		if (ni != null && ni.isAvailable()) {
			final CloudListItem cloud = clouds.get(position);
			AiDataApp app = (AiDataApp) getApplication();
			app.setCurrentMemberId(cloud.getId());
			final Member member = Member.find(members, cloud.getId());
			AiDataApp.currentMember = member;
			if (cloud.getCloudType().equals(EnumMember.Type.Velveza)) {
				// For Velveza, the member takes the current User sid and a sign-out for that
				// session is sent on the thread pool. The login or account chooser below then
				// proceeds alongside it.
				member.setSid(User.sid);
				new sign_out(member).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			Intent intent;
			switch (cloud.getCloudType()) {
			case Velveza:
				// With several saved accounts for one host, the chooser opens in normal (non-edit)
				// mode; with one account the login helper logs into the existing server directly.
				if (_dbMember.getMemberAccounts(member.getHostId()).size() > 1) {
					Intent account_chooser_intent = new Intent(this, AccountChooser.class);
					account_chooser_intent.putExtra(AccountChooser.SERVER_DESCRIPTION, member.getDescription());
					account_chooser_intent.putExtra(AccountChooser.SERVER_HOST_ID, member.getHostId());
					account_chooser_intent.putExtra(AccountChooser.SERVER_EDIT_MODE, false);
					account_chooser_intent.putExtra(AccountChooser.SERVER_NAME, member.getServerName());
					this.startActivity(account_chooser_intent);
				} else {
					mLogin.init_loginExistedServer(member);
				}
				break;
			case Dropbox: {
				// The Dropbox helper is created once, and its login check runs off the UI thread
				// in GetDropbox.
				if (dropboxApi == null) {
					dropboxApi = new HelperDropbox(this);
				}
				new GetDropbox(member, dropboxApi).execute();
				break;
			}
			case BoxNet: {
				new GetBoxnet(member).execute();
				break;
			}
			case GoogleDrive:
			case FTP:
				intent = new Intent(this, FileListActivity.class);
				if (cloud.getCloudType().equals(EnumMember.Type.GoogleDrive)) {
					// The first Google Drive open creates the helper; later opens keep it and call
					// clear instead of creating a new one.
					if (googleDriveApi == null) {
						googleDriveApi = HelperGoogleDrive.getIntence(this);
					} else {
						HelperGoogleDrive.clear();
					}
					intent.putExtra("cloud_type", EnumMember.Type.GoogleDrive.getValue());
					intent.putExtra("folder_name", "Google Drive");
				} else {
					intent.putExtra("cloud_type", EnumMember.Type.FTP.getValue());
					intent.putExtra("folder_name", "FTP");
				}
				intent.putExtra("member", member);
				// An empty folder path opens the service's top level for both Google Drive and
				// FTP.
				intent.putExtra("folder_path", "");
				goCloud(intent);
				break;
			default:
				break;
			}
		} else {
			HelperDialog.getSimpleDialog(this, "", this.getString(R.string.msg_connect_error)).show();
		}
	}

	/**
	 * Clears every registered cloud activity before starting the next screen, and marks this one
	 * so its onDestroy skips the single pop.
	 */
	private void goCloud(Intent intent) {
		isRemoveAllCloudActivity = true;
		AiDataApp.removeAllCloudActivity();
		startActivity(intent);
	}

	/**
	 * Every branch ends on CloudActivity with the task cleared. Only the non-Velveza path finishes
	 * this activity itself, and the Velveza path sends the sign-out after the restart.
	 */
	protected void server_logout(CloudListItem item, Member member) {
		long id = item.getId();
		boolean fromVelveza = false;
		// Dropbox logout runs only if a helper was ever created; FTP logout uses the member
		// reloaded from the store by the item's id.
		if (item.getCloudType().equals(EnumMember.Type.Dropbox)) {
			if (dropboxApi != null) {
				dropboxApi.logout();
			}
		}
		if (item.getCloudType().equals(EnumMember.Type.BoxNet)) {
		}
		if (item.getCloudType().equals(EnumMember.Type.GoogleDrive)) {
			if (googleDriveApi != null) {
			}
		}
		if (item.getCloudType().equals(EnumMember.Type.FTP)) {
			HelperFTP.logout(_dbMember.getMember(id));
		}
		if (item.getCloudType().equals(EnumMember.Type.Velveza)) {
			fromVelveza = true;
			Intent intent = new Intent();
			intent.setClass(this, CloudActivity.class);
			// New-task plus clear-task flags start CloudActivity as the only activity in a fresh
			// task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("from_launcher", false);
			startActivity(intent);

			new sign_out(member).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		if (!fromVelveza) {
			Intent intent = new Intent();
			intent.setClass(this, CloudActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("from_launcher", false);
			this.startActivity(intent);
			this.finish();
		}
	}

	/**
	 * Sends the logout request for the member's sid. The task has no pre or post step, so it shows
	 * nothing and its result does not reach the UI.
	 */
	protected class sign_out extends AsyncTask<Void, Void, Boolean> {
		Member member;
		ProgressDialog dialog;
		WebTools mWeb = new WebTools(CloudBaseActivity.this);

		public sign_out(Member member) {
			this.member = member;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			// Uses the member's host and the login CGI path. The request goes as plain GET unless
			// the member's SSL-only value is "true", compared without case, in which case it goes
			// over HTTPS.
			String host = HelperLogin.getHost(member);
			String jsonString = "";
			mWeb.setUrl(host, "/portal/apis/login.cgi");
			if (!member.getSSLOnly().equalsIgnoreCase("true")) {
				mWeb.actGet(ParamAiDataLogin.getAiCloudLogoutParam(member.getSid()));
			} else {
				mWeb.actHttps("", ParamAiDataLogin.getAiCloudLogoutParam(member.getSid()));
			}
			if (mWeb.getResponse() != null) {
				// Newlines are removed from the reply before parsing; with no reply the string
				// stays empty and parsing fails.
				jsonString = mWeb.getResponse().replace("\n", "");
			}
			try {
				JSONObject json = new JSONObject(jsonString);

				// Reading "success" only checks that the key exists. Both a parsed reply and a
				// JSON failure give true, so a failed sign-out is never reported.
				json.getString("success");
				result = true;

			} catch (JSONException e) {
				result = true;
				e.printStackTrace();
			}

			return result;
		}
	}

	/**
	 * Shows a confirmation-titled dialog with the message; its OK button only closes it.
	 */
	protected void showErrorMessageDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getString(R.string.CONFIRMATION));
		builder.setMessage(msg);
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	protected void showConfirmExitDialog(Context context, final Member member) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.CONFIRMATION));
		builder.setMessage(context.getString(R.string.LEAVE_APP));
		builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// On OK it clears the shared bundle and rebuilds the server list from the members. It
		// signs the member's server out, which starts CloudActivity in a new cleared task. It then
		// starts FinishActivity the same way, and that is the last launch.
		builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				AiDataApp.share_bundle = null;
				setCloudListItem(CloudListItem.adapter(members));

				server_logout(getCurrentServer(member), member);
				Intent intent = new Intent(CloudBaseActivity.this, FinishActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The sign-out flow is the same as the exit flow, without the FinishActivity launch; cancel
	 * only closes the dialog.
	 */
	protected void showConfirmSignOutDialog(Context context, final Member member) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.CONFIRMATION));
		builder.setMessage(context.getString(R.string.sign_out_confirm));
		builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				AiDataApp.share_bundle = null;
				setCloudListItem(CloudListItem.adapter(members));

				server_logout(getCurrentServer(member), member);
			}
		});
		builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Fills the drawer with three groups (activity, settings, server list) and the saved members
	 * from the store. Group 2, the server list, is expanded. Nothing is installed when no members
	 * are saved.
	 */
	protected void setActionBar(Member member) {
		ArrayList<String> childs = new ArrayList<String>();
		ArrayList<String> groups = new ArrayList<String>();
		groups.add(getString(R.string.menu_activity));
		groups.add(getString(R.string.menu_settings));
		groups.add(getString(R.string.SERVER_LIST));
		ArrayList<Member> members = _dbMember.getMembers();
		if (members != null && members.size() > 0) {
			ExpandableServerListAdapter adapter = new ExpandableServerListAdapter(this, groups, members);
			mDrawerList.setAdapter(adapter);
			mDrawerList.expandGroup(2);
			mDrawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					Intent intent;
					// Group 0 opens the task screen for the current cloud type, or Velveza when
					// none is set, and group 1 opens settings. Returning true consumes every group
					// click, so the expanded server group cannot be collapsed by a tap.
					switch (groupPosition) {
					case 0:
						mDrawerLayout.closeDrawer(mDrawerList);
						intent = new Intent(CloudBaseActivity.this, TaskUIContainer.class);
						if (_cloudType == null) {
							intent.putExtra("cloud_type", EnumMember.Type.Velveza.getValue());
						} else {
							intent.putExtra("cloud_type", _cloudType.getValue());
						}
						startActivity(intent);
						overridePendingTransition(R.anim.activity_shift_right, R.anim.activity_shift_right_hide);
						break;
					case 1:
						mDrawerLayout.closeDrawer(mDrawerList);
						intent = new Intent(CloudBaseActivity.this, SettingsActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.activity_shift_right, R.anim.activity_shift_right_hide);
						break;
					default:
						break;
					}
					return true;
				}
			});
			mDrawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
					// A server row restarts CloudActivity in a cleared task with the switch flag
					// and the tapped row's position, for example row 2 is passed as position 2.
					AiDataApp.switchServer = true;
					Intent intent = new Intent();
					intent.setClass(CloudBaseActivity.this, CloudActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.putExtra("switch_server", true);
					intent.putExtra("position", childPosition);
					startActivity(intent);
					
					return true;
				}
			});
		}
	}

	
	/**
	 * Opens the mail sender with the given message type flag and the app name.
	 */
	private void sendFeedbackIntent(boolean type){
		Intent intent = new Intent(this, MailSenderActivity.class);
		intent.putExtra(MailSenderActivity.MESSAGE_TYPE, type);
		intent.putExtra(MailSenderActivity.APP_TYPE, this.getString(R.string.app_name));
		startActivity(intent);
	}
	
	/**
	 * Copies the login helper's stored device configuration into the feedback properties, one
	 * field at a time.
	 */
	private void setNasProperties(Member member) {

		NasProperties.appVersion = LoginTool.mNasAppVersion;
		NasProperties.account = HelperLogin.config_account;
		NasProperties.isadministrators = HelperLogin.config_isadministrators;
		NasProperties.isAdminGroup = HelperLogin.config_isAdminGroup;
		NasProperties.osbit = HelperLogin.config_osbit;
		NasProperties.chassis = HelperLogin.config_chassis;
		NasProperties.haslcm = HelperLogin.config_haslcm;
		NasProperties.hasotbakup = HelperLogin.config_hasotbakup;
		NasProperties.model = HelperLogin.config_model;
		NasProperties.serial = HelperLogin.config_serial;
		NasProperties.hostid = HelperLogin.config_hostid;
		NasProperties.version = HelperLogin.config_version;
		NasProperties.platform = HelperLogin.config_platform;
		NasProperties.lanport = HelperLogin.config_lanport;
		NasProperties.sataport = HelperLogin.config_sataport;
		NasProperties.satabay = HelperLogin.config_satabay;
		NasProperties.isfromlocal = HelperLogin.config_isfromlocal;
		NasProperties.islocal = HelperLogin.config_islocal;

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The toggle exists only after setDrawer has run, so it is checked before its state is
		// synced once the restored state is applied.
		if (mDrawerToggle != null) {
			mDrawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Passes configuration changes to the toggle only when setDrawer has created it.
		if (mDrawerToggle != null) {
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	/**
	 * Checks the Box login in the background while the shared dialog shows. Any exception counts
	 * as not logged in.
	 */
	protected class GetBoxnet extends AsyncTask<Void, Void, Boolean> {
		protected Member mMember;

		public GetBoxnet(Member member) {
			mMember = member;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!mDialog.isShowing()) {
				mDialog.show();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean result = false;
			try {
				result = HelperBoxNet.getInstance().isLogin(CloudBaseActivity.this, mMember);
			} catch (Exception e) {
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			if (result) {
				Intent intent = new Intent(getApplicationContext(), FileListActivity.class);
				intent.putExtra("cloud_type", EnumMember.Type.BoxNet.getValue());
				intent.putExtra("member", mMember);
				intent.putExtra("folder_name", "Box.Net");
				// Box opens at folder path "0", while the other services open at an empty path.
				intent.putExtra("folder_path", "0");
				goCloud(intent);
			} else {
				// A failed or thrown login check leaves the user on this screen with a long toast.
				Toast.makeText(getApplicationContext(), getString(R.string.msg_login_error), Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Same flow as GetBoxnet, but it uses the Dropbox helper passed in, which goCloud keeps in the
	 * static field.
	 */
	public class GetDropbox extends AsyncTask<Void, Void, Boolean> {
		protected Member mMember;
		private HelperDropbox mDropbox;

		public GetDropbox(Member member, HelperDropbox dropbox) {
			mMember = member;
			mDropbox = dropbox;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!mDialog.isShowing()) {
				mDialog.show();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			try {
				result = mDropbox.isLogin();
			} catch (Exception e) {
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			if (result) {
				Intent intent = new Intent(getApplicationContext(), FileListActivity.class);
				intent.putExtra("cloud_type", EnumMember.Type.Dropbox.getValue());
				intent.putExtra("member", mMember);
				intent.putExtra("folder_name", "Dropbox");
				intent.putExtra("folder_path", "");

				goCloud(intent);
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.msg_login_error), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Login revive with the shared dialog. setCloudItem must be called before the task runs,
	 * because a true result reads the item's cloud type.
	 */
	protected class AiDataRevive extends AiDataLoginRevive {
		private CloudListItem mCloudItem;

		public void setCloudItem(CloudListItem item) {
			mCloudItem = item;
		}

		public AiDataRevive(Activity activity, Member member) {
			super(activity, member);

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!mDialog.isShowing()) {
				mDialog.show();
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			Intent intent = null;
			// A null result means the server could not be reached and only shows a dialog. True
			// opens the file index for the member the parent holds. False hands the member to the
			// login helper to sign in again.
			if (result == null) {
				HelperDialog.getSimpleDialog(mParentActivity, "", CloudBaseActivity.this.getString(R.string.msg_connect_error)).show();
			} else if (result) {
				intent = new Intent(mParentActivity, FileIndexActivity.class);
				intent.putExtra("cloud_type", mCloudItem.getCloudType().getValue());
				intent.putExtra("member", getMember());
			} else {
				mLogin.init_loginExistedServer(getMember());
			}

			if (intent != null) {
				goCloud(intent);
			}
		}
	}
	
	/**
	 * Inflates the custom bar without a parent and shows it in place of the title, with home-as-up
	 * enabled. It keeps the path text views, so it must run before setNavigationText.
	 */
	protected void setCustomActionBar(){
		ViewGroup actionBarLayout = (ViewGroup)getLayoutInflater().inflate(R.layout.action_bar, null);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		getSupportActionBar().setCustomView(actionBarLayout, layoutParams);
		actionBar.setCustomView(actionBarLayout);
		
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		
		navigationLayout = (LinearLayout)actionBarLayout.findViewById(R.id.actionbar_navigation_layout);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		navigationLayout.setLayoutParams(params);
		
		parent = (TextView)actionBarLayout.findViewById(R.id.actionbar_path_parent);
		current = (TextView)actionBarLayout.findViewById(R.id.actionbar_path_current);
		
	}
	
	protected void setNavigationText(String _parent, String _current){
		parent.setText(_parent);
		current.setText(_current);
	}
	
	/**
	 * Colors the bar, finds the drawer views and adds a drawer toggle. Index screens keep the
	 * title and get a server title on close. Other screens use the custom path bar instead.
	 */
	public void setDrawer(final Member member, final boolean isIndexClass) {

		int actionBarColor = getResources().getColor(R.color.actionbar_background);
		actionBar.setBackgroundDrawable(new ColorDrawable(actionBarColor));

		mDrawerList = (ExpandableListView) findViewById(R.id.left_drawer);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		
		if(!isIndexClass){
			setCustomActionBar();
		}
		
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.OK, R.string.CANCEL) {
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				if(isIndexClass){
					getSupportActionBar().setTitle(member.getServerName());
					if (member.getDescription().equalsIgnoreCase("")) {
						getSupportActionBar().setSubtitle(
								member.getDescription().equalsIgnoreCase("") ? member.getHost()
										: member.getDescription());
					} else if (member.getDescription().equalsIgnoreCase("127.0.0.1")) {
						getSupportActionBar().setSubtitle(null);
					} else {
						getSupportActionBar().setSubtitle(
								member.getDescription().equalsIgnoreCase("") ? member.getHost()
										: member.getDescription());
					}
				}
				supportInvalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				// The drawer contents are rebuilt from the store each time it opens, so newly
				// saved or removed servers appear.
				setActionBar(_member);
				if(isIndexClass){
					getSupportActionBar().setTitle(R.string.SERVER_LIST);
				}
				supportInvalidateOptionsMenu();
			}
		};

		// The toggle is registered as the drawer listener, so the open and close callbacks above
		// run and the indicator follows the drawer.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerToggle.setDrawerIndicatorEnabled(true);
	}
}
