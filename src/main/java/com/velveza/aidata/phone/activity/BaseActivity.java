/*
 * Base screen that builds the shared helpers, the main layout and the support action bar in
 * onCreate, then keeps app-wide state in step through the lifecycle. Each start refreshes the
 * loader-count badge and closes the screen while the app's isGoCloudActivity flag is set. Each
 * resume shows dialogs for failed or missing-file loaders and runs a reconnection check if the app
 * was in the background. onPause starts the application's transition timer, which the next
 * onResume reads and stops. A shared scroll listener sends "filter_file_list" broadcasts for
 * load-more and scroll direction.
 */
package com.velveza.aidata.phone.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.enumeration.EnumAct;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.db.Loader;
import com.velveza.aidata.phone.utility.UtilReconnection;
import com.velveza.aidata.phone.utility.Utility;
import com.velveza.aidata.phone.utility.helper.HelperAclPrivilegeChecker;
import com.velveza.aidata.phone.utility.helper.HelperDialog;
import com.velveza.aidata.phone.utility.helper.HelperLogin;
import com.velveza.aidata.phone.utility.helper.HelperResultCode;
import com.velveza.aidata.phone.utility.helper.HelperSetting;
import com.velveza.aidata.phone.utility.helper.db.DBLoader;
import com.velveza.aidata.phone.utility.helper.db.DBMember;
import com.velveza.library.PermissionHelper;
import com.velveza.nasdata.R;
import com.velveza.task.database.TaskDBHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

@SuppressLint({ "NewApi", "InflateParams" })
public class BaseActivity extends PermissionHelper {
	// Set in onCreate from getSupportActionBar and used there with no null check, so the theme
	// must supply a support action bar.
	public ActionBar actionBar;
	protected HelperLogin _login;
	protected Utility utility;
	protected DBMember _dbMember;
	protected DBLoader _dbLoader;
	protected HelperSetting _setting;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected HelperResultCode _helperResultCode;
	protected HelperAclPrivilegeChecker _helperAclPrivilegeChecker;

	protected SharedPreferences setting_pref;
	protected TaskDBHelper mTaskDBHelper;

	protected Member _member;

	protected ExpandableListView mDrawerList;

	protected DrawerLayout mDrawerLayout;
	protected ActionBarDrawerToggle mDrawerToggle;
	protected EnumMember.Type _cloudType;

