/*
 * Supplies the rows of the upload picker. Folders show a folder icon and no checkbox. Files show a
 * checkbox, an icon chosen by kind, a size and a modify time. The adapter only draws rows: their
 * checked state is read from each FileData, and toggling is done by the activity's item click
 * listener through the FileView stored as the row's tag.
 */
package com.velveza.aidata.phone.activity.cloud;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.adapter.resource.FileView;
import com.velveza.nasdata.R;

import java.util.ArrayList;

class FileListUploadAdapter extends BaseAdapter
{
	private Activity mActivity;
	/**
	 * The same list object the activity holds, so flags the activity sets are the ones drawn here.
	 */
	private ArrayList<FileData> mFiles;

	public FileListUploadAdapter(Activity activity, ArrayList<FileData> filelist)
	{
		mActivity = activity;
		mFiles = filelist;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A fresh FileView is only kept for a newly inflated row; recycled rows reuse the one in
		// their tag.
		FileView view = new FileView();
		FileData file = mFiles.get(position);

		if(convertView == null)
		{
			convertView = mActivity.getLayoutInflater().inflate(R.layout.list_item_files, null);
			view.setSelected((CheckBox) convertView.findViewById(R.id.chk_selected));
			view.setImgKind((ImageView) convertView.findViewById(R.id.img_kind));
			view.setName((TextView) convertView.findViewById(R.id.txt_file_name));
			view.setFileData((RelativeLayout) convertView.findViewById(R.id.llv_file_data));
			view.setSize((TextView) convertView.findViewById(R.id.txt_file_size));
			view.setDate((TextView) convertView.findViewById(R.id.txt_file_modify_time));

			// The tag is what the activity's item click reads to reach this row's checkbox.
			convertView.setTag(view);
		}
		else
		{
			view = (FileView) convertView.getTag();
		}

		// Folders get no checkbox, so only files can be picked; tapping a folder opens it instead.
		if(file.getKind() == EnumFile.Kind.Folder)
			view.getCheckBox().setVisibility(View.GONE);
		else
			view.getCheckBox().setVisibility(View.VISIBLE);

		// Reapplied on every bind because recycled rows would otherwise show another file's state.
		view.getCheckBox().setChecked(file.isChecked());
		view.getName().setText(file.getName());

		// Hidden first and shown again only for non-folders, so a recycled folder row never keeps
		// a file's details.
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
				case Folder:
					view.getImgKind().setImageResource(R.drawable.ic_file_type_folder);
					break;
				default:
					view.getImgKind().setImageResource(R.drawable.ic_file_type_other);
					break;
			}
			view.getFileData().setVisibility(View.VISIBLE);
			// Unlike FileListAdapter, the size is always taken from getFileSize with no per-cloud
			// formatting.
			view.getSize().setText(file.getFileSize());
			view.getDate().setText(file.getModifyTime());
		}
		else
			view.getImgKind().setImageResource(R.drawable.ic_file_type_folder);
		return convertView;
	}
}
