/*
 * Keeps login state for the app's storage accounts and saves Dropbox, Google Drive, FTP and BoxNet
 * accounts as rows in the member database through DBMember. Logging back into a saved NAS member
 * goes through init_loginExistedServer, which decodes the stored password and passes the member to
 * HelperLoginFromLibrary. The static members hold state for the whole process: the activity given
 * to the most recent constructor call, the server version, and the config fields that
 * buildUpNASConfig fills from the library's Server after each login.
 */
package com.velveza.aidata.phone.utility.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;

import as.arc.tools.des3.Des3;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.utility.helper.db.DBMember;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.Server;
import com.velveza.nasdata.R;

@SuppressLint("DefaultLocale")
public class HelperLogin
{
	private SharedPreferences mPrefs;
	/**
	 * Static, so each constructor call replaces the activity that every instance uses for dialogs
	 * and DBMember.
	 */
	private static Activity mParentActivity;

	public static final String TAG = "HelperLogin";

	boolean mDebugMode = true;

	public ProgressDialog mLogging;

	private Member mMember;
	private Member mCurrentMember;
	private boolean only_revive = false;
	private EnumFile.Actions mActions;
	private String mFolderPath;
	private Long mDbId;
	private int index_ip_list;

	private boolean mIsAlreadyLogin = false;
	private boolean mIsFullUrl;
	private boolean mIsLoginByFtp;
	private boolean mIsLoginByDropbox;
	private boolean mIsLoginByGoogleDrive;
	private boolean mIsLoginByBoxNet;

	public boolean is_copy_cloud;
	String auto_signin = "false";
	String show_port = "8000";
	public boolean isSSL = false;
	public boolean forceSSL = false;

	/**
	 * Opens the same "AiData_State" preferences as HelperSetting and takes the login tool from the
	 * application object, so the context must belong to an AiDataApp or the cast fails.
	 */
	public HelperLogin(Activity context, boolean only_revive)
	{
		mParentActivity = context;
		mPrefs = context.getSharedPreferences("AiData_State", Context.MODE_PRIVATE);
		mIsFullUrl = false;
		mIsLoginByFtp = false;
		mIsLoginByDropbox = false;
		mIsLoginByGoogleDrive = false;
		mIsLoginByBoxNet = false;
		mIsAlreadyLogin = false;
		application = (AiDataApp)context.getApplicationContext();
		loginTool = application.getLoginTool();
		this.only_revive = only_revive;
	}

	/**
	 * Same as the other constructor, but only_revive stays false.
	 */
	public HelperLogin(Activity context)
	{
		mParentActivity = context;
		mPrefs = context.getSharedPreferences("AiData_State", Context.MODE_PRIVATE);
		mIsFullUrl = false;
		mIsLoginByFtp = false;
		mIsLoginByDropbox = false;
		mIsLoginByGoogleDrive = false;
		mIsLoginByBoxNet = false;
		mIsAlreadyLogin = false;
		application = (AiDataApp)context.getApplicationContext();
		loginTool = application.getLoginTool();
	}

	public void setDbId(long id){
		mDbId = id;
	}

	/**
	 * If Des3 throws, the caller gets the input back unchanged.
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
	 * Calls Des3.createSecretKey before decoding; as with ENCODE_PW, an exception leaves the input
	 * as the result.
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

	public void setAutoSignin(String auto_signin)
	{
		this.auto_signin = auto_signin;
	}

	public void setShowPort(String show_port)
	{
		this.show_port = show_port;
	}
	/**
	 * The access token is both the account and the session id, and the host is left empty; this
	 * method adds a row on every call without looking for an existing one.
	 */
	public void setLoginByDropbox(String accessToken)
	{
		Member member = new Member(EnumMember.Type.Dropbox);
		member.setAcct(accessToken);
		member.setUserName("Dropbox");
		member.setSid(accessToken);
		member.setHost("");
		member.setHostId("Dropbox");
		DBMember dbMember = new DBMember(mParentActivity);
		dbMember.add(member);
	}

	public void setLoginByGoogleDrive(String accountName)
	{
		Member member = new Member(EnumMember.Type.GoogleDrive);
		member.setAcct(accountName);
		member.setUserName("GoogleDrive");
		member.setSid("");
		member.setHost("");
		member.setHostId("GoogleDrive");
		DBMember dbMember = new DBMember(mParentActivity);
		dbMember.add(member);
	}

	public void setLoginByFTP(Member member)
	{
		DBMember dbMember = new DBMember(mParentActivity);
		dbMember.add(member);
	}

