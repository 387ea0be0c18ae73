/*
 * Shows a form for a cloud-id login, with id, user, password, description, port, an SSL toggle and
 * an auto-sign-in toggle. When started with a serialized "member" extra, setView prefills the
 * fields from it and decrypts the stored password with Des3. The button and the action-menu item
 * both run actLogin, which validates the input and passes the display port and auto-sign-in flag
 * to HelperLogin. actLibraryLogin then builds a new Member from the field texts, with the password
 * encrypted again, and hands it to HelperLoginFromLibrary. The SSL toggle keeps ssl_only in step
 * and switches the port hint.
 */
package com.velveza.aidata.phone.activity.login;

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
import com.velveza.aidata.phone.module.api.login.params.ParamAiDataLogin;
import com.velveza.aidata.phone.utility.helper.HelperLogin;
import com.velveza.aidata.phone.utility.helper.HelperLoginFromLibrary;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.Server;
import com.velveza.nasdata.R;

public class LoginByCloudIdActivity extends BaseActivity {

	//
	// Member variable
	//__________________________________________________________________________________________________
	private TextView				mTitle							;

	private ImageButton				mBtnSignIn						;

	private ToggleButton			mEnableSSL						;
	private ToggleButton			mEnableAutoSignin				;

	private EditText				mEdtId							;
	private EditText				mEdtUserAcct					;
	private EditText				mEdtPw							;
	private EditText				mEdtDescri						;
	private EditText				mEdtPort						;

	private HelperLogin				mLogin							;
	/**
	 * Mirrors the SSL toggle; the listener and setView keep it in step, and actLogin uses it to
	 * choose the default port.
	 */
	boolean ssl_only = false		;
	/**
	 * The member being edited, or null for a new login; when set, its database id goes to
	 * HelperLogin before login.
	 */
	private Member mMember			;





