/*
 * Lets the user type a new name for a file or folder and runs the rename on whichever storage
 * backend the launching intent names. onCreate reads the intent extras into fields, then setView
 * and setContext fill the screen, preselect the old name and attach a watcher that strips
 * forbidden characters while typing. Both the done button and the done menu item lead to doRename,
 * which for EZSYNC hands the name straight back to the caller and for every other backend starts
 * an AsyncTask wrapper. Each wrapper first rejects a name that clashes with the application's
 * current file list unless the same-file-handling setting is on, and its onPostExecute sends the
 * outcome to afterRename, which closes the screen with a result or shows the error.
 */
package com.velveza.aidata.phone.activity.cloud.actions;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.activity.BaseActivity;
import com.velveza.aidata.phone.enumeration.EnumAct;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.RetAiDataError;
import com.velveza.aidata.phone.module.api.files.params.ParamAiDataFiles;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.api.files.aidata.AiDataRename;
import com.velveza.aidata.phone.utility.api.files.boxnet.BoxnetMove;
import com.velveza.aidata.phone.utility.api.files.dropbox.DropboxMove;
import com.velveza.aidata.phone.utility.api.files.ftp.FTPRename;
import com.velveza.aidata.phone.utility.api.files.googledrive.GoogleDriveRename;
import com.velveza.aidata.phone.utility.helper.HelperDialog;
import com.velveza.aidata.phone.utility.helper.HelperFile;
import com.velveza.aidata.phone.utility.helper.HelperLogin;
import com.velveza.aidata.phone.utility.helper.HelperSetting;
import com.velveza.nasdata.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * NewApi lint is suppressed because each executeOnExecutor call below sits behind an SDK_INT check
 * against HONEYCOMB.
 */