	// Limits delivery to this app: from Android 13 the receiver is registered as not exported.
	// Below that, senders must hold the permission named after this package plus
	// ".permission.INTERNAL_BROADCAST".
	protected void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter, getPackageName() + ".permission.INTERNAL_BROADCAST", null);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These steps run before super.onCreate, so they are in place before the parent class's
		// own creation logic.
		mTaskDBHelper = TaskDBHelper.getInstance(this);
		Utility.setStrictMode(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		_dbMember = new DBMember(this);
		_dbLoader = DBLoader.getInstance(this);
		_setting = new HelperSetting(this);
		_login = new HelperLogin(this);
		_helperResultCode = new HelperResultCode();
		_helperAclPrivilegeChecker = new HelperAclPrivilegeChecker();
		utility = new Utility();
		setting_pref = getSharedPreferences("setting", Context.MODE_PRIVATE);
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(R.string.app_name);
	}

	@Override
	protected void onStart() {
		super.onStart();
		setLoaderCount();

		// The badge is refreshed first, then the screen closes while the app-wide flag is set.
		if (AiDataApp.isGoCloudActivity) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		HelperSetting.setLockScreen(this);

		// Pressing OK removes every failed loader from DBLoader. Until then the dialog appears
		// again on each resume.
		if (_dbLoader != null) {
			if (_dbLoader.getErrorList().size() > 0) {
				HelperDialog dialog = new HelperDialog(this,
						this.getString(R.string.err_msg_error),
						this.getString(R.string.err_msg_loader_error));
				dialog.setPositive(this.getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								for (Loader loader : _dbLoader.getErrorList()) {
									_dbLoader.removeLoader(loader);
								}

								dialog.dismiss();
							}
						});
				dialog.getDialog().show();
			}
		}

		// Same pattern for loaders whose file was not found, shown with the disk-full message.
		// Both dialogs can open on one resume.
		if (_dbLoader != null) {
			if (_dbLoader.getFilNotFoundList().size() > 0) {
				HelperDialog dialog = new HelperDialog(this,
						this.getString(R.string.err_msg_error),
						this.getString(R.string.err_msg_disk_full));
				dialog.setPositive(this.getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								for (Loader loader : _dbLoader
										.getFilNotFoundList()) {
									_dbLoader.removeLoader(loader);
								}

								dialog.dismiss();
							}
						});
				dialog.getDialog().show();
			}
		}

		AiDataApp myApp = (AiDataApp) this.getApplication();
		// wasInBackground is read before the transition timer is stopped, because that timer's
		// state reflects the gap since the previous onPause.
		if (myApp.wasInBackground) {
			UtilReconnection.getInstance(this).checkConnectionValid(this,
					AiDataApp.getCurrentMember());
		}
		myApp.stopActivityTransitionTimer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		((AiDataApp) this.getApplication()).startActivityTransitionTimer();
		UtilReconnection.getInstance(this).cancelDialog();
	}

	// Here menuType is ignored. The method only closes the screen when the app-wide flag is set.
	protected void setMenuView(Context context, EnumAct menuType) {
		if (AiDataApp.isGoCloudActivity) {
			finish();
		}
	}

	// The badge is hidden by default and shown only for a positive count: 3 loaders show "3",
	// while 0 keeps it gone. If the layout has no such view, nothing happens.
	protected void setLoaderCount() {
		TextView count = null;

		try {
			count = (TextView) findViewById(R.id.txt_menu_activities_count);
		} catch (Exception e) {
		}

		if (count != null) {
			count.setVisibility(View.GONE);

			if (_dbLoader != null) {
				int activityCount = _dbLoader.getLoaderCount();

				if (activityCount > 0) {
					count.setVisibility(View.VISIBLE);
					count.setText(String.valueOf(activityCount));
				}
			}

		}
	}

	// This state persists across scroll events of whichever list uses the listener.
	boolean load_more = false;
	float mLastFirstVisibleItem = 0;

	public OnScrollListener scrollListener = new OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Only lists over 50 rows are handled. A load-more broadcast goes out when scrolling
			// stops with the last row visible and that row's index minus one is divisible by 100.
			// For example, 102 rows give last index 101 and (101-1)%100==0, so position 101 is
			// sent; 150 rows send nothing.
			if (view.getCount() > 50) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					int itemsLastIndex = view.getCount() - 1; // last item index
					if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
						Handler handler = new Handler();
						Runnable r = new Runnable() {

							@Override
							public void run() {
							}
						};
						handler.postDelayed(r, 1000);

						if (view.getLastVisiblePosition() == itemsLastIndex) {
							if ((view.getLastVisiblePosition() - 1) % 100 == 0) {
								Intent intent = new Intent(
										"filter_file_list");
								intent.putExtra("position",
										view.getLastVisiblePosition());
								intent.putExtra("action",
										"load_more");
								BaseActivity.this.sendBroadcast(intent);
							}

						}
					}

				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// True when exactly one row lies below the visible window. For example, total 20,
			// first 10 and visible 9 give 20 == 20.
			if (totalItemCount == (firstVisibleItem + visibleItemCount + 1)) {
				load_more = true;
			} else {
				load_more = false;
			}
			String scroll_vector = "";
			Intent intent = new Intent("filter_file_list");
			final float currentFirstVisibleItem = view
					.getFirstVisiblePosition();
			// "up" is sent when the first visible position grows and "down" when it shrinks. For
			// example, moving from 5 to 7 sends "up" and stores 7. An unchanged position returns
			// early, so each position change sends one footer_action broadcast.
			if (currentFirstVisibleItem > mLastFirstVisibleItem) {
				scroll_vector = "up";
				mLastFirstVisibleItem = currentFirstVisibleItem;
			} else if (currentFirstVisibleItem < mLastFirstVisibleItem) {
				scroll_vector = "down";
				mLastFirstVisibleItem = currentFirstVisibleItem;
			} else {
				return;
			}
			intent.putExtra("scroll_vector", scroll_vector);
			intent.putExtra("action",
					"footer_action");
			BaseActivity.this.sendBroadcast(intent);

		}
	};

}
