/*
 * Settings screen where setView reads each option from the inherited _setting and wires listeners
 * that write changes straight back to it. The rows cover the toggles, the favorite-size limit
 * picker, favorite storage clearing, the app-lock entry and a power-optimization row. onResume
 * sends the user to the launcher whenever no member is logged in. The folder-browser helpers share
 * sdCardPath, entries, checkArray, targetFolder, list and alert_dialog. listDirs refills entries
 * from sdCardPath and folderPathAdapter builds an adapter over them. Row clicks either move into
 * another folder or check one as targetFolder, so list and alert_dialog must be set before the
 * rows are used.
 */
package com.velveza.aidata.phone.activity.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.activity.BaseActivity;
import com.velveza.aidata.phone.activity.LauncherActivity;
import com.velveza.aidata.phone.activity.activities.SupportActivity;
import com.velveza.aidata.phone.activity.favorite.FavoriteListActivity;
import com.velveza.aidata.phone.enumeration.EnumAct;
import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.task.LocalExplorer;
import com.velveza.aidata.phone.utility.Utility;
import com.velveza.aidata.phone.utility.helper.HelperDialog;
import com.velveza.aidata.phone.utility.helper.HelperFile;
import com.velveza.library.PermissionHelper;
import com.velveza.nasdata.R;
import com.velveza.ui.info.InfoList;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.wordpress.passcodelock.PasscodePreferencesActivity;

public class SettingsActivity extends BaseActivity {

	/**
	 * Set true in onCreate; nothing in this class sets it back.
	 */
	public static boolean inSetting = false;

	private ToggleButton mTglbtnLockscreen;
	private ToggleButton mTglbtnSameFileHandling;
	private ToggleButton mTglbtn3GNotification;

	private TextView mBtnStorageSize;
	private TextView mBtnChangeSaveFolder;

	private TextView mBtnLimited;

	private TextView mBtnClearFavorite;

	private TextView mTglbtnAppLock;
	private ImageView img_setting_app_lock;

	private ImageView img_setting_storage_clear;

	private TextView text_setting_limited;

	private LinearLayout mPowerOptimizationItem;

	/**
	 * Holds the chosen FavroiteSize value and is passed as the picker's checked row index.
	 */
	private int mSelectedLimitedSize;

	private int mSelectedStorage;

