/*
 * Shows a list of Loader transfers as rows with a file-type icon, the file name, a progress bar,
 * the downloaded and total sizes, and status and delete buttons. Rows are recycled through an
 * ItemHolder kept in each view's tag. The owner replaces the list with setList and sets download
 * mode before the list is redrawn. Button clicks never change the list here. Instead they send a
 * broadcast with the action "action" carrying the operation and the row position, and the hosting
 * screen must receive it and act on it.
 */
package com.velveza.aidata.phone.utility.widget.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.module.db.Loader;
import com.velveza.aidata.phone.utility.Utility;
import com.velveza.aidata.phone.utility.helper.HelperFile;
import com.velveza.nasdata.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class ActvitiesAdapter extends BaseAdapter {
	private Activity mActivity;
	private ArrayList<Loader> mLoaderList;
	private int mLayoutResource;
	private LayoutInflater mLayoutInflater;

	/**
	 * Flags for edit mode of activity.
	 */
	private boolean isEditMode = false;

	/**
	 * Whether the items are remote downloads (loaded by URL) rather than local files.
	 */
	private boolean isDownload = true;

	/**
	 * Image rows load their thumbnails through the shared ImageLoader singleton. The options and
	 * first-display listener come from Utility and are set once in the constructor.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private ImageLoadingListener animateFirstDisplayListener;

	public ActvitiesAdapter(Activity activity, ArrayList<Loader> list, int layout) {
		mActivity = activity;
		mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLoaderList = list;
		mLayoutResource = layout;

		// set ImageLoader options.
		setBitmapOptions();

		// set ImageLoading listener.
		setAnimateFirstDisplayListener();
	}

	/**
	 * Only swaps the reference and does not notify observers, so the caller must call
	 * notifyDataSetChanged for the list view to refresh.
	 */
	public void setList(ArrayList<Loader> list) {
		mLoaderList = list;
	}

	public ArrayList<Loader> getList() {
		return mLoaderList;
	}

	public void setEditMode(boolean isEdit) {
		this.isEditMode = isEdit;
	}

	public boolean isEditMode() {
		return isEditMode;
	}

	public void isDownload(boolean isDownloaded) {
		this.isDownload = isDownloaded;
	}

	@Override
	public int getCount() {
		return mLoaderList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.mLoaderList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		final Loader loader = this.mLoaderList.get(position);

		if (convertView == null) {
			holder = new ItemHolder();
			convertView = mLayoutInflater.inflate(mLayoutResource, null);
			holder.type = (ImageView)convertView.findViewById(R.id.img_act_file_type);
			holder.name = (TextView)convertView.findViewById(R.id.txt_act_file_name);
			holder.progressBar = (ProgressBar)convertView.findViewById(R.id.pgb_act_rate);
			holder.loaderSize = (TextView)convertView.findViewById(R.id.txt_act_loader_size);
			holder.fileSize = (TextView)convertView.findViewById(R.id.txt_act_file_size);
			holder.delete = (ImageView)convertView.findViewById(R.id.imgbtn_act_del);
			holder.status = (ImageView)convertView.findViewById(R.id.imgbtn_act_status);
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}

		// The icon comes from the extension of the file name. Text and every kind without its own
		// case share the generic icon; only Image also loads a real thumbnail over it.
		EnumFile.Kind type = EnumFile.Kind.getKey(HelperFile.getFileExtension(loader.getFileName()));
		switch (type) {
		case Text:
			holder.type.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_file_type_other));
			break;
		case Image:
			holder.type.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_file_type_image));
			if (this.isDownload) {
				String http_header = "http://";
				if(AiDataApp.getCurrentMember().getSSLOnly().equalsIgnoreCase("true"))
				{
					http_header = "https://";
				}
				
				imageLoader.displayImage(http_header + loader.getUrl(), holder.type, options, animateFirstDisplayListener);
			} else {
				String file_url = "file://";

				imageLoader.displayImage(file_url + loader.getFileName(), holder.type, options, animateFirstDisplayListener);
			}
			break;
		case Music:
			holder.type.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_file_type_music));
			break;
		case Video:
			holder.type.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_file_type_video));
			break;
		default:
			holder.type.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_file_type_other));
			break;
		}

		// Only the part after the last slash is shown, so /sdcard/Download/a.jpg displays as
		// a.jpg. Blank names and names without a slash are shown as they are.
		String tempName = loader.getFileName();
		if (!loader.getFileName().trim().equals("")) {
			if (loader.getFileName().lastIndexOf('/') != -1) {
				Integer num = loader.getFileName().lastIndexOf('/') + 1;
				tempName = loader.getFileName().substring(num, loader.getFileName().length());
			}
		}
		holder.name.setText(tempName);

		// Progress picks one of three states. A value of -1 shows the disabled reload icon with
		// the bar hidden. A value of 100 or more shows the complete icon. Anything else hides the
		// type icon and shows the bar at that percentage. The type icon must be made visible again
		// in the first two branches because a recycled row may have hidden it.
		if (loader.getProgress() == -1) {
			holder.type.setVisibility(View.VISIBLE);
			holder.status.setVisibility(View.VISIBLE);
			holder.progressBar.setVisibility(View.GONE);
			holder.status.setImageResource(R.drawable.activity_reload_dis);
			holder.progressBar.setProgress(0);
		} else if (loader.getProgress() >= 100) {
			holder.type.setVisibility(View.VISIBLE);
			holder.status.setVisibility(View.VISIBLE);
			holder.progressBar.setVisibility(View.GONE);
			// Writing 100 back to the loader, along with the full size as the downloaded size,
			// means later reads see exactly 100. For example, the status click check sees 100 even
			// when progress overshot to 104.
			loader.setProgress(100);
			loader.setDowloadedSize(HelperFile.getSizeWithUnit(loader.getFileSize()));
			holder.status.setImageResource(R.drawable.activity_complete);
			holder.progressBar.setProgress(loader.getProgress());
		} else {
			holder.type.setVisibility(View.GONE);
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.status.setVisibility(View.VISIBLE);
			holder.status.setImageResource(R.drawable.activity_reload);
			holder.progressBar.setProgress(loader.getProgress());
		}

		holder.loaderSize.setText(loader.getDowloadedSize());
		holder.fileSize.setText(HelperFile.getSizeWithUnit(loader.getFileSize()));

		holder.delete.setVisibility(View.VISIBLE);

		// Only in-progress rows, those not at 100 and not at -1, broadcast a refresh request.
		// Listeners are replaced on every bind, so the captured position always matches the item
		// currently shown in that row.
		holder.status.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!(loader.getProgress() == 100) && !(loader.getProgress() == -1)) {
					Intent intent = new Intent("action");
					intent.putExtra("activity_action", "refresh");
					intent.putExtra("position", position);
					mActivity.sendBroadcast(intent);
				}
			}
		});

		// Delete always broadcasts, whatever the progress state. The receiver must index the same
		// list this adapter shows.
		holder.delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent("action");
				intent.putExtra("activity_action", "delete");
				intent.putExtra("position", position);
				mActivity.sendBroadcast(intent);
			}
		});
		return convertView;
	}

	/**
	 * Caches a row's child views so that each recycled row is rebound without new findViewById
	 * lookups.
	 */
	class ItemHolder {
		ImageView type;
		TextView name;
		ProgressBar progressBar;
		TextView loaderSize;
		TextView fileSize;
		ImageView delete;
		ImageView status;
	}

	/**
	 * Set ImageLoader options.
	 */
	private void setBitmapOptions() {
		options = Utility.getBitmapOptions();
	}

	/**
	 * Set animate listener for image loading.
	 */
	private void setAnimateFirstDisplayListener() {
		animateFirstDisplayListener = new Utility.AnimateFirstDisplayListener();
	}
}
