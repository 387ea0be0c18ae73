/*
 * onCreate checks the extras and the selection, builds a trail of folder ids and names, and calls
 * loadFolders, which picks a listing task by account type. Each listing task passes its result to
 * showFolders, which filters it into the adapter's list. The last trail entry is both the folder
 * shown and the target: tapping a row pushes onto the trail, and Back or Home pops it. Go starts
 * the type's copy or move task; a NAS job's pid is then polled through mHandler until it ends.
 * Each task callback returns early once the activity is finishing.
 */
package com.velveza.aidata.phone.activity.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.activity.BaseActivity;
import com.velveza.aidata.phone.enumeration.EnumAct;
import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.module.ActionFilePath;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.RetAiDataError;
import com.velveza.aidata.phone.module.api.RetAiDataErrorMsg;
import com.velveza.aidata.phone.module.api.files.params.ParamAiDataFiles;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataCopyAndMove;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataCopyAndMoveStatus;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataGetList;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataGetTreeData;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.api.files.aidata.AiDataCopyOrMove;
import com.velveza.aidata.phone.utility.api.files.aidata.AiDataCopyOrMoveStatus;
import com.velveza.aidata.phone.utility.api.files.aidata.AiDataGetFileList;
import com.velveza.aidata.phone.utility.api.files.aidata.AiDataGetTree;
import com.velveza.aidata.phone.utility.api.files.boxnet.BoxnetCopy;
import com.velveza.aidata.phone.utility.api.files.boxnet.BoxnetGetFileList;
import com.velveza.aidata.phone.utility.api.files.boxnet.BoxnetMove;
import com.velveza.aidata.phone.utility.api.files.dropbox.DropboxCopy;
import com.velveza.aidata.phone.utility.api.files.dropbox.DropboxGetFileList;
import com.velveza.aidata.phone.utility.api.files.dropbox.DropboxMove;
import com.velveza.aidata.phone.utility.api.files.ftp.FTPCopy;
import com.velveza.aidata.phone.utility.api.files.ftp.FTPGetFileList;
import com.velveza.aidata.phone.utility.api.files.ftp.FTPMove;
import com.velveza.aidata.phone.utility.api.files.googledrive.GoogleDriveCopy;
import com.velveza.aidata.phone.utility.api.files.googledrive.GoogleDriveGetFileList;
import com.velveza.aidata.phone.utility.api.files.googledrive.GoogleDriveMove;
import com.velveza.aidata.phone.utility.helper.FileAdapter;
import com.velveza.aidata.phone.utility.helper.HelperDialog;
import com.velveza.aidata.phone.utility.helper.HelperLogin;
import com.velveza.nasdata.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * The destination chooser of a copy or move. The user browses the folders of the same account,
 * starting where the files are (NAS, Dropbox and FTP, whose ids are paths) or at the top (Box and
 * Google Drive), and the chosen folder gets the files through the task of the account's type. The
 * NAS runs the job on the server and is polled by pid until it ends.
 *
 * Extras: cloud_type (EnumMember.Type), actions_type (EnumFile.Actions), actions_folder_path
 * (ActionFilePath), member; the files are AiDataApp's selection. Started with anywhere_door (an
 * EnumFile.Actions) alone, it works on the current member. Success returns
 * EnumAct.ActionsCopyOrMove with actions_result true, and is left on AiDataApp as well when no
 * caller waits for a result.
 */
public class FileActionActivity extends BaseActivity {

	/**
	 * Milliseconds between NAS status polls. A poll is scheduled only after the previous one has
	 * answered, so at most one poll is in flight.
	 */
	private static final int POLL_DELAY = 1000;

	private EnumFile.Actions mActions;
	/**
	 * The files being copied or moved. They are passed to every copy or move task and compared by
	 * id in showFolders.
	 */
	private ArrayList<FileData> mSources = new ArrayList<FileData>();
	/**
	 * Backing list of FolderAdapter. It is cleared before every load, so rows of the previous
	 * folder can't be tapped while the next listing runs.
	 */
	private ArrayList<FileData> mFolders = new ArrayList<FileData>();
	// The folder the files are in: they can't be put where they already are.
	private String mFromId;

