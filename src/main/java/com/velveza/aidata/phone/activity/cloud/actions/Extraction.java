package com.velveza.aidata.phone.activity.cloud.actions;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velveza.aidata.phone.activity.BaseActivity;
import com.velveza.aidata.phone.activity.cloud.FileListActivity;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.files.params.ParamAiDataFiles;
import com.velveza.aidata.phone.utility.adapter.module.ExtractionFile;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.api.files.aidata.AiDataExtractionList;
import com.velveza.aidata.phone.utility.helper.HelperCompressExtract;
import com.velveza.aidata.phone.utility.helper.HelperDialog;
import com.velveza.nasdata.R;

import java.util.ArrayList;

/**
 * Extracts the checked archive of a NAS folder: here or into a new folder named after it, all of
 * it or only the entries left checked in its list, with a password when it has one. The job runs
 * through HelperCompressExtract (progress in a notification; a missing or wrong password is asked
 * for again); this screen waits for its EXTRACTION_INTENT_FILTER broadcast and, when the files
 * went into a new folder, offers to open it.
 *
 * Extras: member, folder_name, folder_path, acl_privilege, file_list (a list holding the folder's
 * ArrayList of FileData; the last checked item is the archive).
 */
public class Extraction extends BaseActivity {

	/** Sent by HelperCompressExtract when an extraction ends: action=extraction_finish, show_dialog. */
	public static final String EXTRACTION_INTENT_FILTER = "com.velveza.nasdata.EXTRACTION";

	private ArrayList<FileData> mFileList;
	private FileData mArchive;
	private String mFolderPath, mFolderName;
	private int mAclPrivilege;
	private ArrayList<ExtractionFile> mEntries = new ArrayList<ExtractionFile>();
	private boolean mExtracting;
	private boolean mRegistered;