	/**
	 * A member that already has an id is updated as it is. Otherwise an existing BoxNet row is
	 * reused: if getBoxNet returns a row with id 5, the member takes id 5, is updated, and 5 is
	 * returned; if there is no such row, the member is added and its new id is returned.
	 */
	public long setLoginByBoxNet(Member member)
	{
		DBMember dbMember = new DBMember(mParentActivity);
		Long id = member.getId();
		if (id != null)
		{
			dbMember.update(member);
		}
		else
		{
			Member boxnetMember = dbMember.getBoxNet();
			member.setHostId("BoxNet");

			if (boxnetMember != null)
			{
				member.setId(boxnetMember.getId());
				dbMember.update(member);
				id = boxnetMember.getId();
			}
			else
			{
				id = dbMember.add(member);
			}
		}
		return id;
	}

	public boolean isLoginByFtp()
	{
		return this.mIsLoginByFtp;
	}

	public boolean isLoginByDropbox()
	{
		return this.mIsLoginByDropbox;
	}

	public boolean isLoginByGoogleDrive()
	{
		return this.mIsLoginByGoogleDrive;
	}

	public boolean isLoginByBoxNet()
	{
		return this.mIsLoginByBoxNet;
	}

	public void init_loginExistedServer(Member member, boolean copyCloud, EnumFile.Actions actions, String folderPath, Member currentMember){
		this.is_copy_cloud = copyCloud;
		this.mActions = actions;
		this.mFolderPath = folderPath;
		this.mCurrentMember = currentMember;
		this.init_loginExistedServer(member);
	}

	/**
	 * The first call only creates the dialog and sets its message; a later call shows it if it is
	 * hidden. The caller's member has its password replaced in place by the decoded form.
	 */
	public void init_loginExistedServer(Member member){
		if (mLogging == null)
		{
			mLogging = new ProgressDialog(mParentActivity);
			mLogging.setMessage(mParentActivity.getString(R.string.msg_logging));

		}
		else {
			if (!mLogging.isShowing())
				mLogging.show();
		}
		member.setPw(DECODE_PW(member.getPw()));
		HelperLoginFromLibrary helperLoginFromLibrary = new HelperLoginFromLibrary();
		helperLoginFromLibrary.initLibraryLogin(mParentActivity, member);
	}

	private LoginTool loginTool;
	private AiDataApp application;

	public static String getHost(Member member)
	{
		String host;
		if (!member.getHost().contains("."))
			host = member.getHost() + ".nasddns.example" + ":" + member.getPort();
		else
		{
			if(!member.getHost().contains(":"))
				host = member.getHost() + ":" + member.getPort();
			else
				host = member.getHost();
		}
		return host;
	}

	public static String getVersion()
	{
		// The first three digits, padded with zeros: "3.5.0" gives "350", "3.2" gives "320".
		return version == null ? "0" : (version.replace(".", "") + "000").substring(0, 3);
	}

	/**
	 * Set after each login from the server; while it is null, getVersion returns "0".
	 */
	public static String version;

	public static void setVersion(String version)
	{
		HelperLogin.version = version;
	}

	/**
	 * A copy for the whole process of the last logged-in server's details; buildUpNASConfig
	 * overwrites all of these fields together.
	 */
	public static String config_hostid;
	public static String config_account;
	public static String config_isadministrators;
	public static String config_isAdminGroup;
	public static String config_osbit;
	public static String config_chassis;
	public static String config_haslcm;
	public static String config_hasotbakup;
	public static String config_platform;
	public static String config_serial;
	public static String config_model;
	public static String config_lanport;
	public static String config_sataport;
	public static String config_satabay;
	public static String config_version;
	public static String config_isfromlocal;
	public static String config_islocal;

	/**
	 * config_hostid takes the server's MAC, which is the value HelperLoginFromLibrary compares
	 * with a member's host id.
	 */
	public static void buildUpNASConfig(Server server)
	{
		config_account = server.getAccount();
		config_isadministrators = server.getIsadministrators();
		config_isAdminGroup = server.getIsAdminGroup();
		config_osbit = server.getOsbit();
		config_chassis = server.getChassis();
		config_haslcm = server.getHaslcm();
		config_hasotbakup = server.getHasotbakup();
		config_model =  server.getModel();
		config_serial = server.getSerial();
		config_hostid = server.getMac();
		config_platform = server.getPlatform();
		config_lanport = server.getLanport();
		config_sataport = server.getSataport();
		config_satabay = server.getSatabay();
		config_isfromlocal = server.getIsfromlocal();
		config_islocal = server.getIslocal();
		config_version = server.getVersion();
	}



}
