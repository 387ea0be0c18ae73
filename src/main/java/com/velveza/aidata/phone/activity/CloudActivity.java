/*
 * Lists the saved cloud and server accounts and lets the user open one, log out of or delete one,
 * or add a new one from a popup of providers. onCreate finds the title buttons, the list and the
 * popup. Each onResume resets the edit state, finishes a pending Dropbox login, reloads the
 * accounts through setContext and setCloudList, and registers a receiver for the
 * "server_list_filter" broadcast; onPause unregisters that receiver. The mIsLogout flag is shared
 * by the list click handler, the receiver and the menu: while it is true, a tapped row asks to log
 * out instead of opening.
 */
package com.velveza.aidata.phone.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.activity.activities.SupportActivity;
import com.velveza.aidata.phone.activity.login.LoginByCloudIdActivity;
import com.velveza.aidata.phone.activity.login.LoginByFTPActivity;
import com.velveza.aidata.phone.activity.login.LoginByHostIpActivity;
import com.velveza.aidata.phone.enumeration.EnumAct;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.utility.adapter.module.CloudListItem;
import com.velveza.aidata.phone.utility.helper.HelperBoxNet;
import com.velveza.aidata.phone.utility.helper.HelperDialog;
import com.velveza.aidata.phone.utility.helper.HelperDropbox;
import com.velveza.aidata.phone.utility.helper.HelperFTP;
import com.velveza.aidata.phone.utility.helper.HelperGoogleDrive;
import com.velveza.aidata.phone.utility.helper.HelperLogin;
import com.velveza.aidata.phone.utility.widget.adapter.CloudAdapter;
import com.velveza.autoscan.AutoScan;
import com.velveza.cache.management.CacheManager;
import com.velveza.nasdata.R;
import com.velveza.ui.info.InfoList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.wordpress.passcodelock.AppLockManager;
import org.wordpress.passcodelock.PasscodePreferencesActivity;
import org.wordpress.passcodelock.PasscodeUnlockActivity;

/**
 * 此activity管理cloud<br>
 * 可關閉或開啟cloud icon編輯
 */
public class CloudActivity extends CloudBaseActivity {
	private static final String TAG = "CloudActivity";

	/**
	 * Logout mode flag. The menu's edit and done items and the title-bar logout button toggle it;
	 * onStart and onResume set it back to false.
	 */
	private Boolean mIsLogout = false;

	private Button mBtnCancel;
	private ImageButton mBtnAddCloud, mImgBtnLogout;
	/**
	 * Accounts that share the host id of the row being deleted. The delete branch of the receiver
	 * fills it, and the confirm dialog's OK handler reads it later.
	 */
	private ArrayList<Member> accountList;
	private ListView mLsvCloudList;
	private PopupWindow mPopupAddCloud;
	private RelativeLayout mViewLoginDropbox;
	private RelativeLayout mViewLoginBoxNet;
	private RelativeLayout mViewLoginGoogleDrive;
	private RelativeLayout mViewLoginFTP;

	// for action bar
	Menu menu;
	/**
	 * A new receiver is built on every onResume and unregistered in onPause, so at most one is
	 * live while the screen is in front.
	 */
	private BroadcastReceiver receiver;
	/**
	 * Set when an own-server login screen is started; onResume only clears it again.
	 */
	private Boolean mIsDoAiDataLogin = false;
	/**
	 * Set when Dropbox login starts so the next onResume calls setLogin once to finish it.
	 */
	private Boolean mIsDoDropboxLogin = false;

	/**
	 * Chosen when the delete dialog is built and read when OK is pressed. A second delete
	 * broadcast arriving before OK replaces it and accountList.
	 */
	private boolean deleteAllAccount = false;
	/**
	 * Selects which menu items onCreateOptionsMenu shows: done in edit mode, add and edit
	 * otherwise.
	 */
	boolean isEdit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setContentView must run before setTitle and setView, because both look up views from
		// this layout. The list itself is filled later, in onResume.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud);
		AiDataApp.isLogin = false;
		setMenuView(this, EnumAct.Cloud);

		setTitle();
		setView();

		// The up affordance is turned off, so the action bar shows only the app name.
		actionBar.setDisplayHomeAsUpEnabled(false);// true for back
		actionBar.setHomeButtonEnabled(false);
		actionBar.setTitle(R.string.app_name);