    @Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_by_cloud_id);
		mLogin = new HelperLogin(this);
		if(getIntent().getSerializableExtra("member") != null){
			mMember = (Member) getIntent().getSerializableExtra("member");
		}else{
			mMember = null;
		}
		setView()	;
		setContext();
		
	}

    //
	// public function
	//__________________________________________________________________________________________________
    public String DECODE_PW(String pw){
		// Sets up the key before decoding; on any failure the input comes back unchanged.
		Des3.createSecretKey();
		try 
		{
			pw = Des3.decode(pw);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return pw;

	}
	
	public String ENCODE_PW(String pw){
		try 
		{
			// On any failure the input comes back unchanged.
			pw = Des3.encode(pw);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return pw;

	}
	
	//
	// Private function
	//__________________________________________________________________________________________________
	private void setView(){
		mTitle				=	(TextView)		findViewById( R.id.txt_header_title )		;
		mBtnSignIn			=	(ImageButton) 	findViewById( R.id.btn_sign_in )			;
		mEdtId				= 	(EditText) 		findViewById( R.id.edt_cloud_id )			;
		mEdtUserAcct		= 	(EditText) 		findViewById( R.id.edt_username )			;
		mEdtPw				= 	(EditText) 		findViewById( R.id.edt_password )			;
		mEdtDescri			= 	(EditText) 		findViewById( R.id.edt_description )		;
		mEdtPort			= 	(EditText) 		findViewById( R.id.edt_port )				;

		mEnableAutoSignin	=	(ToggleButton) 	findViewById( R.id.auto_toggle )  			;
		mEnableSSL			=	(ToggleButton) 	findViewById( R.id.ssl_toggle ) 			;
		
		// The listener is attached before the setChecked calls below, so prefilling the SSL state
		// also updates the port hint whenever that state actually changes.
		mEnableSSL.setOnCheckedChangeListener(checkedChangedListener);
		if(mMember!=null){
			if(mMember.getHost().contains("127.0.0.1")){
				mEdtId.setText(mMember.getCloudId());
			}else{
				mEdtId.setText(mMember.getHost());
			}
			
			mEdtUserAcct.setText(mMember.getAcct());
			mEdtPw.setText(DECODE_PW(mMember.getPw()));
			mEdtDescri.setText(mMember.getDescription()	);
			mEdtPort.setText(String.valueOf(mMember.getPort()));
			mEnableSSL.setChecked(mMember.getSSLOnly().equalsIgnoreCase("true"));
			mEnableAutoSignin.setChecked(mMember.getAutoSignin().equalsIgnoreCase("true"))	;
			// Needed because the listener fires only when the checked state changes, not when it
			// is already equal.
			ssl_only = mEnableSSL.isChecked();
		}
		
		
	}
	
	private void setContext(){
		
		mTitle.setText(getString(R.string.title_velveza));
		mBtnSignIn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Disabled to block repeated taps; it is enabled again only when validation fails.
				mBtnSignIn.setClickable(false);
				actLogin();
			}
		});
		
	}
	
	private void actLogin(){
		String	host	;
		String	acct	;
		String	pw		;
		String	showport;
		String	auto_signin;
        String  port     ; 
			
		host		= mEdtId.getText().toString();
		acct		= mEdtUserAcct.getText().toString();
		pw			= mEdtPw.getText().toString();
		mEdtDescri.getText().toString();
		port			= mEdtPort.getText().toString();

        // Auto-Signin switch
		auto_signin	    = mEnableAutoSignin.isChecked()?"true":"false"  ;
		acct		= acct.toLowerCase();
		// An empty port field gives display port "8001" with SSL or "8000" without; a typed port
		// is used as it is.
		showport			= port.equalsIgnoreCase("")?(ssl_only?"8001":"8000"):port;
		mLogin.setShowPort(showport);
		mLogin.setAutoSignin(auto_signin);
		
		// strip a trailing ":port" from the host
		if(host.contains(":")){
			if(port.equalsIgnoreCase("")){
				
				port			= host.substring(host.lastIndexOf(":")+1);
				
			}
			host			= host.substring(0,host.lastIndexOf(":"));
			
		}
		
		port			= ssl_only?"8001":"8000";
		
		// Validation uses the lowercased account and the host with any port suffix stripped.
		if(chkInput(host, acct, pw)){
			
			if(mMember!=null){
				mLogin.setDbId(mMember.getId());
			}
			
			actLibraryLogin();
		}else{
			mBtnSignIn.setClickable(true);
			Toast.makeText(
					LoginByCloudIdActivity.this,
					getString(R.string.msg_login_input_error),
					Toast.LENGTH_LONG).show();
		}
		
	}
	
	
	private void actLibraryLogin(){
		String []ipArray = new String[0];
		Member member = new Member(EnumMember.Type.Velveza);
		
		// The member is built from the field texts read again here, not from actLogin's locals, so
		// host and account are lowercased once more.
		member.setHost(mEdtId.getText().toString().toLowerCase());
		member.setAcct(mEdtUserAcct.getText().toString().toLowerCase());
		member.setPw(ENCODE_PW(mEdtPw.getText().toString()));
		// An empty port field falls back to the current hint, which the SSL listener may have set
		// to "8001" or "8000".
		member.setPort(
				mEdtPort.getText().toString().equalsIgnoreCase("")?
				mEdtPort.getHint().toString():
				mEdtPort.getText().toString());
		member.setShowPort(
				mEdtPort.getText().toString().equalsIgnoreCase("")?
				mEdtPort.getHint().toString():
				mEdtPort.getText().toString());
		member.setDescription(mEdtDescri.getText().toString().trim());
		member.setUserName(mEdtId.getText().toString().toLowerCase());
		member.setSSLOnly(ssl_only?"true":"false");
		member.setAutoSignin(mEnableAutoSignin.isChecked()?"true":"false");
		member.setIpArray(LoginTool.convertArrayToString(ipArray));
		member.setLoginType(Server.LOGINTYPE.CLOUD.name());
		HelperLoginFromLibrary helperLoginFromLibrary = new HelperLoginFromLibrary();
		helperLoginFromLibrary.initLibraryLogin(this, member);

	}

	private boolean chkInput(String host, String acct, String pw){
        // Rejects a blank host or account, or an empty password (spaces alone count), and any id
        // that countSplitIdPart splits into more than two parts.
        return !(host.trim().equals("") || acct.trim().equals("") || pw.equals(""))
                && ParamAiDataLogin.countSplitIdPart(host.trim()) <=2;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = new MenuInflater(this) ;
    	inflater.inflate(R.menu.action_menu_login, menu) ; 
    	return super.onCreateOptionsMenu(menu) ; 
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// The login menu item runs the same actLogin path as the button but does not disable the
    	// button first.
    	switch (item.getItemId())
    	{
	        case android.R.id.home : 
	            this.finish() ;
	        	break ; 
	        case R.id.action_login: 
	        	actLogin() ;
	        	break ; 
    	}
    	return super.onOptionsItemSelected(item) ; 
    }
	
	
	CompoundButton.OnCheckedChangeListener checkedChangedListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			ssl_only = isChecked;
			// The hint changes only while the port field is empty, so a typed port is never
			// overridden.
			if(mEdtPort.getText().toString().equalsIgnoreCase("")){
				if(isChecked){
					mEdtPort.setHint("8001");
				}else{
					mEdtPort.setHint("8000");
				}
			}
		}
	};

	
}
