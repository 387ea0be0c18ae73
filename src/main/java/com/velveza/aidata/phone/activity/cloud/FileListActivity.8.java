package com.velveza.aidata.phone.activity.cloud;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;
import biz.mosil.webtools.WebUtils;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.activity.CloudBaseActivity;
import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.AiDataErrorMsgHandler;
import com.velveza.aidata.phone.module.api.files.params.ParamAiDataFiles;
import com.velveza.aidata.phone.utility.UtilDownloadProperties;
import com.velveza.aidata.phone.utility.Utility;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.api.files.aidata.AiDataRecycle;
import com.velveza.aidata.phone.utility.helper.HelperDialog;
import com.velveza.aidata.phone.utility.helper.HelperLogin;
import com.velveza.library.login.Define;
import com.velveza.nasdata.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cloud file list screen that builds a per-item action menu, runs the chosen action on that single
 * item, and handles recycle-bin empty and restore replies.
 */
@SuppressLint( { "NewApi", "DefaultLocale", "InflateParams" })
public class FileListActivity extends CloudBaseActivity implements
		SearchView.OnQueryTextListener, MenuItemCompat.OnActionExpandListener {

	MenuItem menu_select_all;
	private String TAG = "FileListActivity";
	private String mFolderPath;
	private ArrayList<FileData> mFileList;

	private int mItemType, mActionType;

	private int mCheckedCount = 0;
	private TextView mTxtSelectedItemCount;
	private MenuItem searchItem_container;

	// The actions offered depend on the item type bits and _cloudType. The list order here becomes
	// the row order, and a tapped row is mapped back to its action id by position.
	private void showActionListDialog(FileData file, final int index) {
		LinearLayout linearLayoutMain = new LinearLayout(this);
		linearLayoutMain.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

		final ListView listView = new ListView(this);
		listView.setFadingEdgeLength(0);

		ArrayList<Integer> list = new ArrayList<>();

		// A recycle-bin type also passes checkIsRecycled, so it is tested first and gets only the
		// empty action.
		if (checkIsRecycleBin(file.getItemType())) {
			list.add(R.id.action_recycle_empty);
		} else {
			if (checkIsRecycled(file.getItemType())) {
				list.add(R.id.action_recycle_restore);
			} else {
				// Short-circuit evaluation means getVersion() is parsed only for a loopback host,
				// so a non-numeric version matters only there. A loopback host below 320 gets no
				// mail action.
				if (!HelperLogin.getHost(_member).contains("127.0.0.1")
						|| Integer.parseInt(HelperLogin.getVersion()) >= 320) {
					list.add(R.id.action_mail);
				}

				list.add(R.id.action_rename);
			}

			list.add(R.id.action_remove);

			// Non-folder items can always be downloaded; folders only on the cloud types listed.
			if (!file.getKind().equals(EnumFile.Kind.Folder)
					|| _cloudType.equals(EnumMember.Type.Velveza)
					|| _cloudType.equals(EnumMember.Type.Dropbox)
					|| _cloudType.equals(EnumMember.Type.GoogleDrive)
					|| _cloudType.equals(EnumMember.Type.BoxNet)
					|| _cloudType.equals(EnumMember.Type.FTP))
				list.add(R.id.action_download);

			list.add(R.id.action_copy);
			list.add(R.id.action_move);

			if (_cloudType.equals(EnumMember.Type.Velveza)
					&& !checkIsRecycleBin(file.getItemType())
					&& !checkIsRecycled(mItemType)) {
				if (file.getKind().equals(EnumFile.Kind.Compress)) {
					list.add(R.id.action_decompress);
				}

				list.add(R.id.action_compress);
			}
		}

		ActionListAdapter adapter = new ActionListAdapter(list, file);
		listView.setAdapter(adapter);
		linearLayoutMain.addView(listView);

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setView(linearLayoutMain).setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
		final AlertDialog dialog = builder.create();
		// The user must pick an action or press cancel.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				dialog.dismiss();

				ArrayList<Integer> list = new ArrayList<>();
				list = ((ActionListAdapter) listView.getAdapter()).getList();
				// The action id is stored before actionMenuClickEvent, which then selects the item
				// and calls goAction.
				mActionType = list.get(position);
				actionMenuClickEvent(index);
			}
		});

	}

	// Forces a single selection: every item is unchecked, only the tapped one is checked, and the
	// count is set to 1 to match. Any exception, such as an index no longer in mFileList, is
	// printed and the action is dropped.
	private void actionMenuClickEvent(int position) {
		try {
			for (int i = 0; i < mFileList.size(); i++) {
				mFileList.get(i).setChecked(false);
			}

			mFileList.get(position).setChecked(true);
			mCheckedCount = 1;

			mTxtSelectedItemCount.setText(getString(R.string.selected_items,
					mCheckedCount));

			goAction(null);
			menu_select_all.setVisible(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	DialogInterface.OnClickListener lisReSigninCurrentVelvezaCloud = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {

			mLogin.init_loginExistedServer(_member);
		}
	};

	// True when type shares a bit with 8, 4 or 2. For example, 4 gives true and 1 gives false.
	private boolean checkIsRecycled(int type) {
		if (checkItemTypeGroup(type, 8)
				|| checkItemTypeGroup(type, 4)
				|| checkItemTypeGroup(type, 2)) {
			return true;
		}

		return false;
	}

	private boolean checkIsRecycleBin(int type) {
		return checkItemTypeGroup(type, 8) ? true
				: false;
	}

	// Pads both values to 12-bit binary strings and reports whether they share a set bit
	private boolean checkItemTypeGroup(int type, int group) {
		// Both zero counts as a match, although zero strings contain no '1' and would otherwise
		// give false.
		if (type == 0 && group == 0) {
			return true;
		}

		String mBinType = Integer.toBinaryString(type);
		String mBinGroupType = Integer.toBinaryString(group);

		if (mBinType.length() < 12) {
			for (int i = mBinType.length(); i < 12; i++) {
				mBinType = "0" + mBinType;
			}
		}

		if (mBinGroupType.length() < 12) {
			for (int i = mBinGroupType.length(); i < 12; i++) {
				mBinGroupType = "0" + mBinGroupType;
			}
		}

		for (int i = 0; i < 12; i++) {
			if (mBinType.charAt(i) == '1'
					&& mBinType.charAt(i) == mBinGroupType.charAt(i)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		searchItem_container.setVisible(false);

		return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		searchItem_container.setVisible(true);
		toggle_IME(false);

		return true;
	}

	private String createDisplayLink(Context context, Member member,
			FileData item, String host, boolean forceGenerate) {
		Map<String, Object> data = new HashMap<String, Object>();

		data.put("act", "thumbnail");
		data.put("sid", member.getSid());
		data.put("path",
				Utility.urlEncoder(item.getId()));
		data.put("preferred_short_side_length", "le256");
		data.put("wait_for_generating", forceGenerate);

		String param = WebUtils.parseToQueryString(data);

		String link = host + "/portal/apis/fileExplorer/download.cgi?" + param;
		link = ((AiDataApp) context.getApplicationContext()).useSSLConnection ? "https://"
				+ link : "http://" + link;

		return link;
	}

	// Polls the properties progress until isStatusDone. Each unfinished reply starts a new task
	// right away and passes on the same dialog, so one dialog stays up across all polls.
	private class TaskGetPropertiesProgress extends
			UtilDownloadProperties.TaskGetPropertiesProgress {

		private ProgressDialog mDialog;

		public TaskGetPropertiesProgress(UtilDownloadProperties util,
				String param, ProgressDialog dialog) {
			util.super(FileListActivity.this, param);
			mDialog = dialog;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (isStatusDone) {
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}

				// Integer division truncates to whole MiB: 5,767,168 bytes gives 5, and anything
				// under 1 MiB gives 0. The exact byte count is stored as well.
				_setting.setDownloadSize(mSize / (1024 * 1024));
				_setting.setByteDownloadSize(mSize);

				startDownload();
			} else {
				new TaskGetPropertiesProgress(
						UtilDownloadProperties.getInstance(FileListActivity.this),
						ParamAiDataFiles.getFilePropertiesProgressParam(
								_member, mPid), mDialog)
						.execute();
			}
		}
	}

	// Fetches sizes before a download. The dialog shown in onPreExecute is owned by this task
	// until it is handed to the progress poll or dismissed.
	private class TaskGetProperties extends UtilDownloadProperties.TaskGetProperties {

		private ProgressDialog mDialog;

		public TaskGetProperties(UtilDownloadProperties util, String param) {
			util.super(FileListActivity.this, param);
		}

		public TaskGetProperties(UtilDownloadProperties util,
				ArrayList<FileData> list) {
			util.super(FileListActivity.this, list);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mDialog = ProgressDialog.show(FileListActivity.this, "",
					getString(R.string.LOADING));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// For Velveza the size arrives through the progress poll. If the first request fails,
			// the download still starts with sizes of 0.
			if (_cloudType.equals(EnumMember.Type.Velveza)) {
				if (success) {
					new TaskGetPropertiesProgress(
							UtilDownloadProperties
									.getInstance(FileListActivity.this),
							ParamAiDataFiles.getFilePropertiesProgressParam(
									_member, mPid), mDialog).execute();
				} else {
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}

					_setting.setDownloadSize(0);
					_setting.setByteDownloadSize(0);

					startDownload();
				}
			} else {
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}

				_setting.setDownloadSize(mSize / (1024 * 1024));
				_setting.setByteDownloadSize(mSize);

				startDownload();
			}
		}
	}

	// host and params are kept so a retry can build a new task with the same request.
	private class AiDataRecycleEmpty extends AiDataRecycle {
		Context mContext;
		String host;
		String params;

		public AiDataRecycleEmpty(Context context, String host, String params) {
			super(context, host, params, true);
			mContext = context;
			this.host = host;
			this.params = params;
		}

		@Override
		protected void onPreExecute() {
			// The shared folder id is the first path segment: "/Public/a/b" gives "Public", and
			// "/Public" gives "Public". mFolderPath must have at least one character, or
			// substring(1) throws.
			String tmp = mFolderPath.substring(1);
			String mSharedFolderId = tmp.contains("/") ? tmp.substring(0,
					tmp.indexOf("/")) : tmp;

			setSharedFolderId(mSharedFolderId);

			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// No dialog is shown once the activity is finishing.
			if (!FileListActivity.this.isFinishing()) {
				if (result == null) {
					AlertDialog.Builder mBuilder = new AlertDialog.Builder(
							FileListActivity.this);
					mBuilder.setTitle(R.string.CONFIRMATION);
					mBuilder.setMessage(getString(R.string.msg_connect_time_out));

					mBuilder.setNegativeButton(R.string.cancel, null);
					mBuilder.setPositiveButton(R.string.RETRY,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									new AiDataRecycleEmpty(FileListActivity.this,
											host, params).execute();
								}
							});
					mBuilder.create().show();
				} else {
					try {
						JSONObject json = new JSONObject(result);

						// JSONObject.getString turns a boolean into "false", so both a boolean and
						// a string reply match.
						if (json.getString("success")
								.equalsIgnoreCase("false")) {
							int error_code = json
									.getInt("error_code");

							// Code 5000 offers signing in again to the current server, or going
							// back with lisBackCloudList.
							if (error_code == 5000) {
								AlertDialog.Builder dialog = HelperDialog
										.getSimpleDialog(
												mContext,
												null,
												getString(R.string.msg_connect_time_out));
								dialog.setPositiveButton(
										getString(R.string.ok),
										lisReSigninCurrentVelvezaCloud);
								dialog.setNegativeButton(
										getString(R.string.cancel),
										lisBackCloudList);
								dialog.show();
							} else {
								String error = AiDataErrorMsgHandler.getErrorMsg(
										FileListActivity.this,
										Define.actErrorType.recycle_empty,
										error_code);

								new AlertDialog.Builder(mContext)
										.setTitle(R.string.CONFIRMATION)
										.setMessage("\n" + error + "\n")
										.setPositiveButton(
												R.string.OK,
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														dialog.dismiss();
													}
												}).show();
							}
						} else {
							// On success, listeners of "refresh_list" reload, and edit mode is
							// left.
							Intent intent_refresh = new Intent(
									"refresh_list");
							intent_refresh.putExtra("action", "refresh_list");
							sendBroadcast(intent_refresh);

							setFileEdit(false);
						}

					} catch (JSONException e) {
						// A malformed reply is only printed; no dialog appears.
						e.printStackTrace();
					}
				}
			}
		}
	}

	private class AiDataRecycleRestore extends AiDataRecycle {
		Context mContext;
		String host;
		String params;

		public AiDataRecycleRestore(Context context, String host, String params) {
			super(context, host, params, false);
			mContext = context;
			this.host = host;
			this.params = params;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			Log.d(TAG, "result : " + result);
			if (!FileListActivity.this.isFinishing()) {
				if (result == null) {
					// connection problem
					AlertDialog.Builder mBuilder = new AlertDialog.Builder(
							FileListActivity.this);
					mBuilder.setTitle(R.string.CONFIRMATION);
					mBuilder.setMessage(getString(R.string.msg_connect_time_out));
					mBuilder.setNegativeButton(R.string.cancel, null);
					mBuilder.setPositiveButton(R.string.RETRY, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new AiDataRecycleRestore(FileListActivity.this, host, params).execute();
						}
					});
					mBuilder.create().show();
				} else {
					try {
						JSONObject json = new JSONObject(result);

						if (json.getString("success")
								.equalsIgnoreCase("false")) {
							int error_code = json
									.getInt("error_code");

							if (error_code == 5000) {
								AlertDialog.Builder dialog = HelperDialog
										.getSimpleDialog(
												mContext,
												null,
												getString(R.string.msg_connect_time_out));
								dialog.setPositiveButton(
										getString(R.string.ok),
										lisReSigninCurrentVelvezaCloud);
								dialog.setNegativeButton(
										getString(R.string.cancel),
										lisBackCloudList);
								dialog.show();
							}
							// Let the user choose to skip, overwrite or rename, then restore again
							else if (error_code == 5008) {
										AlertDialog.Builder builder = new AlertDialog.Builder(
												mContext);
										View view = getLayoutInflater().inflate(
												getResources().getLayout(R.layout.dialog_recycle_restore),
												null);
										builder.setView(view);
										builder.setTitle(R.string.CONFIRMATION);

										RadioGroup rb_group = (RadioGroup) view
												.findViewById(R.id.rb_group);
										// The listener is set before rb_skip is checked below, so
										// it fires once and params start with mode 1 even if the
										// user changes nothing. The new params are built from the
										// whole mFileList.
										rb_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

													@Override
													public void onCheckedChanged(
															RadioGroup group,
															int checkedId) {
														switch (checkedId) {
														case R.id.rb_skip:
															params = ParamAiDataFiles.getRecycleRestoreParam(
																	_member,
																	mFileList,
																	1);
															break;
														case R.id.rb_overwrite:
															params = ParamAiDataFiles.getRecycleRestoreParam(
																	_member,
																	mFileList,
																	2);
															break;
														case R.id.rb_rename:
															params = ParamAiDataFiles.getRecycleRestoreParam(
																	_member,
																	mFileList,
																	4);
															break;
														default:
															break;
														}
													}
												});

										((RadioButton) view.findViewById(R.id.rb_skip)).setChecked(true);

										builder.setPositiveButton(R.string.OK,
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														dialog.dismiss();
														new AiDataRecycleRestore(mContext, host, params).execute();
													}
												});
										builder.setNegativeButton(
												R.string.CANCEL,
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														dialog.dismiss();
													}
												});
										builder.create().show();

								// The conflict dialog replaces the generic error dialog below.
								return;
							}

							String errors = "";
							String cause_of_error = "";
							int error_met = -1;
							int mRestoreCount = 0;
							// error_met is read only if the raw reply contains that text;
							// otherwise it stays -1 and no per-bit causes are listed.
							if (result.contains("error_met")) {
								error_met = json
										.getInt("error_met");
							}

							// Counting stops at 2, because only one item versus several changes
							// the message.
							for (int i = 0; i < mFileList.size(); i++) {
								if (mFileList.get(i).isChecked()) {
									mRestoreCount++;
								}

								if (mRestoreCount >= 2) {
									break;
								}
							}

							switch (error_code) {
							case 5005:
							case 5017:
							case 5025:
							case 5302:
							case 5602:
								cause_of_error = AiDataErrorMsgHandler
										.getErrorMsg(FileListActivity.this,
												Define.actErrorType.recycle_restore, error_code);
								break;

							case 5016:
								cause_of_error = getString(R.string.RESTORE_FLAG_EBADTYPE);
								break;

							case 5034:
							case 5035:
								String[] mErrorMessages = {
										getResources().getString(
												R.string.RESTORE_FLAG_OTHER),
										getResources()
												.getString(
														R.string.RESTORE_FLAG_ENAMETOOLONG),
										getResources().getString(
												R.string.RESTORE_FLAG_EBADTYPE),
										getResources()
												.getString(
														R.string.RESTORE_FLAG_EOVERLIMIT),
										getResources().getString(
												R.string.RESTORE_FLAG_EPERM) };
								// Valid for 0..31, since only the first 5 characters are read. The
								// leftmost character, value 16, selects RESTORE_FLAG_OTHER.
								// Example: 5 gives "00101", which lists "3. " with the EBADTYPE
								// text and "5. " with the EPERM text.
								if (error_met != -1) {
									// Each of the 5 bits of error_met selects one message
									String errCodes = Integer
											.toBinaryString(error_met);

									if (errCodes.length() < 5) {
										for (int i = errCodes.length(); i < 5; i++) {
											errCodes = "0" + errCodes;
										}
									}

									for (int i = 0; i < 5; i++) {
										if (errCodes.charAt(i) == '1') {
											cause_of_error = cause_of_error
													+ String.valueOf(i + 1)
													+ ". "
													+ mErrorMessages[i] + "\n";
										}
									}
								}
								break;
							}

							// When no cause text was found, the numeric error_code is shown in its
							// place.
							if (mRestoreCount >= 2) {
								errors = getString(R.string.UNABLE_RESTORE_FILE_FOLDER)
										+ "\n"
										+ getString(R.string.CAUSE_OF_ERROR)
										+ ": \n"
										+ (cause_of_error
												.equalsIgnoreCase("") ? error_code
												: cause_of_error);
							} else {
								errors = getString(R.string.FILE_CANNOT_RESTORE)
										+ " \n"
										+ (cause_of_error
												.equalsIgnoreCase("") ? error_code
												: cause_of_error);
							}

							new AlertDialog.Builder(mContext)
									.setTitle(R.string.CONFIRMATION)
									.setMessage("\n" + errors + "\n")
									.setPositiveButton(
											R.string.OK,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													dialog.dismiss();
												}
											}).show();
						} else {
							Intent intent_refresh = new Intent(
									"refresh_list");
							intent_refresh.putExtra("action", "refresh_list");
							sendBroadcast(intent_refresh);

							setFileEdit(false);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

}
