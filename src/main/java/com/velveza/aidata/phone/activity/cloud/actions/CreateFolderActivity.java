/*
 * Lets the user type a folder name and creates that folder under a parent location on one of
 * several storage back ends, chosen by the "cloud_type" extra. onCreate reads the back end, parent
 * path and account from the intent, builds one shared progress dialog, then wires the views. The
 * done button and the done menu item both check the name and pass it to createFolder. createFolder
 * starts a back-end AsyncTask subclass whose result goes to afterCreater, or for EZSYNC a Retrofit
 * call whose errors go to handleErrorCode. Success returns "actions_result" true to the caller and
 * closes the screen.
 */
package com.velveza.aidata.phone.activity.cloud.actions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.activity.BaseActivity;
import com.velveza.aidata.phone.activity.CloudActivity;
import com.velveza.aidata.phone.enumeration.EnumAct;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.ezsync.Utilities.UtilErrorHandler;
import com.velveza.aidata.phone.ezsync.Utilities.UtilEzLogin;
import com.velveza.aidata.phone.ezsync.cgis.CgiService;
import com.velveza.aidata.phone.ezsync.cgis.RetrofitFactory;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.RetAiDataError;
import com.velveza.aidata.phone.module.api.files.params.ParamAiDataFiles;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataCreateFolder;
import com.velveza.aidata.phone.utility.api.files.aidata.AiDataCreateFolder;
import com.velveza.aidata.phone.utility.api.files.boxnet.BoxnetCreateFolder;
import com.velveza.aidata.phone.utility.api.files.dropbox.DropboxCreateFolder;
import com.velveza.aidata.phone.utility.api.files.ftp.FTPCreateFolder;
import com.velveza.aidata.phone.utility.api.files.googledrive.GoogleDriveCreateFolder;
import com.velveza.aidata.phone.utility.helper.HelperDialog;
import com.velveza.aidata.phone.utility.helper.HelperLogin;
import com.velveza.nasdata.R;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressLint("NewApi")
public class CreateFolderActivity extends BaseActivity{
	
	private ImageButton mBtnDone;
	private ImageView btn_back;
	private EditText mEdtNewFolder;