	// The folders from the top to the one shown: ids (paths or ids) and their names.
	private ArrayList<String> mTrailIds = new ArrayList<String>();
	/**
	 * Kept the same size as mTrailIds, entry for entry. Index 0 is the top folder, with an empty
	 * name, which showPath skips.
	 */
	private ArrayList<String> mTrailNames = new ArrayList<String>();

	private TextView mTxtTitle, mTxtPath, mTxtEmpty;
	private ListView mLsvFolders;
	private Button mBtnGo, mBtnCancel;
	private FolderAdapter mAdapter;
	/**
	 * Shared by the NAS tasks and DropboxCopyTo. Each of them dismisses the old dialog before
	 * showing a new one.
	 */
	private ProgressDialog mProgress;
	/**
	 * Created with the activity, so its poll runnables run on the main thread. onDestroy removes
	 * them.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_action);

		Intent intent = getIntent();
		// With "member" present, all settings come from the extras: cloud_type defaults to Velveza
		// and actions_type to Copy.
		if (intent.hasExtra("member")) {
			_member = (Member) intent.getSerializableExtra("member");
			_cloudType = EnumMember.Type.getKey(intent.getIntExtra("cloud_type", EnumMember.Type.Velveza.getValue()));
			mActions = EnumFile.Actions.getKey(intent.getIntExtra("actions_type", EnumFile.Actions.Copy.getValue()));
		} else {
			// Without "member", the account type comes from the current member, and stays null
			// when there is none, which ends the screen below.
			_member = AiDataApp.getCurrentMember();
			_cloudType = _member == null ? null : _member.getMemType();
			mActions = EnumFile.Actions.getKey(intent.getIntExtra("anywhere_door", EnumFile.Actions.Copy.getValue()));
		}

		ArrayList<FileData> selected = ((AiDataApp) getApplication()).getSelectedAction();
		if (selected != null) {
			// A copy: the application's selection is rebuilt whenever a list is shown again.
			mSources.addAll(selected);
		}
		// Leaves at once when there is no account, no selection, or an action other than Copy or
		// Move.
		if (_member == null || _cloudType == null || mSources.isEmpty()
				|| !(mActions == EnumFile.Actions.Copy || mActions == EnumFile.Actions.Move)) {
			finish();
			return;
		}

		setView();

		String from = null;
		// An explicit folder path wins; otherwise the folder is the parent of the first selected
		// file's id.
		if (intent.getSerializableExtra("actions_folder_path") instanceof ActionFilePath) {
			from = ((ActionFilePath) intent.getSerializableExtra("actions_folder_path")).getPath();
		} else {
			from = ParamAiDataFiles.getParentPath(mSources.get(0).getId());
		}
		// A null or empty source folder becomes the top id. For example, for Box, "" gives "0", so
		// Go is disabled at Box's top when the files came from there.
		mFromId = (from == null || from.length() == 0) ? rootId() : from;
		// Gets the raw from, which may be null, rather than mFromId, so a null from leaves only
		// the top entry.
		initTrail(from);
		// Runs after setView because loadFolders uses mAdapter, mTxtPath and mBtnGo.
		loadFolders();
	}

	private boolean isMove() {
		return mActions == EnumFile.Actions.Move;
	}

	private void setView() {
		mTxtTitle = (TextView) findViewById(R.id.txt_header_title);
		mTxtPath = (TextView) findViewById(R.id.txt_path);
		mTxtEmpty = (TextView) findViewById(R.id.txt_empty);
		mLsvFolders = (ListView) findViewById(R.id.lsv_folders);
		mBtnGo = (Button) findViewById(R.id.btn_go);
		mBtnCancel = (Button) findViewById(R.id.btn_cancel);

		mTxtTitle.setText(isMove() ? R.string.file_action_move_to : R.string.file_action_copy_to);
		getSupportActionBar().setTitle(isMove() ? R.string.file_action_move_to : R.string.file_action_copy_to);
		mBtnGo.setText(isMove() ? R.string.file_action_move_here : R.string.file_action_copy_here);

		mAdapter = new FolderAdapter();
		mLsvFolders.setAdapter(mAdapter);
		mLsvFolders.setEmptyView(mTxtEmpty);
		// A tap opens that folder by pushing its id and name onto the trail and listing it.
		mLsvFolders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FileData folder = mFolders.get(position);
				mTrailIds.add(folder.getId());
				mTrailNames.add(folder.getName());
				loadFolders();
			}
		});
		mBtnGo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goCopyOrMove();
			}
		});
		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/** The id of the top folder of this account's type. */
	private String rootId() {
		// Box's top folder has id "0"; every other type uses "".
		return _cloudType.equals(EnumMember.Type.BoxNet) ? "0" : "";
	}

