/*
 * Backs a side menu as an expandable list whose group headers are chosen by position: 0 is
 * Activity, 1 is Settings and 2 is the server list. Every group reports the same members list as
 * its children, but getChildView returns a row only for group 2, so members appear only under the
 * server list. Headers and member rows are recycled through GroupHolder and ItemHolder tags. Each
 * member row is labelled by matching its user name to a cloud service, an FTP account or a regular
 * server. The server matching FileIndexActivity.serverName is marked with the highlighted icon.
 */
package com.velveza.aidata.phone.utility.widget.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveza.aidata.phone.activity.cloud.FileIndexActivity;
import com.velveza.aidata.phone.module.Member;
import com.velveza.nasdata.R;

import java.util.ArrayList;

public class ExpandableServerListAdapter extends BaseExpandableListAdapter {
	private final static String TAG = ExpandableServerListAdapter.class.getSimpleName();
	private Context context;
	private LayoutInflater inflater;
	ArrayList<Member> members;
	ProgressDialog loading;

	ArrayList<String> groups;

	public ExpandableServerListAdapter(Context context, ArrayList<String> groups, ArrayList<Member> members) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.members = members;
		this.groups = groups;
	}

	public int getGroupCount() {
		return groups.size();
	}

	/**
	 * groupPosition is ignored, so every group reports members.size() children.
	 */
	public int getChildrenCount(int groupPosition) {
		return members.size();
	}

	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	public Object getChild(int groupPosition, int childPosition) {
		return members.get(childPosition);
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Ids are plain positions, so they change when the lists change, which matches hasStableIds
	 * returning false.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public boolean hasStableIds() {
		return false;
	}

	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		GroupHolder gHolder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.group_item, null);
			gHolder = new GroupHolder();
			gHolder.icon = (ImageView) convertView.findViewById(R.id.item_group);
			gHolder.name = (TextView) convertView.findViewById(R.id.item_name);
			gHolder.expand_icon = (ImageView) convertView.findViewById(R.id.item_expand_icon);
			gHolder.layout_group = (RelativeLayout) convertView.findViewById(R.id.layout_group);
			convertView.setTag(gHolder);
		} else {
			gHolder = (GroupHolder) convertView.getTag();
		}

		// Positions other than 0, 1 and 2 match no case, so a recycled header would keep its
		// previous text and icon.
		switch (groupPosition) {
		case 0: {// Activity Title
			gHolder.layout_group.setBackgroundColor(context.getResources().getColor(R.color.transparent_00));
			gHolder.name.setText(context.getString(R.string.menu_activity));
			gHolder.icon.setVisibility(View.VISIBLE);
			gHolder.icon.setImageResource(R.drawable.side_function_activity);
			gHolder.expand_icon.setVisibility(View.GONE);
			break;
		}
		case 1: {// Settings Title
			gHolder.layout_group.setBackgroundColor(context.getResources().getColor(R.color.transparent_00));
			gHolder.name.setText(context.getString(R.string.menu_settings));
			gHolder.icon.setVisibility(View.VISIBLE);
			gHolder.icon.setImageResource(R.drawable.side_function_setting);
			gHolder.expand_icon.setVisibility(View.GONE);
			break;
		}
		case 2: {// Server List Title
			gHolder.layout_group.setBackgroundColor(context.getResources().getColor(R.color.menu_group_serverlist));
			gHolder.name.setText(context.getString(R.string.SERVER_LIST));
			gHolder.icon.setVisibility(View.GONE);
			// The expand arrow stays hidden in every case, though its image is still set to match
			// isExpanded.
			gHolder.expand_icon.setVisibility(View.GONE);
			if (isExpanded) {
				gHolder.expand_icon.setImageResource(R.drawable.ic_action_collapse);
			} else {
				gHolder.expand_icon.setImageResource(R.drawable.ic_action_expand);
			}
			break;
		}
		}
		return convertView;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		ItemHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.server_item, null);
			holder = new ItemHolder();
			holder.content = (LinearLayout) convertView.findViewById(R.id.item_layout);
			holder.icon = (ImageView) convertView.findViewById(R.id.item_server);
			holder.name = (TextView) convertView.findViewById(R.id.item_name);
			holder.description = (TextView) convertView.findViewById(R.id.item_description);
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		// The member is chosen by childPosition alone, so the same index gives the same member in
		// any group.
		Member item = members.get(childPosition);

		// Visibility is reset first because an earlier bind of this recycled row may have hidden
		// the description.
		holder.description.setVisibility(View.VISIBLE);
		// Matching on the user name ignores case. googledrive, dropbox and box.net get a service
		// label and icon, and any name containing @ is labelled FTP, so user@host shows FTP. Each
		// of these hides the description.
		if (item.getUserName().toLowerCase().equalsIgnoreCase("googledrive")) {
			holder.name.setText("GoogleDrive");
			holder.description.setText(item.getAcct());
			holder.icon.setImageResource(R.drawable.ic_cloud_googledrive);
			holder.description.setVisibility(View.GONE);
		} else if (item.getUserName().toLowerCase().equalsIgnoreCase("dropbox")) {
			holder.name.setText("DropBox");
			holder.description.setText(item.getAcct());
			holder.icon.setImageResource(R.drawable.ic_cloud_dropbox);
			holder.description.setVisibility(View.GONE);
		} else if (item.getUserName().toLowerCase().equalsIgnoreCase("box.net")) {
			holder.name.setText("BoxNet");
			holder.description.setText(item.getAcct());
			holder.icon.setImageResource(R.drawable.ic_cloud_boxnet);
			holder.description.setVisibility(View.GONE);
		} else if (item.getUserName().toLowerCase().contains("@")) {
			holder.name.setText("FTP");
			holder.description.setText(item.getAcct());
			holder.icon.setImageResource(R.drawable.ic_cloud_ftp);
			holder.description.setVisibility(View.GONE);
		} else {
			holder.name.setText(item.getServerName());
			holder.description.setText(item.getDescription().equalsIgnoreCase("") ? item.getHost() : item.getDescription());
			// Highlight the server currently being browsed
			if (item.getServerName().equalsIgnoreCase(FileIndexActivity.serverName)) {
				holder.icon.setImageResource(R.drawable.favorite_img);
			} else {
				holder.icon.setImageResource(R.drawable.favorite_img_disable);
			}
			holder.description.setVisibility(View.VISIBLE);
		}

		// For groups 0 and 1 the member binding above still runs, but null is returned instead of
		// the view, so only group 2 yields member rows.
		if (groupPosition != 2)
			return null;
		return convertView;
	}

	/**
	 * Every child row can be selected, whatever its group.
	 */
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Holds a header row's views; it is stored as the header's tag so recycled headers skip
	 * lookups.
	 */
	public class GroupHolder {
		ImageView icon;
		TextView name;
		ImageView expand_icon;
		RelativeLayout layout_group;
	}

	/**
	 * Holds a member row's views; it is stored as the row's tag so recycled rows are rebound
	 * without new lookups.
	 */
	public class ItemHolder {
		LinearLayout content;
		ImageView icon;
		TextView name;
		TextView description;
	}
}
