/*
 * Lists the saved member accounts for one host id, read through DBMember, and lets the user either
 * log in with one or, in edit mode, open a login form for it or delete it. onCreate runs init,
 * findViews and setViews in that order: init reads the intent extras and builds the adapter, and
 * setViews needs both the views and the adapter. In normal mode, tapping a row records the member
 * id in the application and starts HelperLogin, adding a copy action when a folder path extra is
 * present. The sign_out task sends a logout request over GET or HTTPS, chosen by the member's
 * SSL-only flag.
 */
package com.velveza.aidata.phone.activity.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import biz.mosil.webtools.WebTools;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.enumeration.EnumAct;
import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.login.params.ParamAiDataLogin;
import com.velveza.aidata.phone.utility.helper.HelperDialog;
import com.velveza.aidata.phone.utility.helper.HelperLogin;
import com.velveza.aidata.phone.utility.helper.db.DBMember;
import com.velveza.nasdata.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses the lint warning caused by inflating list rows with a null parent in getView.
 */
@SuppressLint("InflateParams")
public class AccountChooser extends Activity {
	
	private static final String TAG = AccountChooser.class.getName();

	//
	// public static define
	//__________________________________________________________________________________________________
	public static String SERVER_HOST_ID          	= "server_host_id";
	/**
	 * These keys name intent extras read in init and in the row click handler; the caller supplies
	 * the host id, description, server name and edit flag.
	 */
	public static String SERVER_DESCRIPTION 		= "server_description";
	public static String SERVER_NAME          		= "server_name";
	public static String SERVER_EDIT_MODE          	= "server_edit_mode";
	public static String SERVER_PRE_MEMBER	     	= "server_pre_member";
	public static String SERVER_FOLDER_PATH	     	= "server_folder_path";
	public static String SERVER_CURRENT_MEMBER 	   	= "server_current_member";	
	/**
	 * Static and mutable, so one value is shared across the process; init sets it to true each
	 * time this screen opens.
	 */
	public static boolean SERVER_MULTIPLE_ACCOUNT = false;

	//
	// member variable
	//__________________________________________________________________________________________________
	private ListView				mListView				;
	/**
	 * The same list instance is handed to the adapter, which later swaps in a fresh list after a
	 * delete while this field keeps the earlier one.
	 */
	private ArrayList<Member>		mAccountServerList		;
	private AccountAdapter			adapter					;
	private TextView				mTitle					;
	private String					mHostId					;
	private String					mDescription			;
	private String					mServerName				;
	/**
	 * When true, rows show a delete icon and a tap opens the edit form instead of logging in.
	 */
	private boolean            		isEditMode = false      ;
	private DBMember				_dbMember				;
	private	HelperLogin				mLogin					;

	//
	// Override Function
	//__________________________________________________________________________________________________
    @Override
    protected void onCreate(Bundle savedInstanceState){
    	// requestWindowFeature must run before setContentView, otherwise Android throws.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_server_account_list);
        

        //
        // definition
        //__________________________________________________________________________________________________
        init()      ;
        findViews() ;
        setViews()  ; 
    }

	// init data
    private void init(){
    	// The launching intent must carry extras or getExtras() returns null here; a missing key
    	// gives null for the strings and false for the edit flag.
    	mHostId         = getIntent().getExtras().getString(SERVER_HOST_ID)             ;
    	mDescription    = getIntent().getExtras().getString(SERVER_DESCRIPTION)   		;
    	mServerName     = getIntent().getExtras().getString(SERVER_NAME)                ;
    	isEditMode      = getIntent().getExtras().getBoolean(SERVER_EDIT_MODE)          ;
    	_dbMember		= new DBMember(this)											;
    	mLogin			= new HelperLogin(this)											;
    	// All stored accounts with this host id; an empty result leaves an empty list on screen.
    	mAccountServerList	= _dbMember.getMemberAccounts(mHostId)						;
    	adapter	= new AccountAdapter(mAccountServerList)								;
    	SERVER_MULTIPLE_ACCOUNT = true													;
    }
    
    // find views
    private void findViews(){
        mListView = (ListView) findViewById(R.id.listview_account)		;
        mTitle	  = (TextView) findViewById(R.id.server_accounts)		;        
    }

    // set view content
    private void setViews(){
        mTitle.setText(mServerName)		;
        mListView.setAdapter(adapter)	;
    }


    //
    // Class
    //__________________________________________________________________________________________________   
	private class AccountAdapter extends BaseAdapter{
		/**
		 * Replaced with a newly loaded list after each delete, so recycled rows then read from the
		 * new list.
		 */
		private ArrayList<Member> list;
		private LayoutInflater mLayoutInflater;
		public AccountAdapter(ArrayList<Member> list){
      	this.list	= list							;
			this.mLayoutInflater = LayoutInflater.from(AccountChooser.this)		;			
		}
  	
		@Override
		public int getCount(){ return list.size()    ;}
  	
		@Override
		public Object getItem(int position){ return list.get(position)     ;}
		
		@Override
		public long getItemId(int position){ return position     ;}
  	
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			
			final Member		host;
			final ItemHolder 	item;
			