		setPasscodeLocker();
	}

	/**
	 * Auto sign-in applies only to own-server rows. It needs a row whose host id, auto-signin
	 * value "true" and account all match the saved preferences, ignoring case. The app lock must
	 * also be off or already verified. With no saved preferences, the defaults are the own-server
	 * type and empty host id and account, so only a row with an empty host id and account would
	 * match. The loop does not stop at a match, so each matching row starts a login.
	 */
	private void checkAutoSignin() {
		SharedPreferences auto_signin_pref = getSharedPreferences("AUTO_SIGNIN_PREF", Context.MODE_PRIVATE);
		String cloud = auto_signin_pref.getString("cloud", EnumMember.Type.Velveza.name());
		String hostId = auto_signin_pref.getString("hostId", "");
		String account = auto_signin_pref.getString("account", "");
		ArrayList<CloudListItem> clouds = getCloudListItem();

		for (int i = 0; i < clouds.size(); i++) {
			if (cloud.equalsIgnoreCase(EnumMember.Type.Velveza.name())) {
				if (clouds.get(i).getHostId().equalsIgnoreCase(hostId)) {
					if (clouds.get(i).getAutoSignin().equalsIgnoreCase("true")) {
						if (clouds.get(i).getAccount().equalsIgnoreCase(account)) {
							if (!AppLockManager.getInstance().getCurrentAppLock().isPasswordLocked() || PasscodeUnlockActivity.verified) {
								mLogin.init_loginExistedServer(_dbMember.getMember(clouds.get(i).getHostId(), clouds.get(i).getAccount()));
							}
						}
					}
				}
			}

			if (cloud.equals(EnumMember.Type.BoxNet)) {

			}
			if (cloud.equals(EnumMember.Type.Dropbox)) {

			}
			if (cloud.equals(EnumMember.Type.GoogleDrive)) {

			}
			if (cloud.equals(EnumMember.Type.FTP)) {

			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is cleared and inflated again because this method is also called directly, with
		// the stored menu, whenever edit mode changes.
		menu.clear();
		MenuInflater menuInflater = new MenuInflater(this);
		menuInflater.inflate(R.menu.sign_in_menu, menu);

		MenuItem edit;
		MenuItem add;
		MenuItem done;
		MenuItem support;

		edit = menu.findItem(R.id.menu_edit);
		add = menu.findItem(R.id.menu_add);
		done = menu.findItem(R.id.menu_done);
		support = menu.findItem(R.id.menu_support);

		if (isEdit) {
			done.setVisible(true);
			add.setVisible(false);
			edit.setVisible(false);
			// Support is hidden in both states; it is reached only if another path shows it.
			support.setVisible(false);
		} else {
			done.setVisible(false);
			add.setVisible(true);
			edit.setVisible(true);
			support.setVisible(false);
		}
		// Kept so onOptionsItemSelected and onResume can rebuild the same menu later.
		this.menu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_info:
			goInfo(null);
			break;
		case R.id.menu_add:
			// The popup appears centred and the window is dimmed to half. The popup's dismiss
			// listener sets the alpha back to 1.
			mPopupAddCloud.showAtLocation(mBtnAddCloud, Gravity.CENTER, 0, 0);
			setWindowBackgroundAlpha(0.5f);
			break;
		case R.id.menu_edit:
			isEdit = true;
			onCreateOptionsMenu(menu);
			// Edit and done toggle mIsLogout instead of setting it. Starting from false after
			// onResume, edit gives true and done gives false. The title-bar logout button toggles
			// the same flag without changing isEdit.
			mIsLogout = !mIsLogout;
			CloudAdapter adapter = ((CloudAdapter) mLsvCloudList.getAdapter());
			adapter.setLogout(mIsLogout);
			// Invalidating makes every row redraw with or without its logout controls.
			adapter.notifyDataSetInvalidated();
			break;
		case R.id.menu_done:
			isEdit = false;
			onCreateOptionsMenu(menu);
			mIsLogout = !mIsLogout;
			CloudAdapter adapter1 = ((CloudAdapter) mLsvCloudList.getAdapter());
			adapter1.setLogout(mIsLogout);
			adapter1.notifyDataSetInvalidated();
			break;
		case R.id.menu_passcode:
			goPasscode(null);
			break;
		case R.id.menu_support:
			Intent intent = new Intent(this, SupportActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The View parameter allows use as a layout onClick handler; the menu passes null.
	 */
	public void goPasscode(View v) {
		Intent intent = new Intent();
		intent.setClass(CloudActivity.this, PasscodePreferencesActivity.class);
		startActivity(intent);

		// Replaces the default transition of the activity just started with a left-shift
		// animation.
		overridePendingTransition(R.anim.activity_shift_left_hide, R.anim.activity_shift_left);
	}

	public void goInfo(View v) {
		Intent intent = new Intent();
		intent.setClass(CloudActivity.this, InfoList.class);
		startActivity(intent);
	}

	@SuppressLint("InflateParams")
	private void showInfoDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		dialog.setTitle(R.string.app_name);
		LayoutInflater inflater = LayoutInflater.from(this);
		View convertView = inflater.inflate(R.layout.aboutus, null);
		dialog.setView(convertView);
		TextView textVersion = (TextView) convertView.findViewById(R.id.textVersion);
		TextView copy_right = (TextView) convertView.findViewById(R.id.copy_right);
		String version = null;
		int code = 0;
		PackageManager manager = this.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			version = info.versionName;
			code = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String buildVersion = getResources().getString(R.string.VERSION);
		Date buildDate = new Date();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.TAIWAN);

		String codeStr = String.valueOf(code);
		textVersion.setText(version + "  (" + codeStr.substring(4) +")");
		String copyRight = "© " + (code / 100000) + " VELVEZA Inc.";
		
		copy_right.setText(copyRight);
		dialog.setNegativeButton(R.string.OK, null);
		dialog.show();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Leaves logout mode whenever the activity becomes visible again.
		if (mIsLogout) {
			mIsLogout = false;
		}

		try {
			// Cache trimming failures are only printed, so the activity still starts.
			CacheManager.trimCache(getApplicationContext(), true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each return to this screen clears the global navigation path and leaves edit mode; the
		// stored menu is then rebuilt to match.
		AiDataApp.mNaviPathList.clear();
		isEdit = false;
		mIsLogout = false;

		if (menu != null) {
			onCreateOptionsMenu(menu);
		}
		
		((AiDataApp) getApplicationContext()).useSSLConnection = false;
		
		if (mIsDoAiDataLogin) {
			mIsDoAiDataLogin = false;
		}

		// dropboxApi is created in this class only by the Dropbox row of the add popup. The flag
		// is cleared before setLogin, so a failed completion shows a toast and is not retried on
		// the next resume.
		if (dropboxApi != null) {
			if (mIsDoDropboxLogin) {
				try {
					mIsDoDropboxLogin = false;
					dropboxApi.setLogin();
				} catch (Exception e) {
					Toast.makeText(this, getString(R.string.msg_login_error), Toast.LENGTH_LONG).show();
				}
			}
		}

		// Reloads the accounts before the switch-server jump and before the receiver starts
		// reading getCloudListItem.
		setContext();

		// Jumping to another server needs both the global one-shot flag and the intent extra.
		// position indexes the list built fresh from _dbMember.getMembers().
		if (AiDataApp.switchServer) {
			AiDataApp.switchServer = false;
			if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("switch_server")) {
				int position = getIntent().getExtras().getInt("position");
				goCloud(CloudListItem.adapter(_dbMember.getMembers()), position);
				getIntent().getExtras().clear();
			}
		}

		// Registered on each resume, matching the unregister in onPause.
		broadcastReceiver();


		// check auto sign in
		if (getIntent() != null && getIntent().getExtras() != null) {
			// The launching intent keeps its extras, so auto sign-in is checked again on every
			// resume while from_launcher is true.
			if (getIntent().getExtras().getBoolean("from_launcher")) {
				checkAutoSignin();
			}
		}
	}

	private void broadcastReceiver() {

		IntentFilter filter = new IntentFilter("server_list_filter");

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The "action" extra chooses the branch. A missing "position" falls back to row 0.
				String action = intent.getStringExtra("action");
				final int position = intent.getIntExtra("position", 0);

				// For own-server rows, every account on the same host is collected. If there is
				// more than one, the dialog warns and OK removes them all and then reloads the
				// list once; for example, three accounts give three removes and one setContext.
				// Otherwise OK logs out of the single row through actLogout.
				if (action.equalsIgnoreCase("delete_server")) {
					accountList = new ArrayList<Member>();
					deleteAllAccount = false;
					String msg = getString(R.string.msg_logout_notice);
					if (getCloudListItem().get(position).getCloudType().equals(EnumMember.Type.Velveza)) {
						// Maps the row's id to its member, then to that member's host id, then to
						// all members on that host.
						accountList = _dbMember.getMemberAccounts(_dbMember.getMember(getCloudListItem().get(position).getId()).getHostId());
						if (accountList.size() > 1) {
							msg = getString(R.string.REMOVE_ALL_ACCOUNT_HINT);
							deleteAllAccount = true;
						}
					}

					HelperDialog dialog = new HelperDialog(CloudActivity.this, "", msg);
					dialog.setPositive(getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (deleteAllAccount) {
								for (int i = 0; i < accountList.size(); i++) {
									_dbMember.remove(accountList.get(i).getId());
								}
								setContext();
							} else {
								actLogout(getCloudListItem().get(position));
							}
							dialog.dismiss();
						}
					}).setNegative(getString(R.string.cancel), HelperDialog.doNothing());
					dialog.getDialog().show();
				}

				if (action.equalsIgnoreCase("server_action")) {
					// A fresh login helper is made for each tap. In logout mode the row opens the
					// editor; otherwise it opens the cloud.
					mLogin = new HelperLogin(CloudActivity.this);
					if (mIsLogout) {
						goEdit(getCloudListItem(), position);
					} else {
						goCloud(getCloudListItem(), position);
					}
				}
				if (action.equalsIgnoreCase("add_server")) {
					// A missing id extra falls back to 0; if Member.find finds no member, nothing
					// happens.
					long id = intent.getLongExtra("id", 0);
					Member member = Member.find(_dbMember.getMembers(), id);
					if (member != null) {
						// The member passed to the login screen keeps its host but carries an
						// empty account and password.
						member.setAcct("");
						member.setPw("");
						Intent add_account_intent = null;
						// A host containing a dot goes to the host/IP login screen; any other host
						// goes to the cloud-id login screen.
						if (member.getHost().contains(".")) {
							add_account_intent = new Intent(CloudActivity.this, LoginByHostIpActivity.class);
						} else {
							add_account_intent = new Intent(CloudActivity.this, LoginByCloudIdActivity.class);
						}
						add_account_intent.putExtra("anywhere_door", EnumAct.CloudFromVelveza.getValue());
						add_account_intent.putExtra("member", member);
						
						if (add_account_intent != null) {
							// The flag is set and the other cloud activities are cleared before
							// the login screen starts.
							isRemoveAllCloudActivity = true;
							AiDataApp.removeAllCloudActivity();
							startActivity(add_account_intent);
						}
					}
				}
			}
		};
		registerAppReceiver(receiver, filter);
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open add popup and only otherwise leaves the screen.
		if (mPopupAddCloud != null && mPopupAddCloud.isShowing()) {
			mPopupAddCloud.dismiss();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		try {
			// Exceptions are ignored, for example when the receiver was never registered.
			unregisterReceiver(receiver);
		} catch (Exception e) {
		}
		super.onPause();
	}

	private void setTitle() {
		mBtnAddCloud = (ImageButton) findViewById(R.id.btn_title_add_cloud);
		mBtnAddCloud.setVisibility(View.VISIBLE);
		mBtnCancel = (Button) findViewById(R.id.btn_title_cancel);
		// Only the add button is shown in the title; setContext decides whether the logout button
		// is visible.
		mBtnCancel.setVisibility(View.GONE);
		mImgBtnLogout = (ImageButton) findViewById(R.id.imgbtn_edit);
	}

	@SuppressLint("InflateParams")
	private void setView() {
		mLsvCloudList = (ListView) findViewById(R.id.lsv_cloud_list);

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.view_cloud_service_provider, null);
		// The popup is built once and reused for every add.
		mPopupAddCloud = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable together with focusable lets the popup close on back or on an
		// outside touch; the dismiss listener then restores the window alpha.
		mPopupAddCloud.setBackgroundDrawable(new BitmapDrawable());
		mPopupAddCloud.setFocusable(true);
		mPopupAddCloud.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				setWindowBackgroundAlpha(1f);
			}
		});

		mViewLoginDropbox = (RelativeLayout) view.findViewById(R.id.rlvbtn_login_by_dropbox);
		mViewLoginBoxNet = (RelativeLayout) view.findViewById(R.id.rlvbtn_login_by_boxnet);
		mViewLoginGoogleDrive = (RelativeLayout) view.findViewById(R.id.rlvbtn_login_by_google_drive);
		mViewLoginFTP = (RelativeLayout) view.findViewById(R.id.rlvbtn_login_by_ftp);

		// The Google Drive row and its separator are removed when checkGCMEnable returns false.
		if (!checkGCMEnable()) {
			View seperator = view.findViewById(R.id.seperator);
			seperator.setVisibility(View.GONE);
			mViewLoginGoogleDrive.setVisibility(View.GONE);
		}
		
	}

	/**
	 * Queries which activities can handle a market search URI. Returns true only when one of them
	 * belongs to com.android.vending, and false for an empty list. Only package names that do not
	 * match are logged.
	 */
	private boolean checkGCMEnable() {
		boolean enable = false;

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri uri = Uri.parse("market://search?q=foo");
		intent.setData(uri);
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
		// Searching the market to see if the app is installed we assume all is
		// well and they have the market installed and the gcm push capability.
		Log.d(TAG, "list size:" + list.size());
		for (int i = 0; i < list.size(); i++) {
			ResolveInfo infoItem = list.get(i);
			String pkgname = infoItem.activityInfo.packageName;

			if (pkgname.equalsIgnoreCase("com.android.vending")) {
				enable = true;
				break;
			}
			Log.d(TAG, "packageName: " + pkgname);
		}

		return enable;
	}

	private void setContext() {
		// The adapter is read before the members are reloaded, so the else branch can still update
		// an existing adapter.
		CloudAdapter mAdapter = (CloudAdapter) mLsvCloudList.getAdapter();

		// member list
		super.resetMember();

		// With saved accounts, the title logout button is shown and toggles logout mode. Each call
		// replaces its previous click listener.
		if (members.size() > 0) {
			mImgBtnLogout.setVisibility(View.VISIBLE);
			mImgBtnLogout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View _view) {
					mIsLogout = !mIsLogout;
					CloudAdapter adapter = ((CloudAdapter) mLsvCloudList.getAdapter());
					adapter.setLogout(mIsLogout);
					adapter.notifyDataSetInvalidated();
				}
			});
		} else {
			// With no accounts, the button is hidden and the adapter, if any, gets the current
			// flag.
			mImgBtnLogout.setVisibility(View.GONE);
			if (mAdapter != null) {
				mAdapter.setLogout(mIsLogout);
				mAdapter.notifyDataSetInvalidated();
			}

		}

		this.setCloudList(mIsLogout, CloudListItem.adapter(members));
	}

	private void setCloudList(Boolean isLogout, final ArrayList<CloudListItem> clouds) {
		// Stores the list where getCloudListItem, used by the receiver, can read it.
		this.setCloudListItem(clouds);
		// A provider row is enabled only while no account of that provider is saved; actLogout
		// enables it again. The FTP row is never disabled here.
		mViewLoginDropbox.setEnabled(!_dbMember.isDropbox());
		mViewLoginBoxNet.setEnabled(!_dbMember.isBoxnet());
		mViewLoginGoogleDrive.setEnabled(!_dbMember.isGoogleDrive());
		mViewLoginBoxNet.setEnabled(!_dbMember.isBoxnet());

		CloudAdapter mAdapter = (CloudAdapter) mLsvCloudList.getAdapter();
		// The first call creates the adapter. Later calls swap its list and logout flag, and the
		// adapter is set on the list again each time.
		if (mAdapter == null) {
			mAdapter = new CloudAdapter(CloudActivity.this, clouds, R.layout.list_item_cloud);
		} else {
			mAdapter.setClouds(clouds);
			mAdapter.setLogout(isLogout);
		}

		if (mAdapter != null) {
			mLsvCloudList.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
			mLsvCloudList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> l, final View _v, final int position, long id) {
					// The field mIsLogout is read at click time, not the isLogout parameter.
					// clouds is the list passed to this call, which setContext replaces after each
					// change.
					if (mIsLogout) {
						HelperDialog dialog = new HelperDialog(CloudActivity.this, "", getString(R.string.msg_logout_notice));

						dialog.setPositive(getString(R.string.logout), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								actLogout(clouds.get(position));
								dialog.dismiss();
							}
						}).setNegative(getString(R.string.cancel), HelperDialog.doNothing());
						dialog.getDialog().show();

					} else {
						goCloud(clouds, position);
					}
				}
			});
		}
	}

	private void actLogout(CloudListItem item) {
		// The id is read first because the provider logouts below still need the database record.
		final long id = item.getId();
		members = _dbMember.getMembers();

		// Each provider's own logout runs before the record is removed. FTP logout looks up the
		// member by id, so it has to come before _dbMember.remove.
		if (item.getCloudType().equals(EnumMember.Type.Dropbox) && dropboxApi != null) {
			dropboxApi.logout();
			mViewLoginDropbox.setEnabled(true);
		}

		if (item.getCloudType().equals(EnumMember.Type.BoxNet)) {
			mViewLoginBoxNet.setEnabled(true);
		}

		if (item.getCloudType().equals(EnumMember.Type.GoogleDrive) && googleDriveApi != null) {
			mViewLoginGoogleDrive.setEnabled(true);
			googleDriveApi.logout(item.getId());
			// Cleared so the next Google Drive login gets a helper from getIntence again.
			googleDriveApi = null;
		}

		if (item.getCloudType().equals(EnumMember.Type.FTP)) {
			mViewLoginFTP.setEnabled(true);
			HelperFTP.logout(_dbMember.getMember(id));
		}
		
		_dbMember.remove(id);
		// Reloading refreshes the list and the enabled state of the provider rows.
		setContext();
	}

	/**
	 * Layout click handler for the title buttons. Showing the popup from here does not dim the
	 * window, unlike the menu path.
	 */
	public void onClick(View _view) {
		switch (_view.getId()) {
		case R.id.btn_title_cancel:
			if (mPopupAddCloud != null) {
				mPopupAddCloud.dismiss();
			}
			break;
		case R.id.btn_title_add_cloud:
			mPopupAddCloud.showAtLocation(mBtnAddCloud, Gravity.CENTER, 0, 0);
			break;
		default:
			break;
		}
	}

	/**
	 * Handler for the popup's provider rows. Each row starts its own login flow, and the popup is
	 * closed afterwards whichever row was tapped.
	 */
	public void onClickAddCloud(final View _view) {
		switch (_view.getId()) {
		case R.id.rlvbtn_login_by_cloud_id:
			mIsDoAiDataLogin = true;
			Intent intentCloudId = new Intent(CloudActivity.this, LoginByCloudIdActivity.class);
			intentCloudId.putExtra("anywhere_door", EnumAct.CloudFromVelveza.getValue());
			startActivity(intentCloudId);
			break;
		case R.id.rlvbtn_login_by_hostip:
			mIsDoAiDataLogin = true;
			Intent intentHostIp = new Intent(CloudActivity.this, LoginByHostIpActivity.class);
			intentHostIp.putExtra("anywhere_door", EnumAct.CloudFromHostIp.getValue());
			startActivity(intentHostIp);
			break;
		case R.id.rlvbtn_login_by_auto_discovery:
			mIsDoAiDataLogin = true;
			Intent intentAutoScan = new Intent();
			intentAutoScan.setClass(CloudActivity.this, AutoScan.class);
			// AutoScan gets the DNS-SD service type to browse and the login screen to open with
			// the host it finds.
			intentAutoScan.putExtra("mScanType", "_VELVEZA_ADM._tcp.local.");
			intentAutoScan.putExtra("mTargetClass", LoginByHostIpActivity.class);
			startActivity(intentAutoScan);
			break;
		case R.id.rlvbtn_login_by_dropbox:
			mIsDoDropboxLogin = true;
			dropboxApi = new HelperDropbox(CloudActivity.this);
			dropboxApi.login();
			break;
		case R.id.rlvbtn_login_by_boxnet:
			HelperBoxNet boxNet = HelperBoxNet.getInstance();
			boxNet.login(this);

			break;
		case R.id.rlvbtn_login_by_google_drive:
			// An existing Google Drive helper is reused; one is created only when none is held.
			if (googleDriveApi == null) {
				googleDriveApi = HelperGoogleDrive.getIntence(this);
			}
			googleDriveApi.login();
			break;
		case R.id.rlvbtn_login_by_ftp:
			Intent intentFTP = new Intent(CloudActivity.this, LoginByFTPActivity.class);
			intentFTP.putExtra("anywhere_door", EnumAct.CloudFromFTP.getValue());
			startActivity(intentFTP);
			break;
		default:
			break;
		}

		if (mPopupAddCloud != null) {
			mPopupAddCloud.dismiss();
		}
	}

	public void setPasscodeLocker() {
		SharedPreferences mTimer = getSharedPreferences("passcode_timer", Context.MODE_PRIVATE);
		// Falls back to 2 when no passtime has been saved, then applies it as the app lock's
		// default timeout.
		int default_time = mTimer.getInt("passtime", 2);
		AppLockManager.getInstance().getCurrentAppLock().setDefaultTimeout(default_time);
	}

	/**
	 * 設置添加屏幕的背景透明度
	 * 
	 * @param bgAlpha
	 */
	private void setWindowBackgroundAlpha(float bgAlpha) {
		// The alpha is changed on the activity window's attributes and written back; it is 0.5
		// while the add popup is open and 1 after it closes.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha;
		getWindow().setAttributes(lp);
	}
}