	/**
	 * Deletes the favorites for the current storage type, then re-reads the used size so the label
	 * matches what is left on disk.
	 */
	DialogInterface.OnClickListener lisClearClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Remove all files
			HelperFile.removeFavFiles(SettingsActivity.this, _setting.getStorageType());
			mBtnStorageSize.setText(HelperFile.getFavUsedSizeByUnit(SettingsActivity.this, _setting.getStorageType()));
		}
	};

	/**
	 * A ToggleButton flips its state before onClick runs, so isChecked is already the new value
	 * that gets saved.
	 */
	View.OnClickListener lisTglbtnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.tglbtn_setting_lockscreen:
					_setting.setIsLockScreen(mTglbtnLockscreen.isChecked());
					break;
				case R.id.tglbtn_setting_3g_notifications:
					_setting.setIs3GNotification(mTglbtn3GNotification.isChecked());
					break;
				case R.id.tglbtn_setting_same_file_handling:
					_setting.setIsSameFileHandling(mTglbtnSameFileHandling.isChecked());
					break;
				case R.id.tglbtn_setting_app_lock:
				// The app-lock label and its icon share this branch.
				case R.id.img_setting_app_lock:
					Intent intent = new Intent();
					// API 11 and above opens the passcode preferences screen; older devices get
					// SettingsAppLocker.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						intent.setClass(SettingsActivity.this, PasscodePreferencesActivity.class);
					} else {
						intent.setClass(SettingsActivity.this, SettingsAppLocker.class);
					}
					startActivity(intent);
					overridePendingTransition(R.anim.activity_shift_left_hide,
							R.anim.activity_shift_left);
					break;
				default:
					break;
			}
		}
	};

	View.OnClickListener lisBtnspnSelectLimitedClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final ArrayAdapter<EnumFile.FavroiteSize> adapter = new ArrayAdapter<>(SettingsActivity.this, android.R.layout.simple_spinner_dropdown_item, EnumFile.FavroiteSize.values());

			AlertDialog dialog = new AlertDialog.Builder(SettingsActivity.this)
					.setSingleChoiceItems(adapter, mSelectedLimitedSize, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// One tap saves the size, updates the label and closes the dialog,
							// with no confirm button.
							EnumFile.FavroiteSize item = adapter.getItem(which);
							mSelectedLimitedSize = item.getValue();
							_setting.setLimitedSize(item);
							mBtnLimited.setText(item.toString());
							dialog.dismiss();
						}
					})
					.create();

			dialog.show();

		}
	};

	AlertDialog alertDialog;
	AlertDialog alert_dialog;

	Context context;

	ListView list;
	File sdCardPath;
	ArrayAdapter adapter;
	String targetFolder;
	/**
	 * One slot per entry; 1 marks the single checked folder row and 0 marks the rest.
	 */
	private int[] checkArray;

	View.OnClickListener lisBtnChangeSaveFolder = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// mkdirs does nothing if the folder already exists.
			String path = Environment.getExternalStorageDirectory() + "/NASdata";
			new File(path).mkdirs();
			_setting.getStoragePath();
			// LocalExplorer opens at the NASdata folder only when a storage path is saved.
			if (!_setting.getStoragePath().equalsIgnoreCase("")) {
				startActivity(new Intent(SettingsActivity.this, LocalExplorer.class).putExtra("path", path));
			}
		}
	};
	/**
	 * Refilled in place by listDirs and shown through the adapter built in folderPathAdapter.
	 */
	ArrayList<File> entries = new ArrayList<>();

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View listView, int pos, long id) {
		}
	};

	DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		setView();

		inSetting = true;

		AiDataApp.isGoCloudActivity = false;


	}

	@Override
	protected void onResume() {
		super.onResume();

		// With no current member, the cloud activities are removed and the launcher is started
		// with CLEAR_TOP before this screen finishes.
		if (AiDataApp.getCurrentMember() == null) {
			AiDataApp.removeAllCloudActivity();

			Intent intent = new Intent(this, LauncherActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			finish();
		}
	}

	private void setView() {
		setMenuView(SettingsActivity.this, EnumAct.Setting);
		getSupportActionBar().setTitle(R.string.title_settings);

		img_setting_app_lock = (ImageView) findViewById(R.id.img_setting_app_lock);
		img_setting_app_lock.setOnClickListener(lisTglbtnClick);

		img_setting_storage_clear = (ImageView) findViewById(R.id.img_setting_storage_clear);

		text_setting_limited = (TextView) findViewById(R.id.text_setting_limited);

		mBtnStorageSize = (TextView) findViewById(R.id.btn_setting_storage_size);
		// Shows how much space the favorites of the current storage type use, and tapping it opens
		// the favorites list.
		mBtnStorageSize.setText(HelperFile.getFavUsedSizeByUnit(this, _setting.getStorageType()));
		mBtnStorageSize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingsActivity.this, FavoriteListActivity.class));
			}
		});

		mBtnClearFavorite = (TextView) findViewById(R.id.btn_setting_storage_clear);
		mBtnClearFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HelperDialog clearDialog = new HelperDialog(SettingsActivity.this, getString(R.string.dialog_title_remove_favorte), getString(R.string.msg_delete));
				clearDialog.setOkAndCancel(lisClearClick).getDialog().show();
			}
		});

		// The icon and the text button both open the same confirm dialog, which runs lisClearClick
		// on OK.
		img_setting_storage_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HelperDialog clearDialog = new HelperDialog(SettingsActivity.this, getString(R.string.dialog_title_remove_favorte), getString(R.string.msg_delete));
				clearDialog.setOkAndCancel(lisClearClick).getDialog().show();
			}
		});

		mBtnChangeSaveFolder = (TextView) findViewById(R.id.btn_setting_save_folder);
		mBtnChangeSaveFolder.setOnClickListener(lisBtnChangeSaveFolder);

		mBtnLimited = (TextView) findViewById(R.id.btn_setting_limited);
		// The saved limit is turned into its value and looked up again with getKey to get the
		// label text.
		mSelectedLimitedSize = _setting.getLimitedSize().getValue();
		mBtnLimited.setText(EnumFile.FavroiteSize.getKey(mSelectedLimitedSize).toString());
		mBtnLimited.setOnClickListener(lisBtnspnSelectLimitedClick);
		text_setting_limited.setOnClickListener(lisBtnspnSelectLimitedClick);

		mTglbtnLockscreen = (ToggleButton) findViewById(R.id.tglbtn_setting_lockscreen);
		mTglbtnLockscreen.setChecked(_setting.isLockScreen());
		mTglbtnLockscreen.setOnClickListener(lisTglbtnClick);

		mTglbtn3GNotification = (ToggleButton) findViewById(R.id.tglbtn_setting_3g_notifications);
		mTglbtn3GNotification.setChecked(_setting.is3GNotification());
		mTglbtn3GNotification.setOnClickListener(lisTglbtnClick);

		mTglbtnSameFileHandling = (ToggleButton) findViewById(R.id.tglbtn_setting_same_file_handling);
		mTglbtnSameFileHandling.setChecked(_setting.isSameFileHandling());
		mTglbtnSameFileHandling.setOnClickListener(lisTglbtnClick);

		mTglbtnAppLock = (TextView) findViewById(R.id.tglbtn_setting_app_lock);
		mTglbtnAppLock.setOnClickListener(lisTglbtnClick);

		TextView btnVersion = (TextView) findViewById(R.id.btn_version);
		// The "{$var}" placeholder in the version string is replaced with the app version name.
		String version = getString(R.string.aidata_version).replace("{$var}", Utility.getVersionName(this));
		btnVersion.setText(version);

		mPowerOptimizationItem = (LinearLayout) findViewById(R.id.setting_power_optimization);
		// Shown only on API 23 and above when checkIsIgnoringBO returns false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkIsIgnoringBO()) {
			mPowerOptimizationItem.setVisibility(View.VISIBLE);
		} else {
			mPowerOptimizationItem.setVisibility(View.GONE);
		}
	}

	/**
	 * Lists only subdirectories, adding a ".." entry when the path has a parent; a null listFiles
	 * leaves just "..". The sort ignores case, so "Music", "docs" and ".." come out as "..",
	 * "docs", "Music".
	 */
	private void listDirs() {
		entries.clear();

		File[] files = sdCardPath.listFiles();

		if (sdCardPath.getParent() != null)
			entries.add(new File(".."));

		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					entries.add(file);
				}
			}
		}

		Collections.sort(entries, new Comparator<File>() {
			public int compare(File f1, File f2) {
				return (f1.getName().toLowerCase()).compareTo(f2.getName().toLowerCase());
			}
		});
	}

	private void folderPathAdapter(final ArrayList<File> entries) {
		// The light theme wrapper makes the rows inflate with Theme_Light whatever the activity's
		// theme is.
		final LayoutInflater dialogInflater = (LayoutInflater) new ContextThemeWrapper(SettingsActivity.this, android.R.style.Theme_Light).getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Rebuilt all zeros on every call, so moving to another folder clears the previous check.
		checkArray = new int[entries.size()];

		adapter = new ArrayAdapter<File>(this, R.layout.setting_folder_path, entries) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = dialogInflater.inflate(R.layout.setting_folder_path, parent, false);
				}

				TextView folderPath = (TextView) convertView.findViewById(R.id.folderPath);
				CheckBox checkPath = (CheckBox) convertView.findViewById(R.id.checkPath);
				ImageView folderIcon = (ImageView) convertView.findViewById(R.id.folderIcon);
				// The parent row shows no name, a disabled icon and no checkbox, so it can only be
				// used to go up a level.
				if (entries.get(position).getName().equalsIgnoreCase("..")) {
					folderPath.setText("");
					folderIcon.setImageResource(R.drawable.ic_commit_disabled);
					checkPath.setVisibility(View.GONE);
				} else {
					folderPath.setText(entries.get(position).getName());
					folderIcon.setImageResource(R.drawable.ic_file_type_folder);
					checkPath.setVisibility(View.VISIBLE);
				}

				folderPath.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Moving to another folder disables OK until a folder is checked again;
						// this needs alert_dialog to be showing.
						alert_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
						if (position >= 0 && position < entries.size()) {
							if (entries.get(position).getName().equals("..")) {
								// The path moves up or into the tapped folder, the list is
								// refilled, and a new adapter is built and set.
								sdCardPath = sdCardPath.getParentFile();
							} else {
								sdCardPath = entries.get(position);
							}
							listDirs();
							folderPathAdapter(entries);
							list.setAdapter(adapter);
						}

					}
				});

				// Recycled rows keep their old checkbox state, so it is reset here and set again
				// from checkArray below.
				checkPath.setChecked(false);
				checkPath.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// Enables OK, makes this row the only 1 in checkArray, and redraws so the
						// other boxes clear.
						alert_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);

						for (int i = 0; i < checkArray.length; i++) {
							checkArray[i] = 0;
						}
						checkArray[position] = 1;
						adapter.notifyDataSetChanged();
						if (entries.get(position).getName().equalsIgnoreCase("..")) {
							// The next entry's parent is the directory being listed; for example,
							// with /sdcard/A listed as "..", "B", it gives /sdcard/A.
							targetFolder = entries.get(position + 1).getParentFile().getAbsolutePath();
						} else {
							targetFolder = entries.get(position).getAbsolutePath();
						}
					}
				});

				// Falls back to an all-zero array sized to the adapter when none exists yet.
				if (checkArray == null) {
					checkArray = new int[getCount()];
					checkPath.setChecked(false);
				} else if (checkArray[position] == 0) {
					checkPath.setChecked(false);
				} else {
					checkPath.setChecked(true);
				}
				return convertView;
			}
		};
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			// Finishes with the slide-back animation and then still passes the item to super.
			case android.R.id.home: {
				finish();
				overridePendingTransition(R.anim.activity_shift_left_hide,
						R.anim.activity_shift_left);
			}
		}

		return super.onOptionsItemSelected(item);
	}

	public void goFeedback(View view) {
		Intent intent = new Intent(this, SupportActivity.class);
		startActivity(intent);
	}

	public void goInfo(View view) {
		Intent intent = new Intent(this, InfoList.class);
		startActivity(intent);
	}

	/**
	 * Runs the inherited battery-optimization check and hides the row only if the app now reports
	 * as ignoring optimizations; otherwise the row stays visible.
	 */
	public void goClosePowerOptimization(View v) {
		checkBatteryOptimizations(true, new PermissionHelper.OnCheckBatteryOptimizationsDoneListener() {
			@Override
			public void onCheckDone() {
				if (checkIsIgnoringBO()) {
					mPowerOptimizationItem.setVisibility(View.GONE);
				}
			}
		});
	}
}