			// Captured as final so both click listeners act on this row's member; the listeners
			// are set again on every call, so a recycled view never keeps an old member.
			host	= list.get(position);
			
			// The first call for a view inflates the row and caches its children in an ItemHolder
			// tag; later calls reuse that holder instead of calling findViewById again.
			if(convertView == null){
                convertView = mLayoutInflater.inflate(R.layout.list_item_account,null);
                item 		= new ItemHolder();
                item.mAccount    = (TextView)  convertView.findViewById(R.id.text_account)		;
                item.mDelete     = (ImageView) convertView.findViewById(R.id.icon_delete)      ;                
                convertView.setTag(item); 
            }else{
            	item = (ItemHolder) convertView.getTag();
            }

			item.mAccount.setText(host.getAcct());
			item.mDelete.setVisibility(isEditMode?View.VISIBLE:View.GONE);
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The description passed in by the caller is applied to the member before it
					// goes either to the edit form or to login.
					host.setDescription(mDescription);
					if(isEditMode){
						Intent				intent					= null				;

						if(host.getHost().contains(".")){
							intent = new Intent(AccountChooser.this,LoginByHostIpActivity.class);
						}else{
							intent = new Intent(AccountChooser.this,LoginByCloudIdActivity.class);
						}
						intent.putExtra("anywhere_door",EnumAct.CloudFromVelveza.getValue())				;
						// The member travels serialized under "member", which the login form reads
						// to prefill its fields.
						intent.putExtra("member", host)														;	
						if(intent != null) {
							// Other cloud activities are cleared and this one finishes, so Back
							// from the form does not return to this list.
							AiDataApp.removeAllCloudActivity();
				    		startActivity(intent);
				    		AccountChooser.this.finish()	;
				    	}							
					}else{
						// save current host id into application
						AiDataApp mAiDataApp = (AiDataApp) getApplication()				;
						// Stored on the application object so later screens can find which member
						// was chosen.
						mAiDataApp.setSelectedMemberId(host.getId())					;
						//
						// Intent From Library contains key value
						//__________________________________________________________________________________________________	
						if(getIntent().getExtras().containsKey(SERVER_FOLDER_PATH))
						{
							// When a folder path extra exists, login starts with a copy action,
							// that path and the member taken from SERVER_CURRENT_MEMBER.
							mLogin.init_loginExistedServer(host, true, EnumFile.Actions.Copy
								,getIntent().getStringExtra(SERVER_FOLDER_PATH)
								,(Member) getIntent().getSerializableExtra(SERVER_CURRENT_MEMBER));
						}
						//
						// not Copy Image
						//__________________________________________________________________________________________________
						else{
							mLogin.init_loginExistedServer(host);
						}
					}
							
				}
			});
			
			item.mDelete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					HelperDialog mDialog = new HelperDialog(
							AccountChooser.this,"",getString(R.string.REMOVE_ACCOUNT))	;
					mDialog.setPositive(getString(R.string.ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Deletes by database id, then reloads from the database by the
							// member's host id, so the list shows exactly what remains.
							_dbMember.remove(host.getId().longValue())			;
							list = _dbMember.getMemberAccounts(host.getHostId())  ;
							notifyDataSetChanged()					;
							dialog.dismiss()						;
							// Closing the screen once the last account for this host is removed.
							if(list.size()==0)
								AccountChooser.this.finish();
						}
					})
					.setNegative(getString(R.string.cancel), HelperDialog.doNothing());
					mDialog.getDialog().show()												;
				}
			});
			
			return convertView;
		}
  	
		class ItemHolder{
			TextView	mAccount		;
			ImageView	mDelete			;			
		}
	}

    //
    // My AsyncTask
    //__________________________________________________________________________________________________
	protected class sign_out extends AsyncTask<Void, Void, Boolean> {

		String 			sid;
		WebTools		mWeb;
		ProgressDialog 	dialog;
		Member			member;

		public sign_out(Member member, String sid) {

			mWeb = new WebTools(AccountChooser.this);
			this.sid = sid;
			this.member = member;
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			String msg = "";

			// Logout targets login.cgi on the host that HelperLogin.getHost derives from the
			// member.
			mWeb.setUrl(HelperLogin.getHost(member), "/portal/apis/login.cgi");

			// Only an SSL-only value of "true", in any case, sends over HTTPS; any other value
			// uses a plain GET.
			if (!member.getSSLOnly().equalsIgnoreCase("true")) {
				mWeb.actGet(ParamAiDataLogin.getAiCloudLogoutParam(sid));
			} else {
				mWeb.actHttps("", ParamAiDataLogin.getAiCloudLogoutParam(sid));
			}

			// A null response leaves msg empty, which the JSON parse below rejects.
			if (mWeb.getResponse() != null) {
				msg = mWeb.getResponse().replace("\n", "");
			}

			// Parses the response and reads its "success" key; a parse failure or missing key
			// raises JSONException, which is only logged.
			try {
				(new JSONObject(msg)).getString("success");
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		}

	}


}
