/*
 * Supplies the rows of a list of FileData items, each showing an icon chosen by file kind, the
 * name and, for non-folders, a size and modify time. The size text is formatted according to the
 * member type given at construction. For the EZSYNC type in edit mode, rows get a checkbox and
 * click handlers that flip the checked flag stored on each FileData and report it through an
 * OnImportClickListener. Folder clicks also ask that listener to move on. The checked state lives
 * on the FileData objects in the caller's list, so setEditMode, setSelectAll, getSelectedList and
 * the click handlers all read and write that shared state.
 */
package com.velveza.aidata.phone.activity.cloud;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.adapter.resource.FileView;
import com.velveza.nasdata.R;

import java.util.ArrayList;

class FileListAdapter extends BaseAdapter
{
	private Activity mActivity;
	private ArrayList<FileData> mFiles;
	/**
	 * Only consulted for EZSYNC rows; other member types never show the checkbox or get click
	 * handlers from this adapter.
	 */
	private boolean isEditMode;
	/**
	 * Decides both how the size text is produced and whether selection is wired at all.
	 */
	private EnumMember.Type mType;

	/**
	 * onCheck follows every change of checked state and every folder click; onNext is called only
	 * for folder clicks, right after onCheck.
	 */
	public static interface OnImportClickListener
	{
		void onCheck(FileData file);
		void onNext(FileData file);
	}

	public void setOnImportClickListener(OnImportClickListener listener)
	{
		onImportClickListener = listener;
	}

	/**
	 * Must be set before an EZSYNC row is clicked in edit mode, because the click handlers call it
	 * directly.
	 */
	private OnImportClickListener onImportClickListener;

	public FileListAdapter(Activity activity, ArrayList<FileData> filelist, EnumMember.Type type)
	{
		mActivity = activity;
		// The list is kept by reference, so checked flags set here are visible to whoever passed
		// it in.
		mFiles = filelist;
		mType = type;
	}

	@Override
	public int getCount()
	{
		return mFiles.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mFiles.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are positions, so they change whenever the list order changes.
		return position;
	}

	/**
	 * Entering and leaving edit mode both clear every check, so a selection never carries over
	 * between sessions.
	 */
	public void setEditMode(boolean isEditMode)
	{
		this.isEditMode = isEditMode;
		for(FileData data : mFiles)
			data.setChecked(false);

		notifyDataSetChanged();
	}

	public void setSelectAll(boolean isCheckAll)
	{
		// A null or empty list returns early without a redraw.
		if(mFiles == null || mFiles.size() == 0)
			return;

		for(FileData data : mFiles) {
			data.setChecked(isCheckAll);
		}
		notifyDataSetChanged();
	}

	/**
	 * Builds a new list in display order from the checked flags; it is empty when nothing is
	 * checked.
	 */
	public ArrayList<FileData> getSelectedList() {
		ArrayList<FileData> list = new ArrayList<FileData>();
		for(FileData file : mFiles) {
			if(file.isChecked())
				list.add(file);
		}
		return list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		FileView view = new FileView();
		final FileData file = mFiles.get(position);

		if(convertView == null)
		{
			convertView = mActivity.getLayoutInflater().inflate(R.layout.list_item_files, null);
			view.setSelected((CheckBox) convertView.findViewById(R.id.chk_selected));
			view.setImgKind((ImageView) convertView.findViewById(R.id.img_kind));
			view.setName((TextView) convertView.findViewById(R.id.txt_file_name));
			view.setFileData((RelativeLayout) convertView.findViewById(R.id.llv_file_data));
			view.setSize((TextView) convertView.findViewById(R.id.txt_file_size));
			view.setDate((TextView) convertView.findViewById(R.id.txt_file_modify_time));
			view.setLayoutContent((LinearLayout) convertView.findViewById(R.id.layout_content));

			convertView.setTag(view);
		} else
			view = (FileView) convertView.getTag();

		// Checked state is reapplied from the data on every bind because rows are recycled.
		view.getCheckBox().setChecked(file.isChecked());
		view.getName().setText(file.getName());

		// Details are hidden first and shown again only for non-folders, so a recycled row used
		// for a folder does not keep a file's size and date.
		view.getFileData().setVisibility(View.GONE);
		if(!file.getKind().equals(EnumFile.Kind.Folder))
		{
			switch (file.getKind())
			{
				case Music:
					view.getImgKind().setImageResource(R.drawable.ic_file_type_music);
					break;
				case Video:
					view.getImgKind().setImageResource(R.drawable.ic_file_type_video);
					break;
				case Image:
					view.getImgKind().setImageResource(R.drawable.ic_file_type_image);
					break;
				default:
					view.getImgKind().setImageResource(R.drawable.ic_file_type_other);
					break;
			}
			view.getFileData().setVisibility(View.VISIBLE);
			// Dropbox uses getSizeWithUnit; GoogleDrive hides the size view when the size is 0;
			// any other type uses getFileSize.
			switch (mType) {
				case Dropbox:
					view.getSize().setText(file.getSizeWithUnit());
					break;
				case GoogleDrive:
					if (file.getSize() == 0) {
						view.getSize().setVisibility(View.GONE);
					} else {
						view.getSize().setText(file.getFileSize());
					}
					break;
				default:
					view.getSize().setText(file.getFileSize());
			}
			view.getDate().setText(file.getModifyTime());
		}
		else {
			view.getImgKind().setImageResource(R.drawable.ic_file_type_folder);
		}

		// The checkbox and the click handlers are wired only for EZSYNC while in edit mode; out of
		// it a reused row is set back to its layout's state (no checkbox, no handlers).
		if(mType.equals(EnumMember.Type.EZSYNC)) {
			if (isEditMode) {
				view.getCheckBox().setVisibility(View.VISIBLE);
				view.getCheckBox().setChecked(file.isChecked());
				view.getCheckBox().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The data flag is flipped and the list redrawn, so the checkbox shown
						// always comes from the FileData rather than from the widget's own toggle.
						file.setChecked(!file.isChecked());
						notifyDataSetChanged();
						onImportClickListener.onCheck(file);
					}
				});

				// The content area and the icon share the same behaviour, built by
				// getOnClickListener for this row's file.
				view.getLayoutContent().setOnClickListener(getOnClickListener(file));
				view.getImgKind().setOnClickListener(getOnClickListener(file));
			} else {
				view.getCheckBox().setVisibility(View.GONE);
				view.getLayoutContent().setOnClickListener(null);
				view.getLayoutContent().setClickable(false);
				view.getImgKind().setOnClickListener(null);
				view.getImgKind().setClickable(false);
			}
		}

		return convertView;
	}

	/**
	 * A folder click clears every check, then calls onCheck and onNext in that order; a file click
	 * toggles its flag exactly like the checkbox does.
	 */
	private View.OnClickListener getOnClickListener(final FileData file) {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(file.getKind().equals(EnumFile.Kind.Folder))
				{
					for(FileData data : mFiles)
						data.setChecked(false);
					notifyDataSetChanged();
					onImportClickListener.onCheck(file);
					onImportClickListener.onNext(file);
				}
				else {
					file.setChecked(!file.isChecked());
					notifyDataSetChanged();
					onImportClickListener.onCheck(file);
				}
			}
		};
		return listener;
	}
}
