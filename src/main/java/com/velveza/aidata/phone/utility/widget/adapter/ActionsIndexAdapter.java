/*
 * Shows a list of FileData entries as rows with a name and a kind icon. EzSyncFile entries get the
 * EzSync icon and every other entry gets the folder icon. The row layout comes from the caller and
 * must contain txt_file_name, llv_file_data and img_kind. A FileView holder is stored as each
 * row's tag, so recycled rows reuse their looked-up views.
 */
package com.velveza.aidata.phone.utility.widget.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveza.aidata.phone.ezsync.model.EzSyncFile;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.adapter.resource.FileView;
import com.velveza.nasdata.R;

import java.util.ArrayList;

public class ActionsIndexAdapter extends BaseAdapter {
	private ArrayList<FileData> mFolders;
	private int mLayoutResource;
	private LayoutInflater mLayoutInflater;
	
	public ActionsIndexAdapter(Activity activity, ArrayList<FileData> folders, int layout) {
		mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mFolders = folders;		
		mLayoutResource = layout;
	}
	
	public int getCount() {
	    return mFolders.size();
	}

	public Object getItem(int position) {
	    return mFolders.get(position);
	}

	public long getItemId(int position) {
	    return position;
	}

	/**
	 * A recycled convertView keeps whatever the last bind set, so the icon, name and file-data
	 * visibility are reset on every call. The file-data block is always hidden here, leaving only
	 * the icon and name visible.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		FileView view;
		FileData folder = mFolders.get(position);
		

		if (convertView == null) {
			view = new FileView();
			
			convertView = mLayoutInflater.inflate(mLayoutResource, null);
			
			// Fill view for interface
			view.setName((TextView) convertView.findViewById(R.id.txt_file_name));
			view.setFileData((RelativeLayout) convertView.findViewById(R.id.llv_file_data));
			view.setImgKind((ImageView) convertView.findViewById(R.id.img_kind));

			convertView.setTag(view);
		} else {
			view = (FileView) convertView.getTag();
		}
		
		// The icon is chosen by the runtime type of the entry, not by its name or extension.
		if (folder instanceof EzSyncFile) {
			view.getImgKind().setImageResource(R.drawable.ic_file_type_ezsync);
		} else {
			view.getImgKind().setImageResource(R.drawable.ic_file_type_folder);
		}
		view.getName().setText(folder.getName());
		view.getFileData().setVisibility(View.GONE);

		return convertView;
	}
}
