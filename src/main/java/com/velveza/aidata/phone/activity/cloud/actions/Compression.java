package com.velveza.aidata.phone.activity.cloud.actions;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velveza.aidata.phone.activity.BaseActivity;
import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.helper.HelperCompressExtract;
import com.velveza.aidata.phone.utility.helper.HelperDialog;
import com.velveza.nasdata.R;

import java.util.ArrayList;

/**
 * Compresses the checked items of a NAS folder into one archive of that folder: the user picks
 * the archive's name, its format (7z or zip) and an optional password. The job is queued through
 * HelperCompressExtract, which shows its progress in a notification (with a cancel action) and
 * refreshes the list when it ends.
 *
 * Extras: member, folder_name, folder_path, acl_privilege, file_list (a list holding the folder's
 * ArrayList of FileData, the checked ones being compressed).
 */
public class Compression extends BaseActivity {

	public static final String TYPE_7Z = "7z";
	public static final String TYPE_ZIP = "zip";

	private ArrayList<FileData> mFileList;
	private String mFolderPath, mFolderName;
	private int mAclPrivilege;

	private TextView mTxtTitle, mTxtItems;
	private ImageButton mBtnDone;
	private EditText mEdtName, mEdtPassword;
	private RadioButton mRb7z, mRbZip;
	private ToggleButton mSwitchPassword;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_compression);

		_member = (Member) getIntent().getSerializableExtra("member");
		mFolderPath = getIntent().getStringExtra("folder_path");
		mFolderName = getIntent().getStringExtra("folder_name");
		mAclPrivilege = getIntent().getIntExtra("acl_privilege", 0);
		ArrayList<?> wrapped = getIntent().getExtras() == null ? null : getIntent().getExtras().getParcelableArrayList("file_list");
		if (wrapped != null && wrapped.size() > 0) {
			mFileList = (ArrayList<FileData>) wrapped.get(0);
		}

		if (_member == null || mFileList == null || countChecked() == 0) {
			finish();
			return;
		}
		setView();
	}

	private int countChecked() {
		int n = 0;
		for (FileData file : mFileList) {
			if (file.isChecked()) {
				n++;
			}
		}
		return n;
	}

	private void setView() {
		mTxtTitle = (TextView) findViewById(R.id.txt_header_title);
		mTxtItems = (TextView) findViewById(R.id.txt_compress_items);
		mBtnDone = (ImageButton) findViewById(R.id.btn_done);
		mEdtName = (EditText) findViewById(R.id.edt_archive_name);
		mEdtPassword = (EditText) findViewById(R.id.edt_compress_password);
		mRb7z = (RadioButton) findViewById(R.id.rb_type_7z);
		mRbZip = (RadioButton) findViewById(R.id.rb_type_zip);
		mSwitchPassword = (ToggleButton) findViewById(R.id.switch_compress_password);

		mTxtTitle.setText(getString(R.string.COMPRESS));
		getSupportActionBar().setTitle(R.string.COMPRESS);
		mTxtItems.setText(getString(R.string.compression_items, countChecked()));
		mEdtName.setText(defaultName());
		mRb7z.setChecked(true);
		mSwitchPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mEdtPassword.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});
		mEdtPassword.setVisibility(View.GONE);
		mBtnDone.setVisibility(View.VISIBLE);
		mBtnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doCompress();
			}
		});
	}

	/**
	 * The name HelperCompressExtract gives a quick compress, without its extension: one folder
	 * keeps its name, one file loses its extension, several items take the folder's name.
	 */
	private String defaultName() {
		FileData first = null;
		int n = 0;
		for (FileData file : mFileList) {
			if (file.isChecked()) {
				if (first == null) {
					first = file;
				}
				n++;
			}
		}
		if (n > 1 || first == null) {
			return mFolderName == null || mFolderName.length() == 0 ? "archive" : mFolderName;
		}
		String name = first.getName();
		if (!first.getKind().equals(EnumFile.Kind.Folder) && name.lastIndexOf(".") > 0) {
			name = name.substring(0, name.lastIndexOf("."));
		}
		return name;
	}

	private void doCompress() {
		// The same characters as a new folder's name are left out.
		String name = mEdtName.getText().toString().replaceAll("[/\\\\:*?<>|\"\n\t+=`]", "").trim();
		String type = mRbZip.isChecked() ? TYPE_ZIP : TYPE_7Z;
		if (name.toLowerCase().endsWith("." + type)) {
			name = name.substring(0, name.length() - type.length() - 1);
		}
		if (name.length() == 0) {
			HelperDialog.getSimpleDialog(this, "", getString(R.string.msg_input_empty)).show();
			return;
		}
		String password = null;
		if (mSwitchPassword.isChecked()) {
			password = mEdtPassword.getText().toString();
			if (password.length() == 0) {
				HelperDialog.getSimpleDialog(this, "", getString(R.string.compression_password_empty)).show();
				return;
			}
		}

		HelperCompressExtract helper = new HelperCompressExtract(this, _member, mFileList, mFolderPath, mFolderName);
		helper.setAclPrivilege(mAclPrivilege);
		// Into the folder shown (-1), at the server's default speed and encryption.
		helper.doCompress(type, null, -1, -1, password, name + "." + type);

		setResult(RESULT_OK);
		finish();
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
			doCompress();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