	private boolean isPathType() {
		// For these types a folder id is its "/"-path, so the trail can be rebuilt from the source
		// path alone.
		return _cloudType.equals(EnumMember.Type.Velveza) || _cloudType.equals(EnumMember.Type.Dropbox)
				|| _cloudType.equals(EnumMember.Type.FTP);
	}

	/**
	 * The trail from the top to from: each "/"-separated step of a path ("/Public/a" gives "",
	 * "/Public", "/Public/a"); Box and Google Drive start at the top.
	 */
	private void initTrail(String from) {
		mTrailIds.clear();
		mTrailNames.clear();
		mTrailIds.add(rootId());
		mTrailNames.add("");
		// For Box and Google Drive the trail holds only the top entry; mFromId still blocks Go
		// inside the source folder once the user reaches it.
		if (isPathType() && from != null) {
			String path = "";
			// Empty parts from leading or doubled slashes are skipped, so "/Public//a" gives the
			// same trail as "/Public/a".
			for (String part : from.split("/")) {
				if (part.length() == 0) {
					continue;
				}
				path = path + "/" + part;
				mTrailIds.add(path);
				mTrailNames.add(part);
			}
		}
	}

	private String currentId() {
		// The folder on screen, and the target that Go uses.
		return mTrailIds.get(mTrailIds.size() - 1);
	}

	private boolean isAtTop() {
		// Size 1 means only the top entry is left.
		return mTrailIds.size() == 1;
	}

	/**
	 * Callers check isAtTop first. Popping the last entry would empty the trail, and currentId
	 * would then throw.
	 */
	private void goUp() {
		mTrailIds.remove(mTrailIds.size() - 1);
		mTrailNames.remove(mTrailNames.size() - 1);
		loadFolders();
	}

	private void showPath() {
		StringBuilder path = new StringBuilder();
		// Starts at 1 to skip the top's empty name. For example, names "", "Public", "a" give
		// "/Public/a", and the top entry alone gives "/".
		for (int i = 1; i < mTrailNames.size(); i++) {
			path.append("/").append(mTrailNames.get(i));
		}
		mTxtPath.setText(path.length() == 0 ? "/" : path.toString());
		// The top of a NAS lists its shares: nothing can be put there. Nor into the folder the
		// files are already in.
		mBtnGo.setEnabled(!(isAtTop() && _cloudType.equals(EnumMember.Type.Velveza)) && !currentId().equals(mFromId));
	}

