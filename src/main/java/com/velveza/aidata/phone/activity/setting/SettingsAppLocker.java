/*
 * Settings screen that switches an app lock on or off and changes its password, with every change
 * confirmed on the SettingsLockerPassword screen. Clicks build an intent with "edit" and "enable"
 * extras and open that screen for a result. Then onActivityResult writes the returned flag and
 * password to _setting and refreshes the toggle and the password row. The toggle is put back to
 * its old state on click, so it only changes once the password screen confirms.
 */
package com.velveza.aidata.phone.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velveza.aidata.phone.activity.BaseActivity;
import com.velveza.aidata.phone.utility.AlertDialogManager;
import com.velveza.nasdata.R;

public class SettingsAppLocker extends BaseActivity{
	ImageView img_back;
	TextView edit_password;
	ImageView img_edit_password;
	ToggleButton mEnableLocker;
	AlertDialogManager dialogManager;
	boolean enable_edit_password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_applocker);
		setView();
		setTitle();
		checkEnableLocker();
		dialogManager = new AlertDialogManager(SettingsAppLocker.this);
	}
	
	private void setView(){
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_edit_password = (ImageView) findViewById(R.id.img_edit_password);
		img_edit_password.setOnClickListener(lisTglbtnClick);
		
		mEnableLocker = (ToggleButton) findViewById(R.id.tglbtn_enable_locker);
		mEnableLocker.setOnClickListener(lisTglbtnClick);
		edit_password = (TextView) findViewById(R.id.edit_password);
		edit_password.setOnClickListener(lisTglbtnClick);
		setPasswordEditable();
	}
	
	public void goBack(View v){
		finish();
	}
	
	/**
	 * Greys out, hides and disables the password row unless _setting reports the lock as on, so
	 * editing is only possible while the lock is enabled.
	 */
	private void setPasswordEditable(){
		boolean enable_edit_password = _setting.isAppLock();
		if(enable_edit_password)
			edit_password.setTextColor(getResources().getColor(R.color.black));
		else
			edit_password.setTextColor(getResources().getColor(R.color.gray));
		
		if(enable_edit_password)
			img_edit_password.setVisibility(View.VISIBLE);
		else
			img_edit_password.setVisibility(View.INVISIBLE);
		
		img_edit_password.setEnabled(enable_edit_password);
		edit_password.setEnabled(enable_edit_password);
	}
	
	private void setTitle(){
		setTitle(getString(R.string.title_settings));
		TextView txtTitle = (TextView) findViewById(R.id.txt_header_title); 
		txtTitle.setText(getString(R.string.title_pw_locker));
	}
	
	private void checkEnableLocker(){
		mEnableLocker.setChecked(_setting.isAppLock());
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Data is null when the password screen closes without calling setResult, for example
		// through its back button, so nothing is changed.
		if(data!=null){
			if (resultCode == _helperResultCode.RESULT_LOCKER) {
				if(data.getBooleanExtra("enable",false)){
					mEnableLocker.setChecked(true);
					_setting.setIsAppLock(true);
				}
				else{
					mEnableLocker.setChecked(false);
					_setting.setIsAppLock(false);
				}
				
				// Runs after setIsAppLock so the row reads the new flag.
				setPasswordEditable();
				// Disabling returns an empty password, so turning the lock off stores "" as the
				// password.
				_setting.setAppLockPassword(data.getStringExtra("password"));
			}
		}
	}
	
	View.OnClickListener lisTglbtnClick = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(SettingsAppLocker.this, SettingsLockerPassword.class);
			intent.putExtra("edit", false);
			switch(v.getId()){
			case R.id.tglbtn_enable_locker:
				// A ToggleButton flips its own checked state before onClick runs, so isChecked
				// being true means the user is switching the lock on.
				if(mEnableLocker.isChecked()){
					mEnableLocker.setChecked(false);
					intent.putExtra("enable", true);
					startActivityForResult(intent, _helperResultCode.RESULT_LOCKER);
				} 
				else{
					mEnableLocker.setChecked(true);
					intent.putExtra("enable", false);
					// Turning the lock off is routed through a dialog, which is given the prepared
					// intent and request code instead of starting it here.
					dialogManager.showDisableAppLockerDialog(intent, _helperResultCode.RESULT_LOCKER);
				}
				break;
			// Both views open the screen in edit mode, so it first asks for the stored password.
			case R.id.img_edit_password:
			case R.id.edit_password:
				intent.putExtra("edit", true);
				intent.putExtra("enable", true);
				startActivityForResult(intent, _helperResultCode.RESULT_LOCKER);
				break;
			}
		}
	};
}
