/*
 * Asks the user for access to a document tree on Android 5.0 and later, unless the app already
 * reports holding it through retainAuthSD. An instruction dialog appears, and its OK button opens
 * the system directory-tree picker from the current Activity. The Activity receives the result
 * under request code AiDataApp.ACTION_DO_SAVED_ACTION.
 */
package com.velveza.aidata.phone.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.nasdata.R;

@SuppressLint("InlinedApi")
public class UtilSDAuthenticationHinter {
	private static volatile UtilSDAuthenticationHinter instance = null;
	private Context context;
	private AiDataApp mGlobal;
	
	/**
	 * The shared instance swaps in each caller's context. That context must be an Activity,
	 * because both the dialog inflater and the picker launch cast it. mGlobal stays tied to the
	 * first caller's application context.
	 */
	public static UtilSDAuthenticationHinter getInstance(Context context){
		if(instance==null){
			synchronized(UtilSDAuthenticationHinter.class){
				if (instance == null) {
					instance = new UtilSDAuthenticationHinter(context);
		        } 
			}
		}
		instance.context = context; // the caller's screen shows the dialog, not an earlier one
		return instance;
	}
	
	public UtilSDAuthenticationHinter(Context context){
		this.context = context;
		mGlobal = ((AiDataApp) context.getApplicationContext());
	}
	
	/**
	 * True only on API 21 or higher when retainAuthSD returns false. For example, API 19 returns
	 * false whatever is stored.
	 */
	public boolean isNeededToGetAuthorization(){
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && !mGlobal.retainAuthSD();
	}
	
	public void getAuthorization(){
		showInstructionAuthDialog();
	}

	private void startAuthSAF(){
		// Re-checks the same condition when OK is pressed, so a grant recorded after the dialog
		// appeared skips the picker.
		if((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) || mGlobal.retainAuthSD()){
			return;
		}else{
			context.getContentResolver().getPersistedUriPermissions();
			// The picked tree comes back to the calling Activity's onActivityResult under
			// AiDataApp.ACTION_DO_SAVED_ACTION.
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			((Activity)context).startActivityForResult(intent, AiDataApp.ACTION_DO_SAVED_ACTION);
		}
	}
	
	public void showInstructionAuthDialog(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		View view = ((Activity) context).getLayoutInflater().inflate(context.getResources().getLayout(R.layout.dialog_sd_auth), null);
		TextView t = (TextView) view.findViewById(R.id.dialog_title);
		// The instruction string gets "AiData" as its format argument.
		t.setText(context.getString(R.string.INSTRUCTION_SD_AUTHORIZATION, "AiData"));
		dialog.setView(view);
		dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startAuthSAF();
			}
		});
		AlertDialog ad = dialog.create();
		ad.show();
	}
}
