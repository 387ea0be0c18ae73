/*
 * Shows local files and folders so the user can pick files to upload to the cloud member type
 * given in cloud_type. The actions_type and actions_request extras are required; without them the
 * screen closes at once. A folder_path extra forces Path mode. setFileList builds the list for the
 * mode: Gallery merges the Pictures, DCIM and Screenshots folders, Favorite reads the configured
 * storage path, and Path reads the given folder. The list is sorted by name and bound to a
 * FileListUploadAdapter, or a warning that closes the screen is shown when it is empty. Tapping a
 * folder opens another instance of this activity for a result, and results from such children are
 * forwarded with setResult and finish, so a chain of nested folders unwinds back to the caller.
 * The Choose button returns the chosen file ids.
 */
package com.velveza.aidata.phone.activity.cloud;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.activity.BaseActivity;
import com.velveza.aidata.phone.activity.cloud.actions.UploadActivity;
import com.velveza.aidata.phone.enumeration.EnumAct;
import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.utility.Utility;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.adapter.resource.FileView;
import com.velveza.aidata.phone.utility.helper.HelperDialog;
import com.velveza.aidata.phone.utility.helper.HelperFile;
import com.velveza.aidata.phone.utility.helper.HelperSetting;
import com.velveza.nasdata.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileListUploadActivity extends BaseActivity
{
	/**
	 * Lets the anonymous listeners below pass this activity as a Context.
	 */
	private final FileListUploadActivity mThis = this;
	private EnumMember.Type mCloudType;
	private ListView mLsvFiles;
	private Button mBtnCancel, mBtnChoose;

	private HelperSetting mSetting;
	/**
	 * mType holds an EnumFile.Actions value; mRequestCode is only passed on to nested instances.
	 */
	private int mType, mRequestCode;
	private Uri mImageURI;
	private String mFilePath;
	private ArrayList<FileData> mFileList;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Utility.setStrictMode(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_upload);

		// Falls back to the Velveza type when no cloud_type extra is given.
		mCloudType = EnumMember.Type.getKey(getIntent().getIntExtra("cloud_type", EnumMember.Type.Velveza.getValue()));
		mSetting = new HelperSetting(this);
		mType = getIntent().getIntExtra("actions_type", -1);
		mRequestCode = getIntent().getIntExtra("actions_request", -1);

		// -1 is the default returned when either extra is missing.
		if (mType == -1 || mRequestCode == -1) {
			finish();
			return;
		}

		// Nested instances are started with folder_path, which switches them into Path mode
		// whatever actions_type said.
		if (getIntent().getStringExtra("folder_path") != null) {
			mType = EnumFile.Actions.Path.getValue();
			mFilePath = getIntent().getStringExtra("folder_path");
		}

		setView();
		setFileList();
	}


	@Override
	protected void onResume() {
		super.onResume();
		HelperSetting.setLockScreen(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && data != null)
		{
			// These results come from a child screen; the data is forwarded unchanged and this
			// instance finishes, so each level of the chain closes in turn.
			if (requestCode == UploadActivity.RESULT_LOAD_FAVORITE || requestCode == UploadActivity.RESULT_LOAD_IMAGE || requestCode == EnumAct.ActionsUpload.getValue()) {
				setResult(RESULT_OK, data);
				finish();
			} else if (requestCode == UploadActivity.RESULT_GET_IMAGE_PATH) {
				mImageURI = data.getData();
				mFilePath = getRealPathFromURI(mImageURI);

				setView();
				setFileList();
			}
		}
	}

	/**
	 * Reads the MediaStore DATA column of the first row; if the query returns null, has no row or
	 * lacks the column, the resulting exception is caught and contentUri.getPath() is returned
	 * instead.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String res;
		try {
			String[] proj = {MediaStore.Images.Media.DATA};
			Cursor cursor = managedQuery(contentUri, proj, null, null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			res = cursor.getString(column_index);
		} catch (Exception e) {
			res = contentUri.getPath();
		}

		return res;
	}

	private void setView()
	{
		// May run again after onActivityResult, so views are looked up and listeners set afresh
		// each time.
		mLsvFiles = (ListView) findViewById(R.id.lsv_file_list);
		mLsvFiles.setFastScrollEnabled(true);
		mLsvFiles.setOnScrollListener(scrollListener);

		mBtnCancel = (Button) findViewById(R.id.btn_title_cancel);
		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cancel closes every upload activity the application object tracks, not only this
				// one.
				AiDataApp app = (AiDataApp) getApplication();
				app.doFinishAllUploadActivity();
				finish();
			}
		});
		mBtnChoose = (Button) findViewById(R.id.btn_choose);
		mBtnChoose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AiDataApp app = (AiDataApp) getApplication();
				// The whole list is handed to the app with the cloud type, and the result is built
				// from what getSelectedAction returns; when that is empty the button does nothing.
				app.setSelectedFiles(mCloudType, mFileList);
				if (app.getSelectedAction().size() > 0) {
					ArrayList<String> files = new ArrayList<String>();
					for (FileData file : app.getSelectedAction()) {
						files.add(file.getId());
					}
					Intent intent = new Intent();
					intent.putExtra("is_upload", true);
					// Chosen files go back as a String array of their ids under upload_file,
					// together with is_upload set to true.
					intent.putExtra("upload_file", files.toArray(new String[files.size()]));
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
	}

	@SuppressLint("SdCardPath")
	private void setFileList()
	{
		// Any other mode leaves mFileList as it was, which on the first call is null and leads to
		// the warning dialog.
		switch (EnumFile.Actions.getKey(mType))
		{
			case Gallery:
				mFileList = HelperFile.getFileList(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
				mFileList.addAll(HelperFile.getFileList(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)));
				// The Screenshots folder is optional, so its list is only added when not null.
				ArrayList<FileData> screenshots = HelperFile.getFileList("/sdcard/Screenshots/");
				if(screenshots != null)
					mFileList.addAll(screenshots);
				break;
			case Favorite:
				mFilePath = HelperFile.getFilePath(this, mSetting.getStorageType());
				mFileList = HelperFile.getFileList(mFilePath);
				break;
			case Path:
				mFileList = HelperFile.getFileList(mFilePath);
				break;
			default:
				break;
		}

		if (mFileList != null && mFileList.size() > 0) {
			// Case-insensitive by name, so "b.jpg" sorts before "C.png".
			Collections.sort(mFileList, new Comparator<FileData>() {
				@Override
				public int compare(FileData lhs, FileData rhs) {
					return lhs.getName().compareToIgnoreCase(rhs.getName());
				}
			});

			setListView();
		} else
		{
			// A null or empty list shows a warning whose OK button finishes the screen.
			HelperDialog dialog = new HelperDialog(mThis, getString(R.string.warn), getString(R.string.warn_no_file_in_path));
			dialog.setPositive(getString(R.string.ok), new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			});
			dialog.getDialog().show();
		}
	}

	private void setListView()
	{
		// The adapter shares mFileList, so checks made by item clicks are the same flags later
		// read by the Choose button.
		FileListUploadAdapter adapter = new FileListUploadAdapter(this, mFileList);
		mLsvFiles.setAdapter(adapter);

		mLsvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				FileData file = mFileList.get(position);
				if(file.getKind().equals(EnumFile.Kind.Folder))
				{
					// The nested screen gets the same mode, request code and cloud type, with the
					// folder's id as its path; RESULT_LOAD_FAVORITE makes onActivityResult forward
					// its result.
					Intent intent = new Intent(mThis, FileListUploadActivity.class);
					intent.putExtra("actions_type", mType);
					intent.putExtra("actions_request", mRequestCode);
					intent.putExtra("cloud_type", mCloudType.getValue());
					intent.putExtra("folder_path", file.getId());
					startActivityForResult(intent, UploadActivity.RESULT_LOAD_FAVORITE);
				}
				else {
					// A file tap toggles the row's checkbox through the FileView tag, and the new
					// state is copied to the data so it survives row recycling.
					FileView fileView = (FileView) view.getTag();
					fileView.getCheckBox().toggle();
					file.setChecked(fileView.getCheckBox().isChecked());
				}
			}
		});
		adapter.notifyDataSetChanged();
	}

	public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
	{
		public void onScrollStateChanged(final AbsListView view, int scrollState)
		{
			// Only lists longer than 50 items, on Honeycomb or later, get this fast-scroll
			// handling.
			if (view.getCount() > 50)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					if (scrollState == SCROLL_STATE_IDLE)
					{
						// When scrolling stops, the fast-scroll thumb is hidden after 3 seconds;
						// while scrolling it is forced visible.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable()
						{
							public void run()
							{
								view.setFastScrollAlwaysVisible(false);
							}
						}, 3000);

						// Reached the end of a full page of items: ask for the next page
						if ((view.getLastVisiblePosition() == view.getCount() - 1) && (view.getLastVisiblePosition() % 2000 == 0))
						{
							// With 2001 items the last index is 2000, which passes the check and
							// is sent as position; with 1500 items the last index is 1499 and
							// nothing is sent.
							final Intent intent = new Intent("load_more");
							intent.putExtra("position", view.getLastVisiblePosition());
							sendBroadcast(intent);
						}
					}
					else
					{
						view.setFastScrollAlwaysVisible(true);
					}
				}
			}
		}

		// Scroll positions are not tracked; only state changes matter.
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
		}
	};
}