@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class RenameActivity extends BaseActivity {
	
	private EnumAct mCloudType;
	private String mCurrentName;
	/**
	 * Stays null when the intent has no "actions_id"; Google Drive renames are then skipped, and
	 * Box receives the null as its item id.
	 */
	private String mFileId = null;
	/**
	 * Parent folder of the item; Dropbox, FTP and Velveza build their requests from it together
	 * with mCurrentName.
	 */
	private String mFolderPath;
	private TextView mTxtTitle;
	private ImageButton mBtnDone;
	private EditText mEdtRename;
	private Member mMember;
	/**
	 * Filled from the boolean extra "actions_folder_path" and passed only to the Box task.
	 */
	private Boolean mIsFolder;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_actions_rename);	
		// A missing "cloud_type" extra falls back to CloudFromVelveza.
		mCloudType = EnumAct.getKey(getIntent().getIntExtra("cloud_type", EnumAct.CloudFromVelveza.getValue()));
		mMember = (Member) getIntent().getSerializableExtra("member");
		mFolderPath = getIntent().getStringExtra("folder_path");
		if (getIntent().getStringExtra("actions_id") != null) {
			mFileId = getIntent().getStringExtra("actions_id");
		}
		// Must be present, since setContext calls lastIndexOf on it without a null check.
		mCurrentName = getIntent().getStringExtra("current_name");
		mIsFolder = getIntent().getBooleanExtra("actions_folder_path", false);
		setView();
		setContext();
	}
	
	private void setView() {
		mTxtTitle = (TextView) findViewById(R.id.txt_header_title);
		mBtnDone = (ImageButton) findViewById(R.id.btn_done);
		mEdtRename = (EditText) findViewById(R.id.edt_rename);
		mEdtRename.setText(mCurrentName);
		mBtnDone.setVisibility(View.VISIBLE);
		mEdtRename.addTextChangedListener(new TextWatcher(){
			private int mCount = 0;
			private int mSelectionEnd = 0;
			
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            	mCount = before + count;
            	String editable = mEdtRename.getText().toString();
    			String filtered = stringFilter(editable);
    			// setText fires onTextChanged again; on that second pass the text is already
    			// filtered, so the equals check ends the recursion.
    			if(!editable.equals(filtered)){
    				mEdtRename.setText(filtered);
    			}
    			mCount = mEdtRename.length();
            }
            
            // Strips characters that are not allowed in file names
            private String stringFilter(String mString)
            {
            	// Removes characters such as / : * ? < > | " + = ` plus newline and tab; for
            	// example "a/b:c*" becomes "abc".
            	String regEx="[/\\:*?<>|\"\n\t+=`]";
            	Pattern pattern = Pattern.compile(regEx); 
    			Matcher matcher = pattern.matcher(mString);
            	return matcher.replaceAll("");
            }

          @Override
          public void afterTextChanged(Editable s) {
        	  
          }
      });
	}
	
	private void setContext() {
		mTxtTitle.setText(getString(R.string.title_rename));
		getSupportActionBar().setTitle(R.string.title_rename);
		// Preselects only the base name when the last dot is at index 2 or later: "report.pdf"
		// selects "report" (0 to 6), while "a.txt" or ".bashrc" select everything.
		if(mCurrentName.lastIndexOf(".")>1) {
			mEdtRename.setSelection(0, mCurrentName.lastIndexOf("."));
		} else {
			mEdtRename.selectAll();
		}
		mBtnDone.setOnClickListener(renameListener);
	}
	
	View.OnClickListener renameListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String newName = mEdtRename.getText().toString();
			
			// The done button rejects an empty name and any name over 64 characters (65 shows the
			// max-length error) before renaming.
			if(newName.equals("")) {
				HelperDialog.getSimpleDialog(RenameActivity.this, "", getString(R.string.msg_input_empty)).show();
			} else if(newName.length() > 64){
				HelperDialog.getSimpleDialog(RenameActivity.this, "", getString(R.string.ERROR_MAX_LENGTH, String.valueOf(64))).show();
			} else {
				doRename(newName);
			}
		}
	};

	public void onBackPressed() {
		// Only an EZSYNC caller gets an explicit RESULT_CANCELED; other backends keep the
		// activity's default result.
		if (mCloudType.equals(EnumAct.EZSYNC)) {
			setResult(Activity.RESULT_CANCELED);
		}
		super.onBackPressed();
	}

	private void doRename(String targetName) {
		String host = "";
		switch (mCloudType) {
			// No network call: the new name goes back to the caller under "newName" with
			// RESULT_OK.
			case EZSYNC:
				Intent data = new Intent();
				data.putExtra("newName", targetName);
				setResult(RESULT_OK, data);
				finish();
				break;
			case CloudFromGoogleDrive :
				if (mFileId != null) {
					GdRename 	gdRenameTask = new GdRename(this, mMember, mFileId, targetName);			
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						// The thread-pool executor lets this task run alongside other AsyncTasks
						// instead of queuing behind them.
						gdRenameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						gdRenameTask.execute();
					}
				}
				break;
			case CloudFromDropbox :
				// Rename is done as a Dropbox move within the same folder with isMove false:
				// folder "/docs", "a.txt" to "b.txt" moves "/docs/a.txt" to "/docs/b.txt".
				DbRename dbRenameTask = new DbRename(this, mMember, null, mFolderPath + "/" + mCurrentName, mFolderPath + "/" + targetName, false);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					dbRenameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					dbRenameTask.execute();
				}
				break;
			case CloudFromBoxNet :
				BnRename bnRenameTask = new BnRename(this, mMember, mFileId, targetName, mIsFolder);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					bnRenameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					bnRenameTask.execute();
				}
				break;
			case CloudFromFTP :
				FRename fRenameTask = new FRename(this, mMember, mFolderPath, mCurrentName, targetName);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					fRenameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					fRenameTask.execute();
				}
				break;
			case CloudFromVelveza :
				host = HelperLogin.getHost(mMember);
				// The Velveza request is built from the member's host plus folder, old name and
				// new name.
				Rename aiDataRenameTask = new Rename(this, host, ParamAiDataFiles.getRename(mMember, mFolderPath, mCurrentName, targetName), targetName);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					aiDataRenameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					aiDataRenameTask.execute();
				}
				break;
			// Any other cloud type does nothing, leaving the screen open.
			default:
				break;
		}
	}
	
	/**
	 * result must be non-null here; only the Velveza wrapper checks for null before calling.
	 */
	private void afterRename(RetAiDataError result) {
		if(result.isSuccess()) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("actions_result", true);
			
			Intent intent = new Intent();
			intent.putExtras(bundle);
			// Success is reported with the ActionsRename value as the result code, not RESULT_OK,
			// plus "actions_result" true in the extras.
			setResult(EnumAct.ActionsRename.getValue(), intent);
			finish();
		} else {
			// On failure the activity stays open, so the user can edit the name and try again.
			HelperDialog.toast(this, result.getErrMsg());
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mif = new MenuInflater(this);
		mif.inflate(R.menu.action_menu_done, menu);
		return super.onCreateOptionsMenu(menu);
	} 

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Up navigation closes the screen without setting a result.
			case android.R.id.home:
				finish();
				break;
			case R.id.action_done:
				String newName = mEdtRename.getText().toString();
				
				// Only the empty-name check is made on this path before doRename.
				if (newName.equals("")) {
					HelperDialog.getSimpleDialog(RenameActivity.this, "", getString(R.string.msg_input_empty)).show();
				} else {
					doRename(newName);
				}
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Box rename through the move task, using the item id and folder flag instead of paths.
	 */
	private class BnRename extends BoxnetMove {
		public BnRename(
				Activity activity, 
				Member member,
				String itemId,
				String targetName,
				boolean is_folder) {
			super(activity, member, itemId, targetName, is_folder);
		}
		
		protected RetAiDataError doInBackground(Void... params) {
			HelperSetting settings = new HelperSetting(RenameActivity.this);
			
			// With same-file-handling switched on the duplicate check is skipped and the rename
			// goes straight to the backend.
			if (!settings.isSameFileHandling()) {
				AiDataApp application = (AiDataApp) RenameActivity.this.getApplication();
				FileData fd = new FileData();
				fd.setName(getTargetName());
				// The check compares the new name against the file list held by AiDataApp; inside
				// this branch the flag passed is always false.
				RetAiDataError fe = HelperFile.checkSameName(RenameActivity.this.getApplicationContext(), fd, application.getCurrentFileList(), settings.isSameFileHandling());
				if (fe != null) {
					if (!fe.isSuccess()) {
						// A failed check ends the task early with that error, so afterRename shows
						// its message and no request is sent.
						return fe;
					}
				}
			}
			// Reached when the setting skips the check, when checkSameName returns null, or when
			// it reports success.
			return super.doInBackground(params);
		}
		
		@Override
		protected void onPostExecute(RetAiDataError result) {
			// The base class's own post-execute handling runs before afterRename may finish the
			// activity.
			super.onPostExecute(result);
			afterRename(result);
		}
	}
	
	/**
	 * Dropbox rename wrapper; the duplicate check uses the superclass's target name, with a null
	 * file list and isMove false passed to the move task.
	 */
	private class DbRename extends DropboxMove {
		public DbRename(
				Activity activity, 
				Member member, 
				ArrayList<FileData> files, 
				String from, 
				String to, 
				boolean isMove) {
			super(activity, member, files, from, to, isMove);
		}
		
		protected RetAiDataError doInBackground(Void... params) {
			HelperSetting settings = new HelperSetting(RenameActivity.this);
			if (!settings.isSameFileHandling()) {
				AiDataApp application = (AiDataApp) RenameActivity.this.getApplication();
				FileData fd = new FileData();
				fd.setName(getTargetName());
				RetAiDataError fe = HelperFile.checkSameName(RenameActivity.this.getApplicationContext(), fd, application.getCurrentFileList(), settings.isSameFileHandling());
				if (fe != null) {
					if (!fe.isSuccess()) {
						return fe;
					}
				}
			}
			
			return super.doInBackground(params);
		}
		
		@Override
		protected void onPostExecute(RetAiDataError result) {
			super.onPostExecute(result);
			afterRename(result);
		}
	}
	
	/**
	 * Google Drive wrapper, created only when a file id is known.
	 */
	private class GdRename extends GoogleDriveRename {
		public GdRename(Activity activity, 
				Member member, 
				String fileId, 
				String targetName) {
			super(activity, member, fileId, targetName);
		}
		
		protected RetAiDataError doInBackground(Void... params) {
			HelperSetting settings = new HelperSetting(RenameActivity.this);
			
			if (!settings.isSameFileHandling()) {
				AiDataApp application = (AiDataApp) RenameActivity.this.getApplication();
				FileData fd = new FileData();
				fd.setName(getTargetName());
				RetAiDataError fe = HelperFile.checkSameName(RenameActivity.this.getApplicationContext(), fd, application.getCurrentFileList(), settings.isSameFileHandling());
				if (fe != null) {
					if (!fe.isSuccess()) {
						return fe;
					}
				}
			}
			
			return super.doInBackground(params);
		}
		
		@Override
		protected void onPostExecute(RetAiDataError result) {
			super.onPostExecute(result);
			afterRename(result);
		}
	}
	
	/**
	 * FTP wrapper, renaming by folder path plus old and new names.
	 */
	private class FRename extends FTPRename {
		public FRename(Activity activity, 
				Member member, 
				String folderPath, 
				String currentName, 
				String targetName) {
			super(activity, member, folderPath, currentName, targetName);
		}
		
		protected RetAiDataError doInBackground(Void... params) {
			HelperSetting settings = new HelperSetting(RenameActivity.this);
			
			if (!settings.isSameFileHandling()) {
				AiDataApp application = (AiDataApp) RenameActivity.this.getApplication();
				FileData fd = new FileData();
				fd.setName(getTargetName());
				RetAiDataError fe = HelperFile.checkSameName(RenameActivity.this.getApplicationContext(), fd, application.getCurrentFileList(), settings.isSameFileHandling());
				if (fe != null) {
					if (!fe.isSuccess()) {
						return fe;
					}
				}
			}
			
			return super.doInBackground(params);
		}
		
		@Override
		protected void onPostExecute(RetAiDataError result) {
			super.onPostExecute(result);
			afterRename(result);
		}
	}

	private class Rename extends AiDataRename {
		/**
		 * Kept here because the Velveza request carries the new name only inside the encoded
		 * params.
		 */
		private String mTargetName;
		public Rename(Context context, String url, String params, String targetName) {
			super(context, url, params);
			mTargetName = targetName;
		}
		
		protected RetAiDataError doInBackground(Void... params) {
			HelperSetting settings = new HelperSetting(RenameActivity.this);
			
			if (!settings.isSameFileHandling()) {
				AiDataApp application = (AiDataApp) RenameActivity.this.getApplication();
				FileData fd = new FileData();
				// Unlike the other wrappers, the name checked comes from mTargetName rather than a
				// superclass getter.
				fd.setName(mTargetName);
				RetAiDataError fe = HelperFile.checkSameName(RenameActivity.this.getApplicationContext(), fd, application.getCurrentFileList(), settings.isSameFileHandling());
				if (fe != null) {
					if (!fe.isSuccess()) {
						return fe;
					}
				}
			}
			return super.doInBackground(params);
		}
		
		@Override
		protected void onPostExecute(RetAiDataError result) {
			super.onPostExecute(result);
			// A null result skips afterRename, leaving the activity open with no message.
			if (result != null) {
				afterRename(result);
			}
		}
	}
}