	private EnumMember.Type mCloudType;
	/**
	 * Parent location from the "folder_path" extra; its meaning depends on the back end (a path
	 * for Dropbox and FTP, an id for Box and Google Drive).
	 */
	private String mFolderPath;
	/**
	 * Account from the "member" extra; it supplies the host, the SSL flag and the account name
	 * used in requests.
	 */
	private Member mMember;
	private TextView mTxtTitle;
	/**
	 * One dialog shared by the Velveza, Dropbox, Box and Google Drive tasks; each shows it only if
	 * hidden and dismisses it only if showing, so a second task never opens a second dialog.
	 */
	private ProgressDialog mCreateDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_actions_add_folder);
		
		// When the caller sends no "cloud_type" extra, the type falls back to Velveza.
		mCloudType = EnumMember.Type.getKey(getIntent().getIntExtra("cloud_type", EnumMember.Type.Velveza.getValue()));
		mFolderPath = getIntent().getStringExtra("folder_path");
		mMember = (Member) getIntent().getSerializableExtra("member");
		mCreateDialog = new ProgressDialog(CreateFolderActivity.this);
		mCreateDialog.setMessage(getString(R.string.msg_waiting_create_folder));

		
		setView();
		setContext();
	}
	
	private void setView(){

		mTxtTitle = (TextView)findViewById(R.id.txt_header_title);
		mBtnDone = (ImageButton) findViewById(R.id.btn_done);
		mEdtNewFolder = (EditText) findViewById(R.id.edt_new_folder);
		btn_back = (ImageView) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(nevigationBackListener);
		
		mBtnDone.setVisibility(View.VISIBLE);
		
		// Filters and caps the name as it is typed; the cleanup runs on every edit, including ones
		// made by its own setText calls.
		mEdtNewFolder.addTextChangedListener(new TextWatcher() {
			private int mCount = 0;
			private int mSelectionEnd = 0;
			
			// Removes every / : * ? < > | " newline, tab, +, = and backtick, so "a/b*c" becomes
			// "abc".
			private String stringFilter(String mString){
		        String regEx = "[/\\:*?<>|\"\n\t+=`]";
		        Pattern p = Pattern.compile(regEx);
		        Matcher m = p.matcher(mString);
		        return m.replaceAll("");

			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mCount = before + count;
				String editable = mEdtNewFolder.getText().toString();
				String str = stringFilter(editable);        
				if(!editable.equals(str)){
					// setText fires this watcher again, but the second pass finds nothing left to
					// remove, so the recursion stops after one round.
					mEdtNewFolder.setText(str);
				}			
				// The cursor goes to the end after every change, so afterTextChanged can treat the
				// selection end as the text length.
				mEdtNewFolder.setSelection(mEdtNewFolder.length());
				// afterTextChanged reads mCount as the current length.
				mCount = mEdtNewFolder.length();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// folder names are capped at 64 characters
				if(mCount > 64){
		            mSelectionEnd = mEdtNewFolder.getSelectionEnd();
		            // With the cursor at the end, pasting text that makes 70 characters gives
		            // delete(64, 70), which keeps only the first 64.
		            s.delete(64, mSelectionEnd);
		            mEdtNewFolder.setText(s.toString());
		        }
			}
		});
	}
	
	private void setContext(){
		mTxtTitle.setText(getString(R.string.title_new_folder));
		getSupportActionBar().setTitle(R.string.title_new_folder);
		mBtnDone.setOnClickListener(createFolderListener);
	}
	
	View.OnClickListener createFolderListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String newFolder = mEdtNewFolder.getText().toString();
			
			// Only an empty name is rejected; a name made only of spaces is sent to the back end.
			if(newFolder.equals("")){
				HelperDialog.getSimpleDialog(CreateFolderActivity.this, "", getString(R.string.msg_input_empty)).show();
			} else{
				createFolder(newFolder);
			}
			
		}
	};

	/**
	 * Back arrow in the layout; it uses the same slide-right animation as the action bar home
	 * item.
	 */
	View.OnClickListener nevigationBackListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			onBackPressed();
			overridePendingTransition(R.anim.activity_shift_right, R.anim.activity_shift_right_hide);
		}
	};
	
	/**
	 * Starts the back-end-specific creation; a type not listed here matches no case and nothing
	 * happens. From Honeycomb on, tasks run on the thread pool, so they run in parallel with other
	 * AsyncTasks instead of queuing on the serial default executor.
	 */
	private void createFolder(String name){
		
		switch (mCloudType) {
		case Velveza:
		    String host = HelperLogin.getHost(mMember);
		    // Request parameters are built from the account, parent path and name, and sent to the
		    // host HelperLogin gives for this account.
		    CreaterFolder createrFolderTask = new CreaterFolder(this, host, ParamAiDataFiles.getCreateFolder(mMember, mFolderPath, name));

		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		        createrFolderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		    } else {
		        createrFolderTask.execute();
		    }
			break;
		case Dropbox:
			
			// Dropbox takes one full path, so the name is joined to the parent with the platform
			// separator.
			CreateDropboxFolder createDropboxFolderTask = new CreateDropboxFolder(this, mMember, mFolderPath + File.separator + name);
			
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    	createDropboxFolderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		    } else {
		    	createDropboxFolderTask.execute();
		    }

			break;
		case BoxNet:
			String folderId;
			// An empty parent means the Box root, addressed by id "0".
			if(mFolderPath.equals("")){
				folderId = "0";
			} else{
				folderId = mFolderPath;
			}
			CreateBoxnetFolder createBoxnetFolderTask = new CreateBoxnetFolder(mMember, folderId, name);
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    	createBoxnetFolderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		    } else {
		    	createBoxnetFolderTask.execute();
		    }			
			break;
		case GoogleDrive:
			// The parent value is passed on as the Google Drive folder id, with the name as the
			// title.
			CreateGoogleDriveFolder createGoogleDriveFolderTask = new CreateGoogleDriveFolder(CreateFolderActivity.this, mMember, mFolderPath, name);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				createGoogleDriveFolderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				createGoogleDriveFolderTask.execute();
			}

			break;
		case FTP:
			CreateFTPFolder createFTPFolder = new CreateFTPFolder(CreateFolderActivity.this, mMember, mFolderPath, name);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				createFTPFolder.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				createFTPFolder.execute();
			}
			break;

		case EZSYNC:
			createEzSyncFolder(mFolderPath, name);
			break;
		}
		
	}
	
	
	/**
	 * Adds dialog handling to the Velveza task; a null result dismisses the dialog but shows no
	 * message and leaves the screen open.
	 */
	private class CreaterFolder extends AiDataCreateFolder{

		public CreaterFolder(
				Context context, 
				String host, 
				String params) {
			super(context, host, params);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(!mCreateDialog.isShowing()){
				mCreateDialog.show();
			}
		}
		
		@Override
		protected void onPostExecute(RetAiDataCreateFolder result) {
			super.onPostExecute(result);
			if(mCreateDialog.isShowing()){
				mCreateDialog.dismiss();
			}
			if(result != null){
				afterCreater(result);
			}
		}
	}
	
	private class CreateDropboxFolder extends DropboxCreateFolder{
		public CreateDropboxFolder(
				Activity activity, 
				Member member, 
				String path) {
			
			super(activity, member, path);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!mCreateDialog.isShowing()){
				mCreateDialog.show();
			}
		}
		
		@Override
		protected void onPostExecute(RetAiDataCreateFolder result) {
			super.onPostExecute(result);
			if(mCreateDialog.isShowing()){
				mCreateDialog.dismiss();
			}
			if(result != null){
				afterCreater(result);
			}
		}
	}

	
	private class CreateBoxnetFolder extends BoxnetCreateFolder{

		public CreateBoxnetFolder(Member member, String parentId, String name) {
			super(CreateFolderActivity.this, member, parentId, name);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(!mCreateDialog.isShowing()){
				mCreateDialog.show();
			}
		}
		
		@Override
		protected void onPostExecute(RetAiDataCreateFolder result) {
			super.onPostExecute(result);
			if(mCreateDialog.isShowing()){
				mCreateDialog.dismiss();
			}
			if(result != null){
				afterCreater(result);
			}
		}
		
	}
	
	private class CreateGoogleDriveFolder extends GoogleDriveCreateFolder{

		public CreateGoogleDriveFolder(
				Activity activity, 
				Member member,
				String folderId,
				String title) {
			
			super(activity, member, folderId, title);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!mCreateDialog.isShowing()){
				mCreateDialog.show();
			}
		}
		
		@Override
		protected void onPostExecute(RetAiDataCreateFolder result) {
			super.onPostExecute(result);
			if(mCreateDialog.isShowing()){
				mCreateDialog.dismiss();
			}
			if(result != null){
				afterCreater(result);
			}
		}
	}
	
	/**
	 * Overrides no onPreExecute, so FTP shows no progress dialog. It copies the success flag and
	 * message of the error-style result into a create-folder result so afterCreater can handle it
	 * like the others.
	 */
	private class CreateFTPFolder extends FTPCreateFolder{

		public CreateFTPFolder(Activity activity, Member member,
					String path, String createPath) {
			super(activity, member, path, createPath);
		}
		
		@Override
		protected void onPostExecute(RetAiDataError result) {
			super.onPostExecute(result);
			RetAiDataCreateFolder ret = new RetAiDataCreateFolder();
			ret.setSuccess(result.isSuccess());
			ret.setErrMsg(result.getErrMsg());
			afterCreater(ret);
		}
		
	}
	
	/**
	 * On success, finishes with result code EnumAct.ActionsCreateFolder, not RESULT_OK, carrying
	 * "actions_result" true; on failure, shows the back end's error message and keeps the screen
	 * open so the name can be changed.
	 */
	private void afterCreater(RetAiDataCreateFolder result){
		
		if(result.isSuccess()){
			Toast.makeText(this, getString(R.string.msg_create_success), Toast.LENGTH_LONG).show();
			Bundle b = new Bundle();
			b.putBoolean("actions_result", true);
			Intent i = new Intent();
			i.putExtras(b);
			setResult(EnumAct.ActionsCreateFolder.getValue(), i);
			finish();
		} else{
			if(result != null){
				Toast.makeText(CreateFolderActivity.this, result.getErrMsg(), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Clears the cloud activities tracked by AiDataApp, then reopens CloudActivity with CLEAR_TOP
	 * and closes this screen.
	 */
	private DialogInterface.OnClickListener lisBackCloudList = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			AiDataApp.removeAllCloudActivity();

			Intent intent = new Intent(CreateFolderActivity.this, CloudActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	};
	
	/**
	 * Shows no progress dialog, unlike the AsyncTask back ends. The scheme is https only when the
	 * account's SSL flag reads "true" in any case, otherwise http, followed by the host.
	 */
	private void createEzSyncFolder(final String parent, final String createName){
		final String mHost = HelperLogin.getHost(mMember);
		String clientId = UtilEzLogin.getInstance().mDeviceInfo.getClientID();
		String BaseURL = (mMember.getSSLOnly().equalsIgnoreCase("true")) ? "https://" : "http://";
		BaseURL = BaseURL + mHost;
		CgiService cgiService = RetrofitFactory.createRetrofit(BaseURL, CgiService.class);
		// Sends action "create_folder" with this device's client id, the account name, the parent
		// and the new name.
		Call<ResponseBody> call = cgiService.createEzSyncFolder("create_folder", clientId, mMember.getAcct(), parent, createName);

		call.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				try {
					// On a 2xx reply the body holds the JSON; if "success" is missing or false,
					// its "error_code" is used, defaulting to -1.
					if (response.body() != null) {
						JSONObject jsonObject = new JSONObject(response.body().string());
						if (jsonObject.optBoolean("success", false)){
							Toast.makeText(CreateFolderActivity.this, getString(R.string.msg_create_success), Toast.LENGTH_LONG).show();
							Bundle b = new Bundle();
							b.putBoolean("actions_result", true);
							Intent i = new Intent();
							i.putExtras(b);
							setResult(EnumAct.ActionsCreateFolder.getValue(), i);
							finish();

						} else{
							handleErrorCode(jsonObject.optInt("error_code", -1));
						}
					} else if (response.errorBody() != null) {
						JSONObject jsonObject = new JSONObject(response.errorBody().string());
						handleErrorCode(jsonObject.optInt("error_code", -1));
					}
				} catch (IOException e) {
					e.printStackTrace();
					handleErrorCode(-2);
				} catch (JSONException e) {
					e.printStackTrace();
					handleErrorCode(-2);
				} catch (NullPointerException e) {
					e.printStackTrace();
					handleErrorCode(-2);
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				// A failed request, such as no network, maps to -1.
				handleErrorCode(-1);
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the done action to the action bar; its handling is in onOptionsItemSelected.
		MenuInflater menuInflater = new MenuInflater(this);
		menuInflater.inflate(R.menu.action_menu_done, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			overridePendingTransition(R.anim.activity_shift_right, R.anim.activity_shift_right_hide);
			break;
		// Same check and call as createFolderListener, so the menu item and the button behave
		// alike.
		case R.id.action_done:
			String newFolder = mEdtNewFolder.getText().toString();
			
			if(newFolder.equals("")){
				HelperDialog.getSimpleDialog(CreateFolderActivity.this, "", getString(R.string.msg_input_empty)).show();
			} else{
				createFolder(newFolder);
			}
			
			break;
		}

		// The superclass result is returned even for handled items.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Codes -1, 5000 and -2 close the screen and hand the code back to the caller;
	 * all others go to the shared error handler.
	 */
	private void handleErrorCode(int errorCode) {
		// These codes finish with RESULT_OK and an "errorCode" extra, unlike success, which uses
		// the ActionsCreateFolder code, so the caller can tell them apart; for example, a network
		// failure returns errorCode -1.
		if (errorCode == -1 || errorCode == 5000 || errorCode == -2) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("errorCode", errorCode);
			setResult(Activity.RESULT_OK, returnIntent);
			finish();
		} else {
			UtilErrorHandler.handleError(this, errorCode);
		}
	}
}
