/*
 * Shows CloudListItem entries as rows with a logo, a title, an optional description and logout,
 * wake-on-LAN and add-account buttons. Each row's CloudListView holder is stored in the view tag
 * for recycling. Which buttons appear depends on whether the item has a server name and on the
 * adapter-wide logout flag set through setLogout. Add-account, logout and row-body clicks send a
 * server_list_filter broadcast carrying an action name and either the item id or its position. The
 * wake-on-LAN button instead looks the member up through DBMember and sends the wake request
 * directly.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.utility.adapter.module.CloudListItem;
import com.velveza.aidata.phone.utility.adapter.resource.CloudListView;
import com.velveza.aidata.phone.utility.helper.db.DBMember;
import com.velveza.library.login.Server;
import com.velveza.library.login.wol.WakeOnLan;
import com.velveza.nasdata.R;

import java.util.ArrayList;

public class CloudAdapter extends BaseAdapter {
	Context context;
	private ArrayList<CloudListItem> mClouds;
	private LayoutInflater mLayoutInflater;
	private int mLayoutResource;
	private boolean mIsLogout = false;
	private DBMember _dbMember;

	public CloudAdapter(Activity activity, ArrayList<CloudListItem> clouds, int layout) {
		context = activity;
		mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mClouds = clouds;
		mLayoutResource = layout;
		_dbMember = new DBMember(activity);
	}

	/**
	 * Applies to every row. True shows the logout button and, on server rows, add-account in place
	 * of wake-on-LAN. The list must be redrawn for a change to show.
	 */
	public void setLogout(boolean isLogout) {
		this.mIsLogout = isLogout;
	}

	public void setClouds(ArrayList<CloudListItem> clouds) {
		mClouds = clouds;
	}

	public int getCount() {
		return mClouds.size();
	}

	public Object getItem(int position) {
		return mClouds.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		CloudListView view;
		final CloudListItem cloud = mClouds.get(position);
		if (convertView == null) {
			view = new CloudListView();

			convertView = mLayoutInflater.inflate(mLayoutResource, null);

			// Fill view for interface
			view.setServerLayout((RelativeLayout) convertView.findViewById(R.id.server_layout));
			view.setImgLogo((ImageView) convertView.findViewById(R.id.img_cloud_logo));
			view.setTxtUserName((TextView) convertView.findViewById(R.id.txt_cloud_username));
			view.setDescription((TextView) convertView.findViewById(R.id.txt_cloud_description));
			view.setImgLogout((ImageView) convertView.findViewById(R.id.imgbtn_cloud_logout));
			view.setWOL((ImageView) convertView.findViewById(R.id.wol_icon));
			view.setAddAccount((ImageView) convertView.findViewById(R.id.add_acount_icon));

			convertView.setTag(view);
		} else {
			view = (CloudListView) convertView.getTag();
		}

		// A null logo hides the image view; any other value is used as a drawable resource id and
		// made visible.
		if (cloud.getLogo() == null) {
			view.getLogo().setVisibility(View.GONE);
		} else {
			view.getLogo().setImageResource(cloud.getLogo());
			view.getLogo().setVisibility(View.VISIBLE);
		}

		String serverName = cloud.getServerName();
		// Items with no server name, or an empty one, show only the user name, with no description
		// and neither action icon.
		if (serverName == null || serverName.equalsIgnoreCase("")) {

			view.getWOL().setVisibility(View.GONE);
			view.getAddAccount().setVisibility(View.GONE);

			view.getUserName().setText(cloud.getUserName());
			view.getDescription().setVisibility(View.GONE);

		} else {
			if (mIsLogout) {
				view.getWOL().setVisibility(View.GONE);
				view.getAddAccount().setVisibility(View.VISIBLE);

			} else {
				view.getWOL().setVisibility(View.VISIBLE);
				view.getAddAccount().setVisibility(View.GONE);
			}
			view.getDescription().setVisibility(View.VISIBLE);
			String description = cloud.getDescription();
			if (description == null || description.equalsIgnoreCase("")) {
				description = cloud.getHost();
			}

			view.getUserName().setText(serverName);
			view.getDescription().setText(description);

			if (description.equalsIgnoreCase("127.0.0.1")) {
				view.getDescription().setVisibility(View.GONE);
			}

			if (description.equalsIgnoreCase("null")) {
				view.getWOL().setVisibility(View.GONE);
				view.getAddAccount().setVisibility(View.GONE);
				view.getDescription().setVisibility(View.GONE);
			}

		}

		if (mIsLogout) {
			view.getLogout().setVisibility(View.VISIBLE);
		} else {
			view.getLogout().setVisibility(View.GONE);
		}

		// Listeners are set on every bind, so a recycled row always acts on the item it currently
		// shows.
		view.getAddAccount().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent("server_list_filter");
				intent.putExtra("action", "add_server");
				intent.putExtra("id", cloud.getId());
				context.sendBroadcast(intent);
			}
		});

		// set onClickListener of WOL button
		view.getWOL().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Finds the stored member whose id matches this item. Its MAC list is split on the
				// literal "__,__" separator, and the MACs, serial and wake credentials are passed
				// to WakeOnLan.
				Member tMember = Member.find(_dbMember.getMembers(), cloud.getId());
				Server aLoginServer = new Server();
				aLoginServer.setMacArray(tMember.getMacArray().split("__,__"));
				aLoginServer.setSerial(tMember.getSerial());
				aLoginServer.setWowPwd(tMember.getWowPassword());
				aLoginServer.setWowUsername(tMember.getWowUsername());
				WakeOnLan.wake_on_lan(context, aLoginServer);
			}
		});

		// Logout and row taps send the position rather than the id, so the receiver must index the
		// same list this adapter holds.
		view.getLogout().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent("server_list_filter");
				intent.putExtra("action", "delete_server");
				intent.putExtra("position", position);
				context.sendBroadcast(intent);
			}
		});

		view.getServerLayout().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent("server_list_filter");
				intent.putExtra("action", "server_action");
				intent.putExtra("position", position);
				context.sendBroadcast(intent);
			}
		});

		return convertView;
	}
}