	private void loadFolders() {
		// Called first, so the path and the Go button match the new folder before its listing
		// arrives.
		showPath();
		mFolders.clear();
		mAdapter.notifyDataSetChanged();

		String id = currentId();
		switch (_cloudType) {
		case Velveza:
			String host = HelperLogin.getHost(_member);
			// At the NAS top, the shares are fetched as a share_folders tree; below the top, the
			// folder's contents are listed by id.
			if (isAtTop()) {
				new NasShares(this, host, ParamAiDataFiles.getAiCloudParam(_member, "share_folders"))
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new NasFolders(this, host, ParamAiDataFiles.getFileList(_member, id, 0, 2000, null, 0))
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			break;
		case Dropbox:
			new DropboxFolders(this, _member, id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;
		case GoogleDrive:
			new GoogleDriveFolders(this, _member, id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;
		case BoxNet:
			new BoxnetFolders(this, _member, id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;
		case FTP:
			new FTPFolders(this, _member, id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;
		// Other types load nothing, and the list stays empty.
		default:
			break;
		}
	}

	/**
	 * Shows the folders of list, leaving out the recycle bins and the folders being copied or
	 * moved (nothing goes into itself).
	 */
	private void showFolders(ArrayList<FileData> list) {
		mFolders.clear();
		if (list != null) {
			for (FileData file : list) {
				// Only folders are offered as destinations; plain files are skipped.
				if (!file.getKind().equals(EnumFile.Kind.Folder)) {
					continue;
				}
				// Skips rows with no id or name, the "#Recycle" folder itself, and any id
				// containing "/#Recycle", so folders inside a recycle bin are skipped too.
				if (file.getId() == null || file.getName() == null || file.getName().equals("#Recycle")
						|| file.getId().contains("/#Recycle")) {
					continue;
				}
				boolean isSource = false;
				// A linear scan by id equality, so a selected folder never appears as its own
				// destination.
				for (FileData source : mSources) {
					if (file.getId().equals(source.getId())) {
						isSource = true;
						break;
					}
				}
				if (!isSource) {
					mFolders.add(file);
				}
			}
		}
		// Notified once, after the whole list is filtered.
		mAdapter.notifyDataSetChanged();
	}

	private void showListError(String message) {
		// A null message falls back to the connection time-out text.
		HelperDialog.getSimpleDialog(this, getString(R.string.warn),
				message == null ? getString(R.string.msg_connect_time_out) : message).show();
	}

	// ------------------------------------------------------------------ copy or move

	private void goCopyOrMove() {
		// The target is read at click time: the folder on screen now.
		String target = currentId();
		switch (_cloudType) {
		case Velveza:
			// The first try never overwrites; an AlreadyExists answer asks before retrying with
			// overwrite.
			startNasCopyOrMove(target, false);
			break;
		case Dropbox:
			if (isMove()) {
				new DropboxMoveTo(this, _member, mSources, target).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new DropboxCopyTo(this, _member, mSources, target).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			break;
		case GoogleDrive:
			if (isMove()) {
				new GoogleDriveMoveTo(this, _member, mSources, target).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new GoogleDriveCopyTo(this, _member, mSources, target).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			break;
		case BoxNet:
			if (isMove()) {
				new BoxnetMoveTo(this, _member, mSources, target).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new BoxnetCopyTo(this, _member, mSources, target).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			break;
		case FTP:
			if (isMove()) {
				new FTPMoveTo(this, _member, mSources, target).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new FTPCopyTo(this, _member, mSources, target).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			break;
		default:
			break;
		}
	}

	/** The result of a task of the other types: done, or its message shown and the screen kept. */
	private void afterCopyOrMove(RetAiDataError result) {
		// A null result counts as a failure with the time-out text.
		if (result != null && result.isSuccess()) {
			// A copy can succeed with the names it could not copy in its message.
			if (result.getErrMsg() != null && result.getErrMsg().length() > 0) {
				Toast.makeText(this, result.getErrMsg(), Toast.LENGTH_LONG).show();
			}
			finishWithResult();
		} else {
			// On failure the screen stays open, so the user can pick another folder or cancel.
			HelperDialog.toast(this, result == null || result.getErrMsg() == null
					? getString(R.string.msg_connect_time_out) : result.getErrMsg());
		}
	}

	private void finishWithResult() {
		Toast.makeText(this, isMove() ? R.string.file_action_moved : R.string.file_action_copied, Toast.LENGTH_SHORT).show();
		Bundle bundle = new Bundle();
		bundle.putBoolean("actions_result", true);
		// No caller waits for a result, so the bundle and code are also left on AiDataApp;
		// setResult runs in both cases.
		if (getCallingActivity() == null) {
			AiDataApp app = (AiDataApp) getApplication();
			app.setData(bundle);
			app.setResultCode(EnumAct.ActionsCopyOrMove.getValue());
		}
		Intent data = new Intent();
		data.putExtras(bundle);
		// The result code is the EnumAct value, not RESULT_OK, so callers must compare against
		// that.
		setResult(EnumAct.ActionsCopyOrMove.getValue(), data);
		finish();
	}

	private void startNasCopyOrMove(String target, boolean overwrite) {
		String host = HelperLogin.getHost(_member);
		// Sources, target and the overwrite flag all go into the CGI parameters.
		new NasCopyOrMove(this, host, ParamAiDataFiles.getCopyOrMove(_member, isMove(), mSources, target, overwrite))
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void pollNas(final String pid) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Stops the chain once the screen is leaving; onDestroy also removes any runnable
				// still waiting.
				if (isFinishing()) {
					return;
				}
				// Each poll is a new task that carries the same pid, so the next poll can be
				// scheduled from its result.
				new NasCopyOrMoveStatus(FileActionActivity.this, HelperLogin.getHost(_member),
						ParamAiDataFiles.getCopyOrMoveStatus(_member, pid), pid)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}, POLL_DELAY);
	}

	private void dismissProgress() {
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		}
	}

	private void showNasError(int code) {
		dismissProgress();
		// A login time-out gets a dialog; any other code gets a toast with the message
		// RetAiDataErrorMsg maps it to.
		if (code == RetAiDataErrorMsg.ErrCode.LoginTimeOut.getValue()) {
			HelperDialog.getSimpleDialog(this, getString(R.string.warn), getString(R.string.msg_connect_time_out)).show();
		} else {
			HelperDialog.toast(this, RetAiDataErrorMsg.getErrorMsg(this, code));
		}
	}

	private String sslOnly() {
		// The member's SSL-only flag as text, passed to every NAS task.
		return String.valueOf(_member.getSSLOnly());
	}

	/** Starts the job on the NAS; a name already in the folder asks before replacing it. */
	private class NasCopyOrMove extends AiDataCopyOrMove {
		private final String mTarget;

		NasCopyOrMove(Context context, String host, String params) {
			super(context, host, params, "", sslOnly());
			// Captured here, so a confirmed replace goes to the folder the job was started for.
			mTarget = currentId();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dismissProgress();
			// The dialog can't be cancelled, so the user can't navigate while the job runs. It
			// stays indeterminate until a poll reports a percent.
			mProgress = new ProgressDialog(FileActionActivity.this);
			mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgress.setMessage(getString(isMove() ? R.string.file_action_moving : R.string.file_action_copying));
			mProgress.setIndeterminate(true);
			mProgress.setMax(100);
			mProgress.setCancelable(false);
			mProgress.show();
		}

		@Override
		protected void onPostExecute(RetAiDataCopyAndMove result) {
			super.onPostExecute(result);
			if (isFinishing()) {
				return;
			}
			if (result == null) {
				dismissProgress();
				showListError(null);
			} else if (result.isSuccess()) {
				// Success only means the job has started on the NAS; the end is found by polling
				// the returned pid.
				pollNas(String.valueOf(result.getPid()));
			} else if (result.getErrCode() == RetAiDataErrorMsg.ErrCode.AlreadyExists.getValue()) {
				dismissProgress();
				AlertDialog.Builder builder = HelperDialog.getSimpleDialog(FileActionActivity.this,
						getString(R.string.CONFIRMATION), getString(R.string.file_action_replace));
				builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Runs the same job again with overwrite set.
						startNasCopyOrMove(mTarget, true);
					}
				});
				// Cancel only closes the dialog, and the screen stays on the chosen folder.
				builder.setNegativeButton(getString(R.string.cancel), null);
				builder.show();
			} else {
				showNasError(result.getErrCode());
			}
		}
	}

	/** One poll of the job; the next is scheduled until the NAS reports it ended. */
	private class NasCopyOrMoveStatus extends AiDataCopyOrMoveStatus {
		private final String mPid;

		NasCopyOrMoveStatus(Context context, String host, String params, String pid) {
			super(context, host, params, "", sslOnly());
			mPid = pid;
		}

		@Override
		protected void onPostExecute(RetAiDataCopyAndMoveStatus result) {
			super.onPostExecute(result);
			if (isFinishing()) {
				return;
			}
			if (result == null) {
				dismissProgress();
				showListError(null);
			} else if (!result.isSuccess()) {
				showNasError(result.getErrCode());
			} else if (result.getPercent() == 100 || "ending".equalsIgnoreCase(result.getState())) {
				dismissProgress();
				finishWithResult();
			} else {
				// A negative percent leaves the bar indeterminate.
				if (mProgress != null && result.getPercent() >= 0) {
					mProgress.setIndeterminate(false);
					mProgress.setProgress(result.getPercent());
				}
				// Not ended yet, so the same pid is polled again after POLL_DELAY.
				pollNas(mPid);
			}
		}
	}

	// ------------------------------------------------------------------ listing tasks

	private class NasShares extends AiDataGetTree {
		NasShares(Activity context, String host, String params) {
			super(context, host, params, "share_folders");
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows the base task's own dialog while the shares load.
			getDialog().show();
		}

		@Override
		protected void onPostExecute(ArrayList<RetAiDataGetTreeData> result) {
			super.onPostExecute(result);
			if (isFinishing()) {
				return;
			}
			// Dismissed only when the dialog is still showing.
			if (getDialog().isShowing()) {
				getDialog().dismiss();
			}
			if (result == null) {
				showListError(null);
			} else {
				// The tree rows are turned into FileData first, so the same filter applies to
				// shares.
				showFolders(FileAdapter.setListByAiDataTree(result));
			}
		}
	}

	private class NasFolders extends AiDataGetFileList {
		NasFolders(Activity context, String host, String params) {
			super(context, host, params);
		}

		@Override
		protected void onPostExecute(String json) {
			super.onPostExecute(json);
			if (isFinishing()) {
				return;
			}
			if (json == null) {
				showListError(null);
				return;
			}
			RetAiDataGetList result = null;
			try {
				// A Gson failure is treated like a null result, which shows the time-out error.
				result = new Gson().fromJson(json, new TypeToken<RetAiDataGetList>() {}.getType());
			} catch (Exception e) {
				result = null;
			}
			if (result == null) {
				showListError(null);
			} else if (!result.isSuccess()) {
				showNasError(result.getErrCode());
			} else {
				// A successful answer with no data shows an empty list.
				showFolders(result.getData() == null ? null : FileAdapter.setListByAiDataFile(result.getData()));
			}
		}
	}

	private class DropboxFolders extends DropboxGetFileList {
		DropboxFolders(Activity activity, Member member, String path) {
			super(activity, member, path, true);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			if (isFinishing()) {
				return;
			}
			if (success) {
				showFolders(getFileList());
			} else {
				showListError(null);
			}
		}
	}

	private class GoogleDriveFolders extends GoogleDriveGetFileList {
		GoogleDriveFolders(Activity activity, Member member, String id) {
			super(activity, member, id);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			if (isFinishing()) {
				return;
			}
			if (success) {
				showFolders(getFileList());
			} else if (getAuthIntent() == null) {
				showListError(null);
			}
		}
	}

	private class BoxnetFolders extends BoxnetGetFileList {
		BoxnetFolders(Activity activity, Member member, String id) {
			super(activity, member, id);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			if (isFinishing()) {
				return;
			}
			if (success) {
				showFolders(getFileList());
			} else {
				showListError(null);
			}
		}
	}

	private class FTPFolders extends FTPGetFileList {
		FTPFolders(Activity activity, Member member, String path) {
			super(activity, member, path);
		}

		@Override
		protected void onPostExecute(RetAiDataError result) {
			super.onPostExecute(result);
			if (isFinishing()) {
				return;
			}
			if (result != null && result.isSuccess()) {
				showFolders(getFileList());
			} else {
				// Any FTP failure, a null result included, shows the login error text.
				showListError(getString(R.string.msg_login_error));
			}
		}
	}

	// ------------------------------------------------------------------ copy and move tasks

	private class DropboxCopyTo extends DropboxCopy {
		DropboxCopyTo(Activity activity, Member member, ArrayList<FileData> files, String toPath) {
			super(activity, member, files, toPath);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dismissProgress();
			// Dropbox copy is the only non-NAS task that shows this activity's progress dialog.
			mProgress = ProgressDialog.show(FileActionActivity.this, "", getString(R.string.file_action_copying));
		}

		@Override
		protected void onPostExecute(RetAiDataError result) {
			super.onPostExecute(result);
			// The dialog is dismissed before the result is handled, so it doesn't stay over an
			// error toast.
			dismissProgress();
			afterCopyOrMove(result);
		}
	}

	private class DropboxMoveTo extends DropboxMove {
		DropboxMoveTo(Activity activity, Member member, ArrayList<FileData> files, String to) {
			super(activity, member, files, null, to, true);
		}

		@Override
		protected void onPostExecute(RetAiDataError result) {
			super.onPostExecute(result);
			afterCopyOrMove(result);
		}
	}

	private class GoogleDriveCopyTo extends GoogleDriveCopy {
		GoogleDriveCopyTo(Activity activity, Member member, ArrayList<FileData> files, String folderId) {
			super(activity, member, files, folderId);
		}

		@Override
		protected void onPostExecute(RetAiDataError result) {
			super.onPostExecute(result);
			afterCopyOrMove(result);
		}
	}

	private class GoogleDriveMoveTo extends GoogleDriveMove {
		GoogleDriveMoveTo(Activity activity, Member member, ArrayList<FileData> files, String folderId) {
			super(activity, member, files, folderId);
		}

		@Override
		protected void onPostExecute(RetAiDataError result) {
			super.onPostExecute(result);
			afterCopyOrMove(result);
		}
	}

	private class BoxnetCopyTo extends BoxnetCopy {
		BoxnetCopyTo(Activity activity, Member member, ArrayList<FileData> files, String targetId) {
			super(activity, member, files, targetId);
		}

		@Override
		protected void onPostExecute(RetAiDataError result) {
			super.onPostExecute(result);
			afterCopyOrMove(result);
		}
	}

	private class BoxnetMoveTo extends BoxnetMove {
		BoxnetMoveTo(Activity activity, Member member, ArrayList<FileData> files, String targetId) {
			// The move form takes the destination in its "from" slot.
			super(activity, member, files, targetId, null, true);
		}

		@Override
		protected void onPostExecute(RetAiDataError result) {
			super.onPostExecute(result);
			afterCopyOrMove(result);
		}
	}

	private class FTPCopyTo extends FTPCopy {
		FTPCopyTo(Activity activity, Member member, ArrayList<FileData> files, String targetPath) {
			super(activity, member, files, targetPath);
		}

		@Override
		protected void onPostExecute(RetAiDataError result) {
			super.onPostExecute(result);
			afterCopyOrMove(result);
		}
	}

	private class FTPMoveTo extends FTPMove {
		FTPMoveTo(Activity activity, Member member, ArrayList<FileData> files, String targetPath) {
			super(activity, member, files, targetPath);
		}

		@Override
		protected void onPostExecute(RetAiDataError result) {
			super.onPostExecute(result);
			afterCopyOrMove(result);
		}
	}

	// ------------------------------------------------------------------ navigation

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back climbs one folder; at the top it leaves without copying or moving.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && !isAtTop()) {
			// Back climbs one folder as long as the trail is below the top; held-key repeats are
			// ignored.
			goUp();
			return true;
		}
		// At the top, the default handling leaves the screen.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Home acts like Back: it leaves at the top and climbs one folder anywhere else.
			if (isAtTop()) {
				finish();
			} else {
				goUp();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Pending polls are removed so no status task starts after destroy, and the progress
		// dialog is closed before the window goes away.
		mHandler.removeCallbacksAndMessages(null);
		dismissProgress();
		super.onDestroy();
	}

	/** The folder rows: a folder icon and the name. */
	private class FolderAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mFolders.size();
		}

		@Override
		public Object getItem(int position) {
			return mFolders.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id, since folders have no numeric id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A row is inflated only when there is no recycled view to reuse.
				convertView = LayoutInflater.from(FileActionActivity.this).inflate(R.layout.list_item_actions, parent, false);
			}
			((ImageView) convertView.findViewById(R.id.img_kind)).setImageResource(R.drawable.ic_file_type_folder);
			((TextView) convertView.findViewById(R.id.txt_file_name)).setText(mFolders.get(position).getName());
			return convertView;
		}
	}
}
