/*
 * Four-digit password entry screen that sets, checks or changes the app lock password and returns
 * the outcome to its caller. Keystrokes go into a hidden EditText, and a TextWatcher copies each
 * character into one of four boxes. When the fourth character arrives, the "edit" and "enable"
 * extras select one of three flows: enable (enter twice), disable (enter once to match the stored
 * password) or edit (match the stored one, then enter a new one twice). The fields password,
 * confirm_password and new_password carry progress between entries. Every flow that succeeds ends
 * in setResultFinish.
 */
package com.velveza.aidata.phone.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velveza.aidata.phone.activity.BaseActivity;
import com.velveza.nasdata.R;

public class SettingsLockerPassword extends BaseActivity implements View.OnClickListener{
	TextView locker_text;
	ImageView img_back;
	EditText hidden_pw;
	TextView pw1, pw2, pw3, pw4;
	boolean new_password = false;
	String password = "";
	String confirm_password = "";
	/**
	 * These six codes match the case labels of setLockerText.
	 */
	int locker_enter_password = 1;
	int locker_enter_password_again = 2;
	int locker_password_incorrect = 3;
	int locker_enter_ori_password = 4;
	int locker_enter_new_password = 5;
	int locker_enter_new_password_again = 6;
	boolean enable_password;
	boolean edit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_password_editor);
		setView();
		setTitle();
		pwListener();
		// getExtras must not be null; both callers always put both extras, and a missing key reads
		// as false.
		enable_password = getIntent().getExtras().getBoolean("enable");
		edit = getIntent().getExtras().getBoolean("edit");
		if(edit)
			setLockerText(locker_enter_ori_password);
		else
			setLockerText(locker_enter_password);
	} 
	
	private void setView(){
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		pw1 = (TextView) findViewById(R.id.pw1);
		pw2 = (TextView) findViewById(R.id.pw2);
		pw3 = (TextView) findViewById(R.id.pw3);
		pw4 = (TextView) findViewById(R.id.pw4);
		pw1.setOnClickListener(this);
		pw2.setOnClickListener(this);
		pw3.setOnClickListener(this);
		pw4.setOnClickListener(this);
		hidden_pw = (EditText) findViewById(R.id.hidden_et);
		locker_text = (TextView) findViewById(R.id.locker_text);
	}
	
	private void setTitle(){
		setTitle(getString(R.string.title_settings));
		TextView txtTitle = (TextView) findViewById(R.id.txt_header_title); 
		txtTitle.setText(getString(R.string.title_pw_locker));
	}
	
	private void setLockerText(int string_type){
		switch(string_type){
		case 1:
			locker_text.setText(getString(R.string.locker_enter_password));
			break;
		case 2:
			locker_text.setText(getString(R.string.locker_enter_password_again));
			break;
		case 3:
			locker_text.setText(getString(R.string.locker_password_incorrect));
			break;
		case 4:
			locker_text.setText(getString(R.string.locker_enter_ori_password));
			break;
		case 5:
			locker_text.setText(getString(R.string.locker_enter_new_password));
			break;
		case 6:
			locker_text.setText(getString(R.string.locker_enter_new_password_again));
			break;
		}
		// setSelected(true) is needed for the marquee to scroll a prompt too long for one line.
		locker_text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		locker_text.setSingleLine();
		locker_text.setMarqueeRepeatLimit(-1);
		locker_text.setHorizontallyScrolling(true);
		locker_text.setSelected(true);
	}
	
	public void goBack(View v){
		finish();
	}
	
	private void pwListener(){
		
		hidden_pw.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				pw1.requestFocus();
				String pw = hidden_pw.getText().toString();
				// Each case only writes boxes from its own position onward, and earlier boxes keep
				// what shorter lengths wrote. Lengths above four match no case and change nothing.
				switch(pw.length()){
				case 0:
					pw1.setText("");
					pw2.setText("");
					pw3.setText("");
					pw4.setText("");
					break;
				case 1:
					pw1.setText(pw.substring(0, 1));
					pw2.setText("");
					pw3.setText("");
					pw4.setText("");
					break;
				case 2:
					
					pw2.setText(pw.substring(1, 2));
					pw3.setText("");
					pw4.setText("");
					break;
				case 3:
					pw3.setText(pw.substring(2, 3));
					pw4.setText("");
					break;
				case 4:
					pw4.setText(pw.substring(3, 4));
					// Example edit flow with stored "1234": typing 1234 calls new_password, typing
					// 5678 stores it and asks again, and typing 5678 returns enable true with
					// "5678".
					if(edit){
						if(new_password){
							// An empty password marks the first entry of the new password.
							if(password.equalsIgnoreCase("")){
								password = pw;
								// Clearing the field fires onTextChanged again with length 0,
								// which blanks all four boxes for the next entry.
								hidden_pw.setText("");
								setLockerText(locker_enter_new_password_again);
							}else{
								confirm_password = pw;
								if(password.equalsIgnoreCase(confirm_password))
									setResultFinish(true, password);
								else
									password_incorrect();
							}
						}else{
							password = _setting.getAppLockPassword();
							if(pw.equalsIgnoreCase(password)){
								new_password();
							}else
								password_incorrect();
						}
					}else{
						// Example disable flow: with stored "4321", typing 4321 returns enable
						// false with ""; any other input resets and shows the incorrect prompt.
						if(password.equalsIgnoreCase("")){
							password = pw;
							if(enable_password){   //enable app lock
								hidden_pw.setText("");
								setLockerText(locker_enter_password_again);
							}else{  //disable app lock
								if(password.equalsIgnoreCase(_setting.getAppLockPassword()))
									setResultFinish(false, "");
								else
									password_incorrect();
							}
						}else{
							// Only the enable flow gets here, because the disable branch either
							// finishes or clears password through password_incorrect.
							confirm_password = pw;
							if(password.equalsIgnoreCase(confirm_password))
								setResultFinish(true, password);
							else
								password_incorrect();
						}
					}
					break;
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
	
	private void setResultFinish(boolean enable, String password){
		Intent intent = new Intent();
		intent.putExtra("password", password);
		intent.putExtra("enable", enable);
		// The caller checks for RESULT_LOCKER, not RESULT_OK, as its result code.
		setResult(_helperResultCode.RESULT_LOCKER, intent);
		finish();
	}
	
	/**
	 * Restarts the current phase only: new_password stays set, so a mismatch while entering a new
	 * password asks for the new one again, not the old one.
	 */
	private void password_incorrect(){
		password = "";
		confirm_password = "";
		hidden_pw.setText("");
		setLockerText(locker_password_incorrect);
	}
	
	private void new_password(){
		new_password = true;
		password = "";
		confirm_password = "";
		hidden_pw.setText("");
		setLockerText(locker_enter_new_password);
	}
	
	/**
	 * Tapping any digit box shows the hidden field and asks for the soft keyboard so typing
	 * reaches the watcher.
	 */
	@Override
	public void onClick(View v) {
		hidden_pw.setVisibility(View.VISIBLE);
		hidden_pw.requestFocus();
		hidden_pw.setSelected(true);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(hidden_pw, InputMethodManager.SHOW_IMPLICIT);
	}
	
}
