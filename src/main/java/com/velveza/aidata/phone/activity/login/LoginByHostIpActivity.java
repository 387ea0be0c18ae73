/*
 * Builds a Member from the host, account, password, port, description and the SSL and auto-sign-in
 * toggles, then passes it to HelperLoginFromLibrary for a host/IP login. Intent extras set the
 * starting state. An "ip" extra, with HTTP/HTTPS flags and ports, prefills the host and port and
 * may lock the SSL toggle. A "member" extra fills every field for editing and decodes the stored
 * password. The SSL toggle keeps the port hint, and for prefilled hosts the port text, matched to
 * the chosen protocol; an empty port field falls back to that hint at login.
 */
package com.velveza.aidata.phone.activity.login;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import as.arc.tools.des3.Des3;

import com.velveza.aidata.phone.activity.BaseActivity;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.utility.helper.HelperLogin;
import com.velveza.aidata.phone.utility.helper.HelperLoginFromLibrary;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.Server;
import com.velveza.nasdata.R;

import javax.jmdns.ServiceEvent;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class LoginByHostIpActivity extends BaseActivity {
	private TextView mTitle;
	private ImageButton mBtnSignIn;
	private EditText mEdtUserName, mEdtPw, mEdtDescri, mEdtHostIp, mEdtPort;
	private ToggleButton mEnableAutoSignin, mEnableSSL;

	private Boolean mIsNas;
	private HelperLogin mLogin;
	private ServiceEvent mEvent = null;
	private Member mMember;

	private boolean fromBonjour = false;

	/**
	 * Keeps ssl_only in step with the toggle and sets the port hint to 8001 for SSL and 8000
	 * otherwise. If the port field has text and the host came from extras, that text is replaced
	 * with the HTTPS or HTTP port from the extras. setChecked calls made after the listener is
	 * attached run it whenever the checked state actually changes.
	 */
	CompoundButton.OnCheckedChangeListener checkedChangedListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			ssl_only = isChecked;

			if (mEdtPort.getText().toString().equalsIgnoreCase("")) {

				if (isChecked)
					mEdtPort.setHint("8001");
				else
					mEdtPort.setHint("8000");
			} else {
				if (isChecked) {
					mEdtPort.setHint("8001");
					if (fromBonjour)
						mEdtPort.setText(portHttps);
				} else {
					mEdtPort.setHint("8000");
					if (fromBonjour)
						mEdtPort.setText(portHttp);
				}
			}
		}
	};

	/**
	 * ssl_only is the value written to the Member. auto is set only by setEditInfo.
	 */
	boolean ssl_only = false;
	boolean auto = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_by_host_ip);

		mLogin = new HelperLogin(this);

		setView();

		mIsNas = getIntent().getExtras().getBoolean("cloud_is_nas", false);
		if (mIsNas) {
			if (mEvent != null)
				setContextByNas();
			else
				setContext();
		} else
			setContext();

		// A "member" extra means an existing entry is being edited, so its values overwrite
		// whatever setView prefilled.
		if (getIntent().getSerializableExtra("member") != null)
			mMember = (Member) getIntent().getSerializableExtra("member");
		else
			mMember = null;
		if (mMember != null) {
			// Edit
			setEditInfo();
		}

	}

	private void setEditInfo() {
		mEdtHostIp.setText(mMember.getHost());
		// A stored host may carry ":port". Only the part before the first colon is shown, so
		// "host.example:8000" becomes "host.example"; the port field is filled separately from
		// getPort().
		if (mMember.getHost().contains(":"))
			mEdtHostIp.setText(mMember.getHost().substring(0, mMember.getHost().indexOf(":")));
		mEdtUserName.setText(mMember.getAcct());
		mEdtPw.setText(DECODE_PW(mMember.getPw()));
		mEdtDescri.setText(mMember.getDescription());
		mEdtPort.setText(String.valueOf(mMember.getPort()));

		// Stored flags are strings compared without regard to case. ssl_only is re-read afterwards
		// because setChecked runs the listener only when the state changes.
		mEnableSSL.setChecked(mMember.getSSLOnly().equalsIgnoreCase("true"));
		mEnableAutoSignin.setChecked(mMember.getAutoSignin().equalsIgnoreCase("true"));
		ssl_only = mEnableSSL.isChecked();
		auto = mEnableAutoSignin.isChecked();
	}

	private void setView() {
		mTitle = (TextView) findViewById(R.id.txt_header_title);
		mBtnSignIn = (ImageButton) findViewById(R.id.btn_sign_in);
		mEdtHostIp = (EditText) findViewById(R.id.edt_host_ip);
		mEdtUserName = (EditText) findViewById(R.id.edt_username);
		mEdtPw = (EditText) findViewById(R.id.edt_password);
		mEdtDescri = (EditText) findViewById(R.id.edt_description);
		mEdtPort = (EditText) findViewById(R.id.edt_port);
		mEnableAutoSignin = (ToggleButton) findViewById(R.id.auto_toggle);

		mEnableSSL = (ToggleButton) findViewById(R.id.ssl_toggle);
		mEnableSSL.setOnCheckedChangeListener(checkedChangedListener);

		// The "ip" extra marks a host supplied by the caller. fromBonjour lets the SSL listener
		// swap in the extras' ports later.
		if (getIntent() != null && getIntent().getStringExtra("ip") != null) {
			String ip = getIntent().getExtras().getString("ip");

			getIntent().getExtras().getString("port");

			mEdtHostIp.setText(ip);

			fromBonjour = true;
			enableHttp = getIntent().getExtras().getString("httpenabled");
			enableHttps = getIntent().getExtras().getString("httpsenabled");
			portHttp = getIntent().getExtras().getString("httpport");
			portHttps = getIntent().getExtras().getString("httpsport");
			// If HTTP is enabled ("yes" in any case), the HTTP port is used with SSL off;
			// otherwise the HTTPS port is used with SSL on.
			if (enableHttp.toLowerCase().equalsIgnoreCase("yes")) {
				mEdtPort.setText(portHttp);
				mEnableSSL.setChecked(false);
			} else {
				mEdtPort.setText(portHttps);
				mEnableSSL.setChecked(true);
			}

			// Unless both protocols are flagged "Yes", the SSL toggle is disabled and dimmed, so
			// the protocol chosen above cannot be switched.
			if (!enableHttps.equalsIgnoreCase("Yes") || !enableHttp.equalsIgnoreCase("Yes")) {
				mEnableSSL.setEnabled(false);
				mEnableSSL.setAlpha(.5f);
			}

			mEdtUserName.requestFocus();

		}
	}

	String enableHttp;
	String enableHttps;
	String portHttp;
	String portHttps;

	private void setContext() {
		mTitle.setText(getString(R.string.title_velveza));

		mBtnSignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actLogin();
			}
		});

	}

	private void setContextByNas() {
		mTitle.setText(getString(R.string.title_velveza));

		mEdtHostIp.setText(mEvent.getInfo().getHostAddress() + String.valueOf(mEvent.getInfo().getPort()));

		mBtnSignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actLogin();
			}
		});

	}

	/**
	 * The text is passed through Des3.encode. If any exception occurs, the stack trace is printed
	 * and the input is returned unchanged.
	 */
	public String ENCODE_PW(String pw) {
		try {
			pw = Des3.encode(pw);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pw;
	}

	/**
	 * Calls Des3.createSecretKey before decoding. On failure, the stored text is returned as-is.
	 */
	public String DECODE_PW(String pw) {
		Des3.createSecretKey();
		try {
			pw = Des3.decode(pw);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pw;
	}

	private void actLogin() {
		actLibraryLogin();
	}

	private void actLibraryLogin() {
		String id = mEdtHostIp.getText().toString(), name = mEdtUserName.getText().toString(), pw = mEdtPw.getText()
				.toString();

		// No addresses are collected here, so the stored IP array is whatever convertArrayToString
		// produces for zero entries.
		String ipArray[] = new String[0];

		Member member = new Member(EnumMember.Type.Velveza);
		member.setHost(mEdtHostIp.getText().toString().toLowerCase());
		member.setAcct(mEdtUserName.getText().toString().toLowerCase());
		member.setPw(ENCODE_PW(mEdtPw.getText().toString()));
		// An empty port falls back to the hint the SSL listener maintains: "8001" with SSL on,
		// "8000" otherwise. The same value goes into both port and show-port.
		member.setPort(mEdtPort.getText().toString().equalsIgnoreCase("") ? mEdtPort.getHint().toString() : mEdtPort
				.getText().toString());
		member.setShowPort(mEdtPort.getText().toString().equalsIgnoreCase("") ? mEdtPort.getHint().toString() : mEdtPort
				.getText().toString());
		member.setDescription(mEdtDescri.getText().toString().trim());
		member.setUserName(mEdtHostIp.getText().toString().toLowerCase());
		member.setSSLOnly(ssl_only ? "true" : "false");
		member.setAutoSignin(mEnableAutoSignin.isChecked() ? "true" : "false");

		member.setIpArray(LoginTool.convertArrayToString(ipArray));
		member.setLoginType(Server.LOGINTYPE.HOSTIP.name());

		// The member is built first, but it is used only if the host, account and password, as
		// typed, are all non-empty. The port and description are not checked.
		if (!chkInput(id, name, pw))
			Toast.makeText(this, getString(R.string.msg_login_input_error), Toast.LENGTH_LONG).show();
		else {
			HelperLoginFromLibrary helperLoginFromLibrary = new HelperLoginFromLibrary();
			helperLoginFromLibrary.initLibraryLogin(this, member);
		}
	}
	
	private boolean chkInput(String id, String username, String password) {
		boolean valid = true;

		if (id.equals("") || username.equals("") || password.equals(""))
			valid = false;
		return valid;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.action_menu_login, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Same menu handling as the sign-in button: home closes the screen, and the login item
		// runs actLogin.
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
