/*
 * Turns the paths the app holds for an incoming share into a queued upload, then leaves for the
 * next screen. The constructor runs shareUpload at once. With paths present, it packs them into an
 * Intent, and uploadFiles unpacks that into FileData items, points UtilUpload at the current
 * member and online folder, queues the items and opens TaskUIContainer. With no paths, it opens
 * ShareFinish instead. The given context has to be an Activity, as both branches cast it in order
 * to finish it.
 */
package com.velveza.aidata.phone.utility.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.activity.BaseActivity;
import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.share.ShareFinish;
import com.velveza.aidata.phone.task.TaskUIContainer;
import com.velveza.aidata.phone.utility.UtilUpload;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.nasdata.R;

import java.io.File;
import java.util.ArrayList;

public class HelperShare extends BaseActivity {
	Context context;
	public HelperShare(Context context) {
		this.context = context;
		shareUpload(context);
	}

	public void shareUpload(Context context) {
		// items is the app's list of shared paths itself, not a copy.
		ArrayList<String> items = AiDataApp.mShareUris;
		// The count is stored before the branch, so it becomes 0 when nothing was shared.
		AiDataApp.share_size = items.size();
		if(items.size()>0){
			
			Intent uploadIntent = new Intent();
			uploadIntent.putExtra("is_upload", true);
			// The paths go in as an array copy, so the upload reads them as they stood at this
			// point.
			uploadIntent.putExtra("upload_file", items.toArray(new String[items.size()]));
			
			uploadFiles(uploadIntent);
		}else{
			Intent finishActivityIntent = new Intent(context, ShareFinish.class);
			// NEW_TASK with CLEAR_TASK replaces the whole task, so Back does not lead into the
			// share screens.
			finishActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(finishActivityIntent);
			((Activity)context).finish();
		}
		
		
	}
	
	private void uploadFiles(Intent it){
		
		// Without the flag, the default false makes the method do nothing.
		boolean is_upload = it.getBooleanExtra("is_upload", false);
		
		try {
			if(is_upload){
				
				String[] uploadPaths = it.getStringArrayExtra("upload_file");
				if(uploadPaths==null){
					return;
				}
				ArrayList<FileData> items = new ArrayList<FileData>();
				for(int s=0;s<uploadPaths.length;s++){
					File file = new File(uploadPaths[s]);
					FileData item = new FileData();
					String file_name = file.getName();
					// Name and id are percent-decoded, so "My%20Doc.pdf" becomes "My Doc.pdf"; the
					// size is still read from the undecoded path.
					file_name = Uri.decode(file_name);
					item.setName(file_name);
					String file_id = uploadPaths[s];
					file_id = Uri.decode(file_id);
					item.setId(file_id);
					// File.length gives 0 for a path that does not exist, so a missing file is
					// queued with size 0.
					item.setSize(Double.valueOf(file.length()));
					File checkFolder = new File(item.getId());
					if(checkFolder.isDirectory()) item.setKind(EnumFile.Kind.Folder);
					else item.setKind(EnumFile.Kind.Other);
					items.add(item);
				}
				
				if(items.size()<=0){
					((Activity)context).finish();
				}
				UtilUpload setting = UtilUpload.getInstance(context);
				// Shared files always upload to the Velveza account, into the currently open
				// online folder.
				setting.setCloudType(EnumMember.Type.Velveza.name(), AiDataApp.currentMember);
				setting.setUploadTarget(AiDataApp.currentOnlineFolder);
				setting.initialUpload(context, items);
				AiDataApp.share_bundle = null;

				Intent finish_intent = new Intent(context, TaskUIContainer.class);
				finish_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_CLEAR_TASK);
				context.startActivity(finish_intent);
				((Activity)context).finish();
			}
		} catch (Exception ex) {
			// The upload could not be set up: the user is told, and the screen stays for another try.
			HelperDialog.toast(context, context.getString(R.string.FILE_NOT_EXIST_OR_NOT_SUPPORT));
		}
		
	}

}