	private TextView mTxtTitle, mTxtArchive, mTxtNote;
	private ImageButton mBtnDone;
	private Button mBtnList;
	private RadioButton mRbHere, mRbToFolder;
	private EditText mEdtPassword;
	private CheckBox mChkSelectAll;
	private ListView mLsvEntries;
	private EntryAdapter mAdapter;
	private ProgressDialog mProgress;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mExtracting && "extraction_finish".equals(intent.getStringExtra("action"))) {
				mExtracting = false;
				afterExtraction(intent.getBooleanExtra("show_dialog", false));
			}
		}
	};

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_extraction);

		_member = (Member) getIntent().getSerializableExtra("member");
		mFolderPath = getIntent().getStringExtra("folder_path");
		mFolderName = getIntent().getStringExtra("folder_name");
		mAclPrivilege = getIntent().getIntExtra("acl_privilege", 0);
		ArrayList<?> wrapped = getIntent().getExtras() == null ? null : getIntent().getExtras().getParcelableArrayList("file_list");
		if (wrapped != null && wrapped.size() > 0) {
			mFileList = (ArrayList<FileData>) wrapped.get(0);
			// The same archive HelperCompressExtract.doExtract takes: the last checked item.
			for (FileData file : mFileList) {
				if (file.isChecked()) {
					mArchive = file;
				}
			}
		}
		if (_member == null || mArchive == null) {
			finish();
			return;
		}

		setView();
		IntentFilter filter = new IntentFilter(EXTRACTION_INTENT_FILTER);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, filter);
		}
		mRegistered = true;
		loadEntries(null);
	}

	private String baseName() {
		String name = mArchive.getName();
		return name.lastIndexOf(".") > 0 ? name.substring(0, name.lastIndexOf(".")) : name;
	}

	private void setView() {
		mTxtTitle = (TextView) findViewById(R.id.txt_header_title);
		mTxtArchive = (TextView) findViewById(R.id.txt_archive_name);
		mTxtNote = (TextView) findViewById(R.id.txt_extraction_note);
		mBtnDone = (ImageButton) findViewById(R.id.btn_done);
		mBtnList = (Button) findViewById(R.id.btn_list_entries);
		mRbHere = (RadioButton) findViewById(R.id.rb_extract_here);
		mRbToFolder = (RadioButton) findViewById(R.id.rb_extract_to_folder);
		mEdtPassword = (EditText) findViewById(R.id.edt_extract_password);
		mChkSelectAll = (CheckBox) findViewById(R.id.chk_select_all);
		mLsvEntries = (ListView) findViewById(R.id.lsv_entries);

		mTxtTitle.setText(getString(R.string.EXTRACT));
		getSupportActionBar().setTitle(R.string.EXTRACT);
		mTxtArchive.setText(mArchive.getName());
		mRbToFolder.setText(getString(R.string.extraction_to_folder, baseName()));
		mRbToFolder.setChecked(true);

		mAdapter = new EntryAdapter();
		mLsvEntries.setAdapter(mAdapter);
		mLsvEntries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ExtractionFile entry = mEntries.get(position);
				entry.setChecked(!entry.isChecked());
				mAdapter.notifyDataSetChanged();
			}
		});
		mChkSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!buttonView.isPressed()) {
					return;
				}
				for (ExtractionFile entry : mEntries) {
					entry.setChecked(isChecked);
				}
				mAdapter.notifyDataSetChanged();
			}
		});
		mBtnList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadEntries(password());
			}
		});
		mBtnDone.setVisibility(View.VISIBLE);
		mBtnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doExtract();
			}
		});
	}

	/** The typed password, or null for none. */
	private String password() {
		String password = mEdtPassword.getText().toString();
		return password.length() == 0 ? null : password;
	}

	private void loadEntries(String password) {
		new EntryList(this, _member, ParamAiDataFiles.getCompressList(_member, mFolderPath, mArchive.getName(), password))
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** The archive's entries, all checked; none (an unreadable or locked list) leaves a note. */
	private class EntryList extends AiDataExtractionList {

		EntryList(Context context, Member member, String params) {
			super(context, member, params);
		}

		@Override
		protected void onPostExecute(ArrayList<ExtractionFile> result) {
			super.onPostExecute(result);
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			if (isFinishing()) {
				return;
			}
			mEntries.clear();
			if (result != null) {
				mEntries.addAll(result);
			}
			mTxtNote.setVisibility(mEntries.isEmpty() ? View.VISIBLE : View.GONE);
			mChkSelectAll.setChecked(true);
			mAdapter.notifyDataSetChanged();
		}
	}

	private void doExtract() {
		ArrayList<String> partial = null;
		if (!mEntries.isEmpty()) {
			ArrayList<String> chosen = new ArrayList<String>();
			for (ExtractionFile entry : mEntries) {
				if (entry.isChecked()) {
					chosen.add(entry.getFileName());
				}
			}
			if (chosen.isEmpty()) {
				HelperDialog.getSimpleDialog(this, "", getString(R.string.extraction_none_chosen)).show();
				return;
			}
			// Everything checked is the whole archive.
			if (chosen.size() < mEntries.size()) {
				partial = chosen;
			}
		}

		// "--" is a new folder named after the archive; the folder shown is passed by its path so
		// that the end of the job is broadcast.
		String dst = mRbToFolder.isChecked() ? "--" : mFolderPath;
		HelperCompressExtract helper = new HelperCompressExtract(this, _member, mFileList, mFolderPath, mFolderName);
		helper.setAclPrivilege(mAclPrivilege);
		mExtracting = true;
		helper.doExtract(dst, password(), null, partial);

		mProgress = new ProgressDialog(this);
		mProgress.setMessage(getString(R.string.EXTRACTING));
		mProgress.setCancelable(true);
		mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// The job goes on in its notification.
				setResult(RESULT_OK);
				finish();
			}
		});
		mProgress.show();
	}

	private void afterExtraction(boolean showDialog) {
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		}
		setResult(RESULT_OK);
		if (!showDialog) {
			finish();
			return;
		}
		final String folder = mFolderPath + "/" + baseName();
		AlertDialog.Builder builder = HelperDialog.getSimpleDialog(this, getString(R.string.EXTRACT_COMPLETE_TITLE),
				getString(R.string.extraction_open_folder, folder));
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Extraction.this, FileListActivity.class);
				intent.putExtra("cloud_type", EnumMember.Type.Velveza.getValue());
				intent.putExtra("folder_name", baseName());
				intent.putExtra("folder_path", folder);
				intent.putExtra("parent_folder_name", mFolderName);
				intent.putExtra("member", _member);
				intent.putExtra("acl_privilege", mAclPrivilege);
				startActivity(intent);
				finish();
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.setCancelable(false);
		builder.show();
	}

	@Override
	protected void onDestroy() {
		if (mRegistered) {
			unregisterReceiver(mReceiver);
		}
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = new MenuInflater(this);
		menuInflater.inflate(R.menu.action_menu_done, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_done:
			doExtract();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The entry rows: a check box, the entry's name and its size. */
	private class EntryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mEntries.size();
		}

		@Override
		public Object getItem(int position) {
			return mEntries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(Extraction.this).inflate(R.layout.list_item_extraction, parent, false);
			}
			ExtractionFile entry = mEntries.get(position);
			((CheckBox) convertView.findViewById(R.id.chk_selected)).setChecked(entry.isChecked());
			((TextView) convertView.findViewById(R.id.txt_file_name)).setText(entry.getFileName());
			((TextView) convertView.findViewById(R.id.txt_file_size)).setText(entry.isFolder() ? "" : entry.getSize());
			return convertView;
		}
	}
}
