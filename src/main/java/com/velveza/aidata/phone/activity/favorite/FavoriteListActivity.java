/*
 * Shows the files and subfolders of the favorites folder, or of the folder passed in the
 * "folder_name" extra, and lets the user open or delete them. The list is reloaded on every
 * onResume, and the first visible row is saved in onPause so it can be restored there. Tapping a
 * folder starts another instance of this activity for that folder. Tapping a file opens it either
 * in MediaActivity or in another app through a FileProvider URI. The edit button switches the
 * shared adapter into checkbox mode. Checked rows are counted in mSelectedItemCount and can be
 * deleted after a confirmation dialog.
 */
package com.velveza.aidata.phone.activity.favorite;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveza.aidata.phone.activity.BaseActivity;
import com.velveza.aidata.phone.activity.media.MediaActivity;
import com.velveza.aidata.phone.enumeration.EnumAct;
import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.utility.Utility;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.helper.HelperDialog;
import com.velveza.aidata.phone.utility.helper.HelperFile;
import com.velveza.aidata.phone.utility.helper.HelperSetting;
import com.velveza.nasdata.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;

public class FavoriteListActivity extends BaseActivity {
	/**
	 * Alias of this, used as the context inside the anonymous listeners and the adapter.
	 */
	private Activity mActivity = this;
	private TextView mTxtTitle;
	private ListView mLsvFileList;
	private FileListAdapter mAdapter;
	private ArrayList<FileData> mFileList;
	private DisplayImageOptions options;
	private ImageLoadingListener animateFirstDisplayListener;
	private Button mBtnEdit;
	private Button mBtnCancel;
	private RelativeLayout mRlvFileSelectCount;
	private LinearLayout mBtnFileSelectRemove;
	private TextView mTxtFileSelectCount;
	/**
	 * Number of checked rows. setItemCheck raises or lowers it, and setCancel and deleteListener
	 * reset it to zero. It drives the count label and the remove button's enabled state.
	 */
	private int mSelectedItemCount = 0;
	private HelperSetting mSetting;
	/**
	 * Stays empty when the favorites root is shown rather than a subfolder.
	 */
	private String mFolderName = "";
	/**
	 * First visible row, saved in onPause and restored in onResume.
	 */
	private int mIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite_list);

		// Thumbnail options and the display listener are prepared here because the adapter's
		// getView uses them for image rows once onResume builds the list.
		setBitmapOptions();
		setAnimateFirstDisplayListener();
		mSetting = new HelperSetting(this);
		setView();
	}

	private void setBitmapOptions() {
		this.options = Utility.getBitmapOptions();
	}

	private void setAnimateFirstDisplayListener() {
		this.animateFirstDisplayListener = new Utility.AnimateFirstDisplayListener();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The list is read again on each resume, so changes made in a subfolder or a viewer show
		// when the user returns. Without the extra, the favorites path for the storage type stored
		// in settings is used.
		if (getIntent().getStringExtra("folder_name") != null) {
			mFolderName = getIntent().getStringExtra("folder_name");
			mFileList = HelperFile.getFileList(mFolderName);
		} else {
			mFileList = HelperFile.getFileList(HelperFile.getFavPathAndCreate(this,
					mSetting.getStorageType()));
		}

		// An empty folder leaves the edit button hidden. setListView builds a new adapter each
		// time, so checkbox mode starts off after every resume.
		if (mFileList.size() > 0) {
			setListView();
			mBtnEdit.setVisibility(View.VISIBLE);
			// Position 0 is skipped because a freshly set adapter already starts at the top.
			if (mIndex != 0) {
				mLsvFileList.setSelectionFromTop(mIndex, 0);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mIndex = mLsvFileList.getFirstVisiblePosition();
	}

	private void setView() {
		setMenuView(mActivity, EnumAct.Favorite);
		mTxtTitle = (TextView) findViewById(R.id.txt_header_title);
		mTxtTitle.setText(getString(R.string.title_favorite));

		mBtnEdit = (Button) findViewById(R.id.btn_edit);
		// Hidden until onResume finds at least one file.
		mBtnEdit.setVisibility(View.GONE);
		mBtnEdit.setOnClickListener(editListener);

		mBtnCancel = (Button) findViewById(R.id.btn_cancel);
		mBtnCancel.setOnClickListener(cancelListener);

		mLsvFileList = (ListView) findViewById(R.id.lsv_file_list);
		mRlvFileSelectCount = (RelativeLayout) findViewById(R.id.rlv_favorite_file_select_count);
		// The selection bar with the count and remove button appears only in edit mode.
		mRlvFileSelectCount.setVisibility(View.GONE);

		mBtnFileSelectRemove = (LinearLayout) findViewById(R.id.btn_favorite_file_remove);
		mBtnFileSelectRemove.setOnClickListener(removeListener);

		mTxtFileSelectCount = (TextView) findViewById(R.id.txt_favorite_file_selected_count);

	}

	private void setListView() {
		this.mAdapter = new FileListAdapter(mFileList);
		this.mLsvFileList.setAdapter(this.mAdapter);
		this.mLsvFileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				// In edit mode a tap toggles the row's checkbox, reached through the holder stored
				// as the row's tag, instead of opening the file. setItemCheck receives the new
				// state.
				if (mAdapter.isOpenCheck()) {
					FileListAdapter.ItemHolder fileView = (FileListAdapter.ItemHolder) view.getTag();
					fileView.checkBox.toggle();
					setItemCheck(fileView.checkBox.isChecked(), position);
				} else {
					// The item's id holds its full path, which becomes the next instance's
					// folder_name.
					if (mFileList.get(position).getKind().equals(EnumFile.Kind.Folder)) {
						Intent intent = new Intent(mActivity, FavoriteListActivity.class);
						intent.putExtra("folder_name", mFileList.get(position).getId());
						startActivity(intent);
					} else {
						String filePath = mFileList.get(position).getId();
						String fx = HelperFile.getFileExtension(filePath);
						Intent intent = null;
						// viewers of other apps get the file through the app's provider, as a file:// uri would throw
						Uri uri = FileProvider.getUriForFile(mActivity, "com.velveza.nasdata.provider", new File(filePath));
						// The kind is taken from the extension. Music, Image and Text open in
						// MediaActivity, with the FileData's path set to its id and the Favorite
						// action value. Every other kind uses ACTION_VIEW with a MIME type for the
						// provider URI.
						switch (EnumFile.Kind.getFileType(fx)) {
						case Music:
							intent = new Intent(mActivity, MediaActivity.class);
							FileData musicFileData = mFileList.get(position);
							musicFileData.setFilePath(musicFileData.getId());
							intent.putExtra("file_data", musicFileData);
							intent.putExtra("file_path", "");
							intent.putExtra("actions_type", EnumAct.Favorite.getValue());
							break;
						case Graph:
							intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(uri, "image/*");
							break;
						case Document:
							intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(uri,
									"application/pdf");
							break;
						case Video:
							intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							Log.d("Video file path", filePath);
							intent.setDataAndType(uri, "video/*");
							break;
						case VCard:
							intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(uri,
									"text/x-vcard");
							break;
						case Image:
							intent = new Intent(mActivity, MediaActivity.class);
							FileData fileData = mFileList.get(position);
							fileData.setFilePath(fileData.getId());
							intent.putExtra("file_data", fileData);
							intent.putExtra("file_path", "");
							intent.putExtra("actions_type", EnumAct.Favorite.getValue());
							break;
						case APK:
							intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(uri,
									"application/vnd.android.package-archive");
							break;
						case Text:
							intent = new Intent(mActivity, MediaActivity.class);
							FileData textFileData = mFileList.get(position);
							textFileData.setFilePath(textFileData.getId());
							intent.putExtra("file_data", textFileData);
							intent.putExtra("file_path", "");
							intent.putExtra("actions_type", EnumAct.Favorite.getValue());
							break;
						default:
							intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(uri,
									"application/*");
							break;
						}
						// The read grant lets the receiving app open the content URI. When
						// resolveActivity finds no handler, a warning dialog is shown instead of
						// starting the intent.
						if (intent != null) {
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							if (intent.resolveActivity(getPackageManager()) != null) {
								startActivity(intent);
							} else {
								HelperDialog.getSimpleDialog(mActivity, getString(R.string.warn),
										getString(R.string.No_Activity_found_to_handle_Intent)).show();
							}
						}
					}
				}
			}
		});
		this.mAdapter.notifyDataSetChanged();
	}

	/**
	 * Enters edit mode: swaps edit for cancel, shows the selection bar and redraws the rows with
	 * checkboxes.
	 */
	private View.OnClickListener editListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mBtnEdit.setVisibility(View.GONE);
			mBtnCancel.setVisibility(View.VISIBLE);
			mRlvFileSelectCount.setVisibility(View.VISIBLE);

			mAdapter.setOpenCheck(true);
			mAdapter.notifyDataSetChanged();
		}
	};

	private View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setCancel();
		}
	};

	/**
	 * Leaves edit mode. Every FileData is unchecked so old checks do not come back when edit mode
	 * is opened again. The count is zeroed, which sets the label to an empty string.
	 */
	public void setCancel() {
		mBtnCancel.setVisibility(View.GONE);
		mBtnEdit.setVisibility(View.VISIBLE);
		mRlvFileSelectCount.setVisibility(View.GONE);
		mSelectedItemCount = 0;
		mTxtFileSelectCount.setText(mSelectedItemCount <= 0 ? "" : String
				.valueOf(mSelectedItemCount));
		for (FileData file : mFileList) {
			if (file.isChecked()) {
				file.setChecked(false);
			}
		}
		mAdapter.setOpenCheck(false);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Example: with a count of 1, checking a row makes it 2 and the label shows "2". Unchecking
	 * two rows brings it to 0, which clears the label and disables the remove button.
	 */
	private void setItemCheck(boolean isChecked, int position) {
		mFileList.get(position).setChecked(isChecked);
		if (isChecked)
			mSelectedItemCount++;
		else
			mSelectedItemCount--;
		// The remove button is looked up by id on each call and is enabled only while at least one
		// row is checked.
		Button btnRemove = (Button) findViewById(R.id.btn_actions_remove);
		btnRemove.setEnabled(mSelectedItemCount > 0);

		mTxtFileSelectCount.setText(mSelectedItemCount <= 0 ? "" : String
				.valueOf(mSelectedItemCount));
	}

	private View.OnClickListener removeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The dialog is shown only when something is checked. deleteListener runs on
			// confirmation.
			if (mSelectedItemCount > 0) {
				HelperDialog mDialog = new HelperDialog(mActivity, "",
						getString(R.string.msg_delete_selected));
				mDialog.setOkAndCancel(deleteListener);
				mDialog.getDialog().show();
			}
		}
	};

	/** Deletes the checked files once the delete dialog is confirmed. */
	DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The checked FileData objects are collected to drop them from the list, and matching
			// File objects are built from their ids for deletion.
			ArrayList<FileData> selectedfiles = new ArrayList<FileData>();
			ArrayList<File> removeFiles = new ArrayList<File>();
			for (FileData file : mFileList) {
				if (file.isChecked()) {
					selectedfiles.add(file);
					File f = new File(file.getId());
					removeFiles.add(f);
				}
			}

			// Rows leave the shared list before their files are deleted. The label, remove button
			// and count are then reset, while edit mode stays open.
			mFileList.removeAll(selectedfiles);
			HelperFile.delFiles(removeFiles.toArray(new File[removeFiles.size()]));
			mTxtFileSelectCount.setText("");
			Button btnRemove = (Button) findViewById(R.id.btn_actions_remove);
			btnRemove.setEnabled(false);
			mAdapter.notifyDataSetChanged();
			mSelectedItemCount = 0;
		}
	};

	/**
	 * Holds the same list object as mFileList, so removals made in deleteListener are seen by
	 * getCount after notifyDataSetChanged.
	 */
	class FileListAdapter extends BaseAdapter {

		private ArrayList<FileData> mFiles;
		/**
		 * True while in edit mode; getView uses it to show or hide each row's checkbox.
		 */
		private boolean mIsOpenCheck = false;

		public FileListAdapter(ArrayList<FileData> filelist) {
			this.mFiles = filelist;
		}

		public void setOpenCheck(boolean open) {
			this.mIsOpenCheck = open;
		}

		public boolean isOpenCheck() {
			return this.mIsOpenCheck;
		}

		@Override
		public int getCount() {
			return this.mFiles.size();
		}

		@Override
		public Object getItem(int position) {
			return this.mFiles.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id.
			return position;
		}

		/**
		 * Caches a row's child views. It is stored as the row's tag so recycled rows skip
		 * findViewById, and onItemClick reads it to reach the checkbox.
		 */
		public class ItemHolder {
			CheckBox checkBox;
			ImageView imgIcon;
			TextView fileName;
			TextView fileSize;
			TextView fileModTime;
			RelativeLayout fileLayout;
		}

		/**
		 * Overwritten on each getView call, so it only refers to the row bound last.
		 */
		public ItemHolder holder;

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			FileData file = mFiles.get(position);
			// A null convertView means there is no recycled row, so one is inflated and its holder
			// built. Otherwise the holder is read back from the tag.
			if (convertView == null) {
				convertView = mActivity.getLayoutInflater().inflate(
						R.layout.list_item_files, null);
				holder = new ItemHolder();
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.chk_selected);
				holder.imgIcon = (ImageView) convertView.findViewById(R.id.img_kind);
				holder.fileName = (TextView) convertView.findViewById(R.id.txt_file_name);
				holder.fileLayout = (RelativeLayout) convertView.findViewById(R.id.llv_file_data);
				holder.fileSize = (TextView) convertView.findViewById(R.id.txt_file_size);
				holder.fileModTime = (TextView) convertView
						.findViewById(R.id.txt_file_modify_time);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			if (isOpenCheck()) {
				holder.checkBox.setVisibility(View.VISIBLE);
			} else {
				holder.checkBox.setVisibility(View.GONE);
			}
			// The checkbox is set from the FileData on every bind, because a recycled row still
			// shows the previous item's check.
			holder.checkBox.setChecked(file.isChecked());
			holder.fileName.setText(file.getName());
			// The size and time block is hidden first and shown only for files, so a recycled file
			// row bound to a folder does not keep stale details.
			holder.fileLayout.setVisibility(View.GONE);
			if (!file.getKind().equals(EnumFile.Kind.Folder)) {
				switch (file.getKind()) {
				case Image:
					holder.imgIcon.setImageResource(R.drawable.ic_file_type_image);
					holder.imgIcon.setLayoutParams(new LinearLayout.LayoutParams(Utility
							.convertDpToPixel(50, FavoriteListActivity.this), Utility
							.convertDpToPixel(50, FavoriteListActivity.this)));
					imageLoader.displayImage("file://" + file.getId(), holder.imgIcon, options,
							animateFirstDisplayListener);
					break;
				case Music:
					holder.imgIcon.setImageResource(R.drawable.ic_file_type_music);
					break;
				case Video:
					holder.imgIcon.setImageResource(R.drawable.ic_file_type_video);
					break;
				default:
					holder.imgIcon.setImageResource(R.drawable.ic_file_type_other);
					break;
				}

				holder.fileLayout.setVisibility(View.VISIBLE);
				holder.fileSize.setText(file.getFileSize());
				holder.fileModTime.setText(file.getModifyTime());
			} else {
				holder.imgIcon.setImageResource(R.drawable.ic_file_type_folder);
			}
			return convertView;
		}

	}
}
