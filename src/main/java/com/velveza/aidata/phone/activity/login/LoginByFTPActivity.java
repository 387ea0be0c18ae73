/*
 * Collects FTP connection settings (host, port, account, password, encryption, transfer mode and
 * an anonymous flag) and hands them to HelperFTP to log in. onCreate binds the views, then wires
 * the choice dialogs, anonymous toggle and sign-in handlers, then fills the two spinners. The
 * dialogs and the spinners both write the same selection indices, mSelectedEncry and
 * mSelectedTransMode, which actLogin passes on as plain ints. Login starts from the sign-in button
 * or the login menu item and goes ahead only when checkInput accepts the fields; otherwise a toast
 * reports an input error.
 */
package com.velveza.aidata.phone.activity.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.velveza.aidata.phone.activity.BaseActivity;
import com.velveza.aidata.phone.enumeration.EnumFtp;
import com.velveza.aidata.phone.utility.helper.HelperFTP;
import com.velveza.nasdata.R;

public class LoginByFTPActivity extends BaseActivity {
	private Spinner spinner_encry;
	private Spinner spinner_trans_mode;

	private ImageButton mBtnSignIn;
	private TextView mTitle;

	private Button mBtnEncry;
	private Button mBtnTransMode;
	private ToggleButton mTglbtnIsAynon;
	private EditText mEdtHost, mEdtPort, mEdtAcct, mEdtPw;

	/**
	 * Position of the accepted choice in EnumFtp.Encryption.values(), which is the order both
	 * adapters use. It starts at 0 and reaches HelperFTP unchanged, so reordering the enum changes
	 * what each stored index means.
	 */
	private int mSelectedEncry = 0;
	/**
	 * Same scheme as mSelectedEncry, but over EnumFtp.TransferMode.values().
	 */
	private int mSelectedTransMode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before setView looks up views. setContext and
		// setSpinnerAdapters both use the fields setView fills, so the three calls must stay in
		// this order.
		setContentView(R.layout.activity_login_by_ftp);

		setView();
		setContext();
		setSpinnerAdapters();
	}

	private void setView() {
		spinner_trans_mode = (Spinner) findViewById(R.id.spinner_trans_mode);
		spinner_encry = (Spinner) findViewById(R.id.spinner_encry);

		mTitle = (TextView) findViewById(R.id.txt_header_title);
		mBtnSignIn = (ImageButton) findViewById(R.id.btn_sign_in);

		mEdtHost = (EditText) findViewById(R.id.edt_add_cloud_ftp_host);
		mEdtPort = (EditText) findViewById(R.id.edt_add_cloud_ftp_port);
		mEdtAcct = (EditText) findViewById(R.id.edt_add_cloud_ftp_username);
		mEdtPw = (EditText) findViewById(R.id.edt_add_cloud_ftp_password);

		mTglbtnIsAynon = (ToggleButton) findViewById(R.id.tglbtn_add_cloud_ftp_is_aynonmous);

		mBtnEncry = (Button) findViewById(R.id.btnspn_add_cloud_ftp_encry);
		mBtnTransMode = (Button) findViewById(R.id.btnspn_add_cloud_ftp_trans_mode);
	}

	private void setContext() {
		mTitle.setText(getString(R.string.title_ftp));

		// The adapter is built straight from values(), so the dialog's `which` matches the index
		// stored in mSelectedEncry. The dialog opens with the current index pre-checked.
		final ArrayAdapter<EnumFtp.Encryption> encryAdapter = new ArrayAdapter<EnumFtp.Encryption>(this,
				android.R.layout.simple_spinner_dropdown_item, EnumFtp.Encryption.values());
		mBtnEncry.setText(EnumFtp.Encryption.getKey(mSelectedEncry).toString());
		mBtnEncry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(LoginByFTPActivity.this).setSingleChoiceItems(encryAdapter, mSelectedEncry,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								EnumFtp.Encryption encry = encryAdapter.getItem(which);
								// Choosing the Cancel entry closes the dialog and leaves both the
								// label and the index as they were. Any other pick updates both;
								// for example, tapping the third row stores 2.
								if (!encry.equals(EnumFtp.Encryption.Cancel)) {
									mBtnEncry.setText(encry.toString());
									mSelectedEncry = which;
								}
								dialog.dismiss();
							}
						}).create().show();
			}
		});

		final ArrayAdapter<EnumFtp.TransferMode> transModeAdapter = new ArrayAdapter<EnumFtp.TransferMode>(this,
				android.R.layout.simple_spinner_dropdown_item, EnumFtp.TransferMode.values());
		mBtnTransMode.setText(EnumFtp.TransferMode.getKey(mSelectedTransMode).toString());
		mBtnTransMode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(LoginByFTPActivity.this).setSingleChoiceItems(transModeAdapter,
						mSelectedTransMode, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Same Cancel rule as the encryption dialog, applied to the
								// transfer mode.
								EnumFtp.TransferMode mode = transModeAdapter.getItem(which);
								if (!mode.equals(EnumFtp.TransferMode.Cancel)) {
									mBtnTransMode.setText(mode.toString());
									mSelectedTransMode = which;
								}
								dialog.dismiss();
							}
						}).create().show();
			}
		});

		// When checked, the account is set to "anonymous", the password is cleared, and both
		// fields are locked. When unchecked, both fields are cleared and unlocked, so an account
		// typed before the toggle was used is not restored.
		mTglbtnIsAynon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mEdtAcct.setText("anonymous");
					mEdtPw.setText("");

					mEdtAcct.setEnabled(false);
					mEdtPw.setEnabled(false);
				} else {
					mEdtAcct.setText("");
					mEdtPw.setText("");

					mEdtAcct.setEnabled(true);
					mEdtPw.setEnabled(true);
				}
			}
		});

		mBtnSignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actLogin();
			}
		});
	}

	private void actLogin() {
		String service = mEdtHost.getText().toString().trim();
		String port = mEdtPort.getText().toString().trim();
		String id = mEdtAcct.getText().toString().trim();
		// The password is taken exactly as typed, without trimming, so leading and trailing spaces
		// are part of it.
		String pw = mEdtPw.getText().toString();
		boolean isAnonymous = mTglbtnIsAynon.isChecked();

		if (!checkInput(service, port, id, pw, isAnonymous))
			actLoginFailed();
		else {
			// This parse cannot fail here, because checkInput has already parsed the same trimmed
			// string successfully.
			int portNo = Integer.parseInt(port);
			HelperFTP ftp = HelperFTP.getIntence(service, portNo, id, pw, mSelectedEncry);
			ftp.setTransMode(mSelectedTransMode);
			ftp.login(this, ftp);
		}
	}

	private boolean checkInput(String service, String port, String userId, String password, boolean isAnonymous) {
		boolean valid = false;

		// To be valid, the host and port must be non-empty, and unless the login is anonymous the
		// account and password must be too. The port must also parse as an int: "21" passes, while
		// "21a" or "99999999999" (overflow) throws, and valid stays false.
		if (!service.equals("") && !port.equals("") && (isAnonymous || (!userId.equals("") && !password.equals(""))))
			try {
				Integer.parseInt(port);
				valid = true;
			} catch (NumberFormatException e) {
			}

		return valid;
	}

	private void actLoginFailed() {
		Toast.makeText(this, getString(R.string.msg_login_input_error), Toast.LENGTH_LONG).show();
	}

	private void setSpinnerAdapters() {
		// Both adapters set button text through listeners, so they run after setView.
		setEncryAdapter();
		setTransModeAdapter();
	}

	private void setEncryAdapter() {

		EnumFtp.Encryption mode[] = EnumFtp.Encryption.values();
		final ArrayAdapter<EnumFtp.Encryption> adapter = new ArrayAdapter<EnumFtp.Encryption>(this,
				R.layout.spinner_textview);
		adapter.setDropDownViewResource(R.layout.spinner_textview_dropdown);
		// The adapter starts empty and is filled in values() order, so a spinner position matches
		// the index scheme the dialogs use.
		for (int i = 0; i < mode.length; i++) {
			adapter.add(mode[i]);
		}
		spinner_encry.setAdapter(adapter);

		spinner_encry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Spinner picks follow the dialog rule: Cancel is ignored, and any other item
				// updates the button label and the stored index.
				EnumFtp.Encryption encry = adapter.getItem(position);
				if (!encry.equals(EnumFtp.Encryption.Cancel)) {
					mBtnEncry.setText(encry.toString());
					mSelectedEncry = position;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		for (int i = 0; i < mode.length; i++)
			if (mode[i].equals("Normal")) {
				spinner_encry.setSelection(i);
			}
	}

	private void setTransModeAdapter() {

		EnumFtp.TransferMode mode[] = EnumFtp.TransferMode.values();
		
		final ArrayAdapter<EnumFtp.TransferMode> adapter = new ArrayAdapter<EnumFtp.TransferMode>(this,
				R.layout.spinner_textview);
		adapter.setDropDownViewResource(R.layout.spinner_textview_dropdown);
		
		for (int i = 0; i < mode.length; i++) {
			adapter.add(mode[i]);
		}
		
		spinner_trans_mode.setAdapter(adapter);
		spinner_trans_mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Transfer-mode counterpart of the encryption spinner listener, with the same
				// Cancel rule.
				EnumFtp.TransferMode mode = adapter.getItem(position);
				if(!mode.equals(EnumFtp.TransferMode.Cancel)){
					mBtnTransMode.setText(mode.toString());
					mSelectedTransMode = position;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		for (int i = 0; i < mode.length; i++)
			if (mode[i].equals("Activity")) {
				spinner_trans_mode.setSelection(i);
			}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.action_menu_login, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item closes the screen, and the login item runs the same path as the sign-in
		// button. Either way, the superclass result is returned.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_login:
			actLogin();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
